/*
 * Maps the server's numeric deviceType codes to yes/no categories through static predicates.
 * Single-model checks compare one constant, and family checks combine them, so one code can belong
 * to several groups. Parameters are int, so short deviceType fields widen in directly, with -1 for
 * the phone.
 */
package com.renledex.xiangshui.devicemanager;

/**
 * 设备类型编码及分类判断。编码为服务器设备列表中的 deviceType，
 * 也是本地存储（SharedPreferences、数据库 source）和界面中比较的值：
 * -1 手机，1/9 RestOn Z1/Z2，22 RestOn Z4，3 枕头，6/8 智能床垫，10 纽扣，16/17 纽扣2，
 * 2 Nox(Wi-Fi)，11 Nox2(蓝牙)，12 Nox2W(Wi-Fi)，23 香薰灯(Wi-Fi)，24 香薰灯(蓝牙)，
 * 18 音乐眼罩，26 Z5，27 Z6，28 智能插座。
 */
public class DeviceType {

    private static final short PHONE = -1;
    private static final short RESTON_Z1 = 1;
    private static final short NOX1 = 2;
    private static final short PILLOW = 3;
    private static final short MATTRESS = 6;
    private static final short MATTRESS2 = 8;
    private static final short RESTON_Z2 = 9;
    private static final short SLEEPDOT = 10;
    private static final short NOX2B = 11;
    private static final short NOX2W = 12;
    private static final short SLEEPDOT2 = 16;
    private static final short SLEEPDOT2_T = 17;
    private static final short HEADPHONE = 18;
    private static final short RESTON_Z4 = 22;
    private static final short NOXSA_W = 23;
    private static final short NOXSA_B = 24;
    private static final short Z5 = 26;
    private static final short Z6 = 27;
    private static final short SMART_SOCKET = 28;

    public static boolean isPhone(int type) {
        return type == PHONE;
    }

    public static boolean isZ1(int type) {
        return type == RESTON_Z1;
    }

    public static boolean isZ2(int type) {
        return type == RESTON_Z2;
    }

    public static boolean isZ4(int type) {
        return type == RESTON_Z4;
    }

    /** RestOn 系列（含Z4） */
    public static boolean isReston(int type) {
        // Code 22 counts as RestOn here, so every isReston caller also covers Z4.
        return isZ1(type) || isZ2(type) || isZ4(type);
    }

    public static boolean isPillow(int type) {
        return type == PILLOW;
    }

    public static boolean isMattress(int type) {
        return type == MATTRESS || type == MATTRESS2;
    }

    public static boolean isSleepDot(int type) {
        return type == SLEEPDOT || type == SLEEPDOT2 || type == SLEEPDOT2_T;
    }

    public static boolean isZ5(int type) {
        return type == Z5;
    }

    public static boolean isZ6(int type) {
        return type == Z6;
    }

    public static boolean isZ56(int type) {
        return isZ5(type) || isZ6(type);
    }

    public static boolean isNox1(int type) {
        return type == NOX1;
    }

    /** Nox2，蓝牙版和Wi-Fi版 */
    public static boolean isNox2(int type) {
        return type == NOX2B || type == NOX2W;
    }

    public static boolean isNox2W(int type) {
        return type == NOX2W;
    }

    /** 香薰灯，Wi-Fi版和蓝牙版 */
    public static boolean isNoxSa(int type) {
        return type == NOXSA_W || type == NOXSA_B;
    }

    /** 灯类助眠设备 */
    public static boolean isNox(int type) {
        // Covers codes 2, 11, 12, 23 and 24. For example, 24 is both isNoxSa and isNox.
        return isNox1(type) || isNox2(type) || isNoxSa(type);
    }

    public static boolean isSmartSocket(int type) {
        return type == SMART_SOCKET;
    }

    /** 心率呼吸监测设备 */
    public static boolean isHeartBreathDevice(int type) {
        // Z6 (27) is included but Z5 (26) is not; Z5 only enters through isMonitorDevice.
        return isReston(type) || isPillow(type) || isMattress(type) || isZ6(type);
    }

    /** 监测设备 */
    public static boolean isMonitorDevice(int type) {
        // Every heart-breath device plus the sleep dots 10, 16 and 17 and Z5. Codes 2, 18 and 28
        // fall outside.
        return isHeartBreathDevice(type) || isSleepDot(type) || isZ5(type);
    }

    /** 手机直接通过蓝牙连接的设备 */
    public static boolean isBleDevice(int type) {
        // Only the Bluetooth variants of Nox2 and the aroma lamp (11 and 24) qualify, not the
        // Wi-Fi variants 12 and 23. Code 18 appears in no other group in this class.
        return isReston(type) || isPillow(type) || isSleepDot(type)
                || type == NOX2B || type == NOXSA_B || type == HEADPHONE;
    }

    /** P2公版支持的设备 */
    public static boolean isP2SupportDeviceType(int type) {
        // For example, 18 fails every branch and is unsupported, while 28 passes through
        // isSmartSocket and -1 through isPhone.
        return isPhone(type) || isMonitorDevice(type) || isNox(type) || isSmartSocket(type);
    }
}
