/*
 * Holds one user's profile (the logged-in user or a friend) and, for the logged-in user, the bound
 * devices plus the phone and "none" pseudo-devices. The scene, sleep-aid, socket and alarm lists
 * are static, so they are shared by every User instance, and clear() empties them along with the
 * instance fields. Device methods synchronize on the User object, while deleteAlarm locks the
 * alarm list itself. Device fields are transient, so they stay out of Java and Gson serialized
 * forms of the profile.
 */
package com.renledex.xiangshui.common.bean;

import android.text.TextUtils;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigMobile;
import com.renledex.xiangshui.scenes.bean.SceneConfigSocket;
import com.renledex.xiangshui.scenes.bean.SceneDevice;
import com.renledex.xiangshui.utils.SleepUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 用户信息（当前登录用户或好友），及当前登录用户的设备
 */
public class User extends BaseBean {

    /** 男 */
    public static final int GENDER_MAN = 1;

    /** 用户的场景 */
    public static final ArrayList<SceneBase> scenes = new ArrayList<>();
    /** 场景中助眠设备的配置 */
    public static final ArrayList<SceneConfigBase> sleepHelperConfigs = new ArrayList<>();
    /** 入睡、起夜场景中智能插座的配置 */
    public static final ArrayList<SceneConfigSocket> sceneConfigSocketList = new ArrayList<>();
    /** 场景中的闹钟 */
    private static final ArrayList<SceneAlarmClock> sceneConfigAlarmArrayList = new ArrayList<>();

    /**
     * Reset to 0 by clear().
     */
    private int userId;
    public String password;
    public String email;
    public int emailStatus;// 邮箱是否已验证
    public String nickname;
    public String remarkName;// 好友备注名
    public int gender;// 1男 2女 0未设置
    public int height;
    public int weight;
    public int heightType;// 身高单位
    public int weightType;// 体重单位
    public String birthday;
    public String mobile;
    public int mobileStatus;// 手机是否已验证
    public String avatar;// 头像地址
    /** 绑定的第三方账号 */
    public ArrayList<ThirdPlatform> platforms = new ArrayList<>();

    /** 绑定的设备 */
    private transient ArrayList<Device> devices = new ArrayList<>();
    /** 手机作为设备 */
    public transient Device phoneDevice;
    /** "无"设备（不选设备时） */
    public transient Device nullDevice;
    /** 手机在睡眠场景中作为助眠设备 */
    public transient SceneDevice phoneSleepHelpSceneDevice;
    /** 手机在睡眠场景中作为闹钟设备 */
    public transient SceneDevice phoneAlarmSceneDevice;
    /** 手机的助眠配置 */
    public transient SceneConfigMobile sceneConfigMobile;

    /**
     * 第三方账号
     */
    public static class ThirdPlatform extends BaseBean {
        public String account;
        public String createTime;
        public String nickname;
        public String otherInfo;
        public int platform;
        public String uid;
        public int userId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getEmailStatus() {
        return emailStatus;
    }

    public void setEmailStatus(int emailStatus) {
        this.emailStatus = emailStatus;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getHeightType() {
        return heightType;
    }

    public void setHeightType(int heightType) {
        this.heightType = heightType;
    }

    public int getWeightType() {
        return weightType;
    }

    public void setWeightType(int weightType) {
        this.weightType = weightType;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getMobileStatus() {
        return mobileStatus;
    }

    public void setMobileStatus(int mobileStatus) {
        this.mobileStatus = mobileStatus;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * 显示的名字：备注名，其次昵称，再次账号
     */
    public String getDisplayName() {
        // TextUtils.isEmpty treats null and "" the same. For example, remarkName "" with nickname
        // "Tom" gives "Tom". The result is never null, because a missing email becomes "".
        if (!TextUtils.isEmpty(remarkName)) {
            return remarkName;
        }
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        if (!TextUtils.isEmpty(mobile)) {
            return mobile;
        }
        return email == null ? "" : email;
    }

    /**
     * 没有头像时按性别显示的默认头像
     */
    public int getDefaultAvatarResId() {
        // Every gender other than 1, including 0 (not set), gets the women's default avatar.
        return gender == GENDER_MAN ? R.drawable.pidefaulthead_men : R.drawable.pidefaulthead_women;
    }

    public static int getSexResId(int gender) {
        // Same rule as the avatar: any value other than 1 gives the female label.
        return gender == GENDER_MAN ? R.string.male : R.string.female;
    }

    /**
     * 用户信息的json串，与登录接口返回的user字段相同，JsonParser.parseUserInfo可解析
     */
    public String getJsonString() {
        // org.json drops a key whose value is null, so unset strings such as nickname are missing
        // from the output rather than written as null. password, the unit types and the platforms
        // are not written.
        JSONObject o = new JSONObject();
        try {
            o.put("userId", userId);
            o.put("email", email);
            o.put("emailStatus", emailStatus);
            o.put("nickname", nickname);
            o.put("remarkName", remarkName);
            o.put("gender", gender);
            o.put("height", height);
            o.put("weight", weight);
            o.put("birthday", birthday);
            o.put("mobile", mobile);
            o.put("mobileStatus", mobileStatus);
            o.put("avatar", avatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * 退出登录时清除用户数据
     */
    public void clear() {
        userId = 0;
        password = null;
        email = null;
        emailStatus = 0;
        nickname = null;
        remarkName = null;
        gender = 0;
        height = 0;
        weight = 0;
        heightType = 0;
        weightType = 0;
        birthday = null;
        mobile = null;
        mobileStatus = 0;
        avatar = null;
        // The platform list is emptied in place rather than replaced.
        platforms.clear();
        // Goes through the synchronized method, so it waits for any device operation running on
        // another thread.
        clearDevice();
        phoneDevice = null;
        nullDevice = null;
        phoneSleepHelpSceneDevice = null;
        phoneAlarmSceneDevice = null;
        sceneConfigMobile = null;
        // These lists are static, so clearing them affects every User instance.
        scenes.clear();
        sleepHelperConfigs.clear();
        sceneConfigSocketList.clear();
        sceneConfigAlarmArrayList.clear();
    }

    /**
     * Returns the live shared list, not a copy; code that iterates it while deleteAlarm may run
     * should lock on the list as deleteAlarm does.
     */
    public static ArrayList<SceneAlarmClock> getSceneConfigAlarmArrayList() {
        return sceneConfigAlarmArrayList;
    }

    /**
     * 删除某类设备的闹钟
     */
    public void deleteAlarm(short deviceType) {
        synchronized (sceneConfigAlarmArrayList) {
            // Removing through the iterator avoids a ConcurrentModificationException and deletes
            // every alarm of that type, not just the first.
            Iterator<SceneAlarmClock> it = sceneConfigAlarmArrayList.iterator();
            while (it.hasNext()) {
                if (it.next().deviceType == deviceType) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Any entry with the same type and id is dropped before adding, so duplicates never build up
     * and the new object goes to the end: [A(2,x), B] plus A'(2,x) becomes [B, A'].
     */
    public synchronized void addDevice(Device device) {
        if (device == null) {
            return;
        }
        Iterator<Device> it = devices.iterator();
        while (it.hasNext()) {
            Device d = it.next();
            // TextUtils.equals counts two null ids as equal.
            if (d.deviceType == device.deviceType && TextUtils.equals(d.deviceId, device.deviceId)) {
                it.remove();
            }
        }
        devices.add(device);
    }

    public synchronized void deleteDevice(Device device) {
        if (device == null) {
            return;
        }
        Iterator<Device> it = devices.iterator();
        while (it.hasNext()) {
            Device d = it.next();
            // Matches the same object or any entry with the same type and id, so a separate copy
            // of a device also removes the stored one.
            if (d == device || (d.deviceType == device.deviceType && TextUtils.equals(d.deviceId, device.deviceId))) {
                it.remove();
            }
        }
    }

    public synchronized void clearDevice() {
        devices.clear();
    }

    /**
     * @return 设备列表本身（排序后列表与点击位置一致）
     */
    public synchronized ArrayList<Device> getDevices() {
        // Returns the live list. Sorting it changes which device getDevice finds first, and the
        // lock only covers the return, not the caller's later iteration.
        return devices;
    }

    /**
     * @return 某类型的所有设备
     */
    public synchronized ArrayList<Device> getDevices(short deviceType) {
        // A new list on each call, holding the same Device objects as the main list.
        ArrayList<Device> list = new ArrayList<>();
        for (Device d : devices) {
            if (d.deviceType == deviceType) {
                list.add(d);
            }
        }
        return list;
    }

    public synchronized int getDeviceCount() {
        return devices.size();
    }

    /**
     * 按类型取设备：-1为手机，20000为"无"设备
     *
     * @return 没有该类型设备时返回null
     */
    public synchronized Device getDevice(short deviceType) {
        // -1 and 20000 return the phone and none fields, which can themselves be null; any other
        // type returns the first match in list order.
        if (deviceType == -1) {
            return phoneDevice;
        }
        if (deviceType == 20000) {
            return nullDevice;
        }
        for (Device d : devices) {
            if (d.deviceType == deviceType) {
                return d;
            }
        }
        return null;
    }

    public synchronized boolean hasDevice(short deviceType) {
        for (Device d : devices) {
            if (d.deviceType == deviceType) {
                return true;
            }
        }
        return false;
    }

    /** 是否有监测设备 */
    public synchronized boolean hasMonitorDevice() {
        for (Device d : devices) {
            if (SleepUtil.isMonitorDevice(d.deviceType)) {
                return true;
            }
        }
        return false;
    }

    /** 是否有助眠设备 */
    public synchronized boolean hasSleepHelperDevice() {
        for (Device d : devices) {
            if (SleepUtil.isSleepHelpDevice(d.deviceType)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasSleepDot() {
        for (Device d : devices) {
            if (DeviceType.isSleepDot(d.deviceType)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasNox() {
        for (Device d : devices) {
            if (DeviceType.isNox(d.deviceType)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNox1() {
        // These helpers test fixed type codes through hasDevice; they return true if any device
        // has that code.
        return hasDevice((short) 2);
    }

    public boolean hasNox2() {
        return hasDevice((short) 11);
    }

    public boolean hasNox2W() {
        return hasDevice((short) 12);
    }

    public boolean hasNOXSAW() {
        return hasDevice((short) 23);
    }

    public boolean hasNOXSAB() {
        return hasDevice((short) 24);
    }

    public Nox getNox1() {
        // A null from getDevice passes through the cast; a stored object of another class with
        // this code would throw ClassCastException.
        return (Nox) getDevice((short) 2);
    }

    public Nox getNox2W() {
        return (Nox) getDevice((short) 12);
    }

    public Nox getNoxSaW() {
        return (Nox) getDevice((short) 23);
    }

    /**
     * @return 蓝牙监测设备
     */
    public synchronized Device getBleDevice() {
        for (Device d : devices) {
            // Returns the first device in list order that passes both the BLE check and the
            // monitor check.
            if (DeviceType.isBleDevice(d.deviceType) && SleepUtil.isMonitorDevice(d.deviceType)) {
                return d;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "User{userId=" + userId + ", email=" + email + ", nickname=" + nickname + ", gender=" + gender
                + ", mobile=" + mobile + ", devices=" + devices + "}";
    }
}
