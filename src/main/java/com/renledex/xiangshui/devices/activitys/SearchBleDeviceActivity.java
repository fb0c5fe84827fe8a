/*
 * Scans for Bluetooth LE devices of the type passed in the "device_type" intent extra, lists them,
 * and on a tap connects to the chosen device and binds it to the user's account on the server.
 * initUI gets a manager from DeviceManager, attaches deviceFoundListener and starts a scan 300 ms
 * later; BleAdapter shows each address once. A tap takes one of three routes: types 12 and 23 open
 * Wi-Fi configuration, mattress types run BindMattressTask, and all other types run BindTask.
 * BindTask blocks its worker thread on connectLock until mCallback reports a login or a
 * disconnect, then binds and syncs device, scene and setting data; both tasks finish in goBack,
 * which checks firmware versions. The flags connRes, loginComplete, checkUpdate and needUpdate are
 * shared by the UI thread, the manager callbacks and the task threads.
 */
package com.renledex.xiangshui.devices.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.NoxUpgradeActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.YesNoDialog;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.WifiStatus;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IBleManager;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.BleManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2BManager;
import com.renledex.xiangshui.devicemanager.manager.RestonManager;
import com.renledex.xiangshui.devicemanager.manager.WifiMattressManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.devices.views.MattressLeftRightDialog;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.SelectDeviceTool;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 扫描以及点击蓝牙列表后连接设备页面
 */
public class SearchBleDeviceActivity extends BaseActivity {
    private ListView listView;
    /**
     * Type read from the "device_type" intent extra, or -1 when the extra is absent. It picks the
     * first manager, the title and the picture, and it keeps its value even when a tapped device
     * reports a different type.
     */
    private short deviceType;
    /**
     * Endless rotation for the refresh icon while a scan runs; initSearchView starts it and
     * initRefreshView clears it.
     */
    private RotateAnimation animation;
    private TextView tvRefresh;
    private ImageView ivRefresh;
    private BleAdapter bleAdapter;
    private View vRefresh;
    private SelectableRoundedImageView ivPic;//选择设备界面图片
    private LayoutInflater inflater;
    /**
     * Starts as an empty device that carries only deviceType, so DeviceManager can choose a
     * manager. A tap replaces it with the listed device, which is then the one passed to binding,
     * upgrade and result screens.
     */
    private BleDevice bleDevice;
    /**
     * Manager for the current device. onItemClick swaps it when the tapped device's type differs,
     * and it moves mCallback to the new instance when it does.
     */
    private IBleManager mManager;
    /**
     * Set when the current scan has found at least one device and reset when a scan starts; here
     * it is only written to the log.
     */
    private boolean scaned = false;
    private Handler mHandler = new Handler();
    /**
     * Controls the Nox2W disconnect warning. The warning shows only while this is false, and
     * showing it sets the flag back to true. showLoading and a tap both clear it, so each attempt
     * shows the warning at most once.
     */
    private boolean isShowDisconnectTip = true;// 蓝牙连接失败提示标示

    private TextView tvSelectTips;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        deviceFoundListener = null;
        if (mBindMattressTask != null) {
            mBindMattressTask.releaseLock(false);
        }
    }

    @Override
    public void showLoading() {
        isShowDisconnectTip = false;
        super.showLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search_ble);
        ButterKnife.inject(this);
        findView();
        initListener();
        initUI();

    }


    public void findView() {
        ivPic = (SelectableRoundedImageView) findViewById(R.id.iv_pic);
        tvSelectTips = (TextView) findViewById(R.id.tips);
        vRefresh = findViewById(R.id.layout_refresh);
        tvRefresh = (TextView) findViewById(R.id.tv_refresh);
        ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
        listView = (ListView) findViewById(R.id.list);

    }

    public void initListener() {
        // Refresh taps reach this activity's onClick; list taps go to onItemClickListener.
        vRefresh.setOnClickListener(this);
        listView.setOnItemClickListener(onItemClickListener);
    }

    public void initUI() {
        // When the extra is missing the value is -1, which falls through to the default picture
        // below.
        deviceType = getIntent().getShortExtra("device_type", (short)-1);
        inflater = getLayoutInflater();
        LogUtil.log(TAG + " initUI dtype:" + deviceType);
        bleDevice = new BleDevice();
        bleDevice.deviceType = deviceType;
        // DeviceManager chooses the manager from bleDevice.deviceType; the cast requires that
        // manager to implement IBleManager.
        mManager = (IBleManager) DeviceManager.getManager(mContext, bleDevice);
        mManager.setDeviceListener(deviceFoundListener);
        // Rotates around the view's own centre (0.5, 0.5 relative to itself): one full turn every
        // 2000 ms, at an even speed, repeating without end.
        animation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);
        animation.setRepeatCount(RotateAnimation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        LogUtil.d("mCommonHeadView----------->" + (mCommonHeadView == null));
        mCommonHeadView.setTitle(getString(R.string.search_device_, SleepUtil.getDeviceTypeName(deviceType)));
        tvSelectTips.setText(getString(R.string.tips_select_device_id_, SleepUtil.getDeviceTypeName(deviceType)));
        // Picture by type: 11 and 12 share an image, 6 and 8 share another, and any unlisted type
        // gets the default. Only type 23 also goes through SleepUtil.MeasureIv.
        if (deviceType == 10) {
            ivPic.setImageResource(R.drawable.device_pic_dot_dotid);
        } else if (deviceType == 16) {
            ivPic.setImageResource(R.drawable.device_pic_dot2_dot2id);
        } else if (deviceType == 11) {
            ivPic.setImageResource(R.drawable.device_pic_nox2_nox2id);
        } else if (deviceType == 12) {
            ivPic.setImageResource(R.drawable.device_pic_nox2_nox2id);
        } else if (deviceType == 23) {
            ivPic.setImageResource(R.drawable.device_pic_aroma_sa1001_id);
            SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_aroma_sa1001_id);
        } else if (deviceType == 24) {
            ivPic.setImageResource(R.drawable.device_pic_aroma_sa1001_2_id);
        } else if(deviceType == 3){
            ivPic.setImageResource(R.drawable.device_pic_xiangshuipillow_id);
        } else if(22 == deviceType){
            ivPic.setImageResource(R.drawable.device_pic_reston_z400t_id);
        } else if(6 == deviceType || 8 == deviceType){
            ivPic.setImageResource(R.drawable.pic_choicemattressid);
        } else {
            ivPic.setImageResource(R.drawable.device_pic_reston_id);
        }
        bleAdapter = new BleAdapter();
        listView.setAdapter(bleAdapter);
        // The first scan is posted through mHandler to run 300 ms later instead of starting inside
        // init.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanBleDevice();
            }
        }, 300);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mCallback is registered here and removed in onPause, so it is attached only while this
        // screen is in the foreground.
        mManager.registCallBack(mCallback, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.eThrowable(TAG, "onPause===============");
        mManager.unRegistCallBack(mCallback);
    }

    /**
     * With Bluetooth on, it empties the list, switches the refresh area to its searching look,
     * sets the listener again and scans with a limit of 5 * 1000 = 5000. With Bluetooth off, it
     * asks the system to enable it under request code 2457, and onActivityResult scans again when
     * that succeeds.
     */
    private void scanBleDevice() {
        if (mManager.isBluetoothOpen()) {
            scaned = false;
            // The list is emptied before each scan, and duplicate filtering applies only within
            // the current list, so a device found in an earlier scan is added again.
            bleAdapter.clearData();
            bleAdapter.notifyDataSetChanged();
            initSearchView();
            // 设置监听，避免每次扫描后listener就失效了，导致后面回调无法快去
            mManager.setDeviceListener(deviceFoundListener);
            mManager.scan(5 * 1000);
        } else {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2457);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.logE(TAG + "  onActivityResult  requestCode:" + requestCode + "   resultCode:" + resultCode + "    data:" + data);
        if (requestCode == 2457) {
            // && binds tighter than ||, so this means (a Samsung Note 3 and result 0) or
            // RESULT_OK. On that model a result of 0, which is RESULT_CANCELED, still counts as
            // Bluetooth enabled.
            if (SleepUtil.isSamsungNote3() && resultCode == 0 || resultCode == RESULT_OK) {
                scanBleDevice();
            } else {
                hideLoading();
            }
        } else if (requestCode == 1015) {
            // After the upgrade screen returns, BindTask must skip the connect step. With connRes
            // and loginComplete both true, doInBackground neither calls connectDevice nor waits on
            // connectLock. needUpdate false lets it go on to binding, and checkUpdate false stops
            // a later login from opening the upgrade screen again.
            checkUpdate = false;
            needUpdate = false;
            connRes = true;
            loginComplete = true;
            float curVerCode = 0;
            String curVerName = "";
            // On success the upgrade screen returns the new firmware version. It is copied onto
            // bleDevice, so the bind request sends the updated deviceVersion. Any other result
            // keeps the old version fields.
            if (resultCode == RESULT_OK) {
                curVerCode = data.getFloatExtra("curVerCode", 0);
                curVerName = data.getStringExtra("curVerName");
                bleDevice.versionCode = curVerCode;
                bleDevice.versionName = curVerName;
            }
            LogUtil.log(TAG + " onActivityResult upgrade connRes:" + connRes + ",curVerCode:" + curVerCode + ",curVerName:" + curVerName);
            new BindTask(this).execute();
        }
    }

    /**
     * Kept in a field so onDestroy can release the lock of a task that is still waiting.
     */
    private BindMattressTask mBindMattressTask;

    private void bingMattress() {
        // Runs on SERIAL_EXECUTOR, so a second mattress tap waits in line behind a task that is
        // still blocked on its lock instead of running alongside it.
        mBindMattressTask = new BindMattressTask();
        mBindMattressTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Holds the found devices in the order they were found; each row shows modelName above
     * deviceName.
     */
    class BleAdapter extends BaseAdapter {
        private List<BleDevice> list = new ArrayList<BleDevice>();

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public BleDevice getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; the click listener works by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                // The row is inflated without a parent. Recycled rows reuse the ViewHolder stored
                // as the view's tag.
                convertView = inflater.inflate(R.layout.list_reston_item, null);
                vh = new ViewHolder();
                vh.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                vh.tvDeviceId = (TextView) convertView
                        .findViewById(R.id.tv_deviceid);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            BleDevice device = getItem(position);
            vh.tvName.setText(device.modelName);
            vh.tvDeviceId.setText(device.deviceName);
            return convertView;
        }

        /**
         * Skips a device whose address matches one already listed, so repeated advertisements give
         * one row per address. Example: the list holds A and A is seen again, so the list stays
         * [A]. The check calls equals on each listed address.
         */
        public void addBleDevice(BleDevice device) {
            boolean flag = false;
            for(BleDevice bd : list){
                if(bd.address.equals(device.address)) {
                    flag = true;
                    break;
                }
            }
            if(!flag) {
                list.add(device);
            }
        }

        public void removeTips(BleDevice device) {
            list.remove(device);
        }

        public List<BleDevice> getData() {
            return list;
        }

        public void clearData() {
            list.clear();
        }

        class ViewHolder {
            TextView tvName;
            TextView tvDeviceId;
        }
    }

    /**
     * Restores the idle refresh look: prompt text, a still icon, and no rotation. Called when the
     * manager reports STOP_SCAN.
     */
    private void initRefreshView() {
        tvRefresh.setText(R.string.tips_seach_device);
        ivRefresh.clearAnimation();
        ivRefresh.setImageResource(R.drawable.btn_choiceid_refresh);

    }

    /**
     * Searching look: text, loading icon and the endless rotation built in initUI.
     */
    private void initSearchView() {
        tvRefresh.setText(R.string.searching);
        ivRefresh.setImageResource(R.drawable.device_loading);
        ivRefresh.startAnimation(animation);
    }

    /**
     * Disconnects the manager when run. It is removed from mHandler when a Nox2W device
     * disconnects, so a pending run of it will not fire.
     */
    Runnable mConnectTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            mManager.disconnect();
        }
    };

    @Override
    public void onClick(View v) {
        // A refresh tap clears the list and starts a new scan.
        if (v == vRefresh) {
            scanBleDevice();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            LogUtil.log(TAG + " onItemClick pos:" + position + ",scaned:" + scaned);
            // Bluetooth was switched off after the scan, so the app asks to enable it instead of
            // connecting. The tapped device is not remembered: on success onActivityResult scans
            // again and the user taps again.
            if (!mManager.isBluetoothOpen()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 2457);
            } else {
                // Resets the handshake for a new attempt: no connection result, no login, a
                // version check wanted, and no upgrade pending. mCallback and BindTask read and
                // write these flags from other threads.
                connRes = false;
                loginComplete = false;
                checkUpdate = true;
                needUpdate = false;
                // Scanning stops before any connection attempt.
                mManager.stopScan();
                bleDevice = bleAdapter.getItem(position);
                // A listed device can report a different type from the one searched for. In that
                // case the callback moves from the old manager to one chosen for the tapped
                // device. The deviceType field keeps the searched type.
                if(bleDevice.deviceType != deviceType) {
                    mManager.unRegistCallBack(mCallback);
                    mManager = (IBleManager) DeviceManager.getManager(mContext, bleDevice);
                    mManager.registCallBack(mCallback, TAG);
                }
                mManager.setDevice(bleDevice);
                loginComplete = false;
                // Cleared so that a Nox2W disconnect during this attempt shows the warning once.
                isShowDisconnectTip = false;
                // Three routes. Types 12 and 23 open Nox2WConfigurationActivity without connecting
                // here. Mattress types run BindMattressTask, which casts mManager to
                // WifiMattressManager. Every other type runs BindTask, which connects and binds.
                if (bleDevice.deviceType == 12
                        || bleDevice.deviceType == 23) {
                    //进入配网页面
                    go2WifiConfig();
                } else if(DeviceType.isMattress(bleDevice.deviceType)){
                    hideLoading();
                    bingMattress();
                }else {
                    //开启线程，等待连接
                    new BindTask(mContext).execute();
                }
            }
        }
    };

    /**
     * Connects unless connRes is already true, waits for the login, then binds on the server and
     * refreshes the related local data. It starts either from a tap or after the upgrade screen
     * returns over an existing connection.
     */
    class BindTask extends BaseTask<Void, Integer, Boolean> {
        private String errMsg;
        /**
         * Used only to stop background music when a sleep-aid device takes over scene 100.
         */
        private AppManager appManager = AppManager.getInstance(mContext);
        /**
         * Set to false when the failure has already been shown (the connect-fail dialog) or the
         * upgrade screen has taken over, so onPostExecute adds no second tip.
         */
        private boolean showErrMsg = true;

        BindTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExe() {
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                LogUtil.log(TAG + "  manager" + mManager + " connect d:" + bleDevice + ",loginC:" + loginComplete);
                // After the upgrade screen returns, connRes is already true and the existing
                // connection is reused.
                if (!connRes) {
                    mManager.connectDevice(bleDevice);
                }
                // Waits up to 25000 ms for mCallback to notify after a login reply or a
                // disconnect. A successful login sets loginComplete before it takes the lock, so a
                // login that finished before this point skips the wait entirely.
                synchronized (connectLock) {
                    if (!loginComplete) {
                        connectLock.wait(25000);
                    }
                }

                LogUtil.log(TAG + " connect res:" + mManager.getConnectionState() + ",connRes:" + connRes);
                // The reported state settles it: a manager that reports CONNECTED counts as
                // connected even when no successful login callback set connRes, for example after
                // the full 25000 ms wait.
                if (mManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    connRes = true;
                }
                // Not connected: progress -1 makes onProgressUpdate hide loading and show the
                // connect-fail dialog on the UI thread, and the failure is recorded in statistics.
                if (!connRes) {
                    showErrMsg = false;
                    publishProgress(-1);
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, bleDevice.deviceType, getString(R.string.bind_device_fail3));
                    return false;
                }
                // mCallback has started the upgrade screen. This task ends quietly;
                // onActivityResult for 1015 starts a new BindTask when that screen returns.
                if(needUpdate){
                    showErrMsg = false;
                    return false;
                }
                // Reston managers run their cipher-id login before the bind request.
                if (mManager instanceof RestonManager) {
                    ((RestonManager) mManager).loginWithCipherId();
                }
                //绑定设备
                Map<String, Object> map = new HashMap<String, Object>();
                // Bind request fields. deviceType is sent as a string, and deviceVersion carries
                // any version copied back from the upgrade screen.
                map.put("deviceId", bleDevice.deviceId);
                map.put("deviceType", String.valueOf(bleDevice.deviceType));
                map.put("deviceName", bleDevice.deviceName);
                map.put("deviceVersion", bleDevice.versionName);
                map.put("macAddr", bleDevice.address);
                String res = NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, map);
                LogUtil.log(TAG + " bind args:" + map + ",res:" + res);
                // A null response skips everything below and ends in return false, which shows the
                // default bind_fail tip.
                if (res != null) {
                    JSONObject obj = new JSONObject(res);
                    // Only status 0 is handled as success; any other status takes the server's msg
                    // as the error.
                    if (obj.optInt("status") == 0) {
                        JsonParser.parseVersionInfoData(obj.optJSONObject("data"));
                        // Binding type 10, 16 or 17 resets GlobalInfo.mStop to false.
                        if (bleDevice.deviceType == 10
                                || bleDevice.deviceType == 16
                                || bleDevice.deviceType == 17) {
                            GlobalInfo.mStop = false;
                        }
                        // Scene 100 setup. If the user had no monitor device and the scene status
                        // is off, a monitor device becomes scene 100's monitor, unless
                        // SelectDeviceTool rejects its pairing with the scene's current sleep-aid
                        // type. The else branch runs whenever this test fails and does the reverse
                        // for a sleep-aid device when the user had no sleep-helper device.
                        if (!GlobalInfo.user.hasMonitorDevice()
                                && !GlobalInfo.getSceneStatus()
                                && SleepUtil.isMonitorDevice(bleDevice.deviceType)) {
                            short type = SceneUtils.getSleepHelpDeviceType(100);
                            if (!SelectDeviceTool.judeMotionAndSleepHelperConfig(bleDevice.deviceType, type)) {
                                SceneSleep sceneSleep = (SceneSleep) SceneUtils
                                        .getScene(100);
                                sceneSleep
                                        .changeMonitorDevice(bleDevice.deviceId, bleDevice.deviceType);
                                HashMap<String, Object> sceneParams = new HashMap<String, Object>();
                                sceneParams.put("scene", SceneUtils.toJson(sceneSleep));
                                res = NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE,
                                        sceneParams);
                                // The server's reply to the scene update replaces the local scene
                                // data.
                                SceneUtils.parseSceneInfos(res);
                            }
                        } else if (!GlobalInfo.user.hasSleepHelperDevice()
                                && !GlobalInfo.getSceneStatus()) {
                            if (SleepUtil.isSleepHelpDevice(bleDevice.deviceType)) {
                                short type = SceneUtils.getMonitorDeviceType(100);
                                if (!SelectDeviceTool.judeMotionAndSleepHelperConfig(type, bleDevice.deviceType)) {
                                    // 睡眠助手结束播放背景音乐
                                    if (appManager.musicIsPlaying(null)) {
                                        appManager.musicStop(null, false);
                                    }
                                    SceneSleep sceneSleep = (SceneSleep) SceneUtils
                                            .getScene(100);
                                    sceneSleep
                                            .changeSleepAidDevice(bleDevice.deviceId, bleDevice.deviceType);
                                    HashMap<String, Object> sceneParams = new HashMap<String, Object>();
                                    sceneParams.put("scene", SceneUtils.toJson(sceneSleep));
                                    res = NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE,
                                            sceneParams);
                                    SceneUtils.parseSceneInfos(res);

                                    // After the scene data is parsed again, the volume of the
                                    // first sleep-helper config is saved; an empty config list
                                    // saves nothing.
                                    if(User.sleepHelperConfigs.size() > 0){
                                        SPUtils.save("sp_key_sleephelper_volume",
                                                User.sleepHelperConfigs.get(0).getVolume());
                                    }
                                }
                            }
                        }
                        // The device list is fetched again after binding. Its data array is saved
                        // per user under "deviceInfo" (an empty string when absent) and parsed
                        // into GlobalInfo.user, so the manager can take the newly listed device of
                        // its type.
                        res = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null);
                        //同步设备列表
                        if (res != null) {
                            obj = new JSONObject(res);
                            if (obj.optInt("status") == 0) {
                                JSONArray data = obj.optJSONArray("data");
                                String json = "";
                                if (data != null) {
                                    json = data.toString();
                                }
                                SPUtils.saveWithUserId("deviceInfo", json);
                                //更新设备列表
                                JsonParser.parseDeviceInfo(json, false);
                                // The manager's device becomes the server's copy for its type,
                                // replacing the object built from the scan.
                                mManager.setDevice(GlobalInfo.user
                                        .getDevice(mManager.getDeviceType()));
                                //同步Nox设备的小夜灯配置
                                int size = GlobalInfo.user.getDevices().size();
                                for (int i = 0; i < size; i++) {
                                    Device d = (Device) GlobalInfo.user.getDevices().get(i);
                                    switch (d.deviceType) {
                                        case 2:
                                        case 11:
                                        case 12:
                                            HashMap<String, Object> lightParams = new HashMap<String, Object>();
                                            lightParams.put("deviceId", d.deviceId);
                                            res = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, lightParams);
                                            LogUtil.log(TAG + " bind ok device:" + d + ",config:" + res);
                                            ((Nox) d).smallLight = JsonParser
                                                    .parseNoxLightConfig(res);
                                            if (res == null) {
                                                res = "";
                                            }
                                            //用户重新登录之后需要从本地拿取小夜灯配置信息
                                            SPUtils.saveWithUserId(d.deviceId + "_key_small_light_config", res);
                                    }
                                }
                            }
                            //香薰仪灯效设置信息记录到SP
                        }

                        // This checks the searched type, not the tapped device's type. For 24 it
                        // fetches device settings and saves the current time under a key ending in
                        // the type, e.g. "aroma_remind_local_time24". It saves the timer-list JSON
                        // only when it parses to a non-empty list.
                        if (deviceType == 24){
                            HashMap<String,Object> params1 = new HashMap<>();
                            params1.put("deviceId", bleDevice.deviceId);
                            params1.put("deviceType",bleDevice.deviceType);
                            String json1 = NetUtils.post("/pro/config/device/setting/info/v2",params1);
                            SleepUtil.parseSetInfos(json1,bleDevice.deviceType);
                            SPUtils.saveWithUserId("aroma_remind_local_time" + (int)bleDevice.deviceType, System.currentTimeMillis());
                            Map<String,Object> params2 = new HashMap<>();
                            params2.put("deviceType",bleDevice.deviceType);
                            params2.put("deviceId",bleDevice.deviceId);
                            String json2 = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST,params2);
                            if(!TextUtils.isEmpty(json2)) {
                                List list = JsonParser.parseAromathrapyTimer(json2);
                                if(list != null && list.size()>0) {
                                    String key = "key_aroma_timing_open_list" + (int) bleDevice.deviceType;
                                    SPUtils.saveWithUserId(key, json2);
                                }
                            }

                        }
                        //刷新场景信息、闹钟数据，并配置设备
                        if (mManager instanceof Nox2BManager) {
                            // Nox2B managers reload scene and clock data and push configuration to
                            // the device while still on the worker thread. The broadcast tells the
                            // home screen its album list may have changed when a Nox2B or NoxSab
                            // device is present.
                            res = NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null);
                            SceneUtils.parseSceneInfos(res);
                            SceneUtils.getClockInfos();
                            ((Nox2BManager) mManager).configDeviceAfterBindSync();
                            if(SceneUtils.hasNox2B() || SceneUtils.hasNoxSab()){
                                Intent intent = new Intent("action_home_fragment_album_list_changed");
                                sendBroadcast(intent);
                            }
                        }
                        //标记当前设备sp
                        SleepUtil.setNoxGuideSp(bleDevice, mSp);
                        // Success is logged with the same action codes as the failure entries;
                        // only the message string differs.
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, bleDevice.deviceType, getString(R.string.bind_device_success_log));
                        return true;
                    } else {
                        // A non-zero status keeps the server's msg as errMsg; onPostExecute shows
                        // it, or bind_fail when it is empty.
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, bleDevice.deviceType, getString(R.string.bind_device_fail2));
                        errMsg = obj.optString("msg");
                    }
                }
            } catch (Exception e) {
                // Any exception, including an interrupted wait, ends in return false with errMsg
                // unset, so the generic bind_fail tip shows unless showErrMsg was already cleared.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only a negative value is handled, and only while the activity is still alive.
            if (!ActivityUtil.isActivityAlive(SearchBleDeviceActivity.this)) {
                return;
            }
            if (values[0] < 0) {
                hideLoading();
                DialogUtil.showConnectFailDialg(deviceType, SearchBleDeviceActivity.this);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.e(TAG, "onPostExecute================ result = " + result);
            super.onPostExecute(result);
            // Results that arrive after the activity has gone are dropped.
            if (!ActivityUtil.isActivityAlive(SearchBleDeviceActivity.this)) {
                return;
            }
            if (result) {
                // When the scene status is off, two SP flags mark a new device and a first scene
                // click; commit writes them at once.
                if (!GlobalInfo.getSceneStatus()) {
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putBoolean(SceneUtils.KEY_SP_IS_FIRST_CLICK_SLEEP_SCENE, true);
                    // 标记有新增设备
                    editor.putBoolean(SceneUtils.KEY_SP_ADD_NEW_DEVICE, true);
                    editor.commit();
                }
                // After a successful bind with a Nox2B present, the current sleep scene config is
                // pushed to the device from the UI thread.
                if(mManager instanceof Nox2BManager && SceneUtils.hasNox2B()){
                    // 绑定成功且有Nox2B设备后，同步场景配置
                    SleepSceneConfig sceneConfig = SceneUtils.getSleepSceneConfig();
                    ((Nox2BManager) mManager).sceneConfigSetSync(sceneConfig);
                }
                hideLoading();
                // goBack then decides between the success dialog and the upgrade route.
                goBack();
            } else {
                hideLoading();
                // When showErrMsg is false the failure has already been shown elsewhere.
                if (showErrMsg) {
                    if (TextUtils.isEmpty(errMsg)) {
                        errMsg = getString(R.string.bind_fail);
                    }
                    DialogUtil.showTips(mContext, errMsg);
                }
            }
        }

    }

    /**
     * Binds a mattress over the existing BLE link. It reads the Wi-Fi status and the server's bind
     * info, pauses for a left/right choice on type 8, then either uploads bind info and opens a
     * TCP link or sends the user to Wi-Fi setup. Results reach the UI as progress codes.
     */
    class BindMattressTask extends AsyncTask<Void, Integer, Void> {

        WifiMattressManager mMattressManager;
        private String errMsg;
        /**
         * Declared as Integer; comparing it with the int progress unboxes it, so 3 matches.
         */
        final Integer PROGRESS_SHOW_LEFT_RIGHT_SELECT_DIALOG = 3;//左右睡选择对话框
        /**
         * Set from the server's bindInfo: leftRight 0 marks left as bound and 1 marks right.
         */
        private boolean leftIsBind;
        private boolean rightIsBind;

        final int PROGRESS_FAILED_DISCONNECTED = -1;//连接失败
        final int PROGRESS_FAILED_NET = 2;//HTTP失败
        final int PROGRESS_SUCCESS = 0;//成功
        /**
         * onProgressUpdate checks for -1, 2, 3 and 0 in turn; anything else, including this 1,
         * opens Wi-Fi setup.
         */
        final int PROGRESS_WIFI_DISCONNECT = 1;//Wifi没有连接

        /**
         * Handshake between the worker and the UI. The worker waits on lock after asking for the
         * dialog, and releaseLock records the answer in isGoon and notifies. released lets the
         * first call count and makes the worker skip waiting if the answer came first.
         */
        Object lock = new Object();
        boolean isGoon = true;
        private boolean released = false;

        /**
         * Only the first call counts. Example: Yes releases with true, then onDestroy's
         * releaseLock(false) returns early and isGoon stays true.
         */
        private void releaseLock(boolean goon) {
            synchronized (lock) {
                if (released) {
                    return;
                }
                released = true;
                isGoon = goon;
                LogUtil.logTemp(TAG + "  释放线程");
                lock.notify();
            }
        }

        @Override
        protected void onPreExecute() {
            showLoading();
            // The cast depends on onItemClick sending only mattress devices here.
            mMattressManager = (WifiMattressManager)mManager;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on the worker thread. A successful result gates the whole bind, and its
            // WifiStatus later picks between binding over TCP and Wi-Fi setup.
            CallbackData callbackData = mMattressManager.wifiStatusGet();
            if(callbackData.isSuccess()){
                //1.获取绑定信息接口
                try {
                    Map<String, Object> reqParams = new HashMap<>();
                    reqParams.put("deviceId", mMattressManager.getDevice().deviceId);
                    // Asks the server how this deviceId is already bound; any status other than 0
                    // shows the server's msg.
                    String json = NetUtils.post(WebUrlConfig.URL_GET_DEVICE_BIND_INFO, reqParams);
                    JSONObject data = new JSONObject(json);
                    if(data == null ){
                        errMsg = getString(R.string.net_failed_try_layter);
                        publishProgress(PROGRESS_FAILED_NET);
                        return null;
                    } else if(data.optInt("status") != 0){
                        errMsg = data.optString("msg");
                        publishProgress(PROGRESS_FAILED_NET);
                        return null;
                    }
                    JSONObject reDatas = data.optJSONObject("data");
                    JSONObject reDeviceVersion = reDatas.optJSONObject("deviceVersion");
                    JSONObject deviceInfo = reDatas.optJSONObject("deviceInfo");
                    if(deviceInfo != null){
                        // The server's deviceType replaces the device's type, which affects the
                        // type-8 check below.
                        mMattressManager.getDevice().deviceType = (short)deviceInfo.optInt("deviceType");
                    }
                    JSONArray reBindInfo = reDatas.optJSONArray("bindInfo");
                    if(reBindInfo != null){
                        // Entries with a leftRight value other than 0 or 1 change neither flag.
                        for(int i=0;i<reBindInfo.length();i++){
                            JSONObject tmpObj = reBindInfo.getJSONObject(i);
                            int portLeftRight = tmpObj.optInt("leftRight");
                            LogUtil.logTemp(TAG + "M600绑定端口信息:" + portLeftRight);
                            if(portLeftRight == 0){
                                leftIsBind = true;
                            } else if(portLeftRight == 1){
                                rightIsBind = true;
                            }
                        }
                    }
                    //3.获取固件升级版本信息
                    JsonParser.parseVersionInfo(reDeviceVersion);

                        // Only type 8 asks left or right. The worker publishes progress 3 and then
                        // waits on lock with no timeout until releaseLock runs, skipping the wait
                        // when released is already true.
                        if(mMattressManager.getDeviceType() == 8){
                            //需要跳转左右睡的选择页面，这里申请一个锁
                            publishProgress(PROGRESS_SHOW_LEFT_RIGHT_SELECT_DIALOG);
                            synchronized (lock) {
                                LogUtil.logTemp(TAG + "  锁线程");
                                if (!released) {
                                    lock.wait();
                                }
                            }
                        }
                        // isGoon starts true, so types without the dialog carry on; it is false
                        // only after No or onDestroy.
                        if(!isGoon){
                            LogUtil.logTemp(TAG + "  设备已绑定，不继续");
                            //断开连接
                            mMattressManager.disconnect(DeviceManager.ConnectType.BLE);
                            return null;
                        }
                        WifiStatus wifiStatus = (WifiStatus)callbackData.getResult();
                        if(wifiStatus == WifiStatus.CONNECTED) {//wifi已连接
                            //利用wifi连接信息，上传
                            callbackData = mMattressManager.uploadBindInfo(bleDevice, false);
                            int errCode = -1;
                            if(callbackData.isSuccess()){
                                int startTime = (int)(System.currentTimeMillis()/1000);
                                //连接TCP长链接
                                mattressCheckUpdateFlag = false;
                                // The state is forced to DISCONNECT so the loop below waits for
                                // the new TCP link instead of seeing the BLE link's CONNECTED.
                                mMattressManager.mConnectionState = CONNECTION_STATE.DISCONNECT;
                                mMattressManager.connectDevice(DeviceManager.ConnectType.TCP);
                                while(mMattressManager.getConnectionState() != CONNECTION_STATE.CONNECTED){
                                    SystemClock.sleep(500);
                                    // Polls every 500 ms and compares whole seconds, so the loop
                                    // stops once the difference exceeds 10, roughly 10 to 11.5 s
                                    // after starting. The device is configured whether or not TCP
                                    // connected.
                                    int timeDiff = (int)(System.currentTimeMillis()/1000)- startTime;
                                    if(timeDiff > 10){//连接超时（秒）
                                        break;
                                    }
                                }
                                mMattressManager.configDeviceAfterBindSync();
                                errCode = PROGRESS_SUCCESS;
                            } else {
                                errMsg = callbackData.getResult().toString();
                                errCode = PROGRESS_FAILED_NET;
                            }
                            //成功或失败都需要断开连接， 关闭加载窗
                            mMattressManager.disconnect(DeviceManager.ConnectType.BLE);
                            LogUtil.log(TAG + " wifi status ok2-------connectType:" + mMattressManager.mConnectType);
                            // Code 0 leads to goBack on the UI thread, and 2 to the error tip.
                            publishProgress(errCode);
                        } else {
                            //直接跳转配网页面
                            publishProgress(PROGRESS_WIFI_DISCONNECT);
                        }
                } catch (Exception e) {
                    // Any exception, a JSON error included, shows the generic network-failure tip
                    // and disconnects BLE through onProgressUpdate.
                    errMsg = getString(R.string.net_failed_try_layter);
                    publishProgress(PROGRESS_FAILED_NET);
                    e.printStackTrace();
                }
            } else if(callbackData.getStatus() == 1) {
                // A failed Wi-Fi status read with status 1 shows the connect-fail dialog for
                // mattress devices.
                publishProgress(PROGRESS_FAILED_DISCONNECTED);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(!ActivityUtil.isActivityAlive(SearchBleDeviceActivity.this)){
                return;
            }
            // Loading hides for every code, 3 included; the user's choice in the dialog shows it
            // again.
            hideLoading();
            int progress = values[0];
            LogUtil.log(TAG + " onProgressUpdate progress:" + progress);
            if(progress == PROGRESS_FAILED_DISCONNECTED){
                mMattressManager.disconnect(DeviceManager.ConnectType.BLE);
                DialogUtil.showConnectFailDialg(deviceType, SearchBleDeviceActivity.this, DeviceType.isMattress(deviceType));
            }else if (progress == PROGRESS_FAILED_NET){
                mMattressManager.disconnect(DeviceManager.ConnectType.BLE);
                DialogUtil.showTips(mContext, errMsg);
            } else if(progress == PROGRESS_SHOW_LEFT_RIGHT_SELECT_DIALOG){
                // Preselects the dialog: position 1 only when left is bound and right is free,
                // otherwise 0. Example: leftIsBind true, rightIsBind false gives 1.
                int position = 0;
                if(leftIsBind && !rightIsBind){
                    position = 1;
                }
                MattressLeftRightDialog leftRightDialog = new MattressLeftRightDialog(mContext,position);
                leftRightDialog.setMatteressValueSelectListener(new MattressLeftRightDialog.OnMatteressValueSelectListener() {
                    @Override
                    public void onValueChange(int value) {
                        LogUtil.logTemp(TAG + "   左右：" + value);
                        //直接获取锁，继续执行
                        if(value == 0 && leftIsBind){
                            showYesOrNoDialog(value);
                        } else if(value == 1 && rightIsBind){
                            showYesOrNoDialog(value);
                        } else {
                            // A free side is stored on the device's portLeftRight and the worker
                            // resumes at once; a side that is already bound first asks through
                            // showYesOrNoDialog.
                            mMattressManager.getDevice().portLeftRight = value;
                            releaseLock(true);
                            showLoading();
                        }
                    }
                });
                leftRightDialog.show();
            } else if(progress == PROGRESS_SUCCESS){
                // Success still goes through goBack's firmware check before the result dialog.
                goBack();
            } else {
                //跳转配网页面
                go2bindWithWifi();
            }
        }
        //显示是否继续
        private void showYesOrNoDialog(final int value) {
            // Yes stores the side and resumes the worker with true. No releases with false, so the
            // worker disconnects BLE and ends without binding.
            YesNoDialog dialog = new YesNoDialog(mContext);
            // The message uses close_to for value 0 and away_from for value 1.
            String desc = getString(R.string.continue_connect, value == 0 ? getString(R.string.close_to) : getString(R.string.away_from));
            dialog.setInfo(R.string.tips, desc);
            dialog.setOnYesBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMattressManager.getDevice().portLeftRight = value;
                    showLoading();
                    releaseLock(true);
                }
            });
            dialog.setOnNoBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    releaseLock(false);
                }
            });
            dialog.show();
        }

        /**
         * 进入床垫配网页面
         */
        void go2bindWithWifi(){
            // The scanned device goes to MattressBindActivity under "extra_device"; this activity
            // stays open.
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_device", bleDevice);
            startActivityWithBundle(MattressBindActivity.class, bundle);
        }
    }

    private void go2WifiConfig() {
        // Hands the tapped device to Nox2WConfigurationActivity under "extra_device"; this
        // activity stays open.
        hideLoading();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", bleDevice);
        startActivityWithBundle(Nox2WConfigurationActivity.class, bundle);
    }

    private void goBack(){
        // Shared finish for both tasks. Only mattress types with a newer server version take the
        // upgrade route: type 8 first opens a TCP link with mattressCheckUpdateFlag set so
        // onStateChange decides, and other types go straight to NoxUpgradeActivity. Everything
        // else sees the success dialog.
        VersionInfo ver = GlobalInfo.getDeviceVersion(bleDevice.deviceType);
        LogUtil.log(TAG + " goBack ver:" + ver + ",curVer:" + mManager.getVersionCode());
        LogUtil.logTemp(TAG + " 更新版本:" + ver.newVerCode + ",固件版本:" + mManager.getVersionCode());
        if (ver.hasNewVersion(mManager.getVersionCode()) && DeviceType.isMattress(mManager.getDeviceType())) {
            if (mManager.getDeviceType() == 8) {
                mattressCheckUpdateFlag = true;
                //M6连接TCP长链接
                mManager.connectDevice(DeviceManager.ConnectType.TCP);
                showLoading();
            } else {
                go2Upgrade();
            }
        } else {//无更新信息，显示绑定成功
            showSuccessDialog();
        }
    }

    private void go2Upgrade(){
        Intent intent = new Intent(mContext, NoxUpgradeActivity.class);
        intent.putExtra("device", bleDevice);
        // Passes bleDevice under "device" and finishes this screen, so returning does not come
        // back to the scan list.
        startActivity4I(intent);
        finish();
    }

    private void showSuccessDialog(){
        // When the dialog is dismissed, the SP key "add_device_from_key" decides the route: its
        // default value "add_device_from_add_device_list" opens the main control fragment, and any
        // other value opens the main activity. This screen then finishes.
        hideLoading();
        BindResultDialog dialog = new BindResultDialog(mContext, bleDevice);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mSp.getString("add_device_from_key", "add_device_from_add_device_list")
                        .equals("add_device_from_add_device_list")) {
                    BindResultDialog.goMainActivityControlFragment(SearchBleDeviceActivity.this,true);
                } else {
                    BindResultDialog.goMainActivity(SearchBleDeviceActivity.this);
                }
                SearchBleDeviceActivity.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * Set to true only in goBack for type 8 and to false in BindMattressTask before its own TCP
     * connect.
     */
    private boolean mattressCheckUpdateFlag = false;//M6查询更新标示，true时连接TCP检查更新

    /**
     * Monitor shared by BindTask's worker and mCallback; the boxed Integer serves only as a lock
     * object.
     */
    private final Object connectLock = 0;
    /**
     * True after a successful login or a CONNECTED state, or after returning from the upgrade
     * screen; a failed version lookup sets it back to false.
     */
    private boolean connRes = false;
    /**
     * Set only by a successful login (or the upgrade return); BindTask skips its wait when it is
     * already true.
     */
    private boolean loginComplete = false;
    /**
     * When true, a successful login triggers the firmware check; onActivityResult for 1015 clears
     * it so a later login cannot open the upgrade screen again.
     */
    private boolean checkUpdate = true;
    private boolean needUpdate = false;//需要升级

    /**
     * Adds each found device on the UI thread, where the ListView reads the adapter's list, and
     * refreshes the rows.
     */
    private BleManager.DeviceFoundListener deviceFoundListener = new BleManager.DeviceFoundListener() {

        @Override
        public void onDeviceFound(final BleDevice device) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    scaned = true;
                    bleAdapter.addBleDevice(device);
                    bleAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Turns manager events into the shared flags and screen changes: login replies wake BindTask,
     * and state changes update the scan view or decide the mattress follow-up.
     */
    private BaseCallback mCallback = new BaseCallback() {

        @Override
        public void onDataCallback(CallbackData cd) {
            LogUtil.log(TAG + " cd:" + cd);
            int type = cd.getType();
            switch (type) {
                // Types 0 and 32 are the login replies this screen acts on; all other types are
                // ignored.
                case 0:
                case 32:
                    if (cd.isSuccess()) {
                        LogUtil.eThrowable(TAG, "登陆成功");
                        connRes = true;
                        loginComplete = true;
                        if (checkUpdate) {
                            //查询该设备版本信息
                            VersionInfo ver = GlobalInfo.getDeviceVersion(bleDevice.deviceType);
                            LogUtil.log(TAG + " getDeviceVersion ver:" + ver + ",managerV:" + mManager.getVersionCode());
                            //蓝牙设备需要进行版本升级判断，如果请求更去版本信息失败默认为绑定失败
                            int ret = ver.hasNewVersion(bleDevice.deviceId, bleDevice.deviceType, mManager.getVersionCode());
                            if (ret == 1) {
                                // Only BLE device types open UpgradeActivity; for other types a
                                // result of 1 lets binding go on.
                                if (DeviceType.isBleDevice(bleDevice.deviceType)) {
                                    needUpdate = true;
                                    //跳转到升级界面,到时再做操作
                                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                                    // Reuses the extras that started this activity, which must not
                                    // be null, adds the device, and expects the result back in
                                    // onActivityResult under 1015.
                                    Bundle bundle = getIntent().getExtras();
                                    bundle.putSerializable("device",bleDevice);
                                    intent.putExtras(bundle);
                                    startActivity4Result(intent,
                                            1015);
                                }
                            } else if (ret == -1) {//获取版本信息失败，绑定失败
                                LogUtil.logTemp(TAG + "   网络请求升级详情失败,绑定失败");
                                connRes = false;
                            }
                        }
                    }
                    // Notifies after every login reply, successful or not, waking BindTask. After
                    // a failure connRes stays false, and BindTask reports a connection failure
                    // unless the manager shows CONNECTED.
                    synchronized (connectLock) {
                        connectLock.notify();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStateChange(IDeviceManager manager, String address, final CONNECTION_STATE state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.log(TAG + " onStateChangeCallBack state:" + state+",checkUpdateFlag:"+mattressCheckUpdateFlag);
                    // Three disconnect cases: a Nox2W device gets the one-time warning; type 8
                    // during the TCP update check reports success; any other case wakes BindTask.
                    if (state == CONNECTION_STATE.DISCONNECT) {
                        if (bleDevice != null
                                && DeviceType.isNox2W(bleDevice.deviceType)) {
                            hideLoading();
                            if (!isShowDisconnectTip) {
                                isShowDisconnectTip = true;
                                DialogUtil.showWarningType(mContext,
                                        getString(R.string.nox2w_connect_failed),
                                        getString(R.string.nox2w_ble_connect_failed_tip),
                                        getString(R.string.confirm), true);
                            }
                            // Drops any pending timeout disconnect after the warning.
                            mHandler.removeCallbacks(mConnectTimeoutRunnable);
                        } else if(mManager.getDeviceType() == 8
                                && ((WifiMattressManager)mManager).mConnectType == DeviceManager.ConnectType.TCP
                                && mattressCheckUpdateFlag){
                            LogUtil.log(TAG + " disconnect m6 tcp------------");
                            //TCP连接失败，不判断固件版本，直接提示绑定成功
                            showSuccessDialog();
                        }  else {
                            // Wakes BindTask early, so it reads the state instead of waiting the
                            // full 25000 ms.
                            synchronized (connectLock) {
                                connectLock.notify();
                            }
                        }
                    } else if (state == CONNECTION_STATE.STOP_SCAN) {
                        // Scan finished: the refresh area goes back to idle and the list redraws.
                        initRefreshView();
                        bleAdapter.notifyDataSetChanged();
                    } else if (state == CONNECTION_STATE.CONNECTED){
                        // Only the TCP connection that goBack opened for a type-8 update check is
                        // handled here.
                        if (mManager.getDeviceType() == 8
                                && ((WifiMattressManager)mManager).mConnectType == DeviceManager.ConnectType.TCP
                                && mattressCheckUpdateFlag) {
                            WifiMattressManager mattressManager = (WifiMattressManager) mManager;
                            //判断是否还在升级状态
                            if(GlobalInfo.DEVICE_UPGRADING){
                                Intent intent = new Intent(mContext, NoxUpgradeActivity.class);
                                intent.putExtra("device", bleDevice);
                                intent.putExtra("upgrade", false);
                                startActivity4I(intent);
                                finish();
                            } else {
                                //查询另一侧的采集状态
                                mattressManager.getCollectStatus((byte) (1 - mattressManager.getDevice().portLeftRight), new BaseCallback() {
                                    @Override
                                    public void onStateChange(IDeviceManager manager, String address, CONNECTION_STATE connState) {

                                    }

                                    @Override
                                    public void onDataCallback(final CallbackData callbackData) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LogUtil.log(TAG + " getCollectStatus other " + callbackData);
                                                // Only replies of type 10002 act. A status of 1
                                                // shows the success dialog; any other status, or a
                                                // failed reply, opens the upgrade screen.
                                                if (callbackData.getType() == 10002) {
                                                    if (callbackData.isSuccess()) {
                                                        byte stat = (Byte) callbackData.getResult();
                                                        if (stat == 1) {
                                                            showSuccessDialog();
                                                        } else {
                                                            go2Upgrade();
                                                        }
                                                    } else {
                                                        go2Upgrade();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    };

}
