/*
 * Static helpers for the login flow: checking typed credentials with toast feedback, restoring a
 * signed-in session from SharedPreferences without the network, and fetching per-device gesture
 * settings and music lists through NetUtils.post, then caching them locally. loginOffLine must
 * install the current user in GlobalInfo before it parses devices, scenes and albums, because
 * those steps read GlobalInfo.user. SocketHandler is the UI side of a connection attempt: one
 * message shows a blocking "connecting" dialog, and another closes it and asks the system to turn
 * Bluetooth on.
 */
package com.renledex.xiangshui.splash.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devices.bean.Nox2Gesture;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;
import com.renledex.xiangshui.devices.bean.ResultNox2Gesture;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.CheckInvalidUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {

    private static final String TAG = "LoginUtils";
    public static final int ERR_BLUETOOTH_NOT_OPEN = 0x300;
    private static final int MSG_START_CONNECT = 0x200;

    public static final String THIRD_LOGIN_TYPE = "third_login_type";
    public static final String THIRD_PART_LOGIN_KEY = "THIRD_PART_LOGIN_KEY";
    public static final int THIRD_PART_LOGIN_WAY = 3;

    public static final int LOGIN_REQUEST_CODE = 3;

    /**
     * Subclasses supply the Activity that hosts the dialog and the Bluetooth request.
     * connectDialog is only created when showDialog is true, so it can still be null when the
     * error message arrives.
     */
    public abstract static class SocketHandler extends Handler {
        private LoadingDialog connectDialog;
        private boolean showDialog;

        public SocketHandler(boolean showDialog) {
            this.showDialog = showDialog;
        }

        public abstract Activity getActivity();

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_CONNECT:
                    if (showDialog) {
                        connectDialog = new LoadingDialog(getActivity());
                        connectDialog.setCancelable(false);
                        connectDialog.setCanceledOnTouchOutside(false);
                        connectDialog.setMessage(R.string.connecting);
                        connectDialog.show();
                    }
                    break;

                // The dialog is dismissed before the Bluetooth prompt starts so the non-cancelable
                // dialog does not stay over it. The prompt is skipped when getActivity() returns
                // null.
                case ERR_BLUETOOTH_NOT_OPEN:
                    if (connectDialog != null && connectDialog.isShowing()) {
                        connectDialog.dismiss();
                    }
                    if (getActivity() != null) {
                        Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        getActivity().startActivityForResult(mIntent, 0x999);
                    }
                    break;
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows exactly one toast and
     * returns false. For example, "abc" with password "12" fails the account-format check and
     * never reaches the password checks.
     */
    public static boolean checkLoginArgs(Context context, String username, String password) {
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(context, context.getString(R.string.account_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        // The account must pass either the email check or the phone-number check.
        if (!CheckInvalidUtils.checkEmail(username) && !CheckInvalidUtils.checkPhoneNumber(username)) {
            Toast.makeText(context, context.getString(R.string.account_type_erro), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(context, context.getString(R.string.pwd_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Passwords shorter than six characters are rejected here; nothing here sets an upper
        // bound.
        if (password.length() < 6) {
            Toast.makeText(context, context.getString(R.string.login_password_too_short), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    /**
     * Rebuilds the session only from values saved on the device. It returns early when the
     * application instance is missing, the "userInfo" string is empty, or that string is not valid
     * JSON.
     */
    public static void loginOffLine() {
        if(SleepaceApplication.getInstance() == null){
            return;
        }
        boolean res = false;
        SharedPreferences sp = SleepaceApplication.getInstance().mSp;
        String userInfo = sp.getString("userInfo", "");
        String platforms = sp.getString("platforms", "");
        try {
            if (!TextUtils.isEmpty(userInfo)) {
                res = true;
                User user = JsonParser.parseUserInfo(new JSONObject(userInfo));
                // The password is stored under its own preference key and copied onto the parsed
                // user.
                user.password = sp.getString("password", "");
                GlobalInfo.setCurrentUser(user);
                SleepaceApplication.getInstance().setCurrentUserMemberID(GlobalInfo.user.getUserId());
                SleepaceApplication.getInstance().setCurrentUserSex(GlobalInfo.user.gender);
            } else {
                LogUtil.logTemp(TAG + "解析userInfo为空");
            }
        } catch (JSONException e) {
            res = false;
            e.printStackTrace();
            LogUtil.logTemp(TAG + "解析Login返回数据userInfo,出现异常");
        }
        LogUtil.log(TAG + " loginOffLine---------res:" + res + ",userInfo:" + userInfo);

        // Nothing below runs without a restored user, because every later step reads
        // GlobalInfo.user.
        if (!res) {
            return;
        }

        // Any exception from here on is printed and skips the remaining steps. The user set above
        // is kept, so a session can be only partly restored.
        try {
            if (!TextUtils.isEmpty(platforms)) {
                //解析绑定信息，本地配置的第三方
                JsonParser.parsePlatforms(new JSONArray(platforms));
            }
            String device_list = SPUtils.getWithUserId("deviceInfo", "");
            JsonParser.parseDeviceInfo(device_list, true);

            //解析小夜灯配置
            for (int i = 0; i < GlobalInfo.user.getDeviceCount(); i++) {
                Device device = GlobalInfo.user.getDevices().get(i);
                // Only these device types are cast to Nox and given a small-light config, read
                // from a key built from the device id.
                switch (device.deviceType) {
                    case 2:
                    case 11:
                    case 12:
                        String noxSmallLightConfig = SPUtils.getWithUserId(device.deviceId + "_key_small_light_config", "");
                        Nox nox = (Nox) device;
                        nox.smallLight = JsonParser.parseNoxLightConfig(noxSmallLightConfig);
                        break;
                }
            }

            String sceneInfos = sp.getString("scene_" + GlobalInfo.user.getUserId(), "");
            SceneUtils.parseSceneInfos(sceneInfos, true);
            // If "system" was never saved, parsing the empty string throws and the album step
            // below is skipped.
            JSONObject system = new JSONObject(sp.getString("system", ""));
            SleepUtil.SetGlobalInfos(system.optString("sleepSystem"), system.optString("chunyu3.0"), system.optString("smplan"), system.optString("xmly"));
            //解析绑定的专辑
            String result = SPUtils.getWithUserId("user_album_list_" + (int) ((SceneSleep) SceneUtils.getScene(100)).getSleepAidDeviceType(), "");
            JsonParser.parseAlbumInfo(result);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String removePrefix(String input) {
        if (input.contains("+86 ")) {
            return input.substring(4);
        }
        return input;
    }

    /**
     * 从服务器获取手势配置
     */
    public static void getGestureSetting() {
        for (Device device : GlobalInfo.user.getDevices()) {
            if (device != null && device.deviceType == 11) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("deviceId", device.deviceId);
                params.put("deviceType", device.deviceType);
                String result = NetUtils.post("/pro/config/device/setting/info/v2", params);
                Log.e(TAG, "getGestureSetting================== result = " + result);
                if (!TextUtils.isEmpty(result)) {
                    Gson gson = new Gson();
                    ResultNox2Gesture resultNox2Gesture = gson.fromJson(result, ResultNox2Gesture.class);
                    if (resultNox2Gesture.getStatus() == 0 && resultNox2Gesture.getData() != null) {
                        Nox2Gesture gestures = resultNox2Gesture.getData();
                        SPUtils.saveWithUserIdAndDeviceType(device.deviceType, "sp_key_gesture_info", gson.toJson(gestures));
                        Log.e(TAG, "getGestureSetting================== gestures = " + gestures);
                    }
                }
            }
        }
    }

    /**
     * The item created on the first line is replaced by the one Gson builds from the object's JSON
     * text.
     */
    private static Nox2GestureItem parseOneGesture(JSONObject jo) {
        Nox2GestureItem item = new Nox2GestureItem();
        Gson gson = new Gson();
        item = gson.fromJson(jo.toString(), Nox2GestureItem.class);
        return item;
    }

    /**
     * Empties the caller's params map and fills it again, so the map's earlier contents are lost.
     * Results are cached only when the response parses to at least one scene track.
     */
    public static void getSleepAidAndAlarmMusic(long musicVersion, short deviceType, HashMap<String, Object> params, SharedPreferences sp, String userId) {
        params.clear();
        params.put("musicVersion", musicVersion);
        params.put("deviceType", deviceType);
        String result = NetUtils.post(WebUrlConfig.URL_MUSIC_LIST, params);

        ArrayList<SleepMusic> scene = JsonParser.parseMusic(Music.MusicType.SCENE, result);
        if (scene != null && scene.size() > 0) {
            try {
                // The version to cache comes from data.musicVersion in the response; if that parse
                // throws, the version passed in is kept.
                musicVersion = new JSONObject(result).optJSONObject("data").optLong("musicVersion");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Keys take the form prefix_deviceType_userId, for example "music_11_42". Because the
            // left side is already a String, the '_' char is appended as text rather than added as
            // a number.
            sp.edit().putLong("musicVersion_" + deviceType + '_' + userId, musicVersion).commit();
            sp.edit().putString("music_" + deviceType + '_' + userId, result).commit();
        }

    }
}
