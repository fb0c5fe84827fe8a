/*
 * Device with the extra Bluetooth fields used for firmware transfer, display in the search list
 * and collection timing.
 */
package com.renledex.xiangshui.devicemanager.ble;

import com.renledex.xiangshui.devicemanager.Device;

/**
 * 蓝牙设备：另有经典蓝牙地址（固件升级用）、型号名和采集时间
 */
public class BleDevice extends Device {
    /** 经典蓝牙地址，固件升级时用 RFCOMM 传文件 */
    public String btAddress;
    /** 型号名称，搜索列表中显示 */
    public String modelName;
    /** 采集开始时间戳 */
    public int startCollectTime;
    /** 采集开始后经过的时间，单位秒 */
    public int collectCountTime;

    @Override
    public String toString() {
        // Appends btAddress and modelName to Device's own text.
        return "BleDevice{" + super.toString() + ", btAddress=" + btAddress + ", modelName=" + modelName + '}';
    }
}
