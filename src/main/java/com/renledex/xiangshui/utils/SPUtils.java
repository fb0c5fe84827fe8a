/*
 * Stores and reads app settings in one private SharedPreferences file. The typed getter or putter
 * is chosen from the runtime type of the default value or of the value being saved. The public
 * pairs differ only in the key they build: a plain key, a key prefixed with the current user's id,
 * or one prefixed with the user id and device type. This keeps the same name separate per user and
 * per device type. Writes commit synchronously on the calling thread. On top of this, the class
 * keeps lists of minute timestamps per key and reads a cached friends list stored as JSON.
 */
package com.renledex.xiangshui.utils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.User;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.utils.configs.SleepConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用配置的保存与读取（SharedPreferences 文件 SleepConfig.CONFIG_FILENAME）。
 * <p>
 * 值的类型由默认值（读）或值本身（存）决定：String、Integer（存 Short、Byte 时按 int）、Long、Boolean、Float。
 * WithUserId 的键按当前登录用户区分，WithUserIdAndDeviceType 的键再按设备类型区分。
 */
public class SPUtils {

    private static SharedPreferences sp() {
        return SleepaceApplication.getInstance().getSharedPreferences(SleepConfig.CONFIG_FILENAME, Context.MODE_PRIVATE);
    }

    private static String userKey(String key) {
        // GlobalInfo.user must be non-null here. For example, user 123 and key theme give
        // "123_theme".
        return GlobalInfo.user.getUserId() + "_" + key;
    }

    private static String userDeviceKey(int deviceType, String key) {
        // For example, user 123, device type 2 and key mode give "123_2_mode".
        return GlobalInfo.user.getUserId() + "_" + deviceType + "_" + key;
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(String key, T defValue) {
        SharedPreferences sp = sp();
        Object v;
        // A null default is read through getString. The default must match the stored type, or the
        // platform getter throws ClassCastException.
        if (defValue == null || defValue instanceof String) {
            v = sp.getString(key, (String) defValue);
        } else if (defValue instanceof Integer) {
            v = sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            v = sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Boolean) {
            v = sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            v = sp.getFloat(key, (Float) defValue);
        } else {
            // Any other default type, such as Double, is rejected.
            throw new IllegalArgumentException("unsupported type for key " + key + ": " + defValue);
        }
        return (T) v;
    }

    private static void write(String key, Object value) {
        SharedPreferences.Editor editor = sp().edit();
        if (value == null) {
            // Saving null removes the key, so the next read returns the caller's default.
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Short and Byte are widened to int, so they must be read back with an Integer
            // default.
            editor.putInt(key, ((Number) value).intValue());
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            throw new IllegalArgumentException("unsupported type for key " + key + ": " + value.getClass());
        }
        // commit writes synchronously and blocks until the file is saved.
        editor.commit();
    }

    public static <T> T get(String key, T defValue) {
        return read(key, defValue);
    }

    public static void save(String key, Object value) {
        write(key, value);
    }

    public static <T> T getWithUserId(String key, T defValue) {
        return read(userKey(key), defValue);
    }

    public static void saveWithUserId(String key, Object value) {
        write(userKey(key), value);
    }

    public static void removeWithUserId(String key) {
        sp().edit().remove(userKey(key)).commit();
    }

    public static <T> T getWithUserIdAndDeviceType(int deviceType, String key, T defValue) {
        return read(userDeviceKey(deviceType, key), defValue);
    }

    public static void saveWithUserIdAndDeviceType(int deviceType, String key, Object value) {
        write(userDeviceKey(deviceType, key), value);
    }

    public static void removeWithUserIdAndDeviceType(int deviceType, String key) {
        sp().edit().remove(userDeviceKey(deviceType, key)).commit();
    }

    /**
     * 删除香薰灯（NoxSA）本地保存的设备设置：中心键配置和香薰定时
     */
    public static void removeSAWBDeviceInfos(int deviceType) {
        // The device type is appended to the name and the user prefix is added, for example
        // "123_key_center_key_value2". These match values saved through saveWithUserId with that
        // combined name, not through the device-type methods.
        sp().edit()
                .remove(userKey("key_center_key_value" + deviceType))
                .remove(userKey("key_center_key_seqid_last" + deviceType))
                .remove(userKey("key_aroma_timing_open_list" + deviceType))
                .commit();
    }

    /**
     * 记下当前时刻（自 1970 年起的分钟数），如闹钟响铃、手动开始睡眠的时刻，同步设备数据时标记到数据上
     */
    public static void saveFlagTimestap(String key) {
        String old = getWithUserId(key, "");
        // Minutes since the epoch fit in an int. The new value is appended after any earlier ones
        // with _, so "25000000" becomes "25000000_25000010".
        int minute = (int) (System.currentTimeMillis() / 60000);
        saveWithUserId(key, TextUtils.isEmpty(old) ? String.valueOf(minute) : old + "_" + minute);
    }

    /** 记下的时刻（分钟数）列表 */
    public static List<Integer> getFlagTimestaps(String key) {
        List<Integer> list = new ArrayList<>();
        String saved = getWithUserId(key, "");
        if (!TextUtils.isEmpty(saved)) {
            for (String s : saved.split("_")) {
                if (!TextUtils.isEmpty(s)) {
                    // Empty pieces from doubled or trailing underscores are skipped. A non-numeric
                    // piece throws NumberFormatException.
                    list.add(Integer.parseInt(s));
                }
            }
        }
        return list;
    }

    public static void clearFlagTimestaps(String key) {
        // Removes the whole list for the current user.
        removeWithUserId(key);
    }

    /** 本地缓存的好友列表（键 friends，User 的 JSON 数组），没有时为 null */
    public static List<User> getFriends() {
        String json = getWithUserId("friends", "");
        if (TextUtils.isEmpty(json)) {
            // Returning null rather than an empty list tells callers that no cache exists.
            return null;
        }
        // The anonymous TypeToken subclass keeps the List<User> element type, which Gson needs to
        // build User objects.
        return new Gson().fromJson(json, new TypeToken<List<User>>() {}.getType());
    }
}
