package com.renledex.xiangshui.reports.view.graphview.interfs;

/**
 * Called once per label value, separately for each axis.
 */
public interface CustomLabelFormatter {
	/**
	 * @param value   x and y values
	 * @param isValueX if false, value is y value
	 */
	String formatLabel(double value, boolean isValueX);
}
