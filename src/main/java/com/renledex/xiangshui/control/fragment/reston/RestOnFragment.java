/*
 * Edits a monitor device's automatic start clock: an on/off switch plus hour, minute and AM/PM
 * wheels. On creation it picks a device manager (a scene monitor device or the fragment's own
 * device), may start a connection, and loads a locally stored config. Each resume fills the wheels
 * from that config, then fetches the config from the server in a background task and fills them
 * again. Wheel listeners keep enable, starthour and startminute as the pending config, with the
 * hour in 24-hour form. Saving writes to the device at once when connected, or connects first and
 * writes once the callback reports CONNECTED; a successful device reply updates local copies and,
 * for non-Nox managers, the server.
 */
package com.renledex.xiangshui.control.fragment.reston;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.BleManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneConfigReston;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 描述：ResON自动监测<p>
 */
public class RestOnFragment extends ControlSettingBaseFragment {

    public SleepaceApplication mApp;
    /**
     * Static, so every instance shares it; it is assigned from the application in onCreate before
     * initWheelView reads it.
     */
    public static SharedPreferences mSp;

    public HeaderView mHeaderView;
    /**
     * Set in initWheelView from the system clock format; the hour listener and setHour branch on
     * it.
     */
    private boolean is24;//是否24小时显示

    private TextView tvLabel;
    private View body;//除标题的下面主体布局
    private TextView tvTips;

    /**
     * Chosen once in initData; onResume, onPause and saveConfig call it without a null check, so
     * it must be set before the view is shown.
     */
    private IMonitorManager deviceManager;

    private WheelView wvHour;
    private WheelView wvMinute;
    private WheelView wvAPM;//上下午

    private SlipButton sbAutoStart;
    private Button mBtnSave;

    /**
     * Baseline config: the local copy from initData, replaced in onPostExecute when the server
     * returns one; updateUI and isModify read from it.
     */
    private AutoStartClock autoStartConfig;

    /**
     * Pending switch state, 1 or 0, set by the switch listener and reset by updateUI.
     */
    private int enable;//是否开启，开启为1
    /**
     * Pending start hour in 24-hour form; the hour listener and setTime keep it within 0..23.
     */
    private int starthour;
    private int startminute;
    /**
     * Both are 0 for AM and 1 for PM, derived in updateUI from the start time through
     * TimeUtill.isAM.
     */
    private int apmOriginal;
    private int apmCurrent;
    /**
     * 0 for AM, 1 for PM; the hour listener uses it to turn a 12-hour wheel value into a 24-hour
     * hour, and setTime updates it.
     */
    int newItem;

    public RestOnFragment() {
        // The back action only finishes the activity through checkBeforExit; pending changes are
        // not saved on this path.
        onBackClickLister = new OnBackClickLister() {
            public void onBackClick() {
                checkBeforExit();
            }
        };
    }

    public void findView(View v) {
        mHeaderView = (HeaderView) v.findViewById(R.id.header);
        // Header hidden so only the label and body show.
        mHeaderView.setVisibility(View.GONE);
        tvLabel = (TextView) v.findViewById(R.id.label);
        body = v.findViewById(R.id.body);
        tvTips = (TextView) v.findViewById(R.id.sleepremind_tips);
        wvHour = (WheelView) v.findViewById(R.id.hour);
        wvMinute = (WheelView) v.findViewById(R.id.minute);
        wvAPM = (WheelView) v.findViewById(R.id.apm);
        sbAutoStart = (SlipButton) v.findViewById(R.id.sleep_remind_switch);
        mBtnSave = (Button) v.findViewById(R.id.btn_save);

        //初始化小时滚轮
        if (!TimeUtill.HourIs24()) { // 是12小时
            // Hour range follows the system setting: values 1..12 in 12-hour mode, 0..23 in
            // 24-hour mode; setHour and updateUI index into whichever adapter is chosen here.
            wvHour.setAdapter(new NumericWheelAdapter(1, 12));
        } else
            wvHour.setAdapter(new NumericWheelAdapter(0, 23));
    }

    public void initListener() {
        sbAutoStart.SetOnChangedListener(sbBtnOnCheckedChangedListener);

        mBtnSave.setOnClickListener(saveListener);
    }

    private View.OnClickListener saveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            saveConfig();
        }
    };

    private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {

        @Override
        public void onCheckChanged(SlipButton button, boolean checked) {
            // The switch value becomes 1 or 0 and is kept as the pending enable flag.
            byte value = (byte) (checked ? 1 : 0);
            if (button == sbAutoStart) {
                enable = value;
                // INVISIBLE rather than GONE keeps the wheels' space in the layout while the
                // feature is off.
                body.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    /**
     * 是否退出
     */
    private void checkBeforExit() {
        // Guarded so finish is not called when the fragment is detached or the activity is gone.
        if (isAdded() && ActivityUtil.isActivityAlive(getActivity())) {
            getActivity().finish();
        }
    }


    /**
     * 判断是否需要检查更新
     */
    private boolean canUpdate() {
        SceneSleep sceneSleep = (SceneSleep) SceneUtils.getScene(100);
        // Returns true when scene 100's monitor device is a different device from mDevice, or when
        // the scene status is false; otherwise no update check runs.
        if (!SceneUtils.getDevice(sceneSleep.getMonitorDeviceId()).deviceId.equals(mDevice.deviceId) || !GlobalInfo.getSceneStatus()) {
            return true;
        }
        return false;
    }

    private void initData() {
        // When scene 100 holds a device of type 2 or 12 and the scene's monitor type matches this
        // device's type, the manager is built for that scene device, type 2 taking precedence; in
        // every other case it is built for mDevice.
        if (SceneUtils.hasDevice(100, (short) 2) || SceneUtils.hasDevice(100, (short) 12)) {
            if (SceneUtils.getMonitorDeviceType(100) == mDevice.deviceType) {
                Device monitorDevice = null;
                if (SceneUtils.hasDevice(100, (short) 2)) {
                    monitorDevice = SceneUtils.getDevice(2);
                } else if (SceneUtils.hasDevice(100, (short) 12)) {
                    monitorDevice = SceneUtils.getDevice(12);
                }
                if (monitorDevice != null) {
                    deviceManager = (IMonitorManager) DeviceManager.getManager(getActivity(), monitorDevice);
                }
            } else {
                deviceManager = (IMonitorManager) DeviceManager.getManager(getActivity(), mDevice);
            }
        } else {
            deviceManager = (IMonitorManager) DeviceManager.getManager(getActivity(), mDevice);
        }

        // A disconnected manager starts connecting here, unless the user owns a device of type 11.
        if (deviceManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            if (!GlobalInfo.user.hasDevice((short) 11)) {
                deviceManager.connectDevice();
            }
        }
        // Keyed by device type; this is the baseline until the server fetch returns.
        autoStartConfig = AutoStartHelper.getMonitorConfigFromLocal(mDevice.deviceType);
    }

    private void initUI() {
        tvLabel.setText(R.string.reston_auto_start);
        // Tip text depends on device type (1 or 9, 22, 3); other types keep the layout's default
        // tip.
        if (mDevice.deviceType == 1 || mDevice.deviceType == 9) {
            tvTips.setText(getString(R.string.tips_device_autostart_on_, StringUtil.stringNameReplace(R.string.reston, 100)));
        } else if (mDevice.deviceType == 22) {
            tvTips.setText(getString(R.string.tips_device_autostart_on_, getString(R.string.restonz4_name1)));
        } else if (mDevice.deviceType == 3) {
            tvTips.setText(getString(R.string.device_m_auto_start_tip2, SleepUtil.getDeviceTypeName(mDevice.deviceType)));
        }
        initWheelView();
        // The update check runs only when canUpdate returns true.
        if (canUpdate()) {
            //自动检查更新
            CheckUpdateUtil.checkUpdate(mActivity, mDevice.deviceType);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = SleepaceApplication.getInstance();
        mSp = mApp.mSp;
        // Runs before onCreateView and onResume, so deviceManager and autoStartConfig exist when
        // the UI first reads them.
        initData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view takes no layout params from the container.
        View v = inflater.inflate(R.layout.activity_autostart, null);
        findView(v);
        initUI();
        initListener();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the wheels from the current baseline first; the server fetch started below calls
        // updateUI again when it ends.
        updateUI();
        // Registered under TAG for the visible period and removed in onPause, so device replies
        // that arrive while paused are not handled here.
        deviceManager.registCallBack(callback, TAG);
        new GetAutostartMonitorConfig().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        deviceManager.unRegistCallBack(callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private boolean isModify() {
        // A flag change always counts as a modification; time changes count only while enabled.
        // Example: enable 0 in both, hour 7 changed to 8, returns false.
        if (enable != autoStartConfig.flag) {
            return true;
        }
        if (enable == 1 && (starthour != autoStartConfig.startHour || startminute != autoStartConfig.startMinute || apmCurrent != apmOriginal)) {
            return true;
        }
        return false;
    }

    private void saveAndExit() {
        if (isModify()) {
            // Writes only when isModify reports a difference from the baseline.
            saveConfig();
        }
    }

    private AutoStartClock getCurAutoStartConfig() {
        AutoStartClock config = new AutoStartClock();
        config.flag = enable;
        config.startHour = starthour;
        config.startMinute = startminute;
        // Weekday is always the fixed value 127; only flag, hour and minute come from the UI.
        config.weekday = 127;
        return config;
    }

    private void updateUI() {
        // Copies the baseline into the pending fields, so any unsaved wheel changes are discarded.
        enable = autoStartConfig.flag;
        sbAutoStart.setChecked(enable == 1);
        starthour = autoStartConfig.startHour;
        startminute = autoStartConfig.startMinute;
        apmOriginal = apmCurrent = TimeUtill.isAM(starthour, startminute) ? 0 : 1;
        LogUtil.log(TAG + " startTime:" + starthour + ",startMinute:" + startminute);
        if (TimeUtill.HourIs24()) {
            wvAPM.setVisibility(View.GONE);
            wvHour.setCurrentItem(starthour);
        } else {
            wvAPM.setVisibility(View.VISIBLE);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.AM_PM, apmCurrent);
            c.set(Calendar.HOUR_OF_DAY, starthour);
            c.set(Calendar.MINUTE, startminute);
            // Calendar.HOUR yields 0..11. Example: starthour 15 gives h12 3 and item 2, which
            // setHour then sets again; for starthour 12, HOUR is 0, and setHour moves the wheel to
            // item 11.
            int h12 = c.get(Calendar.HOUR);
            Log.e(TAG, "updateUI============== h12 : " + h12);
            wvHour.setCurrentItem(h12 - 1);
        }
        setHour(starthour);
        if (apmCurrent == 0) {
            wvAPM.setCurrentItem(0);
        } else {
            wvAPM.setCurrentItem(1);
        }
        // Minute items map one to one onto minutes 0..59.
        wvMinute.setCurrentItem(startminute);
    }

    private void initWheelView() {
        int[] APM = SleepaceApplication.getAPM();
        is24 = TimeUtill.HourIs24();
        // The stored value is overwritten just below: any hour under 12 gives 0, anything else 1.
        // Example: hour 11 gives 0, hour 12 gives 1.
        newItem = mSp.getInt(TAG, 0);
        // Called from onCreateView, before updateUI in onResume, so these are whatever the fields
        // hold at that moment (0 on first creation).
        int hour = starthour;
        int minute = startminute;
        if (hour <= 12 && hour != 12) {
            newItem = 0;
        } else {
            newItem = 1;
        }
        setHour(hour % 24);
        wvHour.setTextSize(20);
        wvHour.setCyclic(true);
        wvHour.setOnItemSelectedListener(onHourItemSelectedListener);
        // 分
        wvMinute.setCurrentItem(minute);
        wvMinute.setAdapter(new NumericWheelAdapter(0, 59));
        wvMinute.setTextSize(20);
        wvMinute.setCyclic(true);
        wvMinute.setOnItemSelectedListener(onMiniteItemSelectedListener);
        // 上下午
        wvAPM.setCurrentItem(newItem);
        // The AM/PM entries come from the application's APM array.
        wvAPM.setAdapter(new NumericWheelAdapter(APM, 0));
        wvAPM.setTextSize(20);
        wvAPM.setCyclic(false);
        wvAPM.setOnItemSelectedListener(onAmPmItemSelectedListener);

        // Scroll rates differ by mode; the AM/PM wheel is hidden in 24-hour mode.
        if (is24) {
            wvHour.setRate(1.25f);
            wvMinute.setRate(0.5f);
            wvAPM.setVisibility(View.GONE);
        } else {
            wvHour.setRate(1.5f);
            wvMinute.setRate(1.0f);
            wvAPM.setRate(0.5f);
            wvAPM.setVisibility(View.VISIBLE);
        }
    }

    private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            // Only a changed index updates the hour. In 12-hour mode the index is read with
            // newItem: PM with index 3 gives 15, PM with 12 stays 12, AM with 12 gives 0, and AM
            // with 5 gives 5.
            if (starthour != index) {
                if (is24) {
                    starthour = index;
                } else {
                    if (newItem == 1) {
                        if (index == 12) {
                            starthour = index;
                        } else {
                            starthour = index + 12;
                        }
                    }
                    if (newItem == 0) {
                        if (index == 12) {
                            starthour = 0;
                        } else {
                            starthour = index;
                        }
                    }
                }
                // The modulo keeps the stored hour within 0..23.
                starthour = starthour % 24;
            }
        }
    };

    private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            if (startminute != index) {
                // The minute wheel index is used directly as the minute.
                startminute = index;
            }
        }
    };

    private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            // The selected index is compared against 10000 to decide AM, and setTime then moves
            // starthour into that half of the day.
            boolean isAm = index == 10000;
            setTime(isAm);
        }
    };

    /**
     * 设置12小时的小时方式，例如凌晨2点显示02
     *
     * @param hour24 24小时制的小时
     */
    public void setHour(int hour24) {
        if (!is24) {
            if (hour24 == 0 || hour24 == 12 || hour24 == 24)
                wvHour.setCurrentItem(11);
            else if (hour24 < 12)
                wvHour.setCurrentItem(hour24 - 1);
            else
                wvHour.setCurrentItem(hour24 - 13);
        } else
            wvHour.setCurrentItem(hour24);
    }

    private void setTime(boolean isam) {
        // PM adds 12 to morning hours (9 becomes 21); AM subtracts 12 from afternoon hours (21
        // becomes 9) and turns 12 into 0. newItem is updated so later hour selections stay in that
        // half.
        if (!isam) { // 下午
            if (starthour < 12)
                starthour += 12;
            newItem = 1;
        } else { // 上午
            if (starthour > 12)
                starthour -= 12;
            else if (starthour == 12)
                starthour = 0;
            newItem = 0;
        }
    }

    /**
     * Pushes the wheels' current positions through their listeners before saving, so the pending
     * fields match what the wheels show even if no selection event has fired. clearAnimation stops
     * any running scroll.
     */
    private void moveToTarget() {
        if (wvMinute != null) {
            wvMinute.setCurrentItem(wvMinute.getCurrentItem());
            onMiniteItemSelectedListener.onItemSelected(wvMinute.getCurrentItem());
            wvMinute.clearAnimation();
        }

        if (wvHour != null) {
            wvHour.clearAnimation();
            if (is24) {
                wvHour.setCurrentItem(wvHour.getCurrentItem());
            } else {
                // In 12-hour mode the hour wheel is moved back one item before its listener runs.
                wvHour.setCurrentItem(wvHour.getCurrentItem() - 1);
            }
            onHourItemSelectedListener.onItemSelected(wvHour.getCurrentItem());
        }
        if (wvAPM != null && !is24) {
            if (wvAPM.getCurrentItem() == 10000) {
                wvAPM.setCurrentItem(0);
            } else {
                wvAPM.setCurrentItem(1);
            }
            onAmPmItemSelectedListener.onItemSelected(wvAPM.getCurrentItem());
            wvAPM.clearAnimation();
        }
    }

    class GetAutostartMonitorConfig extends AsyncTask<Void, Void, AutoStartClock> {

        /**
         * Shown modal from onPreExecute until onPostExecute, so the wheels cannot be edited while
         * the server request runs.
         */
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        @Override
        protected AutoStartClock doInBackground(Void... params) {
            try {
                HashMap<String, Object> param = new HashMap<String, Object>();
                // The request carries scene 100 and this device's id and type.
                param.put("sceneId", 100);
                param.put("deviceId", mDevice.deviceId);
                param.put("deviceType", mDevice.deviceType);
                String res = NetUtils.post(WebUrlConfig.URL_GET_DEVICE_CONFIG_INFO, param);
                LogUtil.log(TAG + " GetLastAutoSleepConfig res:" + res);
                // Only a non-empty reply with status 0 and a config object is parsed; any
                // exception is caught and null is returned.
                if (!TextUtils.isEmpty(res)) {
                    JSONObject object = new JSONObject(res);
                    int status = object.optInt("status");
                    if (status == 0) {
                        JSONObject data = object.optJSONObject("data");
                        JSONObject robotConfig = data.optJSONObject("config");
                        if (robotConfig != null) {
                            AutoStartClock curAutoStartClock = JsonParser.parseAutoStart(robotConfig);
                            // A parsed config is stored on mDevice and saved locally, so a later
                            // initData reads this version.
                            mDevice.autoStart = curAutoStartClock;
                            AutoStartHelper.saveConfig2Local(mDevice);
                            return curAutoStartClock;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(AutoStartClock result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // A null result keeps the current baseline; updateUI runs either way and resets the
            // wheels to the baseline.
            if (result != null) {
                autoStartConfig = result;
            }
            updateUI();
        }
    }

    private void saveFailBecauseNetwork() {
        // Posted to the UI thread because the server save callback may call this from another
        // thread.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogUtil.showSaveAndNetDialog(getActivity(), getString(R.string.net_failed_try_layter),
                        getString(R.string.try_next_time), getString(R.string.retry),
                        new DialogUtil.AlertDialogListener() {

                            @Override
                            public void onConfirm() {
                            }

                            @Override
                            public void leftButton(CommonDialog dialog) {
                                // Left button gives up and closes the screen; the right button
                                // retries the whole saveConfig path.
                                super.leftButton(dialog);
                                dialog.dismiss();
                                getActivity().finish();
                            }

                            @Override
                            public void rightButton(CommonDialog dialog) {
                                super.rightButton(dialog);
                                saveConfig();
                            }
                        });
            }
        });
    }

    private BaseCallback callback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager manager, String macAddr, CONNECTION_STATE state) {
            Log.e(TAG, "onStateChaged=========== state:" + state);
            // Finishes a save deferred in saveConfig: the flag is cleared first so later state
            // events do not write again, then the config built from the pending fields is sent to
            // the device.
            if (state == CONNECTION_STATE.CONNECTED && mConnectedSaveConfig) {
                mConnectedSaveConfig = false;
                AutoStartClock curAutoStartClock = getCurAutoStartConfig();
                deviceManager.setAutoStartAsy(curAutoStartClock);
            } else if (state == CONNECTION_STATE.DISCONNECT && mConnectedSaveConfig) {
                mConnectedSaveConfig = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        DialogUtil.showConnectFailDialg(mDevice.deviceType, mActivity);
                    }
                });
            }
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {
            LogUtil.e(TAG, "onDataCallback============== callbackData:" + callbackData.getType());
            boolean res;
            int type = callbackData.getType();
            // Only types 30, 33 and 802 are handled; every other type returns without touching the
            // UI.
            switch (type) {
                case 30:
                case 33:
                    res = callbackData.isSuccess();
                    break;
                case 802:
                    int status = callbackData.getStatus();
                    // For type 802, status 15 hides the loading dialog, hands the status to
                    // checkNoxStatus, and stops before any local update.
                    if (status == 15) {
                        hideLoading();
                        SleepUtil.checkNoxStatus(getActivity(), callbackData.getStatus());
                        return;
                    }
                    res = callbackData.isSuccess();
                    break;
                default:
                    return;
            }
            LogUtil.log(TAG + " onDataCallback data:" + callbackData + ",res:" + res);
            if (res) {
                // On success the pending config becomes the new state on the user's device entry
                // (if present) and on mDevice, and is saved as the local scene config.
                AutoStartClock config = getCurAutoStartConfig();
                if (GlobalInfo.user.getDevice(mDevice.deviceType) != null) {
                    GlobalInfo.user.getDevice(mDevice.deviceType).autoStart = config;
                }
                mDevice.autoStart = config;

                SceneConfigReston sceneConfig = new SceneConfigReston();
                sceneConfig.setSceneId(100);
                sceneConfig.setSceneSubId(0);
                sceneConfig.setDeviceId(mDevice.deviceId);
                sceneConfig.setDeviceType(mDevice.deviceType);
                sceneConfig.setUserId(GlobalInfo.user.getUserId());
                sceneConfig.setStartHour(config.startHour);
                sceneConfig.setStartMinute(config.startMinute);
                sceneConfig.setFlag(config.flag);
                sceneConfig.setWeekday(config.weekday);
                AutoStartHelper.monitorConfigInitLocal(sceneConfig);
                final String tips = getString(R.string.save_data_success);
                // A Nox manager reports success straight away; any other manager first saves to
                // the server, where result 0 means success and anything else opens the network
                // failure dialog.
                if (deviceManager instanceof INoxManager) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            DialogUtil.showTips(getActivity(), tips);
                        }
                    });
                } else {
                    AutoStartHelper.saveConfig2Server(mDevice, new SleepCallBack() {
                        @Override
                        public void sleepCallBack(final int result, Object data) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    if (result == 0) {
                                        DialogUtil.showTips(getActivity(), tips);
                                    } else {
                                        saveFailBecauseNetwork();
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                // A failed device reply hides the loading dialog and shows the connection failure
                // dialog.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        DialogUtil.showConnectFailDialg(mDevice.deviceType, getActivity());
                    }
                });
            }
        }
    };

    /**
     * Set in saveConfig's worker thread and cleared in onStateChange; it marks that a CONNECTED
     * event should trigger the pending write.
     */
    private boolean mConnectedSaveConfig;

    private void saveConfig() {
        // Runs first so the config below reflects the wheel positions rather than stale fields.
        moveToTarget();

        // The network check precedes any device write, so even a connected device is not written
        // while offline.
        if (!NetUtils.isNetworkConnected(getActivity())) {
            saveFailBecauseNetwork();
            return;
        }
        AutoStartClock config = getCurAutoStartConfig();
        if (deviceManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            showLoading();
            // The result arrives in onDataCallback, which hides the loading dialog.
            deviceManager.setAutoStartAsy(config);
        } else {
            if (deviceManager instanceof INoxManager) {
                // For a Nox manager that is not connected, this only starts connecting and shows a
                // tip; nothing is written until the user saves again.
                deviceManager.connectDevice();
                DialogUtil.showTips(getActivity(), R.string.tips_save_sleephelper_light_notonline);
            } else if (deviceManager instanceof BleManager) {
                if (!BluetoothUtil.isBluetoothEnabled()) {
                    // Asks the user to turn on Bluetooth; the save does not continue from here.
                    startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 2457);
                } else {
                    showLoading();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is set before connecting so onStateChange can send the
                            // config when CONNECTED arrives. Managers that are neither Nox nor BLE
                            // do nothing in this branch.
                            mConnectedSaveConfig = true;
                            deviceManager.connectDevice();
                        }
                    }).start();
                }
            }
        }
    }

}
