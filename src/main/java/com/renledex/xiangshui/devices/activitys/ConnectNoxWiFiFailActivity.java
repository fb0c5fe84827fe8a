/*
 * Shows a Wi-Fi connection failure screen during device setup, sends the user to the system Wi-Fi
 * settings, and checks the connection again when they return. The device type comes from the
 * launching intent in initUI and chooses the tip text, the picture and the next screen. A click on
 * the settings button sets a flag that onResume consumes. After a three-second wait, it either
 * forwards the original extras to the next setup activity or shows a dialog whose confirm button
 * repeats the settings click.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.WiFiUtil;

public class ConnectNoxWiFiFailActivity extends BaseActivity {
	@InjectView(R.id.iv_back_icon)
	ImageView mIvBack;
	@InjectView(R.id.view_title1_tv)
	TextView mTvTitle;
	@InjectView(R.id.iv_pic)
	SelectableRoundedImageView ivPic;
	@InjectView(R.id.tv_tips)
	TextView tvTips;
	@InjectView(R.id.btn_go2setting)
	Button btnGo2Set;

	/**
	 * Set only by the settings button, so the delayed check runs after returning from settings and
	 * not when the screen is first shown.
	 */
	private boolean isBackFromSetting;
	/**
	 * Read from the "device_type" extra in initUI; -1 when the extra is missing.
	 */
	private short deviceType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the view references that ButterKnife.inject bound in init.
		ButterKnife.reset(this);
	}

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_connect_nox_fail);
		// Must run before initListener and initUI, which both use the injected views.
		ButterKnife.inject(this);
		initListener();
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isBackFromSetting) {
			// Cleared before scheduling, so a later resume without another trip to settings
			// schedules no second check.
			isBackFromSetting = false;
			showLoading();
			// Give the Wi-Fi connection time to settle after returning from the system settings
			btnGo2Set.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideLoading();
					if(WiFiUtil.canNextStep(deviceType)){
						nextStep();
					}else{
						String name = SleepUtil.getDeviceTypeName(deviceType);
						if(DeviceType.isReston(deviceType)){
							name = getString(R.string.reston_xxx);
						}
						String app = "Sleepace Nox";
						if(DeviceType.isZ56(deviceType)){
							app = "RestOn xxxx";
						}else if(DeviceType.isSmartSocket(deviceType)){
							app = "Sleepace SWA xxxx";
						}
						String spot = getString(R.string.hotspot_restonz400twp);
						DialogUtil.showSaveAndNetDialog(mContext, getString(
										R.string.connected_wifi_failed_tips_hilink, name, spot,app),
								getString(R.string.cancel), getString(R.string.btn_set_up),
								new DialogUtil.AlertDialogListener(){
									@Override
									public void onConfirm() {
										// Goes through onClick, which sets the flag again and
										// reopens settings, so the check repeats on the next
										// return.
										btnGo2Set.performClick();
									}
								});
					}
				}
			}, 3000);
		}
	}

	public void initListener() {
		btnGo2Set.setOnClickListener(this);
		mIvBack.setOnClickListener(this);
	}

	public void initUI() {
		// The same type drives the labels here, the check in onResume and the target chosen in
		// nextStep.
		deviceType = this.getIntent().getShortExtra("device_type",
				(short) -1);
		LogUtil.eThrowable(TAG, "initUI==============" + " deviceType:"
				+ deviceType);
		mTvTitle.setText(R.string.select_wifi_title);
		String app = "Sleepace Nox";
		if(DeviceType.isZ56(deviceType)){
			app = "RestOn xxxx";
		}else if(deviceType==28){
			app = "Sleepace SWA xxxx";
		}
		String txt = getString(
				R.string.select_wifi_tip_remind_hilink, app,getString(R.string.hotspot_restonz400twp));
		tvTips.setText(SleepUtil.singleAppNamePlaceHolder(this, txt));
		if(DeviceType.isSmartSocket(deviceType)){
			ivPic.setImageResource(R.drawable.pic_socket_choicewifi);
			SleepUtil.MeasureIv(this, ivPic, R.drawable.pic_socket_choicewifi);
		}else{
			ivPic.setImageResource(R.drawable.pic_reston_choicewifi);
			SleepUtil.MeasureIv(this, ivPic, R.drawable.pic_reston_choicewifi);
		}
		btnGo2Set.setVisibility(View.VISIBLE);
		LogUtil.log(TAG + " initUI from:" + getIntent().getStringExtra("extra_from") + ",type:" + getIntent().getStringExtra("type"));
	}

	@Override
	public void onClick(View v) {
		if (v == btnGo2Set) {
			isBackFromSetting = true;
			// Opens the system Wi-Fi settings screen by its action string.
			Intent intent = new Intent("android.settings.WIFI_SETTINGS");
			startActivity4I(intent);
		} else if (v == mIvBack) {
			finish();
		}
	}

	private void nextStep() {
		Class cls = null;
		// cls stays null when the type matches none of these checks.
		if(DeviceType.isZ56(deviceType)||DeviceType.isSmartSocket(deviceType)){
			cls = MattressBindActivity.class;
		}else if(DeviceType.isNox(deviceType)){
			cls = NoxHandConfiguration2Activity.class;
		}
		Intent intent = new Intent(mContext, cls);
		// Copies every extra from this screen's intent, including device_type, to the next screen.
		intent.putExtras(this.getIntent().getExtras());
		startActivity4I(intent);
	}
}
