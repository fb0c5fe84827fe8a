/*
 * Builds advertisement records of length, type and data fields and checks that getBleDeviceName
 * returns a name only from a field of the matching type, and null when a length runs off the
 * record.
 */
package com.renledex.xiangshui.devicemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The scan of Bluetooth devices names each one from its advertisement record. */
public class BleDeviceNameUtilTest {

    private static byte[] record(String name, int nameType) {
        byte[] n = name.getBytes();
        // The record is a flags field, length and type bytes, the name, then 4 bytes of padding.
        byte[] r = new byte[3 + 2 + n.length + 4];
        r[0] = 2; r[1] = 0x01; r[2] = 0x06;          // flags
        r[3] = (byte) (n.length + 1); r[4] = (byte) nameType;
        System.arraycopy(n, 0, r, 5, n.length);       // trailing zeros: unused space
        return r;
    }

    @Test
    public void namesTheDeviceFromTheFieldOfTheAskedType() {
        assertEquals("Z400TW", BleDeviceNameUtil.getBleDeviceName(0x09, record("Z400TW", 0x09)));
        assertNull(BleDeviceNameUtil.getBleDeviceName(0x09, record("Z400TW", 0x08)));
    }

    @Test
    public void stopsAtALengthThatRunsPastTheRecord() {
        byte[] r = record("RestOn", 0x09);
        // 60 is far more than the 11 bytes that follow this length byte.
        r[3] = 60;
        assertNull(BleDeviceNameUtil.getBleDeviceName(0x09, r));
    }
}
