/*
 * Runs the first step of quick setup. It shows a tip and a picture. The next button opens
 * NoxQuickConfiguration2Activity with the same extras, but only when the phone is on Wi-Fi and not
 * on the device's own access point; otherwise a tip dialog explains what to fix.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.WiFiUtil;

public class NoxQuickConfiguration1Activity extends BaseActivity {
	private TextView tvTips;
	private ImageView ivPic;
	private Button btnNextStep;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}

	@Override
	public void init(Bundle arg0) {
		// Uses the same layout as the first manual-setup step; only the title, tip text and
		// picture differ.
		setContentView(R.layout.activity_nox_quickconfig1);
		ButterKnife.inject(this);

		findView();
		initListener();
		initUI();
	}

	public void findView() {
		tvTips = (TextView) findViewById(R.id.tv_tips);
		ivPic = (ImageView) findViewById(R.id.iv_pic);
		btnNextStep = (Button) findViewById(R.id.btn_next);
	}

	public void initListener() {
		btnNextStep.setOnClickListener(this);
	}

	public void initUI() {
		mHeaderView.setTitle(getString(R.string.quick_setting));
		tvTips.setText(R.string.configure_luna_tips);
		ivPic.setImageResource(R.drawable.device_pic_nox_quicksetting);
		SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_nox_quicksetting);
	}

	@Override
	public void onClick(View v) {
		if (v == btnNextStep) {
			// The connection check comes first, so the SSID comparison below runs only while on
			// Wi-Fi.
			if (NetUtils.isWifiConnected(mContext)) {
				// The phone must be on the home network, not on the device's access point
				if(WiFiUtil.getWiFiSSID().equals("Sleepace Nox")){
					DialogUtil.showTips(mContext, R.string.tips_connect_family_wifi);
					return;
				}
				Intent i = new Intent(mContext, NoxQuickConfiguration2Activity.class);
				// The extras are passed on unchanged, so anything the previous screen set, such as
				// the device type, reaches the next step.
				i.putExtras(getIntent().getExtras());
				startActivity4I(i);
			} else {
				// When not on Wi-Fi, a tip is shown and the user stays on this screen.
				DialogUtil.showTips(mContext, R.string.wifi_not_connected);
			}
		}
	}

}
