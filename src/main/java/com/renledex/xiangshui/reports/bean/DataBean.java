/*
 * Collects the parsed parts of one report behind getters and setters: analysis, detail, summary, a
 * list of environment explanation entries and the deduction-and-advice data. The environment list
 * starts empty and grows only through addEnvironBean. getEnvirs returns the live list, so a caller
 * that changes it changes this bean.
 */
package com.renledex.xiangshui.reports.bean;

import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;

import java.util.ArrayList;

public class DataBean extends BaseBean {
	
	private Analysis anal;

	private Detail detail;
	
	private Summary summ;

	private ArrayList<EnvironBean> envirs = new ArrayList<EnvironBean>();
	
	private DeductScoreItemAndAdvice commAdvice;
	
	public Analysis getAnaly() {
		return anal;
	}

	public Detail getDetail() {
		return detail;
	}

	public Summary getSumm() {
		return summ;
	}
	
	public void setAnaly(Analysis anal) {
		this.anal = anal;
	}

	public void setDetail(Detail detail) {
		this.detail = detail;
	}

	public void setSumm(Summary summ) {
		this.summ = summ;
	}
	
	public void addEnvironBean(EnvironBean evn) {
		envirs.add(evn);
	}
	public ArrayList<EnvironBean> getEnvirs() {
		return envirs;
	}

	public DeductScoreItemAndAdvice getCommAdvice() {
		return commAdvice;
	}

	public void setCommAdvice(DeductScoreItemAndAdvice commAdvice) {
		this.commAdvice = commAdvice;
	}

	@Override
	public String toString() {
		// The analysis field is printed as "analy", matching its accessor names rather than the
		// field name.
		return "DataBean{analy=" + anal + ", detail=" + detail + ", summ="
				+ summ + ", envirs=" + envirs + ", commAdvice=" + commAdvice
				+ "}";
	}
}
