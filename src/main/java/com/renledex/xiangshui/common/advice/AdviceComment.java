/*
 * Turns a sleep advice and comment configuration in JSON into one object of per-language maps plus
 * the configuration version. parseJson reads the "data" object and stores its "version". It then
 * asks LanguageUtil for the app's assigned language. If the language matches one of nine codes, it
 * fills that language's comment map (four fixed keys, built with parseComment1) and its advice map
 * (built with parseAdvice over the same language object). It then fills the English maps from
 * "en_usAdvices". The other parsers share jsonArray2List to turn JSON string arrays into lists,
 * and each catches its own JSONException so one bad entry does not stop the rest.
 */
package com.renledex.xiangshui.common.advice;

import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.advice.bean.SleepCommentVo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds advice and comment maps for ten languages. parseJson sets at most two languages per
 * instance: the current one and English. Every other map stays null, so callers of the other
 * getters must expect null.
 */
public class AdviceComment {

	/**
	 * Prefix for every LogUtil message written by parseJson.
	 */
	static String TAG = "AdviceComment";
	
	/**
	 * Copied from data.version by parseJson; stays 0 when the input is empty or parsing fails
	 * before "version" is read.
	 */
	private int Verson;  //配置文件版本
	
	/**
	 * Advice maps are keyed by the entry key in the language object, for example a key mapping to
	 * an object that has "advices". They are null until a setter or parseJson assigns them.
	 */
	private Map<String, SleepAdviceVo> zhAdvices;
 	private Map<String, SleepAdviceVo> enAdvices;
 	private Map<String, SleepAdviceVo> zh_twAdvices;
 	private Map<String, SleepAdviceVo> nlAdvices;
 	private Map<String, SleepAdviceVo> frAdvices;
 	private Map<String, SleepAdviceVo> deAdvices;
 	private Map<String, SleepAdviceVo> itAdvices;
 	private Map<String, SleepAdviceVo> ruAdvices;
 	private Map<String, SleepAdviceVo> esAdvices;
 	private Map<String, SleepAdviceVo> jaAdvices;//日语
 	
 	
 	/**
 	 * When filled by parseJson, comment maps hold exactly the keys "Comment_day", "Comment_night",
 	 * "Comment_month" and "Comment_week".
 	 */
 	private Map<String, SleepCommentVo> zhComments;
 	private Map<String, SleepCommentVo> enComments;
 	private Map<String, SleepCommentVo> zh_twComments;
 	private Map<String, SleepCommentVo> nlComments;
 	private Map<String, SleepCommentVo> frComments;
 	private Map<String, SleepCommentVo> deComments;
 	private Map<String, SleepCommentVo> itComments;
 	private Map<String, SleepCommentVo> ruComments;
 	private Map<String, SleepCommentVo> esComments;
	private Map<String, SleepCommentVo> jaComments;//日语
	
	public Map<String, SleepAdviceVo> getZhAdvices() {
		return zhAdvices;
	}
	public void setZhAdvices(Map<String, SleepAdviceVo> zhAdvices) {
		this.zhAdvices = zhAdvices;
	}
	public Map<String, SleepAdviceVo> getEnAdvices() {
		return enAdvices;
	}
	public void setEnAdvices(Map<String, SleepAdviceVo> enAdvices) {
		this.enAdvices = enAdvices;
	}
	
	public Map<String, SleepAdviceVo> getZh_twAdvices() {
		return zh_twAdvices;
	}
	public void setZh_twAdvices(Map<String, SleepAdviceVo> zh_twAdvices) {
		this.zh_twAdvices = zh_twAdvices;
	}
	
	public Map<String, SleepCommentVo> getZh_twComments() {
		return zh_twComments;
	}
	public void setZh_twComments(Map<String, SleepCommentVo> zh_twComments) {
		this.zh_twComments = zh_twComments;
	}
	public Map<String, SleepAdviceVo> getNlAdvices() {
		return nlAdvices;
	}
	public Map<String, SleepAdviceVo> getFrAdvices() {
		return frAdvices;
	}
	public Map<String, SleepCommentVo> getNlComments() {
		return nlComments;
	}
	public Map<String, SleepCommentVo> getFrComments() {
		return frComments;
	}
	public Map<String, SleepAdviceVo> getDeAdvices() {
		return deAdvices;
	}
	public Map<String, SleepAdviceVo> getItAdvices() {
		return itAdvices;
	}
	public Map<String, SleepCommentVo> getDeComments() {
		return deComments;
	}
	public Map<String, SleepCommentVo> getItComments() {
		return itComments;
	}
	public Map<String, SleepAdviceVo> getRuAdvices() {
		return ruAdvices;
	}
	public Map<String, SleepAdviceVo> getEsAdvices() {
		return esAdvices;
	}
	public Map<String, SleepCommentVo> getRuComments() {
		return ruComments;
	}
	public Map<String, SleepCommentVo> getEsComments() {
		return esComments;
	}
	public Map<String, SleepCommentVo> getZhComments() {
		return zhComments;
	}
	public void setZhComments(Map<String, SleepCommentVo> zhComments) {
		this.zhComments = zhComments;
	}
	public Map<String, SleepCommentVo> getEnComments() {
		return enComments;
	}
	public void setEnComments(Map<String, SleepCommentVo> enComments) {
		this.enComments = enComments;
	}
	
	
	public int getVerson() {
		return Verson;
	}
	public void setVerson(int verson) {
		Verson = verson;
	}

	/**
	 * Treats every key of json as one comment object. If a value is not an object, or lacks any of
	 * the six fields, getJSONObject or a getter throws; that key is logged and left out, and the
	 * other keys are still parsed. An empty json gives an empty map.
	 */
	public Map<String, SleepCommentVo> parseComment(JSONObject json) {
		Map<String, SleepCommentVo> result = new HashMap<String, SleepCommentVo>();
		Iterator<String> i = json.keys();
		while (i.hasNext()) {
			String key = i.next();
			try {
				JSONObject tmp = json.getJSONObject(key);
				SleepCommentVo vo = new SleepCommentVo();
				vo.setName(tmp.getString("name"));
				vo.setGood(jsonArray2List(tmp.getJSONArray("good")));
				vo.setNormal(jsonArray2List(tmp.getJSONArray("normal")));
				vo.setPoor(jsonArray2List(tmp.getJSONArray("poor")));
				vo.setWonderful(jsonArray2List(tmp.getJSONArray("wonderful")));
				vo.setRisks(jsonArray2List(tmp.getJSONArray("risks")));
				result.put(key, vo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * 解析单个睡眠评论对象
	 * @param json
	 * @return
	 */
	public static SleepCommentVo parseComment1(JSONObject json){
		// Always returns an object, even on failure. Fields are read in order, so a failure keeps
		// the fields set before it and leaves the later ones unset. Example: if "poor" is missing,
		// name, good and normal are set, while poor, wonderful and risks keep their defaults.
		SleepCommentVo vo = new SleepCommentVo();
		try{
		vo.setName(json.getString("name"));
		vo.setGood(jsonArray2List(json.getJSONArray("good")));
		vo.setNormal(jsonArray2List(json.getJSONArray("normal")));
		vo.setPoor(jsonArray2List(json.getJSONArray("poor")));
		vo.setWonderful(jsonArray2List(json.getJSONArray("wonderful")));
		vo.setRisks(jsonArray2List(json.getJSONArray("risks")));
		}catch (JSONException e1){
			e1.printStackTrace();
		}
		
		return vo;
	}
	
	/**
	 * Walks every key of a language object and keeps only values that are objects with an
	 * "advices" field. Values without "advices" are silently dropped, which lets the Comment_*
	 * objects in the same language object pass through harmlessly. A value that is not an object
	 * throws and is logged per key. result.put runs last, so if any of the ten later fields is
	 * missing, the whole entry is skipped rather than stored half-filled.
	 */
	public static Map<String, SleepAdviceVo> parseAdvice(JSONObject json) {
		Map<String, SleepAdviceVo> result = new HashMap<String, SleepAdviceVo>();
		Iterator<String> i = json.keys();
		while (i.hasNext()) {
			String key = i.next();
			try {
				JSONObject tmp = json.getJSONObject(key);
				if(tmp.has("advices")){
					SleepAdviceVo vo = new SleepAdviceVo();
					vo.setName(tmp.getString("name"));
					vo.setAdvices(jsonArray2List(tmp.getJSONArray("advices")));
					vo.setAdvicesTitle(tmp.getString("advicesTitle"));
					vo.setFactor(tmp.getString("factor"));
					vo.setFactorTitle(tmp.getString("factorTitle"));
					vo.setRisks(jsonArray2List(tmp.getJSONArray("risks")));
					vo.setRisksTitle(tmp.getString("risksTitle"));
					vo.setTitle(tmp.getString("title"));
					vo.setWhat(tmp.getString("what"));
					vo.setWhatTitle(tmp.getString("whatTitle"));
					vo.setIconUrl(tmp.getString("iconUrl"));
					result.put(key, vo);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Builds the list index by index. An element that getString rejects is logged and skipped, so
	 * the list can be shorter than the array. An empty array gives an empty list, never null.
	 */
	public static List<String> jsonArray2List(JSONArray array) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			try {
				list.add(array.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * 将睡眠建议与评论配置解析成对象，解析当前语言及英文
	 * 
	 * @param jsonString
	 *            : json格式的字符串
	 * @return
	 */
	public static AdviceComment parseJson(String jsonString){
		
		// Created before any checks, so every exit path, including empty input and parse errors,
		// returns a non-null object.
		AdviceComment adviceComment = new AdviceComment();
		// Null or empty input returns the fresh object: version 0 and all maps null.
		if(TextUtils.isEmpty(jsonString)){
			LogUtil.logTemp(TAG+"   parseJson   传入字符串为空");
			return adviceComment;
		}
		try {
			// Malformed text, or a missing "data" object or "version" integer, throws here.
			// Control goes straight to the catch, so no map is filled.
			JSONObject json = new JSONObject(jsonString);
			
			JSONObject data = json.getJSONObject("data");
			adviceComment.setVerson(data.getInt("version"));
			
			LanguageUtil.getLanguageFromAssign(SleepaceApplication.getInstance());
			String currentLanguage = LanguageUtil.getLanguageFromAssign(SleepaceApplication.getInstance());
			LogUtil.logTemp(TAG+"   当前语言："+currentLanguage);
			// The language codes use hyphens ("zh-cn") while the JSON keys use underscores
			// ("zh_cnAdvices"). Any value that matches no branch, including null (equals(null) is
			// false), skips straight to the English block.
			if("zh-cn".equals(currentLanguage)){
				// The same language object feeds both the four named comment objects and
				// parseAdvice, which scans all of its keys.
				JSONObject json2 = data.getJSONObject("zh_cnAdvices");
				
				// Unlike parseComment, a missing Comment_* object makes getJSONObject throw here.
				// That exits the whole try block, so English parsing is also skipped.
				Map<String, SleepCommentVo> comment_map = new HashMap<String, SleepCommentVo>();
				//睡眠评论
				comment_map.put("Comment_day", parseComment1(json2.getJSONObject("Comment_day")));
				comment_map.put("Comment_night", parseComment1(json2.getJSONObject("Comment_night")));
				comment_map.put("Comment_month", parseComment1(json2.getJSONObject("Comment_month")));
				comment_map.put("Comment_week", parseComment1(json2.getJSONObject("Comment_week")));
				adviceComment.setZhComments(comment_map);
				//睡眠建议
				adviceComment.setZhAdvices(parseAdvice(json2));
			}else if("zh-tw".equals(currentLanguage)){
				// Reads "zh_twAdvices" and fills the zh_tw maps, using the same steps as the zh-cn
				// branch.
				JSONObject json2 = data.getJSONObject("zh_twAdvices");
				
				Map<String, SleepCommentVo> comment_map = new HashMap<String, SleepCommentVo>();
				//睡眠评论
				comment_map.put("Comment_day", parseComment1(json2.getJSONObject("Comment_day")));
				comment_map.put("Comment_night", parseComment1(json2.getJSONObject("Comment_night")));
				comment_map.put("Comment_month", parseComment1(json2.getJSONObject("Comment_month")));
				comment_map.put("Comment_week", parseComment1(json2.getJSONObject("Comment_week")));
				adviceComment.setZh_twComments(comment_map);
				//睡眠建议
				adviceComment.setZh_twAdvices(parseAdvice(json2));
			}else if("nl".equals(currentLanguage)){
				// Reads "nlAdvices" and fills the nl maps, using the same steps as the zh-cn
				// branch.
				JSONObject json2 = data.getJSONObject("nlAdvices");
				
				Map<String, SleepCommentVo> comment_map = new HashMap<String, SleepCommentVo>();
				//睡眠评论
				comment_map.put("Comment_day", parseComment1(json2.getJSONObject("Comment_day")));
				comment_map.put("Comment_night", parseComment1(json2.getJSONObject("Comment_night")));
				comment_map.put("Comment_month", parseComment1(json2.getJSONObject("Comment_month")));
				comment_map.put("Comment_week", parseComment1(json2.getJSONObject("Comment_week")));
				adviceComment.setNlComments(comment_map);
				//睡眠建议
				adviceComment.setNlAdvices(parseAdvice(json2));
			}else if("fr".equals(currentLanguage)){
				JSONObject json2 = data.getJSONObject("frAdvices");
				
				Map<String, SleepCommentVo> comment_map = new HashMap<String, SleepCommentVo>();
				//睡眠评论
				comment_map.put("Comment_day", parseComment1(json2.getJSONObject("Comment_day")));
				comment_map.put("Comment_night", parseComment1(json2.getJSONObject("Comment_night")));
				comment_map.put("Comment_month", parseComment1(json2.getJSONObject("Comment_month")));
				comment_map.put("Comment_week", parseComment1(json2.getJSONObject("Comment_week")));
				adviceComment.setFrComments(comment_map);
				//睡眠建议
				adviceComment.setFrAdvices(parseAdvice(json2));
			}else if("de".equals(currentLanguage)){
				// Reads "deAdvices" and fills the de maps, using the same steps as the zh-cn
				// branch.
				JSONObject json2 = data.getJSONObject("deAdvices");
				
				Map<String, SleepCommentVo> comment_map = new HashMap<String, SleepCommentVo>();
				//睡眠评论
				comment_map.put("Comment_day", parseComment1(json2.getJSONObject("Comment_day")));
				comment_map.put("Comment_night", parseComment1(json2.getJSONObject("Comment_night")));
				comment_map.put("Comment_month", parseComment1(json2.getJSONObject("Comment_month")));
				comment_map.put("Comment_week", parseComment1(json2.getJSONObject("Comment_week")));
				adviceComment.setDeComments(comment_map);
				//睡眠建议
				adviceComment.setDeAdvices(parseAdvice(json2));
			}else if("it".equals(currentLanguage)){
				JSONObject json2 = data.getJSONObject("itAdvices");
				
				Map<String, SleepCommentVo> comment_map = new HashMap<String, SleepCommentVo>();
				//睡眠评论
				comment_map.put("Comment_day", parseComment1(json2.getJSONObject("Comment_day")));
				comment_map.put("Comment_night", parseComment1(json2.getJSONObject("Comment_night")));
				comment_map.put("Comment_month", parseComment1(json2.getJSONObject("Comment_month")));
				comment_map.put("Comment_week", parseComment1(json2.getJSONObject("Comment_week")));
				adviceComment.setItComments(comment_map);
				//睡眠建议
				adviceComment.setItAdvices(parseAdvice(json2));
			}else if("ru".equals(currentLanguage)){
				// Reads "ruAdvices" and fills the ru maps, using the same steps as the zh-cn
				// branch.
				JSONObject json2 = data.getJSONObject("ruAdvices");
				
				Map<String, SleepCommentVo> comment_map = new HashMap<String, SleepCommentVo>();
				//睡眠评论
				comment_map.put("Comment_day", parseComment1(json2.getJSONObject("Comment_day")));
				comment_map.put("Comment_night", parseComment1(json2.getJSONObject("Comment_night")));
				comment_map.put("Comment_month", parseComment1(json2.getJSONObject("Comment_month")));
				comment_map.put("Comment_week", parseComment1(json2.getJSONObject("Comment_week")));
				adviceComment.setRuComments(comment_map);
				//睡眠建议
				adviceComment.setRuAdvices(parseAdvice(json2));
			}else if("es".equals(currentLanguage)){
				JSONObject json2 = data.getJSONObject("esAdvices");
				
				Map<String, SleepCommentVo> comment_map = new HashMap<String, SleepCommentVo>();
				//睡眠评论
				comment_map.put("Comment_day", parseComment1(json2.getJSONObject("Comment_day")));
				comment_map.put("Comment_night", parseComment1(json2.getJSONObject("Comment_night")));
				comment_map.put("Comment_month", parseComment1(json2.getJSONObject("Comment_month")));
				comment_map.put("Comment_week", parseComment1(json2.getJSONObject("Comment_week")));
				adviceComment.setEsComments(comment_map);
				//睡眠建议
				adviceComment.setEsAdvices(parseAdvice(json2));
			}else if("ja".equals(currentLanguage)){//日语
				// Reads "jaAdvices" and fills the ja maps, using the same steps as the zh-cn
				// branch.
				JSONObject json2 = data.getJSONObject("jaAdvices");
				
				Map<String, SleepCommentVo> comment_map = new HashMap<String, SleepCommentVo>();
				//睡眠评论
				comment_map.put("Comment_day", parseComment1(json2.getJSONObject("Comment_day")));
				comment_map.put("Comment_night", parseComment1(json2.getJSONObject("Comment_night")));
				comment_map.put("Comment_month", parseComment1(json2.getJSONObject("Comment_month")));
				comment_map.put("Comment_week", parseComment1(json2.getJSONObject("Comment_week")));
				adviceComment.setJaComments(comment_map);
				//睡眠建议
				adviceComment.setJaAdvices(parseAdvice(json2));
			}
			// Runs after the language branch for every language that reached this point, so
			// non-English settings end up with two filled language sets. A missing "en_usAdvices",
			// or any missing Comment_* inside it, throws and leaves the English maps null.
			JSONObject json2 = data.getJSONObject("en_usAdvices");
			
			Map<String, SleepCommentVo> comment_map = new HashMap<String, SleepCommentVo>();
			//睡眠评论
			comment_map.put("Comment_day", parseComment1(json2.getJSONObject("Comment_day")));
			comment_map.put("Comment_night", parseComment1(json2.getJSONObject("Comment_night")));
			comment_map.put("Comment_month", parseComment1(json2.getJSONObject("Comment_month")));
			comment_map.put("Comment_week", parseComment1(json2.getJSONObject("Comment_week")));
			adviceComment.setEnComments(comment_map);
			//睡眠建议
			adviceComment.setEnAdvices(parseAdvice(json2));

		} catch (JSONException e) {
			// The catch keeps whatever was set before the failure. Example: if the current
			// language parsed but "en_usAdvices" is missing, the caller gets the version and the
			// current language's maps, with null English maps.
			LogUtil.logTemp(TAG+"  解析出错："+e.toString());
			e.printStackTrace();
		}
		
		return adviceComment;
	}
	/**
	 * These setters are the ones parseJson's language branches call for nl, fr, de, it, ru and es.
	 * Each replaces the reference without copying the map.
	 */
	public void setNlAdvices(Map<String, SleepAdviceVo> nlAdvices) {
		this.nlAdvices = nlAdvices;
	}
	public void setFrAdvices(Map<String, SleepAdviceVo> frAdvices) {
		this.frAdvices = frAdvices;
	}
	public void setNlComments(Map<String, SleepCommentVo> nlComments) {
		this.nlComments = nlComments;
	}
	public void setFrComments(Map<String, SleepCommentVo> frComments) {
		this.frComments = frComments;
	}
	public void setDeAdvices(Map<String, SleepAdviceVo> deAdvices) {
		this.deAdvices = deAdvices;
	}
	public void setItAdvices(Map<String, SleepAdviceVo> itAdvices) {
		this.itAdvices = itAdvices;
	}
	public void setDeComments(Map<String, SleepCommentVo> deComments) {
		this.deComments = deComments;
	}
	public void setItComments(Map<String, SleepCommentVo> itComments) {
		this.itComments = itComments;
	}
	public void setRuAdvices(Map<String, SleepAdviceVo> ruAdvices) {
		this.ruAdvices = ruAdvices;
	}
	public void setEsAdvices(Map<String, SleepAdviceVo> esAdvices) {
		this.esAdvices = esAdvices;
	}
	public void setRuComments(Map<String, SleepCommentVo> ruComments) {
		this.ruComments = ruComments;
	}
	public void setEsComments(Map<String, SleepCommentVo> esComments) {
		this.esComments = esComments;
	}

	/**
	 * The Japanese maps are filled only by the "ja" branch of parseJson or by these setters.
	 */
	public Map<String, SleepAdviceVo> getJaAdvices() {
		return jaAdvices;
	}

	public void setJaAdvices(Map<String, SleepAdviceVo> jaAdvices) {
		this.jaAdvices = jaAdvices;
	}

	public Map<String, SleepCommentVo> getJaComments() {
		return jaComments;
	}

	public void setJaComments(Map<String, SleepCommentVo> jaComments) {
		this.jaComments = jaComments;
	}
}
