/*
 * Holds a scene's start time, weekday value, flag and seqid from AutoStartClock, together with
 * scene, user and device identifiers, each exposed through a getter and setter; init() supplies
 * the defaults at construction.
 */
package com.renledex.xiangshui.scenes.bean;

import com.renledex.xiangshui.devicemanager.AutoStartClock;

public class SceneConfigReston extends AutoStartClock{
	private int sceneId;
	private int sceneSubId;
	private String deviceId;
	private long userId;

    public SceneConfigReston(){
        init();
    }

    @Override
    public void init(){
        sceneId = 100;
		setSceneSubId(0);
        sceneSubId=0;
		startHour = 22;
		// 0x7f sets the low seven bits of weekday.
		weekday = 0x7f;
		flag = 0;
    }
	/**
	 * seqid is inherited; these accessors expose it as a long.
	 */
	public void setSeqid(long seqid){
		this.seqid = seqid;
	}
	
	public long getSeqid(){
		return seqid;
	}
	
	public void setSceneId(int sceneId){
		this.sceneId = sceneId;
	}
	public int getSceneId(){
		return sceneId;
	}
	public void setSceneSubId(int sceneSubId){
		this.sceneSubId = sceneSubId;
	}
	public int getSceneSubId(){
		return sceneSubId;
	}
	
	public void setDeviceId(String deviceId){
		this.deviceId = deviceId;
	}
	public String getDeviceId(){
		return deviceId;
	}
	
	public void setDeviceType(int deviceType){
		this.deviceType = deviceType;
	}
	public int getDeviceType(){
		return deviceType;
	}
	
	public void setUserId(long userId){
		this.userId = userId;
	}
	public long getUserId(){
		return userId;
	}
	public void setWeekday(int weekday){
		this.weekday = weekday;
	}
	
	/**
	 * Returns the inherited weekday field directly.
	 */
	@Override
	public int getWeekday(){
		return weekday;
	}
	
	public void setStartHour(int startHour){
		this.startHour = startHour;
	}
	
	public int getStartHour(){
		return startHour;
	}
	public void setStartMinute(int startMinute){
		this.startMinute = startMinute;
	}
    
	public int getStartMinute(){
		return startMinute;
	}
	
	public void setFlag(int flag){
		this.flag = flag;
	}
	
	public int getFlag(){
		return flag;
	}
   
	@Override
	public String toString() {
		// repeat prints the raw weekday int in decimal, so the default shows as 127.
		return "flag:"+flag+",shour:"+startHour+",sminute:"+startMinute+",repeat:"+getWeekday();
	}
	
}
