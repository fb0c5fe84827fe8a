/*
 * Adds Bluetooth checks, device scanning with or without a timeout, and a found-device listener to
 * the device manager contract.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import com.renledex.xiangshui.devicemanager.manager.BleManager;

public interface IBleManager extends IDeviceManager {
    boolean isBluetoothOpen();
    void setDeviceListener(BleManager.DeviceFoundListener listener);
    void scan(int timeOut);
    void scan();
    void stopScan();
}
