/*
 * Collects the home Wi-Fi network, its password and security type, and optional static IP
 * settings, then hands them to NoxConfigurationActivity. The SSID comes from the launching intent
 * or from WifiListActivity, and the security and IP-type choices are indexes kept in step with
 * their labels through popup menus. On next, an empty password forces the security index to 0, and
 * the four address fields are read and validated only in static mode. The results are added to the
 * launching intent's extras bundle, which is then forwarded.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.PopupOptionDialog;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.StringUtil;

public class NoxHandConfiguration2Activity extends BaseActivity {
	/**
	 * Request code for picking a network in WifiListActivity, matched in onActivityResult.
	 */
	private static final int REQCODE_SELECT_WIFI = 100;

	private CheckBox cbType;
	private TextView tvSsid, tvSafeWay, tvIpType;
	private EditText etPwd, etIp, etSubNetMask, etGateWay, etFirstDNS;
	private View advancedLayout, ipItem, subNetMaskItem, gatWayItem, fistDNSItem;
	private Button btnNextStep;
	private String ssid;
	/**
	 * Indexes safeWay, so any value set here, from the menu or from the Wi-Fi list result, must be
	 * within that array.
	 */
	private int safeWayIdx = 1;// 0 = no security
	private String[] safeWay;
	/**
	 * Indexes ipType and is compared with the DHCP and STATIC constants below.
	 */
	private int ipTypeIdx = 0;// 0-dhcp,1-static
	private String[] ipType;
	private int titleClickCount = 0;

	public static final int DHCP = 0, STATIC = 1;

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
		setContentView(R.layout.activity_nox_handconfig2);
		ButterKnife.inject(this);

		findView();
		initListener();
		initUI();
	}

	public void findView() {
		tvSsid = (TextView) findViewById(R.id.tv_cur_wifi);
		etPwd = (EditText) findViewById(R.id.et_wifi_pwd);
		cbType = (CheckBox) findViewById(R.id.cb_advanced_setting);
		advancedLayout = findViewById(R.id.layout_advanced_setting);
		ipItem = findViewById(R.id.layout_ip);
		subNetMaskItem = findViewById(R.id.layout_subnetmask);
		gatWayItem = findViewById(R.id.layout_gateway);
		fistDNSItem = findViewById(R.id.layout_first_dns);

		tvSafeWay = (TextView) findViewById(R.id.tv_safe_way);
		tvIpType = (TextView) findViewById(R.id.tv_ip_type);
		etIp = (EditText) findViewById(R.id.et_ip);
		etSubNetMask = (EditText) findViewById(R.id.et_subnetmask);
		etGateWay = (EditText) findViewById(R.id.et_gateway);
		etFirstDNS = (EditText) findViewById(R.id.et_first_dns);
		btnNextStep = (Button) findViewById(R.id.btn_next);
	}

	public void initListener() {
		cbType.setOnCheckedChangeListener(checkChangedListener);
		tvSsid.setOnClickListener(this);
		tvSafeWay.setOnClickListener(this);
		tvIpType.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
	}

	public void initUI() {
		mHeaderView.setTitle(getString(R.string.configure_wifi));
		safeWay = getResources().getStringArray(R.array.safe_way);
		ipType = getResources().getStringArray(R.array.ip_type);

		ssid = getIntent().getStringExtra("ssid");
		LogUtil.log(TAG + " initUI ssid:" + ssid);
		// Quotes are removed only for display, and the ssid field keeps the value as received.
		tvSsid.setText(ssid.replace("\"", ""));
		// HideReturnsTransformationMethod shows the password as plain text.
		etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		tvSafeWay.setText(safeWay[safeWayIdx]);
		tvIpType.setText(ipType[ipTypeIdx]);
		
		LogUtil.log(TAG + " initUI from:" + getIntent().getStringExtra("extra_from") + ",type:" + getIntent().getStringExtra("type"));
	}

	private CompoundButton.OnCheckedChangeListener checkChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView == cbType) {
				// Checking the box reveals the advanced panel and relabels the box to offer the
				// simple view.
				if (isChecked) {
					cbType.setText(R.string.simple_setting);
					advancedLayout.setVisibility(View.VISIBLE);
				} else {
					cbType.setText(R.string.advanced_setting);
					advancedLayout.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == tvSsid) {
			startActivity4Result(WifiListActivity.class, REQCODE_SELECT_WIFI);
		} else if (v == btnNextStep) {
			String pwd = etPwd.getText().toString().trim();

			String ip = null, subNetmask = null, gateway = null, firstDNS = null;
			// A blank password forces index 0 even if another security type was chosen, and it
			// stays 0 until the menu or Wi-Fi list changes it.
			if (TextUtils.isEmpty(pwd)) {
				safeWayIdx = 0;
			}

			if (ipTypeIdx == STATIC) {
				ip = etIp.getText().toString();
				if (!StringUtil.checkIP(ip)) {
					DialogUtil.showTips(mContext, R.string.static_ip_err);
					return;
				}
				subNetmask = etSubNetMask.getText().toString();
				if (!TextUtils.isEmpty(subNetmask) && !StringUtil.checkIP(subNetmask)) {
					DialogUtil.showTips(mContext, R.string.dns_address_err);
					return;
				}

				gateway = etGateWay.getText().toString();
				if (!TextUtils.isEmpty(gateway) && !StringUtil.checkIP(gateway)) {
					DialogUtil.showTips(mContext, R.string.gateway_address_err);
					return;
				}

				firstDNS = etFirstDNS.getText().toString();
				if (!TextUtils.isEmpty(firstDNS) && !StringUtil.checkIP(firstDNS)) {
					DialogUtil.showTips(mContext, R.string.tips_first_dns_err);
					return;
				}
			}
			LogUtil.log(TAG + " onClick ipTypeIdx:" + ipTypeIdx);

			// The launching extras are reused, so keys written here, such as "ssid" and "type",
			// replace earlier values of the same name.
			Bundle params = getIntent().getExtras();
			params.putString("type", "handSetting");
			params.putString("ssid", ssid);
			params.putString("wifiPwd", pwd);
			params.putInt("safeWay", safeWayIdx);
			params.putInt("ipType", ipTypeIdx);
			params.putString("ip", ip);
			params.putString("subNetMask", subNetmask);
			params.putString("gateWay", gateway);
			params.putString("firstDNS", firstDNS);

			Intent i = new Intent(mContext, NoxConfigurationActivity.class);
			i.putExtras(params);
			startActivity4I(i);
		} else if (v == tvSafeWay) {
			PopupOptionDialog dialog = new PopupOptionDialog(mContext);
			dialog.setMenuItems(safeWay);
			dialog.setOnItemClickListener(new PopupOptionDialog.OnItemClickListener() {
				@Override
				public void onItemClick(PopupOptionDialog dialog, int position) {
					// Picking the current entry again does nothing, and picking index 0 clears the
					// password.
					if (safeWayIdx != position) {
						safeWayIdx = position;
						tvSafeWay.setText(safeWay[safeWayIdx]);
						if (safeWayIdx == 0) {
							etPwd.setText(null);
						}
					}
				}
			});
			dialog.show();
		} else if (v == tvIpType) {
			PopupOptionDialog dialog = new PopupOptionDialog(mContext);
			dialog.setMenuItems(ipType);
			dialog.setOnItemClickListener(new PopupOptionDialog.OnItemClickListener() {
				@Override
				public void onItemClick(PopupOptionDialog dialog, int position) {
					if (ipTypeIdx != position) {
						ipTypeIdx = position;
						tvIpType.setText(ipType[ipTypeIdx]);
						// Switching to static shows and clears the four fields and focuses the IP
						// field. Switching back only hides them, which is harmless because they
						// are read only in static mode.
						if (ipTypeIdx == STATIC) {
							ipItem.setVisibility(View.VISIBLE);
							subNetMaskItem.setVisibility(View.VISIBLE);
							gatWayItem.setVisibility(View.VISIBLE);
							fistDNSItem.setVisibility(View.VISIBLE);

							etIp.setText(null);
							etSubNetMask.setText(null);
							etGateWay.setText(null);
							etFirstDNS.setText(null);
							etIp.requestFocus();
							etIp.setSelection(etIp.length());
						} else {
							ipItem.setVisibility(View.GONE);
							subNetMaskItem.setVisibility(View.GONE);
							gatWayItem.setVisibility(View.GONE);
							fistDNSItem.setVisibility(View.GONE);
						}
					}
				}
			});
			dialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick updates the screen, and safeWayIdx keeps its current value when
		// the result carries no "safeWayIdx".
		if (requestCode == REQCODE_SELECT_WIFI && resultCode == RESULT_OK) {
			ssid = data.getStringExtra("ssid");
			safeWayIdx = data.getIntExtra("safeWayIdx", safeWayIdx);
			tvSsid.setText(ssid);
			tvSafeWay.setText(safeWay[safeWayIdx]);
		}
	}

}
