/*
 * Collects a WiFi SSID and password for a device and returns them to the caller as the activity
 * result. init needs a Device extra, shows the SSID, and drops a TCP link on a background thread.
 * It enables submit only once the password has at least 8 characters. On submit, Z56 and
 * smart-socket types return at once. Other types need Bluetooth and a BLE connection, and the
 * callback, registered only between onResume and onPause, finishes on CONNECTED or shows a failure
 * tip on DISCONNECT. finish always packs the SSID and password with the current result code.
 */
package com.renledex.xiangshui.devices.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.WiFiUtil;

/**
 * WiFi账号密码输入界面
 */
public class WifiAccountActivity extends BaseActivity{

	/**
	 * This request code is used for the network list. The Bluetooth-enable request uses the
	 * literal 2457 in both onClick and onActivityResult.
	 */
	private static final int REQCODE_SELECT_WIFI = 100;
	private Device mDevice;
	private DeviceManager mManager;

	@InjectView(R.id.tv_cur_wifi)
	TextView mTvCurWifi;//当前连接的wifi
	@InjectView(R.id.et_wifi_pwd)
	EditText mEtWifiPwd;//输入wifi密码，密码明文、密文可切换
	@InjectView(R.id.btn_next)
	Button mBtnSubmit;//提交wifi账号密码按钮
	@InjectView(R.id.im_password_visible)
	ImageView mImPswVisable;//密码明文切换图片
	/**
	 * The result stays canceled unless a ready or connected path sets RESULT_OK before finish
	 * sends it.
	 */
	int mResultCode = RESULT_CANCELED;
	public static final String EXTRA_SSID = "extra_ssid";
	public static final String EXTRA_PSW = "extra_psw";
	
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_device_wifi_account);
		ButterKnife.inject(this);
		// The device arrives as a Serializable under "extra_device"; without it the activity
		// throws rather than run with no device.
		mDevice = (Device) getIntent().getSerializableExtra("extra_device");
		if(mDevice == null){
			throw new RuntimeException(TAG + "  蓝牙设备为空，无法初始化");
		}

		//初始化WiFi信息
		getWifiInfo();
		// Only for these types does the SSID label become tappable, opening the network list
		// through onClick's tv_cur_wifi case.
		if(DeviceType.isZ56(mDevice.deviceType) || mDevice.deviceType == 28){
			mTvCurWifi.setTextColor(getResources().getColor(R.color.COLOR_2));
			Drawable rightDrawwable = getResources().getDrawable(R.drawable.right_icon_r);
			mTvCurWifi.setCompoundDrawablesWithIntrinsicBounds(null, null,  rightDrawwable, null);
			mTvCurWifi.setOnClickListener(this);
		}
		
		mManager = DeviceManager.getManager(mContext, mDevice);
		//如果是直连设备，则该界面直接断开直连
		if(mManager.mConnectType == DeviceManager.ConnectType.TCP){
			// The disconnect runs on a new thread, so init does not wait for it.
			new Thread(){
				public void run() {
					super.run();
					mManager.disconnect(false);
				};
			}.start();
		}

		//初始化输入框和按钮状态
		mBtnSubmit.setEnabled(false);
		mEtWifiPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				mBtnSubmit.setEnabled(s.length() > 7);
			}
		});
		// The unselected icon pairs with the masked text; onClick keeps the two in step.
		mImPswVisable.setSelected(false);
		mEtWifiPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	private BaseCallback mCallback = new BaseCallback() {

        @Override
        public void onDataCallback(CallbackData cbdata) {
        }


        @Override
        public void onStateChange(IDeviceManager manager, String mac, final CONNECTION_STATE state) {
            LogUtil.logTemp(TAG + "   状态回调：" + state);
            // State changes are posted to the UI thread before any view is touched or finish is
            // called.
            runOnUiThread(new Runnable() {
				@Override
                public void run() {
					if(state == CONNECTION_STATE.CONNECTED){// 连接成功
						mResultCode = RESULT_OK;
						finish();
					}else if(state == CONNECTION_STATE.DISCONNECT){
						// The flag is set when a connect starts and cleared on the first
						// DISCONNECT, so one attempt shows at most one failure dialog.
						if(isShowDisconnectTip){
							isShowDisconnectTip = false;
							// For Z56 and smart-socket types, the dialog text combines the device
							// name with a model label chosen per type, and confirming opens the
							// system WiFi settings.
							if(DeviceType.isZ56(mDevice.deviceType) || DeviceType.isSmartSocket(mDevice.deviceType)){
								String deviceName = SleepUtil.getDeviceTypeName(mDevice.deviceType);
								String tips = "Sleepace SWA xxxx";
								if(DeviceType.isZ56(mDevice.deviceType)){
									tips = "RestOn xxxx";
								}else if(DeviceType.isSmartSocket(mDevice.deviceType)){
									tips = "Sleepace SWA xxxx";
								}
								DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.connected_wifi_failed_tips,deviceName,tips), getString(R.string.cancel), getString(R.string.btn_set_up), new DialogUtil.AlertDialogListener() {
	                            	@Override
	                            	public void onConfirm() { //打开WiFi设置
	                            		Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
	                            		startActivity4I(wifiSettingsIntent);
	                            	}
	                        	});
							}else{
								DialogUtil.showConnectFailDialg(mDevice.deviceType, mContext); //提示连接失败
							}
						}
						// The loading view is hidden on every DISCONNECT, whether or not a tip was
						// shown.
						hideLoading();
					}
                }
            });
        }
    };
    
    @Override
    protected void onResume() {
        super.onResume();
        // Connection state is received only while resumed; changes that happen while paused are
        // not delivered here.
        mManager.registCallBack(mCallback, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mManager.unRegistCallBack(mCallback);
    }

	/**
	 * Off WiFi, the label shows a not-found text and is disabled. On WiFi, Z56 and smart-socket
	 * types take the SSID from the "ssid" extra, and the rest read the phone's current network.
	 */
	private void getWifiInfo() {
		if (NetUtils.getNetworkType(mContext) != NetUtils.NetworkType.NETTYPE_WIFI) {
			mTvCurWifi.setText(R.string.wifi_unfound);
			mTvCurWifi.setEnabled(false);
		} else {
			String ssid = "";
			if(DeviceType.isZ56(mDevice.deviceType) || DeviceType.isSmartSocket(mDevice.deviceType)){
				ssid = getIntent().getStringExtra("ssid");
			}else{
				ssid = WiFiUtil.getWiFiSSID();
			}
			
			LogUtil.log(TAG + " getWifiInfo ssid:" + ssid);
			mTvCurWifi.setText(ssid);
			mTvCurWifi.setEnabled(true);
		}
	}

	private boolean isShowDisconnectTip = false;
	@Override
	@OnClick({ R.id.btn_next, R.id.im_password_visible})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// WiFi is checked again at submit time, because the network may have changed since
			// init.
			if (NetUtils.getNetworkType(mContext) != NetUtils.NetworkType.NETTYPE_WIFI) {
				DialogUtil.showTips(mContext,R.string.wifi_not_connected);
				return;
			}
			// These types return the entered values straight away, with no Bluetooth step.
			if(DeviceType.isZ56(mDevice.deviceType) || DeviceType.isSmartSocket(mDevice.deviceType)){
				mResultCode = RESULT_OK;
				finish();
			}else{
				if(BluetoothUtil.isBluetoothEnabled()){
					// An existing connection finishes at once; otherwise the result waits for the
					// CONNECTED callback.
					if(!mManager.isConnected()){
					    showLoading();
					    isShowDisconnectTip = true;
						mManager.connectDevice(DeviceManager.ConnectType.BLE);
					}else{
						mResultCode = RESULT_OK;
						finish();
					}
				}else{
					// If Bluetooth is off, the system is asked to enable it, and onActivityResult
					// starts the BLE connect only if the user accepts.
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, 2457); // 请求打开蓝牙
				}
			}
			break;
		case R.id.im_password_visible:
			// Toggling selection switches the field between plain and masked text; selected means
			// visible.
			mImPswVisable.setSelected(!mImPswVisable.isSelected());
			if(mImPswVisable.isSelected()){
				mEtWifiPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} 
			else{
				mEtWifiPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			mEtWifiPwd.setSelection(mEtWifiPwd.getText().length()); //移动光标到最后
			break;
		case R.id.tv_cur_wifi:
			Intent i = new Intent(mContext, WifiListActivity.class);
			// All of this activity's extras, including the device, are passed on to the list
			// screen.
			i.putExtras(this.getIntent().getExtras());
			startActivityForResult(i, REQCODE_SELECT_WIFI);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		LogUtil.log(TAG + " onActivityResult reqcode:" + reqCode + ",rescode:" + resCode + ",data:" + data);
		// Any result other than RESULT_OK is ignored, such as a refused Bluetooth request or
		// leaving the list without a choice.
		if( RESULT_OK != resCode){
			return;
		}
		
		switch (reqCode) {
		case 2457:
		    showLoading();
		    isShowDisconnectTip = true;
			mManager.connectDevice(DeviceManager.ConnectType.BLE);
			break;
		case REQCODE_SELECT_WIFI:
			// A successful list result is expected to carry the chosen network under "ssid".
			String ssid = data.getStringExtra("ssid");
			mTvCurWifi.setText(ssid);
			break;
		default:
			break;
		}
	}
	
	@Override
    public void finish(){
	    // Hiding the loading view first stops it from staying up after this activity closes.
	    hideLoading();
		String psw = mEtWifiPwd.getText().toString();
		Intent data = new Intent();
		// The SSID is trimmed, but the password is sent exactly as typed.
		data.putExtra(EXTRA_SSID, mTvCurWifi.getText().toString().trim());
		data.putExtra(EXTRA_PSW, psw);
		LogUtil.log(TAG + " finish ssid:"+mTvCurWifi.getText());
		this.setResult(mResultCode, data);
		super.finish();
	}
}
