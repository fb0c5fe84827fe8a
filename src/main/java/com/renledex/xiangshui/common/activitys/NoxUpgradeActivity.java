/*
 * Runs a firmware upgrade for a device reached through a SocketManager, upgrading an attached BLE
 * device first when one is passed and online. initUI resolves the device and versions and
 * registers the callback, then starts an UpgradeTask at once if connected, or connects and lets
 * the CONNECTED state start it. The task sends the upgrade command; progress frames from
 * onDataCallback feed its onProgressUpdate, which shows a reboot stage one step below the bar's
 * max and completes on an online notice or a wait timeout. Failures from rejected frames,
 * mid-transfer disconnects or 30-second silence show a retry button, and the flags isUpgradeOver,
 * connect4Upgrade and GlobalInfo.DEVICE_UPGRADING are shared between the UI, the callback and the
 * task.
 */
package com.renledex.xiangshui.common.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.manager.SocketManager;
import com.renledex.xiangshui.devicemanager.socket.SocketFrame;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.reports.view.ScoreBar;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.ByteUtils;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;

public class NoxUpgradeActivity extends BaseActivity {
    /**
     * 升级，如果是nox，bleDevice怎置null，如果升级蓝牙则同时传
     */
    public static final String EXTRA_NOX = "device";
    /**
     * 升级蓝牙时传
     */
    public static final String EXTRA_BLE = "bleDevice";
    /**
     * 是否进行真实升级
     */
    public static final String EXTRA_UPGRADE = "upgrade";

    private static final int PROGRESS_UPGRADE = 1;
    private static final int UPGRADE_FAIL = -1;

    /**
     * 升级命令响应超时时间
     */
    private static final int WAIT_TIMEOUT = 30000;

    private ImageView vFail;
    private ScoreBar proBar;

    private Device device;
    private VersionInfo noxVer;

    private TextView tvProgressTitle;
    private TextView tvProgressMsg;
    private Button btnOk;
    private Button btnNextTime;
    private TextView tvFailReason;
    private TextView mTvCancel;


    private BleDevice bleDevice;
    private VersionInfo bleVer;

    private UpgradeTask upgradeTask;
    private SocketManager socketManager;
    /**
     * Set only when initUI had to connect first; the next state change consumes it, CONNECTED
     * starting the task and DISCONNECT reporting failure instead of reconnecting.
     */
    private boolean connect4Upgrade = false;
    /**
     * When false the task still drives the progress UI but never sends the firmware command.
     */
    private boolean realUpgrade = true;
    /**
     * Makes the timeout statistic below log once per activity instance; nothing resets it.
     */
    private boolean isTimeOut = false;

    /**
     * Caps resends of a rejected main-device upgrade command at 3; reset whenever a new
     * UpgradeTask is constructed.
     */
    private int retryUpgradeNoxCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        findView();
        initListener();
        initUI();
    }

    protected void findView() {
        vFail = (ImageView) findViewById(R.id.iv_fail);
        proBar = (ScoreBar) findViewById(R.id.cv_progress);
        tvProgressTitle = (TextView) findViewById(R.id.tv_progress_title);
        tvProgressMsg = (TextView) findViewById(R.id.tv_progress_msg);
        tvFailReason = (TextView) findViewById(R.id.tv_see_fail_reason);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnNextTime = (Button) findViewById(R.id.btn_next_time);
        mTvCancel = (TextView) findViewById(R.id.tv_cancel);
    }

    protected void initListener() {
        btnOk.setOnClickListener(this);
        btnNextTime.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {

    }

    protected void initUI() {
        // The intent's copy is swapped for the matching object in GlobalInfo.user's device list,
        // so later writes such as versionCode land on the shared instance; if no deviceId matches,
        // the deserialized copy stays.
        device = (Device) getIntent().getSerializableExtra(EXTRA_NOX);
        LogUtil.log(TAG + " initUI from:" + device);
        for (Device d1 : GlobalInfo.user.getDevices()) {
            if (device.deviceId.equals(d1.deviceId)) {
                LogUtil.e(TAG, "===="+"deviceTemp==:" + d1 + "===" + "传递的device==:" + device);
                device = d1;
                break;
            }
        }
        bleDevice = (BleDevice) getIntent().getSerializableExtra(EXTRA_BLE);

        // Defaults to a real upgrade when the extra is absent.
        realUpgrade = getIntent().getBooleanExtra(EXTRA_UPGRADE, true);

        noxVer = GlobalInfo.getDeviceVersion(device.deviceType);

        if (bleDevice != null) {
            bleVer = GlobalInfo.getDeviceVersion(bleDevice.deviceType);
        }

        // The cast requires the manager for this device to be a SocketManager; the callback is
        // removed again in onDestroy.
        socketManager = (SocketManager) DeviceManager.getManager(this, device);
        socketManager.registCallBack(callback, TAG);
        LogUtil.log(TAG + " initUI from:" + mFrom + ",connS:"
                + socketManager.getConnectionState() + ",noxVer:" + noxVer
                + ",bleVer:" + bleVer + ",device:" + device
                + ",bleDevice:" + bleDevice);
        // Draws the main device's text first even when BLE is upgraded first; onPreExecute redraws
        // for the device actually chosen.
        initUpdatingUI(device);
        if (socketManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            // If a NoxManager reports the BLE device offline, it is dropped so the task upgrades
            // only the main device.
            if (socketManager instanceof NoxManager && bleDevice != null) {
                if (!((NoxManager) socketManager).isBleOnline()) {
                    bleDevice = null;
                    bleVer = null;
                }
            }
            socketManager.attendDeviceNetWork(device.deviceId, device.deviceType);
            upgradeTask = new UpgradeTask();
            upgradeTask.execute();
        } else {
            connect4Upgrade = true;
            socketManager.connectDevice();
        }
        if (DeviceType.isMattress(device.deviceType) || DeviceType.isZ56(device.deviceType)) {
            //床垫、Z56不显示下次按钮
            btnNextTime.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (socketManager != null) {
            socketManager.unRegistCallBack(callback);
        }
    }

    /**
     * While a task runs (isUpgradeOver false) this only shows a tip and stays; afterwards it
     * finishes directly when opened from CheckUpdateUtil, otherwise it shows the bind result
     * dialog whose dismissal navigates by the saved source.
     */
    private void goBack() {
        String addDeviceFrom = mSp.getString("add_device_from_key", "add_device_from_add_device_list");

        LogUtil.log(TAG + " goBack from:" + mFrom+",addDeviceFrom:"+addDeviceFrom);

        if (isUpgradeOver) {
            if (CheckUpdateUtil.class.getSimpleName().equals(mFrom)) {
                finish();
            } else {
                BindResultDialog mBindResultDialog = new BindResultDialog(mContext, device);
                mBindResultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // 获取来源，是从主页面跳过来的，还是从“添加设备列表”跳过来
                        String addDeviceFrom = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
                        // On the add-device-list path the activity is not finished here, only
                        // navigated away from.
                        if (addDeviceFrom.equals("add_device_from_add_device_list")) {
                            BindResultDialog.goMainActivityControlFragment(mContext,true);
                        } else {
                            // 主页面
                            BindResultDialog.goMainActivity(mContext);
                            NoxUpgradeActivity.this.finish();
                        }
                    }
                });
                mBindResultDialog.show();
            }

        } else {
            DialogUtil.showTips(mContext, R.string.upgrading_not_exit);
        }
    }

    @Override
    public void onClick(View v) {
        // The button's tag is set by onUpgradeSuccess ("ok") or onUpgradeFail ("retry"); with no
        // tag yet the click is ignored.
        if (v == btnOk) {
            Object tag = v.getTag();
            if (tag != null) {
                if ("ok".equals(tag)) {
                    goBack();
                } else if ("retry".equals(tag)) {
                    // A fresh task resets the retry count and isUpgradeOver, and since its
                    // curUpgradeDevice starts null it begins again with the BLE device if one is
                    // still set.
                    upgradeTask = new UpgradeTask();
                    upgradeTask.execute();
                }
            }
        } else if (v == btnNextTime) {
            goBack();
        } else if (v == mTvCancel) {
            goBack();
        }
    }

    /**
     * The message depends on identity: the mattress case is decided by the main device's type, the
     * main device itself gets the Nox tip (replaced for Z56 or smart sockets), and any other
     * device, the BLE one, gets the generic tip.
     */
    private void initUpdatingUI(Device device) {
        vFail.setVisibility(View.GONE);
        vFail.setImageResource(R.drawable.icon_upgrade_defeated); //默认设置失败图片
        proBar.setProgress(0);
        proBar.setVisibility(View.VISIBLE);
        tvFailReason.setVisibility(View.GONE);

        mTvCancel.setVisibility(View.GONE);
        btnOk.setVisibility(View.GONE);
        btnNextTime.setVisibility(View.GONE);

        String deviceName = getDeviceName(device.deviceType);

        String title = getString(R.string.upgrade_, deviceName);
        String msg;
        if (DeviceType.isMattress(this.device.deviceType)) {
            msg = getString(R.string.firmware_updating_detail, deviceName);
        } else if (device == this.device) {
            msg = getString(R.string.tips_upgrade_dev_nox);

            if (DeviceType.isZ56(device.deviceType)
                    || DeviceType.isSmartSocket(device.deviceType)) {
                msg = getString(R.string.restonz5_update_fail_detail, deviceName);
            }
        } else {
            msg = getString(R.string.tips_upgrade_dev_, deviceName);
        }

        tvProgressTitle.setText(title);
        tvProgressMsg.setText(msg);
    }

    /**
     * Called only when the main device finished, so curUpgradeVer is noxVer here; both versions
     * are marked current, saved to SPUtils under a key ending in the device type, and returned to
     * the caller as the result.
     */
    private void onUpgradeSuccess(VersionInfo curUpgradeVer, Device curUpgradeDevice) {
        btnOk.setText(R.string.confirm);
        btnOk.setTag("ok");
        btnOk.setVisibility(View.VISIBLE);
        proBar.setVisibility(View.GONE);

        vFail.setImageResource(R.drawable.icon_upgrade_success);
        vFail.setVisibility(View.VISIBLE);

        String deviceName = getDeviceName(curUpgradeVer.deviceType);
        tvProgressTitle.setText(getString(R.string.dev_upgrade_success_, deviceName));
        tvProgressMsg.setText("");

        // By this point the BLE device, if any, has already completed, so its new version is
        // recorded too.
        if (bleVer != null) {
            bleVer.curVerCode = bleVer.newVerCode;
            bleVer.curVerName = bleVer.newVerName;
            SPUtils.save("sp_key_device_version_" + (int) bleDevice.deviceType, bleVer.newVerName);
        }

        curUpgradeVer.curVerCode = noxVer.newVerCode;
        curUpgradeVer.curVerName = noxVer.newVerName;
        curUpgradeDevice.versionCode = noxVer.newVerCode;
        SPUtils.save("sp_key_device_version_" + (int) device.deviceType, noxVer.newVerName);

        Intent data = new Intent();
        data.putExtra("curVerCode", curUpgradeVer.curVerCode);
        data.putExtra("curVerName", curUpgradeVer.curVerName);

        setResult(RESULT_OK, data);
        // Clearing the running flags lets goBack leave and other screens start upgrades.
        isUpgradeOver = true;
        GlobalInfo.DEVICE_UPGRADING = false;
    }

    /**
     * Picks the failure text from the failing device's raw type code and hides the "next time"
     * button by the main device's type; marking the upgrade over lets the user leave or retry.
     */
    private void onUpgradeFail(VersionInfo curUpgradeVer, Device curUpgradeDevice) {
        vFail.setVisibility(View.VISIBLE);
        proBar.setVisibility(View.GONE);
        String failReason;
        String deviceName = getDeviceName(curUpgradeDevice.deviceType);
        String title = getString(R.string.dev_upgrade_fail_, deviceName);
        switch (curUpgradeDevice.deviceType) {
            case 2:
            case 6:
            case 8:
            case 12:
                failReason = getString(R.string.nox1_update_fail1);
                break;
            case 10:
            case 16:
                failReason = getString(R.string.tips_bind_milky_err);
                break;
            case 26:
            case 27:
            case 28:
                failReason = getString(R.string.restonz5_update_fail_detail, deviceName);
                break;
            default:
                failReason = getString(R.string.err_dev_upgrade_fail_, deviceName);
                break;
        }
        tvProgressTitle.setText(title);
        tvProgressMsg.setText(failReason);
        mTvCancel.setVisibility(View.VISIBLE);

        btnOk.setTag("retry");
        btnOk.setText(R.string.retry);
        btnOk.setVisibility(View.VISIBLE);

        if (DeviceType.isMattress(device.deviceType)
                || DeviceType.isZ56(device.deviceType)
                || DeviceType.isSmartSocket(device.deviceType)) {
            btnNextTime.setVisibility(View.GONE);
        } else {
            btnNextTime.setVisibility(View.VISIBLE);
        }

        isUpgradeOver = true;
        GlobalInfo.DEVICE_UPGRADING = false;
    }

    @Override
    protected void onNetworkDisconnect() {
        super.onNetworkDisconnect();
        // Fails only mid-transfer: progress strictly between 0 and max-1. With a max of 100, a
        // drop at 50 fails the upgrade, while a drop at 99 is the expected reboot and at 0 nothing
        // has started.
        if (upgradeTask != null && proBar.getProgress() > 0 && proBar.getProgress() < proBar.getMax() - 1) {
            upgradeTask.onProgressUpdate(UPGRADE_FAIL);
        }
    }

    /**
     * Manager callbacks may arrive on another thread, so every branch hops to the UI thread before
     * touching views or task state.
     */
    private BaseCallback callback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager deviceManager,
                                  String deviceId, final CONNECTION_STATE state) {
            LogUtil.log(TAG + " onStateChange-----------state:" + state + ",deviceManager:" + deviceManager);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A disconnect right after the initial connect attempt fails the device that
                    // would have gone first; any other disconnect schedules a reconnect 2 seconds
                    // later through the progress bar's handler.
                    if (state == CONNECTION_STATE.DISCONNECT) {
                        if (connect4Upgrade) {
                            connect4Upgrade = false;
                            Device cd;
                            VersionInfo cv;
                            if (bleDevice != null) {
                                cd = bleDevice;
                                cv = bleVer;
                            } else {
                                cd = device;
                                cv = noxVer;
                            }
                            onUpgradeFail(cv, cd);
                        } else {
                            // 未连接状态, 尝试连接
                            proBar.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    socketManager.connectDevice();
                                }
                            }, 2000);
                        }
                    } else if (state == CONNECTION_STATE.CONNECTED) {
                        if (connect4Upgrade) {
                            connect4Upgrade = false;
                            socketManager.attendDeviceNetWork(device.deviceId, device.deviceType);
                            upgradeTask = new UpgradeTask();
                            upgradeTask.execute();
                        } else {
                            // Wakes any thread waiting on upgradeLock once the connection is back.
                            synchronized (upgradeLock) {
                                upgradeLock.notify();
                            }
                        }
                    }
                }
            });

        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            // Type 7 callbacks are still handled, just not logged.
            if (callbackData.getType() != 7) {
                LogUtil.log(TAG + " onDataCallback cd:" + callbackData);
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (callbackData.getType() == 256) {// 命令回包
                        if (callbackData.getNotifyType() == 32) {// 启动升级回包
                            // 收到的是升级命令回包, 判断是否成功
                            if (!callbackData.isSuccess()
                                    && upgradeTask != null
                                    && upgradeTask.curUpgradeDevice == device
                                    && retryUpgradeNoxCount < 3) { // 如果失败，则重试3次升级命令
                                // A rejected start command for the main device is resent by
                                // rerunning the task's setup and send steps directly on the UI
                                // thread, then re-arming the 30-second timeout; for example counts
                                // 0, 1, 2 allow three resends, and a fourth rejection is left to
                                // the timeout.
                                retryUpgradeNoxCount++;
                                upgradeTask.onPreExecute();
                                upgradeTask.doInBackground();
                                proBar.removeCallbacks(upgradeTask.timeoutTask);
                                proBar.postDelayed(upgradeTask.timeoutTask, WAIT_TIMEOUT);
                            }
                        } else if (callbackData.getNotifyType() == 33) {
                            // The result is cast to a SocketFrame; a message type of -1 marks the
                            // upgrade as failed.
                            Object obj = callbackData.getResult();
                            SocketFrame socketFrame = (SocketFrame) obj;
                            if (socketFrame.getMsgType() == -1) {
                                if (upgradeTask != null) {
                                    upgradeTask.onProgressUpdate(UPGRADE_FAIL);
                                }
                            } else {
                                // Payload layout read here: bytes 0-1 length, 2-15 serial as text,
                                // 16-17 type, 18 status, 19 percentage as a signed byte.
                                byte[] msgBodyArr = socketFrame.getMsgContent();
                                short len = ByteUtils.byte2short(msgBodyArr, 0);
                                String deviceSN = new String(msgBodyArr, 2, 14);
                                short pType = ByteUtils.byte2short(msgBodyArr, 16);    // 类型
                                byte status = msgBodyArr[18]; // 当前升级状态
                                int preScore = msgBodyArr[19];        // 当前升级百分比
                                LogUtil.log(TAG + " firmware upgrade deviceId:" + deviceSN + ",type:" + pType + ",status:" + status + ",progress:" + preScore);
                                if (upgradeTask != null) {
                                    // Reported progress is clamped to max-1 so the device's own
                                    // 100% enters the reboot stage rather than completing; with a
                                    // max of 100 a report of 100 becomes 99. Only increases are
                                    // forwarded, so repeated or lower reports are dropped.
                                    if (preScore > proBar.getMax() - 1) {
                                        preScore = proBar.getMax() - 1;
                                    }
                                    if (preScore > 0 && preScore > proBar.getProgress()) {
                                        upgradeTask.onProgressUpdate(PROGRESS_UPGRADE, preScore);
                                    }
                                }
                            }
                        }
                    } else if (callbackData.getType() == 1025) {// 系统消息
                        LogUtil.logTemp(TAG+"  接收到上线信息");
                        // Online notices count only while waiting at the reboot stage; at any
                        // other progress they are ignored.
                        if (upgradeTask != null && proBar.getProgress() == proBar.getMax() - 1) {
                            int msgType = (Byte) callbackData.getResult();
                            if (msgType == 1) { // 上线通知
                                if (upgradeTask.curUpgradeDevice == device) {
                                    // With a Nox1 main device and an active RestOn scene, a notice
                                    // not from the BLE device's type does nothing, leaving
                                    // completion to onLineTimeoutTask.
                                    if (SceneUtils.hasRestOn() && DeviceType.isNox1(device.deviceType)
                                            && !(bleDevice != null && callbackData.getDeviceType() == bleDevice.deviceType)) {
                                        //NOX1升级，有正在使用中的高级定制，并且是NOX1升级nox返回
                                    } else {
                                        //其他都通过
                                        proBar.removeCallbacks(upgradeTask.onLineTimeoutTask);
                                        upgradeTask.onProgressUpdate(PROGRESS_UPGRADE, proBar.getMax());
                                    }
                                } else if (upgradeTask.curUpgradeDevice == bleDevice) {
                                    LogUtil.logTemp(TAG+"   Nox升级蓝牙设备成功");
                                    // The BLE version is marked current before the task switches
                                    // to the main device.
                                    bleVer.curVerCode = bleVer.newVerCode;
                                    bleVer.curVerName = bleVer.newVerName;

                                    proBar.removeCallbacks(upgradeTask.onLineTimeoutTask);
                                    upgradeTask.onProgressUpdate(PROGRESS_UPGRADE, proBar.getMax());
                                }
                            }
                        }
                    }

                }
            });

        }

    };

    private String getDeviceName(short deviceType) {

        return SleepUtil.getDeviceTypeName(deviceType);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            //当点击系统返回键时
            case KeyEvent.KEYCODE_BACK:
                goBack();
                return true;
        }
        return false;
    }

    /**
     * Monitor notified from the callback when the connection returns.
     */
    private final Object upgradeLock = 0;

    /**
     * Starts true so back exits before any task exists; each UpgradeTask sets it false until
     * success or failure.
     */
    private boolean isUpgradeOver = true;

    /**
     * One task covers the whole sequence: the device is chosen once in onPreExecute when still
     * null, then reused across command resends and switched from BLE to the main device when BLE
     * completes.
     */
    private final class UpgradeTask extends AsyncTask<Void, Integer, Void> {
        Device curUpgradeDevice;
        VersionInfo curUpgradeVer;

        /**
         * Armed 30 seconds after each intermediate progress update and removed by any later
         * PROGRESS_UPGRADE update, so it fires only after 30 seconds without progress.
         */
        private Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(UPGRADE_FAIL);
            }
        };

        /**
         * Treats a missing online notice as completion once the reboot wait expires.
         */
        private Runnable onLineTimeoutTask = new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(PROGRESS_UPGRADE, proBar.getMax());
            }
        };

        UpgradeTask() {
            retryUpgradeNoxCount = 0;
            isUpgradeOver = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!GlobalInfo.DEVICE_UPGRADING) {
                GlobalInfo.DEVICE_UPGRADING = true;
            }
            // Only the first call chooses the device; reruns after a switch or resend keep the
            // current one.
            if (curUpgradeDevice == null) {
                if (bleDevice != null) {
                    curUpgradeDevice = bleDevice;
                    curUpgradeVer = bleVer;
                } else {
                    curUpgradeDevice = device;
                    curUpgradeVer = noxVer;
                }
            }
            initUpdatingUI(curUpgradeDevice);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The first update is 0, which takes the intermediate branch and arms the first
            // timeout even before the command is sent.
            publishProgress(PROGRESS_UPGRADE, 0);
            if (realUpgrade) {
                // The version code is sent scaled by 100 and rounded to a short, so a code of 2 is
                // sent as 200.
                socketManager.updateFireware(curUpgradeDevice.deviceId, (short) Math.round(curUpgradeVer.newVerCode * 100.0F), curUpgradeDevice.deviceType, 3);
            }
            return null;
        }

        /**
         * values[0]: 升级状态（1: 升级进行中; -1表示升级失败）
         * values[1]: 升级百分比
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Timeouts and callbacks can arrive after the activity is gone; those updates are
            // dropped.
            if (!ActivityUtil.isActivityAlive(NoxUpgradeActivity.this)) {
                return;
            }
            int state = values[0];
            if (state == UPGRADE_FAIL) {
                onUpgradeFail(curUpgradeVer, curUpgradeDevice);
                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, curUpgradeDevice.deviceType, getString(R.string.update_device_fail));
            } else if (state == PROGRESS_UPGRADE) {
                proBar.removeCallbacks(timeoutTask);
                int process = values[1];
                proBar.setProgress(process);
                String deviceName = getDeviceName(curUpgradeVer.deviceType);
                // At max-1 the device is rebooting: the main device is given 60 seconds and the
                // BLE device 30 seconds to report online.
                if (process == proBar.getMax() - 1) {
                    tvProgressTitle.setText(getString(R.string.tips_reboot_title_, deviceName));
                    tvProgressMsg.setText(getString(R.string.tips_reboot_msg_, deviceName));
                    if (curUpgradeDevice == device) {
                        proBar.postDelayed(onLineTimeoutTask, 60000);
                    } else {
                        proBar.postDelayed(onLineTimeoutTask, 30 * 1000);
                    }
                } else if (process == proBar.getMax()) {
                    curUpgradeVer.updateType = 0;

                    // After the BLE device completes, the same task switches to the main device
                    // and reruns its setup and send steps instead of finishing; the statistic
                    // below then carries the main device's type.
                    if (curUpgradeDevice == bleDevice) {
                        curUpgradeDevice = device;
                        curUpgradeVer = noxVer;
                        onPreExecute();
                        doInBackground();
                    } else {
                        onUpgradeSuccess(curUpgradeVer, curUpgradeDevice);
                    }
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, curUpgradeDevice.deviceType, getString(R.string.update_device_success));
                } else {
                    // Any other value is an intermediate step: the timeout is re-armed after each
                    // one, and the timeout statistic is logged only on the first.
                    if (!isTimeOut) {
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, curUpgradeDevice.deviceType, getString(R.string.update_time_out));
                    }
                    isTimeOut = true;
                    proBar.postDelayed(timeoutTask, WAIT_TIMEOUT);
                }
            }
        }
    }
}
