/*
 * Holds one sleep-aid device's settings within a scene, identified by user, device, scene and
 * sub-scene. Apart from getVolume, the fields are write-only. Callers set them, then read them
 * back through serialized JSON as SceneUtils.configInt does, or print them with toString.
 */
package com.renledex.xiangshui.scenes.bean;

import com.renledex.xiangshui.common.bean.BaseBean;

/**
 * 场景中助眠设备的配置：助眠音乐、音量、智能停止和助眠时长
 */
public class SceneConfigBase extends BaseBean {
    private int seqid;
    private int userId;
    private String deviceId;
    private short deviceType;
    private int sceneId;
    private int sceneSubId;
    /**
     * These flags hold 1 for on and 0 for off, as SceneUtils.getSceneSleepHelperConfig writes them
     * and as getSleepSceneConfig tests smartStopFlag against 1.
     */
    private int sleepAidingflag;// 是否开启助眠
    private int musicFlag;// 是否播放音乐
    private int musicSeqid;// 音乐id
    /**
     * This is the only field with a getter and it has no setter, so it stays 0 when the object is
     * built in code and is set only from deserialized input.
     */
    private int volum;// 音量
    private int smartStopFlag;// 智能停止
    private int aidingTime;// 助眠时长（分钟）

    public void setSeqid(int seqid) {
        this.seqid = seqid;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setDeivceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setSceneSubId(int sceneSubId) {
        this.sceneSubId = sceneSubId;
    }

    public void setSleepAidingflag(int sleepAidingflag) {
        this.sleepAidingflag = sleepAidingflag;
    }

    public void setMusicFlag(int musicFlag) {
        this.musicFlag = musicFlag;
    }

    public void setMusicSeqid(int musicSeqid) {
        this.musicSeqid = musicSeqid;
    }

    public int getVolume() {
        return volum;
    }

    public void setSmartStopFlag(int smartStopFlag) {
        this.smartStopFlag = smartStopFlag;
    }

    public void setAidingTime(int aidingTime) {
        this.aidingTime = aidingTime;
    }

    @Override
    public String toString() {
        // Prints the raw field name volum, which is also the key it serializes under.
        return getClass().getSimpleName() + "{seqid=" + seqid + ", userId=" + userId + ", deviceId=" + deviceId
                + ", deviceType=" + deviceType + ", sceneId=" + sceneId + ", sceneSubId=" + sceneSubId
                + ", sleepAidingflag=" + sleepAidingflag + ", musicFlag=" + musicFlag + ", musicSeqid=" + musicSeqid
                + ", volum=" + volum + ", smartStopFlag=" + smartStopFlag + ", aidingTime=" + aidingTime + "}";
    }
}
