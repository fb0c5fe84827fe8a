/*
 * Mutable settings for the app's sleep aid: music, volume, light brightness, RGBW channels and run
 * time, plus a sleep reminder clock.
 */
package com.renledex.xiangshui.common.bean;

import com.renledex.xiangshui.devicemanager.AutoStartClock;

/**
 * app中的催眠设置（助眠音乐、灯光、持续时间）和睡眠提醒
 */
public class SleepHelperConfig extends BaseBean {

    /**
     * A new config starts enabled (1); every other numeric field starts at 0.
     */
    public int enable = 1;// 是否开启
    public int musicFlag;// 是否播放音乐
    public short musicId;// 音乐id
    public int volume;// 音量
    public int light;// 灯光亮度
    public int lightR;
    public int lightG;
    public int lightB;
    public int lightW;
    public int continueTime;// 持续时间（分钟）
    /** 睡眠提醒 */
    public AutoStartClock sleepRemind = new AutoStartClock();

    @Override
    public String toString() {
        return "SleepHelperConfig{enable=" + enable + ", musicFlag=" + musicFlag + ", musicId=" + musicId
                + ", volume=" + volume + ", light=" + light + ", rgbw=" + lightR + "," + lightG + "," + lightB + ","
                + lightW + ", continueTime=" + continueTime + ", sleepRemind=" + sleepRemind + "}";
    }
}
