/*
 * Draws a month calendar on an ImageView: a row of weekday headers, a 6x7 grid of day cells, a
 * badge drawable on the active day, and a colour for each cell that has a sleep summary.
 * setTimeInMillis(time, isNight) resets the shown month, then a background thread loads that
 * month's DataBean list from SummaryDao and posts it to the handler, which stores it in data and
 * rebuilds the cells. onLayout derives the cell width from the view width and rebuilds headers and
 * cells, and onMeasure sizes the height to five or six rows. Touches pass the hit cell to the
 * listener and make its day the active one.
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
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.Calendar;
import java.util.List;

public class PopCalendarView extends ImageView
{

	private static final String TAG = "PopCalendarView"; // 日志TAG
	private int CELL_WIDTH; // 每个单元格宽度
	private int CELL_HEIGH ; // 每个单元格高度
	private int CELL_MARGIN_TOP; // 顶部矩形相门数据单元格矩形顶部所留的空间大小
	private int CELL_MARGIN_LEFT;
	private float CELL_TEXT_SIZE;  //字体大小
	public static final int PREVIOUS_MOUNT = -1;
	public static final int CURRENT_MOUNT = 0;
	public static final int NEXT_MOUNT = 1;

	private int titleHeight;

	private List<DataBean> data;

	/**
	 * Day that gets the badge; null means no badge. It only takes effect the next time initCells
	 * runs.
	 */
	private Calendar activeC;
	
	/**
	 * 设置当前显示的活动日期
	 * 如果不显示，则置为null
	 */
	public void clearActiveCalendar(){
		activeC = null;
	}
	
	/**
	 * Builds a fresh Calendar before setting the instant, so a cleared (null) activeC is handled
	 * too.
	 */
	public void setActiveC(final long timeInMillis) {
		this.activeC =TimeUtill.getCalendar(-100);
		this.activeC.setTimeInMillis(timeInMillis);
	}

	/**
	 * Month requested through setTimeInMillis; popThread loads data for this month, not for
	 * mHelper's month after nextMonth or previousMonth.
	 */
	private Calendar mRightNow = null; // 用于获取当前时间
	private MonthDisplayHelper mHelper;
	/**
	 * Rebuilt by every initCells call; onMeasure reads mCells[5][0] to decide the row count.
	 */
	private Cell mCells[][] = new Cell[6][7]; // 显示单元格信息的数组
	private OnCellTouchListener mOnCellTouchListener = null;
	private Drawable supperD = null;//推
	// 点赞
	private Drawable goodD = null;
	private Drawable generalD = null;
	// 差
	private Drawable badD = null;
	private Drawable mDecoraClick = null;
	private int drawablePad = 3;
	private int drawablePadTop = 2;
	private Context context;
	private int DUCATIONDIFF = 0;// 背景与单元之间的间隔
	private Cell mToday = null;

	/**
	 * Loads the month's summaries off the UI thread and hands them to handler; isNight is stored
	 * but run does not read it.
	 */
	public class popThread extends Thread {
		boolean isNight;

		public popThread(boolean isNight) {
			this.isNight = isNight;
		}

		@Override
		public void run() {
			// The result packs year and month as year*100+month, which the next two lines split
			// apart by division and remainder.
			int month = TimeUtill.Second2Month(TimeUtill.Millis2Second(mRightNow.getTimeInMillis()),-100, mRightNow.get(Calendar.DST_OFFSET));
			int year = month / 100;
			month = month % 100;
			List<DataBean> data = new SummaryDao().getDataBean(year, month, SleepaceApplication.getInstance().getCurrentUserMemberID());
			// What 100 means here is set by the handler, which only handles that message code.
			handler.obtainMessage(100, data).sendToTarget();
		}
	}
	
	public PopCalendarView(Context context) {
		this(context, null);
	}

	public PopCalendarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PopCalendarView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// The paddings are declared in dp and converted to pixels once, before initCells uses
		// them.
		drawablePad = DensityUtil.dip2px(getContext(), drawablePad);
		drawablePadTop = DensityUtil.dip2px(getContext(), drawablePadTop);
		initCalendarView();
	}
	
	private void initCalendarView() {
		activeC = TimeUtill.getCalendar(-100);
		mRightNow = TimeUtill.getCalendar(-100);	
		// 导入配置信息
		Resources resources = getResources();
		CELL_WIDTH = (int) resources.getDimension(R.dimen.cell_width);
		// The cell height is fixed here from the dimen width; onLayout later changes only
		// CELL_WIDTH.
		CELL_HEIGH = CELL_WIDTH;
		CELL_MARGIN_TOP = (int) resources.getDimension(R.dimen.cell_margin_top);
		CELL_MARGIN_LEFT = (int) resources.getDimension(R.dimen.cell_margin_left);
		CELL_TEXT_SIZE = resources.getDimension(R.dimen.cell_text_size);
		String laug=LanguageUtil.getLanguageFromAssign(SleepaceApplication.getInstance());
		if (laug.equals("ja")) {
			CELL_TEXT_SIZE = resources.getDimension(R.dimen.cell_text_size_ja);
		}
		mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR),  mRightNow.get(Calendar.MONTH),  mRightNow.getFirstDayOfWeek());
	}
	
	private Cell blueCells[] = new Cell[7];
	
	/**
	 * Builds the seven header cells side by side, so R.array.arr_week needs at least seven
	 * entries. The header height comes from the font metrics (descent minus ascent) at
	 * CELL_TEXT_SIZE.
	 */
	private void setBlueCells() {
		BlueCell bc = null;
		String[] weeks = this.getResources().getStringArray(R.array.arr_week);
		Paint p = new Paint();
		p.setTextSize(CELL_TEXT_SIZE);
		titleHeight = (int) (p.descent() - p.ascent());
		Rect r = new Rect(CELL_MARGIN_LEFT, 0, CELL_WIDTH+CELL_MARGIN_LEFT, titleHeight);		
		for (int i = 0; i < blueCells.length; i++) {
			bc = new BlueCell(weeks[i], new Rect(r),CELL_TEXT_SIZE);
			blueCells[i] = bc;
			r.offset(CELL_WIDTH, 0);
		}
		// Replaces the dimen margin with 70% of the cell height, for example 100 px gives 70 px,
		// so day rows start below the header.
		CELL_MARGIN_TOP = (int) (CELL_HEIGH * 0.7);
	}
	
	/**
	 * Rebuilds every cell from mHelper, activeC and data, and resets the badge.
	 */
	private void initCells() {
		CalendarDay days[][] = new CalendarDay[6][7];
		for (int i = 0; i < days.length; i++) {
			int row[] = mHelper.getDigitsForRow(i);
			for (int j = 0; j < row.length; j++) {
				// A day outside the month is a previous-month day in row 0 and a next-month day in
				// any later row.
				if (mHelper.isWithinCurrentMonth(i, j)) {
					days[i][j] = new CalendarDay(row[j], CURRENT_MOUNT);
				} else if (i == 0) {
					days[i][j] = new CalendarDay(row[j]);
				} else {
					days[i][j] = new CalendarDay(row[j], NEXT_MOUNT);
				}
			}
		}
		
		Calendar c = this.activeC;
		this.goodD = null;
		
		int actM = 0;
		int actD = 0;
		if (c != null) {
			actM = c.get(Calendar.MONTH);
			actD = c.get(Calendar.DAY_OF_MONTH);
		}
		
		// 活动日期不在当前显示的月份中
		if (c == null || mHelper.getYear() != c.get(Calendar.YEAR) || mHelper.getMonth() != c.get(Calendar.MONTH)) {
			actD = 0;
			actM = -1;
		}
		Rect r = new Rect(CELL_MARGIN_LEFT, CELL_MARGIN_TOP, CELL_WIDTH+CELL_MARGIN_LEFT, CELL_HEIGH+CELL_MARGIN_TOP);
		for (int i = 0; i < mCells.length; i++) {
			for (int j = 0; j < mCells[i].length; j++) {
				if (days[i][j].whichMonth == CURRENT_MOUNT) {
					if(0 == j || j == 6){
						mCells[i][j] = new Cell(days[i][j].day, new Rect(r), CELL_TEXT_SIZE);
					}else{
						mCells[i][j] = new Cell(days[i][j].day, new Rect(r), CELL_TEXT_SIZE);
					}
				} else if (days[i][j].whichMonth == PREVIOUS_MOUNT) {
					mCells[i][j] = new GrayCell(days[i][j].day, new Rect(r),CELL_TEXT_SIZE);
				} else {
					mCells[i][j] = new LTGrayCell(days[i][j].day, new Rect(r),CELL_TEXT_SIZE);
				}
				r.offset(CELL_WIDTH, 0);
				
				// The badge goes on a current-month cell whose day number equals the active day.
				if (actM != -1 && days[i][j].day == actD && days[i][j].whichMonth == CURRENT_MOUNT) {
					// 点赞
					mToday = mCells[i][j];
					goodD = context.getResources().getDrawable(
							R.drawable.good_d);
					// The cell bounds are inset by drawablePad on each side and moved down by
					// drawablePadTop. The two branches below then trim the longer side to make a
					// centred square. For example, 80x70 gives diff 10, so left grows by 5 and
					// right shrinks by 5, leaving 70x70.
					goodD.setBounds(mToday.getBound().left
							+ drawablePad, mToday.getBound().top
							+ drawablePad + drawablePadTop,
							mToday.getBound().right - drawablePad, mToday
									.getBound().bottom
									- drawablePad + drawablePadTop);
					if (goodD.getBounds().width()
							- goodD.getBounds().height() > 0) {
						int diff = goodD.getBounds().width()
								- goodD.getBounds().height();
						goodD.setBounds(
								goodD.getBounds().left + diff / 2,
								goodD.getBounds().top,
								goodD.getBounds().right - diff / 2,
								goodD.getBounds().bottom);
					} else {
						int diff = goodD.getBounds().height()
								- goodD.getBounds().width();
						goodD.setBounds(goodD.getBounds().left,
								goodD.getBounds().top + diff / 2,
								goodD.getBounds().right, goodD
										.getBounds().bottom
										- diff / 2);
					}
				}
				
				// Scans data in order for each cell. The first summary whose local day of month
				// matches wins, and it sets the score level and the start time in seconds.
				int pis = data == null ? 0 : data.size();
				for(int k=0;k<pis;k++){
					int dbDay = TimeUtill.getMontyDayByTime(data.get(k).getSumm().getStartTime() * 1000l, data.get(k).getSumm().getTimezone(), 0);
					if (days[i][j].day == dbDay && days[i][j].whichMonth == CURRENT_MOUNT) {
						mCells[i][j].score =SleepUtil.getSleepLevel(data.get(k).getSumm().getScore());
						mCells[i][j].oneStart = (data.get(k).getSumm().getStartTime());
						break;
					}
				}
			}
			// Moves the rectangle down one row and back to the left margin.
			r.offset(0, CELL_HEIGH);
			r.left = CELL_MARGIN_LEFT;
			r.right = CELL_MARGIN_LEFT + CELL_WIDTH;
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Splits the width, less both side margins, into seven columns; for example 720 px with a
		// 10 px margin gives (720-20)/7 = 100 px.
		CELL_WIDTH = (right - left - CELL_MARGIN_LEFT*2) / 7;
		DUCATIONDIFF = (CELL_WIDTH - CELL_HEIGH)/2;
		setBlueCells();
		initCells();
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		
		int h = 0;
		// A next-month cell at the start of row 5 means the whole row belongs to the next month,
		// so only five rows are counted.
		if(mCells[5][0] instanceof LTGrayCell){
			h = titleHeight + CELL_MARGIN_TOP + CELL_HEIGH * 5;
		}else{
			h = titleHeight + CELL_MARGIN_TOP + CELL_HEIGH * 6;
		}
		setMeasuredDimension(w, h);
	}
	
	/**
	 * Public entry point: rebuilds the grid at once without data, then fills it in when the loader
	 * posts back.
	 */
	public void setTimeInMillis(final long time, boolean isNight){
		setTimeInMillis(time);
		new popThread(isNight).start();
	}

	private void setTimeInMillis(final long time) {
		mRightNow.setTimeInMillis(time);
		mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR),  mRightNow.get(Calendar.MONTH),  mRightNow.getFirstDayOfWeek());
		// Clears the previous month's summaries so they are not matched by day number against the
		// new month.
		data = null;
		initCells();
		requestLayout();
	}
	public int getYear() {
		return mHelper.getYear();
	}

	public int getMonth() {
		return mHelper.getMonth();
	}

	/**
	 * True when day equals the number of days in the month mHelper currently shows.
	 */
	public boolean lastDay(final int day) {
		return mHelper.getNumberOfDaysInMonth() == day;
	}
	
	public boolean firstDay(final int day) {
		return day == 1;
	}

	public void nextMonth() {
		mHelper.nextMonth();
		data = null;
		initCells();
		invalidate();
	}

	public void previousMonth() {
		mHelper.previousMonth();
		data = null;
		initCells();
		invalidate();
	}

	/**
	 * Uses the default Calendar and default first weekday, and leaves mRightNow, activeC and data
	 * as they are.
	 */
	public void goToday() {
		Calendar c = Calendar.getInstance();
		mHelper = new MonthDisplayHelper(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
		initCells();
		invalidate();
	}

	public Calendar getDate() {
		return mRightNow;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (mOnCellTouchListener != null) {
			for (Cell[] cells : mCells) {
				for (Cell cell : cells) {
					// Every cell whose rectangle contains the touch point is reported. The cell's
					// start time in seconds, less six hours, becomes the new active instant in
					// milliseconds.
					if (cell.hitTest((int) event.getX(), (int) event.getY())) {
						mOnCellTouchListener.onTouch(cell);
						setActiveC((cell.getOneStart() - 6*60*60) * 1000l);
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}

	public static interface OnCellTouchListener {
		public void onTouch(Cell cell);
	}

	public void setOnCellTouchListener(OnCellTouchListener p) {
		mOnCellTouchListener = p;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		for (Cell c : blueCells) {
			c.draw(canvas);
		}

		for (Cell[] c : mCells) {
			for (Cell d : c) {
				// Levels 1 to 4 get COLOR_3; 0 and any other value get darkgray.
				switch (d.score) {
				case 0:
					d.mPaint.setColor(getResources().getColor(R.color.darkgray));
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					d.mPaint.setColor(getResources().getColor(R.color.COLOR_3));
					break;
				default:
					d.mPaint.setColor(getResources().getColor(R.color.darkgray));
					break;
				}
				d.draw(canvas);
			}
		}

		// Drawn last, so the badge sits above the day cells.
		if(this.goodD!=null)
			goodD.draw(canvas);
	}

	/**
	 * Created without a Looper, so it is bound to the thread that constructs the view; initCells
	 * and invalidate therefore run on that thread.
	 */
	private Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100:
				// The list replaces data, and cells are rebuilt so the scores show on the next
				// draw.
				data = (List<DataBean>) msg.obj;
				initCells();
				invalidate();
				break;
			}
		}
	};

	/**
	 * 蓝色的标志单元格
	 * 
	 */
	private class BlueCell extends Cell {

		public BlueCell(String day, Rect r, float t) {
			super(day, r, t,false);
			mPaint.setColor(Color.parseColor("#5FC6FF"));
		}
	}
	
	/**
	 * 表示前一个月与后一个月的单元
	 * 
	 */
	private class GrayCell extends Cell {
		/**
		 * Day from the month before, drawn with opaque black text.
		 */
		public GrayCell(int day, Rect r, float t) {
			super(day, r, 0);
			mPaint.setColor(0xFF000000);
		}
	}
	
	private class LTGrayCell extends Cell {
		/**
		 * Day from the month after; onMeasure tells it apart from GrayCell by its type.
		 */
		public LTGrayCell(int day, Rect r, float t) {
			super(day, r, 0);
			mPaint.setColor(0xFF000000);
		}
	}
	
	/**
	 * A day number paired with PREVIOUS_MOUNT, CURRENT_MOUNT or NEXT_MOUNT; the one-argument
	 * constructor means the previous month.
	 */
	class CalendarDay {
		int day;
		int whichMonth;

		public CalendarDay(int day, int whichMonth) {
			this.day = day;
			this.whichMonth = whichMonth;
		}

		public CalendarDay(int day) {
			this(day, PREVIOUS_MOUNT);
		}
	}
}
