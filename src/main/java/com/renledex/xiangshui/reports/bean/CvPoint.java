/*
 * Holds one point of a trend line chart: x and y coordinates plus two integer status fields, which
 * default to zero.
 */
package com.renledex.xiangshui.reports.bean;

/**
 * 趋势折线图点的信息
 *
 */
public class CvPoint {
	public float x;
	public float y;
	public int status;
	public int statusValues;

	public CvPoint(float x, float y, int status, int statusValues) {
		super();
		this.x = x;
		this.y = y;
		this.status = status;
		this.statusValues = statusValues;
	}

	public CvPoint(float x, float y) {
		this(x, y, 0, 0);
	}
	
}
