/*
 * Runs the sleep-scene page inside HomeFragment2. Before a scene starts it shows the next alarm
 * and a start button. While a scene runs it shows heart and breath rates or a countdown to the
 * alarm, and it always shows a player for the sleep-aid album. initUI, notifyViewChange and
 * initMonitorDeviceView read GlobalInfo and SceneUtils and build the views from them, and every
 * device command goes through the static HomeFragment2.mCentralManager. A main-thread Handler
 * receives countdown ticks from the clockTask worker, repeats real-time data requests and hides
 * the volume bar. onCreateView must call findView before anything that touches the views.
 */
package com.renledex.xiangshui.scenes.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.db.SleepDataRemarkDao;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.receiver.SystemVolumeChangeReceiver;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.Music.MusicFrom;
import com.renledex.xiangshui.devicemanager.Music.MusicFromConfigAlbum;
import com.renledex.xiangshui.devicemanager.Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode;
import com.renledex.xiangshui.devicemanager.Music.PlayWay;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager.AromatherapySpeed;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.manager.WifiMattressManager;
import com.renledex.xiangshui.devices.activitys.SleepTimeActivity;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.HomeFragment2;
import com.renledex.xiangshui.scenes.activitys.ClockListActivity;
import com.renledex.xiangshui.scenes.activitys.RawDataActivity;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.MyImageSpan;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.ThreadUtils;
import com.renledex.xiangshui.utils.TimeUtill;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

public class SleepFragment2 extends BaseFragment {
	/**
	 * Boxed Integer tags that initMonitorDeviceView stores on tvMonitorDevice. onClick compares
	 * them with equals, so the tag's value, not its identity, decides what a tap on the monitor
	 * text does. MONITOR_TAG_WORKING has no click branch, so a tap in that state does nothing.
	 */
	private static final Object MONITOR_TAG_NONE = 0;
	private static final Object MONITOR_TAG_NOT_WORKING = 1;
	private static final Object MONITOR_TAG_WORKING = 2;
	private static final Object MONITOR_TAG_NOT_CONNECTED = 3;
	/**
	 * Message codes for handler. They only need to differ from each other, because the Handler
	 * switches on msg.what.
	 */
	private static final int MSG_UPDATE_LEFT_SLEEP_TIME = 4;
	private static final int MSG_SLEEP_TIME_OVER=5;
	private static final int MSG_HIDE_VOICE_ICON=6;
	private static final int MSG_GET_REALTIMEDATA=7;
	/**
	 * Shared between the main thread and the clockTask worker. initUI sets it before it submits
	 * the task, which stops a second initUI from starting another loop. stopClock clears it and
	 * ends the loop at the worker's next check. The handler also reads it, so countdown messages
	 * queued before the stop are dropped.
	 */
	private boolean isClockTaskRun=false;
	private TextView noClockLayout;
	private View clockTimeLayout, heartBreathLayout,sleepTipsLayout;
	private TextView tvHeartRate, tvBreathRate, tvMonitorDevice, tvSleepHour,
			tvSleepMinute, tvClockTips, tvClockDevice,tvMusicName,tvAlbumName,mTvSleepGuide;
	private SelectableRoundedImageView ivBackground;
	private ToggleButton tbPlay;
	private Button btnStartStop;
	private ImageView ivHeartAnim, ivBreathAnim,ivNextMusic,ivPreMusic,ivPlayMode;
	/**
	 * The current sleep-aid album music from mCentralManager. notifyViewChange fetches it again on
	 * each call, and it is null when there is no central manager or no album music.
	 */
	private Music music;
	/**
	 * Set to true when a start or stop must wait for connectDevice instead of being sent at once.
	 * They are exposed through the public accessors below so the flag can be read and cleared
	 * after the connection completes.
	 */
	private boolean mConnectedStartScene;
	private boolean mConnectedStopScene;
	private DisplayImageOptions options;
	/**
	 * Counts realDataView requests made since real-time data last arrived. getRealtimeDataIfNeed
	 * stops at 6, and the count goes back to zero in initUI, onPause, doStopSleep and when
	 * initHeartBreathView receives a bean.
	 */
	private byte tryTimes;
	/**
	 * Becomes true once initHeartBreathView receives a non-null bean. After that
	 * getRealtimeDataIfNeed sends no more requests.
	 */
	private boolean receiveRealtimeData;
	/**
	 * The same object as music.musicFromConfig (see notifyViewChange). Play-mode changes made in
	 * onClick therefore travel inside the music object passed to musicPlayModeSet.
	 */
	private Music.MusicFromConfigAlbum albumConfig;
	private Drawable monitorDeviceTipsIcon;
	private int monitroDeviceIconPadding;
	/**
	 * Both types are read again from SceneUtils in initUI and notifyViewChange, so each method
	 * sees the scene's devices as of its last refresh. doStartSleep and doStopSleep branch on
	 * these cached values.
	 */
	private short monitorDeviceType;
	private short sleepHelperDeviceType;
	private ImageView ivMusicVoiceSetting,ivMusicLoading;
	private SeekBar mSeekBarMusicVoiceSelect;
	private LinearLayout mLinearLayoutPreNextLight;
	private AudioManager mAudioManager;
	private Animation musicAlphaAnimation,loadingMusicAnim,musicAlphaPreNextLightLinearLayout;
	private  Bitmap tempBitmap;
	private SystemVolumeChangeReceiver mVolumeReceiver;
	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the
	 * fragment. Every case touches views, so that thread has to be the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String hour_min;
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_LEFT_SLEEP_TIME:
				// Ticks posted before stopClock are discarded, so a late countdown value cannot
				// overwrite the zeros shown when time runs out.
				if (!isClockTaskRun) break;
				hour_min = msg.obj.toString();
				// The payload is the string from TimeUtill.formatMinute. Index 0 becomes the hour
				// text and index 1 the minute text, which relies on the string containing a colon.
				String[] split = hour_min.split(":");
				tvSleepHour.setText(split[0]);
				tvSleepMinute.setText(split[1]);
				break;
			case MSG_SLEEP_TIME_OVER:
				if (!isClockTaskRun) break;
				// Ends the worker loop, then shows 0 hours and 0 minutes. Because isClockTaskRun
				// is now false, later countdown ticks are ignored.
				stopClock();
				tvSleepHour.setText("0");
	            tvSleepMinute.setText("0");
				 break;
			case MSG_HIDE_VOICE_ICON:
				if(mSeekBarMusicVoiceSelect!=null && mSeekBarMusicVoiceSelect.getVisibility()==View.VISIBLE){
					// Fades the bar out. The end listener set in initAnimation then hides it and
					// fades the previous/next row back in. If the bar is already hidden, nothing
					// happens.
					mSeekBarMusicVoiceSelect.startAnimation(musicAlphaAnimation);
				}
				break;
			case MSG_GET_REALTIMEDATA:
				// Each retry goes back through getRealtimeDataIfNeed, which decides whether to
				// send again and schedule one more retry.
				getRealtimeDataIfNeed();
				break;
			}
		};
	};
	/**
	 * Background loop that recomputes the minutes left to the alarm once a second and posts the
	 * result to handler. It stops itself by sending MSG_SLEEP_TIME_OVER, which calls stopClock.
	 */
	private Runnable clockTask=new Runnable() {
		
		@Override
		public void run() {
			// The flag is set here as well as in initUI, so the loop also runs when the task is
			// started without going through initUI.
			isClockTaskRun=true;
			while(isClockTaskRun){
			int time = getClockLeaveTime();
			// When a scene is running, the helper type is 2 and noxWorkMode reports sleepAidStatus
			// 0, sleepAidLeave 0 and alarmStatus 2, the remaining time is forced to zero. That
			// ends the countdown no matter when the alarm is due.
			boolean isVisitorMode=GlobalInfo.getSceneStatus() && sleepHelperDeviceType==(short)2 && GlobalInfo.noxWorkMode!=null
					&& GlobalInfo.noxWorkMode.sleepAidStatus==0 && GlobalInfo.noxWorkMode.sleepAidLeave==0 
				 && GlobalInfo.noxWorkMode.alarmStatus==2;
			if(isVisitorMode){
				time=0;
			}
			// getClockLeaveTime returns -1 when no alarm is shown. That also becomes 0, so the
			// countdown ends with zeros on screen instead of running with no alarm.
			if(time<0) time=0;
			if (time == 0) {
              handler.sendEmptyMessage(MSG_SLEEP_TIME_OVER);
			}else{
			 // Splits the minutes into hours and minutes. For example, 125 minutes gives hour 2
			 // and min 5, and formatMinute receives (2, 5).
			 int hour = time / 60;
			 int min = time % 60;
			 String formatMinute = TimeUtill.formatMinute(hour, min);
			 Message msg = handler.obtainMessage(MSG_UPDATE_LEFT_SLEEP_TIME, formatMinute);
			 handler.sendMessage(msg);
			}
			// One-second tick. The value has only minute resolution, so the digits change at most
			// once a minute even though a message is posted every second.
			SystemClock.sleep(1000);
			}
		}
	} ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.log(TAG + " onCreateView----------------");
		// Inflated with a null parent, so the root view's layout params are not generated from
		// container.
		View rootView = inflater.inflate(R.layout.fragment_sleep2, null);
		// Order matters here. findView fills the view fields, and initUI, initMusicUI and
		// initListener use those fields without null checks.
		findView(rootView);
		initUI();
		initMusicUI();
		initListener();
		return rootView;

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.log(TAG+" onDestroy----------------");
       // The image view's bitmap is cleared before tempBitmap is recycled, so the view is not left
       // holding a recycled bitmap.
       if (ivBackground != null) {
    	   ivBackground.setImageBitmap(null);
		}
       LogUtil.e(TAG,"===bitmap2===:"+tempBitmap);
		if (tempBitmap != null && !tempBitmap.isRecycled()) {
			tempBitmap.recycle();
			tempBitmap = null;
		}
		LogUtil.e(TAG,"====回收后的bitmap2对象："+tempBitmap);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.log(TAG+" onResume----------------");
		// A new receiver, bound to the volume seek bar, is created and registered on each resume.
		// onPause unregisters it.
		mVolumeReceiver = new SystemVolumeChangeReceiver(mActivity,mSeekBarMusicVoiceSelect);
		mVolumeReceiver.regist();
		// Brings the play toggle and the volume bar back in line with the device and system state,
		// then restarts the real-time data polling that onPause stopped.
		initMusicStatusView();
		setMusicVoiceInfo();
		getRealtimeDataIfNeed();
	}
	
	private void getRealtimeDataIfNeed() {
		LogUtil.log(TAG+" getRealtimeDataIfNeed isAdd:"+isAdded()+" scene:"+GlobalInfo.getSceneStatus()+",heartDevice:"+SceneUtils.hasHeartBreathDevice()
				+",centerMgr:"+HomeFragment2.mCentralManager+",receive:"+receiveRealtimeData+",times:"+tryTimes+",hasMsg:"+handler.hasMessages(MSG_GET_REALTIMEDATA));
		// A request is sent only when the fragment is attached, a scene is running, a heart/breath
		// device exists and the central manager is connected, no data has arrived yet, fewer than
		// 6 tries have been made and no retry is queued. The hasMessages check keeps two retry
		// chains from overlapping. With no data arriving, requests go out at 0, 3, 6, 9, 12 and 15
		// seconds; the seventh call finds tryTimes at 6 and stops.
		if(isAdded() && GlobalInfo.getSceneStatus() && SceneUtils.hasHeartBreathDevice() && HomeFragment2.mCentralManager!=null 
				&& HomeFragment2.mCentralManager.isConnected() && !receiveRealtimeData && tryTimes<6 && !handler.hasMessages(MSG_GET_REALTIMEDATA)){
			HomeFragment2.mCentralManager.realDataView();
			tryTimes++;
			// Schedules the next check three seconds later. The message being handled has already
			// left the queue, so the retry that fires passes the hasMessages test.
			handler.sendEmptyMessageDelayed(MSG_GET_REALTIMEDATA, 3*1000);
		}
	}



	/**
	 * Stores every view the other methods use, all taken from the fragment_sleep2 layout.
	 */
	private void findView(View v) {
		sleepTipsLayout=v.findViewById(R.id.layout_tips_sleep);
		heartBreathLayout = v.findViewById(R.id.layout_heart_breath);
		noClockLayout = (TextView) v.findViewById(R.id.tv_no_clock);
		clockTimeLayout = v.findViewById(R.id.layout_clock_time);
		tvHeartRate = (TextView) v.findViewById(R.id.tv_heart_rate);
		tvBreathRate = (TextView) v.findViewById(R.id.tv_breath_rate);
		ivHeartAnim = (ImageView) v.findViewById(R.id.iv_heart_anim);
		ivBreathAnim = (ImageView) v.findViewById(R.id.iv_breath_anim);
		tvSleepHour = (TextView) v.findViewById(R.id.tv_sleep_hour);
		tvSleepMinute = (TextView) v.findViewById(R.id.tv_sleep_minute);
		tvClockDevice = (TextView) v.findViewById(R.id.tv_clock_device);
		tvMonitorDevice = (TextView) v.findViewById(R.id.tv_monitor_device);
		tvClockTips = (TextView) v.findViewById(R.id.tv_clock_tips);
		btnStartStop = (Button) v.findViewById(R.id.btn_start_stop);
		tvMusicName = (TextView) v.findViewById(R.id.tv_music_name);
		tvAlbumName = (TextView) v.findViewById(R.id.tv_album_name);
	    tbPlay = (ToggleButton) v.findViewById(R.id.tb_play);
	    ivMusicLoading=(ImageView) v.findViewById(R.id.iv_music_loading_anim);
	    ivPlayMode=(ImageView) v.findViewById(R.id.iv_play_mode);
	    ivPreMusic=(ImageView) v.findViewById(R.id.iv_pre);
	    ivNextMusic=(ImageView) v.findViewById(R.id.iv_next);
	    ivMusicVoiceSetting=(ImageView) v.findViewById(R.id.iv_music_voice_setting);
	    mSeekBarMusicVoiceSelect=(SeekBar) v.findViewById(R.id.select_music_sb_volume);
	    mLinearLayoutPreNextLight=(LinearLayout)v.findViewById(R.id.ll_pre_next_light);
	    ivBackground=(SelectableRoundedImageView)v.findViewById(R.id.iv_page_bg);
	    mTvSleepGuide=(TextView) v.findViewById(R.id.tv_sleep_guide);
	}



	/**
	 * Rebuilds the page from the scene status. It shows exactly one of four blocks: no-alarm text,
	 * sleep tips, heart/breath rates or alarm countdown. It also sets the start/stop button label
	 * and the alarm tip, whose tag tells onClick what to do. It is called again after the alarm
	 * list closes, when the scene-stop broadcast arrives and after a successful stop, and it ends
	 * with notifyViewChange.
	 */
	public void initUI() {
		if(!isAdded()) return;

		// The device types are re-read because the scene may have changed since the last call.
		monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
		sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
		monitorDeviceTipsIcon = ContextCompat.getDrawable(mActivity, R.drawable.index_icon_problem);
		monitroDeviceIconPadding = getResources().getDimensionPixelSize(R.dimen.monitor_device_icon_margin);

		// Clearing the polling state lets a newly started scene try six times again.
		receiveRealtimeData = false;
		tryTimes = 0;
		LogUtil.log(TAG+" initUI------scene:"+GlobalInfo.getSceneStatus()+",monitorDeviceType:"+monitorDeviceType+",sleepHelperDeviceType:"+sleepHelperDeviceType
				+",online:"+GlobalInfo.isDeviceOnLine());
		if(GlobalInfo.getSceneStatus()){
			// For a running scene the button stops it. Its label is cancel_alarm when the monitor
			// is a DeviceType.isZ5 device and finish otherwise.
			if(DeviceType.isZ5(monitorDeviceType)){
			 btnStartStop.setText(R.string.cancel_alarm);
			}else{
			 btnStartStop.setText(R.string.finish);
			}
			ArrayList<SceneAlarmClock> showAlarm = SceneUtils.getShowAlarm(100, sleepHelperDeviceType);
			// A running scene with no alarm and no heart/breath device shows only the no-alarm
			// text. The tip under it asks the user to set an alarm.
			if(showAlarm.size()<=0 && !SceneUtils.hasHeartBreathDevice()){
				noClockLayout.setVisibility(View.VISIBLE);
				noClockLayout.setText(R.string.nox_no_alarm);
				sleepTipsLayout.setVisibility(View.GONE);
				heartBreathLayout.setVisibility(View.GONE);
				clockTimeLayout.setVisibility(View.GONE);
				tvClockDevice.setText(null);
				tvClockTips.setText(R.string.alarm_click_set);
				tvClockTips.setTag("setting");
			}else{
				 sleepTipsLayout.setVisibility(View.GONE);
				 noClockLayout.setVisibility(View.GONE);
				 clockTimeLayout.setVisibility(View.GONE);
				// A heart/breath device takes precedence over the countdown even when an alarm
				// exists. The rates start as animations until initHeartBreathView receives data.
				if(SceneUtils.hasHeartBreathDevice()){
					heartBreathLayout.setVisibility(View.VISIBLE);
					clockTimeLayout.setVisibility(View.GONE);
					startHeartBreathAnim();
					getRealtimeDataIfNeed();
				 }else{
					clockTimeLayout.setVisibility(View.VISIBLE);
					heartBreathLayout.setVisibility(View.GONE);
					// Guards against starting a second worker. The flag is set before submission,
					// so a second initUI that runs before the worker starts still sees it as
					// running.
					if(!isClockTaskRun){
						isClockTaskRun=true;
						ThreadUtils.executeNormalTask(clockTask);
					}
				}
				if(showAlarm.size()>0){
					SceneAlarmClock sceneAlarmClock = showAlarm.get(0);
					tvClockDevice.setText(getString(R.string.as_alarm, SleepUtil.getProductName(-1)));
					// A phone alarm while GlobalInfo.mStart is false gets the restart text and the
					// tag "restartclock". Otherwise the tip shows the alarm range with tag "nor".
					// onClick treats all three tags the same way.
					if(DeviceType.isPhone(sceneAlarmClock.deviceType) && !GlobalInfo.mStart){
						tvClockTips.setText(R.string.alarm_restart);
						tvClockTips.setTag("restartclock");
					}else{
					   tvClockTips.setText(SleepUtil.getAlarmRange(sceneAlarmClock));
					   tvClockTips.setTag("nor");
					}
				}else{
				   tvClockDevice.setText(null);
				   tvClockTips.setText(R.string.alarm_click_set);
				   tvClockTips.setTag("setting");
				}
			}
			// This assumes the parent is a HomeFragment2. Any other parent fails the cast.
			HomeFragment2 parentFragment = (HomeFragment2) getParentFragment();
			parentFragment.showAlarmTipsIfNeed();
		}else{
			// No scene is running. The button starts one, or turns on the alarm for a
			// DeviceType.isZ5 monitor, and the guide text changes to match.
			if(DeviceType.isZ5(monitorDeviceType)){
				btnStartStop.setText(R.string.turn_on_alarm);
				mTvSleepGuide.setText(R.string.alarm_effect);
				}else{
					btnStartStop.setText(R.string.start_sleep);
					mTvSleepGuide.setText(R.string.guide_detail);
				}
			// With an alarm, the sleep-tips block and the alarm range are shown. Without one, the
			// no-alarm text and the set-alarm tip are shown instead.
			ArrayList<SceneAlarmClock> showAlarm = SceneUtils.getShowAlarm(100, sleepHelperDeviceType);
			if(showAlarm.size()>0){
				sleepTipsLayout.setVisibility(View.VISIBLE);
				noClockLayout.setVisibility(View.GONE);
				heartBreathLayout.setVisibility(View.GONE);
			    clockTimeLayout.setVisibility(View.GONE);
				SceneAlarmClock sceneAlarmClock = showAlarm.get(0);
				tvClockDevice.setText(getString(R.string.as_alarm, SleepUtil.getProductName(-1)));
				tvClockTips.setText(SleepUtil.getAlarmRange(sceneAlarmClock));
				tvClockTips.setTag("nor");
			}else{
				noClockLayout.setVisibility(View.VISIBLE);
				noClockLayout.setText(R.string.nox_no_alarm);
				sleepTipsLayout.setVisibility(View.GONE);
				heartBreathLayout.setVisibility(View.GONE);
				clockTimeLayout.setVisibility(View.GONE);
				tvClockDevice.setText(null);
				tvClockTips.setText(R.string.alarm_click_set);
				tvClockTips.setTag("setting");
			}
		}
		// Refreshes the music player and the monitor-device text for the state just laid out.
		notifyViewChange();
	  }

	/**
	 * The rate numbers stay hidden while the frame animations play. Both image drawables must be
	 * AnimationDrawable, or the casts fail.
	 */
	private void startHeartBreathAnim(){
		ivHeartAnim.setVisibility(View.VISIBLE);
		ivBreathAnim.setVisibility(View.VISIBLE);
		tvHeartRate.setVisibility(View.INVISIBLE);
		tvBreathRate.setVisibility(View.INVISIBLE);
		((AnimationDrawable) ivHeartAnim.getDrawable()).start();
		((AnimationDrawable) ivBreathAnim.getDrawable()).start();
	}
	
	/**
	 * Shows the numbers and sets the animated images to GONE, so the frame animations started in
	 * startHeartBreathAnim are no longer visible.
	 */
	private void stopHeartBreathAnim(){
		tvHeartRate.setVisibility(View.VISIBLE);
		tvBreathRate.setVisibility(View.VISIBLE);
		ivBreathAnim.clearAnimation();
		ivHeartAnim.clearAnimation();
		ivBreathAnim.setVisibility(View.GONE);
		ivHeartAnim.setVisibility(View.GONE);
	}
	private void initMusicUI() {
		// Loads the music and the animations used by the volume bar. The player views are filled
		// only when there is music.
		music=HomeFragment2.mCentralManager==null ? null : HomeFragment2.mCentralManager.getCurSleepAidAlbumMusic();
		initAnimation();
		if(music!=null) {
		   notifyViewChange();
		}
	}
	public void loadPlayerPageBg () {
		// Calls music.albumImgUrl, so music must be non-null; notifyViewChange calls this only in
		// that case. An empty URL leaves the current background as it is.
		if (!TextUtils.isEmpty(music.albumImgUrl)) {
			// The same placeholder drawable is used while loading, for an empty URI and on
			// failure. Results are cached in memory and on disk.
			options=new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.index_pic_music_play_bg)
			.showImageForEmptyUri(R.drawable.index_pic_music_play_bg)
			.showImageOnFail(R.drawable.index_pic_music_play_bg)
			.cacheInMemory(true).cacheOnDisc(true).build();
			// loadImage has no target view, so the callbacks apply the result themselves: the
			// placeholder on failure, the bitmap on success.
			ImageLoader.getInstance().loadImage(music.albumImgUrl, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {	
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if (ivBackground != null) {
						ivBackground.setImageResource(R.drawable.index_pic_music_play_bg);
					}
				}
				
				// The bitmap is applied only if the view exists, the activity is alive and the
				// fragment is still added, because the callback can arrive after the page has been
				// left.
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					// loading success
					if (ivBackground != null && ActivityUtil.isActivityAlive(mActivity) && isAdded()) {
						ivBackground.setImageBitmap(bitmap);
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}
	/**
	 * The volume icon is INVISIBLE, which keeps its space in the layout, when SceneUtils.hasNoxSaw
	 * is true. The seek bar starts hidden, and the previous/next row is shown in its place.
	 */
	private void setMusicVoiceInfo() {
		if(SceneUtils.hasNoxSaw()){
			ivMusicVoiceSetting.setVisibility(View.INVISIBLE);
		}else{
			ivMusicVoiceSetting.setVisibility(View.VISIBLE);
		}
		LogUtil.e(TAG, "===mSeekBarMusicVoiceSelect音量控件==："+mSeekBarMusicVoiceSelect);
		if(mSeekBarMusicVoiceSelect!=null){
			mSeekBarMusicVoiceSelect.setVisibility(View.INVISIBLE);
			// The volume scale runs from 0 to 16. getVoloume supplies the starting position, taken
			// either from the system volume or from the saved helper volume.
			mSeekBarMusicVoiceSelect.setMax(16);
			byte voloume = getVoloume();
			mSeekBarMusicVoiceSelect.setProgress(voloume);
		}
		if(mLinearLayoutPreNextLight!=null){
			mLinearLayoutPreNextLight.setVisibility(View.VISIBLE);
		}
	}



	/**
	 * Only clears the flag. The worker ends at its next loop check, and the handler ignores ticks
	 * already queued.
	 */
	protected void stopClock() {
        isClockTaskRun=false;	
	}

	/**
	 * 获取闹钟倒计时 返回值：-1表示没有设置闹钟；否则为剩余的分钟数
	 */
	protected int getClockLeaveTime() {
		// Uses the first alarm from getShowAlarm, or returns -1 when there is none. Both calendars
		// have their seconds and milliseconds zeroed, so the difference is a whole number of
		// minutes.
		ArrayList<SceneAlarmClock> showAlarm = SceneUtils.getShowAlarm(100, sleepHelperDeviceType);
		SceneAlarmClock clock = showAlarm.size()>0 ? showAlarm.get(0) : null;
		if(clock==null) return -1;
		Calendar calendarNow = TimeUtill.getCalendar(-100);
		Calendar calendarAlarm = TimeUtill.getCalendar(-100);
		calendarNow.set(Calendar.SECOND, 0);
		calendarNow.set(Calendar.MILLISECOND, 0);
		calendarAlarm.set(Calendar.SECOND, 0);
		calendarAlarm.set(Calendar.MILLISECOND, 0);
		// The first candidate is today at the alarm's hour and minute, so differenceTimes is
		// negative or zero once that time has passed.
		calendarAlarm.set(Calendar.HOUR_OF_DAY, clock.getHour());
		calendarAlarm.set(Calendar.MINUTE, clock.getMinute());
		//得到当前时间到设定的闹钟时间的差值
		long differenceTimes = calendarAlarm.getTimeInMillis()- calendarNow.getTimeInMillis();
		// For a repeating alarm, getWeekRepeat() has seven entries indexed like getWeekIndex, and
		// 1 marks a repeat day. If today is not a repeat day, or today's time has passed, the code
		// searches for the next repeat day.
		if(!clock.isOnceAlarm()){
		int weekIndex = TimeUtill.getWeekIndex(calendarAlarm);
		//今天不重复或今天的闹钟时间已过时，查找下一个重复日
		if(clock.getWeekRepeat()[weekIndex] != 1 || differenceTimes<=0){
			//遍历一週找到日期
			int start = weekIndex+1>=7 ? 0 : weekIndex+1;
			// Forward search from tomorrow to index 6, adding j+1 days. For example, with
			// weekIndex 2 and only index 4 set, i=3 misses and i=4 (j=1) adds 2 days. A miss sets
			// differenceTimes to 0, which is how the next step knows nothing was found.
			for(int i = start,j=0;i<7;i++,j++){
				if(clock.getWeekRepeat()[i] == 1){
					calendarAlarm.add(Calendar.DAY_OF_MONTH, j+1);
					differenceTimes = calendarAlarm.getTimeInMillis()- calendarNow.getTimeInMillis();
					break;
				}else{
					differenceTimes = 0;
				}
			}
			//向前
			if(differenceTimes==0){
		       // Wrap-around search over the days before today, adding j+7 days. For example, with
		       // weekIndex 5 and only index 1 set, i=1 gives j=-4 and adds 3 days, landing on the
		       // next week's index 1.
		       for(int i = weekIndex-1,j=-1;i>=0;i--,j--){
				if(clock.getWeekRepeat()[i] == 1){
					calendarAlarm.add(Calendar.DAY_OF_MONTH, j+7);
					differenceTimes = calendarAlarm.getTimeInMillis()- calendarNow.getTimeInMillis();
					break;
				}
			  }
		       // Only today repeats and its time has passed, so the alarm moves exactly one week
		       // ahead.
		       if(differenceTimes<=0 && clock.getWeekRepeat()[weekIndex] == 1){
		    	   calendarAlarm.add(Calendar.DAY_OF_MONTH, 7);
		    	   differenceTimes = calendarAlarm.getTimeInMillis()- calendarNow.getTimeInMillis();
		       }
			}
		  }
		}else{
			//如果闹钟是单个类型，则判断是否有效
			boolean validForOnceAlarm = clock.isValidForOnceAlarm(mSp);
			if(validForOnceAlarm){
				long long1 = calendarNow.getTimeInMillis();
				long alarmLong = mSp.getLong(""+clock.seqid, 0);
				differenceTimes = alarmLong-long1;
			}
			if(differenceTimes<0){
				differenceTimes=0;
			}
		}
		// Converts milliseconds to minutes, dropping any partial minute.
		int min = (int)(differenceTimes/1000/60);
		// A value of a full day or more is reduced by one minute. For example, 1440 minutes
		// becomes 1439, which clockTask shows as 23 hours and 59 minutes.
		if(min>=24*60){
			min-=1;
		}
		return min;
	}
	/**
	 * Shows the album and the current track name and syncs the play toggle. It needs music and
	 * albumConfig set, and curPosition must be a valid index into sleepMusicList.
	 */
	private void initAlbumStatus() {
		tvAlbumName.setText("-"+music.albumName+"-");
		tvMusicName.setText(music.sleepMusicList.get(albumConfig.curPosition)
				.name);
		boolean musicIsPlaying = HomeFragment2.mCentralManager.musicIsPlaying(null);
		tbPlay.setChecked(musicIsPlaying);
	}
    /**
     * The fragment itself handles clicks through onClick. The scene-stop receiver is registered on
     * the activity here, and onDestroyView unregisters it, so both follow the view's lifetime.
     */
    private void initListener(){
    	tvMonitorDevice.setOnClickListener(this);
    	noClockLayout.setOnClickListener(this);
    	heartBreathLayout.setOnClickListener(this);
    	btnStartStop.setOnClickListener(this);
    	tbPlay.setOnCheckedChangeListener(onCheckedChangeListener);
    	ivPlayMode.setOnClickListener(this);
    	ivNextMusic.setOnClickListener(this);
    	ivPreMusic.setOnClickListener(this);
    	tvClockTips.setOnClickListener(this);
    	ivMusicVoiceSetting.setOnClickListener(this);
    	mSeekBarMusicVoiceSelect.setOnSeekBarChangeListener(seekBarChangeListener);
    	IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_brocast_sevice_scene_stop");
		mActivity.registerReceiver(receiver, intentFilter);
    }
    
    /**
     * Cancels the pending volume-bar hide and the real-time retry, and resets the counters. The
     * getRealtimeDataIfNeed call in onResume then starts a fresh chain of up to six tries.
     */
    @Override
	public void onPause() {
		super.onPause();
		LogUtil.log(TAG+" onPause----------------");
        mVolumeReceiver.unRegist();
		handler.removeMessages(MSG_HIDE_VOICE_ICON);
		handler.removeMessages(MSG_GET_REALTIMEDATA);
		receiveRealtimeData = false;
		tryTimes = 0;
	}
    
    /**
     * Stops the countdown worker and unregisters the receiver that initListener registered for
     * this view.
     */
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	stopClock();
    	mActivity.unregisterReceiver(receiver);
    }
    /**
     * Handles every click registered in initListener, switching on the view id. Some branches
     * return instead of break, which skips nothing because nothing follows the switch.
     */
    @Override
	public void onClick(View v) {
    	super.onClick(v);
    	switch(v.getId()){
    	case R.id.tv_no_clock:
    		String noClockText = noClockLayout.getText().toString();
    		// Raw data opens only when the text shows one of the two leave-bed messages that
    		// initHeartBreathView sets. The no-alarm text does nothing when tapped.
    		if(noClockText.equals(getString(R.string.Getting_Up)) || noClockText.equals(getString(R.string.pillow_leave))){
  			  Intent intent = new Intent(mActivity, RawDataActivity.class);
  			  startActivity4I(intent);
    		}
    		break;
    	case R.id.layout_heart_breath:
    		Intent intent = new Intent(mActivity, RawDataActivity.class);
    		startActivity4I(intent);
    		break;
    	case R.id.btn_start_stop:
    		LogUtil.log(TAG+" onClick startOrStop scene:"+GlobalInfo.getSceneStatus());
    		// A running scene is stopped. A DeviceType.isZ5 monitor with no alarm opens the clock
    		// list (request 1034) instead of starting. A manual start first clears the auto-start
    		// flag, which also lets the first-time phone dialog in doStartSleep appear.
    		if(GlobalInfo.getSceneStatus()){
    			doStopSleep();
    		}else if(DeviceType.isZ5(monitorDeviceType)){
    			ArrayList<SceneAlarmClock> showAlarm = SceneUtils.getShowAlarm(100, sleepHelperDeviceType);
    			if(showAlarm.size()>0){
    			  GlobalInfo.setSceneAutoStart(false);
    			  doStartSleep();
    			}else{
    			  startActivity4Result(ClockListActivity.class, 1034);
    			}
    		}else{
      		  GlobalInfo.setSceneAutoStart(false);
    		  doStartSleep();
    		}
    		break;
    	case R.id.iv_play_mode:
    		// Switches between SINGLE and SEQUENCE. The saved boolean is true for SEQUENCE, and
    		// the new mode is sent to the device through the music object before the icon updates.
    		if(albumConfig==null) return;
			if (albumConfig.playMode == MusicFromConfigAlbumPlayMode.SINGLE) {
				albumConfig.playMode = MusicFromConfigAlbumPlayMode.SEQUENCE;
			} else {
				albumConfig.playMode = MusicFromConfigAlbumPlayMode.SINGLE;
			}
			SPUtils.saveWithUserId("sp_key_sleepaid_music_is_loop", albumConfig.playMode == MusicFromConfigAlbumPlayMode.SEQUENCE);
			HomeFragment2.mCentralManager.musicPlayModeSet(music);
			updatePlayModeUI(albumConfig.playMode);
    		 break;
    	case R.id.iv_next:
    		// 下一首
			if (isShowUnloadToast()) {
				DialogUtil.showTips(mActivity, R.string.music_no_download);
				return;
			}
			HomeFragment2.mCentralManager.musicPlayNext();
    		 break;
    	case R.id.iv_pre:
    		// 上一首
			if (isShowUnloadToast()) {
				DialogUtil.showTips(mActivity, R.string.music_no_download);
				return;
			}
			HomeFragment2.mCentralManager.musicPlayPre();
    		 break;
    	case R.id.iv_music_voice_setting:
    		// First tap shows the volume bar in place of the previous/next row and schedules an
    		// automatic hide after three seconds. Second tap cancels that hide, disables the icon
    		// and fades the bar out at once. The animation listeners re-enable the icon after the
    		// row fades back in.
    		if(mSeekBarMusicVoiceSelect.getVisibility()==View.INVISIBLE){
    			mSeekBarMusicVoiceSelect.setVisibility(View.VISIBLE);
    			mLinearLayoutPreNextLight.setVisibility(View.INVISIBLE);
    			sendHandlerHideMusicVoiceSelect(true);
    		}else{
    			sendHandlerHideMusicVoiceSelect(false);	
    			ivMusicVoiceSetting.setClickable(false);
    			mSeekBarMusicVoiceSelect.startAnimation(musicAlphaAnimation);
    		}
    		 break;
    	case R.id.tv_clock_tips:
    		Object tag = v.getTag();
    		// All three alarm-tip tags open the clock list with request 1034. onActivityResult
    		// rebuilds the page for that code whatever the result.
    		if("setting".equals(tag) || "nor".equals(tag) ||"restartclock".equals(tag)){
    		   startActivity4Result(ClockListActivity.class, 1034);	
    		}
    		break;
    	case R.id.tv_monitor_device:
    		Object tag2 = v.getTag();
    		// The tag set by initMonitorDeviceView picks the action. NOT_WORKING opens
    		// SleepTimeActivity for SleepDot or Z5 monitors and shows a restart warning for other
    		// types. NOT_CONNECTED opens a help page. NONE shows a no-monitor warning.
    		if (MONITOR_TAG_NOT_WORKING.equals(tag2)) {
				if (DeviceType.isSleepDot(monitorDeviceType) || DeviceType.isZ5(monitorDeviceType)) {
					Intent intent2 = new Intent(mActivity, SleepTimeActivity.class);
					intent2.putExtra("device", GlobalInfo.user.getDevice(monitorDeviceType));
					startActivity4Result(intent2, 1032);
				} else {
					String content = getString(R.string.monitor_restart);
					DialogUtil.showWarningTips(mActivity, content, getString(R.string.confirm));
				}
			} else if (MONITOR_TAG_NOT_CONNECTED.equals(tag2)) {
				String url = SleepUtil.getDescUrl("reston_connect_fail");
				// The help-page key starts at the default and is replaced for type 22, type 3,
				// mattresses and Z5/Z6. The same value 3 selects the pillow_leave text in
				// initHeartBreathView.
				if (monitorDeviceType == 22) {
					url = SleepUtil.getDescUrl("restonz4_connect_fail");
				} else if (monitorDeviceType == 3) {
					url = SleepUtil.getDescUrl("pillow_connect_fail");
				} else if (DeviceType.isMattress(monitorDeviceType)) {
					url = SleepUtil.getDescUrl("smart_mattress_connect_fail");
				} else if (DeviceType.isZ5(monitorDeviceType) || DeviceType.isZ6(monitorDeviceType)) {
					url = SleepUtil.getDescUrl("restonz6_connect_fail");
				}
				// 跳转到网页
				Intent intent2 = new Intent(mActivity, WebViewActivity.class);
				// The chosen help URL is passed to WebViewActivity together with two boolean
				// extras.
				intent2.putExtra("extra_url", url);
				intent2.putExtra("extra_need_host", false);
				intent2.putExtra("extra_describe_url", true);
				startActivity(intent2);
			} else if (MONITOR_TAG_NONE.equals(tag2)) {
				String content = getString(R.string.no_monitor_remind);
				DialogUtil.showWarningTips(mActivity, content, getString(R.string.confirm));
			}
    		 break;
    	}
	}
    
   @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
	   LogUtil.log(TAG+" onActivityResult req:"+requestCode+",res:"+resultCode);
	   // Only request 1034, from the clock list, rebuilds the page. Other codes, including 1032
	   // and 2457, cause no action here.
	   if(requestCode==1034){
		   initUI(); 
	   }
	}
	/**
	 * The accessors let other code read mConnectedStopScene and mConnectedStartScene and clear
	 * them once the pending start or stop has been handled.
	 */
	public boolean isConnectedStopScene() {
		return mConnectedStopScene;
	}

	public void setConnectedStopScene(boolean mConnectedStopScene) {
		this.mConnectedStopScene = mConnectedStopScene;
	}
	public boolean isConnectedStartScene() {
		return mConnectedStartScene;
	}

	public void setConnectedStartScene(boolean mConnectedStartScene) {
		this.mConnectedStartScene = mConnectedStartScene;
	}
	/**
	 * Checks, in order: Bluetooth is on when the monitor is BLE and there is no Nox1; the network
	 * is up for mattress, Z6 or Nox1 with a BLE monitor; checkNoxStatus passes for Nox1 with a
	 * non-phone monitor. A failed check returns without stopping.
	 */
	public void doStopSleep() {
		if(!isAdded()) return;
		if(!SceneUtils.hasNox1() && DeviceType.isBleDevice(monitorDeviceType)){//监测设备是蓝牙设备时，判断是否打开蓝牙
			boolean isBluetoothEnabled = BluetoothUtil.isBluetoothEnabled();
			if(!isBluetoothEnabled){
				Intent enableBtLeIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
				// The stop is abandoned while the user answers the enable-Bluetooth request.
				// onActivityResult does not act on 2457, so the user has to press stop again.
				startActivityForResult(enableBtLeIntent, 2457);
				return;
			}
		}
		boolean isNetWorkAvailable = NetUtils.isNetworkConnected(mActivity);
		//智能床垫、Z6、Nox1配蓝牙监测设备时，停止需要联网
		if(!isNetWorkAvailable && (SceneUtils.hasMattress() || SceneUtils.hasZ6() || (DeviceType.isNox1(sleepHelperDeviceType) && DeviceType.isBleDevice(monitorDeviceType))
				 )){
			DialogUtil.showTips(mActivity, R.string.net_failed_try_layter);
			return;
		}
		if(SceneUtils.hasNox1() && !DeviceType.isPhone(monitorDeviceType)){//sf2监测设备不是手机时停止监测，确保当前状态正常
			boolean checkNoxStatus = SceneUtils.checkNoxStatus(mActivity,null, false);
			 if(!checkNoxStatus) {
				 return;
			 }
		}
		// Real-time polling is stopped before the scene stops, so no further realDataView requests
		// go out.
		handler.removeMessages(MSG_GET_REALTIMEDATA);
		receiveRealtimeData = false;
		tryTimes = 0;
		// With Nox1 offline and the phone as monitor, the user must confirm before stopSleepScene
		// runs. Cancel leaves the scene running.
		if(SceneUtils.hasNox1() && !GlobalInfo.isDeviceOnLine() && DeviceType.isPhone(monitorDeviceType)){
			String warningMsg = getString(R.string.nox_no_ambient);
			DialogUtil.showWarningTips(mActivity, warningMsg, getString(R.string.confirm), getString(R.string.cancel), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					stopSleepScene();
				}
			}, null);
		}else{
			stopSleepScene();
		}
	}

	/**
	 * Checks, in order, before starting: the first-time phone placement dialog; Bluetooth for a
	 * BLE monitor without Nox1; the network; a connect-fail dialog for an offline Nox1 paired with
	 * a heart/breath device or SleepDot; a firmware update check; then a prompt when phone music
	 * is playing with helper type 2. Each check returns early, and the start itself happens at the
	 * end.
	 */
	public void doStartSleep() {
		if(!isAdded()) return;
		// Shown at most once. The flag is committed before the dialog appears, and the method
		// returns, so the user has to press start again.
		if(!GlobalInfo.isSceneAutoStart() && mSp.getBoolean("is_first_time", true) && monitorDeviceType==-1){//监测设备是手机第一次点击开始睡眠时弹窗显示放置说明
			mSp.edit().putBoolean("is_first_time", false).commit();
			DialogUtil.showSucceDialog(mActivity, R.drawable.scene_pic_phone_placephone, getString(R.string.phone_put_way),getString(R.string.phone_put_way_tips));
			return;
		}
		if( !DeviceType.isNox1(sleepHelperDeviceType) && DeviceType.isBleDevice(monitorDeviceType)) {//监测设备是蓝牙设备时，判断是否打开蓝牙
			boolean isBluetoothEnabled = BluetoothUtil.isBluetoothEnabled();
			if(!isBluetoothEnabled){
				Intent enableBtLeIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
				startActivityForResult(enableBtLeIntent, 2457);
				return;
			}
		}
		boolean isNetWorkAvailable = NetUtils.isNetworkConnected(mActivity);
		//智能床垫、Z6、Nox1配蓝牙监测设备时，开始需要联网
		if(!isNetWorkAvailable && (SceneUtils.hasMattress() || SceneUtils.hasZ6() || (DeviceType.isNox1(sleepHelperDeviceType) && DeviceType.isBleDevice(monitorDeviceType))
				 )){
			DialogUtil.showTips(mActivity, R.string.net_failed_try_layter);
			return;
		}
		if(SceneUtils.hasNox1() && !GlobalInfo.isDeviceOnLine() && ((SceneUtils.hasHeartBreathDevice() || SceneUtils.hasSleepDot()))){
			DialogUtil.showConnectFailDialg(sleepHelperDeviceType, mActivity);
			return;
		}
		// The update check targets the helper device unless its type is -1 or 20000, in which case
		// it targets the monitor. For example, helper -1 with monitor 22 checks type 22.
		short realTarget = (sleepHelperDeviceType==-1 || sleepHelperDeviceType==20000) ? monitorDeviceType : sleepHelperDeviceType;
		//提示升级
		boolean checkUpdate = CheckUpdateUtil.checkUpdate(mActivity, realTarget);
		if(checkUpdate){
		   return;
		}
		// The loading indicator stays up after the start. Only the music-prompt branch hides it
		// again here.
		showLoading();
        //Nox1如果当前有音乐在播放，那么弹出提示对话框
		if(sleepHelperDeviceType==2 && AppManager.getInstance(mActivity).musicIsPlaying(null)){
			hideLoading();
			 final DialogBean dialogBean = new DialogBean();
				dialogBean.setBtnLeftName(getString(R.string.no));
				dialogBean.setBtnRightName(getString(R.string.yes));
				dialogBean.setTitle(getString(R.string.title_sleepaid_nox_music));
				String content = getString(R.string.Nox1_no_xmla_detail1);
				dialogBean.setContent(SleepUtil.appNamePlaceHolder(mActivity, content));
				UnifiedButtonListender unifiedButtonListender = new UnifiedButtonListender() {
					
					
					@Override
					public void rightButton(CommonDialog dialog) {
				      // musicOpenFlag is read before clearPlayingMusic: 1 if phone music was
				      // playing, 0 if not. music must be non-null here because its fields are
				      // written directly.
				      byte musicOpenFlag = (byte) (AppManager.getInstance(mActivity).musicIsPlaying(null) ? 1: 0);
					  AppManager.getInstance(mActivity).clearPlayingMusic();
					//将默认专辑音乐填充给music
					  SceneItem sceneItem = SceneUtils.getDefaultSceneItem();
					  // The volume comes from the saved helper volume, defaulting to 6. The
					  // playback config is looked up by the default album's id.
					  music.musicOpenFlag=musicOpenFlag;
					  music.voloume=(byte)SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
					  music.albumName=sceneItem.albumName;
					  music.musicFrom=MusicFrom.SLEEPACE_ALBUM;
					  music.albumImgUrl=sceneItem.playerPageBgUrl;
					  music.trackImgUrl=sceneItem.indexPageImgUrl;
					  music.musicFromConfig=music.getMusicFromConfig((int)sceneItem.albumId);
					  music.description=sceneItem.description;
					  // The track list is emptied and playback moves to the device.
					  // initMusicNameView then shows only the new album name, because the empty
					  // list skips the track-name update.
					  music.sleepMusicList.clear();
					  music.playWay=PlayWay.DEVICE;
  					  music.isLoading=false;
					  initMusicNameView();
					  doStartSleep();
					}
					
					@Override
					public void leftButton(CommonDialog dialog) {
						
					}
				};
				DialogUtil.showUnifiedDialog(mActivity, dialogBean,unifiedButtonListender, true);
		 return;
		}
		// Clears the gesture flag before the new scene starts.
		GlobalInfo.isCloseMusicFromGesture=false;
		SleepSceneConfig config = SceneUtils.getSleepSceneConfig();
		LogUtil.e(TAG, "=====SleepFragment config===:"+config);
		//sf2光效状态
		if(HomeFragment2.mCentralManager.getSleepAidManager() instanceof INoxManager){
			int intValue = SPUtils.getWithUserId("key_light_flag", 1).intValue();
			LogUtil.log(TAG+" doStartSleep lightFlag:"+intValue);
			if(config.light!=null){
			   config.light.lightFlag=(byte)intValue;
			}
		}
		//配置音乐
		config.music  = music;
		LogUtil.log(TAG+" startscene connS:"+HomeFragment2.mCentralManager.getConnectionState()+",sleepHelperDeviceLineState:"+GlobalInfo.isDeviceOnLine()+",config:"+config);
		// When connected, the scene starts at once. When the monitor type is -1 with a Nox, or
		// there is no heart/breath device and the helper type is -1, it also starts at once and a
		// Nox is connected afterwards. Otherwise mConnectedStartScene is set and only a connection
		// is requested.
		if(HomeFragment2.mCentralManager.getConnectionState() == CONNECTION_STATE.CONNECTED){
			HomeFragment2.mCentralManager.sceneStart(100, false, config);
		}else if((monitorDeviceType==-1 && SceneUtils.hasNox()) || (!SceneUtils.hasHeartBreathDevice() && sleepHelperDeviceType==-1)){//手机、Nox监测时和无心率监测设备时
			HomeFragment2.mCentralManager.sceneStart(100, false, config);
			if(SceneUtils.hasNox()){
			   HomeFragment2.mCentralManager.connectDevice();
			}
		}else{
			mConnectedStartScene=true;
			HomeFragment2.mCentralManager.connectDevice();
		}
		
	}



	/**
	 * Reads the monitor type fresh from SceneUtils. A disconnected manager is connected first and
	 * mConnectedStopScene is set. If already connected, or with a Nox and a phone monitor, or with
	 * a Z5 monitor, sceneStop is sent directly.
	 */
	private void stopSleepScene() {
		showLoading();
        short monitorType = SceneUtils.getMonitorDeviceType(100);
		if(!HomeFragment2.mCentralManager.isConnected() && (!SceneUtils.hasNox() || !DeviceType.isPhone(monitorType)) && !DeviceType.isZ5(monitorType)){
			HomeFragment2.mCentralManager.connectDevice();
			setConnectedStopScene(true);
		}else{
			HomeFragment2.mCentralManager.sceneStop(100);
		}
	}

   /**
    * Needs music and albumConfig non-null; notifyViewChange sets albumConfig first. The track name
    * changes only when curPosition is a valid index, otherwise the previous name stays. The
    * compound drawables are always cleared.
    */
   private void initMusicNameView() {
	if(!isAdded()) return;
	tvAlbumName.setText("- "+music.albumName+" -");
	tvMusicName.setTag(null);
    if (music.sleepMusicList.size()>0 && albumConfig.curPosition>=0 && albumConfig.curPosition<music.sleepMusicList.size()) {
		    if(!tvMusicName.getText().equals(music.sleepMusicList.get(albumConfig.curPosition).name)){
		         tvMusicName.setText(music.sleepMusicList.get(albumConfig.curPosition).name);
		    }
	}
		tvMusicName.setCompoundDrawables(null, null, null, null);
   }

	/**
	 * SEQUENCE shows the loop icon, and every other mode shows the single-track icon.
	 */
	private void updatePlayModeUI(MusicFromConfigAlbumPlayMode playMode) {
		if (playMode == MusicFromConfigAlbumPlayMode.SEQUENCE) {
			LogUtil.e(TAG,"==更新播放模式，顺序播放====");
			ivPlayMode.setImageResource(R.drawable.btn_player_music_loop);
		} else {
			LogUtil.e(TAG,"==更新播放模式，单曲循环====");
			ivPlayMode.setImageResource(R.drawable.btn_player_music_single);
		}
	}
    

	/**
	 * The tag is false during setChecked so onCheckedChangeListener ignores this code-driven
	 * change. It is then set to true so later user taps start or pause music.
	 */
	private void initMusicStatusView() {
		tbPlay.setTag(false);
		boolean musicIsPlaying = HomeFragment2.mCentralManager.musicIsPlaying(null);
		tbPlay.setChecked(musicIsPlaying);
		tbPlay.setTag(true);
	}

	/**
	 * Runs only when the fragment is attached and music exists; otherwise the views keep their
	 * previous state. It attaches an album config to music when missing, sends the play mode to
	 * the device each time, loads the background, updates the monitor text and track name, and
	 * syncs the play toggle.
	 */
	public void notifyViewChange() {
		// 音乐
		music=HomeFragment2.mCentralManager==null ? null : HomeFragment2.mCentralManager.getCurSleepAidAlbumMusic();
		if(isAdded() && music!=null){
			monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
			sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
			// A music object without an album config gets a new default one. The same instance is
			// stored in albumConfig and in music, so both share one playMode and curPosition.
			if (music.musicFromConfig instanceof MusicFromConfigAlbum) {
					albumConfig = (MusicFromConfigAlbum) music.musicFromConfig;
			} else {
					albumConfig = new MusicFromConfigAlbum();
					music.musicFromConfig = albumConfig;
			}
			HomeFragment2.mCentralManager.musicPlayModeSet(music);
			updatePlayModeUI(albumConfig.playMode);
			loadPlayerPageBg();
			// The aroma state is only written to the log.
			boolean aromaOpen = isAromaOpen();
			LogUtil.log(TAG+" notifyViewChange sceneStatus:"+GlobalInfo.getSceneStatus()+",connS:"+HomeFragment2.mCentralManager.getConnectionState()+",online:"+GlobalInfo.isDeviceOnLine()+",light:"+GlobalInfo.mIsLightOpen+",isAromaOpen:"+aromaOpen);
			// A running scene always shows the monitor text. The Nox, mattress and other branches
			// all call initMusicNameView.
			if(GlobalInfo.getSceneStatus()){
				initMonitorDeviceView();
				if(SceneUtils.hasNox()){
					if(HomeFragment2.mCentralManager.getConnectionState() == CONNECTION_STATE.CONNECTED &&(!SceneUtils.hasNox1() || GlobalInfo.isDeviceOnLine())){
						initMusicNameView();//Nox已连接，或者SF2在线时（包括设备在手机与睡眠辅助时）
					}else{
						// A running Nox scene that is disconnected, or has an offline Nox1, also
						// marks the light as off in GlobalInfo.
						GlobalInfo.mIsLightOpen=false;
	                	initMusicNameView();//nox未连接，或者SF2不在线时
					}	
				}else if(SceneUtils.hasMattress()){
					if(HomeFragment2.mCentralManager.getConnectionState() == CONNECTION_STATE.CONNECTED && GlobalInfo.isDeviceOnLine()){
						initMusicNameView();
					}else{
						initMusicNameView();
					}
				}else{
					initMusicNameView();
				}
			}
			else{
				// With no scene running, the monitor text is shown for Z5, and for Z6 only when it
				// is not both connected and online. In every other case it is hidden.
				if(SceneUtils.hasZ5()){
					initMonitorDeviceView();
				}else if(SceneUtils.hasZ6()){
					if(HomeFragment2.mCentralManager.getConnectionState()==CONNECTION_STATE.CONNECTED && GlobalInfo.isDeviceOnLine()){
						tvMonitorDevice.setVisibility(View.INVISIBLE);
					}else{
						initMonitorDeviceView();
					}
				}else{
					tvMonitorDevice.setVisibility(View.INVISIBLE);
				}
				if(SceneUtils.hasNox()){
					if(HomeFragment2.mCentralManager.getConnectionState() == CONNECTION_STATE.CONNECTED &&(!SceneUtils.hasNox1() || GlobalInfo.isDeviceOnLine())){
						initMusicNameView();
					}else{
						initMusicNameView();
					}	
				}else if(SceneUtils.hasMattress()){
					if(HomeFragment2.mCentralManager.getConnectionState() == CONNECTION_STATE.CONNECTED && GlobalInfo.isDeviceOnLine()){
						initMusicNameView();
					}else{
						initMusicNameView();
					}
				}else{
					initMusicNameView();
				}
			}
			// Syncs the play toggle last, with the tag guard set, so the user-action listener does
			// not fire.
			initMusicStatusView();
		}
	}

    /**
     * Returns false when noxWorkMode or its aromatherapy speed is null. Any speed other than CLOSE
     * counts as open.
     */
    private boolean isAromaOpen() {
    	boolean isOpen=false;
    	if(GlobalInfo.noxWorkMode!=null && GlobalInfo.noxWorkMode.aromatherapySpeed!=null){
    		isOpen= GlobalInfo.noxWorkMode.aromatherapySpeed!=AromatherapySpeed.CLOSE;
    	}else{
    		isOpen=false;
    	}
    	return isOpen;
	}

	/**
	 * Returns true only for an album-config track at a valid curPosition that is not downloaded
	 * and would play on the phone. Device playback and out-of-range positions never block.
	 */
	private boolean isShowUnloadToast() {
		if(music!=null && music.musicFromConfig instanceof Music.MusicFromConfigAlbum){
			MusicFromConfigAlbum config = (MusicFromConfigAlbum) music.musicFromConfig;
			if (music != null && music.sleepMusicList.size()>config.curPosition && config.curPosition>=0 && !music.sleepMusicList.get(config.curPosition).isLoaded() && music.playWay==PlayWay.PHONE ) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 初始化心率、呼吸率数据显示
	 * @param bean 实时数据，为null时显示"--"
	 */
	public void initHeartBreathView(RealTimeBean bean) {
		// Ignored when the fragment is detached, no scene is running, or the bean's device state
		// is 2. A bean marks data as received and resets tryTimes. Status 1 returns early, leaving
		// the waiting animation running.
		if(!isAdded() ||  !GlobalInfo.getSceneStatus() || (bean!=null && bean.getDeviceState()==2)) return;
		if(bean!=null){
			receiveRealtimeData = true;
			tryTimes = 0;
			if(bean.getStatus()==1){
				return;
			}else{
				stopHeartBreathAnim();
			}
		}else{
			stopHeartBreathAnim();
		}
		// A null bean, sent by initMonitorDeviceView when the device is disconnected, shows "--"
		// for both rates.
		if(bean == null){
			heartBreathLayout.setVisibility(View.VISIBLE);
			noClockLayout.setVisibility(View.GONE);
			tvHeartRate.setText("--");
			tvBreathRate.setText("--");
		}else{
			// Status 5 replaces the rates with a leave-bed message, which uses the pillow wording
			// for monitor type 3. onClick opens raw data when that text is tapped.
			if(bean.getStatus()==5){//离床时显示离床提示
				noClockLayout.setVisibility(View.VISIBLE);
				heartBreathLayout.setVisibility(View.GONE);
				if(monitorDeviceType==3){
					noClockLayout.setText(R.string.pillow_leave);
				}else{ 
				    noClockLayout.setText(R.string.Getting_Up);
				}
			}else{
				heartBreathLayout.setVisibility(View.VISIBLE);
				noClockLayout.setVisibility(View.GONE);
				// The rates are shown as whole numbers through the int cast.
				tvHeartRate.setText((int)bean.getHeartRate() + "");
				tvBreathRate.setText((int)bean.getBreathRate() + "");
			}
		}
	}
	/**
	 * 初始化监测设备显示信息
	 */
	public void initMonitorDeviceView() {
		
		// Takes the first matching case: no monitor, phone, mattress, RestOn, pillow, then
		// SleepDot or Z5. Each sets the text and the tag that onClick uses. Disconnected states
		// also clear the rates to "--" through initHeartBreathView(null).
		if(!isAdded()) return;
		tvMonitorDevice.setVisibility(View.VISIBLE);
		// A new span is made on each call. It is used only by the warning texts, where it draws
		// the problem icon.
		MyImageSpan span = new MyImageSpan(mActivity,
				R.drawable.index_icon_problem);
		LogUtil.log(TAG+" initMonitorDeviceView monitorDeviceType:"+monitorDeviceType+",connS:"+HomeFragment2.mCentralManager.getConnectionState()+",monitorDevicePhone:"+SceneUtils.isMonitorDevicePhone()+",working:"+GlobalInfo.isMonitorDeviceWorking);
		if(SceneUtils.isMonitorDeviceNull()){//没有监测设备
			String text = getString(R.string.monitor_no_start);
			tvMonitorDevice.setText(text);
			tvMonitorDevice.setTag(MONITOR_TAG_NONE);			
		}else if(SceneUtils.isMonitorDevicePhone()){//设备为手机时，不需要连接设备
			if(AppManager.getInstance(mActivity).getCollectStatus()){
				String tips = mActivity.getString(R.string.is_monitoring, getString(R.string.phone_name));
				tvMonitorDevice.setTag(MONITOR_TAG_WORKING);
				tvMonitorDevice.setText(tips);
			}else{
				String tips = mActivity.getString(R.string.phone_not_monitoring)+ "   ";
				int length = tips.length();
				SpannableString spanText = new SpannableString(tips);
				// Three spaces are appended and the span covers the last one. For a text of length
				// n, the span runs from n-1 to n, so the icon replaces that final space.
				// subSequence keeps the whole text together with its span.
				spanText.setSpan(span, length-1, length,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				tvMonitorDevice.setText(spanText.subSequence(0, length));
				tvMonitorDevice.setTag(MONITOR_TAG_NOT_WORKING);
			}
		}else if(SceneUtils.hasMattress()){
			// A mattress paired with Nox1 leaves the text and tag as they were, apart from the
			// view being made VISIBLE above.
			if(SceneUtils.hasNox1()){
			}else{
				// The text is hidden while a connection is in progress and shown in any other
				// connection state.
				if(HomeFragment2.mCentralManager.getConnectionState() == CONNECTION_STATE.CONNECTING){
				   tvMonitorDevice.setVisibility(View.INVISIBLE);
				}else{
				   tvMonitorDevice.setVisibility(View.VISIBLE);
				}
			// Assumes the monitor manager is a WifiMattressManager whenever a mattress is present;
			// any other type fails the cast.
			boolean onLine = ((WifiMattressManager) HomeFragment2.mCentralManager.getMonitorManager()).isOnLine();
			if(HomeFragment2.mCentralManager.getConnectionState() == CONNECTION_STATE.CONNECTED && onLine){
				if(GlobalInfo.isMonitorDeviceWorking){
					String tips = mActivity.getString(R.string.is_monitoring, getString(R.string.smart_mattress_name));
					tvMonitorDevice.setText(tips);
					tvMonitorDevice.setTag(MONITOR_TAG_WORKING);
				}else{
					String tips = mActivity.getString(R.string.not_monitoring, getString(R.string.smart_mattress_name))+ "   ";
					int length = tips.length();
					SpannableString spanText = new SpannableString(tips);
					spanText.setSpan(span, length-1, length,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					tvMonitorDevice.setText(spanText.subSequence(0, length));
					tvMonitorDevice.setTag(MONITOR_TAG_NOT_WORKING);
				}
			}else{
				String tips = mActivity.getString(R.string.not_connect, getString(R.string.smart_mattress_name))+ "   ";
				int length = tips.length();
				SpannableString spanText = new SpannableString(tips);
				spanText.setSpan(span, length-1, length,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				tvMonitorDevice.setText(spanText.subSequence(0, length));
				tvMonitorDevice.setTag(MONITOR_TAG_NOT_CONNECTED);
				initHeartBreathView(null);
			}
		}
		}else if(SceneUtils.hasRestOn()){
			String deviceTypeName = SleepUtil.getDeviceTypeName(monitorDeviceType);
			if(SceneUtils.hasNox1()){
				// With Nox1, the RestOn state comes from NoxManager's BLE online flag, not the
				// central connection state. The cast assumes the sleep-aid manager is a
				// NoxManager.
				boolean isBleOnline = ((NoxManager) HomeFragment2.mCentralManager.getSleepAidManager()).isBleOnline();
				if(isBleOnline){
					if(GlobalInfo.isMonitorDeviceWorking){
						String tips = mActivity.getString(R.string.is_monitoring, deviceTypeName);
						tvMonitorDevice.setText(tips);
						tvMonitorDevice.setTag(MONITOR_TAG_WORKING);
					}else{
						String tips = mActivity.getString(R.string.not_monitoring, deviceTypeName)+ "   ";
						int length = tips.length();
						SpannableString spanText = new SpannableString(tips);
						spanText.setSpan(span, length-1, length,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						tvMonitorDevice.setText(spanText.subSequence(0, length));
						tvMonitorDevice.setTag(MONITOR_TAG_NOT_WORKING);
					}
				}else{
					String tips = mActivity.getString(R.string.not_connect, deviceTypeName)+ "   ";
					int length = tips.length();
					SpannableString spanText = new SpannableString(tips);
					spanText.setSpan(span, length-1, length,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					tvMonitorDevice.setText(spanText.subSequence(0, length));
					tvMonitorDevice.setTag(MONITOR_TAG_NOT_CONNECTED);
					initHeartBreathView(null);
				}
			}else{
				if(HomeFragment2.mCentralManager.getConnectionState() == CONNECTION_STATE.CONNECTING){
					   tvMonitorDevice.setVisibility(View.INVISIBLE);
					}else{
					   tvMonitorDevice.setVisibility(View.VISIBLE);
					}
				// Only Z6 also needs the device reported online. Other RestOn types count as
				// online as soon as the manager is connected.
				boolean restonOnline=true;
				if(DeviceType.isZ6(monitorDeviceType)){
					restonOnline=GlobalInfo.isDeviceOnLine();
				}
				LogUtil.log(TAG+" initMonitorDeviceView only reston online:"+restonOnline+",connS:"+HomeFragment2.mCentralManager.getConnectionState());
				if(HomeFragment2.mCentralManager.getConnectionState() == CONNECTION_STATE.CONNECTED && restonOnline){
					if(GlobalInfo.isMonitorDeviceWorking){
						String tips = mActivity.getString(R.string.is_monitoring, deviceTypeName);
						tvMonitorDevice.setText(tips);
						tvMonitorDevice.setTag(MONITOR_TAG_WORKING);
					}else{
						String tips = mActivity.getString(R.string.not_monitoring, deviceTypeName)+ "   ";
						int length = tips.length();
						SpannableString spanText = new SpannableString(tips);
						spanText.setSpan(span, length-1, length,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						tvMonitorDevice.setText(spanText.subSequence(0, length));
						tvMonitorDevice.setTag(MONITOR_TAG_NOT_WORKING);
					}
				}else{
					String tips = mActivity.getString(R.string.not_connect, deviceTypeName)+ "   ";
					int length = tips.length();
					SpannableString spanText = new SpannableString(tips);
					spanText.setSpan(span, length-1, length,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					tvMonitorDevice.setText(spanText.subSequence(0, length));
					tvMonitorDevice.setTag(MONITOR_TAG_NOT_CONNECTED);
					initHeartBreathView(null);
				}
			}
		}else if(SceneUtils.hasPillow()){
			if(SceneUtils.hasNox1()){
			}else{
			//监测设备是枕头时
			if(HomeFragment2.mCentralManager.getConnectionState() == CONNECTION_STATE.CONNECTED){
				if(GlobalInfo.isMonitorDeviceWorking){
					String tips = mActivity.getString(R.string.is_monitoring, getString(R.string.pillow_name2));
					tvMonitorDevice.setText(tips);
					tvMonitorDevice.setTag(MONITOR_TAG_WORKING);
				}else{
					String tips = mActivity.getString(R.string.not_monitoring, getString(R.string.pillow_name2))+ "   ";
					int length = tips.length();
					SpannableString spanText = new SpannableString(tips);
					spanText.setSpan(span, length-1, length,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					tvMonitorDevice.setText(spanText.subSequence(0, length));
					tvMonitorDevice.setTag(MONITOR_TAG_NOT_WORKING);
				}
			}else{
				String tips = mActivity.getString(R.string.not_connect, getString(R.string.pillow_name2))+ "   ";
				int length = tips.length();
				SpannableString spanText = new SpannableString(tips);
				spanText.setSpan(span, length-1, length,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				tvMonitorDevice.setText(spanText.subSequence(0, length));
				tvMonitorDevice.setTag(MONITOR_TAG_NOT_CONNECTED);
				initHeartBreathView(null);
			}
		}
		}else if(SceneUtils.hasSleepDot() || SceneUtils.hasZ5()){
			// SleepDot and Z5 are judged only by isInMoniteRange, so this case never produces
			// MONITOR_TAG_NOT_CONNECTED.
			if(SceneUtils.isInMoniteRange(GlobalInfo.user.getDevice(monitorDeviceType))){
				String tips = mActivity.getString(R.string.is_monitoring, SleepUtil.getDeviceTypeName(monitorDeviceType));
				tvMonitorDevice.setText(tips);
				tvMonitorDevice.setTag(MONITOR_TAG_WORKING);
			}else{
				String tips = mActivity.getString(R.string.not_monitoring, SleepUtil.getDeviceTypeName(monitorDeviceType))+ "   ";
				int length = tips.length();
				SpannableString spanText = new SpannableString(tips);
				spanText.setSpan(span, length-1, length,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				tvMonitorDevice.setText(spanText.subSequence(0, length));
				tvMonitorDevice.setTag(MONITOR_TAG_NOT_WORKING);
			}
		}
	}
	
	/**
	 * Exists only between onStartTrackingTouch, which creates it, and onStopTrackingTouch, which
	 * ends it and sets it to null.
	 */
	private SendVolumeTask sendVolumeTask;
	

	
	/**
	 * A drag cancels the auto-hide and starts a sender thread. Each change during the drag stores
	 * the volume and queues a trigger. Releasing the bar sends the final volume, schedules the
	 * hide again and sets the icon for zero or non-zero volume.
	 */
	private OnSeekBarChangeListener seekBarChangeListener=new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			sendHandlerHideMusicVoiceSelect(true);
			int progress = seekBar.getProgress();
			// Runs on the main thread and sends the final value synchronously. It needs the
			// sendVolumeTask created in onStartTrackingTouch.
			sendVolumeTask.stopTask(progress);
			sendVolumeTask=null;
			if(seekBar.getProgress()==0){
				ivMusicVoiceSetting.setImageResource(R.drawable.btn_player_voice0);
			}else{
				ivMusicVoiceSetting.setImageResource(R.drawable.btn_player_voice);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			sendHandlerHideMusicVoiceSelect(false);
			sendVolumeTask = new SendVolumeTask();
			ThreadUtils.executeNormalTask(sendVolumeTask);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (music != null) {
				    // Progress 0 is ignored here, so music.voloume is never set to 0. stopTask
				    // also raises a final 0 to 1.
				    if(progress==0){//进度不能等于0
				    	return;
				    }
					// Changes made by code skip the device check. User drags must pass
					// SceneUtils.checkNoxStatus, or the value is not stored.
					boolean isCanSetVoloume=(!fromUser || SceneUtils.checkNoxStatus(mActivity, music,false));
					if (!isCanSetVoloume) {
						return;
					}
					music.voloume = (byte) progress;
					// 用户拖动时才发送到设备
					if (fromUser && sendVolumeTask != null) {
						// The queued Integer only triggers a send. The thread sends music, so the
						// device receives the latest music.voloume, not the queued number.
						sendVolumeTask.addValue(progress);
					}
					SPUtils.save("sp_key_sleephelper_volume",progress);
				}
			}
	};

	/**
	 * Starts or pauses music when the user flips the play toggle. With no music, or an
	 * undownloaded phone track, the toggle goes back to unchecked instead.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Object tag = buttonView.getTag();
			//代码设置选中状态时不处理
			if(tag!=null && !Boolean.valueOf(tag.toString())){
				return;
			}
			if(music==null){
				tbPlay.setChecked(false);
				return;
			}
			if(isShowUnloadToast()){
				tbPlay.setChecked(false);
				DialogUtil.showTips(mActivity, R.string.music_no_download);
				return;
			}
			LogUtil.e(TAG, "====onCheckedChanged==:"+isChecked);
			if(isChecked){
				HomeFragment2.mCentralManager.musicStart(music);
			}else{
				HomeFragment2.mCentralManager.musicPause(music);
			}
		}
	};
	
	/**
	 * true posts a hide three seconds from now, and false removes every pending hide message.
	 */
	private void sendHandlerHideMusicVoiceSelect(boolean isHide3S) {
		if(isHide3S){
			handler.sendEmptyMessageDelayed(MSG_HIDE_VOICE_ICON, 3000);
		}else{
			handler.removeMessages(MSG_HIDE_VOICE_ICON);
		}
	}

/**
 * Rebuilds the page when the action "action_brocast_sevice_scene_stop" arrives. initListener
 * registers it on the activity.
 */
private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("action_brocast_sevice_scene_stop".equals(action)){
				//睡眠辅助停止时
				initUI();
			}	
		}
	};

	/**
	 * 睡眠上报结果
	 */
	public void sceneStopResult(CallbackData data) {
		 // Handles the result of a stop request. It hides the loading indicator, records the
		 // result in GlobalInfo and refreshes the scene status before branching.
		 if (!isAdded()) {
			 return;
		 }
		 hideLoading();
		 boolean sceneStopSuccess = data.isSuccess();
		 GlobalInfo.setShowReportResult(sceneStopSuccess);
		 SceneUtils.updateSceneStatus();
		 LogUtil.log(TAG+" sceneStopResult:"+sceneStopSuccess);
		 // On failure with a Nox, statuses 15, 13 and 12 go to SleepUtil.checkNoxStatus, and any
		 // other status shows the connect-fail dialog for the helper type. Without a Nox, the
		 // dialog uses the monitor type.
		 if (!sceneStopSuccess) {
              if(SceneUtils.hasNox()){
				 if(data.getStatus()==15 || data.getStatus()==13 || data.getStatus()==12){ //停止监测过程中的异常数据的提示展示
					 SleepUtil.checkNoxStatus(mActivity,data.getStatus());
				 }else{
					 DialogUtil.showConnectFailDialg(sleepHelperDeviceType, mActivity);
				 }
			 }else{
				 DialogUtil.showConnectFailDialg(monitorDeviceType, mActivity);
			 }
		}else {
			// On success the page is rebuilt for the stopped scene. Except for Z5 monitors,
			// history is then downloaded with the loading indicator shown again.
			initUI();
			if(!DeviceType.isZ5(monitorDeviceType)){
				showLoading();
				long time = System.currentTimeMillis();
				// The next record id is one past the stored value (for example, 41 gives 42). The
				// end time is the current time in whole seconds, from milliseconds divided by
				// 1000.
				int seqid = new SleepDataRemarkDao().getSleepData(GlobalInfo.user.getUserId())+1;
				int endTime = (int) (time/1000);
				HomeFragment2.mCentralManager.downHistory(seqid, endTime, null);
			}
		}
	}

	/**
	 * Worker that sends volume to the device while the bar is dragged. After a 100 ms start delay
	 * it checks the queue every 50 ms, taking at most one trigger per tick. It holds mLock while
	 * sending so its sends do not interleave with the final send in stopTask.
	 */
	private class SendVolumeTask extends Thread {

		
		LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
		/**
		 * Set by stopTask on the main thread and read by the loop. After it is set, any triggers
		 * still queued are dropped.
		 */
		boolean sendOver = false;

		/**
		 * A zero-length array used only as the monitor object for synchronized.
		 */
		byte[] mLock = new byte[0];

		@Override
		public void run() {

			SystemClock.sleep(100);

			while (!sendOver) {
				SystemClock.sleep(50);
				// Checked again after each sleep, so a stop that happens during the pause ends the
				// loop without one more send.
				if (sendOver) {
					return;
				}
				Integer value = values.poll();

				if (value != null) {
					synchronized (mLock) {
							HomeFragment2.mCentralManager.musicVolumeSet(music);
					}
				}
			}
		}

		/**
		 * sendOver is set first so the worker stops taking values. Then, under the lock, the final
		 * volume (0 raised to 1) is stored in music, sent and saved as the helper volume.
		 */
		public void stopTask(int progress) {
			sendOver = true;
			synchronized (mLock) {
				if(progress==0){
			    	progress=1;
			    }
				if (music != null) {
					music.voloume = (byte) progress;
					HomeFragment2.mCentralManager.musicVolumeSet(music);
				}
				LogUtil.logE(TAG+"   onProgressChanged   保存音量："+progress);
				LogUtil.log(TAG+" stopTask volume:"+progress);
				SPUtils.save("sp_key_sleephelper_volume",progress);
			}
		}

		public void addValue(int value){
			values.offer(value);
		}
	}
	
	/**
	 * For an AppManager helper the value comes from the phone's music stream. For other helpers it
	 * is the saved helper volume, defaulting to 6.
	 */
	private byte getVoloume() {
		if(HomeFragment2.mCentralManager.getSleepAidManager() instanceof AppManager){
			//手机的音量读取为系统音量
			return getSystemVoloume();
		}else{
			byte voloumeFromSp=SPUtils.get("sp_key_sleephelper_volume", 6).byteValue();
			return voloumeFromSp;
		}
	}
	
	private byte getSystemVoloume() {
		mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Scales the stream volume onto the 16-step bar and adds 1. For example, with max 15 and
		// current 7, 112/15 is 7 in integer division, giving 8. The result is also saved as the
		// helper volume.
		int voloume = (currentVolume*16)/maxVolume+1;
		LogUtil.logE(TAG +"  当前系统音量："+voloume);
		SPUtils.save("sp_key_sleephelper_volume", voloume);
		return (byte) voloume;
	}

	 /**
	  * Each animation is loaded once and reused, and the listeners are attached again on every
	  * call. The bar fade disables the volume icon. When it ends, the bar is hidden and the row
	  * fades in, and when that ends, the row is shown and the icon is clickable again.
	  */
	 private void initAnimation() {
		 if(musicAlphaAnimation == null) musicAlphaAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_alpha_music_select);
		 if(musicAlphaPreNextLightLinearLayout == null) musicAlphaPreNextLightLinearLayout = AnimationUtils.loadAnimation(mActivity, R.anim.anim_alpha_music_select2);
		 if(loadingMusicAnim == null) loadingMusicAnim = AnimationUtils.loadAnimation(mActivity, R.anim.music_loading);
		 
		 musicAlphaAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				ivMusicVoiceSetting.setClickable(false);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mSeekBarMusicVoiceSelect.setVisibility(View.INVISIBLE);
				mLinearLayoutPreNextLight.startAnimation(musicAlphaPreNextLightLinearLayout);
			}
		});
 
		 musicAlphaPreNextLightLinearLayout.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				ivMusicVoiceSetting.setClickable(false);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				 mLinearLayoutPreNextLight.setVisibility(View.VISIBLE);
				 ivMusicVoiceSetting.setClickable(true);
			}
		});
	 }
	 
}
