/*
 * Turns JSON from server responses, the app's assets and saved preferences into the app's model
 * objects, and writes many results straight into shared static state: GlobalInfo.user's devices
 * and platforms, GlobalInfo.clocks, each device type's VersionInfo, HomeFragment's scene list and
 * selection, and the allSceneMusicData list. Most readers use the opt* getters, so a missing key
 * becomes 0, "" or the given default instead of an exception. Several methods catch exceptions,
 * print the stack trace and then return null, an empty or partial list, or false. Some methods
 * work in pairs: getNoxClockSleepJson builds the JSON that parseNoxInfo reads, parseNoxInfo caches
 * JSON that parseDeviceInfo reads back, and changeAromathrapyTimer rewrites the stored list that
 * parseAromathrapyTimer parses.
 */
package com.renledex.xiangshui.utils;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.AllSceneMusicData;
import com.renledex.xiangshui.common.bean.DeviceListBean;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.bean.SelectDeviceBean;
import com.renledex.xiangshui.common.bean.SleepHelperConfig;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxClockSleep;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.SmartSocketTimer;
import com.renledex.xiangshui.devices.bean.RecordListBean;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.bean.LoginResultBean;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 解析json
 */

public class JsonParser {
    private final static String TAG = "JsonParser";

    /**
     * Returns true when the ServerInfo's api equals SERVER_HOST. Otherwise it calls changeURLArgs
     * on a new TestModelUtils and returns false, so a false result means the URL settings were
     * switched. A null api throws NullPointerException at the equals call.
     */
    public static boolean parseServerInfo(LoginResultBean.ServerInfo  serverInfo) {
        String api = serverInfo.getApi();
        if (api.equals(WebUrlConfig.SERVER_HOST)) {
            return true;
        }
        // Any api other than SERVER_HOST_CHINA, including an unknown host, takes the 10 branch,
        // not just one specific host.
        int type = api.equals(WebUrlConfig.SERVER_HOST_CHINA) ? 8 : 10;
        new TestModelUtils(null).changeURLArgs(type);
        return false;
    }

    /**
     * 将int数组拼接为逗号分隔的字符串
     * @param value    int数组
     * @return 逗号分隔的字符串
     */
    public static String replaceArrayWithString(int[] value){
        // Puts a comma between the values and none after the last one, e.g. {3,0,12} gives
        // "3,0,12", and an empty array gives "". replaceStringWithArray turns this string back
        // into the array.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0;i<value.length;i++){
             if (i != value.length-1) {
                 stringBuilder.append(value[i]+",");
             }else {
                 stringBuilder.append(value[i]);
             }

        }
        return stringBuilder.toString();
    }
    /**
     * 解析用户数据
     *
     * @param o
     */
    public static User parseUserInfo(JSONObject o) {
        // Builds a fresh User and does not store it anywhere. The id comes from "userId" if that
        // key is present, else from "memberId"; with neither key it keeps the User default.
        User user = new User();
        if (o.has("userId")) {
            user.setUserId(o.optInt("userId"));
        } else if (o.has("memberId")) {
            user.setUserId(o.optInt("memberId"));
        }
        user.email = o.optString("email");
        user.emailStatus = o.optInt("emailStatus");
        user.nickname = o.optString("nickname");
        user.remarkName = o.optString("remarkName");
        user.gender = o.optInt("gender");
        user.height = o.optInt("height");
        user.weight = o.optInt("weight");
        user.birthday = o.optString("birthday");
        user.mobile = o.optString("mobile");
        user.mobileStatus = o.optInt("mobileStatus");
        String avatar = o.optString("avatar");
        // 头像地址以http开头则直接使用全路径，否则需要拼出相对路径
        if (!TextUtils.isEmpty(avatar) && !avatar.startsWith("http")) {
            // Values that start with "https" also start with "http" and are kept as they are. An
            // empty avatar stays "". A value such as "p/1.png" becomes URL_PHOTO_LITE + "p/1.png".
            user.avatar = WebUrlConfig.URL_PHOTO_LITE + avatar;
        } else {
            user.avatar = avatar;
        }
        return user;
    }

    /**
     * 解析第三方账号数据
     *
     * @param array
     */
    public static void parsePlatforms(JSONArray array) {
        // Clears the list first, so the method replaces the platforms rather than merging them,
        // and a null or empty array leaves the list empty. GlobalInfo.user must already be set.
        GlobalInfo.user.platforms.clear();
        int len = (array == null) ? 0 : array.length();
        for (int i = 0; i < len; i++) {
            JSONObject o = array.optJSONObject(i);
            User.ThirdPlatform p = parsePlatform(o);
            GlobalInfo.user.platforms.add(p);
        }
    }

    public static User.ThirdPlatform parsePlatform(JSONObject o) {
        // Copies each field directly: missing string keys become "" and missing int keys become 0.
        User.ThirdPlatform p = new User.ThirdPlatform();
        p.account = o.optString("account");
        p.createTime = o.optString("createTime");
        p.nickname = o.optString("nickname");
        p.otherInfo = o.optString("otherInfo");
        p.platform = o.optInt("platform");
        p.uid = o.optString("uid");
        p.userId = o.optInt("userId");
        return p;
    }

    /**
     * Only the "deviceVersions" array is read. When it has entries, each one updates the shared
     * VersionInfo for its device type through parseVersionInfoArray. A null object or an empty or
     * missing array only logs a message.
     */
    public static void parseVersionInfoData(JSONObject jsonObject) throws JSONException {
        if(jsonObject == null){
            LogUtil.logE("父节点是空的，不解析升级信息");
            return;
        }
        JSONArray deviceVersionArray = jsonObject.optJSONArray("deviceVersions");
        if (deviceVersionArray != null && deviceVersionArray.length() > 0) {
            parseVersionInfoArray(deviceVersionArray);
        }else {
            LogUtil.logTemp(TAG+"   "+"获取的固件版本升级信息是空的");
        }

    }

    /**
     * Runs the same steps as parseVersionInfoData: it reads "deviceVersions" and passes a
     * non-empty array to parseVersionInfoArray, so the result lands in the per-type VersionInfo
     * objects.
     */
    public static void parseSocketTimers(JSONObject info) throws JSONException {
        if(info == null){
            LogUtil.logE("父节点是空的，不解析智能插座定时任务信息");
            return;
        }
        JSONArray deviceVersionArray = info.optJSONArray("deviceVersions");
        if (deviceVersionArray != null && deviceVersionArray.length() > 0) {
            parseVersionInfoArray(deviceVersionArray);
        }else {
            LogUtil.logTemp(TAG+"   "+"获取的固件版本升级信息是空的");
        }

    }

    /**
     * Malformed text throws JSONException to the caller. The array overload below does not throw
     * it.
     */
    public static void parseVersionInfoArray(String data) throws JSONException {
        JSONArray array = new JSONArray(data);
        parseVersionInfoArray(array);
    }

    public static void parseVersionInfoArray(JSONArray array) throws JSONException {
        // A null array runs no iterations. Entries that are not objects arrive as null and
        // parseVersionInfo only logs them.
        int len = (array == null) ? 0 : array.length();
        for (int i = 0; i < len; i++) {
            JSONObject o = array.optJSONObject(i);
            parseVersionInfo(o);
        }
    }

    /**
     * 
     * @param o
     * @discription  解析读取云端固件升级数据
     */
    public static void parseVersionInfo(JSONObject o) {
        // Returns nothing. GlobalInfo.getDeviceVersion hands back the VersionInfo kept for this
        // device type, and that object is changed in place. "devVer" is read twice, as a number
        // and as text, e.g. "1.5" gives 1.5f and "1.5".
        if(o!= null){
            short deviceType = (short) o.optInt("devType");
            VersionInfo versionInfo = GlobalInfo.getDeviceVersion(deviceType);
            versionInfo.crcBin = o.optLong("crcBin");
            versionInfo.crcDes = o.optLong("crcDes");
            versionInfo.newVerCode = (float) o.optDouble("devVer");
            versionInfo.newVerName = o.optString("devVer");
            versionInfo.updateInfo = o.optString("descr");
            versionInfo.fileUrl = o.optString("url");
            versionInfo.fileLen = o.optInt("fileLen");
            float minVersion = (float) o.optDouble("forcedVer");
            versionInfo.newExt = o.optString("ext");
            // updateType becomes 2 only when "forcedVer" equals "devVer"; otherwise it keeps its
            // earlier value. When "forcedVer" is missing, optDouble returns NaN, and NaN never
            // compares equal, so a missing key never forces the update.
            if(minVersion == versionInfo.newVerCode){
                versionInfo.updateType = 2;
            }
            LogUtil.logE(TAG+"parseVersionInfoData  设备类型:"+deviceType+",升级信息:"+versionInfo);
        }else {
            LogUtil.logE(TAG+"  parseVersionInfoData  空数据，不解析");
        }
      
    }

    /**
     * parseAllSceneMusic adds to this shared static list. No method in this class removes entries
     * from it.
     */
    public static ArrayList<AllSceneMusicData> allSceneMusicData = new ArrayList<AllSceneMusicData>();

    /**
     * 解析 builder setting中手机自定义专辑数据
     *
     * @param array
     */
    public static void parseSelfDefineAlbums(JSONArray array) {
        // Gson maps each object in the array to a RecordListBean. addMusic then turns it into a
        // gesture Music entry, but only for channel 10000 albums. Null entries and a null array
        // are skipped.
        int len = array == null ? 0 : array.length();
        List<RecordListBean> lists = new ArrayList<>();
        List<Music> getstureMusics = new ArrayList<>();
        Gson gson = new Gson();
        for (int i = 0; i < len; i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                //解析手机自定义列表
                String albumClass = o.toString();
                RecordListBean albumClassBean = gson.fromJson(albumClass, RecordListBean.class);
                lists.add(albumClassBean);
                //组装设备自定义手势专辑list对象
                addMusic(getstureMusics, albumClassBean);
            }
        }
        //手机自定义专辑list
        if (TextUtils.isEmpty(SPUtils.getWithUserId("key_nox2w_custom_album","")) && len>0) {
            // The value is written only when nothing is saved yet for this user and the array had
            // entries, so an existing value is never overwritten here. If every album was skipped
            // by addMusic, "[]" is saved.
            SPUtils.saveWithUserId("key_nox2w_custom_album", gson.toJson(getstureMusics));
        }

    }

    /**
     * 将手机自定义专辑解析为设备手势数据
     *
     * @param list
     * @param o
     */
    public static void addMusic(List<Music> list, RecordListBean o) {
        // The album id is read from the string albumId with Integer.parseInt, so a non-numeric id
        // throws NumberFormatException to the caller. Albums whose channelId is not 10000 add
        // nothing to the list.
        Music music = new Music();
        music.getstureAlbumListType = Music.GestureAlbumListType.APP_INIT;
        Music.MusicFromConfigAlbum album = new Music.MusicFromConfigAlbum();
        music.musicFromConfig = album;
        album.id = Integer.parseInt(o.getAlbumId());
        if (o.getChannelId() == 10000) {
            //自定义
            album.customizedAlbumSingleTypeList = new ArrayList<>();
            music.musicFrom = Music.MusicFrom.CUSTOMIZED_LOCAL;
            String musicIds = o.getMusicIds();
            // The music id list must be non-null. String.split drops trailing empty parts and the
            // check below skips inner ones, e.g. "5,,7," gives the entries 5 and 7. A part that is
            // not a number throws NumberFormatException.
            String[] seqids = musicIds.split(",");
            for (int i = 0; i < seqids.length; i++) {
                if(TextUtils.isEmpty(seqids[i]))
                    continue;
                Music.MusicFromConfigCustomizedAlbumSingle customizedAlbumSingle = new Music.MusicFromConfigCustomizedAlbumSingle(Integer.parseInt(seqids[i]));
                album.customizedAlbumSingleTypeList.add(customizedAlbumSingle);
            }
            list.add(music);
        }
    }

    /**
     * 解析设备信息
     *
     * @param data           服务器返回的设备列表数据
     * @param isGetFromLocal 是获取离线缓存数据还是服务器数据
     * @throws JSONException
     */
    public static void parseDeviceInfo(String data, boolean isGetFromLocal) throws JSONException {
        // Rebuilds GlobalInfo.user's device list from a JSON array, taken either from the server
        // or from a cached copy (isGetFromLocal). Empty or null data returns without touching the
        // list. Any exception inside, including date and number parse errors, is caught and
        // printed, so the declared JSONException never leaves the method. Devices added before the
        // failure stay in the list and the rest are lost.
        LogUtil.logTemp(TAG+"parseDeviceInfo============= deviceInfo:"+data);
        try {
            if (!TextUtils.isEmpty(data)) {
                // The list is cleared before the text is parsed, so malformed JSON leaves the user
                // with no devices at all.
                GlobalInfo.user.clearDevice();
                JSONArray array = new JSONArray(data);
                int len = (array == null) ? 0 : array.length();
                // Every entry must have "createTime" in this exact pattern. A missing key gives
                // "", which makes format.parse throw and stops the loop at that device.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (int i = 0; i < len; i++) {
                    JSONObject o = array.getJSONObject(i);
                    short type = (short) o.optInt("deviceType");
                    Device device;
                    if (DeviceType.isNox(type)) {
                        // Nox类设备生成Nox对象
                        Nox nox = new Nox();
                        // The clock-sleep settings come from the JSON that parseNoxInfo cached
                        // under "clocksleep". With nothing cached, parseNoxInfo(null) returns a
                        // default NoxClockSleep. With a cached value, parseNoxInfo writes the same
                        // JSON back.
                        String clockSleep = SleepaceApplication.getInstance().mSp.getString("clocksleep", null);
                        nox.noxClockSleep = parseNoxInfo(clockSleep == null ? null : new JSONObject(clockSleep));
                        device = nox;
                    } else if (DeviceType.isBleDevice(type)) {
                        BleDevice bleDevice = new BleDevice();
                        device = bleDevice;
                    } else {
                        device = new Device();
                    }
                    if(type == 12){
                        // Only type 12 entries carry "musicAlbums". These are turned into the
                        // custom gesture album preference before the device's own fields are read.
                        JSONArray builderSettingArray = o.optJSONArray("musicAlbums");
                        parseSelfDefineAlbums(builderSettingArray);
                    }
                    device.deviceType = type;
                    device.iconRes = SleepUtil.getDeviceIconByType(type);
                    device.deviceId = o.optString("deviceId");
                    device.deviceName = o.optString("deviceName");
                    // 从后台取的nickName属性
                    device.nickName = o.optString("nickName");
                    if(DeviceType.isSmartSocket(device.deviceType)){
                        LogUtil.logTemp(TAG+"绑定插座的设备名称："+device.nickName);
                    }
                    device.deviceChannel = o.optString("deviceChannel");
                    device.deviceSupportType = o.optInt("deviceSupportType");
                    device.productName = SleepUtil.getProductName(type, device.deviceSupportType);
                    device.material = o.optInt("material");
                    device.createDate = format.parse(o.optString("createTime"));
                    device.portLeftRight = o.optInt("leftRight");
                    // Saves the nickname under a key made from the user id and the device id.
                    // commit() writes synchronously on the calling thread.
                    SleepaceApplication.getInstance().mSp.edit().putString("key_socket_device_name_" + GlobalInfo.user.getUserId() + "_" + device.deviceId, device.nickName).commit();

                    if (!TextUtils.isEmpty(o.optString("wifiName"))) {
                        String wifiName = o.optString("wifiName", "");
                        // The wifi name is saved only for server data, and only when it is not
                        // empty. The key uses the device type alone, so two devices of the same
                        // type share one key and the later one wins.
                        if (!isGetFromLocal) {
                            SPUtils.saveWithUserId("wifi_name" + device.deviceType, wifiName);
                        }
                    }

                    if (isGetFromLocal) {
                        // The cached path reuses the version name that the server path last saved
                        // for this type. Float.valueOf throws on a non-numeric name such as
                        // "1.2.3", and the outer catch then stops parsing the remaining devices.
                        device.versionName = (String) SPUtils.get("sp_key_device_version_" + type, "");
                        if (!TextUtils.isEmpty(device.versionName)) {
                            device.versionCode = Float.valueOf(device.versionName);
                        }
                    } else {
                        // When "deviceVersion" is missing, the code gets NaN and the name "", and
                        // that "" replaces the version saved for this type.
                        device.versionCode = (float) o.optDouble("deviceVersion");
                        device.versionName = o.optString("deviceVersion");
                        SPUtils.save("sp_key_device_version_" + type, device.versionName);
                    }
                    device.address = o.optString("macAddr");
                    String ext = o.optString("ext");
                    // 根据不同的设备类型，设置设备不同的特有功能
                    if (type == 2) {
                        device.isMonitor = false;
                        device.isHelper = true;
                        device.isWakupor = true;
                        device.order = 4;
                    } else if (type == 12) {
                        device.isMonitor = false;
                        device.isHelper = true;
                        device.isWakupor = true;
                        device.order = 6;
                    } else if (type == 11) {
                        device.isMonitor = false;
                        device.isHelper = true;
                        device.isWakupor = true;
                        device.order = 5;
                    } else if (type == 1 || type == 9) {
                        device.isMonitor = true;
                        device.isHelper = false;
                        device.isWakupor = false;
                        device.order = 10;
                    } else if (type == 22) {
                        device.isMonitor = true;
                        device.isHelper = false;
                        device.isWakupor = false;
                        device.order = 12;
                    } else if (type == 10) {
                        device.isMonitor = true;
                        device.isHelper = false;
                        device.isWakupor = false;
                        device.order = 16;
                    } else if (type == 16 || type == 17) {
                        device.isMonitor = true;
                        device.isHelper = false;
                        device.isWakupor = false;
                        device.order = 17;
                    } else if (type == 3) {
                        device.isMonitor = true;
                        device.isHelper = false;
                        device.isWakupor = false;
                        device.order = 13;
                    } else if (type == 18) {
                        device.isMonitor = false;
                        device.isHelper = false;
                        device.isWakupor = false;
                        device.order = 18;
                    } else if(type == 23) {
                        // Runs only the first time type 23 or 24 is seen for this user. It turns
                        // the first-time flag off and records the current time in milliseconds, so
                        // later parses leave that remind time unchanged.
                        if((boolean) SPUtils.getWithUserId("aroma_light_device_first_time" + type, true)){
                            SPUtils.saveWithUserId("aroma_light_device_first_time" + type, false);
                            SPUtils.saveWithUserId("aroma_remind_local_time"+type, System.currentTimeMillis());
                        }
                        device.isMonitor = false;
                        device.isHelper = true;
                        device.isWakupor = true;
                        device.order = 8;
                    }else if(type == 24) {
                        if((boolean) SPUtils.getWithUserId("aroma_light_device_first_time" + type, true)){
                            SPUtils.saveWithUserId("aroma_light_device_first_time" + type, false);
                            SPUtils.saveWithUserId("aroma_remind_local_time"+type, System.currentTimeMillis());
                        }
                        device.isMonitor = false;
                        device.isHelper = true;
                        device.isWakupor = true;
                        device.order = 7;
                    } else if (type == -32510) {
                        device.isMonitor = false;
                        device.isHelper = false;
                        device.isWakupor = false;
                        device.order = 3;
                    } else if (type == -32512 || type == -32511) {
                        device.isMonitor = false;
                        device.isHelper = false;
                        device.isWakupor = false;
                        device.order = 2;
                    } else if (type == 6) {
                        device.isMonitor = true;
                        device.isHelper = false;
                        device.isWakupor = false;
                        device.order = 14;
                    }else if (type == 8) {
                        device.isMonitor = true;
                        device.isHelper = false;
                        device.isWakupor = false;
                        device.order = 15;
                    } else if (type == 28) {
                        device.isMonitor = false;
                        device.isHelper = false;
                        device.isWakupor = false;
                        device.order = 9;
                    }else if (type == 26 || type == 27) {
                        device.isMonitor = true;
                        device.isHelper = false;
                        device.isWakupor = false;
                        device.order = 11;
                    }
                    /**获取设备版本信息*/
                    VersionInfo versionInfo = GlobalInfo.getDeviceVersion(device.deviceType);
                    // The device's current version goes into the same shared VersionInfo that
                    // parseVersionInfo fills with the server's newest version. That one object
                    // then holds both.
                    versionInfo.curVerCode = device.versionCode;
                    versionInfo.curVerName = device.versionName;
                    versionInfo.curExt = ext;
                    GlobalInfo.user.addDevice(device);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析自动开机设备
     *
     * @param o
     * @return
     */
    public static AutoStartClock parseAutoStart(JSONObject o) {
        // "startHour"/"startMinute" are used when present, otherwise "hour"/"minute", e.g.
        // {"hour":22,"minute":30} gives a start of 22:30. The end fields are cast to byte.
        AutoStartClock ac = new AutoStartClock();
        ac.flag = (byte) o.optInt("flag");
        ac.seqid = o.optLong("seqid");
        ac.weekday = o.optInt("weekday");
        ac.deviceType = o.optInt("deviceType");
        int startHour = o.has("startHour") ? o.optInt("startHour") : o.optInt("hour");
        int startMinute = o.has("startMinute") ? o.optInt("startMinute") : o.optInt("minute");
        ac.startHour = startHour;
        ac.startMinute = startMinute;
        ac.endHour = (byte) o.optInt("endHour");
        ac.endMinute = (byte) o.optInt("endMinute");
        return ac;
    }

    /**
     * Returns true on every path. A missing "api" key makes getString throw a JSONException, which
     * is caught before the final return. Unlike the ServerInfo overload, this one never changes
     * the URL settings.
     */
    public static boolean parseServerInfo(JSONObject json) {
        try {
            String api = json.getString("api");
            if (api.equals(WebUrlConfig.SERVER_HOST)) {
                return true;
            } else if (api.equals(WebUrlConfig.SERVER_HOST_CHINA)) {
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static NoxClockSleep parseNoxInfo(JSONObject json) {
        LogUtil.e(TAG, "------parseNoxInfo-----json:  " + json);
        NoxClockSleep noxClockSleep = new NoxClockSleep();
        // A null object returns a default NoxClockSleep and caches nothing. A "sleepFlag" of 0 or
        // a missing one leaves the defaults as well.
        if (json != null) {
            int sleepFlag = json.optInt("sleepFlag", 0);
            if (sleepFlag != 0) {
                // A flag of 2 means off, and any other non-zero value means on.
                // getNoxClockSleepJson writes 1 or 2.
                noxClockSleep.isClockSleep = sleepFlag != 2;
                String startTime = json.optString("sleepStarttime", "");
                String stopTime = json.optString("sleepEndtime", "");
                // Both times must be "H:M" strings, e.g. "22:30" gives 22 and 30. A missing key
                // gives "", and Byte.parseByte("") throws NumberFormatException, which this method
                // does not catch.
                noxClockSleep.startHour = Byte.parseByte(startTime.split(":")[0]);
                noxClockSleep.startMinute = Byte.parseByte(startTime.split(":")[1]);
                noxClockSleep.endHour = Byte.parseByte(stopTime.split(":")[0]);
                noxClockSleep.endMinute = Byte.parseByte(stopTime.split(":")[1]);
            }

            // Any non-null object is cached, even one with sleepFlag 0. parseDeviceInfo later
            // reads this value back for Nox devices.
            SleepaceApplication.getInstance().mSp.edit().putString("clocksleep", json.toString()).commit();
        }
        LogUtil.e(TAG, "------parseNoxInfo-----noxClockSleep:  " + noxClockSleep);
        return noxClockSleep;
    }

    /**
     * Expects an envelope whose "status" is 0 and whose "data" holds "allMusicClock" and
     * "allMusicSleep". It returns null for empty input, a non-zero status or malformed JSON.
     */
    public static ArrayList<SleepMusic> parseMusic(Music.MusicType current_music_type, String music) {
        LogUtil.e(TAG, "------ parseMusic---- music:" + music);
        if (!TextUtils.isEmpty(music)) {
            try {
                JSONObject json = new JSONObject(music);
                int status = json.optInt("status");
                if (status == 0) {
                    ArrayList<SleepMusic> musics = new ArrayList<>();
                    JSONObject data = json.optJSONObject("data");
                    JSONArray alarm = data.optJSONArray("allMusicClock");
                    JSONArray sleep = data.optJSONArray("allMusicSleep");
                    // SCENE gets the alarm tracks first and then the sleep tracks. Any other
                    // MusicType gets an empty, non-null list.
                    if (current_music_type == Music.MusicType.SCENE) {
                        parseMusic(musics, alarm);
                        parseMusic(musics, sleep);
                    } else if (current_music_type == Music.MusicType.SLEEP_HELPER) {
                        parseMusic(musics, sleep);
                    } else if (current_music_type == Music.MusicType.ALARM) {
                        parseMusic(musics, alarm);
                    }
                    return musics;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads "data"."recordList" from an envelope whose status must be 0. SLEEPACE_ALBUM and
     * CUSTOMIZED_LOCAL are parsed the same way. Any other source value returns null even when the
     * status is 0, just as empty input and malformed JSON do.
     */
    public static ArrayList<SleepMusic> parseSleepMusic(byte musicFrom, String albumSting) {
        LogUtil.e(TAG, "------ parseSleepMusic---- musicFrom:" + musicFrom);
        LogUtil.e(TAG, "------ parseSleepMusic---- music:" + albumSting);
        if (!TextUtils.isEmpty(albumSting)) {
            try {
                JSONObject json = new JSONObject(albumSting);
                int status = json.optInt("status");
                if (status == 0) {
                    ArrayList<SleepMusic> musics = new ArrayList<>();
                    JSONObject object = json.optJSONObject("data");
                    JSONArray data = object.optJSONArray("recordList");
                    if (musicFrom == Music.MusicFrom.SLEEPACE_ALBUM.value) {
                        parseMusic(musics, data);
                    } else if (musicFrom == Music.MusicFrom.CUSTOMIZED_LOCAL.value) {
                        parseMusic(musics, data);
                    } else {
                        return null;
                    }
                    return musics;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     *
     * @param aromathrapyTimerStr  香薰定时列表数据
     * 解析此数据为aromathrapyTimers列表
     */
    public static ArrayList<AromathrapyTimer> parseAromathrapyTimer(String aromathrapyTimerStr) {
        // Returns null for empty input or a non-zero envelope status. Otherwise it returns a list,
        // which is empty when "data" is missing. If an entry fails to parse, the catch below lets
        // the timers read before it be returned.
        ArrayList<AromathrapyTimer> aromathrapyTimers;
        if(TextUtils.isEmpty(aromathrapyTimerStr)){
            LogUtil.logTemp(TAG+"   "+"解析香薰定时数据串为空");
            return null;
        }
            LogUtil.logTemp(TAG+"   "+"解析香薰定时数据串："+aromathrapyTimerStr);
            aromathrapyTimers = new ArrayList<>();
            try {
                JSONObject json = new JSONObject(aromathrapyTimerStr);
                int status = json.optInt("status");
                if (status != 0) {
                    return null;
                }
                JSONArray timerArray = json.optJSONArray("data");
                if(timerArray!=null && timerArray.length()>0) {
                    for (int i = 0; i < timerArray.length(); i++){
                        AromathrapyTimer timer = new AromathrapyTimer();
                        JSONObject jsonObject = timerArray.getJSONObject(i);
                        // Defaults for missing keys: 90 minutes, seqId 1, start 9:00, and status 0
                        // for the enable flag. The per-timer "status" is a separate key from the
                        // envelope's status.
                        timer.countMin = (short)jsonObject.optInt("lastMin",90);
                        timer.seqId = jsonObject.optInt("seqId",1);
                        timer.startHour = (byte)jsonObject.optInt("startHour",9);
                        timer.startMin = (byte)jsonObject.optInt("startMin",0);
                        timer.enable = (byte)jsonObject.optInt("status",0);
                        // week and aromatherapySpeed are always set here and ignore the JSON.
                        // changeAromathrapyTimer does not write them either.
                        timer.week = 0x7F;
                        timer.aromatherapySpeed = INoxManager.AromatherapySpeed.COMMON;
                        aromathrapyTimers.add(timer);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return aromathrapyTimers;
    }


    /**
     *
     * @param seqId  当前定时闹钟 SeqId
     * @param enable 将此闹钟的启用禁用状态设置为 enable
     * 从本地获取的list 中获取定时列表，根据连接的设备类型取相应的定时列表，更改定时状态为enable 并保存在本地
     *
     */
    public static void changeAromathrapyTimer(long seqId,byte enable, short connectedDeviceType) {
        // Reads the stored timer list for this device type and changes the status of the timer
        // whose seqId matches to enable. It then saves the list again in the
        // {"status":0,"data":[...]} form that parseAromathrapyTimer reads. With no match, the list
        // is written back with every status unchanged.
        JSONObject json=null;
        ArrayList<AromathrapyTimer> timers =null;
        String aromathrapyTimerStr = SPUtils.getWithUserId("key_aroma_timing_open_list" + connectedDeviceType, "");
        if (!TextUtils.isEmpty(aromathrapyTimerStr)) {
            timers = parseAromathrapyTimer(aromathrapyTimerStr);
        }
        if (timers != null && timers.size() > 0) {
            json = new JSONObject();
            try {
                JSONArray timerArray = new JSONArray();
                for (int i = 0; i < timers.size(); i++) {
                    JSONObject timerJsonObject = new JSONObject();
                    AromathrapyTimer timer = timers.get(i);
                    // The long seqId is compared with each timer's int seqId, so only an id in int
                    // range can match.
                    if (timer.seqId == seqId) {
                        timerJsonObject.put("status", enable);
                    } else {
                        timerJsonObject.put("status", timer.enable);
                    }
                    timerJsonObject.put("lastMin", timer.countMin);
                    timerJsonObject.put("seqId", timer.seqId);
                    timerJsonObject.put("startHour", timer.startHour);
                    timerJsonObject.put("startMin", timer.startMin);
                    timerArray.put(timerJsonObject);
                }
                json.put("status", 0);
                json.put("data", timerArray);
            } catch (Exception e) {

            }
        }
        // 本地没有定时列表时无需保存
        if (json != null) {
            SPUtils.saveWithUserId("key_aroma_timing_open_list" + connectedDeviceType, json.toString());
        }
    }

    /********************
     * JsonParser
     * Describe:智能插座定时列表解析
     *******************/
    public static ArrayList<SmartSocketTimer> parseSmartSocketTimerList(String decodeContent) {
        // Expects a bare JSON array with no status envelope, and Gson maps each object to a
        // SmartSocketTimer. On any failure, including null input, it returns the timers parsed
        // before that point. The result is never null.
        ArrayList<SmartSocketTimer> smartSocketTimers = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(decodeContent);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject tiemerJsonObject = jsonArray.getJSONObject(i);
                SmartSocketTimer socketTimer = new Gson().fromJson(tiemerJsonObject.toString(), SmartSocketTimer.class);
                smartSocketTimers.add(socketTimer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return smartSocketTimers;
    }
    /**
     * Expects a status-0 envelope whose "data" is an array. It returns null for empty input, a
     * non-zero status or malformed JSON.
     */
    public static ArrayList<SleepMusic> parseCollectMusic(String music) {
        if (!TextUtils.isEmpty(music)) {
            try {
                JSONObject json = new JSONObject(music);
                int status = json.optInt("status");
                if (status == 0) {
                    ArrayList<SleepMusic> musics = new ArrayList<>();
                    JSONArray array = json.optJSONArray("data");
                    int len = (array == null) ? 0 : array.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject o = array.optJSONObject(i);
                        musics.add(parseCollectMusic(o));
                    }
                    return musics;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static SleepMusic parseCollectMusic(JSONObject o) {
        SleepMusic sleepMusic = new SleepMusic();
        // Note the key mapping: "musicId" goes into seqId, and "seqid" goes into id, cut down to a
        // short.
        sleepMusic.seqId = o.optInt("musicId");
        sleepMusic.id = (short) o.optInt("seqid");
        return sleepMusic;
    }

    /**
     * 从json数据中解析出builder setting数据的手势专辑
     *
     * @param o 服务器存储的数据
     * @return
     */
    public static Music parseGetstureAlbum(JSONObject o) {
        Music music = new Music();
        //手势专辑歌单列表类型
        music.getstureAlbumListType = Music.GestureAlbumListType.valueOf(o.optString("getstureAlbumListType"));
        //音乐来源
        music.musicFrom = Music.MusicFrom.valueOf(o.optString("musicFrom"));
        //音乐来自专辑配置，json 化
        music.musicFromConfig = parseMusicFromConfigAlbum(o.optString("musicFromConfig"));
        //播放方式
        music.playWay = Music.PlayWay.valueOf(o.optString("playWay"));
        //音乐类型
        String musicType = o.optString("musicType");
        if (!TextUtils.isEmpty(musicType)) {
            music.musicType = Music.MusicType.valueOf(musicType);
        }
        //播放位置
        music.playPostion = o.optInt("playPostion");
        //音乐开关
        music.musicOpenFlag = (byte) o.optInt("musicOpenFlag");
        //音量
        music.voloume = (byte) o.optInt("voloume");
        //循环方式
        music.circle = (byte) o.optInt("circle");
        return music;
    }

    /**
     * 将json串转为 MusicFromConfigAlbum 对象
     *
     * @param configString
     * @return
     */
    public static Music.MusicFromConfigAlbum parseMusicFromConfigAlbum(String configString) {
        // Empty or null input gives null. Malformed JSON makes Gson throw JsonSyntaxException to
        // the caller.
        if (!TextUtils.isEmpty(configString)) {
            Gson gson = new Gson();
            Music.MusicFromConfigAlbum config = gson.fromJson(configString,Music.MusicFromConfigAlbum.class);
            return config;
        }
        return null;
    }



    public static SleepMusic parseMusic(JSONObject o) {
        SleepMusic sleepMusic = new SleepMusic();
        sleepMusic.id = (short) o.optInt("seqid");
        sleepMusic.crc32 = (short) o.optInt("crc32");
        sleepMusic.isInit = (short) o.optInt("isInit");
        // Every whitespace character becomes "%20", e.g. "rain night.mp3" becomes
        // "rain%20night.mp3". crc32 and the ids are cut down to short.
        sleepMusic.fileUrl = o.optString("filePath").replaceAll("\\s", "%20");
        sleepMusic.duration = o.optInt("duration");
        sleepMusic.musicDescribe = o.optString("musicDescribe");
        sleepMusic.name = o.optString("name");
        sleepMusic.size = o.optInt("size");
        return sleepMusic;
    }

    public static void parseMusic(ArrayList<SleepMusic> musics, JSONArray array) {
        // Adds to the caller's list and does not replace it. A null array adds nothing.
        int len = array == null ? 0 : array.length();
        for (int i = 0; i < len; i++) {
            musics.add(parseMusic(array.optJSONObject(i)));
        }
    }

    public static void parseClock(JSONArray array) throws JSONException {
        // Adds each alarm clock to GlobalInfo.clocks without clearing the list first. Avoiding
        // duplicates from repeated calls is left to the caller.
        int len = (array == null) ? 0 : array.length();
        for (int i = 0; i < len; i++) {
            JSONObject o = array.optJSONObject(i);
            SceneAlarmClock ac = parseClock(o);
            GlobalInfo.clocks.add(ac);
        }
    }

    public static SceneAlarmClock parseClock(JSONObject o) throws JSONException {
        SceneAlarmClock ac = new SceneAlarmClock();
        ac.seqid = o.optInt("seqid");
        ac.flag = (byte) o.optInt("isOpen");
        ac.setCycle((byte) o.optInt("cycle"));
        // The hour comes from the key "startTime", while the minute comes from "startMinute".
        ac.startHour = (byte) o.optInt("startTime");
        ac.startMinute = (byte) o.optInt("startMinute");
        ac.weekday = o.optInt("weekday");
        ac.setMusicSeqid(o.optInt("musicSeqid"));
        ac.setVolum((byte) o.optInt("volum"));
        ac.setLightIntensity(o.optInt("lightIntensity"));
        ac.smartOffset = (byte) o.optInt("smartOffset");
        ac.setLazy(o.optInt("lazy"));
        return ac;
    }

    public static SleepHelperConfig parseSleepHelperConfig(JSONObject o) {
        SleepHelperConfig config = new SleepHelperConfig();
        // A missing "flag" means enabled (1). A light intensity of 0 or a missing one becomes 30.
        config.enable = o.optInt("flag", 1);
        config.musicFlag = o.optInt("musicFlag");
        config.musicId = (short) o.optInt("musicSeqid");
        config.volume = o.optInt("volum");
        int light = o.optInt("lightIntensity");
        config.light = (light == 0) ? 30 : light;
        // With smartStopFlag 1 the duration is always 10. Otherwise "aidingTime" is used, and 0 or
        // a missing key falls back to 10; for example, smartStopFlag 0 with aidingTime 45 gives
        // 45.
        if (o.optInt("smartStopFlag") == 1) {
            config.continueTime = 10;
        } else {
            int aidingTime = o.optInt("aidingTime");
            config.continueTime = (aidingTime == 0) ? 10 : aidingTime;
        }
        String rgb = o.optString("lightRGB");
        // Used only when the text splits into exactly three parts, e.g. "255,128,0" gives R 255, G
        // 128, B 0. Other shapes keep the defaults, and a part that is not a number throws
        // NumberFormatException to the caller.
        if (!TextUtils.isEmpty(rgb) && rgb.indexOf(",") != -1) {
            String[] colors = rgb.split(",");
            if (colors.length == 3) {
                config.lightR = Integer.valueOf(colors[0]);
                config.lightG = Integer.valueOf(colors[1]);
                config.lightB = Integer.valueOf(colors[2]);
            }
        }
        config.lightW = o.optInt("lightW");
        return config;
    }

    public static NoxLight parseNoxLightConfig(String data) {
        // Returns null for empty input, a non-zero status or malformed JSON. Otherwise it returns
        // a NoxLight built from "data"."nightLight".
        NoxLight light = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                int status = json.optInt("status");
                if (status == 0) {
                    JSONObject object = json.optJSONObject("data");
                    JSONObject o = object.optJSONObject("nightLight");
                    // The raw response is saved under the light's deviceId before the remaining
                    // fields are read.
                    SPUtils.saveWithUserId(o.optString("deviceId") + "_key_small_light_config", data);

                    light = new NoxLight();
                    light.seqId = o.optInt("seqId");
                    light.lightFlag = (byte) o.optInt("nightLightFlag", 1);
                    light.brightness = (byte) o.optInt("lightIntensity", 30);
                    light.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
                    String rgb = o.optString("lightRGB");
                    if (!TextUtils.isEmpty(rgb) && rgb.indexOf(",") != -1) {
                        String[] colors = rgb.split(",");
                        if (colors.length == 3) {
                            // Each channel is masked to 8 bits and then cast, e.g. 200 is stored
                            // as the byte -56 (bit pattern 0xC8), and 300 wraps to 44.
                            light.r = (byte) (Integer.valueOf(colors[0]) & 0xFF);
                            light.g = (byte) (Integer.valueOf(colors[1]) & 0xFF);
                            light.b = (byte) (Integer.valueOf(colors[2]) & 0xFF);
                        }
                    }
                    light.w = (byte) o.optInt("lightW");
                    light.startHour = (byte) o.optInt("startHour");
                    light.startMinute = (byte) o.optInt("startMinute");
                    light.endHour = (byte) o.optInt("endHour");
                    light.endMinute = (byte) o.optInt("endMinute");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return light;
    }

    public static AutoStartClock parseSleepRemind(JSONObject o) {
        // Unlike parseAutoStart, this reads only "hour"/"minute", with no fallback keys and no end
        // time or seqid.
        AutoStartClock sr = new AutoStartClock();
        sr.flag = (byte) o.optInt("flag");
        sr.weekday = o.optInt("weekday");
        sr.startHour = (byte) o.optInt("hour");
        sr.startMinute = (byte) o.optInt("minute");
        return sr;
    }

    /**
     * 把逗号分隔的字符串转化为int数组，空项为0
     * @param value   逗号分隔的字符串
     * @return
     */
    public static int[] replaceStringWithArray(String value)
    {
        // Trailing empty parts are dropped by split, e.g. "1,,3" gives [1,0,3] and "1,2," gives
        // [1,2]. Null input throws NullPointerException, and a part that is not a number throws
        // NumberFormatException.
        if(value.isEmpty()){
            return new int[0];
        }
        String[] values = value.split(",");
        int[] result = new int[values.length];
        for (int i = 0;i<values.length;i++){
            if(!values[i].isEmpty()){
                result[i]  = Integer.parseInt(values[i]);
            }
        }
        return result;
    }

    public static String getNoxClockSleepJson(NoxClockSleep noxClockSleep) {
        // Builds the JSON text by hand and returns "" for null. sleepFlag is written as 1 when on
        // and 2 when off, which matches what parseNoxInfo expects, and weightType is always 0.
        StringBuilder sb = new StringBuilder();
        LogUtil.e(TAG, "------getNoxClockSleepJson-----noxClockSleep:  " + noxClockSleep);
        if (noxClockSleep != null) {
            sb.append("{");
            sb.append("\"weightType\": " + 0 + ",");
            sb.append("\"sleepFlag\": " + (noxClockSleep.isClockSleep ? 1 : 2) + ",");
            // parseNoxInfo splits these times at ':', so formatMinute's output must have hour and
            // minute on either side of a colon.
            sb.append("\"sleepStarttime\": " + "\"" + TimeUtill.formatMinute(noxClockSleep.startHour,noxClockSleep.startMinute) + "\",");
            sb.append("\"sleepEndtime\":" + "\"" + TimeUtill.formatMinute(noxClockSleep.endHour,noxClockSleep.endMinute) + "\"");
            sb.append("}");
        }
        LogUtil.e(TAG, "------getNoxClockSleepJson-----sb:  " + sb);
        return sb.toString();
    }

    public static SceneItem parseSceneItem(JSONObject o) {
        SceneItem item = new SceneItem();
        item.seqId = o.optLong("seq");
        item.albumId = o.optLong("albumId");
        item.albumName = o.optString("albumName");
        item.channelId = o.optInt("channelId");
        item.description = o.optString("description");
        item.indexPageIconUrl = o.optString("icon");
        item.indexPageImgUrl = o.optString("indexPic");
        item.playerPageBgUrl = o.optString("playPic");
        item.listPageImgUrl = o.optString("pic");
        item.defaultAlbumStatus = o.optInt("defaultAlbumStatus");
        item.selectedAlbumStatus = o.optInt("selectedAlbumStatus");
        // A "playMode" of 0 or a missing one means PHONE, and any other value means DEVICE.
        // parseSceneAllItem uses the same field mapping but builds an AllSceneMusicData.
        item.playWay = o.optInt("playMode")==0 ? Music.PlayWay.PHONE : Music.PlayWay.DEVICE;
        item.musicIds = o.optString("musicIds");
        return item;
    }

    public static AllSceneMusicData parseSceneAllItem(JSONObject o) {
        AllSceneMusicData item = new AllSceneMusicData();
        item.seqId = o.optLong("seq");
        item.albumId = o.optLong("albumId");
        item.albumName = o.optString("albumName");
        item.channelId = o.optInt("channelId");
        item.description = o.optString("description");
        item.indexPageIconUrl = o.optString("icon");
        item.indexPageImgUrl = o.optString("indexPic");
        item.playerPageBgUrl = o.optString("playPic");
        item.listPageImgUrl = o.optString("pic");
        item.defaultAlbumStatus = o.optInt("defaultAlbumStatus");
        item.selectedAlbumStatus = o.optInt("selectedAlbumStatus");
        item.playWay = o.optInt("playMode")==0 ? Music.PlayWay.PHONE : Music.PlayWay.DEVICE;
        item.musicIds = o.optString("musicIds");
        return item;
    }

    /**
     * On status 0 it saves the raw response, adds the albums to HomeFragment.sceneItems, picks the
     * selected position and returns true. A non-zero status or malformed JSON returns false.
     */
    public static boolean parseAlbumInfo(String albumInfo) {
        try {
            JSONObject obj = new JSONObject(albumInfo);
            int statusCode = obj.optInt("status");
            if (statusCode == 0) {
                HomeFragment.clearSceneCache();
                SPUtils.saveWithUserId("user_album_list_"+SceneUtils.getSleepHelpDeviceType(100), albumInfo);

                JSONObject dataObject = obj.optJSONObject("data");
                int recordCount = 0;
                JSONArray albumArray = null;
                if (dataObject != null) {
                    recordCount = dataObject.optInt("recordCount");
                    albumArray = dataObject.optJSONArray("recordList");
                }
                int len = albumArray == null ? 0 : albumArray.length();
                // defaultIndex ends as the last album marked default, and selectScenePos as the
                // last album marked selected. The default is used only when selectScenePos is
                // still -1 after the loop.
                int defaultIndex = 0;
                for (int i = 0; i < len; i++) {
                    JSONObject tempObject = albumArray.optJSONObject(i);
                    SceneItem item = parseSceneItem(tempObject);
                    HomeFragment.sceneItems.add(item);
                    if(item.defaultAlbumStatus == 1){   // 默认专辑
                        defaultIndex = i;
                    }
                    if(item.selectedAlbumStatus == 1){  // 上次选择的专辑
                        HomeFragment.selectScenePos = i;
                    }
                }
                if(HomeFragment.selectScenePos == -1){
                    HomeFragment.selectScenePos = defaultIndex;
                }
                LogUtil.log(TAG+" parseAlbumInfo len:"+len+",selectScenePos:"+HomeFragment.selectScenePos);
                if(len>0){
                    // Saves the albumId of the chosen album. That position must be a valid index
                    // into sceneItems at this point.
                    SPUtils.saveWithUserId("default_album_id_"+SceneUtils.getSleepHelpDeviceType(100), HomeFragment.sceneItems.get(HomeFragment.selectScenePos).albumId);
                }
                // 设置无限循环
                if(recordCount>4){  // 大于4个才能循环滑动
                    // The check uses the server's recordCount, not len. An empty SceneItem is
                    // added at the end. Trace with [A,B,C,D,E] and position 0: the list becomes
                    // [A,B,C,D,E,blank], A is removed and put back at index 2, giving
                    // [B,C,A,D,E,blank], and the position becomes 2.
                    HomeFragment.sceneItems.add(new SceneItem());
                    if (HomeFragment.selectScenePos == 0){
                        SceneItem item = HomeFragment.sceneItems.remove(0);
                        HomeFragment.selectScenePos = 2;
                        HomeFragment.sceneItems.add(HomeFragment.selectScenePos, item);
                    } else if (HomeFragment.selectScenePos == 3){
                        // With position 3, D is moved to index 1, giving [A,D,B,C,E,blank], and
                        // the position becomes 1.
                        SceneItem item = HomeFragment.sceneItems.remove(3);
                        HomeFragment.selectScenePos = 1;
                        HomeFragment.sceneItems.add(HomeFragment.selectScenePos, item);
                    }
                    // The offset is added to the list position, e.g. position 2 becomes
                    // 1073741822.
                    HomeFragment.selectScenePos = 1073741820 + HomeFragment.selectScenePos;
                }
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void parseAllSceneMusic(String allSceneMusic){
        try {
            // Called before the text is parsed, so a malformed response or a non-zero status still
            // ends with this clear having run.
            HomeFragment.clearAllSceneCache();
            JSONObject obj = new JSONObject(allSceneMusic);
            int statusCode = obj.optInt("status");
            if (statusCode == 0) {
                JSONObject dataObject = obj.optJSONObject("data");
                JSONArray albumArray = null;
                if (dataObject != null) {
                    albumArray = dataObject.optJSONArray("recordList");
                }
                int len = albumArray == null ? 0 : albumArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject tempObject = albumArray.optJSONObject(i);
                    AllSceneMusicData item = parseSceneAllItem(tempObject);
                    // Entries are added to the static allSceneMusicData list.
                    allSceneMusicData.add(item);
                }
                LogUtil.log(TAG+" parseAllSceneMusic len:"+len);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
/**
     * 解析添加智能设备的数据
     *
     * @param devicesInfo
     * @return
     */
    public static void parseSelectDevicesInfos(String devicesInfo) {
        // Builds the list of device categories, each with its device list and each device with its
        // type list. That list is saved per language, and then the image size of the first
        // category's first device is fetched.
        if (TextUtils.isEmpty(devicesInfo)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(devicesInfo);
            int statusCode = obj.optInt("status");
            if (statusCode == 0) {
                JSONArray devicecategory = obj.optJSONObject("data").optJSONArray("deviceCategory");

                if (devicecategory == null || devicecategory.length() == 0) {
                    return;
                }

                //解析每个设备分类
                List<SelectDeviceBean> selectDeviceBeans = new ArrayList<>();
                for (int i = 0; i < devicecategory.length(); i++) {
                    SelectDeviceBean selectDeviceBean = new SelectDeviceBean();
                    JSONObject deviceBean = devicecategory.optJSONObject(i);
                    int categoryId = deviceBean.optInt("categoryId");  //设备分类id
                    String channelId = deviceBean.optString("channelId"); //设备分类channelId
                    String lang = deviceBean.optString("lang"); //设备分类lang
                    String name = deviceBean.optString("name");   //设备分类name
                    selectDeviceBean.categoryId = categoryId;
                    selectDeviceBean.channelId = channelId;
                    selectDeviceBean.name = name;
                    selectDeviceBean.lang = lang;

                    //解析每个设备
                    JSONArray deviceListArray = deviceBean.optJSONArray("deviceList");
                    ArrayList<DeviceListBean> deviceListBeans = new ArrayList<>();
                    if (deviceListArray == null) {
                        // A category without "deviceList" ends the whole method, so nothing is
                        // saved, even for categories already parsed.
                        return;
                    }
                    for (int j = 0; j < deviceListArray.length(); j++) {
                        DeviceListBean model = new DeviceListBean();
                        JSONObject json = deviceListArray.optJSONObject(j);
                        String deviceName = json.optString("name");
                        String imageUrl = json.optString("imageUrl");
                        model.name = deviceName;
                        model.imageUrl = imageUrl;
                        JSONArray deviceTypeListArray = json.optJSONArray("deviceTypeList");
                        ArrayList<Integer> deviceTypeList = new ArrayList<>();
                        if (deviceTypeListArray == null) {
                            // Likewise, a single device without "deviceTypeList" stops the method
                            // before anything is saved.
                            return;
                        }
                        for (int k = 0; k < deviceTypeListArray.length(); k++) {
                            int deviceType = deviceTypeListArray.optInt(k);
                            deviceTypeList.add(deviceType);
                        }
                        model.deviceTypeList = deviceTypeList;

                        deviceListBeans.add(model);
                    }
                    selectDeviceBean.deviceList = deviceListBeans;

                    selectDeviceBeans.add(selectDeviceBean);
                }//for循环 设备分类结束

                // The key includes the current language, so each language keeps its own saved
                // copy.
                SleepaceApplication.getInstance().mSp.edit().
                        putString("server_devices_info" + LanguageUtil.getLanguage(SleepaceApplication.getInstance()), new Gson().toJson(selectDeviceBeans)).commit();

                // Fetches the image on the calling thread. LoadImage instead runs the same
                // download on an AsyncTask.
                String url = selectDeviceBeans.get(0).deviceList.get(0).imageUrl;
                loadImageFromNetwork(url);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步线程下载图片
     * @param url 网络地址
     */
    public static void LoadImage(String url){
         // The download runs in doInBackground. onPostExecute is empty, so the only result is the
         // width saved to preferences.
         new DownloadImageTask().execute(url);
    }

    /**
     * 下载图片的异步任务类
     */
    private static class DownloadImageTask extends AsyncTask<Object, Object,Void >{

        @Override
        protected Void doInBackground(Object... params) {
            // The first parameter must be the URL as a String, or the cast throws
            // ClassCastException.
            loadImageFromNetwork((String) params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }
    private static void loadImageFromNetwork(String uriString) {
        // Opens the URL and decodes only the image bounds. With inJustDecodeBounds set,
        // BitmapFactory allocates no pixel memory. Any failure is printed and nothing is saved.
        try {
            // URL for the image
            URL uri = new URL(uriString);

            // URLConnection for downloading image
            HttpURLConnection uc = (HttpURLConnection) uri.openConnection();

            InputStream content = uc.getInputStream();
            // 只读取图片尺寸，不解码图片内容
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(content,null,opts);

            int width = opts.outWidth;
            int outHeight = opts.outHeight;
            // Only the width is stored. If BitmapFactory cannot decode the stream it sets outWidth
            // to -1, and that value is saved.
            SleepaceApplication.getInstance().mSp.edit().putInt("key_image_size",width).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 读取本地json数据
     *
     * @param path json数据地址
     * @return 本地json数据
     */
    public static String getLocalData(String path) {
        // Reads an asset file whole into one UTF-8 string. The buffer size comes from available(),
        // and any IOException makes the method return "".
        String json = "";
        try {
            // 打开assets文件夹里面的文件
            InputStream inputStream = SleepaceApplication.getInstance().getAssets().open(path);
            // 获取文件的字节数
            int lenght = inputStream.available();
            // 创建byte数组
            byte[] buffer = new byte[lenght];
            // 将文件中的数据读到字节数组中
            inputStream.read(buffer);
            inputStream.close();
            // 将字节数组转换为字符串
            json = new String(buffer, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
        }

        return json;
    }


}
