/*
 * Runs the control screen for an aroma light device. The screen has nine preset colour circles, a
 * colourful mode button, a brightness slider, three aroma speed rows, light and aroma switches,
 * and a connection status panel. Taps go through onClick to INoxManager commands, with pending
 * choices held in mTempColorType and mTempAromatherapySpeed. callBack receives results and state
 * events on the UI thread, then confirms or rolls back those choices and redraws through
 * updateStatus, turnOnOffPic and updateAromatherapyStatus. noxManager and the callbacks are set up
 * by initManager in onResume and removed in onPause. Slider drags stream through a
 * SendBrightnessTask thread that shares colorfulLightConfig, and brightness, colour type and speed
 * are saved in preferences.
 */
package com.renledex.xiangshui.control.fragment.aroma;

import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.control.activity.AromaLightCenterKeySetActivity;
import com.renledex.xiangshui.control.activity.AromaLightTimingOpenActivity;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.control.view.SmallCircleView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager.AromatherapySpeed;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：香薰灯氛围Fragment
 */

public class SleepAromaLightAtmosphereFragment extends ControlSettingBaseFragment {

    /**
     * Preference key for the aroma speed. Unlike the colour type and brightness keys it has no
     * device-type suffix, so one saved speed serves every device shown here. Reads default to 2
     * and go through AromatherapySpeed.fromValue.
     */
    public static final String SP_KEY_AROMA_SPEED = "sp_key_aroma_speed";
    public static final String VALUE_COLOR_BLUE = "aroma_colorful_color_blue";
    public static final String VALUE_COLOR_GREEN = "aroma_colorful_color_green";
    public static final String VALUE_COLOR_RED = "aroma_colorful_color_red";
    /**
     * Prefix for the saved colour type. The device type is appended, and the stored value is one
     * of the SCV_COLOR_TYPE_* numbers, default 1.
     */
    public static final String VALUE_COLOR_TYPE = "aroma_color_type";
    public static final String VALUE_COLOR_W = "aroma_colorful_color_w";

    @InjectView(R.id.ll_onekey_open_close)
    LinearLayout mLayout;
    @InjectView(R.id.bt_unite_control)
    Button mUniteControl;
    //点阵图动画
    @InjectView(R.id.iv_load_white)
    ImageView mIvLoadWhite;
    @InjectView(R.id.iv_load_cold_white)
    ImageView mIvLoadColdWhite;
    @InjectView(R.id.iv_load_red)
    ImageView mIvLoadRed;
    @InjectView(R.id.iv_load_orange)
    ImageView mIvLoadOrange;
    @InjectView(R.id.iv_load_yellow)
    ImageView mIvLoadYellow;
    @InjectView(R.id.iv_load_green)
    ImageView mIvLoadGreen;
    @InjectView(R.id.iv_load_water_blue)
    ImageView mIvLoadWaterBlue;
    @InjectView(R.id.iv_load_blue)
    ImageView mIvLoadBlue;
    @InjectView(R.id.iv_load_purple)
    ImageView mIvLoadPurple;
    @InjectView(R.id.iv_load_color)
    ImageView mIvLoadColor;

    @InjectView(R.id.sa_control_lightness_iv_volume)
    ImageView ivVolume;
    @InjectView(R.id.sa_control_lightness_iv_brightness)
    ImageView ivBrightness;

    //键位标识
    @InjectView(R.id.aroma_connect_status)
    FrameLayout mAromaStatusContainer;
    @InjectView(R.id.aroma_cv_aroma)
    CardView mAromaSpped;
    @InjectView(R.id.aroma_cv_light)
    CardView mAromaLight;
    @InjectView(R.id.center_key_set)
    CardView mCenterKeySet;
    @InjectView(R.id.aroma_set_time)
    CardView mAromaOpenSet;
    @InjectView(R.id.connect_aroma_light)
    CardView mConnectAid;
    @InjectView(R.id.center_key_set_tips)
    TextView mCenterKeyValue;
    /**
     * Labels for the centre key's three functions, filled in initData. Index i pairs with the i-th
     * comma-separated flag that updateCenterKeySetting reads.
     */
    private String[] centerValue;

    //香薰速率
    @InjectView(R.id.aroma_iv_pic)
    ImageView mAromaSwitch;
    @InjectView(R.id.rl_music_loading_fast)
    RelativeLayout mRlFast;
    @InjectView(R.id.rl_music_loading_middle)
    RelativeLayout mRlMid;
    @InjectView(R.id.rl_music_loading_slow)
    RelativeLayout mRlSlow;
    @InjectView(R.id.pic_music_loading_fast)
    ImageView mPicFast;
    @InjectView(R.id.pic_music_loading_middle)
    ImageView mPicMid;
    @InjectView(R.id.pic_music_loading_slow)
    ImageView mPicSlow;
    @InjectView(R.id.iv_music_loading_fast)
    ImageView mIvLoadingFast;
    @InjectView(R.id.iv_music_loading_middle)
    ImageView mIvLoadingMiddle;
    @InjectView(R.id.iv_music_loading_slow)
    ImageView mIvLoadingSlow;
    @InjectView(R.id.tv_aroma_fast)
    TextView mTvFast;
    @InjectView(R.id.tv_aroma_middle)
    TextView mTvMid;
    @InjectView(R.id.tv_aroma_slow)
    TextView mTvSlow;
    @InjectView(R.id.tv_aroma_speed_tips)
    TextView mTvAromaTips;

    /**
     * Aroma speed the device has confirmed or reported in its work mode. It changes in callBack
     * and updateStatus, and aromaSpeedClick ignores taps on this speed.
     */
    private INoxManager.AromatherapySpeed mAromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
    /**
     * Speed that a pending command asked for. The 55 result branch copies it into
     * mAromatherapySpeed on success, or overwrites it with mAromatherapySpeed on failure, so the
     * two agree again after every result.
     */
    private INoxManager.AromatherapySpeed mTempAromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;


    //光照色况
    @InjectView(R.id.light_iv_pic)
    ImageView mLightSwitch;
    @InjectView(R.id.sa_control_lightness_sb_brightness_progress)
    SeekBar mSb;
    //小色块
    @InjectView(R.id.scv_white)
    SmallCircleView mScvWhite;
    @InjectView(R.id.scv_cold_white)
    SmallCircleView mScvColdWhite;
    @InjectView(R.id.scv_red)
    SmallCircleView mScvRed;
    @InjectView(R.id.scv_orange)
    SmallCircleView mScvOrange;
    @InjectView(R.id.scv_yellow)
    SmallCircleView mScvYellow;
    @InjectView(R.id.scv_green)
    SmallCircleView mScvGreen;
    @InjectView(R.id.scv_water_blue)
    SmallCircleView mScvWaterBlue;
    @InjectView(R.id.scv_blue)
    SmallCircleView mScvBlue;
    @InjectView(R.id.scv_purple)
    SmallCircleView mScvPurple;

    @InjectView(R.id.light_container_top)
    LinearLayout mAromaLightTopContainer;

    @InjectView(R.id.ll_aroma_light_container)
    LinearLayout mAromaLightContainer;
    @InjectView(R.id.ll_aroma_container)
    LinearLayout mAromaSpeedContainer;
    @InjectView(R.id.ll_aroma_bottom_container)
    LinearLayout mAromaSpeedBottomContainer;

    @InjectView(R.id.iv_colorful)
    ImageView mIvColorful;

    /**
     * The nine colour circles in SCV_COLOR_TYPE order, built by initCircles. List index equals
     * colour type minus one, the same index used by mFixColorList and by the first nine entries of
     * mLoadList.
     */
    private List<SmallCircleView> scvViewList;

    /**
     * Ten spinner images: nine over the circles in scvViewList order, then one for the colourful
     * button. showLoadAnimation depends on both this order and the size of 10.
     */
    private List<ImageView> mLoadList;

    private RotateAnimation animation;
    /**
     * Colour type ids 1 to 9 follow the circle order; subtract one to index scvViewList, mLoadList
     * or mFixColorList. Example: SCV_COLOR_TYPE_ORANGE is 4, which gives index 3, the fourth
     * circle.
     */
    private final int SCV_COLOR_TYPE_WHITE = 1;
    private final int SCV_COLOR_TYPE_COLD_WHITE = 2;
    private final int SCV_COLOR_TYPE_RED = 3;
    private final int SCV_COLOR_TYPE_ORANGE = 4;
    private final int SCV_COLOR_TYPE_YELLOW = 5;
    private final int SCV_COLOR_TYPE_GREEN = 6;
    private final int SCV_COLOR_TYPE_WATER_BLUE = 7;
    private final int SCV_COLOR_TYPE_BLUE = 8;
    private final int SCV_COLOR_TYPE_PURPLE = 9;
    /**
     * Colourful mode id. 10 - 1 = 9 is past the last circle, so updateSmallCircleView(9) leaves
     * every circle unmarked and leaves the colourful icon to switchStreamerIcon.
     */
    private final int SCV_COLOR_TYPE_COLORFUL = 10;

    private INoxManager noxManager;
    private CentralManager centralManager;

    /**
     * One light command buffer reused by every lightOpen, lightClose and lightBrightness call,
     * with its colour fields rewritten by initLightConfig. The SendBrightnessTask thread also
     * writes its brightness, guarding those writes with the task's mLock.
     */
    public NoxLight colorfulLightConfig = new NoxLight();
    /**
     * Light and aroma on/off as last confirmed by the device. The switch taps use them to choose
     * open or close, and updateOneKeyButton derives its label from both.
     */
    public boolean lightOnOff = false;
    private boolean aromaOnOff = false;

    /**
     * Colour type shown as chosen, saved per device in the 7001 result branch. mTempColorType is
     * what that branch restores when the result is a failure.
     */
    private int mCurrentColorType = 1;
    private int mTempColorType = 1;

    /**
     * Created with the fragment, so it posts to the looper of the constructing thread. The delayed
     * spinner hides and the reconnect attempts go through it, and each runnable checks
     * ActivityUtil.isActivityAlive first.
     */
    private Handler mHandler = new Handler();
    /**
     * Selectors for the two branches of turnOnOffPic; any other value only logs.
     */
    private final int SWITCH_TYPE_LIGHT = 0x1001;
    private final int SWITCH_TYPE_AROMA = 0x1002;

    /**
     * RGB of the nine preset colours in circle order. The values equal the bytes initLightConfig
     * sends for types 1 to 9, read as unsigned. getColorIndex matches a device-reported colour
     * against this table, and a colour not found yields -1.
     */
    private ColorVo[] mFixColorList =
            new ColorVo[]{new ColorVo(255, 104, 11), new ColorVo(255, 109, 147), new ColorVo(255, 9, 6),
                    new ColorVo(239, 30, 0), new ColorVo(255, 109, 0), new ColorVo(159, 255, 0),
                    new ColorVo(1, 228, 46), new ColorVo(0, 113, 255), new ColorVo(182, 0, 168)
            };
    /**
     * Set true by initManager on both of its paths, and cleared when a DISCONNECT state arrives.
     */
    private boolean mConnectedGetWorkMode = false;

    /**
     * Thirty days in milliseconds: 1000 * 60 * 60 * 24 * 30 = 2,592,000,000. The leading 1000L
     * makes the whole product long; in int arithmetic it would exceed Integer.MAX_VALUE
     * (2,147,483,647) and wrap.
     */
    private long FixTime = 1000L * 60 * 60 * 24 * 30 * 1;
    /**
     * Saved reminder time and the current time, both captured in onResume. showAromaDialog checks
     * their difference against FixTime again before the dialog opens.
     */
    private Long tempTime;
    private Long localTime;
    /**
     * Whether the last aroma result or work-mode report succeeded. It decides whether the chosen
     * speed is highlighted and whether the aroma switch shows its on image. It also lets
     * updateAromaSpeedUI draw the speeds normally while disconnected.
     */
    private boolean mAromaSpeedOptResult = false;

    /**
     * Help page opened by tapping the disconnected panel; initUI chooses it by device type.
     */
    private String mConnectUrl = "";

    //亮度为1时显示最暗图标，否则显示亮度图标
    public void seekBarVisible(int radio) {
        // The slider listener raises 0 to 1 before calling, so 1 is the lowest value seen here and
        // selects the dimmest icon; any larger value shows the brightness icon.
        if (radio == 1) {
            ivVolume.setVisibility(View.VISIBLE);
            ivBrightness.setVisibility(View.GONE);
        } else {
            ivVolume.setVisibility(View.GONE);
            ivBrightness.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 亮度调节--监听器
     */
    private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {

        // Current sender thread, replaced at every touch start, so each drag gets a fresh queue
        // and a fresh sendOver flag.
        SendBrightnessTask sendBrightnessTask;
        int delay = 100;

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // A progress of 0 is raised to 1 before it is queued. The callback also fires for
            // programmatic setProgress, such as updateLightSeekBar during initUI. Those values go
            // into a task created here but never started, and it is replaced at the next touch
            // start.
            int brightness = i;
            if (brightness == 0) {
                brightness = 1;
            }
            seekBarVisible(brightness);
            if (null == sendBrightnessTask)
                sendBrightnessTask = new SendBrightnessTask();
            sendBrightnessTask.addValue(brightness);
            seekBarVisible(brightness);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Starts a new sender for this drag, which polls the values onProgressChanged queues
            // from now on. Any earlier task object is simply dropped.
            delay = 0;
            sendBrightnessTask = new SendBrightnessTask();
            sendBrightnessTask.start();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The final position is clamped the same way and passed to stopTask. stopTask sends it
            // directly rather than through the queue, so the last value still goes out after the
            // loop stops.
            int mProgress = seekBar.getProgress();
            if (mProgress == 0) {
                mProgress = 1;
            }
            sendBrightnessTask.stopTask(mProgress);
        }
    };

    /**
     * Background sender for brightness during a drag. The UI thread queues values; the thread
     * sends lightOpen once, then sends at most one queued value every 50 ms until stopTask sets
     * sendOver. Values are not merged: 40 changes take about 40 × 50 ms = 2 s to drain, and
     * anything still queued when stopTask runs is dropped.
     */
    class SendBrightnessTask extends Thread {

        /**
         * Hands values from the UI thread (addValue) to run(). poll returns null when the queue is
         * empty, so the loop keeps sleeping instead of blocking.
         */
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();
        boolean sendOver = false;
        /**
         * Shared by run() and stopTask so that a queued send and the final send do not interleave
         * their writes to colorfulLightConfig.brightness.
         */
        byte[] mLock = new byte[]{};

        @Override
        public void run() {
            // Waits briefly before the first command. If the drag has already ended by then,
            // sendOver skips the open.
            SystemClock.sleep(100);
            // Sends lightOpen with the current config once, before any brightness values are
            // streamed.
            if (!sendOver)
                noxManager.lightOpen(colorfulLightConfig);
            while (!sendOver) {
                SystemClock.sleep(50);
                // sendOver is checked again after each sleep and after each poll, so the loop
                // stops soon after stopTask runs.
                if (sendOver)
                    break;
                Integer value = values.poll();
                if (null != value) {
                    if (sendOver)
                        break;
                    synchronized (mLock) {
                        // byteValue keeps the low 8 bits; progress values from 1 to 127 pass
                        // through unchanged.
                        colorfulLightConfig.brightness = value.byteValue();
                        noxManager.lightBrightness(colorfulLightConfig);
                    }
                }
            }

        }

        public void stopTask(int progress) {
            // Setting sendOver first ends the loop at its next check; the final value is then sent
            // here while holding mLock.
            sendOver = true;
            synchronized (mLock) {
                // Sends only if the last streamed value differs. Example: the drag ends at 60 but
                // the thread last sent 55, so 60 goes out through lightBrightness and then
                // lightOpen. If 60 was already sent, nothing is repeated.
                if (colorfulLightConfig.brightness != progress) {
                    colorfulLightConfig.brightness = (byte) progress;
                    noxManager.lightBrightness(colorfulLightConfig);
                    noxManager.lightOpen(colorfulLightConfig);
                }
                // Saves the final brightness under the device type as a string key; initData and
                // initLightConfig read it back with default 100. commit() writes synchronously on
                // the calling thread.
                mSp.edit().putInt("" + getDevice().deviceType, progress).commit();
            }
        }

        public void addValue(int value) {
            // offer on this unbounded queue never blocks the UI thread.
            values.offer(value);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters. initData fills mLoadList and colorfulLightConfig first; initUI then
        // builds scvViewList and draws the dimmed state; the slider listener is attached last.
        View view = inflater.inflate(R.layout.activity_control_sa, null);
        ButterKnife.inject(this, view);
        initData();
        initUI();
        initEvent();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initManager obtains noxManager and registers callBack, so the other methods that use
        // noxManager rely on it having run. onPause unregisters the callbacks.
        initManager();
        updateCenterKeySetting();

        // Device type 24 gets no Wi-Fi receiver; its panel is driven by onStateChange and the
        // Bluetooth checks. onDestroyView applies the same test when unregistering.
        if (mDevice.deviceType != 24) {
            initReceiver();
        }

        //弹窗数据
        localTime = SPUtils.getWithUserId("aroma_remind_local_time" + mDevice.deviceType, System
                .currentTimeMillis());
        // With no saved time the default is "now", so the difference is about zero and no request
        // is made. Once the saved time is at least FixTime old, AromaRemindTask runs on every
        // resume.
        tempTime = System.currentTimeMillis();
        if (tempTime - localTime >= FixTime) {
            new AromaRemindTask().execute();
        }
    }

    private void initReceiver() {
        // Three actions are registered, but onReceive reacts only to NETWORK_STATE_CHANGED_ACTION.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mActivity.registerReceiver(wifiStateReceiver,filter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
        // Unregisters under the same device-type test used for registration in onResume.
        if (mDevice.deviceType != 24 && null != wifiStateReceiver) {
            mActivity.unregisterReceiver(wifiStateReceiver);
        }
    }

    /**
     * 更新中心键设置状态
     */
    private void updateCenterKeySetting() {
        // Stored as comma-separated "true"/"false" flags, one per centerValue entry; the default
        // enables all three.
        String spCenterKeyValue = SPUtils.getWithUserId("key_center_key_value" + mDevice.deviceType, "true,true,true");
        if (!TextUtils.isEmpty(spCenterKeyValue)) {
            // Example: "true,false,true" appends centerValue[0] and centerValue[2], each followed
            // by a comma, giving "label0,label2,". A true flag at index 3 or higher would index
            // past the three labels.
            String[] centerKeyList = spCenterKeyValue.split(",");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < centerKeyList.length; i++) {
                String value = centerKeyList[i];
                if (!TextUtils.isEmpty(value)) {
                    if (value.equals("true")) {
                        sb.append(centerValue[i] + ",");
                    }
                }
            }
            if (sb.length() > 0) {
                // Removes the comma that follows the last label.
                String result = sb.toString().toString().substring(0, sb.toString().length() - 1);
                mCenterKeyValue.setText(result);
            } else {
                mCenterKeyValue.setText("");
            }

            // The summary shows only when LanguageUtil.isChiness() is true. Otherwise it is
            // INVISIBLE, which keeps its layout space.
            mCenterKeyValue.setVisibility(LanguageUtil.isChiness() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 弹窗
     */
    private void showAromaDialog(String name, String url, String content) {
        // Uses the times captured in onResume, so this test matches the one that started the
        // request.
        if (tempTime - localTime >= FixTime) {
            DialogUtil.showAromaRemindDialog(mActivity, url, content, name, getString(R.string.content_more),
                    getString(R.string.sa_alert1), mDevice.deviceType);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The null checks cover onPause running before initManager has assigned the managers.
        if (null != noxManager)
            noxManager.unRegistCallBack(callBack);
        if (null != centralManager)
            centralManager.unRegistCallBack(centerCallBack);
    }

    /**
     * Registered with the central manager under TAG; both of its handlers are empty.
     */
    private BaseCallback centerCallBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String sender, CONNECTION_STATE state) {

        }

        @Override
        public void onDataCallback(CallbackData callbackData) {

        }
    };
    private boolean isWifiOff = true;
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Connected Wi-Fi hides the panel if the device is connected, or otherwise shows panel
            // code 2 with initConnecting. Without Wi-Fi, NetUtils.getPhoneWifiIconSwitch decides:
            // false shows code 5 with the Wi-Fi view, true shows code 1 with the disconnected
            // view.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    boolean connected = networkInfo.getState() == NetworkInfo.State.CONNECTED;
                    if(connected){
                        if(noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED){
                            mAromaStatusContainer.setVisibility(View.GONE);
                        }else{
                            SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil
                                    .ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    initConnecting(view);
                                }
                            });
                        }
                    }else{
                        if(!NetUtils.getPhoneWifiIconSwitch(mActivity)){
                            SleepUtil.setView(getActivity(), mAromaStatusContainer, 5, new SleepUtil
                                    .ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    LogUtil.e(TAG,"显示打开wifi");
                                    initNetView(view);
                                }
                            });
                        }else {
                            SleepUtil.setView(getActivity(), mAromaStatusContainer, 1, new SleepUtil
                                    .ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    LogUtil.e(TAG,"显示断开连接");
                                    initDisConnectView(view);
                                }
                            });
                        }
                    }
                }

            }
        }
    };

    private void initManager() {
        // Both managers register their callbacks under TAG, and callBack drops any data whose
        // sender is not TAG.
        centralManager = SceneUtils.getCenteralManager(mActivity,0x64);
        centralManager.registCallBack(centerCallBack,TAG);
        noxManager = (INoxManager) DeviceManager.getManager(mActivity, mDevice);
        noxManager.registCallBack(callBack, TAG);
        // When the link is already up, no new state event will arrive, so the current state is
        // pushed through callBack by hand. That runs workModeGet and the panel update as a real
        // CONNECTED event would. Otherwise connectDevice starts and the state events arrive later.
        if (noxManager.isConnected()) {
            mConnectedGetWorkMode = true;
            if (null != callBack) {
                callBack.onStateChange(noxManager, TAG, noxManager.getConnectionState());
            }
            CheckUpdateUtil.checkUpdate(mActivity, (short) 23);
        } else {
            mConnectedGetWorkMode = true;
            noxManager.connectDevice();
        }
    }

    private void initEvent() {
        mSb.setOnSeekBarChangeListener(changeListener);
    }

    /**
     * 绘制UI
     */
    private void initUI() {
        // The one-key row stays hidden. The button tag still starts as the sa_on string because
        // oneKeyControl compares against it and updateOneKeyButton keeps it in step.
        mLayout.setVisibility(View.GONE);
        initCircles();
        mUniteControl.setTag(getString(R.string.sa_on));

        // Shows the brightness loaded in initData; this setProgress also reaches the listener's
        // onProgressChanged.
        updateLightSeekBar(colorfulLightConfig.brightness);

        // Light and aroma controls start dimmed to 30%. turnOnOffPic restores them when a work
        // mode or result arrives.
        light30Percent(true);

        aromaSpped30Percent(true);

        // The speed spinners rotate from the start; their visibility decides whether they are
        // seen.
        aromaSpeedObjectAnimation(mIvLoadingFast);
        aromaSpeedObjectAnimation(mIvLoadingMiddle);
        aromaSpeedObjectAnimation(mIvLoadingSlow);

        //设备类型24特殊处理
        if (mDevice.deviceType == 24) {
            // Device type 24 hides the connect-help card and uses its own connect-failure page.
            mConnectAid.setVisibility(View.GONE);
            mConnectUrl = SleepUtil.getDescUrl("sa1001_2_connect_fail");
        } else {
            mConnectUrl = SleepUtil.getDescUrl("fragrance1001_connect_fail");
        }

    }

    private void aromaSpeedObjectAnimation(ImageView imageView) {
        // One full turn per second with a linear interpolator for constant speed; repeat count -1
        // is ValueAnimator.INFINITE.
        ObjectAnimator animator = ObjectAnimator.ofFloat(imageView, "rotation", 0.f, 359.0f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(1000);
        animator.setRepeatCount(-1);
        animator.start();
    }

    private void initCircles() {
        scvViewList = new ArrayList<>();
        scvViewList.add(mScvWhite);
        scvViewList.add(mScvColdWhite);
        scvViewList.add(mScvRed);
        scvViewList.add(mScvOrange);
        scvViewList.add(mScvYellow);
        scvViewList.add(mScvGreen);
        scvViewList.add(mScvWaterBlue);
        scvViewList.add(mScvBlue);
        scvViewList.add(mScvPurple);

        // Full-strength colours first; initUI's light30Percent(true) then replaces them with the
        // 30% versions.
        mScvWhite.setNewCenterColor30(Color.parseColor("#fff5dd"), true);
        mScvColdWhite.setNewCenterColor30(Color.parseColor("#ffffff"), true);
        mScvRed.setNewCenterColor30(Color.parseColor("#f23d52"), true);
        mScvOrange.setNewCenterColor30(Color.parseColor("#fe6d26"), true);
        mScvYellow.setNewCenterColor30(Color.parseColor("#ffdb2c"), true);
        mScvGreen.setNewCenterColor30(Color.parseColor("#73f166"), true);
        mScvWaterBlue.setNewCenterColor30(Color.parseColor("#2fedd4"), true);
        mScvBlue.setNewCenterColor30(Color.parseColor("#6cb8ff"), true);
        mScvPurple.setNewCenterColor30(Color.parseColor("#dd65ff"), true);

    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The order must match the flags saved for the centre key, which updateCenterKeySetting
        // reads by index.
        centerValue = new String[]{getString(R.string.scene_lamplight),//场景灯光
                getString(R.string.select_music),//电台
                getString(R.string.sa), //香薰
        };

        // Saved speed, default 2, read through AromatherapySpeed.fromValue. updateStatus replaces
        // it with the device's value once a work mode arrives.
        mAromatherapySpeed = AromatherapySpeed.fromValue(SPUtils.getWithUserId(SP_KEY_AROMA_SPEED, 2).byteValue());

        Device device = getDevice();
        // Brightness defaults to 100; device type 0 does not read a stored value.
        int brightness = 100;
        if (null != device) {
            if (device.deviceType != 0)
                brightness = mSp.getInt("" + device.deviceType, 100);
            //获取当前颜色类别
            mCurrentColorType = SPUtils.getWithUserId(VALUE_COLOR_TYPE + device.deviceType, 1);
            // Rebuilds the light config for the saved colour type so the first lightOpen uses it.
            initLightConfig(mCurrentColorType);
        }

        // Overwrites the brightness initLightConfig just read. For device type 0 this keeps 100
        // whatever is stored under key "0".
        colorfulLightConfig.brightness = (byte) brightness;
        // Light commands built from this config use the LIGHT control mode, as the aroma commands
        // on this screen do.
        colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;

        // Rotation about the view's centre, one turn per second, repeating forever.
        animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());


        mLoadList = new ArrayList<>();
        mLoadList.add(mIvLoadWhite);
        mLoadList.add(mIvLoadColdWhite);
        mLoadList.add(mIvLoadRed);
        mLoadList.add(mIvLoadOrange);
        mLoadList.add(mIvLoadYellow);
        mLoadList.add(mIvLoadGreen);
        mLoadList.add(mIvLoadWaterBlue);
        mLoadList.add(mIvLoadBlue);
        mLoadList.add(mIvLoadPurple);
        mLoadList.add(mIvLoadColor);

        // Starts rotation on all ten spinners now; showLoadAnimation later changes only their
        // visibility.
        for (int i = 0; i < mLoadList.size(); i++) {
            aromaSpeedObjectAnimation(mLoadList.get(i));
        }
    }

    private void showLoadAnimation(final int colorType, boolean needAni) {
        // With needAni true, the spinner over the chosen circle (index colorType - 1) shows and
        // hides after 15 s, and the other circles and the colourful button stop taking clicks.
        // With needAni false, every spinner hides at once and the circles and button take clicks
        // again; turnOnOffPic makes this call on each result.
        for (int i = 0; i < mLoadList.size(); i++) {
            final ImageView loadImageView = mLoadList.get(i);
            // Indices 0 to 7 (white to blue) take this branch. Index 8 (purple) takes the next
            // branch, and index 9 (the colourful spinner) matches neither.
            if (i < mLoadList.size() - 2) {
                final SmallCircleView circleView = scvViewList.get(i);
                if (needAni) {
                    if (colorType - 1 == i) {
                        loadImageView.setVisibility(View.VISIBLE);
                        // Timed fallback: if no result arrives, the spinner goes away after 15 s.
                        // The activity is checked first because the screen may be gone by then.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!ActivityUtil.isActivityAlive(mActivity)) return;
                                loadImageView.setVisibility(View.INVISIBLE);
                            }
                        }, 1000 * 15);
                    } else {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!ActivityUtil.isActivityAlive(mActivity)) return;
                                loadImageView.setVisibility(View.INVISIBLE);
                            }
                        }, 0);
                        // Locks the other circles and the colourful button while a colour change
                        // is pending, so a second choice cannot overlap the first.
                        circleView.setClickable(false);
                        mIvColorful.setClickable(false);
                    }
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityUtil.isActivityAlive(mActivity)) return;
                            loadImageView.setVisibility(View.INVISIBLE);
                        }
                    }, 0);
                    // Restores the circles after a result arrives.
                    circleView.setVisibility(View.VISIBLE);
                    circleView.setClickable(true);
                    mIvColorful.setClickable(true);
                }

            } else if (i == (mLoadList.size() - 2)) {
                if (needAni) {
                    if (colorType - 1 == i) {
                        loadImageView.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!ActivityUtil.isActivityAlive(mActivity) || !isAdded()) return;
                                // After the 15 s wait, if the device is still not connected, the
                                // colourful icon goes back to its normal image.
                                if (noxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                                    switchStreamerIcon(false);
                                }
                                loadImageView.setVisibility(View.INVISIBLE);
                            }
                        }, 1000 * 15);
                        // When purple is chosen, every circle is forced visible.
                        for (int j = 0; j < scvViewList.size(); j++) {
                            scvViewList.get(j).setVisibility(View.VISIBLE);
                        }
                    } else {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!ActivityUtil.isActivityAlive(mActivity)) return;
                                loadImageView.setVisibility(View.INVISIBLE);
                            }
                        }, 0);
                        mIvColorful.setVisibility(View.VISIBLE);
                    }
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityUtil.isActivityAlive(mActivity)) return;
                            loadImageView.setVisibility(View.INVISIBLE);
                        }
                    }, 0);
                    mIvColorful.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    @OnClick({R.id.aroma_iv_pic, R.id.center_key_set, R.id.light_iv_pic,
            R.id.scv_white, R.id.scv_cold_white, R.id.scv_red, R.id.scv_orange, R.id.scv_yellow,
            R.id.scv_green, R.id.scv_water_blue, R.id.scv_blue, R.id.scv_purple,
            R.id.connect_aroma_light, R.id.aroma_set_time, R.id.iv_colorful,
            R.id.rl_music_loading_fast, R.id.rl_music_loading_middle, R.id.rl_music_loading_slow, R.id.bt_unite_control
    })
    @Override
    public void onClick(View v) {
        // Speed rows store the requested speed in mTempAromatherapySpeed before sending, so the
        // result branch can confirm or roll it back. bt_unite_control is bound but falls through
        // to default.
        switch (v.getId()) {
            case R.id.rl_music_loading_fast:
                mTempAromatherapySpeed = AromatherapySpeed.FAST;
                aromaSpeedClick(mTempAromatherapySpeed);
                break;
            case R.id.rl_music_loading_middle:
                mTempAromatherapySpeed = AromatherapySpeed.COMMON;
                aromaSpeedClick(mTempAromatherapySpeed);
                break;
            case R.id.rl_music_loading_slow:
                mTempAromatherapySpeed = AromatherapySpeed.SLOW;
                aromaSpeedClick(mTempAromatherapySpeed);
                break;
            case R.id.aroma_iv_pic:
                aromaControl();
                break;
            case R.id.center_key_set:
                centerKeySet();
                break;
            case R.id.light_iv_pic:
                lightControl();
                break;
            case R.id.iv_colorful:
                ScvClickEvent(SCV_COLOR_TYPE_COLORFUL);
                break;
            case R.id.scv_white:
                ScvClickEvent(SCV_COLOR_TYPE_WHITE);
                break;
            case R.id.scv_cold_white:
                ScvClickEvent(SCV_COLOR_TYPE_COLD_WHITE);
                break;
            case R.id.scv_red:
                ScvClickEvent(SCV_COLOR_TYPE_RED);
                break;
            case R.id.scv_orange:
                ScvClickEvent(SCV_COLOR_TYPE_ORANGE);
                break;
            case R.id.scv_yellow:
                ScvClickEvent(SCV_COLOR_TYPE_YELLOW);
                break;
            case R.id.scv_green:
                ScvClickEvent(SCV_COLOR_TYPE_GREEN);
                break;
            case R.id.scv_water_blue:
                ScvClickEvent(SCV_COLOR_TYPE_WATER_BLUE);
                break;
            case R.id.scv_blue:
                ScvClickEvent(SCV_COLOR_TYPE_BLUE);
                break;
            case R.id.scv_purple:
                ScvClickEvent(SCV_COLOR_TYPE_PURPLE);
                break;
            case R.id.connect_aroma_light:
                connectAromaLight();
                break;
            case R.id.aroma_set_time:
                aromaTimeSet();
                break;
            default:
                break;
        }
    }

    private void oneKeyControl() {
        if (DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType, null, null)) {
            return;
        }
        // The tag set by updateOneKeyButton decides the action. sa_on means light and aroma are
        // both off, so both are opened with the current colour and the saved speed; otherwise both
        // are closed. Results return in the 7015 and 7016 branches.
        if ((((String) mUniteControl.getTag()).equals(getString(R.string.sa_on)))) {
            initLightConfig(mCurrentColorType);
            byte aroma_speed = SPUtils.getWithUserId(SP_KEY_AROMA_SPEED, 2).byteValue();
            noxManager.onekeyOpen(INoxManager.SleepAidCtrlMode.LIGHT, AromatherapySpeed.fromValue(aroma_speed), colorfulLightConfig);
        } else {
            noxManager.onekeyClose(INoxManager.SleepAidCtrlMode.LIGHT);
        }
    }

    private void aromaSpeedClick(AromatherapySpeed aromatherapySpeed) {
        if (DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType, null, null)) {
            return;
        }

        // Tapping the speed that is already confirmed sends nothing.
        if (mAromatherapySpeed == aromatherapySpeed) return;

        if (null == noxManager) return;

        // Until the result, only the tapped row stays clickable and shows its spinner.
        // updateAromatherapyStatus later makes all three clickable and hides every spinner.
        if (aromatherapySpeed == AromatherapySpeed.FAST) {
            mRlFast.setClickable(true);
            mRlMid.setClickable(false);
            mRlSlow.setClickable(false);
            mIvLoadingMiddle.setVisibility(View.INVISIBLE);
            mIvLoadingSlow.setVisibility(View.INVISIBLE);
            mIvLoadingFast.setVisibility(View.VISIBLE);
        } else if (aromatherapySpeed == AromatherapySpeed.COMMON) {
            mRlFast.setClickable(false);
            mRlMid.setClickable(true);
            mRlSlow.setClickable(false);
            mIvLoadingFast.setVisibility(View.INVISIBLE);
            mIvLoadingMiddle.setVisibility(View.VISIBLE);
            mIvLoadingSlow.setVisibility(View.INVISIBLE);
        } else if (aromatherapySpeed == AromatherapySpeed.SLOW) {
            mRlFast.setClickable(false);
            mRlMid.setClickable(false);
            mRlSlow.setClickable(true);
            mIvLoadingFast.setVisibility(View.INVISIBLE);
            mIvLoadingMiddle.setVisibility(View.INVISIBLE);
            mIvLoadingSlow.setVisibility(View.VISIBLE);
        }

        aromaDiffusionSpeed(aromatherapySpeed);
    }


    private void connectAromaLight() {
        Intent intent = new Intent(mActivity, WebViewActivity.class);
        // Opens the connect-help page in WebViewActivity, with the same extra_need_host and
        // extra_describe_url flags as the disconnected-panel tap.
        String url = SleepUtil.getDescUrl("fragrance1001_connect_alexa");
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_need_host", false);
        intent.putExtra("extra_describe_url", true);
        startActivity(intent);
    }

    private void centerKeySet() {
        Intent intent = new Intent(mActivity, AromaLightCenterKeySetActivity.class);
        Bundle bundle = new Bundle();
        // The Device goes as a Serializable extra under extra_device, and this fragment's TAG goes
        // under extra_from.
        bundle.putSerializable("extra_device", mDevice);
        if (null != bundle)
            intent.putExtras(bundle);
        intent.putExtra("extra_from", TAG);
        mActivity.startActivity(intent);
    }

    private void aromaTimeSet() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", mDevice);
        startActivityWithBundle(AromaLightTimingOpenActivity.class, bundle);
    }

    /**
     * 打开香薰
     */
    private void aromaDiffusionSpeed(AromatherapySpeed aromatherapySpeed) {
        LogUtil.eThrowable(TAG, "打开香薰=========== 速率:" + aromatherapySpeed);
        // Sends only when connected. Otherwise all speed rows become clickable again, the
        // connecting panel is shown and a connection starts; this method does not send the
        // requested speed later.
        if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            noxManager.aromatherapyStart(INoxManager.SleepAidCtrlMode.LIGHT, aromatherapySpeed);
        } else {
            mRlFast.setClickable(true);
            mRlMid.setClickable(true);
            mRlSlow.setClickable(true);
            SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                @Override
                public void ConnectStataus(View view) {
                    initConnecting(view);
                }
            });
            noxManager.connectDevice();
        }
    }


    private void aromaControl() {
        if (DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType, null, null)) {
            return;
        }
        LogUtil.eThrowable(TAG, "香薰开关操作========== 当前状态:" + (aromaOnOff ? "开" : "关"));
        // When off, it starts at the saved speed (default 2) and marks that speed pending. When
        // on, it marks CLOSE pending and sends the stop. The 55 result branch then commits or
        // restores the pending value.
        if (!aromaOnOff) {
            byte aroma_speed = SPUtils.getWithUserId(SP_KEY_AROMA_SPEED, 2).byteValue();
            mTempAromatherapySpeed = AromatherapySpeed.fromValue(aroma_speed);
            noxManager.aromatherapyStart(INoxManager.SleepAidCtrlMode.LIGHT, AromatherapySpeed.fromValue(aroma_speed));
        } else {
            mTempAromatherapySpeed = AromatherapySpeed.CLOSE;
            noxManager.aromatherapyStop(INoxManager.SleepAidCtrlMode.LIGHT);
        }
    }

    private void lightControl() {
        if (DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType, null, null)) {
            return;
        }
        // Nothing local changes here; lightOnOff flips in the 7001 and 7002 result branches.
        if (!lightOnOff) {
            noxManager.lightOpen(colorfulLightConfig);
        } else {
            noxManager.lightClose(colorfulLightConfig);
        }
    }

    private void ScvClickEvent(int colorType) {
        if (DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType, null, null)) {
            return;
        }

        // Connected: the colour is sent and the pending spinner shows. Not connected: the panel
        // switches to connecting, the display is updated and a connection starts.
        if (null == noxManager) return;

        if (noxManager != null) {
            if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                this.switchStreamerIcon(false);
                // Both the current and the fallback type take the new value before sending.
                this.mCurrentColorType = colorType;
                mTempColorType = mCurrentColorType;
                setColorAndLightness(mCurrentColorType);
                showLoadAnimation(mCurrentColorType, true);
            } else {
                SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initConnecting(view);
                    }
                });
                // Sends lightOpen built from the previously chosen mCurrentColorType; the tapped
                // colorType is only marked on screen below.
                setColorAndLightness(mCurrentColorType);
                // A plain colour marks its circle (type - 1) and resets the colourful icon; a
                // colourful tap highlights the colourful icon instead.
                if (colorType != SCV_COLOR_TYPE_COLORFUL) {
                    updateSmallCircleView(colorType - 1);
                    this.switchStreamerIcon(false);
                } else {
                    this.switchStreamerIcon(true);
                }
                noxManager.connectDevice();
            }
        }
    }

    private void switchStreamerIcon(boolean flag) {
        // The _sel image marks colourful mode as active.
        if (flag) {
            mIvColorful.setImageResource(R.drawable.index_control_aroma_light_btn_liuguang_sel);
        } else {
            mIvColorful.setImageResource(R.drawable.index_control_aroma_light_btn_liuguang);
        }

    }

    /**
     * 更新小色块状态
     *
     * @param index
     */
    private void updateSmallCircleView(int index) {
        // Index 0 to 8 marks exactly that circle and unmarks the rest, while -1 or 9 leaves all
        // nine unmarked. Only -1 also resets the colourful icon, so after a colourful result (9)
        // the icon keeps its state.
        int parentIndex = index;

        for (int i = 0; i < scvViewList.size(); i++) {
            scvViewList.get(i).CircleClick(parentIndex == i);
        }
        if (parentIndex == -1) {
            switchStreamerIcon(false);
        }
    }

    /**
     * 根据当前状态改变开关状态图片
     */
    private void turnOnOffPic(int type, boolean turnOn) {
        // Each switch update first ends pending colour animations and makes the circles clickable
        // again.
        showLoadAnimation(mCurrentColorType, false);
        if (type == SWITCH_TYPE_LIGHT) {
            // A light that is off dims the circles, the colourful button and the slider; a light
            // that is on restores full strength.
            light30Percent(!turnOn);
            if (turnOn) {
                mLightSwitch.setImageResource(R.drawable.index_control_aroma_light_btn_close);
            } else {
                mLightSwitch.setImageResource(R.drawable.index_control_aroma_light_btn_off);
            }
        } else if (type == SWITCH_TYPE_AROMA) {
            LogUtil.eThrowable(TAG, "更新香薰开关============ status:" + turnOn);
            aromaSpped30Percent(!turnOn);
            // The on image needs both a true state and a successful last aroma result. After a
            // failed result the off image shows even if the state is on.
            if (turnOn && mAromaSpeedOptResult) {
                mAromaSwitch.setImageResource(R.drawable.index_control_aroma_light_btn_close);
            } else {
                mAromaSwitch.setImageResource(R.drawable.index_control_aroma_light_btn_off);
            }
        } else {
            LogUtil.d("传值错误，检查下  error ,check your data again");
        }
    }

    /**
     * 香薰30%
     */
    private void aromaSpped30Percent(boolean thirty) {
        if (thirty) {
            mPicFast.setAlpha(0.3f);
            mPicMid.setAlpha(0.3f);
            mPicSlow.setAlpha(0.3f);

            mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4_30));
            mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4_30));
            mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4_30));
            mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3_30));
        } else {
            // Undimming restores only the image alpha; updateAromaSpeedUI sets the text colours
            // afterwards.
            mPicFast.setAlpha(1f);
            mPicMid.setAlpha(1f);
            mPicSlow.setAlpha(1f);

        }
    }

    /**
     * 光效和调光栏30%
     *
     * @param thirty 是否30%，true,30%；false，100%
     */
    private void light30Percent(boolean thirty) {
        if (thirty) {
            // Alpha 0x4D is 77/255, about 30%, in line with the 0.3f alpha set on the other views.
            mScvWhite.setNewCenterColor30(Color.parseColor("#4Dfff5dd"), false);
            mScvColdWhite.setNewCenterColor30(Color.parseColor("#4Dffffff"), false);
            mScvRed.setNewCenterColor30(Color.parseColor("#4Df23d52"), false);
            mScvOrange.setNewCenterColor30(Color.parseColor("#4Dfe6d26"), false);
            mScvYellow.setNewCenterColor30(Color.parseColor("#4Dffdb2c"), false);
            mScvGreen.setNewCenterColor30(Color.parseColor("#4D73f166"), false);
            mScvWaterBlue.setNewCenterColor30(Color.parseColor("#4D2fedd4"), false);
            mScvBlue.setNewCenterColor30(Color.parseColor("#4D6cb8ff"), false);
            mScvPurple.setNewCenterColor30(Color.parseColor("#4Ddd65ff"), false);
            mIvColorful.setAlpha(0.3f);
            ivVolume.setAlpha(0.3f);
            ivBrightness.setAlpha(0.3f);
            mSb.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg_30));
            mSb.setThumb(getResources().getDrawable(R.drawable.icon_seekbar_30));
        } else {
            mScvWhite.setNewCenterColor30(Color.parseColor("#fff5dd"), true);
            mScvColdWhite.setNewCenterColor30(Color.parseColor("#ffffff"), true);
            mScvRed.setNewCenterColor30(Color.parseColor("#f23d52"), true);
            mScvOrange.setNewCenterColor30(Color.parseColor("#fe6d26"), true);
            mScvYellow.setNewCenterColor30(Color.parseColor("#ffdb2c"), true);
            mScvGreen.setNewCenterColor30(Color.parseColor("#73f166"), true);
            mScvWaterBlue.setNewCenterColor30(Color.parseColor("#2fedd4"), true);
            mScvBlue.setNewCenterColor30(Color.parseColor("#6cb8ff"), true);
            mScvPurple.setNewCenterColor30(Color.parseColor("#dd65ff"), true);
            mIvColorful.setAlpha(1f);
            ivVolume.setAlpha(1f);
            ivBrightness.setAlpha(1f);
            mSb.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg));
            mSb.setThumb(getResources().getDrawable(R.drawable.icon_seekbar_100));
        }
    }

    /**
     * 初始化小色块点击与关闭
     */
    private void initSmallCircleClickableOrNot(boolean clickAble) {
        // Applies one clickable state to all nine circles and to the colourful button.
        for (int i = 0; i < scvViewList.size(); i++) {
            SmallCircleView scv = scvViewList.get(i);
            scv.setClickable(clickAble);
        }
        mIvColorful.setClickable(clickAble);
    }

    private void updateOneKeyButton() {
        // Shows sa_on only when both light and aroma are off. The tag mirrors the text so that
        // oneKeyControl can test it.
        if (!lightOnOff && !aromaOnOff) {
            mUniteControl.setText(R.string.sa_on);
            mUniteControl.setTag(getString(R.string.sa_on));
        } else {
            mUniteControl.setText(R.string.sa_off);
            mUniteControl.setTag(getString(R.string.sa_off));
        }
    }

    private void updateStatus(NoxWorkMode noxWorkMode) {
        if (null != noxWorkMode) {
            // The light section is skipped when the report carries no light data.
            if (null != noxWorkMode.light) {
                // A lightFlag of 1 counts as on; the same value drives the switch image and the
                // dimming.
                lightOnOff = noxWorkMode.light.lightFlag == 1;
                turnOnOffPic(SWITCH_TYPE_LIGHT, lightOnOff);
                boolean isColorful = false;
                // In lightMode 2 the colourful icon follows the on flag and the circles stay as
                // they were. In any other mode the reported RGB is matched against the preset
                // table.
                if (noxWorkMode.light.lightMode == 2) {//彩光
                    isColorful = noxWorkMode.light.lightFlag == 1;
                    switchStreamerIcon(isColorful);
                } else {
                    ColorVo colorVo = new ColorVo();
                    // Masking with 0xff turns the signed bytes back into 0–255, as mFixColorList
                    // holds them. Example: r = (byte) 0xef is -17, and -17 & 0xff = 239, so (239,
                    // 30, 0) matches index 3 and the orange circle is marked. A colour outside the
                    // table gives -1, which clears every circle and the colourful icon.
                    colorVo.setR(noxWorkMode.light.r & 0xff);
                    colorVo.setG(noxWorkMode.light.g & 0xff);
                    colorVo.setB(noxWorkMode.light.b & 0xff);
                    int index = getColorIndex(colorVo);
                    updateSmallCircleView(index);
                }
            }

            // The reported speed replaces both the confirmed and the pending speed, so any pending
            // tap is discarded.
            mAromatherapySpeed = noxWorkMode.aromatherapySpeed;
            mTempAromatherapySpeed = noxWorkMode.aromatherapySpeed;
            LogUtil.eThrowable(TAG, "工作模式============ 香薰速率:" + mAromatherapySpeed);
            // A report counts as a successful result, so the reported speed is highlighted even
            // though no command was sent.
            if (null != mAromatherapySpeed) {
                mAromaSpeedOptResult = true;
                updateAromatherapyStatus(mAromatherapySpeed);
            }
            updateOneKeyButton();
        }
    }

    /**
     * 更新调光SeekBar
     *
     * @param brightness
     */
    private void updateLightSeekBar(int brightness) {
        seekBarVisible(brightness);
        mSb.setProgress(brightness);
    }

    /**
     * 更新香薰
     *
     * @param aromatherapySpeed
     */
    private void updateAromatherapyStatus(AromatherapySpeed aromatherapySpeed) {
        // Any speed other than CLOSE counts as on.
        aromaOnOff = aromatherapySpeed != AromatherapySpeed.CLOSE;

        turnOnOffPic(SWITCH_TYPE_AROMA, aromaOnOff);

        // Clears the pending-tap state left by aromaSpeedClick: all rows clickable and all
        // spinners gone.
        mRlFast.setClickable(true);
        mRlMid.setClickable(true);
        mRlSlow.setClickable(true);
        mIvLoadingFast.setVisibility(View.GONE);
        mIvLoadingMiddle.setVisibility(View.GONE);
        mIvLoadingSlow.setVisibility(View.GONE);

        updateAromaSpeedUI(aromatherapySpeed);

        // CLOSE is never saved, so the next aroma start reuses the last running speed.
        if (aromatherapySpeed != AromatherapySpeed.CLOSE)
            SPUtils.saveWithUserId(SP_KEY_AROMA_SPEED, aromatherapySpeed.value + 0);
    }

    private void updateAromaSpeedUI(AromatherapySpeed aromatherapySpeed) {

        // Dims the controls only when the device is not connected and there is no successful
        // result; either condition failing draws the speeds normally.
        if (noxManager.getConnectionState() != CONNECTION_STATE.CONNECTED && !mAromaSpeedOptResult) {

            aromaSpped30Percent(true);
            mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4_30));
            mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4_30));
            mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4_30));
            mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3_30));
        } else {
            mPicFast.setVisibility(View.VISIBLE);
            mPicMid.setVisibility(View.VISIBLE);
            mPicSlow.setVisibility(View.VISIBLE);
            // The chosen speed gets its _sel image and COLOR_3 text only after a successful
            // result; without one, all three look unselected. CLOSE shows all three unselected,
            // with 30% text.
            if (aromatherapySpeed == AromatherapySpeed.FAST) {
                mPicFast.setImageResource(mAromaSpeedOptResult ? R.drawable.index_control_aroma_speed_btn_fast_sel : R.drawable.index_control_aroma_speed_btn_fast_nor);
                mPicMid.setImageResource(R.drawable.index_control_aroma_speed_btn_middle_nor);
                mPicSlow.setImageResource(R.drawable.index_control_aroma_speed_btn_slow_nor);
                mTvFast.setTextColor(getResources().getColor(mAromaSpeedOptResult ? R.color.COLOR_3 : R.color.COLOR_4));
                mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4));
                mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4));
                mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3));
            } else if (aromatherapySpeed == AromatherapySpeed.COMMON) {
                mPicFast.setImageResource(R.drawable.index_control_aroma_speed_btn_fast_nor);
                mPicMid.setImageResource(mAromaSpeedOptResult ? R.drawable.index_control_aroma_speed_btn_middle_sel : R.drawable.index_control_aroma_speed_btn_middle_nor);
                mPicSlow.setImageResource(R.drawable.index_control_aroma_speed_btn_slow_nor);
                mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4));
                mTvMid.setTextColor(getResources().getColor(mAromaSpeedOptResult ? R.color.COLOR_3 : R.color.COLOR_4));
                mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4));
                mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3));
            } else if (aromatherapySpeed == AromatherapySpeed.SLOW) {
                mPicFast.setImageResource(R.drawable.index_control_aroma_speed_btn_fast_nor);
                mPicMid.setImageResource(R.drawable.index_control_aroma_speed_btn_middle_nor);
                mPicSlow.setImageResource(mAromaSpeedOptResult ? R.drawable.index_control_aroma_speed_btn_slow_sel : R.drawable.index_control_aroma_speed_btn_slow_nor);
                mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4));
                mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4));
                mTvSlow.setTextColor(getResources().getColor(mAromaSpeedOptResult ? R.color.COLOR_3 : R.color.COLOR_4));
                mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3));
            } else if (aromatherapySpeed == AromatherapySpeed.CLOSE) {
                mPicFast.setImageResource(R.drawable.index_control_aroma_speed_btn_fast_nor);
                mPicMid.setImageResource(R.drawable.index_control_aroma_speed_btn_middle_nor);
                mPicSlow.setImageResource(R.drawable.index_control_aroma_speed_btn_slow_nor);
                mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3_30));
            }
        }

    }

    private int getColorIndex(ColorVo colorVo) {
        // Linear scan that returns the first match or -1; ColorVo.equals compares r, g and b.
        int index = -1;
        for (int i = 0; i < mFixColorList.length; i++) {
            if (mFixColorList[i].equals(colorVo)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 数据通知回调函数
     */
    private BaseCallback callBack = new BaseCallback() {

        @Override
        public void onDataCallback(final CallbackData cd) {
            // The manager's data may be meant for other listeners; only data sent with this
            // fragment's TAG is handled.
            if (!cd.getSender().equals(TAG)) return;
            Log.e(TAG, "onDataCallback============== cd.getType:" + cd.getType());
            // Every view change below runs on the UI thread, whatever thread delivered the
            // callback.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return; // 界面已被替换销毁
                    }
                    switch (cd.getType()) {
                        // Branch logged as the light-on result. Success marks the light on;
                        // failure restores mCurrentColorType from mTempColorType.
                        case 7001:
                            LogUtil.eThrowable(TAG, "开灯结果======================" + cd.isSuccess());
                            if (cd.isSuccess()) {
                                lightOnOff = true;
                                turnOnOffPic(SWITCH_TYPE_LIGHT, true);
                                updateOneKeyButton();
                            } else {
                                //打开失败，恢复之前的颜色类别
                                mCurrentColorType = (mTempColorType);
                            }
                            // Success marks the circle for the type (type 10 gives index 9, which
                            // marks none). Failure passes -1, clearing the circles and the
                            // colourful icon. The type is saved per device in both cases.
                            if (mCurrentColorType >= 1) {
                                updateSmallCircleView(cd.isSuccess() ? mCurrentColorType - 1 : -1);
                                SPUtils.saveWithUserId(VALUE_COLOR_TYPE + mDevice.deviceType, mCurrentColorType);
                            }
                            break;
                        // Logged as the light-off result; on success the light is marked off and
                        // every colour indicator is cleared.
                        case 7002:
                            LogUtil.eThrowable(TAG, "关灯结果======================" + cd.isSuccess());
                            if (cd.isSuccess()) {
                                lightOnOff = false;
                                turnOnOffPic(SWITCH_TYPE_LIGHT, false);
                                switchStreamerIcon(false);
                                updateSmallCircleView(-1);
                                updateOneKeyButton();
                            }
                            break;
                        case 55:
                            LogUtil.eThrowable(TAG, "香薰操作结果=========== :" + cd.isSuccess() + "mTempAromatherapySpeed:" + String.valueOf
                                    (mTempAromatherapySpeed));
                            // Commits or rolls back the pending speed. Example: confirmed SLOW,
                            // then FAST is tapped. Success makes both FAST; failure sets both back
                            // to SLOW, and mAromaSpeedOptResult false leaves all speeds unselected
                            // with the switch showing off.
                            if (cd.isSuccess()) {
                                mAromatherapySpeed = mTempAromatherapySpeed;
                            } else {
                                mTempAromatherapySpeed = mAromatherapySpeed;
                            }
                            mAromaSpeedOptResult = cd.isSuccess();
                            updateAromatherapyStatus(mAromatherapySpeed);
                            updateOneKeyButton();
                            break;
                        // Both codes are handled the same way, and only a successful NoxWorkMode
                        // result is applied.
                        case 65:
                        case 10008: {
                            if (cd.isSuccess() && cd.getResult() instanceof NoxWorkMode) {
                                NoxWorkMode tempNoxWorkMode = (NoxWorkMode) cd.getResult();
                                updateStatus(tempNoxWorkMode);
                            }
                        }
                        break;
                        case 7015:
                            LogUtil.eThrowable(TAG, "一键开启的结果=====================" + cd.isSuccess());
                            if (cd.isSuccess()) {
                                lightOnOff = true;
                                turnOnOffPic(SWITCH_TYPE_LIGHT, lightOnOff);
                                // After a successful one-key open, the colourful icon follows
                                // whether the type is 10, the matching circle is marked, and the
                                // aroma speed comes from the saved value rather than from the
                                // device.
                                boolean isColorful = mCurrentColorType == 10;
                                switchStreamerIcon(isColorful);
                                updateSmallCircleView(mCurrentColorType - 1);
                                byte aroma_speed = SPUtils.getWithUserId(SP_KEY_AROMA_SPEED, 2).byteValue();
                                mAromatherapySpeed = AromatherapySpeed.fromValue(aroma_speed);
                                updateAromatherapyStatus(mAromatherapySpeed);
                                updateOneKeyButton();
                            }
                            break;
                        // After a successful one-key close, the light indicators are cleared and
                        // aroma is set to CLOSE locally.
                        case 7016:
                            LogUtil.eThrowable(TAG, "一键关闭的结果===============" + cd.isSuccess());
                            if (cd.isSuccess()) {
                                lightOnOff = false;
                                turnOnOffPic(SWITCH_TYPE_LIGHT, lightOnOff);
                                switchStreamerIcon(lightOnOff);
                                updateSmallCircleView(-1);
                                mAromatherapySpeed = AromatherapySpeed.CLOSE;
                                updateAromatherapyStatus(mAromatherapySpeed);
                                updateOneKeyButton();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

        }

        @Override
        public void onStateChange(final IDeviceManager dm, String sender, final CONNECTION_STATE state) {
            Log.e(TAG, "onStateChange============== state:" + state);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // CONNECTED requests the work mode, which returns through the 65/10008 branch
                    // into updateStatus, runs the update check and clears the status panel.
                    if (state == CONNECTION_STATE.CONNECTED) {
                        noxManager.workModeGet();
                        CheckUpdateUtil.checkUpdate(mActivity, (short) 23);
                        mAromaStatusContainer.removeAllViews();
                        mAromaStatusContainer.setVisibility(View.GONE);
                    }
                    // DISCONNECT ends any pending colour spinner and hides the speed spinners.
                    if (state == CONNECTION_STATE.DISCONNECT) {
                        showLoadAnimation(mCurrentColorType, false);
                        mIvLoadingFast.setVisibility(View.GONE);
                        mIvLoadingMiddle.setVisibility(View.GONE);
                        mIvLoadingSlow.setVisibility(View.GONE);
                        if (mConnectedGetWorkMode) {
                            mConnectedGetWorkMode = false;
                        }
                    }
                    // The panel is set here only while Wi-Fi is connected; otherwise it is left to
                    // wifiStateReceiver where that receiver is registered.
                    if(NetUtils.isWifiConnected(mActivity)){
                        isWifiOff = true;
                        mAromaStatusContainer.setVisibility(View.GONE);
                        // Device type 24 with Bluetooth off gets panel code 3 with the Bluetooth
                        // view, whatever the connection state.
                        if (mDevice.deviceType == 24 &&!BluetoothUtil.isBluetoothEnabled()) {
                            SleepUtil.setView(getActivity(), mAromaStatusContainer, 3, new SleepUtil.ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    initBleView(view);
                                }
                            });
                        } else {
                            if (state == CONNECTION_STATE.CONNECTED) {
                                mAromaStatusContainer.setVisibility(View.GONE);
                            } else if (state == CONNECTION_STATE.DISCONNECT) {
                                // Disconnected: the speed texts dim and the panel shows code 1
                                // with the refresh and help actions.
                                mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                                mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                                mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                                mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3_30));
                                mAromaStatusContainer.setVisibility(View.VISIBLE);
                                SleepUtil.setView(getActivity(), mAromaStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                                    @Override
                                    public void ConnectStataus(View view) {
                                        initDisConnectView(view);
                                    }
                                });

                            } else {
                                // Any other state is drawn as connecting: dimmed texts and panel
                                // code 2, whose initConnecting schedules a reconnect in 15 s.
                                mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                                mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                                mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                                mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3_30));
                                mAromaStatusContainer.setVisibility(View.VISIBLE);
                                SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                                    @Override
                                    public void ConnectStataus(View view) {
                                        initConnecting(view);
                                    }
                                });
                            }
                        }
                    }

                }
            });
        }
    };

    /**
     * 彩光调节结束发送颜色和亮度
     *
     * @param type
     */
    private void setColorAndLightness(int type) {
        // Builds the config for the type and sends lightOpen; the result comes back in the 7001
        // branch.
        if (DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType, null, null)) {
            return;
        }
        initLightConfig(type);

        noxManager.lightOpen(colorfulLightConfig);
    }

    private void initLightConfig(int type) {//获取当前亮度设置
        // Brightness is the value stopTask saved for this device type, default 100; the (byte)
        // cast keeps values up to 127 unchanged.
        int brightness = mSp.getInt("" + getDevice().deviceType, 100);
        switch (type) {
            case SCV_COLOR_TYPE_WHITE:
                // Literals above 127 need an explicit byte cast. (byte) 0xff is stored as -1 and
                // reads as 255 again once masked with 0xff.
                colorfulLightConfig.r = (byte) 0xff;
                colorfulLightConfig.g = 104;
                colorfulLightConfig.b = 11;
                colorfulLightConfig.w = 0x0;
                colorfulLightConfig.brightness = (byte) brightness;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_COLD_WHITE:
                colorfulLightConfig.r = (byte) 0xff;
                colorfulLightConfig.g = 109;
                colorfulLightConfig.b = (byte) 147;
                colorfulLightConfig.w = 0x0;
                colorfulLightConfig.brightness = (byte) brightness;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_RED:
                colorfulLightConfig.r = (byte) 0xff;
                colorfulLightConfig.g = 9;
                colorfulLightConfig.b = 6;
                colorfulLightConfig.w = 0x0;
                colorfulLightConfig.brightness = (byte) brightness;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_ORANGE:
                colorfulLightConfig.r = (byte) 0xef;
                colorfulLightConfig.g = 30;
                colorfulLightConfig.b = 0;
                colorfulLightConfig.w = 0x0;
                colorfulLightConfig.brightness = (byte) brightness;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_YELLOW:
                colorfulLightConfig.r = (byte) 0xff;
                colorfulLightConfig.g = 109;
                colorfulLightConfig.b = 0;
                colorfulLightConfig.w = 0x0;
                colorfulLightConfig.brightness = (byte) brightness;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_GREEN:
                colorfulLightConfig.r = (byte) 0x9f;
                colorfulLightConfig.g = (byte) 0xff;
                colorfulLightConfig.b = 0;
                colorfulLightConfig.w = 0x0;
                colorfulLightConfig.brightness = (byte) brightness;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_WATER_BLUE:
                colorfulLightConfig.r = 1;
                colorfulLightConfig.g = (byte) 0xe4;
                colorfulLightConfig.b = 46;
                colorfulLightConfig.w = 0x0;
                colorfulLightConfig.brightness = (byte) brightness;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_BLUE:
                colorfulLightConfig.r = 0;
                colorfulLightConfig.g = 113;
                colorfulLightConfig.b = (byte) 255;
                colorfulLightConfig.w = 0x0;
                colorfulLightConfig.brightness = (byte) brightness;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_PURPLE:
                colorfulLightConfig.r = (byte) 182;
                colorfulLightConfig.g = 0;
                colorfulLightConfig.b = (byte) 168;
                colorfulLightConfig.w = 0x0;
                colorfulLightConfig.brightness = (byte) brightness;
                colorfulLightConfig.lightMode = 1;
                break;
            // Colourful mode sets lightMode 2 and lightFlag 0 and keeps r, g, b and w from the
            // previous type. A type outside 1–10 leaves the config untouched.
            case SCV_COLOR_TYPE_COLORFUL:
                colorfulLightConfig.lightMode = 2;
                colorfulLightConfig.lightFlag = 0;
                colorfulLightConfig.brightness = (byte) 0;
                colorfulLightConfig.brightness = (byte) brightness;
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    private void initDisConnectView(View connectView) {
        // Disconnected panel: the start button is hidden, and the text fills the not_connect
        // format with the device type's name.
        connectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        Button button = (Button) connectView.findViewById(R.id.bt_start);
        button.setVisibility(View.GONE);

        TextView textView = (TextView) connectView.findViewById(R.id.tv_connect_status);
        String disconnectString = SleepUtil.getDeviceTypeName(mDevice.deviceType);
        textView.setText(String.format(getString(R.string.not_connect), disconnectString));

        ImageView iv_refresh = (ImageView) connectView.findViewById(R.id.iv_right_refresh);
        iv_refresh.setImageResource(R.drawable.device_btn_refresh_nor);
        // Refresh switches the panel to connecting, which retries after 15 s. For device type 24
        // with Bluetooth off it shows the Bluetooth panel instead.
        iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mDevice.deviceType == 24){
                    if (!BluetoothUtil.isBluetoothEnabled()) {
                        SleepUtil.setView(getActivity(), mAromaStatusContainer, 3, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initBleView(view);
                            }
                        });
                    }else{
                        SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initConnecting(view);
                            }
                        });
                    }

                }else{
                    SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                        @Override
                        public void ConnectStataus(View view) {
                            initConnecting(view);
                        }
                    });
                }

            }
        });

        connectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help page opens only from the success listener of jugetBeforeDeviceOpt.
                DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType, new DialogUtil.DialogUtilSuccessListener() {
                    @Override
                    public void optSuccess() {
                        super.optSuccess();
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("extra_describe_url", true);
                        intent.putExtra("extra_url", mConnectUrl);
                        intent.putExtra("extra_need_host", false);
                        startActivity(intent);
                    }
                },null);
            }
        });
    }

    public void initConnecting(View connectingView) {
        connectingView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        ImageView pb = (ImageView) connectingView.findViewById(R.id.pb);
        // Spins the panel's progress image. The reconnect waits 15 s, and each call to this method
        // posts its own attempt.
        ObjectAnimator animator = ObjectAnimator.ofFloat(pb, "rotation", 0.f, 359.0f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(1000);
        animator.setRepeatCount(-1);
        animator.start();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ActivityUtil.isActivityAlive(mActivity)) return;
                noxManager.connectDevice();
            }
        }, 15 * 1000);
    }

    private void initNetView(View netView) {
        netView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        Button button = (Button) netView.findViewById(R.id.bt_start);
        TextView textView = (TextView) netView.findViewById(R.id.tv_connect_status);
        textView.setText(R.string.wifi_off);
        ImageView iv_refresh = (ImageView) netView.findViewById(R.id.iv_right_refresh);
        // This panel has no refresh. Its start button turns Wi-Fi on through
        // WifiManager.setWifiEnabled and switches the panel to connecting.
        iv_refresh.setVisibility(View.GONE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);

                mAromaStatusContainer.setVisibility(View.VISIBLE);
                SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil
                        .ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initConnecting(view);
                    }
                });
            }
        });
    }

    /**
     * 显示蓝牙连接页面
     *
     * @param bluetoothView
     */
    private void initBleView(View bluetoothView) {
        bluetoothView.findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the system to enable Bluetooth; onActivityResult matches the 0x999 request
                // code.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 0x999);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reconnects whenever the Bluetooth request returns, because resultCode is not checked.
        if (requestCode == 0x999) {
            noxManager.connectDevice();
        }

    }

    /**
     * Fetches reminder content for this device type and shows it. showLoading runs before the
     * request and hideLoading after it, but hideLoading is skipped when the activity is no longer
     * alive.
     */
    private class AromaRemindTask extends AsyncTask<Object, Object, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected String doInBackground(Object... params) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("deviceType", mDevice.deviceType);
            map.put("type", 2);
            // Posts deviceType and type 2 to the reminder endpoint on the background thread; an
            // empty response shows no dialog.
            String result = NetUtils.post(WebUrlConfig.URL_AROMA_SUPPLIER_H5, map);
            return result;
        }

        @Override
        protected void onPostExecute(String o) {
            super.onPostExecute(o);
            if (!ActivityUtil.isActivityAlive(mActivity)) return;
            hideLoading();
            if (!TextUtils.isEmpty(o)) {
                try {
                    JSONObject object = new JSONObject(o);
                    int status = object.optInt("status");
                    // Only status 0 is handled; any other status shows nothing.
                    if (status == 0) {
                        if (!object.isNull("data")) {
                            JSONArray array = object.optJSONArray("data");
                            // Only the first entry is used. Each field stays null when absent or
                            // JSON null and goes to showAromaDialog as is. An empty array, like
                            // null data, shows the sa_alert2 tips dialog instead.
                            if (array.length() > 0) {
                                JSONObject obj = (JSONObject) array.get(0);
                                String content = null;
                                if (!obj.isNull("content"))
                                    content = obj.optString("content");
                                String contentStatus = null;
                                if (!obj.isNull("contentStatus"))
                                    contentStatus = obj.optString("contentStatus");
                                String url = null;
                                if (!obj.isNull("imageUrl"))
                                    url = obj.optString("imageUrl");
                                String name = null;
                                if (!obj.isNull("name"))
                                    name = obj.optString("name");
                                showAromaDialog(name, url, content);
                            } else {
                                DialogUtil.createAromaRemindTipsDialog(mActivity, mActivity.getString(R.string
                                        .sa_alert2), mActivity.getString(R.string.Ok_i_know), mDevice.deviceType);
                            }
                        } else {
                            DialogUtil.createAromaRemindTipsDialog(mActivity, mActivity.getString(R.string.sa_alert2),
                                    mActivity
                                    .getString(R.string.Ok_i_know), mDevice.deviceType);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is printed and no dialog appears.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * RGB triple used to match device-reported colours against mFixColorList. It is a non-static
     * inner class, so each instance holds a reference to the fragment.
     */
    private class ColorVo {
        int r;
        int g;
        int b;

        public ColorVo() {
        }

        public ColorVo(int r, int g, int b) {
            this.r = r;
            this.g = g;
            this.b = b;
        }

        public int getR() {
            return r;
        }

        public void setR(int r) {
            this.r = r;
        }

        public int getG() {
            return g;
        }

        public void setG(int g) {
            this.g = g;
        }

        public int getB() {
            return b;
        }

        public void setB(int b) {
            this.b = b;
        }

        /**
         * Two instances are equal when they have the same class and the same r, g and b; hashCode
         * combines the same fields so it stays consistent with equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ColorVo colorVo = (ColorVo) o;

            if (r != colorVo.r)
                return false;
            if (g != colorVo.g)
                return false;
            return b == colorVo.b;

        }

        @Override
        public int hashCode() {
            // Example: (255, 9, 6) gives 255 × 31 × 31 = 245055, plus 9 × 31 = 245334, plus 6 =
            // 245340.
            int result = r;
            result = 31 * result + g;
            result = 31 * result + b;
            return result;
        }

        @Override
        public String toString() {
            return "ColorVo{" +
                    "r=" + r +
                    ", g=" + g +
                    ", b=" + b +
                    '}';
        }
    }
}
