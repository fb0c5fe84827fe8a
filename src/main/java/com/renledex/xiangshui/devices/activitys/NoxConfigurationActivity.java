/*
 * Runs the Wi-Fi setup of a device and then binds it to the user's account, showing progress and
 * failure states on one screen. The "type" extra picks the path: "oneKey" sends the password
 * through the smart-config library while UdpDataReceiver waits for the device to announce its
 * address, and any other value sends a framed Wi-Fi packet over TCP to the current network's DHCP
 * gateway. Both paths first call getDeviceId over TCP on PORT, which fills luna, and then report
 * through the single handler. On success the handler waits for the device to come online through
 * NoxManager callbacks, then runs BindTask, or for "deviceDetail" ends as a Wi-Fi change. The
 * flags sendWiFiPwdTaskRun, udpDataReceiverTaskRun, receiveDeviceStatus and configFinish are
 * shared between worker threads and the UI thread and coordinate when each loop or callback stops.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.NoxUpgradeActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.TipsDialog;
import com.renledex.xiangshui.common.views.UpgradeDialog;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.CRC;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.reports.view.ScoreBar;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.SelectDeviceTool;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.ByteUtils;
import com.renledex.xiangshui.utils.ClockHelper;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.WiFiUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.winnermicro.smartconfig.ConfigType;
import com.winnermicro.smartconfig.ISmartConfig;
import com.winnermicro.smartconfig.OneShotException;
import com.winnermicro.smartconfig.SmartConfigFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配置Nox页面
 */
public class NoxConfigurationActivity extends BaseActivity {

    /**
     * Loop condition of the smart-config send loop in ConfigureTask; cleared by the 20-second
     * timer or by UdpDataReceiver once a device answers.
     */
    private boolean sendWiFiPwdTaskRun = false;
    /**
     * Loop condition of UdpDataReceiver; the send loop also reads it to decide whether a failed
     * startConfig ends the attempt, and the send loop's finally block clears it, so the receiver
     * stops whenever sending stops.
     */
    private boolean udpDataReceiverTaskRun = false;
    /**
     * Message codes for handler; the codes 2, 4, 5, 8 and 9 end up re-posting MSG_CONFIGURE_FAIL,
     * so they all reach the same fail view.
     */
    private static final int MSG_NETWORK_NOT_SUPPORT = -1;
    private static final int MSG_CONFIGURE_SUCCESS = 0;
    private static final int MSG_CONFIGURE_FAIL = -2;
    private static final int MSG_TIMEOUT = 1;
    private static final int MSG_CONNECT_SERVER_FAIL = 2;
    private static final int MSG_ADD_NOTIFY_LISTENER_FAIL = 4;
    private static final int MSG_WAITING_ONLINE_TIMEOUT = 5;
    private static final int MSG_DEVICE_ONLINE = 6;
    private static final int MSG_SCAN_SERVER_IP_SUCCESS = 7;
    private static final int MSG_SCAN_SERVER_IP_FAIL = 8;
    private static final int MSG_CHANGE_WIFI_FAIL = 9;
    /**
     * Milliseconds between progress-bar steps and between smart-config sends; set to 900 in
     * onPreExecute before either runs.
     */
    private int delay_time = 0;
    public static final int BIND_TIMEOUT = 90000;
    /**
     * The same TCP port serves the subnet scan in testServer, configNox and the hand-configuration
     * socket.
     */
    public static final int PORT = 65533;//扫描服务器ip端口
    private ISmartConfig smartConfig;      //win微一键配置--UDP/SSDP/SSDP+UDP三种模式间的一种
    private SmartConfigFactory configFactory;
    private View cancelView;
    //一些失败或上一次配置成功，下一次配置失败后会显示的控件
    private ImageView ivFail;
    private ScoreBar pbProgress;
    private TextView tvSeeFailReason;
    private TextView tvProgressTitle;
    private TextView tvProgressMsg;
    private Button btnHandSetting;
    private Button btnRetry;
    /**
     * Obtained in waitLightOnLineTask; stays null until the device is waited on, which is why
     * onDestroy checks it before unregistering.
     */
    private NoxManager dServer;
    /**
     * Filled by getDeviceId from the device's TCP reply (and possibly adjusted by restoreSetting);
     * the success handler, the online wait and BindTask all read it, so it must be set before
     * MSG_CONFIGURE_SUCCESS is sent.
     */
    private Nox luna;
    /**
     * Exactly "oneKey" selects the smart-config path; any other value, including null, selects the
     * hand path.
     */
    private String type;
    private String from;

    //一键配置需要将wifi密码发送给Nox
    private WifiManager wifiManager;
    private WifiManager.MulticastLock wifiLock;
    /**
     * May still carry surrounding double quotes; every place that stores, uploads or encodes it
     * strips them first.
     */
    private String ssid;
    private String wifiPwd;
    /**
     * Read from the extras only on the hand path, defaulting to 1; written as byte 33 of the
     * config payload.
     */
    private int safeWay;
    /**
     * 0 unless the hand path supplies another value; written as byte 99 of the config payload.
     */
    private int ipType;
    private String staticIp;
    private String subNetMask;
    private String gateWay;
    private String firstDNS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the views injected in init.
        ButterKnife.reset(this);
        // The callback is registered in waitLightOnLineTask; removing it here stops device events
        // from reaching this activity after it is gone.
        if (dServer != null) {
            dServer.unRegistCallBack(callBack);
        }
    }

    @Override
    public void init(Bundle savedInstanceState) {
        // Order matters: views must be found and listeners set before initUI, because initUI
        // starts ConfigureTask, whose onPreExecute writes to the progress views.
        setContentView(R.layout.activity_nox_configuration);
        ButterKnife.inject(this);
        findView();
        initListener();
        initUI();
    }

    public void findView() {
        cancelView = findViewById(R.id.tv_cancel);
        ivFail = (ImageView) findViewById(R.id.iv_fail);
        pbProgress = (ScoreBar) findViewById(R.id.cv_progress);
        tvProgressTitle = (TextView) findViewById(R.id.tv_progress_title);
        tvProgressMsg = (TextView) findViewById(R.id.tv_progress_msg);
        tvSeeFailReason = (TextView) findViewById(R.id.tv_see_fail_reason);
        btnHandSetting = (Button) findViewById(R.id.btn_hand_setting);
        btnRetry = (Button) findViewById(R.id.btn_retry);
    }

    public void initListener() {
        cancelView.setOnClickListener(this);
        btnRetry.setOnClickListener(this);
        tvSeeFailReason.setOnClickListener(this);
        btnHandSetting.setOnClickListener(this);
    }

    public void initUI() {
        //1.get params
        Intent in = getIntent();
        from = in.getStringExtra("extra_from");
        type = in.getStringExtra("type");
        ssid = in.getStringExtra("ssid");
        wifiPwd = in.getStringExtra("wifiPwd");
        LogUtil.log(TAG + " initUI 201709071430 from:" + from + ",type:" + type + ",ssid:" + ssid);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The multicast lock and smart-config object exist only on the oneKey path; the hand path
        // never starts UdpDataReceiver, which is the only user of wifiLock.
        if (isOneKeySetting()) {
            wifiLock = wifiManager.createMulticastLock("UDPwifi");
            configFactory = new SmartConfigFactory();
            smartConfig = configFactory.createSmartConfig(ConfigType.UDP, mContext);
        } else {
            // Hand-path extras that build the config packet; the four address strings are encoded
            // even when ipType selects DHCP.
            safeWay = in.getIntExtra("safeWay", 1);
            ipType = in.getIntExtra("ipType", 0);
            staticIp = in.getStringExtra("ip");
            subNetMask = in.getStringExtra("subNetMask");
            gateWay = in.getStringExtra("gateWay");
            firstDNS = in.getStringExtra("firstDNS");

        }
        LogUtil.log(TAG + " initUI oneKey:" + isOneKeySetting() + ",ipType:" + ipType + ",from:" + from);

        // The "wifi" tag makes Retry reopen AddNoxActivity as a Wi-Fi change instead of repeating
        // the configuration screens.
        if (isFromDeviceDetail()) {
            btnRetry.setTag("wifi");
        }

        //2.start config process
        ConfigureTask configTask = new ConfigureTask();
        configTask.execute();
        this.configureTask = configTask;
    }

    private ConfigureTask configureTask;

    @Override
    public void onClick(View v) {
        if (v == cancelView) {
            // The destination depends on the "add_device_from_key" preference; a missing value
            // counts as the device-list case.
            if (mSp.getString("add_device_from_key", "add_device_from_add_device_list").equals("add_device_from_add_device_list")) {
                BindResultDialog.goMainActivityControlFragment(this, false);
            } else {
                BindResultDialog.goMainActivity(this);
            }
        } else if (v == btnRetry) {
            // When the button reads the OK string it behaves like the back key; initFailView sets
            // it to the retry text.
            if (getString(R.string.ok).equals(btnRetry.getText())) {
                goBack();
            } else {
                Object retryTag = btnRetry.getTag();
                if (retryTag != null && "wifi".equals(retryTag)) {
                    Intent i = new Intent(this, AddNoxActivity.class);
                    i.putExtra("deviceType", (short) 2);
                    i.putExtra("CHANGE_WIFI", true);
                    i.putExtra("extra_from", TAG);
                    startActivity(i);
                    finish();
                } else {
                    // Restarts the first screen of the matching path with the same extras;
                    // CLEAR_TOP drops screens stacked above it if it is still in the task.
                    if (isOneKeySetting()) {
                        Intent intent = new Intent(mContext, NoxQuickConfiguration1Activity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtras(getIntent().getExtras());
                        startActivity4I(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(mContext, NoxHandConfiguration1Activity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtras(getIntent().getExtras());
                        startActivity4I(intent);
                        finish();
                    }
                }
            }

        } else if (v == btnHandSetting) {
            Intent intent = new Intent(mContext, NoxHandConfiguration1Activity.class);
            // Copies this screen's extras and forces type to "hand", so the hand screen and any
            // NoxConfigurationActivity it leads to take the TCP path; this activity is not
            // finished.
            Bundle b = getIntent().getExtras();
            b.putString("type", "hand");
            intent.putExtras(b);
            startActivity4I(intent);
        } else if (v == tvSeeFailReason) {
            startWebviewActivity(SleepUtil.getDescUrl("nox_add_fail"), false);
        }

    }

    private boolean isFromDeviceDetail() {
        return "deviceDetail".equals(from);
    }

    private boolean isOneKeySetting() {
        return "oneKey".equals(type);
    }


    /**
     * Fallback when no UDP announcement arrives: probes every host from .2 to .255 on the phone's
     * subnet except its own, each on its own thread with a 10-second connect timeout, under a
     * 30-second overall limit. The first host that accepts a connection wins; the shared counter
     * decides when every probe has failed.
     */
    private void testServer() {
        final long t1 = System.currentTimeMillis();
        handler.postDelayed(testServerTimeoutTask, 30 * 1000);
        String ip = StringUtil.int2IP(wifiManager.getConnectionInfo().getIpAddress());
        LogUtil.log(TAG + " testServer ip:" + ip);
        // For an address ending in ".23", prefix keeps everything up to and including the last dot
        // and localkey becomes 23.
        int iLen = ip.lastIndexOf(".") + 1;
        String prefix = ip.substring(0, iLen);
        String suffix = ip.substring(iLen);
        final int localkey = Integer.valueOf(suffix);
        // Starts at 1 so the Nth failure reads N; with the phone's own host skipped there are 253
        // probes, and the 253rd failure reads 253 and reports the scan as failed.
        final AtomicInteger count = new AtomicInteger(1);
        // Turned off for the duration of the scan; both scan-result messages in handler turn it
        // back on.
        SleepaceApplication.getInstance().setCrashHandlerEnable(false);
        for (int i = 2; i < 256; i++) {
            //跳过本机地址
            if (i == localkey) {
                continue;
            }
            final int finalI = i;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String serverIP = null;
                    try {
                        serverIP = prefix + finalI;
                        Socket testSocket = new Socket();
                        InetSocketAddress address = new InetSocketAddress(serverIP, PORT);
                        testSocket.connect(address, 10000);
                        // Setting the counter to -100 means later failures count up from -100; for
                        // example, even 252 further failures only reach 152, so a fail message
                        // never follows a success.
                        int c = count.getAndSet(-100);
                        long t2 = System.currentTimeMillis();
                        LogUtil.log(TAG + " testServer ok c:" + c + ",serverIP:" + serverIP + ",cost:" + (t2 - t1));
                        handler.removeCallbacks(testServerTimeoutTask);
                        // handler then runs configNox against this address on a new thread.
                        handler.sendMessage(handler.obtainMessage(MSG_SCAN_SERVER_IP_SUCCESS, serverIP));
                        testSocket.close();
                    } catch (IOException e) {
                        // getAndIncrement returns the value before the increment, which is what
                        // makes the 253rd failure the first to read 253.
                        int c = count.getAndIncrement();
                        if (c >= 253) {
                            handler.removeCallbacks(testServerTimeoutTask);
                            long t2 = System.currentTimeMillis();
                            LogUtil.log(TAG + " testServer over:" + c + ",cost:" + (t2 - t1));
                            handler.removeCallbacks(progressTask);
                            handler.sendMessage(handler.obtainMessage(MSG_SCAN_SERVER_IP_FAIL, serverIP));
                        }
                    }
                }
            }).start();

        }

    }

    /**
     * A zero resource id becomes null text, which leaves the view empty.
     */
    private void initFailView(int titleId, int msgId) {
        String title = titleId != 0 ? getString(titleId) : null;
        String msg = msgId != 0 ? getString(msgId) : null;
        initFailView(title, msg);
    }

    /**
     * Switches the screen to its failure state; setting configFinish lets the back key and OK
     * leave the screen instead of showing the "not exit" tip.
     */
    private void initFailView(String titleStr, String msgStr) {
        cancelView.setVisibility(View.VISIBLE);
        tvProgressTitle.setText(titleStr);
        tvProgressMsg.setText(msgStr);
        ivFail.setVisibility(View.VISIBLE);
        pbProgress.setVisibility(View.GONE);
        tvSeeFailReason.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.VISIBLE);
        btnRetry.setText(R.string.retry);
        // Only the oneKey path offers switching to hand setting, shown as underlined link-style
        // text.
        if (isOneKeySetting()) {
            btnHandSetting.setVisibility(View.VISIBLE);
            btnHandSetting.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            btnHandSetting.getPaint().setAntiAlias(true);
        } else {
            btnHandSetting.setVisibility(View.GONE);
        }
        configFinish = true;
    }

    /**
     * Created with the no-argument constructor during activity construction, so it runs on the
     * main thread; worker threads and callbacks report here, and all view updates happen in
     * handleMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_NETWORK_NOT_SUPPORT:
                    initFailView(R.string.wifi_configure_fail_title, R.string.not_support_this_network);
                    break;
                case MSG_CONFIGURE_SUCCESS:
                    LogUtil.log(TAG + " hander success--------------from:" + from + ",oneKey:" + isOneKeySetting() + ",hasFailMsg:" + handler.hasMessages(MSG_CONFIGURE_FAIL));
                    // Hand path: the phone is on the device's network, so it is moved back to the
                    // target Wi-Fi, reusing a saved configuration for ssid or adding a new one,
                    // and after 20 seconds checkBindTask checks connectivity.
                    if (!isOneKeySetting()) {
                        if (!isFromDeviceDetail()) {
                            tvProgressMsg.setText(R.string.tips_change_wifi);
                        }
                        // -2 stays when no connection info is available, and then the current
                        // network is not disabled.
                        int curNetId = -2;
                        WifiInfo curWifiInfo = wifiManager.getConnectionInfo();
                        WifiConfiguration config = WiFiUtil.getWifiConfiguration(ssid);
                        if (curWifiInfo != null) {
                            curNetId = curWifiInfo.getNetworkId();
                        }
                        LogUtil.log(TAG + " handler success config:" + (config == null) + ",ssid:" + ssid + ",curNetId:" + curNetId);
                        if (config != null) {
                            if (curNetId >= 0) {
                                wifiManager.disableNetwork(curNetId);
                            }
                            wifiManager.enableNetwork(config.networkId, true);
                        } else {
                            config = WiFiUtil.createWifiInfo(ssid, wifiPwd, 1);
                            // addNetwork returns -1 on failure; then no network is switched, but
                            // checkBindTask is still scheduled and will fail the attempt if Wi-Fi
                            // is not connected.
                            int tid = wifiManager.addNetwork(config);
                            LogUtil.log(TAG + " handler new wifiConfig networkId:" + tid);
                            if (tid != -1) {
                                if (curNetId >= 0) {
                                    wifiManager.disableNetwork(curNetId);
                                }
                                wifiManager.enableNetwork(tid, true);
                            }
                        }
                        handler.postDelayed(checkBindTask, 20 * 1000);
                    } else {
                        // oneKey path: the phone is already on the target Wi-Fi, so the name is
                        // saved per device type and waiting starts right away.
                        SPUtils.saveWithUserId("wifi_name" + (int) luna.deviceType, ssid.replace("\"", ""));
                        // Both branches end in runOnUiThread inside waitLightOnLineTask, so the
                        // manager work runs on the UI thread either way.
                        if (isFromDeviceDetail()) {
                            new Thread(waitLightOnLineTask).start();
                        } else {
                            handler.post(waitLightOnLineTask);
                        }
                    }

                    break;
                case MSG_CONNECT_SERVER_FAIL:
                    handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
                    break;
                case MSG_CONFIGURE_FAIL:
                    LogUtil.log(TAG + " handler config fail------------");
                    // The bar is filled before the fail view hides it, so a retry that reuses this
                    // screen does not start mid-way.
                    pbProgress.setProgress(pbProgress.getMax());
                    initFailView(R.string.wifi_configure_fail_title, R.string.wifi_configure_fail_msg);
                    break;
                case MSG_TIMEOUT:
                    // msg.obj is expected to be the server IP string.
                    String serverIp = (String) msg.obj;
                    TipsDialog dialog = new TipsDialog(mContext);
                    dialog.setInfo(0, "SocketTimeout,IP:" + serverIp);
                    dialog.show();
                    break;
                case MSG_ADD_NOTIFY_LISTENER_FAIL:
                    handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
                    break;
                case MSG_WAITING_ONLINE_TIMEOUT:
                    LogUtil.log(TAG + " handler wait online timeout------------");
                    // Marks the outcome as known so a later DISCONNECT callback does not post a
                    // second failure.
                    receiveDeviceStatus = true;
                    handler.removeCallbacks(progressTask);
                    handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
                    break;
                case MSG_DEVICE_ONLINE:
                    LogUtil.log(TAG + " handler device online------------");
                    // Wi-Fi change from device detail: success ends here; configFinish is set
                    // first so goBack navigates instead of showing the tip.
                    if (isFromDeviceDetail()) {
                        configFinish = true;
                        pbProgress.setProgress(pbProgress.getMax());
                        tvProgressTitle.setText(R.string.wifi_configure_success);
                        tvProgressMsg.setText(null);
                        SPUtils.saveWithUserId("wifi_name" + (int) luna.deviceType, ssid.replace("\"", ""));
                        SleepaceApplication.getInstance().uploadWifiName(ssid.replace("\"", ""), luna.deviceType, luna.deviceId);
                        DialogUtil.showTips(mContext, R.string.change_wifi_success);
                        goBack();
                    } else {
                        // Adding a device: the device is online, so it is bound to the account on
                        // the server.
                        new BindTask(mContext).execute();
                    }

                    break;
                case MSG_SCAN_SERVER_IP_SUCCESS:
                    SleepaceApplication.getInstance().setCrashHandlerEnable(true);
                    final String ip = (String) msg.obj;
                    // configNox does blocking socket I/O, which Android does not allow on the main
                    // thread, so it runs on a new thread.
                    new Thread() {
                        @Override
                        public void run() {
                            configNox(ip);
                        }
                    }.start();
                    break;
                case MSG_SCAN_SERVER_IP_FAIL:
                    SleepaceApplication.getInstance().setCrashHandlerEnable(true);
                    handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
                    break;

                case MSG_CHANGE_WIFI_FAIL:
                    LogUtil.log(TAG + " handler change wifi fail------------");
                    handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
                    break;
            }
        }

    };

    /**
     * Runs 20 seconds after the hand path switches Wi-Fi; without a Wi-Fi connection by then the
     * attempt fails, otherwise the online wait starts on a new thread.
     */
    private Runnable checkBindTask = new Runnable() {
        @Override
        public void run() {
            if (NetUtils.isWifiConnected(mContext)) {
                new Thread(waitLightOnLineTask).start();
            } else {
                LogUtil.log(TAG + " checkBindTask not connect network----------");
                handler.removeCallbacks(progressTask);
                handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
            }
        }
    };

    /**
     * Gate for goBack; true only after the fail view is shown or a Wi-Fi change succeeds.
     */
    private boolean configFinish = false;
    private int progressStep = 1;
    /**
     * Advances the bar by progressStep every delay_time and holds it at max-1, so only an explicit
     * outcome fills it; with a max of 100 and 900 ms steps that takes about 89 seconds. When it
     * reaches the hold point while the online timeout is still pending, it reports failure at once
     * instead of waiting; otherwise it simply stops rescheduling.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            int progress = pbProgress.getProgress();
            if (progress < pbProgress.getMax() - 1) {
                progress += progressStep;
                pbProgress.setProgress(progress);
                handler.postDelayed(this, delay_time);
            } else if (handler.hasMessages(MSG_WAITING_ONLINE_TIMEOUT)) {
                if (isFromDeviceDetail()) {
                    LogUtil.log(TAG + " progressTask config wifi fail----------");
                    handler.sendEmptyMessage(MSG_CHANGE_WIFI_FAIL);
                } else {
                    LogUtil.log(TAG + " progressTask add device fail----------");
                    handler.sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
                }
            }
        }
    };

    /**
     * Overall 30-second limit on the subnet scan; probe threads remove it when they reach a
     * decision.
     */
    private Runnable testServerTimeoutTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(progressTask);
            LogUtil.log(TAG + " testServerTimeoutTask-------------");
            handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
        }
    };

    /**
     * Gets the manager for luna and registers callBack on the UI thread. If the manager is
     * connected and the device is already online, it reports online at once; if connected but
     * offline, it sends attendDeviceNetWork with the same value 2 that getDeviceId stores as the
     * device type; if not connected, it connects, and onStateChange sends that request once
     * CONNECTED arrives.
     */
    private Runnable waitLightOnLineTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.log(TAG + " waitLightOnLineTask------------");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dServer = (NoxManager) DeviceManager.getManager(mContext, luna);
                    LogUtil.log(TAG + " waitLightOnLineTask dServer:" + dServer + ",noxOnline:" + dServer.isNoxOnline());
                    dServer.registCallBack(callBack, TAG);
                    if (dServer.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        if (dServer.isNoxOnline()) {
                            receiveDeviceStatus = true;
                            handler.removeMessages(MSG_WAITING_ONLINE_TIMEOUT);
                            handler.sendEmptyMessage(MSG_DEVICE_ONLINE);
                        } else {
                            receiveDeviceStatus = false;
                            dServer.attendDeviceNetWork(luna.deviceId, (short) 2);
                        }
                    } else {
                        dServer.connectDevice();
                    }
                }
            });
        }
    };


    /**
     * Turns manager events into handler messages; receiveDeviceStatus keeps each attempt from
     * reporting more than one final outcome.
     */
    private BaseCallback callBack = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager deviceManager, String deviceKey,
                                  CONNECTION_STATE currentState) {
            LogUtil.log(TAG + " onStateChange state:" + currentState + ",receiveDeviceStatus:" + receiveDeviceStatus + ",noxOnline:" + dServer.isNoxOnline());
            // A fresh connection re-sends the request and clears receiveDeviceStatus, so the next
            // outcome is reported again.
            if (currentState == CONNECTION_STATE.CONNECTED) {
                receiveDeviceStatus = false;
                dServer.attendDeviceNetWork(luna.deviceId, (short) 2);
            } else if (currentState == CONNECTION_STATE.DISCONNECT) {
                // A disconnect counts as failure only while no outcome has been recorded yet.
                if (!receiveDeviceStatus) {
                    receiveDeviceStatus = true;
                    handler.removeCallbacks(progressTask);
                    LogUtil.log(TAG + " onStateChange disconnect wifi fail----------");
                    if (isFromDeviceDetail()) {
                        handler.sendEmptyMessage(MSG_CHANGE_WIFI_FAIL);
                    } else {
                        handler.sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
                    }
                }
            }
        }

        @Override
        public void onDataCallback(CallbackData cd) {
            LogUtil.log(TAG + " onDataCallback cd:" + cd + ",receiveDeviceStatus:" + receiveDeviceStatus);
            switch (cd.getType()) {
                // A type 256 callback with notify type 66 is judged by checkCallbackDataStatus: a
                // good status starts the 60-second online timeout if no outcome is known, a bad
                // one fails at once.
                case 256:
                    if (cd.getNotifyType() == 66) {
                        if (dServer.checkCallbackDataStatus(cd)) {
                            if (!receiveDeviceStatus) {
                                handler.sendEmptyMessageDelayed(MSG_WAITING_ONLINE_TIMEOUT, 60000L);
                            }
                        } else {
                            LogUtil.log(TAG + " onDataCallback config wifi fail----------");
                            handler.removeCallbacks(progressTask);
                            if (isFromDeviceDetail()) {
                                handler.sendEmptyMessage(MSG_CHANGE_WIFI_FAIL);
                            } else {
                                handler.sendEmptyMessage(MSG_ADD_NOTIFY_LISTENER_FAIL);
                            }
                        }
                    }
                    break;
                // A type 1025 callback whose status checks out and whose result byte is 1 reports
                // the device online, only once per attempt.
                case 1025:
                    if (dServer.checkCallbackDataStatus(cd)
                            && ((Byte) (cd.getResult())).byteValue() == (byte) 1) {
                        if (!receiveDeviceStatus) {
                            receiveDeviceStatus = true;
                            handler.removeMessages(MSG_WAITING_ONLINE_TIMEOUT);
                            handler.sendEmptyMessage(MSG_DEVICE_ONLINE);
                        }
                    }
                    break;
            }
        }
    };
    /**
     * True once this attempt has a known outcome (online, timeout or failure); cleared whenever a
     * new attendDeviceNetWork request is sent.
     */
    private boolean receiveDeviceStatus = false;

    /**
     * Runs one configuration attempt; the Boolean result is not used, and all outcomes reach the
     * screen through handler messages.
     */
    private class ConfigureTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvProgressTitle.setText(R.string.wifi_configuring_title);
            tvProgressMsg.setText(R.string.wifi_configuring_msg);
            progressStep = 1;
            pbProgress.setProgress(0);
            delay_time = 900;
            // The receiver starts before the send loop so an announcement from the device is not
            // missed.
            if (isOneKeySetting()) {
                udpDataReceiverTaskRun = true;
                sendWiFiPwdTaskRun = true;
                new Thread(new UdpDataReceiver()).start();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isOneKeySetting()) {
                //20秒后停止发送wifi密码
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (sendWiFiPwdTaskRun) {
                            sendWiFiPwdTaskRun = false;
                        }
                    }
                }, 20 * 1000);
                handler.post(progressTask);
                try {
                    // Sends repeatedly until the 20-second timer or the receiver clears the flag,
                    // or the bar reaches its maximum.
                    while (sendWiFiPwdTaskRun && pbProgress.getProgress() < pbProgress.getMax()) {
                        boolean res = smartConfig.startConfig(wifiPwd);
                        LogUtil.log(TAG + " config do----------res:" + res + ",udpReceiver:" + udpDataReceiverTaskRun);
                        if (!res) {
                            // A failed send ends the attempt only while the receiver is still
                            // listening; clearing its flag makes the receiver exit without an
                            // address, and it then falls back to testServer.
                            if (udpDataReceiverTaskRun) {
                                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, 2,
                                        getString(R.string.bind_device_fail7));
                                udpDataReceiverTaskRun = false;
                                handler.removeCallbacks(progressTask);
                                break;
                            }
                        }
                        SystemClock.sleep(delay_time);
                    }
                } catch (OneShotException e) {
                    LogUtil.log(TAG + " OneShotException--------e:" + e.getMessage());
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, 2,
                            getString(R.string.bind_device_fail11));
                    handler.removeCallbacks(progressTask);
                    // The library signalled an exception, which the screen reports as an
                    // unsupported network.
                    handler.sendEmptyMessage(MSG_NETWORK_NOT_SUPPORT);
                } finally {
                    // Clearing the receiver flag here ends UdpDataReceiver whenever sending ends,
                    // so if no device has answered by then, the receiver starts the subnet scan.
                    udpDataReceiverTaskRun = false;
                    smartConfig.stopConfig();
                }
            } else {
                /**************手动配置**************/
                handler.post(progressTask);
                Socket socket = null;
                try {
                    // The device is reached at the current network's DHCP gateway, so this path
                    // expects the phone to be joined to the device's own network.
                    String ip = StringUtil.int2IP(wifiManager.getDhcpInfo().gateway);
                    socket = new Socket(ip, PORT);
                    socket.setSoTimeout(10 * 1000);
                    OutputStream out = socket.getOutputStream();
                    InputStream input = socket.getInputStream();
                    //1.get device id
                    boolean getDeviceId = getDeviceId(out, input);
                    if (getDeviceId) {
                        boolean res = true;
                        // luna was just filled by getDeviceId; devices at version 3.09 and above
                        // must accept the server address before the Wi-Fi packet is sent.
                        if (luna.versionCode >= 3.09f) {
                            res = setNoxAddress(out, input, WebUrlConfig.SOCKET_ADRESS, WebUrlConfig.SOCKET_PORT);
                        }
                        //2.config wifi
                        if (res) {
                            // 127-byte frame: a 6-byte header (0xAC 0x98, then 1, 122, 0, 1), a
                            // 120-byte payload at offset 6, and a CRC8 at offset 126.
                            byte[] data = new byte[127];
                            data[0] = (byte) 0xAC;//2b
                            data[1] = (byte) 0x98;

                            data[2] = (byte) 1;//1b
                            data[3] = (byte) 122;//1b
                            data[4] = 0;//2b
                            data[5] = 1;//1b
                            byte[] b = new byte[120];
                            String ssidStr = ssid.replace("\"", "");
                            // Payload layout: SSID from offset 0, security byte at 33, password
                            // from 34, IP type at 99, then four 4-byte IPv4 fields at 100, 104,
                            // 108 and 112; getBytes uses the platform default charset, UTF-8 on
                            // Android.
                            System.arraycopy(ssidStr.getBytes(), 0, b, 0, ssidStr.getBytes().length);//32b
                            b[33] = (byte) safeWay;   //1b 安全模式:01：NONE,02:WEP,03:WPA,04:WPA2
                            System.arraycopy(wifiPwd.getBytes(), 0, b, 34, wifiPwd.getBytes().length);//65b

                            b[99] = (byte) ipType;//ip类型,0：dhcp, 1:静态ip

                            byte[] ipByte = StringUtil.ip2ByteArray1(staticIp);
                            System.arraycopy(ipByte, 0, b, 100, 4);
                            ipByte = StringUtil.ip2ByteArray1(subNetMask);
                            System.arraycopy(ipByte, 0, b, 104, 4);
                            ipByte = StringUtil.ip2ByteArray1(gateWay);
                            System.arraycopy(ipByte, 0, b, 108, 4);
                            ipByte = StringUtil.ip2ByteArray1(firstDNS);
                            System.arraycopy(ipByte, 0, b, 112, 4);
                            System.arraycopy(b, 0, data, 6, b.length);
                            // The CRC covers the first 126 bytes, that is everything except
                            // itself, starting from 0.
                            data[126] = CRC.CRC8((byte) 0, data, data.length - 1); //1b

                            LogUtil.log(TAG + " socket-----ap------ssid:" + ssid + ",safeWay:" + safeWay + ",ipType:" + ipType + ",staticIp:" + staticIp + ",subNetMask:" + subNetMask
                                    + ",gateWay:" + gateWay + ",firstDNS:" + firstDNS);


                            out.write(data);
                            out.flush();
                            byte[] receiveData = new byte[20];
                            int len = input.read(receiveData);
                            LogUtil.log(TAG + " socket-----ap------len:" + len + ",receiveData:" + Arrays.toString(receiveData));
                            // Only a reply of exactly 7 bytes counts as success; a shorter or
                            // longer reply, or -1 at end of stream, fails, and a read that exceeds
                            // the 10-second timeout throws into the catch below.
                            if (len == 7) {
                                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, 2,
                                        getString(R.string.bind_device_success_log));
                                handler.sendEmptyMessage(MSG_CONFIGURE_SUCCESS);
                            } else {
                                handler.removeCallbacks(progressTask);
                                handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
                            }
                            // Sent after both outcomes, once the reply has been read.
                            respServer(out);
                        } else {
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, 2,
                                    getString(R.string.bind_device_fail9));
                            handler.removeCallbacks(progressTask);
                            handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
                        }
                    } else {
                        LogUtil.log(TAG + " getdeviceId fail--------");
                        handler.removeCallbacks(progressTask);
                        handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
                    }
                    input.close();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.removeCallbacks(progressTask);
                    handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
                    LogUtil.log(TAG + " socket conn err-------------e:" + e.getMessage());
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return false;
        }
    }


    /**
     * Listens for the device's UDP announcement on port 65534 while the smart-config send loop
     * runs; the 1-second receive timeout lets the loop recheck its flag each second. After the
     * loop, a found address goes to configNox on this thread; no address falls back to the subnet
     * scan.
     */
    class UdpDataReceiver implements Runnable {
        private String address = null;

        @Override
        public void run() {
            DatagramSocket udpSocket = null;
            try {
                byte[] buddPong = new byte[100];
                udpSocket = new DatagramSocket(65534);
                udpSocket.setBroadcast(true);
                udpSocket.setSoTimeout(1 * 1000);
                DatagramPacket dataPacket = new DatagramPacket(buddPong,
                        buddPong.length);
                // Held while receiving; Android may drop broadcast and multicast packets on Wi-Fi
                // without this lock.
                wifiLock.acquire();
                while (udpDataReceiverTaskRun) {
                    try {
                        udpSocket.receive(dataPacket);
                        InetAddress destAddress = dataPacket.getAddress();
                        address = destAddress.getHostAddress();
                        LogUtil.log("UdpDataReceiver address:" + address);
                        // Only a sender whose last octet is exactly 1 is skipped; for example
                        // ".21" and ".11" still count as a device.
                        if (!TextUtils.isEmpty(address) && !address.endsWith(".1")) {//过滤热点
                            udpDataReceiverTaskRun = false;//搜到地址
                            sendWiFiPwdTaskRun = false;
                        }
                    } catch (IOException e) {
                        LogUtil.log("UdpDataReceiver exception e:" + e.getMessage());
                    }
                }
                wifiLock.release();
            } catch (IOException e) {
                LogUtil.log("socet config err---------:" + e.getMessage());
                e.printStackTrace();
                handler.removeCallbacks(progressTask);
                handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
            } finally {
                if (udpSocket != null) {
                    udpSocket.close();
                    udpSocket.disconnect();
                }
            }
            LogUtil.log(TAG + " socket-------------address:" + address);
            if (!TextUtils.isEmpty(address)) {
                //等待3秒wifi开启
                SystemClock.sleep(3 * 1000);
                configNox(address);
            } else {
                testServer();
            }

        }
    }

    /**
     * Configures a device found on the current network (through a UDP announcement or the subnet
     * scan) over TCP, with a 10-second read timeout. getDeviceId runs first, then devices at
     * version 3.09 and above receive the server address, and respServer closes the exchange.
     * Success or failure goes to handler.
     */
    private void configNox(String hostIp) {
        final String finalServerIP = hostIp;
        Socket socket = null;
        try {
            socket = new Socket(finalServerIP, PORT);
            socket.setSoTimeout(10 * 1000);
            OutputStream socketOut = socket.getOutputStream();
            InputStream socketIn = socket.getInputStream();
            LogUtil.log(TAG + " configNox ------------0 address:" + WebUrlConfig.SOCKET_ADRESS);
            //1.get device id
            boolean getDeviceId = getDeviceId(socketOut, socketIn);
            if (getDeviceId) {
                //2.config server ip addresss
                if (luna.versionCode >= 3.09f) {
                    boolean setNoxAddress = setNoxAddress(socketOut, socketIn, WebUrlConfig.SOCKET_ADRESS, WebUrlConfig.SOCKET_PORT);
                    if (setNoxAddress) {
                        // The success message goes out before respServer, so the handler's success
                        // steps can start while the final write is still in progress.
                        handler.sendEmptyMessage(MSG_CONFIGURE_SUCCESS);
                    } else {
                        handler.removeCallbacks(progressTask);
                        LogUtil.log(TAG + " configNox setNoxAddress fail-------------");
                        handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
                    }
                    //3.restart device
                    respServer(socketOut);
                } else {
                    //3.restart device
                    respServer(socketOut);
                    handler.sendEmptyMessage(MSG_CONFIGURE_SUCCESS);
                }
            } else {
                handler.removeCallbacks(progressTask);
                LogUtil.log(TAG + " configNox getDeviceId fail-------------");
                handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
            }
            socketIn.close();
            socketOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            handler.removeCallbacks(progressTask);
            LogUtil.log(TAG + " configNox exception e:" + e.getMessage());
            handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the server address in a 41-byte frame: header 0xAC 0x98 1 35 0 5, address bytes from
     * offset 6 (a 32-byte field up to offset 38), the first two bytes of StringUtil.int2byte(port)
     * at 38 and 39, and a CRC8 over the first 40 bytes at 40. Any reply of one or more bytes
     * counts as accepted; its content is not checked.
     */
    private boolean setNoxAddress(OutputStream out, InputStream input, String address, int port) throws IOException {
        LogUtil.log(TAG + " setNoxAddress address:" + address + ",port:" + port);
        byte[] data = new byte[41];
        data[0] = (byte) 0xAC;//2b
        data[1] = (byte) 0x98;

        data[2] = (byte) 1;//1b
        data[3] = (byte) 35;//1b
        data[4] = 0;//2b
        data[5] = (byte) 5;//1b
        byte[] addressByte = address.getBytes();
        System.arraycopy(addressByte, 0, data, 6, addressByte.length);
        byte[] portByte = StringUtil.int2byte(port);
        System.arraycopy(portByte, 0, data, 38, 2);
        data[40] = CRC.CRC8((byte) 0, data, data.length - 1); //1b
        out.write(data);
        out.flush();
        LogUtil.log(TAG + " setNoxAddress data:" + Arrays.toString(data));
        byte[] receiveData = new byte[100];
        int len = input.read(receiveData);
        LogUtil.log(TAG + " setNoxAddress res-----------len:" + len);
        return len > 0;
    }

    /**
     * Used by getDeviceId when the name the device reports fails checkNox but the last-used name
     * passes. Sends a 51-byte frame: header 0xAC 0x98 1 46 0 0xA8, the name from offset 6, the id
     * from offset 20, the short 2 at 34, zeros up to the CRC8 at 50. Any reply of one or more
     * bytes counts as success and makes luna take the last-used id and name, which are the values
     * just sent.
     */
    private boolean restoreSetting(OutputStream out, InputStream input, String deviceId, String deviceName) throws IOException {
        LogUtil.log(TAG + " restoreSetting deviceId:" + deviceId + ",deviceName:" + deviceName);
        byte[] data = new byte[51];
        data[0] = (byte) 0xAC;//2b
        data[1] = (byte) 0x98;

        data[2] = (byte) 1;//1b
        data[3] = (byte) 46;//1b
        data[4] = 0;//2b
        data[5] = (byte) 0xA8;//1b
        byte[] nameByte = deviceName.getBytes();
        System.arraycopy(nameByte, 0, data, 6, nameByte.length);
        byte[] idByte = deviceId.getBytes();
        System.arraycopy(idByte, 0, data, 20, idByte.length);
        byte[] typeData = ByteUtils.short2byte((short) 2);
        System.arraycopy(typeData, 0, data, 34, typeData.length);

        data[50] = CRC.CRC8((byte) 0, data, data.length - 1); //1b
        out.write(data);
        out.flush();
        LogUtil.log(TAG + " restoreSetting data:" + Arrays.toString(data));
        byte[] receiveData = new byte[100];
        int len = input.read(receiveData);
        LogUtil.log(TAG + " restoreSetting res-----------len:" + len);
        if (len > 0) {
            luna.deviceId = GlobalInfo.lastUseNoxId;
            luna.deviceName = GlobalInfo.lastUseNoxName;
            return true;
        }
        return false;
    }

    /**
     * Writes an empty array, which sends no bytes, then reads the device's reply. Only a 37-byte
     * reply is accepted: id from bytes 6 to 19, name from bytes 20 to 33 (both trimmed), and a
     * little-endian version at 34 and 35 divided by 100. For example, bytes 0x35 and 0x01 give
     * 0x0135 = 309, so version 3.09, which meets the 3.09 threshold for setNoxAddress. Any other
     * reply length returns false.
     */
    private boolean getDeviceId(OutputStream out, InputStream input) throws Exception {
        LogUtil.log(TAG + " socket----configNox---------1");
        out.write(new byte[]{});
        out.flush();
        byte[] receiveData = new byte[100];
        int len = input.read(receiveData);
        LogUtil.log(TAG + " socket-----configNox-----2---len:" + len + ",receive:" + Arrays.toString(receiveData));
        if (len == 37) {
            luna = new Nox();
            luna.deviceType = 2;
            luna.deviceId = new String(receiveData, 6, 14).trim();
            luna.deviceName = new String(receiveData, 20, 14).trim();
            int versionCode = (receiveData[35] & 0xff) << 8 | ((receiveData[34] & 0xff) << 0);//软件版本号:1bytes.x , 小头模式
            luna.versionCode = versionCode / 100.0f;
            luna.versionName = String.valueOf(luna.versionCode);
            LogUtil.log(TAG + " socket----configNox---------deviceId:" + luna.deviceId + ",deviceName:" + luna.deviceName + ""
                    + luna.versionCode + "" + GlobalInfo.lastUseNoxId + ",lastUseNoxName:" + GlobalInfo.lastUseNoxName);
            // Replies on the stream are read in order, so getServerInfo must consume its reply
            // here before the caller sends setNoxAddress or the Wi-Fi packet.
            if (DeviceManager.checkNox(luna.deviceName)) {
                if (luna.versionCode >= 2.83f) {
                    getServerInfo(out, input);
                }
                return true;
            } else if (DeviceManager.checkNox(GlobalInfo.lastUseNoxName)) {
                return restoreSetting(out, input, GlobalInfo.lastUseNoxId, GlobalInfo.lastUseNoxName);
            }
        }
        return false;
    }

    /**
     * Reads one more reply after writing an empty array; only a 47-byte reply is parsed. The
     * server address text at 6 to 37 and the port at 38 and 39 are only logged, while the 6 bytes
     * at 40 to 45 become luna.address as a hex string, later sent as macAddr. Exceptions are
     * caught here, so a failure leaves getDeviceId's result unchanged.
     */
    private void getServerInfo(OutputStream out, InputStream input) {
        try {
            out.write(new byte[]{});
            out.flush();
            byte[] receiveData = new byte[100];
            int len = input.read(receiveData);
            LogUtil.log(TAG + " get nox ip port-----------len:" + len + ",data:" + Arrays.toString(receiveData));
            if (len == 47) {
                //ip不足32个字节后面补0x00
                String address = new String(receiveData, 6, 32).trim();

                byte[] portB = new byte[4];
                // The two port bytes go into the first two slots of a 4-byte array before
                // byteArray2int converts it.
                System.arraycopy(receiveData, 38, portB, 0, 2);
                String port = String.valueOf(StringUtil.byteArray2int(portB));
                byte[] addressB = new byte[6];
                System.arraycopy(receiveData, 40, addressB, 0, 6);
                luna.address = StringUtil.bytesToHexString(addressB);

                LogUtil.log(TAG + " luna addr1:" + address + ",port:" + port + ",addr2:" + luna.address);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Writes an empty array and flushes; nothing is read back, so callers do not wait for any
     * reply.
     */
    private void respServer(OutputStream out) throws IOException {
        out.write(new byte[]{});
        out.flush();
    }


    /**
     * Binds the configured device on the server, then refreshes the local device list, scene and
     * night-light data; returns true once the bind reply has status 0, even if the later refresh
     * requests fail.
     */
    class BindTask extends BaseTask<Void, Void, Boolean> {
        private AppManager mAppManager = null;

        BindTask(Context context) {
            super(context);
            mAppManager = AppManager.getInstance(mContext);
        }

        @Override
        protected void onPreExe() {
            tvProgressMsg.setText(R.string.binding);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, Object> maps = new HashMap<String, Object>();
                maps.put("deviceId", luna.deviceId);
                maps.put("deviceType", String.valueOf(2));
                maps.put("deviceName", luna.deviceName);
                maps.put("deviceVersion", luna.versionName);
                // The literal string "null" is sent as an empty value; a Java null is passed on
                // unchanged.
                if (luna.address != null && luna.address.equals("null")) {
                    luna.address = "";
                }
                maps.put("macAddr", luna.address);
                String result = NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, maps);
                LogUtil.log(TAG + " bind res:" + result);
                if (result != null) {
                    JSONObject obj = new JSONObject(result);
                    int status = obj.optInt("status");
                    if (status == 0) {
                        JsonParser.parseVersionInfoData(obj.optJSONObject("data"));
                        SleepaceApplication.getInstance().uploadWifiName(ssid.replace("\"", ""), luna.deviceType, luna.deviceId);
                        // Only when the user has no sleep-helper device, the scene status is off
                        // and the device-type check fails: the new device becomes the sleep-aid
                        // device of scene 100, playing music stops, and a BLE monitor device is
                        // disconnected.
                        if (!GlobalInfo.user.hasSleepHelperDevice() && !GlobalInfo.getSceneStatus() &&
                                !SelectDeviceTool.judeMotionAndSleepHelperConfig(SceneUtils.getMonitorDeviceType(100), luna.deviceType)) {
                            if (mAppManager.musicIsPlaying(null)) {
                                mAppManager.musicStop(null, false);
                            }
                            SceneSleep scene = (SceneSleep) SceneUtils.getScene(100);
                            scene.changeSleepAidDevice(luna.deviceId, luna.deviceType);
                            HashMap<String, Object> sceneParams = new HashMap<String, Object>();
                            sceneParams.put("scene", SceneUtils.toJson(scene));
                            String updateResult = NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, sceneParams);
                            SceneUtils.parseSceneInfos(updateResult);
                            if (User.sleepHelperConfigs.size() > 0) {
                                SPUtils.save("sp_key_sleephelper_volume", User.sleepHelperConfigs.get(0).getVolume());
                            }

                            Device device = GlobalInfo.user.getDevice(SceneUtils.getMonitorDeviceType(100));

                            Device tempDev = luna;

                            // tempDev is luna, whose type getDeviceId sets to 2, so for this flow
                            // the condition depends on the monitor device being a BleDevice.
                            if (device != null && device instanceof BleDevice && tempDev != null && (tempDev.deviceType == 2 || tempDev.deviceType == 12)) {
                                DeviceManager.getManager(mContext, device).disconnect();
                            }
                        }

                        //绑定nox成功后设置nox引导状态为已显示，不再弹出引导窗口
                        SleepUtil.setNoxGuideSp(luna, mSp);

                        //保存设备数据到本地
                        String devicedata = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null);
                        LogUtil.log(TAG + " deviceRes:" + devicedata);
                        if (devicedata != null) {
                            JSONObject object = new JSONObject(devicedata);
                            int sta = object.optInt("status");
                            if (sta == 0) {
                                JSONArray jsonArray = object.optJSONArray("data");
                                String deviceInfo = "";
                                if (jsonArray != null) {
                                    deviceInfo = jsonArray.toString();
                                }
                                SPUtils.saveWithUserId("deviceInfo", deviceInfo);

                                JsonParser.parseDeviceInfo(deviceInfo, false);

                                // dServer was set in waitLightOnLineTask before the online message
                                // that started this task; it now gets the device record just
                                // parsed from the list.
                                dServer.setDevice(GlobalInfo.user.getDevice(dServer.getDeviceType()));
                                HashMap<String, Object> nightLightParams = new HashMap<String, Object>();
                                nightLightParams.put("deviceId", luna.deviceId);
                                String nightlightRes = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, nightLightParams);
                                GlobalInfo.user.getNox1().smallLight = JsonParser.parseNoxLightConfig(nightlightRes);
                                // A missing night-light reply is stored as an empty string so the
                                // saved key is still written.
                                if (nightlightRes == null) {
                                    nightlightRes = "";
                                }
                                SPUtils.saveWithUserId(luna.deviceId + "_key_small_light_config", nightlightRes);
                                if (SceneUtils.hasNox1()) {
                                    Intent intent = new Intent("action_home_fragment_album_list_changed");
                                    sendBroadcast(intent);
                                }
                            }
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.log(TAG + " bind device err------------" + e.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            LogUtil.log(TAG + " onPostExecute------------res:" + result);
            // The task can finish after the user has left the screen; touching views then would
            // act on a dead activity.
            if (!ActivityUtil.isActivityAlive(NoxConfigurationActivity.this)) {
                return;
            }
            if (result) {
                handler.removeCallbacks(progressTask);
                ivFail.setVisibility(View.GONE);
                pbProgress.setVisibility(View.VISIBLE);
                btnRetry.setVisibility(View.GONE);
                btnHandSetting.setVisibility(View.GONE);
                pbProgress.setProgress(pbProgress.getMax());
                tvProgressTitle.setText(R.string.bind_device_success);
                tvProgressMsg.setText("");
                ClockHelper.cancelAlarm(mContext);
                BindResultDialog dlg = new BindResultDialog(mContext, luna);
                dlg.setType(BindResultDialog.TYPE_INTRODUCTION_UNSHOW);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The next step, upgrade offer or navigation, waits until the result
                        // dialog is dismissed.
                        updateMethod(mContext);
                    }
                });
                dlg.show();
                // With the scene status off, these preferences are set to true after a successful
                // bind.
                if (!GlobalInfo.getSceneStatus()) {
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putBoolean(SceneUtils.KEY_SP_IS_FIRST_CLICK_SLEEP_SCENE, true);
                    editor.putBoolean(SceneUtils.KEY_SP_ADD_NEW_DEVICE, true);
                    editor.commit();
                }
            } else {
                handler.removeCallbacks(progressTask);
                handler.sendEmptyMessage(MSG_CONFIGURE_FAIL);
            }
        }
    }

    /**
     * Runs after a successful bind. Only when "from" is "createAccount" or "addDevice" it offers a
     * firmware upgrade for device type 2, unless the newest version equals the one the user chose
     * to ignore; without an offer it goes to the main screen. For any other "from" it just
     * finishes.
     */
    public void updateMethod(Context context) {
        VersionInfo verInfo = GlobalInfo.getDeviceVersion((short) 2);
        LogUtil.log(TAG + " bind ok from:" + from + "" + verInfo);
        if ("createAccount".equals(from) || "addDevice".equals(from)) {
            // Defaults to 0 when nothing has been ignored yet, so any newer version is offered.
            float deviceVersion = mSp.getFloat("old_ignor_nox_version", 0);
            if (verInfo.hasNewVersion() && verInfo.newVerCode != deviceVersion) {
                UpgradeDialog.OperationListener listener = new UpgradeDialog.OperationListener() {

                    @Override
                    public void onUpgrade() {
                        Intent upgrade = new Intent(mContext, NoxUpgradeActivity.class);
                        upgrade.putExtra("extra_from", from);
                        upgrade.putExtra("device", luna);
                        startActivity4I(upgrade);
                        finish();
                    }

                    @Override
                    public void onIgnor() {
                        // Recording the ignored version stops the same version from being offered
                        // again after later binds.
                        mSp.edit().putFloat("old_ignor_nox_version", verInfo.newVerCode).commit();
                        if (mSp.getString("add_device_from_key", "add_device_from_add_device_list").equals("add_device_from_add_device_list")) {
                            BindResultDialog.goMainActivityControlFragment(NoxConfigurationActivity.this, true);
                        } else {
                            BindResultDialog.goMainActivity(NoxConfigurationActivity.this);
                        }
                        finish();
                    }

                    @Override
                    public void onClose() {
                        if (mSp.getString("add_device_from_key", "add_device_from_add_device_list").equals("add_device_from_add_device_list")) {
                            BindResultDialog.goMainActivityControlFragment(NoxConfigurationActivity.this, true);
                        } else {
                            BindResultDialog.goMainActivity(NoxConfigurationActivity.this);
                        }
                        finish();

                    }
                };
                UpgradeDialog upgradeDlg = new UpgradeDialog(mContext, (short) 2);
                upgradeDlg.setOperationListener(listener);
                upgradeDlg.show();
            } else {
                if (mSp.getString("add_device_from_key", "add_device_from_add_device_list").equals("add_device_from_add_device_list")) {
                    BindResultDialog.goMainActivityControlFragment(this, true);
                } else {
                    BindResultDialog.goMainActivity(this);
                }
                finish();
            }
        } else {
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so the screen cannot be left by the default finish while
        // configuration is running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * While configuring it only shows a tip; afterwards it opens the Wi-Fi detail screen for a
     * Wi-Fi change, or the main screen's tab 1, with CLEAR_TOP closing screens above the target if
     * it is still in the task; it does not call finish itself.
     */
    private void goBack() {
        if (!configFinish) {
            DialogUtil.showTips(mContext, R.string.config_wifi_not_exit);
        } else {
            if (getIntent().getBooleanExtra("CHANGE_WIFI", false)) {
                Intent intent = new Intent(this, NoxWifiDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra_device", GlobalInfo.user.getNox1());
                intent.putExtra("extra_last_position", 20);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("tab", 1);
                startActivity(intent);
            }
        }
    }
}
