/*
 * Inflates the streamer layout. Each time its view is created, it sets the host activity's light
 * to mode 2 at brightness 100 and sends it through openLight. The host must be a NoxSetActivity,
 * because the activity is cast without a check.
 */
package com.renledex.xiangshui.scenes.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devices.fragments.NoxSettingBaseFragment;
import com.renledex.xiangshui.scenes.activitys.NoxSetActivity;
import com.renledex.xiangshui.utils.LogUtil;

/**
 * Nox灯光设置的"更多"页：流光模式
 */
public class StreamerFragment extends NoxSettingBaseFragment {

    private NoxSetActivity activity;
    private NoxLight light;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_control_nox_streamer, null);
        activity = (NoxSetActivity) getActivity();
        light = activity.getNoxLight();
        initConfig();
        return view;
    }

    /**
     * 流光模式设置，打开灯光
     */
    private void initConfig() {
        // Returns before any change when the activity has no light, so nothing is sent.
        if (light == null) {
            return;
        }
        light.lightMode = 2;
        light.lightFlag = 0;
        light.brightness = 100;
        LogUtil.log(TAG + " streamer light:" + light);
        activity.openLight(light);
    }
}
