/*
 * Holds one real-time sample of heart rate, breathing rate, status and sleep/wake flags.
 * byte2RealTimeBean decodes one 5-byte record and advances the buffer position, so repeated calls
 * walk consecutive records. deviceState and the raw, temperature and humidity fields are filled
 * only through their setters.
 */
package com.renledex.xiangshui.devicemanager;

import java.nio.ByteBuffer;

/**
 * 实时数据：心率、呼吸率、状态、入睡与清醒标志
 */
public class RealTimeBean {

    /**
     * Rates are stored as short so they can hold the unsigned 0-255 values decoded below.
     */
    private short heartRate;
    private short breathRate;
    /** 状态，参见 RestonPacket.SleepStatusType */
    private byte status;
    /** 入睡标志，1为已入睡 */
    private int sleepFlag;
    /** 清醒标志，1为已清醒（闹钟唤醒） */
    private int wakeFlag;
    /** 数据来源设备类型 */
    private short deviceState;
    /** 原始信号 */
    private int raw;
    private int breathRaw;
    private int heartRaw;
    /** 环境温度，单位0.01度 */
    private int eTemp;
    /** 环境湿度 */
    private int eWet;

    /**
     * 从服务器转发的实时数据中读出一条记录，每条5字节：
     * 呼吸率(1) 心率(1) 状态(1) 入睡标志(1) 清醒标志(1)
     */
    public static RealTimeBean byte2RealTimeBean(ByteBuffer buffer) {
        // Needs 5 remaining bytes. If the record is short, ByteBuffer.get throws
        // BufferUnderflowException after the earlier fields have already been consumed.
        RealTimeBean bean = new RealTimeBean();
        // Masking with 0xFF reads the rates as 0-255, so byte 0xC8 gives 200 instead of -56.
        // Breath rate comes before heart rate in the record.
        bean.breathRate = (short) (buffer.get() & 0xFF);
        bean.heartRate = (short) (buffer.get() & 0xFF);
        // Status and the two flags are not masked, so a byte above 0x7F arrives negative, while a
        // flag byte of 1 reads as 1.
        bean.status = buffer.get();
        bean.sleepFlag = buffer.get();
        bean.wakeFlag = buffer.get();
        return bean;
    }

    public short getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(short heartRate) {
        this.heartRate = heartRate;
    }

    public short getBreathRate() {
        return breathRate;
    }

    public void setBreathRate(short breathRate) {
        this.breathRate = breathRate;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public int getSleepFlag() {
        return sleepFlag;
    }

    public void setSleepFlag(int sleepFlag) {
        this.sleepFlag = sleepFlag;
    }

    public int getWakeFlag() {
        return wakeFlag;
    }

    public void setWakeFlag(int wakeFlag) {
        this.wakeFlag = wakeFlag;
    }

    public short getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(short deviceState) {
        this.deviceState = deviceState;
    }

    public void setRaw(int raw) {
        this.raw = raw;
    }

    public void setBreathRaw(int breathRaw) {
        this.breathRaw = breathRaw;
    }

    public void setHeartRaw(int heartRaw) {
        this.heartRaw = heartRaw;
    }

    public void seteTemp(int eTemp) {
        this.eTemp = eTemp;
    }

    public void seteWet(int eWet) {
        this.eWet = eWet;
    }

    @Override
    public String toString() {
        return "RealTimeBean{" +
                "heartRate=" + heartRate +
                ", breathRate=" + breathRate +
                ", status=" + status +
                ", sleepFlag=" + sleepFlag +
                ", wakeFlag=" + wakeFlag +
                ", deviceState=" + deviceState +
                '}';
    }
}
