/*
 * Holds one data series: an optional description for the legend, a color and line width, and the
 * points GraphView reads for ranges and drawing. Points are expected in ascending x order, because
 * range and viewport lookups rely on that order. A null style falls back to white with width 3,
 * and a null array becomes an empty one, so readers never get null.
 */
package com.renledex.xiangshui.reports.view.graphview;

import android.graphics.Color;

import com.renledex.xiangshui.reports.view.graphview.GraphView.GraphViewData;

/**
 * 图表的一条数据序列：描述、样式和按 x 从小到大排列的数据点
 */
public class GraphViewSeries {

	/** 序列的样式：颜色和线宽（像素） */
	public static class GraphViewSeriesStyle {
		public int color = Color.WHITE;
		/**
		 * The width is applied as the paint's stroke width when the curve is drawn.
		 */
		public int thickness = 3;

		public GraphViewSeriesStyle() {
		}

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}

	private final String description;
	private final GraphViewSeriesStyle style;
	private GraphViewData[] values;

	public GraphViewSeries(GraphViewData[] values) {
		this(null, null, values);
	}

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewData[] values) {
		this.description = description;
		this.style = style == null ? new GraphViewSeriesStyle() : style;
		// Replacing null with an empty array lets range calculations skip this series.
		this.values = values == null ? new GraphViewData[0] : values;
	}

	public String getDescription() {
		return description;
	}

	public GraphViewSeriesStyle getStyle() {
		return style;
	}

	public GraphViewData[] getValues() {
		return values;
	}
}
