/*
 * Loads a language-specific description asset in which each line is "key`value". The lines become
 * a JSON array of one-entry objects, stored under "url_description_value" in the application's mSp
 * preferences. getInfo later scans that array for a key. parseDesc() chooses the asset through
 * getDescFileName, while parseDesc(InputStream) applies the same parsing to a stream the caller
 * supplies. Each parse replaces the whole stored value.
 */
package com.renledex.xiangshui.common.db;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.utils.LanguageUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseDescription {
	
	//分析description.txt文件
	public static void parseDesc() {
		try {
			AssetManager assetManager = SleepaceApplication.getInstance().getAssets();
			InputStream in = assetManager.open(getDescFileName());
			List<Map<String,String>> mapList = new ArrayList<Map<String,String>>();
			BufferedReader instream = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String str;  
			while ((str = instream.readLine()) != null) {
				// Only the first two pieces are used, so text after a second backtick is dropped.
				// A line with no backtick, including a blank one, yields one piece, and reading
				// index 1 throws ArrayIndexOutOfBoundsException, which the IOException catch does
				// not handle.
				String[] splitLst = str.split("`");
                String key = splitLst[0];
                String vaule = splitLst[1];
                // One map per line keeps file order and any repeated keys; getInfo later returns
                // the first occurrence.
                Map<String,String> map = new HashMap<String,String>();
                map.put(key, vaule);
                mapList.add(map);
			}
			instream.close();
			in.close();
			saveInfo(mapList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static String getDescFileName() {
		String lang = LanguageUtil.getLanguageFromAssign(SleepaceApplication.getInstance());
		String descFileName;
		// "zh-tw" and "zh-hk" share the traditional Chinese file. Any language not listed falls
		// back to the zh-cn file.
		switch (lang) {
			case "zh-cn":
				descFileName = "description_zh-cn.txt";
				break;
			case "zh-tw":
			case "zh-hk":
				descFileName = "description_zh-tw.txt";
				break;
			case "fr":
				descFileName = "description_fr.txt";
				break;
			case "de":
				descFileName = "description_de.txt";
				break;
			case "it":
				descFileName = "description_it.txt";
				break;
			case "ru":
				descFileName = "description_ru.txt";
				break;
			case "es":
				descFileName = "description_es.txt";
				break;
			case "en-us":
				descFileName = "description_en-us.txt";
				break;
			case "ja":
				descFileName = "description_ja.txt";
				break;
			case "pt":
				descFileName = "description_pt.txt";
				break;
			case "tr":
				descFileName = "description_tr.txt";
				break;
			default:
				descFileName = "description_zh-cn.txt";
				break;
		}
		return descFileName;
	}

	/**
	 * Parses the caller's stream the same way and closes it, so the stream cannot be reused
	 * afterwards.
	 */
	public static void parseDesc(InputStream in) {
		try {
			List<Map<String,String>> mapList = new ArrayList<Map<String,String>>();
			BufferedReader instream = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String str;  
			while ((str = instream.readLine()) != null) {
				String[] splitLst = str.split("`");
                String key = splitLst[0];
                String vaule = splitLst[1];
                Map<String,String> map = new HashMap<String,String>();
                map.put(key, vaule);
                mapList.add(map);
			}
			instream.close();
			in.close();
			saveInfo(mapList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void saveInfo(List<Map<String,String>> mapList) {
		// Each one-entry map becomes its own JSONObject. For example, lines "a`x" and "b`y" become
		// [{"a":"x"},{"b":"y"}].
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < mapList.size(); i++) {
			Iterator<Map.Entry<String, String>> iter = mapList.get(i).entrySet().iterator();
			 JSONObject jsonObject = new JSONObject();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				try {
					jsonObject.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			jsonArray.put(jsonObject);
		}
		SharedPreferences.Editor edit = SleepaceApplication.getInstance().mSp.edit();
		edit.putString("url_description_value", jsonArray.toString());
		edit.commit();
	}
	
	public static String getInfo(String key) {
		// When nothing has been saved, the default "" fails to parse as a JSON array. The
		// JSONException is caught and the method returns null.
		String temp=SleepaceApplication.getInstance().mSp.getString("url_description_value", "");
		try {
			JSONArray jsonArray=new JSONArray(temp);
			// A linear scan that returns the value of the first object holding the key, or null if
			// no object does.
			for(int i=0;i<jsonArray.length();i++) {
				JSONObject json= jsonArray.getJSONObject(i);
				JSONArray jsonArrayKey=json.names();
				if(jsonArrayKey!=null) {
					for(int j=0;j<jsonArrayKey.length();j++) {
						String jsonKey=jsonArrayKey.getString(j);
						String JsonValue=json.getString(jsonKey);
						if(jsonKey.equals(key)) {
							return JsonValue;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
