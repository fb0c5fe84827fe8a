/*
 * Drives the control screen for a sleep light that is reached either over Bluetooth or over WiFi.
 * On creation it loads three NoxLight configurations (white, colorful, streamer) from shared
 * preferences and restores the last tab. On resume it registers with the device manager and either
 * asks for the work mode or starts connecting. Manager callbacks are moved onto the UI thread and
 * through myHander, which updates the status banner and the on/off switch. The checked tab picks
 * which configuration the open, close and brightness commands send, and the seek bar feeds a
 * SendBrightnessTask thread that throttles brightness commands.
 */
package com.renledex.xiangshui.control.fragment.nox2;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 精灵睡眠灯主界面
 */
public class Nox2Fragment extends ControlSettingBaseFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	public static final String COLOR_VALUE_BRIGHTNESS = "color_brightness";
	public static final String WIHITE_VALUE_BRIGHTNESS = "white_brightness";

	@InjectView(R.id.devices_center_white_light)
	RadioButton rbWhite;

	@InjectView(R.id.devices_center_colorful)
	RadioButton rbColorful;

	@InjectView(R.id.devices_center_streamer)
	RadioButton rbStreamer;

	@InjectView(R.id.devices_center_rg_menus)
	RadioGroup mRgroup;

	@InjectView(R.id.lightset_ll_brightness_container)
	LinearLayout mBrightContainer;

	@InjectView(R.id.nox_setting_rl_container)
	FrameLayout mNoxChangeContainer;

	@InjectView(R.id.sb_brightness_progress)
	SeekBar mSb;

	@InjectView(R.id.rl_switch)
	RelativeLayout switchContainer;

	@InjectView(R.id.iv_volume)
	ImageView ivVolume;

	@InjectView(R.id.iv_brightness)
	ImageView ivBrightness;

	@InjectView(R.id.iv_switch)
	ImageView ivSwither;

	@InjectView(R.id.tv_title)
	TextView tvTitle;

	@InjectView(R.id.lightset_top_set)
	FrameLayout mStatusContainer;
	
	
	/**
	 * Child fragments are created lazily, reused across tab switches, and dropped in
	 * onDestroyView.
	 */
	Nox2WhiteFragment whiteFragment;
	Nox2ColorfulFragment colorfulFragment;
	Nox2StreamerFragment streamerFragment;
	private RotateAnimation animation;

	/**
	 * Read and written both on the UI thread and on SendBrightnessTask; the white and colorful
	 * brightness values are kept equal because they share one preference key.
	 */
	public NoxLight whiteLightConfig = new NoxLight();
	public NoxLight colorfulLightConfig = new NoxLight();
	public NoxLight streamerLightConfig = new NoxLight();

	/**
	 * Tab ids are saved to preferences, so changing these values changes how stored tabs are read
	 * back.
	 */
	private static final int TAB_NONE = -1;
	private static final int TAB_WHITE = 100;
	private static final int TAB_COLORFUL = 101;
	private static final int TAB_STREAMER = 102;

	/**
	 * mCurrentTab decides which config every light command uses; it keeps its value even when
	 * CloseAll clears the radio check.
	 */
	private int mCurrentTab;
	private int mLastTab;
	private INoxManager noxManager;
	private CentralManager centralManager;
	private int preTab = TAB_NONE;// 打开灯前的模式
	/**
	 * Last known light state, taken from work-mode or open/close replies; switchLight uses it to
	 * choose between close and open.
	 */
	private boolean lightOnOff;// 灯开关

	private boolean mConnectedGetWorkMode = false;

	/**
	 * Status codes choose a banner layout in myHander; the MSG_ codes refresh the tab check and
	 * the switch.
	 */
	private static final int STATUS_CONNECTED = 0x101;// 已连接灯
	private static final int STATUS_DISCONNECTED = 0x102;// /未连接灯
	private static final int STATUS_CONNECTING = 0x103;// 连接中
	private static final int STATUS_BLE_UNCONNECT = 0x104; // 未打开蓝牙成未连接
	private static final int STATUS_WIFI_UNCONNECT = 0x105; // 未连接上WiFi
	private static final int MSG_RADIO_CHECK = 0x03;
	private static final int MSG_WORK_MODE = 0x04;
	private static final int MSG_CHECKBOX_CHANGED = 0x05;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ButterKnife must inject before initData and initUI, because initUI touches the injected
		// views.
		View view = inflater.inflate(R.layout.fragment_device_nox, null);

		ButterKnife.inject(this, view);

		initData();
		initUI();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (centralManager == null) {
			// The central manager is fetched and registered only once; onPause only unregisters
			// it, so later resumes do not register it again.
			centralManager = SceneUtils.getCenteralManager(mActivity, 100);
			centralManager.registCallBack(centerCallBack, TAG);
		}
		if (noxManager == null) {
			noxManager = (INoxManager) DeviceManager.getManager(mActivity, mDevice);
		}
		// Registered on every resume because onPause unregisters it.
		if (noxManager != null) {
			noxManager.registCallBack(callBack, TAG);
		}
		if (noxManager == null) {
			return;
		}
		// Already connected: ask for the work mode directly; the reply comes back through callBack
		// as type 65 or 10008.
		if (noxManager.isConnected()) {
			mConnectedGetWorkMode = true;
			noxManager.workModeGet();
		} else {
			mConnectedGetWorkMode = true;
			// Feeds the current state to the callback by hand, so the banner reflects it before
			// the connect attempt reports anything.
			callBack.onStateChange(noxManager, TAG, noxManager.getConnectionState() );
			// connectDevice runs on a new thread so the connect call is kept off the UI thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					connectDevice();
				}
			}).start();
		}
	}

	private void initData() {
		// The key is prefixed with the device type so each type keeps its own tab, for example
		// "11nox2_fragment_last_position"; TAB_WHITE is used when nothing is saved.
		mCurrentTab = mSp.getInt(mDevice.deviceType + "nox2_fragment_last_position", TAB_WHITE);
		mLastTab = mCurrentTab;
		initWhiteColorLightConfig();
		initColorfulConfig();
		initConfig();
	}

	private void initUI() {
		// Full turn around the view's centre every 200 ms, repeating forever at constant speed;
		// initConnecting applies it to the loading icon.
		animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(200);// 设置动画持续时间
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());

		// Streamer mode has no slider value, so the progress is left untouched.
		switch (mCurrentTab) {
		case TAB_WHITE:
			mSb.setProgress(whiteLightConfig.brightness);
			break;

		case TAB_COLORFUL:
			mSb.setProgress(colorfulLightConfig.brightness);
			break;

		default:
			break;
		}
		// The initial progress is set before the listener is attached, so that value is never
		// queued as a brightness command.
		mSb.setOnSeekBarChangeListener(changeListener);

		initEvent();
		// Checking the saved tab fires onCheckedChanged, which loads the child fragment; CloseAll
		// then clears only the radio check, leaving mCurrentTab and the child in place.
		setSelectPosition(mCurrentTab);
		CloseAll();
	}

	private void initEvent() {
		// The check-change handler swaps the child fragment; the click handlers send an open
		// command when the tapped button ends up checked.
		mRgroup.setOnCheckedChangeListener(this);

		rbWhite.setOnClickListener(this);
		rbColorful.setOnClickListener(this);
		rbStreamer.setOnClickListener(this);
		switchContainer.setOnClickListener(this);
	}
	

	/**
	 * Replace the fragment
	 * 
	 * @param fragment
	 */
	public void fillFragment(Fragment fragment) {
		// commit() is asynchronous, so the new child is attached on a later pass of the main loop.
		getFragmentManager().beginTransaction().replace(R.id.nox_setting_rl_container, fragment).commit();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.devices_center_white_light:
			mBrightContainer.setVisibility(View.VISIBLE);
			mCurrentTab = TAB_WHITE;
			fillWhiteChiledFragment();
			// Stored brightness 0 or 1 is shown as 0, other values as they are, for example 50
			// gives 50 and 1 gives 0.
			mSb.setProgress(whiteLightConfig.brightness != 0 && whiteLightConfig.brightness != 1 ? whiteLightConfig.brightness : 0);
			break;

		case R.id.devices_center_colorful:
			mBrightContainer.setVisibility(View.VISIBLE);
			mCurrentTab = TAB_COLORFUL;
			fillColorfulChiledFragment();
			mSb.setProgress(colorfulLightConfig.brightness != 0 && colorfulLightConfig.brightness != 1 ? colorfulLightConfig.brightness : 0);
			break;

		case R.id.devices_center_streamer:
			// INVISIBLE rather than GONE keeps the slider's space in the layout.
			mBrightContainer.setVisibility(View.INVISIBLE);
			mCurrentTab = TAB_STREAMER;
			fillStreamerChiledFragment();
			break;

		default:
			break;
		}
	}

	private void fillStreamerChiledFragment() {
		if (streamerFragment == null) {
			streamerFragment = new Nox2StreamerFragment();
		}
		// The streamer child gets the device but, unlike the other two children, no parent
		// reference.
		streamerFragment.setDevice(getActivity(), mDevice);
		fillFragment(streamerFragment);
	}

	private void fillColorfulChiledFragment() {
		if (colorfulFragment == null) {
			colorfulFragment = new Nox2ColorfulFragment();
		}
		colorfulFragment.setDevice(getActivity(), mDevice);
		colorfulFragment.setParent(this);
		fillFragment(colorfulFragment);
	}

	private void fillWhiteChiledFragment() {
		if (whiteFragment == null) {
			whiteFragment = new Nox2WhiteFragment();
		}
		whiteFragment.setDevice(getActivity(), mDevice);
		whiteFragment.setParent(this);
		fillFragment(whiteFragment);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering stops manager callbacks from reaching a paused fragment.
		if (noxManager != null) {
			noxManager.unRegistCallBack(callBack);
		}
		if (centralManager != null) {
			centralManager.unRegistCallBack(centerCallBack);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The children are nulled so fresh instances are created for the next view.
		ButterKnife.reset(this);
		streamerFragment = null;
		colorfulFragment = null;
		whiteFragment = null;

		// Saves the tab under the same key that initData reads.
		mSp.edit().putInt(mDevice.deviceType + "nox2_fragment_last_position", mCurrentTab).commit();
	}

	private void initWhiteColorLightConfig() {
		// Keys end with the device type; the brightness key is the device type alone, shared with
		// initColorfulConfig, so both modes start at the same brightness, 100 by default.
		int red = mSp.getInt("white_color_red" + getDevice().deviceType, 155);
		int green = mSp.getInt("white_color_green" + getDevice().deviceType, 32);
		int blue = mSp.getInt("white_color_blue" + getDevice().deviceType, 93);
		int w = mSp.getInt("white_color_w" + getDevice().deviceType, 255);
		int brightness = mSp.getInt(getDevice().deviceType + "", 100);

		// A 0..255 value is stored in a signed byte with the same bits, for example 155 becomes
		// -101.
		whiteLightConfig.r = (byte) (red & 0xff);
		whiteLightConfig.g = (byte) (green & 0xff);
		whiteLightConfig.b = (byte) (blue & 0xff);
		whiteLightConfig.w = (byte) w;
		whiteLightConfig.brightness = (byte) brightness;
		whiteLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
	}

	private void initColorfulConfig() {
		int red = mSp.getInt("colorful_color_red" + getDevice().deviceType, 255);
		int green = mSp.getInt("colorful_color_green" + getDevice().deviceType, 100);
		int blue = mSp.getInt("colorful_color_blue" + getDevice().deviceType, 0);
		int w = mSp.getInt("colorful_color_w" + getDevice().deviceType, 64);
		int brightness = mSp.getInt(getDevice().deviceType + "", 100);

		colorfulLightConfig.r = (byte) red;
		colorfulLightConfig.g = (byte) green;
		colorfulLightConfig.b = (byte) blue;
		colorfulLightConfig.w = (byte) w;
		colorfulLightConfig.brightness = (byte) brightness;
		colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
	}

	private void initConfig() {
		// Streamer values are fixed here and never read from preferences; the light starts flagged
		// off.
		streamerLightConfig.lightMode = 2;
		streamerLightConfig.lightFlag = 0;
		streamerLightConfig.brightness = 100;
		streamerLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
	}

	/**
	 * Called from the onResume thread and from UI-thread clicks and activity results.
	 */
	private void connectDevice() {
		noxManager.connectDevice();
	}

	/**
	 * Interface callback
	 */
	private BaseCallback callBack = new BaseCallback() {

		@Override
		public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
			// A work-mode request follows every successful connect so the switch and tab reflect
			// the device.
			if (state == CONNECTION_STATE.CONNECTED) {
				noxManager.workModeGet();
			}
			if (state == CONNECTION_STATE.DISCONNECT && mConnectedGetWorkMode) {
				mConnectedGetWorkMode = false;
			}

			// Type 11 checks Bluetooth first and shows the Bluetooth banner whatever the state;
			// type 12 checks WiFi first; other types post no banner.
			if(mDevice.deviceType == 11){
				if (!BluetoothUtil.isBluetoothEnabled()) {
					myHander.sendEmptyMessage(STATUS_BLE_UNCONNECT);
				} else if(state == CONNECTION_STATE.CONNECTING || state == CONNECTION_STATE.SCANNING){
					myHander.sendEmptyMessage(STATUS_CONNECTING);
				} else if (state == CONNECTION_STATE.CONNECTED) {
					myHander.sendEmptyMessage(STATUS_CONNECTED);
				} else if (state == CONNECTION_STATE.DISCONNECT) {
					myHander.sendEmptyMessage(STATUS_DISCONNECTED);
				} 
			}else if(mDevice.deviceType == 12){
				if(NetUtils.isWifiConnected(getActivity())){
					if(state == CONNECTION_STATE.CONNECTING || state == CONNECTION_STATE.SCANNING){
						myHander.sendEmptyMessage(STATUS_CONNECTING);
					} else if (state == CONNECTION_STATE.CONNECTED) {
						myHander.sendEmptyMessage(STATUS_CONNECTED);
					} else if (state == CONNECTION_STATE.DISCONNECT) {
						myHander.sendEmptyMessage(STATUS_DISCONNECTED);
					}
				} else {
					//Wifi未连接
					myHander.sendEmptyMessage(STATUS_WIFI_UNCONNECT);
				}
			}
		}

		@Override
		public void onDataCallback(final CallbackData data) {
			// Replies tagged for other registered senders are ignored.
			if (!data.getSender().equals(TAG)) {
				return;
			}
			// The callback may arrive on another thread, and the views below must be touched on
			// the UI thread.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					int type = data.getType();
					switch (type) {
					// Successful open marks only the current tab's config as on, records the
					// state, refreshes the switch through the handler and hides the banner.
					case 7001:// 开灯
						if (data.isSuccess()) {
							SwitcherOn();
							lightOnOff = true;
							myHander.sendEmptyMessage(MSG_CHECKBOX_CHANGED);
							if (mStatusContainer != null) {
								mStatusContainer.setVisibility(View.GONE);
							}
						}
						break;
					// Successful close mirrors the open case with the flag and state set to off.
					case 7002:

						if (data.isSuccess()) {
							SwitcherOff();
							lightOnOff = false;
							myHander.sendEmptyMessage(MSG_CHECKBOX_CHANGED);
							if (mStatusContainer != null) {
								mStatusContainer.setVisibility(View.GONE);
							}
						}
						break;

					// Both reply types carry a NoxWorkMode; the handler decides on/off from it.
					case 65:
					case 10008://工作模式

						if (data.isSuccess()) {
							if (data.getResult() instanceof NoxWorkMode) {
								NoxWorkMode nwm = (NoxWorkMode) data.getResult();
								
								myHander.obtainMessage(MSG_WORK_MODE, mDevice.deviceType, 0, nwm)
										.sendToTarget();
							}
							if (mStatusContainer != null) {
								mStatusContainer.setVisibility(View.GONE);
							}
						}
						break;
					default:
						break;
					}
				}
			});
		}
	};

	/**
	 * 关灯
	 */
	private void SwitcherOff() {
		// Only the current tab's flag changes; the other configs keep theirs, and with TAB_NONE
		// nothing changes.
		switch (mCurrentTab) {
		case TAB_WHITE:
			whiteLightConfig.lightFlag = 0;
			break;

		case TAB_COLORFUL:
			colorfulLightConfig.lightFlag = 0;
			break;

		case TAB_STREAMER:
			streamerLightConfig.lightFlag = 0;
			break;
		}
	}

	private void SwitcherOn() {
		switch (mCurrentTab) {
		case TAB_WHITE:
			whiteLightConfig.lightFlag = 1;
			break;

		case TAB_COLORFUL:
			colorfulLightConfig.lightFlag = 1;
			break;

		case TAB_STREAMER:
			streamerLightConfig.lightFlag = 1;
			break;
		}
	}

	/**
	 * Skipped when detached; checking a button fires onCheckedChanged, and an unknown tab checks
	 * nothing.
	 */
	private void setSelectPosition(int tab) {
		if(!isAdded()){
			return;
		}
		switch (tab) {
		case TAB_WHITE:
			mRgroup.check(R.id.devices_center_white_light);
			break;
		case TAB_COLORFUL:
			mRgroup.check(R.id.devices_center_colorful);
			break;
		case TAB_STREAMER:
			mRgroup.check(R.id.devices_center_streamer);
			break;

		default:
			break;
		}
	}

	/**
	 * Click event
	 */
	@Override
	public void onClick(View v) {
		// The click arrives after the check change, so isChecked means this tab is now selected
		// and the open command uses its config.
		switch (v.getId()) {
		case R.id.devices_center_white_light:
			if (rbWhite.isChecked()) {
				OpenLight();
			}
			break;
		case R.id.devices_center_colorful:
			if (rbColorful.isChecked()) {
				OpenLight();
			}
			break;
		case R.id.devices_center_streamer:
			if (rbStreamer.isChecked()) {
				OpenLight();
			}
			break;

		case R.id.rl_switch:
			switchLight();
			break;

		}
	}

	/**
	 * The title changes before any reply; the later reply calls ChangeSwitchStatus and sets the
	 * text again from the real result.
	 */
	private void switchLight() {
		if (lightOnOff) {
			switch (mCurrentTab) {
			case TAB_WHITE:
				noxManager.lightClose(whiteLightConfig);
				break;

			case TAB_COLORFUL:
				noxManager.lightClose(colorfulLightConfig);
				break;

			case TAB_STREAMER:
				noxManager.lightClose(streamerLightConfig);
				break;

			default:
				break;
			}
			tvTitle.setSelected(false);

			tvTitle.setText(getString(R.string.light_open));

		} else {
			OpenLight();
			tvTitle.setSelected(true);

			tvTitle.setText(getString(R.string.light_close));

		}

	}

	/**
	 * 关闭所有模式
	 */
	private void CloseAll() {
		// clearCheck fires onCheckedChanged with -1, which falls to default, so only the radio
		// display is cleared.
		mRgroup.clearCheck();
		preTab = mCurrentTab;
	}

	/**
	 * 打开灯
	 */
	private void OpenLight() {
		// When not connected it only starts a connect, and no open command is sent for this tap.
		if (noxManager.isConnected()) {
			switch (mCurrentTab) {
			case TAB_WHITE:
				noxManager.lightOpen(whiteLightConfig);
				break;

			case TAB_COLORFUL:
				noxManager.lightOpen(colorfulLightConfig);
				break;
			case TAB_STREAMER:
				noxManager.lightOpen(streamerLightConfig);
				break;
			default:
				break;
			}
			
		} else {
			noxManager.connectDevice();
		}
	}

	/**
	 * Skipped when detached. When on, the tab re-check is posted to the handler so it runs after
	 * the current message; when off, the radio check is cleared.
	 */
	private void ChangeSwitchStatus(boolean on) {
		if(!isAdded()){
			return;
		}
		if (on) {
			ivSwither.setImageResource(R.drawable.index_control_btn_close_sel);
			tvTitle.setText(getString(R.string.light_close));
			myHander.sendEmptyMessage(MSG_RADIO_CHECK);
		} else {
			ivSwither.setImageResource(R.drawable.index_control_btn_close_nor);
			tvTitle.setText(getString(R.string.light_open));
			CloseAll();
		}
	}

	/**
	 * Created while the fragment is constructed, so its messages run on that thread's looper,
	 * normally the main thread.
	 */
	private Handler myHander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STATUS_CONNECTED:
				// Layout 0 needs no extra setup, so the listener is empty.
				SleepUtil.setView(getActivity(), mStatusContainer, 0, new SleepUtil.ConnectStatusListener() {

					@Override
					public void ConnectStataus(View view) {
					}
				});
				break;

			case STATUS_DISCONNECTED:
				SleepUtil.setView(getActivity(), mStatusContainer, 1, new SleepUtil.ConnectStatusListener() {

					@Override
					public void ConnectStataus(View view) {
						initDisConnectView(view);
					}
				});
				break;

			case STATUS_CONNECTING:
				SleepUtil.setView(getActivity(), mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {

					@Override
					public void ConnectStataus(View view) {
						initConnecting(view);
					}
				});
				break;

			// If the phone's WiFi switch is off, layout 5 offers to turn it on; otherwise the
			// plain disconnected layout is shown.
			case STATUS_WIFI_UNCONNECT:
				if (!NetUtils.getPhoneWifiIconSwitch(getActivity())) {
					SleepUtil.setView(getActivity(), mStatusContainer, 5, new SleepUtil.ConnectStatusListener() {
	
						@Override
						public void ConnectStataus(View view) {
							initNetView(view);
						}
					});
				} else {
					SleepUtil.setView(getActivity(), mStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
	
						@Override
						public void ConnectStataus(View view) {
							initDisConnectView(view);
						}
					});
				}
			break;
			
			case STATUS_BLE_UNCONNECT:

				// Bluetooth is checked again because it may have been turned on between posting
				// and handling.
				if (!BluetoothUtil.isBluetoothEnabled()) {
					SleepUtil.setView(getActivity(), mStatusContainer, 3, new SleepUtil.ConnectStatusListener() {
	
						@Override
						public void ConnectStataus(View view) {
							initBleView(view);
						}
					});
				}
				break;

			case MSG_RADIO_CHECK:
				setSelectPosition(mCurrentTab);
				break;
			case MSG_WORK_MODE:
				NoxWorkMode workMode = (NoxWorkMode) msg.obj;
				if (workMode != null) {
					if (workMode.light != null) {
 						// On only if lightFlag is 1 and lightMode is 0, 1 or 2; for example flag 1
 						// with mode 3 counts as off.
 						lightOnOff = workMode.light.lightFlag == 1 && (workMode.light.lightMode == 0 || workMode.light.lightMode == 1 || workMode.light.lightMode == 2);
						ChangeSwitchStatus(lightOnOff);
					} else {
						// A work mode without light data counts as off; a null work mode changes
						// nothing.
						ChangeSwitchStatus(false);
					}
				}
				break;
			case MSG_CHECKBOX_CHANGED:
				ChangeSwitchStatus(lightOnOff);
				break;
			default:
				break;
			}

		}

	};

	/**
	 * After a 100 ms pause it sends one open command for the current config, then every 50 ms it
	 * takes at most one queued value and sends it as brightness, until stopTask ends the loop.
	 */
	class SendBrightnessTask extends Thread {
		/**
		 * Filled by addValue on the UI thread and drained by run.
		 */
		LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
		/**
		 * Set by stopTask on the UI thread and checked by the loop before each send.
		 */
		boolean sendOver = false;
		/**
		 * Shared monitor so the final value from stopTask and a loop update never interleave on
		 * the configs.
		 */
		byte[] mLock = new byte[0];

		public SendBrightnessTask() {

		}

		@Override
		public void run() {
			SystemClock.sleep(100);
			// Streamer mode falls to default, so no open command is sent for it.
			if (!sendOver) {
				switch (mCurrentTab) {
				case TAB_WHITE:
					noxManager.lightOpen(whiteLightConfig);
					break;

				case TAB_COLORFUL:
					noxManager.lightOpen(colorfulLightConfig);
					break;
				default:
					break;

				}
			}
			while (!sendOver) {
				SystemClock.sleep(50);
				// Checked again after the sleep so no value is sent once stopTask has run.
				if (sendOver) {
					break;
				}
				Integer val = values.poll();
				if (val != null) {
					if (!sendOver) {
						synchronized (mLock) {
							int value = val;
							switch (mCurrentTab) {
							case TAB_WHITE:
								// The other config is mirrored because both share one stored
								// brightness.
								whiteLightConfig.brightness = (byte)value;
								colorfulLightConfig.brightness = whiteLightConfig.brightness;
								noxManager.lightBrightness(whiteLightConfig);
								break;

							case TAB_COLORFUL:
								colorfulLightConfig.brightness = (byte)value;
								whiteLightConfig.brightness = colorfulLightConfig.brightness;
								noxManager.lightBrightness(colorfulLightConfig);
								break;
							default:
								break;

							}
						}
					}
				}
			}
		}

		public void stopTask(int progressEnd) {
			sendOver = true;
			synchronized (mLock) {
				switch (mCurrentTab) {
				case TAB_WHITE:
					// The final value is sent only when it differs, so releasing on the last sent
					// value sends nothing more.
					if (whiteLightConfig.brightness != progressEnd) {
						whiteLightConfig.brightness = (byte)progressEnd;
						colorfulLightConfig.brightness = whiteLightConfig.brightness;
						noxManager.lightBrightness(whiteLightConfig);
					}
					break;

				case TAB_COLORFUL:
					if (colorfulLightConfig.brightness != progressEnd) {
						colorfulLightConfig.brightness = (byte)progressEnd;
						whiteLightConfig.brightness = colorfulLightConfig.brightness;
						noxManager.lightBrightness(colorfulLightConfig);
					}
					break;
				default:
					break;

				}
			}
		}

		public void addValue(int value) {
			values.offer(value);
		}
	}

	private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
		private SendBrightnessTask sendBrightnessTask;
		// Set to 0 on each touch; the brightness path does not read it.
		int delay = 100;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progressEnd = seekBar.getProgress();

			// 0 is clamped to 1, so dragging to the far left saves and sends 1.
			if(progressEnd == 0){
				progressEnd = 1;
			}
			
			switch (mCurrentTab) {
			case TAB_WHITE:
				// Both tabs write the same key, which both init methods read.
				mSp.edit().putInt(getDevice().deviceType + "", progressEnd).commit();
				break;

			case TAB_COLORFUL:
				mSp.edit().putInt(getDevice().deviceType + "", progressEnd).commit();
				break;
			}
			// Ends the task that onStartTrackingTouch started and sends the final value.
			sendBrightnessTask.stopTask(progressEnd);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			delay = 0;
			// Each touch starts a fresh thread; values arrive through onProgressChanged.
			sendBrightnessTask = new SendBrightnessTask();
			sendBrightnessTask.start();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(progress == 0){
				progress = 1;
			}
			seekBarVisible(progress);
			// A change without a touch, such as setProgress from onCheckedChanged, creates a task
			// to hold the value, and it is not started here.
			if (sendBrightnessTask == null) {
				sendBrightnessTask = new SendBrightnessTask();
			}
			sendBrightnessTask.addValue(progress);
			seekBarVisible(progress);
		}

	};

	/**
	 * Progress 1, the clamped minimum, shows ivVolume; any other value shows ivBrightness.
	 */
	public void seekBarVisible(int progress) {
		if(progress == 1){
			ivVolume.setVisibility(View.VISIBLE);
			ivBrightness.setVisibility(View.GONE);
		}else{
			ivVolume.setVisibility(View.GONE);
			ivBrightness.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both methods are empty; registering it in onResume and removing it in onPause are its only
	 * effects.
	 */
	private BaseCallback centerCallBack = new BaseCallback() {

		@Override
		public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {

		}

		@Override
		public void onDataCallback(CallbackData data) {

		}
	};

	@SuppressWarnings("deprecation")
	private void initBleView(View containerView) {
		// Asks the system to enable Bluetooth with request code 0x999, which onActivityResult
		// handles.
		containerView.findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 系统未开启蓝牙，提示用户启动蓝牙
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, 0x999);
			}
		});
	}

	
	/**
	 * Reuses the single rotation animation built in initUI.
	 */
	public void initConnecting(View containerView) {
		ImageView pb = (ImageView) containerView.findViewById(R.id.pb);
		pb.setImageResource(R.drawable.device_loading);
		pb.startAnimation(animation);// 开始动画
	}

	@SuppressWarnings("deprecation")
	private void initDisConnectView(View containerView) {
		containerView.findViewById(R.id.bt_start).setVisibility(View.GONE);
		TextView tvConnectStatus = (TextView) containerView.findViewById(R.id.tv_connect_status);
		String deviceName = "";
		if(mDevice.deviceType == 11){
			deviceName = getString(R.string.nox2);
		}else if(mDevice.deviceType == 12){
			deviceName = getString(R.string.nox2w_pname);
		}
		tvConnectStatus.setText(String.format(getString(R.string.not_connect), deviceName));

		ImageView ivRefresh = (ImageView) containerView.findViewById(R.id.iv_right_refresh);
		ivRefresh.setImageResource(R.drawable.device_btn_refresh_nor);
		ivRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectDevice();
			}
		});
		containerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("extra_describe_url", true);
				if(mDevice.deviceType == 11){
					intent.putExtra("extra_url", SleepUtil.getDescUrl("nox2_connect_fail"));
				}else if(mDevice.deviceType == 12){
					intent.putExtra("extra_url", SleepUtil.getDescUrl("nox2w_connect_fail"));
				}
				intent.putExtra("extra_need_host", false);
				startActivity(intent);
			}
		});
	}

	/**
	 * 开启蓝牙请求返回
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the Bluetooth request reconnects: on OK, or on cancel when SleepUtil reports a
		// Samsung Note3.
		if (requestCode == 0x999) {
			// 三星Note3上取消时也重新连接
			if ((SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED) || resultCode == Activity.RESULT_OK) {
				connectDevice();
			}
		}
	}

	/**
	 * Shows the WiFi-off text without the refresh icon; the button turns WiFi on and shows the
	 * connecting layout (2) straight away.
	 */
	private void initNetView(View containerView) {
		containerView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
		Button mButton = (Button) containerView.findViewById(R.id.bt_start);
		// 设置Wifi未打开的文字
		TextView mTm = (TextView) containerView.findViewById(R.id.tv_connect_status);
		mTm.setText(R.string.wifi_off);
		// 隐藏刷新图片
		ImageView iv = (ImageView) containerView.findViewById(R.id.iv_right_refresh);
		iv.setVisibility(View.GONE);

		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(true);
				mStatusContainer.setVisibility(View.VISIBLE);
				SleepUtil.setView(getActivity(), mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {

					@Override
					public void ConnectStataus(View view) {
						initConnecting(view);
					}
				});
			}
		});

	}
}
