/*
 * Gives static access to the user's scenes, sleep-aid configs, socket configs and alarms, held in
 * shared static lists on User, each guarded by synchronizing on the list itself. Lookups create
 * missing scenes and configs with defaults, so getScene never returns null. Server or cached JSON
 * passes through getData, which requires status 0, into parseSceneData and parseAlarms, which
 * replace the shared lists. saveSceneInfoLocal then keeps the text in shared preferences for
 * offline start. Device helpers map scene roles to Device objects with lazily built phone and none
 * devices, and alarm helpers sort copies of the alarm list.
 */
package com.renledex.xiangshui.scenes.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.HomeFragment2;
import com.renledex.xiangshui.scenes.bean.MusicAlbumBean;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigMobile;
import com.renledex.xiangshui.scenes.bean.SceneConfigNox;
import com.renledex.xiangshui.scenes.bean.SceneConfigSocket;
import com.renledex.xiangshui.scenes.bean.SceneDevice;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.common.bean.AllSceneMusicData;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 场景工具类：场景的查找（场景保存在 User.scenes、助眠配置在 User.sleepHelperConfigs、
 * 插座配置在 User.sceneConfigSocketList、闹钟在 User.getSceneConfigAlarmArrayList()），
 * 以及场景中设备的判断（监测、助眠、闹钟设备）。
 * <p>
 * 场景信息（URL_SCENE_INFO、URL_SCENE_UPDATE、URL_COMPOSITE 的返回，本地保存在 "scene_" + userId）：
 * {"status":0,"data":{"scenes":[场景],"configs":[助眠配置],"socketConfigs":[插座配置],"alarms":[闹钟]}}
 * 场景、配置的字段即 SceneBase/SceneDevice、SceneConfigBase/SceneConfigNox、SceneConfigSocket 的字段（toJson 的结果）；
 * 闹钟的字段即 SceneAlarmClock 的字段（时间也可为 hour/minute，日期格式 yyyy-MM-dd HH:mm:ss）。
 * 修改场景时向 URL_SCENE_UPDATE 发送 scene（场景的JSON），修改助眠配置时发送 config（配置的JSON）。
 * <p>
 * 设备类型：-1 手机，20000 "无"（场景中没有该角色的监测设备时）。
 */
public class SceneUtils {

    private static final String TAG = SceneUtils.class.getSimpleName();

    /** 首次点击睡眠场景 */
    public static final String KEY_SP_IS_FIRST_CLICK_SLEEP_SCENE = "key_sp_is_first_click_sleep_scene";
    /** 新添加了设备 */
    public static final String KEY_SP_ADD_NEW_DEVICE = "key_sp_add_new_device";
    /** 首次进入RestOn呼吸波形 */
    public static final String KEY_SP_IS_FIRSR_IN_RESTON_WAVE = "key_sp_is_firsr_in_reston_wave";
    /** 首次进入日报告波形 */
    public static final String KEY_SP_IS_FIRST_IN_DAY_REPORT_WAVE = "key_sp_is_first_in_day_report_wave";
    /** 首次进入睡眠感受评分 */
    public static final String KEY_SP_IS_FIRST_IN_SCORE_SLEEP_FEELING = "key_sp_is_first_in_score_sleep_feeling";
    /** 首次开始睡眠 */
    public static final String KEY_SP_IS_FIRST_IN_START_SLEEP = "key_sp_is_first_in_start_sleep";
    /** 首次进入扣分项 */
    public static final String KEY_SP_IS_FIRST_IN_SUBTRACT_SCORE = "key_sp_is_first_in_subtract_score";
    /** 首次进入周报告 */
    public static final String KEY_SP_IS_FIRST_IN_WEEK_REPORT = "key_sp_is_first_in_week_report";
    /** Nox2闹钟的同步时间，后接闹钟seqid */
    public static final String KEY_SP_NOX2_ALARM_TIME = "key_sp_nox2_alarm_time";

    /** 睡眠场景 */
    private static final int SCENE_SLEEP = 100;
    /** 手机 */
    private static final short TYPE_PHONE = -1;
    /** "无"设备 */
    private static final short TYPE_NULL = 20000;
    /** 默认助眠时长，分钟 */
    private static final int DEFAULT_AIDING_TIME = 45;
    /** 默认助眠灯亮度 */
    private static final int DEFAULT_LIGHT_INTENSITY = 30;
    /** 默认助眠灯颜色（暖光） */
    private static final String DEFAULT_LIGHT_RGB = "255,120,0";

    /**
     * Gson instances are thread-safe, so one shared instance serves every caller.
     */
    private static final Gson GSON = new Gson();
    /**
     * parseAlarm uses this pattern with Locale.US, so dates parse the same under any device
     * locale.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /* ---------------- 场景 ---------------- */

    /**
     * 按场景ID取场景，没有时新建一个（睡眠场景100为SceneSleep，默认手机监测、助眠、闹钟）并加入场景列表
     */
    public static SceneBase getScene(int sceneId) {
        // Holding the list lock across both the search and the add keeps two threads from each
        // creating the same missing scene.
        synchronized (User.scenes) {
            for (SceneBase scene : User.scenes) {
                if (scene != null && scene.getSceneId() == sceneId) {
                    return scene;
                }
            }
            // Only scene 100 becomes a SceneSleep and gets the phone, keyed by the user id as
            // text, in all three roles; any other missing scene starts with no devices.
            SceneBase scene = sceneId == SCENE_SLEEP ? new SceneSleep() : new SceneBase();
            scene.setSceneId(sceneId);
            if (sceneId == SCENE_SLEEP) {
                String phoneId = String.valueOf(GlobalInfo.user.getUserId());
                scene.changeMonitorDevice(phoneId, TYPE_PHONE);
                scene.changeSleepAidDevice(phoneId, TYPE_PHONE);
                scene.changeAlarmDevice(phoneId, TYPE_PHONE);
            }
            // The new scene joins the shared list at once, so later lookups and saveSceneInfoLocal
            // see it.
            User.scenes.add(scene);
            return scene;
        }
    }

    /**
     * Goes through getScene, so asking about an unknown scene id adds that scene to User.scenes;
     * the first device with the role wins.
     */
    private static SceneDevice getSceneDevice(int sceneId, String role) {
        SceneBase scene = getScene(sceneId);
        List<SceneDevice> devices = scene.getDevices();
        if (devices != null) {
            for (SceneDevice d : devices) {
                if (d != null && role.equals(d.getDeviceRole())) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * @return 场景中监测设备的类型，没有监测设备时为20000
     */
    public static short getMonitorDeviceType(int sceneId) {
        SceneDevice d = getSceneDevice(sceneId, SceneDevice.ROLE_MONITOR);
        // Defaults differ by role: a missing monitor gives TYPE_NULL (20000), while missing
        // sleep-aid and clock roles give the phone type (-1).
        return d == null ? TYPE_NULL : d.getDeviceType();
    }

    /**
     * @return 场景中监测设备的ID，没有时为空串
     */
    public static String getMonitorDeviceId(int sceneId) {
        SceneDevice d = getSceneDevice(sceneId, SceneDevice.ROLE_MONITOR);
        // A missing entry and a null id both give an empty string, so callers never get null.
        return d == null || d.getDeviceId() == null ? "" : d.getDeviceId();
    }

    /**
     * @return 场景中助眠设备的类型，没有时为手机(-1)
     */
    public static short getSleepHelpDeviceType(int sceneId) {
        SceneDevice d = getSceneDevice(sceneId, SceneDevice.ROLE_SLEEP_AID);
        return d == null ? TYPE_PHONE : d.getDeviceType();
    }

    /**
     * @return 场景中助眠设备的ID，没有时为空串
     */
    public static String getSleepHelpDeviceId(int sceneId) {
        SceneDevice d = getSceneDevice(sceneId, SceneDevice.ROLE_SLEEP_AID);
        return d == null || d.getDeviceId() == null ? "" : d.getDeviceId();
    }

    /**
     * @return 场景中闹钟设备的类型，没有时闹钟在手机上(-1)
     */
    public static short getAlarmDeviceType(int sceneId) {
        SceneDevice d = getSceneDevice(sceneId, SceneDevice.ROLE_CLOCK);
        return d == null ? TYPE_PHONE : d.getDeviceType();
    }

    /**
     * 场景中是否有该类型的设备
     */
    public static boolean hasDevice(int sceneId, short deviceType) {
        return getScene(sceneId).hasDevice(deviceType);
    }

    /** 助眠设备是Nox类（Nox、Nox2、香薰灯） */
    public static boolean hasNox() {
        // This and the following has and is checks read only scene 100, and through getScene they
        // create it with phone defaults if it is absent.
        return DeviceType.isNox(getSleepHelpDeviceType(SCENE_SLEEP));
    }

    /** 助眠设备是Nox(Wi-Fi) */
    public static boolean hasNox1() {
        return DeviceType.isNox1(getSleepHelpDeviceType(SCENE_SLEEP));
    }

    /** 助眠设备是Nox2蓝牙版 */
    public static boolean hasNox2B() {
        return getSleepHelpDeviceType(SCENE_SLEEP) == 11;
    }

    /** 助眠设备是Nox2 Wi-Fi版 */
    public static boolean hasNox2W() {
        return DeviceType.isNox2W(getSleepHelpDeviceType(SCENE_SLEEP));
    }

    /** 助眠设备是香薰灯蓝牙版 */
    public static boolean hasNoxSab() {
        return getSleepHelpDeviceType(SCENE_SLEEP) == 24;
    }

    /** 助眠设备是香薰灯Wi-Fi版 */
    public static boolean hasNoxSaw() {
        return getSleepHelpDeviceType(SCENE_SLEEP) == 23;
    }

    /** 监测设备能测心率呼吸（RestOn、枕头、床垫、Z6） */
    public static boolean hasHeartBreathDevice() {
        return DeviceType.isHeartBreathDevice(getMonitorDeviceType(SCENE_SLEEP));
    }

    /** 监测设备是RestOn */
    public static boolean hasRestOn() {
        return DeviceType.isReston(getMonitorDeviceType(SCENE_SLEEP));
    }

    /** 监测设备是枕头 */
    public static boolean hasPillow() {
        return DeviceType.isPillow(getMonitorDeviceType(SCENE_SLEEP));
    }

    /** 监测设备是智能床垫 */
    public static boolean hasMattress() {
        return DeviceType.isMattress(getMonitorDeviceType(SCENE_SLEEP));
    }

    /** 监测设备是纽扣 */
    public static boolean hasSleepDot() {
        return DeviceType.isSleepDot(getMonitorDeviceType(SCENE_SLEEP));
    }

    public static boolean hasZ5() {
        return DeviceType.isZ5(getMonitorDeviceType(SCENE_SLEEP));
    }

    public static boolean hasZ6() {
        return DeviceType.isZ6(getMonitorDeviceType(SCENE_SLEEP));
    }

    public static boolean hasZ56() {
        return DeviceType.isZ56(getMonitorDeviceType(SCENE_SLEEP));
    }

    /** 没有监测设备 */
    public static boolean isMonitorDeviceNull() {
        // True only when the monitor role is missing or its type is exactly 20000.
        return getMonitorDeviceType(SCENE_SLEEP) == TYPE_NULL;
    }

    /** 手机监测 */
    public static boolean isMonitorDevicePhone() {
        return DeviceType.isPhone(getMonitorDeviceType(SCENE_SLEEP));
    }

    /** 是否是助眠设备 */
    public static boolean isSleepHelperDevice(short deviceType) {
        return SleepUtil.isSleepHelpDevice(deviceType);
    }

    /* ---------------- 设备 ---------------- */

    /**
     * 按类型取设备：-1为手机，20000为"无"设备
     */
    public static Device getDevice(int deviceType) {
        // Narrowing to short keeps -1 and 20000 unchanged, since both fit in a short.
        return GlobalInfo.user.getDevice((short) deviceType);
    }

    /**
     * 按ID取设备：手机的ID为用户ID，没有ID时为"无"设备
     */
    public static Device getDevice(String deviceId) {
        // An empty or null id means the none device, which is built once on first request and
        // cached on the user.
        if (TextUtils.isEmpty(deviceId)) {
            if (GlobalInfo.user.nullDevice == null) {
                initNullDevice();
            }
            return GlobalInfo.user.nullDevice;
        }
        // Bound devices are checked before the phone, so a bound device whose id equals the user
        // id would be returned instead of the phone.
        for (Device d : GlobalInfo.user.getDevices()) {
            if (deviceId.equals(d.deviceId)) {
                return d;
            }
        }
        if (deviceId.equals(String.valueOf(GlobalInfo.user.getUserId()))) {
            if (GlobalInfo.user.phoneDevice == null) {
                initPhoneDevice();
            }
            return GlobalInfo.user.phoneDevice;
        }
        // An id that matches nothing returns null, and getRoleDevice answers that by falling back
        // to lookup by type.
        return null;
    }

    /**
     * 场景的中心管理类，由场景的助眠、监测、闹钟设备组成
     */
    public static CentralManager getCenteralManager(Context context, int sceneId) {
        // Each role falls back to its default type when absent: sleep aid and clock to the phone,
        // monitor to the none device.
        return DeviceManager.getCentralManager(context, getRoleDevice(sceneId, SceneDevice.ROLE_SLEEP_AID, TYPE_PHONE),
                getRoleDevice(sceneId, SceneDevice.ROLE_MONITOR, TYPE_NULL),
                getRoleDevice(sceneId, SceneDevice.ROLE_CLOCK, TYPE_PHONE));
    }

    /**
     * 场景中某角色的设备，按ID找，找不到时按类型；场景中没有该角色时为默认类型的设备
     */
    private static Device getRoleDevice(int sceneId, String role, short defaultType) {
        SceneDevice d = getSceneDevice(sceneId, role);
        if (d == null) {
            return getDevice(defaultType);
        }
        // Lookup by id keeps the exact bound unit; lookup by type is used only when that id is not
        // found.
        Device device = getDevice(d.getDeviceId());
        return device != null ? device : getDevice(d.getDeviceType());
    }

    /**
     * 初始化手机设备
     */
    public static void initPhoneDevice() {
        // isMonitor, isHelper and isWakupor are all set, so the phone can fill all three roles,
        // and its order 1 sorts it after the none device's 0 in sort.
        Device phone = new Device();
        phone.deviceType = TYPE_PHONE;
        // The phone's id is the user id as text, the same value getScene stores and
        // getDevice(String) matches.
        phone.deviceId = String.valueOf(GlobalInfo.user.getUserId());
        phone.deviceName = SleepaceApplication.getInstance().getString(R.string.phone_name);
        phone.nickName = phone.deviceName;
        phone.iconRes = SleepUtil.getDeviceIconByType(TYPE_PHONE);
        phone.isMonitor = true;
        phone.isHelper = true;
        phone.isWakupor = true;
        phone.order = 1;
        GlobalInfo.user.phoneDevice = phone;
    }

    /**
     * 初始化"无"设备
     */
    public static void initNullDevice() {
        Device none = new Device();
        none.deviceType = TYPE_NULL;
        // This empty id is the case in which getDevice(String) returns this device.
        none.deviceId = "";
        none.deviceName = SleepaceApplication.getInstance().getString(R.string.none);
        none.nickName = none.deviceName;
        none.iconRes = SleepUtil.getDeviceIconByType(TYPE_NULL);
        none.order = 0;
        GlobalInfo.user.nullDevice = none;
    }

    /**
     * 用户所有的监测设备
     */
    public static ArrayList<Device> getAllMonitorDevices() {
        ArrayList<Device> list = new ArrayList<>();
        for (Device d : GlobalInfo.user.getDevices()) {
            if (SleepUtil.isMonitorDevice(d.deviceType)) {
                list.add(d);
            }
        }
        return list;
    }

    /**
     * 用户所有的助眠设备（不含手机）
     */
    public static ArrayList<Device> getAllSleepHelperDevices() {
        ArrayList<Device> list = new ArrayList<>();
        for (Device d : GlobalInfo.user.getDevices()) {
            if (SleepUtil.isSleepHelpDevice(d.deviceType)) {
                list.add(d);
            }
        }
        return list;
    }

    /**
     * 用户所有可设置闹钟的助眠设备类型（不含手机），不重复
     */
    public static ArrayList<Short> getAllSleepHelperDeviceType() {
        ArrayList<Short> list = new ArrayList<>();
        for (Device d : getAllSleepHelperDevices()) {
            // contains compares boxed Short values with equals, so duplicates are caught by value;
            // the first occurrence sets the order.
            if (!list.contains(d.deviceType)) {
                list.add(d.deviceType);
            }
        }
        return list;
    }

    /**
     * 按产品排序（Device.order），同类设备按绑定时间
     */
    public static ArrayList<Device> sort(ArrayList<Device> devices) {
        if (devices == null) {
            return new ArrayList<>();
        }
        // Sorts the given list in place and returns that same list; only a null argument yields a
        // new empty list.
        Collections.sort(devices, new Comparator<Device>() {
            @Override
            public int compare(Device d1, Device d2) {
                if (d1.order != d2.order) {
                    // Lower order comes first; equal orders fall through to creation date.
                    return d1.order < d2.order ? -1 : 1;
                }
                return compareCreateDate(d1, d2);
            }
        });
        return devices;
    }

    /**
     * 按绑定时间排序，没有绑定时间的（手机、"无"）在前
     */
    public static ArrayList<Device> sort2(ArrayList<Device> devices) {
        if (devices == null) {
            return new ArrayList<>();
        }
        Collections.sort(devices, new Comparator<Device>() {
            @Override
            public int compare(Device d1, Device d2) {
                return compareCreateDate(d1, d2);
            }
        });
        return devices;
    }

    private static int compareCreateDate(Device d1, Device d2) {
        if (d1.createDate == null || d2.createDate == null) {
            // Null dates sort first: null against a date gives -1, a date against null gives 1,
            // and two nulls are equal; otherwise createDate's own compareTo decides.
            return d1.createDate == null ? (d2.createDate == null ? 0 : -1) : 1;
        }
        return d1.createDate.compareTo(d2.createDate);
    }

    /* ---------------- 场景信息的解析与保存 ---------------- */

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    public static boolean parseSceneInfos(String info) {
        return parseSceneInfos(info, false);
    }

    /**
     * 解析场景信息：场景、助眠配置、插座配置
     *
     * @param isFromLocal 是本地保存的场景信息（离线登录），此时闹钟也从本地取
     */
    public static boolean parseSceneInfos(String info, boolean isFromLocal) {
        LogUtil.log(TAG + " parseSceneInfos local:" + isFromLocal + ",info:" + info);
        // Text that is empty, not JSON, lacks status 0 or lacks a data object stops here with
        // false and leaves every shared list untouched.
        JSONObject data = getData(info);
        if (data == null) {
            return false;
        }
        try {
            // Gson mapping errors arise before any shared list is replaced, so a failure here
            // keeps the old data.
            parseSceneData(data);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Local text is already in preferences, so it is not saved again; alarms come from their
        // separately stored list, because this path never parses an alarms array.
        if (isFromLocal) {
            List<SceneAlarmClock> alarms = AlarmUtils.alarmGetLocal();
            ArrayList<SceneAlarmClock> list = User.getSceneConfigAlarmArrayList();
            // Cleared and refilled under the list's lock, so readers that also lock it, like
            // getAllAlarms, never see it half-built.
            synchronized (list) {
                list.clear();
                list.addAll(alarms);
            }
        } else {
            // Only text that parsed successfully is cached, so a bad server reply cannot overwrite
            // the last good copy.
            saveSceneInfoLocal(info);
        }
        return true;
    }

    /**
     * 解析登录后取到的综合配置：场景信息和闹钟
     */
    public static boolean parseCompositeInfo(String compositeInfo) {
        JSONObject data = getData(compositeInfo);
        if (data == null) {
            return false;
        }
        try {
            parseSceneData(data);
            // Alarms are replaced only when the key is present; a present but non-array value
            // gives a null array and so clears every alarm.
            if (data.has("alarms")) {
                parseAlarms(data.optJSONArray("alarms"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The whole composite text, alarms included, becomes the offline copy that
        // parseSceneInfos(info, true) later reads.
        saveSceneInfoLocal(compositeInfo);
        return true;
    }

    /**
     * 从服务器取闹钟（场景信息中的闹钟），保存到本地
     */
    public static boolean getClockInfos() {
        // Takes the response string as a return value, so the calling thread waits until the post
        // returns.
        String res = NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null);
        LogUtil.log(TAG + " getClockInfos res:" + res);
        JSONObject data = getData(res);
        if (data == null) {
            return false;
        }
        try {
            // Only the alarms are taken from this reply; scenes and configs in it are ignored and
            // the text is not cached.
            parseAlarms(data.optJSONArray("alarms"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 本地保存场景列表（修改后）
     */
    public static void sceneInitLocal(List<SceneBase> scenes) {
        // Passing User.scenes itself skips the copy, since clearing it first would also empty the
        // source; either way the current state is then saved.
        if (scenes != User.scenes) {
            synchronized (User.scenes) {
                User.scenes.clear();
                User.scenes.addAll(scenes);
            }
        }
        // A null argument makes saveSceneInfoLocal rebuild the JSON from the shared lists instead
        // of storing given text.
        saveSceneInfoLocal(null);
    }

    /**
     * 本地保存助眠配置（修改后）
     */
    public static void sceneConfigInitLocal(List<SceneConfigBase> configs) {
        // Same self-check as sceneInitLocal, for the config list.
        if (configs != User.sleepHelperConfigs) {
            synchronized (User.sleepHelperConfigs) {
                User.sleepHelperConfigs.clear();
                User.sleepHelperConfigs.addAll(configs);
            }
        }
        saveSceneInfoLocal(null);
    }

    private static JSONObject getData(String info) {
        if (TextUtils.isEmpty(info)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(info);
            // A missing status reads as -1, so only an explicit 0 passes; a missing or non-object
            // data value also yields null.
            if (json.optInt("status", -1) != 0) {
                return null;
            }
            return json.optJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void parseSceneData(JSONObject data) {
        ArrayList<SceneBase> scenes = new ArrayList<>();
        JSONArray array = data.optJSONArray("scenes");
        // A missing array ends the loop at once through the null check in its condition;
        // non-object items are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }
            // The class is chosen from the raw sceneId before mapping, so scene 100 becomes a
            // SceneSleep, just as getScene would create it.
            Class<? extends SceneBase> cls = o.optInt("sceneId") == SCENE_SLEEP ? SceneSleep.class : SceneBase.class;
            SceneBase scene = GSON.fromJson(o.toString(), cls);
            // Restores an empty list when mapping left devices null, so later role changes have a
            // list to add to.
            if (scene.getDevices() == null) {
                scene.setDevices(new ArrayList<SceneDevice>());
            }
            scenes.add(scene);
        }
        ArrayList<SceneConfigBase> configs = new ArrayList<>();
        array = data.optJSONArray("configs");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }
            short type = (short) o.optInt("deviceType");
            // The config class follows the device type: types DeviceType.isNox accepts get
            // SceneConfigNox so their light and aroma fields map, the phone gets
            // SceneConfigMobile, and everything else gets the base class.
            Class<? extends SceneConfigBase> cls = DeviceType.isNox(type) ? SceneConfigNox.class
                    : (DeviceType.isPhone(type) ? SceneConfigMobile.class : SceneConfigBase.class);
            configs.add(GSON.fromJson(o.toString(), cls));
        }
        ArrayList<SceneConfigSocket> socketConfigs = new ArrayList<>();
        array = data.optJSONArray("socketConfigs");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                socketConfigs.add(GSON.fromJson(o.toString(), SceneConfigSocket.class));
            }
        }
        // 只替换返回中有的部分
        if (data.has("scenes")) {
            // Replacement waits until all three arrays have parsed, so a Gson error above leaves
            // every list as it was.
            synchronized (User.scenes) {
                User.scenes.clear();
                User.scenes.addAll(scenes);
            }
        }
        if (data.has("configs")) {
            synchronized (User.sleepHelperConfigs) {
                User.sleepHelperConfigs.clear();
                User.sleepHelperConfigs.addAll(configs);
            }
        }
        if (data.has("socketConfigs")) {
            synchronized (User.sceneConfigSocketList) {
                User.sceneConfigSocketList.clear();
                User.sceneConfigSocketList.addAll(socketConfigs);
            }
        }
    }

    private static void parseAlarms(JSONArray array) throws JSONException {
        ArrayList<SceneAlarmClock> alarms = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                // Every non-null object is mapped, and parseAlarm reads with opt getters and
                // defaults, so missing keys do not stop it.
                alarms.add(parseAlarm(o));
            }
        }
        ArrayList<SceneAlarmClock> list = User.getSceneConfigAlarmArrayList();
        synchronized (list) {
            list.clear();
            list.addAll(alarms);
        }
        // An empty result deletes the stored alarm preference instead of saving an empty list;
        // otherwise AlarmUtils stores the new list.
        if (alarms.isEmpty()) {
            SPUtils.removeWithUserId("sp_alarms");
        } else {
            AlarmUtils.alarmInitLocal(alarms);
        }
    }

    private static SceneAlarmClock parseAlarm(JSONObject o) {
        SceneAlarmClock alarm = new SceneAlarmClock();
        alarm.seqid = o.optLong("seqid");
        // A missing sceneId means the sleep scene and a missing flag means enabled; volume and
        // music id fall back to the SceneAlarmClock defaults.
        alarm.sceneId = o.optInt("sceneId", SCENE_SLEEP);
        alarm.deviceId = o.optString("deviceId");
        alarm.deviceType = (short) o.optInt("deviceType");
        alarm.userId = o.optLong("userId");
        alarm.flag = o.optInt("flag", SceneAlarmClock.FLAG_ENABLE);
        alarm.isOpen = o.optInt("isOpen");
        // Accepts either startHour or hour as the key and prefers startHour when both appear; a
        // missing pair gives 0.
        alarm.startHour = o.has("startHour") ? o.optInt("startHour") : o.optInt("hour");
        alarm.startMinute = o.has("startMinute") ? o.optInt("startMinute") : o.optInt("minute");
        alarm.weekday = o.optInt("weekday");
        alarm.cycle = o.optInt("cycle");
        alarm.lazy = o.optInt("lazy");
        alarm.volum = o.optInt("volum", SceneAlarmClock.DEFAULT_VOLUME);
        alarm.lightIntensity = o.optInt("lightIntensity");
        alarm.oscillatorFlag = o.optInt("oscillatorFlag");
        alarm.musicSeqid = o.optInt("musicSeqid", SceneAlarmClock.DEFAULT_MUSIC_ID);
        alarm.musicType = o.optInt("musicType");
        alarm.musicChannel = o.optInt("musicChannel");
        alarm.smartFlag = o.optInt("smartFlag");
        alarm.smartOffset = o.optInt("smartOffset");
        alarm.musicFrom = parseMusicFrom(o.optString("musicFrom"));
        // The music source config is built from the music id read above, so musicSeqid must be set
        // first.
        alarm.musicFromConfig = new Music.MusicFromConfigLocalOther(alarm.musicSeqid);
        // An aromatherapySpeed name takes priority over a numeric aromaFlag. An unknown name or
        // value becomes CLOSE, and with neither key the field keeps its default.
        if (o.has("aromatherapySpeed")) {
            try {
                alarm.aromatherapySpeed = INoxManager.AromatherapySpeed.valueOf(o.optString("aromatherapySpeed"));
            } catch (IllegalArgumentException e) {
                alarm.aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
            }
        } else if (o.has("aromaFlag")) {
            INoxManager.AromatherapySpeed speed = INoxManager.AromatherapySpeed.fromValue((byte) o.optInt("aromaFlag"));
            alarm.aromatherapySpeed = speed == null ? INoxManager.AromatherapySpeed.CLOSE : speed;
        }
        // SimpleDateFormat is not thread-safe, so each call makes its own instance.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // A bad createDate also skips updateDate, since both sit in one try; the alarm is still
        // returned.
        try {
            if (!TextUtils.isEmpty(o.optString("createDate"))) {
                alarm.setCreateDate(format.parse(o.optString("createDate")));
            }
            if (!TextUtils.isEmpty(o.optString("updateDate"))) {
                alarm.setUpdateDate(format.parse(o.optString("updateDate")));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return alarm;
    }

    private static Music.MusicFrom parseMusicFrom(String value) {
        if (!TextUtils.isEmpty(value)) {
            for (Music.MusicFrom from : Music.MusicFrom.values()) {
                // Matches either the enum name or its numeric value as text, so both spellings
                // work; unknown or empty input falls back to LOCAL.
                if (from.name().equals(value) || String.valueOf(from.value).equals(value)) {
                    return from;
                }
            }
        }
        return Music.MusicFrom.LOCAL;
    }

    /**
     * 本地保存场景信息，供离线登录时解析；info为空时按当前场景和配置生成
     */
    private static void saveSceneInfoLocal(String info) {
        if (TextUtils.isEmpty(info)) {
            JsonObject data = new JsonObject();
            synchronized (User.scenes) {
                // Each list is copied and serialized while its own lock is held, so a concurrent
                // change cannot alter it mid-iteration.
                data.add("scenes", GSON.toJsonTree(new ArrayList<>(User.scenes)));
            }
            synchronized (User.sleepHelperConfigs) {
                data.add("configs", GSON.toJsonTree(new ArrayList<>(User.sleepHelperConfigs)));
            }
            synchronized (User.sceneConfigSocketList) {
                data.add("socketConfigs", GSON.toJsonTree(new ArrayList<>(User.sceneConfigSocketList)));
            }
            // Wraps the data in the same status 0 envelope that getData expects, so the saved text
            // parses like a server reply.
            JsonObject json = new JsonObject();
            json.addProperty("status", 0);
            json.add("data", data);
            // Rebuilt text has no alarms key, so on offline start the alarms come from their own
            // stored list.
            info = json.toString();
        }
        // commit writes synchronously, and the key includes the user id, so each account keeps its
        // own copy.
        SleepaceApplication.getInstance().mSp.edit().putString("scene_" + GlobalInfo.user.getUserId(), info).commit();
    }

    /* ---------------- 助眠配置 ---------------- */

    /** 取配置的字段（配置类只有设置方法） */
    private static int configInt(SceneConfigBase config, String name) {
        // Serializes the whole config to read one field by its JSON name, so the name must match
        // the Java field exactly; a missing or null field reads as 0.
        JsonElement e = GSON.toJsonTree(config).getAsJsonObject().get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    /**
     * 场景中某助眠设备的配置，没有时按默认值新建并加入配置列表
     */
    public static SceneConfigBase getSceneSleepHelperConfig(int sceneId, short deviceType) {
        synchronized (User.sleepHelperConfigs) {
            for (SceneConfigBase config : User.sleepHelperConfigs) {
                // Matches only on device type and scene, so the first config with that pair is
                // shared by every device of that type.
                if (configInt(config, "deviceType") == deviceType && configInt(config, "sceneId") == sceneId) {
                    return config;
                }
            }
            SceneConfigBase config;
            // A stored phone config on the user is reused as it is, without stamping scene or
            // device, and is added to the shared list.
            if (DeviceType.isPhone(deviceType) && GlobalInfo.user.sceneConfigMobile != null) {
                config = GlobalInfo.user.sceneConfigMobile;
            } else {
                if (DeviceType.isNox(deviceType)) {
                    // New light-capable configs get the default intensity 30 and the default
                    // colour, so getNoxLight has values to convert.
                    SceneConfigNox nox = new SceneConfigNox();
                    nox.setLightIntensity(DEFAULT_LIGHT_INTENSITY);
                    nox.setLightRGB(DEFAULT_LIGHT_RGB);
                    config = nox;
                } else if (DeviceType.isPhone(deviceType)) {
                    config = new SceneConfigMobile();
                } else {
                    config = new SceneConfigBase();
                }
                Device device = getDevice(deviceType);
                config.setUserId(GlobalInfo.user.getUserId());
                // Without a bound device of that type, the user id serves as the device id, the
                // same id the phone uses.
                config.setDeivceId(device == null ? String.valueOf(GlobalInfo.user.getUserId()) : device.deviceId);
                config.setDeviceType(deviceType);
                config.setSceneId(sceneId);
                config.setSceneSubId(0);
                config.setSleepAidingflag(1);
                config.setMusicFlag(1);
                config.setSmartStopFlag(0);
                config.setAidingTime(DEFAULT_AIDING_TIME);
            }
            // Added under the same lock as the search, so repeated calls return this same object
            // instead of making another.
            User.sleepHelperConfigs.add(config);
            return config;
        }
    }

    /**
     * 保存Nox的助眠配置到服务器
     */
    public static boolean configNox(SceneConfigNox config) {
        return postSleepHelperConfig(config);
    }

    /**
     * 保存香薰灯的助眠配置到服务器
     */
    public static boolean configNoxSa(SceneConfigNox config) {
        return postSleepHelperConfig(config);
    }

    private static boolean postSleepHelperConfig(SceneConfigBase config) {
        if (config == null) {
            return false;
        }
        HashMap<String, Object> params = new HashMap<>();
        // Sends the config as a JSON string under the config key; success means only that the
        // reply had status 0 and a data object.
        params.put("config", toJson(config));
        String res = NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, params);
        LogUtil.log(TAG + " postSleepHelperConfig res:" + res);
        return getData(res) != null;
    }

    /**
     * 当前睡眠场景的助眠配置
     */
    public static SleepSceneConfig getSleepSceneConfig() {
        return getSleepSceneConfig(getSleepHelpDeviceType(SCENE_SLEEP), getMonitorDeviceType(SCENE_SLEEP));
    }

    /**
     * 某助眠设备在当前睡眠场景中的助眠配置
     */
    public static SleepSceneConfig getSleepSceneConfig(short sleepHelperDeviceType) {
        return getSleepSceneConfig(sleepHelperDeviceType, getMonitorDeviceType(SCENE_SLEEP));
    }

    /**
     * 助眠设备与监测设备组合时的助眠配置：助眠时长、智能停止（需有监测设备）、灯光、香薰和当前助眠音乐
     */
    public static SleepSceneConfig getSleepSceneConfig(short sleepHelperDeviceType, short monitorDeviceType) {
        // Creates a default config for this device type if none exists, so there are always values
        // to read.
        SceneConfigBase base = getSceneSleepHelperConfig(SCENE_SLEEP, sleepHelperDeviceType);
        SleepSceneConfig config = new SleepSceneConfig();
        config.sceneId = SCENE_SLEEP;
        config.enable = 1;
        config.seqId = configInt(base, "seqid");
        int aidingTime = configInt(base, "aidingTime");
        // A stored duration of 0 or less falls back to 45 minutes; the byte cast keeps durations
        // up to 127 unchanged.
        config.sleepAidCountTime = (byte) (aidingTime <= 0 ? DEFAULT_AIDING_TIME : aidingTime);
        boolean hasMonitor = monitorDeviceType != TYPE_NULL;
        // Smart stop needs a monitor: when the monitor type is 20000 the flag is 0 whatever the
        // stored setting.
        config.sleepAidSmartFlag = (byte) (hasMonitor && configInt(base, "smartStopFlag") == 1 ? 1 : 0);
        if (base instanceof SceneConfigNox) {
            NoxLight light = ((SceneConfigNox) base).getNoxLight();
            // lightFlag is forced to 1 here regardless of the stored values.
            light.lightFlag = 1;
            config.light = light;
            // Aroma applies only to types DeviceType.isNoxSa accepts; a flag other than 1 or an
            // unknown speed value gives CLOSE.
            if (DeviceType.isNoxSa(sleepHelperDeviceType)) {
                INoxManager.AromatherapySpeed speed = null;
                if (configInt(base, "aromaFlag") == 1) {
                    speed = INoxManager.AromatherapySpeed.fromValue((byte) configInt(base, "aromaSpeed"));
                }
                config.aromatherapySpeed = speed == null ? INoxManager.AromatherapySpeed.CLOSE : speed;
            }
        }
        // The music comes from the central manager's current album, not from the stored
        // musicSeqid.
        config.music = CentralManager.getInstance(SleepaceApplication.getInstance()).getCurSleepAidAlbumMusic();
        return config;
    }

    /**
     * 灯光颜色在色轮上的角度（SleepUtil.setColor 的逆运算）
     *
     * @param lightType 0白光，1彩光，3助眠光
     */
    public static float getAngle(NoxLight light, int lightType) {
        if (light == null) {
            return 0;
        }
        // & 0xFF turns the signed bytes into 0 to 255, so a colour byte of 200 is not read as -56.
        int r = light.r & 0xFF;
        int g = light.g & 0xFF;
        int b = light.b & 0xFF;
        int w = light.w & 0xFF;
        switch (lightType) {
            case 0:
                if (w == 255 && r == 0x9B) {
                    return 0;
                }
                // White maps w onto the half-circle from 180 upward: w 128 gives 180 + 128 * 180 /
                // 256 = 270 degrees.
                return 180f + w * 180f / 256f;
            case 3:
                // Type 3 uses green alone, capped at 120: g 60 gives (120 - 60) * 180 / 120 = 90,
                // and g of 120 or more gives 0.
                return (120 - Math.min(g, 120)) * 180f / 120f;
            default:
                // Every type other than 0 and 3 uses the standard RGB-to-hue formula, with grey
                // (max equal to min) mapped to 0.
                int max = Math.max(r, Math.max(g, b));
                int min = Math.min(r, Math.min(g, b));
                if (max == min) {
                    return 0;
                }
                float d = max - min;
                float hue;
                if (max == r) {
                    hue = 60f * ((g - b) / d);
                } else if (max == g) {
                    hue = 60f * ((b - r) / d) + 120f;
                } else {
                    hue = 60f * ((r - g) / d) + 240f;
                }
                // Negative hues wrap around: r 255, g 0, b 128 gives 60 * (0 - 128) / 255 ≈ -30.1,
                // returned as about 329.9.
                return hue < 0 ? hue + 360f : hue;
        }
    }

    /**
     * 检查助眠的Nox能否操作：蓝牙Nox需打开蓝牙，Wi-Fi Nox需联网且在线；否则提示并返回false
     *
     * @param music      要操作的音乐，由手机播放时不需要设备
     * @param onlyDevice 灯光、香薰等只能在设备上操作
     */
    public static boolean checkNoxStatus(Context context, Music music, boolean onlyDevice) {
        short type = getSleepHelpDeviceType(SCENE_SLEEP);
        if (!DeviceType.isNox(type)) {
            return true;
        }
        // Phone playback skips the device checks unless the action can only run on the device.
        if (!onlyDevice && music != null && music.playWay == Music.PlayWay.PHONE) {
            return true;
        }
        // Bluetooth types only need the adapter on; the system enable prompt is shown only when
        // context is an Activity, but false is returned either way.
        if (DeviceType.isBleDevice(type)) {
            if (!BluetoothUtil.isBluetoothEnabled()) {
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2457);
                }
                return false;
            }
            return true;
        }
        // Wi-Fi types need a network first, and the kind DeviceType.isNox1 accepts must also be
        // reported online.
        if (!NetUtils.isNetworkConnected(context)) {
            DialogUtil.showTips(context, R.string.net_failed_try_layter);
            return false;
        }
        if (DeviceType.isNox1(type) && !GlobalInfo.isDeviceOnLine()) {
            DialogUtil.showConnectFailDialg(type, context);
            return false;
        }
        return true;
    }

    /* ---------------- 场景状态 ---------------- */

    /**
     * 用户启动或停止场景后：场景运行时手机闹钟有效
     */
    public static void updateSceneStatus() {
        boolean started = GlobalInfo.getSceneStatus();
        // The phone alarm's validity and GlobalInfo.mStart both follow the stored scene status.
        GlobalInfo.setPhoneAlarmValid(started);
        GlobalInfo.mStart = started;
    }

    /**
     * 纽扣按监测时段自动监测：按当前时间是否在监测时段内设置场景状态
     *
     * @return 场景是否由此刚开始
     */
    public static boolean initSleepDotSceneStatus() {
        if (!hasSleepDot()) {
            return false;
        }
        boolean inRange = isInMoniteRange(null);
        // True only on entering the range while the scene was stopped; the status is set to the
        // range result either way, so leaving the range stops the scene.
        boolean started = inRange && !GlobalInfo.getSceneStatus();
        GlobalInfo.setSceneStatus(inRange);
        return started;
    }

    /**
     * 纽扣、Z5当前是否在监测时段内
     *
     * @param device 为空时取场景的监测设备
     */
    public static boolean isInMoniteRange(Device device) {
        short type = device == null ? getMonitorDeviceType(SCENE_SLEEP) : device.deviceType;
        // Only these two monitor types have a time range; any other type is never in range.
        if (!DeviceType.isSleepDot(type) && !DeviceType.isZ5(type)) {
            return false;
        }
        AutoStartClock config = AutoStartHelper.getMonitorConfigFromLocal(type);
        // Needs a stored config with flag 1; the time check itself is left to
        // AutoStartClock.isNowInMonitor.
        return config != null && config.flag == 1 && config.isNowInMonitor();
    }

    /**
     * 纽扣的监测时段，如 22:00-07:00
     */
    public static String getSleepdotRange(short deviceType) {
        AutoStartClock config = AutoStartHelper.getMonitorConfigFromLocal(deviceType);
        if (config == null) {
            // No stored config gives an empty string rather than a placeholder range.
            return "";
        }
        return TimeUtill.formatMinute(config.startHour, config.startMinute) + "-"
                + TimeUtill.formatMinute(config.endHour, config.endMinute);
    }

    /* ---------------- 专辑 ---------------- */

    /**
     * 首页默认的专辑：上次保存的默认专辑，其次服务器标记的默认专辑，再次第一个
     */
    public static SceneItem getDefaultSceneItem() {
        ArrayList<SceneItem> items = HomeFragment.sceneItems;
        if (items.isEmpty()) {
            return null;
        }
        // The saved default is kept per sleep-aid type, so switching devices can change the
        // default album; -1 means none saved.
        long albumId = SPUtils.getWithUserId("default_album_id_" + getSleepHelpDeviceType(SCENE_SLEEP), -1L);
        SceneItem first = null;
        SceneItem defaultItem = null;
        for (SceneItem item : items) {
            // Null items and album id 0 are skipped, so they can never become the first or the
            // default item.
            if (item == null || item.albumId == 0) {
                continue;
            }
            if (item.albumId == albumId) {
                // A saved match returns at once, even ahead of an earlier server default.
                return item;
            }
            if (first == null) {
                first = item;
            }
            if (defaultItem == null && item.defaultAlbumStatus == 1) {
                defaultItem = item;
            }
        }
        // An empty list gives null, and so does a list made only of skipped items.
        return defaultItem != null ? defaultItem : first;
    }

    /**
     * 是否是服务器上的（Sleepace）专辑
     */
    public static boolean isSleepaceAlbum(long albumId) {
        // Non-positive ids return false before any cache is searched.
        if (albumId <= 0) {
            return false;
        }
        // Checks three caches in turn: the home album items, the parsed scene music, then
        // HomeFragment2's album list, whose ids are strings and are compared as text.
        for (SceneItem item : HomeFragment.sceneItems) {
            if (item != null && item.albumId == albumId) {
                return true;
            }
        }
        for (AllSceneMusicData data : JsonParser.allSceneMusicData) {
            if (data != null && data.albumId == albumId) {
                return true;
            }
        }
        for (MusicAlbumBean.DataBean.RecordListBean bean : HomeFragment2.mRecordListBeanList) {
            if (bean != null && String.valueOf(albumId).equals(bean.getAlbumId())) {
                return true;
            }
        }
        return false;
    }

    /* ---------------- 闹钟 ---------------- */

    /**
     * 所有闹钟（拷贝），按时间排序
     */
    public static ArrayList<SceneAlarmClock> getAllAlarms() {
        ArrayList<SceneAlarmClock> list;
        ArrayList<SceneAlarmClock> alarms = User.getSceneConfigAlarmArrayList();
        synchronized (alarms) {
            // Copies under the lock and sorts the copy, so callers can iterate the result without
            // holding the shared lock.
            list = new ArrayList<>(alarms);
        }
        Collections.sort(list, new Comparator<SceneAlarmClock>() {
            @Override
            public int compare(SceneAlarmClock a1, SceneAlarmClock a2) {
                // Orders by minutes past midnight: 07:30 is 450 and 22:00 is 1320, so 07:30 comes
                // first; date and weekday are ignored.
                return (a1.startHour * 60 + a1.startMinute) - (a2.startHour * 60 + a2.startMinute);
            }
        });
        return list;
    }

    /**
     * 场景中某设备的闹钟（拷贝）
     */
    public static ArrayList<SceneAlarmClock> getAlarmClocks(int sceneId, short deviceType) {
        ArrayList<SceneAlarmClock> list = new ArrayList<>();
        for (SceneAlarmClock alarm : getAllAlarms()) {
            // sceneId 0 counts as every scene, so such an alarm is returned for any scene id
            // asked.
            if (alarm.deviceType == deviceType && (alarm.sceneId == 0 || alarm.sceneId == sceneId)) {
                list.add(alarm);
            }
        }
        return list;
    }

    /**
     * 场景中某设备的第一个闹钟，没有时为null
     */
    public static SceneAlarmClock getAlarmClock(int sceneId, int deviceType) {
        ArrayList<SceneAlarmClock> list = getAlarmClocks(sceneId, (short) deviceType);
        // The first alarm in time-of-day order, since the list comes from getAllAlarms.
        return list.isEmpty() ? null : list.get(0);
    }

    public static SceneAlarmClock getAlarmClockById(long seqid) {
        for (SceneAlarmClock alarm : getAllAlarms()) {
            if (alarm.seqid == seqid) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * 某设备已有的闹钟数
     */
    public static int getAlarmCountByType(short deviceType) {
        int count = 0;
        for (SceneAlarmClock alarm : getAllAlarms()) {
            // Counts across all scenes, unlike getAlarmClocks.
            if (alarm.deviceType == deviceType) {
                count++;
            }
        }
        return count;
    }

    /**
     * 首页显示的闹钟：助眠设备或场景闹钟设备上打开的闹钟，最近响的在前
     */
    public static ArrayList<SceneAlarmClock> getShowAlarm(int sceneId, short sleepHelperDeviceType) {
        short alarmDeviceType = getAlarmDeviceType(sceneId);
        ArrayList<SceneAlarmClock> list = new ArrayList<>();
        for (SceneAlarmClock alarm : getAllAlarms()) {
            // Keeps open alarms on either the given sleep-aid type or the scene's alarm type; an
            // alarm matching both is still added once.
            if (alarm.isOpen == 1 && (alarm.deviceType == sleepHelperDeviceType || alarm.deviceType == alarmDeviceType)
                    && (alarm.sceneId == 0 || alarm.sceneId == sceneId)) {
                list.add(alarm);
            }
        }
        // One shared now for all comparisons keeps the order consistent during the sort, even if a
        // minute passes.
        final Calendar now = Calendar.getInstance();
        Collections.sort(list, new Comparator<SceneAlarmClock>() {
            @Override
            public int compare(SceneAlarmClock a1, SceneAlarmClock a2) {
                long t1 = minutesToNextRing(a1, now);
                long t2 = minutesToNextRing(a2, now);
                // Compares explicitly because values can be Long.MAX_VALUE, where subtraction
                // would overflow.
                return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
            }
        });
        return list;
    }

    /**
     * 到闹钟下次响的分钟数；重复标记低位起为周一到周日，0为一次性闹钟
     */
    private static long minutesToNextRing(SceneAlarmClock alarm, Calendar now) {
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int alarmMinutes = alarm.startHour * 60 + alarm.startMinute;
        // Calendar numbers Sunday 1 and Monday 2, so adding 5 mod 7 maps Monday to 0 and Sunday to
        // 6.
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 周一为0
        // Checks today through the same weekday next week, eight days in all, so a weekly alarm
        // whose time has passed today is still found 7 days out.
        for (int d = 0; d <= 7; d++) {
            int minutes = d * 1440 + alarmMinutes - nowMinutes;
            // A time equal to now counts as passed, so an alarm at the current minute looks a day
            // or more ahead.
            if (minutes <= 0) {
                continue;
            }
            int day = (today + d) % 7;
            // A one-time alarm takes the first future slot: at 23:00 an alarm for 07:00 gives 1440
            // + 420 - 1380 = 480 minutes.
            if (alarm.weekday == 0 || (alarm.weekday & (1 << day)) != 0) {
                return minutes;
            }
        }
        // Reached only when the mask sets no bit from 0 to 6, so such alarms sort last.
        return Long.MAX_VALUE;
    }
}
