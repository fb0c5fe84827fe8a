/*
 * Models one scene as an id plus a list of SceneDevice entries, each tagged with a role string. On
 * top of that list it offers get, set and remove helpers for each role. Setting a role reuses the
 * first entry with that role or appends a new one stamped with this scene's ids, while removal
 * drops every entry with the role. The monitorDeviceType field is written by the monitor helpers,
 * but the monitor type getter reads the device list instead.
 */
package com.renledex.xiangshui.scenes.bean;

import com.renledex.xiangshui.common.bean.BaseBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 场景：场景id和场景中的设备（监测、助眠、闹钟、插座...）
 */
public class SceneBase extends BaseBean {

    private int sceneId;
    private int sceneSubId;
    private int userId;
    /**
     * Starts at -1, the same value removeMonitorDevice writes back.
     */
    private short monitorDeviceType = -1;
    /**
     * Starts empty, but setDevices or deserialization can make it null, and the role helpers
     * tolerate that.
     */
    private List<SceneDevice> devices = new ArrayList<>();

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public List<SceneDevice> getDevices() {
        return devices;
    }

    /**
     * The list is kept by reference, so the caller and this scene share it.
     */
    public void setDevices(List<SceneDevice> devices) {
        this.devices = devices;
    }

    public void setMonitorDeviceType(short monitorDeviceType) {
        this.monitorDeviceType = monitorDeviceType;
    }

    /**
     * 场景中是否有该类型的设备
     */
    public boolean hasDevice(short deviceType) {
        if (devices != null) {
            for (SceneDevice d : devices) {
                if (d.getDeviceType() == deviceType) {
                    return true;
                }
            }
        }
        return false;
    }

    private SceneDevice getDeviceByRole(String role) {
        if (devices != null) {
            for (SceneDevice d : devices) {
                // Calling equals on the role argument keeps an entry with a null role from
                // throwing; the first match wins.
                if (role.equals(d.getDeviceRole())) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * 设置某角色的设备：已有则替换，没有则添加
     */
    private void changeDevice(String role, String deviceId, short deviceType) {
        SceneDevice d = getDeviceByRole(role);
        // A new entry copies sceneId, sceneSubId and userId as they are at this moment; later
        // changes to the scene do not reach it.
        if (d == null) {
            d = new SceneDevice();
            d.setDeviceRole(role);
            d.setSceneId(sceneId);
            d.setSceneSubId(sceneSubId);
            d.setUserId(userId);
            if (devices == null) {
                devices = new ArrayList<>();
            }
            devices.add(d);
        }
        // This applies to both a found entry and a new one, so an existing role keeps its place in
        // the list and only its id and type change.
        d.setDeviceId(deviceId);
        d.setDeviceType(deviceType);
    }

    private void removeDevice(String role) {
        if (devices != null) {
            Iterator<SceneDevice> it = devices.iterator();
            // Iterator.remove allows dropping entries while looping, and every entry with the role
            // is removed, not just the first.
            while (it.hasNext()) {
                if (role.equals(it.next().getDeviceRole())) {
                    it.remove();
                }
            }
        }
    }

    private String getDeviceId(String role) {
        SceneDevice d = getDeviceByRole(role);
        return d == null ? null : d.getDeviceId();
    }

    private short getDeviceType(String role) {
        SceneDevice d = getDeviceByRole(role);
        return d == null ? -1 : d.getDeviceType();
    }

    public void changeMonitorDevice(String deviceId, short deviceType) {
        changeDevice(SceneDevice.ROLE_MONITOR, deviceId, deviceType);
        monitorDeviceType = deviceType;
    }

    public void removeMonitorDevice() {
        removeDevice(SceneDevice.ROLE_MONITOR);
        monitorDeviceType = -1;
    }

    /**
     * @return 监测设备id，没有监测设备时为null
     */
    public String getMonitorDeviceId() {
        return getDeviceId(SceneDevice.ROLE_MONITOR);
    }

    /**
     * @return 监测设备类型，没有监测设备时为-1
     */
    public short getMonitorDeviceType() {
        return getDeviceType(SceneDevice.ROLE_MONITOR);
    }

    public void changeSleepAidDevice(String deviceId, short deviceType) {
        changeDevice(SceneDevice.ROLE_SLEEP_AID, deviceId, deviceType);
    }

    /**
     * @return 助眠设备id，没有助眠设备时为null
     */
    public String getSleepAidDeviceId() {
        return getDeviceId(SceneDevice.ROLE_SLEEP_AID);
    }

    /**
     * @return 助眠设备类型，没有助眠设备时为-1
     */
    public short getSleepAidDeviceType() {
        return getDeviceType(SceneDevice.ROLE_SLEEP_AID);
    }

    public void changeAlarmDevice(String deviceId, short deviceType) {
        changeDevice(SceneDevice.ROLE_CLOCK, deviceId, deviceType);
    }

    public void removeAlarmDevice() {
        removeDevice(SceneDevice.ROLE_CLOCK);
    }

    /**
     * @return 闹钟设备id，没有闹钟设备时为null
     */
    public String getClockDeviceId() {
        return getDeviceId(SceneDevice.ROLE_CLOCK);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{sceneId=" + sceneId + ", sceneSubId=" + sceneSubId + ", userId="
                + userId + ", monitorDeviceType=" + monitorDeviceType + ", devices=" + devices + "}";
    }
}
