/*
 * Plain data holder for one bound device. Its public fields are filled from the server's device
 * list and read directly by other code.
 */
package com.renledex.xiangshui.devicemanager;

import com.renledex.xiangshui.common.bean.BaseBean;

import java.util.Date;

/**
 * 用户绑定的设备，字段由服务器返回的设备列表填充（见 JsonParser）
 */
public class Device extends BaseBean {

    /** 设备类型，取值见 DeviceType */
    public short deviceType;
    /** 设备ID */
    public String deviceId;
    /** 设备名称（蓝牙广播名或Wi-Fi设备名） */
    public String deviceName;
    /** 用户给设备起的昵称 */
    public String nickName;
    /** 产品全名 */
    public String productName;
    /** 设备渠道 */
    public String deviceChannel;
    /** 细分型号 */
    public int deviceSupportType;
    /** 材质 */
    public int material;
    /** 绑定时间 */
    public Date createDate;
    /** 床垫左右侧：0左，1右 */
    public int portLeftRight;
    /** 固件版本 */
    public float versionCode;
    public String versionName;
    /** MAC地址 */
    public String address;
    /** 设备连接的Wi-Fi */
    public String wifiSsid;
    public String wifiPsw;
    /** 图标：[0]在线，[1]离线 */
    public int[] iconRes;
    /** 能否监测、助眠、唤醒 */
    public boolean isMonitor;
    public boolean isHelper;
    public boolean isWakupor;
    /** 设备排序 */
    public int order;
    /** 采集状态（智能插座为开关状态） */
    public byte collectStatus;
    /** 自动监测配置 */
    public AutoStartClock autoStart;

    /**
     * versionCode is the only field with a getter here; every other field is accessed directly.
     */
    public float getVersionCode() {
        return versionCode;
    }

    @Override
    public String toString() {
        // Prints only type, id, names, version name and address, so the Wi-Fi password and the
        // remaining fields stay out of log output.
        return "Device{" +
                "deviceType=" + deviceType +
                ", deviceId=" + deviceId +
                ", deviceName=" + deviceName +
                ", nickName=" + nickName +
                ", versionName=" + versionName +
                ", address=" + address +
                '}';
    }
}
