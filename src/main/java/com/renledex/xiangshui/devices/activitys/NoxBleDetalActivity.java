/*
 * Shows the settings screen for one Bluetooth device that arrives as a Device under
 * "extra_device", and lets the user open its sub-screens, unbind it, or pull logs from it.
 * initData looks up the user's device of the same type in GlobalInfo, and initUI shows or hides
 * rows by deviceType. Each onResume reloads saved preferences, registers a connection callback
 * through initManager and refreshes the firmware row; onPause unregisters the callback. Unbinding
 * goes through a confirmation dialog to UnBindTask2, which calls the server and reloads the device
 * and scene lists in the background, then clears local state and closes the screen. SyncLogTask
 * downloads two log files from a device IP kept in preferences.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.ClockListActivity;
import com.renledex.xiangshui.scenes.activitys.FirmwareUpdateActivity;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the device type, the device looked up from GlobalInfo and the manager obtained in
 * initManager; the click handlers, the version refresh and both background tasks all read these
 * fields.
 */
public class NoxBleDetalActivity extends BaseActivity {

    @InjectView(R.id.nox_setting2_si_device_id)
    SettingItem mSiDeviceId;

    @InjectView(R.id.nox_setting2_si_gesture)
    SettingItem mSiGesture;

    @InjectView(R.id.nox_setting2_si_alarm)
    SettingItem mSiAlarm;

    @InjectView(R.id.nox_setting2_si_fireware_ver)
    SettingItem mSiFirewareVer;

    @InjectView(R.id.nox_setting2_tv_delete)
    TextView mTvDelete;

    @InjectView(R.id.nox_setting2_si_mac_address)
    SettingItem mMacID;

    @InjectView(R.id.nox_setting2_si_wireless_auto)
    SettingItem mWirelessAuto;
    @InjectView(R.id.nox_setting2_si_restore_factory)
    SettingItem mRestoreFactory;

    @InjectView(R.id.nox_setting2_si_changewifi)
    SettingItem mSiChangeWifi;
    @InjectView(R.id.tv_device_setting)
    TextView mTvSettings;     //设备设置
    @InjectView(R.id.sa_last_time)
    SettingItem mSaLastTime;

    /**
     * Fetched again on every onResume by initManager; the unbind result stops and releases it
     * before the screen finishes.
     */
    private INoxManager mINoxManager;
    /**
     * Comes from the same GlobalInfo lookup as nox, cast to BleDevice; this instance is passed to
     * every sub-screen and to the unbind task.
     */
    private BleDevice bleDevice;
    /**
     * Wireless mode read from preferences in onResume: 1 picks the Bluetooth label, 2 (the
     * default) picks the DLNA label.
     */
    int method;
    private int timeOut = 25 * 1000;
    /**
     * Loaded in onResume from "wifi_name" plus deviceType; changeWifi saves it as the previous
     * name before a change is attempted.
     */
    private String wifiName;

    /**
     * Same GlobalInfo lookup as bleDevice, cast to Nox so that initUI can read its address.
     */
    private Nox nox;

    public static final int LIGHT_TYPE_WHITE = 0;
    public static final int LIGHT_TYPE_COLOR = 1;

    private Handler handler = new Handler();

    /**
     * Set only when initManager has to start a connection; the callback clears it on CONNECTED or
     * DISCONNECT, so the version row is refreshed at most once for each connection attempt.
     */
    private boolean mConnectedUpdateVersion;

    /**
     * Copied from the intent's device; it drives row visibility, the FAQ category, preference keys
     * and the version lookups.
     */
    private short deviceType;

    /**
     * Captured once in initData; UnBindTask2 compares deviceType against it to decide whether the
     * server-side sleep scene must be reset.
     */
    private short sleepSceneHelperDeviceType;

    @Override
    public void init(Bundle extra) {
        setContentView(R.layout.activity_device_nox_ble_setting);
        ButterKnife.inject(this);
        initData();
        initUI();
    }

    public void initData() {
        // The intent must carry a Device under "extra_device"; only its deviceType is used after
        // this point.
        Device device = (Device) getIntent().getSerializableExtra("extra_device");
        deviceType = device.deviceType;
        Log.e(TAG, "initData============== device:" + device);
        // The lookup goes by type, not by id, so the screen works on the user's stored device of
        // that type rather than on the instance passed in the intent.
        bleDevice = (BleDevice) GlobalInfo.user.getDevice(deviceType);

        //获取睡眠场景当前的助眠设备类型
        sleepSceneHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);

        nox = (Nox) GlobalInfo.user.getDevice(deviceType);
    }

    private void initUI() {
        mHeaderView.setTitle(SleepUtil.getProductName(deviceType));

        mMacID.setSubTitle(nox.address);
        mMacID.setAccessory(0);

        // Only types 23 and 24 show the working-time row, titled with sa_work_time.
        if (deviceType == 23 || deviceType == 24) {
            mSaLastTime.setVisibility(View.VISIBLE);
            mSaLastTime.setTitle(getString(R.string.sa_work_time));
        } else {
            mSaLastTime.setVisibility(View.GONE);
        }

        /**
         * only nox2w (deviceType == 12) shows wifi name, device settings,
         * wireless auto, restore factory settings and mac address.
         */
        if (deviceType != 12) {
            mSiChangeWifi.setVisibility(View.GONE);
            mTvSettings.setVisibility(View.GONE);
            mWirelessAuto.setVisibility(View.GONE);
            mRestoreFactory.setVisibility(View.GONE);
            mMacID.setVisibility(View.GONE);
        }
        // This block must come after the hide above, because it turns rows back on. For type 23
        // the wifi, restore and MAC rows reappear while the settings header and wireless row stay
        // hidden; for type 24 only the restore row reappears.
        if (deviceType == 23) {
            mSiChangeWifi.setVisibility(View.VISIBLE);
            mRestoreFactory.setVisibility(View.VISIBLE);
            mMacID.setVisibility(View.VISIBLE);
        } else if (deviceType == 24) {
            mSiChangeWifi.setVisibility(View.GONE);
            mRestoreFactory.setVisibility(View.VISIBLE);
            mMacID.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every onResume. It registers baseCallback under TAG and, if the device is not
     * connected, starts a connection and marks that the version row should be refreshed once the
     * connection succeeds.
     */
    private void initManager() {
        mINoxManager = (INoxManager) DeviceManager.getManager(this, bleDevice);
        mINoxManager.registCallBack(baseCallback, TAG);
        //未连接时主动连接设备,连接成功后再更新版本信息
        if (mINoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            mINoxManager.connectDevice();
            mConnectedUpdateVersion = true;
        }
    }

    /**
     * Pairs with initManager through onPause; if no manager was ever obtained, there is nothing to
     * unregister.
     */
    private void unInitManager() {
        if (null != mINoxManager) {
            mINoxManager.unRegistCallBack(baseCallback);
        }
    }

    /**
     * Listens for connection changes only; data callbacks are ignored on this screen.
     */
    private BaseCallback baseCallback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager baseManager, String deviceId, CONNECTION_STATE state) {
            // State changes are posted to the UI thread because the handler touches views through
            // updateVersionInfo.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Clearing the flag first makes the refresh a one-shot, even if more CONNECTED
                    // events follow.
                    if (state == CONNECTION_STATE.CONNECTED && mConnectedUpdateVersion) {
                        mConnectedUpdateVersion = false;
                        updateVersionInfo();
                    }
                    // A failed attempt also clears the flag, so a later CONNECTED event on its own
                    // does not trigger a refresh.
                    if (state == CONNECTION_STATE.DISCONNECT && mConnectedUpdateVersion) {
                        mConnectedUpdateVersion = false;
                    }
                }
            });
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {

        }
    };

    /**
     * Each id in the annotation has its own case; rows hidden by initUI can't be clicked, so the
     * handlers have no visibility checks of their own.
     */
    @Override
    @OnClick({R.id.nox_setting2_si_alarm, R.id.nox_setting2_si_fireware_ver,
            R.id.nox_setting2_si_questions, R.id.nox_setting2_si_use_guide,
            R.id.nox_setting2_si_gesture, R.id.nox_setting2_tv_delete,
            R.id.nox_setting2_si_wireless_auto, R.id.nox_setting2_si_restore_factory, R.id.nox_setting2_si_changewifi,
            R.id.sa_last_time, R.id.nox_sync_log})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nox_setting2_si_alarm:
                setAlarm();
                break;
            case R.id.nox_setting2_si_gesture:
                gestureControl();
                break;
            case R.id.nox_setting2_si_questions:
                toQuestions();
                break;
            case R.id.nox_setting2_si_use_guide:
                toUserGuide();
                break;
            case R.id.nox_setting2_si_fireware_ver:
                toUpdate();
                break;
            case R.id.nox_setting2_tv_delete:
                deleteDevice();
                break;
            case R.id.nox_setting2_si_wireless_auto:
                wirelessSet();
                break;
            case R.id.nox_setting2_si_restore_factory:
                restoreFactorySet();
                break;
            case R.id.nox_setting2_si_changewifi:
                changeWifi();
                break;
            case R.id.sa_last_time:
                saAromaLastTime();
                break;
            case R.id.nox_sync_log:
                new SyncLogTask(mContext).execute();
                break;
            default:
                break;
        }
    }

    /**
     * Passes bleDevice under the same "extra_device" key this screen reads, so the next screen can
     * look it up the same way.
     */
    private void saAromaLastTime() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", bleDevice);
        startActivityWithBundle(AromaManagerActivity.class, bundle);
    }

    private void wirelessSet() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", bleDevice);
        startActivityWithBundle(WirelessAudioModeActivity.class, bundle);
    }

    /**
     * commit() writes the "add_device_from_key" marker synchronously, so it is stored before the
     * restore screen starts.
     */
    private void restoreFactorySet() {
        mSp.edit().putString("add_device_from_key", "add_device_from_nox2w_detail").commit();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", bleDevice);
        startActivityWithBundle(RestoreFactorySettingsActivity.class, bundle);
    }

    /**
     * onResume shows this saved previous name instead of wifiName whenever
     * "wifi_name_change_result" is stored as false.
     */
    private void changeWifi() {
        //先保存一份当前的WIFI,当设置失败时可以使用此信息。
        SPUtils.saveWithUserId("device_pre_wifi_name" + deviceType, wifiName);

        mSp.edit().putString("add_device_from_key", "add_device_from_nox2w_detail").commit();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", bleDevice);
        bundle.putString("extra_from", TAG);
        startActivityWithBundle(Nox2WConfigurationActivity.class, bundle);
    }

    /**
     * When unbinding is allowed, a bottom dialog asks for confirmation and only its confirm button
     * starts UnBindTask2; otherwise a warning tells the user to stop the scene first.
     */
    private void deleteDevice() {
        if (canUnbind()) {
            final CommonDialog dialog = new CommonDialog(this, R.style.DateDialog, R.layout.dialog_view_account_exit, 1.0F);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.common_dialog_style);
            dialog.setMethod(new CommonDialog.Method() {
                @Override
                public void setView(final CommonDialog dialog, View view) {
                    view.findViewById(R.id.dialog_exit_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The task runs against bleDevice, the same instance shown on this
                            // screen.
                            new UnBindTask2(NoxBleDetalActivity.this, bleDevice).execute();
                        }
                    });
                    view.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    String string = getString(R.string.unbind_device_tips);
                    String tips = SleepUtil.appNamePlaceHolder(NoxBleDetalActivity.this, string);
                    ((TextView) view.findViewById(R.id.dialog_exit_title)).setText(tips);
                    ((TextView) view.findViewById(R.id.dialog_exit_confirm)).setText(getString(R.string.delete_device));
                }
            });
            dialog.show();
        } else {
            DialogUtil.showWarningType(this, getString(R.string.can_not_be_delete),
                    getString(R.string.device_need_stop_scene_before_delete), getString(R.string.confirm), true);
        }
    }

    /**
     * Blocks unbinding only when both conditions hold. Example: the scene's sleep-aid device id
     * equals bleDevice.deviceId and getSceneStatus() is true, so the method returns false and the
     * warning is shown; if either condition fails, it returns true.
     */
    private boolean canUnbind() {
        //当播放的是当前的设备还在播放时，则不允许解绑

        //判断睡眠场景的助眠设备是否是当前设备
        Device sceneSleepDevice = SceneUtils.getDevice(((SceneSleep) SceneUtils.getScene(100)).getSleepAidDeviceId());
        return !bleDevice.deviceId.equals(sceneSleepDevice.deviceId) || !GlobalInfo.getSceneStatus();
    }

    private void toQuestions() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("extra_title", getString(R.string.common_problem));
        intent.putExtra("extra_url", SleepUtil.getDescUrl("pro_faqs"));
        // "nox2" is also the fallback for any type not listed below, so only types 12, 23 and 24
        // change the category.
        String extraCategory = "nox2";
        if (deviceType == 11) {
            extraCategory = "nox2";
        } else if (deviceType == 12) {
            extraCategory = "nox2w";
        } else if (deviceType == 23) {
            extraCategory = "aroma";
        } else if (deviceType == 24) {
            extraCategory = "aroma_sa1001_2";
        }

        intent.putExtra("extra_category", extraCategory);
        intent.putExtra("tab", "problem");
        intent.putExtra("extra_show", false);
        intent.putExtra("extra_need_host", false);
        startActivity4I(intent);
    }

    private void toUserGuide() {
        Intent intent = new Intent(this, Nox2IntroduceActivity.class);
        intent.putExtra("from", 1);
        intent.putExtra("deviceType", deviceType);
        startActivity(intent);
    }

    private void gestureControl() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", bleDevice);
        startActivityWithBundle(Nox2GestureSettingActivity.class, bundle);
    }

    private void setAlarm() {
        startActivity(new Intent(this, ClockListActivity.class));
    }

    /**
     * Both have_new_version and need_to_hide take the same hasNewVersion() value from the cached
     * VersionInfo for this type.
     */
    private void toUpdate() {
        VersionInfo info = GlobalInfo.getDeviceVersion(bleDevice.deviceType);
        Intent intent = new Intent(this, FirmwareUpdateActivity.class);
        intent.putExtra("from", "deviceDetail");
        intent.putExtra("device", bleDevice);
        intent.putExtra("current_version", info.curVerCode);
        intent.putExtra("new_version", info.newVerCode);
        intent.putExtra("have_new_version", info.hasNewVersion());
        intent.putExtra("new_version_tips", info.updateInfo);
        intent.putExtra("need_to_hide", info.hasNewVersion());
        startActivity4I(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Falls back to 2 when nothing is saved; a stored value other than 1 or 2 leaves s null,
        // which goes straight to setSubTitle.
        method = SPUtils.getWithUserId("wireless_auto_mode_" + bleDevice.deviceType, 2);
        String s = null;
        if (method == 1) {
            s = getString(R.string.wirless_method_bluetooth);
        } else if (method == 2) {
            s = getString(R.string.wirless_method_dlan);
        }
        mWirelessAuto.setSubTitle(s);
        // The manager is set up before the version row is drawn; the row first shows cached info
        // and is drawn again from the callback once a new connection succeeds.
        initManager();
        updateVersionInfo();
        mSiDeviceId.setSubTitle(bleDevice.deviceName);

        wifiName = SPUtils.getWithUserId("wifi_name" + deviceType, "");
        String preWifiName = SPUtils.getWithUserId("device_pre_wifi_name" + deviceType, "");
        // Defaults to true, so the current wifi name is shown unless a failed change was recorded,
        // in which case the name saved by changeWifi is shown.
        Boolean isChangeWifiNameSuccess = SPUtils.getWithUserId("wifi_name_change_result" + deviceType, true);
        mSiChangeWifi.setSubTitle(isChangeWifiNameSuccess ? wifiName : preWifiName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unInitManager();
    }

    /**
     * Chooses one of three subtitles. A pending update shows have_new_update in COLOR_2.
     * Otherwise, if a version is known, it shows the version name. Example: curVerCode 3 and
     * curVerName "1.2" give "V1.2" for type 24 and "1.2" for other types. If curVerCode is 0, the
     * row shows the not_connect text.
     */
    private void updateVersionInfo() {
        VersionInfo info = GlobalInfo.getDeviceVersion(deviceType);
        if (info.hasNewVersion()) {
            mSiFirewareVer.setSubTitle(getString(R.string.have_new_update));
            mSiFirewareVer.setSubTitleTextColor(getResources().getColor(R.color.COLOR_2));
        } else {
            mSiFirewareVer.setSubTitleTextColor(getResources().getColor(R.color.COLOR_4));
            // A curVerCode of 0 means no version is known; UnBindTask2 also sets it to 0 after a
            // successful unbind.
            if (info.curVerCode > 0) {
                if (deviceType != 24) {
                    mSiFirewareVer.setSubTitle("" + info.curVerName);
                } else {
                    mSiFirewareVer.setSubTitle("V" + info.curVerName);
                }
            } else {
                mSiFirewareVer.setSubTitle(String.format(getString(R.string.not_connect), getString(R.string.nox2)));
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    /**
     * Unbinds the device on the server, then reloads devices, night-light settings and scenes in
     * the background; onPostExecute clears local data and closes the screen, or shows an error.
     */
    public class UnBindTask2 extends BaseTask<Void, Void, Boolean> {
        String errMsg;

        Context context;
        Device device;

        boolean isSleepHelperDevice;

        UnBindTask2(Context context, Device device) {
            super(context);
            this.context = context;
            this.device = device;

            // Read in the constructor, before doInBackground changes and reloads the scene, so
            // onPostExecute sees the sleep-aid type from before the unbind.
            isSleepHelperDevice = SceneUtils.getSleepHelpDeviceType(100) == device.deviceType;
        }

        @Override
        protected void onPreExe() {
            showLoading(R.string.waiting);
        }

        /**
         * Returns true only after every step from the unbind call to the local config cleanup has
         * run. A null response or a JSONException returns false with errMsg unset; a non-zero
         * status returns false with the server's "msg".
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("deviceType", String.valueOf(device.deviceType));
                map.put("deviceId", device.deviceId);
                String jsUnBind = NetUtils.post(WebUrlConfig.URL_UNBIND_DEVICE, map);
                LogUtil.log(TAG + " unbind res:" + jsUnBind);
                if (jsUnBind != null) {
                    JSONObject json = new JSONObject(jsUnBind);
                    // Only status 0 counts as success; any other status keeps the server message
                    // for the error dialog.
                    if (json.optInt("status") == 0) {
                        //删除本地的固件版本信息
                        GlobalInfo.getDeviceVersion(device.deviceType).curVerCode = 0;

                        // Uses the activity's deviceType and the type captured in initData rather
                        // than the task's own device fields.
                        if (deviceType == sleepSceneHelperDeviceType) {
                            //重新设置服务器上的助眠设备
                            SceneBase sceneBase = SceneUtils.getScene(100);
                            // Sets the sleep-aid device type to -1 and removes the alarm device,
                            // then posts the whole scene back; the response of that post is not
                            // checked.
                            sceneBase.changeSleepAidDevice(String.valueOf(GlobalInfo.user.getUserId()), (short) -1);
                            //服务器上的助眠设备没有选择,闹钟也是无效的
                            sceneBase.removeAlarmDevice();
                            HashMap<String, Object> sceneParams = new HashMap<>();
                            sceneParams.put("scene", SceneUtils.toJson(sceneBase));
                            NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, sceneParams);
                        }
                        //更新本地的设备列表
                        String userDevices = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null);
                        LogUtil.log(TAG + " deviceRes:" + userDevices);
                        if (!TextUtils.isEmpty(userDevices)) {
                            json = new JSONObject(userDevices);
                            if (json.optInt("status") == 0) {
                                JSONArray array = json.optJSONArray("data");
                                // A missing "data" array saves an empty string, so the cached
                                // device list and the parsed user devices are both cleared.
                                String deviceInfo = "";
                                if (array != null) {
                                    deviceInfo = array.toString();
                                }
                                SPUtils.saveWithUserId("deviceInfo", deviceInfo);
                                JsonParser.parseDeviceInfo(deviceInfo, false);

                                //当有设备被删除时,从后台重新获取设备的小夜灯设置
                                int count = GlobalInfo.user.getDevices().size();
                                for (int i = 0; i < count; i++) {
                                    Device d = GlobalInfo.user.getDevices().get(i);
                                    // Only types 2, 11 and 12 have night-light settings fetched;
                                    // each of these is cast to Nox to store the parsed config.
                                    switch (d.deviceType) {
                                        case 2:
                                        case 11:
                                        case 12:
                                            HashMap<String, Object> lightParams = new HashMap<>();
                                            lightParams.put("deviceId", d.deviceId);
                                            String str = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, lightParams);
                                            LogUtil.log(TAG + " device:" + d + ",config:" + str);
                                            ((Nox) d).smallLight = JsonParser.parseNoxLightConfig(str);
                                            // A null response is stored as an empty string, so the
                                            // saved key always holds a string.
                                            if (str == null) {
                                                str = "";
                                            }
                                            SPUtils.saveWithUserId(d.deviceId + "_key_small_light_config", str);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }

                        //获取场景列表
                        String sceneRes = NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null);
                        LogUtil.log(TAG + " sceneRes:" + sceneRes);
                        // The scene list is reloaded after the earlier scene update, so local
                        // scenes match what the server now holds.
                        SceneUtils.parseSceneInfos(sceneRes);
                        //更新音量数据
                        if (User.sleepHelperConfigs.size() > 0) {
                            // The first sleep-helper config's volume becomes the saved volume, and
                            // only when at least one config exists.
                            SPUtils.save("sp_key_sleephelper_volume", User.sleepHelperConfigs.get(0).getVolume());
                        }
                        //当有设备被删除时,删除此设备的本地监测配置
                        AutoStartHelper.deleteMonitorConfigLocal(device.deviceType);
                        // Removes the sleep config key built from the activity's deviceType, while
                        // the monitor cleanup above uses the task's device type.
                        SPUtils.removeWithUserId("sp_sleep_configs" + deviceType);
                        return true;
                    } else {
                        errMsg = json.optString("msg");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            hideLoading();
            if (aBoolean) {

                SleepUtil.initGuideDialogSp(device);

                // Uses the value captured in the constructor, because the background step may
                // already have changed the scene's sleep-aid type.
                if (isSleepHelperDevice) {
                    //助眠设备被删除时,通知首页刷新专辑列表
                    Intent intent = new Intent("action_home_fragment_album_list_changed");
                    sendBroadcast(intent);

                    //当nox2w或aroma被删除时,则把正在发布音乐的标识置为否
                    if (device.deviceType == 12 || device.deviceType == 23) {
                        GlobalInfo.mIsMuiscRunnging = false;
                    }
                }

                // Only a Nox2WManager gets connectStop before release; other managers are released
                // directly.
                if (mINoxManager instanceof Nox2WManager) {
                    Nox2WManager noxManager = (Nox2WManager) mINoxManager;
                    if (null != noxManager) {
                        noxManager.connectStop();
                    }
                }

                mINoxManager.release();
                GlobalInfo.user.deleteAlarm(deviceType);
                SPUtils.removeWithUserIdAndDeviceType(device.deviceType, "sp_key_gesture_info");

                SPUtils.removeSAWBDeviceInfos(device.deviceType);

                //删除当前设备的闹钟信息
                AlarmUtils.alarmDeleteLocalByType(deviceType);
                // Once the last device is gone, both sleep-scene first-click flags are reset to
                // false so the device-selection flow can run again.
                if (GlobalInfo.user.getDeviceCount() == 0) {
                    //如果无设备 第一次点击睡眠场景时选择的设备标志应重置
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putBoolean(SceneUtils.KEY_SP_IS_FIRST_CLICK_SLEEP_SCENE, false);
                    editor.putBoolean(SceneUtils.KEY_SP_ADD_NEW_DEVICE, false);
                    editor.commit();
                }
                finish();
            } else {
                errMsg = TextUtils.isEmpty(errMsg) ? getString(R.string.unbind_fail) : errMsg;
                DialogUtil.showTips(context, errMsg);
            }
        }
    }

    /**
     * Downloads stdout.log and stderr.log over HTTP from the device IP saved under "key_nox2w_ip";
     * if no IP is saved, it fails without any network call.
     */
    private class SyncLogTask extends BaseTask<Void, Void, Boolean> {

        public SyncLogTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExe() {
            showLoading(R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String ip = SPUtils.getWithUserId("key_nox2w_ip", "");
            if (!TextUtils.isEmpty(ip)) {
                String urlStdOut = "http://" + ip + "/stdout.log";
                String urlStdErr = "http://" + ip + "/stderr.log";
                // Underscore-separated fields give a file name with no spaces or colons.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                HttpURLConnection uRLConnection = null;
                InputStream is = null;
                BufferedReader buffer = null;
                try {
                    URL url = new URL(urlStdOut);
                    uRLConnection = (HttpURLConnection) url.openConnection();
                    uRLConnection.setRequestMethod("GET");
                    // A non-200 reply skips reading the body but does not stop the second request.
                    if (uRLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // 从服务器获得一个输入流
                        is = uRLConnection.getInputStream();
                        // Bodies are decoded as GBK and rebuilt line by line, with each line
                        // ending in a newline.
                        buffer = new BufferedReader(new InputStreamReader(is, "GBK"));
                        StringBuffer bs = new StringBuffer();
                        String str = null;
                        while ((str = buffer.readLine()) != null) {
                            bs.append(str).append("\n");
                        }
                        // The stdout body is only written to the log; only the stderr body is also
                        // saved to a file.
                        String stdoutRes = bs.toString();
                        LogUtil.log(TAG + " sync log stdoutRes:" + stdoutRes);
                    }

                    url = new URL(urlStdErr);
                    uRLConnection = (HttpURLConnection) url.openConnection();
                    uRLConnection.setRequestMethod("GET");
                    if (uRLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // 从服务器获得一个输入流
                        is = uRLConnection.getInputStream();
                        buffer = new BufferedReader(new InputStreamReader(is, "GBK"));
                        StringBuffer bs = new StringBuffer();
                        String str = null;
                        while ((str = buffer.readLine()) != null) {
                            bs.append(str).append("\n");
                        }
                        String stderrRes = bs.toString();
                        LogUtil.log(TAG + " sync log stderrRes:" + stderrRes);
                        LogUtil.saveLog("stderr_" + simpleDateFormat.format(new Date()) + ".log", stderrRes);

                    }
                    // Success means both requests finished without an IOException, even if either
                    // reply was not HTTP 200.
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (null != uRLConnection) {
                        uRLConnection.disconnect();
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Skips hiding the loading view and showing the result when the activity is no longer
            // alive.
            if (ActivityUtil.isActivityAlive(mContext)) {
                hideLoading();
                if (aBoolean) {
                    DialogUtil.showTips(mContext, R.string.sync_log_success);
                } else {
                    DialogUtil.showTips(mContext, R.string.sync_log_fail);
                }
            }
        }
    }

}
