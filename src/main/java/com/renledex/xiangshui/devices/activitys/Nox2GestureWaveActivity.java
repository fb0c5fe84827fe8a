/*
 * Lets the user choose what a wave gesture does on a Nox device: change music, change the light
 * scene, or nothing ("music", "scene" or "invalid"). initData restores the choice from a JSON copy
 * kept per user and device type, or builds a default of "scene". Taps only change the marker icons
 * and mSettingValue. Saving checks the phone network, then Bluetooth or same-Wi-Fi depending on
 * device type, then the device link, and sends the item to the device. A successful device reply
 * (type 7004) triggers an HTTP update (request 1024), whose success stores the JSON and closes the
 * screen. The device callback is registered only between onResume and onPause.
 */
package com.renledex.xiangshui.devices.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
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
import com.renledex.xiangshui.control.activity.LightColorEditActivity;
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
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 功能描述:挥动手势的操作设置
 */
public class Nox2GestureWaveActivity extends BaseNetActivity {

    /**
     * Device passed in as the "extra_device" extra; required, init throws without it.
     */
    private Device mDevice;

    @InjectView(R.id.gesture_control_im_change_scene)
    ImageView mImChangeScene;
    @InjectView(R.id.gesture_control_im_change_music)
    ImageView mImChangeMusic;
    @InjectView(R.id.gesture_control_im_invalid)
    ImageView mImDisable;
    private INoxManager mNoxManager;
    private Nox2GestureItem mGestureInfo;
    /**
     * Choice currently shown on screen; it differs from mGestureInfo's value exactly while there
     * is an unsaved change.
     */
    private String mSettingValue = "invalid";
    /**
     * Value held by mGestureInfo before a send, restored if the device rejects the change.
     */
    private String mPreviousSettingValue;
    @InjectView(R.id.iv_setting)
    ImageView mImSetting;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_nox2_gesture_wake_setting);
        ButterKnife.inject(Nox2GestureWaveActivity.this);

        // The header's right button reconnects if needed and then tries to save; saveConfig itself
        // just closes the screen when nothing changed.
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View view) {
                if (null != mNoxManager) {
                    mNoxManager.connectDevice();
                }
                saveConfig();
            }
        });

        mDevice = (Device) getIntent().getSerializableExtra("extra_device");

        if (mDevice == null) {
            throw new RuntimeException("使用：" + TAG + "要传入Device");
        }
        // Only type 12 shows the setting icon that opens the light color editor.
        if (mDevice.deviceType == 12) {
            mImSetting.setVisibility(View.VISIBLE);
        }
        mNoxManager = (INoxManager) DeviceManager.getManager(mContext, mDevice);
        // A connection is started here so it is likely ready by the time the user saves;
        // saveConfig still refuses to send while disconnected.
        if (!mNoxManager.isConnected()) {
            mNoxManager.connectDevice();
        }
        initData();

    }

    private void initData() {
        // Empty default means nothing was saved for this user and device type, and the default
        // below is used.
        String saveGestureInfo = SPUtils.getWithUserIdAndDeviceType(mDevice.deviceType, "sp_key_gesture_info", "");
        if (!TextUtils.isEmpty(saveGestureInfo)) {
            mGesture = new Gson().fromJson(saveGestureInfo, Nox2Gesture.class);
            if (mGesture != null) {
                mGestureInfo = mGesture.getWave();
                // A missing wave item maps to "", which matches no case, so no marker is shown and
                // the default branch below takes over.
                switch (mGestureInfo == null ? "" : mGestureInfo.getSettingValue()) {
                    case "music":
                        selectMusic();
                        break;
                    case "scene":
                        selectLightColor();
                        break;
                    case "invalid":
                        selectDisable();
                        break;
                }
            }
        }
        // Reached when nothing was saved, the JSON parsed to null, or it had no wave item; the
        // default item is for the current user and this device, set to "scene".
        if (mGestureInfo == null) {
            LogUtil.logTemp(TAG + "使用默认的手势配置");
            mGesture = new Nox2Gesture();
            mGestureInfo = new Nox2GestureItem();
            mGestureInfo.setDeviceId(mDevice.deviceId);
            mGestureInfo.setDeviceType(mDevice.deviceType);
            mGestureInfo.setUserId(GlobalInfo.user.getUserId());
            mGestureInfo.setSettingItem("wave");
            mGestureInfo.setSettingValue("scene");
            mGesture.setWave(mGestureInfo);

            selectLightColor();
        }
        // Aligns the screen choice with the stored value, so finish does not prompt when the user
        // has made no change.
        mSettingValue = mGestureInfo.getSettingValue();
    }

    @OnClick({R.id.gesture_control_rl_change_music, R.id.gesture_control_rl_change_light_color, R.id.gesture_control_rl_invalid, R.id.iv_setting})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gesture_control_rl_change_music:
                selectMusic();
                break;
            case R.id.gesture_control_rl_change_light_color:
                selectLightColor();
                break;
            case R.id.gesture_control_rl_invalid:
                selectDisable();
                break;
            // Opens the light color editor for the same device; the selection here is left
            // untouched.
            case R.id.iv_setting:
                Bundle bundle = new Bundle();
                bundle.putSerializable("extra_device", mDevice);
                Intent intent = new Intent(Nox2GestureWaveActivity.this, LightColorEditActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

        }
    }

    /**
     * 禁用此手势
     */
    private void selectDisable() {
        // Each selector shows exactly one of the three markers and sets the matching value;
        // nothing is persisted until saveConfig runs.
        mImChangeMusic.setVisibility(View.GONE);
        mImChangeScene.setVisibility(View.GONE);
        mImDisable.setVisibility(View.VISIBLE);
        mSettingValue = "invalid";
    }

    /**
     * 选择了切换灯光颜色的操作
     */
    private void selectLightColor() {
        mImChangeMusic.setVisibility(View.GONE);
        mImChangeScene.setVisibility(View.VISIBLE);
        mImDisable.setVisibility(View.GONE);
        mSettingValue = "scene";
    }

    /**
     * 选中了切换音乐的操作
     */
    private void selectMusic() {
        mImChangeMusic.setVisibility(View.VISIBLE);
        mImChangeScene.setVisibility(View.GONE);
        mImDisable.setVisibility(View.GONE);
        mSettingValue = "music";
    }

    @Override
    public void finish() {
        // Example: stored "scene", user taps the music row, so mSettingValue is "music" and the
        // save-or-discard dialog appears instead of closing.
        if (!mSettingValue.equals(mGestureInfo.getSettingValue())) {
            //显示modify save dialog
            DialogBean dialogBean = new DialogBean();
            dialogBean.setBtnLeftName(getString(R.string.no_save));
            dialogBean.setBtnRightName(getString(R.string.save));
            dialogBean.setContent(getString(R.string.content_modify_save));
            DialogUtil.showUnifiedDialog(mContext, dialogBean, new UnifiedButtonListender() {
                @Override
                public void leftButton(CommonDialog dialog) {
                    // super.finish skips the unsaved check and closes without saving.
                    Nox2GestureWaveActivity.super.finish();
                }

                @Override
                public void rightButton(CommonDialog dialog) {
                    // If saving goes through, the success path later calls finish again, and by
                    // then the values match, so the screen closes.
                    saveConfig();
                }
            });
        } else {
            super.finish();
        }
    }

    /**
     * Whole gesture set serialized to SharedPreferences; mGestureInfo is its wave item, so edits
     * to mGestureInfo are included in the saved JSON.
     */
    Nox2Gesture mGesture;


    private void saveConfig() {
        // No change means there is nothing to send, so this just closes the screen.
        if (mSettingValue.equals(mGestureInfo.getSettingValue())) {
            finish();
        } else {//修改了配置信息,需要保存
            if (!NetUtils.isNetworkConnected(mContext)) {
                // Offline: the left button closes without saving, and the right button retries the
                // whole save.
                DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.net_failed_try_layter),
                        getString(R.string.try_next_time), getString(R.string.retry), new DialogUtil.AlertDialogListener() {
                            @Override
                            public void onConfirm() {

                            }

                            @Override
                            public void leftButton(CommonDialog dialog) {
                                Nox2GestureWaveActivity.super.finish();
                            }

                            @Override
                            public void rightButton(CommonDialog dialog) {
                                saveConfig();
                                dialog.dismiss();
                            }

                        });
                return;
            }
            //检查蓝牙状态，如果蓝牙没开，提示用户
            if (mDevice.deviceType == 11) {
                // If Bluetooth is off, the user is asked to enable it with request 2457;
                // onActivityResult then reconnects, but the user must save again.
                if (!BluetoothUtil.isBluetoothEnabled()) {
                    StatisticsLog.statisticsOperationAction(
                            7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 11,
                            mDevice.deviceType, getString(R.string.save_fail1));
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                            2457);
                    return;
                }
            } else if (mDevice.deviceType == 12) {//检查用户网络和设备网络是否处在同一个网络环境
                // For type 12 the phone must be on the same Wi-Fi as the device, compared by the
                // SSID stored under "wifi_name12"; on mobile data the save is refused.
                String snWifiName = SPUtils.getWithUserId("wifi_name12", "");
                if (NetUtils.isWifiConnected(Nox2GestureWaveActivity.this)) {
                    String userWifi = DialogUtil.getWifiSsid(Nox2GestureWaveActivity.this);
                    if (!userWifi.equals(snWifiName)) {
                        hideLoading();
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1,
                                StatisticsLog.getCurrentPlayTime(), 11, mDevice.deviceType, getString(R.string.save_fail4));
                        DialogUtil.showWarningTips(Nox2GestureWaveActivity.this, getString(R.string.noxw_different_wifi), getString(R.string.confirm));
                        return;
                    }
                } else if (NetUtils.getNetworkType(Nox2GestureWaveActivity.this) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1,
                            StatisticsLog.getCurrentPlayTime(), 11, mDevice.deviceType,
                            getString(R.string.save_fail5));
                    hideLoading();
                    DialogUtil.showNoWifiTips(Nox2GestureWaveActivity.this);
                    return;
                }
            }

            // Every check above returns early, so the value is sent only when the device link is
            // up.
            if (!mNoxManager.isConnected()) {
                DialogUtil.showConnectFailDialg(mDevice.deviceType, this);
                return;
            }
            // The new value is written into mGestureInfo before sending, so the list carries it;
            // mPreviousSettingValue allows rollback if the device reports failure.
            mPreviousSettingValue = mGestureInfo.getSettingValue();
            mGestureInfo.setSettingValue(mSettingValue);
            ArrayList<Nox2GestureItem> gestureList = new ArrayList<>();
            gestureList.add(mGestureInfo);
            mNoxManager.gestrureSet(gestureList);
            // The loading indicator stays up until the 7004 callback fails or the 1024 HTTP reply
            // arrives.
            showLoading();
        }

    }


    @Override
    protected void onHttpCallback(int requestId, BaseBean responseBean) {
        switch (requestId) {
            // 1024 matches the request id passed to executPost after the device accepted the
            // change.
            case 1024:
                hideLoading();
                ResultCommon resultCommon = (ResultCommon) responseBean;
                if (resultCommon != null) {
                    if (resultCommon.getStatus() == 0) {
                        DialogUtil.showTips(mContext, getString(R.string.save_data_success));
                        //存储手势配置到SharedPreference
                        SPUtils.saveWithUserIdAndDeviceType(mDevice.deviceType, "sp_key_gesture_info", new Gson().toJson(mGesture));
                        // mGestureInfo now holds mSettingValue, so finish closes without the save
                        // dialog.
                        finish();
                    } else {
                        DialogUtil.showTips(mContext, resultCommon.getMsg());
                    }
                }
                break;
        }
    }

    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onDataCallback(final CallbackData callbackData) {
            switch (callbackData.getType()) {

                case 7004:
                    // The result is handled through mHandler, so the dialogs and the HTTP request
                    // are issued from that handler's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callbackData.isSuccess()) {
                                HashMap<String, Object> params = new HashMap<>();
                                // The server update reuses the stored item's ids together with the
                                // new value.
                                params.put("seqid", mGestureInfo.getSeqid());
                                params.put("deviceId", mGestureInfo.getDeviceId());
                                params.put("deviceType", mGestureInfo.getDeviceType());
                                params.put("settingItem", mGestureInfo.getSettingItem());
                                params.put("settingValue", mSettingValue);
                                NetUtils.executPost(mContext, 1024, "/pro/config/device/setting/update", params, ResultCommon.class);

                            } else {
                                hideLoading();
                                // Rolling back makes mGestureInfo differ from mSettingValue again,
                                // so the change still counts as unsaved.
                                mGestureInfo.setSettingValue(mPreviousSettingValue);
                                DialogUtil.showTips(mContext, R.string.save_data_fail);
                            }
                        }
                    });
                    break;
            }
        }

        @Override
        public void onStateChange(IDeviceManager device, String type, CONNECTION_STATE state) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Device replies are only received while this screen is in the foreground; a 7004 that
        // arrives while it is paused is not handled here.
        mNoxManager.registCallBack(mCallback, TAG);

    }

    @Override
    protected void onPause() {
        super.onPause();
        mNoxManager.unRegistCallBack(mCallback);
    }


    @Override
    public void onActivityResult(int RequestCode, int resultCode, Intent data) {
        super.onActivityResult(RequestCode, resultCode, data);
        // Reconnects when Bluetooth enabling succeeded, or also on a cancel when the SleepUtil
        // device check returns true.
        if ((RequestCode == 2457 && SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED)
                || (RequestCode == 2457 && resultCode == Activity.RESULT_OK)) {
            if (null != mNoxManager) {
                mNoxManager.connectDevice();
            }
        }
    }
}
