/*
 * Lets the user switch the device's clock-sleep feature on or off and pick a start and end time on
 * hour, minute and AM/PM wheels, then sends the choice to the device. initUI copies the device's
 * stored NoxClockSleep into a working clone, and the wheel listeners,
 * setHourTime/setMinuteTime/setTime and setStartTimeText/setEndTimeText keep sHour, sMinute,
 * eHour, eMinute and that clone in step. saveClockSleep sends clockSleepSet when the manager is
 * connected; otherwise it connects, and onStateChange posts MSG_TYPE_SAVE_CLOCK_SLEEP to retry. On
 * a successful data callback the clone replaces the stored settings, is written to shared
 * preferences as JSON, and the screen finishes. Back and the header's left button go through
 * checkBeforeExit, which prompts to save only when the clone differs from the stored settings.
 */
package com.renledex.xiangshui.devices.activitys;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxClockSleep;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.Calendar;

public class ClockSleepActivity extends BaseActivity {
	private View startTimeView, endTimeView;
	private LinearLayout layout_time;
	private SlipButton clock_sleep_switch;
	private TextView tv_clock_sleep_tips;
	private TextView tvStartTime, tvEndTime, tvTips;// 设置小时、分钟的显示

	private static final int START_TIME = 0;
	private static final int END_TIME = 1;

	public static final String EXTRA_START_HOUR = "startHour";
	public static final String EXTRA_START_MINUTE = "startMinute";
	public static final String EXTRA_END_HOUR = "endHour";
	public static final String EXTRA_END_MINUTE = "endMinute";
	public static final String EXTRA_TIPS = "tips";

	public static final int MSG_TYPE_SAVE_CLOCK_SLEEP = 0x11;// 保存电子助眠
	public static final int MSG_TYPE_SAVE_CLOCK_SLEEP_FAIL = 0x12;// 保存电子助眠失败

	/**
	 * Set together with CURRENT_TIME in onClick, but the wheel listeners read CURRENT_TIME, not
	 * this field.
	 */
	private int selectTime = START_TIME;// 设置开始时间或者结束时间
	private boolean hControl = true, mControl = true, apControl = true;// 控制相关选择键

	/**
	 * saveClockSleep sets this when it must connect first. onStateChange clears it on the first
	 * CONNECTED or DISCONNECT, so each deferred save yields one retry or one failure message.
	 */
	private boolean mConnectSaveClockSleep;// 连接成功后保存软件设置
	private String mDeviceId;
	private Device mDevice;// 设备

	/**
	 * Hours are stored in 24-hour form, 0–23, whatever the display mode. Minutes are 0–59.
	 */
	private byte sHour, sMinute, eHour, eMinute;// 设置时间
	private short deviceType;

	/**
	 * Derived in initUI from TimeUtill.isAM for the loaded start and end times.
	 */
	private byte sapm, eapm;// apm: am->0; pm->1

	private WheelView wvHour, wvMinute, wvAPM;// 时，分，上午/下午
	private boolean is24;
	/* 开始/结束时间的上午(0)或下午(1) */
	int newStartItem, newEndItem;

	// Models
	NoxClockSleep noxClockSleep; // 电子助眠
	/**
	 * Stored device model. Its noxClockSleep is the saved copy that isModify compares against, and
	 * it is replaced only after the device confirms a save.
	 */
	Nox nox; // 噪音仪
	// Manager
	private INoxManager mNoxManager;

	private String[] minuteItems = new String[60], hourItems;

	/* 点击切换按钮 */
	private SlipButton.OnCheckChangedListener checkChangedListenerImpl = new SlipButton.OnCheckChangedListener() {
		@Override
		public void onCheckChanged(SlipButton sb, boolean isClockSleep) {

			// Only the clone's flag and the visibility of the time layout versus the tips text
			// change here. Nothing reaches the device until a save.
			noxClockSleep.isClockSleep = isClockSleep;
			if (isClockSleep) {
				// 打开电子助眠功能
				if (noxClockSleep == null) {
					noxClockSleep = new NoxClockSleep();
				}
				noxClockSleep.isClockSleep = true;
				layout_time.setVisibility(View.VISIBLE);
				tv_clock_sleep_tips.setVisibility(View.GONE);
			} else {
				// 关闭电子助眠功能
				if (noxClockSleep == null) {
					noxClockSleep = new NoxClockSleep();
				}
				noxClockSleep.isClockSleep = false;
				layout_time.setVisibility(View.GONE);
				tv_clock_sleep_tips.setVisibility(View.VISIBLE);
			}
		}
	};

	/* 保存 */
	private boolean SaveInfos = true;

	/* Handler消息 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_TYPE_SAVE_CLOCK_SLEEP: // 保存电子助眠
				saveClockSleep();
				break;

			case MSG_TYPE_SAVE_CLOCK_SLEEP_FAIL: // 保存电子助眠失败
				hideLoading();
				DialogUtil.showConnectFailDialg(mDevice.deviceType, ClockSleepActivity.this);
				break;

			// 11 is distinct from the 0x11 (17) save message and is handled exactly like a save
			// failure.
			case 11: // 连接设备
				hideLoading();
				DialogUtil.showConnectFailDialg(mDevice.deviceType, ClockSleepActivity.this);
				break;

			default:
				break;
			}
		}
	};

	/* 设备管理回调 */
	private BaseCallback mCallback = new BaseCallback() {

		/*
		 * 设备状态回调
		 */
		@Override
		public void onStateChange(IDeviceManager baseDeviceMgr, String deviceID, CONNECTION_STATE state) {
			LogUtil.e(TAG, "onStateChange============ state = " + state);
			// Reacts only when a save is waiting on the connection. The retry goes through the
			// handler rather than calling saveClockSleep from the callback thread.
			if (state == CONNECTION_STATE.CONNECTED && mConnectSaveClockSleep) { // 连接成功
				mConnectSaveClockSleep = false;
				mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SAVE_CLOCK_SLEEP));
			}

			if (state == CONNECTION_STATE.DISCONNECT && mConnectSaveClockSleep) { // 未连接
				mConnectSaveClockSleep = false;
				mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SAVE_CLOCK_SLEEP_FAIL));
			}
		}

		/*
		 * 设备数据回调
		 */
		@Override
		public void onDataCallback(final CallbackData callbackData) {
			// Responses are filtered by the sender tag this screen registered in initManager, so
			// replies meant for other screens are ignored.
			if (callbackData.getSender() != TAG) {
				return;
			}
			LogUtil.w(TAG, "onDataCallback================== callbackData = " + callbackData);

			// 电子助眠设置
			if (callbackData.getType() == 806) {
				LogUtil.e(TAG, "=========REQUEST_SET_CLOCK_SLEEP========= callbackData = " + callbackData);
				if (callbackData.isSuccess()) { // 设置成功
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Once the clone becomes the stored model, isModify reports no change.
							// The preferences entry under "clocksleep" is overwritten with the
							// same settings as JSON.
							nox.noxClockSleep = noxClockSleep;

							// 将电子助眠的本地信息更新
							SleepaceApplication.getInstance().mSp.edit().putString("clocksleep", JsonParser.getNoxClockSleepJson(nox.noxClockSleep)).commit();

							hideLoading();
							goBack();
						}
					});
				} else {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SAVE_CLOCK_SLEEP_FAIL));
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the views ButterKnife injected in init.
		ButterKnife.reset(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* 点击左侧头部按钮 */
		mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
			@Override
			public void onLeftClick(View view) {
				checkBeforeExit(true);
			}
		});

		/* 点击右侧头部按钮 */
		mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
			@Override
			public void onRightClick(View view) {
				saveClockSleep();
			}
		});
	}

	@Override
	public void init(Bundle savedInstanceState) {
		// findView must run before initListener and initUI, because both use the views it looks
		// up.
		setContentView(R.layout.activity_clock_sleep);
		ButterKnife.inject(this);
		findView();
		initListener();
		initUI();
	}

	public void findView() {
		startTimeView = findViewById(R.id.layout_start_time);
		endTimeView = findViewById(R.id.layout_end_time);

		layout_time = (LinearLayout) findViewById(R.id.layout_time);
		clock_sleep_switch = (SlipButton) findViewById(R.id.clock_sleep_switch);
		tv_clock_sleep_tips = (TextView) findViewById(R.id.tv_clock_sleep_tips);

		tvStartTime = (TextView) findViewById(R.id.tv_start_time);
		tvEndTime = (TextView) findViewById(R.id.tv_end_time);
		tvTips = (TextView) findViewById(R.id.tv_tips_set_sleep_time);

		wvHour = (WheelView) findViewById(R.id.hour);
		wvMinute = (WheelView) findViewById(R.id.minute);
		wvAPM = (WheelView) findViewById(R.id.apm);

		// In 12-hour mode the adapter runs 1–12, so a wheel index is hour12 − 1. In 24-hour mode
		// it runs 0–23, so the index equals the hour.
		if (!TimeUtill.HourIs24()) {
			// 1 to 12
			wvHour.setAdapter(new NumericWheelAdapter(1, 12));
		} else {
			// 0 to 23
			wvHour.setAdapter(new NumericWheelAdapter(0, 23));
		}
		// The start row starts highlighted, matching CURRENT_TIME's START_TIME default. It has no
		// tag yet, so the first click on it still runs its branch in onClick.
		startTimeView.setBackgroundResource(R.color.COLOR_SELECTOR);
	}

	public void initListener() {
		startTimeView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);

		/* 电子助眠的开关 */
		clock_sleep_switch.SetOnChangedListener(checkChangedListenerImpl);
	}

	/* 初始化UI */
	public void initUI() {
		// Falls back to device type 2 when the intent carries no "deviceType" extra.
		deviceType = (short) getIntent().getIntExtra("deviceType", 2);
		mDeviceId = GlobalInfo.user.getDevice(deviceType).deviceId;
		mDevice = SceneUtils.getDevice(mDeviceId);
		initManager();
		nox = (Nox) GlobalInfo.user.getDevice(deviceType);
		try {
			// Edits go to a clone, so the stored model stays unchanged until the device confirms a
			// save.
			noxClockSleep = nox.noxClockSleep.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		sHour = noxClockSleep.startHour;
		sMinute = noxClockSleep.startMinute;
		eHour = noxClockSleep.endHour;
		eMinute = noxClockSleep.endMinute;
		sapm = (byte) (TimeUtill.isAM(sHour, sMinute) ? 0 : 1);
		eapm = (byte) (TimeUtill.isAM(eHour, eMinute) ? 0 : 1);

		// 设置电子助眠的状态
		if (noxClockSleep.isClockSleep) {
			// 开
			clock_sleep_switch.setChecked(true);
			layout_time.setVisibility(View.VISIBLE);
			tv_clock_sleep_tips.setVisibility(View.GONE);
		} else {
			// 关
			clock_sleep_switch.setChecked(false);
			layout_time.setVisibility(View.GONE);
			tv_clock_sleep_tips.setVisibility(View.VISIBLE);
		}

		mHeaderView.setTitle(getString(R.string.clock_sleep));
		mHeaderView.setRightViewVisible(true);

		// init时分滚轴
		if (TimeUtill.HourIs24()) {
			hourItems = new String[24];
		} else { // 12小时制，12
			hourItems = new String[12];
		}
		// Runs 60 times and fills every minute label. Hour labels are written only while i is
		// below the hour array's length: 00–23 in 24-hour mode, 01–12 in 12-hour mode.
		for (int i = 0; i < minuteItems.length; i++) {
			if (hourItems.length == 24) {
				if (i < hourItems.length) {
					hourItems[i] = StringUtil.DF_2.format(i);
				}
			} else { // 12小时制，12
				if (i < hourItems.length) {
					hourItems[i] = StringUtil.DF_2.format(i + 1);
				}
			}
			minuteItems[i] = StringUtil.DF_2.format(i);
		}

		// The wheels are configured before setWheelViewText positions them. The two text setters
		// also write the current times back into the clone.
		initWheelView();// 初始化滚轴
		setStartTimeText();// 设置开始时间
		setEndTimeText();// 设置结束时间
		setWheelViewText(sHour, sMinute);// wheel view显示给定的时间
	}

	/* 初始化manager */
	private void initManager() {
		mNoxManager = (INoxManager) DeviceManager.getManager(this, mDevice);

		// 注册回调
		if (mNoxManager != null) {
			// Registered under TAG, the sender value that onDataCallback filters on.
			mNoxManager.registCallBack(mCallback, TAG);
		}
	}

	/* 修改了! */
	private boolean isModify() {
		if (noxClockSleep != null) {
			// Compares the working clone with the stored settings. With a null clone, nothing
			// counts as modified.
			return !noxClockSleep.isSame(noxClockSleep, nox.noxClockSleep);
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		// 开始时间
		if (v == startTimeView) {
			this.CURRENT_TIME = START_TIME;
			if (v.getTag() == null) {
				v.setTag("checked");
				endTimeView.setTag(null);
				v.setBackgroundResource(R.color.COLOR_SELECTOR);
				endTimeView.setBackgroundResource(R.color.COLOR_8);
				selectTime = START_TIME;
				// Moves the wheels to the time being edited, so wheel changes apply to that time.
				setWheelViewText(sHour, sMinute);
			}
		}

		// 结束时间
		else if (v == endTimeView) {
			this.CURRENT_TIME = END_TIME;
			if (v.getTag() == null) {
				v.setTag("checked");
				startTimeView.setTag(null);
				v.setBackgroundResource(R.color.COLOR_SELECTOR);
				startTimeView.setBackgroundResource(R.color.COLOR_8);
				selectTime = END_TIME;
				setWheelViewText(eHour, eMinute);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not reach super; leaving is handled by checkBeforeExit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkBeforeExit(true);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* 回到前一界面 */
	private void goBack() {
		finish();
	}

	/* 设置开始时间 */
	private void setStartTimeText() {
		if (TimeUtill.HourIs24()) {
			tvStartTime.setText(StringUtil.DF_2.format(sHour) + ":" + StringUtil.DF_2.format(sMinute));
		} else {
			// In 12-hour form the hour comes from TimeUtill.getHour12, and the suffix is the pm
			// string when sHour is 12 or more. For example, sHour 0 gets the am string and sHour
			// 15 gets the pm string.
			tvStartTime.setText(StringUtil.DF_2.format(TimeUtill.getHour12(sHour)) + ":" + StringUtil.DF_2.format(sMinute) + (sHour < 12 ? getString(R.string.am) : getString(R.string.pm)));
		}

		// Keeps the clone in sync. Every path that changes sHour or sMinute calls this, and
		// isModify depends on it.
		noxClockSleep.startHour = sHour;
		noxClockSleep.startMinute = sMinute;
	}

	/* 设置结束时间 */
	private void setEndTimeText() {
		if (TimeUtill.HourIs24()) {
			tvEndTime.setText(StringUtil.DF_2.format(eHour) + ":" + StringUtil.DF_2.format(eMinute));
		} else {
			tvEndTime.setText(StringUtil.DF_2.format(TimeUtill.getHour12(eHour)) + ":" + StringUtil.DF_2.format(eMinute) + (eHour < 12 ? getString(R.string.am) : getString(R.string.pm)));
		}

		noxClockSleep.endHour = eHour;
		noxClockSleep.endMinute = eMinute;
	}

	/* 设置wheel view(开始/结束时间的软滚轴) */
	private void setWheelViewText(int hour, int minute) {
		boolean isAM = TimeUtill.isAM(hour, minute);
		int apm = isAM ? 0 : 1;

		/* 根据不同形式的时间设置wheel view的显示 */
		if (TimeUtill.HourIs24()) {
			// 24小时制
			wvAPM.setVisibility(View.GONE);
			wvHour.setCurrentItem(hour);
		} else {
			// 12小时制
			wvAPM.setVisibility(View.VISIBLE);
			// HOUR_OF_DAY is set after AM_PM, so Calendar resolves from it and HOUR reads hour mod
			// 12. Hour 15 gives HOUR 3 and index 2; hour 0 gives HOUR 0, shown as 12, index 11.
			Calendar time = Calendar.getInstance();
			time.set(Calendar.AM_PM, apm);
			time.set(Calendar.HOUR_OF_DAY, hour);
			time.set(Calendar.MINUTE, minute);
			int hour12 = time.get(Calendar.HOUR) == 0 ? 12 : time.get(Calendar.HOUR);
			wvHour.setCurrentItem(hour12 - 1);
		}

		if (apm == 0) {
			wvAPM.setCurrentItem(0);// AM
		} else {
			wvAPM.setCurrentItem(1);// PM
		}
		// The minute adapter runs 0–59, so the minute is its own index.
		wvMinute.setCurrentItem(minute);// 将wheel view定位到minute
	}

	/* 保存及退出前的设置 */
	private void checkBeforeExit(boolean isShowDialog) {
		showLoading(R.string.waiting);

		LogUtil.e(TAG, "=========checkBeforeExit======= mNoxManager:" + mNoxManager);

		// Locks on the manager when there is one, otherwise on the activity.
		synchronized (mNoxManager != null ? mNoxManager : this) {
			if (SaveInfos) {
				SaveInfos = false;

				if (hControl && mControl && apControl) {
					// With no change there is nothing to save, so the screen closes at once.
					if (isModify()) {
						if (isShowDialog) {
							// Left button leaves without saving. Right button saves, and the
							// screen closes only after the device confirms.
							DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
								@Override
								public void leftButton(CommonDialog dialog) {
									super.leftButton(dialog);
									dialog.dismiss();
									goBack();
								}

								@Override
								public void rightButton(CommonDialog dialog) {
									super.rightButton(dialog);
									dialog.dismiss();
									saveClockSleep();
								}

								@Override
								public void onConfirm() {
								}
							});
						} else {
							saveClockSleep();
						}
					} else {
						hideLoading();
						goBack();
					}
				} else {
					hideLoading();
					Toast.makeText(ClockSleepActivity.this, getString(R.string.failed_save_try_again), Toast.LENGTH_SHORT).show();
				}
			} else {
				hideLoading();
				SaveInfos = true;
			}
		}
	}

	/* 保存电子助眠的设置 */
	private void saveClockSleep() {
		// With no network, the dialog offers to leave without saving or to retry, which calls this
		// method again. The loading view is not shown on this path.
		if (!NetUtils.isNetworkConnected(mContext)) {
			DialogUtil.showSaveAndNetDialog(this, getString(R.string.net_failed_try_layter), getString(R.string.try_next_time), getString(R.string.retry), new DialogUtil.AlertDialogListener() {
				@Override
				public void leftButton(CommonDialog dialog) {
					super.leftButton(dialog);
					goBack();
				}

				@Override
				public void rightButton(CommonDialog dialog) {
					super.rightButton(dialog);
					saveClockSleep();
				}

				@Override
				public void onConfirm() {
				}
			});
			return;
		}

		if (mNoxManager != null) {
			if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) { // 已连接
				((NoxManager) mNoxManager).clockSleepSet(mDeviceId, (short) 2, (byte) (noxClockSleep.isClockSleep ? 1 : 0), noxClockSleep.startHour, noxClockSleep.startMinute, noxClockSleep.endHour,
						noxClockSleep.endMinute);
			} else { // 未连接
				mNoxManager.connectDevice();
				// Set right after requesting the connection, so the next CONNECTED or DISCONNECT
				// state resumes or fails this save.
				mConnectSaveClockSleep = true;
			}
		}

		// Stays visible until a callback hides it on success or failure.
		showLoading(R.string.waiting);
	}

	// 初始化wheel view
	private void initWheelView() {
		int[] apm = SleepaceApplication.getAPM();
		is24 = TimeUtill.HourIs24();

		wvHour.setTextSize(20);
		wvHour.setCyclic(true);
		wvHour.setOnItemSelectedListener(onHourItemSelectedListener);

		wvMinute.setAdapter(new NumericWheelAdapter(0, 59));
		wvMinute.setTextSize(20);
		wvMinute.setCyclic(true);
		wvMinute.setOnItemSelectedListener(onMiniteItemSelectedListener);

		// The AM/PM wheel is not cyclic, so scrolling stops at its first and last item.
		wvAPM.setAdapter(new NumericWheelAdapter(apm, 0));
		wvAPM.setTextSize(20);
		wvAPM.setCyclic(false);
		wvAPM.setOnItemSelectedListener(onAmPmItemSelectedListener);

		if (is24) {
			wvHour.setRate(1.25f);
			wvMinute.setRate(0.5f);
			wvAPM.setVisibility(View.GONE);
		} else { // 12
			wvHour.setRate(1.5f);
			wvMinute.setRate(1f);
			wvAPM.setRate(0.5f);
			wvAPM.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks which time the three wheel listeners edit. It is changed only by onClick.
	 */
	private int CURRENT_TIME = START_TIME;

	private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(int position) {
			setHourTime(CURRENT_TIME, position);
		}
	};

	private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(int value) {
			setMinuteTime(CURRENT_TIME, value);
		}
	};

	private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(int value) {
			setAPMTime(CURRENT_TIME, value);
		}
	};

	/* 时间滚动轴回调到目标距离 */
	private void moveToTarget() {
		// set minute post
		if (wvMinute != null) {
			wvMinute.setCurrentItem(wvMinute.getCurrentItem());
			onMiniteItemSelectedListener.onItemSelected(wvMinute.getCurrentItem());
			wvMinute.clearAnimation();
		}

		// set hour post
		if (wvHour != null) {
			wvHour.clearAnimation();
			if (is24) {
				wvHour.setCurrentItem(wvHour.getCurrentItem());
			} else {
				wvHour.setCurrentItem(wvHour.getCurrentItem() - 1);
			}
			onHourItemSelectedListener.onItemSelected(wvHour.getCurrentItem());
		}

		// set AM and PM post
		if (wvAPM != null && !is24) {
			if (wvAPM.getCurrentItem() == 10000) {
				wvAPM.setCurrentItem(0);
			} else {
				wvAPM.setCurrentItem(1);
			}
			onAmPmItemSelectedListener.onItemSelected(wvAPM.getCurrentItem());
			wvAPM.clearAnimation();
		}
	}

	private int lastPosition;

	/* 设置开始/结束的时 */
	private void setHourTime(int STATUS_TIME, int position) {
		// setNewItem first derives the current half of the day from the stored hour. The 12-hour
		// branch then maps the wheel value: in PM, 3 becomes 15 and 12 stays 12; in AM, 12 becomes
		// 0 and 3 stays 3.
		setNewItem(STATUS_TIME);

		if (STATUS_TIME == START_TIME) {
			if (!is24) {
				if (newStartItem == 1) {
					if (position == 12) {
						sHour = (byte) position;
					} else {
						sHour = (byte) (position + 12);
					}
				}

				if (newStartItem == 0) {
					if (position == 12) {
						sHour = 0;
					} else {
						sHour = (byte) position;
					}
				}
				// The modulo keeps the result within 0–23.
				sHour = (byte) (sHour % 24);
				lastPosition = position;
			} else {
				sHour = (byte) position;
			}
			setStartTimeText();

		} else if (STATUS_TIME == END_TIME) {
			if (!is24) {
				// The end time converts through TimeUtill.getHour24 with the current half, instead
				// of the inline mapping used for the start time.
				eHour = TimeUtill.getHour24(position, eMinute, newEndItem);
				lastPosition = position;
			} else {
				eHour = (byte) position;
			}
			setEndTimeText();
		}
	}

	/* 设置开始/结束的分 */
	private void setMinuteTime(int STATUS_TIME, int position) {
		if (STATUS_TIME == START_TIME) {
			// The minute value is stored directly, and the text setter updates the clone.
			if (sMinute != position)
				sMinute = (byte) position;
			setStartTimeText();
		} else if (STATUS_TIME == END_TIME) {
			if (eMinute != position)
				eMinute = (byte) position;
			setEndTimeText();
		}
	}

	/* 设置开始/结束的AM、PM */
	private void setAPMTime(int STATUS_TIME, int position) {
		setNewItem(STATUS_TIME);
		boolean am = true;
		// Only the value 10000 counts as AM; any other value is taken as PM.
		if (position == 10000) {
			am = true;
		} else {
			am = false;
		}

		setTime(CURRENT_TIME, am);
	}

	private void setNewItem(int STATUS_TIME) {
		if (STATUS_TIME == START_TIME) {
			// An hour of 12 or more counts as PM (1), so 12 is PM and 0 is AM.
			if (sHour > 12 || sHour == 12) {
				newStartItem = 1;
			} else {
				newStartItem = 0;
			}
		} else if (STATUS_TIME == END_TIME) {
			if (eHour > 12 || eHour == 12) {
				newEndItem = 1;
			} else {
				newEndItem = 0;
			}
		}
	}

	/* 设置开始/结束的时间 */
	private void setTime(int STATUS_TIME, boolean am) {
		if (STATUS_TIME == START_TIME) {
			// Switching to PM adds 12 to morning hours, so 9 becomes 21 and 12 stays 12. Switching
			// to AM subtracts 12, so 15 becomes 3 and 12 becomes 0.
			if (!am) {
				if (sHour < 12) {
					sHour += 12;
				}
				newStartItem = 1;
			} else {
				if (sHour > 12) {
					sHour -= 12;
				} else if (sHour == 12) {
					sHour = 0;
				}
				newStartItem = 0;
			}
			setStartTimeText();
		} else if (STATUS_TIME == END_TIME) {
			// The same conversion as for the start time, applied to eHour and newEndItem.
			if (!am) {
				if (eHour < 12) {
					eHour += 12;
				}
				newEndItem = 1;
			} else {
				if (eHour > 12) {
					eHour -= 12;
				} else if (eHour == 12) {
					eHour = 0;
				}
				newEndItem = 0;
			}

			setEndTimeText();
		}
	}

}
