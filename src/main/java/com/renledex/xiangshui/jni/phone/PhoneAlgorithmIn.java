/*
 * Carries one call's input to the native phone monitoring algorithm: a control code choosing the
 * operation, one accelerometer sample in g, the smart-alarm window, the start timestamp and, at
 * the end, the monitoring length.
 */
package com.renledex.xiangshui.jni.phone;

/**
 * 手机监测算法输入，由 AlgorithmUtils.phone 传给本地算法库
 */
public class PhoneAlgorithmIn {

    public   byte   flag_control;    /* 0:释放内存 1:初始化 2:睡眠监测 3:结束监测 5:放置测试 */
    public   float  xdata;           /* 加速度X，单位g */
    public   float  ydata;           /* 加速度Y，单位g */
    public   float  zdata;           /* 加速度Z，单位g */
    /**
     * The value is in seconds, so 1800 lets the smart alarm act up to 30 minutes early; 0 turns it
     * off.
     */
    public   int    alarmrange;      /* 智能闹钟提前范围，单位秒，0表示无智能闹钟 */
    public   int    num_SDT;         /* 开始监测的时间戳 */
    public   int    calibsecs;       /* 结束监测时的监测时长，单位秒 */

    @Override
    public String toString() {
        return "PhoneAlgorithmIn{" +
                "flag_control=" + flag_control +
                ", xdata=" + xdata +
                ", ydata=" + ydata +
                ", zdata=" + zdata +
                ", alarmrange=" + alarmrange +
                ", num_SDT=" + num_SDT +
                ", calibsecs=" + calibsecs +
                '}';
    }
}
