/*
 * Shows the detail page for one monitoring device passed in the launching intent: its name,
 * firmware version, battery level, monitoring time range, help pages and an unbind action. On
 * start it picks a device manager and registers a callback. If the device is already connected it
 * asks for the battery level at once; otherwise it connects first and asks when the callback
 * reports the connection. Callback results are turned into Messages for a Handler that rewrites
 * the battery row's subtitle. Unbinding runs a background task that calls the server, refreshes
 * cached device, light and, when needed, scene data, then releases the manager and closes the
 * page. The callback is unregistered in onDestroy.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.YesNoDialog;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.SleepDotManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.FirmwareUpdateActivity;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigMilky;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepDotDetailActivity extends BaseActivity {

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
    @InjectView(R.id.device_version)
    SettingItem mDeviceVersion;
    @InjectView(R.id.device_power)
    SettingItem mPower;

    /**
     * Set in initUI from the scene with id 100. UnBindTask2 compares the unbound device's type
     * against it to decide whether the scene's monitor device must be reset on the server.
     */
    private short monitorDeviceType;
    /**
     * Taken from the "extra_device" intent extra in init. Nearly every method dereferences it, so
     * the activity cannot run without it.
     */
    private Device device;
    /**
     * Chosen once in initManager. It is used for connection checks and battery requests, and the
     * callback registered on it is removed again in onDestroy.
     */
    private DeviceManager mDevicemanager;
    private AutoStartClock autoStart;
    /**
     * Message codes for mHandler. VERSION shows device.versionName. POWER carries a byte under
     * "power". NOPOWER, NOCONNECT and POWER_GETIN each only swap the battery subtitle text.
     */
    private final int VERSION = 0x100;
    private final int POWER = 0x101;
    private final int NOPOWER = 0x102;
    private final int NOCONNECT = 0x103;
    private final int POWER_GETIN = 0x104;
    private YesNoDialog warnDialog;
    /**
     * Snapshot taken in initUI and read when the version row is tapped. onResume reads its own
     * fresh copy for display instead.
     */
    private VersionInfo bleVer;
    /**
     * True only while initManager has started a connection and is waiting for it. The callback
     * clears it on the first CONNECTED or DISCONNECT, so the battery request or the not-connected
     * text happens once per connection attempt.
     */
    private boolean mConnectedGetPower;

    /**
     * Maps a battery percentage to a label by running every check in order; a later match replaces
     * an earlier one. For example, 55 fails the first test, matches 40..69 and gives the mid
     * label. 80 gives high, 25 gives low and 5 gives lowest. Values above 100 or below 0 give the
     * failure text. Because byte is signed, the only values above 100 it can carry are 101..127.
     * Zero matches no branch and the method returns null.
     */
    private String setPower(byte power) {
        String s = null;
        if (power >= 70) {
            s = getString(R.string.power_hight);
        }
        if (power >= 40 && power < 70) {
            s = getString(R.string.power_mid);
        }
        if (power > 10 && power < 40) {
            s = getString(R.string.power_low);
        }
        if (power > 0 && power <= 10) {
            s = getString(R.string.power_lowest);
        }
        if (power > 100 || power < 0) {
            s = getString(R.string.get_power_faile);
        }
        return s;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        // The layout must be set before ButterKnife.inject, because injection looks up the
        // annotated views in the inflated layout.
        setContentView(R.layout.activity_sleepdot_detail);
        ButterKnife.inject(this);
        Bundle extras = getIntent().getExtras();
        device = (Device) extras.getSerializable("extra_device");
        // initManager must run before initUI, because initUI reads mDevicemanager's connection
        // state.
        initManager();
        initListener();
        initUI();
    }

    /**
     * Registers the activity as click handler for these rows. The battery row's listener is set in
     * initUI instead.
     */
    public void initListener() {
        mDeviceVersion.setOnClickListener(this);
        mDeviceMonitorTime.setOnClickListener(this);
        mDeviceCourse.setOnClickListener(this);
        mDeviceCommonQuestion.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);
    }

    public void initUI() {
        // 设置监测设备ID
        mDeviceID.setAccessory(0);
        mDeviceID.setSubTitle(device.deviceName);
        mHeaderView.setTitle(SleepUtil.getProductName(device.deviceType));
        mPower.setOnClickListener(this);
        mPower.setTitle(getString(R.string.change_battery));
        // Initial battery text: the "getting" text when connected, else not connected. Messages
        // from the callback replace it later.
        if (mDevicemanager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            mPower.setSubTitle(getString(R.string.get_in_line));
        } else {
            mPower.setSubTitle(getString(R.string.scene_not_connected));
        }
        mDeviceMonitorTime.setTitle(getString(R.string.monitor_time));
        bleVer = GlobalInfo.getDeviceVersion(device.deviceType);
        monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
    }

    /**
     * Reads the sleep scene with id 100 and resolves its sleep-aid and monitor devices. When this
     * page's device is that scene's monitor, a central manager over both devices is used;
     * otherwise a manager for this device alone. After registering the callback, an already
     * connected manager gets the CONNECTED state replayed and an immediate battery request. A
     * disconnected one is flagged through mConnectedGetPower and told to connect, and the callback
     * sends the request later.
     */
    private void initManager() {
        SceneSleep scene = (SceneSleep) SceneUtils.getScene(100);
        Device helperD = SceneUtils.getDevice(scene.getSleepAidDeviceId());
        Device monitorD = SceneUtils.getDevice(scene.getMonitorDeviceId());
        LogUtil.log(TAG + " helperD:" + helperD + ",monitorD:" + monitorD);
        // 如果中央设备是自身设备
        if (monitorD.deviceId.equals(device.deviceId)) {
            mDevicemanager = DeviceManager
                    .getCentralManager(this, helperD, monitorD, helperD);
        } else {
            mDevicemanager = DeviceManager.getManager(this, device);
        }
        // Registered before connectDevice so the callback can receive the state changes that the
        // connection produces.
        mDevicemanager.registCallBack(mCallback, TAG);
        if (mDevicemanager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            // Replaying CONNECTED lets a central manager receive the sleep scene config.
            // mConnectedGetPower is still false here, so the replay does not also trigger the
            // callback's battery request.
            mCallback.onStateChange(mDevicemanager, TAG,
                    CONNECTION_STATE.CONNECTED);
            // Only these two manager types expose powerGet. For any other type no request is sent,
            // yet the subtitle still switches to the "getting" text.
            if (mDevicemanager instanceof CentralManager) {
                ((CentralManager) mDevicemanager).powerGet();
            } else if (mDevicemanager instanceof SleepDotManager) {
                ((SleepDotManager) mDevicemanager).powerGet();
            }
            mHandler.sendMessage(mHandler.obtainMessage(POWER_GETIN));
        } else {
            mConnectedGetPower = true;
            mDevicemanager.connectDevice();
        }
    }

    /**
     * Bound to the looper of the thread that builds the activity. Callback results are posted here
     * so the view updates happen on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case VERSION:
                // 显示版本号
                mDeviceVersion.setSubTitle(device.versionName);
                break;
            case POWER:
                // The "power" key is written by onDataCallback from the callback result.
                Bundle data = msg.getData();
                byte power = data.getByte("power");
                String in = setPower(power);
                mPower.setSubTitle(in);
                break;
            case NOPOWER:
                mPower.setSubTitle(getString(R.string.get_power_faile));
                break;
            case NOCONNECT:
                mPower.setSubTitle(getString(R.string.scene_not_connected));
                break;
            case POWER_GETIN:
                mPower.setSubTitle(getString(R.string.get_in_line));
                break;

            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read each time the page returns to the foreground, so a version change made on
        // another page shows here. With SceneUtils.hasNox1() the row always shows "V" plus the
        // current version. Otherwise it shows the new-update text in COLOR_2 when a newer version
        // exists, or the bare current version in COLOR_4.
        VersionInfo ble = GlobalInfo.getDeviceVersion(device.deviceType);
        if (SceneUtils.hasNox1()) {
            mDeviceVersion.setSubTitle("V" + ble.curVerName);
        } else {
            if (ble.hasNewVersion()) {
                mDeviceVersion.setOnClickListener(this);
                mDeviceVersion.setSubTitleTextColor(getResources().getColor(
                        R.color.COLOR_2));
                mDeviceVersion.setSubTitle(getString(R.string.have_new_update));
            } else {
                mDeviceVersion.setSubTitleTextColor(getResources().getColor(
                        R.color.COLOR_4));
                mDeviceVersion.setSubTitle("" + ble.curVerName);
            }
        }

        // Loaded per device type from local storage. updateAutoStartStatus reads its hour and
        // minute fields, so it must not be null.
        autoStart = AutoStartHelper.getMonitorConfigFromLocal(device
                .deviceType);
        Log.e(TAG, "onResume============= autoStart = " + autoStart);
        updateAutoStartStatus();
    }

    private void updateAutoStartStatus() {
        SpannableStringBuilder ssb = null;
        if (TimeUtill.HourIs24()) {
            String str24 = StringUtil.DF_2.format(autoStart.startHour) + ":"
                    + StringUtil.DF_2.format(autoStart.startMinute) + "~"
                    + StringUtil.DF_2.format(autoStart.endHour) + ":"
                    + StringUtil.DF_2.format(autoStart.endMinute);
            SpannableStringBuilder ssb24= new SpannableStringBuilder(str24);
        } else {
            // This writes back into the loaded autoStart object itself, turning a start hour of 24
            // into 0 before the am/pm choice.
            if (autoStart.startHour == 24) {
                autoStart.startHour = 0;
            }
            String left = autoStart.startHour < 12 ? getString(R.string.am)
                    : getString(R.string.pm);
            String right = autoStart.endHour < 12 ? getString(R.string.am)
                    : getString(R.string.pm);
            String str12 = StringUtil.DF_2.format(TimeUtill.getHour12(autoStart.startHour)) + ":"+ 
                    StringUtil.DF_2.format(autoStart.startMinute) + " "+ left + "~"
                    + StringUtil.DF_2.format(TimeUtill.getHour12(autoStart.endHour)) + ":"
                    + StringUtil.DF_2.format(autoStart.endMinute) + " "
                    + right;

            // indexOf finds the first am/pm label and lastIndexOf the last one. When both ends use
            // the same word, the two spans therefore still cover different occurrences.
            int leftIndex = str12.indexOf(left);
            int rightIndex = str12.lastIndexOf(right);
            ssb = new SpannableStringBuilder(str12);
            ssb.setSpan(new RelativeSizeSpan(0.6f), leftIndex,
                    leftIndex + left.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 0.6代表默认字体的0.6倍

            ssb.setSpan(new RelativeSizeSpan(0.6f), rightIndex,
                    rightIndex + right.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 0.6代表默认字体的0.6倍
        }
        // The row's subtitle is taken from SceneUtils.getSleepdotRange for the device type.
        mDeviceMonitorTime.setSubTitle(SceneUtils.getSleepdotRange(
                device.deviceType));
    }

    /**
     * Dispatches by view identity to the page that belongs to each row.
     */
    @Override
    public void onClick(View v) {
        if (v == mDeviceMonitorTime) {
            // The time page receives the device under "device" and the marker "deviceDetail" under
            // "extra_from".
            Intent timeintent = new Intent(mContext, SleepTimeActivity.class);
            timeintent.putExtra("extra_from", "deviceDetail");
            Bundle bundle = new Bundle();
            bundle.putSerializable("device", device);
            timeintent.putExtras(bundle);
            startActivity4I(timeintent);
        } else if (v == mDeviceVersion) {
            // The firmware page gets its version codes and tips from the bleVer snapshot taken in
            // initUI. need_to_hide follows the same hasNox1 check that onResume uses to choose the
            // plain version display.
            Intent upVersionIntent = new Intent(this,
                    FirmwareUpdateActivity.class);
            upVersionIntent.putExtra("current_version", bleVer.curVerCode);
            upVersionIntent.putExtra("new_version", bleVer.newVerCode);
            upVersionIntent.putExtra("new_version_tips", bleVer.updateInfo);
            upVersionIntent.putExtra("device", device);
            if (SceneUtils.hasNox1()) {
                upVersionIntent.putExtra("need_to_hide", true);
            } else {
                upVersionIntent.putExtra("need_to_hide", false);
            }
            startActivity4I(upVersionIntent);
        } else if (v == mDeviceCourse) {
            Intent webintent = new Intent(mContext, WebViewActivity.class);
            webintent.putExtra("extra_title", getString(R.string.use_guide));
            webintent.putExtra("extra_url",
                    SleepUtil.getDescUrl("manual"));
            // Device types 16 and 17 get the "sleepdot2" manual; every other type gets "sleepdot".
            if (device.deviceType != 16 && device.deviceType != 17) {
                webintent.putExtra("extra_device",
                        "sleepdot");
            } else {
                webintent.putExtra("extra_device",
                        "sleepdot2");
            }
            webintent.putExtra("extra_need_host", false);
            startActivity4I(webintent);
        } else if (v == mDeviceCommonQuestion) {
            Intent webintent = new Intent(mContext, WebViewActivity.class);
            webintent.putExtra("extra_title",
                    getString(R.string.common_problem));
            webintent.putExtra(
                    "extra_url",
                    SleepUtil.getDescUrl("pro_faqs"));
            webintent.putExtra("tab", "problem");
            webintent.putExtra("TitleShow", true);
            webintent.putExtra("extra_category", "milky");
            webintent.putExtra("extra_need_host", false);
            startActivity4I(webintent);
        } else if (v == mTvDelete) {
            DeleteDevice();
        } else if (v == mPower) {
            // The help URL depends on connection state and device type. When connected it is the
            // battery replacement page, otherwise the connection failure page, with type 10 and
            // types 16/17 using different keys. Any other type leaves url as the empty string, and
            // the web page is opened with it.
            String url = "";
            if (mDevicemanager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                if (device.deviceType == 10) {
                    url = SleepUtil.getDescUrl("sleepdot_change_battery");
                } else if (device.deviceType == 16
                        || device.deviceType == 17) {
                    url = SleepUtil.getDescUrl("sleepdot2_change_battery");
                }
            } else {
                if (device.deviceType == 10) {
                    url = SleepUtil.getDescUrl("sleepdot_connect_fail");
                } else if (device.deviceType == 16
                        || device.deviceType == 17) {
                    url = SleepUtil.getDescUrl("sleepdot2_connect_fail");
                }
            }

            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("extra_url", url);
            intent.putExtra("extra_describe_url", true);
            intent.putExtra("extra_need_host", false);
            startActivity(intent);
        }

    }

    /**
     * Checks canUnbind first. If unbinding is allowed, it shows a bottom-anchored confirmation
     * dialog whose confirm button dismisses it and starts UnBindTask2, while cancel only dismisses
     * it. If not, it shows a warning that the scene must be stopped before the device can be
     * deleted.
     */
    private void DeleteDevice() {
        if (canUnbind()) {
            CommonDialog dialog = new CommonDialog(this, R.style.DateDialog,
                    R.layout.dialog_view_account_exit,
                    1.0F);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.common_dialog_style);
            CommonDialog.Method method = new CommonDialog.Method() {
                @Override
                public void setView(final CommonDialog dialog, View v) {
                    v.findViewById(R.id.dialog_exit_confirm).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    new UnBindTask2(SleepDotDetailActivity.this,
                                            device).execute();
                                }
                            });
                    v.findViewById(R.id.dialog_exit_cancel).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                    String s = getString(R.string.unbind_device_tips);
                    String string = SleepUtil.appNamePlaceHolder(
                            SleepDotDetailActivity.this, s);
                    ((TextView) v.findViewById(R.id.dialog_exit_title))
                            .setText(string);
                    ((TextView) v.findViewById(R.id.dialog_exit_confirm))
                            .setText(getString(R.string.delete_device));
                }
            };
            dialog.setMethod(method);
            dialog.show();
        } else {
            DialogUtil.showWarningType(
                    this,
                    getString(R.string.can_not_be_delete),
                    getString(R.string.device_need_stop_scene_before_delete),
                    getString(R.string.confirm), true);
        }
    }

    /**
     * Called for connection states and data results of mDevicemanager, and also directly by
     * initManager for the replay. Only CONNECTED and DISCONNECT are handled; other states only
     * reach the log.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager mgr, String address,
                CONNECTION_STATE state) {
            Log.e(TAG, "onStateChange================ state = " + state);

            // Pushes the sleep scene config to a central manager on every CONNECTED, whether or
            // not a battery request is pending.
            if (state == CONNECTION_STATE.CONNECTED
                    && mDevicemanager instanceof CentralManager) {
                ((CentralManager) mDevicemanager)
                        .sceneSleepConfigSet(SceneUtils.getSleepSceneConfig());
            }

            if (state == CONNECTION_STATE.CONNECTED && mConnectedGetPower) {
                mConnectedGetPower = false;
                if (mDevicemanager instanceof CentralManager) {
                    ((CentralManager) mDevicemanager).powerGet();
                } else if (mDevicemanager instanceof SleepDotManager) {
                    ((SleepDotManager) mDevicemanager).powerGet();
                }
                mHandler.sendMessage(mHandler.obtainMessage(POWER_GETIN));
            }
            // A connection attempt from initManager that ends in DISCONNECT shows the
            // not-connected text instead of waiting any longer.
            if (state == CONNECTION_STATE.DISCONNECT && mConnectedGetPower) {
                mConnectedGetPower = false;
                mHandler.sendMessage(mHandler.obtainMessage(NOCONNECT));
            }
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {
            Log.e(TAG,
                    "onDataCallback============== callbackData = "
                            + callbackData);
            Message msg = new Message();
            // 10007: 电量获取结果
            if (callbackData.getType() == 10007) {
                // getResult must hold a Byte here; another type would fail the cast, and null
                // would fail on unboxing.
                if (callbackData.isSuccess()) {
                    msg.what = POWER;
                    Bundle data = new Bundle();
                    data.putByte("power", (Byte) callbackData.getResult());
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(NOPOWER);
                }

            }

        };
    };

    /**
     * Unbinds the device on the server off the UI thread, with a loading indicator from onPreExe
     * until onPostExecute. On success it also refreshes local caches and closes the page.
     */
    public class UnBindTask2 extends BaseTask<Void, Void, Boolean> {
        Context context;
        String errMsg;
        /**
         * Holds the same device the activity passes in, so the task's code uses it without
         * reaching the activity field.
         */
        Device device;

        UnBindTask2(Context context, Device device) {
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
            String res;
            try {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("deviceType", String.valueOf(device.deviceType));
                map.put("deviceId", device.deviceId);
                res = NetUtils.post(WebUrlConfig.URL_UNBIND_DEVICE, map);
                LogUtil.log(TAG + " unbind res:" + res);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    if (json.optInt("status") == 0) {
                        // Resets the cached current version code for this device type to 0.
                        GlobalInfo
                                .getDeviceVersion(device.deviceType).curVerCode = 0;
                        // Writes a freshly initialised SceneConfigMilky for this device type to
                        // local monitor config. deleteMonitorConfigLocal for the same type runs at
                        // the end of the success path.
                        SceneConfigMilky config = new SceneConfigMilky();
                        config.init();
                        config.deviceType = device.deviceType;
                        List<AutoStartClock> list = new ArrayList<AutoStartClock>();
                        list.add(config);
                        AutoStartHelper.monitorConfigInitLocal(list);
                        // 如果解绑的设备是监测中设备
                        if (device.deviceType == monitorDeviceType) {
                            SceneBase scene = SceneUtils.getScene(100);
                            // 修改监测设备
                            scene.changeMonitorDevice(String.valueOf(GlobalInfo.user.getUserId()),(short) -1);
                            // 保存场景
                            HashMap<String, Object> map2 = new HashMap<String, Object>();
                            map2.put("scene", SceneUtils.toJson(scene));
                            NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, map2);
                        }
                        // 更新设备信息
                        res = NetUtils.post(
                                WebUrlConfig.URL_DEVICE_LIST, null);
                        LogUtil.log(TAG + " deviceRes:" + res);
                        if (!TextUtils.isEmpty(res)) {
                            JSONObject deviceJson = new JSONObject(res);
                            if (deviceJson.optInt("status") == 0) {
                                JSONArray data = deviceJson.optJSONArray("data");
                                String dataStr = "";
                                if (data != null) {
                                    dataStr = data.toString();
                                }
                                SPUtils.saveWithUserId("deviceInfo",
                                        dataStr);
                                JsonParser.parseDeviceInfo(dataStr, false);
                                // 获取nox设备的小灯配置
                                int size = GlobalInfo.user.getDevices().size();
                                for (int i = 0; i < size; i++) {
                                    // This local device shadows the task's field only inside the
                                    // loop; the code after the loop still uses the unbound device.
                                    Device device = (Device) GlobalInfo.user
                                            .getDevices()
                                            .get(i);
                                    if (device.deviceType == 2
                                            || device.deviceType == 11
                                            || device.deviceType == 12) {
                                        HashMap<String, Object> lightParams = new HashMap<String, Object>();
                                        lightParams.put("deviceId", device.deviceId);
                                        String lightRes = NetUtils.post(
                                                WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET,
                                                lightParams);
                                        LogUtil.log(TAG + " bind ok device:"
                                                + device + ",config:"
                                                + lightRes);
                                        ((Nox) device).smallLight = JsonParser
                                                .parseNoxLightConfig(lightRes);
                                        SPUtils.saveWithUserId(device.deviceId
                                                + "_key_small_light_config",
                                                lightRes == null ? "" : lightRes);
                                    }
                                }
                            }
                        }
                        // 更新场景信息
                        if (SceneUtils
                                .getMonitorDeviceId(100)
                                .equals(device.deviceId)) {
                            res = NetUtils.post(
                                    WebUrlConfig.URL_SCENE_INFO,
                                    null);
                            LogUtil.log(TAG + " sceneRes:" + res);
                            SceneUtils.parseSceneInfos(res);
                        }
                        AutoStartHelper
                                .deleteMonitorConfigLocal(device.deviceType);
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
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideLoading();
            if (result) {
                DeviceManager.getManager(SleepDotDetailActivity.this, device)
                        .release();
                GlobalInfo.user.deleteDevice(device);
                if (GlobalInfo.user.getDeviceCount() == 0) {
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putBoolean(
                            SceneUtils.KEY_SP_IS_FIRST_CLICK_SLEEP_SCENE,
                            false);
                    editor.putBoolean(
                            SceneUtils.KEY_SP_ADD_NEW_DEVICE,
                            false);
                    editor.commit();
                }
                finish();
            } else {
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.unbind_fail);
                }
                DialogUtil.showTips(context, errMsg);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops further callback delivery to this activity before the base class tears it down.
        mDevicemanager.unRegistCallBack(mCallback);
        super.onDestroy();
    }

    // 解绑设备时检查设备是否在场景中
    private boolean canUnbind() {
        // Returns false only when this device is the sleep scene's monitor and
        // GlobalInfo.getSceneStatus() is true; any other device can always be unbound.
        SceneSleep scene = (SceneSleep) SceneUtils.getScene(100);
        Device monitorD = SceneUtils.getDevice(scene.getMonitorDeviceId());
        if (device.deviceId.equals(monitorD.deviceId) && GlobalInfo.getSceneStatus()) {
            return false;
        }
        return true;
    }

}
