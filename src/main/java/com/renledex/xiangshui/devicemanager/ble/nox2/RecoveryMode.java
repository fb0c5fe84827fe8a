/*
 * Gives each recovery mode the single byte value it carries on the wire.
 */
package com.renledex.xiangshui.devicemanager.ble.nox2;

public enum RecoveryMode {
    ALL((byte) 0x00), EXCEPT_WIFI((byte) 0x01);
    public byte value;

    RecoveryMode(byte value) {
        this.value = value;
    }
}
