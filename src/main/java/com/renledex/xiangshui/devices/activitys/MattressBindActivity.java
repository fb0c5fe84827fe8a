/*
 * Runs Wi-Fi provisioning for a device that is being added or moved to a new network. init builds
 * or reads the Device and its DeviceManager and then launches WifiAccountActivity for an SSID and
 * password. When that returns OK, onActivityResult stores the credentials on the manager's device
 * and calls bind on whichever of three manager subtypes is in use. Progress comes back through
 * mCallback as type-20001 data and drives the ScoreBar. At 100 the flow either returns to where
 * the user came from (Wi-Fi change) or goes into the upgrade/success flow. A failure disconnects
 * and shows retry, reason and cancel. The callback is registered in onResume and removed in
 * onDestroy.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.NoxUpgradeActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.control.fragment.mattress.SmartMattressFragment;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.SmartSocketManager;
import com.renledex.xiangshui.devicemanager.manager.WifiMattressManager;
import com.renledex.xiangshui.devicemanager.manager.Z6Manager;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.reports.view.ScoreBar;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

public class MattressBindActivity extends BaseActivity {

	/**
	 * Tags the WifiAccountActivity launch so that onActivityResult can pick out its reply.
	 */
	private static final int REQUEST_CODE_GET_WIFI_ACCOUNT = 1001;
	/**
	 * True when entered from SmartMattressFragment or when the intent sets EXTRA_IS_CHANGE_WIFI.
	 * It is passed to bind and also decides what happens when progress reaches 100.
	 */
	private boolean isChangeWifi;
	@InjectView(R.id.iv_fail)
	ImageView mImFail;
	@InjectView(R.id.cv_progress)
	ScoreBar mCvProgress;
	@InjectView(R.id.tv_progress_title)
	TextView mTvProgressTitle;
	@InjectView(R.id.tv_progress_msg)
	TextView mTvProgressMsg;
	@InjectView(R.id.tv_see_fail_reason)
	TextView mTvSeeFailReason;
	@InjectView(R.id.btn_retry)
	Button mBtnRetry;
	@InjectView(R.id.tv_cancel)
	View cancelView;
	private Device mDevice;
	/**
	 * Holds -1 when the intent carries no "device_type".
	 */
	private short deviceType;
	/**
	 * Created once in init from mDevice. Every later step (bind, callbacks, version check,
	 * disconnect) goes through it.
	 */
	private DeviceManager mManager;
	String mWifiSsid;// 用户选中的WIFI名称
	String mWifiPsw;// 用户选中的wifi密码
	public static final String EXTRA_IS_CHANGE_WIFI = "extra_is_change_wifi" ; 
	/**
	 * Read only together with a smart socket type, to send the user back to
	 * SmartSocketDetailActivity rather than the main screen.
	 */
	private boolean isFromSocketDetail ;
	public static final String EXTRA_IS_FROM_SOCKET_DETAIL = "extra_is_from_socket_detail" ;
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_device_nox2w_configuration);
		ButterKnife.inject(this);
		deviceType = getIntent().getShortExtra("device_type", (short)-1);
		isFromSocketDetail =  getIntent().getBooleanExtra(EXTRA_IS_FROM_SOCKET_DETAIL, false);
		// Z56 and smart socket types get a blank Device that carries only the type. Every other
		// type must arrive as a serialized "extra_device" and is forced onto BLE connection.
		if (DeviceType.isZ56(deviceType)||DeviceType.isSmartSocket(deviceType)) {
			mDevice = new Device();
			mDevice.deviceType = deviceType;			
			mManager = DeviceManager.getManager(mContext, mDevice);
		}else{
			mDevice = (Device) getIntent().getSerializableExtra("extra_device");			
			if (mDevice == null ) {
				// Fails at once, because every later step uses mDevice and mManager.
				throw new RuntimeException(TAG +  "  蓝牙设备为空，无法初始化");
			}
			mManager = DeviceManager.getManager(mContext, mDevice);
			mManager.mConnectType = DeviceManager.ConnectType.BLE;
		}
		// The OR short-circuits, so the intent extra is read only when mFrom is not
		// SmartMattressFragment.
		isChangeWifi = SmartMattressFragment.class.getSimpleName().equals(mFrom) ||  getIntent().getExtras().getBoolean(EXTRA_IS_CHANGE_WIFI);//点击智能床更换wifi跳入
		LogUtil.log(TAG + " init isChangeWifi:" + isChangeWifi);
		// The progress layout is set before the Wi-Fi picker opens, so returning to this screen
		// shows the bar at 0.
		showConfigView();
		start();
	}

	@Override
	@OnClick({ R.id.tv_see_fail_reason, R.id.btn_retry, R.id.tv_cancel })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_cancel:
			// The stored origin picks where cancel goes. The registration flow goes to the main
			// activity, a socket opened from its detail page goes back there with CLEAR_TOP, and
			// anything else goes to the control fragment. An unset key counts as the add-device
			// list.
			String type = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
			LogUtil.eThrowable(TAG, "取消按钮=========addDeviceFrom:"+type);
			if(type.equals("add_device_from_register")){
				BindResultDialog.goMainActivity(this);
			}else if(DeviceType.isSmartSocket(deviceType)&&isFromSocketDetail){
				Intent intent = new Intent(mContext ,SmartSocketDetailActivity.class);
				Device smartSocket = (Device) getIntent().getSerializableExtra("extra_device");
				LogUtil.e(TAG, "===插座更换wifi跳转==："+smartSocket+"==isFromSocketDetail==:"+isFromSocketDetail);
				// With no device in the intent nothing is started and this screen stays open.
				if(smartSocket != null){
					intent.putExtra("extra_device",smartSocket);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}else{
				BindResultDialog.goMainActivityControlFragment(this ,false);
			}
			break;
		case R.id.btn_retry:
			// Retrying a Z56 or socket device goes back to AddBleDeviceActivity at step 2 with the
			// same extras and closes this screen. Other types only ask for Wi-Fi credentials
			// again.
			if (DeviceType.isZ56(deviceType)||DeviceType.isSmartSocket(deviceType)) {
				Bundle bundle = getIntent().getExtras();
				bundle.putInt("step", 2);
				Intent intent = new Intent(mContext , AddBleDeviceActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}else{
				start();
			}
			break;
		case R.id.tv_see_fail_reason:
			// The fail-reason page URL is chosen from the device type and opened in
			// WebViewActivity.
			Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtra("extra_url",
					DialogUtil.getBindFialUrl(mDevice.deviceType));
			intent.putExtra("extra_describe_url", true);
			intent.putExtra("extra_need_host", false);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Forwards all of this screen's extras, plus the current mDevice under "extra_device", to
	 * WifiAccountActivity. The reply is handled in onActivityResult.
	 */
	private void start() {
		Intent intent = new Intent(mContext, WifiAccountActivity.class);
		Bundle bundle = getIntent().getExtras();
		LogUtil.log(TAG + " start bundle:" + bundle);
		bundle.putSerializable("extra_device", mDevice);
		intent.putExtras(bundle);
		startActivity4Result(intent, REQUEST_CODE_GET_WIFI_ACCOUNT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.logE(TAG + " onActivityResult  请求码：" + requestCode + "  结果码:" + resultCode + "  Data:" + data);
		if (requestCode == REQUEST_CODE_GET_WIFI_ACCOUNT) {
			// A non-OK result closes this screen. An OK result with an empty SSID does nothing
			// more and leaves the progress view showing.
			if (resultCode == RESULT_OK) {
				mWifiSsid = data.getStringExtra("extra_ssid");
				mWifiPsw = data.getStringExtra("extra_psw");
				LogUtil.log(TAG + " onActivityResult ssid:" + mWifiSsid + ",isChangeWifi:" + isChangeWifi);
				if (!TextUtils.isEmpty(mWifiSsid)) {
					showConfigView();
					mManager.getDevice().wifiSsid = mWifiSsid;
					mManager.getDevice().wifiPsw = mWifiPsw;
					// Only these three manager types start a bind. Any other manager gets the
					// credentials but starts nothing.
					if (mManager instanceof WifiMattressManager) {
						((WifiMattressManager) mManager).bind(isChangeWifi);
					} else if ((mManager instanceof Z6Manager)) {
						((Z6Manager) mManager).bind(isChangeWifi);
					} else if (mManager instanceof SmartSocketManager){
						((SmartSocketManager)mManager).bind(isChangeWifi);
					}
				}
			} else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, so the key never closes this screen. The tip appears only while
		// a WifiMattressManager is still binding.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mManager instanceof WifiMattressManager && ((WifiMattressManager) mManager).isBinding()) {
				DialogUtil.showTips(mContext, R.string.config_wifi_not_exit);// 绑定中，不能取消配网
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration here pairs with unRegistCallBack in onDestroy.
		mManager.registCallBack(mCallback, TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mManager.unRegistCallBack(mCallback);
	}

	/**
	 * Handles only data type 20001, the provisioning progress. State changes are ignored.
	 */
	private BaseCallback mCallback = new BaseCallback() {

		@Override
		public void onStateChange(IDeviceManager deviceManager, String errorStr, CONNECTION_STATE mCurrentState) {
		}

		@Override
		public void onDataCallback(final CallbackData callbackData) {
			switch (callbackData.getType()) {
			// 配网进度回调
			case 20001:
				// The view updates are posted to the UI thread with runOnUiThread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (callbackData.isSuccess()) {
							// The result is read as a whole percent. For example, "40" moves the
							// bar to 40, and only exactly 100 finishes the flow. A non-numeric
							// result throws NumberFormatException.
							final int progress = Integer.parseInt(callbackData.getResult().toString());
							mCvProgress.setProgress(progress);
							if (progress == 100) {
								// When the Wi-Fi is being changed, a socket opened from its detail
								// page returns there if the intent carries the device. Otherwise
								// the main activity opens on tab 3. In both cases this screen
								// finishes, and the success dialog is skipped.
								if (isChangeWifi) {
									if(DeviceType.isSmartSocket(deviceType)&&isFromSocketDetail){
										Intent intent = new Intent(mContext ,SmartSocketDetailActivity.class);
										Device smartSocket = (Device) getIntent().getSerializableExtra("extra_device");
										if(smartSocket != null){
											intent.putExtra("extra_device",smartSocket);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
										}
									}else{
										Intent intent = new Intent(mContext, MainActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("tab", 3);
										startActivity(intent);
									}
									finish();
								} else {
									showSuccessDialog();
								}
							}
						} else {
							// On failure the manager disconnects before the failure layout
							// appears, so a retry starts from a fresh bind.
							mManager.disconnect();
							showConfigFaiedView();
						}
					}
				});
				break;
			}
		}
	};

	/**
	 * Resets the bar to 0 and hides every failure control, including cancel, so the user can only
	 * wait while provisioning runs.
	 */
	private void showConfigView() {
		mImFail.setVisibility(View.GONE);
		mBtnRetry.setVisibility(View.GONE);
		mTvSeeFailReason.setVisibility(View.GONE);
		cancelView.setVisibility(View.GONE);
		mCvProgress.setProgress(0);
		mCvProgress.setVisibility(View.VISIBLE);
		mTvProgressTitle.setText(R.string.wifi_configuring_title);
		mTvProgressMsg.setText(R.string.wifi_configuring_msg);
	}

	private void showConfigFaiedView() {
		mCvProgress.setVisibility(View.GONE);
		mImFail.setVisibility(View.VISIBLE);
		mBtnRetry.setVisibility(View.VISIBLE);
		mTvSeeFailReason.setVisibility(View.VISIBLE);
		cancelView.setVisibility(View.VISIBLE);
		mTvProgressTitle.setText(R.string.wifi_configure_fail_title);
		// The failure text depends on the type (Z56, smart socket, or any other), and each string
		// is filled in with the device type's display name.
		if (DeviceType.isZ56(deviceType)) {
			mTvProgressMsg.setText(getString(R.string.ap_device_configure_fail_detail,
					SleepUtil.getDeviceTypeName(mDevice.deviceType)));
		}else if(DeviceType.isSmartSocket(deviceType)){
			mTvProgressMsg.setText(getString(R.string.socket_add_fail_tip,
					SleepUtil.getDeviceTypeName(mDevice.deviceType)));			
		}else {
			mTvProgressMsg.setText(getString(R.string.device_w_configure_fail_detail,
					SleepUtil.getDeviceTypeName(mDevice.deviceType)));				
		}

	}

	private void showSuccessDialog() {
		VersionInfo info = GlobalInfo.getDeviceVersion(mManager.getDevice().deviceType);
		LogUtil.log(TAG + " showSuccessDialog dType:" + mManager.getDevice().deviceType + ",ver:" + info + ",curVer:" + mManager.getVersionCode());
		// If the stored version info reports something newer than the manager's version code, the
		// upgrade screen opens instead of the result dialog. Z5 devices are excluded from this.
		if (info.hasNewVersion(mManager.getVersionCode()) && !DeviceType.isZ5(mDevice.deviceType)) {
			Intent intent = new Intent(mContext, NoxUpgradeActivity.class);
			intent.putExtra("device", mManager.getDevice());
			startActivity4I(intent);
			finish();
		} else {
			BindResultDialog dialog = new BindResultDialog(mContext,
					mManager.getDevice());
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// After the dialog is dismissed, a user who came from the add-device list goes
					// to the control fragment with true. Every other origin goes to the main
					// activity.
					String type = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
					if(type.equals("add_device_from_add_device_list")){
						BindResultDialog.goMainActivityControlFragment(mContext ,true);
					}else{
						BindResultDialog.goMainActivity(mContext);
					}
					finish();
				}
			});
			dialog.show();
		}
	}
}
