/*
 * Models one Nox light state: switch, brightness, RGBW colour, mode, control mode, an on/off time
 * window and a server sequence number. fillLightMode writes a 5-byte mode-plus-colour block and
 * parseLightMode reads the same block back; NoxWorkMode reuses parseLightMode when it decodes a
 * work-state packet. getContinueTime works out the window length in minutes. equals and hashCode
 * compare the light state but ignore ctrlMode and seqId.
 */
package com.renledex.xiangshui.devicemanager.socket.nox;

import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;

import java.nio.ByteBuffer;

/**
 * Nox 灯光：开关、亮度、颜色、灯光模式，小夜灯还有开始结束时间
 */
public class NoxLight extends BaseBean {
    /** 灯光开关，1为开 */
    public byte lightFlag;
    /** 亮度，0-100 */
    public byte brightness;
    public byte r;
    public byte g;
    public byte b;
    /** 白光（冷白/暖白） */
    public byte w;
    /** 灯光模式：0白光，1彩光，2流光 */
    public byte lightMode;
    /** 控制方式 */
    public INoxManager.SleepAidCtrlMode ctrlMode;
    /** 小夜灯时间段 */
    public byte startHour;
    public byte startMinute;
    public byte endHour;
    public byte endMinute;
    /** 服务器上该配置的序号 */
    public long seqId;

    /**
     * 灯光模式(1) R(1) G(1) B(1) W(1)
     */
    public ByteBuffer fillLightMode(ByteBuffer buffer) {
        // Writes 5 bytes at the buffer's current position and advances it. With fewer than 5 bytes
        // remaining, put throws BufferOverflowException. Returning the buffer lets the caller
        // chain further writes.
        buffer.put(lightMode);
        buffer.put(r);
        buffer.put(g);
        buffer.put(b);
        buffer.put(w);
        return buffer;
    }

    /**
     * 读出 fillLightMode 写入的内容
     */
    public ByteBuffer parseLightMode(ByteBuffer buffer) {
        // Reads the 5 bytes back in the exact order fillLightMode writes them, so the two methods
        // must change together. With fewer than 5 bytes remaining, get throws
        // BufferUnderflowException.
        lightMode = buffer.get();
        r = buffer.get();
        g = buffer.get();
        b = buffer.get();
        w = buffer.get();
        return buffer;
    }

    /**
     * 开始到结束的分钟数，结束早于开始时跨过零点
     */
    public short getContinueTime() {
        // Both times become minutes since midnight. For example, 22:30 to 06:15 gives 1350 and
        // 375; the difference is -975, plus 1440 gives 465 minutes. Equal start and end give 0,
        // not a full day.
        int start = startHour * 60 + startMinute;
        int end = endHour * 60 + endMinute;
        int minutes = end - start;
        if (minutes < 0) {
            minutes += 24 * 60;
        }
        return (short) minutes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NoxLight)) {
            return false;
        }
        NoxLight l = (NoxLight) o;
        // ctrlMode and seqId are not compared, so two lights that differ only in control mode or
        // sequence number are equal.
        return lightFlag == l.lightFlag && brightness == l.brightness && r == l.r && g == l.g && b == l.b
                && w == l.w && lightMode == l.lightMode && startHour == l.startHour
                && startMinute == l.startMinute && endHour == l.endHour && endMinute == l.endMinute;
    }

    @Override
    public int hashCode() {
        // Hashes only the switch, brightness and colour, which equals also compares, so equal
        // lights always get equal hash codes.
        return ((((lightFlag * 31 + brightness) * 31 + r) * 31 + g) * 31 + b) * 31 + w;
    }

    @Override
    public String toString() {
        // Colour bytes are masked with 0xFF so channels above 127 print as 128 to 255 instead of
        // negative numbers; for example, byte -1 prints 255.
        return "NoxLight{" +
                "lightFlag=" + lightFlag +
                ", brightness=" + brightness +
                ", rgbw=" + (r & 0xFF) + "," + (g & 0xFF) + "," + (b & 0xFF) + "," + (w & 0xFF) +
                ", lightMode=" + lightMode +
                ", ctrlMode=" + ctrlMode +
                ", time=" + startHour + ":" + startMinute + "-" + endHour + ":" + endMinute +
                '}';
    }
}
