/*
 * Lets the user edit a sleep-aid device's light colour, light brightness and aromatherapy speed,
 * sends each change to the device as it happens, and returns the edited SleepSceneConfig to the
 * caller. initUI reads the config from the launching intent, fills the seek bars and radio
 * buttons, and then either opens the light or starts a connection. Each slider drag gets its own
 * SendValueTask thread, which pushes values through the INoxManager. Connection news arrives
 * through mCallback, which is registered only between onResume and onPause, and also through
 * wifiStateReceiver when deviceType is 23. Both post status codes to myHander, whose setView swaps
 * the banner shown in mStatusContainer.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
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
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2BManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class NoxSaSettingActivity extends BaseNetActivity {

    /**
     * When false, the connecting and disconnected banners are hidden instead of added to the
     * status container.
     */
    private boolean SHOW_STATUS = true;

    @Override
    public void init(Bundle bundle) {
        // The layout must be set and the views found before initListener and initUI touch them;
        // centralManager is fetched before initUI because initUI uses it to open the light or
        // connect.
        setContentView(R.layout.activity_noxsa_setting);
        ButterKnife.inject(this);
        centralManager = SceneUtils.getCenteralManager(this, 100);
        findView();
        initListener();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered under TAG only while the activity is visible, so state
        // changes that happen while it is paused never reach setView.
        centralManager.registCallBack(mCallback, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This undoes the registration made in onResume; the two calls must stay paired.
        centralManager.unRegistCallBack(mCallback);
    }

    private void findView() {
        mStatusContainer = (FrameLayout) findViewById(R.id.lightset_top_set);

        sbLightColor = (SeekBar) findViewById(R.id.sb_light_color);
        sbLightBrightness = (SeekBar) findViewById(R.id.sb_brightness_progress);

        rgAromaSpeed = (RadioGroup) findViewById(R.id.rg_light_flavour_speed);
        rbFast = (RadioButton) findViewById(R.id.rb_fast);
        rbNormal = (RadioButton) findViewById(R.id.rb_normal);
        rbSlow = (RadioButton) findViewById(R.id.rb_slow);

        mBrightness = (ImageView) findViewById(R.id.iv_brightness);
        mNoBrightness = (ImageView) findViewById(R.id.iv_brightness_0);
    }

    private void initListener() {
        mHeaderView.setLeftListener(clickLeftListener);
        sbLightColor.setOnSeekBarChangeListener(seekBarChangeListener);
        sbLightBrightness.setOnSeekBarChangeListener(seekBarChangeListener);
        rgAromaSpeed.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    //----------------------------------UI相关------------------------------

    private void initUI() {
        // deviceType decides below whether the network receiver is registered, and later which
        // name and help page the disconnected banner uses.
        deviceType = SceneUtils.getSleepHelpDeviceType(100);
        Intent intent = getIntent();
        // The launching intent must supply a SleepSceneConfig under this key, and the same key
        // carries it back in goBack; initUI dereferences it right away.
        sleepAidConfig = (SleepSceneConfig) intent
                .getSerializableExtra("extra_sleepaid_config");
        // lightConfig is a reference to the same object as sleepAidConfig.light, not a copy, so
        // every colour or brightness change is also carried back in the result.
        lightConfig = sleepAidConfig.light;
        lightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.SLEEPAID;
        // This is the spinner used by initSearchView and initConnecting: a full turn about the
        // view's centre every 200 ms, and a repeat count of -1 makes it repeat with no end.
        animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(200);
        animation.setRepeatCount(-1);
        animation.setInterpolator(new LinearInterpolator());
        // A programmatic setProgress reports fromUser as false, so seekBarChangeListener queues
        // nothing here.
        sbLightColor.setProgress(getProgressFromColor());
        sbLightBrightness.setProgress(lightConfig.brightness);
        // Checking a radio button here fires onCheckedChangeListener, which also sends the stored
        // speed to the device; a null speed leaves all three buttons unchecked and sends nothing.
        if (sleepAidConfig.aromatherapySpeed != null) {
            if (sleepAidConfig.aromatherapySpeed == INoxManager.AromatherapySpeed.FAST) {
                rbFast.setChecked(true);
            } else if (sleepAidConfig.aromatherapySpeed == INoxManager.AromatherapySpeed.COMMON) {
                rbNormal.setChecked(true);
            } else if (sleepAidConfig.aromatherapySpeed == INoxManager.AromatherapySpeed.SLOW) {
                rbSlow.setChecked(true);
            }
        }

        // The receiver is registered only for type 23, and onDestroy unregisters it under the same
        // test, so both checks must stay in step.
        if (deviceType == 23) {
            //注册wifi变化监听
            IntentFilter wifiIntentFilter = new IntentFilter();
            wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            wifiIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(wifiStateReceiver, wifiIntentFilter);
            // With no network at start, the no-network banner is shown at once instead of waiting
            // for a broadcast.
            if (!NetUtils.isNetworkConnected(mContext))
                myHander.sendEmptyMessage(STATUS_NO_NETWORK);
        }

        LogUtil.log(TAG + " initUI centralManager:" + centralManager);
        //连接设备
        if (centralManager.isConnected()) {
            setView(STATUS_CONNECTED);
            ((INoxManager) centralManager.getSleepAidManager()).lightOpen(lightConfig);
        } else {
            connectDevice();
        }
    }

    //---------------------------事件监听器---------------------------

    private HeaderView.onClickLeftListener clickLeftListener = new HeaderView.onClickLeftListener() {
        @Override
        public void onLeftClick(View view) {
            goBack();
        }
    };

    /**
     * One listener serves both seek bars, and the bar passed in decides whether a value is treated
     * as colour or as brightness.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // This field is replaced at the start of each drag, so every drag has its own thread and
        // queue.
        private SendValueTask sendBrightnessTask;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Only the brightness bar is clamped, and it never sends 0: dragging it to 0
                // queues 1, and seekBarVisible shows the no-brightness icon. Colour progress 0 is
                // kept as it is.
                if (seekBar != sbLightColor
                        && seekBar == sbLightBrightness
                        && progress == 0) {
                    progress = 1;
                }
                seekBarVisible(progress);
                // Values that arrive before any drag has started are dropped, because no task
                // exists yet.
                if (sendBrightnessTask != null)
                    sendBrightnessTask.addValue(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            boolean isColor = seekBar == sbLightColor;
            // The thread is created and started on touch-down, before onProgressChanged queues the
            // first value.
            sendBrightnessTask = new SendValueTask(isColor);
            sendBrightnessTask.start();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            if (seekBar != sbLightColor
                    && seekBar == sbLightBrightness
                    && progress == 0) {
                progress = 1;
            }
            // The final position is clamped the same way, sent straight from the UI thread, and
            // ends the task's polling loop.
            sendBrightnessTask.stopTask(progress);
        }
    };

    /**
     * 根据进度切换亮度图标
     */
    public void seekBarVisible(int progress) {
        // Progress 1 is the lowest brightness the bars allow, so only that value shows the
        // no-brightness icon; both bars call this method with their dragged progress.
        if (progress == 1) {
            mBrightness.setVisibility(View.GONE);
            mNoBrightness.setVisibility(View.VISIBLE);
        } else {
            mBrightness.setVisibility(View.VISIBLE);
            mNoBrightness.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through goBack so that the edited config is returned with RESULT_OK;
        // true stops the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        // The whole config goes back under the same key initUI read, including the light changes
        // and the aroma speed.
        Intent intent = new Intent();
        intent.putExtra("extra_sleepaid_config", sleepAidConfig);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {

    }

    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // An id other than these three leaves the speed unchanged, but the current speed is
            // still resent below.
            if (checkedId == R.id.rb_fast) {
                // 快速
                sleepAidConfig.aromatherapySpeed = INoxManager.AromatherapySpeed.FAST;
            } else if (checkedId == R.id.rb_normal) {
                // 普通
                sleepAidConfig.aromatherapySpeed = INoxManager.AromatherapySpeed.COMMON;
            } else if (checkedId == R.id.rb_slow) {
                // 慢速
                sleepAidConfig.aromatherapySpeed = INoxManager.AromatherapySpeed.SLOW;
            }
            LogUtil.log(TAG + " aroma changed:" + sleepAidConfig.aromatherapySpeed);
            INoxManager noxManager = (INoxManager) centralManager.getSleepAidManager();
            // Aroma speed is sent in COMMON control mode, while the light config was set to
            // SLEEPAID mode in initUI.
            noxManager.aromatherapyStart(INoxManager.SleepAidCtrlMode.COMMON,
                    sleepAidConfig.aromatherapySpeed);
        }
    };

    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String moudle, CONNECTION_STATE connect_state) {
            // When hasNoxSaw holds, the network checks come first: lost Wi-Fi, then lost network,
            // replace the banner whatever connect_state is, and the connection state is only
            // looked at once both pass.
            if (SceneUtils.hasNoxSaw() && !NetUtils.isWifiConnected(mContext))
                myHander.sendEmptyMessage(STATUS_WIFI_UNCONNECT);
            else if (SceneUtils.hasNoxSaw() && !NetUtils.isNetworkConnected(mContext)) {
                myHander.sendEmptyMessage(STATUS_NO_NETWORK);
            } else if (connect_state == CONNECTION_STATE.DISCONNECT) {
                // Only state changes from an INoxManager, and only when hasNox holds, update the
                // banner.
                if (SceneUtils.hasNox() && manager instanceof INoxManager)
                    myHander.sendEmptyMessage(STATUS_DISCONNECTED);
            } else if (connect_state == CONNECTION_STATE.CONNECTING) {
                if (SceneUtils.hasNox() && manager instanceof INoxManager)
                    myHander.sendEmptyMessage(STATUS_CONNECTING);
            } else if (connect_state == CONNECTION_STATE.CONNECTED) {
                if (SceneUtils.hasNox() && manager instanceof INoxManager) {
                    LogUtil.log(TAG + " mCallback onStateChange connect---------" + manager);
                    INoxManager noxManager = (INoxManager) centralManager.getSleepAidManager();
                    // On connect, preview is sent, then after a 100 ms pause the stored light
                    // settings are opened. The sleep blocks whatever thread delivered the
                    // callback, and the banner change is posted through myHander.
                    noxManager.preview((byte) 0x01, (byte) 0x00, (byte) 0x00);
                    SystemClock.sleep(100);
                    noxManager.lightOpen(lightConfig);
                    myHander.sendEmptyMessage(STATUS_CONNECTED);
                }
            }
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {
            int type = callbackData.getType();
            // Types 7 and 65 are dropped without logging, and the default branch logs every other
            // type except 10008.
            switch (type) {
                case 7:
                case 65:
                    break;
                case 1025:
                    if (SceneUtils.hasNox1() || SceneUtils.hasNox2W()) {
                        short deviceType = callbackData.getDeviceType();
                        ((Byte) callbackData.getResult()).byteValue();
                        if (NoxSaSettingActivity.this.deviceType == deviceType) {
                            callbackData.isSuccess();
                        }
                    }
                    break;
                default:
                    if (type != 10008)
                        LogUtil.log(TAG + " onDataCallback cd:" + callbackData);
                    break;
            }
        }
    };


    //-------------------------状态变换相关-------------------------

    private ImageView mBrightness, mNoBrightness;
    private SeekBar sbLightColor, sbLightBrightness;

    /**
     * Unlike the other status codes this one is public; myHander hides the container when it
     * receives it.
     */
    public static final int STATUS_CONTAINER_HIDE = 4;

    /**
     * These codes serve both as myHander message ids and as setView arguments; 4 is already taken
     * by STATUS_CONTAINER_HIDE.
     */
    private static final int STATUS_CONNECTED = 0;
    private static final int STATUS_DISCONNECTED = 1;
    private static final int STATUS_CONNECTING = 2;

    private static final int STATUS_BLE_UNCONNECT = 3;
    private static final int STATUS_WIFI_UNCONNECT = 7;
    private static final int STATUS_NO_NETWORK = 8;

    /**
     * START_G is the colour's g value at progress 0; progress 100 maps to g 0, as traced in
     * getProgressFromColor.
     */
    private static final int START_G = 120;
    private static final int END_G = 0;
    private short deviceType;
    private FrameLayout mStatusContainer;
    private SleepSceneConfig sleepAidConfig;
    private RotateAnimation animation;
    private CentralManager centralManager;
    private NoxLight lightConfig;
    private RadioGroup rgAromaSpeed;
    private RadioButton rbFast;
    private RadioButton rbNormal;
    private RadioButton rbSlow;

    /**
     * Status messages are routed here so that setView runs on the thread that built the activity,
     * whichever thread posted the code.
     */
    private Handler myHander = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int status = msg.what;
            switch (status) {
                case STATUS_CONNECTED:
                case STATUS_DISCONNECTED:
                case STATUS_CONNECTING:
                case STATUS_BLE_UNCONNECT:
                case STATUS_WIFI_UNCONNECT:
                case STATUS_NO_NETWORK:
                    setView(status);
                    break;
                case STATUS_CONTAINER_HIDE:
                    mStatusContainer.setVisibility(View.GONE);
                    break;
                // Any other message code is ignored.
                default:

                    break;
            }
        }
    };

    /**
     * wifi状态变化广播
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On a Wi-Fi state change, a network-info extra that reports CONNECTED starts a device
            // connect.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    boolean connected = info.getState() == NetworkInfo.State.CONNECTED;
                    if (connected) {
                        //连接上wifi后连接设备
                        connectDevice();
                    }
                }
                int extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (extra) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        //wifi已打开
                        break;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                LogUtil.log(TAG + " net state changed info:" + info);
                // Null or unavailable network info shows the no-network banner; getting the
                // network back is handled by the connectivity branch below.
                if (info == null || !info.isAvailable()) {
                    myHander.sendEmptyMessage(STATUS_NO_NETWORK);
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                LogUtil.log(TAG + " connectivity changed:" + NetUtils.isNetworkConnected(context)
                + ",SleepAidManager:" + centralManager.getSleepAidManager());
                // A reconnect is tried when the network is up, and for deviceType 12 even without
                // one. It is tried only when the manager is an INoxManager that is not CONNECTED,
                // and connectDevice further requires a Nox2BManager in DISCONNECT state.
                if (NetUtils.isNetworkConnected(context) || deviceType == 12) {
                    if (centralManager.getSleepAidManager() instanceof INoxManager) {
                        INoxManager iNoxManager = (INoxManager) centralManager.getSleepAidManager();
                        LogUtil.log(TAG + " connectivity iNoxManager:" + iNoxManager);
                        if (iNoxManager != null
                                && iNoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED)
                            connectDevice();
                    }
                }

            }
        }
    };

    /**
     * This is a watchdog posted 20 s after a connecting view appears. If the device is still not
     * connected, it reports DISCONNECT through mCallback, where the network checks can still take
     * priority, and then retries the connection. Each initSearchView or initConnecting call posts
     * one more run.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!centralManager.isConnected()) {
                mCallback.onStateChange(centralManager.getSleepAidManager(), TAG, CONNECTION_STATE.DISCONNECT);
                centralManager.connectDevice();
            }
        }
    };

    public void setView(int status) {
        // The container is made visible first; every status except CONNECTED then refills it with
        // a freshly inflated banner, and CONNECTED hides it again.
        mStatusContainer.setVisibility(View.VISIBLE);
        if (status == STATUS_BLE_UNCONNECT) {
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(
                    R.layout.view_nox_color_set_ble_unconnect, null);
            initBleView(view);
            mStatusContainer.addView(view);
        } else if (status == STATUS_WIFI_UNCONNECT) {
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_nox_color_set_wifi_unconnect, null);
            initWifiNoConnect(view);
            mStatusContainer.addView(view);
        } else if (status == STATUS_NO_NETWORK) {
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_nox_color_set_wifi_unconnect, null);
            initNoNetwork(view);
            mStatusContainer.addView(view);
        } else if (status == STATUS_CONNECTING) {
            // The spinner and the 20 s watchdog start even when SHOW_STATUS keeps the banner
            // hidden.
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_loading, null);
            initSearchView((ImageView) view.findViewById(R.id.pb));
            if (SHOW_STATUS) {
                mStatusContainer.addView(view);
                mStatusContainer.setVisibility(View.VISIBLE);
            } else {
                mStatusContainer.setVisibility(View.GONE);
            }
        } else if (status == STATUS_DISCONNECTED) {
            mStatusContainer.removeAllViews();
            View viewDisconnect = getLayoutInflater().inflate(
                    R.layout.view_nox_color_set_ble_unconnect, null);
            initDisConnectView(viewDisconnect);
            if (SHOW_STATUS) {
                mStatusContainer.addView(viewDisconnect);
            } else {
                mStatusContainer.setVisibility(View.GONE);
            }
        } else if (status == STATUS_CONNECTED) {
            mStatusContainer.setVisibility(View.GONE);
            LogUtil.log(TAG + " setView connected hasNox:" + SceneUtils.hasNox());
            // The online state is recorded only when hasNox1 holds.
            if (SceneUtils.hasNox1()) {
                GlobalInfo.setDeviceOnLineState(1);
            }
        }
    }

    // 搜索中背景
    private void initSearchView(ImageView image) {
        image.setImageResource(R.drawable.device_loading);
        image.startAnimation(animation);
        // This schedules the runnable watchdog, so every connecting display leads to one later
        // connection check.
        mHandler.postDelayed(runnable, 20000);

    }

    private void initBleView(View viewBle) {
        Button bt = (Button) viewBle.findViewById(R.id.bt_start);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开蓝牙设置
                Intent turnOn = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 2457 is matched in onActivityResult, which connects once Bluetooth
                // has been turned on.
                startActivityForResult(turnOn, 2457);
            }
        });
    }

    private void initWifiNoConnect(View view) {

    }

    private void initNoNetwork(View view) {
        TextView connectTitle = (TextView) view.findViewById(R.id.tv_connect_status);
        connectTitle.setText(R.string.nox_no_network);
    }

    private void initDisConnectView(View view) {
        // The disconnected banner reuses the Bluetooth layout with its button hidden. Types 24 and
        // 23 use the same name string but different help-page keys, and any other type gets an
        // empty name and key.
        view.findViewById(R.id.bt_start).setVisibility(View.GONE);
        TextView tv = (TextView) view.findViewById(R.id.tv_connect_status);
        String deviceName = "";
        String errUrl = "";
        if (deviceType == 24) {
            deviceName = getString(R.string.sa1001_name1);
            errUrl = "sa1001_2_connect_fail";
        } else if (deviceType == 23) {
            deviceName = getString(R.string.sa1001_name1);
            errUrl = "fragrance1001_connect_fail";
        }
        tv.setText(getString(R.string.not_connect, deviceName));
        ImageView refreshView = (ImageView) view.findViewById(R.id.iv_right_refresh);
        refreshView.setImageResource(R.drawable.device_btn_refresh_nor);
        refreshView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The refresh icon connects through centralManager directly, without the state
                // checks in connectDevice, and lets SleepUtil draw the status view, which
                // initConnecting then styles.
                centralManager.connectDevice();
                SleepUtil.setView(NoxSaSettingActivity.this, mStatusContainer,
                        2, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initConnecting(view);
                            }
                        });
            }
        });
        // errUrl is reassigned above, so the anonymous listener needs a final copy to capture.
        final String errorUrl = errUrl;
        // A tap elsewhere on the banner opens a help page in WebViewActivity, built from the
        // chosen key.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NoxSaSettingActivity.this, WebViewActivity.class);
                intent.putExtra("extra_describe_url", true);
                intent.putExtra("extra_url", SleepUtil.getDescUrl(errorUrl));
                LogUtil.d("errUrl_           " + errorUrl);
                intent.putExtra("extra_need_host", false);
                startActivity(intent);
            }
        });
    }

    public void initConnecting(View view) {
        // SleepUtil.setView calls this with the view it shows; the method starts the shared
        // spinner and posts one more watchdog run.
        view.setBackgroundColor(this.getResources().getColor(R.color.COLOR_8_70));
        ImageView image = (ImageView) view.findViewById(R.id.pb);
        image.startAnimation(animation);
        mHandler.postDelayed(runnable, 20000);
    }

    private void connectDevice() {
        // Only a Nox2BManager is connected here, and Bluetooth must be enabled only when
        // deviceType is 11. The state must be DISCONNECT, so a connection that is already in
        // progress or done is not restarted.
        if (centralManager.getSleepAidManager() instanceof Nox2BManager) {
            Nox2BManager noxManager = (Nox2BManager) centralManager.getSleepAidManager();
            if ((BluetoothUtil.isBluetoothEnabled() || deviceType != 11)
                    && noxManager.getConnectionState() != CONNECTION_STATE.CONNECTING
                    && noxManager.getConnectionState() != CONNECTION_STATE.CONNECTED
                    && noxManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                noxManager.connectDevice();
            }
        }
    }

    // 颜色值g与进度(0~100)互相换算
    private int getProgressFromColor() {
        // g is read unsigned (0..255), inverted against START_G, clamped to 0..120, then scaled to
        // 0..100. For example, g 30 gives 90 and then 75; g 200 gives -80, clamped to 0; g 0 gives
        // 120 and then 100.
        float g = START_G - (lightConfig.g & 0xff);
        if (g < 0) {
            g = 0;
        } else if (g > START_G) {
            g = START_G;
        }
        return Math.round(g / START_G * 100);
    }

    private byte getColorFromProgress(int progress) {
        // This is the inverse mapping: progress 75 gives round(0.75 * 120) = 90, and 120 - 90 =
        // 30, which restores g 30. Progress 0..100 keeps the result within 0..120, so it fits in a
        // byte.
        int g = START_G - Math.round(progress / 100f * START_G);
        return (byte) g;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        if (deviceType == 23) {
            // The receiver is unregistered under the same deviceType test that registered it in
            // initUI.
            unregisterReceiver(wifiStateReceiver);
        }
    }

    @Override
    protected void onHttpCallback(int action, BaseBean baseBean) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is the result of the Bluetooth enable request from initBleView. It connects on
        // RESULT_OK, or on result 0 when SleepUtil's device check holds; otherwise the loading
        // indicator is hidden.
        if (requestCode == 2457) {
            if ((SleepUtil.isSamsungNote3() && resultCode == 0) || resultCode == RESULT_OK) {
                connectDevice();
            } else {
                hideLoading();
            }
        }
    }

    /**
     * 灯光调节任务
     * 滑动过程中依次发送队列中的值，停止时发送最终值
     */
    public class SendValueTask extends Thread {

        /**
         * This queue is filled from the UI thread by addValue and drained by run on the task's own
         * thread.
         */
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();
        boolean sendOver = false;
        /**
         * The manager is captured once, when the task is built, so a task keeps sending to the
         * manager present at the start of its drag.
         */
        INoxManager noxManager = ((INoxManager) centralManager.getSleepAidManager());
        boolean colorOrBrightness;

        SendValueTask(boolean colorOrBrightness) {
            this.colorOrBrightness = colorOrBrightness;
        }

        @Override
        public void run() {
            // After a 100 ms start delay the loop polls every 50 ms and sends at most one value
            // per cycle, so a fast drag builds a backlog that is sent in order.
            SystemClock.sleep(100);
            while (!sendOver) {
                Integer value = values.poll();
                // sendOver is checked again after the poll, so a value is skipped once stopTask
                // has run. The lock on TAG, shared with stopTask, keeps each config update
                // together with its send.
                if (value != null && !sendOver) {
                    synchronized (TAG) {
                        int progress = value;
                        if (colorOrBrightness) {
                            lightConfig.g = getColorFromProgress(progress);
                            noxManager.lightColorSet(lightConfig);
                        } else {
                            // Brightness progress ranges over 1..100 here, so the byte cast keeps
                            // its value.
                            lightConfig.brightness = (byte) progress;
                            noxManager.lightBrightness(lightConfig);
                        }
                    }
                }
                SystemClock.sleep(50);
            }
        }

        public void stopTask(int progress) {
            // Setting sendOver ends the loop, and any values still queued are discarded. The final
            // value is sent only if it differs from the config: for example, if the loop already
            // set brightness to 40 and the drag ends at 40, nothing more is sent.
            sendOver = true;
            synchronized (TAG) {
                if (colorOrBrightness) {
                    if (getProgressFromColor() != progress) {
                        lightConfig.g = getColorFromProgress(progress);
                        noxManager.lightColorSet(lightConfig);
                    }
                } else {
                    // The byte brightness is widened and compared with the int progress; both lie
                    // in 1..100, so the comparison matches the stored value.
                    if (lightConfig.brightness != progress) {
                        lightConfig.brightness = (byte) progress;
                        noxManager.lightBrightness(lightConfig);
                    }
                }
            }
        }

        public void addValue(int value) {
            values.offer(value);
        }
    }

}
