/*
 * Drives the sleep-scene screen. Before a scene starts, it shows a spinning disc with the current
 * track. While a scene runs, it shows heart and breath rates or an alarm countdown, the alarm and
 * monitor-device status, and the light and aroma toggles. Device work goes through a
 * CentralManager taken from SceneUtils, and the fragment reads global state from GlobalInfo and
 * SPUtils. onCreateView binds the views and listeners, then each onResume rebuilds the volume
 * receiver, the animations and the whole UI. Public methods such as initHeartBreathView,
 * notifyViewChange and sceneStopResult let other code push new device data or results. The alarm
 * countdown runs on a worker thread that posts to the handler, coordinated through the
 * isClockTaskRun flag.
 */
package com.renledex.xiangshui.scenes.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.receiver.SystemVolumeChangeReceiver;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devices.activitys.SleepTimeActivity;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.activitys.ClockListActivity;
import com.renledex.xiangshui.scenes.activitys.NoxSaSleepAidSettingActivity;
import com.renledex.xiangshui.scenes.activitys.RawDataActivity;
import com.renledex.xiangshui.scenes.activitys.SleepActivity;
import com.renledex.xiangshui.scenes.activitys.SleepAidSettingActivity;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.UpdateDefaultAlbumTask;
import com.renledex.xiangshui.scenes.view.DiscView;
import com.renledex.xiangshui.scenes.view.MyImageSpan;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.GuideDialogUtils;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.ThreadUtils;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements AnimatorUpdateListener so the fragment itself gets each frame of the disc rotation
 * animator started in startDiscAnim.
 */
public class SleepFragment extends BaseFragment implements  ValueAnimator.AnimatorUpdateListener {
	private TextView tvHeartRate;
	private TextView tvClockTips;
	private TextView tvBreathRate;
	private TextView tvSleepHour;
	private TextView tvSleepMinute;
	private TextView noClockLayout;
	private TextView tvMonitorDevice;
	private TextView tvMusicName;
	private TextView tvAlbumName;
	private ImageView ivPreMusic;
	private ImageView ivNextMusic;
	private ToggleButton tbPlay;
	private ImageView ivArom;
	private ImageView ivLight;
	private ImageView ivSleepAidSetting;
	private ImageView ivMusicLoading;
	/**
	 * Rebuilt on every onResume around the volume seek bar and unregistered in onPause.
	 */
	private SystemVolumeChangeReceiver mVolumeReceiver;
	private AudioManager mAudioManager;
	/**音乐进度回来的广播**/
	public static final String BROADCAST_MUSIC_PROGRESS_UPDATE = "broadcast_music_progress_update";

	private View heartBreathLayout;
	private View sleepTimeLayout;
	private View sleepingLayout;
	private Button btnStartStop;
	private SeekBar mSeekBarMusicVoiceSelect;

	private ImageView mIvMusicVoiceSetting;
	private LinearLayout mLinearLayoutPreNextLight;
	private LinearLayout mLinearLayoutSleepFragment;
	private Animation musicAlphaAnimation;
	private Animation loadingMusicAnim;
	/**
	 * Message codes for the handler: the countdown worker posts the first two, and the volume
	 * bar's auto-hide posts the third with a delay.
	 */
	private static final int MSG_UPDATE_LEFT_SLEEP_TIME = 4;
	private static final int MSG_SLEEP_TIME_OVER = 5;
	private static final int MSG_HIDE_VOICE_ICON = 6;
	/**
	 * Both device types come from SceneUtils in initUI and are compared against literal codes
	 * throughout. In doStartSleep, a helper type of -1 or 20000 falls back to the monitor type.
	 */
	private short monitorDeviceType;
	private short sleepHelperDeviceType;
	private Drawable monitorDeviceTipsIcon;
	/**
	 * Current sleep-aid album music from the central manager, re-read in initUI and
	 * notifyViewChange. Play, pause and volume calls all pass this object, and volume edits are
	 * written into it.
	 */
	private Music music;
	private Animation musicAlphaPreNextLightLinearLayout;
	private SleepActivity sleepActivity;
	private DiscView mMainDv;
	/**
	 * Always the same object as music.musicFromConfig (initUI enforces this), so curPosition
	 * indexes music.sleepMusicList.
	 */
	private Music.MusicFromConfigAlbum albumConfig;
	/**
	 * One-shot flag: when set, the next scene-running initUI skips resetting heart and breath to
	 * "--" and clears the flag.
	 */
	private boolean mUpdateUIFromWorkMode;
	/**
	 * Non-null only while the disc is spinning; stopDiscAnim nulls it so the next start builds a
	 * new animator.
	 */
	private ValueAnimator mRotaAnim;
	private int monitroDeviceIconPadding;
	private CentralManager centralManager;
	/**
	 * Counts minute ticks that refresh the alarm tips, capped at three, and reset to 0 when the
	 * countdown reaches zero.
	 */
	private int timeTickCount = 0;
	/**
	 * Boxed Integers stored as the monitor text view's tag; onClick compares them with equals, so
	 * matching is by value.
	 */
	private static final Object MONITOR_TAG_NONE = 0;
	private static final Object MONITOR_TAG_PHONE_NOT_WORKING = 1;
	private static final Object MONITOR_TAG_PHONE_WORKING = 2;
	private static final Object MONITOR_TAG_RESTON_NOT_CONNECTED = 3;
	private static final Object MONITOR_TAG_RESTON_NOT_WORKING = 4;
	private static final Object MONITOR_TAG_RESTON_WORKING = 5;
	private static final Object MONITOR_TAG_PILLOW_NOT_CONNECTED = 6;
	private static final Object MONITOR_TAG_PILLOW_NOT_WORKING = 7;
	private static final Object MONITOR_TAG_PILLOW_WORKING = 8;
	private static final Object MONITOR_TAG_SLEEPDOT_NOT_WORKING = 9;
	private static final Object MONITOR_TAG_SLEEPDOT_WORKING = 10;
	/**
	 * Set when a scene start must wait for the device to connect first; the stop flag below works
	 * the same way for stopping, and both are exposed through the getters and setters.
	 */
	private boolean mConnectedStartScene;
	private boolean mConnectedStopScene;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View mRoot = inflater.inflate(R.layout.fragment_sleep, null);

		findView(mRoot);

		// Besides the click listeners, this registers the receiver for the scene-stop broadcast,
		// which onDestroyView unregisters.
		initListener();

		return mRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is bound to the seek bar each time, so system volume changes move the bar
		// while the screen is visible.
		mVolumeReceiver = new SystemVolumeChangeReceiver(mActivity, mSeekBarMusicVoiceSelect);
		mVolumeReceiver.regist();
		// Must run before initUI, because initUI reaches initMusicStatusView, which can start
		// loadingMusicAnim and needs it loaded.
		initAnimation();
		initUI();
		// The same receiver handles the per-minute ACTION_TIME_TICK, which refreshes the alarm
		// tips.
		final IntentFilter mFilter = new IntentFilter(BROADCAST_MUSIC_PROGRESS_UPDATE);
		mFilter.addAction(Intent.ACTION_TIME_TICK);
		mActivity.registerReceiver(receiver,mFilter);
		// Two first-run guides: a RestOn guide while a scene runs, and a start guide when no scene
		// runs and the user has no Nox.
		if(GlobalInfo.getSceneStatus() && SceneUtils.hasRestOn()){
			showRestOnGuideDialog();
		}
		LogUtil.e(TAG, "GlobalInfo.getSceneStatus():"+GlobalInfo.getSceneStatus()+"---GlobalInfo.user.hasNox():"+GlobalInfo.user.hasNox());
		if(!GlobalInfo.getSceneStatus() && !GlobalInfo.user.hasNox()){
			showGuideDialog();
		}
	}

	private void showRestOnGuideDialog() {
		// The first-run flag defaults to true and is written false before the dialog shows, so the
		// guide appears once per install of the preference.
		boolean isFirst = mSp.getBoolean(SceneUtils.KEY_SP_IS_FIRSR_IN_RESTON_WAVE,true);
		if(isFirst){
			GuideDialogUtils dialog = new GuideDialogUtils(mActivity);
			mSp.edit().putBoolean(SceneUtils.KEY_SP_IS_FIRSR_IN_RESTON_WAVE,false).commit();
			// The negative y offset of a quarter of the screen height places this guide above
			// centre; the start guide uses a positive third.
			dialog.showDialog(this, 0, -(mActivity.getWindowManager().getDefaultDisplay().getHeight()/4), mActivity.getResources().getString(R.string.guide_app_3), R.drawable.device_pic_guideline, 1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag ends the worker loop at its next check; a message already queued is
		// dropped by the handler's own flag check.
		stopClock();
		if (GlobalInfo.getSceneStatus()){
			// Pairs with realDataView in initUI, so live data display stops while the screen is
			// paused.
			centralManager.realDataStopView();
		}
		if(mVolumeReceiver!=null){
			mVolumeReceiver.unRegist();
		}
		if (handler != null) {
			handler.removeCallbacks(clockTask);
		}
	}

	private void findView(View mRoot) {
		mMainDv = ((DiscView) mRoot.findViewById(R.id.music_player_main_dv));
		sleepingLayout = mRoot.findViewById(R.id.layout_sleeping);
		heartBreathLayout = mRoot.findViewById(R.id.layout_heart_breath);
		sleepTimeLayout = mRoot.findViewById(R.id.layout_sleep_time);
		noClockLayout = (TextView) mRoot.findViewById(R.id.tv_no_clock);
		tvHeartRate = (TextView) mRoot.findViewById(R.id.tv_heart_rate);
		tvBreathRate = (TextView) mRoot.findViewById(R.id.tv_breath_rate);
		tvSleepHour = (TextView) mRoot.findViewById(R.id.tv_sleep_hour);
		tvSleepMinute = (TextView) mRoot.findViewById(R.id.tv_sleep_minute);
		tvClockTips = (TextView) mRoot.findViewById(R.id.tv_clock_tips);
		tvMonitorDevice = (TextView) mRoot.findViewById(R.id.tv_monitor_device);
		tvMusicName = (TextView) mRoot.findViewById(R.id.tv_music_name);
		tvAlbumName = (TextView) mRoot.findViewById(R.id.tv_album_name);
		ivPreMusic = (ImageView) mRoot.findViewById(R.id.iv_pre);
		ivNextMusic = (ImageView) mRoot.findViewById(R.id.iv_next);
		ivArom = (ImageView) mRoot.findViewById(R.id.iv_arom);
		ivLight = (ImageView) mRoot.findViewById(R.id.iv_light);
		ivSleepAidSetting = (ImageView) mRoot.findViewById(R.id.iv_sleep_aid_setting);
		tbPlay = (ToggleButton) mRoot.findViewById(R.id.tb_play);
		ivMusicLoading = (ImageView) mRoot.findViewById(R.id.iv_music_loading_anim);
		btnStartStop = (Button) mRoot.findViewById(R.id.btn_start_stop);
		mIvMusicVoiceSetting = (ImageView) mRoot.findViewById(R.id.iv_music_voice_setting);
		mLinearLayoutPreNextLight = (LinearLayout) mRoot.findViewById(R.id.ll_pre_next_light);
		mSeekBarMusicVoiceSelect = (SeekBar) mRoot.findViewById(R.id.select_music_sb_volume);
		mLinearLayoutSleepFragment = (LinearLayout) mRoot.findViewById(R.id.ll_sleep_fragment);
		// Any interface language other than zh-cn, zh-tw or zh gets fixed, smaller text sizes
		// converted from pixel values.
		if (!"zh-cn".equals(LanguageUtil.getLanguageFromAssign(mActivity))&&!"zh-tw".equals(LanguageUtil.getLanguageFromAssign(mActivity))&&!"zh".equals(LanguageUtil.getLanguageFromAssign(mActivity))) {
			noClockLayout.setTextSize(DensityUtil.px2sp(getActivity(), 70f));
			tvHeartRate.setTextSize(DensityUtil.px2sp(getActivity(), 120f));
			tvBreathRate.setTextSize(DensityUtil.px2sp(getActivity(), 120f));
		}
	}

	private void initListener() {
		heartBreathLayout.setOnClickListener(this);
		noClockLayout.setOnClickListener(this);
		tvClockTips.setOnClickListener(this);
		tvMonitorDevice.setOnClickListener(this);
		tvMusicName.setOnClickListener(this);
		ivPreMusic.setOnClickListener(this);
		ivNextMusic.setOnClickListener(this);
		tbPlay.setOnCheckedChangeListener(onCheckedChangeListener);
		ivArom.setOnClickListener(this);
		ivLight.setOnClickListener(this);
		ivSleepAidSetting.setOnClickListener(this);
		btnStartStop.setOnClickListener(this);
		mSeekBarMusicVoiceSelect.setOnSeekBarChangeListener(seekBarChangeListener);
		mIvMusicVoiceSetting.setOnClickListener(this);
		mLinearLayoutSleepFragment.setOnClickListener(this);
		final IntentFilter intentFilter = new IntentFilter("action_brocast_sevice_scene_stop");
		mActivity.registerReceiver(receiver, intentFilter);
	}

	/**
	 * Lays out one of two modes from GlobalInfo.getSceneStatus(): scene running (live panel,
	 * finish button, light and aroma icons) or idle (disc, start button). Returns early when the
	 * fragment is detached, because it reads resources and the host activity.
	 */
	public void initUI() {
		if (!isAdded()) {
			return;
		}
		sleepActivity = (SleepActivity) getActivity();
		centralManager = SceneUtils.getCenteralManager(mActivity, 100);
		music = centralManager.getCurSleepAidAlbumMusic();
		// Keeps music and albumConfig pointing at one album config; any other config type is
		// replaced with a fresh album config, so curPosition lookups stay consistent.
		if(music.musicFromConfig instanceof Music.MusicFromConfigAlbum){
			albumConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig ;
		} else {
			albumConfig = new Music.MusicFromConfigAlbum();
			music.musicFromConfig = albumConfig;
		}
		monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
		sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
		LogUtil.log(TAG+" initUI monitorDeviceType:"+monitorDeviceType+",sleepHelperDeviceType:"+sleepHelperDeviceType+",connS:"+centralManager.getConnectionState());
		monitorDeviceTipsIcon = ContextCompat.getDrawable(mActivity, R.drawable.index_icon_problem);
		monitroDeviceIconPadding = getResources().getDimensionPixelSize(R.dimen.monitor_device_icon_margin);
		tvAlbumName.setText("-" + music.albumName + "-");
		setMusicVoiceInfo();
		if(GlobalInfo.getSceneStatus()){
			mMainDv.setVisibility(View.GONE);
			sleepingLayout.setVisibility(View.VISIBLE);
			ivSleepAidSetting.setVisibility(View.VISIBLE);
			btnStartStop.setText(R.string.finish);
			if (SceneUtils.hasHeartBreathDevice()){//有心肺设备
				centralManager.realDataView();
				sleepTimeLayout.setVisibility(View.GONE);
				// A refresh triggered by a work-mode update keeps the rates already on screen;
				// otherwise they reset to "--".
				if(!mUpdateUIFromWorkMode) {
					initHeartBreathView(null);
				}else {
					mUpdateUIFromWorkMode = false;
				}
				initClockTipsView();
				initMonitorDeviceView();
			}else {
				heartBreathLayout.setVisibility(View.GONE);
				initClockTipsView();
				initMonitorDeviceView();
			}
			// The light icon shows for any Nox, and the aroma icon only for NoxSaw or NoxSab;
			// INVISIBLE rather than GONE keeps the row layout fixed.
			if (SceneUtils.hasNox()) {
				ivLight.setVisibility(View.VISIBLE);
				if (SceneUtils.hasNoxSaw() || SceneUtils.hasNoxSab()) {
					ivArom.setVisibility(View.VISIBLE);
				} else {
					ivArom.setVisibility(View.INVISIBLE);
				}
			} else {
				ivLight.setVisibility(View.INVISIBLE);
				ivArom.setVisibility(View.INVISIBLE);
			}
		}else{
			mMainDv.setVisibility(View.VISIBLE);
			sleepingLayout.setVisibility(View.GONE);
			ivSleepAidSetting.setVisibility(View.INVISIBLE);
			btnStartStop.setText(R.string.start_sleep);
			ivArom.setVisibility(View.INVISIBLE);
			ivLight.setVisibility(View.INVISIBLE);
		}
		// Runs in both modes to sync the music name, the play toggle and the light and aroma icons
		// with the device.
		notifyViewChange();
	}
	/**
	 * 设置音乐及音量信息
	 */
	private void setMusicVoiceInfo() {
		// The volume button is hidden for NoxSaw; the seek bar still gets its range and value
		// below.
		if (SceneUtils.hasNoxSaw()) {
			mIvMusicVoiceSetting.setVisibility(View.INVISIBLE);
		} else {
			mIvMusicVoiceSetting.setVisibility(View.VISIBLE);
		}
		if (mSeekBarMusicVoiceSelect != null) {
			// The bar runs 0..16, and its start value comes from getVoloume, which is also copied
			// into music.
			mSeekBarMusicVoiceSelect.setMax(16);
			music.voloume = getVoloume();
			LogUtil.log(TAG+" initUI voloume:"+music.voloume);
			mSeekBarMusicVoiceSelect.setProgress(music.voloume);
		}
	}

	private void showGuideDialog() {
		boolean isFirst = mSp.getBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_START_SLEEP,true);
		if(isFirst){
			GuideDialogUtils dialog = new GuideDialogUtils(mActivity);
			int resId = R.string.guide_app_2;
			// Uses guide_app_1 only when the user has a sleep-helper device and SceneUtils reports
			// a type other than -1; otherwise guide_app_2.
			if(GlobalInfo.user.hasSleepHelperDevice()){
				short deviceType = SceneUtils.getSleepHelpDeviceType(100);
				if(deviceType != -1){
					resId = R.string.guide_app_1;
				}
			}
			mSp.edit().putBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_START_SLEEP,false).commit();
			dialog.showDialog(this, 0, mActivity.getWindowManager().getDefaultDisplay().getHeight()/3, mActivity.getResources().getString(resId), R.drawable.device_pic_guideline, 1);
		}
	}

	/**更新闹钟显示提示View**/
	private void initClockTipsView() {
		// Only the first alarm from SceneUtils is shown. The tag written here ("restartclock",
		// "nor" or "setting") decides what a tap does in onClick, where only "setting" and "nor"
		// open the alarm list.
		if(!isAdded()){
			return;
		}
		ArrayList<SceneAlarmClock> clocks = SceneUtils.getShowAlarm(100, sleepHelperDeviceType);
		if(SceneUtils.hasHeartBreathDevice()){
			if (clocks.size() > 0) {
				SceneAlarmClock clock = clocks.get(0);
				// An alarm with deviceType -1 while GlobalInfo.mStart is false shows the restart
				// prompt instead of a time.
				if(clock.deviceType == -1 && !GlobalInfo.mStart){
					tvClockTips.setText(R.string.alarm_restart);
					tvClockTips.setTag("restartclock");
				}else{
					// Monitor type 20000 shows only the alarm end time; every other type shows the
					// alarm range.
					if (monitorDeviceType != 20000) {
						tvClockTips.setText(SleepUtil.getAlarmRange(clock));
						tvClockTips.setTag("nor");
					} else {
						tvClockTips.setText(SleepUtil.getAlarmEndTime(clock));
						tvClockTips.setTag("nor");
					}
				}
			}else {
				tvClockTips.setText(R.string.alarm_click_set);
				tvClockTips.setTag("setting");
			}
		}else {
			// Without a heart-breath device, the big panel shows either the countdown
			// (sleepTimeLayout) or a no-alarm message (noClockLayout).
			if(clocks.size()>0){
				SceneAlarmClock clock = clocks.get(0);
				if(clock.deviceType == -1 && !GlobalInfo.mStart){
					sleepTimeLayout.setVisibility(View.GONE);
					noClockLayout.setVisibility(View.VISIBLE);
					noClockLayout.setText(R.string.nox_no_alarm);
					tvClockTips.setText(R.string.alarm_restart);
					tvClockTips.setTag("restartclock");
				}else{
					sleepTimeLayout.setVisibility(View.VISIBLE);
					noClockLayout.setVisibility(View.GONE);
					// The flag is set before submitting, so repeated calls from time ticks never
					// start a second worker while one runs.
					if (!isClockTaskRun) {
						isClockTaskRun = true;
						ThreadUtils.executeNormalTask(clockTask);
					}
					if (monitorDeviceType != 20000) {
						tvClockTips.setText(SleepUtil.getAlarmRange(clock));
						tvClockTips.setTag("nor");
					} else {
						tvClockTips.setText(SleepUtil.getAlarmEndTime(clock));
						tvClockTips.setTag("nor");
					}
				}
			}else {
				sleepTimeLayout.setVisibility(View.GONE);
				noClockLayout.setVisibility(View.VISIBLE);
				noClockLayout.setText(R.string.nox_no_alarm);
				tvClockTips.setText(R.string.alarm_click_set);
				tvClockTips.setTag("setting");
			}
		}
	}

	/**更新监测设备View**/
	public void initMonitorDeviceView() {
		if(!isAdded()){
			return;
		}
		// Each "not working" or "not connected" message gets three trailing spaces, and the
		// problem icon span covers the last character. For example, "abc   " has length 6, so the
		// span covers index 5..6 and the icon replaces the final space.
		MyImageSpan span = new MyImageSpan(mActivity, R.drawable.index_icon_problem);
		LogUtil.log(TAG + " initMonitorDeviceView monitorDeviceType:"+monitorDeviceType+",connS:"+centralManager.getConnectionState());
		// Branches are tried in order (no monitor, phone, RestOn, pillow, sleep dot), and the
		// first match sets both the text and the tag that onClick reads.
		if (SceneUtils.isMonitorDeviceNull()) {
			tvMonitorDevice.setText(R.string.monitor_no_start);
			tvMonitorDevice.setTag(MONITOR_TAG_NONE);
		} else if (SceneUtils.isMonitorDevicePhone()) {
			if (AppManager.getInstance(sleepActivity).getCollectStatus()) {
				String str = mActivity.getString(R.string.is_monitoring,getString(R.string.phone_name));
				tvMonitorDevice.setTag(MONITOR_TAG_PHONE_WORKING);
				tvMonitorDevice.setText(str);
			} else {
				String str = mActivity.getString(R.string.phone_not_monitoring) + "   ";
				int len = str.length();
				SpannableString str2 = new SpannableString(str);
				str2.setSpan(span, len - 1, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				tvMonitorDevice.setText(str2.subSequence(0, len));
				tvMonitorDevice.setTag(MONITOR_TAG_PHONE_NOT_WORKING);
			}
		} else if (SceneUtils.hasRestOn()) {
			String deviceName = SleepUtil.getDeviceTypeName(monitorDeviceType);
			if (SceneUtils.hasNox1()) {//有睡眠仪设备
				NoxManager mNoxManager = (NoxManager) centralManager.getSleepAidManager();
				// With a Nox1, RestOn online state comes from the Nox manager's BLE status;
				// without one, from the central manager's connection state.
				if (mNoxManager.isBleOnline()) {
					if (GlobalInfo.isMonitorDeviceWorking) {
						String str = mActivity.getString(R.string.is_monitoring,deviceName);
						tvMonitorDevice.setText(str);
						tvMonitorDevice.setTag(MONITOR_TAG_RESTON_WORKING);
					} else {
						String str = mActivity.getString(R.string.not_monitoring,deviceName) + "   ";
						int len = str.length();
						SpannableString str2 = new SpannableString(str);
						str2.setSpan(span, len - 1, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						tvMonitorDevice.setText(str2.subSequence(0, len));
						tvMonitorDevice.setTag(MONITOR_TAG_RESTON_NOT_WORKING);
					}
				} else {//未连接设备
					String str = mActivity.getString(R.string.not_connect,deviceName) + "   ";
					int len = str.length();
					SpannableString str2 = new SpannableString(str);
					str2.setSpan(span, len - 1, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					tvMonitorDevice.setText(str2.subSequence(0, len));
					tvMonitorDevice.setTag(MONITOR_TAG_RESTON_NOT_CONNECTED);
					// A disconnected monitor also resets the rates to "--" by passing null.
					initHeartBreathView(null);
				}
			} else {//没有睡眠仪设备
				if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
					if (GlobalInfo.isMonitorDeviceWorking) {
						String str = mActivity.getString(R.string.is_monitoring,deviceName);
						tvMonitorDevice.setText(str);
						tvMonitorDevice.setTag(MONITOR_TAG_RESTON_WORKING);
					} else {
						String str = mActivity.getString(R.string.not_monitoring,deviceName) + "   ";
						int len = str.length();
						SpannableString str2 = new SpannableString(str);
						str2.setSpan(span, len - 1, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						tvMonitorDevice.setText(str2.subSequence(0, len));
						tvMonitorDevice.setTag(MONITOR_TAG_RESTON_NOT_WORKING);
					}
				} else {//未连接设备
					String str = mActivity.getString(R.string.not_connect,deviceName) + "   ";
					int len = str.length();
					SpannableString str2 = new SpannableString(str);
					str2.setSpan(span, len - 1, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					tvMonitorDevice.setText(str2.subSequence(0, len));
					tvMonitorDevice.setTag(MONITOR_TAG_RESTON_NOT_CONNECTED);
					initHeartBreathView(null);
				}
			}
		}else if (SceneUtils.hasPillow()) {
				// When a Nox1 is present, this branch leaves the text and tag as they were.
				if(!SceneUtils.hasNox1()){
					if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
						if (GlobalInfo.isMonitorDeviceWorking) {
							String str = mActivity.getString(R.string.is_monitoring, getString(R.string.pillow_name2));
							tvMonitorDevice.setText(str);
							tvMonitorDevice.setTag(MONITOR_TAG_PILLOW_WORKING);
						} else {
							String str = mActivity.getString(R.string.not_monitoring, getString(R.string.pillow_name2)) + "   ";
							int len = str.length();
							SpannableString str2 = new SpannableString(str);
							str2.setSpan(span, len - 1, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							tvMonitorDevice.setText(str2.subSequence(0, len));
							tvMonitorDevice.setTag(MONITOR_TAG_PILLOW_NOT_WORKING);
						}
					} else {
						String str = mActivity.getString(R.string.not_connect, getString(R.string.pillow_name2)) + "   ";
						int len = str.length();
						SpannableString str2 = new SpannableString(str);
						str2.setSpan(span, len - 1, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						tvMonitorDevice.setText(str2.subSequence(0, len));
						tvMonitorDevice.setTag(MONITOR_TAG_PILLOW_NOT_CONNECTED);
						initHeartBreathView(null);
					}
				}
		} else if (SceneUtils.hasSleepDot()) {
			// A sleep dot counts as monitoring only when SceneUtils says its device is in
			// monitoring range; tapping the not-working state opens SleepTimeActivity.
			if (SceneUtils.isInMoniteRange(GlobalInfo.user.getDevice(monitorDeviceType))) {
				String str = mActivity.getString(R.string.is_monitoring, SleepUtil.getDeviceTypeName(monitorDeviceType));
				tvMonitorDevice.setText(str);
				tvMonitorDevice.setTag(MONITOR_TAG_SLEEPDOT_WORKING);
			} else {
				String str = mActivity.getString(R.string.not_monitoring, SleepUtil.getDeviceTypeName(monitorDeviceType)) + "   ";
				int len = str.length();
				SpannableString str2 = new SpannableString(str);
				str2.setSpan(span, len - 1, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				tvMonitorDevice.setText(str2.subSequence(0, len));
				tvMonitorDevice.setTag(MONITOR_TAG_SLEEPDOT_NOT_WORKING);
			}
		}
	}

	/**
	 * Dispatches on view identity. Device actions are gated by SceneUtils.checkNoxStatus, and
	 * several views act only for specific tags set by the init*View methods.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == heartBreathLayout) {
			startActivity4I(new Intent(mActivity, RawDataActivity.class));
		} else if (v == noClockLayout) {
			// The text is compared with the leave strings that initHeartBreathView sets, so raw
			// data opens only while a leave state is shown.
			String str = noClockLayout.getText().toString();
			if (str.equals(getString(R.string.Getting_Up)) || str.equals(getString(R.string.pillow_leave))) {
				startActivity4I(new Intent(mActivity, RawDataActivity.class));
			}
		} else if (v == tvClockTips) {
			Object tag = v.getTag();
			if ("setting".equals(tag) || "nor".equals(tag)) {
				// Request 1034 refreshes the alarm tips on return whatever the result; request
				// 1032 refreshes the monitor only on RESULT_OK.
				startActivity4Result(ClockListActivity.class, 1034);
			}
		} else if (v == tvMonitorDevice) {
			Object tag = v.getTag();
			if (MONITOR_TAG_SLEEPDOT_NOT_WORKING.equals(tag)) {
				Intent intent = new Intent(mActivity, SleepTimeActivity.class);
				intent.putExtra("device",GlobalInfo.user.getDevice(SceneUtils.getMonitorDeviceType(100)));
				startActivity4Result(intent, 1032);
			} else if (MONITOR_TAG_PHONE_NOT_WORKING.equals(tag) || MONITOR_TAG_RESTON_NOT_WORKING.equals(tag) || MONITOR_TAG_PILLOW_NOT_WORKING.equals(tag)) {
				String msg = getString(R.string.monitor_restart);
				DialogUtil.showWarningTips(sleepActivity, msg, getString(R.string.confirm));
			}else if (MONITOR_TAG_RESTON_NOT_CONNECTED.equals(tag)) {
				String url = "reston_connect_fail";
				// Monitor type 22 uses its own help page key; every other RestOn type uses the
				// common one.
				if (monitorDeviceType == 22){
					url = "restonz4_connect_fail";
				}
				Intent intent = new Intent(mActivity, WebViewActivity.class);
				intent.putExtra("extra_url",SleepUtil.getDescUrl(url));
				intent.putExtra("extra_need_host", false);
				intent.putExtra("extra_describe_url",true);
				startActivity(intent);
			}else if (MONITOR_TAG_PILLOW_NOT_CONNECTED.equals(tag)) {
				String url = "pillow_connect_fail";
				Intent intent = new Intent(mActivity, WebViewActivity.class);
				intent.putExtra("extra_url",SleepUtil.getDescUrl(url));
				intent.putExtra("extra_need_host", false);
				intent.putExtra("extra_describe_url",true);
				startActivity(intent);
			}else if (MONITOR_TAG_NONE.equals(tag)) {
				String msg = getString(R.string.no_monitor_remind);
				DialogUtil.showWarningTips(sleepActivity, msg, getString(R.string.confirm));
			}
		}else if (v == tvMusicName) {
			// The tag is non-null only after initMusicNameView(false), so the help page opens only
			// while the sleep-aid device shows as not connected.
			if(v.getTag() != null){
				String url = DialogUtil.getConnectFialUrl(sleepHelperDeviceType);
				Intent intent = new Intent(sleepActivity, WebViewActivity.class);
				intent.putExtra("extra_describe_url",true);
				intent.putExtra("extra_url",url);
				intent.putExtra("extra_need_host",false);
				intent.putExtra("extra_show",false);
				sleepActivity.startActivity(intent);
			}
		}else if (v == ivPreMusic) {
			// The last argument is false for track skips and true for aroma and light.
			if(!SceneUtils.checkNoxStatus(mActivity, music, false)){
				return;
			}
			playPreMusic();
		}else if (v == ivNextMusic) {
			if(!SceneUtils.checkNoxStatus(mActivity, music, false)){
				return;
			}
			playNextMusic();
		}else if (v == ivArom) {
			if(!SceneUtils.checkNoxStatus(mActivity, music, true)){
				return;
			}
			openOrCloseAroma();
			LogUtil.log(TAG + " onClick arom sleepHelperDeviceType:"+sleepHelperDeviceType);
		}else if (v == ivLight) {
			if(!SceneUtils.checkNoxStatus(mActivity, music, true)){
				return;
			}
			LogUtil.log(TAG + " onClick light sleepHelperDeviceType:"+sleepHelperDeviceType+",mIsLightOpen:"+GlobalInfo.mIsLightOpen);
			openOrCloseLight();
		}else if (v == btnStartStop) {
			if(GlobalInfo.getSceneStatus()){
				doStopSleep();
			} else {
				// A manual start clears the auto-start flag, which lets doStartSleep show the
				// first-time phone placement tip.
				GlobalInfo.setSceneAutoStart(false);
				doStartSleep();
			}
		}else if (v == ivSleepAidSetting) {
			// Helper types 24 and 23 open the NoxSa settings screen; all others open the general
			// one.
			if (sleepHelperDeviceType == 24 || sleepHelperDeviceType == 23) {
				Intent intent = new Intent(sleepActivity, NoxSaSleepAidSettingActivity.class);
				intent.putExtra("extra_light_type", 1);
				startActivity(intent);
			} else {
				Intent intent = new Intent(sleepActivity, SleepAidSettingActivity.class);
				intent.putExtra("extra_light_type", 1);
				startActivity(intent);
			}
		} else if (v == mIvMusicVoiceSetting) {
			// Showing the volume bar hides the prev/next row and schedules auto-hide after 3 s.
			// Tapping again cancels that and fades the bar out, and the fade's end listener
			// restores the row.
			if (mSeekBarMusicVoiceSelect.getVisibility() == View.INVISIBLE) {
				mSeekBarMusicVoiceSelect.setVisibility(View.VISIBLE);
				mLinearLayoutPreNextLight.setVisibility(View.INVISIBLE);
				sendHandlerHideMusicVoiceSelect(true);
			} else {
				sendHandlerHideMusicVoiceSelect(false);
				mIvMusicVoiceSetting.setClickable(false);
				mSeekBarMusicVoiceSelect.startAnimation(musicAlphaAnimation);
			}
		} else if (v == mLinearLayoutSleepFragment) {
			// The background stays unclickable until the row's fade-in ends and initAnimation's
			// listener turns it back on.
			mLinearLayoutSleepFragment.setClickable(false);
			if (mSeekBarMusicVoiceSelect.getVisibility() == View.VISIBLE) {
				mSeekBarMusicVoiceSelect.startAnimation(musicAlphaAnimation);
			}
		}
	}
	/**
	 * 发送隐藏音量调节栏的handler
	 * @param isSend
	 */
	private void sendHandlerHideMusicVoiceSelect(boolean isSend) {
		// A new drag or second tap removes the pending hide, so the bar never fades while in use.
		if (isSend) {
			handler.sendEmptyMessageDelayed(MSG_HIDE_VOICE_ICON, 3000);
		} else {
			handler.removeMessages(MSG_HIDE_VOICE_ICON);
		}
	}
	/**
	 * 获取当前音量
	 */
	private byte getVoloume(){
		// When the phone app is the sleep-aid manager, the volume comes from the system music
		// stream; otherwise from the stored preference, which defaults to 6.
		if (centralManager.getSleepAidManager() instanceof AppManager) {
			return getSystemVoloume();
		}else {
			return SPUtils.get("sp_key_sleephelper_volume",6).byteValue();
		}
	}

	/**
	 * Scales the music stream volume to the seek bar's scale and stores the result. For example,
	 * max 15 and current 7 gives 7*16/15 = 7 by integer division, plus 1 = 8.
	 */
	private byte getSystemVoloume() {
		mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		int stream = AudioManager.STREAM_MUSIC;
		int max = mAudioManager.getStreamMaxVolume(stream);
		int current = mAudioManager.getStreamVolume(stream);
		current = (current * 16)/max +1;
		LogUtil.logE(TAG+"  当前系统音量："+current);
		// Saving here keeps later reads of the preference, such as play start, in step with the
		// system volume.
		SPUtils.save("sp_key_sleephelper_volume", current);
		return (byte) current;
	}

	private boolean isClockTaskRun = false;
	/**
	 * Runs on a ThreadUtils worker and recomputes the minutes to the alarm once a second until
	 * stopClock clears the flag. It never touches views directly and only posts to the handler.
	 */
	private Runnable clockTask = new Runnable() {
		@Override
		public void run() {
			isClockTaskRun = true;
			while (isClockTaskRun) {
				int leaveTime = getClockLeaveTime();
				LogUtil.eThrowable(TAG, "clockTast============= leaveTime:"+leaveTime);
				// For helper type 2, a running scene whose Nox work mode reports sleepAidStatus 0,
				// sleepAidLeave 0 and alarmStatus 2 is treated as countdown finished.
				if(GlobalInfo.getSceneStatus() && sleepHelperDeviceType == 2
						&& GlobalInfo.noxWorkMode != null && GlobalInfo.noxWorkMode.sleepAidStatus == 0
						&& GlobalInfo.noxWorkMode.sleepAidLeave == 0 && GlobalInfo.noxWorkMode.alarmStatus == 2
						) {
					leaveTime = 0;
				}
				// A result of -1 (no alarm) is also clamped, so it ends the countdown through
				// MSG_SLEEP_TIME_OVER.
				if (leaveTime < 0) {
					leaveTime = 0;
				}
				if (leaveTime == 0) {
					handler.sendEmptyMessage(MSG_SLEEP_TIME_OVER);
				} else {
					// Example: 125 minutes gives hour 2 and min 5. The handler splits the
					// formatted text on ':' and reads two parts, so formatMinute's output must
					// contain a colon.
					int hour = leaveTime / 60;
					int min = leaveTime % 60;
					String str = TimeUtill.formatMinute(hour, min);
					Message msg = handler.obtainMessage(MSG_UPDATE_LEFT_SLEEP_TIME, str);
					handler.sendMessage(msg);
				}
				SystemClock.sleep(1000);
			}
		}
	};

	//停止睡眠助手
	public void doStopSleep() {
		// Runs a series of checks, any of which can return before stopping, and then calls
		// stopSleepScene directly or after a confirmation dialog.
		if (!isAdded()) {
			return;
		}
		// Without a Nox, a Bluetooth monitor needs Bluetooth on. The enable request is fired and
		// this stop attempt ends; onActivityResult does not act on 2457.
		if (!SceneUtils.hasNox() && (SceneUtils.hasHeartBreathDevice() || SceneUtils.hasSleepDot()) && !BluetoothUtil.isBluetoothEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 2457);
			return;
		}
		if (SceneUtils.hasNox1() && SceneUtils.getMonitorDeviceType(100) != -1 && !SceneUtils.checkNoxStatus(mActivity, null, false)){
			return;
		}
		// A Nox1 that is offline with no monitor device asks for confirmation, and the scene stops
		// only from the dialog's confirm button.
		if(SceneUtils.hasNox1() && !GlobalInfo.isDeviceOnLine() && monitorDeviceType ==-1) {
			DialogUtil.showWarningTips(sleepActivity, getString(R.string.nox_no_ambient), getString(R.string.confirm),getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stopSleepScene();
				}
			},null);
		}else{
			stopSleepScene();
		}
	}

	//开始睡眠助手
	public void doStartSleep(){
		// Runs a series of checks, each of which may return early: first-time tip, Bluetooth,
		// network, device online, firmware update, and conflicting app music. Then it builds the
		// scene config and starts now or after connecting.
		if (!isAdded()) {
			return;
		}
		// The phone-placement tip shows once for a phone-monitored manual start and consumes this
		// tap; the user must press start again.
		if (!GlobalInfo.isSceneAutoStart() && mSp.getBoolean("is_first_time", true) && monitorDeviceType ==-1) {
			mSp.edit().putBoolean("is_first_time", false).commit();
			//放置手机方法
			DialogUtil.showSucceDialog(mActivity, R.drawable.scene_pic_phone_placephone, getString(R.string.phone_put_way), getString(R.string.phone_put_way_tips));
			return;
		}
		// Bluetooth is required for helper types 11 and 24, and for any heart-breath monitor
		// unless the helper type is 2.
		if ((sleepHelperDeviceType == 11 || sleepHelperDeviceType == 24
				|| (sleepHelperDeviceType != 2 && SceneUtils.hasHeartBreathDevice())) && !BluetoothUtil.isBluetoothEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 2457);
			return;
		}
		// Helper type 2 with a heart-breath or sleep-dot monitor needs network access to start.
		if(!NetUtils.isNetworkConnected(mActivity) && sleepHelperDeviceType ==2 && (SceneUtils.hasHeartBreathDevice() || SceneUtils.hasSleepDot())){
			DialogUtil.showTips(mActivity, R.string.net_failed_try_layter);
			return;
		}
		if(SceneUtils.hasNox1() && !GlobalInfo.isDeviceOnLine() && (SceneUtils.hasHeartBreathDevice() || SceneUtils.hasSleepDot())) {
			DialogUtil.showConnectFailDialg(sleepHelperDeviceType,mActivity);
			return;
		}
		//检查固件版本更新
		short checkDeviceType = sleepHelperDeviceType;
		// Helper types -1 and 20000 check firmware against the monitor device type instead.
		if(checkDeviceType == -1 || checkDeviceType == 20000){
			checkDeviceType = monitorDeviceType;
		}
		// A pending firmware update, as reported by CheckUpdateUtil, cancels the start.
		if(CheckUpdateUtil.checkUpdate(mActivity, checkDeviceType)){
			return;
		}
		// For helper type 2, music already playing in the app triggers a choice dialog; "yes"
		// switches to the default album and re-enters doStartSleep, which repeats every check from
		// the top.
		if(sleepHelperDeviceType == 2){
			boolean isMusicPlay = AppManager.getInstance(mActivity).musicIsPlaying(null);
			if(isMusicPlay){
				final DialogBean dialogBean = new DialogBean();
				dialogBean.setBtnLeftName(getString(R.string.no));
				dialogBean.setBtnRightName(getString(R.string.yes));
				dialogBean.setTitle(getString(R.string.title_sleepaid_nox_music));
				String sb = getString(R.string.Nox1_no_xmla_detail1);
				sb = SleepUtil.appNamePlaceHolder(mActivity, sb);
				dialogBean.setContent(sb);
				UnifiedButtonListender callBack = new UnifiedButtonListender() {
					@Override
					public void rightButton(CommonDialog dialog) {
						boolean playing = AppManager.getInstance(mActivity).musicIsPlaying(null);
						byte flag = 0;
						// The flag records whether app music was still playing when the user
						// confirmed, before clearPlayingMusic stops it.
						if(playing){
							flag = 1;
						}
						AppManager.getInstance(mActivity).clearPlayingMusic();
						//切换至默认歌曲
						SceneItem item = SceneUtils.getDefaultSceneItem();
						// Resets the shared music object field by field to the default scene
						// album, with an empty track list and playback on the device.
						music.musicOpenFlag = flag;
						music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume",6).intValue();
						music.albumName = item.albumName;
						music.musicFrom = Music.MusicFrom.SLEEPACE_ALBUM;
						music.albumImgUrl = item.playerPageBgUrl;
						music.trackImgUrl = item.indexPageImgUrl;
						music.musicFromConfig = music.getMusicFromConfig((int)item.albumId);
						music.description = item.description;
						music.sleepMusicList.clear();
						music.playWay = Music.PlayWay.DEVICE;
						music.isLoading = false;
						initMusicNameView(true);
						sleepActivity.setNeedResetMusicList(true);
						doStartSleep();
					}

					@Override
					public void leftButton(CommonDialog dialog) {
					}
				};
				DialogUtil.showUnifiedDialog(mActivity, dialogBean, callBack, true);
				return;
			}
		}
		// For a Nox manager, the stored light choice (default 1) is copied into the config's light
		// before starting, so the last toggle in openOrCloseLight carries over.
		GlobalInfo.isCloseMusicFromGesture = false;
		SleepSceneConfig config = SceneUtils.getSleepSceneConfig();
		LogUtil.e(TAG,"=====SleepFragment config===:"+config);
		if(centralManager.getSleepAidManager() instanceof INoxManager){
			int lightFlag = SPUtils.getWithUserId("key_light_flag",1);
			LogUtil.log(TAG+" doStartSleep lightFlag:"+lightFlag);
			if(config.light != null){
				config.light.lightFlag = (byte) lightFlag;
			}
		}
		// Defaults the start-response flag to false; only the wait-for-connection branch below
		// sets it true.
		SleepActivity.setStartSleepResponse(false);
		config.music = music;
		// A Sleepace album that differs from the last started one becomes the new default. It is
		// saved under a key per helper type, such as "default_album_id_2" for type 2, and also
		// sent through UpdateDefaultAlbumTask.
		if(SceneUtils.isSleepaceAlbum(config.music.musicFromConfig.id) && HomeFragment.startedAlbumId != config.music.musicFromConfig.id){
			HomeFragment.startedAlbumId = config.music.musicFromConfig.id;
			String key = "default_album_id_"+(int)SceneUtils.getSleepHelpDeviceType(100);
			LogUtil.log(TAG+" doStartSleep key:"+key + ",albumId:"+HomeFragment.startedAlbumId);
			SPUtils.saveWithUserId(key,HomeFragment.startedAlbumId);
			new UpdateDefaultAlbumTask(HomeFragment.startedAlbumId).execute();
		}
		LogUtil.log(TAG+" startscene connS:"+centralManager.getConnectionState()
				+",sleepHelperDeviceLineState:"+GlobalInfo.isDeviceOnLine()
				+",config:"+config);
		// Starts directly when connected. When not connected, it either starts anyway and connects
		// in parallel, or connects first and defers the start.
		if(centralManager.getConnectionState()== CONNECTION_STATE.CONNECTED){
			showLoading();
			centralManager.sceneStart(100,false, config);
		}else{
			// Starting without a connection is allowed for a Nox with no monitor device, or when
			// there is neither a heart-breath device nor a helper device.
			if((monitorDeviceType ==-1 && SceneUtils.hasNox()) ||
					(!SceneUtils.hasHeartBreathDevice() && sleepHelperDeviceType ==-1)){
				showLoading();
				centralManager.sceneStart(100,false, config);
				if(SceneUtils.hasNox()){
					centralManager.connectDevice();
				}
			}else {
				// Records that a connection must finish before the scene start, for whatever
				// handles the connection result to read through isConnectedStartScene.
				mConnectedStartScene = true;
				SleepActivity.setStartSleepResponse(true);
				showLoading();
				centralManager.connectDevice();
			}
		}
	}

	/**
	 * Shows loading, then stops right away or connects first and records the deferred stop. The
	 * loading is hidden in sceneStopResult on failure.
	 */
	private void stopSleepScene() {
		//停止睡眠场景
		showLoading();
		// Connecting first is skipped only for a Nox with no monitor device, which is stopped even
		// while disconnected.
		if (centralManager.getConnectionState() != CONNECTION_STATE.CONNECTED
				&& (!SceneUtils.hasNox() || SceneUtils.getMonitorDeviceType(100) != -1)
				) {
			centralManager.connectDevice();
			setConnectedStopScene(true);
		} else {
			centralManager.sceneStop(100);
		}
	}

	public boolean isConnectedStopScene() {
		return mConnectedStopScene;
	}

	public void setConnectedStopScene(boolean connectedStopScene) {
		mConnectedStopScene = connectedStopScene;
	}

	public boolean isConnectedStartScene() {
		return mConnectedStartScene;
	}

	public void setConnectedStartScene(boolean connectedStartScene) {
		mConnectedStartScene = connectedStartScene;
	}

	private void playNextMusic() {
		centralManager.musicPlayNext();
	}

	private void playPreMusic() {
		centralManager.musicPlayPre();
	}

	/**
	 * Ignores changes while the toggle's tag is false, because initMusicStatusView sets that
	 * around its own setChecked to avoid re-sending play or pause to the device.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isAdded() || music == null) {
				return;
			}
			Object tag = buttonView.getTag();
			LogUtil.log(TAG + " onCheckedChanged tag:"+tag+",isChecked:"+isChecked+" sleepHelperDeviceType:"+sleepHelperDeviceType);
			// A null tag counts as true, so user taps before any status refresh still act.
			Boolean stopFlag = tag != null ? Boolean.valueOf(tag.toString()) : true;
			if(!stopFlag){
				return;
			}
			// On a failed device check, the toggle is redrawn from the real play state, undoing
			// the user's flip.
			if(!SceneUtils.checkNoxStatus(mActivity, music, false)){
				initMusicStatusView();
				return;
			}
			if (isChecked) {
				// Play starts with the stored volume; the default of 6 applies if none was ever
				// saved.
				music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume",6).intValue();
				centralManager.musicStart(music);
				// For helper types -1 and 11 in a running scene, playing music also starts the
				// app's sleep aid if it is not already running.
				if(GlobalInfo.getSceneStatus() && (sleepHelperDeviceType == -1 || sleepHelperDeviceType == 11)
						){
					AppManager manager = AppManager.getInstance(mActivity);
					boolean isStart = manager.sleepAidIsRunningSync();
					if(!isStart){
						manager.sleepAidStart(SceneUtils.getSleepSceneConfig());
					}
				}
			}else {
				centralManager.musicPause(music);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.log(TAG + " onActivityResult req:" + requestCode + ",res:" + resultCode);
		if (requestCode == 1032) {
			if (resultCode == Activity.RESULT_OK) {
				initMonitorDeviceView();
			}
		} else if (requestCode == 1034) {
			initClockTipsView();
		}
	}

	//判断香薰是否打开
	private boolean isAromaOpen(){
		boolean isOpen = false;
		// Closed unless the Nox work mode reports a non-null speed other than CLOSE; a null work
		// mode counts as closed.
		if (GlobalInfo.noxWorkMode != null
				&& GlobalInfo.noxWorkMode.aromatherapySpeed != null
				&& GlobalInfo.noxWorkMode.aromatherapySpeed != INoxManager.AromatherapySpeed.CLOSE) {
			isOpen = true;
		}
		return isOpen;
	}
	//打开或关闭香薰
	private void openOrCloseAroma(){
		// Acts only for a Nox manager with a current config that has an aroma speed. The open or
		// closed choice comes from the device's reported work mode, not from the icon.
		if (centralManager.getSleepAidManager() instanceof INoxManager) {
			INoxManager mNoxManager = (INoxManager) centralManager.getSleepAidManager();
			SleepSceneConfig config = centralManager.getCurSleepConfig();
			if (config == null || config.aromatherapySpeed == null) {
				return;
			}
			boolean isOpen = isAromaOpen();
			LogUtil.log(TAG + " openOrCloseAroma isOpen:" + isOpen + ",speed:" + config.aromatherapySpeed);
			if (isOpen) {
				mNoxManager.aromatherapyStop(INoxManager.SleepAidCtrlMode.SLEEPAID);
				setAromaViewStatus(false);
				DialogUtil.showTips(mActivity, R.string.aroma_off);
			} else {
				mNoxManager.aromatherapyStart(INoxManager.SleepAidCtrlMode.SLEEPAID, config.aromatherapySpeed);
				setAromaViewStatus(true);
				DialogUtil.showTips(mActivity, R.string.aroma_on);
			}
		}
	}
	//打开或关闭灯光
	private void openOrCloseLight(){
		// Unlike aroma, the open or closed state is tracked in GlobalInfo.mIsLightOpen. The choice
		// is saved as key_light_flag (0 or 1), which doStartSleep copies into the next scene
		// config.
		if (centralManager.getSleepAidManager() instanceof INoxManager) {
			INoxManager mNoxManager = (INoxManager) centralManager.getSleepAidManager();
			SleepSceneConfig config = centralManager.getCurSleepConfig();
			if (config == null || config.light == null) {
				return;
			}
			// The control mode is set on the shared current config before both open and close, so
			// the device treats the command as sleep-aid control.
			config.light.ctrlMode = INoxManager.SleepAidCtrlMode.SLEEPAID;
			if (GlobalInfo.mIsLightOpen) {
				GlobalInfo.mIsLightOpen = false;
				mNoxManager.lightClose(config.light);
				setLightViewStatus(false);
				SPUtils.saveWithUserId("key_light_flag", 0);
				DialogUtil.showTips(mActivity, R.string.sleepaidlight_off);
			} else {
				config.light.lightFlag = 1;
				GlobalInfo.mIsLightOpen = true;
				mNoxManager.lightOpen(config.light);
				setLightViewStatus(true);
				SPUtils.saveWithUserId("key_light_flag", 1);
				DialogUtil.showTips(mActivity, R.string.sleepaidlight_on);
			}
		}
	}
	//更新心率呼吸呼吸显示UI
	public void initHeartBreathView(RealTimeBean realTimeBean) {
		// Called with null to reset. Updates either the rates panel or the leave message, which
		// toggle visibility against each other.
		if(!isAdded()){
			return;
		}
		// Device state 2 is ignored, so the screen keeps whatever it showed last.
		if(realTimeBean!=null && realTimeBean.getDeviceState()==2){
			return;
		}
		// Null data or status 1 shows "--". Status 5 shows a leave message, and any other status
		// shows the rates truncated to int.
		if (realTimeBean != null && realTimeBean.getStatus() != 1) {
			if (realTimeBean.getStatus() == 5) {
				noClockLayout.setVisibility(View.VISIBLE);
				heartBreathLayout.setVisibility(View.GONE);
				// Monitor type 3 uses the pillow wording; every other type uses the getting-up
				// wording. onClick matches these exact strings.
				if(monitorDeviceType == 3){
					noClockLayout.setText(R.string.pillow_leave);
				}else{
					noClockLayout.setText(R.string.Getting_Up);
				}
			}else {
				heartBreathLayout.setVisibility(View.VISIBLE);
				noClockLayout.setVisibility(View.GONE);
				tvHeartRate.setText(("" + (int) realTimeBean.getHeartRate()));
				tvBreathRate.setText("" + (int) realTimeBean.getBreathRate());
			}
		} else {
			heartBreathLayout.setVisibility(View.VISIBLE);
			noClockLayout.setVisibility(View.GONE);
			tvHeartRate.setText("--");
			tvBreathRate.setText("--");
		}
	}

	/** 停止倒计时 */
	protected void stopClock() {
		isClockTaskRun = false;
	}

	/** 得到剩余时间 分钟 */
	protected int getClockLeaveTime() {
		// Returns minutes until the first shown alarm, 0 when a value can't be found, or -1 when
		// there is no alarm. Seconds are zeroed on both calendars, so the difference is whole
		// minutes.
		ArrayList<SceneAlarmClock> clocks = SceneUtils.getShowAlarm(100, sleepHelperDeviceType);
		SceneAlarmClock clock1 = null;
		if(clocks.size()>0){
			clock1 = clocks.get(0);
		}
		SceneAlarmClock clock = clock1;
		if (null == clock) {
			return -1;
		} else {
			long restTime = 0;// 剩余时间
			long now = 0; // 当前时间
			// Both calendars come from the same helper with the same argument, so only the alarm's
			// hour and minute separate them.
			Calendar calToAlmInFt = TimeUtill.getCalendar(-100.0F); // 设置闹钟时间
			Calendar calendarInFt = TimeUtill.getCalendar(-100.0F);// 当前时间
			calendarInFt.set(Calendar.SECOND, 0);
			calendarInFt.set(Calendar.MILLISECOND, 0);
			calToAlmInFt.set(Calendar.SECOND, 0);
			calToAlmInFt.set(Calendar.MILLISECOND, 0);
			// 将闹钟时间转为timeInMillis
			calToAlmInFt.set(Calendar.HOUR_OF_DAY, clock.getHour());
			calToAlmInFt.set(Calendar.MINUTE, clock.getMinute());
			restTime = calToAlmInFt.getTimeInMillis() - calendarInFt.getTimeInMillis();
			// A once alarm that is valid uses the trigger time stored in preferences under its
			// seqid; otherwise today's difference is kept. Negative results become 0.
			if (clock.isOnceAlarm()) { // 一次性闹钟
				if (clock.isValidForOnceAlarm(mSp)) {
					now = calendarInFt.getTimeInMillis();
					restTime = mSp.getLong(clock.seqid + "", 0) - now;
				}
				if (restTime < 0) {
					restTime = 0; // 小于0都是错的
				}
			} else {//非一次性闹钟
				// weekRepeat holds 7 flags (1 means the alarm rings that day), and index is
				// today's slot.
				int index = TimeUtill.getWeekIndex(calToAlmInFt);
				if (clock.getWeekRepeat()[index] == 1) {//当天有闹钟
					// Today rings but the time has passed, so look for the next ringing day.
					// Example: index 2 with only slot 5 set gives t = 3, so 3 days are added.
					if (restTime < 0) {//找第二天
						// Starting from index 6 wraps to slot 0 with t = 1, meaning the next day.
						int i = index + 1;
						if (i >= 7) {
							i = 0;
						}
						int t = 0;
						while (i < 7) {
							t++;
							if (clock.getWeekRepeat()[i] == 1) {//周几有闹钟
								calToAlmInFt.add(Calendar.DATE, t);
								restTime = calToAlmInFt.getTimeInMillis() - calendarInFt.getTimeInMillis();
								break;
							}
							i++;
						}
						// i reaches 7 only when the forward search found nothing.
						if (i >= 7) {
							restTime = 0;
						}
						if(restTime == 0){//往后没找到，从本周前面找
							int tt = 0;
							// Searches earlier slots of this week as next week's days. Example:
							// index 4 with slot 1 set reaches tt = -3 at ti = 1, so 4 days are
							// added.
							for(int ti = index-1;ti>=0;ti--){
								tt--;
								if (clock.getWeekRepeat()[ti] == 1) {//周几有闹钟
									calToAlmInFt.add(Calendar.DATE, tt+7);
									restTime = calToAlmInFt.getTimeInMillis() - calendarInFt.getTimeInMillis();
									break;
								}
							}
							// Today is the only ringing day, so the alarm is one week ahead.
							if(restTime == 0){//只有今天，下周今天
								calToAlmInFt.add(Calendar.DATE, 7);
								restTime = calToAlmInFt.getTimeInMillis() - calendarInFt.getTimeInMillis();
							}
						}
					}
				}else {
					// Today does not ring, so use the same forward-then-backward search. A clock
					// with no ringing days ends with 0.
					int i = index + 1;
					if (i >= 7) {
						i = 0;
					}
					int t = 0;
					while (i < 7) {
						t++;
						if (clock.getWeekRepeat()[i] == 1) {
							calToAlmInFt.add(Calendar.DATE, t);
							restTime = calToAlmInFt.getTimeInMillis() - calendarInFt.getTimeInMillis();
							break;
						}
						i++;
					}
					if (i >= 7) {
						restTime = 0;
					}
					if(restTime == 0){//往后没找到，从本周前面找
						int tt = 0;
						for(int ti = index-1;ti>=0;ti--){
							tt--;
							if (clock.getWeekRepeat()[ti] == 1) {
								calToAlmInFt.add(Calendar.DATE, tt+7);
								restTime = calToAlmInFt.getTimeInMillis() - calendarInFt.getTimeInMillis();
								break;
							}
						}
					}
				}
			}
			// Milliseconds become whole minutes, truncating toward zero.
			return (int) (restTime / 1000 / 60);
		}
	}

	/**
	 * 停止睡眠助手的结果
	 */
	public void sceneStopResult(CallbackData data){
		// Updates the report-result flag and the scene status before branching, so both are
		// current even when the stop failed.
		if (!isAdded()) {
			return;
		}
		boolean isSucc = data.isSuccess();
		GlobalInfo.setShowReportResult(isSucc);
		SceneUtils.updateSceneStatus();
		LogUtil.log(TAG + " sceneStopResult:" + isSucc);
		if (!isSucc) {
			if (SceneUtils.hasNox()) {
				// Nox status codes 15, 13 and 12 go to SleepUtil.checkNoxStatus, and this method
				// does not hide the loading for them.
				if(data.getStatus() == 15
						|| data.getStatus() == 13
						|| data.getStatus() == 12
						){
					SleepUtil.checkNoxStatus(sleepActivity, data.getStatus());
				}else{
					hideLoading();
					DialogUtil.showConnectFailDialg(sleepHelperDeviceType,sleepActivity);
				}
			}else {
				hideLoading();
				String msg = getString(R.string.stop_scene_fail);
				// Duration 0 is Toast.LENGTH_SHORT.
				Toast.makeText(sleepActivity, msg, 0).show();
			}
		} else {
			// A successful stop leaves the screen through the activity.
			sleepActivity.goBack(-1);
		}
	}

	/**
	 * 通知界面数据变化了,需要更新UI
     */
	public void notifyViewChange() {
		// Re-reads the music first. Before initUI has set centralManager, or when the manager
		// returns null music, nothing is updated.
		music = centralManager == null ? null : centralManager.getCurSleepAidAlbumMusic();
		if(!isAdded() || music==null){
			return;
		}
		boolean isOpen = isAromaOpen();
		LogUtil.log(TAG + " notifyViewChange sceneStatus:" +GlobalInfo.getSceneStatus()
				+ ",noxOnline:"+GlobalInfo.isDeviceOnLine()
				+",light:"+ GlobalInfo.mIsLightOpen+",isAromaOpen:"+isOpen);
		//判断睡眠仪设备是否连接，及连接状态
		if(GlobalInfo.getSceneStatus()){
			//场景已经运行
			if(SceneUtils.hasNox()){
				// A Nox counts as usable when connected and, for a Nox1, also online; otherwise
				// the music row shows the not-connected message.
				if(centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED &&
						(!SceneUtils.hasNox1() || GlobalInfo.isDeviceOnLine())){
					initMusicNameView(true);
				}else{
					// While a scene runs on an unusable Nox, the light flag is cleared and the
					// aroma icon is shown closed.
					GlobalInfo.mIsLightOpen = false;
					isOpen = false;
					initMusicNameView(false);
				}
			}else{
				initMusicNameView(true);
			}
		}else{//场景没有运行
			if(SceneUtils.hasNox()){
				if(centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED &&
						(!SceneUtils.hasNox1() || GlobalInfo.isDeviceOnLine())){
					initMusicNameView(true);
				}else{
					initMusicNameView(false);
				}
			}else{
				initMusicNameView(true);
			}
			// The disc, with its image and spin, is refreshed only in idle mode, because it is
			// hidden while a scene runs.
			loadMusicImg();
		}
		// Runs in every mode, after the name, so the play toggle matches the device.
		initMusicStatusView();
		setLightViewStatus(GlobalInfo.mIsLightOpen);
		setAromaViewStatus(isOpen);
	}

	private void loadMusicImg() {
		SleepMusic curMusic = null;
		// Uses the current track's image when curPosition is inside the list, otherwise the
		// album's track image, with a placeholder when the URL is empty.
		if(music.sleepMusicList.size()>0 && albumConfig.curPosition>=0 && albumConfig.curPosition < music.sleepMusicList.size()){
			curMusic = music.sleepMusicList.get(albumConfig.curPosition);
		}
		if(curMusic != null){
			String url = curMusic.imgUrl;
			if(!TextUtils.isEmpty(url)){
				mMainDv.setPicUrl(url);
			} else {
				mMainDv.onBitmapFailed(getResources().getDrawable(R.drawable.index_pic_pagemiddle));
			}
		}else{
			String url = music.trackImgUrl;
			if(!TextUtils.isEmpty(url)){
				mMainDv.setPicUrl(url);
			} else {
				mMainDv.onBitmapFailed(getResources().getDrawable(R.drawable.index_pic_pagemiddle));
			}
		}
		boolean isPlay = centralManager.musicIsPlaying(null);
		// This unbraced if covers the whole if/else below, so on API 19 the disc is neither
		// started nor stopped.
		if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.KITKAT)//4.4转盘不转
		if (isPlay) {
			startDiscAnim();
		} else {
			stopDiscAnim();
		}
	}

	private void startDiscAnim() {
		// A non-null animator means the disc is already spinning, so repeat calls do nothing.
		if(mRotaAnim == null && mMainDv != null){
			// Spins one full turn from the current angle every 5 s at constant speed, repeating
			// without end.
			mRotaAnim = ValueAnimator.ofFloat(mMainDv.getRotation(),mMainDv.getRotation()+360f);
			mRotaAnim.setDuration(5000);
			mRotaAnim.setInterpolator(new LinearInterpolator());
			mRotaAnim.setRepeatCount(ValueAnimator.INFINITE);
			mRotaAnim.addUpdateListener(this);
			mRotaAnim.start();
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		if (mMainDv != null) {
			// The animator was built with ofFloat, so its value is a Float.
			float p = (float) animation.getAnimatedValue();
			mMainDv.setRotation(p);
		}
	}

	public void stopDiscAnim() {
		// The listener is removed first so no final frame moves the disc, and the animator is
		// nulled so startDiscAnim builds a new one from the resting angle.
		if(mRotaAnim!=null){
			mRotaAnim.removeUpdateListener(this);
			mRotaAnim.cancel();
			mRotaAnim.end();
			mRotaAnim = null;
		}
	}

	/**
	 * 初始化音乐UI
	 * @param isConnected
	 */
	private void initMusicNameView(boolean isConnected) {
		// When connected, shows the current track name and clears the error icon and tag. When
		// not, shows a not-connected message for the helper device with a problem icon, and tags
		// it "err" so a tap opens help.
		if(!isAdded()){
			return;
		}
		if(isConnected){
			tvMusicName.setTag(null);
			if(music.sleepMusicList.size()>0 && albumConfig.curPosition>=0 && albumConfig.curPosition<music.sleepMusicList.size()){
				// The name is set only when it differs, so repeated refreshes don't rewrite
				// identical text.
				if(!tvMusicName.getText().equals(music.sleepMusicList.get(albumConfig.curPosition).name)){
					tvMusicName.setText(music.sleepMusicList.get(albumConfig.curPosition).name);
				}
			}
			tvMusicName.setCompoundDrawables(null, null, null, null);
		}else{
			tvMusicName.setTag("err");
			String dev = SleepUtil.getDeviceTypeName(sleepHelperDeviceType);
			tvMusicName.setText(getString(R.string.not_connect,dev));
			Drawable noxConnectErrorDrawale = getResources().getDrawable(R.drawable.index_icon_problem);
			tvMusicName.setCompoundDrawablesWithIntrinsicBounds(null, null, noxConnectErrorDrawale, null);
			tvMusicName.setCompoundDrawablePadding(monitroDeviceIconPadding);
		}
	}

	/**
	 * 更新音乐状态View
	 * 初始化或不占用资源调用该方法 即播放或暂停状态
     */
	private void initMusicStatusView(){
		// NoxSaw and Nox2W clear the loading flag while disconnected, so the spinner can't stay up
		// without a device.
		if((SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw())
				&& centralManager.getConnectionState() == CONNECTION_STATE.DISCONNECT){
			LogUtil.e(TAG, "music.isLoading");
			music.isLoading = false;
		}
		if(music.isLoading){
			tbPlay.setVisibility(View.GONE);
			ivMusicLoading.setVisibility(View.VISIBLE);
			Object isRun = ivMusicLoading.getTag();
			// The "anim-run" tag stops the spinner animation from restarting on each refresh; the
			// non-loading branch clears the tag.
			if(!"anim-run".equals(isRun)){
				ivMusicLoading.setTag("anim-run");
				ivMusicLoading.startAnimation(loadingMusicAnim);
			}
		}else{
			ivMusicLoading.clearAnimation();
			ivMusicLoading.setVisibility(View.GONE);
			ivMusicLoading.setTag("");
			tbPlay.setVisibility(View.VISIBLE);
			// Tag false around setChecked mutes the toggle listener, so showing the real state
			// sends no command.
			tbPlay.setTag(false);
			boolean playing = centralManager.musicIsPlaying(null);
			LogUtil.logTemp(TAG+ "当前音乐是否在播放："+playing);
			tbPlay.setChecked(playing);
			LogUtil.logE(TAG+ "   更新状态方法，当前助眠音乐是否在播："+playing);
			tbPlay.setTag(true);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters the receiver that initListener registered.
		mActivity.unregisterReceiver(receiver);
		if(mRotaAnim!=null){
			mRotaAnim.removeUpdateListener(this);
		}
		if (handler != null) {
			handler.removeCallbacks(clockTask);
		}
		// Ends the countdown worker at its next loop check.
		stopClock();
	}

	/**
	 * 设置香薰UI状态
	 * @param isOpen
     */
	public void setAromaViewStatus(boolean isOpen) {
		// Only swaps the icon; the device command is sent elsewhere.
		if(!isAdded()){
			return;
		}
		if (isOpen) {
			ivArom.setImageResource(R.drawable.index_btn_aroma_open_nor);
		} else {
			ivArom.setImageResource(R.drawable.index_btn_aroma_close_nor);
		}

	}
	/**
	 * 设置灯光UI状态
	 * @param isOpen
	 */
	public void setLightViewStatus(boolean isOpen){
		// Only swaps the icon; openOrCloseLight sends the command.
		if(!isAdded()){
			return;
		}
		if (isOpen) {
			ivLight.setImageResource(R.drawable.index_btn_light_open_nor);
		} else {
			ivLight.setImageResource(R.drawable.index_btn_light_close_nor);
		}
	}

	/**
	 * Created with the no-argument constructor, so it runs on the thread that builds the fragment.
	 * This is where the countdown worker's results reach the views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_SLEEP_TIME_OVER:
					// The isClockTaskRun guard drops messages that arrive after stopClock.
					// Resetting timeTickCount lets minute ticks refresh the alarm tips up to three
					// more times.
					if(isClockTaskRun){
						stopClock();
						tvSleepHour.setText("0");
						tvSleepMinute.setText("0");
						timeTickCount = 0;
					}
					break;
				case MSG_UPDATE_LEFT_SLEEP_TIME:
					if(isClockTaskRun){
						// Expects "hours:minutes" from formatMinute and reads the first two parts.
						String time = msg.obj.toString(); // 18:11
						String[] times = time.split(":");
						tvSleepHour.setText(times[0]);
						tvSleepMinute.setText(times[1]);
					}
					break;
				case MSG_HIDE_VOICE_ICON:
					// The fade-out runs only if the bar is still visible; its end listener hides
					// the bar and brings back the prev/next row.
					if (mSeekBarMusicVoiceSelect != null && mSeekBarMusicVoiceSelect.getVisibility() == View.VISIBLE) {
						mSeekBarMusicVoiceSelect.startAnimation(musicAlphaAnimation);
					}
					break;
			}
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// The scene-stop broadcast closes the screen through the activity with 0, unlike the
			// -1 a successful stop result uses.
			if(intent.getAction().equals("action_brocast_sevice_scene_stop")){
				sleepActivity.goBack(0);
			}else if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
				// Refreshes the alarm tips on the first three ticks only, so at most three
				// refreshes happen until the countdown end resets the count.
				if(timeTickCount <= 2) {
					timeTickCount++;
					initClockTipsView();
				}
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		// Lives only for the length of one drag: created in onStartTrackingTouch and cleared in
		// onStopTrackingTouch.
		private SendVolumeTask sendVolumeTask;
		public void onStopTrackingTouch(SeekBar seekBar) {
			sendHandlerHideMusicVoiceSelect(true);
			int progress = seekBar.getProgress();
			// Stops the worker and sends the final value under its lock; a final value of 0 is
			// sent as 1.
			sendVolumeTask.stopTask(progress);
			sendVolumeTask = null;
			// A bar at 0 switches to the reduced-volume icon.
			if (seekBar.getProgress() == 0) {
				mIvMusicVoiceSetting.setImageResource(R.drawable.index_play_icon_voice_reduce);
			} else {
				mIvMusicVoiceSetting.setImageResource(R.drawable.index_play_icon_voice);
			}
		}
		public void onStartTrackingTouch(SeekBar seekBar) {
			sendHandlerHideMusicVoiceSelect(false);
			// Each drag gets a new sender thread that batches device volume updates.
			sendVolumeTask = new SendVolumeTask();
			sendVolumeTask.start();
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress 0 is ignored here. Changes not made by the user, such as those from the
			// system volume receiver, skip the device check but still update music and the stored
			// volume.
			if (music != null && progress!=0 && (!fromUser || SceneUtils.checkNoxStatus(mActivity, music, false))) {
				byte vol = (byte) progress;
				music.voloume = vol;
				// Only user drags queue a device update; the queue entry just wakes the sender.
				if (fromUser && sendVolumeTask != null) {
					sendVolumeTask.addValue(progress);
				}
				// Saved on every accepted change, so play start and getVoloume read the latest
				// value.
				SPUtils.save("sp_key_sleephelper_volume", (int)vol);
			}
		}
	};

	/**
	 * 动画的初始化
	 */
	private void initAnimation(){
		// The animations are loaded once, but the listeners are re-attached on each resume,
		// replacing the previous ones.
		if (musicAlphaAnimation == null) {
			musicAlphaAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_alpha_music_select);
		}
		if (musicAlphaPreNextLightLinearLayout== null) {
			musicAlphaPreNextLightLinearLayout = AnimationUtils.loadAnimation(mActivity, R.anim.anim_alpha_music_select2);
		}
		if (loadingMusicAnim == null) {
			loadingMusicAnim = AnimationUtils.loadAnimation(mActivity, R.anim.music_loading);
		}
		// The fade-out blocks taps on the background and volume button, and at its end hides the
		// bar and fades the prev/next row back in.
		musicAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mLinearLayoutSleepFragment.setClickable(false);
				mIvMusicVoiceSetting.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// INVISIBLE keeps the bar's space and is the state onClick tests to decide whether
				// to show it.
				mSeekBarMusicVoiceSelect.setVisibility(View.INVISIBLE);
				mLinearLayoutPreNextLight.startAnimation(musicAlphaPreNextLightLinearLayout);
			}
		});
		// The row fade-in also blocks taps while it runs and is the only place that re-enables
		// them.
		musicAlphaPreNextLightLinearLayout.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mLinearLayoutSleepFragment.setClickable(false);
				mIvMusicVoiceSetting.setClickable(false);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLinearLayoutPreNextLight.setVisibility(View.VISIBLE);
				// This is where a background tap disabled in onClick becomes clickable again.
				mLinearLayoutSleepFragment.setClickable(true);
				mIvMusicVoiceSetting.setClickable(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	/**
	 * Sends volume to the device at most once every 50 ms while dragging, after a 100 ms start
	 * delay. Each polled queue entry triggers sending music.voloume, which onProgressChanged has
	 * already updated, not the polled number itself.
	 */
	class SendVolumeTask extends Thread {
		LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
		boolean sendOver = false;
		/**
		 * A zero-length array used only as the lock shared by the send loop and stopTask.
		 */
		byte[] mLock = new byte[0];

		@Override
		public void run() {
			//先休息100ms再开始发送
			SystemClock.sleep(100);
			while (!sendOver) {
				// sendOver is checked again after the sleep, so a stop during the pause sends
				// nothing more.
				SystemClock.sleep(50);
				if (sendOver) {
					break;
				}
				// poll returns null on an empty queue, so idle cycles send nothing.
				Integer val = values.poll();
				if (val != null) {
					// Holding the lock keeps a loop send from interleaving with stopTask's final
					// send.
					synchronized (mLock) {//加锁防止和stopTask的逻辑冲突
						centralManager.musicVolumeSet(music);
					}
				}
			}
		}

		public void stopTask(int volume) {
			// Set before taking the lock, so after any send already in progress the loop exits.
			sendOver = true;
			synchronized (mLock) {//加锁防止和发送线程的逻辑冲突
				// A final value of 0 is raised to 1 before it is applied, sent and saved.
				if (volume == 0) {
					volume = 1;
				}
				music.voloume = (byte) volume;
				centralManager.musicVolumeSet(music);
				LogUtil.logE(TAG+"   onProgressChanged   保存音量："+volume);
				LogUtil.log(TAG+" stopTask volume:"+volume);
				SPUtils.save("sp_key_sleephelper_volume", volume);
			}
		}

		public void addValue(int value) {
			values.offer(value);
		}
	}

	/**
	 * Set before an initUI refresh caused by a work-mode change, so that refresh keeps the rates
	 * already shown.
	 */
	public void setmUpdateUIFromWorkMode(boolean mUpdateUIFromWorkMode) {
		this.mUpdateUIFromWorkMode = mUpdateUIFromWorkMode;
	}
}
