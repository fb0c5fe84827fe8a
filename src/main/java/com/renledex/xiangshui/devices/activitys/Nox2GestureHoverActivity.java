/*
 * Lets the user choose what the hover gesture does on the device, either music control or
 * disabled, then sends the choice to the device and, once the device confirms, to the server. On
 * each resume the gesture config cached in SharedPreferences is loaded, or a default "music" item
 * is built, and the matching option is checked. mSettingValue holds the pending choice from the
 * UI, while mGestureInfo holds the committed one. Saving checks the network, then Bluetooth or
 * Wi-Fi, then the device connection, and calls gestrureSet. The type-7004 callback posts the
 * change to the server, and the HTTP reply closes the screen. finish() asks before discarding an
 * unsaved change.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devices.bean.Nox2Gesture;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class Nox2GestureHoverActivity extends BaseNetActivity {
    //给SharePreference使用的key
    public static final String KEY_HOVER_SETTINGVALUE = "hover_seting_value";
    /**
     * Check marks for the two options; selectMusicControl and selectDisable keep exactly one of
     * them visible.
     */
    @InjectView(R.id.gesture_control_im_music_control)
    ImageView mImMusicControl;
    @InjectView(R.id.gesture_control_im_disable)
    ImageView mImDisable;

    private Device mDevice;

    /**
     * Pending choice, either "music" or "invalid"; finish and saveConfig compare it with
     * mGestureInfo's value to decide whether anything is unsaved.
     */
    private String mSettingValue = "invalid";
    /**
     * Committed value from before the last device write, put back into mGestureInfo if the device
     * reports failure.
     */
    private String mPreviousSettingValue;
    private INoxManager mNoxManager;
    /**
     * Receives the device's reply to gestrureSet; registered in init and removed in onDestroy.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onDataCallback(final CallbackData callbackData) {
            // 7004: result of the gesture set command
            if (callbackData.getType() != 7004)
                return;
            // The reply is handled through mHandler, so the loading state, dialogs and network
            // call below run on the handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On success the loading state stays up; onHttpCallback hides it when the
                    // server reply with kind 0x400 arrives.
                    if (callbackData.isSuccess()) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("seqid", mGestureInfo.getSeqid());
                        map.put("deviceId", mGestureInfo.getDeviceId());
                        map.put("deviceType", mGestureInfo.getDeviceType());
                        map.put("settingItem", mGestureInfo.getSettingItem());
                        map.put("settingValue", mSettingValue);
                        NetUtils.executPost(mContext, 0x400, "/pro/config/device/setting/update", map, ResultCommon.class);
                        // Refreshes the locally cached gesture config, the same key initData
                        // reads.
                        if (mGesture != null)
                            SPUtils.saveWithUserIdAndDeviceType(mDevice.deviceType, "sp_key_gesture_info", new Gson().toJson(mGesture));
                    } else {
                        hideLoading();
                        // Rolls back the committed value so it matches the device again; the
                        // user's choice stays pending, so finish will still prompt.
                        mGestureInfo.setSettingValue(mPreviousSettingValue);
                        DialogUtil.showTips(mContext, R.string.save_data_fail);
                    }
                }
            });
        }

        @Override
        public void onStateChange(IDeviceManager manager, String deviceId, CONNECTION_STATE state) {
        }
    };
    private Nox2GestureItem mGestureInfo;
    Nox2Gesture mGesture;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_nox2_gesture_float_setting);
        ButterKnife.inject(this);
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View v) {
                saveConfig();
            }
        });
        // A Device extra is required; without it init throws.
        mDevice = (Device) getIntent().getSerializableExtra("extra_device");
        if (mDevice == null) {
            throw new RuntimeException("使用：" + TAG + "要传入Device");
        }
        mNoxManager = (INoxManager) DeviceManager.getManager(mContext, mDevice);
        // The callback is registered before any connection attempt; saveConfig refuses to send
        // while the device is still disconnected.
        mNoxManager.registCallBack(mCallback, TAG);
        if (!mNoxManager.isConnected()) {
            mNoxManager.connectDevice();
        }
    }

    @Override
    protected void onHttpCallback(int kind, BaseBean obj) {
        // 0x400 is the kind used by the post in the device callback.
        if (kind == 0x400) {
            hideLoading();
            ResultCommon result = (ResultCommon) obj;
            if (result != null) {
                if (result.getStatus() == 0) {
                    DialogUtil.showTips(mContext, getString(R.string.save_data_success));
                    // The value is stored under the user-scoped key only after the server accepts
                    // it (status 0).
                    SPUtils.saveWithUserId(KEY_HOVER_SETTINGVALUE, mSettingValue);
                    // mGestureInfo already holds the new value, so finish sees no pending change
                    // and closes without prompting; a non-zero status leaves the screen open with
                    // the server message.
                    finish();
                } else {
                    DialogUtil.showTips(mContext, result.getMsg());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so any unsaved selection is replaced by the stored state.
        initData();
    }

    private void initData() {
        //读取本地配置
        String config = SPUtils.getWithUserIdAndDeviceType(mDevice.deviceType, "sp_key_gesture_info", "");
        if (!TextUtils.isEmpty(config)) {
            mGesture = new Gson().fromJson(config, Nox2Gesture.class);
            mGestureInfo = mGesture.getHover();
            String settingValue = mGestureInfo == null ? "" : mGestureInfo.getSettingValue();
            // Only "music" and "invalid" are recognised; any other value leaves the check marks
            // and mSettingValue as they were.
            switch (settingValue) {
                case "music":
                    selectMusicControl();
                    break;
                case "invalid":
                    selectDisable();
                    break;
                default:
                    break;
            }
        }
        // Covers both a missing config and a stored config without a hover item. The default is
        // "music" for both the committed and the pending value, so nothing counts as changed until
        // the user taps disable.
        if (mGestureInfo == null) {//没有本地配置
            LogUtil.logTemp(TAG + "使用默认的手势配置");
            mGestureInfo = new Nox2GestureItem();
            mGesture = new Nox2Gesture();
            mGestureInfo.setDeviceId(mDevice.deviceId);
            mGestureInfo.setDeviceType(mDevice.deviceType);
            mGestureInfo.setUserId(GlobalInfo.user.getUserId());
            mGestureInfo.setSettingItem("hover");
            mGestureInfo.setSettingValue("music");
            mGesture.setHover(mGestureInfo);
            selectMusicControl();
        }

    }

    @Override
    @OnClick({R.id.gesture_control_rl_disable, R.id.gesture_control_rl_music_control})
    public void onClick(View v) {
        // Taps only change the pending selection; nothing is sent until the header's right button
        // or the exit prompt calls saveConfig.
        switch (v.getId()) {
            case R.id.gesture_control_rl_music_control:
                selectMusicControl();
                break;
            case R.id.gesture_control_rl_disable:
                selectDisable();
                break;
        }
    }

    private void selectDisable() {
        mImMusicControl.setVisibility(View.GONE);
        mImDisable.setVisibility(View.VISIBLE);
        mSettingValue = "invalid";
    }

    private void selectMusicControl() {
        mImMusicControl.setVisibility(View.VISIBLE);
        mImDisable.setVisibility(View.GONE);
        mSettingValue = "music";
    }

    @Override
    public void finish() {
        // Example: committed "music", the user taps disable, so mSettingValue is "invalid", which
        // differs from "music", and the prompt is shown instead of closing.
        if (!mSettingValue.equals(mGestureInfo.getSettingValue())) {
            DialogBean bean = new DialogBean();
            bean.setBtnLeftName(getString(R.string.no_save));
            bean.setBtnRightName(getString(R.string.save));
            bean.setContent(getString(R.string.content_modify_save));
            DialogUtil.showUnifiedDialog(mContext, bean, new UnifiedButtonListender() {

                @Override
                public void rightButton(CommonDialog dialog) {
                    saveConfig();
                }

                @Override
                public void leftButton(CommonDialog dialog) {
                    // Calls the superclass finish directly so this check is not run again and the
                    // unsaved choice is dropped.
                    Nox2GestureHoverActivity.super.finish();
                }
            });
        } else {
            super.finish();
        }
    }

    private void saveConfig() {
        // With no change there is nothing to send, and finish then closes directly because the
        // values are equal.
        if (mSettingValue.equals(mGestureInfo.getSettingValue())) {
            finish();
        } else {
            if (!NetUtils.isNetworkConnected(mContext)) {
                // Offline: retry runs saveConfig again from the top; the left button leaves
                // without saving.
                DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.net_failed_try_layter), getString(R.string.try_next_time), getString(R.string.retry), new DialogUtil.AlertDialogListener() {

                    @Override
                    public void rightButton(CommonDialog dialog) {
                        saveConfig();
                        dialog.dismiss();
                    }

                    @Override
                    public void leftButton(CommonDialog dialog) {
                        Nox2GestureHoverActivity.super.finish();
                    }

                    @Override
                    public void onConfirm() {

                    }
                });
                return;
            } else {
                // Every type except 12 needs Bluetooth on; if it is off, the system enable request
                // is launched and this save stops, so the user has to save again.
                if (mDevice.deviceType != 12 && !BluetoothUtil.isBluetoothEnabled()) {
                    Intent mintent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                    startActivityForResult(mintent, 2457);
                    return;
                }
                // For type 12 the phone, when on Wi-Fi, must be on the SSID stored under
                // "wifi_name12", and mobile data alone is rejected; other network states go on to
                // the connection check.
                if (mDevice.deviceType == 12) {
                    String ssid = SPUtils.getWithUserId("wifi_name12", "");
                    //Wifi模块关闭，手机是移动数据，提示异常
                    if (NetUtils.isWifiConnected(this)) {
                        if (!DialogUtil.getWifiSsid(this).equals(ssid)) {
                            hideLoading();
                            DialogUtil.showWarningTips(this, getString(R.string.noxw_different_wifi), getString(R.string.confirm));
                            return;
                        }
                    } else if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                        hideLoading();
                        DialogUtil.showNoWifiTips(this);
                        return;
                    }
                }

                // A disconnected device stops the save with the connection-failure dialog.
                if (!mNoxManager.isConnected()) {
                    DialogUtil.showConnectFailDialg(mDevice.deviceType, this);
                    return;
                }
                if (!mNoxManager.isConnected()) {
                    DialogUtil.showTips(mContext, R.string.device_no_connect);
                } else {
                    // The committed value is updated before the device confirms; the 7004 callback
                    // restores mPreviousSettingValue if the write fails.
                    mPreviousSettingValue = mGestureInfo.getSettingValue();
                    mGestureInfo.setSettingValue(mSettingValue);
                    ArrayList<Nox2GestureItem> items = new ArrayList<>();
                    items.add(mGestureInfo);
                    mNoxManager.gestrureSet(items);
                    // The loading state stays up until the server reply, or until a device failure
                    // hides it.
                    showLoading();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops device replies from reaching this destroyed screen.
        mNoxManager.unRegistCallBack(mCallback);
    }
}
