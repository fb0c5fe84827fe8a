/*
 * A shared base for the app's screens: it wires common setup, navigation helpers, a loading dialog
 * and media-key handling. onCreate loads the application and its preferences, applies the
 * lock-screen window flags, and calls the subclass's init. It then gives header back buttons a
 * default finish and registers the activity and its receivers. finish and onDestroy undo that
 * registration. The start helpers all tag the launched Intent with EXTRA_FROM so the next screen
 * knows its caller. onResume re-uploads the 12/24-hour setting when it changed and a login is
 * stored. Media keys and media-button broadcasts drive music through AppManager.
 */
package com.renledex.xiangshui.common.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Optional;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.views.CommonHeadView;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devices.bean.Nox2Gesture;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.SplashActivity;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 功能描述：所有activity的基类，额外扩展基础功能
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener{

	/**
	 * Holds the runtime subclass's simple name; it is used in log lines and as the default
	 * EXTRA_FROM value passed to launched screens.
	 */
	public String TAG = getClass().getSimpleName();
	/** 当前activity */
	public BaseActivity mContext;
	/**
	 * 启动来源界面的extra key
	 */
	public static final String EXTRA_FROM = "extra_from";

	/**全局Application*/
	public SleepaceApplication mApp;
	/**
	 * The application's shared preferences instance, read for login state, the keep-front flag and
	 * the saved hour format.
	 */
	public SharedPreferences mSp;
	/**
	 * 启动当前界面的来源界面
	 */
	public String mFrom;

    /**
     * Optional, so screens without a header layout leave these null; the null checks in onCreate
     * depend on that.
     */
    @InjectView(R.id.header)
    @Optional
	public HeaderView mHeaderView;
	@InjectView(R.id.view_head)
	@Optional
	public CommonHeadView mCommonHeadView;

	/**初始化view*/
	public abstract void init(Bundle savedInstanceState);
	/** loading对话框 */
	private  LoadingDialog mLoadingDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (SleepaceApplication) getApplication();

		mSp = mApp.mSp;

		mContext = this;
		// Null when the launcher did not set EXTRA_FROM.
		mFrom = getIntent().getStringExtra(EXTRA_FROM);
		
		LogUtil.log(TAG+" onCreate mFrom:"+mFrom);
		//设置所有页面都主动点亮屏幕
		keepActivityFront();
		// init runs before the listener checks below, so a subclass that injects its views and
		// sets its own left listener there keeps it; only headers still without a listener get the
		// default finish.
		init(savedInstanceState);
		if (mHeaderView != null && null == mHeaderView.getLeftListener()) {
			mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
				@Override
				public void onLeftClick(View v) {
					finish();
				}
			});
		}
		if (mCommonHeadView != null && null == mCommonHeadView.getLeftListener()) {
			mCommonHeadView.setLeftListener(new CommonHeadView.onClickLeftListener() {
				@Override
				public void onLeftClick(View view) {
					finish();
				}
			});
		}

		// Pairs with popActivity in finish, so the application's activity list mirrors open
		// screens.
		mApp.pushActivity(this);
		// Registered here and unregistered in onDestroy, so the keep-front change is applied even
		// while the screen is in the background.
		registerReceiver(mReceiver, new IntentFilter("brocast_keep_activity_front_change"));

		//去获取nox sab播放暂停切换音乐
		IntentFilter receiverFilter = new IntentFilter("android.intent.action.MEDIA_BUTTON");
		// The media-button receiver exists only if a Sab or 2B device is known at creation;
		// onDestroy unregisters it only when it was created.
		if(SceneUtils.hasNoxSab() || SceneUtils.hasNox2B()){
			bluetoothReceiver = new BluetoothReceiver();
			registerReceiver(bluetoothReceiver, receiverFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		if(bluetoothReceiver != null){
			unregisterReceiver(bluetoothReceiver);
		}
	}

	/**
	 * 启动webview
	 * @param webUrl
	 */
	protected void startWebviewActivity(String webUrl){
		startWebviewActivity(webUrl,getClass().getSimpleName(),"",true);
	}
	/**
	 * 启动webview
	 * @param webUrl
	 */
	protected void startWebviewActivity(String webUrl, boolean isNeedHead){
		startWebviewActivity(webUrl,getClass().getSimpleName(), "", isNeedHead);
	}
	/**
	 * 启动webview
	 * @param webUrl
	 * @param title 如果需要标题的话，需要传标题
	 */
	protected void startWebviewActivity(String webUrl, String title){
		startWebviewActivity(webUrl,getClass().getSimpleName(),title,true);
	}

	/**
	 * 启动webview
	 * @param webUrl
	 * @param title
	 */
	protected void startWebviewActivity(String webUrl, String title, boolean needHeader){
		startWebviewActivity(webUrl,getClass().getSimpleName(),title,needHeader);
	}

	/**
	 * 启动webview
	 * @param webUrl
	 * @param from
	 * @param title
	 * @param needHeader  是否需要加header
	 */
	protected void startWebviewActivity(String webUrl, String from, String title, boolean needHeader){
		Intent intent = new Intent(this, WebViewActivity.class);
		// webUrl must not be null; a URL not on the app's own host is marked as outside so the web
		// screen can treat it differently.
		if (!webUrl.contains(".sleepace.net")) {
			intent.putExtra("extra_outside_url", 1);
		}
		// A title is shown only when non-empty; the no-title overloads pass an empty string and so
		// show none.
		if (!TextUtils.isEmpty(title)) {
			intent.putExtra("extra_title", title);
			intent.putExtra("extra_show", true);
		}
		intent.putExtra("extra_need_host", needHeader);
		intent.putExtra("extra_url", webUrl);
		intent.putExtra(EXTRA_FROM, from);
		// Because from is already set here, startActivity4I keeps it instead of replacing it with
		// TAG.
		startActivity4I(intent);
	}
	protected void startActivity(Class<?> cls) {
		startActivity4I(new Intent(this, cls));
	}

	/**
	 * Unlike startActivity4I, this keeps the caller's flags and always sets EXTRA_FROM to TAG.
	 */
	protected void startActivity(Class<?> cls, int flags) {
		Intent mIntent = new Intent(this, cls);
		mIntent.setFlags(flags);
		mIntent.putExtra(BaseActivity.EXTRA_FROM, TAG);
		startActivity(mIntent);
	}
	
	/**
	 * One preference switches three window flags together: when true the window shows over the
	 * lock screen, turns the screen on and dismisses the keyguard; when false all three are
	 * cleared.
	 */
	private void keepActivityFront() {
		if (mSp.getBoolean(Constants.SP_KEY_KEEP_ACTIVITY_FRONT, false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
	}
	
	/**
	 * 监听该广播，重新设置是否保持界面在前台点亮
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("brocast_keep_activity_front_change")) {
				keepActivityFront();
			}
		}
	};

    @Override
    protected void onResume() {
        super.onResume();
		/** 已登录时检查系统时间制式是否改变 */
		int num = mSp.getInt("THIRD_PART_LOGIN_KEY", 0);
		boolean bol = false;
		// Only the value 3 under THIRD_PART_LOGIN_KEY counts as a third-party login; the login
		// type defaults to 100 when unset.
		if (num == 3) {
			bol = true;
		}
		int type = mSp.getInt("third_login_type",100);

		boolean autoLogin = mSp.getBoolean("autoLogin",true);
		String userName = mSp.getString("account","");
		String pwd = mSp.getString("password","");
		// The hour-format check runs only for a stored login: account and password both non-empty,
		// or, for a third-party login, every identity field saved for its type (100, 103 or 105)
		// non-empty. Any other type never triggers the check.
		if(!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pwd)){
			checkTimeFormatIsChange();
		}else {
			if(bol) {
				if(type == 100){
					String uid = mSp.getString("third_login_uid","");
					String nickname = mSp.getString("third_login_nickname","");
					String openId = mSp.getString("third_login_openId","");
					if(!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(nickname)){
						checkTimeFormatIsChange();
					}
				}else if(type == 103){
					String id = mSp.getString("facebook_login_uid","");
					String name = mSp.getString("facebook_login_name","");
					if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)){
						checkTimeFormatIsChange();
					}
				}else if(type == 105){
					String id = mSp.getString("google_login_uid","");
					String name = mSp.getString("google_login_name","");
					if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)){
						checkTimeFormatIsChange();
					}
				}

			}
		}
		/** 友盟统计 */
		MobclickAgent.onResume(this);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LogUtil.log(TAG+ " onRestoreInstanceState-------------uid:" + GlobalInfo.user.getUserId());
		// A user id of 0 after state restore means no session is loaded, so every tracked activity
		// is closed and the app restarts from SplashActivity.
		if (GlobalInfo.user.getUserId() == 0) {
			mApp.popAllActivity();

			Intent intent = new Intent(this, SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity4I(intent);
			finish();
		}
	}

	/**
	 * Compares the phone's current 24-hour setting with the last one stored (default true). On a
	 * mismatch, a background thread posts timeType 12 or 24. Only a response with status 0 stores
	 * the new value, so a failed upload is retried on a later onResume. Example: stored true,
	 * phone now 12-hour, so timeType 12 is sent and false is saved on success.
	 */
	private void checkTimeFormatIsChange() {
		boolean curHourForat = mSp.getBoolean("key_24hour_format", true);
		if (TimeUtill.HourIs24() != curHourForat) { //手机系统时间格式改了,上传服务器
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> params = new HashMap<>();
					int hourFormat = 12;
					if (TimeUtill.HourIs24()) {
						hourFormat = 24;
					}
					params.put("timeType", hourFormat);
					String result = NetUtils.post(WebUrlConfig.URL_EDIT_USER_EXT_INFO, params);
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject json = new JSONObject(result);
							int errorCode = json.optInt("status");
							if (errorCode == 0) {  //上传成功
								mSp.edit().putBoolean("key_24hour_format", TimeUtill.HourIs24()).commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only this key code with a Sab device raises the central-key flag.
		if(SceneUtils.hasNoxSab() && keyCode == 127){
			GlobalInfo.isPressCentralKey = true;
		}
		LogUtil.logE(TAG + " onKeyDown keyCode:" + keyCode+",event:"+event.getAction());
		boolean flag = true;//控制是否处理按键
		// Reset on every key press, so previous and next act only when the saved gesture setting
		// for this key press selects music.
		GlobalInfo.isGestureChangeMusic = false;
		if(keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT){
			String info = SPUtils.getWithUserIdAndDeviceType(SceneUtils.getSleepHelpDeviceType(100), "sp_key_gesture_info", "");//手势设置
			if(!TextUtils.isEmpty(info)){
				Nox2Gesture gesture = new Gson().fromJson(info, Nox2Gesture.class);
				if(gesture != null){
					// Requires the saved gesture JSON to contain a wave entry; the value "music"
					// enables track switching.
					boolean isStartMusic = "music".equals(gesture.getWave().getSettingValue());//是否是控制music
					if(isStartMusic){
						GlobalInfo.isGestureChangeMusic = true;
					}
				}
			}
		}
        if ((keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS && GlobalInfo.isGestureChangeMusic)) {//上一首
        	AppManager.getInstance(this).musicPlayPre();
        } else if((keyCode == KeyEvent.KEYCODE_MEDIA_NEXT && GlobalInfo.isGestureChangeMusic)){//下一首
        	AppManager.getInstance(this).musicPlayNext();
		}else if((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)){//播放暂停键或暂停键，停止音乐
			GlobalInfo.isCloseMusicFromGesture = true;
			AppManager.getInstance(this).musicStop(null);
		}else if((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)){
			GlobalInfo.isCloseMusicFromGesture = false;
			AppManager.getInstance(mContext).musicStart();
		} else {
            flag = false;
        }
        // true means the key was consumed here; unhandled keys go to the default handling, so back
        // and other keys still work.
        if(flag){
        	return flag;
        }else{
        	return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Fills EXTRA_FROM with TAG only when the caller left it empty. setFlags replaces any flags
     * already on the Intent with NEW_TASK and CLEAR_TOP, so an existing instance of the target is
     * brought forward and the screens above it are closed.
     */
    public void startActivity4I(Intent intent){
		String preName = intent.getStringExtra(EXTRA_FROM);
		if(TextUtils.isEmpty(preName)){
			preName = TAG;
		}
		intent.putExtra(BaseActivity.EXTRA_FROM, preName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	protected void startActivity4Result(Class<?> cls, int requestCode) {
		startActivity4Result(new Intent(this, cls), requestCode);
	}


	/**
	 * EXTRA_FROM is always overwritten with TAG here, and the Intent keeps its own flags, unlike
	 * startActivity4I.
	 */
	public void startActivity4Result(Intent intent, int requestCode){
		intent.putExtra(BaseActivity.EXTRA_FROM, TAG);
		startActivityForResult(intent, requestCode);
	}

	public void startActivityWithBundle4Result(Class<? extends BaseActivity> clazz,Bundle extras,int requestCode){
		Intent intent = new Intent(this, clazz);
		if(extras != null){
			intent.putExtras(extras);
		}
		startActivity4Result(intent, requestCode);
	}

	public void startActivityWithBundle(Class<? extends BaseActivity> clazz, Bundle extras) {
		Intent intent = new Intent(this, clazz);
		if(extras != null){
			intent.putExtras(extras);
		}
		startActivity4I(intent);
	}

    /**
     * Hides the dialog before finishing so it does not stay attached to a closing window, and
     * removes this screen from the application's list.
     */
    @Override
    public void finish() {
		//退出时隐藏加载框
		hideLoading();
		//界面退出时从全局删掉
		mApp.popActivity(this);
        super.finish();
    }

	protected void onNetworkDisconnect(){}

	/**
	 * Only on API 19 and above is the status bar made translucent; the view is then pushed down by
	 * the status bar height so its content is not covered.
	 */
	protected void setImmerseLayout(View view){
		if (Build.VERSION.SDK_INT >= 19) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			view.setPadding(0, SleepUtil.getStatusBarHeight(this), 0, 0);
		}
	}


	/**
	 * Shows a banner view: type 1 uses COLOR_6 with a success text, type 2 uses COLOR_7 with an
	 * error text, and any other type keeps COLOR_2 and the current text. The banner is hidden 3000
	 * ms after its entry animation ends.
	 */
	protected void   showExc(final Activity activity, final View showText, final TextView textText,
						   final String strShow, final View layout, int type){

		showText.setVisibility(View.VISIBLE);
		showText.setBackgroundResource(R.color.COLOR_2);
		if(type == 1){
			showText.setBackgroundResource(R.color.COLOR_6);
			textText.setText("成功");
		}else if(type == 2){
			showText.setBackgroundResource(R.color.COLOR_7);
			textText.setText("错误或失败");
		}

		showText.setVisibility(View.VISIBLE);
		final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.anim_top_head_tips);
		showText.setAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showText.postDelayed(new Runnable() {
					@Override
					public void run() {
						showText.setVisibility(View.GONE);
					}
				}, 3000);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

    public void showLoading(){
    	showLoading("");
    }


    /**显示加载框*/
    public void showLoading(int resId){
    	showLoading(getString(resId));
    }
    
    /**显示加载框*/
    public void showLoading(String message){
		// Does nothing on a finishing or destroyed activity. Otherwise one dialog is created
		// lazily, kept non-cancelable by back or outside taps, and reused with a new message on
		// later calls.
		if(!ActivityUtil.isActivityAlive(this)){
			return;
		}
		if(mLoadingDialog != null){
			mLoadingDialog.setMessage(message);
			mLoadingDialog.show();
		}else {
			mLoadingDialog = new LoadingDialog(this);
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.setCanceledOnTouchOutside(false);
			mLoadingDialog.setMessage(message);
			mLoadingDialog.show();

		}
    }

    public boolean isLoadingDialogShowing(){
    	return mLoadingDialog != null && mLoadingDialog.isShowing();
    }

    /**
     * Safe to call repeatedly: the dialog is dismissed only when it exists and is showing.
     */
    public void hideLoading(){
		if(!ActivityUtil.isActivityAlive(this)){
			return;
		}
		if(isLoadingDialogShowing()){
			mLoadingDialog.dismiss();
		}
    }
    private BluetoothReceiver bluetoothReceiver;
	//监听耳机或蓝牙设备的媒体按键广播
	private class BluetoothReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a pause key reaches the check below; music is stopped only while the screen is
			// off, so a pause with the screen on is left to onKeyDown.
			if("android.intent.action.MEDIA_BUTTON".equals(intent.getAction())){
				KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				//获取事件按键值KeyEvent
				int keyCode = event.getKeyCode();
				if(keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE){//是暂停键
					PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
					boolean isScreenOff = !pm.isScreenOn();
					LogUtil.logTemp(TAG + "收到蓝牙音频暂停广播，是否是灭频状态："+isScreenOff);
					if(isScreenOff){//灭屏状态下停止音乐
						AppManager.getInstance(context).musicStop(null);
						LogUtil.logTemp(TAG + "灭频状态下收到音频暂停广播，停止音乐");
					}
				}
			}
		}
	}
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Point out = new Point();
			getWindowManager().getDefaultDisplay().getSize(out);
			int screenWidth = out.x;
			int screenHeight = out.y;
			Rect rect = new Rect(0, 0, screenWidth, screenHeight);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
}
