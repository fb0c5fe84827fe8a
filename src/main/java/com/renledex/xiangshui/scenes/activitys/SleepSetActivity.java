/*
 * Shows a scene's sleep settings. On every resume it reads the sleep-help device type, shows or
 * hides the light section, and loads that device's scene config. A tap on the smart-mode row opens
 * another screen, passes its result back to this screen's caller and closes. A tap on the light
 * row opens a light editor with the current settings, and the edited values are copied into the
 * loaded config.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.scenes.bean.SceneConfigNox;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.LogUtil;

/**
 * 睡眠设置
 *
 */
public class SleepSetActivity extends BaseActivity {
    /**
     * -1 means there is no sleep-help device; initData sets this value and lightSetMethod forwards
     * it.
     */
    short sleepHelpDeviceType;
    SceneConfigNox mSceneSleepHelpConfig;
    @InjectView(R.id.smart_mode_setting)
    SettingItem smartModeSetting;
    @InjectView(R.id.light_setting)
    SettingItem lightSetting;
    @InjectView(R.id.lightset_container)
    LinearLayout lightsetContainer;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.acitivty_sleep_set);
        ButterKnife.inject(this);
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    private void initData() {
        // This runs on every resume, so the light section follows device changes made while
        // another screen was on top; 100 is passed unchanged to both SceneUtils calls.
        sleepHelpDeviceType = SceneUtils.getSleepHelpDeviceType((short) 100);
        if (sleepHelpDeviceType == -1) {
            lightsetContainer.setVisibility(View.GONE);
        } else {
            lightsetContainer.setVisibility(View.VISIBLE);
        }
        // When the type is -1, the config is not reloaded, so the field keeps what an earlier
        // resume loaded, or null.
        if (sleepHelpDeviceType != -1) {
            mSceneSleepHelpConfig = (SceneConfigNox) SceneUtils.getSceneSleepHelperConfig((short) 100, sleepHelpDeviceType);
        }
        LogUtil.log(TAG + " initData mSceneSleepHelpConfig:" + mSceneSleepHelpConfig);
    }

    private void initEvent() {
        smartModeSetting.setOnClickListener(this);
        lightSetting.setOnClickListener(this);
    }

    @OnClick({R.id.smart_mode_setting, R.id.light_setting})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.smart_mode_setting:
                // Request code 1030 is matched in onActivityResult.
                startActivity4Result(SmartModeSettingActivity.class, 1030);
                break;
            case R.id.light_setting:
                lightSetMethod();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1030) {
            // Any result from the smart-mode screen, including a cancel, is handed on to this
            // screen's caller before this screen finishes.
            setResult(resultCode);
            finish();
        } else if (requestCode == 1020 && resultCode == Activity.RESULT_OK) {
            NoxLight noxLight = (NoxLight) data.getSerializableExtra("extra_light_config");
            mSceneSleepHelpConfig.setLightIntensity(noxLight.brightness);
            // Stores the colour as comma-separated whole-number channels; for example r 255, g
            // 128, b 0 becomes "255,128,0".
            mSceneSleepHelpConfig.setLightRGB((int) noxLight.r + "," + (int) noxLight.g + "," + (int) noxLight.b);
        }
    }

    private void lightSetMethod() {
        Intent intent = new Intent(this, CommonLightSetActivity.class);
        intent.putExtra("extra_device_type", sleepHelpDeviceType);
        // Sends the current light settings so the editor starts from them.
        intent.putExtra("extra_light_config", mSceneSleepHelpConfig.getNoxLight());
        intent.putExtra("extra_light_type", 1);
        startActivity4Result(intent, 1020);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the view references bound in init.
        ButterKnife.reset(this);
    }

}
