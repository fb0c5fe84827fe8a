/*
 * Holds a scene's schedule settings inherited from AutoStartClock, plus scene, user and device
 * identifiers, with defaults applied at construction through init().
 */
package com.renledex.xiangshui.scenes.bean;

import com.renledex.xiangshui.devicemanager.AutoStartClock;

public class SceneConfigMilky extends AutoStartClock{
	private int sceneId = 100;
	private int sceneSubId;

	private long userId;
	
	private String deviceId;


	
	/**
	 * Calls init so every new instance starts from the same defaults that a later explicit init()
	 * call would restore.
	 */
	public SceneConfigMilky(){
		init();
	}
	@Override
	public void init() {
		sceneId = 100;
		sceneSubId = 0;
		startHour = 22;
		// 0x7f sets the low seven bits of weekday.
		weekday = 0x7f;
		flag = 1;
		endHour = 7;
		deviceType = 10;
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
	
	
	public void setUserId(long userId){
		this.userId = userId;
	}
	public long getUserId(){
		return userId;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	@Override
	public String toString() {
		// Reports only the schedule fields and sceneId; userId, deviceId, deviceType and
		// sceneSubId are left out.
		return "flag:"+flag+",shour:"+startHour+",sminute:"+startMinute+",ehour:"+endHour+",eminute:"+endMinute+"sceneId:"+sceneId;
	}
    

}
