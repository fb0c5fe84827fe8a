/*
 * Returns a color int chosen for a given data point.
 */
package com.renledex.xiangshui.reports.view.graphview.interfs;

public interface ValueDependentColor {

	public int get(GraphViewDataInterface data);
}
