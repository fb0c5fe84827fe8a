/*
 * Drives the screen where the sleep-aid scene is configured: the smart-stop switch, the aid
 * duration and, for light devices, a color wheel and a brightness bar. initUI loads the stored
 * scene config and keeps a cloned snapshot of it. It then checks the network and the device
 * connection and calls setView to show a status strip. Device callbacks, the network receiver and
 * timeouts all post status codes to myHander, which redraws that strip on the main thread. Wheel
 * and brightness changes are sent to the device as a live preview. Saving sends the config through
 * centralManager, and the save result arrives as callback type 6012, which stores the config
 * locally and closes the screen.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.CommonHeadView;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2BManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneConfigBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigNox;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.WheelMenu;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 睡眠助手阶段
 */
public class SleepAidSettingActivity extends BaseNetActivity implements WheelMenu.WheelChangeListener {

    /**
     * Public extra keys and a light-type code that other screens can pass in; nothing in this
     * class reads them.
     */
    public static final int LIGHT_TYPE_COLOR = 1;
    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";
    public static final String EXTRA_LIGHT_CONFIG = "extra_light_config";

    private boolean SHOW_STATUS = true;

    /**
     * SEND_ANGLE and BRIGHT_ADJUST share the `what` space of myHander with the STATUS_* codes, so
     * every one of these values must stay distinct.
     */
    public static final int SEND_ANGLE = 5;
    public static final int BRIGHT_ADJUST = 6;
    public static final String VALUE_ANGLE = "value_rota_angle";
    /**
     * Connection status codes given to setView; each maps to one layout, or to hiding the status
     * container.
     */
    private static final int STATUS_CONNECTED = 0;
    private static final int STATUS_DISCONNECTED = 1;
    private static final int STATUS_CONNECTING = 2;
    private static final int STATUS_BLE_UNCONNECT = 3;
    private static final int STATUS_WIFI_UNCONNECT = 7;
    private static final int STATUS_NO_NETWORK = 8;
    public static final int STATUS_CONTAINER_HIDE = 4;

    /**
     * Device type of the sleep-helper device for scene 100, read once in initUI and compared
     * against callback device types.
     */
    private short deviceType;
    private FrameLayout mStatusContainer;
    private WheelMenu mWheelMenu;
    private WheelView mWv;
    private ImageView ivBrightnessIcon;
    private ImageView ivVolume;
    private SeekBar sbBrightness;
    private SlipButton sbSmartStop;
    private TextView tvStopTips;
    private SettingItem siSleepAidTime;

    /**
     * Wheel angle of the last color sent to the device, used by onSelectionChange to throttle
     * sends.
     */
    private float preColorAngle = 0;
    /**
     * sleepAidConfig is edited live; initSleepAidConfig is the clone taken in initUI that isModify
     * compares against.
     */
    private SleepSceneConfig sleepAidConfig;
    private SleepSceneConfig initSleepAidConfig;
    /**
     * lightConfig is taken from sleepAidConfig.light, and initLightConfig is its clone used to
     * detect color or brightness changes.
     */
    private NoxLight lightConfig, initLightConfig;
    private CentralManager centralManager;

    /**
     * Minute choices shown in the duration wheel; their order fixes the wheel index of each value.
     */
    private int[] sleepAidTime = new int[]{15, 30, 45, 60};

    private WifiManager mWifiManager;

    /**
     * Starting wheel rotation worked out from the saved light color; it is added to each wheel
     * angle before a color is sent.
     */
    private float angle;
    private RotateAnimation animation;
    private View lightColorLayout;

    /**
     * Receives device-manager events, which may not arrive on the main thread, so every view
     * change is posted through myHander.
     */
    private BaseCallback mCallback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager iDeviceManager, String deviceName, CONNECTION_STATE connection_state) {
            // The order of the checks sets priority: Bluetooth off for Nox2B, then Wi-Fi off for
            // Nox2W, then no network for Nox1. Only when none of these apply does the reported
            // connection state pick the view.
            if (SceneUtils.hasNox2B() && !BluetoothUtil.isBluetoothEnabled()) {
                myHander.sendEmptyMessage(STATUS_BLE_UNCONNECT);
            } else if (SceneUtils.hasNox2W() && !NetUtils.isWifiConnected(mContext)) {
                myHander.sendEmptyMessage(STATUS_WIFI_UNCONNECT);
            } else if (SceneUtils.hasNox1() && !NetUtils.isNetworkConnected(mContext)) {
                myHander.sendEmptyMessage(STATUS_NO_NETWORK);
            } else {
                if (connection_state == CONNECTION_STATE.DISCONNECT) {
                    // State changes drive the view only when the reporting manager is an
                    // INoxManager and a Nox device is in the scene.
                    if (SceneUtils.hasNox() && iDeviceManager instanceof INoxManager) {
                        myHander.sendEmptyMessage(STATUS_DISCONNECTED);
                    }
                } else if (connection_state == CONNECTION_STATE.CONNECTING) {
                    if (SceneUtils.hasNox() && iDeviceManager instanceof INoxManager) {
                        myHander.sendEmptyMessage(STATUS_CONNECTING);
                    }
                } else if (connection_state == CONNECTION_STATE.CONNECTED) {
                    if (SceneUtils.hasNox() && iDeviceManager instanceof INoxManager) {
                        myHander.sendEmptyMessage(STATUS_CONNECTED);
                        // Once connected, the pending 20-second offline check from connectDevice
                        // is cancelled so it cannot flip the view back to disconnected.
                        myHander.removeCallbacks(connectTimeoutTask);
                    }
                }
            }
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            short dType;
            byte vol;
            switch (callbackData.getType()) {
                // Callback types 7, 65 and 10008 are ignored on purpose, which keeps them out of
                // the default log branch.
                case 7:
                case 65:
                case 10008:
                    break;
                case 1025:
                    // Type 1025 is an online query answer, used only for Nox1 and Nox2W. It counts
                    // only for the device type being edited, and a result byte of 1 means online;
                    // any other byte or a failed call shows disconnected.
                    if (SceneUtils.hasNox1()
                            || SceneUtils.hasNox2W()) {
                        dType = callbackData.getDeviceType();
                        if (deviceType == dType) {
                            if (callbackData.isSuccess()) {
                                // The result is cast to Byte, so for type 1025 getResult must hold
                                // a Byte or this throws ClassCastException.
                                vol = (Byte) callbackData.getResult();
                                if (vol == 1) {
                                    myHander.sendEmptyMessage(STATUS_CONNECTED);
                                    myHander.removeCallbacks(connectTimeoutTask);
                                } else {
                                    myHander.sendEmptyMessage(STATUS_DISCONNECTED);
                                }
                            } else {
                                myHander.sendEmptyMessage(STATUS_DISCONNECTED);
                            }
                        }
                    }
                    break;
                default:
                    LogUtil.log(TAG + " onDataCallback cd:" + callbackData);
                    break;
            }

            // Type 6012 is the answer to sceneConfigSet from saveConfig. It is checked apart from
            // the switch above, so it is handled whatever that switch did.
            if (callbackData.getType() == 6012) {
                if ((SceneUtils.hasNox2B() || SceneUtils.hasNox2W()) && callbackData.isSuccess()) {
                    // For Nox2B and Nox2W a successful device write is followed by a local save. A
                    // SceneConfigNox is built from the stored scene config and filled with the
                    // edited flag, duration, brightness and color as an "r,g,b" string, for
                    // example "255,0,0".
                    SceneConfigNox noxConfig = BeanUtil.cloneTo((SceneConfigNox) SceneUtils.getSceneSleepHelperConfig(100, deviceType));
                    noxConfig.setSmartStopFlag(sleepAidConfig.sleepAidSmartFlag);
                    noxConfig.setAidingTime(sleepAidConfig.sleepAidCountTime);
                    noxConfig.setLightIntensity(sleepAidConfig.light.brightness);
                    noxConfig.setLightRGB(sleepAidConfig.light.r + "," + sleepAidConfig.light.g + "," + sleepAidConfig.light.b);

                    boolean res = SceneUtils.configNox(noxConfig);
                    LogUtil.log(TAG + " save nox2 config res:" + res);
                    // Sets the callback status from configNox's result, 0 or 3, before the UI
                    // block below checks isSuccess.
                    callbackData.setStatus(res ? 0 : 3);
                }

                // Runs on the UI thread because it hides the loading view, may show a dialog and
                // finishes the activity.
                SleepAidSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (callbackData.isSuccess()) {
                            // On success the stored helper config is updated in place with the
                            // edited values, and for Nox devices the light of the current sleep
                            // config is replaced too.
                            SceneConfigBase sceneConfigBase = SceneUtils.getSceneSleepHelperConfig(100, deviceType);
                            sceneConfigBase.setSmartStopFlag(sleepAidConfig.sleepAidSmartFlag);
                            sceneConfigBase.setAidingTime(sleepAidConfig.sleepAidCountTime);
                            if (SceneUtils.hasNox()) {
                                SceneConfigNox sceneConfigNox = (SceneConfigNox) sceneConfigBase;
                                sceneConfigNox.setLightIntensity(sleepAidConfig.light.brightness);
                                sceneConfigNox.setLightRGB(sleepAidConfig.light.r + "," + sleepAidConfig.light.g + "," + sleepAidConfig.light.b);

                                SleepSceneConfig config = centralManager.getCurSleepConfig();
                                if (config != null) {
                                    config.light = sleepAidConfig.light;
                                }
                            }
                            // Re-initialises the local scene configs from User.sleepHelperConfigs
                            // after the edits above.
                            SceneUtils.sceneConfigInitLocal(User.sleepHelperConfigs);
                            if (GlobalInfo.getSceneStatus()) {
                                // This local deviceType shadows the field. When the scene is
                                // active and the helper device type is 11 with album music set,
                                // AppManager reloads the sleep-aid config.
                                int deviceType = SceneUtils.getSleepHelpDeviceType(100);
                                if (deviceType == 11 && centralManager.getCurSleepAidAlbumMusic() != null) {
                                    AppManager.getInstance(mContext).resetSleepAidConfig(SceneUtils.getSleepSceneConfig(), true);
                                }
                            }

                            // Sends preview(0,1,1) before leaving; leaving without saving in
                            // goBack sends preview(0,0,0) instead.
                            if (SceneUtils.hasNox()) {
                                ((INoxManager) centralManager.getSleepAidManager()).preview((byte) 0, (byte) 1, (byte) 1);
                            }
                            finish();
                        } else {
                            // A failed save shows the retry dialog only when no helper device type
                            // is set (-1); otherwise the preview is ended and the screen closes
                            // anyway.
                            if (SceneUtils.getSleepHelpDeviceType(100) == -1) {
                                saveFail();
                            } else {
                                if (SceneUtils.hasNox()) {
                                    ((INoxManager) centralManager.getSleepAidManager()).preview((byte) 0, (byte) 1, (byte) 1);
                                }
                                finish();
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Created while the activity is built, so it is bound to the main thread and every setView
     * call made through it touches views there.
     */
    private Handler myHander = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case STATUS_CONNECTED:
                    setView(STATUS_CONNECTED);
                    break;
                case STATUS_DISCONNECTED:
                    setView(STATUS_DISCONNECTED);
                    break;
                case STATUS_CONNECTING:
                    setView(STATUS_CONNECTING);
                    break;
                case STATUS_BLE_UNCONNECT:
                    setView(STATUS_BLE_UNCONNECT);
                    break;
                case STATUS_WIFI_UNCONNECT:
                    setView(STATUS_WIFI_UNCONNECT);
                    break;
                case STATUS_CONTAINER_HIDE:
                    mStatusContainer.setVisibility(View.GONE);
                    break;
                // SEND_ANGLE adds the starting rotation to the wheel angle and wraps it with %
                // 360, then sends the color at fixed value 80. Example: start 100 and wheel 300
                // give 400 % 360 = 40.
                case SEND_ANGLE:
                    if (SceneUtils.hasNox()) {
                        Bundle bundle1 = msg.getData();
                        float angle1 = bundle1.getFloat(VALUE_ANGLE);
                        float colorAngle = angle1 + angle;
                        // Records the raw wheel angle, not the summed one, because
                        // onSelectionChange compares raw wheel angles.
                        preColorAngle = angle1;
                        SleepUtil.setColor(colorAngle % 360, 80, (INoxManager) centralManager.getSleepAidManager(), lightConfig);
                    }
                    break;
                case BRIGHT_ADJUST:
                    if (SceneUtils.hasNox()) {
                        // BRIGHT_ADJUST expects msg.obj to be a NoxLight, which it sends with
                        // lightOpen.
                        NoxLight light = (NoxLight) msg.obj;
                        ((INoxManager) centralManager.getSleepAidManager()).lightOpen(light);
                    }
                    break;
                // STATUS_NO_NETWORK is passed through unchanged, the same as the other status
                // cases.
                case STATUS_NO_NETWORK:
                    setView(msg.what);
                    break;
            }
        }
    };

    /**
     * These two header listeners are never attached here; the mCommonHeadView listeners set in
     * initListener do the same work.
     */
    private HeaderView.onClickLeftListener clickLeftListener = new HeaderView.onClickLeftListener() {
        @Override
        public void onLeftClick(View view) {
            checkBeforeExit();
        }
    };

    private HeaderView.onClickRightListener clickRightListener = new HeaderView.onClickRightListener() {
        @Override
        public void onRightClick(View view) {
            if (isModify()) {
                saveConfig();
            } else {
                goBack(false);
            }
        }
    };
    /**
     * Smart stop and a fixed duration are exclusive. When the switch is on the duration row is
     * hidden; when it is off the row is shown, and the tip quotes the minutes, with wording that
     * depends on whether a Nox is present.
     */
    private SlipButton.OnCheckChangedListener onCheckChangedListener = new SlipButton.OnCheckChangedListener() {
        @Override
        public void onCheckChanged(SlipButton slipButton, boolean checked) {
            sleepAidConfig.sleepAidSmartFlag = (byte) (checked ? 1 : 0);

            if (checked) {
                siSleepAidTime.setVisibility(View.GONE);
                tvStopTips.setText(R.string.scene_sleephelper_music_config_tips_open);
            } else {
                siSleepAidTime.setVisibility(View.VISIBLE);
                if (SceneUtils.hasNox()) {
                    tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_close, String.valueOf(sleepAidConfig.sleepAidCountTime)));
                } else {
                    tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_auto_start, String.valueOf(sleepAidConfig.sleepAidCountTime)));
                }
            }
        }
    };

    /**
     * Fired 20 seconds after connectDevice starts a Nox connection while the device is not online.
     * It shows disconnected only if GlobalInfo still reports the device offline.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!GlobalInfo.isDeviceOnLine()) {
                myHander.sendEmptyMessage(STATUS_DISCONNECTED);
            }
        }
    };

    /**
     * Brightness bar. A progress of 0 is raised to 1, so the device never gets 0. Each drag starts
     * a fresh SendBrightnessTask that streams values, and releasing the bar sends the final value.
     */
    private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
        private SendBrightnessTask sendBrightnessTask;

        @Override
        public void onProgressChanged(SeekBar seekBar, int val, boolean byUser) {
            if (val == 0) {
                val = 1;
            }
            seekBarVisible(val);
            // Only user drags are queued; programmatic setProgress in initUI updates the icons
            // only. sendBrightnessTask is null until the first touch begins.
            if (byUser && sendBrightnessTask != null) {
                sendBrightnessTask.addValue(val);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            LogUtil.log(TAG + " onStartTrackingTouch------------val:" + seekBar.getProgress());
            sendBrightnessTask = new SendBrightnessTask();
            sendBrightnessTask.start();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            LogUtil.log(TAG + " onStopTrackingTouch------------");
            int val = seekBar.getProgress();
            if (val == 0) {
                val = 1;
            }
            // stopTask ends the streaming thread and makes sure the value where the finger lifted
            // is the last one applied.
            sendBrightnessTask.stopTask(val);
        }
    };

    /**
     * Shared across drags: once a drag has opened the light it stays marked open, and shown code
     * only ever sets it to true.
     */
    private boolean isLightOpen = false;

    @Override
    public void init(Bundle savedInstanceState) {
        // Order matters: centralManager must exist before initListener registers the callback, and
        // views must be found before listeners and initUI use them.
        setContentView(R.layout.activity_sleepaid_setting);
        ButterKnife.inject(this);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        centralManager = SceneUtils.getCenteralManager(this, 100);

        findView();
        initListener();
        initUI();
    }

    /**
     * Looks up every view this screen drives by id; init must call it before the listener and UI
     * setup steps.
     */
    private void findView() {
        mStatusContainer = (FrameLayout) findViewById(R.id.lightset_top_set);
        lightColorLayout = findViewById(R.id.layout_light_color_setting);
        mWheelMenu = (WheelMenu) findViewById(R.id.wheelMenu);
        ivBrightnessIcon = (ImageView) findViewById(R.id.iv_brightness);
        ivVolume = (ImageView) findViewById(R.id.iv_volume);
        sbBrightness = (SeekBar) findViewById(R.id.sb_brightness_progress);
        sbSmartStop = (SlipButton) findViewById(R.id.sb_wake_up_smart_awake);
        siSleepAidTime = (SettingItem) findViewById(R.id.si_wakeup_time_range);
        tvStopTips = (TextView) findViewById(R.id.tv_tips_stop);
    }

    private void initListener() {
        // Registered under TAG and removed in onDestroy.
        centralManager.registCallBack(mCallback, TAG);
        mCommonHeadView.setLeftListener(new CommonHeadView.onClickLeftListener() {
            @Override
            public void onLeftClick(View view) {
                checkBeforeExit();
            }
        });

        mCommonHeadView.setRightListener(new CommonHeadView.onClickRightListener() {
            @Override
            public void onRightClick(View view) {
                if (isModify()) {
                    saveConfig();
                } else {
                    goBack(false);
                }
            }
        });

        sbBrightness.setOnSeekBarChangeListener(changeListener);
        sbSmartStop.SetOnChangedListener(onCheckChangedListener);
        // The duration row sends clicks to this activity's onClick, which opens the duration
        // picker.
        siSleepAidTime.setOnClickListener(this);
    }

    /**
     * Snapshots the stored config first so isModify has a baseline. The rotate animation is built
     * here because setView can call initSearchView as soon as the connection checks below run.
     */
    private void initUI() {
        deviceType = SceneUtils.getSleepHelpDeviceType(100);
        sleepAidConfig = SceneUtils.getSleepSceneConfig();
        initSleepAidConfig = BeanUtil.cloneTo(sleepAidConfig);
        // Spins about its own center, once every 200 ms, looping forever at a constant speed.
        animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        LogUtil.log(TAG + " initUI deviceType:" + deviceType + ",sleepAidConfig:" + sleepAidConfig);
        if (DeviceType.isNox(deviceType)) {
            lightColorLayout.setVisibility(View.VISIBLE);
            lightConfig = sleepAidConfig.light;
            initLightConfig = BeanUtil.cloneTo(lightConfig);
            mWheelMenu.setDivCount(360);
            mWheelMenu.setWheelChangeListener(this);
            // Turns the saved color into a starting angle wrapped into [0, 360) and rotates the
            // wheel by it, so the wheel opens at the saved color.
            angle = SceneUtils.getAngle(lightConfig, 3);
            angle %= 360f;
            mWheelMenu.setRotation(angle);
            mWheelMenu.setWheelImage(R.drawable.device_red_green_circle);
            sbBrightness.setProgress(lightConfig.brightness);
            // The network receiver is registered only for Nox1 or Nox2W inside a Nox device type.
            // onDestroy unregisters with a test that must stay in step with this one.
            if (SceneUtils.hasNox1()
                    || SceneUtils.hasNox2W()) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(wifiStateReceiver, intentFilter);

                if (!NetUtils.isNetworkConnected(mContext)) {
                    myHander.sendEmptyMessage(STATUS_NO_NETWORK);
                } else {
                    // For device type 12, a device not yet connected while the phone is on mobile
                    // data and not on Wi-Fi shows the Wi-Fi prompt.
                    if (deviceType == 12
                            && centralManager.getConnectionState() != CONNECTION_STATE.CONNECTED
                            && !NetUtils.isWifiConnected(mContext)) {
                        if (NetUtils.getNetworkType(mContext) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                            myHander.sendEmptyMessage(STATUS_WIFI_UNCONNECT);
                        }
                    }
                }
            }
            LogUtil.log(TAG + " initUI connS:" + centralManager.isConnected() + ",hasNox1:" + SceneUtils.hasNox1() + ",hasNox2w:" + SceneUtils.hasNox2W());
            // When already connected, Nox1 asks the device whether it is online, and the answer
            // comes back as callback type 1025. Other devices are shown as connected at once.
            if (centralManager.isConnected()) {
                if (SceneUtils.hasNox1()) {
                    centralManager.queryDeviceLine(SceneUtils.getSleepHelpDeviceId(100), deviceType);
                } else {
                    setView(STATUS_CONNECTED);
                }
            } else {
                connectDevice();
            }
        } else if (DeviceType.isPhone(deviceType)) {

        }

        // Calls the listener directly for the unchecked case, so the duration row is shown and the
        // tip is filled from the stored minutes.
        sbSmartStop.setChecked(sleepAidConfig.sleepAidSmartFlag == 1);
        if (!sbSmartStop.isChecked()) {
            onCheckChangedListener.onCheckChanged(sbSmartStop, false);
        }
        siSleepAidTime.setSubTitle(sleepAidConfig.sleepAidCountTime + getString(R.string.minu_unit));
    }

    /**
     * Swaps the status strip's content for the given status. Every branch except CONNECTED clears
     * the old child first, so only one status view is shown at a time.
     */
    public void setView(int status) {
        mStatusContainer.setVisibility(View.VISIBLE);
        if (status == STATUS_BLE_UNCONNECT) {
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initBleView(view);
            mStatusContainer.addView(view);
        } else if (status == STATUS_WIFI_UNCONNECT) {
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_nox_color_set_wifi_unconnect, null);
            initWifiNoConnect(view);
            mStatusContainer.addView(view);
        } else if (status == STATUS_NO_NETWORK) {
            mStatusContainer.removeAllViews();
            // No-network reuses the Wi-Fi layout and only changes its status text in
            // initNoNetwork.
            View view = getLayoutInflater().inflate(R.layout.view_nox_color_set_wifi_unconnect, null);
            initNoNetwork(view);
            mStatusContainer.addView(view);
        } else if (status == STATUS_CONNECTING) {
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_loading, null);
            // Starts the spinner and schedules the 20-second check that reports DISCONNECT if the
            // connection still has not come up.
            initSearchView((ImageView) view.findViewById(R.id.pb));
            if (SHOW_STATUS) {
                mStatusContainer.addView(view);
                mStatusContainer.setVisibility(View.VISIBLE);
            } else {
                mStatusContainer.setVisibility(View.GONE);
            }
        } else if (status == STATUS_DISCONNECTED) {
            mStatusContainer.removeAllViews();
            View view1 = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initDisConnectView(view1);
            if (SHOW_STATUS) {
                mStatusContainer.addView(view1);
            } else {
                mStatusContainer.setVisibility(View.GONE);
            }
        } else if (status == STATUS_CONNECTED) {
            // Connected hides the strip, marks the device online and starts the live preview with
            // preview(1,0,0), so wheel and brightness changes can be seen.
            mStatusContainer.setVisibility(View.GONE);
            LogUtil.log(TAG + " setView connected hasNox:" + SceneUtils.hasNox());
            if (SceneUtils.hasNox()) {
                GlobalInfo.setDeviceOnLineState(1);
                ((INoxManager) centralManager.getSleepAidManager()).preview((byte) 1, (byte) 0, (byte) 0);
            }
        }
    }

    /**
     * The button asks the system to turn Bluetooth on, using request code 2457, which
     * onActivityResult matches.
     */
    private void initBleView(View view) {
        Button startBtn = (Button) view.findViewById(R.id.bt_start);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 2457);
            }
        });
    }

    private void initWifiNoConnect(View view) {
    }

    /**
     * With unsaved edits it offers "don't save", which stops the preview and finishes, or "save";
     * with no edits it leaves at once.
     */
    private void checkBeforeExit() {
        if (isModify()) {
            DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void leftButton(CommonDialog dialog) {
                    super.leftButton(dialog);
                    goBack(false);
                }

                @Override
                public void rightButton(CommonDialog dialog) {
                    super.rightButton(dialog);
                    saveConfig();
                }
            });
        } else {
            goBack(false);
        }
    }

    /**
     * Shown when saving cannot proceed or fails: the left button closes the screen without saving
     * and the right one retries saveConfig.
     */
    private void saveFail() {
        DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.net_failed_try_layter), getString(R.string.try_next_time), getString(R.string.retry), new DialogUtil.AlertDialogListener() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void leftButton(CommonDialog dialog) {
                super.leftButton(dialog);
                dialog.dismiss();

                finish();
            }

            @Override
            public void rightButton(CommonDialog dialog) {
                super.rightButton(dialog);
                dialog.dismiss();
                saveConfig();
            }
        });
    }

    /**
     * Checks run in order and any failure returns before the loading view: no network, then the
     * SSID check for type 12, then a Nox that is not connected or, for Nox1, offline. The result
     * returns through callback type 6012.
     */
    private void saveConfig() {
        if (!NetUtils.isNetworkConnected(mContext)) {
            saveFail();
            return;
        }
        if (SceneUtils.hasNox()) {
            if (deviceType == 12
                    && Nox2WManager.checkNoxWSsid(mContext, deviceType)) {
                return;
            }
            if (centralManager.getConnectionState() != CONNECTION_STATE.CONNECTED
                    || (SceneUtils.hasNox1() && !GlobalInfo.isDeviceOnLine())) {
                DialogUtil.showConnectFailDialg(deviceType, mContext);
                return;
            }
        }
        showLoading();

        // Copies the live light fields into the config that is sent.
        if (SceneUtils.hasNox()) {//转换所有配置到发送状态
            sleepAidConfig.light.brightness = lightConfig.brightness;
            sleepAidConfig.light.r = lightConfig.r;
            sleepAidConfig.light.g = lightConfig.g;
            sleepAidConfig.light.b = lightConfig.b;
        }
        centralManager.sceneConfigSet(sleepAidConfig);
    }

    /**
     * Only the false case does anything: it drops pending BRIGHT_ADJUST messages from mHandler,
     * turns the preview off and finishes.
     */
    private void goBack(boolean save) {
        if (!save) {
            if (SceneUtils.hasNox()) {
                mHandler.removeMessages(BRIGHT_ADJUST);
                ((INoxManager) centralManager.getSleepAidManager()).preview((byte) 0, (byte) 0, (byte) 0);
            }
            finish();
        }
    }

    /**
     * Checks for a change in flag, then duration, then, for Nox, brightness or any RGB channel;
     * any single difference counts as modified.
     */
    private boolean isModify() {
        if (sleepAidConfig.sleepAidSmartFlag != initSleepAidConfig.sleepAidSmartFlag) {
            return true;
        } else if (sleepAidConfig.sleepAidCountTime != initSleepAidConfig.sleepAidCountTime) {
            return true;
        } else {
            if (SceneUtils.hasNox()
                    && (initLightConfig.brightness != lightConfig.brightness
                    || initLightConfig.r != lightConfig.r
                    || initLightConfig.g != lightConfig.g
                    || initLightConfig.b != lightConfig.b)) {
                return true;
            }
        }
        return false;
    }

    private void initNoNetwork(View view) {
        TextView statusTv = (TextView) view.findViewById(R.id.tv_connect_status);
        statusTv.setText(R.string.nox_no_network);
    }

    /**
     * Device types 2, 11 and 12 each pick a display name and a help-page key; any other type
     * leaves both empty.
     */
    private void initDisConnectView(View view) {
        Button startBtn = (Button) view.findViewById(R.id.bt_start);
        startBtn.setVisibility(View.GONE);

        TextView statusTv = (TextView) view.findViewById(R.id.tv_connect_status);
        String deviceName = "";
        String url = "";

        if (deviceType == 2) {
            deviceName = getString(R.string.nox);
            url = "nox_connect_fail";
        } else if (deviceType == 11) {
            deviceName = getString(R.string.nox2);
            url = "nox2_connect_fail";
        } else if (deviceType == 12) {
            deviceName = getString(R.string.nox2w_pname);
            url = "nox2w_connect_fail";
        }

        statusTv.setText(getString(R.string.not_connect, deviceName));

        // The refresh icon retries the connection, and a tap anywhere else on the strip opens the
        // help page in WebViewActivity.
        ImageView refreshView = (ImageView) view.findViewById(R.id.iv_right_refresh);
        refreshView.setImageResource(R.drawable.device_btn_refresh_nor);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectDevice();
            }
        });

        final String errUrl = url;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent describeIntent = new Intent(SleepAidSettingActivity.this, WebViewActivity.class);
                describeIntent.putExtra("extra_describe_url", true);
                describeIntent.putExtra("extra_url", SleepUtil.getDescUrl(errUrl));
                describeIntent.putExtra("extra_need_host", false);
                startActivity(describeIntent);
            }
        });
    }

    /**
     * Handles only Nox2BManager and NoxManager; any other sleep-aid manager leaves the view
     * unchanged.
     */
    private void connectDevice() {
        if (centralManager.getSleepAidManager() instanceof Nox2BManager) {
            Nox2BManager nox2BManager = (Nox2BManager) centralManager.getSleepAidManager();
            //蓝牙未打开
            if (!BluetoothUtil.isBluetoothEnabled() && deviceType == 11) {
                myHander.sendEmptyMessage(STATUS_BLE_UNCONNECT);
            } else {
                if (nox2BManager.getConnectionState() == CONNECTION_STATE.CONNECTING) {
                    myHander.sendEmptyMessage(STATUS_CONNECTING);
                } else if (nox2BManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    myHander.sendEmptyMessage(STATUS_CONNECTED);
                } else if (nox2BManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                    myHander.sendEmptyMessage(STATUS_DISCONNECTED);
                    nox2BManager.connectDevice();
                }
            }
        } else if (centralManager.getSleepAidManager() instanceof NoxManager) {
            NoxManager noxManager = (NoxManager) centralManager.getSleepAidManager();
            if (!NetUtils.isNetworkConnected(this)) {
                myHander.sendEmptyMessage(STATUS_NO_NETWORK);
            } else {
                myHander.sendEmptyMessage(STATUS_CONNECTING);
                noxManager.connectDevice();
                // If the central link is already up but the device is not online, this arms the
                // 20-second offline check that the CONNECTED callback cancels.
                if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED && !GlobalInfo.isDeviceOnLine()) {
                    myHander.postDelayed(connectTimeoutTask, 20000);
                }
            }
        }
    }

    private void initSearchView(ImageView imageView) {
        imageView.setImageResource(R.drawable.device_loading);
        imageView.startAnimation(animation);

        // Posted on mHandler rather than myHander, so the CONNECTED callback does not cancel it;
        // the runnable checks the connection again itself.
        mHandler.postDelayed(runnable, 20000);
    }

    private void stopSearchView(ImageView imageView) {
        imageView.clearAnimation();
    }

    @Override
    protected void onHttpCallback(int reqId, BaseBean baseBean) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        centralManager.unRegistCallBack(mCallback);

        if (SceneUtils.hasNox1()
                || SceneUtils.hasNox2W()) {
            unregisterReceiver(wifiStateReceiver);
        }
    }

    @Override
    public void onBegin() {

    }

    /**
     * Only the duration row is handled; other clicks routed here are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == siSleepAidTime) {
            selectSleepAidTime();
        }
    }

    /**
     * Brightness at or below 1 swaps the brightness icon for ivVolume.
     */
    public void seekBarVisible(int light) {
        if (light <= 1) {
            ivBrightnessIcon.setVisibility(View.GONE);
            ivVolume.setVisibility(View.VISIBLE);
        } else {
            ivBrightnessIcon.setVisibility(View.VISIBLE);
            ivVolume.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectionChange(int part, float angle, Point point) {
        int[] location = new int[2];
        mWheelMenu.getLocationOnScreen(location);
        // Location and drawing cache are computed but not used in the result.
        mWheelMenu.buildDrawingCache();

        if (angle < 0) {
            angle = angle % 360 + 360;
        }

        float rotateAngle = angle % 360;
        Message nMsg = new Message();
        nMsg.what = SEND_ANGLE;
        Bundle bundle = new Bundle();
        bundle.putFloat(VALUE_ANGLE, rotateAngle);

        //每度信号不能发太快
        if (Math.abs((int) (Math.abs(preColorAngle) - Math.abs(angle))) > 1) {
            nMsg.setData(bundle);
            myHander.sendMessage(nMsg);
        }
    }

    @Override
    public void onStop(int part, float angle, Point point) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2457) {
            // A result of OK retries the connection. A cancel also retries when the SleepUtil
            // device check returns true. Any other result just hides the loading view.
            if ((SleepUtil.isSamsungNote3() && resultCode == RESULT_CANCELED) || resultCode == RESULT_OK) {
                connectDevice();
            } else {
                hideLoading();
            }
        }
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // Back is consumed so it goes through the unsaved-changes prompt instead of closing the
        // activity directly.
        if (key == KeyEvent.KEYCODE_BACK) {
            checkBeforeExit();
            return true;
        }
        return super.onKeyDown(key, event);
    }

    /**
     * Bottom sheet with a wheel over sleepAidTime. The current minutes preselect their index, and
     * a value not in the list leaves the wheel's default.
     */
    private void selectSleepAidTime() {
        CommonDialog dialog = new CommonDialog(this, R.style.DateDialog, R.layout.dialog_time_frame_select, 1f);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.common_dialog_style);

        dialog.setMethod(new CommonDialog.Method() {
            @Override
            public void setView(final CommonDialog dialog, View view) {
                mWv = (WheelView) view.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time);
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Stores the wheel's current item as the count time, then refreshes the
                        // subtitle and the tip text to match.
                        int selected = mWv.getCurrentItem();
                        sleepAidConfig.sleepAidCountTime = (byte) selected;
                        siSleepAidTime.setSubTitle(sleepAidConfig.sleepAidCountTime + getString(R.string.minu_unit));
                        if (SceneUtils.hasNox()) {
                            tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_close, String.valueOf(sleepAidConfig.sleepAidCountTime)));
                        } else {
                            tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_auto_start, String.valueOf(sleepAidConfig.sleepAidCountTime)));
                        }
                    }
                });

                for (int i = 0; i < sleepAidTime.length; i++) {
                    if (sleepAidConfig.sleepAidCountTime == sleepAidTime[i]) {
                        mWv.setCurrentItem(i);
                    }
                }

                mWv.setType(4);

                NumericWheelAdapter hourwheelAdapter = new NumericWheelAdapter(sleepAidTime, 0);
                mWv.setAdapter(hourwheelAdapter);
                mWv.setType(4);
                mWv.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {

                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * One thread per drag, working against the activity's lightConfig. After 100 ms it opens the
     * light once, then every 50 ms takes the oldest queued value and sends it. Values are sent in
     * order, one per tick, not only the latest.
     */
    public class SendBrightnessTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
        boolean sendOver = false;
        INoxManager noxManager = (INoxManager) centralManager.getSleepAidManager();
        /**
         * Zero-length array used only as a monitor, so a send in run and the final send in
         * stopTask never overlap.
         */
        byte[] mLock = new byte[0];

        SendBrightnessTask() {
        }

        @Override
        public void run() {
            SystemClock.sleep(100);
            // If the drag ended within the first 100 ms, the thread exits and leaves opening and
            // the final value to stopTask.
            if (!sendOver) {
                if (!isLightOpen) {
                    noxManager.lightOpen(lightConfig);
                    isLightOpen = true;
                }
            } else {
                return;
            }

            while (!sendOver) {
                SystemClock.sleep(50);
                // The flag is checked again after each sleep, so no queued value is sent after
                // stopTask has started.
                if (sendOver) {
                    break;
                }
                Integer val = values.poll();
                if (val != null && !sendOver) {
                    synchronized (mLock) {
                        lightConfig.brightness = val.byteValue();
                        noxManager.lightBrightness(lightConfig);
                    }
                }
            }
        }

        /**
         * Ends the loop, then under the lock opens the light if still needed, waiting 50 ms after
         * it. It sends the final value only when it differs from the last one applied, so an
         * unchanged value is not sent twice.
         */
        public void stopTask(int val) {
            sendOver = true;
            synchronized (mLock) {
                LogUtil.log(TAG + " stopTask config brightness:" + lightConfig.brightness + ",val:" + val + ",isLightOpen:" + isLightOpen);
                if (!isLightOpen) {
                    isLightOpen = true;
                    noxManager.lightOpen(lightConfig);
                    SystemClock.sleep(50);
                }
                if (lightConfig.brightness != val) {
                    lightConfig.brightness = (byte) val;
                    noxManager.lightBrightness(lightConfig);
                }
            }
        }

        /**
         * Non-blocking; the queue is unbounded, so values pile up only if sending falls behind the
         * bar.
         */
        public void addValue(int val) {
            values.offer(val);
        }
    }

    /**
     * Fires 20 seconds after the connecting spinner appears. If the central link is still down it
     * feeds a DISCONNECT through mCallback, so the same Bluetooth, Wi-Fi and network checks choose
     * the view.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!centralManager.isConnected()) {
                mCallback.onStateChange(centralManager.getSleepAidManager(), TAG, CONNECTION_STATE.DISCONNECT);
            }
        }
    };

    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A Wi-Fi change with a connected NetworkInfo retries the device connection; a missing
            // extra is ignored.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {//wifi变化
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    boolean isC = networkInfo.getState() == NetworkInfo.State.CONNECTED;
                    if (isC) {
                        connectDevice();
                    }
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {//网络变化
                LogUtil.log(TAG + " connectivity changed:" + NetUtils.isNetworkConnected(context) + ",SleepAidManager:" + centralManager.getSleepAidManager());
                // Losing the network shows the no-network strip except for device type 12.
                // Otherwise any INoxManager not yet connected is reconnected.
                if (!NetUtils.isNetworkConnected(context) && deviceType != 12) {
                    myHander.sendEmptyMessage(STATUS_NO_NETWORK);
                } else {
                    if (centralManager.getSleepAidManager() instanceof INoxManager) {
                        INoxManager iNoxManager = (INoxManager) centralManager.getSleepAidManager();
                        LogUtil.log(TAG + " connectivity iNoxManager:" + iNoxManager);
                        if (iNoxManager != null && iNoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                            connectDevice();
                        }
                    }
                }
            }
        }
    };
}
