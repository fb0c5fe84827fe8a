/*
 * Lets the user choose whether a device handled by Nox2WManager outputs music over Bluetooth or
 * over Dlan, and writes that choice to the firmware, to per-user preferences and to a cloud device
 * setting. On each resume it requests the cloud setting record (request 1036) and connects the
 * manager, whose callback reads back the firmware's current output type; if that differs from the
 * known choice, the firmware value is adopted and stored locally and in the cloud. mPreType holds
 * the confirmed choice and mCurrentType the one on screen, and isModify compares them to decide
 * whether leaving needs a save prompt. A save sends musicOutputTypeSet, connecting first when
 * needed; a successful result disconnects, stores the mode and posts the cloud update (request
 * 1024), whose successful reply closes the screen.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;
import com.renledex.xiangshui.devices.bean.ResultNox2Gesture;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 无线音频方式选择
 */
public class WirelessAudioModeActivity extends BaseNetActivity {
    /**
     * Taken from the intent's extra_device; used to find the user's BleDevice, to key the cached
     * gesture info and to choose the failure dialog.
     */
    private short deviceType;
    @InjectView(R.id.wireless_ble_iv)
    ImageView mBleIv; // 蓝牙选中图标
    @InjectView(R.id.wireless_ble)
    RelativeLayout mBleConnContainer; // 蓝牙容器
    @InjectView(R.id.wireless_dlan_iv)
    ImageView mDlanIv;// Dlan 选中图标
    @InjectView(R.id.wireless_dlan)
    RelativeLayout mDlanConnContainer; // Dlan 容器
    /**
     * The user's device record for deviceType; its deviceType keys the wireless_auto_mode_
     * preference and its deviceId goes into the settings request.
     */
    private BleDevice bleDevice;
    /**
     * Assigned in initManager on every resume, so it is null until the first onResume, which is
     * why onPause checks it.
     */
    private Nox2WManager mINoxManager;
    private WirelessType mCurrentType;
    /**
     * The choice loaded from preferences or adopted from the firmware; isModify is true only while
     * the on-screen choice differs from it.
     */
    private WirelessType mPreType;
    /**
     * Set when a save must connect first; the CONNECTED branch then sends the pending set, or the
     * DISCONNECT branch reports failure, and both clear it so it acts once.
     */
    private boolean mConnectedSaveConfig;
    /**
     * Cloud setting record from the 1036 reply; Save2Cloud cannot send an update until it is set.
     */
    private Nox2GestureItem mGestureInfo;
    List<Nox2GestureItem> mGestures;
    private boolean isSaved = false;
    /**
     * Value sent as settingValue to the cloud: 1 for Bluetooth, 2 for Dlan, the same codes stored
     * in the preference.
     */
    private int mSettingValue = 1;
    /**
     * Marks a save the user started, so only that save shows the cloud result tip and closes the
     * screen; firmware-driven syncs stay silent.
     */
    private boolean mUserSave = false;
    /**
     * Receives connection changes and device data from the manager; both handlers move to the UI
     * thread because they touch views and dialogs.
     */
    private BaseCallback baseCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String deviceId, CONNECTION_STATE state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every connect reads the output type back so the screen can follow the
                    // firmware; a pending save is sent right after that read.
                    if (state == CONNECTION_STATE.CONNECTED) {
                        mINoxManager.musicOutputTypeGet();
                        if (mConnectedSaveConfig) {
                            mConnectedSaveConfig = false;
                            if (mCurrentType == WirelessType.Conn_Ble) {
                                mINoxManager.musicOutputTypeSet(Music.MusicOutputType.BLUETOOTH);
                            } else {
                                mINoxManager.musicOutputTypeSet(Music.MusicOutputType.WIFI);
                            }
                        }
                    } else if (state == CONNECTION_STATE.DISCONNECT && mConnectedSaveConfig) { // 断开连接
                        mConnectedSaveConfig = false;
                        hideLoading();
                        if (NetUtils.getNetworkType(WirelessAudioModeActivity.this) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                            DialogUtil.showNoWifiTips(WirelessAudioModeActivity.this);
                        } else {
                            DialogUtil.showConnectFailDialg(deviceType, WirelessAudioModeActivity.this);
                        }
                    }
                }
            });

        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            LogUtil.logE(TAG + "   返回数据：" + callbackData);
            // Data from any other sender is dropped before any UI work is queued.
            if (!callbackData.getSender().equals(TAG)) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (callbackData.getType()) {
                        // On success the device is disconnected, mUserSave is set before
                        // Save2Cloud's posted task reads it, and the choice is stored as the
                        // auto-connect mode; on failure the connect-failure dialog is shown.
                        case 41:
                            if (callbackData.isSuccess()) { // 保存成功，断开连接
                                mINoxManager.disconnect(true);
                                mUserSave = true;
                                Save2Cloud(callbackData);
                                // Preference code: Bluetooth stores 1 and Dlan 2; initData reads 1
                                // as Bluetooth and any other value as Dlan.
                                int type = 1;
                                if (mCurrentType == WirelessType.Conn_Ble) {
                                    type = 1;
                                } else if (mCurrentType == WirelessType.Conn_Dlan) {
                                    type = 2;
                                }
                                SPUtils.saveWithUserId("wireless_auto_mode_" + bleDevice.deviceType, type); // 自动连接方式
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        if (isSaved) {
                                        }
                                    }
                                });
                            } else { // 保存失败
                                hideLoading();
                                DialogUtil.showConnectFailDialg(deviceType, WirelessAudioModeActivity.this);
                            }
                            break;
                        case 9009:
                            // The firmware's current output type; any value other than BLUETOOTH
                            // is treated as Dlan.
                            Nox2Packet.MusicOutputTypeReq packet = (Nox2Packet.MusicOutputTypeReq) callbackData.getResult();
                            if (packet != null) {
                                LogUtil.logE(TAG + "   固件外放模式：" + packet.type);
                                WirelessType type = null;
                                int settingValue;
                                if (packet.type == Music.MusicOutputType.BLUETOOTH) {
                                    type = WirelessType.Conn_Ble;
                                    settingValue = 1;
                                } else {
                                    type = WirelessType.Conn_Dlan;
                                    settingValue = 2;
                                }
                                // 固件返回的值与当前选择不一致， 保存
                                if (mPreType != type) {
                                    // Example: the preference says Dlan (2) but the firmware
                                    // reports BLUETOOTH, so both types become Conn_Ble,
                                    // mSettingValue becomes 1, and 1 is saved locally and to the
                                    // cloud with no tip; an unsaved on-screen pick is replaced
                                    // too.
                                    mCurrentType = type;
                                    mPreType = type;
                                    mSettingValue = settingValue;
                                    Save2Cloud(callbackData);
                                    // 保存到手机
                                    SPUtils.saveWithUserId("wireless_auto_mode_" + bleDevice.deviceType, settingValue); // 自动连接方式
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setViewVisiable();
                                        }
                                    });
                                }
                            }
                            break;
                    }
                }
            });
        }
    };

    @Override
    public void init(Bundle savedInstanceState) {
        // The layout must be set before ButterKnife.inject, and views must be bound before
        // initData draws the tick icons and initEvent attaches listeners.
        setContentView(R.layout.activity_wireless_audio_mode);
        ButterKnife.inject(this);
        initData();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 获取设备设置信息（结果的广播在 onResume 注册之后才收得到）
        HashMap<String, Object> map = new HashMap<>();
        map.put("deviceId", bleDevice.deviceId);
        map.put("deviceType", bleDevice.deviceType);
        // The reply comes to onHttpCallback with code 1036 and fills mGestureInfo; a save that
        // completes before that reply cannot reach the cloud.
        NetUtils.executGet(mContext, 1036, "/pro/config/device/setting/info/v2", map, ResultNox2Gesture.class);
        // The manager is looked up and the callback registered on every resume, pairing with the
        // unregister in onPause.
        initManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mINoxManager != null && baseCallback != null) {
            mINoxManager.unRegistCallBack(baseCallback);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        // The intent must carry extra_device, and the user must hold a device of that type, for
        // the lines below to work.
        Device device = (Device) intent.getSerializableExtra("extra_device");
        deviceType = device.deviceType;
        Log.e(TAG, "initData============== device:"+device);
        bleDevice = (BleDevice)GlobalInfo.user.getDevice(deviceType);

        // A default of 2 means Dlan when no mode has been stored for this user and device type.
        Integer autoConnType = SPUtils.getWithUserId("wireless_auto_mode_" + bleDevice.deviceType, Integer.valueOf(2));
        mCurrentType = autoConnType.intValue() == 1 ? WirelessType.Conn_Ble : WirelessType.Conn_Dlan;
        // Starting both types equal keeps isModify false until the user or the firmware changes
        // the choice.
        mPreType = mCurrentType;
        setViewVisiable();
    }

    private void initEvent() {
        // Both containers are handled by this activity's onClick.
        mBleConnContainer.setOnClickListener(this);
        mDlanConnContainer.setOnClickListener(this);
        // The right header button saves; the left one acts like back, prompting when the choice
        // has changed.
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View v) {
                saveConfig();
            }
        });
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
               SelectConnWay();
            }
        });
    }

    private void saveConfig() {
        // Runs on the UI thread: with no change it just closes; offline it offers leaving or
        // retrying, and retry calls this method again; otherwise it asks for confirmation and then
        // sends the set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isModify()) {
                    if (!NetUtils.isNetworkConnected(mContext)) {
                        DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.net_failed_try_layter), getString(R.string.try_next_time), getString(R.string.retry), new DialogUtil.AlertDialogListener() {
                            @Override
                            public void onConfirm() {
                            }

                            @Override
                            public void leftButton(CommonDialog dialog) {
                                super.leftButton(dialog);
                                dialog.dismiss();
                                finish();
                            }

                            @Override
                            public void rightButton(CommonDialog dialog) {
                                super.rightButton(dialog);
                                dialog.dismiss();
                                saveConfig();
                            }
                        });
                    } else {
                        DialogUtil.showWarningTips(WirelessAudioModeActivity.this,
                                getString(R.string.wireless_save_dialog_tips), getString(R.string.cancel), getString(R.string.confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showLoading();
                                        // When not connected, mConnectedSaveConfig defers the set
                                        // to the CONNECTED callback after connectDevice.
                                        if (mINoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                                            if (mCurrentType == WirelessType.Conn_Ble) {
                                                mINoxManager.musicOutputTypeSet(Music.MusicOutputType.BLUETOOTH);
                                            } else {
                                                mINoxManager.musicOutputTypeSet(Music.MusicOutputType.WIFI);
                                            }
                                        } else {
                                            mConnectedSaveConfig = true;
                                            mINoxManager.connectDevice();
                                        }
                                    }
                                });
                    }
                } else {
                    finish();
                }
            }
        });
    }

    private void initManager() {
        // Registering under TAG makes onDataCallback accept the replies; if already connected no
        // CONNECTED event follows, so the output type is read here directly.
        mINoxManager = (Nox2WManager) DeviceManager.getManager(this, bleDevice);
        mINoxManager.registCallBack(baseCallback, this.TAG);
        if (mINoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            mINoxManager.connectDevice();
        } else {
            mINoxManager.musicOutputTypeGet();
        }
    }

    private void saveFail() {
        // Offers leaving or retrying through saveConfig; the dialog is queued on the UI thread
        // while hideLoading and the isSaved reset run at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.showSaveAndNetDialog(WirelessAudioModeActivity.this, getResources().getString(R.string.save_data_fail),
                        getResources().getString(R.string.try_next_time), getResources().getString(R.string.retry), new DialogUtil.AlertDialogListener() {
                            @Override
                            public void onConfirm() {
                            }

                            @Override
                            public void leftButton(CommonDialog dialog) {
                                super.leftButton(dialog);
                                dialog.dismiss();
                                finish();
                            }

                            @Override
                            public void rightButton(CommonDialog dialog) {
                                super.rightButton(dialog);
                                dialog.dismiss();
                                saveConfig();
                            }
                        });
            }
        });
        hideLoading();
        isSaved = false;
    }

    // 保存成功， 替换云端数据
    private void Save2Cloud(final CallbackData callbackData) {

        // Posted to mHandler, so it runs after the calling code returns; mGestureInfo supplies
        // seqid, deviceId, deviceType and settingItem, and mSettingValue is sent as the new value.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without the record from the 1036 reply nothing is sent; only a user-started save
                // shows the failure tip.
                if (mGestureInfo == null) {
                    hideLoading();
                    if (mUserSave) {
                        mUserSave = false;
                        DialogUtil.showTips(mContext, R.string.save_data_fail);
                    }
                    return;
                }
                if (callbackData.isSuccess()) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("seqid", mGestureInfo.getSeqid());
                    map.put("deviceId", mGestureInfo.getDeviceId());
                    map.put("deviceType", mGestureInfo.getDeviceType());
                    map.put("settingItem", mGestureInfo.getSettingItem());
                    map.put("settingValue", mSettingValue);
                    // The reply comes to onHttpCallback with code 1024.
                    NetUtils.executPost(mContext, 1024, "/pro/config/device/setting/update", map, ResultCommon.class);
                } else {
                    hideLoading();
                    DialogUtil.showTips(mContext, R.string.save_data_fail);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the on-screen choice and mSettingValue change here; nothing reaches the device or
        // cloud until a save.
        switch (v.getId()) {
            case R.id.wireless_ble:
                mCurrentType = WirelessType.Conn_Ble;
                setViewVisiable();
                mSettingValue = 1;
                break;
            case R.id.wireless_dlan:
                mCurrentType = WirelessType.Conn_Dlan;
                setViewVisiable();
                mSettingValue = 2;
                break;
        }
    }

    private void SelectConnWay() {
        // With an unchanged choice it closes; otherwise the dialog either leaves without saving or
        // calls connectDevice and then sends the set for the current choice.
        if (isModify()) {
            DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void leftButton(CommonDialog dialog) {
                    super.leftButton(dialog);
                    finish();
                }

                @Override
                public void rightButton(CommonDialog dialog) {
                    super.rightButton(dialog);
                    isSaved = true;
                    mINoxManager.connectDevice();
                    setViewVisiable();
                    showLoading();
                    if (mCurrentType == WirelessType.Conn_Ble) {
                        mINoxManager.musicOutputTypeSet(Music.MusicOutputType.BLUETOOTH);
                    } else {
                        mINoxManager.musicOutputTypeSet(Music.MusicOutputType.WIFI);
                    }
                }
            });
        } else {
            finish();
        }
    }

    public boolean isModify() {
        // Compares enum identity; true means the screen shows a choice that was not confirmed by
        // preferences or firmware.
        return mPreType != mCurrentType;
    }

    // 根据记录来显示画面
    private void setViewVisiable() {
        // Only the tick icons switch; both containers stay visible for either choice.
        if (mCurrentType == WirelessType.Conn_Ble) {
            mBleIv.setVisibility(View.VISIBLE);
            mDlanIv.setVisibility(View.GONE);
        } else if (mCurrentType == WirelessType.Conn_Dlan) {
            mBleIv.setVisibility(View.GONE);
            mDlanIv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the bound view fields through the injector's reset.
        ButterKnife.reset(this);
    }

    /**
     * Conn_Ble maps to MusicOutputType.BLUETOOTH and code 1, Conn_Dlan to WIFI and code 2.
     */
    enum WirelessType {
        Conn_Ble,
        Conn_Dlan,
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so an unsaved change gets the same prompt as the left header button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SelectConnWay();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onHttpCallback(int requestCode, BaseBean result) {
        // The flag is read and cleared first, so replies for firmware syncs show nothing; for a
        // user save, status 0 shows success and closes the screen, and any other status shows the
        // server message.
        if (requestCode == 1024) {
            hideLoading();
            ResultCommon resultCommon = (ResultCommon) result;
            boolean userSave = mUserSave;
            mUserSave = false;
            if (resultCommon != null && userSave) {
                if (resultCommon.getStatus() == 0) {
                    DialogUtil.showTips(mContext, getString(R.string.save_data_success));
                    finish();
                } else {
                    DialogUtil.showTips(mContext, resultCommon.getMsg());
                }
            }
        } else if (requestCode == 1036) {
            // On status 0 with data, the collect-type item becomes mGestureInfo and the whole data
            // is cached as JSON under this device type.
            hideLoading();
            if (null == result) {
                return;
            }

            ResultNox2Gesture resultNox2Gesture = (ResultNox2Gesture) result;
            Gson gson = new Gson();
            if (resultNox2Gesture.getStatus() == 0) {
                if (resultNox2Gesture.getData() != null) {
                    mGestureInfo = resultNox2Gesture.getData().getCollectType();
                    SPUtils.saveWithUserIdAndDeviceType(deviceType, "sp_key_gesture_info", gson.toJson(resultNox2Gesture.getData()));
                }
            }
        }
    }
}
