/*
 * Keeps a sleep reminder setting (AutoStartClock) in per-user preferences, sends it to the server
 * and schedules the alarm that fires it. saveConfig2Server runs SaveConfigTask, which posts flag,
 * weekday, hour and minute, then stores the setting locally whatever the outcome and sets the
 * need-sync flag to whether the post failed, so a later sync can retry. setRemind cancels any
 * earlier reminder broadcast and, when the flag is 1, schedules a new one to SleepaceReceiver five
 * minutes before the start time.
 */
package com.renledex.xiangshui.utils;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.receiver.SleepaceReceiver;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class SleepRemindHelper {

    /**
     * Preference key for the reminder setting stored as JSON under the current user.
     */
    private final static String SP_KEY_SLEEP_REMIND = "sleep_remind";
    /**
     * Preference key for the flag that marks a local setting the server has not yet accepted.
     */
    private final static String SP_KEY_SLEEP_REMIND_NEED_UPLOAD = "sleep_remind_need_upload";
    public static final String ACTION_BROCAST_SLEEP_REMIND = "brocast_sleep_remind";
    private final static String TAG = SleepRemindHelper.class.getSimpleName();
    public static final String SLEEP_REMIND_EXTRA_START_HOUR = "sleep_remind_extra_start_hour";
    public static final String SLEEP_REMIND_EXTRA_START_MINUTE= "sleep_remind_extra_start_minute";



    public static void saveConfig2Server(AutoStartClock sleepRemind, SleepCallBack callBc){
        new SaveConfigTask(sleepRemind,callBc).execute();
    }

    public static void saveConfig2Local(AutoStartClock sleepRemind){
        SPUtils.saveWithUserId(SP_KEY_SLEEP_REMIND, new Gson().toJson(sleepRemind));
    }

    public static boolean isConfigNeedSync(){
        return SPUtils.getWithUserId(SP_KEY_SLEEP_REMIND_NEED_UPLOAD,false);
    }

    public static void setConfigNeedSync(boolean need){
        SPUtils.saveWithUserId(SP_KEY_SLEEP_REMIND_NEED_UPLOAD,need);
    }

    public static void clearLocalConfig(){
        SPUtils.removeWithUserId(SP_KEY_SLEEP_REMIND);
    }

    public static AutoStartClock getLocalConfig(){
        // With nothing saved the stored string is empty, so callers should expect no usable config
        // back in that case.
        String json = SPUtils.getWithUserId(SP_KEY_SLEEP_REMIND,"");
        return new Gson().fromJson(json,AutoStartClock.class);
    }

    public static void setRemind(Context context, AutoStartClock remindConfig){
        LogUtil.logE("设置睡眠提醒："+remindConfig);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SleepaceReceiver.class);
        intent.setAction(ACTION_BROCAST_SLEEP_REMIND);
        // Same receiver, action and request code 0 as the alarm set below, and PendingIntent
        // matching ignores extras, so this cancel removes any earlier reminder.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
        // Only flag 1 schedules a reminder; any other value leaves the reminder cancelled.
        if(remindConfig.flag == 1){
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH);
            int day = now.get(Calendar.DAY_OF_MONTH);

            Calendar calendar =Calendar.getInstance();
            calendar.set(year,month,day,remindConfig.startHour,remindConfig.startMinute,0);
            long remindTime = calendar.getTimeInMillis() - 5 * 60 * 1000;//提前5分钟提醒

            // Example: start 23:00 gives a 22:55 reminder; at 22:58 that has passed, so the day
            // moves forward and the reminder is set for 22:55 tomorrow.
            if(remindTime <=System.currentTimeMillis()){//如果当前已过提醒时间,设置明天的提醒
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                remindTime = calendar.getTimeInMillis() - 5 * 60 * 1000;//提前5分钟提醒
            }

            Intent intentRemind = new Intent(context, SleepaceReceiver.class);
            intentRemind.putExtra(SLEEP_REMIND_EXTRA_START_HOUR,remindConfig.startHour);
            intentRemind.putExtra(SLEEP_REMIND_EXTRA_START_MINUTE ,remindConfig.startMinute);
            intentRemind.setAction(ACTION_BROCAST_SLEEP_REMIND);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,intentRemind, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat the alarm fires once within 30 s after remindTime; older versions
                // repeat it every 24 hours.
                am.setWindow(AlarmManager.RTC_WAKEUP, remindTime, 30 * 1000L,pi);
            }else{
                am.setRepeating(AlarmManager.RTC_WAKEUP,remindTime,24*60*60*1000,pi);
            }
        }
    }

    private static class SaveConfigTask extends AsyncTask<Void,Void,Boolean> {
        private AutoStartClock sleepRemind;
        private SleepCallBack callBack;
        public SaveConfigTask(AutoStartClock sleepRemind,SleepCallBack callback){
            this.sleepRemind = sleepRemind;
            this.callBack = callback;
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            HashMap<String, Object> param = new HashMap<>();
            param.put("flag", String.valueOf(sleepRemind.flag));
            param.put("weekday", String.valueOf(sleepRemind.getWeekday()));
            param.put("hour", String.valueOf(sleepRemind.startHour));
            param.put("minute", String.valueOf(sleepRemind.startMinute));
            try {
                String res = NetUtils.post(WebUrlConfig.URL_SET_SLEEP_REMIND_CONFIG, param);
                LogUtil.log(TAG + " setSleepRemind res:" + res+",week:"+sleepRemind.getWeekday());
                if (res != null) {
                    JSONObject jsonObject = new JSONObject(res);
                    // Only a reply that parses as JSON with status 0 counts as success; a null
                    // reply or a parse error gives false.
                    if(jsonObject.optInt("status")==0)return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The local copy is always written, so the device keeps the user's choice even when
            // the server did not take it.
            SleepRemindHelper.saveConfig2Local(sleepRemind);
            if (success) {
                SleepRemindHelper.setConfigNeedSync(false);
            } else {
                SleepRemindHelper.setConfigNeedSync(true);
            }
            if(callBack !=null){
                // The callback gets 0 on success and -1 on failure, with null as the second
                // argument.
                callBack.sleepCallBack(!success?-1:0,null);
            }
        }
    }

}
