/*
 * Walks BLE advertising data as length-type-value records and returns the payload of the first
 * record whose type equals the given one as a string, or null when none is found.
 */
package com.renledex.xiangshui.devicemanager.utils;

public class BleDeviceNameUtil {
	/**
	 * 广播type: 0x08 	Shortened Local Name
	 * 广播type: 0x09 	Complete Local Name
	 * @param type 可选值：0x08、0x09
	 */
	public static String getBleDeviceName(int type, byte[] data) {
		int i = 0;//data[i] 表示长度，data[i + 1] 表示类型
		byte[] res = null;
		while(i + 1 < data.length) {
			int len = data[i] & 0xFF;
            int t = data[i + 1] & 0xFF;
            // Stops on a zero length, a record past the data end, or beyond 62 bytes; e.g. bytes
            // 5,9,'A','B','C','D' with type 9 yield "ABCD".
            if( i + len +1 <= 62 && i + len + 1 <= data.length && len != 0){
            	if (type == t) {
            		int pos = 2;//去拿广播数据的内容，由于数据正好是以ASCII码返回的，所以直接将其数字转换成字符串就可以了
                    res = new byte[len - 1];
                    for (int j = 0; j < res.length; j++){
                        res[j] = data[i + pos + j];
                    }
                    break;
            	}
                i = i + len +1;
            }else{
                break;
            }
		}
		if(res != null) {
			return new String(res);
		}
		return null;
	}
}
