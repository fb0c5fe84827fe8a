/*
 * Main screen: a four-tab host that swaps fragments through a radio group, and the place where the
 * sleep scene is started. Each onResume resolves the central manager and the monitor and sleep-aid
 * device types for the value 100, registers a callback, and connects the manager if needed;
 * onPause removes the callback. The callback reports scene-start results and forwards device log
 * strings. doStartSleep checks Bluetooth, network and device state, then startSceneIfNeed and
 * startSleepScene build the config and either start the scene or connect. A broadcast receiver
 * clears the cached scene item, checks the auto-start clock each minute and reconnects network
 * devices when connectivity returns.
 */
package com.renledex.xiangshui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.jpush.android.api.JPushInterface;

import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.bean.UserAdBean;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.interfs.IProgressListener;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ClientAnalyzeData;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.WifiMattressManager;
import com.renledex.xiangshui.devicemanager.manager.Z6Manager;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.devices.activitys.SelectDeviceActivity2;
import com.renledex.xiangshui.mine.MineFragment;
import com.renledex.xiangshui.mine.activitys.MessageCenterActivity;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.reports.fragments.ReportFragment;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.HomeFragment2;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.GuideActivity;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.WiFiUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
        RadioGroup.OnCheckedChangeListener {


    /**
     * Custom broadcast actions handled by the receiver below. The album-list action clears the
     * scene item and may drop the current album music; the scene-item action only clears the scene
     * item.
     */
    public static final String ACTION_HOME_FRAGMENT_ALBUM_LIST_CHANGED = "action_home_fragment_album_list_changed";
    public static final String ACTION_SCENEITEM_CHANGED = "action_sceneitem_changed";

    /**
     * Preference flag read in init; while it is false, the description address is re-saved in the
     * background on every init.
     */
    public static final String NETURL_2_NATIVE = "netURL_2_native";
    /**
     * Static, so it is shared by every instance; init sets it false when the screen is reached
     * from the guide screen with go_to_device set.
     */
    public static boolean STATUS_SHOW_GUIDE_DIALOG = true;

    /**
     * Prefix joined with an ad id; holds the image URL last downloaded for that ad, which onCreate
     * compares against to decide on a new download.
     */
    public static final String KEY_AD_BITMAP_URL = "ad_bitmap_url";
    /**
     * Prefix joined with an ad id; set true by DownloadUserAd only after a download reports 100%
     * progress.
     */
    public static final String KEY_HAS_AD = "boolean_ad";
    /**
     * Preference key holding the raw ad JSON that parseUserAd reads.
     */
    public static final String VALUE_USER_AD = "user_ad";
    public static final String VALUE_SCENE_BANNER = "value_banner";

    /**
     * Starts at -1, the same value as NotFriend; it is only read through the getter.
     */
    protected int friendReportIndex = -1;


    public int getFriendReportIndex() {
        return friendReportIndex;
    }

    /**
     * Scene item for the next start; the receiver clears it, and startSceneIfNeed fills it with
     * the default item when no usable music is current.
     */
    public SceneItem sceneItem;

    /**
     * Fields are bound by ButterKnife.inject. A check change on this group drives all fragment
     * swaps through onCheckedChanged.
     */
    @InjectView(R.id.main_rg_menus)
    RadioGroup rg_menus;
    @InjectView(R.id.main_menu_dt_scene)
    RadioButton rbScene;
    @InjectView(R.id.main_menu_dt_reports)
    RadioButton rbReport;
    /**
     * Despite its name, this button selects TAB_CONTROL.
     */
    @InjectView(R.id.main_menu_dt_control)
    RadioButton rbFound;
    @InjectView(R.id.main_menu_dt_mine)
    RadioButton rbMine;

    /**
     * Intent extra read by init and onNewIntent; a missing value defaults to TAB_SCENE.
     */
    public static final String EXTRA_TAP = "tab";
    public static final int NotFriend = -1;
    public static final int TAB_SCENE = 1;
    public static final int TAB_REPORT = 2;
    public static final int TAB_CONTROL = 3;
    public static final int TAB_MINE = 4;
    /**
     * changeTab has no case for this value, so passing it only records the index and checks no
     * button.
     */
    public static final int TAB_DEVICE = 5;


    /**
     * Starts at 0, which matches no tab, so the first changeTab always goes ahead.
     * onCheckedChanged also writes it, keeping it in step with user taps.
     */
    private int tabIdex;
    /**
     * Mine and control fragments are created once and reused; the reports fragment is replaced by
     * a new instance on each selection.
     */
    private BaseFragment mMineFragment, mReportsFragment, controlFragment;
    private HomeFragment2 homeFragment;


    /**
     * These four fields are refreshed by initData on every resume. noxManager is only assigned
     * when the sleep-aid type is 24, so otherwise it keeps its earlier value.
     */
    private CentralManager mSleepManager;
    private short monitorDeviceType;
    private short sleepHelperDeviceType;
    private INoxManager noxManager;

    /**
     * Registered in onResume and removed in onPause, so scene results and log data reach this
     * screen only while it is in the foreground.
     */
    private BaseCallback mBaseCallBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String mac, CONNECTION_STATE state) {

        }

        @Override
        public void onDataCallback(CallbackData cd) {
            // Data types 7, 65, 10001 and 10008 are left out of the log line; every other type is
            // logged.
            int type = cd.getType();
            if (type != 7
                    && type != 65
                    && type != 10001
                    && type != 10008) {
                LogUtil.log(TAG + " onDataCallback cd:" + String.valueOf(cd));
            }
            // The handling touches views, dialogs and the home fragment, so it runs on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int type = cd.getType();
                    switch (type) {
                        case 6000:
                            // Type 6000 is acted on only when its result equals 100; any other
                            // result is ignored.
                            if ((Integer) cd.getResult() == 100) {
                                hideLoading();
                                // && binds tighter than ||, so the status is forced to 0 when (no
                                // monitor and a Nox is present) or (no heart-breath device and no
                                // sleep-aid device). A status of 0 can never match the
                                // early-return codes below.
                                if(monitorDeviceType == -1 && SceneUtils.hasNox() || !SceneUtils.hasHeartBreathDevice() && sleepHelperDeviceType == -1){
                                    cd.setStatus(0);
                                }
                                // For these two models, statuses 15, 13 and 12 go to
                                // checkNoxStatus and return early, skipping both the success
                                // handling and the status view refresh.
                                if(SceneUtils.hasNox1() || SceneUtils.hasNox2W()) {
                                    if (cd.getStatus() == 15 || cd.getStatus() == 13 || cd.getStatus() == 12) {
                                        SleepUtil.checkNoxStatus(mContext, cd.getStatus());
                                        return;
                                    }
                                }
                                boolean startSuccess = cd.isSuccess();
                                LogUtil.log(TAG + " start scene res:" + startSuccess);
                                // On success the scene is marked running. Auto starts show the
                                // alarm tips, manual starts update the scene status, and both
                                // refresh the home view. On failure the dialog names the sleep-aid
                                // type when a Nox is present, otherwise the monitor type.
                                if (startSuccess) {
                                    GlobalInfo.setSceneStatus(true);
                                    if (GlobalInfo.isSceneAutoStart()) {
                                        if(homeFragment!=null){
                                            homeFragment.showAlarmTipsIfNeed();
                                        }
                                    } else {
                                        SceneUtils.updateSceneStatus();
                                    }
                                    initSceneStatusView();
                                } else {
                                    DialogUtil.showConnectFailDialg(SceneUtils.hasNox() ?  sleepHelperDeviceType : monitorDeviceType, mContext);
                                }
                            }
                            break;
                        case 7018:
                            // Type 7018 carries a log string; a non-empty string is passed to the
                            // statistics log and echoed locally.
                            String strLog = (String) cd.getResult();
                            if (!TextUtils.isEmpty(strLog)) {
                                StatisticsLog.statisticSabLog(strLog);
                                LogUtil.e(TAG,"=====香薰灯日志strLog===:"+strLog);
                            }
                            break;
                    }
                }
            });

        }
    };


    @Override
    public void init(Bundle paramBundle) {

        // Device selection opens only when the caller is the guide screen (mFrom) and the
        // go_to_device extra is set.
        boolean go_to_device = getIntent().getBooleanExtra("go_to_device", false);
        if (GuideActivity.class.getSimpleName().equals(mFrom) && go_to_device) {
            //设置第一次进入引导页面之后不自动弹框
            STATUS_SHOW_GUIDE_DIALOG = false;

            // Started before the layout is set; the flags put it in a new task and clear any
            // activities above an existing instance.
            Intent iDevice = new Intent(this, SelectDeviceActivity2.class);
            iDevice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            iDevice.putExtra("extra_from", getIntent().getStringExtra("extra_from"));
            startActivity(iDevice);
        }
        setContentView(R.layout.activity_main);

        // Views must be injected before changeTab below, which checks the injected radio buttons.
        ButterKnife.inject(this);
        initListener();
        if (!mSp.getBoolean(NETURL_2_NATIVE, false)) {
            getNetServerDescURL();
        }
        // The listener must be set before changeTab: checking a button fires onCheckedChanged,
        // which is what actually adds the fragment. Without it no fragment would be shown.
        rg_menus.setOnCheckedChangeListener(this);
        int tap = getIntent().getIntExtra(EXTRA_TAP, TAB_SCENE);
        changeTab(tap);
        if (tap == TAB_REPORT) {
            // Because onCheckedChanged has just created the reports fragment for TAB_REPORT, the
            // reference exists by this point even if the fragment transaction has not run yet.
            int starttime = getIntent().getIntExtra("starttime", 0);
            if (starttime != 0) {
                //设置日报当前显示是的日期
                setDayReport(1, starttime);
            }
        }
        setJpushTag();
        initPushIntent(getIntent());

        // The device service is started on every init; a running service just receives another
        // start request.
        startService(new Intent(mContext, DeviceService.class));

        ClientAnalyzeData.uploadErrHistory(GlobalInfo.user.getUserId());

        // Registered here and unregistered in onDestroy. It covers the two custom actions, the
        // system minute tick and connectivity changes.
        IntentFilter filter = new IntentFilter(ACTION_HOME_FRAGMENT_ALBUM_LIST_CHANGED);
        filter.addAction(ACTION_SCENEITEM_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
    }

    private void initData() {
        // The manager and both device types are looked up with the same value, 100, which
        // startSleepScene also passes to sceneStart.
        mSleepManager = SceneUtils.getCenteralManager(this, 100);
        monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
        sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
        if (sleepHelperDeviceType == 24) {
            // Assumes the manager returned for sleep-aid type 24 implements INoxManager.
            noxManager = (INoxManager) DeviceManager.getManager(mContext, SceneUtils.getDevice(sleepHelperDeviceType));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // initData runs before registerCallback so the callback is attached to the manager
        // resolved on this resume. A connection is requested only when the manager is not already
        // connected.
        initData();
        registerCallback();
        SceneUtils.initSleepDotSceneStatus();
        LogUtil.log(TAG + " onResume mSleepManager:" + mSleepManager);
        if(!mSleepManager.isConnected()){
            mSleepManager.connectDevice();
        }
        // Asks the Nox manager for its log, only when a NoxSab device is present and a Nox manager
        // was resolved.
        if(SceneUtils.hasNoxSab() && noxManager != null){
            noxManager.logGet();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Repeats init's tab and report-date handling for intents delivered to the running
        // instance; here the push extras are handled before the report date is set.
        int tap = intent.getIntExtra(EXTRA_TAP, TAB_SCENE);
        changeTab(tap);
        initPushIntent(intent);
        if (tap == TAB_REPORT) {
            int starttime = intent.getIntExtra("starttime", 0);
            if (starttime != 0) {
                //设置日报当前显示是的日期
                setDayReport(1, starttime);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.log(TAG + " onPause------------");
        // Mirrors the registration in onResume, so each resume registers once and each pause
        // removes it.
        unRegisterCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in init.
        unregisterReceiver(receiver);
        ButterKnife.reset(this);
        LogUtil.log(TAG + " onDestroy------------");
    }

    private void registerCallback() {
        if (mSleepManager != null) {
            // The callback is registered under this activity's TAG.
            mSleepManager.registCallBack(mBaseCallBack, TAG);
        }
    }

    private void unRegisterCallback() {
        if (mSleepManager != null) {
            mSleepManager.unRegistCallBack(mBaseCallBack);
        }
    }

    public void initSceneStatusView(){
        // Returns early when the activity is no longer alive, because this is also reached from
        // the device callback.
        if(!ActivityUtil.isActivityAlive(this)){
            return;
        }
        if(homeFragment!=null){
            homeFragment.initSceneStatusView();
        }
    }


    /** 后台重新保存描述地址 */
    private void getNetServerDescURL(){
        // Runs reSaveDescURL off the main thread; onPostExecute adds nothing, and the
        // NETURL_2_NATIVE flag is not changed here.
        new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void... params) {
                SleepUtil.reSaveDescURL();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    private void initPushIntent(Intent intent) {
        //对JPush推送的通知进行处理
        if (null != intent && null != intent.getStringExtra("extra_type")) {
            // Only intents carrying extra_type are treated as pushes. Type "0" maps extra_page
            // codes to an activity or a tab, with "1" and unknown codes doing nothing; any other
            // type opens extra_page in a web view.
            String page = intent.getStringExtra("extra_page");
            String extra_type = intent.getStringExtra("extra_type");

            LogUtil.logE(TAG + "推送过来的，type:" + extra_type + "----page:" + page);

            if ("0".equals(extra_type)) {
                if ("1".equals(page)) {
                    // 音乐通知不处理
                } else if ("2".equals(page)) {
                    // 消息页面
                    startActivity(MessageCenterActivity.class);
                } else if ("3".equals(page)) {
                    // 首页---智能场景
                    changeTab(TAB_SCENE);
                } else if ("4".equals(page)) {
                    // 设备页面
                    startActivity(DeviceActivity.class);
                } else if ("5".equals(page)) {
                    // 报告页面
                    changeTab(TAB_REPORT);
                } else if ("6".equals(page)) {
                    // 管理页面(发现页)
                    changeTab(TAB_CONTROL);
                }
            } else {

                startWebviewActivity(page, false);
            }
        }
    }


    public void setDayReport(int reportType, int starttime) {
        // reportType is not used; only starttime is forwarded, and only when a reports fragment
        // exists.
        if (mReportsFragment != null) {
            ((ReportFragment) mReportsFragment).setStarttime(starttime);
        }
    }


    private void setJpushTag() {
        // The language code has hyphens turned into underscores and becomes the only push tag; the
        // alias is the user id as a string.
        String lc = LanguageUtil.getLanguage(this);
        if (lc != null) {
            lc = lc.replace("-", "_");
        } else {
            LogUtil.logTemp(TAG + "   设置Jpush的Tag失败");
        }

        Set<String> tagSet = new HashSet<>();
        tagSet.add(lc);
        JPushInterface.setAliasAndTags(this, "" + GlobalInfo.user.getUserId(), tagSet);
        LogUtil.logE(TAG + " 用户ID: " + GlobalInfo.user.getUserId());
    }


    public void changeTab(int index) {
        // Does nothing when the index equals tabIdex. Otherwise checking the button fires
        // onCheckedChanged, which fills the fragment. Example: from tab 1, changeTab(2) sets
        // tabIdex to 2 and checks rbReport, and the report fragment is filled.
        if (tabIdex != index) {
            tabIdex = index;
            switch (index) {
                case TAB_SCENE:
                    rbScene.setChecked(true);
                    break;
                case TAB_REPORT:
                    rbReport.setChecked(true);
                    break;
                case TAB_CONTROL:
                    rbFound.setChecked(true);
                    break;
                case TAB_MINE:
                    rbMine.setChecked(true);
                    break;
            }
        }
    }

    private void fillMineFragment() {
        // Created lazily and reused on later selections.
        if (mMineFragment == null) {
            mMineFragment = new MineFragment();
        }
        fillFragment(mMineFragment);
    }

    private void fillControlFragment() {
        if (controlFragment == null) {
            controlFragment = new ControlFragment();
        }
        fillFragment(controlFragment);
    }


    private void fillReportsFragment() {
        // Always builds a new ReportFragment, so report state set on the earlier instance is not
        // carried over.
        mReportsFragment = new ReportFragment();
        fillFragment(mReportsFragment);
    }

    private void fillHomeFragmen() {
        if (homeFragment == null) {
            homeFragment = new HomeFragment2();
        }
        fillFragment(homeFragment);
    }

    public void fillFragment(BaseFragment fragment) {
        // Replaces only when the fragment is not already added. commitAllowingStateLoss avoids an
        // exception when the commit comes after the state was saved, at the cost that the change
        // may not be restored.
        if (!fragment.isAdded()) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_fl_content, fragment)
                    .commitAllowingStateLoss();
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Reads the group's current checked id rather than the checkedId argument; each case
        // records the tab index and fills its fragment.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.main_menu_dt_control:
                tabIdex = TAB_CONTROL;
                fillControlFragment();
                break;
            case R.id.main_menu_dt_mine:
                tabIdex = TAB_MINE;
                fillMineFragment();
                break;
            case R.id.main_menu_dt_reports:
                tabIdex = TAB_REPORT;
                fillReportsFragment();
                break;
            case R.id.main_menu_dt_scene:
                tabIdex = TAB_SCENE;
                fillHomeFragmen();
                break;
        }
        // The group background is reset after every check change.
        group.setBackgroundColor(getResources().getColor(R.color.COLOR_9));
    }


    @Override
    public void onClick(View view) {
    }

    /**
     * Static, so the double-press window is shared across instances; the timer in exitBy2Click
     * clears it.
     */
    private static Boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, so it never reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click(); // 调用双击退出函数
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void exitBy2Click() {
        Timer tExit = null;
        // The first press shows a toast and opens a 3000 ms window; a second press inside it pops
        // all activities through mApp. Example: presses at 0 s and 2 s exit; presses at 0 s and 4
        // s show the toast twice, because the flag was cleared at 3 s.
        if (!isExit) {
            isExit = true; // 准备退出
            Toast.makeText(this, getString(R.string.once_more_exit_app),
                    Toast.LENGTH_SHORT).show();
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 3000);
        } else {
            mApp.popAllActivity();
            this.overridePendingTransition(R.anim.mydialog_anim_in,
                    R.anim.mydialog_anim_out);
            System.gc();
        }
    }


    private void initListener() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are injected here as well as in init.
        ButterKnife.inject(this);
        LogUtil.log(TAG + " onCreate brand:" + Build.BRAND + ",model:" +Build.MODEL + ",ver:" + Build.VERSION.SDK_INT);

        // For each stored ad with status 0, a download starts when the URL stored for that id
        // differs from the ad's current imageUrl.
        ArrayList<UserAdBean> arrayList = parseUserAd(this);
        for (UserAdBean bean : arrayList) {
            if (bean != null && bean.status == 0) {
                String old_url = mSp.getString(KEY_AD_BITMAP_URL + bean.id, "");

                if (old_url != null && !old_url.equals(bean.imageUrl)) {
                    //地址出现变化,重新下载
                    DownloadUserAd task = new DownloadUserAd(bean);
                    // The thread-pool executor lets several ad downloads run in parallel instead
                    // of queuing on the serial default.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * 解析返回的自定义广告
     */
    public static ArrayList<UserAdBean> parseUserAd(BaseActivity activity) {
        // Returns an empty list when the preference is empty, the top-level status is non-zero, or
        // data or channelAds is missing. A JSONException keeps the ads parsed before it. Every
        // bean gets status 0.
        ArrayList<UserAdBean> arrayList = new ArrayList<>();
        String local = activity.mSp.getString(VALUE_USER_AD, "");
        if (TextUtils.isEmpty(local)) {
            return arrayList;
        }

        try {
            JSONObject job = new JSONObject(local);
            int status = job.optInt("status");
            if (status == 0) {
                JSONObject obj = job.optJSONObject("data");
                if (obj == null) {
                    return arrayList;
                }
                JSONArray array = obj.optJSONArray("channelAds");
                if (array == null) {
                    return arrayList;
                }

                for (int i = 0; i < array.length(); i++) {
                    // Null entries are skipped; each remaining object is copied field by field,
                    // with opt* defaults for missing keys.
                    JSONObject object = (JSONObject) array.get(i);
                    if (object == null) {
                        continue;
                    }
                    UserAdBean bean = new UserAdBean();
                    bean.status = 0;
                    bean.channelId = object.optString("channelId");
                    bean.content = object.optString("content");
                    bean.contentStatus = object.optInt("contentStatus");
                    bean.id = object.optLong("id");
                    bean.imageHref = object.optString("imageHref");
                    bean.imageUrl = object.optString("imageUrl");
                    bean.sortNum = object.optInt("sortNum");

                    arrayList.add(bean);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * 广告下载
     */
    private class DownloadUserAd extends AsyncTask<Void, Void, Boolean> {
        /**
         * The ad whose image this task downloads; its id keys both the file name and the
         * preference entries.
         */
        private UserAdBean userAdBean;
        private boolean result = false;

        public DownloadUserAd(UserAdBean bean) {
            userAdBean = bean;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Success is only reported when the progress listener sees 100; any exception is
            // logged and leaves result false.
            result = false;
            try {
                // Saved in Constants.AD_BITMAP_DIR under "ad.jpg" followed by the ad id, so each
                // ad keeps its own file.
                NetUtils.downloadFile(userAdBean.imageUrl, "ad.jpg" + userAdBean.id, Constants.AD_BITMAP_DIR, new IProgressListener() {
                    @Override
                    public void onProgressChanged(int progress) {
                        if (progress == 100) {
                            result = true;
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the main thread. The URL and has-ad flag are stored only after success, so a
            // failed download leaves the old URL and is retried on the next onCreate.
            if (aBoolean) {
                mSp.edit().putString(KEY_AD_BITMAP_URL + userAdBean.id, userAdBean.imageUrl).commit();
                mSp.edit().putBoolean(KEY_HAS_AD + userAdBean.id, true).commit();
            }
        }

    }


    public void doStartSleep() {
        // A first, manual start with no monitor device only clears the first-time flag and shows
        // the phone-placement dialog; the scene starts on a later call.
        if(!GlobalInfo.isSceneAutoStart()&&mSp.getBoolean("is_first_time", true) && monitorDeviceType == -1){
            mSp.edit().putBoolean("is_first_time",false).commit();

            DialogUtil.showSucceDialog(mContext,R.drawable.scene_pic_phone_placephone,getString(R.string.phone_put_way),getString(R.string.phone_put_way_tips));
        }else {

            // The precondition checks run only when no scene is running; a running scene goes
            // straight to startSceneIfNeed, which then only resets play flags.
            if (!GlobalInfo.getSceneStatus() ) {
                // Bluetooth is required for sleep-aid types 11 and 24, or when the monitor is a
                // BLE device and the sleep-aid type is not 2. The enable request uses code 2457
                // and this call returns without starting.
                if (sleepHelperDeviceType == 11
                        || sleepHelperDeviceType == 24
                        || (sleepHelperDeviceType != 2 &&
                        DeviceType.isBleDevice(monitorDeviceType))) {
                    if (!BluetoothUtil.isBluetoothEnabled()) {
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent,
                                2457);
                        return;
                    }
                }

                // Without a network, starting is refused when a mattress is present, or when the
                // sleep-aid type is 2 with a heart-breath or sleep-dot device.
                if (!NetUtils.isNetworkConnected(mContext) && (SceneUtils.hasMattress()
                        || sleepHelperDeviceType == 2 && (SceneUtils.hasHeartBreathDevice() || SceneUtils.hasSleepDot()))) {
                    DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
                    return;
                }

                // A Nox1 that is offline, paired with a heart-breath or sleep-dot device, shows
                // the connect-fail dialog instead of starting.
                if (SceneUtils.hasNox1() && (!GlobalInfo.isDeviceOnLine()) && (SceneUtils.hasHeartBreathDevice() || SceneUtils.hasSleepDot())) {
                    DialogUtil.showConnectFailDialg(sleepHelperDeviceType, mContext);
                    return;
                }
            }
            startSceneIfNeed();
        }
    }

    private void startSceneIfNeed() {
        // With a scene already running, nothing starts; this only clears needPlay and the current
        // music's open flag.
        if (GlobalInfo.getSceneStatus()) {
            if (sceneItem != null) {
                sceneItem.needPlay = false;
            }
            if (mSleepManager.getCurSleepAidAlbumMusic() != null) {
                mSleepManager.getCurSleepAidAlbumMusic().musicOpenFlag = 0;
            }
        } else {
            // The update check uses the sleep-aid type unless it is -1 or 20000, in which case the
            // monitor type is used. Example: sleep-aid 20000 means the monitor's type is checked.
            short deviceType = sleepHelperDeviceType != -1
                    && sleepHelperDeviceType != 20000 ?  sleepHelperDeviceType : monitorDeviceType;

            // The update check applies only to manual starts; when it returns true, the start is
            // abandoned.
            if (!GlobalInfo.isSceneAutoStart() && CheckUpdateUtil.checkUpdate(this, deviceType)) {
                return;
            }

            LogUtil.log(TAG + " startSceneIfNeed sceneItem:" + sceneItem + ",curMusic:" + mSleepManager.getCurSleepAidAlbumMusic());
            // An existing item never autoplays. Without one, the default item is used only when
            // there is no current album music or the current music is an alarm.
            if(sceneItem != null){
                sceneItem.needPlay = false;
            } else {
                if(mSleepManager.getCurSleepAidAlbumMusic() == null || mSleepManager.getCurSleepAidAlbumMusic().musicType == Music.MusicType.ALARM){
                    sceneItem = SceneUtils.getDefaultSceneItem();
                }
            }

            // For sleep-aid type 2 with music playing or album music set, the user must confirm.
            // Yes stops the app's music and starts with the default item; No leaves the scene
            // unstarted.
            if(sleepHelperDeviceType == 2 &&(AppManager.getInstance(this).musicIsPlaying(null) ||  mSleepManager.getCurSleepAidAlbumMusic() != null )) {
                hideLoading();
                LogUtil.e(TAG,"====mSleepManager.musicIsPlaying(null)===:"+mSleepManager.musicIsPlaying(null));
                // Captured before the dialog, because the Yes handler stops the music and would
                // change this state.
                final boolean musicIsPlay = mSleepManager.musicIsPlaying(null);
                DialogBean dBean = new DialogBean();
                dBean.setBtnLeftName(getString(R.string.no));
                dBean.setBtnRightName(getString(R.string.yes));
                dBean.setTitle(getString(R.string.title_sleepaid_nox_music));
                dBean.setContent(SleepUtil.appNamePlaceHolder(this, getString(R.string.Nox1_no_xmla_detail1)));
                DialogUtil.showUnifiedDialog(this, dBean, new UnifiedButtonListender() {

                    @Override
                    public void rightButton(CommonDialog dialog) {
                        AppManager.getInstance(mContext).musicStop(null);
                        sceneItem = SceneUtils.getDefaultSceneItem();
                        if(sceneItem != null){
                            if(musicIsPlay){
                                // needPlay follows whether music was playing when the dialog was
                                // built; playback is routed to the device.
                                sceneItem.needPlay = true;
                            }else{
                                sceneItem.needPlay = false;
                            }
                            LogUtil.e(TAG,"====nox1 sceneItem.needPlay===:"+sceneItem.needPlay);
                            sceneItem.playWay = Music.PlayWay.DEVICE;
                        }
                        startSleepScene();
                    }

                    @Override
                    public void leftButton(CommonDialog dialog) {

                    }
                },true);
            } else{
                startSleepScene();
            }
        }
    }

    private void startSleepScene() {
        // Builds the config from SceneUtils, then starts the scene or connects depending on the
        // connection state.
        Music curMusic = mSleepManager.getCurSleepAidAlbumMusic();

        GlobalInfo.isCloseMusicFromGesture = false;

        SleepSceneConfig config = SceneUtils.getSleepSceneConfig();
        // For a Nox sleep-aid manager, the light flag comes from a per-user preference, defaulting
        // to 1, and is narrowed to a byte.
        if (mSleepManager.getSleepAidManager() instanceof INoxManager){
            int lightFlag = SPUtils.getWithUserId("key_light_flag", 1).intValue();
            LogUtil.log(TAG + " startSleepScene lightFlag:" + lightFlag);
            if (config.light != null) {
                config.light.lightFlag = (byte) lightFlag;
            }
        }
        // Any current album music is attached with its open flag cleared; device-played music also
        // has its loading flag cleared.
        if(curMusic != null) {
            curMusic.musicOpenFlag = 0;
            LogUtil.e(TAG, "MainActivity==========music.isCourseXimalaYaMusic = false============");
            if(curMusic.playWay == Music.PlayWay.DEVICE) {
                curMusic.isLoading = false;
            }
            config.music = curMusic;
        }

        LogUtil.log(TAG + " startscene connS:" + mSleepManager.getConnectionState() + ",sleepHelperDeviceType:" + sleepHelperDeviceType + ",sleepHelperDeviceLineState:" + GlobalInfo.isDeviceOnLine());
        // When connected, the scene starts at once; the result arrives through the data callback.
        if( mSleepManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            boolean sceneAutoStart123 = GlobalInfo.isSceneAutoStart();
            mSleepManager.sceneStart(100,false, config);
        } else if(monitorDeviceType == -1 && SceneUtils.hasNox() || !SceneUtils.hasHeartBreathDevice() && sleepHelperDeviceType == -1){
            boolean sceneAutoStart123 = GlobalInfo.isSceneAutoStart();
            mSleepManager.sceneStart(100,false, config);

            if (SceneUtils.hasNox()) {
                mSleepManager.connectDevice();
            }
        } else {
            // In every other disconnected case the manager only connects; the scene is not started
            // in this call.
            boolean sceneAutoStart123 = GlobalInfo.isSceneAutoStart();
            mSleepManager.connectDevice();
        }
    }



    private void clearSceneItem(){
        // Clearing it makes the next startSceneIfNeed choose the item again.
        sceneItem = null;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(ACTION_HOME_FRAGMENT_ALBUM_LIST_CHANGED.equals(action)){
                // A missing extra counts as a device change, which resets
                // HomeFragment.startedAlbumId to -1.
                boolean sleepAidDeviceChanged = intent.getBooleanExtra("sleepAidDeviceChanged", true);
                if(sleepAidDeviceChanged){
                    HomeFragment.startedAlbumId = -1;
                }
                //重新配置
                clearSceneItem();

                LogUtil.log(TAG + " onReceive sleepAidDeviceChanged:" + sleepAidDeviceChanged + ",sceneStatus:" + GlobalInfo.getSceneStatus() + ",playing:" + mSleepManager.musicIsPlaying(null));
                // The current album music is dropped only when the device changed, no scene runs,
                // and either nothing is playing or the current music's config id passes
                // isSleepaceAlbum.
                if(sleepAidDeviceChanged && !GlobalInfo.getSceneStatus() && (!mSleepManager.musicIsPlaying(null)
                        || (mSleepManager.getCurSleepAidAlbumMusic() != null && SceneUtils.isSleepaceAlbum(mSleepManager.getCurSleepAidAlbumMusic().musicFromConfig.id)))){
                    mSleepManager.setCurSleepAidAlbumMusic(null);
                }

            } else if(ACTION_SCENEITEM_CHANGED.equals(action)){
                LogUtil.log(TAG + " clear sceneitem-----------");
                clearSceneItem();
            } else if(Intent.ACTION_TIME_TICK.equals(action)) {
                // The minute tick branches: phone-aided heart-breath setups check the auto-start
                // clock, sleep-dot setups refresh auto-start state, and Z5 setups refresh the home
                // fragment.
                LogUtil.log(TAG + " timetick hasheartbreath:" + SceneUtils.hasHeartBreathDevice() + ",sleepHelperDeviceType:" + sleepHelperDeviceType + ",monitorDeviceType:" + SceneUtils.getMonitorDeviceType(100));

                if(SceneUtils.hasHeartBreathDevice() && DeviceType.isPhone(sleepHelperDeviceType)){
                    AutoStartClock autoStartConfig = AutoStartHelper.getMonitorConfigFromLocal(monitorDeviceType);
                    // The clock fires only when its flag is 1 and the current hour and minute
                    // match. Example: start 22:30 matches the 22:30 tick but not 22:31. Zeroing
                    // seconds does not change the hour or minute read.
                    if(autoStartConfig != null && autoStartConfig.flag == 1){
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);

                        if(autoStartConfig.startHour == hour && autoStartConfig.startMinute == minute){
                            // Marked as an auto start before doStartSleep, so its first-time
                            // dialog and update check are skipped.
                            GlobalInfo.setSceneAutoStart(true);
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                                    9, StatisticsLog.getSleepHelpDeviceType(), mContext.getString(R.string.clock_invalid));
                            doStartSleep();
                        }
                    }
                } else if(SceneUtils.hasSleepDot()) {
                    // When initSleepDotSceneStatus returns true, the scene is flagged as
                    // auto-started and the home view refreshed.
                    if(SceneUtils.initSleepDotSceneStatus()){
                        GlobalInfo.setSceneAutoStart(true);
                        initSceneStatusView();
                    }
                }else if (SceneUtils.hasZ5()){
                    if (homeFragment != null) {
                        homeFragment.refreshSleepFragment();
                    }
                }

            } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                // The network info is only used in log lines.
                final NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if(NetUtils.isNetworkConnected(context) || NetUtils.isWifiConnected(context)){
                    // Reconnection is posted through a view with a 1000 ms delay, and only the
                    // first matching device branch below runs.
                    rg_menus.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.log(TAG + " receiver connectivity net:" + NetUtils.isNetworkConnected(context) + ",wifi:" + NetUtils.isWifiConnected(context) + ",networkInfo:" + String.valueOf(networkInfo));

                            if(SceneUtils.hasNox1()){
                                INoxManager manager = (INoxManager) DeviceManager.getManager(mContext, SceneUtils.getDevice(SceneUtils.getSleepHelpDeviceType(100)));
                                if(!manager.isConnected()){
                                    LogUtil.log(TAG + " reconnect nox1---------------");
                                    manager.connectDevice();
                                }
                            }else if(SceneUtils.hasMattress()){
                                WifiMattressManager manager = (WifiMattressManager) DeviceManager.getManager(mContext, SceneUtils.getDevice(SceneUtils.getMonitorDeviceType(100)));
                                if(!manager.isConnected()){
                                    LogUtil.log(TAG + " reconnect mattress---------------");
                                    manager.connectDevice();
                                }
                            } else if(SceneUtils.hasZ56()){
                                // A Z5/Z6 reconnects on any network, or on Wi-Fi whose SSID does
                                // not start with "RestOn".
                                if(NetUtils.isNetworkConnected(context) || (NetUtils.isWifiConnected(context) && !WiFiUtil.getWiFiSSID().startsWith("RestOn"))){
                                    Z6Manager manager = (Z6Manager) DeviceManager.getManager(mContext, SceneUtils.getDevice(SceneUtils.getMonitorDeviceType(100)));
                                    if(!manager.isConnected()){
                                        LogUtil.log(TAG + " reconnect z56---------------");
                                        manager.connectDevice();
                                    }
                                }
                            } else if(SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw()){
                                // Nox2W and NoxSaw managers reconnect only while Wi-Fi is
                                // connected.
                                if(NetUtils.isWifiConnected(context)){
                                    INoxManager manager = (INoxManager) DeviceManager.getManager(mContext, SceneUtils.getDevice(SceneUtils.getSleepHelpDeviceType(100)));
                                    if(!manager.isConnected()){
                                        LogUtil.log(TAG + " reconnect nox2---------------");
                                        manager.connectDevice();
                                    }
                                }
                            }
                        }
                    }, 1000);
                } else {
                    LogUtil.log(TAG + " receiver connectivity disconnect networkInfo:" + networkInfo);
                }
            }

        }
    };


}
