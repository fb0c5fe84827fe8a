/*
 * Runs the settings screen of one Wi-Fi Nox device. It shows firmware state, device name, address,
 * temperature unit, SSID and clock-sleep window, and it opens the alarm, clock-sleep,
 * Wi-Fi-change, firmware, guide and FAQ screens. init reads the device from the intent and from
 * the shared GlobalInfo.user, and onResume rebuilds every label each time the screen returns to
 * the front. Deleting passes canUnbind, then a bottom confirm dialog, then UnBindTask. UnBindTask
 * unbinds on the server, reloads the device and scene lists into shared state, clears local
 * settings for the device and finishes the activity.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxClockSleep;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.ClockListActivity;
import com.renledex.xiangshui.scenes.activitys.FirmwareUpdateActivity;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 香睡wifi 设置
 */
public class NoxWifiDetailActivity extends BaseActivity{

    public static final int STATUS_BACK_SETTING = 20;

    public static final String EXTRA_LAST_POSITION = "extra_last_position";

    @InjectView(R.id.nox_setting_si_device_id) SettingItem mSiDeviceId;
    @InjectView(R.id.nox_setting_si_mac_address) SettingItem nox_setting_si_mac_address;
    @InjectView(R.id.nox_setting_si_fireware_ver) SettingItem mSiFirewareVer;
    @InjectView(R.id.nox_setting_si_alarm) SettingItem mSiAlarm;
    @InjectView(R.id.nox_setting_si_clock_sleep) SettingItem mSiClockSleep;
    @InjectView(R.id.nox_setting_switch_wifi) SettingItem mSwitchWifi;
    @InjectView(R.id.nox_setting_rb_unit_c) RadioButton mRbUnitC;
    @InjectView(R.id.nox_setting_rb_unit_f) RadioButton mRbUnitF;
    @InjectView(R.id.nox_setting_rg_unit) RadioGroup mRgUnit;
    @InjectView(R.id.nox_setting_tv_delete) TextView mTvDelete;

    private static final int MSG_WIFI_NAME_CHANGE = 1;

    /**
     * Obtained in initData only when the intent device is a Nox. It is released in
     * UnBindTask.onPostExecute before the device is removed from the user.
     */
    private INoxManager mINoxManager;

    private short deviceType;
    /**
     * Device type tied to the sleep scene (id 100), read once in initData. UnBindTask compares it
     * with deviceType to decide whether that scene must drop this device.
     */
    private short sleepHelperDeviceType;
    private Nox nox;
    private NoxClockSleep noxClockSleep;

    /**
     * setContentView must come before ButterKnife.inject, because inject looks views up in that
     * layout. The listener is attached before the first onResume, so onResume's setChecked call
     * reaches it. That does no harm: the checked unit equals the stored one, so no request is
     * sent.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_nox_setting);
        ButterKnife.inject(this);
        initData();
        initUI();

        mRgUnit.setOnCheckedChangeListener(onCheckedChangeListenerImpl);
    }

    /**
     * Takes only the type from the serialized "extra_device". nox is then fetched from
     * GlobalInfo.user by that type, so this screen and UnBindTask work on the shared device object
     * rather than the intent's copy.
     */
    public void initData() {
        Device dev = (Device) getIntent().getSerializableExtra("extra_device");
        deviceType = dev.deviceType;
        if (dev instanceof Nox) {
            nox = (Nox)GlobalInfo.user.getDevice(deviceType);
            noxClockSleep = new NoxClockSleep();
            // This replaces the object created on the line above. noxClockSleep now refers to the
            // Nox's own clock-sleep settings, so changes made to those settings are seen by
            // setClockSleepTime on each onResume.
            noxClockSleep = nox.noxClockSleep;
            mINoxManager = (INoxManager) DeviceManager.getManager(this, nox);
        }
        sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
    }

    private void initUI() {
        mHeaderView.setTitle(SleepUtil.getProductName(deviceType));
    }

    /**
     * Runs again after each sub-screen closes, so the firmware, SSID, unit and clock-sleep labels
     * reflect changes made elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();

        VersionInfo versionInfo = GlobalInfo.getDeviceVersion(deviceType);
        LogUtil.e(TAG, "-------onResume--------deviceType:  " + deviceType);
        LogUtil.e(TAG, "-------onResume--------ver:  " + versionInfo);
        // There are three firmware labels: a new version is available, the current version name,
        // or not connected. A curVerCode of 0.0f counts as unknown, and UnBindTask sets exactly
        // that value after a successful unbind.
        if(versionInfo.hasNewVersion()) {
            mSiFirewareVer.setSubTitle(getString(R.string.have_new_update));
            mSiFirewareVer.setSubTitleTextColor(getResources().getColor(R.color.COLOR_2));
        } else {
            if(versionInfo.curVerCode > 0.0f) {
                mSiFirewareVer.setSubTitle("V" + versionInfo.curVerName);
            } else {
                mSiFirewareVer.setSubTitle(String.format(getString(R.string.not_connect), getString(R.string.nox)));
            }
            mSiFirewareVer.setSubTitleTextColor(getResources().getColor(R.color.COLOR_4));
        }

        // device id
        mSiDeviceId.setSubTitle(nox.deviceName);
        mSiDeviceId.setAccessory(0);

        // mac address
        nox_setting_si_mac_address.setSubTitle(nox.address);
        nox_setting_si_mac_address.setAccessory(0);

        // temperature unit
        int temperatureUnit = SPUtils.getWithUserId("the_temperature_unit", 1);
        if(temperatureUnit == 1) {
            mRbUnitC.setChecked(true);
        } else if(temperatureUnit == 2) {
            mRbUnitF.setChecked(true);
        }

        // SSID
        String wifiName = SPUtils.getWithUserId("wifi_name" + deviceType, nox.wifiName);
        if(null == wifiName) {
            wifiName = nox.wifiName;
        }
        mSwitchWifi.setSubTitle(wifiName);

        setClockSleepTime();
    }

    /**
     * Shows the off text unless clock sleep is enabled. Otherwise it builds "start-end", following
     * the system 24-hour setting. In 12-hour mode each end is the 12-hour hour, a colon, the
     * minute formatted by StringUtil.DF_2, and the AM or PM string chosen separately for start and
     * end.
     */
    private void setClockSleepTime() {
        String clockSleepTime = getString(R.string.sleep_remind_off);
        if (noxClockSleep.isClockSleep) {
            String FROM;
            String TO;
            if (TimeUtill.HourIs24()) {
                FROM = TimeUtill.formatMinute(noxClockSleep.startHour, noxClockSleep.startMinute);
                TO = TimeUtill.formatMinute(noxClockSleep.endHour, noxClockSleep.endMinute);
                clockSleepTime = FROM + "-" + TO;
            } else {
                String fromInterval = TimeUtill.isAM(noxClockSleep.startHour, noxClockSleep.startMinute) ? getString(R.string.am) : getString(R.string.pm);
                String toInterval = TimeUtill.isAM(noxClockSleep.endHour, noxClockSleep.endMinute) ? getString(R.string.am) : getString(R.string.pm);
                FROM = TimeUtill.getHour12(noxClockSleep.startHour) + ":" + StringUtil.DF_2.format(noxClockSleep.startMinute) + fromInterval;
                TO = TimeUtill.getHour12(noxClockSleep.endHour) + ":" + StringUtil.DF_2.format(noxClockSleep.endMinute) + toInterval;
                clockSleepTime = FROM + "-" + TO;
            }
        }
        mSiClockSleep.setSubTitle(clockSleepTime);
    }

    @OnClick({R.id.nox_setting_si_alarm, R.id.nox_setting_si_clock_sleep, R.id.nox_setting_si_fireware_ver,R.id.nox_setting_tv_delete,
            R.id.nox_setting_switch_wifi,R.id.nox_setting_si_use_guide,R.id.nox_setting_si_questions})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nox_setting_si_alarm: // 闹钟
                setAlarm();
                break;

            case R.id.nox_setting_si_fireware_ver: // firmware update
                toUpdate();
                break;

            case R.id.nox_setting_si_clock_sleep: // clock sleep
                toClockSleepActivity();
                break;

            case R.id.nox_setting_switch_wifi: // change wifi
                toChangeWifi();
                break;

            case R.id.nox_setting_si_use_guide: // user guide
                toUserGuide();
                break;

            case R.id.nox_setting_si_questions: // common question
                toQuestions();
                break;

            case R.id.nox_setting_tv_delete: // delete device
                deleteDevice();
                break;
        }
    }

    /**
     * Shows the confirm dialog only when canUnbind allows it. Otherwise a warning explains that
     * the running scene must be stopped first.
     */
    private void deleteDevice() {
        if(canUnbind()) {
            CommonDialog dialog = new CommonDialog(this, R.style.DateDialog, R.layout.dialog_view_account_exit, 1.0F);
            Window w = dialog.getWindow();
            w.setGravity(Gravity.BOTTOM);
            w.setWindowAnimations(R.style.common_dialog_style);
            dialog.setMethod(new CommonDialog.Method() {
                @Override
                public void setView(final CommonDialog dialog, View view) {
                    view.findViewById(R.id.dialog_exit_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // The dialog is dismissed before the task starts. UnBindTask then
                            // shows its own loading indicator and finishes the activity when it
                            // succeeds.
                            dialog.dismiss();
                            new UnBindTask(NoxWifiDetailActivity.this, nox).execute();
                        }
                    });

                    view.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                        }
                    });
                    // The tip string goes through SleepUtil.appNamePlaceHolder before display.
                    String raw = getString(R.string.unbind_device_tips);
                    String tips = SleepUtil.appNamePlaceHolder(NoxWifiDetailActivity.this, raw);
                    ((TextView) view.findViewById(R.id.dialog_exit_title)).setText(tips);

                    ((TextView) view.findViewById(R.id.dialog_exit_confirm)).setText(getString(R.string.delete_device));
                }
            });
            dialog.show();
        } else {
            DialogUtil.showWarningType(this, getString(R.string.can_not_be_delete), getString(R.string.device_need_stop_scene_before_delete), getString(R.string.confirm), true);
        }
    }

    /**
     * Returns false at once if any scene with id 101, 102 or 103 contains device type 2 and
     * GlobalInfo.noxWorkMode reports that scene as running. A null noxWorkMode skips this check.
     * Next, if this Nox is the sleep aid device of scene 100 and GlobalInfo.getSceneStatus() is
     * true, the result is also false.
     */
    private boolean canUnbind() {
        boolean canUnbind = true;
        // 若当前设备处于贪睡闹钟，弹框提示不让删除
        for (int i = 0; i < User.scenes.size(); i++) {
            int sceneId = User.scenes.get(i).getSceneId();
            switch (sceneId) {
                case 101:
                case 102:
                case 103:
                    if (User.scenes.get(i).hasDevice((short) 2) && GlobalInfo.noxWorkMode != null && GlobalInfo.noxWorkMode.isSceneRun(sceneId)) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        // this device is the sleep aid device of the running sleep scene: cannot delete
        SceneSleep scene = (SceneSleep) SceneUtils.getScene(100);
        String sleepAidDeviceId = scene.getSleepAidDeviceId();
        Device sleepAidDevice = SceneUtils.getDevice(sleepAidDeviceId);
        if (nox.deviceId.equals(sleepAidDevice.deviceId)) {
            if (GlobalInfo.getSceneStatus()) {
                canUnbind = false;
            }
        }
        return canUnbind;
    }

    /**
     * Opens the FAQ page for the "nox" category in WebViewActivity, on the "problem" tab, through
     * BaseActivity's startActivity4I.
     */
    private void toQuestions() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("extra_title", getString(R.string.common_problem));
        intent.putExtra("extra_url", SleepUtil.getDescUrl("pro_faqs"));
        intent.putExtra("extra_category", "nox");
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

    /**
     * Opens AddNoxActivity in Wi-Fi change mode for this device type. On return, onResume reads
     * the SSID again from preferences.
     */
    private void toChangeWifi() {
        Intent intent = new Intent(this, AddNoxActivity.class);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("CHANGE_WIFI", true);
        intent.putExtra("extra_from", "deviceDetail");
        startActivity(intent);
    }

    /**
     * Passes the type and id of the device this screen shows.
     */
    private void toClockSleepActivity() {
        Intent intent = new Intent(this, ClockSleepActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("deviceType", deviceType);
        bundle.putString("deviceId", nox.deviceId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void setAlarm() {
        Intent intent = new Intent(this, ClockListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("deviceType", deviceType);
        bundle.putString("deviceId", nox.deviceId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Passes the version data read at click time. The result of hasNewVersion is sent as both
     * "have_new_version" and "need_to_hide".
     */
    private void toUpdate() {
        VersionInfo versionInfo = GlobalInfo.getDeviceVersion(deviceType);
        Intent intent = new Intent(this, FirmwareUpdateActivity.class);
        intent.putExtra("from", "deviceDetail");
        intent.putExtra("device", nox);
        intent.putExtra("current_version", versionInfo.curVerCode);
        intent.putExtra("new_version", versionInfo.newVerCode);
        intent.putExtra("have_new_version", versionInfo.hasNewVersion());
        intent.putExtra("new_version_tips", versionInfo.updateInfo);
        intent.putExtra("need_to_hide", versionInfo.hasNewVersion());
        startActivity4I(intent);
    }

    /**
     * Saves the chosen unit and posts it to the server only when it differs from the unit stored
     * before this change. For example, with 1 stored, checking the second button saves 2; since 2
     * ≠ 1, it posts {temperatureType: 2}. When onResume re-checks the stored unit, the two values
     * match and nothing is sent.
     */
    RadioGroup.OnCheckedChangeListener onCheckedChangeListenerImpl = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int temperatureType = 1;
            int oldType = SPUtils.getWithUserId("the_temperature_unit", 1);
            switch (checkedId) {
                case R.id.nox_setting_rb_unit_c:
                    SPUtils.saveWithUserId("the_temperature_unit", 1);
                    break;
                case R.id.nox_setting_rb_unit_f:
                    SPUtils.saveWithUserId("the_temperature_unit", 2);
                    temperatureType = 2;
                    break;
                default:
                    break;
            }
            if(temperatureType != oldType) {
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("temperatureType", temperatureType);
                NetUtils.executPost(NoxWifiDetailActivity.this, WebUrlConfig.URL_EDIT_USER_EXT_INFO, param);
            }
        }
    };

    /**
     * Network work runs in doInBackground and UI and local cleanup run in onPostExecute. errMsg
     * carries the server's message across that boundary.
     */
    public class UnBindTask extends BaseTask<Void, Void, Boolean> {
        Context context;
        Device device;
        String errMsg;
        boolean isSleepHelperDevice;

        UnBindTask(Context context, Device device) {
            super(context);
            this.context = context;
            this.device = device;
            // Computed at construction, before the scene list is reloaded, so the later broadcast
            // decision uses the sleep helper type as it was when the task started.
            isSleepHelperDevice = SceneUtils.getSleepHelpDeviceType(100) == device.deviceType;
        }

        @Override
        protected void onPreExe() {
            showLoading(R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("deviceType", String.valueOf(device.deviceType));
                param.put("deviceId", device.deviceId);

                // A null response skips all the steps below and the task reports failure.
                String res = NetUtils.post(WebUrlConfig.URL_UNBIND_DEVICE, param);
                LogUtil.e(TAG, " unbind res:" + res);

                if (res != null) {
                    JSONObject obj = new JSONObject(res);
                    // Status 0 means the server unbound the device. The list refreshes that follow
                    // do not change the result, and the task returns true even when they fail.
                    if(obj.optInt("status") == 0) {
                        // 手动置为0
                        VersionInfo versionInfo = GlobalInfo.getDeviceVersion(device.deviceType);
                        versionInfo.curVerCode = 0.0f;

                        // Compares the activity's deviceType field with the sleep helper type. On
                        // a match, the sleep scene's aid device is set to -1 and its alarm device
                        // removed, and the edited scene is uploaded.
                        if(deviceType == sleepHelperDeviceType) {
                            SceneBase scene = SceneUtils.getScene(100);
                            scene.changeSleepAidDevice(String.valueOf(GlobalInfo.user.getUserId()), (short) -1);//将睡眠助手设备ID置为空

                            scene.removeAlarmDevice();
                            param = new HashMap<String, Object>();
                            param.put("scene", SceneUtils.toJson(scene));
                            NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, param);
                        }
                        // 刷新设备列表
                        res = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null);
                        LogUtil.log(TAG + " deviceRes:" + res);
                        if(!TextUtils.isEmpty(res)) {
                            JSONObject resObj = new JSONObject(res);
                            if (resObj.optInt("status") == 0) {
                                JSONArray dataArr = resObj.optJSONArray("data");
                                String deviceInfos = "";
                                if (dataArr != null) {
                                    deviceInfos = dataArr.toString();
                                }
                                SPUtils.saveWithUserId("deviceInfo", deviceInfos);
                                JsonParser.parseDeviceInfo(deviceInfos, false);

                                int count = GlobalInfo.user.getDevices().size();
                                for(int i = 0; i < count; i++) {
                                    Device dev = (Device) GlobalInfo.user.getDevices().get(i);
                                    // For types 2, 11 and 12, fetches each device's small-light
                                    // config. A null config is stored as empty text under
                                    // "<deviceId>_key_small_light_config".
                                    switch (dev.deviceType) {
                                        case 2:
                                        case 11:
                                        case 12:
                                            // 在设备界面删除设备，重新获取小夜灯配置补充
                                            param = new HashMap<String, Object>();
                                            param.put("deviceId", dev.deviceId);
                                            String config = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, param);
                                            LogUtil.log(TAG + " bind ok device:" + dev + ",config:" + config);
                                            ((Nox)dev).smallLight = JsonParser.parseNoxLightConfig(config);
                                            if (null == config) {
                                                config = "";
                                            }
                                            SPUtils.saveWithUserId(dev.deviceId + "_key_small_light_config", config);
                                            break;
                                    }
                                }
                            }
                        }
                        // 刷新场景列表
                        res = NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null);
                        LogUtil.log(TAG + " sceneRes:" + res);
                        SceneUtils.parseSceneInfos(res);

                        if(User.sleepHelperConfigs.size() > 0) {
                            // Stores the volume of the first sleep-helper config, if any exist.
                            SPUtils.save("sp_key_sleephelper_volume", User.sleepHelperConfigs.get(0).getVolume());
                        }
                        AutoStartHelper.deleteMonitorConfigLocal(device.deviceType); // 清空本地配置
                        SPUtils.removeWithUserId("sp_sleep_configs" + deviceType);
                        return true;
                    } else {
                        errMsg = obj.optString("msg");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean succ) {
            super.onPostExecute(succ);
            hideLoading();

            if (succ) {
                // 解绑后，清空该设备引导Dialog标记
                SleepUtil.initGuideDialogSp(device);
                if(isSleepHelperDevice) {
                    // notify the home album list to refresh
                    Intent intent = new Intent("action_home_fragment_album_list_changed");
                    sendBroadcast(intent);
                }
                mINoxManager.release();
                GlobalInfo.user.deleteDevice(device);
                GlobalInfo.user.deleteAlarm(deviceType);

                SPUtils.removeWithUserIdAndDeviceType(device.deviceType, "sp_key_gesture_info");
                AlarmUtils.alarmDeleteLocalByType(deviceType);

                // The count is read after deleteDevice, so it is 0 only when the device just
                // removed was the last one.
                if (GlobalInfo.user.getDeviceCount() == 0) {
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putBoolean(SceneUtils.KEY_SP_IS_FIRST_CLICK_SLEEP_SCENE, false);
                    editor.putBoolean(SceneUtils.KEY_SP_ADD_NEW_DEVICE, false);
                    editor.commit();
                }

                finish();
            } else {
                if(TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.unbind_fail);
                }
                DialogUtil.showTips(context, errMsg);
            }
        }
    }
}
