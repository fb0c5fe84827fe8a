/*
 * Draws a chart from a list of data series inside an Android view: the horizontal grid, axis
 * labels, an optional normal-range band, min/max value marks, a tapped-value mark and an optional
 * legend, leaving the curves to subclasses through drawSeries and drawExtras. Each onDraw first
 * computes the current x and y ranges (curMinX, curDiffX, curMinY, curDiffY) and the plot
 * rectangle, and the toScreen/toValue helpers depend on those values, so subclasses must only
 * convert coordinates during or after a draw. The x range comes from the viewport when one is set,
 * otherwise from the data. Touch input either goes to an external scroll listener or is handled
 * here, where a horizontal drag moves the viewport, a pinch resizes it, and a tap picks the
 * nearest point.
 */
package com.renledex.xiangshui.reports.view.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.renledex.xiangshui.reports.view.graphview.GraphViewSeries.GraphViewSeriesStyle;
import com.renledex.xiangshui.reports.view.graphview.compatible.ScaleGestureDetector;
import com.renledex.xiangshui.reports.view.graphview.interfs.GraphViewDataInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 报告图表的基类：坐标网格、纵横坐标文字、正常范围色块、最大最小值标注，
 * 视窗（viewport）的滚动与缩放；数据序列由子类绘制
 */
public abstract class GraphView extends View {

	/** 图表上的一个点 */
	public static class GraphViewData implements GraphViewDataInterface {
		public final double valueX;
		public final double valueY;
		/** 该点的等级（如睡眠级别） */
		private final int level;

		/**
		 * Shorthand for a point with level 0.
		 */
		public GraphViewData(double valueX, double valueY) {
			this(valueX, valueY, 0);
		}

		public GraphViewData(double valueX, double valueY, int level) {
			this.valueX = valueX;
			this.valueY = valueY;
			this.level = level;
		}

		@Override
		public double getX() {
			return valueX;
		}

		@Override
		public double getY() {
			return valueY;
		}

		@Override
		public int getLevel() {
			return level;
		}

		@Override
		public String toString() {
			return "(" + valueX + "," + valueY + ")";
		}
	}

	/** 触摸图表时回调，由监听决定把事件交给哪个图表处理（onMyTouchEvent） */
	public interface OnGraphViewScrollListener {
		void onTouchEvent(MotionEvent event, GraphView graphView);
	}

	/** 点击心率/呼吸暂停标记 */
	public interface OnHeartClickListener {
		void onHeartClick(LineGraphView.BedBean bedBean, MotionEvent event);
	}

	/** 纵坐标文字样例，未指定纵坐标宽度时按它和纵坐标文字计算宽度 */
	public String testVLabel;
	/** 明细图：点击图表显示该处的数值 */
	public boolean isLearnMore;
	/** 用户自己的报告：响应暂停标记的点击 */
	public boolean isMySelft;
	/** 横坐标文字显示在图表上方 */
	public boolean HorizontalLableShowTop;

	/**
	 * Shared by every drawing step and carrying over whatever the previous step set, so each step
	 * sets the style, color and alignment it relies on before drawing.
	 */
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 当前绘图区（不含坐标文字） */
	protected final RectF graphRect = new RectF();
	protected boolean reverseY;
	protected boolean drawDataPoints;
	protected boolean drawBackground;
	protected float dataPointsRadius;

	private final List<GraphViewSeries> graphSeries = new ArrayList<GraphViewSeries>();
	private final GraphViewStyle graphViewStyle = new GraphViewStyle();
	private String[] horlabels;
	private String[] verlabels;
	/**
	 * A viewportSize of 0 means no viewport: the x range follows the data, and scrolling and
	 * scaling do nothing.
	 */
	private double viewportStart;
	private double viewportSize;
	/**
	 * Becomes true on the first setMinMaxY call and is never cleared, so from then on the y range
	 * ignores the data.
	 */
	private boolean manualYAxis;
	private double manualMinYValue;
	private double manualMaxYValue;
	private boolean scrollable;
	private boolean scalable;
	private boolean showLegend;
	private boolean drawYMax = true;
	/**
	 * The -1 defaults keep the band from being drawn until setRect is called with a non-negative
	 * low.
	 */
	private double rectLow = -1;
	private double rectHigh = -1;
	private int rectColor;
	private GraphViewData borderMin;
	private GraphViewData borderMax;
	/** 大于等于该值（大于 0 时）的数据无效，不绘制 */
	private double invaid = -100;
	/**
	 * The point picked by the last tap on a detail chart; it stays marked on every later draw
	 * while it is in view.
	 */
	private GraphViewData learnPoint;

	private ScaleGestureDetector scaleDetector;
	private OnGraphViewScrollListener onScrollListener;
	private final int touchSlop;
	/**
	 * downX/downY are where the gesture started and decide tap versus drag; lastTouchX gives the
	 * per-move delta for scrolling.
	 */
	private float downX, downY, lastTouchX;
	private boolean dragging, moved;

	// 本次绘制的坐标范围
	private double curMinX, curDiffX = 1, curMinY, curDiffY = 1;

	/** @param title 标题（报告里的图表不显示标题） */
	public GraphView(Context context, String title) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Replaces the style's pixel default with 12sp and 6dp, so text and margins scale with the
		// screen density.
		graphViewStyle.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
		graphViewStyle.setLegendBorder((int) dp(6));
		dataPointsRadius = dp(3);
	}

	protected float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void addSeries(GraphViewSeries series) {
		graphSeries.add(series);
		invalidate();
	}

	protected List<GraphViewSeries> getSeries() {
		return graphSeries;
	}

	public GraphViewStyle getGraphViewStyle() {
		return graphViewStyle;
	}

	/** 横向显示的范围：从 start 开始，宽度 size */
	public void setViewPort(double start, double size) {
		viewportStart = start;
		viewportSize = size;
		invalidate();
	}

	public void setMinMaxY(double min, double max) {
		manualYAxis = true;
		manualMinYValue = min;
		manualMaxYValue = max;
		invalidate();
	}

	/**
	 * Only read when a touch arrives, so no redraw is requested.
	 */
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setScalable(boolean scalable) {
		this.scalable = scalable;
		// The detector is created once and kept; turning scaling off later leaves it in place, but
		// onMyTouchEvent checks the flag before feeding it events.
		if (scalable && scaleDetector == null) {
			scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					return scaleViewport(detector.getScaleFactor());
				}
			});
		}
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
		invalidate();
	}

	/** 纵坐标文字，从上到下 */
	public void setVerticalLabels(String[] verlabels) {
		this.verlabels = verlabels;
		invalidate();
	}

	/** 横坐标文字，从左到右均匀分布在视窗上 */
	public void setHorizontalLabels(String[] horlabels) {
		this.horlabels = horlabels;
		invalidate();
	}

	/** 是否标注最大值 */
	public void setDrawYMax(boolean drawYMax) {
		this.drawYMax = drawYMax;
		invalidate();
	}

	/** 在 low ~ high 的数值范围画色块（正常范围），low 小于 0 时不画 */
	public void setRect(int low, int high, int color) {
		// Drawing also needs high to be greater than low; equal values draw nothing.
		rectLow = low;
		rectHigh = high;
		rectColor = color;
		invalidate();
	}

	/** 标注最小值和最大值的点，可为 null */
	public void setBorderData(GraphViewData min, GraphViewData max) {
		borderMin = min;
		borderMax = max;
		invalidate();
	}

	public void setInvaid(double invaid) {
		this.invaid = invaid;
		invalidate();
	}

	public void setDrawDataPoints(boolean drawDataPoints) {
		this.drawDataPoints = drawDataPoints;
		invalidate();
	}

	public void setDataPointsRadius(float dataPointsRadius) {
		this.dataPointsRadius = dataPointsRadius;
		invalidate();
	}

	/** 曲线下方填充渐变背景 */
	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
		invalidate();
	}

	public void setOnGraphViewScrollListener(OnGraphViewScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	protected boolean isValidValue(double y) {
		// Only active when the threshold is positive; the default -100 accepts every value.
		// Example: with invaid 255, y 255 and 300 are skipped while 254 is drawn.
		return !(invaid > 0 && y >= invaid);
	}

	/** 坐标文字：整数不带小数，其它保留一位 */
	protected String formatLabel(double value, boolean isValueX) {
		// Values within 0.05 of a whole number print as integers, others are rounded to one
		// decimal: 3.02 gives "3", 3.26 gives round(32.6)/10 = "3.3".
		if (Math.abs(value - Math.round(value)) < 0.05) {
			return String.valueOf(Math.round(value));
		}
		return String.valueOf(Math.round(value * 10) / 10.0);
	}

	/**
	 * Reads only the first and last point of each series, which relies on every series being
	 * sorted by x. Empty series are skipped, and if all are empty the range is {0, 0}.
	 */
	private double[] getDataRangeX() {
		double min = 0, max = 0;
		boolean first = true;
		for (GraphViewSeries series : graphSeries) {
			GraphViewData[] values = series.getValues();
			if (values.length == 0) {
				continue;
			}
			if (first || values[0].getX() < min) {
				min = values[0].getX();
			}
			if (first || values[values.length - 1].getX() > max) {
				max = values[values.length - 1].getX();
			}
			first = false;
		}
		return new double[]{min, max};
	}

	protected double getMinX() {
		// With a viewport the range is [viewportStart, viewportStart + viewportSize], otherwise it
		// spans the data.
		return viewportSize != 0 ? viewportStart : getDataRangeX()[0];
	}

	protected double getMaxX() {
		return viewportSize != 0 ? viewportStart + viewportSize : getDataRangeX()[1];
	}

	private double[] getRangeY() {
		// Without manual bounds the range covers every valid y across all series; if none is valid
		// it stays {0, 0}, and onDraw widens a zero span to 1.
		if (manualYAxis) {
			return new double[]{manualMinYValue, manualMaxYValue};
		}
		double min = 0, max = 0;
		boolean first = true;
		for (GraphViewSeries series : graphSeries) {
			for (GraphViewData data : series.getValues()) {
				if (!isValidValue(data.getY())) {
					continue;
				}
				if (first || data.getY() < min) {
					min = data.getY();
				}
				if (first || data.getY() > max) {
					max = data.getY();
				}
				first = false;
			}
		}
		return new double[]{min, max};
	}

	protected float toScreenX(double x) {
		// Linear map from the current x range into graphRect. Example: curMinX 0, curDiffX 100,
		// left 50, width 200, so x 25 lands at 50 + 0.25 * 200 = 100.
		return (float) (graphRect.left + (x - curMinX) / curDiffX * graphRect.width());
	}

	protected float toScreenY(double y) {
		// The y ratio runs from the bottom edge upward, or from the top edge downward when
		// reverseY puts the smallest value at the top.
		double ratio = (y - curMinY) / curDiffY;
		if (reverseY) {
			return (float) (graphRect.top + ratio * graphRect.height());
		}
		return (float) (graphRect.bottom - ratio * graphRect.height());
	}

	protected double toValueX(float screenX) {
		// Inverse of toScreenX, used to turn a tap position back into an x value.
		return curMinX + (screenX - graphRect.left) / graphRect.width() * curDiffX;
	}

	protected double getViewMinX() {
		return curMinX;
	}

	protected double getViewMaxX() {
		return curMinX + curDiffX;
	}

	/** x 是否在本次绘制的视窗内 */
	protected boolean isXInView(double x) {
		return x >= curMinX && x <= curMinX + curDiffX;
	}

	/** 视窗内的点，两端各带一个视窗外的相邻点，使曲线连到边缘 */
	protected List<GraphViewData> getValuesInView(GraphViewSeries series) {
		// Assumes values sorted by x. Example: x 0, 10, 20, 30 with view 12 to 25 gives 10 (its
		// successor 20 is inside), 20, then 30 (its predecessor 20 is inside) and the loop stops.
		List<GraphViewData> list = new ArrayList<GraphViewData>();
		GraphViewData[] values = series.getValues();
		double minX = curMinX, maxX = getViewMaxX();
		for (int i = 0; i < values.length; i++) {
			double x = values[i].getX();
			if (x < minX) {
				if (i + 1 < values.length && values[i + 1].getX() >= minX) {
					list.add(values[i]);
				}
			} else if (x > maxX) {
				if (i > 0 && values[i - 1].getX() <= maxX) {
					list.add(values[i]);
				}
				break;
			} else {
				list.add(values[i]);
			}
		}
		return list;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width follows the parent, or the screen width when unconstrained; height defaults to
		// 180dp, is capped by an AT_MOST limit and replaced by an EXACTLY size.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		int height = (int) dp(180);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		GraphViewStyle style = graphViewStyle;
		float border = style.getLegendBorder();
		float textSize = style.getTextSize();
		paint.setTextSize(textSize);
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);

		// The ranges must be fixed before the labels are generated and before any conversion,
		// because generated labels and toScreenX/toScreenY read these fields. A zero span becomes
		// 1 to avoid dividing by zero.
		curMinX = getMinX();
		curDiffX = getMaxX() - curMinX;
		if (curDiffX == 0) {
			curDiffX = 1;
		}
		double[] rangeY = getRangeY();
		curMinY = rangeY[0];
		curDiffY = rangeY[1] - rangeY[0];
		if (curDiffY == 0) {
			curDiffY = 1;
		}

		// Labels set by the caller take precedence; otherwise they are generated from the ranges
		// just computed.
		String[] vLabels = verlabels != null ? verlabels : generateVerlabels(style.getNumVerticalLabels());
		String[] hLabels = horlabels != null ? horlabels : generateHorlabels(style.getNumHorizontalLabels());

		float vWidth = style.getVerticalLabelsWidth();
		if (vWidth <= 0) {
			// Without a fixed width, the label column is as wide as the widest label or
			// testVLabel, plus a border on each side.
			float textWidth = testVLabel == null ? 0 : paint.measureText(testVLabel);
			for (String label : vLabels) {
				textWidth = Math.max(textWidth, paint.measureText(label == null ? "" : label));
			}
			vWidth = textWidth + border * 2;
		}
		// 上下留出半行文字，使最上、最下的纵坐标文字不被截断
		float labelHeight = textSize + border;
		// The horizontal labels take one row either above the plot or below it, depending on
		// HorizontalLableShowTop; the other edge keeps only half a text line.
		float top = border + textSize / 2 + (HorizontalLableShowTop ? labelHeight : 0);
		float bottom = getHeight() - border - (HorizontalLableShowTop ? textSize / 2 : labelHeight);
		float left = vWidth;
		float right = getWidth() - border;
		// When the view is too small for a plot area nothing at all is drawn, and graphRect keeps
		// its previous value.
		if (right <= left || bottom <= top) {
			return;
		}
		graphRect.set(left, top, right, bottom);

		// 正常范围色块
		if (rectLow >= 0 && rectHigh > rectLow) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(rectColor);
			// The band is ordered by screen position, so it also works with reverseY, and it is
			// clipped to the plot area. Values outside the y range are pulled to the edge.
			float y1 = Math.max(top, Math.min(toScreenY(rectHigh), toScreenY(rectLow)));
			float y2 = Math.min(bottom, Math.max(toScreenY(rectHigh), toScreenY(rectLow)));
			if (y2 > y1) {
				canvas.drawRect(left, y1, right, y2, paint);
			}
		}

		// 横向网格线与纵坐标文字
		paint.setStrokeWidth(1);
		int vCount = vLabels.length;
		for (int i = 0; i < vCount; i++) {
			// Grid lines are evenly spaced from top to bottom, for example top 20, bottom 220 and
			// 5 labels give 20, 70, 120, 170, 220; a single label sits on the bottom line.
			float y = vCount == 1 ? bottom : top + (bottom - top) * i / (vCount - 1);
			paint.setColor(style.getGridColor());
			canvas.drawLine(left, y, right, y, paint);
			if (vLabels[i] == null) {
				continue;
			}
			Paint.Align align = style.getVerticalLabelsAlign();
			paint.setTextAlign(align);
			paint.setColor(style.getVerticalLabelsColor());
			float x = align == Paint.Align.LEFT ? 0 : align == Paint.Align.CENTER ? vWidth / 2 : vWidth - border;
			// Shifting the baseline down by a third of the text size roughly centers the text on
			// its grid line.
			canvas.drawText(vLabels[i], x, y + textSize / 3, paint);
		}

		// 横坐标文字
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(style.getHorizontalLabelsColor());
		// Baseline of the horizontal label row, placed just above the plot or just below it.
		float labelY = HorizontalLableShowTop ? top - border / 2 - textSize * 0.2f : bottom + border / 2 + textSize * 0.85f;
		int hCount = hLabels.length;
		for (int i = 0; i < hCount; i++) {
			if (hLabels[i] == null) {
				continue;
			}
			// Labels are spread evenly over the plot width, not placed at data x values.
			float x = hCount == 1 ? left : left + (right - left) * i / (hCount - 1);
			float half = paint.measureText(hLabels[i]) / 2;
			// Labels are kept within the view width so the first and last ones are not cut in
			// half.
			x = Math.max(half, Math.min(getWidth() - half, x));
			canvas.drawText(hLabels[i], x, labelY, paint);
		}

		// 数据序列
		float extra = dataPointsRadius + dp(4);
		canvas.save();
		canvas.clipRect(left - extra, top - extra, right + extra, bottom + extra);
		for (int i = 0; i < graphSeries.size(); i++) {
			drawSeries(canvas, graphSeries.get(i), i);
		}
		drawExtras(canvas);
		canvas.restore();

		// Drawn after restore so value marks near the edge are not clipped.
		drawBorderData(canvas, textSize);
		drawLearnPoint(canvas, textSize);
		if (showLegend) {
			drawLegend(canvas, textSize, border);
		}
	}

	private String[] generateVerlabels(int count) {
		// Fewer than 2 labels would divide by zero in the spacing, so 5 are used instead. Example:
		// curMinY 40, curDiffY 60, 4 labels give 100, 80, 60, 40 from top to bottom, reversed when
		// reverseY is set.
		if (count < 2) {
			count = 5;
		}
		String[] labels = new String[count];
		for (int i = 0; i < count; i++) {
			double value = curDiffY * i / (count - 1);
			labels[i] = formatLabel(reverseY ? curMinY + value : curMinY + curDiffY - value, false);
		}
		return labels;
	}

	private String[] generateHorlabels(int count) {
		if (count < 2) {
			count = 5;
		}
		String[] labels = new String[count];
		for (int i = 0; i < count; i++) {
			// Evenly spaced x values across the current range, formatted through formatLabel so
			// subclasses can show times.
			labels[i] = formatLabel(curMinX + curDiffX * i / (count - 1), true);
		}
		return labels;
	}

	/** 画一条数据序列 */
	protected abstract void drawSeries(Canvas canvas, GraphViewSeries series, int index);

	/** 序列之上的附加内容，默认无 */
	protected void drawExtras(Canvas canvas) {
	}

	/**
	 * 画折线：无效值处断开；按设置填充曲线下方的渐变和画数据点（只画 x 不超过 dotsMaxX 的点）
	 */
	protected void drawLine(Canvas canvas, List<GraphViewData> values, GraphViewSeriesStyle style, double dotsMaxX) {
		Path line = new Path();
		// The fill path runs from the baseline up to the curve and back down, one closed shape for
		// each run of valid points.
		Path fill = drawBackground ? new Path() : null;
		float baseY = reverseY ? graphRect.top : graphRect.bottom;
		boolean started = false;
		float lastX = 0;
		for (GraphViewData data : values) {
			if (!isValidValue(data.getY())) {
				// An invalid value ends the current run: the fill is closed down to the baseline
				// and the next valid point starts a new subpath, leaving a gap in both line and
				// fill.
				if (started && fill != null) {
					fill.lineTo(lastX, baseY);
					fill.close();
				}
				started = false;
				continue;
			}
			float x = toScreenX(data.getX());
			float y = toScreenY(data.getY());
			if (!started) {
				line.moveTo(x, y);
				if (fill != null) {
					fill.moveTo(x, baseY);
					fill.lineTo(x, y);
				}
				started = true;
			} else {
				line.lineTo(x, y);
				if (fill != null) {
					fill.lineTo(x, y);
				}
			}
			lastX = x;
		}
		if (started && fill != null) {
			fill.lineTo(lastX, baseY);
			fill.close();
		}
		if (fill != null) {
			paint.setStyle(Paint.Style.FILL);
			int color = style.color;
			// The gradient fades to transparent at the baseline edge and reaches alpha 0x66 at the
			// opposite edge, so it follows the curve's side in both y directions.
			paint.setShader(new LinearGradient(0, graphRect.top, 0, graphRect.bottom,
					reverseY ? color & 0x00FFFFFF : (color & 0x00FFFFFF) | 0x66000000,
					reverseY ? (color & 0x00FFFFFF) | 0x66000000 : color & 0x00FFFFFF, Shader.TileMode.CLAMP));
			canvas.drawPath(fill, paint);
			paint.setShader(null);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(style.thickness);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(style.color);
		canvas.drawPath(line, paint);
		if (drawDataPoints) {
			paint.setStyle(Paint.Style.FILL);
			for (GraphViewData data : values) {
				// Dots are limited to x between curMinX and dotsMaxX, so the neighbor points
				// outside the viewport that getValuesInView adds get no dot.
				if (isValidValue(data.getY()) && data.getX() >= curMinX && data.getX() <= dotsMaxX) {
					canvas.drawCircle(toScreenX(data.getX()), toScreenY(data.getY()), dataPointsRadius, paint);
				}
			}
		}
	}

	private boolean isInView(GraphViewData data) {
		return data != null && isValidValue(data.getY()) && isXInView(data.getX());
	}

	private void drawBorderData(Canvas canvas, float textSize) {
		paint.setTextAlign(Paint.Align.CENTER);
		if (isInView(borderMin)) {
			drawValueMark(canvas, borderMin, textSize, false);
		}
		if (drawYMax && isInView(borderMax)) {
			drawValueMark(canvas, borderMax, textSize, true);
		}
	}

	/** 在点上画圆点和数值，above 时数值在点的上方 */
	private void drawValueMark(Canvas canvas, GraphViewData data, float textSize, boolean above) {
		float x = toScreenX(data.getX());
		float y = toScreenY(data.getY());
		// Marks use the first series' color, or white when there are no series.
		int color = graphSeries.isEmpty() ? Color.WHITE : graphSeries.get(0).getStyle().color;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawCircle(x, y, dataPointsRadius, paint);
		String text = formatLabel(data.getY(), false);
		float half = paint.measureText(text) / 2;
		x = Math.max(graphRect.left + half, Math.min(graphRect.right - half, x));
		// The value goes above or below the dot and flips to the other side when it would leave
		// the top or the bottom of the view.
		float textY = above ? y - dataPointsRadius - textSize / 3 : y + dataPointsRadius + textSize;
		if (textY - textSize < 0) {
			textY = y + dataPointsRadius + textSize;
		} else if (textY > getHeight()) {
			textY = y - dataPointsRadius - textSize / 3;
		}
		canvas.drawText(text, x, textY, paint);
	}

	private void drawLearnPoint(Canvas canvas, float textSize) {
		if (!isInView(learnPoint)) {
			return;
		}
		float x = toScreenX(learnPoint.getX());
		paint.setColor(0x80FFFFFF);
		paint.setStrokeWidth(1);
		canvas.drawLine(x, graphRect.top, x, graphRect.bottom, paint);
		paint.setTextAlign(Paint.Align.CENTER);
		drawValueMark(canvas, learnPoint, textSize, true);
	}

	private void drawLegend(Canvas canvas, float textSize, float border) {
		int count = graphSeries.size();
		if (count == 0) {
			return;
		}
		float width = graphViewStyle.getLegendWidth();
		// Each legend row is a color square the size of the text followed by the series
		// description, all on a translucent box in the top-right corner of the plot.
		float rowHeight = textSize + border / 2;
		float left = graphRect.right - width;
		float top = graphRect.top;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x40000000);
		canvas.drawRect(left, top, graphRect.right, top + rowHeight * count + border, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < count; i++) {
			GraphViewSeries series = graphSeries.get(i);
			float rowTop = top + border / 2 + rowHeight * i;
			paint.setColor(series.getStyle().color);
			canvas.drawRect(left + border / 2, rowTop, left + border / 2 + textSize, rowTop + textSize, paint);
			if (series.getDescription() != null) {
				paint.setColor(graphViewStyle.getVerticalLabelsColor());
				canvas.drawText(series.getDescription(), left + border + textSize, rowTop + textSize * 0.85f, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With a listener set, every event is claimed and the listener decides whether this chart
		// or another one handles it through onMyTouchEvent.
		if (onScrollListener != null) {
			onScrollListener.onTouchEvent(event, this);
			return true;
		}
		return onMyTouchEvent(event);
	}

	/** 有点击动作（显示数值、点击标记）时返回 true */
	protected boolean hasTapAction() {
		return isLearnMore;
	}

	/** 图表自己处理触摸：横向拖动滚动视窗，双指缩放，点击 */
	public boolean onMyTouchEvent(MotionEvent event) {
		// Returning false when there is nothing to do lets the parent handle the gesture.
		if (!scrollable && !scalable && !hasTapAction()) {
			return false;
		}
		if (scalable && scaleDetector != null) {
			scaleDetector.onTouchEvent(event);
			// While a pinch is in progress the gesture counts as moved, so lifting a finger
			// afterwards does not also count as a tap.
			if (scaleDetector.isInProgress()) {
				dragging = false;
				moved = true;
				disallowParentIntercept(true);
				return true;
			}
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				lastTouchX = downX;
				dragging = false;
				moved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float distX = Math.abs(event.getX() - downX);
				float distY = Math.abs(event.getY() - downY);
				// Moving past the touch slop in any direction cancels the tap, even when no drag
				// starts.
				if (!moved && (distX > touchSlop || distY > touchSlop)) {
					moved = true;
				}
				// A drag starts only when scrolling is on and the movement is mostly horizontal,
				// so vertical swipes still reach a scrolling parent.
				if (!dragging && scrollable && distX > touchSlop && distX > distY) {
					dragging = true;
					disallowParentIntercept(true);
				}
				if (dragging) {
					scrollViewport(event.getX() - lastTouchX);
				}
				lastTouchX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				// Only an UP with no movement past the slop counts as a tap.
				if (!moved) {
					onTap(event);
				}
				dragging = false;
				disallowParentIntercept(false);
				break;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				disallowParentIntercept(false);
				break;
		}
		return true;
	}

	private void disallowParentIntercept(boolean disallow) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallow);
		}
	}

	/** 点击：明细图记下最近的点并显示其数值 */
	protected void onTap(MotionEvent event) {
		// The nearest valid point by x is taken from the first series only; on equal distance the
		// earlier point is kept.
		if (!isLearnMore || graphSeries.isEmpty() || !graphRect.contains(event.getX(), event.getY())) {
			return;
		}
		double x = toValueX(event.getX());
		GraphViewData nearest = null;
		for (GraphViewData data : graphSeries.get(0).getValues()) {
			if (isValidValue(data.getY()) && (nearest == null || Math.abs(data.getX() - x) < Math.abs(nearest.getX() - x))) {
				nearest = data;
			}
		}
		learnPoint = nearest;
		invalidate();
	}

	private void scrollViewport(float distance) {
		// Pixels become data units by the ratio of viewport size to plot width. Example: width
		// 200px, viewportSize 3600, dragging 50px to the right moves the start back 900, showing
		// earlier data.
		if (viewportSize == 0 || graphRect.width() <= 0) {
			return;
		}
		viewportStart -= distance / graphRect.width() * viewportSize;
		clampViewport();
		invalidate();
	}

	private boolean scaleViewport(float scaleFactor) {
		if (viewportSize == 0 || scaleFactor <= 0) {
			return false;
		}
		double[] range = getDataRangeX();
		double center = viewportStart + viewportSize / 2;
		// A factor of 2 halves the visible span around the same center, and the span is kept
		// between one twentieth of the data span and the whole data span.
		viewportSize /= scaleFactor;
		double dataSize = range[1] - range[0];
		if (dataSize > 0) {
			viewportSize = Math.max(dataSize / 20, Math.min(dataSize, viewportSize));
		}
		viewportStart = center - viewportSize / 2;
		clampViewport();
		invalidate();
		return true;
	}

	/** 视窗不超出数据范围 */
	private void clampViewport() {
		double[] range = getDataRangeX();
		// The end is checked first and then the start, so when the viewport is wider than the data
		// it is aligned to the data start.
		if (viewportStart + viewportSize > range[1]) {
			viewportStart = range[1] - viewportSize;
		}
		if (viewportStart < range[0]) {
			viewportStart = range[0];
		}
	}
}
