/*
 * Handles two broadcasts. A sleep-remind broadcast carries a start hour and minute, which are
 * formatted to the device's 12- or 24-hour setting and posted as a notification that opens the app
 * through getStartAppIntent. A time-zone change asks the application to recheck the time zone. It
 * does so only when a phone-account login or a full third-party login is stored.
 */
package com.renledex.xiangshui.common.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;

public class SleepaceReceiver extends BaseReceiver {
    private static final String TAG = "SleepaceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logE("SleepaceReceiveronReceive========================" + "action = " + intent.getAction());
        if ("brocast_sleep_remind".equals(intent.getAction())) {
            // Missing extras default to 0, which gives a reminder at midnight.
            int hour = intent.getIntExtra("sleep_remind_extra_start_hour", 0);
            int minute = intent.getIntExtra("sleep_remind_extra_start_minute", 0);
            String timestr;
            // A 24-hour device shows hour:minute. Otherwise the hour is converted to 12-hour form
            // and an am or pm string is added.
            if (DateFormat.is24HourFormat(context)) {
                timestr = StringUtil.DF_2.format(hour) + ":" + StringUtil.DF_2.format(minute);
            } else {
                boolean isAM = TimeUtill.isAM(hour, minute);
                String am = context.getString(isAM ? R.string.am : R.string.pm);
                // Simplified Chinese puts the am/pm marker before the time; every other locale
                // puts it after.
                if (SleepUtil.isSimpleChinese()) {
                    timestr = am + " " + TimeUtill.getHour12(hour) + ":" + StringUtil.DF_2.format(minute);
                    LogUtil.logE("SleepaceReceiver  中文提醒：" + timestr);
                } else {
                    timestr = TimeUtill.getHour12(hour) + ":" + StringUtil.DF_2.format(minute) + " " + am;
                    LogUtil.logE("SleepaceReceiver  非中文提醒：" + timestr);
                }
            }

            String titleStr = context.getString(R.string.notify_sleep_remind_title);
            String detailStr = context.getString(R.string.notify_sleep_remind_msg, timestr);
            Intent it = getStartAppIntent(context);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across reminders
            // and replaces its extras each time.
            PendingIntent pit = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification noti = null;
            // From Android O a notification needs a channel. Creating a channel whose id already
            // exists does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "10900";
                NotificationChannel mChannel;
                mChannel = new NotificationChannel(id, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                if (nm != null) {
                    nm.createNotificationChannel(mChannel);
                }

                Notification.Builder builder = new Notification.Builder(context).setChannelId(id)
                        .setContentTitle(titleStr)
                        .setContentText(detailStr)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentIntent(pit)
                        .setSmallIcon(R.drawable.ic_launcher);
                noti = builder.build();
            } else {
                // The pre-O builder also sets ongoing, but the flags assignment below replaces it.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setContentTitle(titleStr)
                        .setContentText(detailStr)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentIntent(pit)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setOngoing(true);
                noti = builder.build();
            }

            // Plain assignment replaces every flag the builder set, leaving only auto-cancel.
            noti.flags = Notification.FLAG_AUTO_CANCEL;
            if (nm != null) {
                // The fixed id 1 means a new reminder replaces any earlier one still on screen.
                nm.notify(1, noti);
            }

        } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {//时区变化广播
            SleepaceApplication app = SleepaceApplication.getInstance();
            SharedPreferences sp = app.mSp;
            String user = sp.getString("account", "");
            String pwd = sp.getString("password", "");
            // A stored account and password mark a user who logged in by phone.
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {//手机登录的用户
                SleepaceApplication.getInstance().checkTimezone();
            } else {
                String uid = sp.getString("third_login_uid", "");
                String openId = sp.getString("third_login_openId", "");
                String nickName = sp.getString("third_login_nickname", "");
                // A third-party user needs all three values stored; with neither kind of login,
                // nothing happens.
                if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(nickName)) {//第三方登陆的用户
                    SleepaceApplication.getInstance().checkTimezone();
                }
            }

        }
    }

}
