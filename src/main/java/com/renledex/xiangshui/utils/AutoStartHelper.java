/*
 * Keeps a device's auto-start and monitoring settings in step between the server and per-user
 * SharedPreferences. saveConfig2Server posts the device's AutoStartClock on a background task.
 * Afterwards, on the main thread, it always stores the clock locally and records a needSync flag,
 * so a failed upload can be spotted later through isConfigNeedSync. Monitoring configs fetched
 * from the cloud are stored separately as JSON, one entry per device type. They are read back as
 * the AutoStartClock subclass that matches that type.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.scenes.bean.SceneConfigMilky;
import com.renledex.xiangshui.scenes.bean.SceneConfigReston;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 设备自启动/监测设置管理类
 */
public class AutoStartHelper {
    private static final String TAG = "AutoStartHelper";

    /**
     * 将设备自启动配置/监测配置 上传到服务器
     * @param device
     */
    public static void saveConfig2Server(Device device, SleepCallBack callBack) {
        // This returns at once. The network call runs in doInBackground, and saving plus the
        // callback happen later in onPostExecute.
        new SaveConfigTask(device, callBack).execute();
    }

    private static class SaveConfigTask extends AsyncTask<Void, Void, Boolean> {
        private Device device;
        private SleepCallBack callback;

        public SaveConfigTask(Device mDevice, SleepCallBack mCallBack) {
            this.device = mDevice;
            this.callback = mCallBack;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            AutoStartClock autoStartClock = device.autoStart;
            String url;
            HashMap<String, Object> params;
            params = new HashMap<>();
            // The flag and weekday strings put here are replaced later in both branches by puts
            // with the same keys, because HashMap keeps only the last value per key.
            params.put("flag", String.valueOf(autoStartClock.flag));
            params.put("weekday", String.valueOf(autoStartClock.getWeekday()));
            // Sleep-dot devices post to the scene endpoint and also send an end hour and minute.
            // Other devices send only a start time, with the numeric fields turned into strings.
            if (DeviceType.isSleepDot(device.deviceType)) {
                url = WebUrlConfig.URL_SCENE_CONFIG_MILKY;
                params.put("sceneId", String.valueOf(100));
                params.put("deviceId", device.deviceId);
                params.put("deviceType", device.deviceType);
                params.put("weekday", autoStartClock.weekday);
                params.put("startHour", autoStartClock.startHour);
                params.put("startMinute", autoStartClock.startMinute);
                params.put("endHour", autoStartClock.endHour);
                params.put("endMinute", autoStartClock.endMinute);
                params.put("flag", autoStartClock.flag);
            } else {
                url = WebUrlConfig.URL_SET_AUTO_START_CONFIG;
                params.put("sceneId", String.valueOf(100));
                params.put("deviceId", device.deviceId);
                params.put("deviceType", String.valueOf(device.deviceType));
                params.put("startHour", String.valueOf(autoStartClock.startHour));
                params.put("startMinute", String.valueOf(autoStartClock.startMinute));
                params.put("flag", autoStartClock.flag);
                params.put("weekday", autoStartClock.weekday);
            }

            try {
                String res = NetUtils.post(url, params);
                LogUtil.logE(TAG + " setAutoStartSync res:" + res);
                // Success requires a non-null response whose JSON status is 0. optInt yields 0
                // when "status" is absent, so a JSON body without it also counts as success.
                if (res != null && new JSONObject(res).optInt("status") == 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // The local copy is written whatever the upload result, so it always holds the latest
            // edit.
            saveConfig2Local(device);
            if (isSuccess) {
                AutoStartHelper.setConfigNeedSync(false, device);
            } else {
                // A failed upload marks the config as unsynced, and isConfigNeedSync will then
                // report true.
                AutoStartHelper.setConfigNeedSync(true, device);
            }
            if (callback == null) {
                return;
            }
            // The callback gets 0 on success and 256 on failure, with no data.
            callback.sleepCallBack(isSuccess ? 0 : 256, null);
        }
    }

    /**
     * 保存设备自启动配置到本地
     *
     */
    public static void saveConfig2Local(Device device) {
        // The stored value uses the key "autoStart_<userId>_<deviceId>" in the "app" preferences.
        // commit writes synchronously on the calling thread.
        SharedPreferences sp = SleepaceApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
        int userId = GlobalInfo.user.getUserId();
        Gson gson = new Gson();
        sp.edit().putString("autoStart_" + userId + "_" + device.deviceId, gson.toJson(device.autoStart)).commit();
    }


    /**
     * 判断自启动配置是否未同步到服务器
     *
     * @return
     */
    public static boolean isConfigNeedSync(Device device) {
        // This reads a separate per-user key. It returns false if the flag was never set.
        return (boolean) SPUtils.getWithUserId("autoStart_" + device.deviceId + "_needSyc", false);
    }

    /**
     * 设置是否需要同步自启动配置
     *
     * @param needSync
     */
    public static void setConfigNeedSync(boolean needSync , Device device) {
        SPUtils.saveWithUserId("autoStart_" + device.deviceId + "_needSyc", needSync);
    }

    /**
     * 将云端监测配置 存入手机本地
     * @param autoStartClock
     */
    public static boolean monitorConfigInitLocal(AutoStartClock autoStartClock) {
        if (autoStartClock == null) {
            return false;
        }
        // All three monitor-config methods use the same date format, so JSON written here can be
        // parsed by getMonitorConfigFromLocal.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
        LogUtil.eThrowable(TAG, "monitorConfigInitLocal============= autoStartClock:" + gson.toJson(autoStartClock));
        if (autoStartClock != null) {
            // The key holds only the device type, so a later save for the same type replaces the
            // earlier one.
            SPUtils.saveWithUserId("sp_monitor_configs" + autoStartClock.deviceType, gson.toJson(autoStartClock));
        }
        return true;
    }

    /**
     * 将云端获取的多个设备的监测配置存入手机本地
     *
     */
    public static boolean monitorConfigInitLocal(List<AutoStartClock> data) {
        if (data == null) {
            return false;
        }
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
        // Null entries are skipped. An empty list stores nothing but still returns true.
        for (AutoStartClock autoStartClock : data) {
            if (autoStartClock != null) {
                SPUtils.saveWithUserId("sp_monitor_configs" + autoStartClock.deviceType, gson.toJson(autoStartClock));
            }
        }
        return true;
    }

    /**
     * 从手机本地获取 监测配置
     * @param deviceType
     * @return
     */
    public static AutoStartClock getMonitorConfigFromLocal(short deviceType) {
        // 未保存时也返回设备对应的配置类型(管理类会强转)
        AutoStartClock clock = DeviceType.isHeartBreathDevice(deviceType) ? new SceneConfigReston()
                : DeviceType.isSleepDot(deviceType) || DeviceType.isZ5(deviceType) ? new SceneConfigMilky() : new AutoStartClock();
        // This initialised default is returned only when nothing is stored for the type.
        clock.init();
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
        // An empty string stands for "nothing stored", because it is the default passed to the
        // lookup.
        String clockStr = (String) SPUtils.getWithUserId("sp_monitor_configs" + deviceType, "");
        LogUtil.logTemp(TAG + "未获取到云端的监测信息，从手机本地获取监测信息：" + clockStr);
        if (!TextUtils.isEmpty(clockStr)) {
            // The stored JSON is parsed into the same subclass that the default would have used,
            // so callers' casts hold either way.
            if (DeviceType.isHeartBreathDevice(deviceType)) {//心率呼吸监测
                SceneConfigReston config = gson.fromJson(clockStr, SceneConfigReston.class);
                return config;
            } else if(DeviceType.isSleepDot(deviceType) || DeviceType.isZ5(deviceType)) {//腕带监测
                SceneConfigMilky config = gson.fromJson(clockStr, SceneConfigMilky.class);
                return config;
            } else {
                AutoStartClock config = gson.fromJson(clockStr, AutoStartClock.class);
                return config;
            }
        }
        return clock;
    }

    /**
     * 移除本地存入的监测配置
     * @param deviceType
     */
    public static void deleteMonitorConfigLocal(short deviceType) {
        // After removal, getMonitorConfigFromLocal falls back to the freshly initialised default
        // for this type.
        SPUtils.removeWithUserId("sp_monitor_configs" + deviceType);
    }
}
