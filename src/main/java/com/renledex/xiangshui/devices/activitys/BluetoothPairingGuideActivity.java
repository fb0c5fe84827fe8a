/*
 * Shows a guide for pairing a device over Bluetooth: a picture, and a hint worded for the device
 * type from the launching intent. The "next" button opens the system Bluetooth settings. The
 * "already paired" text jumps to the device list or to the main screen, depending on the intent's
 * origin extra, then closes this screen. The header's back arrow and the hardware back key both go
 * through goBack, which picks its target from a stored preference instead of the intent.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

public class BluetoothPairingGuideActivity extends BaseActivity {

    @InjectView(R.id.iv_pic)
    ImageView ivPic;
    @InjectView(R.id.tv_tips)
    TextView tvTips;
    Device mDeivce;
    String mExtraFrom;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_bluetooth_pairing_guide);
        ButterKnife.inject(this);
        // Both extras must be in the launching intent. Without a device the screen throws at once,
        // and the origin string is read later by the paired-text branch.
        mDeivce = (Device) getIntent().getSerializableExtra("extra_device");
        mExtraFrom = getIntent().getStringExtra("extra_from");
        if (mDeivce == null) {
            throw new RuntimeException("使用 BluetoothPairingGuideActivity 需要传入设备信息");
        }
        // The picture follows the UI language, with one variant for Chinese and one for all other
        // languages.
        int imgRes = LanguageUtil.isChiness()?R.drawable.device_pic_nox2_connect_bluetooth_cn:R.drawable.device_pic_nox2_connect_bluetooth;
        ivPic.setImageResource(imgRes);
        // Device type 24 gets the sa1001 Bluetooth name in the hint, and every other type gets the
        // sn902b name. Both go through the same app-name placeholder step.
        if (mDeivce.deviceType == 24) {
            String tipsStr = SleepUtil.singleAppNamePlaceHolder(BluetoothPairingGuideActivity.this,getString(R.string.ble_match_reminder, getString(R.string.sa1001_2_ble_name)));
            tvTips.setText(tipsStr);
        } else {
            String tipsStr = SleepUtil.singleAppNamePlaceHolder(BluetoothPairingGuideActivity.this,getString(R.string.ble_match_reminder, getString(R.string.sn902b_ble_name)));
            tvTips.setText(tipsStr);
        }
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                goBack();
            }
        });
    }

    private void openSetting() {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        // A new-task flag lets the settings screen start as its own task. A missing settings
        // activity is only logged, so the guide stays open.
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(settingsIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick({R.id.btn_next, R.id.tv_paired})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                openSetting();
                break;
            case R.id.tv_paired:
                // Only the exact value "add_device_from_add_device_list" leads back to the device
                // list. Any other origin returns to the main activity on tab 1.
                if (mExtraFrom.equals("add_device_from_add_device_list")) {
                    Intent intent = new Intent(this, DeviceActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Passes the attribute resource id as an int extra named "extra_from".
                    intent.putExtra("extra_from", R.attr.from);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("tab", 1);
                    intent.putExtra("extra_from", R.attr.from);
                    startActivity(intent);
                }
                // The clear-top flag brings back an existing target already in the stack. finish
                // makes sure this guide is gone too.
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through goBack first and then still reaches the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        // The origin comes from the inherited shared preferences. When the key is absent, the
        // default sends the user to the main activity's control fragment.
        String value = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
        LogUtil.eThrowable(TAG, "goBack================== addDeviceFrom:" + value);
        if (value.equals("add_device_from_add_device_list")) {
            BindResultDialog.goMainActivityControlFragment(this, true);
        } else {
            BindResultDialog.goMainActivity(this);
        }
        finish();
    }
}
