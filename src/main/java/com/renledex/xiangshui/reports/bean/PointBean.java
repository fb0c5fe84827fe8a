/*
 * Carries one scored item of a report: a result icon, its point value, a map from left-hand
 * descriptions to right-hand values, and an advice object.
 */
package com.renledex.xiangshui.reports.bean;

import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.bean.BaseBean;

import java.util.Map;

public class PointBean extends BaseBean{
	/**指向结果的icon*/
	public int icon;
	/**加分项或者扣分项*/
	public int point;
	/**分析的内容，key：描述（左边的），value:右边的*/
	public Map<String, String> map;
	/**扣分项的解决建议*/
	public SleepAdviceVo advice;
	@Override
	public String toString() {
		return "PointsBean [icon=" + icon + ", point=" + point + ", map=" + map
				+ ", advice=" + advice + "]";
	}
	
}
