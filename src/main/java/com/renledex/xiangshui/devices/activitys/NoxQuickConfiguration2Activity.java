/*
 * Shows the name of the Wi-Fi network the phone is currently on and asks for its password. On the
 * next button press it forwards that network name and the password, added to the incoming extras,
 * to NoxConfigurationActivity. The connection info is read once in initUI and the same snapshot is
 * used later in onClick.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;

public class NoxQuickConfiguration2Activity extends BaseActivity {
	private TextView tvWiFiName;
	private EditText etWifiPwd;
	private Button btnNextStep;

	private WifiManager wifiMgr;
	private WifiInfo wifiInfo;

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
		setContentView(R.layout.activity_nox_quickconfig2);
		ButterKnife.inject(this);

		findView();
		initListener();
		initUI();
	}

	public void findView() {
		tvWiFiName = (TextView) findViewById(R.id.tv_cur_wifi);
		etWifiPwd = (EditText) findViewById(R.id.et_wifi_pwd);
		btnNextStep = (Button) findViewById(R.id.btn_next);
	}

	public void initListener() {
		btnNextStep.setOnClickListener(this);
	}

	public void initUI() {
		mHeaderView.setTitle(getString(R.string.configure_wifi));
		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Read only once; if the phone changes networks later, the click still forwards this
		// snapshot's SSID.
		wifiInfo = wifiMgr.getConnectionInfo();

		String ssid = null;
		if(wifiInfo != null) {
			ssid = wifiInfo.getSSID();
		}
		LogUtil.log(TAG + " initUI ssid:" + ssid + ",wifiInfo:" + wifiInfo);
		// Android reports SSIDs in double quotes, so a network named Home arrives as "Home" and is
		// shown as Home. The quotes are removed for the label only.
		if (!TextUtils.isEmpty(ssid)) {
			ssid = ssid.replace("\"", "");
		}

		tvWiFiName.setText(ssid);
	}

	@Override
	public void onClick(View v) {
		if (v == btnNextStep) {
			// The connection is checked again at click time because Wi-Fi may have dropped since
			// initUI ran.
			if (NetUtils.isWifiConnected(mContext)) {
				Intent i = new Intent(mContext, NoxConfigurationActivity.class);
				Bundle extras = getIntent().getExtras();
				// Forwards the raw SSID from the snapshot, quotes included, unlike the stripped
				// label.
				extras.putString("ssid", wifiInfo.getSSID());
				// The password is trimmed, and an empty one is passed on as is; this screen sets
				// no security index.
				extras.putString("wifiPwd", etWifiPwd.getText().toString().trim());
				i.putExtras(extras);
				startActivity4I(i);
			} else {
				DialogUtil.showTips(mContext, R.string.wifi_not_connected);
			}
		}
	}
}
