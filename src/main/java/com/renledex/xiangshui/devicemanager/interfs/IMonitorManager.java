/*
 * Adds monitoring operations to the device contract: collection, live and raw data, history
 * download, power, work mode, environment, auto start and device alarms. Most operations come as a
 * void call plus, where named Syn, a blocking variant that reports success as a boolean.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import android.os.Handler;

import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;

import java.util.List;

/**
 * 监测设备：采集、实时数据、原始数据、历史数据、电量、自动监测和设备闹钟
 */
public interface IMonitorManager extends IDeviceManager {

    /**
     * collectStart and collectStop return at once; their Syn pair blocks until the device answers
     * and returns whether it succeeded.
     */
    void collectStatusGet();
    void collectStart();
    boolean collectStartSyn();
    void collectStop();
    boolean collectStopSyn();

    /**
     * Live data follows the same pattern as collection, with a void call and a blocking Syn
     * variant for both start and stop.
     */
    void realDataView();
    boolean realDataViewSyn();
    void realDataStopView();
    boolean realDataStopViewSyn();

    void startSeeRawData();
    void stopSeeRawData();

    /**
     * 下载时间段内的历史数据并生成报告，进度通过 handler 通知（what 100：arg1 已完成条数，arg2 总条数；101：失败）
     */
    void downHistory(int startTime, int endTime, Handler handler);

    void powerGet();
    void workModeGet();
    void environmentDataGet();

    void setAutoStartAsy(AutoStartClock autoStartClock);

    /**
     * Alarm edits either touch one SceneAlarmClock or replace or clear the whole list.
     */
    void alarmAdd(SceneAlarmClock alarm);
    void alarmUpdate(SceneAlarmClock alarm);
    void alarmDelete(SceneAlarmClock alarm);
    void alarmReset(List<SceneAlarmClock> alarms);
    void alarmClear();
}
