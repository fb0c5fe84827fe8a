/*
 * Draws time-based line charts for sleep reports: the series are drawn as polylines, then extras
 * are layered on top in a fixed order: dashed sleep and wake lines, highlighted points, breath
 * pause dots, heart pause dots, and pause event markers. When a start time is set, x values are
 * seconds from that time and x labels show as HH:mm. Each draw stores the screen position of every
 * pause event marker, and onTap compares a tap with those positions to report the touched event to
 * the listener; otherwise the tap falls through to the base class value lookup.
 */
package com.renledex.xiangshui.reports.view.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.renledex.xiangshui.reports.bean.CvPoint;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 折线图：日报的综合睡眠曲线和各项明细曲线，周/月报的统计曲线
 */
public class LineGraphView extends GraphView {

	/**
	 * Heart pause color, used for both the pause dots and the heart event markers.
	 */
	private static final int COLOR_HEART = 0xFFFF6A6A;
	/**
	 * Breath pause color, used for both the pause dots and the breath event markers.
	 */
	private static final int COLOR_BREATH = 0xFFFFC24D;

	/** 心跳暂停或呼吸暂停事件：在曲线上画标记，点击可查看详情 */
	public static class BedBean {
		/** 事件在曲线上的点（x 为相对报告开始时间的秒数） */
		private final GraphViewData data;
		private final boolean heartPause;
		/** 暂停时长（秒） */
		private final int statusValue;
		private final int heartRate;
		/** 呼吸率 */
		private final int apneaRate;
		// 标记在图表中的位置（像素），绘制时更新
		private float x;
		private float y;

		/**
		 * Marker positions stay at 0 until the first draw assigns them.
		 */
		public BedBean(GraphViewData data, boolean heartPause, int statusValue, int heartRate, int apneaRate) {
			this.data = data;
			this.heartPause = heartPause;
			this.statusValue = statusValue;
			this.heartRate = heartRate;
			this.apneaRate = apneaRate;
		}

		public GraphViewData getData() {
			return data;
		}

		public boolean isHeartPause() {
			return heartPause;
		}

		public int getStatusValue() {
			return statusValue;
		}

		public int getHeartRate() {
			return heartRate;
		}

		public int getApneaRate() {
			return apneaRate;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}
	}

	private boolean hasBegin;
	private int beginTime;
	private float timezone;
	private int offset;
	private List<CvPoint> mainPoints;
	private List<GraphViewData> breathPauses;
	private List<GraphViewData> heartPauses;
	private List<BedBean> bedBeans;
	private List<GraphViewData> sleepUpIn;
	private OnHeartClickListener onHeartClickListener;

	public LineGraphView(Context context, String title) {
		this(context, title, false);
	}

	/** @param isReverse 纵轴反向：最小值在上 */
	public LineGraphView(Context context, String title, boolean isReverse) {
		super(context, title);
		// Set before any draw, since toScreenY and the fill gradient read it.
		reverseY = isReverse;
	}

	/**
	 * 横坐标按时间显示：x 为相对 beginTime 的秒数
	 *
	 * @param beginTime 开始时间（秒）
	 * @param timezone  时区（小时）
	 * @param offset    额外偏移（秒）
	 */
	public void setBeginAndOffset(int beginTime, float timezone, int offset) {
		this.hasBegin = true;
		this.beginTime = beginTime;
		this.timezone = timezone;
		this.offset = offset;
		invalidate();
	}

	/** 曲线上要突出的点，CvPoint 的 x、y 为数据坐标 */
	public void setMainPoint(List<CvPoint> mainPoints) {
		this.mainPoints = mainPoints;
		invalidate();
	}

	/** 呼吸暂停、心跳暂停发生处的点 */
	public void setPauseData(List<GraphViewData> breathPauses, List<GraphViewData> heartPauses) {
		this.breathPauses = breathPauses;
		this.heartPauses = heartPauses;
		invalidate();
	}

	public void setBedBeans(List<BedBean> bedBeans) {
		this.bedBeans = bedBeans;
		invalidate();
	}

	/** 入睡点和起床点，画竖直虚线 */
	public void setSleepUpIn(List<GraphViewData> sleepUpIn) {
		this.sleepUpIn = sleepUpIn;
		invalidate();
	}

	public void setOnHeartClickListener(OnHeartClickListener onHeartClickListener) {
		this.onHeartClickListener = onHeartClickListener;
	}

	@Override
	protected String formatLabel(double value, boolean isValueX) {
		// Only x labels are turned into times, and only after setBeginAndOffset; y labels keep the
		// numeric format.
		if (!isValueX || !hasBegin) {
			return super.formatLabel(value, isValueX);
		}
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// The time zone is added as hours of milliseconds and the result is read in GMT, giving
		// local wall-clock time. Example: beginTime 0, value 3600, offset 0, timezone 8 gives
		// 3,600,000 + 28,800,000 ms, which is 9 hours and shows "09:00".
		calendar.setTimeInMillis((beginTime + (long) value + offset) * 1000L + (long) (timezone * 3600000L));
		return String.format(Locale.getDefault(), "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewSeries series, int index) {
		// Every in-view point may get a dot, so the dot limit is the viewport end.
		drawLine(canvas, getValuesInView(series), series.getStyle(), getViewMaxX());
	}

	@Override
	protected void drawExtras(Canvas canvas) {
		// Clears any gradient shader left by drawLine so the extras draw in flat colors.
		paint.setShader(null);
		if (sleepUpIn != null) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(1));
			paint.setColor(0x80FFFFFF);
			// The dash effect is removed after the loop so later strokes are drawn solid.
			paint.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(3)}, 0));
			for (GraphViewData data : sleepUpIn) {
				if (data != null && isXInView(data.getX())) {
					float x = toScreenX(data.getX());
					canvas.drawLine(x, graphRect.top, x, graphRect.bottom, paint);
				}
			}
			paint.setPathEffect(null);
		}
		paint.setStyle(Paint.Style.FILL);
		if (mainPoints != null) {
			paint.setColor(0xFFFFFFFF);
			for (CvPoint point : mainPoints) {
				// Only x is checked; points whose y lies outside the range are pulled to the clip
				// edge.
				if (isXInView(point.x)) {
					canvas.drawCircle(toScreenX(point.x), toScreenY(point.y), dataPointsRadius, paint);
				}
			}
		}
		drawPoints(canvas, breathPauses, COLOR_BREATH);
		drawPoints(canvas, heartPauses, COLOR_HEART);
		if (bedBeans != null) {
			float radius = dp(6);
			for (BedBean bean : bedBeans) {
				GraphViewData data = bean.getData();
				// Positions are stored for every bean, in view or not, before the view check, so
				// onTap can compare taps against the last drawn positions.
				bean.x = toScreenX(data.getX());
				bean.y = toScreenY(data.getY());
				if (!isXInView(data.getX())) {
					continue;
				}
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(bean.isHeartPause() ? COLOR_HEART : COLOR_BREATH);
				// Each marker is a filled 6dp circle with a 1.5dp white outline drawn over it.
				canvas.drawCircle(bean.x, bean.y, radius, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(dp(1.5f));
				paint.setColor(0xFFFFFFFF);
				canvas.drawCircle(bean.x, bean.y, radius, paint);
			}
		}
	}

	private void drawPoints(Canvas canvas, List<GraphViewData> points, int color) {
		if (points == null) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		for (GraphViewData data : points) {
			if (isXInView(data.getX())) {
				canvas.drawCircle(toScreenX(data.getX()), toScreenY(data.getY()), dataPointsRadius, paint);
			}
		}
	}

	@Override
	protected boolean hasTapAction() {
		// A tap counts as an action for the user's own report when event markers and a listener
		// are both set, which makes onMyTouchEvent handle taps even when scrolling, scaling and
		// detail view are all off.
		return super.hasTapAction() || (isMySelft && onHeartClickListener != null && bedBeans != null);
	}

	@Override
	protected void onTap(MotionEvent event) {
		if (isMySelft && onHeartClickListener != null && bedBeans != null) {
			float touchRadius = dp(16);
			for (BedBean bean : bedBeans) {
				// A tap hits a marker when it lies within a 16dp square around its last drawn
				// position; the first matching bean in list order wins and the tap goes no
				// further.
				if (isXInView(bean.getData().getX()) && Math.abs(bean.x - event.getX()) <= touchRadius
						&& Math.abs(bean.y - event.getY()) <= touchRadius) {
					onHeartClickListener.onHeartClick(bean, event);
					return;
				}
			}
		}
		// With no marker hit, the tap falls back to the base class nearest-value lookup, which
		// only acts on detail charts.
		super.onTap(event);
	}
}
