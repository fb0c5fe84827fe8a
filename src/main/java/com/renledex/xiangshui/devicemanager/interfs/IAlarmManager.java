/*
 * Declares the alarm operations a manager offers, on top of the music operations inherited from
 * IMusicManager. Each call except alarmGet and alarmStopPreview takes a SceneAlarmClock, and
 * alarmUpdate also has a list form. The integer constants assign each operation its own code from
 * 5000 to 5009.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;

import java.util.List;

public interface IAlarmManager extends IDeviceManager, IMusicManager {

    /**
     * Ten consecutive codes, one for each alarm operation: get, add, update, delete, start, stop,
     * preview, stop preview, enable and disable.
     */
    int TYPE_METHOD_ALARM_GET         = 5000;
    int TYPE_METHOD_ALARM_ADD         = 5001;
    int TYPE_METHOD_ALARM_UPDATE      = 5002;
    int TYPE_METHOD_ALARM_DELETE      = 5003;
    int TYPE_METHOD_ALARM_START       = 5004;
    int TYPE_METHOD_ALARM_STOP        = 5005;
    int TYPE_METHOD_ALARM_PREVIEW     = 5006;
    int TYPE_METHOD_ALARM_STOP_PREVIEW     = 5007;
    int TYPE_METHOD_ALARM_ENABLE     = 5008;
    int TYPE_METHOD_ALARM_DISABLE     = 5009;

    void alarmGet();
    void alarmAdd(SceneAlarmClock alarm);
    void alarmUpdate(SceneAlarmClock alarm);
    /**
     * Overload for updating several alarms in one call.
     */
    void alarmUpdate(List<SceneAlarmClock> alarms);
    void alarmStart(SceneAlarmClock alarm);
    void alarmStop(SceneAlarmClock alarm);
    void alarmDelete(SceneAlarmClock alarm);
    void alarmPreview(SceneAlarmClock alarm);
    void alarmStopPreview();
    void alarmEnable(SceneAlarmClock alarm);
    void alarmDiable(SceneAlarmClock alarm);

}
