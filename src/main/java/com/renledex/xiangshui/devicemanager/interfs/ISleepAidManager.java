/*
 * Adds sleep-aid control to the music contract: start from a scene config, stop with or without
 * fading, pause, resume, and query running state.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import com.renledex.xiangshui.devicemanager.SleepSceneConfig;

/**
 * 助眠设备：按场景配置播放助眠音乐、开灯，到时或入睡后停止
 */
public interface ISleepAidManager extends IMusicManager {

    void sleepAidStart(SleepSceneConfig config);

    /**
     * @param isSlowlyStop 是否渐弱停止
     */
    void sleepAidStop(boolean isSlowlyStop);

    void sleepAidPause();

    void sleepAidResume();

    /**
     * Returns nothing; sleepAidIsRunningSync gives the same answer directly.
     */
    void sleepAidIsRunning();

    boolean sleepAidIsRunningSync();

    /**
     * 是否入睡后智能停止
     */
    boolean sleepAidIsSmartStop();

    /**
     * 助眠控制
     * @param time 助眠时长
     * @param space 间隔
     */
    void sleepAidControl(byte time, byte space);
}
