/*
 * Callbacks a Bluetooth LE layer uses to report scan results, raw incoming data and connection
 * state changes to the manager it serves.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import android.bluetooth.BluetoothDevice;

import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;

public interface IBleCallBack {
    /**
     * Receives each scanned device with a type code and its raw scan record bytes.
     */
    void onLeScan(BluetoothDevice device, int type, byte[] scanRecord);

    /**
     * 返回服务端返回的数据，并不指示该数据已经处理
     * @param values
     */
    void handleLeData(byte[] values);

    /**
     * 返回设备连接状态的变换
     * @param state
     */
    void onBleStateChanged(CONNECTION_STATE state);

    /**
     * Returns the DeviceManager that owns this callback.
     */
    DeviceManager getMaster();
}
