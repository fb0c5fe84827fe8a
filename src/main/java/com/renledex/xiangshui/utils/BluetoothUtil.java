/*
 * Thin helpers over the Android Bluetooth API that check whether the phone's adapter is on and
 * start pairing with a given device.
 */
package com.renledex.xiangshui.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙
 */
public class BluetoothUtil {

    /** 手机蓝牙是否打开 */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** 发起与设备的配对 */
    public static boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }
}
