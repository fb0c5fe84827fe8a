/*
 * Drives a night-light's white or colored output from three touch controls, and keeps a status
 * panel in step with the device connection. Wheel drags, gradient-strip moves and brightness-bar
 * drags each feed a short-lived worker thread, which drains its queue every 50 to 100 ms. Each one
 * writes into the shared lightConfig and either sends through noxManager directly or posts to
 * myHander. Connection changes arrive through callBack, the network receiver and the 20-second
 * runnable, and all of them become status codes that myHander passes to setView. The edited
 * lightConfig is returned to the caller as the activity result.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.control.activity.SmallNightLightActivity;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.GradientView;
import com.renledex.xiangshui.scenes.view.WheelMenu;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 灯光开关、选择页面Activity
 */
public class LightSet2Activity extends BaseNetActivity implements WheelMenu.WheelChangeListener,
        GradientView.OnColorChangedListener {

    // 智能小夜灯白光模式
    public static final int LIGHT_TYPE_WHITE = 0;
    // 智能小夜灯彩光模式
    public static final int LIGHT_TYPE_COLOR = 1;
    // 传入的Intent的值
    public final static String EXTRA_DEVICE_TYPE = "extra_device_type";
    public final static String EXTRA_DEVICE_ID = "extra_device_id";
    public final static String EXTRA_IS_NIGHT_LIGHT = "is_night_light";
    public final static String EXTRA_LIGHT_TYPE = "extra_light_type";
    /**
     * The same key is read in initData as the starting NoxLight and written back in goBack as the
     * result, so the caller gets the config with every change made on this page.
     */
    public final static String EXTRA_LIGHT_CONFIG = "extra_light_config";
    // 发送的是预设模式
    public static final int SEND_ANGLE = 32;
    // loading状态
    private static final int STATUS_DEVICE_CONNECTED = 0;
    /**
     * These status values are also the Handler's message what codes, and handleMessage forwards
     * them unchanged to setView. Value 6 is not a status; it is taken by MSG_LIGHT_ONOFF.
     */
    private static final int STATUS_DEVICE_DISCONNECTED = 1;
    private static final int STATUS_DEVICE_CONNECTING = 2;
    private static final int STATUS_DEVICE_BLE_UNCONNECT = 3;
    private static final int STATUS_NETWORK_UNCONNECT = 5;
    private static final int STATUS_WIFI_UNCONNECT = 7;
    /**
     * Carries the float height reported by GradientView. It is written as the white channel only
     * in white mode.
     */
    private static final int MSG_W = 16;
    private FrameLayout mStatusContainer;
    private short deviceType;
    private int lightType;
    private GradientView mGradientView;
    private String deviceId;
    private NoxLight lightConfig;
    private SeekBar sbBrightness;
    private RotateAnimation animation;
    private ImageView mIvNoVoice, mIvBright;
    private INoxManager noxManager;
    private WheelMenu mWheelMenu;
    /**
     * The base wheel rotation, derived from the incoming config in initUI. changeColor adds each
     * sent offset to it to get the hue angle.
     */
    private float angle;
    private String mFrom;
    // 上一次发送的颜色值
    private float preColorAngle = 0f;
    // 是否滑动圆圈中
    private boolean isScroll = false;
    private boolean isWifi = true;
    private static final int MSG_LIGHT_ONOFF = 6;
    private static final int MSG_SEEKBAR_CHANGE = 17;
    /**
     * Runs on the main thread. Worker threads and device callbacks post here, so every setView
     * call and the SEND_ANGLE and MSG_W sends happen on the UI thread.
     */
    private Handler myHander = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATUS_DEVICE_CONNECTED:
                    setView(STATUS_DEVICE_CONNECTED);
                    break;
                case STATUS_DEVICE_DISCONNECTED:
                    setView(STATUS_DEVICE_DISCONNECTED);
                    break;
                case STATUS_DEVICE_CONNECTING:
                    setView(STATUS_DEVICE_CONNECTING);
                    break;
                case STATUS_DEVICE_BLE_UNCONNECT:
                    setView(STATUS_DEVICE_BLE_UNCONNECT);
                    break;
                case STATUS_NETWORK_UNCONNECT:
                    setView(STATUS_NETWORK_UNCONNECT);
                    break;
                case STATUS_WIFI_UNCONNECT:
                    setView(STATUS_WIFI_UNCONNECT);
                    break;
                case SEND_ANGLE:
                    // obj is the already normalized 0..360 offset from sendColor, boxed as a
                    // Float.
                    float curr = (Float) msg.obj;
                    changeColor(curr);
                    break;
                case MSG_LIGHT_ONOFF:
                    //返回指令：0x01 灯打开 0x00 灯关闭
                    byte result = (Byte) msg.obj;
                    // A reply byte of 0x00 (light off) is sent through the same path as a lost
                    // connection, so it shows the disconnected panel for the device type.
                    if (result == 0x00) {
                        callBack.onStateChange(null, TAG, CONNECTION_STATE.DISCONNECT);
                    }
                    break;
                case MSG_W:
                    int w = 0;
                    if (lightType == LIGHT_TYPE_WHITE) {
                        // This local shadows the angle field. The (byte) cast below keeps only the
                        // low 8 bits, so a height of 200 is stored as the byte -56 (0xC8).
                        float angle = (float) msg.obj;
                        w = (int) angle;
                        lightConfig.w = (byte) w;
                        noxManager.lightOpen(lightConfig);
                    }
                    break;
                case MSG_SEEKBAR_CHANGE:
                    noxManager.lightOpen(lightConfig);
                    break;
            }
        }

        ;
    };
    // SeekBar的改变监听
    private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
        private SendBrightnessTask sendBrightnessTask;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            LogUtil.log(TAG + " onStopTrackingTouch------------");
            int val = seekBar.getProgress();
            // A progress of 0 is never sent; it is raised to 1, which is also the value that
            // seekBarVisible treats as the muted-icon state.
            if (val == 0)
                val = 1;
            // Relies on onStartTrackingTouch having created the task for this drag. The final
            // value is sent inside stopTask if it differs from the last one written.
            sendBrightnessTask.stopTask(val);
        }

        ;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            LogUtil.log(TAG + " onStartTrackingTouch------------val:" + seekBar.getProgress());
            sendBrightnessTask = new SendBrightnessTask();
            sendBrightnessTask.start();
        }

        ;

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (i == 0)
                i = 1;
            // Progress changes made in code, such as setProgress in initUI, also land here. They
            // update the icon, but they are only queued while a drag task exists.
            seekBarVisible(i);
            if (sendBrightnessTask != null)
                sendBrightnessTask.addValue(i);
        }

        ;
    };
    private BaseCallback callBack = new BaseCallback() {
        @Override
        public void onDataCallback(CallbackData dataCallback) {
            // Only device type 2 maps raw status codes here: 6 shows disconnected, 0 shows
            // connected, and any other value shows connecting. This runs before the sender filter,
            // so it also applies to callbacks registered under other tags.
            if (deviceType == 2) {
                if (dataCallback.getType() == 1025 && deviceType == 2) {

                    int status = dataCallback.getStatus();
                    if (status == 6) {
                        myHander.sendEmptyMessage(STATUS_DEVICE_DISCONNECTED);
                    } else if (status == 0) {
                        myHander.sendEmptyMessage(STATUS_DEVICE_CONNECTED);
                    } else {
                        myHander.sendEmptyMessage(STATUS_DEVICE_CONNECTING);
                    }
                }
            }

            // From this point on, only callbacks tagged with this activity's TAG are handled.
            if (!dataCallback.getSender().equals(TAG))
                return;
            if (dataCallback.getType() == 1025) {// 灯光开关
                CallbackData data = (CallbackData) dataCallback;
                if (data != null && data.isSuccess()) {
                    // The result is posted as a Byte, and the handler casts it back with (Byte)
                    // msg.obj.
                    myHander.obtainMessage(MSG_LIGHT_ONOFF, data.getResult()).sendToTarget();
                }
            }
        }

        @Override
        public void onStateChange(IDeviceManager device, String tag, CONNECTION_STATE state) {
            if (state == CONNECTION_STATE.CONNECTING || state == CONNECTION_STATE.SCANNING) {// 连接中
                myHander.sendEmptyMessage(STATUS_DEVICE_CONNECTING);
            } else if (state == CONNECTION_STATE.CONNECTED) {// 连接成功
                myHander.sendEmptyMessage(STATUS_DEVICE_CONNECTED);
            } else if (state == CONNECTION_STATE.DISCONNECT) {// 连接断开
                // 如果没有连接wifi,发送wifi未连接的消息
                if (!(NetUtils.isWifiConnected(LightSet2Activity.this)) && deviceType == 12) {
                    myHander.sendEmptyMessage(STATUS_WIFI_UNCONNECT);
                } else if (!(NetUtils.NetWorkConnect(LightSet2Activity.this)) && deviceType == 2) {
                    myHander.sendEmptyMessage(STATUS_NETWORK_UNCONNECT);
                } else {
                    myHander.sendEmptyMessage(STATUS_DEVICE_DISCONNECTED);
                }
            }
        }
    };
    /**
     * Posted on mHandler 20 s after each loading panel appears. It replaces the spinner with
     * connected or disconnected from noxManager.isConnected(). Each new loading panel queues
     * another run, and onDestroy removes them.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // 加载超时20秒，按当前连接状态刷新
            if (noxManager.isConnected()) {
                callBack.onStateChange(null, TAG, CONNECTION_STATE.CONNECTED);
            } else {
                callBack.onStateChange(null, TAG, CONNECTION_STATE.DISCONNECT);
            }
        }
    };
    private SendColorControlTask ColorTask;
    public final static String KEY_CIRCLE_LIGHT2_X = "circle_x";
    public final static String KEY_CIRCLE_LIGHT2_Y = "circle_y";
    private WhiteValueControlTask wControlTask;
    /**
     * Registered only for device type 2 in initData. When a Wi-Fi network-state broadcast reports
     * CONNECTED, it retries the connection.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {// 网络发生变化
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    if (isConnected) {
                        ConnectDevice();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {

            @Override
            public void onLeftClick(View view) {
                goBack(RESULT_OK);
            }
        });
    }

    /**
     * Only RESULT_OK attaches lightConfig. Both the header back button and the hardware back key
     * pass RESULT_OK.
     */
    private void goBack(int resCode) {
        if (resCode == RESULT_OK) {
            Intent data = new Intent();
            data.putExtra(EXTRA_LIGHT_CONFIG, lightConfig);
            setResult(resCode, data);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so device events reach callBack only while the page is in the
        // foreground. initData has already registered it before the first resume, so it is removed
        // and then added again here.
        if (noxManager != null) {
            noxManager.unRegistCallBack(callBack);
            noxManager.registCallBack(callBack, TAG);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (noxManager != null)
            noxManager.unRegistCallBack(callBack);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        // Stops a pending 20-second timeout from running after the page is gone. The receiver is
        // unregistered only when the manager is a NoxManager.
        mHandler.removeCallbacks(runnable);
        if (noxManager instanceof NoxManager) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void init(Bundle savedInstanceState) {
        // initData runs before the status container and the spinner animation are assigned. This
        // works because it only posts to myHander, and the posted messages are handled after init
        // returns.
        setContentView(R.layout.activity_lightset_2);
        ButterKnife.inject(this);
        initData();
        mIvNoVoice = (ImageView) findViewById(R.id.iv_volume);
        mIvBright = (ImageView) findViewById(R.id.iv_brightness);
        mStatusContainer = (FrameLayout) findViewById(R.id.lightset_top_set);
        // 圆形菊花图旋转处理
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        initUI();
    }

    @Override
    protected void onHttpCallback(int requestType, BaseBean response) {

    }

    @Override
    public void onClick(View v) {

    }

    private void initUI() {
        mWheelMenu = (WheelMenu) findViewById(R.id.wheelMenu);
        // With 360 divisions, one division is one degree, so the wheel's reported angle maps
        // directly onto hue degrees.
        mWheelMenu.setDivCount(360);
        mWheelMenu.setSelected(true);
        angle = SceneUtils.getAngle(lightConfig, lightType);
        mWheelMenu.setRotation(angle);
        mGradientView = (GradientView) findViewById(R.id.lightset_gv);
        final float density = this.getResources().getDisplayMetrics().density;
        mGradientView.setCenterRadusRate(density / 2);
        // Default circle position is x = 100·density and y = 24·density; for example, density 3
        // gives (300, 72).
        int x = getIntent().getIntExtra(KEY_CIRCLE_LIGHT2_X, (int) (200 * density * 0.5));
        int y = getIntent().getIntExtra(KEY_CIRCLE_LIGHT2_Y, (int) (24 * density));
        mGradientView.setCircleLocation(x, y);
        // The & 0xff turns the signed bytes into 0..255, so a stored byte of -1 becomes 255.
        int color = Color.rgb(lightConfig.r & 0xff, lightConfig.g & 0xff, lightConfig.b & 0xff);
        mGradientView.setNewCenterColor(color);
        mGradientView.setOnColorChangedListener(this);
        mWheelMenu.setWheelChangeListener(this);

        sbBrightness = (SeekBar) findViewById(R.id.sb_brightness_progress);
        sbBrightness.setProgress(lightConfig.brightness);
        sbBrightness.setOnSeekBarChangeListener(changeListener);

        // White mode hides the gradient strip and swaps the wheel art. Color mode keeps the strip
        // showing the current RGB.
        if (lightType == LIGHT_TYPE_WHITE) {
            mWheelMenu.setWheelImage(R.drawable.device_yellow_white_circle);
            mGradientView.setNewCenterColor(android.graphics.Color.TRANSPARENT);
            mGradientView.setVisibility(View.GONE);
        } else {
            mWheelMenu.setWheelImage(R.drawable.device_colorful_circle);
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Intent inten = getIntent();
        // Device type defaults to 11 when the extra is absent. The literal types 2, 11 and 12
        // choose between the network, Bluetooth and Wi-Fi paths throughout this class.
        deviceType = inten.getShortExtra(EXTRA_DEVICE_TYPE, (short) 11);
        deviceId = GlobalInfo.user.getDevice(deviceType).deviceId;
        lightConfig = (NoxLight) inten.getSerializableExtra(EXTRA_LIGHT_CONFIG);
        lightType = inten.getIntExtra(EXTRA_LIGHT_TYPE, LIGHT_TYPE_WHITE);
        mFrom = inten.getStringExtra("extra_from");
        Log.e(TAG, "initUI============ mFrom = " + mFrom);
        LogUtil.log(TAG + " initUI deviceType:" + deviceType + ",lightConfig:" + lightConfig);
        // The manager is cast to INoxManager without a check, so the device type must map to a
        // manager that implements it.
        noxManager = (INoxManager) DeviceManager.getManager(mContext, GlobalInfo.user.getDevice(deviceType));
        if (deviceType == 2) {
            isWifi = true;
            // 注册监听网络的广播
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Listens for Wi-Fi state, network state and connectivity broadcasts. onReceive only
            // acts on NETWORK_STATE_CHANGED_ACTION.
            registerReceiver(receiver, intentFilter);
            if (!NetUtils.isNetWork(this)) {
                // 5 is STATUS_NETWORK_UNCONNECT. Further down, the 3 sent for Bluetooth off is
                // STATUS_DEVICE_BLE_UNCONNECT.
                myHander.sendEmptyMessage(5);
            }
        } else if (deviceType == 12) {

            if (!NetUtils.isWifiConnected(this))
                myHander.sendEmptyMessage(STATUS_WIFI_UNCONNECT);
            isWifi = true;
        } else if (deviceType == 11) {
            isWifi = false;
            if (!BluetoothUtil.isBluetoothEnabled()) {
                myHander.sendEmptyMessage(3);
            }
        }
        // Registers before any connect or query call, so the first replies already find the
        // callback.
        noxManager.registCallBack(callBack, TAG);
        if (noxManager.isConnected()) {
            noxManager.workModeGet();
        } else {
            // 尝试连接设备
            ConnectDevice();
        }
    }

    /**
     * 改变进度条是否可见的方法
     *
     * @param i
     */
    public void seekBarVisible(int i) {
        // Progress 1 is the floor set by the listener. It shows the mute-style icon, and every
        // other value shows the brightness icon.
        if (i == 1) {
            mIvNoVoice.setVisibility(View.VISIBLE);
            mIvBright.setVisibility(View.GONE);
        } else {
            mIvNoVoice.setVisibility(View.GONE);
            mIvBright.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelectionChange(int selectedIndex, float angle, Point p) {
        // Each wheel step is both queued for the worker thread and sent at once through sendColor,
        // whose one-degree threshold filters near-duplicate values. This relies on onBegin having
        // created ColorTask.
        ColorTask.addValue((int) angle);
        sendColor(angle % 360);
    }

    @Override
    public void onBegin() {// 开始滑动彩光圈发彩光指令
        // While isScroll is true, getHeight ignores gradient-strip moves, so wheel color and
        // white-value updates do not mix.
        isScroll = true;
        ColorTask = new SendColorControlTask();
        ColorTask.start();
    }

    @Override
    public void onStop(int selectedIndex, float angle, Point p) {// 停止
        // Ends the drag's thread and sends the final angle if it differs from the last offset
        // sent.
        ColorTask.stopTask((int) angle);
        isScroll = false;
    }

    @Override
    public void onColorChanged(int[] temp_durr_circle) {
        SmallNightLightActivity.VALUE_NIGHT_SAVED_CIRCLE = false;
        // Keys are prefixed with the device type; for example, type 11 stores "11change_x" and
        // "11change_y". The static flag on SmallNightLightActivity is cleared each time the circle
        // moves.
        mSp.edit().putInt(deviceType + "change_x", temp_durr_circle[0]).commit();
        mSp.edit().putInt(deviceType + "change_y", temp_durr_circle[1]).commit();
    }

    @Override
    public void getHeight(float h) {
        // Each height is used twice: posted as MSG_W for an immediate send, and queued for the
        // throttled thread. This relies on onBeginGetHeight having created wControlTask.
        if (!isScroll) {
            myHander.obtainMessage(MSG_W, h).sendToTarget();
            wControlTask.addValue((int) h);
        }
    }

    @Override
    public void onBeginGetHeight(float h) {
        // A new thread per gesture. The first height is queued at once, but run sends the current
        // config before it starts polling.
        wControlTask = new WhiteValueControlTask();
        wControlTask.start();
        wControlTask.addValue((int) h);
    }

    @Override
    public void onEndGetHeight(float h) {
        wControlTask.stopTask((int) h);
    }

    // 当点击返回按钮时做相关处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same return path as the header button, so the config is always
        // returned; returning true stops the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack(RESULT_OK);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 尝试连接设备
     */
    public void ConnectDevice() {

        // Bluetooth off returns early without calling connectDevice. Otherwise the panel mirrors
        // the current state before the connect call below.
        if (deviceType == 11) {
            if (!BluetoothUtil.isBluetoothEnabled()) {
                myHander.sendEmptyMessage(STATUS_DEVICE_BLE_UNCONNECT);
                return;
            }

            if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTING) {
                myHander.sendEmptyMessage(STATUS_DEVICE_CONNECTING);
            } else if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                myHander.sendEmptyMessage(STATUS_DEVICE_CONNECTED);
            } else if (noxManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                myHander.sendEmptyMessage(STATUS_DEVICE_DISCONNECTED);
            }
        } else if (deviceType == 12) {
            if (NetUtils.isWifiConnected(LightSet2Activity.this)) {
                // While connecting or scanning, only the loading panel is shown. A connected or
                // disconnected state is shown as it is.
                if (noxManager.getConnectionState() != CONNECTION_STATE.CONNECTING && noxManager.getConnectionState() != CONNECTION_STATE.SCANNING) {
                    if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        myHander.sendEmptyMessage(STATUS_DEVICE_CONNECTED);
                    } else if (noxManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                        myHander.sendEmptyMessage(STATUS_DEVICE_DISCONNECTED);
                    }
                } else
                    myHander.sendEmptyMessage(STATUS_DEVICE_CONNECTING);
            } else if (!NetUtils.getPhoneWifiIconSwitch(LightSet2Activity.this)) {
                // Without Wi-Fi, a phone Wi-Fi switch reported off shows the Wi-Fi panel. If it is
                // on but not connected, the page shows the disconnected panel.
                myHander.sendEmptyMessage(STATUS_WIFI_UNCONNECT);
            } else {
                myHander.sendEmptyMessage(STATUS_DEVICE_DISCONNECTED);
            }
        } else if (deviceType == 2) {
            // 判断网络是否连接
            if (!NetUtils.isNetWork(this)) {
                myHander.sendEmptyMessage(5);
                return;
            }

            if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTING) {
                myHander.sendEmptyMessage(STATUS_DEVICE_CONNECTING);
            } else if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                myHander.sendEmptyMessage(STATUS_DEVICE_CONNECTED);
                // Only when already connected and a deviceId is known is the device's line status
                // queried.
                if (!TextUtils.isEmpty(deviceId)) {
                    noxManager.queryDeviceLine(deviceId, deviceType);
                }
            } else if (noxManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                myHander.sendEmptyMessage(STATUS_DEVICE_DISCONNECTED);
            }

        }
        // Reached by every path except the two early returns, including an already connected
        // device and any unlisted device type.
        noxManager.connectDevice();
    }

    /**
     * 根据设备的状态设置显示的View
     *
     * @param status
     */
    public void setView(int status) {
        // 设置容器可见
        mStatusContainer.setVisibility(View.VISIBLE);
        if (status == STATUS_NETWORK_UNCONNECT) {// 网路未连接
            // Every branch except the connected one clears the container first, so exactly one
            // status panel is shown. Four of them reuse one layout and customize it.
            mStatusContainer.removeAllViews();
            View viewNetWork = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initNoNetworkView(viewNetWork);
            mStatusContainer.addView(viewNetWork);
        } else if (status == STATUS_WIFI_UNCONNECT) {
            mStatusContainer.removeAllViews();
            View viewWifi = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initWifiNoConnectView(viewWifi);
            mStatusContainer.addView(viewWifi);
        } else if (status == STATUS_DEVICE_BLE_UNCONNECT) {
            mStatusContainer.removeAllViews();
            View ble_unconnect = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initBleView(ble_unconnect);
            mStatusContainer.addView(ble_unconnect);
        } else if (status == STATUS_DEVICE_CONNECTING) {// 连接中
            mStatusContainer.removeAllViews();
            View loading = getLayoutInflater().inflate(R.layout.view_loading, null);
            initSearchView((ImageView) loading.findViewById(R.id.pb));
            mStatusContainer.addView(loading);
            mStatusContainer.setVisibility(View.VISIBLE);
        } else if (status == STATUS_DEVICE_DISCONNECTED) {// 已断开连接
            mStatusContainer.removeAllViews();
            View vDisConnect = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initDisConnectView(vDisConnect);
            mStatusContainer.addView(vDisConnect);
            mStatusContainer.setVisibility(View.VISIBLE);
        } else if (status == STATUS_DEVICE_CONNECTED) {// 已连接
            // Connected is the only state that hides the panel, which exposes the controls under
            // it.
            mStatusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化无网络的状态布局界面
     *
     * @param view
     */
    private void initNoNetworkView(View view) {
        // The start button is hidden. The refresh icon retries ConnectDevice, which re-checks the
        // network before connecting.
        view.findViewById(R.id.bt_start).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.tv_connect_status)).setText(R.string.nox_no_network);
        ImageView ivRefresh = (ImageView) view.findViewById(R.id.iv_right_refresh);
        ivRefresh.setImageResource(R.drawable.device_btn_refresh_nor);
        ivRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConnectDevice();
            }
        });

    }

    /**
     * 初始化Wifi未连接的状态布局界面
     *
     * @param view
     */
    private void initWifiNoConnectView(View view) {
        view.findViewById(R.id.bt_start).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.tv_connect_status)).setText(R.string.wifi_off);
        // No retry control is offered. The panel is replaced once the Wi-Fi receiver or a state
        // callback triggers a new status.
        view.findViewById(R.id.iv_right_refresh).setVisibility(View.GONE);
    }

    /**
     * 初始化搜索中View
     *
     * @param pbLoading
     */
    private void initSearchView(ImageView pbLoading) {
        pbLoading.setImageResource(R.drawable.device_loading);
        // anim
        pbLoading.startAnimation(animation);
        // Uses the base class's mHandler, not myHander. Each display of the loading panel adds
        // another delayed check.
        mHandler.postDelayed(runnable, 20000);

    }


    /**
     * 初始化手机蓝牙不可用的布局界面
     *
     * @param view
     */
    private void initBleView(View view) {
        View bt_start = view.findViewById(R.id.bt_start);
        bt_start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 请求开启蓝牙
                Intent mIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                // Request code 0x999 is matched in onActivityResult to retry the connection.
                startActivityForResult(mIntent, 0x999);
            }
        });
    }

    /**
     * 初始化已断开状态下的布局界面
     *
     * @param view
     */
    private void initDisConnectView(View view) {
        view.findViewById(R.id.bt_start).setVisibility(View.GONE);
        TextView tvShow = ((TextView) view.findViewById(R.id.tv_connect_status));
        String name = "";
        // Type 2 gets an empty name in the formatted "not connected" text.
        if (deviceType == 11) {
            name = getString(R.string.nox2);
        } else if (deviceType == 12) {
            name = getString(R.string.nox2w_pname);
        }
        tvShow.setText(String.format(getString(R.string.not_connect), name));

        ImageView imageView = (ImageView) view.findViewById(R.id.iv_right_refresh);
        imageView.setImageResource(R.drawable.device_btn_refresh_nor);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 尝试连接设备
                ConnectDevice();
            }
        });
        // Tapping the panel outside the refresh icon opens a help page. The URL key is chosen by
        // device type, and types other than 2, 11 and 12 get no URL extra.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LightSet2Activity.this, WebViewActivity.class);
                intent.putExtra("extra_describe_url", true);
                if (deviceType == 12 || deviceType == 11) {
                    intent.putExtra("extra_url", SleepUtil.getDescUrl("nox2_connect_fail"));
                } else if (deviceType == 2) {
                    intent.putExtra("extra_url", SleepUtil.getDescUrl("nox_connect_fail"));
                }
                intent.putExtra("extra_need_host", false);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x999) {
            // Retries after the Bluetooth prompt on RESULT_OK. It also retries on RESULT_CANCELED
            // when the SleepUtil device check returns true.
            if ((SleepUtil.isSamsungNote3() && resultCode == RESULT_CANCELED) || resultCode == RESULT_OK) {
                ConnectDevice();
            }

        }
    }

    //调色指令的发送
    private void sendColor(float angle) {
        // Negative angles are wrapped into range; for example, -30 becomes -30 % 360 + 360 = 330.
        if (angle < 0) {
            angle = angle % 360 + 360;
        }
        // 与上次发送的角度相差超过1度才发送颜色指令
        int degree = (int) (Math.abs(preColorAngle) - Math.abs(angle));
        // The gap is the truncated difference of the absolute values. With a previous 10 and a new
        // 12.5, it is (int)(-2.5) = -2, which is sent; 11.9 gives -1, which is skipped.
        if (Math.abs(degree) > 1)
            myHander.obtainMessage(SEND_ANGLE, angle).sendToTarget();
    }

    /**
     * 改变灯光的颜色
     *
     * @param preColorAngle 颜色偏移角度
     */
    public void changeColor(float preColorAngle) {
        int curr;
        // For example, a base angle of 90 and an offset of 300 give curr 390, which becomes hue 30
        // after % 360. The offset is stored as preColorAngle for the next threshold check.
        curr = (int) (this.angle + preColorAngle);
        this.preColorAngle = preColorAngle;
        if (lightType == LIGHT_TYPE_WHITE) {
            // White and color modes call SleepUtil.setColor with different fixed second arguments.
            // Color mode then repaints the gradient center from the updated RGB.
            SleepUtil.setColor(curr % 360, 10, noxManager, lightConfig);
        } else {
            SleepUtil.setColor(curr % 360, 99, noxManager, lightConfig);
            int color = Color.rgb(lightConfig.r & 0xff, lightConfig.g & 0xff, lightConfig.b & 0xff);
            mGradientView.setNewCenterColor(color);
            SceneUtils.getAngle(lightConfig, lightType);
        }
    }

    /**
     * A throttle for wheel drags: one queued angle is taken every 100 ms, and sendColor posts to
     * myHander, so the actual send runs on the main thread.
     */
    public class SendColorControlTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();
        boolean sendOver = false;
        byte[] mLock = new byte[0];

        @Override
        public void run() {
            // The first value is taken 300 ms after start. Unlike the white and brightness tasks,
            // no initial command is sent.
            SystemClock.sleep(200);
            Integer val;

            while (!sendOver) {
                SystemClock.sleep(100);

                if (sendOver) {
                    break;
                }
                // poll takes only the oldest value each tick, so a fast drag is replayed in order,
                // one step per 100 ms, until stopTask ends the loop.
                val = values.poll();
                if (val != null) {
                    if (!sendOver) {
                        // The lock keeps an in-progress send from overlapping the final send in
                        // stopTask.
                        synchronized (mLock) {
                            int value = val;
                            sendColor(value);
                        }
                    }
                }
            }
        }

        /**
         * 结束任务
         */
        public void stopTask(int lastVal) {
            // Called on the UI thread. The loop exits at its next check, and any values still
            // queued are dropped.
            sendOver = true;
            synchronized (mLock) {
                // Compares the last sent offset with the final wheel angle, and sends the final
                // angle only when they differ.
                if (preColorAngle != lastVal) {
                    sendColor(lastVal);
                }
            }
        }

        public void addValue(int value) {
            values.offer(value);
        }
    }

    /***
     * 白光值线程
     */
    public class WhiteValueControlTask extends Thread {

        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();
        boolean sendOver = false;
        byte[] mLock = new byte[0];

        @Override
        public void run() {
            // 延时200毫秒后发送第一条指令
            SystemClock.sleep(200);
            Integer val;
            // Sends the current config once before polling, so the light is switched on with its
            // existing values as the drag begins.
            if (!sendOver) {
                noxManager.lightOpen(lightConfig);
            }
            while (!sendOver) {
                SystemClock.sleep(100);

                if (sendOver) {
                    break;
                }
                val = values.poll();
                if (val != null) {
                    if (!sendOver) {
                        synchronized (mLock) {
                            int value = val;
                            // The worker thread writes w and calls lightOpen directly, without
                            // going through the Handler, while MSG_W writes the same field on the
                            // main thread.
                            lightConfig.w = (byte) value;
                            noxManager.lightOpen(lightConfig);
                        }
                    }
                }
            }
        }

        /**
         * 结束任务
         */
        public void stopTask(int lastVal) {
            sendOver = true;
            synchronized (mLock) {
                // lightConfig.w is a byte and is widened for the comparison. A final value that
                // matches the last written one sends nothing.
                if (lightConfig.w != lastVal) {
                    lightConfig.w = (byte) (lastVal);
                    noxManager.lightOpen(lightConfig);
                }
            }
        }

        public void addValue(int value) {
            values.offer(value);
        }
    }

    /***
     * 亮度值线程
     */
    public class SendBrightnessTask extends Thread {

        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();
        boolean sendOver = false;
        byte[] mLock = new byte[0];

        @Override
        public void run() {
            // 延时100毫秒后发送第一条指令
            SystemClock.sleep(100);
            // Timings are tighter than the white task: the first send comes after 100 ms and polls
            // come every 50 ms.
            Integer val;
            if (!sendOver) {
                noxManager.lightOpen(lightConfig);
            }
            while (!sendOver) {
                // Each tick takes the oldest queued progress, stores it as a byte in brightness
                // and sends it through lightBrightness.
                SystemClock.sleep(50);

                if (sendOver) {
                    break;
                }
                val = values.poll();
                if (val != null) {
                    if (!sendOver) {
                        synchronized (mLock) {
                            int value = val;
                            lightConfig.brightness = (byte) value;
                            noxManager.lightBrightness(lightConfig);
                        }
                    }
                }
            }
        }

        /**
         * 结束任务
         */
        public void stopTask(int lastVal) {
            sendOver = true;
            synchronized (mLock) {
                LogUtil.log(TAG + " stopTask config brightness:" + (int) lightConfig.brightness + ",val:" + lastVal);
                // The final progress is sent only when it differs from the stored byte, so a drag
                // that ends where the last send left it adds no extra command.
                if (lightConfig.brightness != lastVal) {
                    lightConfig.brightness = (byte) (lastVal);
                    noxManager.lightBrightness(lightConfig);
                }
            }
        }

        public void addValue(int value) {
            values.offer(value);
        }
    }
}
