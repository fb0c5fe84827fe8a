/*
 * Lets the user edit a device's small night light (on/off, colour and brightness, and an active
 * time window) and write it to the device. initData loads the stored setting as initConfig and
 * keeps an editable copy in curConfig. Every control, sub-screen result and save step works on
 * that copy, and isModify compares the two to decide whether leaving needs a prompt. Saving passes
 * network, manager, connection, Bluetooth and Wi-Fi checks, shows the loading dialog and sends
 * curConfig through the manager, connecting first if needed. The manager's callback reports the
 * result and may mirror it to the server; goBack then ends the preview and closes the screen,
 * storing curConfig on the device only on success.
 */
package com.renledex.xiangshui.control.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2BManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.LightSet2Activity;
import com.renledex.xiangshui.scenes.activitys.SelectStartEndTimeActivity;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;
import java.util.Map;

public class SmallNightLightActivity extends BaseActivity {

    /**
     * Intent extra carrying the device type as a short; setSmallLight forwards it unchanged to the
     * colour screen.
     */
    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";
    /**
     * These two request codes let onActivityResult tell the colour screen's result from the time
     * picker's.
     */
    private static final int REQ_INTETN_SMALL_LIGHT = 1021;
    private static final int REQ_CODE_SMALL_LIGHT_TIME = 1022;
    /**
     * Passed with the system Bluetooth-enable request in saveConfig.
     */
    private static final int REQUEST_CODE_BLUETOOTH = 2457;
    @InjectView(R.id.small_light_switch)
    SlipButton sbOpenSmallLight;
    @InjectView(R.id.small_light_setting)
    SettingItem mSISmallLightSetting;
    @InjectView(R.id.small_light_time)
    SettingItem mSISmallLightTime;
    @InjectView(R.id.layout_small_light)
    LinearLayout vSmallLightLayout;
    /**
     * Read once from the intent; only 2, 11 and 12 keep the screen open, any other value closes it
     * at once.
     */
    private short deviceType;
    private Device device;
    /**
     * Stays as loaded so isModify can detect edits; no control, result handler or save step writes
     * to it.
     */
    private NoxLight initConfig;
    /**
     * The editable clone that the switch, both sub-screen results and saveConfig all read and
     * write.
     */
    private NoxLight curConfig;
    /**
     * Null when DeviceManager returns no manager; the callback is registered only when it is
     * non-null, and saveConfig shows the connect-fail dialog instead of saving.
     */
    private INoxManager noxManager;
    /**
     * Editor on the base activity's mSp preferences, created only for supported device types;
     * saveConfig uses it to copy the changed circle position into the saved keys.
     */
    private SharedPreferences.Editor editor;
    /**
     * Screen density, used to turn the default circle position into pixels; density 2.0 gives x =
     * 200 * 2.0 * 0.5 = 200 and y = 24 * 2.0 = 48.
     */
    private float scale;
    /**
     * Static, so shared across instances; while true, setSmallLight passes the saved circle
     * position, otherwise the changed one. saveConfig and onDestroy both set it back to true.
     */
    public static boolean VALUE_NIGHT_SAVED_CIRCLE = true; //夜灯是否保存了圆形的轨迹
    /**
     * Keys are prefixed with the device type, so type 11 reads "11original_x" and each device type
     * keeps its own circle position.
     */
    public static final String KEY_CIRCLE_NIGHT_ORIGINAL_X = "original_x";
    public static final String KEY_CIRCLE_NIGHT_ORIGINAL_Y = "original_y";
    public static final String KEY_CIRCLE_CHANGED_X = "change_x";
    public static final String KEY_CIRCLE_CHANGED_Y = "change_y";

    @Override
    public void init(Bundle savedInstanceState) {
        // The layout must be set before ButterKnife.inject, and injection must happen before
        // initData, because initUI touches the injected views.
        setContentView(R.layout.activity_small_night_light);
        ButterKnife.inject(this);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (noxManager != null) {
            noxManager.registCallBack(callBack, TAG);
        }
    }

    private void initData() {
        // A missing extra gives 0, which falls to the default branch and closes the screen.
        deviceType = getIntent().getShortExtra(EXTRA_DEVICE_TYPE, (short) 0);
        device = GlobalInfo.user.getDevice(deviceType);
        LogUtil.log(TAG + " initData deviceType:" + deviceType);
        switch (deviceType) {
            case 2:
            case 11:
            case 12:
                editor = mSp.edit();
                scale = getResources().getDisplayMetrics().density;
                // Starts the device preview with arguments 1,0,0; goBack later ends it with 0,1,1
                // after a save or 0,0,0 otherwise.
                initManager();
                // The cached smallLight on the Nox device object is preferred; if it is null, the
                // JSON saved for the current user under "<deviceId>_key_small_light_config" is
                // parsed instead.
                initConfig = ((Nox) GlobalInfo.user.getDevice(deviceType)).smallLight;
                if (null == initConfig) {
                    String info = SPUtils.getWithUserId(device.deviceId + "_key_small_light_config", "");
                    initConfig = JsonParser.parseNoxLightConfig(info);
                }
                LogUtil.log(TAG + " initData initConfig:" + initConfig);
                // The clone keeps edits away from initConfig; comparing one object with itself
                // would make isModify always report no change.
                curConfig = BeanUtil.cloneTo(initConfig);
                initUI();
                break;
            default:
                // For these types initManager never ran, so noxManager is still null and goBack
                // only finishes the screen.
                goBack(RESULT_CANCELED);
                break;
        }
    }

    private void initUI() {
        // The listener is attached before setChecked and then called by hand with the current
        // state, so lightFlag and the layout's visibility match the switch on first display.
        sbOpenSmallLight.SetOnChangedListener(checkChangedListener);
        sbOpenSmallLight.setChecked(curConfig.lightFlag == 1);
        checkChangedListener.onCheckChanged(sbOpenSmallLight, sbOpenSmallLight.isChecked());
        setSmallLightTime();
        // The right header button saves only when curConfig differs from initConfig; otherwise it
        // closes without saving.
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View v) {
                if (isModify()) {
                    saveConfig();
                } else {
                    goBack(RESULT_CANCELED);
                }
            }
        });
    }


    @OnClick({R.id.small_light_time, R.id.small_light_setting})
    @Override
    public void onClick(View v) {
        // Both setting rows arrive here through the view bindings; the id picks which sub-screen
        // opens.
        switch (v.getId()) {
            case R.id.small_light_time:
                jump2SmallLightTime();
                break;
            case R.id.small_light_setting:
                setSmallLight();
                break;
        }
    }

    /**
     * Opens the time picker with the current window. The picker returns four byte extras under the
     * same names, which onActivityResult reads.
     */
    private void jump2SmallLightTime() {
        String smallLitTime = getString(R.string.scene_time_setting_select_time_tips);
        Intent intent = new Intent(this, SelectStartEndTimeActivity.class);
        intent.putExtra("startHour", curConfig.startHour);
        intent.putExtra("startMinute", curConfig.startMinute);
        intent.putExtra("endHour", curConfig.endHour);
        intent.putExtra("endMinute", curConfig.endMinute);
        intent.putExtra("tips", smallLitTime);
        startActivity4Result(intent, REQ_CODE_SMALL_LIGHT_TIME);
    }

    /**
     * Passes the whole curConfig, light type 1 and is_night_light 0 to the colour screen, plus the
     * circle position to show. It uses the saved keys while VALUE_NIGHT_SAVED_CIRCLE is true and
     * the changed keys otherwise, falling back to 100 * density for x and 24 * density for y.
     */
    private void setSmallLight() {
        Intent intent = new Intent(this, LightSet2Activity.class);
        intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
        intent.putExtra("extra_light_config", curConfig);
        intent.putExtra("extra_light_type", 1);
        intent.putExtra("is_night_light", 0);
        intent.putExtra("circle_x", VALUE_NIGHT_SAVED_CIRCLE ? mSp.getInt((int) deviceType + KEY_CIRCLE_NIGHT_ORIGINAL_X, (int) (200 * scale * 0.5)) : mSp.getInt((int) deviceType + KEY_CIRCLE_CHANGED_X, (int) (200 * scale * 0.5)));
        intent.putExtra("circle_y", VALUE_NIGHT_SAVED_CIRCLE ? mSp.getInt((int) deviceType + KEY_CIRCLE_NIGHT_ORIGINAL_Y, (int) (24 * scale)) : mSp.getInt((int) deviceType + KEY_CIRCLE_CHANGED_Y, (int) (24 * scale)));
        startActivity4Result(intent, REQ_INTETN_SMALL_LIGHT);
    }

    private SlipButton.OnCheckChangedListener checkChangedListener = new SlipButton.OnCheckChangedListener() {
        @Override
        public void onCheckChanged(SlipButton btn, boolean checkState) {
            // Stores the switch as 1 or 0 and hides vSmallLightLayout while the light is off, so
            // the setting rows only show for an enabled light.
            curConfig.lightFlag = (byte) (checkState ? 1 : 0);
            if (checkState) {
                vSmallLightLayout.setVisibility(View.VISIBLE);
            } else {
                vSmallLightLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave curConfig unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_INTETN_SMALL_LIGHT) {
                // Only the colour channels and brightness are copied from the returned light, so
                // curConfig keeps its own switch state and time window.
                NoxLight light = (NoxLight) data.getSerializableExtra("extra_light_config");
                curConfig.r = light.r;
                curConfig.g = light.g;
                curConfig.b = light.b;
                curConfig.w = light.w;
                curConfig.brightness = light.brightness;
            } else if (requestCode == REQ_CODE_SMALL_LIGHT_TIME) {
                // Missing extras default to 0, giving 00:00; the subtitle is rebuilt right away so
                // the row shows the new window.
                curConfig.startHour = data.getByteExtra("startHour", (byte) 0);
                curConfig.startMinute = data.getByteExtra("startMinute", (byte) 0);
                curConfig.endHour = data.getByteExtra("endHour", (byte) 0);
                curConfig.endMinute = data.getByteExtra("endMinute", (byte) 0);
                setSmallLightTime();
            }
        }
    }

    /**
     * Builds the row subtitle in the system's clock format. In 24-hour mode the start and end are
     * joined by formatMinute; otherwise each gets a 12-hour hour, a minute padded by DF_2 and the
     * am/pm string chosen by isAM.
     */
    private void setSmallLightTime() {
        String smallLightTime;
        boolean is24h = TimeUtill.HourIs24();
        if (is24h) {
            smallLightTime = TimeUtill.formatMinute(curConfig.startHour, curConfig.startMinute) + "-" + TimeUtill.formatMinute(curConfig.endHour, curConfig.endMinute);
        } else {
            String startTime = TimeUtill.isAM(curConfig.startHour, curConfig.startMinute) ? getString(R.string.am) : getString(R.string.pm);
            String endTime = (TimeUtill.isAM(curConfig.endHour, curConfig.endMinute)) ? getString(R.string.am) : getString(R.string.pm);
            smallLightTime = TimeUtill.getHour12(curConfig.startHour) + ":" + StringUtil.DF_2.format(curConfig.startMinute) + startTime + "-"
                    + TimeUtill.getHour12(curConfig.endHour) + ":" + StringUtil.DF_2.format(curConfig.endMinute) + endTime;
        }
        mSISmallLightTime.setSubTitle(smallLightTime);
    }

    /**
     * Looks up the manager for this device and casts it to INoxManager; registering callBack here
     * is what routes the save results and connection changes back to this screen.
     */
    private void initManager() {
        LogUtil.log(TAG + " initManager deviceType:" + deviceType);
        noxManager = (INoxManager) DeviceManager.getManager(mContext, GlobalInfo.user.getDevice(deviceType));
        if (null != noxManager) {
            noxManager.registCallBack(callBack, TAG);
            noxManager.preview((byte) 1, (byte) 0, (byte) 0);
        }
    }

    /**
     * Unregisters the callback so no result reaches a closed screen. On RESULT_OK the device
     * object takes curConfig as its smallLight, so the next visit reads it in initData.
     */
    private void goBack(int resCode) {
        LogUtil.log(TAG + " goBack resCode:" + resCode + ",curConfig:" + curConfig);
        if (null != noxManager) {
            noxManager.unRegistCallBack(callBack);
            if (resCode == RESULT_OK) {
                Nox nox = (Nox) GlobalInfo.user.getDevice(deviceType);
                nox.smallLight = curConfig;
                noxManager.preview((byte) 0, (byte) 1, (byte) 1);
            } else {
                noxManager.preview((byte) 0, (byte) 0, (byte) 0);
            }
        }
        finish();
    }

    /**
     * Checks run in a fixed order, and each failure returns before the loading dialog appears:
     * network (retry re-enters saveConfig), manager present, connection, Bluetooth on for type 11,
     * and for type 12 the Wi-Fi name.
     */
    private void saveConfig() {
        if (!NetUtils.isNetworkConnected(mContext)) {
            DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.net_failed_try_layter), getString(R.string.try_next_time), getString(R.string.retry), new DialogUtil.AlertDialogListener() {
                @Override
                public void leftButton(CommonDialog dialog) {
                    super.leftButton(dialog);
                    dialog.dismiss();
                    goBack(RESULT_CANCELED);
                }

                @Override
                public void rightButton(CommonDialog dialog) {
                    super.rightButton(dialog);
                    dialog.dismiss();
                    saveConfig();
                }

                @Override
                public void onConfirm() {

                }
            });
            return;
        }
        if (null == noxManager) {
            DialogUtil.showConnectFailDialg(deviceType, this);
            return;
        }
        LogUtil.log(TAG + " save manager connect:" + noxManager.isConnected());
        // The connection check is skipped for Nox2BManager; a disconnected one is connected
        // further down via connectDevice.
        if (!(noxManager instanceof Nox2BManager) && !noxManager.isConnected()) {
            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 11, deviceType, getString(R.string.save_fail2));
            DialogUtil.showConnectFailDialg(deviceType, this);
            return;
        } else {
            if (deviceType == 11 && !BluetoothUtil.isBluetoothEnabled()) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Asks the system to turn Bluetooth on and stops this save attempt.
                startActivityForResult(enabler, REQUEST_CODE_BLUETOOTH);
                return;
            } else {
                if (deviceType == 12) {
                    // Compares the Wi-Fi name saved for this device type with the current SSID. A
                    // phone on another Wi-Fi gets the different-Wi-Fi warning, a mobile-only link
                    // gets the no-Wi-Fi tip, and any other network state continues.
                    String wifi = SPUtils.getWithUserId("wifi_name" + deviceType, "");
                    if (NetUtils.isWifiConnected(this)) {
                        if (!DialogUtil.getWifiSsid(this).equals(wifi)) {
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 11, deviceType, getString(R.string.save_fail4));
                            DialogUtil.showWarningTips(this, getString(R.string.noxw_different_wifi, wifi), getString(R.string.confirm));
                            return;
                        }
                    } else if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                        DialogUtil.showNoWifiTips(this);
                        return;
                    }
                }
            }
        }
        // The loading dialog also marks a pending save: onStateChange sends the config on
        // CONNECTED and reports failure on DISCONNECT only while it is showing.
        showLoading();
        if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            // After sending, the changed circle position is copied into the saved keys. This
            // happens before the 7006 result arrives, so the next colour screen starts from it.
            noxManager.lightNightSet(curConfig);
            int x = mSp.getInt((int) deviceType + KEY_CIRCLE_CHANGED_X, (int) (200 * scale * 0.5));
            int y = mSp.getInt((int) deviceType + KEY_CIRCLE_CHANGED_Y, (int) (24 * scale));
            editor.putInt((int) deviceType + KEY_CIRCLE_NIGHT_ORIGINAL_X, x);
            editor.putInt((int) deviceType + KEY_CIRCLE_NIGHT_ORIGINAL_Y, y);
            editor.commit();
            VALUE_NIGHT_SAVED_CIRCLE = true;
        } else {
            // Not connected yet: onStateChange sends the config once the state becomes CONNECTED.
            noxManager.connectDevice();
        }
    }

    /**
     * Manager events for this screen; every UI step is posted with runOnUiThread and skipped if
     * the activity is no longer alive.
     */
    private BaseCallback callBack = new BaseCallback() {
        @Override
        public void onDataCallback(CallbackData mData) {
            // Type 7 is left out of the log; only type 7006 is acted on.
            if (mData.getType() != 7) {
                LogUtil.log(TAG + " onDataCallback mData:" + mData);
            }
            switch (mData.getType()) {
                case 7006:
                    if (mData.isSuccess()) {
                        ResultCommon resultCommon;
                        // For a NoxManager, a device success becomes a local ResultCommon with
                        // status 0, without any server call.
                        if (noxManager instanceof NoxManager) {
                            resultCommon = new ResultCommon();
                            resultCommon.setStatus(0);
                        } else {
                            // other managers also store the config on the server
                            Device device = GlobalInfo.user.getDevice(deviceType);
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("seqId", curConfig.seqId);
                            params.put("lightIntensity", curConfig.brightness);
                            // Colour bytes are masked with 0xFF so they go out as 0 to 255; byte
                            // -1 becomes 255, and lightRGB joins the three values as "r,g,b".
                            params.put("lightRGB", (curConfig.r & 0xFF) + "," + (curConfig.g & 0xFF) + "," + (curConfig.b & 0xFF));
                            params.put("lightW", curConfig.w & 0xFF);
                            params.put("nightLightFlag", curConfig.lightFlag);
                            params.put("startHour", curConfig.startHour);
                            params.put("startMinute", curConfig.startMinute);
                            params.put("endHour", curConfig.endHour);
                            params.put("endMinute", curConfig.endMinute);
                            params.put("deviceId", device.deviceId);
                            String result = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_UPDATA, params);
                            // Gson returns null for a null reply, and a null resultCommon falls to
                            // the failure branch below.
                            resultCommon = new Gson().fromJson(result, ResultCommon.class);
                        }
                        LogUtil.log(TAG + " save config res:" + mData.isSuccess() + ",result:" + resultCommon);
                        if (resultCommon != null && resultCommon.isSuccess()) {
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 11, deviceType, mContext.getString(R.string.light_operation_success));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ActivityUtil.isActivityAlive(SmallNightLightActivity.this)) {
                                        return;
                                    }
                                    hideLoading();
                                    // Success closes with RESULT_OK, so the device object keeps
                                    // curConfig and the preview ends with 0,1,1.
                                    goBack(RESULT_OK);
                                }
                            });
                        } else {
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 11, deviceType, mContext.getString(R.string.light_operation_fail));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ActivityUtil.isActivityAlive(SmallNightLightActivity.this)) {
                                        return;
                                    }
                                    hideLoading();
                                    DialogUtil.showTips(SmallNightLightActivity.this.mContext, R.string.save_data_fail);
                                }
                            });
                        }
                    } else {
                        // Device-side failure: loading closes and the connect-fail dialog shows,
                        // while the screen stays open with curConfig intact for another save.
                        LogUtil.log(TAG + " onDataCallback res:" + mData.getResult() + ",eqs:" + (mData.getResult() == null) + ",deviceType :" + deviceType);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!ActivityUtil.isActivityAlive(SmallNightLightActivity.this)) {
                                    return;
                                }
                                hideLoading();
                                DialogUtil.showConnectFailDialg(deviceType, SmallNightLightActivity.this.mContext);
                            }
                        });
                    }
                    break;
            }
        }

        @Override
        public void onStateChange(IDeviceManager device, String address, CONNECTION_STATE connectionState) {
            LogUtil.log(TAG + " onStateChange state:" + connectionState);
            // Acts only while the loading dialog shows, so a connection made for other reasons
            // sends nothing.
            if (connectionState == CONNECTION_STATE.CONNECTED) {
                if (isLoadingDialogShowing()) {
                    noxManager.lightNightSet(curConfig);
                }
            } else if (connectionState == CONNECTION_STATE.DISCONNECT) {
                // A drop during a pending save closes loading and shows the connect-fail dialog;
                // outside a save it is only logged.
                if (isLoadingDialogShowing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityUtil.isActivityAlive(SmallNightLightActivity.this)) {
                                return;
                            }
                            hideLoading();
                            DialogUtil.showConnectFailDialg(deviceType, SmallNightLightActivity.this.mContext);
                        }
                    });
                }
            }
        }
    };

    /**
     * True when curConfig differs from initConfig according to NoxLight.equals; both the header's
     * save button and the exit check depend on it.
     */
    private boolean isModify() {
        LogUtil.log(TAG + " isModify initConfig:" + initConfig + ",curConfig:" + curConfig);
        return !initConfig.equals(curConfig);
    }

    /**
     * Shared by the left header button and the back key. An unchanged config closes at once;
     * otherwise a dialog offers leaving without saving or running saveConfig.
     */
    private void checkBeforeExit() {
        if (isModify()) {
            String content = getString(R.string.content_modify_save);
            DialogUtil.showSaveAndNetDialog(mContext, content, getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
                @Override
                public void leftButton(CommonDialog dialog) {
                    super.leftButton(dialog);
                    dialog.dismiss();
                    goBack(RESULT_CANCELED);
                }

                @Override
                public void rightButton(CommonDialog dialog) {
                    super.rightButton(dialog);
                    dialog.dismiss();
                    saveConfig();
                }

                @Override
                public void onConfirm() {

                }
            });
        } else {
            goBack(RESULT_CANCELED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mHeaderView comes from the base activity and is used only after super.onCreate has run.
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                checkBeforeExit();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // VALUE_NIGHT_SAVED_CIRCLE is static, so it is set back to true here; the next instance
        // then starts from the saved circle position.
        ButterKnife.reset(this);
        VALUE_NIGHT_SAVED_CIRCLE = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so leaving always goes through the unsaved-changes check instead of
        // finishing directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkBeforeExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
