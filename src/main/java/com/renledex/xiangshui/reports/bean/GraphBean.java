package com.renledex.xiangshui.reports.bean;

import com.renledex.xiangshui.reports.view.graphview.GraphView;

/**
 * 图表bean
 *
 */
public class GraphBean {
	/** graphview显示的数组 */
	public GraphView.GraphViewData[] datas;
	/** 统计控件  上面的图片 */
	public int iconRes;
	/** 统计控件  上面 图片  右上角的比较结果图片*/
	public int compareIconRes;
	public int unitNameRes;
	/** 统计控件  上面 名字 */
	public int nameLabelRes;
	/** 统计控件  上面 平均值标签 */
	public int avgLabelRes;
	public String avgValue;
	public int max;
	public int min;
	/**
	 * Unlike max and min, this is a byte, so only values -128..127 fit.
	 */
	public byte graphState;
	/**包含两个图表时的第二个图表*/
	public GraphBean secondeBean;
	public String rangeStr;
}
