/*
 * Describes one gesture setting for a device, keyed by a settingItem name and a settingValue name,
 * and encodes it into a four-byte command record with fillBuffer. The record is a type byte chosen
 * by settingItem, a value byte chosen by settingValue, and two zero bytes. The nested SettingItem
 * and SettingItemValue classes hold the exact strings fillBuffer compares against. equals and
 * hashCode both use all six fields, so items can be compared and kept in hash-based collections.
 */
package com.renledex.xiangshui.devices.bean;

import com.renledex.xiangshui.common.bean.BaseBean;

import java.nio.ByteBuffer;

public class Nox2GestureItem extends BaseBean {
    private String deviceId;
    private int deviceType;
    private int seqid;
    private String settingItem;
    private String settingValue;
    private int userId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getSeqid() {
        return seqid;
    }

    public void setSeqid(int seqid) {
        this.seqid = seqid;
    }

    public String getSettingItem() {
        return settingItem;
    }

    public void setSettingItem(String settingItem) {
        this.settingItem = settingItem;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * 挥手设置
     * [1,x]
     * x=1 ：音乐切换
     * 手势i设置
     * [0,x]
     * x=0 ：场景切换
     * x=2 ：音乐切换
     * x=3 ：调色
     * x=4 ：专辑
     * 手势c设置
     * [2,x]
     * x=1 ：场景切换
     * x=2 ：音乐切换
     * 其他值 x=-1，末尾追加两个字节的0
     */
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        // settingItem and settingValue must both be non-null, because equals is called on them.
        // Example: item "wave" with value "color" writes 0 then 3.
        if (getSettingItem().equals(SettingItem.WAVE)) {//wave
            buffer.put((byte) 0);
            if (getSettingValue().equals(SettingItemValue.MUSIC)) {
                buffer.put((byte) 2);
            } else if (getSettingValue().equals(SettingItemValue.SCENE)) {
                buffer.put((byte) 0);
            } else if (getSettingValue().equals(SettingItemValue.COLOR)) {
                buffer.put((byte) 3);
            } else if (getSettingValue().equals(SettingItemValue.ALBUM)) {
                buffer.put((byte) 4);
            } else {
                // Casting 255 to byte stores 0xFF, which reads back as -1 in Java's signed byte.
                // This is the x=-1 case that the method comment describes.
                buffer.put((byte) 255);
            }
        } else if (getSettingItem().equals(SettingItem.HOVER)) {//hover
            // For hover, only "music" has a code (1). Every other value, "scene" included, becomes
            // 255.
            buffer.put((byte) 1);
            if (getSettingValue().equals(SettingItemValue.MUSIC)) {
                buffer.put((byte) 1);
            } else {
                buffer.put((byte) 255);
            }
        } else {//collectType
            // Reached by any settingItem other than "wave" and "hover", not only "collectType".
            // Example: "collectType" with value "scene" writes 2 then 1.
            buffer.put((byte) 2);
            if (getSettingValue().equals(SettingItemValue.MUSIC)) {
                buffer.put((byte) 2);
            } else if (getSettingValue().equals(SettingItemValue.SCENE)) {
                buffer.put((byte) 1);
            } else {
                buffer.put((byte) 255);
            }
        }
        // The two zero bytes make every record exactly four bytes long. Because both bytes are
        // zero, the buffer's byte order does not change the result.
        buffer.putShort((short) 0);
        // The caller's buffer is returned with its position moved on by four, so calls can be
        // chained. With fewer than four bytes remaining, ByteBuffer throws
        // BufferOverflowException.
        return buffer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a plain
        // Nox2GestureItem.
        if (o == null || getClass() != o.getClass()) return false;

        Nox2GestureItem that = (Nox2GestureItem) o;

        if (deviceType != that.deviceType) return false;
        if (seqid != that.seqid) return false;
        if (userId != that.userId) return false;
        if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null) return false;
        if (settingItem != null ? !settingItem.equals(that.settingItem) : that.settingItem != null)
            return false;
        return settingValue != null ? settingValue.equals(that.settingValue) : that.settingValue == null;

    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, folded with the usual multiplier 31, with null
        // strings adding 0. This keeps equal items at equal hashes.
        int result = deviceId != null ? deviceId.hashCode() : 0;
        result = 31 * result + deviceType;
        result = 31 * result + seqid;
        result = 31 * result + (settingItem != null ? settingItem.hashCode() : 0);
        result = 31 * result + (settingValue != null ? settingValue.hashCode() : 0);
        result = 31 * result + userId;
        return result;
    }

    @Override
    public String toString() {
        return "Nox2GestureItem{" +
                "deviceId='" + deviceId + '\'' +
                ", deviceType=" + deviceType +
                ", seqid=" + seqid +
                ", settingItem='" + settingItem + '\'' +
                ", settingValue='" + settingValue + '\'' +
                ", userId=" + userId +
                '}';
    }

    /**
     * 手势设置类型
     */
    public static class SettingItem {
        /**
         * The settingItem keys fillBuffer tests. Only WAVE and HOVER are compared directly; any
         * other key takes the collectType branch.
         */
        public static final String HOVER = "hover";//挥手
        public static final String WAVE = "wave";//手势i
        public static final String COLLECTTYPE = "collectType";//手势c
    }

    /**
     * "hover", "wave", "collectType"定义好的值
     */
    public static class SettingItemValue {
        /**
         * Matched with String.equals, so case and spelling must agree exactly with the stored
         * settingValue.
         */
        public static final String MUSIC = "music";
        public static final String SCENE = "scene";
        public static final String COLOR = "color";
        public static final String ALBUM = "ablum";
        public static final String WIRELESS_BLE = "bluetooth";
        public static final String WIRELESS_DLAN = "dlan";
        public static final String INVALID = "invalid";
    }

}
