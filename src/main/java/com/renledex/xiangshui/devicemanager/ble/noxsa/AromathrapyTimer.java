/*
 * Holds one aromatherapy spray timer: its on/off flag, start time, weekday mask, spray length and
 * speed. fillbuffer serialises it into a request buffer. The timer can be built with defaults,
 * copied from another timer, or compared with one. Comparison and copying cover the schedule
 * fields only, never seqId, so two timers with different sequence numbers but the same settings
 * are equal.
 */
package com.renledex.xiangshui.devicemanager.ble.noxsa;

import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;

import java.nio.ByteBuffer;

public class AromathrapyTimer extends BaseBean {

    public long seqId;                               /* 序号，从1开始递增，由App或中控或网络服务器分配 */
    public byte enable;                                           /* 定时开关 */
    public byte startHour;                                        /* 开始时间小时部分 */
    public byte startMin;                                         /* 开始时间分钟部分 */
    public byte week;                                             /* 周 最低位是周一，最高位是周日 */
    public short countMin;                                        /* 喷雾时间分钟部分 */
    public INoxManager.AromatherapySpeed aromatherapySpeed;              /* 0静音，1 正常， 2加速 */

    public AromathrapyTimer() {

    }

    @Override
    public String toString() {
        return "AromathrapyTimer{" +
                "enable=" + enable +
                ", startHour=" + startHour +
                ", startMin=" + startMin +
                ", week=" + week +
                ", countMin=" + countMin +
                ", aromatherapySpeed=" + aromatherapySpeed +
                ", seqId=" + seqId +
                '}';
    }

    /**
     * Copies every field except seqId, which stays 0. A null source falls back to initToDefault
     * instead of failing.
     */
    public AromathrapyTimer(AromathrapyTimer timer) {
        if (timer != null) {
            this.enable = timer.enable;
            this.startHour = timer.startHour;
            this.startMin = timer.startMin;
            this.week = timer.week;
            this.countMin = timer.countMin;
            this.aromatherapySpeed = timer.aromatherapySpeed;
        } else {
            initToDefault();
        }
    }

    /**
     * Defaults to an enabled timer at 21:00 on every day for 90 minutes at COMMON speed. seqId is
     * not touched.
     */
    public void initToDefault() {
        this.enable = 1;
        this.startHour = (byte) 21;
        this.startMin = 0;
        // 0x7F sets the low seven bits, which is every day from Monday through Sunday under the
        // bit order given on the week field.
        this.week = 0x7F;
        this.countMin = 90;
        this.aromatherapySpeed = INoxManager.AromatherapySpeed.COMMON;
    }

    /**
     * Writes 15 bytes in fixed order: an 8-byte seqId, four single bytes, a 2-byte countMin and
     * one speed byte. Multi-byte values use the buffer's byte order. A null aromatherapySpeed
     * throws NullPointerException here.
     */
    public void fillbuffer(ByteBuffer buffer) {
        buffer.putLong(seqId);
        buffer.put(enable);
        buffer.put(startHour);
        buffer.put(startMin);
        buffer.put(week);
        buffer.putShort(countMin);
        buffer.put(aromatherapySpeed.value);
    }

    /**
     * Equality ignores seqId, so it matches copy and the copy constructor, which also leave seqId
     * out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AromathrapyTimer timer = (AromathrapyTimer) o;

        if (enable != timer.enable) return false;
        if (startHour != timer.startHour) return false;
        if (startMin != timer.startMin) return false;
        if (week != timer.week) return false;
        if (countMin != timer.countMin) return false;
        return aromatherapySpeed == timer.aromatherapySpeed;

    }

    /**
     * Overwrites the schedule fields in place but keeps this timer's own seqId. A null argument
     * throws NullPointerException.
     */
    public void copy(AromathrapyTimer timer){
        this.enable = timer.enable;
        this.startHour = timer.startHour;
        this.startMin = timer.startMin;
        this.week = timer.week;
        this.countMin = timer.countMin;
        this.aromatherapySpeed = timer.aromatherapySpeed;
    }

    /**
     * Uses the same fields as equals, so equal timers hash alike. Each byte is widened with sign
     * extension before mixing.
     */
    @Override
    public int hashCode() {
        int result = (int) enable;
        result = 31 * result + (int) startHour;
        result = 31 * result + (int) startMin;
        result = 31 * result + (int) week;
        result = 31 * result + (int) countMin;
        result = 31 * result + (aromatherapySpeed != null ? aromatherapySpeed.hashCode() : 0);
        return result;
    }
}
