/*
 * Holds one named set of comment texts grouped by rating (wonderful, good, normal, poor) plus a
 * risks list, and serves one text from a group through getSleepComment. That method picks the
 * group by key, logs an index that is too large and falls back to 0, and turns any exception into
 * an empty result.
 */
package com.renledex.xiangshui.common.advice.bean;

import com.renledex.xiangshui.utils.LogUtil;

import java.io.Serializable;
import java.util.List;

public class SleepCommentVo implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable across rebuilds of this class, as long as
	 * the fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private List<String> risks;
	private List<String> wonderful;
	private List<String> good;
	private List<String> normal;
	private List<String> poor;

	@Override
	public String toString(){
		// Prints list sizes rather than contents, using -1 for a null list so that it can be told
		// apart from an empty one (0).
		return "[name:"+name+",wonderful:"+(wonderful==null ? -1:wonderful.size())+",good:"+(good==null ? -1:good.size())+",normal:"+(normal==null ? -1:normal.size())+",poor:"+(poor==null?-1:poor.size())+",risks:"+(risks!=null?risks.size():-1)+"]";
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getWonderful() {
		return wonderful;
	}

	public void setWonderful(List<String> wonderful) {
		this.wonderful = wonderful;
	}

	public List<String> getGood() {
		return good;
	}

	public void setGood(List<String> good) {
		this.good = good;
	}

	public List<String> getNormal() {
		return normal;
	}

	public void setNormal(List<String> normal) {
		this.normal = normal;
	}

	public List<String> getPoor() {
		return poor;
	}

	public void setPoor(List<String> poor) {
		this.poor = poor;
	}

	public List<String> getRisks() {
		return risks;
	}

	public void setRisks(List<String> risks) {
		this.risks = risks;
	}

	/**
	 * @Description:获取不同状态下的评语
	 */
	public String getSleepComment(String key, int index) {
		// Returned unchanged when the key matches no group or when an exception is caught, for
		// example on a null key, a null list, or an empty list (index 0 passes the size check,
		// then get(0) throws).
		String comment = "";
		try {
			if (key.equals("poor")) {
				// Only the upper bound is checked: with poor of size 3, index 5 logs and falls
				// back to poor.get(0), while index -1 goes on to get, which throws, giving "".
				if(index >= poor.size())
				{
					LogUtil.e("wl", "-----getSleepComment------key.: "+key+"   index:  "+index);
					LogUtil.e("wl", "-----getSleepComment------poor.size().: "+poor.size());
					LogUtil.e("wl", "-----getSleepComment------poor: "+poor);
					index = 0;
				}
				comment = poor.get(index);
			} else if (key.equals("normal")) {
				if(index >= normal.size())
				{
					LogUtil.e("wl", "-----getSleepComment------key.: "+key+"   index:  "+index);
					LogUtil.e("wl", "-----getSleepComment------normal.size(): "+normal.size());
					LogUtil.e("wl", "-----getSleepComment------normal: "+normal);
					index = 0;
				}
				comment = normal.get(index);
			} else if (key.equals("good")) {
				if(index >= good.size())
				{
					LogUtil.e("wl", "-----getSleepComment------key.: "+key+"   index:  "+index);
					LogUtil.e("wl", "-----getSleepComment------good.size(): "+good.size());
					LogUtil.e("wl", "-----getSleepComment------good: "+good);
					index = 0;
				}
				comment = good.get(index);
			} else if (key.equals("wonderful")) {
				if(index >= wonderful.size())
				{
					LogUtil.e("wl", "-----getSleepComment------key.: "+key+"   index:  "+index);
					LogUtil.e("wl", "-----getSleepComment------wonderful..size(): "+wonderful.size());
					LogUtil.e("wl", "-----getSleepComment------wonderful: "+wonderful);
					index = 0;
				}
				comment = wonderful.get(index);
			}
		} catch (Exception e) {
			// The exception is printed and swallowed, so a caller cannot tell a failure from an
			// empty comment.
			e.printStackTrace();
		}
		return comment;
	}

}
