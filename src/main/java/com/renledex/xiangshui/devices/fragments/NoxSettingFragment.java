/*
 * Shows and edits the settings of one Nox device: firmware version, device name and MAC,
 * temperature unit, Wi-Fi name, alarms, sleep schedule and removal. onResume fills the rows from
 * GlobalInfo and per-user SPUtils values, and @OnClick routes row taps to other activities. The
 * unit radio group writes its choice to SPUtils and posts it to the server only when the value
 * changes. Deleting first checks canUnbind against running scenes, then asks for confirmation, and
 * only then runs UnBindTask2. That task unbinds on the server, reloads the device list and scenes,
 * and finishes the activity on success.
 */
package com.renledex.xiangshui.devices.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxClockSleep;
import com.renledex.xiangshui.devices.activitys.AddNoxActivity;
import com.renledex.xiangshui.devices.activitys.ClockSleepActivity;
import com.renledex.xiangshui.devices.activitys.Nox2IntroduceActivity;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.ClockListActivity;
import com.renledex.xiangshui.scenes.activitys.FirmwareUpdateActivity;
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

public class NoxSettingFragment extends NoxSettingBaseFragment {

    @InjectView(R.id.nox_setting_si_fireware_ver)
    SettingItem mSiFirewareVer;
    @InjectView(R.id.nox_setting_si_mac_address)
    SettingItem nox_setting_si_mac_address;
    @InjectView(R.id.nox_setting_si_device_id)
    SettingItem mSiDeviceId;
    @InjectView(R.id.nox_setting_rb_unit_c)
    RadioButton mRbUnitC;
    @InjectView(R.id.nox_setting_rb_unit_f)
    RadioButton mRbUnitF;
    @InjectView(R.id.nox_setting_rg_unit)
    RadioGroup mRgUnit;
    @InjectView(R.id.nox_setting_si_alarm)
    SettingItem mSiAlarm;
    @InjectView(R.id.nox_setting_si_clock_sleep)
    SettingItem mSiClockSleep;
    @InjectView(R.id.nox_setting_switch_wifi)
    SettingItem mSwitchWifi;
    @InjectView(R.id.nox_setting_tv_delete)
    TextView mTvDelete;

    /**
     * Resolved in onCreateView from mActivity and mDevice. UnBindTask2 uses it to disconnect after
     * a successful unbind.
     */
    private NoxManager mDeviceManager;


    /**
     * Copied from mDevice in onResume. Used both to look up the Nox in GlobalInfo and as the extra
     * passed to every launched screen.
     */
    private short deviceType;

    /**
     * Runs on each check change, including calls to setChecked made from onResume.
     */
    RadioGroup.OnCheckedChangeListener onCheckedChangeListenerImpl = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            int newUnit = 1;//默认为c
            // Read before any save so the comparison below sees the previous value; 1 (Celsius) is
            // the default when nothing is stored.
            int oldUnit = SPUtils.getWithUserId("the_temperature_unit", 1);

            switch (checkedId) {
                case R.id.nox_setting_rb_unit_c:
                    newUnit = 1;
                    SPUtils.saveWithUserId("the_temperature_unit", newUnit);
                    break;
                case R.id.nox_setting_rb_unit_f:
                    newUnit = 2;
                    SPUtils.saveWithUserId("the_temperature_unit", newUnit);
                    break;
                default:
                    break;
            }

            // Example: the stored value is 1 and the user taps F, so 2 is saved, 2 != 1, and
            // temperatureType=2 is posted. When onResume re-checks the stored unit, the values
            // match and no request is sent.
            if(newUnit != oldUnit ){
                //发送请求，提交数据
                HashMap<String, Object> params = new HashMap<>();
                params.put("temperatureType",newUnit);
                NetUtils.executPost(mActivity , WebUrlConfig.URL_EDIT_USER_EXT_INFO , params);
            }
        }
    };


    private Nox nox;
    private NoxClockSleep noxClockSleep;
    /**
     * Message code shared by the handler below and wifiNameRunnable.
     */
    private static final int MSG_WIFI_NAME_CHANGE = 1;
    /**
     * Built with the no-argument constructor, so it delivers on the Looper of the thread that
     * creates the fragment. Fetched Wi-Fi names therefore reach the SettingItem on that thread and
     * not on a worker thread.
     */
    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if( msg.what == MSG_WIFI_NAME_CHANGE ){
                // msg.obj holds the wifiName string that wifiNameRunnable read from the server
                // response.
                mSwitchWifi.setSubTitle((String) msg.obj);
            }
        }
    };

    @Override@Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before the manager lookup and listener setup, because mRgUnit is only
        // non-null after ButterKnife.inject.
        View v = inflater.inflate(R.layout.fragment_device_nox_setting, null);
        ButterKnife.inject(this, v);

        mDeviceManager = (NoxManager) DeviceManager.getManager(mActivity ,mDevice );
        mRgUnit.setOnCheckedChangeListener(onCheckedChangeListenerImpl);
        return v;
    }

    @Override
    public void onDestroyView() {
        // ButterKnife.reset nulls the injected views. hideLoading clears any dialog UnBindTask2
        // left open, and removeCallbacks drops any queued run of wifiNameRunnable on myHandler.
        super.onDestroyView();
        ButterKnife.reset(this);
        hideLoading();
        myHandler.removeCallbacks(wifiNameRunnable);
    }


    @Override
    public void onResume() {
        // Everything below is re-read on each resume, so changes made in the launched screens
        // (Wi-Fi, sleep schedule, firmware) appear on return.
        super.onResume();

        deviceType = mDevice.deviceType;
        // The device object is fetched from the global user by type, not taken from mDevice. Its
        // address, wifiName and noxClockSleep feed the rows below.
        nox = (Nox) GlobalInfo.user.getDevice(deviceType);

        noxClockSleep = new NoxClockSleep();
        noxClockSleep = nox.noxClockSleep;

        VersionInfo versionInfo = GlobalInfo.getDeviceVersion(deviceType);

        // Three cases. A newer version with a connected device shows the update prompt in COLOR_2.
        // Otherwise a positive curVerCode shows the version name. Otherwise the not-connected
        // text, formatted with the Nox name, is shown; UnBindTask2 sets curVerCode to 0 for that
        // case.
        if(versionInfo.hasNewVersion()&&(mDeviceManager.getConnectionState() == CONNECTION_STATE.CONNECTED)){
            mSiFirewareVer.setSubTitle(getString(R.string.have_new_update));
            mSiFirewareVer.setSubTitleTextColor(getResources().getColor(R.color.COLOR_2));
        }else if(versionInfo.curVerCode > 0){
            mSiFirewareVer.setSubTitle(""+versionInfo.curVerName);
        }else{
            mSiFirewareVer.setSubTitle(String.format(getString(R.string.not_connect),getString(R.string.nox)));
        }

        mSiDeviceId.setSubTitle(getDevice().deviceName);
        // Accessory 0 is applied to both the name and the MAC rows, which are display-only here
        // and are not in the @OnClick list.
        mSiDeviceId.setAccessory(0);
        nox_setting_si_mac_address.setSubTitle(nox.address);
        nox_setting_si_mac_address.setAccessory(0);

        //体温计单位
        int unit = SPUtils.getWithUserId("the_temperature_unit", 1);
        // setChecked fires onCheckedChangeListenerImpl; since the stored value is unchanged,
        // nothing is posted. A stored value other than 1 or 2 leaves both buttons unchecked.
        if (unit == 1) {
            mRbUnitC.setChecked(true);
        } else if (unit == 2)
            mRbUnitF.setChecked(true);

        //Wi-Fi名
        String wifiNameCache = SPUtils.getWithUserId("wifi_name" + deviceType ,nox.wifiName);
        // The key is per device type, for example "wifi_name2" for type 2. When the cache returns
        // null, the name on the Nox object is used.
        String wifiName = wifiNameCache != null? wifiNameCache : nox.wifiName;
        mSwitchWifi.setSubTitle(wifiName);

        setClockSleepTime();

    }

    /**
     * Builds the subtitle of the sleep-schedule row from noxClockSleep. When isClockSleep is
     * false, the "off" string stays.
     */
    private void setClockSleepTime() {
        String sleepClockSleepTime = getString(R.string.sleep_remind_off);

        if (noxClockSleep.isClockSleep){
            // In 24-hour mode both ends go through TimeUtill.formatMinute and are joined by "-".
            if (TimeUtill.HourIs24()){
                String startTime = TimeUtill.formatMinute(noxClockSleep.startHour, noxClockSleep.startMinute);
                String endTime = TimeUtill.formatMinute(noxClockSleep.endHour, noxClockSleep.endMinute);
                sleepClockSleepTime = startTime +"-" +endTime;
            }else {
                // In 12-hour mode each end gets its own AM/PM suffix from isAM. A span such as
                // 22:30 to 07:00 thus shows a PM start and an AM end, with minutes formatted
                // through StringUtil.DF_2.
                String startAmOrPm = TimeUtill.isAM(noxClockSleep.startHour, noxClockSleep.startMinute)?getString(R.string.am):getString(R.string.pm);
                String endAmOrPm = TimeUtill.isAM(noxClockSleep.endHour, noxClockSleep.endMinute)?getString(R.string.am):getString(R.string.pm);
                sleepClockSleepTime = TimeUtill.getHour12(noxClockSleep.startHour)
                + ":"
                + StringUtil.DF_2.format(noxClockSleep.startMinute)
                + startAmOrPm
                + "-"
                + TimeUtill.getHour12(noxClockSleep.endHour)
                + ":"
                + StringUtil.DF_2.format(noxClockSleep.endMinute)
                + endAmOrPm;
            }

        }

        mSiClockSleep.setSubTitle(sleepClockSleepTime);
    }

    /**
     * ButterKnife binds all seven ids to this method. Rows not listed here, such as MAC and name,
     * get no click handling.
     */
    @OnClick({R.id.nox_setting_si_fireware_ver , R.id.nox_setting_si_questions, R.id.nox_setting_si_use_guide
                        , R.id.nox_setting_si_clock_sleep ,R.id.nox_setting_switch_wifi, R.id.nox_setting_tv_delete
            , R.id.nox_setting_si_alarm})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nox_setting_si_fireware_ver:
                toUpdate();
                break;
            case R.id.nox_setting_si_clock_sleep:
                toClockSleepActivity();
                break;
            case R.id.nox_setting_si_alarm:
                // Same extras as toClockSleepActivity: deviceType as an int and the deviceId of
                // getDevice().
                Intent intent = new Intent(getActivity(),ClockListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("deviceType",deviceType);
                bundle.putString("deviceId", getDevice().deviceId);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.nox_setting_switch_wifi:
                toChangeWifi();
                break;
            case R.id.nox_setting_si_use_guide:
                toUserGuide();
                break;
            case R.id.nox_setting_si_questions:
                toQuestions();
                break;
            case R.id.nox_setting_tv_delete:
                deleteDevice();
                break;
            default:
                break;
        }
    }

    private void toChangeWifi() {
        // CHANGE_WIFI=true and extra_from="deviceDetail" open AddNoxActivity for a Wi-Fi change on
        // the existing device type rather than a fresh add.
        Intent intent = new Intent( getActivity() , AddNoxActivity.class);
        intent.putExtra("deviceType" , deviceType);
        intent.putExtra("CHANGE_WIFI" , true);
        intent.putExtra("extra_from", "deviceDetail");
        startActivity(intent);
    }

    private void toClockSleepActivity() {
        Intent intent = new Intent( getActivity() , ClockSleepActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("deviceType",deviceType);
        bundle.putString("deviceId", getDevice().deviceId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void deleteDevice() {

        // Removal is refused while a scene still uses this device. The user only gets a warning
        // with a confirm button, and no dialog or task is started.
        if(!canUnbind()){
            DialogUtil.showWarningType(
                    getActivity(),
                    getString(R.string.can_not_be_delete),
                    getString(R.string.device_need_stop_scene_before_delete),
                    getString(R.string.confirm) ,
                    true
            );
            return;
        }


        // Bottom-anchored confirmation sheet. Its layout's confirm, cancel and title views are
        // wired in setView.
        CommonDialog dialog = new CommonDialog(getActivity(), R.style.DateDialog, R.layout.dialog_view_account_exit, 1.0f);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.common_dialog_style); // 添加动画
        dialog.setMethod(new CommonDialog.Method() {
                             @Override
                             public void setView(final CommonDialog dialog, View view) {

                                 view.findViewById(R.id.dialog_exit_confirm).setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         // The dialog is dismissed before the task starts, so the
                                         // loading indicator from onPreExe is the only UI shown
                                         // during the network calls.
                                         dialog.dismiss();
                                         new UnBindTask2(mActivity ,mDevice).execute();
                                     }
                                 });

                                 view.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         dialog.dismiss();
                                     }
                                 });
                                 String template =getString(R.string.unbind_device_tips);
                                 // SleepUtil.appNamePlaceHolder fills the app-name placeholder in
                                 // the unbind warning template before it is shown.
                                 String alertString = SleepUtil.appNamePlaceHolder(mActivity , template);
                                 ((TextView)view.findViewById(R.id.dialog_exit_title)).setText(alertString);
                                 ((TextView) view.findViewById(R.id.dialog_exit_confirm)).setText(getString(R.string.delete_device));
                             }
                         }
        );
        dialog.show();
    }

    /**
     * Returns false when this device is in use by a running scene, and true otherwise.
     */
    private boolean canUnbind() {
        boolean flag = true;
        boolean isRunningSleepScene = false;
        // Only scenes 101, 102 and 103 are checked here, and only if the scene contains device
        // type 2 and GlobalInfo.noxWorkMode reports that scene as running. The loop stops at the
        // first match.
        for (int i = 0; i < User.scenes.size(); i++) {
            int sceneId = User.scenes.get(i).getSceneId();
            switch (sceneId) {
                case 101:
                case 102:
                case 103:
                    if (User.scenes.get(i).hasDevice((short) 2)
                            &&null != GlobalInfo.noxWorkMode
                            && GlobalInfo.noxWorkMode.isSceneRun(sceneId)) {
                        isRunningSleepScene = true;
                    }
                    break;
                default:
                    break;
            }
            if (isRunningSleepScene) {
                flag = false;
                break;
            }
        }
        // Second check, skipped if the first one already failed. Scene 100 is read as a
        // SceneSleep, and unbinding is blocked when its sleep-aid device is this device and
        // GlobalInfo.getSceneStatus() is true.
        if (flag) {
            SceneSleep sleepAid = (SceneSleep) SceneUtils.getScene(100);
            Device sleepAidMonitorDevice = SceneUtils.getDevice(sleepAid.getSleepAidDeviceId());/*睡眠加监测设备*/
            boolean currentDeviceIsUsed = mDevice.deviceId.equals(sleepAidMonitorDevice.deviceId);
            boolean isRunningSleepHelper = GlobalInfo.getSceneStatus();
            if (currentDeviceIsUsed && isRunningSleepHelper) {
                flag = false;
            }
        }

        return flag;
    }

    private void toUpdate() {
        // All firmware extras come from the cached VersionInfo for this type. have_new_version and
        // need_to_hide both carry hasNewVersion().
        VersionInfo versionInfo = GlobalInfo.getDeviceVersion(deviceType);
        Intent intent = new Intent(mActivity, FirmwareUpdateActivity.class);
        intent.putExtra("from", "deviceDetail");
        intent.putExtra("device", mDevice);
        intent.putExtra("current_version", versionInfo.curVerCode);
        intent.putExtra("new_version", versionInfo.newVerCode);
        intent.putExtra("have_new_version", versionInfo.hasNewVersion());
        intent.putExtra("new_version_tips", versionInfo.updateInfo);
        intent.putExtra("need_to_hide", versionInfo.hasNewVersion());
        startActivity4I(intent);
    }

    /**
     * Opens the FAQ page in WebViewActivity. The URL comes from SleepUtil.getDescUrl("pro_faqs"),
     * with category "nox", tab "problem", and both extra_show and extra_need_host false.
     */
    private void toQuestions() {
        Intent intent = new Intent(mActivity, WebViewActivity.class);
        intent.putExtra("extra_title", getString(R.string.common_problem));
        String descUrl = SleepUtil.getDescUrl("pro_faqs");
        intent.putExtra("extra_url", descUrl);
        intent.putExtra("extra_category" , "nox");
        intent.putExtra("tab" , "problem");
        intent.putExtra("extra_show", false);
        intent.putExtra("extra_need_host", false);
        startActivity4I(intent);
    }

    private void toUserGuide() {
        Intent intent = new Intent(getActivity(), Nox2IntroduceActivity.class);
        intent.putExtra("from", 1);
        intent.putExtra("deviceType" , deviceType);
        startActivity(intent);

    }

    /**
     * Posts to URL_EDIT_USER_INFOS with no parameters and, when status is 0 and data is present,
     * sends data.wifiName through myHandler. Any failure, including a missing status that breaks
     * the Integer unboxing, is caught and only printed.
     */
    private Runnable wifiNameRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                String res = NetUtils.post(WebUrlConfig.URL_EDIT_USER_INFOS, null);
                if( res != null && ! TextUtils.isEmpty(res) ){
                    JSONObject result = new JSONObject(res);
                    int status = (Integer) result.opt("status");
                    if (status == 0) {
                        JSONObject data = result.optJSONObject("data");
                        if( data != null ){
                            String value = (String) data.opt("wifiName");
                            myHandler.obtainMessage(MSG_WIFI_NAME_CHANGE, value).sendToTarget();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Unbinds mDevice on the server in the background and then refreshes the locally cached
     * devices and scenes. The local removal and activity finish happen in onPostExecute on
     * success.
     */
    public class UnBindTask2 extends BaseTask<Void, Void, Boolean> {

        /**
         * Set only when the server rejects the unbind. When it stays empty, onPostExecute falls
         * back to the unbind_fail string.
         */
        String errMsg;
        Context context;
        Device device;

        UnBindTask2(Context context ,Device device) {
            super(context);
            this.context = context;
            this.device = device;
        }

        @Override
        protected void onPreExe() {
            showLoading(R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                // deviceType is sent as a string, deviceId as stored on the Device.
                map.put("deviceType", String.valueOf(device.deviceType));
                map.put("deviceId", device.deviceId);
                String res = NetUtils.post(WebUrlConfig.URL_UNBIND_DEVICE, map);
                LogUtil.e(TAG, " unbind res:" + res);
                if (res != null) {
                    JSONObject result = new JSONObject(res);
                    // Only status 0 counts as success. Every other status takes the server "msg"
                    // as errMsg and returns false.
                    if (result.optInt("status") == 0) {

                        VersionInfo versionInfo = GlobalInfo.getDeviceVersion(device.deviceType);
                        // Marks the firmware as not connected so onResume of any settings screen
                        // stops showing a version for this type.
                        versionInfo.curVerCode = 0;//当前版本=0，表示未连接
                        String deviceRes = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null);
                        LogUtil.log(TAG + " deviceRes:" + deviceRes);
                        if (!TextUtils.isEmpty(deviceRes)) {
                            JSONObject deviceResp = new JSONObject(deviceRes);
                            int responseStatus = deviceResp.optInt("status");
                            if (responseStatus == 0) {

                                JSONArray data = deviceResp.optJSONArray("data");
                                String deviceInfoJson = "";
                                if (data != null) {
                                    deviceInfoJson = data.toString();
                                }
                                // The device list is saved as the raw JSON array text, or "" when
                                // data is missing, and then parsed into GlobalInfo.user. This is
                                // why the loop below reads the refreshed list.
                                SPUtils.saveWithUserId("deviceInfo", deviceInfoJson);
                                JsonParser.parseDeviceInfo(deviceInfoJson, false);
                                int count = GlobalInfo.user.getDevices().size();
                                // Types 2, 11 and 12 are cast to Nox. Each gets its small night
                                // light config fetched and parsed, and cached under
                                // "<deviceId>_key_small_light_config", with null stored as "".
                                for (int i = 0; i < count; i++) {
                                    Device tmpDevice = GlobalInfo.user.getDevices().get(i);
                                    switch (tmpDevice.deviceType) {
                                        case 2:
                                        case 11:
                                        case 12:
                                            //请求小夜灯配置
                                            HashMap<String, Object> lightParams = new HashMap<>();
                                            lightParams.put("deviceId", tmpDevice.deviceId);
                                            String smallNightLightConfig = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, lightParams);
                                            LogUtil.log(TAG + " bind ok device:" + tmpDevice + ",config:" + smallNightLightConfig);
                                            Nox macDevcie = (Nox) tmpDevice;
                                            macDevcie.smallLight = JsonParser.parseNoxLightConfig(smallNightLightConfig);
                                            smallNightLightConfig = smallNightLightConfig != null ? smallNightLightConfig : "";
                                            SPUtils.saveWithUserId(tmpDevice.deviceId + "_key_small_light_config", smallNightLightConfig);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        //设备列表之后拉取一下情景
                        String sceneRes = NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null);
                        LogUtil.log(TAG + " sceneRes:" + sceneRes);
                        SceneUtils.parseSceneInfos(sceneRes);



                        // Stores the volume of the first sleep helper config, if any, under the
                        // global, non-user key.
                        if( User.sleepHelperConfigs.size() > 0 ){
                            SPUtils.save("sp_key_sleephelper_volume", User.sleepHelperConfigs.get(0).getVolume() );/*记录-airo-音量*/
                        }
                        AutoStartHelper.deleteMonitorConfigLocal(device.deviceType);


                        return true;
                    } else {
                        errMsg = result.optString("msg");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached on a null response, a rejected unbind or a JSONException. Other exception
            // types are not caught here.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The loading shown in onPreExe is hidden on both outcomes.
            hideLoading();
            if (result) {

                // Order matters: the connection is closed before the device leaves
                // GlobalInfo.user, then its per-type gesture info is removed from SPUtils.
                mDeviceManager.disconnect();
                GlobalInfo.user.deleteDevice(device);

                SPUtils.removeWithUserIdAndDeviceType(device.deviceType, "sp_key_gesture_info");

                // When this was the last device, two scene flags in mSp are reset to false and
                // committed synchronously before the activity closes.
                if (GlobalInfo.user.getDeviceCount() == 0) {
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putBoolean(SceneUtils.KEY_SP_IS_FIRST_CLICK_SLEEP_SCENE, false);
                    editor.putBoolean(SceneUtils.KEY_SP_ADD_NEW_DEVICE, false);
                    editor.commit();
                }


                // Finishing the host activity ends this settings screen, since the device no
                // longer exists.
                mActivity.finish();
            } else {
                // The server message is shown when present, otherwise the generic unbind failure
                // text.
                if(TextUtils.isEmpty(errMsg)){
                    errMsg = getString(R.string.unbind_fail);
                }
                DialogUtil.showTips(context, errMsg);
            }
        }
    }


}
