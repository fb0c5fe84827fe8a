/*
 * Shows the streamer-mode page and keeps a NoxLight config for it. onCreateView inflates the
 * layout and binds views, then initData sets the config's lightMode to 2, lightFlag to 0 and
 * brightness to 100.
 */
package com.renledex.xiangshui.control.fragment.nox2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;

public class Nox2StreamerFragment extends ControlSettingBaseFragment {

	public NoxLight streamerLightConfig=new NoxLight();
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device_control_nox_streamer, null);
		ButterKnife.inject(this, view);
		initData();
        initUI();
		return view;
	}

	private void initUI() {

	}


	private void initData() {
		initConfig();
	}

	/**
	 * Runs on every onCreateView, so these three fields return to the same values each time the
	 * view is rebuilt.
	 */
	private void initConfig(){
		streamerLightConfig.lightMode= 2;
		streamerLightConfig.lightFlag=0;
		streamerLightConfig.brightness=100;
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
        ButterKnife.reset(this);
    }

	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * Delegates to noxManager.connectDevice; unlike Nox2ColorfulFragment, onCreateView here does
	 * not call it.
	 */
	public void ConnectDevice() {
		noxManager.connectDevice();
	}
}
