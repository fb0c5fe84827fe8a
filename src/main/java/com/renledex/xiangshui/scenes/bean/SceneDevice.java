/*
 * Pairs one device id and type with a role string inside a scene, tagged with scene, sub-scene and
 * user ids. SceneBase finds entries by comparing against these role constants, so an entry with
 * any other role matches none of its role helpers.
 */
package com.renledex.xiangshui.scenes.bean;

import com.renledex.xiangshui.common.bean.BaseBean;

/**
 * 场景中的一个设备及其角色
 */
public class SceneDevice extends BaseBean {
    /** 监测设备 */
    public static final String ROLE_MONITOR = "monitor";
    /** 助眠设备 */
    public static final String ROLE_SLEEP_AID = "sleepAid";
    /** 闹钟设备 */
    public static final String ROLE_CLOCK = "clock";

    private String deviceId;
    private short deviceType;
    /**
     * Compared with equals against the ROLE constants; a null role is allowed and never matches.
     */
    private String deviceRole;
    private int sceneId;
    private int sceneSubId;
    private int userId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public short getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceRole() {
        return deviceRole;
    }

    public void setDeviceRole(String deviceRole) {
        this.deviceRole = deviceRole;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setSceneSubId(int sceneSubId) {
        this.sceneSubId = sceneSubId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Unlike the other beans, this prints a fixed class name rather than getSimpleName.
        return "SceneDevice{deviceId=" + deviceId + ", deviceType=" + deviceType + ", deviceRole=" + deviceRole
                + ", sceneId=" + sceneId + ", sceneSubId=" + sceneSubId + ", userId=" + userId + "}";
    }
}
