/*
 * Holds a device's timer list in a frame of 14 device-id bytes, a 2-byte type, a 1-byte revision,
 * a 1-byte timer count and then count 13-byte SmartSocketTimer records. parseBuffer rebuilds the
 * list from such a frame and calls updateTimer on each timer, so one-shot timers get their fire
 * times saved to shared preferences; fillBuffer writes the frame back.
 */
package com.renledex.xiangshui.devicemanager.socket.smartsocket;

import com.renledex.xiangshui.common.bean.BaseBean;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TimerQuery extends BaseBean {

    private byte[] deviceId = new byte[14];
    private String strDeviceId; //ascii 转成string
    private short deviceType; //   设备类型
    private byte serialNumber;  // 当前硬件修订版本
    /**
     * This is a signed byte, so a count above 127 reads as negative and both loops then process no
     * timers.
     */
    private byte count;  //byte 定时个数
    private List<SmartSocketTimer> timerList = new ArrayList<>();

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

    public List<SmartSocketTimer> getTimerList() {
        return timerList;
    }

    public void setTimerList(List<SmartSocketTimer> timerList) {
        this.timerList = timerList;
    }

    /**
     * Writes the first count timers of timerList, which must hold at least that many or get throws
     * IndexOutOfBoundsException. Each timer restamps its createOrUpdateTime as it is written.
     */
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        buffer.put(deviceId);
        buffer.putShort(this.deviceType);
        buffer.put(this.serialNumber);
        buffer.put(this.count);
        for (int i = 0; i < count; i++) {
            SmartSocketTimer timer = timerList.get(i);
            timer.fillBuffer(buffer);
        }
        return buffer;
    }

    /**
     * Clears and refills timerList in place; the text id uses only the first 13 of the 14 id
     * bytes.
     */
    public void parseBuffer(ByteBuffer buffer) {
        buffer.get(deviceId, 0, deviceId.length);
        this.strDeviceId = new String(deviceId, 0, 13);
        this.deviceType = buffer.getShort();
        this.serialNumber = buffer.get();
        this.count = buffer.get();
        timerList.clear();
        for (int i = 0; i < count; i++) {
            SmartSocketTimer timer = new SmartSocketTimer();
            timer.parseBuffer(buffer);
            // Must follow parseBuffer, because updateTimer relies on the weekday, hour, minute and
            // createOrUpdateTime just read.
            timer.updateTimer();
            timerList.add(timer);
        }
    }
}
