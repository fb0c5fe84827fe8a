/*
 * Runs a firmware upgrade for the device passed in the intent and shows its progress on a score
 * bar. init loads the target version for the device type, gets the device's manager, registers a
 * callback and starts an UpdateTask, but only while the phone is on Wi-Fi. The background task
 * reconnects the device, queries its upgrade status, sends the upgrade command, then paces the bar
 * through a download phase (to 30), a disconnected install wait and a reconnect phase (to 99).
 * Success requires reconnection plus a matching version code. The three show methods switch the
 * screen, tag the OK button for click routing and set isUpgradeOver, which gates the back key.
 */
package com.renledex.xiangshui.common.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devices.activitys.SearchBleDeviceActivity;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.reports.view.ScoreBar;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;

import java.util.concurrent.CancellationException;

public class Nox2WUpgradeActivity extends BaseActivity {

    @InjectView(R.id.iv_fail)
    ImageView mIvFail;
    @InjectView(R.id.cv_progress)
    ScoreBar mCvProgress;
    @InjectView(R.id.tv_progress_title)
    TextView mTvProgressTitle;
    @InjectView(R.id.tv_progress_msg)
    TextView mTvProgressMsg;
    @InjectView(R.id.tv_see_fail_reason)
    TextView mTvSeeFailReason;
    @InjectView(R.id.btn_ok)
    Button mBtnOk;
    @InjectView(R.id.btn_next_time)
    Button mBtnNextTime;

    private Device mDevice;//升级的设备

    private Nox2WManager mManager;//设备管理类
    private VersionInfo mUpdateVer;//升级的版本信息
    /**
     * Replaced on every retry; the previous instance is cancelled first, and the callback nulls it
     * after a send failure.
     */
    private UpdateTask mUpdateTask;//升级的异步任务

    /**
     * The show methods store these tags on mBtnOk, and onClick compares them to decide whether OK
     * leaves or retries; TAG_UPDATING matches neither branch.
     */
    private final String TAG_UPDATING = "updating";
    private final String TAG_UPDATE_SUCCESS = "update_success";
    private final String TAG_UPDATE_FAILED = "updating_failed";

    /**
     * Created with the activity on the main thread, so Runnables posted from the callback can
     * touch the views.
     */
    private Handler mHandler = new Handler();

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_upgrade);
        ButterKnife.inject(this);

        // Requires a Serializable extra under "extra_device"; without it the activity throws
        // during init and cannot start.
        mDevice = (Device) getIntent().getSerializableExtra("extra_device");
        if (mDevice == null) {
            /**没有获取到设备*/
            throw new RuntimeException(TAG + "   传入设备为空，无法初始化");
        }

        /**获取升级版本*/
        mUpdateVer = GlobalInfo.getDeviceVersion(mDevice.deviceType);

        /**获取设备管理类*/
        mManager = (Nox2WManager) DeviceManager.getManager(mContext, mDevice);
        // The cast assumes the manager returned for this device is a Nox2WManager; registering
        // routes command results into mCallback.
        mManager.registCallBack(mCallback, TAG);

        /**开始升级的异步任务*/
        startUpdate();
    }

    private void startUpdate() {
        LogUtil.logTemp(TAG + "   开始升级");
        // Only the phone's Wi-Fi is checked; without it the failure screen appears at once, no
        // task is created, and isUpgradeOver becomes true so back still works.
        if (NetUtils.isWifiConnected(mContext)) {
            showUpdating();
            // An AsyncTask instance runs only once, so a retry builds a new one. Cancelling the
            // old task makes its next sleep throw, and AsyncTask skips onPostExecute for a
            // cancelled task, so it cannot overwrite the new screen.
            if (mUpdateTask != null) {
                mUpdateTask.cancel(true);
            }
            mUpdateTask = new UpdateTask();
            // The task blocks for minutes, so it runs on the thread pool rather than holding the
            // default serial executor.
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            /**WIFI未连接，升级失败*/
            showUpdateFailed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //  点击返回键返回
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed here; goBack decides whether leaving is allowed.
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @OnClick({R.id.tv_see_fail_reason, R.id.btn_ok, R.id.btn_next_time})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                if (TAG_UPDATE_SUCCESS.equals(v.getTag())) {
                    // When opened from the update check, OK just closes this page; otherwise the
                    // stored add-device source picks the destination, defaulting to the list
                    // value.
                    if (CheckUpdateUtil.class.getSimpleName().equals(mFrom)) {
                        finish();
                    } else {
                        String addDeviceFrom = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
                        if (addDeviceFrom.equals("add_device_from_add_device_list")) {
                            BindResultDialog.goMainActivityControlFragment(this, true);
                        } else if (addDeviceFrom.equals("add_device_from_nox2w_detail")) {
                            BindResultDialog.goMainActivityControlFragment(this, false);
                        } else {//注册添加设备
                            BindResultDialog.goMainActivity(this);
                        }
                    }
                } else if (TAG_UPDATE_FAILED.equals(v.getTag())) {
                    startUpdate();//重新开始升级
                }
                break;
            case R.id.tv_see_fail_reason:
                // The argument selects which failure-reason page to open.
                SleepUtil.deviceConnFailReasonH5(this, (short) 12);
                break;
            case R.id.btn_next_time:

                String addDeviceFrom = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
                // After the register flow the stored source is reset to the list default, so later
                // flows no longer take this branch.
                if (addDeviceFrom.equals("add_device_from_register")) {
                    BindResultDialog.goMainActivity(this);
                    mSp.edit().putString("add_device_from_key", "add_device_from_add_device_list").commit();
                } else {
                    if (SearchBleDeviceActivity.class.getSimpleName().equals(mFrom)) {
                        BindResultDialog.goMainActivityControlFragment(this, true);
                    } else {
                        finish();//关闭当前页面
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here makes the background loop stop at its next sleep instead of running on
        // after the page is gone.
        mManager.unRegistCallBack(mCallback);
        if (mUpdateTask != null) {
            mUpdateTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        // Registration is repeated on every resume, before super.onResume.
        mManager.registCallBack(mCallback, TAG);
        super.onResume();
    }

    private void showUpdating() {
        mIvFail.setVisibility(View.GONE);
        mTvSeeFailReason.setVisibility(View.GONE);
        mBtnNextTime.setVisibility(View.GONE);
        mBtnOk.setVisibility(View.GONE);
        // While upgrading OK is hidden and tagged as updating, so no click branch applies.
        mBtnOk.setTag(TAG_UPDATING);

        mCvProgress.setVisibility(View.VISIBLE);
        String title = getString(R.string.upgrade_, SleepUtil.getDeviceTypeName(mDevice.deviceType));
        mTvProgressTitle.setText(title);

        if (mDevice.deviceType == 23)
            mTvProgressMsg.setText(getString(R.string.sa_w_firmware_updating_detail, SleepUtil.getDeviceTypeName(mDevice.deviceType)));
        else
            mTvProgressMsg.setText(R.string.noxw_firmware_updating_detail);//升级描述
    }

    private void showUpdateFailed() {
        mCvProgress.setVisibility(View.GONE);
        // The bar is reset so a retry starts from empty; onPreExecute resets it again.
        mCvProgress.setProgress(0);

        mIvFail.setVisibility(View.VISIBLE);
        mIvFail.setImageResource(R.drawable.icon_upgrade_defeated);
        mTvSeeFailReason.setVisibility(View.GONE);
        mBtnNextTime.setVisibility(View.VISIBLE);
        mBtnOk.setVisibility(View.VISIBLE);
        mBtnOk.setText(R.string.retry);
        mBtnOk.setTag(TAG_UPDATE_FAILED);

        String title = getString(R.string.dev_upgrade_fail_, SleepUtil.getDeviceTypeName(mDevice.deviceType));
        String upgradeInfo = getString(R.string.sa_w_firmware_update_fail_detail, SleepUtil.getDeviceTypeName(mDevice.deviceType));//升级描述

        mTvProgressTitle.setText(title);
        mTvProgressMsg.setText(upgradeInfo);

        // Setting this lets the back key leave the failed screen.
        isUpgradeOver = true;
    }

    private void showUpdateOk() {
        mCvProgress.setVisibility(View.GONE);

        mIvFail.setVisibility(View.VISIBLE);
        mIvFail.setImageResource(R.drawable.icon_upgrade_success);
        mTvSeeFailReason.setVisibility(View.GONE);
        mBtnNextTime.setVisibility(View.GONE);
        mBtnOk.setVisibility(View.VISIBLE);
        mBtnOk.setText(R.string.confirm);
        mBtnOk.setTag(TAG_UPDATE_SUCCESS);

        String title = getString(R.string.dev_upgrade_success_, SleepUtil.getDeviceTypeName(mDevice.deviceType));
        mTvProgressTitle.setText(title);
        mTvProgressMsg.setText("");
        isUpgradeOver = true;
    }

    /**
     * Starts true so back works before any task has run; only onPreExecute sets it false, and both
     * result screens set it true again.
     */
    private boolean isUpgradeOver = true;
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String tag, CONNECTION_STATE state) {
            LogUtil.logE(TAG + "  连接状态回调：" + state);
        }

        @Override
        public void onDataCallback(final CallbackData result) {
            // Only results of type 81 are handled, which the log messages describe as the
            // upgrade-info send; other types are ignored.
            if (result.getType() == 81) {
                if (result.isSuccess()) {
                    LogUtil.logTemp(TAG + "   发送升级信息成功");
                } else {
                    LogUtil.logTemp(TAG + "   发送升级信息失败");
                    // Posting to mHandler keeps the task reference and the views on the main
                    // thread, the same thread that runs startUpdate and onPostExecute.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            /**升级指令发送失败，取消升级任务并显示失败*/
                            if (mUpdateTask != null) {
                                mUpdateTask.cancel(true);
                                // Nulling the reference makes a repeated failure report a no-op;
                                // with no task running nothing is shown.
                                mUpdateTask = null;
                                showUpdateFailed();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * 升级异步任务
     */
    class UpdateTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Bar value from 0 to 100, advanced only by the background thread; publishProgress passes
         * its value across, and onProgressUpdate only logs the field.
         */
        private int progress;
        /**
         * Defaults; once the update type is known, timeStep becomes timeout / 100, so each 1% of
         * the paced phases takes about a hundredth of the expected duration.
         */
        private int timeout = 200 * 1000;
        private int timeStep = 200;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LogUtil.logE(TAG + "  onPreExecute:" + progress);
            // Reset on the UI thread before the background work starts, so a retry begins at 0.
            progress = 0;
            mCvProgress.setProgress(progress);
            isUpgradeOver = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                /**发送升级指令*/
                LogUtil.logTemp(TAG + "   发送升级指令,设备是否连接：" + mManager.isConnected());
                // Read once up front because it drives both the upgrade command and the timeout
                // choice.
                byte updateType = mUpdateVer.getExtUpdateType();
                // If the device is offline, any pending attempt is stopped, then after 1 s a fresh
                // connect starts and the bar moves to 1.
                if (!mManager.isConnected()) {
                    mManager.connectStop();
                    publishProgress(progress++);
                    sleep(1000);
                    mManager.connectDevice();
                }

                // Polls every 6 s until connected or progress reaches 10; starting from 1 that is
                // at most 9 polls, about 54 s plus the earlier 1 s, which matches the 60 s failure
                // log. If the device was already connected, progress stays 0 and this loop is
                // skipped.
                while ((progress < 10) && (!mManager.isConnected())) {
                    publishProgress(progress++);
                    sleep(6000);
                }

                //设备连接上WIFI
                if (mManager.isConnected()) {
                    //设备已经自动升级完成
                    if (mManager.getVersionCode() == mUpdateVer.newVerCode) {
                        LogUtil.logTemp(TAG + "  设备在之前已经升级成功");
                        return true;
                    } else {//开始下发升级指令
                        // Up to 6 status queries, stopping at the first successful reply. The
                        // command is sent only when that reply reports status 0; any other status,
                        // or six failed queries, still moves on to the waiting phases.
                        for (int i = 0; i < 6; i++) {
                            CallbackData callbackData = mManager.updateStatusGet();
                            if (callbackData != null && callbackData.isSuccess()) {
                                Nox2Packet.UpdateStatusRsp rsp = (Nox2Packet.UpdateStatusRsp) callbackData.getResult();
                                LogUtil.logTemp(TAG + "   固件升级状态查询：" + rsp);
                                if (rsp.status == 0) {//0:空闲状态，可以下发升级指令
                                    mManager.updateFireware(mManager.getVersionCode(), mUpdateVer.newVerCode, updateType, mUpdateVer.fileUrl);
                                    LogUtil.logTemp(TAG + "   发送升级指令，旧版本：" + mManager.getVersionCode() + "   新版本：" + mUpdateVer.newVerCode + "   小版本号：" + updateType + "   升级路径：" + mUpdateVer.fileUrl);
                                }
                                break;
                            }
                        }

                        // The update type sets the expected duration: 3 gives 310000 ms, a 3100 ms
                        // step; 2 gives 160000 ms, a 1600 ms step; anything else gives 100000 ms,
                        // a 1000 ms step. Each branch also logs a statistic with its own label.
                        if (updateType == 3) {
                            timeout = (60 + 250) * 1000;
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.update_type3));
                        } else if (updateType == 2) {
                            timeout = (60 + 100) * 1000;
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.update_type2));
                        } else {
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.update_type1));
                            timeout = 100 * 1000;
                        }

                        timeStep = timeout / 100;
                        sleep(200);
                        /**类型3：查询固件下载进度*/
                        if (updateType == 3) {
                            int errCount = 0;//出错次数
                            int percent = 0, last_percent = 0;
                            int un_progress_nums = 0;//进度不更新的次数
                            /**下载阶段进度最多到30*/
                            while ((progress < 30) && (mManager.isConnected())) {
                                CallbackData callbackData = mManager.updateStatusGet();
                                if (callbackData.isSuccess()) {
                                    Nox2Packet.UpdateStatusRsp rsp = (Nox2Packet.UpdateStatusRsp) callbackData.getResult();
                                    if (rsp != null && rsp.status == 1) {
                                        percent = rsp.progress;
                                        // Counts consecutive replies whose percent has not
                                        // changed. More than 20 fails the upgrade; with the 3100
                                        // ms step that is roughly a minute without movement.
                                        if (percent == last_percent) {
                                            un_progress_nums++;
                                        } else {
                                            last_percent = percent;
                                            un_progress_nums = 0;
                                        }
                                        LogUtil.logTemp(TAG + "   固件下载进度：" + percent + "进度相同次数：" + un_progress_nums + "  到达20次就直接失败");
                                        if (un_progress_nums > 20) {
                                            return false;
                                        }
                                        // The device percent (0–100) is mapped to 0–33 in float:
                                        // 50 gives 16.67, rounded to 17, where integer division
                                        // would give 16. 89 gives 29.67, rounded to 30, which ends
                                        // the loop. The bar only moves forward.
                                        percent = Math.round(percent / (float) 3);//要转成浮点数否则算不准
                                        if ((percent >= 0) && (percent > progress)) {
                                            progress = percent;
                                            sleep(500);
                                        } else {
                                            sleep(timeStep);
                                        }
                                        // A good reply clears the error count, so only consecutive
                                        // errors count; the sixth one in a row fails the upgrade.
                                        errCount = 0;
                                    } else {
                                        LogUtil.logTemp(TAG + "   升级进度返回结果为空,或者未在升级状态 :" + rsp + "  错误次数：" + errCount);
                                        errCount++;
                                        sleep(timeStep);
                                    }
                                } else {
                                    ++errCount;
                                    LogUtil.logTemp(TAG + "   升级进度返回结果为空,状态：" + callbackData.getStatus() + "  错误次数：" + errCount);
                                }
                                if (errCount > 5) {//连续出错超过5次，失败
                                    LogUtil.logTemp(TAG + "  下载错误次数超过6次，升级失败");
                                    return false;
                                }
                                publishProgress(progress);
                            }
                        } else {
                            // Types without a progress query pace the bar to 31 at timeStep per
                            // step, for example 1600 ms per step for type 2.
                            wait2progress(30);
                        }

                        /**设备和手机断开连接*/
                        mManager.disconnect();
                        // The target is computed once at the call, so the bar advances 11 steps at
                        // timeStep while the device, now disconnected, installs.
                        wait2progress(progress + 10);//等待设备升级中

                        /**等待设备升级完成并重新连接*/
                        while ((progress < 99)) {
                            publishProgress(progress++);

                            /**手机WIFI断开，退出等待*/
                            if (!NetUtils.isWifiConnected(mContext)) {
                                break;
                            }

                            if (progress % 3 == 0)  {
                                mManager.connectDevice();//每3次主动连接一次设备
                            } else if(mManager.isConnected()){//已连接，结束等待
                                break;
                            }
                            sleep(timeStep);
                        }

                        /**判断升级是否成功，1版本号是否一致，2设备是否连接上*/
                        boolean isUpgradeSuccess = mManager.isConnected() && mManager.getVersionCode() == mUpdateVer.newVerCode;
                        if (isUpgradeSuccess) {
                            toProgress(99);
                        }

                        LogUtil.logTemp(TAG + "  升级结果，是否连接：" + mManager.isConnected() + "   设备升级后版本：" + mManager.getVersionCode() + "   需要升级的版本：" + mUpdateVer.newVerCode);
                        return isUpgradeSuccess;
                    }
                } else {
                    LogUtil.logTemp(TAG + "  60秒了，设备还连不上，升级失败");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logTemp(TAG + "  升级过程异常：" + e.getMessage());
            }
            return false;
        }

        /** 等待，任务已取消（重试、发送失败或页面销毁）时抛出异常结束任务 */
        private void sleep(long millis) {
            // Blocks only the background thread; cancellation is checked after each wait, so a
            // cancel takes effect within one step.
            SystemClock.sleep(millis);
            if (isCancelled()) {
                throw new CancellationException();
            }
        }

        private void wait2progress(int progressNum) {
            // The <= comparison leaves progress one past the target: from 0, wait2progress(30)
            // publishes 0 to 30 and ends at 31.
            while ((progress <= progressNum)) {
                publishProgress(progress++);
                sleep(timeStep);
            }
        }

        private void toProgress(int progressNum) {
            while ((progress <= progressNum)) {
                publishProgress(progress++);
                sleep(20);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            LogUtil.logTemp(TAG + "   升级进度：" + progress);
            // The bar shows the published value, which because of the post-increment is the value
            // before the step.
            mCvProgress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LogUtil.logTemp(TAG + "   升级结果：" + result);
            // Runs on the main thread; success also logs a statistic before switching to the OK
            // screen.
            if (result) {
                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.update_device_success));
                showUpdateOk();
            } else {
                showUpdateFailed();
            }
        }
    }//////////////////////////////////////////////////////////////////////////////////////  升级异步任务{end}

    private void goBack() {
        // While a task is running, back only shows a tip and the page stays.
        if (isUpgradeOver) {
            String addDeviceFrom = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
            LogUtil.eThrowable(TAG, "goBack================== addDeviceFrom:" + addDeviceFrom);
            // Only the list value goes to the control fragment; every other stored value,
            // including the detail one that onClick treats separately, goes to the main activity.
            if (addDeviceFrom.equals("add_device_from_add_device_list")) {
                BindResultDialog.goMainActivityControlFragment(this, true);
            } else {//注册添加设备
                BindResultDialog.goMainActivity(this);
            }
            finish();
        } else {
            DialogUtil.showTips(mContext, R.string.upgrading_not_exit);
        }
    }
}
