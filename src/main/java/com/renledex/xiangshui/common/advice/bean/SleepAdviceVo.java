/*
 * Carries one piece of sleep advice as text sections, each with its own heading field: factor with
 * factorTitle, what with whatTitle, risks with risksTitle and advices with advicesTitle, plus a
 * name, a title and an icon URL. It only stores and returns values; nothing is validated or
 * derived.
 */
package com.renledex.xiangshui.common.advice.bean;

import java.io.Serializable;
import java.util.List;

public class SleepAdviceVo implements Serializable {
	private String name;//科学建议编号
	private String title;//科学建议的小标题
    private String factor;
    private String what;
    /**
     * risks and advices start null and are held by reference: setRisks and setAdvices keep the
     * caller's list and the getters return that same list, so later changes on either side are
     * shared.
     */
    private List<String> risks;
    private List<String> advices;
    private String factorTitle;//因素小标题
    private String whatTitle;//解释小标题
    private String risksTitle;//风险小标题
    private String advicesTitle;//建议小标题
    private String iconUrl;



	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setFactor(String factor) {
		this.factor = factor;
	}
	
	public String getFactor() {
		return factor;
	}
	
	public void setWhat(String what) {
		this.what = what;
	}
	
	public String getWhat() {
		return what;
	}

	public void setFactorTitle(String factorTitle) {
		this.factorTitle = factorTitle;
	}
	
	public String getFactorTitle() {
		return factorTitle;
	}
	
	public void setWhatTitle(String whatTitle) {
		this.whatTitle = whatTitle;
	}
	
	public String getWhatTitle() {
		return whatTitle;
	}
	
	public void setRisksTitle(String risksTitle) {
		this.risksTitle = risksTitle;
	}
	
	public String getRisksTitle() {
		return risksTitle;
	}
	
	public void setAdvicesTitle(String advicesTitle) {
		this.advicesTitle = advicesTitle;
	}
	
	public String getAdvicesTitle() {
		return advicesTitle;
	}
	
	

	public List<String> getRisks() {
		return risks;
	}

	public void setRisks(List<String> risks) {
		this.risks = risks;
	}

	public List<String> getAdvices() {
		return advices;
	}

	public void setAdvices(List<String> advices) {
		this.advices = advices;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	@Override
	public String toString() {
		// Lists print through their own toString, and unset fields print as null.
		return "SleepAdviceVo [name=" + name + ", title=" + title + ", factor="
				+ factor + ", what=" + what + ", risks=" + risks + ", advices="
				+ advices + ", factorTitle=" + factorTitle + ", whatTitle="
				+ whatTitle + ", risksTitle=" + risksTitle + ", advicesTitle="
				+ advicesTitle + ", iconUrl=" + iconUrl + "]";
	}
}
