/*
 * Contract for one plotted data point: its x and y values plus an integer level.
 */
package com.renledex.xiangshui.reports.view.graphview.interfs;

public interface GraphViewDataInterface {

	double getX();
	double getY();

	int getLevel();
}
