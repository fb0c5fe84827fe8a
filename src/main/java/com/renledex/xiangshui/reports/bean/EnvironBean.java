/*
 * Describes one environment reading for display as public fields: an image resource, a label
 * resource, a range text and a unit resource.
 */
package com.renledex.xiangshui.reports.bean;

import com.renledex.xiangshui.common.bean.BaseBean;

/**
 * 类说明:体征的explain
 */
public class EnvironBean extends BaseBean{
	/**图片资源*/
	public int resId;
	/**例如：正常，第一行的数据*/
	public int labelId;
	/**例如：位于15-23℃之间*/
	public String range;
	/**单位的spannable*/
	public int unitId;
	@Override
	public String toString() {
		return "EnvironBean [resId=" + resId + ", labelId=" + labelId
				+ ", range=" + range + ", unitId=" + unitId + "]";
	}
	
}
