package com.renledex.xiangshui.devicemanager.interfs;

import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.SmartSocketTimer;

public interface ISmartSocketManager extends IDeviceManager {


    /**
     * The casts are required because 0xE5 to 0xE7 exceed the signed byte range, so the stored
     * values are negative (0xE5 becomes -27). Mask with & 0xFF before comparing against unsigned
     * int values.
     */
    byte TIMER_OPERATION_DELETE = (byte)0xE5;
    byte TIMER_OPERATION_DISABLE = (byte)0xE6;
    byte TIMER_OPERATION_ENABLE = (byte)0xE7;


    /**
     * The method type codes occupy 6000 to 6008. Keep each new code unique, since these are plain
     * int constants and nothing enforces distinctness.
     */
    int TYPE_METHOD_SWITCH_ON           = 6000;
    int TYPE_METHOD_SWITCH_OFF           = 6001;
    int TYPE_METHOD_ADD_TIMER           = 6002;
    int TYPE_METHOD_DELETE_TIMER        = 6003;
    int TYPE_METHOD_UPDATE_TIMER        = 6004;
    int TYPE_METHOD_SWITCH_STATUS_QUERY = 6005;
    int TYPE_METHOD_TIMER_QUERY         = 6006;
    int TYPE_METHOD_ENABLE_TIMER        = 6007;
    int TYPE_METHOD_DISABLE_TIMER       = 6008;

    /**
     * 添加定时器
     * @param device 设备
     * @param timerInfo 定时器
     */
    void addTimer(Device device, SmartSocketTimer timerInfo);

    /**
     * 删除定时器
     * @param device 设备
     * @param timerInfo 定时器
     */
    void deleteTimer(Device device, SmartSocketTimer timerInfo);

    /**
     * 更新老定时器
     * @param device 设备
     * @param timerInfo 定时器信息
     */
    void updateTimer(Device device, SmartSocketTimer timerInfo);

    /**
     * 开启定时器
     * @param device 设备
     * @param timerInfo 定时器信息
     */
    void enableTimer(Device device, SmartSocketTimer timerInfo);

    /**
     * 关闭定时器
     * @param device 设备
     * @param timerInfo 定时器信息
     */
    void disableTimer(Device device, SmartSocketTimer timerInfo);

    /**
     * 拿到设备的所有定时器
     * @param device 设备
     */
    void getTimers(Device device);

    // 拿到设备的所有定时器，同步
    void getTimersSyn(Device device);

    /**
     * 开
     * @param device 设备
     */
    void switchOn(Device device);

    /**
     * 关
     * @param device 设备
     */
    void switchOff(Device device);


    void switchStatusQuery(Device device);

    /**
     * Paired with switchStatusQuery in the same way that getTimersSyn is paired with getTimers.
     */
    void switchStatusQuerySyn(Device mDevice);
}
