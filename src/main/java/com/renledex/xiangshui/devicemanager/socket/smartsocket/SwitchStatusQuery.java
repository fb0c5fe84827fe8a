/*
 * Decodes an 18-byte switch-status reply: 14 device-id bytes, a 2-byte device type, a 1-byte
 * hardware revision and a 1-byte switch status, read in that order.
 */
package com.renledex.xiangshui.devicemanager.socket.smartsocket;

import com.renledex.xiangshui.common.bean.BaseBean;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SwitchStatusQuery extends BaseBean {
    /**
     * parseBuffer fills this array in place, and getDeviceId returns the same array, so callers
     * share it.
     */
    private byte[] deviceId = new byte[14];
    private String strDeviceId; //ascii 转成string
    private short deviceType;   // 设备类型
    private byte serialNumber;   // 当前硬件修订版本
    private byte status;  // 开关状态

    /**
     * Byte size of one reply as parseBuffer reads it: 14 + 2 + 1 + 1.
     */
    public static int length = 18;

    /**
     * Reads from the buffer's current position and advances it by 18 bytes. The text id is built
     * from only the first 13 bytes with the platform default charset, so the fourteenth byte is
     * left out.
     */
    public void parseBuffer(ByteBuffer buffer) {
        buffer.get(deviceId, 0, deviceId.length);
        strDeviceId = new String(deviceId, 0, 13);
        deviceType = buffer.getShort();
        serialNumber = buffer.get();
        status = buffer.get();
    }

    public String getStrDeviceId() {
        return strDeviceId;
    }

    public void setStrDeviceId(String strDeviceId) {
        this.strDeviceId = strDeviceId;
    }

    public byte[] getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(byte[] deviceId) {
        this.deviceId = deviceId;
    }

    public short getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    public byte getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(byte serialNumber) {
        this.serialNumber = serialNumber;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SwitchStatusQuery{");
        sb.append("deviceId=").append(Arrays.toString(deviceId));
        sb.append(", strDeviceId='").append(strDeviceId).append('\'');
        sb.append(", deviceType=").append(deviceType);
        sb.append(", serialNumber=").append(serialNumber);
        sb.append(", status=").append(status);
        sb.append('}');
        return sb.toString();
    }
}
