/*
 * Holds the result that AlgorithmUtils.reston returns, as a flat set of public fields. These are
 * scalar rates, counts, times and percentages, a block of md_*_decrease_scale values, sleepScore,
 * the three shorts major, minor and minor_2, and three arrays. No logic in this class derives or
 * checks any value. toString dumps every field in declaration order for logging.
 */
package com.renledex.xiangshui.jni.reston;

import java.util.Arrays;

/**
 * No constructor is declared, so every number starts at 0 and every array at null until the
 * producer assigns it. The native side can only reach these fields by exact name and JNI type
 * signature, so renaming one or changing short to int breaks that link without any compile error.
 */
public class RestonAlgorithmOut {

    /**
     * source is an int, the same type as the source parameter of AlgorithmUtils.reston, while most
     * scalars below are shorts.
     */
    public   int    source;
    /**
     * Being Java shorts, these fields can only carry -32768 to 32767, whatever unit the producer
     * uses.
     */
    public   short  MdAverHeartRate;    	  /* 平均心率 */
    public   short  MdAverBreathRate;        /* 平均呼吸率 */
    public   short  MdFallasleepTime;        /* 入睡时间 */
    public   short  MdWakeUpTime;            /* 醒来时间 */
    public   short  MdLeaveBedCnt;           /* 离床次数 */ 
    public   short  MdTurnOverCnt;           /* 翻身次数 */
    public   short  MdBodyMoveCnt;           /* 体动次数 */   
    public   short  MdHeartStopCnt;          /* 停止心跳次数 */
    public   short  MdBreathStopCnt;         /* 屏住呼吸次数 */
    public   short  MdDeepSleepPerc;         /* 深睡时间的百分比*/
    public   short  MdRemSleepPerc;          /* REM 睡眠时间百分比*/
    public   short  MdLightSleepPerc;        /* 浅睡时间的百分比 */
    public   short  MdWakeSleepPerc;         /* 醒着睡觉时间的百分比 */
    public   short  MdWakeAllTime;           /* 醒着睡觉时间 */
    public   short  MdLightAllTime;          /* 浅睡时间 */
    public   short  MdRemAllTime;            /* REM 睡眠时间 */
    public   short  MdDeepAllTime;           /* 深睡时间 */
    public   short  MdWakeAllTimes;          /* 总共的醒着时间 */
    /**
     * These three totals are int rather than short, so unlike the other time fields they can
     * exceed 32767.
     */
    public   int    MdBreathStopAllTime;     /* 屏住呼吸的总时间 */
    public   int    MdHeartStopAllTime;      /* 停止心跳的总时间 */
    public   int    MdLeaveBedAllTime;       /* 离床的总时间 */
    public   short  MdHeartRateMax;          /* 心率最大值*/
    public   short  MdBreathRateMax;         /* 呼吸率最大值*/
    public   short  MdHeartRateMin;          /* 心率最小值*/
    public   short  MdBreathRateMin;         /* 呼吸率最小值*/
    public   short  MdHeartRateHigthAllTime; /* 心率过高的总时间 */
    public   short  MdHeartRateLowAllTime;   /* 心率过低的总时间 */
    public   short  MdBreathRateHigthAllTime;/* 呼吸率过高的总时间 */
    public   short  MdBreathRateLowAllTime;  /* 呼吸率过低的总时间 */
    
    /**
     * md_is_sleep_time_long is declared as a short, not a boolean, so any test on it is a numeric
     * comparison.
     */
    public   short  mdSleepAllTime;    
    /**
     * Nothing in this class combines these decrease_scale values into sleepScore or checks their
     * range; each is whatever the producer stored.
     */
    public   short  md_body_move_decrease_scale;
    public   short  md_leave_bed_decrease_scale;
    public   short  md_wake_cnt_decrease_scale;
    public   short  md_start_time_decrease_scale;
    public   short  md_fall_asleep_time_decrease_scale;
    public   short  md_perc_deep_decrease_scale;
    public   short  md_is_sleep_time_long;
    public   short  md_sleep_time_decrease_scale;
    public   short  md_breath_stop_decrease_scale;
    public   short  md_heart_stop_decrease_scale;
    public   short  md_heart_low_decrease_scale;
    public   short  md_heart_high_decrease_scale;
    public   short  md_breath_low_decrease_scale;
    public   short  md_breath_high_decrease_scale;
    public   short  md_perc_effective_sleep_decrease_scale;
    
    public   short  sleepScore;
    /**
     * major, minor and minor_2 are the only fields with getters and setters. They stay public, so
     * direct writes bypass the setters.
     */
    public   short  major;
    public   short  minor;
    public   short  minor_2;
    
    /* 睡眠分期 */
    public   byte[]    SleepStages;
    
    /**
     * SleepStages, SleepCycle_plot and SleepFlag_array start as null. Nothing here ties their
     * lengths to each other or to any count field, so indexing one by another's length is
     * unguarded.
     */
    public   float[]   SleepCycle_plot;         /* 睡眠周期图的数据 */

    public   short[]    SleepFlag_array;


    public short getMajor() {
        return major;
    }

    public void setMajor(short major) {
        this.major = major;
    }

    public short getMinor() {
        return minor;
    }

    public void setMinor(short minor) {
        this.minor = minor;
    }

    public short getMinor_2() {
        return minor_2;
    }

    public void setMinor_2(short minor_2) {
        this.minor_2 = minor_2;
    }

    /**
     * Concatenates every field into one line, so the string grows with the arrays: a SleepStages
     * of {1, 2} prints as "SleepStages=[1, 2]".
     */
    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null array instead of throwing, so this works on an
        // instance whose arrays were never set.
        return "RestonAlgorithmOut{" +
                "source=" + source +
                ", MdAverHeartRate=" + MdAverHeartRate +
                ", MdAverBreathRate=" + MdAverBreathRate +
                ", MdFallasleepTime=" + MdFallasleepTime +
                ", MdWakeUpTime=" + MdWakeUpTime +
                ", MdLeaveBedCnt=" + MdLeaveBedCnt +
                ", MdTurnOverCnt=" + MdTurnOverCnt +
                ", MdBodyMoveCnt=" + MdBodyMoveCnt +
                ", MdHeartStopCnt=" + MdHeartStopCnt +
                ", MdBreathStopCnt=" + MdBreathStopCnt +
                ", MdDeepSleepPerc=" + MdDeepSleepPerc +
                ", MdRemSleepPerc=" + MdRemSleepPerc +
                ", MdLightSleepPerc=" + MdLightSleepPerc +
                ", MdWakeSleepPerc=" + MdWakeSleepPerc +
                ", MdWakeAllTime=" + MdWakeAllTime +
                ", MdLightAllTime=" + MdLightAllTime +
                ", MdRemAllTime=" + MdRemAllTime +
                ", MdDeepAllTime=" + MdDeepAllTime +
                ", MdWakeAllTimes=" + MdWakeAllTimes +
                ", MdBreathStopAllTime=" + MdBreathStopAllTime +
                ", MdHeartStopAllTime=" + MdHeartStopAllTime +
                ", MdLeaveBedAllTime=" + MdLeaveBedAllTime +
                ", MdHeartRateMax=" + MdHeartRateMax +
                ", MdBreathRateMax=" + MdBreathRateMax +
                ", MdHeartRateMin=" + MdHeartRateMin +
                ", MdBreathRateMin=" + MdBreathRateMin +
                ", MdHeartRateHigthAllTime=" + MdHeartRateHigthAllTime +
                ", MdHeartRateLowAllTime=" + MdHeartRateLowAllTime +
                ", MdBreathRateHigthAllTime=" + MdBreathRateHigthAllTime +
                ", MdBreathRateLowAllTime=" + MdBreathRateLowAllTime +
                ", mdSleepAllTime=" + mdSleepAllTime +
                ", md_body_move_decrease_scale=" + md_body_move_decrease_scale +
                ", md_leave_bed_decrease_scale=" + md_leave_bed_decrease_scale +
                ", md_wake_cnt_decrease_scale=" + md_wake_cnt_decrease_scale +
                ", md_start_time_decrease_scale=" + md_start_time_decrease_scale +
                ", md_fall_asleep_time_decrease_scale=" + md_fall_asleep_time_decrease_scale +
                ", md_perc_deep_decrease_scale=" + md_perc_deep_decrease_scale +
                ", md_is_sleep_time_long=" + md_is_sleep_time_long +
                ", md_sleep_time_decrease_scale=" + md_sleep_time_decrease_scale +
                ", md_breath_stop_decrease_scale=" + md_breath_stop_decrease_scale +
                ", md_heart_stop_decrease_scale=" + md_heart_stop_decrease_scale +
                ", md_heart_low_decrease_scale=" + md_heart_low_decrease_scale +
                ", md_heart_high_decrease_scale=" + md_heart_high_decrease_scale +
                ", md_breath_low_decrease_scale=" + md_breath_low_decrease_scale +
                ", md_breath_high_decrease_scale=" + md_breath_high_decrease_scale +
                ", md_perc_effective_sleep_decrease_scale=" + md_perc_effective_sleep_decrease_scale +
                ", sleepScore=" + sleepScore +
                ", major=" + major +
                ", minor=" + minor +
                ", minor_2=" + minor_2 +
                ", SleepStages=" + Arrays.toString(SleepStages) +
                ", SleepCycle_plot=" + Arrays.toString(SleepCycle_plot) +
                ", SleepFlag_array=" + Arrays.toString(SleepFlag_array) +
                '}';
    }
}
