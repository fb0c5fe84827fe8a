/*
 * Receives results from the native phone monitoring algorithm in public fields and exposes them
 * through getters. The three byte flags carry real-time signals during monitoring. The version
 * string, minute counts, score, stage percentages, seven deduction items and arrays carry the
 * end-of-monitoring analysis. Until they are filled, numbers read 0 and the string and arrays read
 * null, so check arrays for null before use.
 */
package com.renledex.xiangshui.jni.phone;

import java.util.Arrays;

/**
 * 手机监测算法输出，由本地算法库 AlgorithmUtils.phone 填充
 */
public class PhoneAlgorithmOut {

    /* 实时标志 */
    public   byte      flag_sleepmusic;      /* 0:已入睡，可停止助眠音乐 */
    public   byte      flag_alarmclock;      /* 1:智能闹钟区间内已清醒，可唤醒 */
    public   byte      flag_placetest;       /* 放置测试结果 */

    /* 结束监测后的分析结果 */
    public   String    analysVer;            /* 算法版本 */
    /**
     * Durations and counts are shorts, so they hold -32768 to 32767; a full day of 1440 minutes
     * fits well within that range.
     */
    public   short     monitormins;          /* 监测时长，单位分钟 */
    public   short     sleepmins;            /* 睡眠时长 */
    public   short     latencymins;          /* 入睡用时 */
    public   short     getupwakemins;        /* 醒后赖床时长 */
    public   short     sleepscore;           /* 睡眠得分 */
    public   short     sleepefficient;       /* 睡眠效率 */
    public   short     waketimesdurs;        /* 清醒次数 */
    public   short     deeppercent;          /* 深睡百分比 */
    public   short     transpercent;         /* 中睡百分比 */
    public   short     lightpercent;         /* 浅睡百分比 */
    public   short     wakepercent;          /* 清醒百分比 */
    public   short     motionfreq;           /* 体动等级 */
    /**
     * markitem01 to markitem07 are the seven deduction items, one for each scoring factor named in
     * their comments.
     */
    public   short     markitem01;           /* 睡眠时长扣分 */
    public   short     markitem02;           /* 入睡用时扣分 */
    public   short     markitem03;           /* 清醒次数扣分 */
    public   short     markitem04;           /* 睡眠效率扣分 */
    public   short     markitem05;           /* 良性睡眠扣分 */
    public   short     markitem06;           /* 体动扣分 */
    public   short     markitem07;           /* 入睡时间扣分 */
    public   byte[]    sleep_stage;          /* 睡眠分期，每分钟一个点 */
    public   int[]     motion_intensity;     /* 体动强度，每分钟一个点 */
    public   float[]   sleep_curve;          /* 睡眠曲线 */
    public   short[]   sleep_event;          /* 睡眠事件 */

    /**
     * Each getter only reads its public field, so reading the field directly gives the same value.
     */
    public byte getFlag_sleepmusic() {
        return flag_sleepmusic;
    }

    public byte getFlag_alarmclock() {
        return flag_alarmclock;
    }

    public byte getFlag_placetest() {
        return flag_placetest;
    }

    public String getAnalysVer() {
        return analysVer;
    }

    public short getMonitormins() {
        return monitormins;
    }

    public short getLatencymins() {
        return latencymins;
    }

    public short getGetupwakemins() {
        return getupwakemins;
    }

    public short getSleepscore() {
        return sleepscore;
    }

    public short getSleepefficient() {
        return sleepefficient;
    }

    public short getWaketimesdurs() {
        return waketimesdurs;
    }

    public short getDeeppercent() {
        return deeppercent;
    }

    public short getTranspercent() {
        return transpercent;
    }

    public short getLightpercent() {
        return lightpercent;
    }

    public short getWakepercent() {
        return wakepercent;
    }

    public short getMotionfreq() {
        return motionfreq;
    }

    public short getMarkitem01() {
        return markitem01;
    }

    public short getMarkitem02() {
        return markitem02;
    }

    public short getMarkitem03() {
        return markitem03;
    }

    public short getMarkitem04() {
        return markitem04;
    }

    public short getMarkitem05() {
        return markitem05;
    }

    public short getMarkitem06() {
        return markitem06;
    }

    public short getMarkitem07() {
        return markitem07;
    }

    /**
     * Returns the array itself, not a copy, so writes by the caller change this object's data. The
     * same holds for the other three array getters.
     */
    public byte[] getSleep_stage() {
        return sleep_stage;
    }

    public int[] getMotion_intensity() {
        return motion_intensity;
    }

    public float[] getSleep_curve() {
        return sleep_curve;
    }

    public short[] getSleep_event() {
        return sleep_event;
    }

    /**
     * Prints the flags, the version and the fields up to motionfreq, plus every sleep_stage entry.
     * The deduction items and the other arrays are left out, and Arrays.toString prints "null" for
     * a missing array.
     */
    @Override
    public String toString() {
        return "PhoneAlgorithmOut{" +
                "flag_sleepmusic=" + flag_sleepmusic +
                ", flag_alarmclock=" + flag_alarmclock +
                ", flag_placetest=" + flag_placetest +
                ", analysVer=" + analysVer +
                ", monitormins=" + monitormins +
                ", sleepmins=" + sleepmins +
                ", latencymins=" + latencymins +
                ", getupwakemins=" + getupwakemins +
                ", sleepscore=" + sleepscore +
                ", sleepefficient=" + sleepefficient +
                ", waketimesdurs=" + waketimesdurs +
                ", deeppercent=" + deeppercent +
                ", transpercent=" + transpercent +
                ", lightpercent=" + lightpercent +
                ", wakepercent=" + wakepercent +
                ", motionfreq=" + motionfreq +
                ", sleep_stage=" + Arrays.toString(sleep_stage) +
                '}';
    }
}
