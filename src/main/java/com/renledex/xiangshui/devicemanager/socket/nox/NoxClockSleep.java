/*
 * Holds a timed-sleep setting as an on/off flag plus start and end hour and minute. It can compare
 * two settings field by field and copy one with clone.
 */
package com.renledex.xiangshui.devicemanager.socket.nox;

import com.renledex.xiangshui.common.bean.BaseBean;

/**
 * Nox 电子助眠（定时睡眠）设置
 */
public class NoxClockSleep extends BaseBean implements Cloneable {
    public boolean isClockSleep;
    public byte startHour;
    public byte startMinute;
    public byte endHour;
    public byte endMinute;

    /**
     * 两个设置是否相同
     */
    public boolean isSame(NoxClockSleep a, NoxClockSleep b) {
        // Two nulls count as the same, and one null against a non-null counts as different. Only
        // the two arguments are compared; the receiver's own fields are never read.
        if (a == null || b == null) {
            return a == b;
        }
        return a.isClockSleep == b.isClockSleep && a.startHour == b.startHour && a.startMinute == b.startMinute
                && a.endHour == b.endHour && a.endMinute == b.endMinute;
    }

    @Override
    public NoxClockSleep clone() throws CloneNotSupportedException {
        return (NoxClockSleep) super.clone();
    }

    @Override
    public String toString() {
        return "NoxClockSleep{" +
                "isClockSleep=" + isClockSleep +
                ", start=" + startHour + ":" + startMinute +
                ", end=" + endHour + ":" + endMinute +
                '}';
    }
}
