/*
 * Carries a scene record as plain properties on top of BaseBean: scene and sub-scene ids, user,
 * device id and type, an operation code, a sequence id, and creation and update dates kept as
 * strings.
 */
package com.renledex.xiangshui.scenes.bean;

import com.renledex.xiangshui.common.bean.BaseBean;

public class SceneConfigSocket extends BaseBean{
	/**
	 * Dates are stored as strings, with no parsing or format check here.
	 */
	private String createDate;
	private String deviceId;
	/**
	 * deviceType is a short here, while the clock-based scene configs use int, so copying between
	 * them needs a cast; values above 32767 would wrap.
	 */
	private short deviceType;
	private int operation;
	private int sceneId;
	private int sceneSubId;
	/**
	 * seqid is an int, whereas SceneConfigReston's seqid accessors take a long.
	 */
	private int seqid;
	private String updateDate;
	/**
	 * userId is an int, narrower than the long userId in the clock-based configs, so copying from
	 * them needs a cast that can truncate.
	 */
	private int userId;
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setDeviceType(short deviceType) {
		this.deviceType = deviceType;
	}
	public void setOperation(int operation) {
		this.operation = operation;
	}
	public void setSceneId(int sceneId) {
		this.sceneId = sceneId;
	}
	public void setSceneSubId(int sceneSubId) {
		this.sceneSubId = sceneSubId;
	}
	public void setSeqid(int seqid) {
		this.seqid = seqid;
	}
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public short getDeviceType() {
		return deviceType;
	}
	public int getOperation() {
		return operation;
	}
	public int getSceneId() {
		return sceneId;
	}
	public int getSceneSubId() {
		return sceneSubId;
	}
	public int getSeqid() {
		return seqid;
	}
	public String getUpdateDate() {
		return updateDate;
	}
	public int getUserId() {
		return userId;
	}
}
