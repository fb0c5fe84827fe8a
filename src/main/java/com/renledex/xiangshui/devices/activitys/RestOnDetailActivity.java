/*
 * Shows the details of one sleep device passed in the launching Intent: its name, battery level,
 * firmware version status and auto-start monitoring time, with links to guides, FAQs, firmware
 * update and unbinding. On start it picks a device manager and registers mCallback on it. It uses
 * the central manager when the device is the monitor device of scene 100, and a per-device manager
 * otherwise. Battery power is requested at once if the manager is connected; otherwise the
 * mConnectedGetPower flag, shared by initManager and the callback, delays the request until a
 * connection event. Callback results become Handler messages that set the power text. onResume
 * reloads the auto-start time locally and then from the server, and unbinding runs on a background
 * task that refreshes device and scene data before finishing.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.RestonManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.FirmwareUpdateActivity;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigReston;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:瑞思门设备详情
 */

public class RestOnDetailActivity extends BaseActivity {
    /**
     * Views below are bound by ButterKnife.inject in init, so they are null until that call has
     * run.
     */
    @InjectView(R.id.header)
    HeaderView mHeader;

    @InjectView(R.id.device_deviceid)
    TextView mDeviceID;

    @InjectView(R.id.device_version)
    SettingItem mDeviceVersion;

    @InjectView(R.id.device_monitor_time)
    SettingItem mDeviceMonitorTime;

    @InjectView(R.id.device_use_Course)
    SettingItem mDeviceCourse;

    @InjectView(R.id.device_common_question)
    SettingItem mDeviceCommonQuestion;

    @InjectView(R.id.tv_delete_device)
    TextView mTvDelete;
    /**
     * Power text is set by initUI from the connection state and later replaced by the handler's
     * POWER, NOPOWER, NOCONNECT or POWER_GETIN cases.
     */
    @InjectView(R.id.power)
    TextView mPower;

    /**
     * Version info for this device type, filled in initUI; onResume and onClick read its fields,
     * so they rely on initUI having run first.
     */
    private VersionInfo bleVer;

    /**
     * Deserialized from the "extra_device" Intent extra; UnBindTask2 keeps its own field with the
     * same name.
     */
    private Device device;
    /**
     * Either a CentralManager or a per-device manager; the callback is registered on it in
     * initManager and removed in onDestroy.
     */
    private DeviceManager mDevicemanager;
    /**
     * Auto-start clock shown in the monitor-time row: loaded from local storage in onResume, then
     * replaced by the server result when one arrives.
     */
    private AutoStartClock autoStart;
    /**
     * Monitor device type of scene 100, cached in initUI and compared in UnBindTask2 to decide
     * whether the scene must be updated on the server.
     */
    private short monitorDeviceType;
    /**
     * Readings below 10 show the Low string; a reading of exactly 10 still shows "10%".
     */
    private static int LOW_POWER = 10;//10%功率定为低电量

    /**
     * Message codes: VERSION is 0x100 (256), POWER 257, NOPOWER 258, NOCONNECT 259.
     */
    private final int VERSION = 0x100, POWER = VERSION + 1, NOPOWER = POWER + 1,NOCONNECT=NOPOWER+1;
    /**
     * POWER + 3 gives 260, one above NOCONNECT, so all five codes differ.
     */
    private final int POWER_GETIN=POWER+3;
    /**
     * A Handler built with no Looper argument binds to the thread creating the activity, so the
     * view updates in handleMessage run on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case VERSION:
                    mDeviceVersion.setSubTitle(device.versionName);
                    break;
                case POWER:
                    // The power comes in the Bundle under "power" as a signed byte: 45 shows
                    // "45%", 7 shows the Low text, and any negative byte also counts as low.
                    byte power = msg.getData().getByte("power");
                    if (power < LOW_POWER)
                        mPower.setText(getString(R.string.Low));
                    else
                        mPower.setText(power + "%");//显示当前电量
                    break;
                case NOPOWER:
                    mPower.setText(getString(R.string.get_power_faile));
                    break;
                case NOCONNECT:
                    mPower.setText(getString(R.string.device_no_connect));
                    break;
                case POWER_GETIN:
                    mPower.setText(getString(R.string.get_in_line));
                    break;
            }
            super.handleMessage(msg);
        }

        ;
    };

    @Override
    public void init(Bundle savedInstanceState) {
        // The layout must be set before ButterKnife.inject, which looks the views up in it.
        setContentView(R.layout.activity_restondetail);
        ButterKnife.inject(this);
        Intent i = getIntent();
        // The caller must put a Serializable Device under "extra_device"; getExtras is
        // dereferenced directly.
        device = (Device) i.getExtras().getSerializable("extra_device");
        LogUtil.log(TAG + "device===" + device);
        // initManager runs before initUI because initUI reads the manager's connection state;
        // initListener needs the injected views.
        initManager();
        initListener();
        initUI();
    }

    private void initManager() {
        // Scene 100 is cast to SceneSleep, and its sleep-aid, monitor and clock devices are looked
        // up by ID.
        SceneSleep scene = (SceneSleep) SceneUtils.getScene(100);
        Device helperD = SceneUtils.getDevice(scene.getSleepAidDeviceId());
        Device monitorD = SceneUtils.getDevice(scene.getMonitorDeviceId());
        Device alarmD = SceneUtils.getDevice(scene.getClockDeviceId());
        LogUtil.log(TAG + " helperD:" + helperD + ",monitorD:" + monitorD + ",alarmD:" + alarmD);
        // Uses the central manager when this device is the scene's monitor device; compares by
        // deviceId, so monitorD must exist.
        if (monitorD.deviceId.equals(device.deviceId)) {
            mDevicemanager = DeviceManager.getCentralManager(this, helperD, monitorD, helperD);
            // If already connected, the CONNECTED branch of the callback runs at once and pushes
            // the sleep scene config; mConnectedGetPower is still false here, so that call
            // requests no power.
            if (mDevicemanager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                mCallback.onStateChange(mDevicemanager, TAG, CONNECTION_STATE.CONNECTED);
            }
        } else {
            mDevicemanager = DeviceManager.getManager(this, device);
        }

        // Registered under TAG so later state changes and data, including the power result, reach
        // mCallback.
        mDevicemanager.registCallBack(mCallback, TAG);
        // CONNECTED asks for power now; DISCONNECT sets the flag and starts a connection so the
        // callback asks for power after connecting; CONNECTING only sets the flag; other states do
        // nothing.
        if (mDevicemanager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            if (mDevicemanager instanceof CentralManager) {
                ((CentralManager) mDevicemanager).powerGet();
            } else if (mDevicemanager instanceof RestonManager) {
                ((RestonManager) mDevicemanager).powerGet();
            }
            // Shows the "getting" text until the power data callback posts POWER or NOPOWER.
            mHandler.sendMessage(mHandler.obtainMessage(POWER_GETIN));
        } else if (mDevicemanager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
            mConnectedGetPower = true;
            mDevicemanager.connectDevice();
        } else if (mDevicemanager.getConnectionState() == CONNECTION_STATE.CONNECTING) {
            mConnectedGetPower = true;
        }

    }

    /**
     * All five rows route to this activity's onClick, which tells them apart by identity.
     */
    public void initListener() {
        mDeviceVersion.setOnClickListener(this);
        mDeviceMonitorTime.setOnClickListener(this);
        mDeviceCourse.setOnClickListener(this);
        mDeviceCommonQuestion.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);
    }

    public void initUI() {
        //设备ID
        mDeviceID.setText(device.deviceName);
        mHeaderView.setTitle(SleepUtil.getProductName(device.deviceType));

        // Initial power text from the current state; callbacks overwrite it later.
        if (mDevicemanager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            mPower.setText(getString(R.string.get_in_line));
        } else {
            mPower.setText(getString(R.string.device_no_connect));
        }

        //自动监测时间
        mDeviceMonitorTime.setTitle(getString(R.string.auto_start_monitor));
        //当前固件版本
        bleVer = GlobalInfo.getDeviceVersion(device.deviceType);

        // Cached now so UnBindTask2 can compare it off the main thread without another lookup.
        monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume============ bleVer = " + bleVer);
        // With a Nox1 present only the stored version name is shown. Otherwise there are three
        // cases: a new version plus a live connection gives a highlighted hint, a current version
        // code above 0 gives "V" plus the name, and anything else gives the not-connected text.
        if (SceneUtils.hasNox1()) {
            mDeviceVersion.setSubTitle(bleVer.curVerName);
        } else {
            mDeviceVersion.setOnClickListener(this);

            if (bleVer.hasNewVersion() && mDevicemanager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                mDeviceVersion.setOnClickListener(this);
                mDeviceVersion.setSubTitle(getString(R.string.have_new_update));
                mDeviceVersion.setSubTitleTextColor(getResources().getColor(R.color.COLOR_2));
            } else if (bleVer.curVerCode > 0){
                mDeviceVersion.setSubTitle("V" + bleVer.curVerName);
            } else {
                mDeviceVersion.setSubTitle(String.format(getString(R.string.not_connect),
                        getString(R.string.reston)));
            }
        }

        // Local config is shown first so the row fills at once; the server task started next can
        // replace it.
        autoStart = AutoStartHelper.getMonitorConfigFromLocal(device.deviceType);
        updateAutoStartStatus();
        // A fresh task object is created on each resume because an AsyncTask instance can be
        // executed only once.
        new GetLastAutoSleepConfig().execute();
    }

    private void updateAutoStartStatus() {
        // The row shows the off text unless a config exists with flag equal to 1.
        String timeNow = getString(R.string.sleep_remind_off);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mDeviceMonitorTime.getLayoutParams();
        if (autoStart != null && autoStart.flag == 1) {
            // Under the 24-hour setting the hour and minute are each formatted with DF_2 and
            // joined with a colon; otherwise a 12-hour value plus an am or pm suffix is built.
            if (TimeUtill.HourIs24()) {
                timeNow = StringUtil.DF_2.format(autoStart.startHour) + ":" + StringUtil.DF_2.format(autoStart.startMinute);
            } else {
                String unit;
                if (TimeUtill.isAM(autoStart.startHour, autoStart.startMinute)) {
                    unit = getString(R.string.am);
                } else {
                    unit = getString(R.string.pm);
                }
                timeNow = TimeUtill.getHour12(autoStart.startHour) + ":" + StringUtil.DF_2.format(autoStart.startMinute) + unit;
                // The right margin is changed only on the 12-hour path; other paths keep whatever
                // margin the params already hold.
                layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp8);
            }
        }
        mDeviceMonitorTime.setSubTitle(timeNow);
        // The same params object read from the view is set back so the margin change takes effect.
        mDeviceMonitorTime.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        if (view == mDeviceMonitorTime) {
            Intent intent = new Intent(mContext, AutoStartActivity.class);
            // AutoStartActivity gets a source tag and the device inside a Bundle under "device".
            intent.putExtra("extra_from", "deviceDetail");
            Bundle bundle = new Bundle();
            bundle.putSerializable("device", device);
            intent.putExtras(bundle);
            startActivity4I(intent);
        } else if (view == mDeviceVersion) {
            Intent intent = new Intent(mContext, FirmwareUpdateActivity.class);
            // Passes the current and new version codes, the update text and the device;
            // need_to_hide follows whether a Nox1 is present.
            intent.putExtra("current_version", bleVer.curVerCode);
            intent.putExtra("new_version", bleVer.newVerCode);
            intent.putExtra("new_version", bleVer.newVerCode);
            intent.putExtra("new_version_tips", bleVer.updateInfo);
            intent.putExtra("device", device);
            if (SceneUtils.hasNox1()) {
                intent.putExtra("need_to_hide", true);
            } else {
                intent.putExtra("need_to_hide", false);
            }
            startActivity4I(intent);
        } else if (view == mDeviceCourse) {//使用教程
            showDeviceCourse();
        } else if (view == mDeviceCommonQuestion) {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("extra_title", getString(R.string.common_problem));
            intent.putExtra("extra_url", SleepUtil.getDescUrl("pro_faqs"));
            intent.putExtra("tab", "problem");
            intent.putExtra("TitleShow", true);
            intent.putExtra("extra_need_host", false);
            // The FAQ category follows deviceType: 3 gives pillow, 1 or 9 gives reston, 22 gives
            // restonz4, and any other type sends no category extra.
            if (device.deviceType == 3) {
                intent.putExtra("extra_category", "pillow");
            } else if (device.deviceType == 1 ||
                    device.deviceType == 9) {
                intent.putExtra("extra_category", "reston");
            } else if (device.deviceType == 22) {
                intent.putExtra("extra_category", "restonz4");
            }
            startActivity4I(intent);
        } else if (view == mTvDelete) {
            DeleteDevice();
        }
    }

    private void showDeviceCourse() {
        // Types 1 and 9 and type 22 open the same web manual with different device tags; any other
        // type opens Nox2IntroduceActivity with from set to 1 and the device type.
        if (device.deviceType == 1
                || device.deviceType == 9) {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("extra_title", getString(R.string.use_guide));
            intent.putExtra("extra_url", SleepUtil.getDescUrl("manual"));
            intent.putExtra("extra_device", "reston");
            intent.putExtra("extra_need_host", false);
            startActivity4I(intent);
        } else if (device.deviceType == 22) {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("extra_title", getString(R.string.use_guide));
            intent.putExtra("extra_url", SleepUtil.getDescUrl("manual"));
            intent.putExtra("extra_device", "restonz4");
            intent.putExtra("extra_need_host", false);
            startActivity4I(intent);
        } else {
            Intent intent = new Intent(this, Nox2IntroduceActivity.class);
            intent.putExtra("from", 1);
            intent.putExtra("deviceType", device.deviceType);
            startActivity(intent);
        }
    }

    /**
     * 确定删除设备的信息框
     */
    private void DeleteDevice() {
        // Unbinding is offered only when canUnbind allows it; otherwise a warning asks the user to
        // stop the scene first.
        if (canUnbind()) {
            //创建一个底部弹出效果的actionSheet，没有边框的那种
            final CommonDialog mDialog = new CommonDialog(RestOnDetailActivity.this,
                    R.style.DateDialog, R.layout.dialog_view_account_exit, 1.0f);
            // The dialog is anchored to the bottom of the window with its own enter and exit
            // animation.
            Window window = mDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.common_dialog_style);
            mDialog.setMethod(new CommonDialog.Method() {
                @Override
                public void setView(final CommonDialog dialog, View view) {
                    view.findViewById(R.id.dialog_exit_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The dialog closes before the unbind task starts, and the task's own
                            // loading indicator covers the network work.
                            new UnBindTask2(RestOnDetailActivity.this, device).execute();
                        }
                    });
                    view.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    String msg = getString(R.string.unbind_device_tips);
                    // The tip text has its app-name placeholder filled before being shown.
                    msg = SleepUtil.appNamePlaceHolder(RestOnDetailActivity.this, msg);
                    ((TextView) view.findViewById(R.id.dialog_exit_title)).setText(msg);
                    ((TextView) view.findViewById(R.id.dialog_exit_confirm)).setText(getString(R.string.delete_device));
                }
            });
            mDialog.show();
        } else {
            DialogUtil.showWarningType(RestOnDetailActivity.this,
                    getString(R.string.can_not_be_delete),
                    getString(R.string.device_need_stop_scene_before_delete),
                    getString(R.string.confirm), true);
        }
    }

    /**
     * Any device other than the monitor of scene 100 can always be unbound; the monitor device
     * only when GlobalInfo reports the scene as not running.
     */
    private boolean canUnbind() {
        SceneSleep scene = (SceneSleep) SceneUtils.getScene(100);
        Device monitorDevice = SceneUtils.getDevice(scene.getMonitorDeviceId());
        if (!device.deviceId.equals(monitorDevice.deviceId)) {
            return true;
        }
        return !GlobalInfo.getSceneStatus();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the manager from calling back into this activity after it is
        // destroyed.
        mDevicemanager.unRegistCallBack(mCallback);
        super.onDestroy();
    }

    /**
     * Set by initManager when power cannot be read yet; the first CONNECTED or DISCONNECT event
     * clears it, so each pending request is answered once.
     */
    private boolean mConnectedGetPower;

    private BaseCallback mCallback = new BaseCallback() {
        public void onDataCallback(CallbackData data) {
            LogUtil.e(TAG, "onDataCallback=============== callbackData:" + data);
            Message mgs = new Message();
            // Only data of type 10007 is handled: a success is sent as POWER with the result in
            // the Bundle, and a failure as NOPOWER.
            if (data.getType() == 10007) {
                if (data.isSuccess()) {
                    Bundle bun = new Bundle();
                    // The result is cast to Byte and unboxed, so a successful result of this type
                    // must carry a Byte.
                    bun.putByte("power", (Byte) data.getResult());
                    mgs.setData(bun);
                    mgs.what = POWER;
                    mHandler.sendMessage(mgs);
                } else {
                    mHandler.sendEmptyMessage(NOPOWER);
                }
            }
        }

        ;

        public void onStateChange(IDeviceManager devMgr, String deviceId, CONNECTION_STATE state) {
            Log.e(TAG, "onStateChange================ state = " + state);
            // On every CONNECTED event a central manager receives the current sleep scene config,
            // whether or not a power request is pending.
            if (state == CONNECTION_STATE.CONNECTED) {
                if (mDevicemanager instanceof CentralManager) {
                    ((CentralManager) mDevicemanager).sceneSleepConfigSet(SceneUtils.getSleepSceneConfig());
                }
                if (mConnectedGetPower) {
                    mConnectedGetPower = false;
                    if (mDevicemanager instanceof CentralManager) {
                        ((CentralManager) mDevicemanager).powerGet();
                    } else if (mDevicemanager instanceof RestonManager) {
                        ((RestonManager) mDevicemanager).powerGet();
                    }
                    // After the power request goes out, the handler shows the "getting" text until
                    // the data callback answers.
                    mHandler.sendMessage(mHandler.obtainMessage(POWER_GETIN));
                }

            } else if (state == CONNECTION_STATE.DISCONNECT) {
                // A disconnect while a request is pending shows the not-connected text and drops
                // the request.
                if (mConnectedGetPower) {
                    mConnectedGetPower = false;
                    mHandler.sendMessage(mHandler.obtainMessage(NOCONNECT));
                }

            }
        }

        ;
    };

    class GetLastAutoSleepConfig extends AsyncTask<Void, Void, AutoStartClock> {
        @Override
        protected void onPreExecute() {
            // Loading stays visible until onPostExecute hides it.
            showLoading(R.string.waiting);
        }

        @Override
        protected AutoStartClock doInBackground(Void... params) {
            try {
                HashMap<String, Object> keyValues = new HashMap<String, Object>();
                // The server is asked for this device's config in scene 100, keyed by ID and type.
                keyValues.put("sceneId", 100);
                keyValues.put("deviceId", device.deviceId);
                keyValues.put("deviceType", device.deviceType);
                String res = NetUtils.post(WebUrlConfig.URL_GET_DEVICE_CONFIG_INFO, keyValues);
                LogUtil.log(TAG + " GetLastAutoSleepConfig res:" + res);
                // An empty reply, a non-zero status, a missing config object or any exception ends
                // in null.
                if (!TextUtils.isEmpty(res)) {
                    JSONObject jo = new JSONObject(res);
                    if (jo.optInt("status") == 0) {
                        JSONObject jao = jo.optJSONObject("data");
                        JSONObject jo1 = jao.optJSONObject("config");
                        if (jo1 != null) {
                            AutoStartClock autoStart = JsonParser.parseAutoStart(jo1);
                            // The parsed clock is stored on the device and saved locally, so the
                            // local fallback matches the last server answer.
                            device.autoStart = autoStart;
                            AutoStartHelper.saveConfig2Local(device);
                            return autoStart;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(AutoStartClock autoStart) {
            super.onPostExecute(autoStart);
            hideLoading();
            // A null result falls back to the local config, so the row still updates after a
            // failed request.
            if (autoStart != null) {
                RestOnDetailActivity.this.autoStart = autoStart;
            } else {
                RestOnDetailActivity.this.autoStart = AutoStartHelper.getMonitorConfigFromLocal(device.deviceType);
            }
            updateAutoStartStatus();
        }
    }

    /**
     * Unbinds the device on the server and then refreshes local state; onPostExecute updates the
     * in-memory user and closes the screen.
     */
    public class UnBindTask2 extends BaseTask<Void, Void, Boolean> {
        Context context;
        Device device;
        String errMsg;

        UnBindTask2(Context context, Device device) {
            super(context);
            // The context is kept for the error tip shown in onPostExecute.
            this.context = context;
            this.device = device;
        }

        @Override
        protected void onPreExe() {
            showLoading(R.string.waiting);
        }

        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("deviceType", String.valueOf(device.deviceType));
                map.put("deviceId", device.deviceId);
                String res = NetUtils.post(WebUrlConfig.URL_UNBIND_DEVICE, map);
                LogUtil.log(TAG + " unbind res:" + res);
                // A null reply returns false with no errMsg, so onPostExecute shows the generic
                // unbind failure text.
                if (res != null) {
                    JSONObject jsonObject = new JSONObject(res);
                    if (jsonObject.optInt("status") == 0) {
                        // Clearing curVerCode makes onResume's curVerCode > 0 test fail for this
                        // type, so the version row shows the not-connected text.
                        GlobalInfo.getDeviceVersion(device.deviceType).curVerCode = 0;

                        // The local monitor config for this type is reset to the defaults of a
                        // fresh SceneConfigReston.
                        SceneConfigReston sceneConfigReston = new SceneConfigReston();
                        sceneConfigReston.init();
                        sceneConfigReston.deviceType = device.deviceType;
                        AutoStartHelper.monitorConfigInitLocal(sceneConfigReston);


                        // When the unbound type equals the scene's monitor type, the scene's
                        // monitor device is set to -1 for the current user and the scene is
                        // posted; the reply is not checked.
                        if (device.deviceType == monitorDeviceType) {
                            SceneBase scene = SceneUtils.getScene(100);
                            scene.changeMonitorDevice(String.valueOf(GlobalInfo.user.getUserId()), (short) -1);
                            HashMap<String, Object> map2 = new HashMap<>();
                            map2.put("scene", SceneUtils.toJson(scene));
                            res = NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, map2);
                        }

                        // The full device list is reloaded; the JSON array text, or an empty
                        // string when there is none, is saved under "deviceInfo" and parsed into
                        // GlobalInfo.user.
                        res = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null);
                        LogUtil.log(TAG + " deviceRes:" + res);
                        if (!TextUtils.isEmpty(res)) {
                            jsonObject = new JSONObject(res);
                            if (jsonObject.optInt("status") == 0) {
                                JSONArray jsonArray = jsonObject.optJSONArray("data");
                                String data = "";
                                if (jsonArray != null) {
                                    data = jsonArray.toString();
                                }
                                SPUtils.saveWithUserId("deviceInfo", data);
                                JsonParser.parseDeviceInfo(data, false);
                                int devCount = GlobalInfo.user.getDevices().size();
                                for (int i = 0; i < devCount; i++) {
                                    Device d = GlobalInfo.user.getDevices().get(i);
                                    // For device types 2, 11 and 12 the small night light config
                                    // is fetched, parsed onto the device cast to Nox, and saved
                                    // per device ID, with a null reply stored as an empty string.
                                    if (d.deviceType == 2 ||
                                            d.deviceType == 11 ||
                                            d.deviceType == 12) {
                                        HashMap<String, Object> keyValues = new HashMap<String, Object>();
                                        keyValues.put("deviceId", d.deviceId);
                                        String result = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, keyValues);
                                        LogUtil.log(TAG + " bind ok device:" + d + ",config:" + result);
                                        ((Nox) d).smallLight = JsonParser.parseNoxLightConfig(result);
                                        if (result == null) {
                                            result = "";
                                        }
                                        SPUtils.saveWithUserId(d.deviceId + "_key_small_light_config", result);
                                    }
                                }
                            }
                        }

                        // If the unbound device is still the monitor of scene 100, scene info is
                        // fetched again and parsed.
                        if (SceneUtils.getMonitorDeviceId(100).equals(device.deviceId)) {
                            //如果是主监控设备，重新获取场景信息
                            res = NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null);
                            LogUtil.log(TAG + " sceneRes:" + res);
                            SceneUtils.parseSceneInfos(res);
                        }
                        // The local monitor config is deleted here and again in onPostExecute.
                        AutoStartHelper.deleteMonitorConfigLocal(device.deviceType);
                        return true;
                    } else {
                        // A non-zero status keeps the server's msg for the failure tip.
                        errMsg = jsonObject.optString("msg");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onPostExecute(final Boolean responseResult) {
            super.onPostExecute(responseResult);
            hideLoading();
            if (responseResult) {
                // The manager is disconnected only when neither a Nox1 nor a Nox2W is present.
                if (!SceneUtils.hasNox1() && !SceneUtils.hasNox2W()) {
                    mDevicemanager.disconnect();
                }
                // The device is removed from the in-memory user list; when no devices remain, two
                // first-use preference flags are written as false with commit.
                GlobalInfo.user.deleteDevice(device);
                AutoStartHelper.deleteMonitorConfigLocal(device.deviceType);
                if (GlobalInfo.user.getDeviceCount() == 0) {
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putBoolean(SceneUtils.KEY_SP_IS_FIRST_CLICK_SLEEP_SCENE, false);
                    editor.putBoolean(SceneUtils.KEY_SP_ADD_NEW_DEVICE, false);
                    editor.commit();
                }
                // On success the activity closes; on failure it stays open and shows errMsg or the
                // generic unbind failure text.
                finish();
            } else {
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = RestOnDetailActivity.this.getString(R.string.unbind_fail);
                }
                DialogUtil.showTips(context, errMsg);
            }
        }

    }

}
