/*
 * Carries a timer configuration for one device in the same frame as TimerQuery: 14 id bytes, a
 * 2-byte type, a 1-byte revision, a 1-byte count and count 13-byte timer records. parseBuffer and
 * fillBuffer mirror each other. Parsing here stores no one-shot fire times, and filling stamps
 * each timer with the current time.
 */
package com.renledex.xiangshui.devicemanager.socket.smartsocket;

import com.renledex.xiangshui.common.bean.BaseBean;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimersConfig extends BaseBean {

    /**
     * parseBuffer fills this array in place, while fillBuffer writes whatever array is set here in
     * full, so a replacement's length changes the frame size.
     */
    private byte[] deviceId = new byte[14];// ascii
    private String strDeviceId;
    private short deviceType;   // 设备类型
    private byte serialNumber;    //当前硬件修订版本
    /**
     * Sets how many timers fillBuffer sends; it is not derived from the size of smartSocketTimers.
     */
    private byte count;   // byte 定时个数
    private List<SmartSocketTimer> smartSocketTimers = new ArrayList<>();

    public byte[] getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(byte[] deviceId) {
        this.deviceId = deviceId;
    }

    public String getStrDeviceId() {
        return strDeviceId;
    }

    public void setStrDeviceId(String strDeviceId) {
        this.strDeviceId = strDeviceId;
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

    public byte getCount() {
        return count;
    }

    public void setCount(byte count) {
        this.count = count;
    }

    public List<SmartSocketTimer> getSmartSocketTimers() {
        return smartSocketTimers;
    }

    public void setSmartSocketTimers(List<SmartSocketTimer> smartSocketTimers) {
        this.smartSocketTimers = smartSocketTimers;
    }

    /**
     * Expects 18 header bytes plus 13 bytes per timer. The list is cleared and refilled in place,
     * and the text id leaves out the fourteenth id byte.
     */
    public void parseBuffer(ByteBuffer buffer) {
        buffer.get(deviceId, 0, deviceId.length);
        this.strDeviceId = new String(deviceId, 0, 13);
        this.deviceType = buffer.getShort();
        this.serialNumber = buffer.get();
        this.count = buffer.get();
        smartSocketTimers.clear();
        for (int i = 0; i < count; i++) {
            SmartSocketTimer smartSocketTimer = new SmartSocketTimer();
            smartSocketTimer.parseBuffer(buffer);
            smartSocketTimers.add(smartSocketTimer);
        }
    }

    /**
     * Writes only the first count entries: extra list entries are not sent, and too few raise
     * IndexOutOfBoundsException. A count byte above 127 is negative, so then no timers are
     * written.
     */
    public ByteBuffer fillBuffer(ByteBuffer buffer){
        buffer.put(deviceId);
        buffer.putShort(this.deviceType);
        buffer.put(this.serialNumber);
        buffer.put(this.count);
        for (int i = 0; i < count; i++){
            smartSocketTimers.get(i).fillBuffer(buffer);
        }
        return buffer;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TimersConfig{");
        sb.append("deviceId=").append(Arrays.toString(deviceId));
        sb.append(", strDeviceId='").append(strDeviceId).append('\'');
        sb.append(", deviceType=").append(deviceType);
        sb.append(", serialNumber=").append(serialNumber);
        sb.append(", count=").append(count);
        sb.append(", smartSocketTimers=").append(smartSocketTimers);
        sb.append('}');
        return sb.toString();
    }
}
