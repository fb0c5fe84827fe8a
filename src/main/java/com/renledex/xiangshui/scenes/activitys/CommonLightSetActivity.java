/*
 * Lets the user change a light's colour and brightness while the device shows each change live,
 * then saves the result into the sleep scene. initUI reads the device type and starting NoxLight
 * from the intent, gets the manager from DeviceManager and registers mCallback. It then either
 * starts preview or begins connecting. Connection state reaches myHander from mCallback,
 * connectDevice, the Wi-Fi receiver and a 20-second timeout, and myHander redraws the status bar
 * through setView. Colour arrives from the wheel as throttled SEND_ANGLE messages, and brightness
 * from one SendBrightnessTask thread per drag; both write into the shared lightConfig. On exit,
 * lightConfig is compared with initLightConfig, and the code either saves through sceneConfigSet
 * and finishes when a type 6012 callback arrives, or ends preview and finishes.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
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
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2BManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.mine.views.CommonDialog;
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
 * Implements WheelMenu.WheelChangeListener so that the colour wheel reports its rotation through
 * onSelectionChange.
 */
public class CommonLightSetActivity extends BaseNetActivity implements WheelMenu.WheelChangeListener {

    /**
     * Intent keys and values shared with callers. initUI reads EXTRA_DEVICE_TYPE and
     * EXTRA_LIGHT_CONFIG, and EXTRA_LIGHT_CONFIG also carries the edited light back in the result.
     */
    public static final String EXTRA_LIGHT_TYPE = "extra_light_type";
    public static final String VALUE_COLOR_GREEN = "value_rota_green";
    public static final String VALUE_PIXEL = "value_pixle";
    public static final String VALUE_ANGLE = "value_rota_angle";
    public static final int LIGHT_TYPE_WHITE = 0;
    public static final int LIGHT_TYPE_COLOR = 1;
    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";
    public static final String EXTRA_LIGHT_CONFIG = "extra_light_config";
    private INoxManager noxManager;
    private short deviceType;//设备manager类型
    private NoxLight lightConfig;//修改的设置
    private ImageView mBrightness;//亮度前段加号
    private ImageView mNoBrightness;//亮度尾端减号
    private WheelMenu mWheelMenu;
    private SeekBar sbBrightness;//亮度进度条
    /**
     * Starting wheel angle taken from the saved light and reduced modulo 360. SEND_ANGLE adds it
     * to every angle the wheel reports.
     */
    private float angle;
    /**
     * These message codes and the STATUS constants below share one switch in myHander, so the
     * values 0 to 7 must stay distinct.
     */
    public static final int BRIGHT_ADJUST = 6;

    public static final int SEND_ANGLE = 5;
    public static final int STATUS_CONTAINER_HIDE = 4;
    private RotateAnimation animation;
    private FrameLayout mStatusContainer;//状态栏视图
    private boolean SHOW_STATUS = true;//false 时不显示状态栏

    private static final int STATUS_CONNECTED = 0;
    private static final int STATUS_DISCONNECTED = 1;
    private static final int STATUS_CONNECTING = 2;
    private static final int STATUS_BLE_UNCONNECT = 3;
    private static final int STATUS_WIFI_UNCONNECT = 7;
    private String mFrom;//上一级页面

    /**
     * Last raw wheel angle sent as a colour. onSelectionChange skips rotations whose integer
     * difference from it is 1 or less.
     */
    private float preColorAngle = 0;

    /**
     * The light exactly as it came in the intent. isModify compares lightConfig against it, so
     * nothing may edit it.
     */
    private NoxLight initLightConfig;

    /**
     * Rebuilds the status bar for one status. Unconnected states show a refresh prompt, and
     * connecting shows a spinner that arms the 20-second timeout. Failure shows a refresh prompt
     * plus a help link, and connected hides the bar and starts preview on the device. Called
     * through myHander and also directly from initUI.
     */
    public void setView(int status) {
        mStatusContainer.setVisibility(View.VISIBLE);
        if (status == STATUS_BLE_UNCONNECT || status == STATUS_WIFI_UNCONNECT) {//蓝牙或网络未连接
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initBleView(view);
            mStatusContainer.addView(view);
        } else if (status == STATUS_CONNECTING) {//设备连接中...
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_loading, null);
            ImageView pb = (ImageView) view.findViewById(R.id.pb);
            initSearchView(pb);
            // With SHOW_STATUS false the view is still inflated and the timeout still armed, but
            // the bar is hidden.
            if (SHOW_STATUS)
                mStatusContainer.addView(view);
            else
                mStatusContainer.setVisibility(View.GONE);
        } else if (status == STATUS_DISCONNECTED) {//设备连接失败
            mStatusContainer.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initDisConnectView(view);
            if (SHOW_STATUS)
                mStatusContainer.addView(view);
            else
                mStatusContainer.setVisibility(View.GONE);

        } else if (status == STATUS_CONNECTED) {//设备已连接，开始预览
            mStatusContainer.setVisibility(View.GONE);
            // Starts preview now that the device is connected. goBack and the 6012 handler send
            // preview with other arguments when leaving.
            noxManager.preview((byte) 1, (byte) 0, (byte) 0);

        }
    }

    /**
     * Timeout check that initSearchView posts 20 seconds after the spinner appears. If the device
     * is still not connected, it feeds a DISCONNECT through mCallback, so the failure view
     * replaces the spinner.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (!noxManager.isConnected()) {
                mCallback.onStateChange(null, TAG, CONNECTION_STATE.DISCONNECT);
            }

        }
    };

    private void initBleView(View view) {
        // 蓝牙或网络未连接
        view.findViewById(R.id.bt_start).setVisibility(View.GONE);
        TextView tvStatus = (TextView) view.findViewById(R.id.tv_connect_status);
        tvStatus.setText(R.string.nox_no_network);
        // The refresh icon retries connectDevice, which checks Bluetooth or the network again and
        // returns early if either is still off.
        ImageView ivRefresh = (ImageView) view.findViewById(R.id.iv_right_refresh);
        ivRefresh.setImageResource(R.drawable.device_btn_refresh_nor);
        ivRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                connectDevice();

            }
        });

    }

    private void initWifiNoConnect(View view) {
        view.findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开wifi
                mWifiManager.setWifiEnabled(true);
            }
        });
    }

    private void initDisConnectView(View view) {
        view.findViewById(R.id.bt_start).setVisibility(View.GONE);
        // 通信失败
        TextView tvStatus = (TextView) view.findViewById(R.id.tv_connect_status);
        // Device name placed into the not_connect message. Types 11 and 12 each have their own
        // string, and any other type gets an empty name.
        String tip = "";
        if (deviceType == 11) {
            tip = getString(R.string.nox2);
        } else if (deviceType == 12) {
            tip = getString(R.string.nox2w_pname);

        }
        tvStatus.setText(String.format(getString(R.string.not_connect), tip));
        ImageView ivRefresh = (ImageView) view.findViewById(R.id.iv_right_refresh);
        ivRefresh.setImageResource(R.drawable.device_btn_refresh_nor);
        ivRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                connectDevice();

            }
        });

        // Tapping anywhere else on the failure bar opens a help page in WebViewActivity, using a
        // URL from SleepUtil.getDescUrl.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommonLightSetActivity.this, WebViewActivity.class);
                intent.putExtra("extra_describe_url", true);
                String url = SleepUtil.getDescUrl("nox2_connect_fail");
                intent.putExtra("extra_url", url);
                intent.putExtra("extra_need_host", false);
                startActivity(intent);
            }

        });

    }

    private WifiManager mWifiManager;

    /**
     * Posts the current state to myHander according to the manager's class, then asks the manager
     * to connect. A Bluetooth manager with Bluetooth off, or a Wi-Fi manager with no network,
     * posts the unconnected status and returns without connecting. A manager of neither class
     * posts no status but is still told to connect.
     */
    public void connectDevice() {
        if (noxManager instanceof Nox2BManager) {//nox2 蓝牙灯
            if (!BluetoothUtil.isBluetoothEnabled()) {//蓝牙未打开
                myHander.sendEmptyMessage(STATUS_BLE_UNCONNECT);
                return;
            }
            if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTING) {//连接中
                myHander.sendEmptyMessage(STATUS_CONNECTING);
            } else if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {//已连接
                myHander.sendEmptyMessage(STATUS_CONNECTED);
            } else if (noxManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {//连接失败
                myHander.sendEmptyMessage(STATUS_DISCONNECTED);
            }

        } else if (noxManager instanceof NoxManager) {//nox2 wifi 灯
            if (!NetUtils.isNetWork(this)) {//wifi未连接
                myHander.sendEmptyMessage(STATUS_WIFI_UNCONNECT);
                return;
            }
            if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTING) {//连接中
                myHander.sendEmptyMessage(STATUS_CONNECTING);
            } else if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {//已连接
                myHander.sendEmptyMessage(STATUS_CONNECTED);
            } else if (noxManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {//连接失败
                myHander.sendEmptyMessage(STATUS_DISCONNECTED);

            }

        }
        // Reached for every state, including CONNECTED, so the manager receives connectDevice even
        // when it is already connected.
        noxManager.connectDevice();
    }


    @Override
    protected void onHttpCallback(int url, BaseBean baseBean) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The left header button acts like the back key. The right button saves only when
        // something changed and otherwise just leaves.
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {

            @Override
            public void onLeftClick(View v) {
                checkBeforeExit();
            }
        });
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {

            @Override
            public void onRightClick(View v) {
                if (isModify()) {
                    saveConfig();
                } else {
                    goBack(false);
                }
            }
        });

    }

    /**
     * When lightConfig differs from the starting light, a dialog asks whether to save. Its left
     * button leaves without saving, and its right button saves and waits for the device reply
     * before finishing. With nothing changed, the screen leaves at once.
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
     * Copies brightness and RGB from lightConfig into the current scene config and sends it to the
     * device. The activity stays open until mCallback sees callback type 6012.
     */
    private void saveConfig() {
        SleepSceneConfig sleepSceneConfig = SceneUtils.getSleepSceneConfig();
        sleepSceneConfig.light.brightness = lightConfig.brightness;
        sleepSceneConfig.light.r = lightConfig.r;
        sleepSceneConfig.light.g = lightConfig.g;
        sleepSceneConfig.light.b = lightConfig.b;
        noxManager.sceneConfigSet(sleepSceneConfig);

    }

    /**
     * Leaving without saving removes pending BRIGHT_ADJUST messages from mHandler and sends
     * preview with all-zero arguments before finishing.
     */
    private void goBack(boolean save) {
        if (!save) {
            mHandler.removeMessages(BRIGHT_ADJUST);
            noxManager.preview((byte) 0, (byte) 0, (byte) 0);
            finish();
        }
    }

    /**
     * True if any of brightness, r, g or b differs. This works only while lightConfig is a
     * separate object from initLightConfig; if both names held the same object, it would always
     * report no change.
     */
    private boolean isModify() {

        if (initLightConfig.brightness != lightConfig.brightness ||
                initLightConfig.r != lightConfig.r ||
                initLightConfig.g != lightConfig.g ||
                initLightConfig.b != lightConfig.b) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Starts the spinner and posts the timeout runnable on mHandler after 1000 * 20 = 20000 ms.
     * Each time the connecting view is shown, another one is posted.
     */
    private void initSearchView(ImageView pb) {
        pb.setImageResource(R.drawable.device_loading);
        pb.startAnimation(animation);
        mHandler.postDelayed(runnable, 1000 * 20);

    }

    private void stopSearchView(ImageView pb) {
        pb.clearAnimation();
    }

    @Override
    public void onBegin() {


    }

    /**
     * Unregisters the manager callback. It also unregisters the Wi-Fi receiver under the same
     * isBluetoothDevice test that initUI used to register it, and the two tests must stay matched.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        noxManager.unRegistCallBack(mCallback);
        if (!isBluetoothDevice()) {
            unregisterReceiver(wifiStateReceiver);
        }

    }

    /**
     * Receives connection and data events from the manager and turns them into myHander messages.
     */
    private BaseCallback mCallback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager manager, String tag, CONNECTION_STATE state) {

            // Adapter state is checked before the reported state. So Bluetooth off, or no network,
            // overrides whatever the manager reports, including the DISCONNECT sent by the
            // timeout.
            if (isBluetoothDevice() && !BluetoothUtil.isBluetoothEnabled()) {
                myHander.sendEmptyMessage(STATUS_BLE_UNCONNECT);
            } else if (!isBluetoothDevice() && !NetUtils.isNetWork(CommonLightSetActivity.this)) {
                myHander.sendEmptyMessage(STATUS_WIFI_UNCONNECT);
            } else if (state == CONNECTION_STATE.DISCONNECT) {//连接失败
                myHander.sendEmptyMessage(STATUS_DISCONNECTED);
            } else if (state == CONNECTION_STATE.CONNECTING) {//连接中
                myHander.sendEmptyMessage(STATUS_CONNECTING);
            } else if (state == CONNECTION_STATE.CONNECTED) {//已连接
                myHander.sendEmptyMessage(STATUS_CONNECTED);
            }

        }

        @Override
        public void onDataCallback(CallbackData cd) {
            // Type 7 callbacks are not logged; every other type is.
            if (cd.getType() != 7) {
                LogUtil.log(TAG + " cd:" + cd);
            }
            // Only for device type 2: a type 1025 status sets the bar, where 6 shows failure, 0
            // shows connected and any other status shows connecting.
            if (deviceType == 2) {
                if (cd.getType() == 1025) {
                    int status = cd.getStatus();
                    if (status == 6) {//设备断开连接
                        myHander.sendEmptyMessage(STATUS_DISCONNECTED);
                    } else if (status == 0) {
                        myHander.sendEmptyMessage(STATUS_CONNECTED);
                    } else {
                        myHander.sendEmptyMessage(STATUS_CONNECTING);
                    }
                }
            }

            // Type 6012 ends the save. lightConfig goes back under EXTRA_LIGHT_CONFIG with
            // RESULT_OK, preview is sent with other arguments, and the activity finishes.
            if (cd.getType() == 6012) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LIGHT_CONFIG, lightConfig);
                setResult(RESULT_OK, intent);
                noxManager.preview((byte) 0, (byte) 1, (byte) 1);
                finish();
            }
        }
    };

    /**
     * Created with the activity, so it runs setView and the device colour calls on that thread,
     * whichever thread the manager calls back on.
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
                case STATUS_CONTAINER_HIDE:
                    mStatusContainer.setVisibility(View.GONE);
                    break;
                // Adds the starting angle to the wheel angle and wraps at 360; for example, 330 +
                // 90 = 420 becomes 60. The result goes to SleepUtil.setColor with 80, the manager
                // and lightConfig.
                case SEND_ANGLE://收到角度消息后发送颜色
                    float angle1 = msg.getData().getFloat(VALUE_ANGLE);
                    float angle2 = angle1 + CommonLightSetActivity.this.angle;
                    // Stores the angle without the offset, because onSelectionChange compares it
                    // against raw wheel rotation.
                    preColorAngle = angle1;
                    angle2 = angle2 % 360;
                    SleepUtil.setColor(angle2, 80, noxManager, lightConfig);
                    break;
                // Turns the light on with the NoxLight carried in msg.obj. Skipped while
                // noxManager is null.
                case BRIGHT_ADJUST:
                    NoxLight light = (NoxLight) msg.obj;
                    if (noxManager != null)
                        noxManager.lightOpen(light);
                    break;
                case STATUS_WIFI_UNCONNECT:
                    setView(STATUS_WIFI_UNCONNECT);
                    break;

            }

        }

    };

    /**
     * The spinner animation is built after initUI. That order works because connectDevice only
     * posts messages, so setView shows the spinner later, once animation exists. Calling
     * setView(STATUS_CONNECTING) directly inside initUI would run before animation is set.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_common_light_set);
        ButterKnife.inject(this);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (isBluetoothDevice()) {
            if (!BluetoothUtil.isBluetoothEnabled()) {//蓝牙未打开
                myHander.sendEmptyMessage(STATUS_BLE_UNCONNECT);
            }
        }
        initUI();
        // Spinner settings: one full turn about its own centre every 200 ms, at constant speed,
        // repeating forever.
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());

    }

    /**
     * Order matters here. deviceType must be read before isBluetoothDevice and getDevice use it,
     * and the manager must exist before mCallback is registered. mStatusContainer must be found
     * before the direct setView call at the end.
     */
    private void initUI() {
        Intent intent = getIntent();
        // Defaults to type 11 when the caller passes none, and isBluetoothDevice treats type 11 as
        // Bluetooth.
        deviceType = intent.getShortExtra(EXTRA_DEVICE_TYPE, (short) 11);
        initLightConfig = (NoxLight) intent.getSerializableExtra(EXTRA_LIGHT_CONFIG);
        lightConfig = BeanUtil.cloneTo(initLightConfig);
        mFrom = intent.getStringExtra("extra_from");

        noxManager = (INoxManager) DeviceManager.getManager(mContext, GlobalInfo.user.getDevice(deviceType));
        noxManager.registCallBack(mCallback, TAG);
        if (!isBluetoothDevice()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // wifiStateReceiver acts only on NETWORK_STATE_CHANGED_ACTION; the other two actions
            // arrive but are ignored.
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(wifiStateReceiver, filter);
            if (!NetUtils.isNetWork(this)) {
                myHander.sendEmptyMessage(STATUS_WIFI_UNCONNECT);
            }
        }
        mWheelMenu = (WheelMenu) findViewById(R.id.wheelMenu);
        mWheelMenu.setDivCount(360);
        mWheelMenu.setWheelChangeListener(this);
        // Starting rotation comes from the saved light through SceneUtils.getAngle. It is applied
        // to the wheel and kept as the offset that SEND_ANGLE adds.
        angle = SceneUtils.getAngle(lightConfig, 3);
        angle = angle % 360;
        mWheelMenu.setRotation(angle);
        sbBrightness = (SeekBar) findViewById(R.id.sb_brightness_progress);
        // Progress is set before the listener is attached, so this initial value sends nothing to
        // the device.
        sbBrightness.setProgress(lightConfig.brightness);
        sbBrightness.setOnSeekBarChangeListener(changeListener);
        mWheelMenu.setWheelImage(R.drawable.device_red_green_circle);
        mStatusContainer = (FrameLayout) findViewById(R.id.lightset_top_set);
        mNoBrightness = (ImageView) findViewById(R.id.iv_volume);
        mBrightness = (ImageView) findViewById(R.id.iv_brightness);
        if (noxManager.isConnected()) {//已连接
            setView(STATUS_CONNECTED);
        } else {

            connectDevice();
        }

    }

    /**
     * Each drag gets its own SendBrightnessTask: started on touch down, fed every progress change,
     * and stopped with the final value on release. Progress 0 is sent as 1 in both places, so a
     * drag never sends brightness 0.
     */
    private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {

        private SendBrightnessTask sendBrightnessTask;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            LogUtil.log(TAG + " onStopTrackingTouch------------");
            int progress = seekBar.getProgress();
            if (progress == 0) {
                progress = 1;
            }
            sendBrightnessTask.stopTask(progress);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            LogUtil.log(TAG + " onStartTrackingTouch------------val:" + seekBar.getProgress());
            sendBrightnessTask = new SendBrightnessTask();
            sendBrightnessTask.start();

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int current_progress, boolean isTouch) {
            int progress = current_progress;
            if (current_progress == 0) {
                progress = 1;
            }
            seekBarVisible(progress);
            // Changes made before the first touch only update the icons. After a drag ends, the
            // finished task still receives values but no longer sends them.
            if (sendBrightnessTask != null)
                sendBrightnessTask.addValue(progress);

        }
    };

    /**
     * At the minimum value 1 the low-brightness icon shows; otherwise the high-brightness icon
     * shows.
     */
    public void seekBarVisible(int progress) {
        if (progress == 1) {
            mNoBrightness.setVisibility(View.VISIBLE);
            mBrightness.setVisibility(View.GONE);
        } else {
            mNoBrightness.setVisibility(View.GONE);
            mBrightness.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Worker thread that sends brightness during a drag without blocking the UI. After 100 ms it
     * turns the light on with lightConfig, then every 50 ms takes at most one queued value and
     * sends it. Values arriving faster than 20 per second queue up and lag behind. Whatever
     * remains when stopTask runs is dropped, because stopTask sends the final value itself.
     */
    public class SendBrightnessTask extends Thread {

        /**
         * Held around each write of lightConfig.brightness and its send, in both run and stopTask,
         * so one send completes before the other starts.
         */
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
        byte[] mLock = new byte[0];
        /**
         * Set by stopTask. run checks it before each step and leaves the loop once it is true.
         */
        boolean sendOver = false;

        @Override
        public void run() {
            SystemClock.sleep(100);
            if (!sendOver)
                noxManager.lightOpen(lightConfig);
            while (!sendOver) {
                SystemClock.sleep(50);
                if (sendOver)
                    break;
                Integer val = values.poll();
                if (val != null && !sendOver) {
                    synchronized (mLock) {
                        lightConfig.brightness = (byte) val.intValue();
                        noxManager.lightBrightness(lightConfig);
                    }

                }
            }

        }

        public void stopTask(int progress) {
            sendOver = true;
            synchronized (mLock) {
                LogUtil.log(TAG + " stopTask config brightness:" + lightConfig.brightness + ",val:" + progress);
                // Sends only when the value differs from lightConfig.brightness. For example, a
                // release at 40 after the worker already sent 40 sends nothing more.
                if (lightConfig.brightness != progress) {
                    lightConfig.brightness = (byte) progress;
                    noxManager.lightBrightness(lightConfig);
                }
            }

        }

        public void addValue(int brightness) {
            values.offer(brightness);

        }

    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Wraps a negative rotation into range and throttles the updates. For example, -30 becomes
     * (-30 % 360) + 360 = 330. The message is sent only when the integer difference between the
     * stored angle and this rotation exceeds 1. With 329 stored, 330 gives k = -1 and is skipped;
     * with 327 stored, k = -3 and it is sent.
     */
    @Override
    public void onSelectionChange(int current_wheel_index, float rotation, Point wheel_position) {
        int[] local = new int[2];
        mWheelMenu.getLocationOnScreen(local);
        mWheelMenu.buildDrawingCache();
        if (rotation < 0) {
            rotation = (rotation % 360) + 360;
        }
        float mRotate = rotation % 360;

        Message msg = new Message();
        msg.what = SEND_ANGLE;
        Bundle b = new Bundle();
        b.putFloat(VALUE_ANGLE, mRotate);
        int k = (int) (Math.abs(preColorAngle) - Math.abs(rotation));
        if (Math.abs(k) > 1) {
            msg.setData(b);
            myHander.sendMessage(msg);
        }
    }

    @Override
    public void onStop(int current_wheel_index, float rotation, Point wheel_position) {

    }


    /**
     * For request 2457, RESULT_OK retries connectDevice, as does result 0 when
     * SleepUtil.isSamsungNote3 is true. Any other result calls hideLoading.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2457) {
            if (SleepUtil.isSamsungNote3() && resultCode == 0) {
                connectDevice();
            } else {
                if (resultCode == RESULT_OK) {//重试
                    connectDevice();

                } else {//取消连接
                    hideLoading();
                }

            }

        }

    }

    /**
     * Reconnects whenever a network state broadcast reports CONNECTED. A null network info extra,
     * or any other state, is ignored.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {//网络状态改变
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    if (isConnected) {
                        connectDevice();
                    }
                }
            }
        }
    };

    /**
     * The back key runs the same unsaved-changes check as the header's left button and is always
     * consumed.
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
     * Type 11 counts as Bluetooth for init, initUI, onDestroy and mCallback; every other type is
     * treated as a network device. connectDevice decides by manager class instead.
     */
    private boolean isBluetoothDevice() {
        return deviceType == 11;
    }
}
