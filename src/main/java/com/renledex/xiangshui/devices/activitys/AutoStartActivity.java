/*
 * Lets the user switch a device's automatic start on or off and pick its start time on hour,
 * minute and AM/PM wheels, then sends the setting to the device and stores it locally and, for
 * some device types, on a server. Startup reads the device from the intent, loads the locally
 * stored config, picks a device manager, shows that config and then refreshes it from a server
 * request in a background task. The wheel listeners keep enable, starthour and startminute in step
 * with the UI, and moveToTarget re-reads the wheels before any save or exit check. Saving either
 * sends the config at once when the manager is connected, or connects first and sends from the
 * connection callback; the data callback then persists the result and closes the screen.
 */
package com.renledex.xiangshui.devices.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneConfigReston;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**自动启动设置
 * <p>Title: AutoStartActivity.java</p>
 */
public class AutoStartActivity extends BaseActivity {
    private static final String TAG = AutoStartActivity.class.getSimpleName();
    /**
     * Device being configured, read from the intent in initData; its deviceType decides the
     * manager, the tip text, Bluetooth handling and where a successful save is persisted.
     */
    private Device device;
    /**
     * Baseline config shown on screen and compared by isModify; first read from local storage,
     * then replaced by the server copy when GetLastAutoSleepConfig returns one.
     */
    private AutoStartClock autoStartConfig;
    private SlipButton sbAutoStart;
    private TextView tvLabel;
    private TextView tvTips;
    private TextView mTvHead;
    private WheelView wvHour;
    private WheelView wvMinute;
    private String[] hourItems;
    private String[] minuteItems = new String[60];
    /** AM:0，PM:1*/
    private int apmOriginal;
    /** AM:0，PM:1*/
    private int apmCurrent;

    /**
     * Working values edited through the switch and wheels: enable is 1 when on and 0 when off,
     * starthour is kept in 24-hour form (0..23) even when the wheel shows 12-hour values, and
     * startminute holds the minute; getCurAutoStartConfig packs them for sending.
     */
    private int enable;
    private int starthour;
    private int startminute;
    /** 24/12小时制 */
    private boolean is24;
    /**
     * Manager used for connection state, connecting and sending; it may belong to a different
     * device than the one being edited, see initManager.
     */
    private IMonitorManager deviceManager;
    /** 退出/完成按钮*/
    private Button btSaveButton;
    private View body;
    /**
     * 蓝牙设备连接成功后保存配置的标志
     */
    private boolean mConnectedSaveConfig;

    /**
     * Caller tag from the extra_from extra; when it equals the SetAutoStartActivity simple name,
     * the screen runs in the bind-device flow.
     */
    private String from;
    private WheelView wvAPM;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        // Dismisses any loading indicator so it does not outlive the activity.
        hideLoading();
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on mHeaderView being set by the time super.onCreate returns. The left header
        // button takes the same path as the back key; the right one shows loading and then saves
        // or finishes.
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                checkBeforeExit();
            }
        });
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View v) {
                showLoading();
                saveAndExit();
            }
        });
    }

    @Override
    public void init(Bundle savedInstanceState) {
        // Order matters: initData must set device before initManager and initUI read
        // device.deviceType, and initUI calls initWheelView before updateUI so the is24 flag used
        // by setHour is already set.
        setContentView(R.layout.activity_autostart);
        ButterKnife.inject(this);
        findView();
        initListener();
        initData();
        initManager();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is only registered while the activity is resumed, so device events arriving
        // between onPause and onResume are not handled here.
        if (deviceManager != null) {
            deviceManager.registCallBack(callback, TAG);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (deviceManager != null) {
            deviceManager.unRegistCallBack(callback);
        }
    }

    private void initData() {
        // No null check: a missing device extra makes the deviceType lookup below throw.
        device = (Device) getIntent().getSerializableExtra("device");
        from = getIntent().getStringExtra("extra_from");
        autoStartConfig = AutoStartHelper.getMonitorConfigFromLocal(device.deviceType);
    }
    
    private void initManager() {
        // When a Nox1 scene exists, its monitor device type equals this device's type and the
        // screen was not opened from the bind flow, commands go through the manager of
        // SceneUtils.getDevice(2) instead of this device's own manager.
        if (SceneUtils.hasNox1() && SceneUtils.getMonitorDeviceType(100)
                == device.deviceType && !isFromBindDevice()) {
            deviceManager = (IMonitorManager) DeviceManager.getManager(this, SceneUtils.getDevice(2));
            // An already connected manager may send no state event, so the callback is invoked
            // directly; mConnectedSaveConfig is still false here, so this only pushes the scene
            // sleep config when the manager is a NoxManager.
            if (deviceManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                callback.onStateChange(null, TAG, CONNECTION_STATE.CONNECTED);
            }
        } else {
            deviceManager = (IMonitorManager) DeviceManager.getManager(this, device);
        }
    }
    
    public void findView() {
        tvLabel = (TextView) findViewById(R.id.label);
        body = findViewById(R.id.body);
        tvTips = (TextView) findViewById(R.id.sleepremind_tips);
        wvHour = (WheelView) findViewById(R.id.hour);
        wvMinute = (WheelView) findViewById(R.id.minute);
        wvAPM = (WheelView) findViewById(R.id.apm);
        sbAutoStart = (SlipButton) findViewById(R.id.sleep_remind_switch);
        btSaveButton = (Button)findViewById(R.id.btn_save);
        mTvHead = (TextView) findViewById(R.id.tv_title);
        // The header title is shrunk to size 19 for languages other than Chinese and English.
        if (!LanguageUtil.isChiness() && !LanguageUtil.isEnglish()) {
            mTvHead.setTextSize(19);
        }
        // The in-layout save button is hidden; saving is done from the header's right button.
        btSaveButton.setVisibility(View.GONE);
        // The hour wheel shows 1..12 in 12-hour mode and 0..23 in 24-hour mode; setHour and
        // updateUI choose item positions to match.
        if (!TimeUtill.HourIs24()) {
            wvHour.setAdapter(new NumericWheelAdapter(1, 12));
        } else {
            wvHour.setAdapter(new NumericWheelAdapter(0, 23));
        }
    }
    
    public void initListener() {
        sbAutoStart.SetOnChangedListener(sbBtnOnCheckedChangedListener);
    }
    
    private boolean isFromBindDevice() {
        return SetAutoStartActivity.class.getSimpleName().equals(from);
    }
    
    public void initUI() {
        LogUtil.eThrowable(TAG, "initUI============= from:" + from);
        int rightPadding = getResources().getDimensionPixelSize(R.dimen.activity_margin);
        mHeaderView.setRightIconPadding(rightPadding, 0, rightPadding, 0);
        // In the bind flow the left header button is hidden, leaving the back key and the right
        // button as ways out.
        if (isFromBindDevice()) {
            mHeaderView.setLeftViewVisible(false);
        }
        tvLabel.setText(R.string.reston_auto_start);
        // Heart-breath devices get a tip that includes the device type name.
        if (DeviceType.isHeartBreathDevice(device.deviceType)) {
            tvTips.setText(getString(R.string.device_m_auto_start_tip2,
                    SleepUtil.getDeviceTypeName(device.deviceType)));
        }
        
        if (TimeUtill.HourIs24()) {
            hourItems = new String[24];
        } else {
            hourItems = new String[12];
        }
        // One loop of 60 fills both arrays: minutes 00..59 via StringUtil.DF_2, and hours only for
        // indexes below the hour array length. In 12-hour mode hours are shifted by one and
        // zero-padded, e.g. i=8 gives "09" and i=11 gives "12"; in 24-hour mode i itself is
        // formatted.
        for (int i=0; i < minuteItems.length; i++) {
            if (hourItems.length == 24) {
                if (i < hourItems.length) {
                    hourItems[i] = StringUtil.DF_2.format(i);
                }
            } else {
                if (i < hourItems.length) {
                    if (i < 9) {
                        hourItems[i] = "0" + String.valueOf(i+1);
                    } else {
                        hourItems[i] = String.valueOf(i+1);
                    }
                }
            }
            minuteItems[i] = StringUtil.DF_2.format(i);
        }
        initWheelView();
        updateUI();
        
        // Runs after updateUI so the local config is shown first; its onPostExecute calls updateUI
        // again, with the server copy if one was returned.
        new GetLastAutoSleepConfig().execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so leaving always goes through the unsaved-changes check.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            checkBeforeExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void checkBeforeExit() {
        // Syncs the fields with the wheels' current positions before comparing, so a wheel left
        // mid-scroll still counts.
        moveToTarget();
        if (isModify()) {
            // The right button saves and dismisses the dialog; the left one discards the edits and
            // finishes.
            DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save),
                    getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
                @Override
                public void rightButton(CommonDialog dialog) {
                    super.rightButton(dialog);
                    saveConfig();
                    dialog.dismiss();
                }
                
                public void leftButton(CommonDialog dialog) {
                    super.leftButton(dialog);
                    goBack();
                };
                @Override
                public void onConfirm() {
                }
            });
        } else {
            goBack();
        }
    }

    private void goBack() {
        finish();
    }
    
    /**
     * A changed on/off flag is always a modification; when both are off, time differences are
     * ignored; when both are on, a different hour, minute or AM/PM half counts.
     */
    private boolean isModify() {
        int lastEnable = autoStartConfig.flag;
        if (enable != lastEnable) {
            return true;
        } else {
            if (enable == 1) {
                if (starthour != autoStartConfig.startHour || startminute != autoStartConfig.startMinute
                        || apmCurrent != apmOriginal) {
                    return true;
                }
            }
            return false;
        }
    }
    
    private void saveAndExit() {
        moveToTarget();
        if (isModify()) {
            saveConfig();
        } else {
            goBack();
        }
    }
    
    /**
     * Builds a new config from the working fields; weekday is always set to 127, whatever the
     * loaded config held.
     */
    private AutoStartClock getCurAutoStartConfig() {
        AutoStartClock config = new AutoStartClock();
        config.flag = enable;
        config.startHour = starthour;
        config.startMinute = startminute;
        config.weekday = 127;
        return config;
    }
    
    private void saveConfig() {
        // Without network a dialog offers retry, which calls saveConfig again, or giving up, which
        // finishes without saving.
        if (!NetUtils.isNetworkConnected(mContext)) {
            DialogUtil.showSaveAndNetDialog(this, getString(R.string.net_failed_try_layter),
                    getString(R.string.try_next_time), getString(R.string.retry), new DialogUtil.AlertDialogListener() {
                        @Override
                        public void leftButton(CommonDialog dialog) {
                            super.leftButton(dialog);
                            goBack();
                            dialog.dismiss();
                        }

                        @Override
                        public void rightButton(CommonDialog dialog) {
                            super.rightButton(dialog);
                            saveConfig();
                        }

                        @Override
                        public void onConfirm() {

                        }
                    });
            return;
        }
        
        AutoStartClock config = getCurAutoStartConfig();
        LogUtil.log(TAG + " saveConfig connS:" + deviceManager.getConnectionState() + ",config:" + config);
        // A connected manager gets the config right away, and the reply arrives in onDataCallback.
        if (deviceManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            // 连接状态直接设置
            showLoading();
            deviceManager.setAutoStartAsy(config);
        } else { // 其他状态重新设置, 用回调判断
            // For BLE devices with Bluetooth off, the system enable prompt is shown first;
            // onActivityResult with request code 2457 resumes the connect.
            if (DeviceType.isBleDevice(device.deviceType) && !BluetoothUtil.isBluetoothEnabled()) { // 没蓝牙
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 2457);
                return;
            }
            // The flag is set before connectDevice so that the CONNECTED event sends the config
            // and a DISCONNECT event shows the failure dialog.
            mConnectedSaveConfig = true;
            deviceManager.connectDevice();
            showLoading();
        } 
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2457) {
            // && binds tighter than ||, so this reads as (SleepUtil.isSamsungNote3() and
            // RESULT_CANCELED) or RESULT_OK: a cancel on that model is handled like approval, and
            // any other result just hides loading.
            if (SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_OK) {
                mConnectedSaveConfig = true;
                deviceManager.connectDevice();
            } else {
                hideLoading();
            }
        }
    }

    private void updateUI() {
        // Resets the working fields and widgets from autoStartConfig, discarding unsaved wheel
        // edits.
        enable = autoStartConfig.flag;
        sbAutoStart.setChecked(enable == 1);
        starthour = autoStartConfig.startHour;
        startminute = autoStartConfig.startMinute;
        // Both halves start equal, so isModify sees no AM/PM change until apmCurrent differs from
        // apmOriginal.
        apmOriginal = apmCurrent = (TimeUtill.isAM(starthour, startminute) ? 0 : 1);
        LogUtil.log(TAG + " startTime:" + starthour + ",startMinute:" + startminute);
        if (TimeUtill.HourIs24()) {
            wvAPM.setVisibility(View.GONE);
            wvHour.setCurrentItem(starthour);
        } else {
            wvAPM.setVisibility(View.VISIBLE);
            // Calendar.HOUR gives the 0..11 hour of the 12-hour clock, e.g. 15:30 gives 3 and item
            // 2, which is the 3 on the 1..12 wheel.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.AM_PM, apmCurrent);
            calendar.set(Calendar.HOUR_OF_DAY, starthour);
            calendar.set(Calendar.MINUTE, startminute);
            int h12 = calendar.get(Calendar.HOUR);
            Log.e(TAG, "updateUI============== h12 : " + h12);
            wvHour.setCurrentItem(h12-1);
        }
        // setHour then sets the final hour position from the 24-hour value, e.g. 0 or 12 gives
        // item 11 and 15 gives item 2; it reads is24, which initWheelView set earlier.
        setHour(starthour);
        if (apmCurrent == 0) {
            wvAPM.setCurrentItem(0);
        } else {
            wvAPM.setCurrentItem(1);
        }
        wvMinute.setCurrentItem(startminute);
    }
    
    int item;
    int newItem;
    private int lastPosition;

    /**
     * Sets each wheel's adapter, text size, cycling, listener and scroll rate. It runs before
     * updateUI, while starthour and startminute still hold their initial values, so the positions
     * chosen here are replaced by updateUI.
     */
    private void initWheelView() {
        int[] apm = SleepaceApplication.getAPM();
        is24 = TimeUtill.HourIs24();
        // item is read from preferences under the TAG key, with a default of 0; newItem starts
        // from it and is then overwritten below.
        item = mSp.getInt(TAG, 0);
        newItem = item;
        int selectHour = starthour;
        lastPosition = selectHour;
        int selectMinute = startminute;
        // newItem marks the half of the day: 1 (PM) for hours 12 and above and 0 (AM) otherwise;
        // the hour listener and setTime use it.
        if (selectHour > 12 || selectHour == 12) {
            newItem = 1;
        } else {
            newItem = 0;
        }
        // 设置小时显示
        setHour(selectHour % 24);
        wvHour.setTextSize(20);
        wvHour.setCyclic(true);
        // 设置小时滚轮选择监听
        wvHour.setOnItemSelectedListener(onHourItemSelectedListener);
        // 设置分钟数据
        wvMinute.setCurrentItem(selectMinute);
        wvMinute.setAdapter(new NumericWheelAdapter(0, 59));
        wvMinute.setTextSize(20);
        wvMinute.setCyclic(true);
        wvMinute.setOnItemSelectedListener(onMiniteItemSelectedListener);
        
        // 设置AM/PM数据
        wvAPM.setCurrentItem(newItem);
        // The AM/PM wheel shows the SleepaceApplication.getAPM() values and does not wrap around.
        wvAPM.setAdapter(new NumericWheelAdapter(apm, 0));
        wvAPM.setTextSize(20);
        wvAPM.setCyclic(false);
        wvAPM.setOnItemSelectedListener(onAmPmItemSelectedListener);
        // 24-hour mode hides the AM/PM wheel; the two modes give each wheel a different scroll
        // rate.
        if (is24) {
            wvHour.setRate(1.25f);
            wvMinute.setRate(0.5f);
            wvAPM.setVisibility(View.GONE);
        } else {
            wvHour.setRate(1.5f);
            wvMinute.setRate(1f);
            wvAPM.setRate(0.5f);
            wvAPM.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts a 24-hour value to an hour-wheel position. In 12-hour mode 0, 12 and 24 go to item
     * 11, hours 1..11 go to hour-1 (e.g. 7 gives 6) and 13..23 go to hour-13 (e.g. 15 gives 2); in
     * 24-hour mode the hour itself is the position.
     */
    public void setHour(int hour) {
        if (!is24) {
            // 非24小时制
            if (hour == 0 || hour == 12 || hour == 24) {
                wvHour.setCurrentItem(11);
            } else if (hour < 12) {
                wvHour.setCurrentItem(hour - 1);
            } else {
                wvHour.setCurrentItem(hour - 13);
            }
        } else { // 24小时制
            wvHour.setCurrentItem(hour);
        }
    }
    
    private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {
        @Override
        public void onCheckChanged(SlipButton v, boolean isCheck) {
            // The switch sets enable to 1 or 0 and shows the time body only when it is on;
            // isModify compares enable to the loaded flag.
            byte tmp = (byte) (isCheck ? 1 : 0);
            LogUtil.log(TAG + " onCheckChanged tmp:" + tmp + ", flag:" + enable);
            if (v == sbAutoStart) {
                enable = tmp;
                body.setVisibility(isCheck ? View.VISIBLE : View.GONE);
            }
        }
    };
    
    @Override
    public void onClick(View v) {
        
    }
    
    /**
     * Device callback registered in onResume; it finishes the deferred save started by saveConfig
     * and handles the device's replies.
     */
    private BaseCallback callback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String addr,
                final CONNECTION_STATE connectionState) {
            Log.e(TAG, "onStateChaged=========== state:"+connectionState);
            // Each connection through a NoxManager pushes the current scene sleep config, whether
            // or not a save is pending.
            if(connectionState == CONNECTION_STATE.CONNECTED && AutoStartActivity.this.deviceManager instanceof NoxManager){
                NoxManager ne = (NoxManager) AutoStartActivity.this.deviceManager;
                ne.sceneSleepConfigSet(SceneUtils.getSleepSceneConfig());
            }
            // The pending-save flag is cleared before acting, so one save request sends only once
            // and a later reconnect does not resend.
            if (connectionState == CONNECTION_STATE.CONNECTED && mConnectedSaveConfig) {
                mConnectedSaveConfig = false;
                AutoStartClock config = getCurAutoStartConfig();
                AutoStartActivity.this.deviceManager.setAutoStartAsy(config);
            } else if (connectionState == CONNECTION_STATE.DISCONNECT && mConnectedSaveConfig) {
                mConnectedSaveConfig = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AutoStartActivity.this.hideLoading();
                        DialogUtil.showConnectFailDialg(device.deviceType, AutoStartActivity.this);
                    }
                });
            }
        }
        
        @Override
        public void onDataCallback(final CallbackData callbackData) {
            // All reply handling runs on the UI thread because it touches dialogs, the loading
            // indicator and finish().
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean res = false;
                    // Only reply types 30, 33 and 802 are handled; any other type returns without
                    // changing the UI, so the loading indicator stays.
                    switch (callbackData.getType()) {
                    case 30:
                    case 33:
                        res = callbackData.isSuccess();
                        break;
                    case 802:
                        res = callbackData.isSuccess();
                        // For type 802 a status of 15 is passed on to SleepUtil.checkNoxStatus;
                        // success is still taken from isSuccess.
                        if (callbackData.getStatus() == 15) {
                            SleepUtil.checkNoxStatus(AutoStartActivity.this, callbackData.getStatus());
                        }
                        break;
                    default:
                        return;
                    }
                    LogUtil.log(TAG + " onDataCallback data:" + callbackData + ",res:" + res);
                    if (res) {
                        // On success the sent values are rebuilt from the working fields and
                        // written to the user's device entry, if present, and to device.
                        AutoStartClock currentConfig = getCurAutoStartConfig();
                        if (GlobalInfo.user.getDevice(device.deviceType) != null) {
                            GlobalInfo.user.getDevice(device.deviceType).autoStart = currentConfig;
                        }
                        device.autoStart = currentConfig;
                        // 保存到本地
                        SceneConfigReston config = new SceneConfigReston();
                        // Stored locally as scene 100, sub-scene 0, the same scene id that the
                        // server request in GetLastAutoSleepConfig uses.
                        config.setSceneId(100);
                        config.setSceneSubId(0);
                        config.setDeviceId(device.deviceId);
                        config.setDeviceType(device.deviceType);
                        config.setUserId(GlobalInfo.user.getUserId());
                        config.setStartHour(currentConfig.startHour);
                        config.setStartMinute(currentConfig.startMinute);
                        config.setFlag(currentConfig.flag);
                        config.setWeekday(currentConfig.weekday);
                        AutoStartHelper.monitorConfigInitLocal(config);
                        // NoxManager, mattress and Z56 devices finish right after the local save;
                        // other types also upload through saveConfig2Server and finish when it
                        // calls back, whatever state it reports.
                        if (deviceManager instanceof NoxManager ||
                                DeviceType.isMattress(device.deviceType) ||
                                DeviceType.isZ56(device.deviceType)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    goBack();
                                }
                            });
                        } else {
                            AutoStartHelper.saveConfig2Server(device, new SleepCallBack() {
                                @Override
                                public void sleepCallBack(int state, Object object) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            goBack();
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        // A failed reply keeps the screen open with a connection-failure dialog so
                        // the user can retry.
                        hideLoading();
                        DialogUtil.showConnectFailDialg(device.deviceType, AutoStartActivity.this);
                    }
                }
            });
            
        }
    };
    
    private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            // Nothing changes when index equals the stored hour. In 12-hour mode index is mapped
            // by the current half: PM gives index+12, except 12 stays 12 (e.g. 3 gives 15); AM
            // keeps index, except 12 becomes 0; the final % 24 keeps the hour in 0..23.
            if (starthour != index) {
                if (is24) {
                    starthour = index;
                } else {
                    if (newItem == 1) {  //pm
                        if (index == 12) {  // 12 PM
                            starthour = index;
                        } else {
                            starthour = index + 12;
                        }
                    }
                    
                    if (newItem == 0) {
                        if (index == 12) {
                            starthour = 0;
                        } else {
                            starthour = index;
                        }
                    }
                    lastPosition = index; 
                }
                starthour = starthour % 24;
            }
        }
    };

    private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            // startminute takes the index unchanged.
            if (startminute != index) {
                startminute = index;
            }
        }
    };
    /** 
     * 切换上午/下午
     * @param isAm 是否上午
     */
    private void setTime(boolean isAm) {
        // Switching to PM adds 12 to hours below 12 (e.g. 3 becomes 15); switching to AM subtracts
        // 12 from hours above 12 and turns 12 into 0; newItem records the half for the hour
        // listener.
        if (!isAm) {
            if (starthour < 12) {
                starthour += 12;
            }
            newItem = 1;
        } else {
            if (starthour > 12) {
                starthour = starthour - 12;
            } else if (starthour == 12) {
                starthour = 0; // 12 AM == 00:00
            }
            newItem = 0;
        }
    }

    private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            // Index 10000 selects AM; any other index selects PM.
            boolean am = index == 10000 ? true : false;
            setTime(am);
        }
    };
    
    /**
     * Settles each wheel at its current item and calls its listener directly, so the working
     * fields reflect the wheels even without a selection event; saving and exiting both call this
     * before isModify.
     */
    private void moveToTarget() {
        if (wvMinute != null) {
            wvMinute.setCurrentItem(wvMinute.getCurrentItem());
            onMiniteItemSelectedListener.onItemSelected(wvMinute.getCurrentItem());
            wvMinute.clearAnimation();
        }
        
        if (wvHour != null) {
            wvHour.clearAnimation();
            if (is24) {
                wvHour.setCurrentItem(wvHour.getCurrentItem());
            } else {
                // In 12-hour mode the hour wheel is moved back one position before its item is
                // passed to the hour listener.
                wvHour.setCurrentItem(wvHour.getCurrentItem() - 1);
            }
            onHourItemSelectedListener.onItemSelected(wvHour.getCurrentItem());
        }
        
        if (wvAPM != null && !is24) {
            // The AM/PM wheel is set to 0 when its item is 10000 and to 1 otherwise, and then its
            // listener re-applies the half through setTime.
            if (wvAPM.getCurrentItem() == 10000) {
                wvAPM.setCurrentItem(0);
            } else {
                wvAPM.setCurrentItem(1);
            }
            onAmPmItemSelectedListener.onItemSelected(wvAPM.getCurrentItem());
            wvAPM.clearAnimation();
        }
    }
    
    /**
     * <p>Description: 从网络获取, 同步到手机</p>
     */
    class GetLastAutoSleepConfig extends AsyncTask<Void, Void, AutoStartClock> {
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the wheels cannot be edited before onPostExecute
            // overwrites them through updateUI.
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }
        @Override
        protected AutoStartClock doInBackground(Void... params) {
            AutoStartClock config = null;
            try {
                HashMap<String, Object> map = new HashMap<String, Object>();
                // The request asks for the scene 100 config of this device by its id and type.
                map.put("sceneId", 100);
                map.put("deviceId", device.deviceId);
                map.put("deviceType", device.deviceType);
                String res = NetUtils.post(WebUrlConfig.URL_GET_DEVICE_CONFIG_INFO, map);
                LogUtil.log(TAG + " GetLastAutoSleepConfig res:" + res);
                if (!TextUtils.isEmpty(res)) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    // Only status 0 with a non-null data.config is used; the parsed config is
                    // stored on device and locally before it is returned.
                    if (status == 0) {
                        JSONObject data = json.optJSONObject("data");
                        JSONObject deviceConfig = data.optJSONObject("config");
                        if (deviceConfig != null) {
                            config = JsonParser.parseAutoStart(deviceConfig);
                            // 保存到设备
                            device.autoStart = config;
                            // 保存到本地
                            AutoStartHelper.monitorConfigInitLocal(config);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a missing data object or bad JSON, is caught and leads to
                // a null result.
                e.printStackTrace();
            }
            return config;
        }
        @Override
        protected void onPostExecute(AutoStartClock result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // A null result keeps the local config; updateUI runs either way and resets the fields
            // and wheels.
            if (result != null) {
                autoStartConfig = result;
            }
            updateUI();
        }
    }
}
