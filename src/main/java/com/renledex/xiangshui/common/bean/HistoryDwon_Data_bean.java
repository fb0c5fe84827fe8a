/*
 * Bundles one Detail with an Analysis and a Summary into a single holder. Nothing is set at
 * construction, so each getter returns null until its setter is called.
 */
package com.renledex.xiangshui.common.bean;

public class HistoryDwon_Data_bean {
  
	private Detail detail;
	private Analysis analysis;
    private  Summary  summary ;
	public Detail getDetail() {
		return detail;
	}
	public void setDetail(Detail detail) {
		this.detail = detail;
	}
	public Analysis getAnalysis() {
		return analysis;
	}
	public void setAnalysis(Analysis analysis) {
		this.analysis = analysis;
	}
	public Summary getSummary() {
		return summary;
	}
	public void setSummary(Summary summary) {
		this.summary = summary;
	}
}
