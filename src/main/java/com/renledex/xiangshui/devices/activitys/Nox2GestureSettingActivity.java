/*
 * Shows a summary of the two gesture settings, wave and hover, and opens the editor screen for
 * either one. On every resume it fetches the settings from the server. Non-null server data is
 * cached in SharedPreferences under the per-user, per-device-type key that the hover editor reads.
 * When the response carries no data, the cached copy is shown instead. Both rows pass the same
 * Device extra to their editor.
 */
package com.renledex.xiangshui.devices.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devices.bean.Nox2Gesture;
import com.renledex.xiangshui.devices.bean.ResultNox2Gesture;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;

import java.util.HashMap;

public class Nox2GestureSettingActivity extends BaseNetActivity {
    @InjectView(R.id.gesture_control_si_wake_hand)
    SettingItem mSiWakeHand;
    @InjectView(R.id.gesture_control_si_float_stop)
    SettingItem mSiFloatStop;
    private Device mDevice;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_nox2_gesture_setting);
        ButterKnife.inject(this);
        // A Device extra is required; without it init throws.
        mDevice = (Device) getIntent().getSerializableExtra("extra_device");
        if (mDevice == null) {
            throw new RuntimeException("使用：" + TAG + "要传入Device");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on each resume makes the summaries reflect a change saved in an editor screen
        // once the user comes back.
        initData();
    }

    private void initData() {
        showLoading();
        HashMap<String, Object> map = new HashMap<>();
        map.put("deviceId", mDevice.deviceId);
        map.put("deviceType", mDevice.deviceType);
        // Kind 1036 is matched in onHttpCallback, which also hides the loading state.
        NetUtils.executGet(mContext, 1036, "/pro/config/device/setting/info/v2", map, ResultNox2Gesture.class);
    }

    @Override
    @OnClick({R.id.gesture_control_si_wake_hand, R.id.gesture_control_si_float_stop})
    public void onClick(View v) {
        // Both editor screens throw unless they get the Device under "extra_device".
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", mDevice);
        switch (v.getId()) {
            case R.id.gesture_control_si_wake_hand:
                startActivityWithBundle(Nox2GestureWaveActivity.class, bundle);
                break;
            case R.id.gesture_control_si_float_stop:
                startActivityWithBundle(Nox2GestureHoverActivity.class, bundle);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onHttpCallback(int kind, BaseBean obj) {
        if (kind == 1036) {
            hideLoading();
            // With no response the current subtitles are left as they are.
            if (obj == null) {
                return;
            }
            ResultNox2Gesture result = (ResultNox2Gesture) obj;
            Nox2Gesture data = result.getData();
            Gson gson = new Gson();
            if (data != null) {
                // Server data overwrites the cache, so an editor opened next starts from the
                // server's state.
                SPUtils.saveWithUserIdAndDeviceType(mDevice.deviceType, "sp_key_gesture_info", gson.toJson(data));
            } else {
                String config = SPUtils.getWithUserIdAndDeviceType(mDevice.deviceType, "sp_key_gesture_info", "");
                if (!TextUtils.isEmpty(config)) {
                    data = gson.fromJson(config, Nox2Gesture.class);
                }
            }
            refressView(data);
        }
    }

    private void refressView(Nox2Gesture data) {
        if (data == null) {
            return;
        }
        // A missing wave item gives "", which matches no case; that value and any unknown one
        // leave the subtitle unchanged.
        String settingValue = data.getWave() == null ? "" : data.getWave().getSettingValue();
        switch (settingValue) {
            case "music":
                mSiWakeHand.setSubTitle(getString(R.string.change_music));
                break;
            case "scene":
                mSiWakeHand.setSubTitle(getString(R.string.change_light_color));
                break;
            case "invalid":
                mSiWakeHand.setSubTitle(getString(R.string.disable));
                break;
        }

        // Hover only maps "music" and "invalid", the two values its editor can set; "scene"
        // applies to wave alone.
        settingValue = data.getHover() == null ? "" : data.getHover().getSettingValue();
        switch (settingValue) {
            case "music":
                mSiFloatStop.setSubTitle(getString(R.string.play_stop_music));
                break;
            case "invalid":
                mSiFloatStop.setSubTitle(getString(R.string.disable));
                break;
        }
    }
}
