/*
 * Adds Nox-family extras to the BLE device model as public fields: the connected Wi-Fi name, the
 * night light and the timed-sleep setting. toString appends the Wi-Fi name and night light to the
 * base text.
 */
package com.renledex.xiangshui.devicemanager.socket.nox;

import com.renledex.xiangshui.devicemanager.ble.BleDevice;

/**
 * Nox 类设备（Nox、Nox2、香薰灯）：另有连接的Wi-Fi、小夜灯和电子助眠设置
 */
public class Nox extends BleDevice {
    /** 设备连接的Wi-Fi名称 */
    public String wifiName;
    /** 小夜灯 */
    public NoxLight smallLight;
    /** 电子助眠 */
    public NoxClockSleep noxClockSleep;

    @Override
    public String toString() {
        return "Nox{" + super.toString() + ", wifiName=" + wifiName + ", smallLight=" + smallLight + '}';
    }
}
