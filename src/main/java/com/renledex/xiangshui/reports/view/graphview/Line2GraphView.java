/*
 * Draws a weekly score line that can be revealed gradually from left to right: only the points
 * with x up to getRevealX appear, plus an interpolated point where the line is cut. When the
 * average is positive, a dashed average line is drawn across the plot with an optional caption
 * under its right end. The drawing itself uses the base class drawLine and conversion helpers.
 */
package com.renledex.xiangshui.reports.view.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 周评分折线图：折线可从左到右逐步画出（动画同柱状图），可画平均值虚线及其下方的说明文字
 */
public class Line2GraphView extends ClubGraphView {

	/** 平均值，大于 0 时画平均值线 */
	private final int avgValue;
	private String avgBelowTxt;

	public Line2GraphView(Context context, String title, int avgValue) {
		super(context, title);
		this.avgValue = avgValue;
	}

	/** 平均值线下方的文字 */
	public void setAvgBelowTxt(String avgBelowTxt) {
		this.avgBelowTxt = avgBelowTxt;
		invalidate();
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewSeries series, int index) {
		// Points up to this x are drawn whole; the segment that crosses it is cut at it.
		double reveal = getRevealX();
		List<GraphViewData> shown = new ArrayList<GraphViewData>();
		// Tracks the x of the last real point shown; it is passed to drawLine as the dot limit, so
		// the interpolated end point gets no dot.
		double lastX = getViewMinX();
		GraphViewData prev = null;
		for (GraphViewData data : getValuesInView(series)) {
			if (data.getX() <= reveal) {
				shown.add(data);
				lastX = data.getX();
				prev = data;
				continue;
			}
			// 正在画的一段：画到显示位置为止
			if (prev != null && isValidValue(prev.getY()) && isValidValue(data.getY())) {
				// Linear interpolation: prev (2, 60), next (3, 80), reveal 2.5 gives ratio 0.5 and
				// a point at (2.5, 70). If either end is invalid, or no point has been shown yet,
				// the line simply stops at prev.
				double ratio = (reveal - prev.getX()) / (data.getX() - prev.getX());
				shown.add(new GraphViewData(reveal, prev.getY() + (data.getY() - prev.getY()) * ratio));
			}
			break;
		}
		drawLine(canvas, shown, series.getStyle(), lastX);
	}

	@Override
	protected void drawExtras(Canvas canvas) {
		if (avgValue <= 0) {
			return;
		}
		// The average is an int on the same y scale as the data, so it also follows reverseY.
		float y = toScreenY(avgValue);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(dp(1));
		paint.setColor(0x80FFFFFF);
		paint.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(3)}, 0));
		canvas.drawLine(graphRect.left, y, graphRect.right, y, paint);
		paint.setPathEffect(null);
		if (!TextUtils.isEmpty(avgBelowTxt)) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.RIGHT);
			// Right-aligned to the plot edge, with its baseline one text size below the line; it
			// uses the translucent white color set for the line.
			canvas.drawText(avgBelowTxt, graphRect.right, y + paint.getTextSize(), paint);
		}
	}
}
