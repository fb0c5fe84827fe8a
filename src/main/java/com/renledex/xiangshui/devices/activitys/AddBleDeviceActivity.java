/*
 * Guides the user through installing or adding one device, chosen by the short "device_type"
 * extra, by filling a shared layout with a title, tip text, picture and an optional red-light help
 * link. The Next button routes by type: sleep-dot types go on to AddMilkyStep2Activity, Z56 and
 * smart-socket types run a two-screen flow, and all other types go to SearchBleDeviceActivity. In
 * the two-screen flow this activity relaunches itself with step 2. That second instance scans for
 * the device's access-point Wi-Fi, connects to it and then opens MattressBindActivity or
 * ConnectNoxWiFiFailActivity. Each onward screen receives this activity's own extras, plus "ssid"
 * holding the home network name where one was recorded.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.views.CommonHeadView;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.WiFiUtil;

/**
 * (设备详情)添加设备-选择安装方式
 */
public class AddBleDeviceActivity extends BaseActivity {
    /**
     * 当前添加步骤
     */
    public static final String EXTRA_STEP = "step";
    private TextView tvTips;
    private TextView tvRedLightFlash;
    private SelectableRoundedImageView ivPic;
    private Button btnNext;
    /**
     * Read from the "device_type" extra, with -1 when it is absent; -1 matches none of the numeric
     * comparisons, so it falls through to the later type checks in initUI and onClick.
     */
    private short deviceType;
    @InjectView(R.id.view_head)
    CommonHeadView mCommonHead;
    /**
     * Passed unchanged to MattressBindActivity in nextStep.
     */
    private boolean isFromSocketDetail;

    private ImageView ivReplay;
    private RelativeLayout rlContainer;
    /**
     * Taken from the "extra_device" extra; nextStep adds it to the bind intent only when it is
     * non-null.
     */
    private Device mDevice;
    /**
     * Name of the Wi-Fi network the phone was on before switching to the device's access point.
     * onClick sets it just before connectAPWifi, and it is sent as "ssid" to both the bind and
     * failure screens and passed to WiFiUtil.connectWiFi.
     */
    private String originalSSID;

    // SA1001 添加图片集
    private int[] pics_saw = new int[]{
            R.drawable.device_pic_aroma_sa1001_add1,
            R.drawable.device_pic_aroma_sa1001_add2,
            R.drawable.device_pic_aroma_sa1001_add3};


    // SA1001-2 添加图片集
    private int[] pics_sab = new int[]{
            R.drawable.device_pic_aroma_sa1001_2_add1,
            R.drawable.device_pic_aroma_sa1001_2_add2,
            R.drawable.device_pic_aroma_sa1001_2_add3};

    public AddBleDeviceActivity() {
    }


    /**
     * In the Z56/socket flow, 1 is the install-picture screen and 2 the access-point configuration
     * screen; for other types it stays 0.
     */
    private int step = 0;
    /**
     * 获取屏幕宽度
     **/
    int width;
    /**
     * 图片根据宽度等比例缩放的高度
     **/
    int wh;

    /**
     * 动画及连接超时
     **/
    Handler handler = new Handler();

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void init(Bundle savedInstanceState) {
        // initIntent must run before initUI because deviceType drives every branch there, and
        // findView must run before initListener and initUI because both use the views it finds.
        setContentView(R.layout.activity_device);
        ButterKnife.inject(this);
        initIntent();
        initData();
        findView();
        initListener();
        initUI();
        // mCommonHead is bound by ButterKnife.inject above; the header's left button just closes
        // this screen.
        if (null != mCommonHead) {
            // 配置布局
            mCommonHead.setLvListener(new CommonHeadView.ListViewConfigListener() {
                @Override
                public void configLv(View contentView) {

                }
            });
            mCommonHead.setLeftListener(new CommonHeadView.onClickLeftListener() {
                @Override
                public void onLeftClick(View view) {
                    finish();
                }
            });
        }
    }

    private void initIntent() {
        mDevice = (Device) getIntent().getSerializableExtra("extra_device");
        deviceType = getIntent().getShortExtra("device_type", (short) -1);
        isFromSocketDetail = getIntent().getBooleanExtra("extra_is_from_socket_detail", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        LogUtil.log(TAG + " onDestroy-----------step:" + step);
    }

    private void initData() {
        // The image size is read from the first SA1001 frame for every device type.
        Bitmap origin = BitmapFactory.decodeResource(getResources(), pics_saw[0]);
        int height = origin.getHeight();
        int wid = origin.getWidth();
        width = SleepaceApplication.getInstance().getWindowsWandH(AddBleDeviceActivity.this)[0];

        // Scale factor that maps the picture's width to the screen width. For example, a
        // 720-pixel-wide, 400-pixel-high image on a 1080-pixel-wide screen gives 1080 / 720.5 ≈
        // 1.499, so wh = (int)(400 × 1.499) = 599.
        double sca = (double) width / (wid + 0.5);

        wh = (int) (height * sca);

    }

    /**
     * 查找需操作的控件
     */
    public void findView() {
        tvTips = (TextView) findViewById(R.id.tv_tips);
        tvRedLightFlash = (TextView) findViewById(R.id.tv_red_light_flash);
        ivPic = (SelectableRoundedImageView) findViewById(R.id.iv_pic);
        btnNext = (Button) findViewById(R.id.btn_next);
        tvTips.setMovementMethod(ScrollingMovementMethod.getInstance());

        ivReplay = (ImageView) findViewById(R.id.iv_replay);
        rlContainer = (RelativeLayout) findViewById(R.id.rl_black_container);

    }

    /**
     * 添加监听器
     */
    public void initListener() {
        tvRedLightFlash.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    public void initUI() {
        btnNext.setText(R.string.next_step);
        // The branches are tested in this order, so a type that matches an explicit number never
        // reaches the mattress check, and anything left over is handled as Reston.
        if (deviceType == 12) {   //nox2
            mCommonHead.setTitle(getString(R.string.add_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(R.string.tips_add_nox2);
            tvRedLightFlash.setVisibility(View.GONE);
            ivPic.setImageResource(R.drawable.device_pic_nox2_addnox2);
        } else if (deviceType == 23) { // SA1001
            mCommonHead.setTitle(getString(R.string.add_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(getString(R.string.sa_add_detail, SleepUtil.getDeviceTypeName(deviceType)));
            tvRedLightFlash.setVisibility(View.GONE);
            ivPic.setImageResource(R.drawable.device_pic_aroma_sa1001_add1);
        } else if (deviceType == 24) { // SA1001-2
            mCommonHead.setTitle(getString(R.string.add_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(getString(R.string.sa1001_2_add_detail, SleepUtil.getDeviceTypeName(deviceType)));
            tvRedLightFlash.setVisibility(View.GONE);
            ivPic.setImageResource(R.drawable.device_pic_aroma_sa1001_2_add1);
        } else if (deviceType == 11) {
            mCommonHead.setTitle(getString(R.string.add_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(R.string.tips_add_nox2);
            tvRedLightFlash.setVisibility(View.GONE);
            ivPic.setImageResource(R.drawable.device_pic_nox2_addnox2);
        } else if (deviceType == 10) { //智能枕头扣
            mCommonHead.setTitle(getString(R.string.install_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(R.string.tips_install_pillow_buckle);
            tvRedLightFlash.setVisibility(View.VISIBLE);
            tvRedLightFlash.setText(R.string.red_light_flash);
            ivPic.setImageResource(R.drawable.device_pic_dot_installdot);
        } else if (deviceType == 16) {
            mCommonHead.setTitle(getString(R.string.install_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(R.string.tips_install_pillow_buckle);
            tvRedLightFlash.setVisibility(View.VISIBLE);
            tvRedLightFlash.setText(R.string.red_light_flash);
            ivPic.setImageResource(R.drawable.device_pic_dot2_installdot2);
        } else if (deviceType == 3) { //枕头
            mCommonHead.setTitle(getString(R.string.install_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(R.string.pillow_install_detail);
            String str = getString(R.string.pillow_install_detail);
            tvTips.setText(str);
            tvRedLightFlash.setVisibility(View.VISIBLE);
            tvRedLightFlash.setText(R.string.red_light_flash);
            ivPic.setImageResource(R.drawable.device_pic_install_xiangshuipillow);
        } else if (DeviceType.isMattress(deviceType)) {
            mCommonHead.setTitle(getString(R.string.install_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvRedLightFlash.setVisibility(View.GONE);
            tvTips.setText(getString(R.string.use_description, SleepUtil.getDeviceTypeName(deviceType)));
            ivPic.setImageResource(R.drawable.pic_addmattress);
        } else {//Reston
            mCommonHead.setTitle(getString(R.string.install_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(getString(R.string.install_reston_tips, SleepUtil.getDeviceTypeName(deviceType)));
            tvRedLightFlash.setText(R.string.red_light_flash);
            // Inside the Reston case the picture and red-light link depend on the exact model: 22
            // has its own picture, Z56 and sockets enter the stepped flow, and the rest share one
            // generic picture.
            if (deviceType == 22) {
                ivPic.setImageResource(R.drawable.device_pic_install_reston_z400t);
                tvRedLightFlash.setVisibility(View.VISIBLE);
            } else if (DeviceType.isZ56(deviceType) || DeviceType.isSmartSocket(deviceType)) {
                // wifiManager is assigned only here, and connectAPWifi and wifiReceiver both use
                // it, so the Wi-Fi path in onClick depends on this branch having run. Wi-Fi is
                // switched on here so that a scan can run later.
                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                // The first launch carries no step extra and defaults to 1; the relaunch from
                // onClick carries 2, which selects one of the configuration-mode screens below.
                step = getIntent().getIntExtra(EXTRA_STEP, 1);
                if (step == 1) {
                    mCommonHead.setTitle(getString(R.string.install_device_, getString(R.string.reston)));
                    ivPic.setImageResource(R.drawable.pic_install_reston_z500);
                    tvTips.setText(getString(R.string.install_reston_tips1, getString(R.string.reston)));
                    tvRedLightFlash.setVisibility(View.GONE);
                } else if (DeviceType.isMattress(deviceType)) {
                    mCommonHead.setTitle(getString(R.string.ap_device_configuration_mode));
                    tvTips.setText(getString(R.string.install_reston_tips2));
                    ivPic.setImageResource(R.drawable.pic_configure_reston_z500);
                    tvRedLightFlash.setVisibility(View.VISIBLE);
                } else if (DeviceType.isSmartSocket(deviceType)) {
                    mCommonHead.setTitle(getString(R.string.ap_device_configuration_mode));
                    tvTips.setText(getString(R.string.socket_add_tip));
                    ivPic.setImageResource(R.drawable.pic_install_socket);
                    tvRedLightFlash.setVisibility(View.GONE);
                } else {
                    mCommonHead.setTitle(getString(R.string.ap_device_configuration_mode));
                    tvTips.setText(getString(R.string.install_reston_tips2));
                    ivPic.setImageResource(R.drawable.pic_configure_reston_z500);
                    tvRedLightFlash.setVisibility(View.VISIBLE);
                }
            } else {
                ivPic.setImageResource(R.drawable.device_pic_reston_install_reston);
                tvRedLightFlash.setVisibility(View.VISIBLE);
            }
        }

        tvTips.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Only types 23 and 24 get the frame animation, each with its own frame set and the
        // activity handler.
        if (deviceType == 23) { // SA1001
            DialogUtil.functionShowAnimation(deviceType, this, ivPic, rlContainer, ivReplay, pics_saw, handler);
        } else if (deviceType == 24) { // SA1001-2
            DialogUtil.functionShowAnimation(deviceType, this, ivPic, rlContainer, ivReplay, pics_sab, handler);
        }
    }


    /**
     * 点击事件的处理
     *
     * @param v 响应事件的view
     */
    @Override
    public void onClick(View v) {
        // Picks a help-page key by type and opens it in WebViewActivity; types without a matching
        // case use the generic Reston key.
        if (v == tvRedLightFlash) {
            String descUrl = "";
            if (deviceType == 11) {
                // 无说明页
            } else if (deviceType == 10) {
                descUrl = SleepUtil.getDescUrl("sleepdot_redled");
            } else if (deviceType == 16) {
                descUrl = SleepUtil.getDescUrl("sleepdot2_redled");
            } else if (deviceType == 3) {//枕头
                descUrl = SleepUtil.getDescUrl("pillow_redled");
            } else if (deviceType == 22) {//Z4T
                descUrl = SleepUtil.getDescUrl("restonz4_redled");
            } else if (deviceType == 26 || deviceType == 27) {//Z56
                descUrl = SleepUtil.getDescUrl("restonz5_redled");
            } else {  // Reston
                descUrl = SleepUtil.getDescUrl("reston_redled");
            }
            Intent intent = new Intent(AddBleDeviceActivity.this, WebViewActivity.class);
            intent.putExtra("extra_url", descUrl);
            intent.putExtra("extra_describe_url", true);
            startActivity(intent);
        } else if (v == btnNext) {
            // Sleep-dot types go through a wake-up step first; all extras are forwarded so the
            // next screen still has the device type.
            if (DeviceType.isSleepDot(deviceType)) {
                Intent intent = new Intent(mContext, AddMilkyStep2Activity.class);
                intent.putExtras(getIntent().getExtras());
                startActivity4I(intent);
            } else if (DeviceType.isZ56(deviceType) || DeviceType.isSmartSocket(deviceType)) {
                // Step 1 is raised to 2 only so that value can be written into the relaunch
                // bundle. It is then reset to 1, so this instance stays on step 1 if the user
                // comes back to it.
                if (step == 1) {
                    step++;
                    Bundle bundle = getIntent().getExtras();
                    bundle.putInt(EXTRA_STEP, step);
                    step = 1;
                    String from = getIntent().getStringExtra("extra_from");
                    // Keeps the first screen's "extra_from" value through the chain; if none was
                    // given, this activity's TAG becomes the origin.
                    bundle.putString("extra_from", TextUtils.isEmpty(from) ? TAG : from);
                    Intent intent = new Intent(mContext, AddBleDeviceActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    // Continues only when the phone is on a Wi-Fi network whose name does not
                    // start with the device's access-point prefix ("RestOn" for Z56, "Sleepace
                    // SWA" for sockets), so originalSSID records the home network. Otherwise the
                    // user is told to join the home Wi-Fi first.
                    String ssid = WiFiUtil.getWiFiSSID();
                    LogUtil.log(TAG + " onClick next step ssid:" + ssid);
                    if (NetUtils.isWifiConnected(mContext) && ((DeviceType.isZ56(deviceType) && !ssid.startsWith("RestOn"))
                            || (DeviceType.isSmartSocket(deviceType) && !ssid.startsWith("Sleepace SWA")))) {
                        originalSSID = ssid;
                        connectAPWifi();
                    } else {
                        DialogUtil.showTips(mContext, R.string.tips_connect_family_wifi);
                    }
                }
            } else {
                go2SeachBleDevice();
            }
        }
    }

    /**
     * 下一步 一般是绑定设备
     */
    private void nextStep() {
        LogUtil.log(TAG + " nextStep originalSSID:" + originalSSID);
        Intent intent = new Intent(mContext, MattressBindActivity.class);
        intent.putExtra("extra_is_from_socket_detail", isFromSocketDetail);
        Bundle bundle = getIntent().getExtras();
        bundle.putString("ssid", originalSSID);
        intent.putExtras(bundle);
        if (null != mDevice) {
            intent.putExtra("extra_device", mDevice);
        }
        startActivity4I(intent);
    }

    /**
     * Runs 30 seconds after a scan starts or 15 seconds after a connect attempt. It acts only
     * while the connecting dialog is still showing, that is, while no earlier outcome has closed
     * it; WiFiUtil.canNextStep then decides between binding and the failure screen.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (null != connectDialog && connectDialog.isShowing()) {
                LogUtil.log(TAG + " connectTimeoutTask-------1");
                connectDialog.dismiss();
                //超时后根据设备类型决定进入下一步或提示连接失败
                if (WiFiUtil.canNextStep(deviceType)) {
                    nextStep();
                } else {
                    connectWiFiFail();
                }
            } else {
                LogUtil.log(TAG + " connectTimeoutTask-------2");
            }
        }
    };

    /**
     * 连接AP WiFi
     */
    private void connectAPWifi() {
        LogUtil.log(TAG + " connectAPWifi-----------");
        connectDialog = new LoadingDialog(mContext);
        connectDialog.setCancelable(false);
        connectDialog.setCanceledOnTouchOutside(false);
        connectDialog.setMessage(R.string.connecting);
        connectDialog.show();

        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
        handler.postDelayed(connectTimeoutTask, 30000);
    }

    private WifiManager wifiManager;

    private LoadingDialog connectDialog;

    /**
     * Handles the first scan-results broadcast after connectAPWifi and unregisters itself at once,
     * so later scans are not processed.
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceiver(wifiReceiver);
            String prefix = "";
            // Uses the same prefix that onClick checks the current SSID against; WiFiUtil.getWiFi
            // looks for it in the scan list.
            if (DeviceType.isZ56(deviceType)) {
                prefix = "RestOn";
            } else if (DeviceType.isSmartSocket(deviceType)) {
                prefix = "Sleepace SWA";
            }
            List<ScanResult> list = wifiManager.getScanResults();
            String ssid = WiFiUtil.getWiFi(list, prefix);
            // A hidden dialog means the 30-second timeout has already run and routed the user, so
            // this result is only logged.
            if (!connectDialog.isShowing()) {
                LogUtil.log(TAG + " onReceive-----timeout-------ssid:" + ssid);
            } else {
                LogUtil.log(TAG + " onReceive-------ok-----ssid:" + ssid);
                // Cancels the pending 30-second timeout before deciding; an empty SSID or a failed
                // connect goes straight to the failure screen.
                handler.removeCallbacks(connectTimeoutTask);
                boolean res;
                if (TextUtils.isEmpty(ssid)) {
                    connectDialog.dismiss();
                    connectWiFiFail();
                } else {
                    res = WiFiUtil.connectWiFi(ssid, originalSSID);
                    LogUtil.log(TAG + " onReceive connect res:" + res);
                    if (!res) {
                        connectDialog.dismiss();
                        connectWiFiFail();
                    } else {//连接AP wifi需要一个过程,等15s再判断连接的值
                        // On success the timeout task is re-armed for 15 seconds; because the
                        // dialog is still open then, its run dismisses the dialog and applies
                        // canNextStep.
                        handler.postDelayed(connectTimeoutTask, 15 * 1000);
                    }
                }
            }
        }
    };

    /**
     * 选择搜索BLE设备的类型
     */
    private void go2SeachBleDevice() {
        // Forwards every extra of this screen, including the device type, to the search screen.
        Intent intent = new Intent(mContext, SearchBleDeviceActivity.class);
        intent.putExtras(getIntent().getExtras());
        startActivity4I(intent);
    }

    /**
     * 连接WiFi失败
     */
    private void connectWiFiFail() {
        Intent intent = new Intent(mContext, ConnectNoxWiFiFailActivity.class);
        // Sends the current extras plus the home SSID to ConnectNoxWiFiFailActivity.
        Bundle bundle = getIntent().getExtras();
        bundle.putString("ssid", originalSSID);
        intent.putExtras(bundle);
        startActivity4I(intent);
    }

}
