/*
 * Cancels any pending system alarm whose PendingIntent targets the alarm ringing activity, looking
 * that intent up without creating a new one.
 */
package com.renledex.xiangshui.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * 手机闹钟
 */
public class ClockHelper {

    /** 闹钟响铃界面 */
    private static final String ALARM_ACTIVITY = "com.renledex.xiangshui.scenes.activitys.AlarmActivity";

    /**
     * 取消系统中为闹钟响铃界面设置的定时；没有时不做什么
     */
    public static void cancelAlarm(Context context) {
        Intent intent = new Intent().setClassName(context.getPackageName(), ALARM_ACTIVITY);
        // FLAG_NO_CREATE returns the existing PendingIntent or null. Request code 0 and this
        // explicit component must match how the alarm was scheduled for the lookup to find it.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(pi);
            }
            pi.cancel();
        }
    }
}
