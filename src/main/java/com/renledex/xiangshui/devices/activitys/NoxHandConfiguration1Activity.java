/*
 * Runs the manual-setup step that makes sure the phone is on the device's Wi-Fi before moving on
 * to the credentials screen. On the next button, WiFiUtil.canNextStep decides between going
 * straight to NoxHandConfiguration2Activity or starting a connect attempt. A connect attempt shows
 * a blocking dialog, waits for one scan-results broadcast and arms a timeout on the shared
 * handler. The dialog's showing state is the flag shared by the receiver and the timeout task, so
 * whichever runs second only logs. Every exit forwards the launching intent's extras to the next
 * screen.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.WiFiUtil;

public class NoxHandConfiguration1Activity extends BaseActivity {
	private TextView tvTips;
	private ImageView ivPic;
	private Button btnNextStep;

	private WifiManager wifiManager;
	private LoadingDialog connectDialog;
	/**
	 * Set from the "device_type" extra, -1 when absent, and checked by WiFiUtil.canNextStep both
	 * on click and when the timeout fires.
	 */
	private short deviceType;
	/**
	 * The same handler posts and removes connectTimeoutTask, so removeCallbacks only cancels a
	 * timeout posted here.
	 */
	private Handler handler = new Handler();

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
		deviceType = getIntent().getShortExtra("device_type", (short) -1);

		mHeaderView.setTitle(getString(R.string.hand_setting));
		tvTips.setText(R.string.tips_hand_setting);
		ivPic.setImageResource(R.drawable.device_pic_nox_handsetting);
		SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_nox_handsetting);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		connectDialog = new LoadingDialog(mContext);
		connectDialog.setCancelable(false);
		connectDialog.setCanceledOnTouchOutside(false);
		connectDialog.setMessage(R.string.tips_connecting_wifi);
		// Wi-Fi is switched on early so that the later startScan in connectNoxWifi can produce
		// results.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		
		LogUtil.log(TAG + " initUI from:" + getIntent().getStringExtra("extra_from") + ",type:" + getIntent().getStringExtra("type"));
	}

	@Override
	public void onClick(View v) {
		if (v == btnNextStep) {
			if (WiFiUtil.canNextStep(deviceType)) {
				nextStep();
			} else {
				connectNoxWifi();
			}
		}
	}

	private void connectNoxWifi() {
		LogUtil.log(TAG + " connectNoxWifi-----------");
		connectDialog.show();
		// The receiver is registered before the scan starts so the results broadcast is not
		// missed; it unregisters itself on the first broadcast, so each attempt registers it once.
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();
		// If no scan result arrives within 30 s, the timeout task dismisses the dialog and
		// re-checks canNextStep to pick step 2 or the failure screen.
		handler.postDelayed(connectTimeoutTask, 30 * 1000);
	}

	private void connectNoxFail() {
		Intent i = new Intent(mContext, ConnectNoxWiFiFailActivity.class);
		i.putExtras(getIntent().getExtras());
		startActivity4I(i);
	}

	private void nextStep() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// The platform reports the SSID wrapped in quotes; they are stripped, and the value is
		// only logged.
		String ssid = wifiInfo.getSSID()==null?"":wifiInfo.getSSID().replace("\"", "");
		
		LogUtil.log(TAG + " nextStep ssid:" + ssid);
		Intent i = new Intent(mContext, NoxHandConfiguration2Activity.class);
		i.putExtras(getIntent().getExtras());
		startActivity4I(i);
	}

	// Looks for the device's access point in the scan results and connects to it
	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Unregistering first means any later scan broadcast does not run this logic again.
			unregisterReceiver(this);

			String ssid = WiFiUtil.getWiFi(wifiManager.getScanResults(), "Sleepace Nox");
			// If the timeout already dismissed the dialog, this attempt is over and the scan
			// result is only logged.
			if (connectDialog.isShowing()) {
				LogUtil.log(TAG + " onReceive-------ok-----ssid:" + ssid);
				handler.removeCallbacks(connectTimeoutTask);
				if (TextUtils.isEmpty(ssid)) {
					connectDialog.dismiss();
					connectNoxFail();
				} else {
					boolean success = WiFiUtil.connectWiFi(ssid, getIntent().getStringExtra("ssid"));
					LogUtil.log(TAG + " onReceive connect res:" + success);
					if (success) {
						// After a successful connect request, a shorter 10 s timeout gives the
						// link time to come up, then canNextStep decides the next screen.
						handler.postDelayed(connectTimeoutTask, 10 * 1000);
					} else {
						connectDialog.dismiss();
						connectNoxFail();
					}
				}
			} else {
				LogUtil.log(TAG + " onReceive-----timeout-------ssid:" + ssid);
			}
		}
	};

	private Runnable connectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			// A dialog that is still showing means neither the receiver nor an earlier run has
			// ended the attempt.
			if (connectDialog != null && connectDialog.isShowing()) {
				LogUtil.log(TAG + " connectTimeoutTask-------1");
				connectDialog.dismiss();
				if (WiFiUtil.canNextStep(deviceType)) {
					nextStep();
				} else {
					connectNoxFail();
				}
			} else {
				LogUtil.log(TAG + " connectTimeoutTask-------2");
			}
		}
	};
}
