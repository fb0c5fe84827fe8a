/*
 * Lets the user edit the sleep-aid part of a scene for a Nox-type device: smart or timed stop,
 * stop duration, light colour temperature and brightness, and aromatherapy speed. Settings go live
 * to the device while the user edits them. initUI copies the scene's SleepSceneConfig into a
 * snapshot and an editable copy, and puts the device into preview. The controls then change the
 * editable copy, and light values are streamed to the device by a SendValueTask thread while a
 * seek bar is dragged. Saving calls sceneConfigSet, connecting first if needed. The result arrives
 * in mCallback as callback type 6012, which stores the config locally, ends the preview and
 * finishes the activity. A status strip (mStatusContainer) shows the connecting, disconnected,
 * Bluetooth-off and Wi-Fi-off states, driven by connection callbacks, a broadcast receiver and a
 * 20-second timeout.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2BManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneConfigBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigNox;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Connection and save state is shared through fields read by the callbacks, receivers and handlers
 * below. All of them except mCallback's logging and the SendValueTask thread run on the UI thread.
 */
public class NoxSaSleepAidSettingActivity extends BaseNetActivity {

    // 智能停止开关
    private SlipButton sbSmartStop;
    // 助眠时长
    private SettingItem siSleepAidTime;
    // 停止方式的提示语
    private TextView tvStopTips;

    /**
     * Overlay above the settings that holds exactly one status view at a time. It is hidden when
     * the device is connected.
     */
    private FrameLayout mStatusContainer;


    private SeekBar sbLightColor;
    private SeekBar sbLightBrightness;
    private RadioGroup rgAromaSpeed;
    private RadioButton rbFast;
    private RadioButton rbNormal;
    private RadioButton rbSlow;

    private ImageView mBrightness;
    private ImageView mNoBrightness;

    /**
     * Message codes for myHander and states for setView(int). The numbers 5 and 6 are not used
     * here. setView is also called with the literal 0, which equals STATUS_CONNECTED.
     */
    private static final int STATUS_CONNECTED = 0;
    private static final int STATUS_DISCONNECTED = 1;
    private static final int STATUS_CONNECTING = 2;
    private static final int STATUS_BLE_UNCONNECT = 3;
    public static final int STATUS_CONTAINER_HIDE = 4;
    private static final int STATUS_WIFI_UNCONNECT = 7;
    private static final int STATUS_WIFI_NO_ENABLE = 8;
    /**
     * Colour-temperature mapping bounds: progress 0 maps to a green value of 120 and progress 100
     * to 0 (see getProgressFromColor and getColorFromProgress).
     */
    private static final int START_G = 120;
    private static final int END_G = 0;
    /**
     * Spinner rotation shared by every connecting view. It is built in initUI, so it must exist
     * before the first connecting view is shown.
     */
    private RotateAnimation animation;
    /**
     * Set when the user asks to save while the device is offline. The next CONNECTED callback then
     * retries saveConfig, and a DISCONNECT callback reports failure instead. Either callback
     * clears the flag, so each request is retried at most once.
     */
    private boolean connectedSaveConfig;
    private WheelView mWv;
    /**
     * Minutes offered by the stop-time wheel. They are also used to find the wheel index of the
     * current value.
     */
    private int[] sleepAidTime = {15, 30, 45, 60};
    private short deviceType;
    // 原始的睡眠辅助配置数据
    private SleepSceneConfig initSleepAidConfig;
    // 当前显示在UI上的配置数据
    private SleepSceneConfig sleepAidConfig;
    /**
     * Same object as sleepAidConfig.light, set in initUI. Writes by SendValueTask therefore change
     * the editable config directly.
     */
    private NoxLight lightConfig;
    private boolean isWifiOff = true;
    public static final String EXTRA_SLEEPAID_CONFIG = "extra_sleepaid_config";
    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";
    private CentralManager centralManager;
    private boolean mConnectedGetWorkMode = false;

    /**
     * Receives connection-state changes and device data from the central manager. It is registered
     * in onResume and unregistered in onPause, so it does not fire while the activity is paused.
     */
    private BaseCallback mCallback = new BaseCallback() {

        @Override
        public void onStateChange(final IDeviceManager realManager, String macAddress, final CONNECTION_STATE state) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Check the pending save first, so a connect triggered by saveConfig goes on
                    // to send the config before the status strip is refreshed.
                    if (state == CONNECTION_STATE.CONNECTED && connectedSaveConfig) {
                        connectedSaveConfig = false;
                        saveConfig();
                    }
                    if (state == CONNECTION_STATE.DISCONNECT && connectedSaveConfig) {
                        connectedSaveConfig = false;
                        hideLoading();
                        DialogUtil.showConnectFailDialg(deviceType, NoxSaSleepAidSettingActivity.this);
                    }

                    // Re-enters preview on every CONNECTED event for a Nox manager; when a NoxSaw
                    // is in the scene, Wi-Fi and network must both be up as well. realManager is
                    // null when the timeout runnable fires, and instanceof is false for null, so
                    // that path never starts preview. The 100 ms sleep blocks the UI thread to
                    // space the preview command from any later command.
                    if ((!SceneUtils.hasNoxSaw() || NetUtils.isWifiConnected(mContext))
                            && (!SceneUtils.hasNoxSaw() || NetUtils.isNetworkConnected(mContext))
                            && state != CONNECTION_STATE.DISCONNECT && state != CONNECTION_STATE.CONNECTING && state == CONNECTION_STATE.CONNECTED
                            && SceneUtils.hasNox() && realManager instanceof INoxManager) {
                        LogUtil.eThrowable(TAG, " 进入预览---------" + String.valueOf(realManager));
                        ((INoxManager) centralManager.getSleepAidManager()).preview((byte) 1, (byte) 0, (byte) 0);
                        SystemClock.sleep(100);
                    }
                    isWifiOff = true;
                    mStatusContainer.setVisibility(View.GONE);
                    // For device type 24 a Bluetooth-off prompt takes priority over the connection
                    // state. Otherwise CONNECTED hides the strip, DISCONNECT shows the reconnect
                    // view, and any other state (such as CONNECTING) shows the spinner. The small
                    // integers passed to SleepUtil.setView select the layout it inflates.
                    if (deviceType == 24 && !BluetoothUtil.isBluetoothEnabled()) {
                        LogUtil.d("====DeviceType.DEVICE_TYP===");
                        SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 3,
                                new SleepUtil.ConnectStatusListener() {
                                    @Override
                                    public void ConnectStataus(View view) {
                                        initBleView(view);
                                    }
                                });
                    } else if (state == CONNECTION_STATE.CONNECTED) {
                        mStatusContainer.setVisibility(View.GONE);
                    } else if (state == CONNECTION_STATE.DISCONNECT) {
                        mStatusContainer.setVisibility(View.VISIBLE);
                        SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 1,
                                new SleepUtil.ConnectStatusListener() {
                                    @Override
                                    public void ConnectStataus(View view) {
                                        initDisConnectView(view);
                                    }
                                });
                        if (mConnectedGetWorkMode) {
                            mConnectedGetWorkMode = false;
                        }
                    } else {
                        mStatusContainer.setVisibility(View.VISIBLE);
                        SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 2,
                                new SleepUtil.ConnectStatusListener() {
                                    @Override
                                    public void ConnectStataus(View view) {
                                        initConnecting(view);
                                    }
                                });
                    }

                }
            });

        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            // Only logging happens in this UI-thread block. The save handling further down runs on
            // the calling thread, so the local store write is not done on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //公共模块
                    int type = callbackData.getType();
                    switch (type) {
                        case 55:
                            LogUtil.eThrowable(TAG, "香薰操作结果=========== :"+String.valueOf(callbackData));
                            break;
                        case 1025:
                            if (SceneUtils.hasNox1() || SceneUtils.hasNox2W()) {
                                short deviceType = callbackData.getDeviceType();
                                byte state = (byte) callbackData.getResult();
                                if (NoxSaSleepAidSettingActivity.this.deviceType == deviceType) {
                                    callbackData.isSuccess();
                                }
                            }
                            break;
                        default:
                            LogUtil.log(TAG + " onDataCallback cd:" + String.valueOf(callbackData));
                            break;
                    }
                }
            });
            LogUtil.log(TAG + " onDataCallback cd:" + callbackData + ",hasNoxsaw:" + SceneUtils.hasNoxSaw());
            //需要保存配置的，如nox等
            if (callbackData.getType() == 6012) {
                //本地数据先保存
                if ((SceneUtils.hasNoxSaw() || SceneUtils.hasNoxSab()) && callbackData.isSuccess()) {
                    // Fills a clone of the scene-100 helper config with the edited values before
                    // storing it. The aroma flag is 0 only for CLOSE; FAST, COMMON and SLOW all
                    // give 1.
                    SceneConfigNox config = BeanUtil.cloneTo((SceneConfigNox) SceneUtils.getSceneSleepHelperConfig(100, deviceType));
                    config.setSmartStopFlag(sleepAidConfig.sleepAidSmartFlag);
                    config.setAidingTime(sleepAidConfig.sleepAidCountTime);
                    config.setLightIntensity(sleepAidConfig.light.brightness);
                    config.setLightRGB(sleepAidConfig.light.r + "," + sleepAidConfig.light.g + "," + sleepAidConfig.light.b);
                    if (sleepAidConfig.aromatherapySpeed == INoxManager.AromatherapySpeed.CLOSE) {
                        config.setAromaFlag((byte) 0);
                    } else {
                        config.setAromaFlag((byte) 1);
                    }
                    config.setAromaSpeed(sleepAidConfig.aromatherapySpeed.value);
                    boolean success = SceneUtils.configNoxSa(config);
                    callbackData.setStatus(success ? 0 : 3);
                }
                // On success the in-memory scene config is updated to match what the device
                // accepted. For Nox scenes the light and aroma values are also copied into the
                // manager's current sleep config, and the local helper configs are rebuilt from
                // User.sleepHelperConfigs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (callbackData.isSuccess()) {
                            SceneConfigBase config = SceneUtils.getSceneSleepHelperConfig(100, deviceType);
                            config.setSmartStopFlag(sleepAidConfig.sleepAidSmartFlag);
                            config.setAidingTime(sleepAidConfig.sleepAidCountTime);
                            if (SceneUtils.hasNox()) {
                                SceneConfigNox temp = (SceneConfigNox) config;
                                temp.setLightIntensity(sleepAidConfig.light.brightness);
                                temp.setLightRGB(sleepAidConfig.light.r + "," + sleepAidConfig.light.g + "," + sleepAidConfig.light.b);
                                if (sleepAidConfig.aromatherapySpeed == INoxManager.AromatherapySpeed.CLOSE) {
                                    temp.setAromaFlag((byte) 0);
                                } else {
                                    temp.setAromaFlag((byte) 1);
                                }
                                temp.setAromaSpeed(sleepAidConfig.aromatherapySpeed.value);
                                SleepSceneConfig c = centralManager.getCurSleepConfig();
                                if (c != null) {
                                    c.light = sleepAidConfig.light;
                                    c.aromatherapySpeed = sleepAidConfig.aromatherapySpeed;
                                }
                            }
                            //重置本地的sleepHelperconfig
                            SceneUtils.sceneConfigInitLocal(User.sleepHelperConfigs);
                            // 手机音乐播放
                            Music curMusic = centralManager.getCurSleepAidAlbumMusic();
                            // 场景开启、助眠设备类型为24且音乐由手机播放时，重置助眠配置
                            if (GlobalInfo.getSceneStatus() && SceneUtils.getSleepHelpDeviceType(100) == 24 && curMusic != null
                                    && curMusic.playWay == Music.PlayWay.PHONE) {
                                AppManager.getInstance(mContext).resetSleepAidConfig(SceneUtils.getSleepSceneConfig(), true);
                            }
                            // goBack(true, ...) sends the preview command that ends preview after
                            // a save. On failure goBack(false, true) ends preview without keeping
                            // the changes and shows the save-failed tip.
                            goBack(true, false);

                        } else {
                            goBack(false, true);
                        }
                    }
                });
            } else if (callbackData.getType() == 1025 && SceneUtils.hasNox()) {
                short deviceType = callbackData.getDeviceType();
                byte state = (byte) callbackData.getResult();
                if (NoxSaSleepAidSettingActivity.this.deviceType == deviceType) {
                    callbackData.isSuccess();
                }
            }
        }

    };
    /**
     * The header's back arrow follows the same path as the hardware back key: ask about unsaved
     * changes first.
     */
    private HeaderView.onClickLeftListener clickLeftListener = new HeaderView.onClickLeftListener() {
        @Override
        public void onLeftClick(View v) {
            checkBeforeExit();
        }
    };
    /**
     * The header's right button saves only when isModify finds a difference; otherwise it leaves
     * through goBack and the preview is ended without saving.
     */
    private HeaderView.onClickRightListener clickRightListener = new HeaderView.onClickRightListener() {

        @Override
        public void onRightClick(View v) {
            boolean isModify = isModify();
            LogUtil.log(TAG + " onRightClick isModify:" + isModify);
            if (isModify) {
                saveConfig();
            } else {
                goBack(false, false);
            }
        }
    };
    /**
     * Writes the smart-stop flag (1 or 0) into the editable config and updates the UI. Smart stop
     * hides the duration row, because the timed duration only applies when smart stop is off. The
     * tip text depends on the device type and, when timed, includes the current minute count. For
     * example, 30 minutes gives a tip with "30" filled into the string.
     */
    private SlipButton.OnCheckChangedListener onCheckChangedListener = new SlipButton.OnCheckChangedListener() {
        @Override
        public void onCheckChanged(SlipButton slipButton, boolean isChecked) {
            sleepAidConfig.sleepAidSmartFlag = isChecked ? (byte) 1 : (byte) 0;
            if (isChecked) {
                siSleepAidTime.setVisibility(View.GONE);
                if (deviceType == 24 || deviceType == 23) {
                    tvStopTips.setText(R.string.sa_sleepaid_smart_stop_detail);
                } else {
                    tvStopTips.setText(R.string.scene_sleephelper_music_config_tips_open);
                }
            } else {
                siSleepAidTime.setVisibility(View.VISIBLE);
                if (deviceType == 24 || deviceType == 23) {
                    tvStopTips.setText(getString(R.string.sa_sleepaid_timer_stop_detail, String.valueOf(sleepAidConfig.sleepAidCountTime)));
                } else if (SceneUtils.hasNox()) {
                    tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_close, String.valueOf(sleepAidConfig.sleepAidCountTime)));
                } else {
                    tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_auto_start, String.valueOf(sleepAidConfig.sleepAidCountTime)));
                }
            }

        }
    };
    /**
     * Listener for the dialog shown by DialogUtil.judgetBeforeSave. The left button leaves by
     * calling finish directly, so it skips goBack and its preview command. The right button
     * retries saveConfig, which runs the check again.
     */
    private DialogUtil.AlertDialogListener mNoNetListner = new DialogUtil.AlertDialogListener() {
        @Override
        public void leftButton(CommonDialog dialog) {
            super.leftButton(dialog);
            finish();
        }

        @Override
        public void rightButton(CommonDialog dialog) {
            super.rightButton(dialog);
            dialog.dismiss();
            saveConfig();
        }

        @Override
        public void onConfirm() {
        }
    };

    /**
     * Guards whether setView actually adds the connecting or disconnected view. In this class it
     * is only ever true.
     */
    private boolean SHOW_STATUS = true;
    /**
     * Turns the status codes posted by connectDevice and initUI into setView calls on the main
     * thread. STATUS_CONTAINER_HIDE only hides the strip.
     */
    private Handler myHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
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
                case STATUS_WIFI_NO_ENABLE: {
                    setView(STATUS_WIFI_NO_ENABLE);
                    break;
                }
                case STATUS_CONTAINER_HIDE:
                    mStatusContainer.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onHttpCallback(int index, BaseBean b) {

    }

    /**
     * Connection timeout, posted 20 s after a connecting view is shown. If the manager is still
     * not connected, a DISCONNECT is fed into mCallback so the spinner is replaced by the
     * reconnect view. Each initConnecting call posts another copy.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (!centralManager.isConnected()) {
                mCallback.onStateChange(null, TAG, CONNECTION_STATE.DISCONNECT);
            }
        }
    };

    /**
     * Registered in initUI only for device type 23 and unregistered in onDestroy under the same
     * condition. The two device-type checks must stay in step, or unregisterReceiver will throw.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A missing network-info extra counts as not connected.
                boolean hasConnected = info == null ? false : info.getState() == NetworkInfo.State.CONNECTED;
                if (hasConnected) {
                    connectDevice();
                }
                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING)) {
                    case WifiManager.WIFI_STATE_DISABLED:

                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;
                    default:
                        break;
                }

            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    boolean isconn = networkInfo.getState() == NetworkInfo.State.CONNECTED;
                    if (isconn) {
                        if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                            mStatusContainer.setVisibility(View.GONE);
                        } else {
                            SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 2,
                                    new SleepUtil.ConnectStatusListener() {
                                        @Override
                                        public void ConnectStataus(View view) {
                                            initConnecting(view);
                                        }
                                    });
                        }

                    } else {
                        if (!NetUtils.getPhoneWifiIconSwitch(NoxSaSleepAidSettingActivity.this)) {
                            SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 5,
                                    new SleepUtil.ConnectStatusListener() {
                                        @Override
                                        public void ConnectStataus(View view) {
                                            initNetView(view);
                                        }
                                    });
                        } else {
                            SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 1,
                                    new SleepUtil.ConnectStatusListener() {
                                        @Override
                                        public void ConnectStataus(View view) {
                                            initDisConnectView(view);
                                        }
                                    });
                        }
                    }
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean networkConnected = NetUtils.isNetworkConnected(context);
                LogUtil.log(TAG + " connectivity changed:" + networkConnected + ",SleepAidManager:" + centralManager.getSleepAidManager());
                // For device type 12 a reconnect is attempted even without a network connection.
                // Only INoxManager managers that are not yet CONNECTED are reconnected.
                if (networkConnected || deviceType == 12) {
                    if (centralManager.getSleepAidManager() instanceof INoxManager) {
                        INoxManager manager = (INoxManager) centralManager.getSleepAidManager();
                        LogUtil.log(TAG + " connectivity iNoxManager:" + manager);
                        if (manager != null && manager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                            connectDevice();
                        }
                    }
                }
            }
        }
    };

    /**
     * findView must run before initUI, which reads the views. initListener runs last, so the
     * initial setChecked, setProgress and radio updates in initUI do not reach the listeners or
     * send commands to the device.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sleepaid_setting_noxsa);
        ButterKnife.inject(this);
        centralManager = SceneUtils.getCenteralManager(this, 100);
        findView();
        initUI();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initManager();
    }

    /**
     * Re-fetches the manager on every resume and registers mCallback under TAG. When already
     * connected, the current state is replayed through mCallback, so the status strip and preview
     * are set without waiting for a change event. Otherwise a connect is started, and the outcome
     * arrives as a callback.
     */
    private void initManager() {
        centralManager = SceneUtils.getCenteralManager(this, 100);
        centralManager.registCallBack(mCallback, TAG);
        if (centralManager.isConnected()) {
            mConnectedGetWorkMode = true;
            if (mCallback != null) {
                mCallback.onStateChange(centralManager, TAG, centralManager.getConnectionState());
            }
            CheckUpdateUtil.checkUpdate(this, (short) 23);
        } else {
            mConnectedGetWorkMode = true;
            centralManager.connectDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        centralManager.unRegistCallBack(mCallback);
    }

    /**
     * Binds the views by id. The colour bar's height is also scaled by the app's display scale: 17
     * units on the device whose Build.MODEL is "m1" and 20 elsewhere. For example, a scale of 3
     * gives 51 px or 60 px.
     */
    private void findView() {
        sbSmartStop = (SlipButton) findViewById(R.id.sb_wake_up_smart_awake);
        siSleepAidTime = (SettingItem) findViewById(R.id.si_wakeup_time_range);
        tvStopTips = (TextView) findViewById(R.id.tv_tips_stop);
        mStatusContainer = (FrameLayout) findViewById(R.id.lightset_top_set);
        sbLightColor = (SeekBar) findViewById(R.id.sb_light_color);
        sbLightBrightness = (SeekBar) findViewById(R.id.sb_brightness_progress);
        rgAromaSpeed = (RadioGroup) findViewById(R.id.rg_light_flavour_speed);
        rbFast = (RadioButton) findViewById(R.id.rb_fast);
        rbNormal = (RadioButton) findViewById(R.id.rb_normal);
        rbSlow = (RadioButton) findViewById(R.id.rb_slow);
        mBrightness = (ImageView) findViewById(R.id.iv_brightness);
        mNoBrightness = (ImageView) findViewById(R.id.iv_brightness_0);

        // 按机型调整色温进度条的高度
        ViewGroup.LayoutParams params = sbLightColor.getLayoutParams();
        float scale = SleepaceApplication.getInstance().getScale();
        if (Build.MODEL.equals("m1")) {
            params.height = (int) (scale * 17);
        } else {
            params.height = (int) (scale * 20);
        }
        sbLightColor.setLayoutParams(params);
    }

    private void initListener() {
        mHeaderView.setLeftListener(clickLeftListener);
        mHeaderView.setRightListener(clickRightListener);
        sbSmartStop.SetOnChangedListener(onCheckChangedListener);
        siSleepAidTime.setOnClickListener(this);

        sbLightColor.setOnSeekBarChangeListener(seekBarChangeListener);
        sbLightBrightness.setOnSeekBarChangeListener(seekBarChangeListener);

        rgAromaSpeed.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /**
     * Takes the editable config from the scene and clones it into initSleepAidConfig, which is the
     * baseline for isModify. It loads the controls from the config, puts the light into SLEEPAID
     * control mode, starts preview if the device is connected, and then either marks the strip as
     * connected or starts a connection.
     */
    private void initUI() {
        deviceType = SceneUtils.getSleepHelpDeviceType(100);
        //Scene下的sleepAidconfig
        sleepAidConfig = SceneUtils.getSleepSceneConfig();
        initSleepAidConfig = BeanUtil.cloneTo(sleepAidConfig);
        upDateAromatherapySpeed(initSleepAidConfig.aromatherapySpeed);

        lightConfig = sleepAidConfig.light;
        lightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.SLEEPAID;
        // The brightness bar shows a stored brightness of 1 as 0. Brightness 0 is never sent (see
        // seekBarChangeListener), so 1 is the bottom of the range as the device sees it.
        sbLightColor.setProgress(getProgressFromColor());
        sbLightBrightness.setProgress(lightConfig.brightness == 1 ? 0 : lightConfig.brightness);
        //根据亮度切换进度条前后的亮灯/暗灯图标
        seekBarVisible(sbLightBrightness.getProgress());

        LogUtil.log(TAG + " initUI deviceType:" + deviceType + ",sleepAidConfig:" + sleepAidConfig);
        //初始化开关
        sbSmartStop.setChecked((sleepAidConfig.sleepAidSmartFlag == 1) ? true : false);
        // The listener is not attached yet, so it is called by hand to set the time row's
        // visibility and the tip text.
        onCheckChangedListener.onCheckChanged(sbSmartStop, sbSmartStop.isChecked());
        siSleepAidTime.setSubTitle(sleepAidConfig.sleepAidCountTime + getString(R.string.minu_unit));
        if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            // 进入预览
            ((INoxManager) centralManager.getSleepAidManager()).preview((byte) 1, (byte) 0, (byte) 0);
            SystemClock.sleep(100);
        }

        animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());

        // Only device type 23 watches phone Wi-Fi and connectivity. If Wi-Fi is already off, the
        // Wi-Fi-off prompt is queued through myHander.
        if (deviceType == 23) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(wifiStateReceiver, filter);
            if (!NetUtils.isWifiEnabled(mContext)) {
                myHander.sendEmptyMessage(STATUS_WIFI_NO_ENABLE);
            }
        }
        LogUtil.log(TAG + " initUI centralManager:" + centralManager);
        if (centralManager.isConnected()) {
            setView(0);
        } else {
            connectDevice();
        }
    }

    /**
     * Shared exit path for the back key and the back arrow. Unsaved edits prompt to discard
     * (goBack without saving) or save (saveConfig). With no edits, the activity leaves directly.
     */
    private void checkBeforeExit() {
        boolean modify = isModify();
        if (modify) {
            DialogUtil.showSaveAndNetDialog(NoxSaSleepAidSettingActivity.this, getString(R.string.content_modify_save),
                    getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
                        @Override
                        public void leftButton(CommonDialog dialog) {
                            super.leftButton(dialog);
                            goBack(false, false);
                        }

                        @Override
                        public void rightButton(CommonDialog dialog) {
                            super.rightButton(dialog);
                            saveConfig();
                        }

                        @Override
                        public void onConfirm() {

                        }
                    });
        } else {
            goBack(false, false);
        }
    }

    /**
     * DialogUtil.judgetBeforeSave returns true when it blocks the save; mNoNetListner is passed in
     * to handle that case. Otherwise a loading indicator stays up until the 6012 reply, or until a
     * DISCONNECT while a retry is pending, calls hideLoading.
     */
    private void saveConfig() {
        if (DialogUtil.judgetBeforeSave(deviceType, NoxSaSleepAidSettingActivity.this, centralManager, mNoNetListner)) {
            return;
        }
        showLoading();
        if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            centralManager.sceneConfigSet(sleepAidConfig);
        } else {
            connectedSaveConfig = true;
            centralManager.connectDevice();
        }
    }

    /**
     * Every exit except mNoNetListner's left button goes through here, so for Nox scenes the
     * preview is always ended before finish. The preview byte arguments differ between a
     * successful save and a discard.
     */
    private void goBack(boolean isSaveSuccess, boolean needShowTip) {
        if (SceneUtils.hasNox()) {
            if (isSaveSuccess) {
                ((INoxManager) centralManager.getSleepAidManager()).preview((byte) 0, (byte) 1, (byte) 1);
            } else {
                ((INoxManager) centralManager.getSleepAidManager()).preview((byte) 0, (byte) 0, (byte) 0);
                if (needShowTip) {
                    DialogUtil.showTips(NoxSaSleepAidSettingActivity.this, R.string.save_data_fail);
                }
            }
        }
        finish();
    }

    /**
     * Compares the editable config with the initUI snapshot: smart flag and duration always, plus
     * light brightness, RGB and aroma speed for Nox scenes. The header button and the exit prompt
     * both rely on this result.
     */
    private boolean isModify() {
        if (sleepAidConfig.sleepAidSmartFlag != initSleepAidConfig.sleepAidSmartFlag) {
            return true;
        }
        if (sleepAidConfig.sleepAidCountTime != initSleepAidConfig.sleepAidCountTime) {
            return true;
        }

        if (SceneUtils.hasNox()) {
            NoxLight light1 = initSleepAidConfig.light;
            NoxLight light2 = sleepAidConfig.light;
            if (light1.brightness != light2.brightness || light1.r != light2.r || light1.g != light2.g || light1.b != light2.b) {
                return true;
            }
            if (initSleepAidConfig.aromatherapySpeed != sleepAidConfig.aromatherapySpeed) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        // Must mirror the registration condition in initUI.
        if (deviceType == 23) {
            this.unregisterReceiver(wifiStateReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == siSleepAidTime) {
            selectSleepAidTime();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 如果是蓝牙未打开的情况
        if (requestCode == 2457) {
            if ((BluetoothUtil.isBluetoothEnabled() || BluetoothUtil.isBluetoothEnabled()) && deviceType == 24) {
                setView(STATUS_CONNECTING);
            }
            // 三星note3 返回取消结果时也重连一次
            if ((SleepUtil.isSamsungNote3() && resultCode == RESULT_CANCELED) || resultCode == RESULT_OK) {
                centralManager.connectDevice();
            } else {
                hideLoading();
            }
            return;
        } else if (requestCode == 1020 && resultCode == RESULT_OK) {
            sleepAidConfig = (SleepSceneConfig) data.getSerializableExtra(EXTRA_SLEEPAID_CONFIG);
            LogUtil.log(TAG + " onActivityResult sleepAidConfig:" + sleepAidConfig);
        }
    }

    /**
     * The back key is consumed, so leaving always goes through the unsaved-changes check.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkBeforeExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Bottom sheet with a wheel of the sleepAidTime values. The wheel is preset to the index whose
     * minutes match the current duration; if none matches, no item is preset. "Complete" writes
     * the wheel's current item into sleepAidCountTime and refreshes the subtitle and tip. "Cancel"
     * and touching outside change nothing.
     */
    private void selectSleepAidTime() {
        // 弹出时间选择窗口
        CommonDialog dialog = new CommonDialog(this, R.style.DateDialog, R.layout.dialog_time_frame_select, 1f);
        Window window = dialog.getWindow();
        // 设置显示动画
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.common_dialog_style);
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
                // 对当前选中时间进行操作 保存操作结果
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                sleepAidConfig.sleepAidCountTime = (byte) mWv.getCurrentItem();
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
                NumericWheelAdapter temp = new NumericWheelAdapter(sleepAidTime, 0);
                mWv.setAdapter(temp);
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
     * Replaces the strip's content for the given status and makes the strip visible first. Each
     * branch clears the old child before adding the new one, so views do not pile up. The
     * Wi-Fi-off state reuses the Bluetooth-off layout with different wiring. The connecting branch
     * also starts a connection through initSearchView.
     */
    public void setView(int mStatus) {
        LogUtil.eThrowable(TAG, "setView========== type:"+mStatus);
        mStatusContainer.setVisibility(View.VISIBLE);
        if (mStatus == STATUS_BLE_UNCONNECT) {
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initBleView(view);
            mStatusContainer.addView(view);
        } else if (mStatus == STATUS_WIFI_UNCONNECT) {
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_nox_color_set_wifi_unconnect, null);
            initWifiNoConnect(view);
            mStatusContainer.addView(view);
        } else if (mStatus == STATUS_WIFI_NO_ENABLE) {
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initNoNetwork(view);
            mStatusContainer.addView(view);
        } else if (mStatus == STATUS_CONNECTING) {
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_loading,
                    null);
            ImageView load = (ImageView) view.findViewById(R.id.pb);
            initSearchView(load);
            if (SHOW_STATUS) {
                mStatusContainer.addView(view);
                mStatusContainer.setVisibility(View.VISIBLE);
            } else {
                mStatusContainer.setVisibility(View.GONE);
            }
        } else if (mStatus == STATUS_DISCONNECTED) {
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initDisConnectView(view);
            if (SHOW_STATUS) {
                mStatusContainer.addView(view);
            } else {
                mStatusContainer.setVisibility(View.GONE);
            }
        } else if (mStatus == STATUS_CONNECTED) {
            mStatusContainer.setVisibility(View.GONE);
            // 设置设备在线状态为在线
            LogUtil.log(TAG + " setView connected hasNox:" + SceneUtils.hasNox());

            // Only Nox1 scenes mark the device online in GlobalInfo.
            if (SceneUtils.hasNox1()) {
                GlobalInfo.setDeviceOnLineState(1);
            }
        }

    }

    /**
     * Wi-Fi-off prompt: hides the refresh icon and wires the start button to turn Wi-Fi on and
     * show the connecting view. The reconnect itself is left to the receiver's connectivity
     * events.
     */
    private void initNoNetwork(View view) {
        view.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        Button startButton = (Button) view.findViewById(R.id.bt_start);
        TextView tip = (TextView) view.findViewById(R.id.tv_connect_status);
        tip.setText(R.string.wifi_off);

        ImageView refresh = (ImageView) view.findViewById(R.id.iv_right_refresh);
        refresh.setVisibility(View.GONE);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                // 打开wifi
                wm.setWifiEnabled(true);
                mStatusContainer.setVisibility(View.VISIBLE);
                SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 2,
                        new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initConnecting(view);
                            }
                        });
            }
        });
    }

    /**
     * Disconnected prompt: the start button is hidden, and the refresh icon reconnects and shows
     * the spinner. Tapping anywhere else opens a help page in WebViewActivity. The page key
     * depends on the device type (24 or 23), and other types pass an empty key to
     * SleepUtil.getDescUrl.
     */
    private void initDisConnectView(View view) {
        Button startButton = (Button) view.findViewById(R.id.bt_start);
        startButton.setVisibility(View.GONE);
        TextView tip = (TextView) view.findViewById(R.id.tv_connect_status);
        String deviceName = SleepUtil.getDeviceTypeName(deviceType);
        String content = "";
        if (deviceType == 24) {
            content = "sa1001_2_connect_fail";
        } else if (deviceType == 23) {
            content = "fragrance1001_connect_fail";
        }
        tip.setText(getString(R.string.not_connect, deviceName));

        ImageView refresh = (ImageView) view.findViewById(R.id.iv_right_refresh);
        refresh.setImageResource(R.drawable.device_btn_refresh_nor);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centralManager.connectDevice();
                SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initConnecting(view);
                    }
                });
            }
        });
        final String errorUrl = content;
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(NoxSaSleepAidSettingActivity.this, WebViewActivity.class);
                intent.putExtra("extra_describe_url", true);
                intent.putExtra("extra_url", SleepUtil.getDescUrl(errorUrl));
                intent.putExtra("extra_need_host", false);
                NoxSaSleepAidSettingActivity.this.startActivity(intent);
            }
        });

    }

    /**
     * Called by SleepUtil.setView once the connecting layout is inflated. It starts the spinner
     * and arms the 20-second timeout on mHandler.
     */
    public void initConnecting(View view) {
        view.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        ImageView load = (ImageView) view.findViewById(R.id.pb);
        load.startAnimation(animation);
        mHandler.postDelayed(runnable, 20000);
    }

    /**
     * Acts only when the sleep-aid manager is a Nox2BManager. If Bluetooth is off for device type
     * 11, the Bluetooth prompt is queued. A connect already in progress shows the spinner. A
     * connect starts only from DISCONNECT, so a CONNECTED device is left alone.
     */
    private void connectDevice() {
        if (centralManager.getSleepAidManager() instanceof Nox2BManager) {
            Nox2BManager manager = (Nox2BManager) centralManager.getSleepAidManager();
            if (!BluetoothUtil.isBluetoothEnabled() && deviceType == 11) {
                myHander.sendEmptyMessage(STATUS_BLE_UNCONNECT);
            } else if (manager.getConnectionState() == CONNECTION_STATE.CONNECTING) {
                myHander.sendEmptyMessage(STATUS_CONNECTING);
            } else if (manager.getConnectionState() != CONNECTION_STATE.CONNECTED
                    && manager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                manager.connectDevice();
            }
        }
    }

    /**
     * Maps the radio id to a speed and sends aromatherapyStart at once, so the device shows the
     * new speed while the user is editing. An id outside the three buttons leaves the speed
     * unchanged but still resends it.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rb_fast:
                    sleepAidConfig.aromatherapySpeed = INoxManager.AromatherapySpeed.FAST;
                    break;
                case R.id.rb_normal:
                    sleepAidConfig.aromatherapySpeed = INoxManager.AromatherapySpeed.COMMON;
                    break;
                case R.id.rb_slow:
                    sleepAidConfig.aromatherapySpeed = INoxManager.AromatherapySpeed.SLOW;
                    break;
            }
            LogUtil.eThrowable(TAG, " aroma changed:" + sleepAidConfig.aromatherapySpeed);

            ((INoxManager) centralManager.getSleepAidManager()).aromatherapyStart(INoxManager.SleepAidCtrlMode.SLEEPAID,
                    sleepAidConfig.aromatherapySpeed);
        }
    };

    /**
     * Streams light changes to the device while the user drags. A new SendValueTask starts on each
     * touch-down, onProgressChanged queues each user-made value, and touch-up stops the task with
     * the final value. Colour and brightness share this listener and are told apart by which bar
     * sent the event.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private SendValueTask sendValueTask;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progressValue = seekBar.getProgress();
            if (seekBar != sbLightColor) {
                if (seekBar == sbLightBrightness) {
                    // The device is never sent brightness 0; progress 0 is sent as 1. So releasing
                    // the bar at 0 stores brightness 1, and initUI shows that as 0 again next
                    // time.
                    progressValue = progressValue == 0 ? 1 : progressValue;
                }
            }
            sendValueTask.stopTask(progressValue);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            boolean sendColor = seekBar == sbLightColor;
            //开启进度线程
            sendValueTask = new SendValueTask(sendColor);
            sendValueTask.start();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user-made changes are forwarded; the setProgress calls in initUI do not reach
            // the device.
            if (fromUser) {
                if (seekBar != sbLightColor) {
                    if (seekBar == sbLightBrightness) {
                        progress = progress == 0 ? 1 : progress;
                        //progress的大小决定前后两个灯的灰暗
                        seekBarVisible(progress);
                    }
                }
                if (sendValueTask != null) {
                    sendValueTask.addValue(progress);
                }
            }
        }

    };

    /**
     * Shows the dim-bulb icon for progress 0 or 1 and the bright-bulb icon above that, matching
     * how 0 and 1 both mean minimum brightness.
     */
    public void seekBarVisible(int progress) {
        if (progress == 0 || progress == 1) {
            mBrightness.setVisibility(View.GONE);
            mNoBrightness.setVisibility(View.VISIBLE);
        } else {
            mBrightness.setVisibility(View.VISIBLE);
            mNoBrightness.setVisibility(View.GONE);
        }
    }

    /**
     * 根据灯光的g值获取色温进度
     */
    private int getProgressFromColor() {
        // Unsigned green value, inverted against START_G, clamped to 0..120 and scaled to 0..100.
        // For example, g=60 gives 120-60=60 and round(60/120*100)=50. g=0 gives 100. Any g above
        // 120, such as 200, clamps to progress 0.
        int progress = 0;
        float g = lightConfig.g & 0xff;

        g = START_G - g;
        if ((g < 0)) {
            g = 0;
        } else if (g > 120) {
            g = 120;
        }

        progress = (int) (Math.round(g / 120F * 100));
        return progress;
    }

    /**
     * Inverse of getProgressFromColor: progress 50 gives 120-round(60)=60, and progress 100 gives
     * 0. So whole-percent progress round-trips through a green value and back unchanged.
     */
    private byte getColorFromProgress(int progress) {
        return (byte) (START_G - Math.round(progress / 100F * 120));
    }

    /**
     * Loads the saved aroma speed into the radio group before its listener is attached. CLOSE
     * unchecks all three buttons, because none of them stands for off.
     */
    private void upDateAromatherapySpeed(INoxManager.AromatherapySpeed aromatherapySpeed) {
        switch (aromatherapySpeed) {
            case FAST:
                rbFast.setChecked(true);
                rbNormal.setChecked(false);
                rbSlow.setChecked(false);
                break;
            case COMMON:
                rbFast.setChecked(false);
                rbNormal.setChecked(true);
                rbSlow.setChecked(false);
                break;
            case SLOW:
                rbFast.setChecked(false);
                rbNormal.setChecked(false);
                rbSlow.setChecked(true);
                break;
            case CLOSE:
                rbFast.setChecked(false);
                rbNormal.setChecked(false);
                rbSlow.setChecked(false);
                break;
        }
    }

    /**
     * Starts the spinner and a connection together. Every setView(STATUS_CONNECTING) call
     * therefore also triggers centralManager.connectDevice.
     */
    private void initSearchView(ImageView load) {
        load.setImageResource(R.drawable.device_loading);
        load.startAnimation(animation);
        centralManager.connectDevice();
    }

    /**
     * The start button opens the system Bluetooth enable prompt. Its result comes back to
     * onActivityResult under request code 2457.
     */
    private void initBleView(View view) {
        Button startButton = (Button) view.findViewById(R.id.bt_start);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 2457);
            }
        });
    }

    /**
     * Same wiring as initNoNetwork. It is used by the receiver when the phone's Wi-Fi switch is
     * off.
     */
    private void initNetView(View view) {
        view.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        Button startButton = (Button) view.findViewById(R.id.bt_start);
        TextView tip = (TextView) view.findViewById(R.id.tv_connect_status);
        tip.setText(R.string.wifi_off);

        ImageView refresh = (ImageView) view.findViewById(R.id.iv_right_refresh);
        refresh.setVisibility(View.GONE);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                // 打开wifi
                wm.setWifiEnabled(true);
                mStatusContainer.setVisibility(View.VISIBLE);
                SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 2,
                        new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initConnecting(view);
                            }
                        });
            }
        });
    }

    private void initWifiNoConnect(View view) {

    }

    /**
     * One drag's worth of light commands, run off the UI thread. After a 100 ms start delay it
     * polls the queue every 50 ms and sends at most one value per poll. So a fast drag is sent as
     * a spaced series of commands rather than one per progress event.
     */
    public class SendValueTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();
        boolean sendOver = false;
        /**
         * The manager is read once when the task is built, that is, on touch-down.
         */
        INoxManager imanager = (INoxManager) centralManager.getSleepAidManager();
        /**
         * True for the colour bar (values go through getColorFromProgress and lightColorSet),
         * false for brightness (lightOpen while dragging).
         */
        boolean bedgeOrintensity;

        SendValueTask(boolean bedgeOrintensity) {
            this.bedgeOrintensity = bedgeOrintensity;
        }

        @Override
        public void run() {
            SystemClock.sleep(100);
            while (!sendOver) {
                Integer poll = values.poll();
                //任务已停止时不再继续发送数据
                if (poll != null && !sendOver) {
                    synchronized (TAG) {
                        int temp = poll;
                        if (bedgeOrintensity) {
                            lightConfig.g = getColorFromProgress(temp);
                            imanager.lightColorSet(lightConfig);
                        } else {
                            lightConfig.brightness = (byte) temp;
                            imanager.lightOpen(lightConfig);
                        }
                    }
                }
                SystemClock.sleep(50);
            }
        }

        /**
         * Called from the UI thread on touch-up. It ends the loop and sends the final value only
         * if lightConfig does not already hold it. For example, releasing at colour progress 50
         * when the last loop send already set g=60 sends nothing more. The final brightness goes
         * through lightBrightness, not the lightOpen used while dragging.
         */
        public void stopTask(int progressValue) {
            sendOver = true;
            synchronized (TAG) {
                if (bedgeOrintensity) {
                    if (getProgressFromColor() != progressValue) {
                        lightConfig.g = getColorFromProgress(progressValue);
                        imanager.lightColorSet(lightConfig);
                    }
                } else {
                    if (lightConfig.brightness != progressValue) {
                        lightConfig.brightness = (byte) progressValue;
                        imanager.lightBrightness(lightConfig);
                    }
                }
            }
        }

        /**
         * Non-blocking enqueue on an unbounded queue, so calls from the UI thread do not wait.
         */
        public void addValue(int value) {
            values.offer(value);
        }

    }

}
