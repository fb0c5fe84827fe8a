/*
 * Holds app-wide state in static fields: feature switches, runtime flags for music, scenes,
 * devices and login, the logged-in user, the sleep-aid config, the saved alarm list and per-device
 * version records. Because every member is static, all screens read and write the same values.
 * setCurrentUser copies a new account into the single shared User object rather than replacing it,
 * then makes sure the phone-side scene objects exist and carry the new user id. clearCache clears
 * the user, cookies, cached scenes and friend lists. getMusic looks up one music entry in JSON
 * cached in preferences for each device type and display language.
 */
package com.renledex.xiangshui.utils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.SleepHelperConfig;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.mine.activitys.FriendCenterActivity;
import com.renledex.xiangshui.mine.activitys.FriendRequestActivity;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.bean.SceneConfigMobile;
import com.renledex.xiangshui.scenes.bean.SceneDevice;
import com.renledex.xiangshui.scenes.utils.SceneUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 类功能简述:
 * 保存一些全局静态变量
 *
 */
public class GlobalInfo {

    /**
     * Used as the prefix of the log line written when the scene status changes.
     */
    private static final String TAG = GlobalInfo.class.getSimpleName();

    /**
     * 是否是国际化的版本
     */
    public static final boolean IS_INTERNATIONAL_VERSION = false;
    public static final boolean P2_LANGUAGE_SWITCH = true;
    public static final boolean SIMPLE_CHINESE_LANGUAGE_SWITCH = false;

    /**
     * 是否是chunyu版本
     */
    public static boolean chunyu = false;
    public static boolean sleepSystem = false;
    /**
     * 是否有设备在工作
     */
    public static boolean isMonitorDeviceWorking = false;
    public static boolean smplan = false;
    /**
     * 场景下是否播放音乐
     */
    public static final boolean needPlayMusic = true;
    /**
     * 是否已点击关闭更新提示
     */
    public static boolean mClickedCloseUpdate = false;
    /**
     * 是否开启温度切换功能，默认关闭
     */
    public static final boolean TEMP_STATUS = false;
    public static final byte TempUnit_C = 1;                //摄氏度，单位：℃
    public static final byte TempUnit_F = 2;                //华氏度，单位：℉
    public static boolean APP_IS_UPGRADE = false;

    /**
     * 是否可以使用手机网络播放音乐
     */
    public static boolean allowPhoneNetWorkPlayMusic = false;
    /**
     * 是否正在播放音乐
     */
    public static boolean mIsMuiscRunnging = false;
    /**
     * 是否在播放闹铃音乐
     */
    public static boolean isPlayClockMusic = false;
    /**
     * 需要监测的设备工作模式
     */
    public static NoxWorkMode noxWorkMode;
    /**
     * 灯是否亮着
     */
    public static boolean mIsLightOpen = false;
    /**
     * 判断是否刚登陆
     */
    public static boolean isFirstLogin = false;
    public static boolean isNeedUpdateCountryCode;
    /**
     * 是否通过手势切换音乐
     */
    public static boolean isGestureChangeMusic = false;
    public static boolean isPressCentralKey = false;
    /**
     * 是否手势关闭音乐<br/>
     */
    public static boolean isCloseMusicFromGesture = false;
    public static boolean mStart = false;
    public static boolean mStop = false;
    public static boolean mNoStartAlarmShow = true;
    /**
     * 标记设备是否正在升级
     */
    public static boolean DEVICE_UPGRADING = false;
    /**
     * 问卷调查地址
     */
    public static String wenjuan;

    /**
     * 上次使用的Nox设备的id
     */
    public static String lastUseNoxId;
    /**
     * 上次使用的Nox设备的名字
     */
    public static String lastUseNoxName;
    public static boolean mHaveNewFriendRequest;
    /**
     * 标记Nox2W是否由手机启动音乐
     */
    public static boolean isNox2WStartMusicFromPhone = false;

    /**
     * 标记是否由手机启动睡眠辅助
     */
    public static boolean isStartSleepAidFromPhone = false;

    /**
     * 标记是否由Nox启动睡眠
     */
    public static boolean isStartSleepFromNox = false;


   public static boolean logFlag;
    /**
     * 版本信息
     */
    public final static VersionInfo appVerInfo = new VersionInfo();
    /**
     * 各个设备版本
     */
    private final static ArrayList<VersionInfo> deviceVers = new ArrayList<>();
    /**
     * 当前登陆用户
     */
    public final static User user = new User();
    /**
     * app中的催眠设置
     */
    public final static SleepHelperConfig sleepConfig = new SleepHelperConfig();
    /**
     * app中保存的闹铃
     */
    public static final ArrayList<SceneAlarmClock> clocks = new ArrayList<>();
    public static int mUnReadMessage;// 未读消息总数
    /**
     * Read and written only through isPhoneAlarmValid and setPhoneAlarmValid.
     */
    private static boolean mIsPhoneAlarmValid;
    /**
     * 睡眠场景是否已启动
     */
    private static boolean sSceneSleepStarted = false;
    /**
     * 设备在线状态 值为 1 设备在线
     */
    private static int deviceOnLineState;
    /**
     * 是否显示分析报告结果
     */
    private static boolean showReportResult;
    /**
     * 是否为智能切换打开的睡眠场景
     */
    private static boolean isSceneAutoStart;

    /**
     * Returns the shared VersionInfo for device type t and creates and registers one on the first
     * request, so repeated calls with the same type return the same object. The method is
     * synchronized because the lookup and the add must not interleave, or two threads could each
     * register a record for one type.
     */
    public synchronized static VersionInfo getDeviceVersion(short t) {
        VersionInfo vi = null;
        // Linear scan that stops at the first record whose deviceType equals t.
        for (VersionInfo v : deviceVers) {
            if (v.deviceType == t) {
                vi = v;
                break;
            }
        }
        // Example: the first call with type 3 finds nothing and adds new VersionInfo(3); a second
        // call with 3 returns that same instance.
        if (vi == null) {
            vi = new VersionInfo(t);
            deviceVers.add(vi);
        }
        return vi;
    }

    /**
     * The user field is final, so u's fields are copied into it one by one. References to
     * GlobalInfo.user held elsewhere therefore see the new account. The phone scene objects are
     * then created or rebound to the new user id.
     */
    public static void setCurrentUser(User u) {
        user.setUserId(u.getUserId());
        user.password = u.password;
        user.email = u.email;
        user.nickname = u.nickname;
        user.gender = u.gender;
        user.height = u.height;
        user.weight = u.weight;
        user.birthday = u.birthday;
        user.mobile = u.mobile;
        user.avatar = u.avatar;
        user.emailStatus = u.emailStatus;
        user.mobileStatus = u.mobileStatus;
        //对手机所对应的scenedevice、sceneconfigmobile进行配置，此配置根据用户id来进行配置
        if (user.phoneDevice == null) {
            // When no phone device exists yet, creating it is left to SceneUtils; an existing one
            // only has its deviceId rebound below.
            SceneUtils.initPhoneDevice();
        } else {
            // Only deviceId changes here; every other field of the existing phone device keeps its
            // earlier value.
            user.phoneDevice.deviceId = String.valueOf(user.getUserId());
        }
        if (user.nullDevice == null) {
            SceneUtils.initNullDevice();
        }
        // New sleep-aid device for the phone: role "sleepAid", device type -1 and scene 100 with
        // sub-id 0, the same type and scene values given to the other phone-side objects below.
        if (user.phoneSleepHelpSceneDevice == null) {
            user.phoneSleepHelpSceneDevice = new SceneDevice();
            user.phoneSleepHelpSceneDevice.setDeviceId(String.valueOf(user.getUserId()));
            user.phoneSleepHelpSceneDevice.setDeviceRole("sleepAid");
            user.phoneSleepHelpSceneDevice.setDeviceType((short) -1);
            user.phoneSleepHelpSceneDevice.setSceneId(100);
            user.phoneSleepHelpSceneDevice.setSceneSubId(0);
        } else {
            user.phoneSleepHelpSceneDevice.setDeviceId(String.valueOf(user.getUserId()));
        }
        if (user.sceneConfigMobile == null) {
            // New mobile scene config with every flag and the aiding time set to 0 and seqid set
            // to 1. The user id is stored both as the device id string and as the numeric userId.
            user.sceneConfigMobile = new SceneConfigMobile();
            user.sceneConfigMobile.setAidingTime(0);
            user.sceneConfigMobile.setDeivceId(String.valueOf(user.getUserId()));
            user.sceneConfigMobile.setDeviceType((short) -1);
            user.sceneConfigMobile.setMusicFlag(0);
            user.sceneConfigMobile.setMusicSeqid(0);
            user.sceneConfigMobile.setSceneId(100);
            user.sceneConfigMobile.setSceneSubId(0);
            user.sceneConfigMobile.setSeqid(1);
            user.sceneConfigMobile.setSleepAidingflag(0);
            user.sceneConfigMobile.setSmartStopFlag(0);
            user.sceneConfigMobile.setUserId(user.getUserId());
        } else {
            // Only the device id is rebound on an existing config.
            user.sceneConfigMobile.setDeivceId(String.valueOf(user.getUserId()));
        }
        if (user.phoneAlarmSceneDevice == null) {
            // Alarm counterpart of the sleep-aid device: identical defaults except the role, which
            // is "clock".
            user.phoneAlarmSceneDevice = new SceneDevice();
            user.phoneAlarmSceneDevice.setDeviceId(String.valueOf(user.getUserId()));
            user.phoneAlarmSceneDevice.setDeviceRole("clock");
            user.phoneAlarmSceneDevice.setDeviceType((short) -1);
            user.phoneAlarmSceneDevice.setSceneId(100);
            user.phoneAlarmSceneDevice.setSceneSubId(0);
        } else {
            user.phoneAlarmSceneDevice.setDeviceId(String.valueOf(user.getUserId()));
        }
        // Logs the whole user object through its string form.
        LogUtil.logE("更换帐号：" + user);

    }

    /**
     * Resets state tied to the logged-in account: the shared user, network cookies, both scene
     * caches, the scene-started flag, the selected control device type and both friend lists.
     */
    public static void clearCache() {
        user.clear();
        NetUtils.clearCookie();
        //清楚场景页面已缓存数据
        HomeFragment.clearSceneCache();
        HomeFragment.clearAllSceneCache();

        // Going through setSceneStatus means a log line is written only if the flag was true
        // before.
        setSceneStatus(false);

        ControlFragment.setCurrentControlDeviceType((short) -1);

        //释放好友列表
        FriendCenterActivity.mFriendList.clear();
        //释放添加好友列表
        FriendRequestActivity.mRequests.clear();
    }

    /**
     * 是否是喜马拉雅版本
     *
     * @return
     */
    public static boolean isXmly() {
        return xmly;
    }

    public static void setXmly(boolean xmly) {
        GlobalInfo.xmly = xmly;
    }

    /**
     * Backs isXmly and setXmly and starts as false.
     */
    private static boolean xmly = false;

    public static SleepMusic getMusic(short deviceType, long id) {
        // Shortcut that looks the entry up as a SCENE music type.
        return getMusic(deviceType, id, Music.MusicType.SCENE);
    }

    public static SleepMusic getMusic(short deviceType, long id, Music.MusicType type) {
        // The key depends on the current default locale, so the same device type reads different
        // cached lists per language. Example: device type 5 with a Chinese locale gives the key
        // "music_5_zh".
        String language = Locale.getDefault().getLanguage();
        // The stored JSON is re-read and re-parsed on every call; nothing is cached between
        // lookups. A missing key passes the empty default to the parser.
        ArrayList<SleepMusic> musics = JsonParser.parseMusic(type, SPUtils.get("music_" + deviceType + "_" + language, ""));
        if (musics != null) {
            for (SleepMusic m : musics) {
                // The first entry whose id matches is returned.
                if (m.id == id) {
                    return m;
                }
            }
        }
        // Null both when nothing matches and when the parser returns no list.
        return null;
    }

    public static boolean isPhoneAlarmValid() {
        return mIsPhoneAlarmValid;
    }

    public static void setPhoneAlarmValid(boolean isValid) {
        mIsPhoneAlarmValid = isValid;
    }

    public static void setSceneStatus(boolean status) {
        // Writes and logs only on a real change, so repeated calls with the same value do nothing.
        if (sSceneSleepStarted != status) {
            sSceneSleepStarted = status;
            LogUtil.logTemp(TAG + "   改变场景状态：" + status);
        }
    }

    public static boolean getSceneStatus() {
        return sSceneSleepStarted;
    }

    public static boolean isDeviceOnLine(){
        // Only the exact value 1 counts as online; 0, 2 or any negative value reads as offline.
        return deviceOnLineState == 1 ? true : false;
    }

    public static void setDeviceOnLineState(int mDeviceOnLineState){
        // Stores the raw state; isDeviceOnLine alone decides what it means.
        deviceOnLineState = mDeviceOnLineState;
    }

    public static boolean isShowReportResult() {
        return showReportResult;
    }

    public static void setShowReportResult(boolean showReportResult) {
        GlobalInfo.showReportResult = showReportResult;
    }

    public static boolean isSceneAutoStart() {
        return isSceneAutoStart;
    }

    public static void setSceneAutoStart(boolean sceneAutoStart) {
        isSceneAutoStart = sceneAutoStart;
    }
}
