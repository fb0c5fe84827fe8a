package com.renledex.xiangshui.devicemanager.ble;

public class CRC {

	private static final char[] CRC8_TAB = { };

    public CRC() {
    	
	}
	
	// crc8,bin算法

	public static final byte CRC8(byte crc8, byte[] data, int sLen) {
        crc8 = (byte)(~crc8 & 0xFF);

        for (int i = 0; i < sLen; i++) {
            crc8 = (byte)CRC8_TAB[(crc8 ^ data[i]) & 0xFF];
        }

        return (byte)(~crc8 & 0xFF);
    }

}
