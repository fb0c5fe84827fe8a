/*
 * Shows the firmware version of one device and, when the button is tapped, opens the upgrade
 * screen that fits that device's type. onResume reads the device and versions from the launching
 * intent and GlobalInfo, registers mBaseCallback with the device manager, and then fills the
 * views. A tap first checks the network, then updateDevice picks a path: cloud devices, two types
 * that go to Nox2WUpgradeActivity, or Bluetooth devices that may need the Bluetooth adapter turned
 * on or a connection made first. mConnectedUpdate and mHandler link a pending connection to the
 * callback that later opens UpgradeActivity or shows a failure dialog.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.Nox2WUpgradeActivity;
import com.renledex.xiangshui.common.activitys.NoxUpgradeActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.manager.WifiMattressManager;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * 固件更新页面
 * 
 *@ClassName:FirmwareUpdateActivity.java
 */
public class FirmwareUpdateActivity extends BaseNetActivity {
	/**
	 * Message codes handled by mHandler. mBaseCallback posts MSG_UPDATE and MSG_SHOW_CONNECT_FAIL,
	 * and onActivityResult posts MSG_BLUE_OPEN_OK.
	 */
	private static final int MSG_UPDATE = 1;
	private static final int MSG_SHOW_CONNECT_FAIL = 2;
	private static final int MSG_BLUE_OPEN_OK = 3;
	/**
	 * Intent extra keys. This screen reads only the current version, new version and tips keys,
	 * and takes the device from the separate key "device".
	 */
	public static final String EXTRA_CURRENT_VERSION = "current_version";
	public static final String EXTRA_NEW_VERSION = "new_version";
	public static final String EXTRA_HAVE_NEW_VERSION = "have_new_version";
	public static final String EXTRA_NEW_VERSION_TIPS = "new_version_tips";
	public static final String EXTRA_NEED_HIDE = "need_to_hide";
	@InjectView(R.id.firmwar_update_iv)
	ImageView mIvFirmwar;
	@InjectView(R.id.firmwar_update_tv_title)
	TextView mTvTitle;
	@InjectView(R.id.firmwar_update_tv_desc)
	TextView mTvDesc;
	@InjectView(R.id.firmear_update_content)
	TextView mTvContent;
	@InjectView(R.id.bt_update)
	Button mBtUpdate;
	/**
	 * Versions shown by getDes. Each is 0 when its extra is missing.
	 */
	private float mCurrentVersion;
	private float mNewVersion;

	/**
	 * Decides whether the button is enabled and which description text is shown.
	 */
	private boolean haveNewVersion;
	private short device_type;
	private String mVersinTips;
	private DeviceManager mDeviceManager;
	/**
	 * Set when a tap starts a device connection. mBaseCallback clears it on the first CONNECTED or
	 * DISCONNECT event, so only the connection started here leads to navigation or the failure
	 * dialog.
	 */
	private boolean mConnectedUpdate;
	private Device mDevice;
	/**
	 * -1 means the collect status has not been read yet. After one successful read it holds the
	 * returned byte, and later taps reuse it without asking the device again.
	 */
	private byte mattressCollectStatus = -1;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_firmware_update);
		// The view fields marked @InjectView are only non-null after this injection.
		ButterKnife.inject(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initData must run before initUI, because initUI reads device_type, haveNewVersion and
		// mVersinTips.
		initData();
		initUI();
		initEvent();
	}

	private void initData() {
		Intent intent = getIntent();
		mCurrentVersion = intent.getFloatExtra(EXTRA_CURRENT_VERSION, 0f);
		mNewVersion = intent.getFloatExtra(EXTRA_NEW_VERSION, 0f);
		mVersinTips = intent.getStringExtra(EXTRA_NEW_VERSION_TIPS);
		// The device arrives serialized under "device" and is used on the next lines, so the extra
		// has to be present.
		mDevice = (Device) intent.getSerializableExtra("device");
		LogUtil.eThrowable(TAG, "initData========== mDevice:" + mDevice);
		device_type = mDevice.deviceType;
		// For smart socket types, the serialized copy is replaced by the object in
		// GlobalInfo.user's device list that has the same deviceId. If no ID matches, the intent's
		// copy is kept.
		if (DeviceType.isSmartSocket(device_type)) {
			for (Device mUserDevice : GlobalInfo.user.getDevices()) {
				if (mDevice.deviceId.equals(mUserDevice.deviceId)) {
					mDevice = mUserDevice;
					break;
				}
			}
			haveNewVersion = CheckUpdateUtil.hasNewSocketVersion(mDevice, mDevice.deviceType);
		} else {
			haveNewVersion = CheckUpdateUtil.hasNewVersion(device_type);
		}
		// The manager is looked up from the user's device of this type rather than from mDevice.
		// When it is null, no callback is registered.
		mDeviceManager = DeviceManager.getManager(this, GlobalInfo.user.getDevice(device_type));
		if (mDeviceManager != null) {
			mDeviceManager.registCallBack(mBaseCallback, TAG);
		}
		LogUtil.e(TAG, " ----mCurrentVersion      -" + mCurrentVersion + "--- mNewVersion --" + mNewVersion
				+ "---mVersinTips---" + mVersinTips);
	}

	private void initEvent() {
		mBtUpdate.setOnClickListener(this);
	}

	private void initUI() {
		String des = getDes(haveNewVersion);
		// Chooses the product picture by type code. Types with no branch leave the image view as
		// it was.
		if (device_type == 10) {
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_dot1);
		} else if (device_type == 16) {
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_dot2);
		} else if (device_type == 3) {
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_pillow);
		} else if (device_type == 1
				|| device_type == 9) {
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_reston);
		} else if(device_type == 2){
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_nox1);
		} else if(device_type == 11){//音乐
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_nox2_music);
		} else if(device_type == 12){//儿童
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_nox2_ertong);
		} else if(device_type == 23){
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_aroma_sa1001_1);
		} else if(device_type == 22){
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_reston_z400);
		} else if(device_type == 24){
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_aroma_sa1001_2);
		} else if (device_type == 6) {
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_mattress);
		} else if (device_type == 8) {
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_mattress);
		} else if (device_type == 26) {
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_reston_z400);
		} else if (device_type == 27) {
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_reston_z400);
		} else if (device_type == 28) {
			mIvFirmwar.setImageResource(R.drawable.pic_adddevice_socket);
		}
		mTvTitle.setText(SleepUtil.getDeviceTypeName(device_type));
		// The release notes replace the content text only when they are non-empty.
		if (!TextUtils.isEmpty(mVersinTips)) {
			mTvContent.setText(mVersinTips);
		}
		mTvDesc.setText(des);
		// Z5 types hide the button. Its enabled state and styling are still set below.
		if(DeviceType.isZ5(device_type))  {
			mBtUpdate.setVisibility(View.GONE);
		}
		mBtUpdate.setEnabled(haveNewVersion);
		LogUtil.logTemp(TAG+"===是否可用点击===："+haveNewVersion);
		// Without a new version, the button also gets COLOR_4 text and the white background
		// selector.
		if (haveNewVersion) {
			mBtUpdate.setText(R.string.upgrade);
		} else {
			mBtUpdate.setText(R.string.upgrade);
			mBtUpdate.setTextColor(getResources().getColor(R.color.COLOR_4));
			mBtUpdate.setBackgroundResource(R.drawable.btn_white_bg_selector);
		}
	}

	/**
	 * Puts the new version, or the current version, into a string resource. For example,
	 * mNewVersion 2.1f becomes "2.1" inside firmwar_new_version.
	 */
	public String getDes(boolean hasNewVersion) {
		if (hasNewVersion) {
			return String.format(getString(R.string.firmwar_new_version), mNewVersion + "");
		} else {
			return String.format(getString(R.string.firmwar_is_new_version), mCurrentVersion + "");
		}
	}

	@Override
	public void onClick(View view) {
		// With no network only a tip is shown. Any other network type goes on to updateDevice.
		if (view == mBtUpdate) {
			if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
				DialogUtil.showTips(this, R.string.net_failed_try_layter);
			} else {
				updateDevice();
			}
		}
	}

	/**
	 * 更新设备
	 */
	private void updateDevice() {
		LogUtil.logE(TAG + "  升级设备：" + mDevice + "  ");
		// The order of checks matters. Cloud types are handled first and return, then types 12 and
		// 23 go to updateNoxPro2. Neither of these paths checks Bluetooth. Only the remaining
		// types need Bluetooth.
		if (mDevice.deviceType == 2 || DeviceType.isMattress(mDevice.deviceType)
				|| DeviceType.isZ56(mDevice.deviceType) || DeviceType.isSmartSocket(mDevice.deviceType)) {
			updateCloudDevice();
			return;
		}
		if (device_type == 12
				|| device_type == 23) {
			updateNoxPro2();
			return;
		}
		if (BluetoothUtil.isBluetoothEnabled()) {
			// A Bluetooth type with no case here falls to default, and the tap does nothing.
			switch (device_type) {
			case 1:
			case 9:
			case 3:
			case 22:
				updateRestOn();
				break;
			case 10:
			case 16:
			case 17:
				updateSleepDot();
				break;
			case 11:
			case 24:
				updateNox2();
				break;
			default:
				break;
			}
		} else {
			// When Bluetooth is off, the system enable request starts with code 0x999.
			// onActivityResult then comes back into updateDevice through MSG_BLUE_OPEN_OK.
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0x999);
		}
	}
	
	private void updateNoxPro2() {
		// Continues only when GlobalInfo's version record for this type reports a new version. It
		// then passes the user's device of this type, plus the forwarded extra_from, to
		// Nox2WUpgradeActivity.
		if (GlobalInfo.getDeviceVersion(device_type).hasNewVersion()) {
			Device device = GlobalInfo.user.getDevice(device_type);
			if (SceneUtils.getSleepHelpDeviceType(100) == device_type || SceneUtils.getAlarmDeviceType(100) == device_type) {
				short monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
				if (monitorDeviceType ==  1 ||
						monitorDeviceType ==  9 ||
						monitorDeviceType ==  10 ||
						monitorDeviceType ==  16 ) {
					if (GlobalInfo.getDeviceVersion(monitorDeviceType).hasNewVersion()) {
						GlobalInfo.user.getDevice(monitorDeviceType);
					}
				}
			}
			Intent intent = new Intent(this,Nox2WUpgradeActivity.class);
			intent.putExtra("extra_from", getIntent().getStringExtra("extra_from"));
			intent.putExtra("extra_device", device);
			startActivity4I(intent);
		}
	}

	/**
	 * 升级云端设备
	 */
	private void updateCloudDevice() {
		GlobalInfo.getDeviceVersion(device_type);
		LogUtil.logTemp(TAG+"===点击升级按钮是否有新版本===："+haveNewVersion);
		// When haveNewVersion is false, a tap here only writes a log line.
		if (haveNewVersion) {
			// Type 8 has more gates: it is blocked while the monitor device is working, and it
			// needs a collect status read from the device.
			if (device_type == 8){
				final Device mattress = GlobalInfo.user.getDevice(device_type);
				final WifiMattressManager mattressManager = (WifiMattressManager) mDeviceManager;
				if (GlobalInfo.isMonitorDeviceWorking) {
					DialogUtil.showWarningTips(mContext, getString(R.string.reston_update_tips), getString(R.string.confirm));
					return;
				}
				if (mattressCollectStatus == -1) {
					showLoading();
					// The side sent is 1 - portLeftRight, so port 0 asks about side 1 and port 1
					// asks about side 0.
					mattressManager.getCollectStatus((byte) (1 - mattress.portLeftRight), new BaseCallback() {
						@Override
						public void onDataCallback(final CallbackData cd) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Only callbacks whose type is 10002 are handled. The inner -1
									// check keeps only the first successful reply. When the status
									// is not 1, the method calls itself again, and this time it
									// skips the query because the status is now set.
									if (cd.getType() == 10002) {
										if (cd.isSuccess()) {
											if (mattressCollectStatus == -1) {
												hideLoading();
												mattressCollectStatus = (Byte) cd.getResult();
												if (mattressCollectStatus == 1) {
													DialogUtil.showWarningTips(mContext, getString(R.string.reston_update_tips), getString(R.string.confirm));
												} else {
													updateCloudDevice();
												}
											}
										}else {
											// On failure the status stays -1, so the next tap asks
											// the device again.
											hideLoading();
											DialogUtil.showConnectFailDialg(device_type, FirmwareUpdateActivity.this);
										}
									}
								}
							});
						}
						
						@Override
						public void onStateChange(IDeviceManager ideviceManager, String s1, CONNECTION_STATE connection_state) {
							
						}
					});
					return;
				} else if (mattressCollectStatus == 1) {
					DialogUtil.showWarningTips(mContext, getString(R.string.reston_update_tips), getString(R.string.confirm));
					return;
				}
			} else {
				// Other cloud types are blocked while the monitor device is working, except smart
				// sockets.
				if (GlobalInfo.isMonitorDeviceWorking && !DeviceType.isSmartSocket(mDevice.deviceType)) {
					DialogUtil.showWarningTips(mContext, getString(R.string.reston_update_tips), getString(R.string.confirm));
					return;
				}
			}

			Device device = GlobalInfo.user.getDevice(device_type);
			Device bleDevice = null;
			// A Nox device that the scene uses as its sleep-help or alarm device can take its
			// paired monitor device along as bleDevice. For a Reston monitor this needs a new
			// version, the scene not running and the Nox online over BLE. For a sleep dot it needs
			// a new version, the isInMoniteRange check to fail and the Nox online over BLE.
			if (DeviceType.isNox(device_type)) {
				NoxManager noxManager = (NoxManager) DeviceManager.getManager(this, device);
				if (SceneUtils.getSleepHelpDeviceType(100) == device_type || SceneUtils.getAlarmDeviceType(100) == device_type) {
					short monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
					VersionInfo myVersionInfo = GlobalInfo.getDeviceVersion(monitorDeviceType);
					if (DeviceType.isReston(monitorDeviceType)) {
						if (myVersionInfo.hasNewVersion() && !GlobalInfo.getSceneStatus() && noxManager.isBleOnline()) {
							bleDevice = GlobalInfo.user.getDevice(monitorDeviceType);
						}
					} else if (DeviceType.isSleepDot(monitorDeviceType)) {
						LogUtil.logTemp(TAG + "判断纽扣升级状态  bleVer.hasNewVersion():" + myVersionInfo.hasNewVersion()
								+ "   !SceneUtils.isInMoniteRange(monitorDevice):" + !SceneUtils.isInMoniteRange(null)
								+ "   noxManager.isBleOnline():" + noxManager.isBleOnline());
						//纽扣再判断是否在绑定之前为该机器的状态
						if (myVersionInfo.hasNewVersion() && !SceneUtils.isInMoniteRange(null)  && noxManager.isBleOnline()) {
							bleDevice = GlobalInfo.user.getDevice(monitorDeviceType);
						}
					}
				}
			}

			
			LogUtil.logTemp(TAG + "===点击升级按钮开始跳转===");
			// Sends mDevice, not GlobalInfo's device, under "device", and sets extra_from to
			// CheckUpdateUtil's simple name.
			Intent upgradeIntent = new Intent(this, NoxUpgradeActivity.class);
			upgradeIntent.putExtra("extra_from", CheckUpdateUtil.class.getSimpleName());
			upgradeIntent.putExtra("device",mDevice);
			if (bleDevice != null) {
				upgradeIntent.putExtra("bleDevice", bleDevice);
			}
			startActivity4I(upgradeIntent);
		} else {
			LogUtil.logE(TAG + "   没有新版本");
		}
	}

	private void updateSleepDot() {
		// When already connected, it opens UpgradeActivity and closes this screen. Otherwise it
		// shows loading, starts a connection and sets mConnectedUpdate, so mBaseCallback can
		// finish the step once the state changes.
		if (mDeviceManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
			Intent intent = new Intent(mContext, UpgradeActivity.class);
			intent.putExtra("extra_from", getIntent().getStringExtra("extra_from"));
			intent.putExtra("device", GlobalInfo.user.getDevice(device_type));
			startActivity4I(intent);
			finish();
		} else {
			showLoading();
			mDeviceManager.connectDevice();
			mConnectedUpdate = true;
		}
	}

	private void updateRestOn() {
		// A RestOn update is refused while the scene is running and this type is the scene's
		// monitor device.
		if (GlobalInfo.getSceneStatus() && SceneUtils.getMonitorDeviceType(100) == device_type) {
			DialogUtil.showTips(mContext, getString(R.string.reston_update_tips));
			return;
		}
		// This follows the same connect-then-upgrade steps as updateSleepDot.
		if (mDeviceManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
			Intent intent = new Intent(mContext, UpgradeActivity.class);
			intent.putExtra("extra_from", getIntent().getStringExtra("extra_from"));
			intent.putExtra("device", GlobalInfo.user.getDevice(device_type));
			startActivity4I(intent);
			finish();
		} else {
			showLoading();
			mDeviceManager.connectDevice();
			mConnectedUpdate = true;
		}
	}

	private void updateNox2() {
		if (GlobalInfo.getDeviceVersion(device_type).hasNewVersion()) {
			// The cast needs the user's device of this type to be a BleDevice. Otherwise a
			// ClassCastException is thrown.
			BleDevice device = (BleDevice) GlobalInfo.user.getDevice(device_type);
			Intent intent = new Intent(this,UpgradeActivity.class);
			intent.putExtra("extra_from", getIntent().getStringExtra("extra_from"));
			intent.putExtra("device", device);
			startActivity4I(intent);
		}
	}

	@Override
	protected void onHttpCallback(int event, BaseBean httpResult) {

	}

	/**
	 * Created during field setup on the main thread, so the work posted by the device callback
	 * runs there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE:
				hideLoading();
				// Unlike the already-connected path, this launch does not pass extra_from and does
				// not close this screen.
				Intent intent = new Intent(mContext, UpgradeActivity.class);
				intent.putExtra("device", GlobalInfo.user.getDevice(device_type));
				startActivity4I(intent);
				break;
			case MSG_SHOW_CONNECT_FAIL:
				hideLoading();
				DialogUtil.showConnectFailDialg(device_type, FirmwareUpdateActivity.this);
				break;
			case MSG_BLUE_OPEN_OK:
				updateDevice();
				break;

			default:
				break;
			}
		}
	};

	private BaseCallback mBaseCallback = new BaseCallback() {

		@Override
		public void onStateChange(IDeviceManager ideviceManager, String deviceID,
				CONNECTION_STATE connectionState) {
			Log.e(TAG, "onStateChange=========== state = " + connectionState);
			// The flag is cleared before posting, so repeated state events send only one message.
			// Other states are ignored and leave the flag set.
			if (connectionState == CONNECTION_STATE.CONNECTED && mConnectedUpdate) {
				mConnectedUpdate = false;
				mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE));
			}
			if (connectionState == CONNECTION_STATE.DISCONNECT && mConnectedUpdate) {
				mConnectedUpdate = false;
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_CONNECT_FAIL));
			}
		}

		@Override
		public void onDataCallback(CallbackData callbackData) {

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The callback registered in initData is removed here.
		if (mDeviceManager != null) {
			mDeviceManager.unRegistCallBack(mBaseCallback);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0x999 matches the request sent from updateDevice. Result 0 counts as success when
		// isSamsungNote3 is true, and RESULT_OK counts everywhere. Any other result only hides the
		// loading view.
		if (requestCode == 0x999) {
			if ((SleepUtil.isSamsungNote3() && resultCode == 0) || resultCode == RESULT_OK) {// 手动开启蓝牙成功
				mHandler.sendMessage(mHandler.obtainMessage(MSG_BLUE_OPEN_OK));
			} else {
				// 点击升级，stop hud
				hideLoading();
			}
		}
	}
}
