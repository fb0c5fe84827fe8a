package com.renledex.xiangshui.devicemanager;

import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;

/**
 * 设备管理类的回调：连接状态变化和数据返回
 */
public interface BaseCallback {

    /**
     * 设备连接状态变化
     *
     * @param manager 状态变化的设备管理类
     * @param sender  注册回调时传入的标识
     * @param state   新的连接状态
     */
    void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state);

    /**
     * 设备调用的结果或设备主动上报的数据
     */
    void onDataCallback(CallbackData callbackData);
}
