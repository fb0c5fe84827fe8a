/*
 * Collects SleepAdviceVo entries in a list that is created with the object and never replaced,
 * plus one comment string; getRisks returns that live list.
 */
package com.renledex.xiangshui.common.advice.bean;

import java.util.ArrayList;
import java.util.List;

public class ReportAdvice {
	private List<SleepAdviceVo> risks = new ArrayList<SleepAdviceVo>();
	private String comment;

	public void addSleepAdviceVo(SleepAdviceVo vo) {
		risks.add(vo);
	}
	
	public List<SleepAdviceVo> getRisks() {
		return risks;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
}
