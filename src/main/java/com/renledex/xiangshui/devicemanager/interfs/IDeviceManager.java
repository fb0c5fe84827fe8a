/*
 * Declares the contract shared by device managers. Callers register callbacks tagged with a sender
 * string and pick a device. They then connect by default, by a given device or by a connection
 * type, and disconnect with or without a state notification. Login and post-bind configuration are
 * blocking calls meant for after a link exists.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;

/**
 * 所有设备管理类的公共接口：回调注册、连接与断开、登录
 */
public interface IDeviceManager {

    /**
     * 注册回调，sender 为调用者标识，之后的回调数据带回该标识
     */
    void registCallBack(BaseCallback callback, String sender);

    void unRegistCallBack(BaseCallback callback);

    Device getDevice();

    /**
     * 设置要管理的设备
     */
    void setDevice(Device device);

    short getDeviceType();

    float getVersionCode();

    void connectDevice();

    void connectDevice(Device device);

    /**
     * 按指定方式连接设备
     */
    void connectDevice(DeviceManager.ConnectType type);

    /**
     * In BleManager this always notifies DISCONNECT, the same as disconnect(true).
     */
    void disconnect();

    /**
     * @param isNotify 是否回调断开状态
     */
    void disconnect(boolean isNotify);

    /**
     * BleManager returns true only when the stored state is CONNECTED and the BLE link is still
     * up, so a dropped link reads false before any callback arrives.
     */
    boolean isConnected();

    /**
     * BleManager's version rewrites a stale CONNECTED to DISCONNECT when the link is gone, so this
     * getter can change stored state.
     */
    CONNECTION_STATE getConnectionState();

    /**
     * 连接后登录设备，同步调用
     */
    boolean login();

    /**
     * 绑定设备后下发配置，同步调用
     */
    void configDeviceAfterBindSync();

    /**
     * 释放资源
     */
    void release();
}
