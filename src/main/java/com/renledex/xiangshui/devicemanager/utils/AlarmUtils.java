/*
 * Keeps the current user's scene alarm clocks as one JSON array string in preferences under
 * "sp_alarms", and merges enabled alarms into a single effective alarm. Update, delete and
 * delete-by-type each read the whole list through alarmGetLocal, change it in memory, and write it
 * all back through alarmInitLocal. Writing uses Gson with the same "yyyy-MM-dd HH:mm:ss" pattern
 * that reading parses, so stored dates round-trip. mergeAlarms picks the earliest upcoming enabled
 * alarm and folds the earliest smart wake window into it.
 */
package com.renledex.xiangshui.devicemanager.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUtils {
	
	public static boolean alarmUpdateLocal(SceneAlarmClock alarm) {
		alarm.ringDate = null;
		List<SceneAlarmClock> lists = alarmGetLocal();
		// Starting at the list size means an alarm whose seqid matches nothing is appended. The
		// loop does not break, so each later match overwrites index.
		int index = lists.size();
		for(SceneAlarmClock sa : lists) {
			if(alarm.getSeqid() == sa.getSeqid()) {
				index = lists.indexOf(sa);
			}
		}
		if (index >= 0) {
			// When index equals the size nothing is removed and add appends; e.g. with 3 stored
			// alarms and no match, index 3 adds a fourth entry.
			if (index < lists.size()) {
				lists.remove(index);
			}
			lists.add(index, alarm);
			return alarmInitLocal(lists);
		}
		return false;
	}
	
	public static boolean alarmDeleteLocal(SceneAlarmClock alarm) {
		List<SceneAlarmClock> lists = alarmGetLocal();
		// The list holds freshly parsed objects, so matching relies on SceneAlarmClock.equals
		// rather than on the caller's instance.
		if(lists.contains(alarm)) {
			lists.remove(alarm);
			return alarmInitLocal(lists);
		}
		LogUtil.logE("删除闹钟失败，未找到闹钟");
		return false;
	}
	
	/**
	 * 根据设备类型删除闹钟
	 */
	synchronized public static boolean alarmDeleteLocalByType(
			short deviceType) {
		List<SceneAlarmClock> lists = alarmGetLocal();
		// Removing through the iterator avoids a ConcurrentModificationException while traversing.
		Iterator<SceneAlarmClock> it = lists.iterator();
		while (it.hasNext()) {
			SceneAlarmClock sa = it.next();
			if (sa.deviceType == deviceType) {
				it.remove();
			}
		}
		// The list is written back even when nothing matched; an emptied list is stored as an
		// empty string.
		return alarmInitLocal(lists);
	}
	
	/**
	 * 取所有闹钟
	 */
	public static List<SceneAlarmClock> alarmGetLocal() {
		String alarms = SPUtils.getWithUserId("sp_alarms", "");
		List<SceneAlarmClock>  result = new ArrayList<SceneAlarmClock>();
		if(!TextUtils.isEmpty(alarms)) {
			// An exception ends the whole loop, so alarms parsed before the failing entry are
			// returned and the rest are dropped.
			try {
				JSONArray json = new JSONArray(alarms);
				SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				int size = json == null ? 0 : json.length();
				for (int i = 0; i < size; i++) {
					JSONObject obj = json.optJSONObject(i);
					SceneAlarmClock cls = new SceneAlarmClock();
					// A missing createDate gives an empty string, which the parser rejects with
					// ParseException.
					cls.setCreateDate(smf.parse(obj.optString("createDate")));
					cls.setCycle(obj.optInt("cycle"));
					cls.setDeviceId(obj.optString("deviceId"));
					cls.setDeviceType((short)obj.optInt("deviceType"));
					cls.flag = obj.optInt("flag");
					cls.isOpen = obj.optInt("isOpen");
					// Unlike the opt calls, getInt throws when "lazy" is absent, ending parsing
					// through the catch below.
					cls.lazy = obj.getInt("lazy");
					cls.lightIntensity = obj.optInt("lightIntensity");
					cls.musicSeqid = obj.optInt("musicSeqid");
					cls.musicType = obj.optInt("musicType");
					cls.oscillatorFlag = obj.optInt("oscillatorFlag");
					cls.sceneId = obj.optInt("sceneId");
					cls.seqid = obj.optInt("seqid");
					cls.smartFlag = obj.optInt("smartFlag");
					cls.smartOffset = obj.optInt("smartOffset");
					cls.startHour = obj.optInt("startHour");
					cls.startMinute = obj.optInt("startMinute");
					cls.setUpdateDate(smf.parse(obj.optString("updateDate")));
					cls.userId = obj.optInt("userId");
					cls.volum = obj.optInt("volum");
					cls.weekday = obj.optInt("weekday");
					// An absent musicFrom counts as LOCAL; any other value leaves musicFrom and
					// musicFromConfig unset.
					if(obj.optString("musicFrom", "LOCAL").equals("LOCAL")){
						cls.musicFrom = Music.MusicFrom.LOCAL;
						cls.musicFromConfig = new Music.MusicFromConfigLocalOther(cls.getMusicSeqid());
					}
					// Unknown or absent speed names fall back to CLOSE.
					String aromatherapySpeed = obj.optString("aromatherapySpeed", INoxManager.AromatherapySpeed.CLOSE.name());
					if(aromatherapySpeed.equals(INoxManager.AromatherapySpeed.CLOSE.name())){
						cls.aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
					}else if(aromatherapySpeed.equals(INoxManager.AromatherapySpeed.SLOW.name())){
						cls.aromatherapySpeed = INoxManager.AromatherapySpeed.SLOW;
					}else if(aromatherapySpeed.equals(INoxManager.AromatherapySpeed.COMMON.name())){
						cls.aromatherapySpeed = INoxManager.AromatherapySpeed.COMMON;
					}else if(aromatherapySpeed.equals(INoxManager.AromatherapySpeed.FAST.name())){
						cls.aromatherapySpeed = INoxManager.AromatherapySpeed.FAST;
					}else{
						cls.aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
					}
					result.add(cls);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	synchronized public static boolean alarmInitLocal(List<SceneAlarmClock> lists) {

		if(lists == null) {
			return false;
		}
		
		// The empty string stored here is read back by alarmGetLocal as an empty list.
		if(lists.size() == 0) {
			SPUtils.saveWithUserId("sp_alarms", "");
			return true;
		}
		
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		List<SceneAlarmClock> clocks = new Vector<SceneAlarmClock>();

		for (SceneAlarmClock sa : lists) {
			clocks.add(sa);
		}
		synchronized (clocks) {
			SPUtils.saveWithUserId("sp_alarms", gson.toJson(clocks));
		}
		return true;
	}
	
	
	
	
	
	
	/**
	 * 把已经响过的闹钟设置标志位
	 * @param alarms
	 */
	synchronized public static void initOnceAlarm(
			List<SceneAlarmClock> alarms) {

		// Copies to an array first; only non-null entries with weekday 0 reach saveOnceAlarmTime.
		SceneAlarmClock[] ac = alarms
				.toArray(new SceneAlarmClock[alarms.size()]);
		for (SceneAlarmClock a : ac) {
			if (a != null) {
				if (a.weekday == 0) {
					a.saveOnceAlarmTime(SleepaceApplication.getInstance().mSp);
				}
			}
		}
	}
	
	
	////////////////////////////////
	///*场景合并闹钟*//////////////////
	////////////////////////////////
	
	/**
	 * 合并所有闹钟 
	 * 找到最早的闹钟 和 第一个智能开启的闹钟
	 * 根据这两个参数 设置最终闹钟
	 */
	public static SceneAlarmClock mergeAlarms(List<SceneAlarmClock> alarms) {
		SceneAlarmClock result = null;
		if(alarms == null || alarms.size() == 0){
			LogUtil.logE("场景闹钟为空");
			return result;
		}
		// Both bounds start one day after now, so an alarm wins only if its next occurrence is
		// within 24 hours.
		long minTime=0;//最近的闹钟时间
		long minTime2=0;//第一个智能开启
		Calendar c = Calendar.getInstance();
		long current = c.getTimeInMillis();
		minTime=current+1000*60*60*24;//加1天
		minTime2=minTime;
		for(SceneAlarmClock alarm:alarms){
			if(alarm.isOpen!=1)
				continue;
			Calendar tmp = alarm.getStartCalendar();
			// A time already passed today moves to tomorrow; e.g. at 22:00 an alarm for 07:00
			// counts as tomorrow 07:00.
			if(tmp.before(c)){//时间在目前时间之前 调到第二天
				tmp.add(Calendar.DAY_OF_MONTH, 1);//加1天
			}
			// The strict comparison keeps the earlier alarm in the list when two ring at the same
			// time.
			if(minTime>tmp.getTimeInMillis()){
				result=alarm;
				minTime= tmp.getTimeInMillis();
			}
			if(alarm.smartFlag==1){
				// A smart alarm's window opens smartOffset minutes before its ring time.
				minTime2 = Math.min(minTime2, tmp.getTimeInMillis()-alarm.smartOffset*60*1000);
			}
		}
		if(result!=null){
			// Example: earliest ring 07:00, a smart alarm at 07:10 with offset 30 opens at 06:40,
			// so result gets smartFlag 1 and offset 20. The result is one of the caller's objects,
			// changed in place.
			if(minTime<=minTime2){//非智能闹钟突出，以非智能闹钟为准
				result.smartFlag = 0;
			}else{//设置智能闹钟
				result.smartFlag = 1;
				result.smartOffset = (int)((minTime - minTime2)/60000);
			}
		}
		return result;
	}
}
