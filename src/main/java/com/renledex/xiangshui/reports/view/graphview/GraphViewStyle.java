/*
 * Holds the settings GraphView reads on each draw: label colors, text size, grid color, label
 * counts, the label column width, legend size and the border used around the plot. The pixel
 * defaults for text size and border are replaced by the GraphView constructor with density-scaled
 * values. Changes only take effect on the next redraw of the view.
 */
package com.renledex.xiangshui.reports.view.graphview;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * 图表的样式：坐标文字颜色、大小、标签数量、图例尺寸
 */
public class GraphViewStyle {
	private int verticalLabelsColor = Color.WHITE;
	private int horizontalLabelsColor = Color.WHITE;
	/**
	 * Translucent white grid lines; no setter is shown, so this value is fixed.
	 */
	private int gridColor = 0x1AFFFFFF;
	private float textSize = 30f;
	/** 左边纵坐标文字区域的宽度，0 时按文字宽度计算 */
	private int verticalLabelsWidth;
	/** 纵坐标标签数量，0 时自动 */
	private int numVerticalLabels;
	/** 横坐标标签数量，0 时自动 */
	private int numHorizontalLabels;
	/**
	 * Pixel width of the legend box, measured back from the plot's right edge.
	 */
	private int legendWidth = 120;
	/** 图例的边距，同时作为绘图区四周的留白 */
	private int legendBorder = 10;
	/**
	 * LEFT draws the label at x 0, CENTER in the middle of the label column, and RIGHT ends it one
	 * border short of the plot.
	 */
	private Paint.Align verticalLabelsAlign = Paint.Align.LEFT;

	public int getVerticalLabelsColor() {
		return verticalLabelsColor;
	}

	public void setVerticalLabelsColor(int verticalLabelsColor) {
		this.verticalLabelsColor = verticalLabelsColor;
	}

	public int getHorizontalLabelsColor() {
		return horizontalLabelsColor;
	}

	public void setHorizontalLabelsColor(int horizontalLabelsColor) {
		this.horizontalLabelsColor = horizontalLabelsColor;
	}

	public int getGridColor() {
		return gridColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public int getVerticalLabelsWidth() {
		return verticalLabelsWidth;
	}

	public void setVerticalLabelsWidth(int verticalLabelsWidth) {
		this.verticalLabelsWidth = verticalLabelsWidth;
	}

	public int getNumVerticalLabels() {
		return numVerticalLabels;
	}

	public void setNumVerticalLabels(int numVerticalLabels) {
		this.numVerticalLabels = numVerticalLabels;
	}

	public int getNumHorizontalLabels() {
		return numHorizontalLabels;
	}

	public void setNumHorizontalLabels(int numHorizontalLabels) {
		this.numHorizontalLabels = numHorizontalLabels;
	}

	public int getLegendWidth() {
		return legendWidth;
	}

	public void setLegendWidth(int legendWidth) {
		this.legendWidth = legendWidth;
	}

	public int getLegendBorder() {
		return legendBorder;
	}

	public void setLegendBorder(int legendBorder) {
		this.legendBorder = legendBorder;
	}

	public Paint.Align getVerticalLabelsAlign() {
		return verticalLabelsAlign;
	}

	public void setVerticalLabelsAlign(Paint.Align verticalLabelsAlign) {
		this.verticalLabelsAlign = verticalLabelsAlign;
	}
}
