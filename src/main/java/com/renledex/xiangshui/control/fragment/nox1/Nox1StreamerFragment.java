/*
 * Shows the streamer light mode screen. When the view is created, it sets fixed mode, flag and
 * brightness values on its own NoxLight and builds a looping rotation animation. On each resume,
 * it asks the device manager to connect if no connection is reported.
 */
package com.renledex.xiangshui.control.fragment.nox1;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;

public class Nox1StreamerFragment extends ControlSettingBaseFragment {

    private RotateAnimation animation;

    public NoxLight streamerLightConfig = new NoxLight();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_control_nox_streamer,null);
        // Injection happens before initData and initUI so later setup sees a bound view.
        ButterKnife.inject(this,rootView);
        initData();
        initUI();
        return rootView;
    }

    private void initData() {

        initConfig();
    }

    /**
     * 初始化流光模式设置
     */
    private void initConfig() {
        // Fixed values are written to the local config on every view creation, so earlier changes
        // to these three fields are overwritten.
        streamerLightConfig.lightMode = 2;
        streamerLightConfig.lightFlag = 0;
        streamerLightConfig.brightness = 100;

    }

    private void initUI() {
        // One full turn every 200 ms at a linear rate, repeating without end.
        animation = new RotateAnimation(0f, 360f,
                RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
        animation.setDuration(200);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for a connection each time the screen resumes while the manager reports none.
        if (!noxManager.isConnected()) {
            ConnectDevice();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears any injected views once the view is destroyed.
        ButterKnife.reset(this);
    }

    /**
     * 连接设备
     */
    public void ConnectDevice() {
        noxManager.connectDevice();
    }

}
