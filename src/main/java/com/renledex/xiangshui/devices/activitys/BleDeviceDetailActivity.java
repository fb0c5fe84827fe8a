/*
 * Shows a Bluetooth device's detail screen with battery, version, ID and monitoring-time rows,
 * links to guide, FAQ and battery-change pages, and a delete action. init gets an IMonitorManager
 * for the device from DeviceManager and registers a callback. It then either connects or asks for
 * power, and the callback posts messages to a Handler that updates the rows. onResume refreshes
 * the version row and the auto-start text, and for device types other than 10 it fetches the
 * server's auto-sleep config in the background. Deleting goes through a confirm dialog and an
 * unbind task that calls the server, releases the local manager, reloads the device list and
 * night-light configs, and finishes the activity on success.
 */
package com.renledex.xiangshui.devices.activitys;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.YesNoDialog;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.devicemanager.manager.BleManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.RestonManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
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

public class BleDeviceDetailActivity extends BaseActivity {
    @InjectView(R.id.device_power)
    SettingItem mPower;
    @InjectView(R.id.device_version)
    SettingItem mDeviceVersion;
    @InjectView(R.id.device_deviceid)
    SettingItem mDeviceID;
    @InjectView(R.id.device_monitor_time)
    SettingItem mDeviceMonitorTime;
    @InjectView(R.id.device_use_Course)
    SettingItem mDeviceCourse;
    @InjectView(R.id.device_common_question)
    SettingItem mDeviceCommonQuestion;
    @InjectView(R.id.tv_delete_device)
    TextView mTvDelete;
    @InjectView(R.id.header)
    HeaderView mHeader;


    private Device device;
    private YesNoDialog warnDialog;

    private IMonitorManager mDevicemanager;
    /**
     * Message codes for mHandler: onStateChange sends VERSION, and onDataCallback sends POWER or
     * NOPOWER.
     */
    private final int VERSION = 0x100;
    private final int POWER = 0x101;
    private final int NOPOWER = 0x102;

    private SharedPreferences sharedPreferencesForFirstTime;
    /**
     * Set in initUI from GlobalInfo, and checked by the version-row click to decide whether an
     * upgrade path exists.
     */
    private VersionInfo bleVer;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_restondetail);
        ButterKnife.inject(this);
        sharedPreferencesForFirstTime = getSharedPreferences("first_time_name", Context.MODE_PRIVATE);
        // Callers must start this activity with extras holding a Serializable Device under
        // "device"; getExtras() returns null when no extras were passed at all.
        device = (Device) getIntent().getExtras().getSerializable("device");
        // Listeners are set before initUI, which adds the power row's listener only for sleep-dot
        // types.
        initListener();
        initUI();
    }

    public void initListener() {
        mDeviceVersion.setOnClickListener(this);
        mDeviceMonitorTime.setOnClickListener(this);
        mDeviceCourse.setOnClickListener(this);
        mDeviceCommonQuestion.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);
    }

    public void initUI() {
        mDeviceID.setAccessory(0);
        // The ID shown comes from the user's BLE device in GlobalInfo, not from the intent's
        // device; the trailing spaces pad the subtitle.
        mDeviceID.setSubTitle(GlobalInfo.user.getBleDevice().deviceId + "   ");
        short type = GlobalInfo.user.getBleDevice().deviceType;
        // Sleep-dot types get a clickable power row that opens a battery-change page and look up
        // version info with the fixed key 10. Other types show power as read-only and look up
        // version info by their own type.
        if (DeviceType.isSleepDot(type)) {
            mHeader.setTitle(SleepUtil.getProductName(device.deviceType));
            mPower.setOnClickListener(this);
            mPower.setTitle(getString(R.string.change_battery));
            mDeviceMonitorTime.setTitle(getString(R.string.monitor_time));
            bleVer = GlobalInfo.getDeviceVersion((short) 10);
        } else {
            mHeader.setTitle(SleepUtil.getProductName(device.deviceType));
            mPower.setAccessory(0);
            mPower.setTitle(getString(R.string.power));
            mDeviceMonitorTime.setTitle(getString(R.string.auto_start_monitor));
            bleVer = GlobalInfo.getDeviceVersion(type);
        }

        // The manager is registered under TAG here and unregistered in onDestroy, so callbacks
        // only reach this screen while it exists.
        mDevicemanager = (IMonitorManager) DeviceManager.getManager(BleDeviceDetailActivity.this, device);
        mDevicemanager.registCallBack(mCallback, TAG);

        // When not connected, connecting leads to onStateChange, which requests power on
        // CONNECTED. When already connected, power is requested at once. Either way the battery
        // value arrives through onDataCallback.
        if (!mDevicemanager.isConnected()) {
            mDevicemanager.connectDevice();
        } else {
            mDevicemanager.powerGet();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A local lookup keyed by the BLE device's own type; the field set in initUI is left as it
        // was.
        VersionInfo bleVer = GlobalInfo.getDeviceVersion(GlobalInfo.user.getBleDevice().deviceType);
        // The version row is touched only when the user has no Nox1. Its listener is first cleared
        // and then put back only when a newer version exists. Otherwise the subtitle shows the
        // device name if curVerCode is above 0, and the not-connected text when it is 0 or less.
        if (GlobalInfo.user.getNox1() == null) {
            mDeviceVersion.setOnClickListener(null);
            if (bleVer.hasNewVersion()) {
                mDeviceVersion.setOnClickListener(this);
            } else {
                if (bleVer.curVerCode > 0) {
                    mDeviceVersion.setSubTitle(device.deviceName + "    ");
                } else {
                    mDeviceVersion.setSubTitle(getString(R.string.not_connect));
                }
            }
        }

        // Rebuilt on every resume so that changes made in AutoStartActivity or SleepTimeActivity
        // show when the user comes back.
        initAutoStartStatus();
        // The task stores its result in GlobalInfo when it ends, after initAutoStartStatus has
        // already run for this resume.
        if (GlobalInfo.user.getBleDevice().deviceType != 10) {
            new GetLastAutoSleepConfig().execute();
        }
    }

    private void initAutoStartStatus() {
        AutoStartClock mAutoStartClock = GlobalInfo.user.getBleDevice().autoStart;
        String text = "";

        // Type 10 shows a start~end range. Other types show only the start time, or the off text.
        if (GlobalInfo.user.getBleDevice().deviceType == 10) {
            SpannableStringBuilder styledText;
            // 24-hour form joins start hour:minute, "~", end hour:minute, with each number passed
            // through StringUtil.DF_2.
            if (TimeUtill.HourIs24()) {
                text = new StringBuilder()
                        .append(StringUtil.DF_2.format(mAutoStartClock.startHour)).append(":")
                        .append(StringUtil.DF_2.format(mAutoStartClock.startMinute)).append("~")
                        .append(StringUtil.DF_2.format(mAutoStartClock.endHour)).append(":")
                        .append(StringUtil.DF_2.format(mAutoStartClock.endMinute)).toString();
                styledText = new SpannableStringBuilder(text);
            } else {
                // An hour below 12 takes the am label and 12 or above takes pm. For example,
                // startHour 22 gives pm and endHour 7 gives am.
                String startAmOrPm = getString(mAutoStartClock.startHour < 12 ? R.string.am : R.string.pm);
                String endAmOrPm = getString(mAutoStartClock.endHour < 12 ? R.string.am : R.string.pm);
                text = new StringBuilder()
                        .append(StringUtil.DF_2.format(TimeUtill.getHour12(mAutoStartClock.startHour))).append(":")
                        .append(StringUtil.DF_2.format(mAutoStartClock.startMinute)).append(" ")
                        .append(startAmOrPm).append("~")
                        .append(StringUtil.DF_2.format(TimeUtill.getHour12(mAutoStartClock.endHour))).append(":")
                        .append(StringUtil.DF_2.format(mAutoStartClock.endMinute)).append(" ")
                        .append(endAmOrPm).toString();

                // indexOf finds the first label and lastIndexOf the last one. When both labels are
                // the same word, such as am~am, the two spans still land on different occurrences.
                int start = text.indexOf(startAmOrPm);
                int end = text.lastIndexOf(endAmOrPm);
                styledText = new SpannableStringBuilder(text);
                // Both period labels are drawn at 60% of the surrounding text size.
                styledText.setSpan(new RelativeSizeSpan(0.6f), start, start + startAmOrPm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styledText.setSpan(new RelativeSizeSpan(0.6f), end, end + endAmOrPm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mDeviceMonitorTime.setSubTitle(styledText.toString());

        } else {
            text = getString(R.string.sleep_remind_off);
            // The row's layout params are fetched so the 12-hour branch can widen the right
            // margin; they are applied back at the end.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDeviceMonitorTime.getLayoutParams();
            AutoStartClock autoStart = GlobalInfo.user.getBleDevice().autoStart;
            // Only flag 1 replaces the off text with a start time; any other flag value keeps
            // sleep_remind_off.
            if (GlobalInfo.user.getBleDevice().autoStart.flag == 1) {
                if (TimeUtill.HourIs24()) {
                    text = StringUtil.DF_2.format(autoStart.startHour) + ":" + StringUtil.DF_2.format(autoStart.startMinute);
                } else {
                    TimeUtill.isAM(autoStart.startHour, autoStart.startMinute);
                    // In 12-hour form the minute goes through DF_2 but the hour is appended as
                    // returned by getHour12, and no am/pm label is added.
                    text = TimeUtill.getHour12(autoStart.startHour) + ":"
                            + StringUtil.DF_2.format(autoStart.startMinute);
                    // The dp8 right margin is set only in 12-hour mode, on the same params object
                    // that is applied below.
                    params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp8);
                }
            }
            mDeviceMonitorTime.setSubTitle(text);
            mDeviceMonitorTime.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Type 10 opens SleepTimeActivity, and every other type opens AutoStartActivity. Both
        // receive from=deviceDetail and the intent's device in a bundle.
        if (v == mDeviceMonitorTime) {
            Class targetCls = AutoStartActivity.class;
            if (GlobalInfo.user.getBleDevice().deviceType == 10) {
                targetCls = SleepTimeActivity.class;
            }
            intent = new Intent(mContext, targetCls);
            intent.putExtra("from", "deviceDetail");
            Bundle bundle = new Bundle();
            bundle.putSerializable("device", device);
            intent.putExtras(bundle);
            startActivity4I(intent);

        } else if (v == mDeviceVersion) {
            // Acts only when the manager is a RestonManager and a newer version exists. For any
            // device type other than 10 it shows a cannot-upgrade tip and returns, so only type 10
            // reaches UpgradeActivity.
            if (mDevicemanager instanceof RestonManager && bleVer.hasNewVersion()) {
                if (device.deviceType != 10) {
                    if (GlobalInfo.user.getBleDevice().deviceType != 10) {
                        // The tip text is built by StringUtil.stringNameReplace with 100 when the
                        // user's BLE device type is not 10, and with 400 when it is.
                        DialogUtil.showTips(mContext, StringUtil.stringNameReplace(R.string
                                .reston_moniting_canot_upgrade, 100));

                    } else {
                        DialogUtil.showTips(mContext, StringUtil.stringNameReplace(R.string
                                .reston_moniting_canot_upgrade, 400));
                    }
                    return;
                }
                intent = new Intent(mContext, UpgradeActivity.class);
                intent.putExtra("from", "deviceDetail");
                // UpgradeActivity gets the user's BLE device from GlobalInfo, not the device
                // passed to this screen.
                intent.putExtra("device", GlobalInfo.user.getBleDevice());
                startActivity4I(intent);

            }
        } else if (v == mDeviceCourse) {//使用教程
            intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("extra_title", getString(R.string.use_guide));
            intent.putExtra("extra_url", SleepUtil.getDescUrl("manual"));
            intent.putExtra("extra_device", "sleepdot");
            intent.putExtra("extra_need_host", false);
            startActivity4I(intent);
        } else if (v == mDeviceCommonQuestion) {  //常见问题
            intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("extra_title", getString(R.string.common_problem));
            intent.putExtra("extra_url", SleepUtil.getDescUrl("pro_faqs"));
            intent.putExtra("tab", "problem");
            intent.putExtra("TitleShow", false);
            intent.putExtra("extra_category", device.productName);
            startActivity4I(intent);
            // The FAQ click also finishes this screen, so pressing back from the FAQ page does not
            // return here.
            finish();
        } else if (v == mTvDelete) {
            DeleteDevice();
        } else if (v == mPower) {
            // Only sleep-dot types set this listener. The URL defaults to the sleepdot battery
            // page, and type 16 switches to the sleepdot2 page.
            String url = SleepUtil.getDescUrl("sleepdot_change_battery");
            if (device.deviceType == 10) {
                url = SleepUtil.getDescUrl("sleepdot_change_battery");
            } else if (device.deviceType == 16) {
                url = SleepUtil.getDescUrl("sleepdot2_change_battery");
            }
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("extra_url", url);
            intent.putExtra("extra_need_host", false);
            intent.putExtra("extra_describe_url", true);
            startActivity(intent);
        }
    }

    /**
     * Shows a confirm dialog. Its yes button dismisses the dialog and starts UnBindTask2 for this
     * screen's device.
     */
    private void DeleteDevice() {
        warnDialog = new YesNoDialog(this);
        warnDialog.setInfo(R.string.unbind_device_title, SleepUtil.appNamePlaceHolder(this, getString(R
                .string.unbind_device_tips)));
        warnDialog.setBtnLabel(R.string.delete_device, R.string.cancel);
        warnDialog.setOnYesBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warnDialog.dismiss();
                new UnBindTask2(BleDeviceDetailActivity.this, device).execute();

            }
        });
        warnDialog.show();
    }


    /**
     * Built on the activity's thread, so view updates requested by the device callback are run
     * here rather than on the caller's thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VERSION:
                    // Sent after every connection-state change, whatever the state.
                    mDeviceVersion.setSubTitle(device.versionName);
                    break;
                case POWER:
                    // The battery byte is shown as a plain decimal number; for example, a byte of
                    // 85 gives the text "85".
                    byte power = msg.getData().getByte("power");
                    mPower.setSubTitle(power + "");
                    break;
                case NOPOWER:
                    mPower.setSubTitle(getString(R.string.get_power_faile));
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * 电量回调
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String deviceId, CONNECTION_STATE state) {
            // Every state change refreshes the version row, and only CONNECTED triggers a power
            // request.
            if (state == CONNECTION_STATE.CONNECTED) {
                mDevicemanager.powerGet();
            }
            mHandler.sendEmptyMessage(VERSION);
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {
            Message msg = new Message();
            msg.what = POWER;
            // Only type 10007 with GATT_SUCCESS counts as a battery reading, and its result is
            // cast to Byte. Every other callback, whatever its type, shows the failure text.
            if (callbackData.getType() == 10007 && callbackData.getStatus() == BluetoothGatt
                    .GATT_SUCCESS) {
                Bundle data = new Bundle();
                data.putByte("power", (Byte) callbackData.getResult());
                msg.setData(data);
                mHandler.sendMessage(msg);
            } else {
                mHandler.sendEmptyMessage(NOPOWER);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The callback is unregistered before super.onDestroy so the manager holds no reference to
        // this destroyed screen.
        mDevicemanager.unRegistCallBack(mCallback);
        super.onDestroy();
    }

    /**
     * Fetches the last auto-sleep timing from the server and stores it on the user's BLE device. A
     * non-cancelable loading dialog blocks the screen while the fetch runs.
     */
    class GetLastAutoSleepConfig extends AsyncTask<Void, Void, AutoStartClock> {
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        @Override
        protected AutoStartClock doInBackground(Void... params) {
            AutoStartClock autoClock = null;
            try {
                // Any exception here, including a null data object, is caught and leaves autoClock
                // null, so the global setting stays unchanged.
                String configRes = NetUtils.post(WebUrlConfig.URL_GET_SLEEP_CONFIG, null);
                LogUtil.log("GetLastAutoSleepConfig res:" + configRes);
                if (!TextUtils.isEmpty(configRes)) {
                    JSONObject hcjSleepConfig = new JSONObject(configRes);
                    // Status 0 is the success case; the timing object is optional, and without it
                    // the result is null.
                    if (hcjSleepConfig.optInt("status") == 0) {
                        JSONObject data = hcjSleepConfig.optJSONObject("data");
                        JSONObject timingJSON = data.optJSONObject("timing");
                        if (timingJSON != null) {
                            autoClock = JsonParser.parseAutoStart(timingJSON);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return autoClock;
        }

        @Override
        protected void onPostExecute(AutoStartClock result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // The result is stored only when the fetch and parsing succeeded; a null result keeps
            // the previous clock.
            if (result != null) {
                GlobalInfo.user.getBleDevice().autoStart = result;
            }
        }
    }

    /**
     * Unbinds the device on the server and refreshes local device state in the background. On
     * success it removes the device from the user and finishes; on failure it shows the server's
     * message or a default one.
     */
    public class UnBindTask2 extends BaseTask<Void, Void, Boolean> {

        Context context;
        Device device;
        LoadingDialog loadingDialog;
        String errMsg;

        /**
         * The device parameter fills this task's own field, and the task works only on that field,
         * not on the activity's field.
         */
        UnBindTask2(Context context, Device device) {
            super(context);
            this.context = context;
            this.device = device;
        }

        @Override
        protected void onPreExe() {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            try {
                HashMap<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("deviceType", String.valueOf(device.deviceType));
                paramsMap.put("deviceId", device.deviceId);
                String unBindRes = NetUtils.post(WebUrlConfig.URL_UNBIND_DEVICE, paramsMap);
                LogUtil.log(TAG + " unbind res:" + unBindRes);
                // A null response leaves result false and errMsg null, so onPostExecute falls back
                // to the unbind_fail text.
                if (unBindRes != null) {
                    JSONObject unbindObject = new JSONObject(unBindRes);
                    if (unbindObject.optInt("status") == 0) {
                        // Resetting curVerCode to 0 makes the version info for this type read as
                        // never connected.
                        GlobalInfo.getDeviceVersion(device.deviceType).curVerCode = 0;
                        // Types 1, 9, 10 and 11 release their BleManager; the cast relies on
                        // DeviceManager returning a BleManager for these types.
                        switch (device.deviceType) {
                            case 1:
                            case 9:
                            case 10:
                            case 11:
                                BleManager bleManager = (BleManager) DeviceManager.getManager(BleDeviceDetailActivity
                                        .this, device);
                                bleManager.release();
                                break;
                            default:
                        }
                        //解绑夜间小灯后去重新获取小灯配置
                        String deviceRes = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null);
                        LogUtil.log(TAG + " deviceRes:" + deviceRes);
                        // After the unbind, the device list is fetched again. The raw data array
                        // is saved per user, an empty string when it is absent, and then parsed
                        // into GlobalInfo.
                        if (!TextUtils.isEmpty(deviceRes)) {
                            JSONObject deviceObject = new JSONObject(deviceRes);
                            if (deviceObject.optInt("status") == 0) {
                                JSONArray deviceArray = deviceObject.optJSONArray("data");
                                String deviceInfo = "";
                                if (deviceArray != null) {
                                    deviceInfo = deviceArray.toString();
                                }
                                SPUtils.saveWithUserId("deviceInfo", deviceInfo);
                                JsonParser.parseDeviceInfo(deviceInfo, false);

                                // Each remaining device of type 2, 11 or 12 is cast to Nox, and
                                // its small night-light config is fetched, parsed onto it, and
                                // cached under deviceId plus _key_small_light_config.
                                int length = GlobalInfo.user.getDevices().size();
                                for (int i = 0; i < length; i++) {
                                    Device tmpDevice = GlobalInfo.user.getDevices().get(i);
                                    switch (tmpDevice.deviceType) {
                                        case 2:
                                        case 11:
                                        case 12: {
                                            HashMap<String, Object> smallNightLight = new HashMap<String, Object>();
                                            smallNightLight.put("deviceId", tmpDevice.deviceId);
                                            String smallNightLightResult = NetUtils.post(WebUrlConfig
                                                    .URL_SMALL_NIGHT_LIGHT_GET, smallNightLight);
                                            LogUtil.log(TAG + " bind ok device:" + tmpDevice + ",config:" +
                                                    smallNightLightResult);
                                            ((Nox) tmpDevice).smallLight = JsonParser.parseNoxLightConfig
                                                    (smallNightLightResult);
                                            // A null reply is saved as an empty string so the
                                            // cache key still holds a value.
                                            if (smallNightLightResult == null) {
                                                smallNightLightResult = "";
                                            }
                                            SPUtils.saveWithUserId(tmpDevice.deviceId
                                                    + "_key_small_light_config", smallNightLightResult);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        //将本地保存的监测配置去掉
                        AutoStartHelper.deleteMonitorConfigLocal(device.deviceType);
                        // Success depends only on the unbind status being 0, after the local
                        // monitor config for this type is deleted.
                        result = true;
                    } else {
                        // A non-zero status keeps the server's msg so onPostExecute can show it.
                        errMsg = unbindObject.optString("msg");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // On success the guide dialog preferences are reset for the device, the device is
            // removed from the global user, and the screen closes.
            if (result) {
                SleepUtil.initGuideDialogSp(device);
                GlobalInfo.user.deleteDevice(device);
                finish();
            } else {
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.unbind_fail);
                }
                DialogUtil.showTips(context, errMsg);
            }
        }
    }
}
