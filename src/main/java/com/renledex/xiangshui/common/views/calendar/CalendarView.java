/*
 * Draws a month calendar on an ImageView: a row of seven weekday labels above a 6×7 grid of day
 * cells laid out by MonthDisplayHelper. Days of the shown month can carry a sleep score and a
 * pause flag taken from DataBean records. setData and setTimeInMillis choose the month and rebuild
 * the cells. onLayout derives the cell width from the view width, onMeasure sizes the height to
 * five or six rows, and onDraw paints the cells and fades score icons in with a Handler-driven
 * alpha. A press is tied to one cell and reported to the listener when it is released inside that
 * cell.
 */
package com.renledex.xiangshui.common.views.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.Calendar;
import java.util.List;

/**
 * 日历 view
 * 
 */
public class CalendarView extends ImageView {
	private static final String TAG = "CalendarView";
	public static final int PREVIOUS_MOUNT = -1;
	public static final int CURRENT_MOUNT = 0;
	public static final int NEXT_MOUNT = 1;

	private static int WEEK_TOP_MARGIN = 5;
	private static int WEEK_LEFT_MARGIN = 40;

	private float CELL_TEXT_SIZE;
	private int CELL_WIDTH = 58;
	private int CELL_HEIGH = 53;
	private int CELL_MARGIN_TOP = 0;
	private int CELL_MARGIN_LEFT = 39;

	private Calendar mRightNow = null;
	/**
	 * Grid of day cells, six week rows by seven columns, rebuilt by initCells.
	 */
	private Cell[][] mCells = new Cell[6][7];

	/**
	 * Half the gap between cell width and height. It insets score icons horizontally so they stay
	 * close to square: a width of 143 and height of 53 give 45.
	 */
	private int DUCATIONDIFF = 0;

	MonthDisplayHelper mHelper;

	/**
	 * Weekday label cells drawn across the top row, built by setBlueCells.
	 */
	private Cell[] blueCells = new Cell[7];
	private Cell lastday;// 点击事件判断用 Cell

	private OnCellTouchListener mOnCellTouchListener = null;

	Drawable supperD = null;// a
	Drawable goodD = null;// b
	Drawable generalD = null;// c
	Drawable badD = null;// d

	Drawable supperD2 = null;// a2
	Drawable goodD2 = null;// b2
	Drawable ganeralD2 = null;// c2
	Drawable badD2 = null;// d2

	Drawable mDecoraClick = null;

	private int drawablePad = 3;
	private int drawablePadTop = 2;

	private int titleHeight; // 小标题的高度

	private List<DataBean> data; // 数据

	private boolean isAnim = false;

	private OnCalendarAnimListener calendarAnimL;

	private int LAST_MARGON_TOP = 0;

	private MotionEvent lastDowneEvent;

	/**
	 * Each message raises alpha by 10 and redraws, and onDraw posts the next one 20 ms later.
	 * Starting from 1, alpha passes 255 after 26 steps.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			alpha += 10;
			postInvalidate();
		};
	};
	private int alpha = 1;
	// 是否清除线条
	private boolean isClearDraw = true;

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Loads a normal and an apnea/pause variant for each of the four score levels, converts the
	 * icon paddings from dp to pixels, then sets up sizes and the starting month.
	 */
	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		supperD = context.getResources().getDrawable(R.drawable.surerb_a); // 优秀
		supperD2 = context.getResources().getDrawable(
				R.drawable.goodsuperb_anomaly); // 优秀
		goodD = context.getResources().getDrawable(R.drawable.good_d); // 好
		goodD2 = context.getResources().getDrawable(R.drawable.good_anomaly); // 好
		generalD = context.getResources().getDrawable(R.drawable.general_b); // 良好
		ganeralD2 = context.getResources().getDrawable(R.drawable.general_anomaly); // 良好
		badD = context.getResources().getDrawable(R.drawable.bad_c); // 一般
		badD2 = context.getResources().getDrawable(R.drawable.bad_anomaly); // 一般

		drawablePad = DensityUtil.dip2px(getContext(), drawablePad);
		drawablePadTop = DensityUtil.dip2px(getContext(), drawablePadTop);
		initCalendarView();
	}

	/**
	 * 数据
	 * 
	 * @param data
	 */
	public void setData(List<DataBean> data, long time) {
		// Restarts the fade-in at alpha 1 and fires onStart(0), then moves to the month of time.
		// The cells are rebuilt there and again in onLayout after requestLayout.
		this.data = data;
		if (this.data != null) {

			int minDate = this.data.size();

		}
		alpha = 1;
		isAnim = true;
		if (calendarAnimL != null) {
			calendarAnimL.onStart(0);
		}
		setTimeInMillis(time);
	}

	/**
	 * 设置显示的时间
	 * 
	 * @param timeInMill
	 */
	public void setTimeInMillis(long timeInMill) {
		// The helper is rebuilt with the calendar's own first weekday, whereas initCalendarView
		// starts with Sunday.
		mRightNow.setTimeInMillis(timeInMill);
		mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR),
				mRightNow.get(Calendar.MONTH), mRightNow.getFirstDayOfWeek());
		initCells();
		requestLayout();
	}

	private void initCalendarView() {
		mRightNow = TimeUtill.getCalendar(-100F);
		Resources resource = getResources();
		WEEK_TOP_MARGIN = (int) resource.getDimension(R.dimen.week_top_margin);
		WEEK_LEFT_MARGIN = (int) resource
				.getDimension(R.dimen.week_left_margin);
		CELL_WIDTH = (int) resource.getDimension(R.dimen.cell_width);
		CELL_HEIGH = (int) resource.getDimension(R.dimen.cell_heigh);
		CELL_MARGIN_TOP = (int) resource.getDimension(R.dimen.cell_margin_top);
		LAST_MARGON_TOP = CELL_MARGIN_TOP;
		CELL_TEXT_SIZE = resource.getDimension(R.dimen.cell_text_size);

		// Day cells use the same left margin as the weekday labels so the columns line up.
		CELL_MARGIN_LEFT = WEEK_LEFT_MARGIN;
		mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR),
				mRightNow.get(Calendar.MONTH), Calendar.SUNDAY);
	}

	/**
	 * Holds one grid slot: whichMonth is 0 for the shown month, -1 for the previous month and 1
	 * for the next.
	 */
	private class _calendar {
		public int day;
		public int whichMonth;

		public _calendar(int day, int whichMonth) {
			this.day = day;
			this.whichMonth = whichMonth;
		}

		public _calendar(int day) {
			this(day, -1);
		}
	}

	/**
	 * Classifies all 42 slots, then builds a Cell of the matching subclass at each position and
	 * attaches sleep data to days of the shown month.
	 */
	private void initCells() {
		_calendar[][] days = new _calendar[6][7];
		for (int i = 0; i < days.length; i++) {
			int[] dayPerWeek = mHelper.getDigitsForRow(i);
			for (int j = 0; j < dayPerWeek.length; j++) {
				// A day outside the month in the first row belongs to the previous month; in any
				// later row it belongs to the next.
				if (mHelper.isWithinCurrentMonth(i, j)) {
					days[i][j] = new _calendar(dayPerWeek[j], 0);
				} else if (i == 0) {
					days[i][j] = new _calendar(dayPerWeek[j]);
				} else {
					days[i][j] = new _calendar(dayPerWeek[j], 1);
				}
			}
		}

		Calendar calendar = TimeUtill.getCalendar(-100F);
		int currentDay = -1; // 当前月当前天

		if (mHelper.getYear() == calendar.get(Calendar.YEAR)
				&& mHelper.getMonth() == calendar.get(Calendar.MONTH)) {
			currentDay = calendar.get(Calendar.DATE);
		}
		// The rectangle moves right one cell width per column, then back to the left margin and
		// down one cell height per row.
		Rect cellRect = new Rect(CELL_MARGIN_LEFT, CELL_MARGIN_TOP,
				CELL_MARGIN_LEFT + CELL_WIDTH, CELL_MARGIN_TOP + CELL_HEIGH);
		for (int i = 0; i < mCells.length; i++) {
			for (int j = 0; j < mCells[i].length; j++) {
				if (days[i][j].whichMonth == 0) {
					// Days of the shown month in the first and last columns get RedCell styling.
					if (j == 0 || j == 6) {
						mCells[i][j] = new RedCell(days[i][j].day, new Rect(
								cellRect), CELL_TEXT_SIZE);
					} else {
						mCells[i][j] = new Cell(days[i][j].day, new Rect(
								cellRect), CELL_TEXT_SIZE);
					}

				} else if (days[i][j].whichMonth == -1) {
					mCells[i][j] = new GrayCell(days[i][j].day,
							new Rect(cellRect), CELL_TEXT_SIZE);
				} else {
					mCells[i][j] = new LTGrayCell(days[i][j].day, new Rect(
							cellRect), CELL_TEXT_SIZE);

				}

				cellRect.offset(CELL_WIDTH, 0);

				// 设置数据
				if (data != null) {
					// Start times are in seconds and are converted to milliseconds, then to a day
					// of month in the record's timezone. Records are matched by day of month
					// alone, and the first match fills the cell; the break ignores any later
					// record for the same day.
					for (int k = 0; k < data.size(); k++) {
						DataBean bean = data.get(k);
						long time = bean.getSumm().getStartTime() * 1000L;
						Analysis analy = bean.getAnaly();

						int tempDay = TimeUtill.getMontyDayByTime(time,
								bean.getSumm().getTimezone(), 0);
						if (days[i][j].day == tempDay
								&& days[i][j].whichMonth == 0) {
							// The level from SleepUtil.getSleepLevel selects the icon in onDraw: 1
							// to 4 pick an icon, and 0 draws none.
							mCells[i][j].score = SleepUtil.getSleepLevel(bean
									.getSumm().getScore());
							// Any apnea or heartbeat pause switches that day to the variant icon.
							if (analy.getApneaCount() > 0
									|| analy.getHeartbeatPauseCount() > 0) {
								mCells[i][j].isPause = true;
							}

							mCells[i][j].startTime = bean.getSumm()
									.getStartTime();
							mCells[i][j].timeZone = (int) bean.getSumm()
									.getTimezone();

							break;
						}
					}
				}

			}
			cellRect.offset(0, CELL_HEIGH);
			cellRect.left = CELL_MARGIN_LEFT;
			cellRect.right = CELL_MARGIN_LEFT + CELL_WIDTH;
		}

	}

	/**
	 * 设置第一层
	 */
	private void setBlueCells() {
		CharSequence[] charSequence = getResources().getStringArray(
				R.array.arr_week);
		Rect cellRect = new Rect(CELL_MARGIN_LEFT, 0, CELL_MARGIN_LEFT
				+ CELL_WIDTH, titleHeight);
		int days = blueCells.length;
		for (int i = 0; i < days; i++) {
			// Takes the first seven entries of arr_week as labels in a strip titleHeight tall at
			// the top of the view.
			blueCells[i] = new BlueCell((String) charSequence[i], new Rect(
					cellRect), CELL_TEXT_SIZE);
			cellRect.offset(CELL_WIDTH, 0);
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Splits the width left after both side margins into seven columns; for example, a width
		// of 1080 with margins of 39 gives (1080 - 78) / 7 = 143.
		CELL_WIDTH = (right - left - 2 * CELL_MARGIN_LEFT) / 7;

		DUCATIONDIFF = (CELL_WIDTH - CELL_HEIGH) / 2;

		// Cells are rebuilt here because their rectangles depend on the new width.
		setBlueCells();
		initCells();
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int CALENDAR_WIDTH = View.MeasureSpec.getSize(widthMeasureSpec);

		Paint mPaintCell = new Paint();
		mPaintCell.setTextSize(CELL_TEXT_SIZE);
		// The weekday strip is exactly as tall as one line of cell text.
		titleHeight = (int) (mPaintCell.descent() - mPaintCell.ascent());

		// Replaces the resource top margin with 70% of the cell height.
		CELL_MARGIN_TOP = (int) (CELL_HEIGH * 0.7);

		// A next-month cell at the start of the sixth row means the month fits in five rows, so
		// the height drops by one row. Before the cells are built that slot is null, so six rows
		// are used.
		setMeasuredDimension(
				CALENDAR_WIDTH,
				mCells[5][0] instanceof LTGrayCell ? titleHeight
						+ CELL_MARGIN_TOP + CELL_HEIGH * 5 : titleHeight
						+ CELL_MARGIN_TOP + CELL_HEIGH * 6);
	}

	public int getYear() {
		return mHelper.getYear();
	}

	public int getMonth() {
		return mHelper.getMonth();
	}

	/**
	 * Moves only the helper's month, so mRightNow and the measured height stay as they were.
	 */
	public void nextMonth() {
		mHelper.nextMonth();
		initCells();
		invalidate();
	}

	public void previousMonth() {
		mHelper.previousMonth();
		initCells();
		invalidate();
	}

	public boolean lastDay(int day) {
		return mHelper.getNumberOfDaysInMonth() == day;
	}

	public boolean firstDay(int day) {
		return day == 1;
	}

	/**
	 * Builds the helper from the current system date and leaves mRightNow unchanged.
	 */
	public void goToday() {
		Calendar c = Calendar.getInstance();
		mHelper = new MonthDisplayHelper(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH));
		initCells();
		invalidate();
	}

	public Calendar getDate() {
		return mRightNow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	/**
	 * A press is consumed only when a listener is set and it lands on a cell; that cell and event
	 * are kept. Release reports the cell if the finger is still inside it. Moving outside the cell
	 * replays the stored press and the move to ImageView's default handling and returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retValue = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mOnCellTouchListener != null) {
				for (Cell[] day : mCells) {
					for (Cell c : day) {
						if (c.hitTest((int) event.getX(), (int) event.getY())) {
							lastday = c;
							lastDowneEvent = event;
							return true;
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (lastday.hitTest((int) event.getX(), (int) event.getY())) {
				if (mOnCellTouchListener != null) {
					mOnCellTouchListener.onTouch(lastday);
				}
			}

			retValue = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!lastday.hitTest((int) event.getX(), (int) event.getY())) {
				super.onTouchEvent(lastDowneEvent);
				super.onTouchEvent(event);
			} else {
				retValue = true;
			}
			break;
		default:
			retValue = super.onTouchEvent(event);
			break;

		}
		return retValue;
	}

	public void setOnCellTouchListener(OnCellTouchListener p) {
		this.mOnCellTouchListener = p;
	}

	public void clearDraw() {
		isClearDraw = true;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Cell d : blueCells) {
			d.draw(canvas);
		}

		for (Cell[] day : mCells) {
			for (Cell c : day) {
				c.draw(canvas);

				Drawable mDece = null;
				// Score levels 1 to 4 map to icons from lowest to highest, using the variant when
				// a pause was flagged. Any other value skips this cell's icon.
				switch (c.score) {
				case 0:
					mDece = null;
					break;
				case 1:
					mDece = c.isPause() ? badD2 : badD;
					break;
				case 2:
					mDece = c.isPause() ? ganeralD2 : generalD;
					break;
				case 3:
					mDece = c.isPause() ? goodD2 : goodD;
					break;
				case 4:
					mDece = c.isPause() ? supperD2 : supperD;
					break;
				default:
					continue;
				}
				if (c.score != 0) {
					// The icon is inset by drawablePad on every side and by DUCATIONDIFF
					// horizontally, then shifted down by drawablePadTop.
					mDece.setBounds(c.getBound().left + drawablePad
							+ DUCATIONDIFF, c.getBound().top + drawablePad
							+ drawablePadTop, c.getBound().right - drawablePad
							- DUCATIONDIFF, c.getBound().bottom - drawablePad
							+ drawablePadTop);
				}

				// While animating, alpha is capped at 255. The animation ends and onOver(0) fires
				// only when an animation listener is set. Outside an animation, icons are drawn
				// fully opaque.
				if (isAnim) {
					if (alpha >= 255) {
						alpha = 255;
						if (calendarAnimL != null) {
							isAnim = false;
							calendarAnimL.onOver(0);
						}
					}
				} else {
					alpha = 255;
				}

				if (c.score != 0) {
					mDece.setAlpha(alpha);
					mDece.draw(canvas);
				}

			}
		}
		// Schedules the next fade step only while animating, below full alpha and with data
		// present.
		if (isAnim && alpha < 255 && data != null) {
			handler.sendEmptyMessageDelayed(0, 20);
		}
	}

	// RedCell 周六日
	private class RedCell extends Cell {
		/**
		 * Day numbers in the first and last columns are drawn in white.
		 */
		public RedCell(int text, Rect bounds, float textSize) {
			super(text, bounds, textSize);
			mPaint.setColor(Color.WHITE);
		}
	}

	// LTGrayCell 下月日期，透明字
	private class LTGrayCell extends Cell {
		/**
		 * Color.alpha(0) yields the colour value 0, which is fully transparent, so next-month
		 * numbers are invisible but their cells still take touches.
		 */
		public LTGrayCell(int text, Rect bounds, float textSize) {
			super(text, bounds, textSize);
			mPaint.setColor(Color.alpha(0));
		}
	}

	// GrayCell 上月日期，透明字
	private class GrayCell extends Cell {
		/**
		 * Previous-month numbers are drawn in the same fully transparent colour.
		 */
		public GrayCell(int text, Rect bounds, float textSize) {
			super(text, bounds, textSize);
			mPaint.setColor(Color.alpha(0));
		}
	}

	private class BlueCell extends Cell {
		public BlueCell(String text, Rect bounds, float textSize) {
			// Weekday labels use the four-argument Cell constructor with false and a fixed text
			// colour.
			super(text, bounds, textSize, false);
			mPaint.setColor(Color.parseColor("#5FC6FF"));
		}
	}

	public interface OnCellTouchListener {
		/**
		 * Receives the touched cell, whose startTime and timeZone are filled only when initCells
		 * matched a record to it.
		 */
		public void onTouch(Cell c);
	}

	/**
	 * 动画
	 * 
	 * @param l
	 */
	public void setOnCalendarAnimListener(OnCalendarAnimListener l) {
		this.calendarAnimL = l;
	}

	/**
	 * Both callbacks are always called with 0; onOver is called when alpha reaches 255.
	 */
	public interface OnCalendarAnimListener {
		/**
		 * 动画开始 0
		 */
		public void onStart(int begin);

		/**
		 * 动画结束 0
		 */
		public void onOver(int end);

	}
}
