package com.renledex.xiangshui.reports.bean;

import com.renledex.xiangshui.common.bean.BaseBean;

import java.util.List;

/**
 * 类说明: 扣分项和建议
 */
public class DeductScoreItemAndAdvice extends BaseBean{
	/**
	 * 扣分项数据:列表
	 */
		public List<PointBean> adviceVos;
		
		/**评论,扣分项每项得旁边的注释*/
		public String commentStr;
}
