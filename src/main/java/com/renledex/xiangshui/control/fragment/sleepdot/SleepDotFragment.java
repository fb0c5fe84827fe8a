/*
 * Lets the user pick a start and an end time for a device's automatic monitoring schedule, then
 * sends that schedule to the device. On resume, initUI binds a device manager and callBack, shows
 * the locally stored schedule, and then replaces it with the one that GetSleepTimeSettingTask
 * fetches from the server. The wheel listeners write into the start fields or the end fields,
 * depending on CURRENT_TIME, which is set by tapping one of the two time panels. saveConfig checks
 * the span, the network, Bluetooth and the connection, and it may resume later from onStateChange
 * or onActivityResult. callBack then handles the device's reply, stores the schedule locally or on
 * the server, and shows SuccessDialog.
 */
package com.renledex.xiangshui.control.fragment.sleepdot;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelAdapter;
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
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneConfigMilky;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.BitmapFillet;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class SleepDotFragment extends ControlSettingBaseFragment implements View.OnClickListener {

    /**
     * Values for CURRENT_TIME and selectTime. setTime compares its index against the literals 0
     * and 1, so these must stay 0 and 1.
     */
    private static final int END_TIME = 1; //代表结束时间
    private static final int START_TIME = 0; //代表开始时间
    /**
     * Message codes for mHandler: the first reruns saveConfig once a connection comes up, the
     * second shows the connect-failure dialog.
     */
    private static final int MSG_TYPE_SAVE_CONFIG = 1;
    private static final int MSG_TYPE_SHOW_NOCONNECT = 2;
    /**
     * Copied from TimeUtill.HourIs24() in initWheelView. It decides whether hour wheel items are
     * used directly as 24-hour values or converted from a half of the day.
     */
    private boolean is24;
    private WheelView wvHour, wvMinute, wvAPM;
    private WheelAdapter hourAdapter, apmAdapter, minuteAdapter;



    /**
     * 开始时间选中，标记
     */
    private View startTimeView, endTimeView;
    /**
     * 显示开始时间
     */
    private TextView tvStartTime;
    /**
     * 显示结束时间
     **/
    private TextView tvEndTime;
    private TextView tv_tips_set_sleep_time;
    /**
     * 保存chageButn
     */
    private Button mBtnSave;
    public HeaderView mHeaderView;
    /**
     * 0代表开始时间，1代表结束
     */
    private int selectTime = START_TIME;
    /**
     * Working schedule kept in 24-hour form. sapm and eapm hold 0 for AM and 1 for PM, as derived
     * in initView.
     */
    private int sHour, sMinute, sapm, eHour, eMinute, eapm; //开始 end
    /**
     * Snapshot taken by initView each time a schedule is loaded. isModify compares the working
     * fields against it.
     */
    private int initSHour, initSMinute, initSapm, initEHour, initEMinute, initEapm;//初始化开始、结束

    public static final String SP_FOR_FIRST_TIME_NAME = "first_time_name";
    public static final String SP_FOR_FIRST_TIME_KEY = "first_time_key";
    public static final int MSG_PILLOW_BUCKLE_ONLINE_STATUS = 0x64;
    public static final int MSG_PILLOW_BUCKLE_COLLECTION_STATE = 0x67;
    public static final int PILLOW_BUCKLE_ONLINE = 0x65;
    public static final int PILLOW_BUCKLE_OFFLINE = 0x66;
    /**
     * Chosen in initManager. Connects, saves and callback registration all go through it, and
     * onDestroy unregisters callBack from it.
     */
    private IMonitorManager deviceManager;

    /**
     * The back action closes the hosting activity through checkBeforExit, with no prompt about
     * unsaved edits.
     */
    public SleepDotFragment() {
        onBackClickLister = new ControlSettingBaseFragment.OnBackClickLister() {
            @Override
            public void onBackClick() {
                checkBeforExit();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds views, wires clicks and checks for updates here. Binding the device manager
        // and loading the schedule happen in onResume through initUI, so they rerun on every
        // resume.
        View root = inflater.inflate(R.layout.activity_sleep_time, null);
        findView(root);
        initListener();
        CheckUpdateUtil.checkUpdate(mActivity, mDevice.deviceType);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the reload while a save is waiting for a connection or is already queued in
        // mHandler; otherwise initUI would overwrite the user's unsaved wheel values with the
        // stored schedule.
        if (!mConnectedSaveConfig && !mHandler.hasMessages(MSG_TYPE_SAVE_CONFIG)) {
            initUI();
        }
    }

    public void findView(View root) {
        mHeaderView = (HeaderView) root.findViewById(R.id.header);
        mHeaderView.setVisibility(View.GONE);
        startTimeView = root.findViewById(R.id.layout_start_time);
        endTimeView = root.findViewById(R.id.layout_end_time);
        tvStartTime = (TextView) root.findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) root.findViewById(R.id.tv_end_time);
        tv_tips_set_sleep_time = (TextView) root.findViewById(R.id.tv_tips_set_sleep_time);
        wvHour = (WheelView) root.findViewById(R.id.hour);
        wvMinute = (WheelView) root.findViewById(R.id.minute);
        wvAPM = (WheelView) root.findViewById(R.id.apm);
        mBtnSave = (Button) root.findViewById(R.id.btn_save);
        setStartTimeSelectView();
        // In 24-hour mode the hour wheel spans 0..23; otherwise it spans 1..12, and the AM/PM
        // wheel supplies the half of the day.
        if (TimeUtill.HourIs24()) {
            wvHour.setAdapter(new NumericWheelAdapter(0, 23));
        } else {
            wvHour.setAdapter(new NumericWheelAdapter(1, 12));
        }
    }

    public void initListener() {
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        mBtnSave.setOnClickListener(saveListener);

    }

    private void initManager() {
        // Uses the manager of a type 2 device (checked first) or a type 12 device when scene 100
        // has one and its monitor type equals this fragment's device type. Otherwise the manager
        // for mDevice itself is used.
        if ((SceneUtils.hasDevice(100, (short) 2)
                || SceneUtils.hasDevice(100, (short) 12))
                && SceneUtils.getMonitorDeviceType(100) == mDevice.deviceType) {
            Device currentDevice = null;
            if (SceneUtils.hasDevice(100, (short) 2)) {
                currentDevice = SceneUtils.getDevice((short) 2);
            } else if (SceneUtils.hasDevice(100, (short) 12)) {
                currentDevice = SceneUtils.getDevice((short) 12);
            }
            if (currentDevice != null) {
                deviceManager = (IMonitorManager) DeviceManager.getManager(getActivity(), currentDevice);
            }
        } else {
            deviceManager = (IMonitorManager) DeviceManager.getManager(getActivity(), mDevice);
        }
        // Starts a connection right away unless one already exists or the user owns a type 11
        // device.
        if (deviceManager.getConnectionState() != CONNECTION_STATE.CONNECTED && !GlobalInfo.user.hasDevice((short) 11)) {
            deviceManager.connectDevice();
        }
        // Registered under TAG; device replies reach callBack, which drives the rest of the save
        // flow.
        deviceManager.registCallBack(callBack, TAG);
    }

    /**
     * 保存时先查询设备在线状态，查询结果回来后再设置
     */
    private boolean mMilkyLineStateSaveConfig;

    /**
     * Order matters: the manager must be bound before the wheels, the local schedule and the
     * server request, because later saves and callbacks use deviceManager.
     */
    public void initUI() {

        String amStr;
        String pmStr;
        initManager();
        tv_tips_set_sleep_time.setText(getString(R.string.monitor_time_tips,
                SleepUtil.getProductName(mDevice.deviceType)));
        amStr = getString(R.string.am);
        pmStr = getString(R.string.pm);
        String[] ampmStr = {amStr, pmStr};
        initWheelView();
        // Passing null makes initView read the schedule stored locally, so the wheels show
        // something before the server request returns.
        initView(null);
        // Its onPostExecute calls initView again with the server schedule, or with null, which
        // falls back to the local copy.
        new GetSleepTimeSettingTask().execute();
    }


    private void initWheelView() {
        // The AM/PM wheel's entries come from SleepaceApplication.getAPM(); the hour and minute
        // wheels are cyclic, the AM/PM wheel is not.
        int[] amEntry = SleepaceApplication.getAPM();
        is24 = TimeUtill.HourIs24();
        wvHour.setTextSize(20);
        wvHour.setCyclic(true);
        wvHour.setOnItemSelectedListener(onHourItemSelectedListener);

        wvMinute.setAdapter(new NumericWheelAdapter(0, 59));
        wvMinute.setTextSize(20);
        wvMinute.setCyclic(true);
        wvMinute.setOnItemSelectedListener(onMiniteItemSelectedListener);
        wvAPM.setAdapter(new NumericWheelAdapter(amEntry, 0));
        wvAPM.setTextSize(20);
        wvAPM.setCyclic(false);
        wvAPM.setOnItemSelectedListener(onAmPmItemSelectedListener);
        // In 24-hour mode the AM/PM wheel is hidden, and only the hour and minute rates are set
        // for that layout.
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

    /**
     * Each wheel listener passes CURRENT_TIME, so the same wheels edit either the start time or
     * the end time depending on which panel was tapped last.
     */
    private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            setHourTime(CURRENT_TIME, index);
        }
    };

    private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            setMinuteTime(CURRENT_TIME, index);
        }
    };

    private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            setAPMTime(CURRENT_TIME, index);
        }
    };
    private int lastPosition;
    /**
     * Derives the half of the day from the hour as it stands before the change: hours 0..11 give 0
     * (AM) and 12..23 give 1 (PM). For example, sHour 12 gives 1, because the first test excludes
     * 12.
     */
    private void setNewItem(int index)
    {
        if(index == START_TIME){
            if(sHour <= 12 && sHour != 12){
                newStartItem = 0;
            }else{
                newStartItem = 1;
            }
        }else if(index == END_TIME){
            if(eHour <= 12 && eHour != 12){
                newEndItem =0;
            }else{
                newEndItem =1;
            }
        }
    }
    /**
     * Half-of-day flags (0 AM, 1 PM) used by setHourTime to turn a 12-hour item into a 24-hour
     * value. setNewItem and setTime set them.
     */
    int newStartItem;
    int newEndItem;
    /**
     * Updates sHour or eHour from the hour wheel. In 24-hour mode the item is stored as is; in
     * 12-hour mode it is combined with the current half of the day.
     */
    private void setHourTime(int index, int item) {
        setNewItem(index);
        if (index == START_TIME) {
            if (is24) {
                sHour = item;
            } else {
                // PM: item 12 stays 12 and any other item gets 12 added, so item 3 becomes 15. AM:
                // item 12 becomes 0 and any other item stays, so item 3 stays 3.
                if (newStartItem == 1) {
                    if (item == 12) {
                        sHour = item;
                    } else {
                        sHour = item + 12;
                    }
                }
                if (newStartItem == 0) {
                    if (item == 12) {
                        sHour = 0;
                    } else {
                        sHour = item;
                    }
                }
                // Keeps the result within 0..23.
                sHour = sHour%24;

                lastPosition = item;
            }
            setStartTimeText();
        } else if (index == END_TIME) {
            if (is24) {
                eHour = item;
            } else {
                // The end hour's 12-hour conversion is handed to TimeUtill.getHour24 with the
                // minute and the PM flag, instead of the inline arithmetic used for the start
                // hour.
                eHour = TimeUtill.getHour24(item, eMinute,newEndItem);
                lastPosition = item;
            }
            setEndTimeText();

        }
    }

    /**
     * Stores the minute item directly, since the minute wheel spans 0..59, and refreshes the
     * matching label.
     */
    private void setMinuteTime(int index, int item) {
        if (index == START_TIME) {
            if (sMinute != item) {
                sMinute = item;
            }
            setStartTimeText();
        } else if (index == END_TIME) {
            if (eMinute != item) {
                eMinute = item;
            }
            setEndTimeText();
        }
    }

    /**
     * 上午或者下午则直接替换 index0 为 开始时间现实的时间 index 1为结束时间现实的时间
     *
     * @param index
     * @param item
     */
    private void setAPMTime(int index, int item) {
        setNewItem(index);
        // isChecked is true only when the wheel reports item 10000. setTime treats true as AM and
        // false as PM.
        boolean isChecked = item == 10000;
        setTime(CURRENT_TIME, isChecked);
    }

    private View.OnClickListener saveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            saveConfig();
        }
    };
    /**
     * Set when a save has to start a connection first. onStateChange clears it, then reruns
     * saveConfig on CONNECTED or shows the connect-failure dialog on DISCONNECT.
     */
    private boolean mConnectedSaveConfig;
    /**
     * Selects which time the wheels edit. onClick sets it, and it starts at START_TIME.
     */
    private int CURRENT_TIME = START_TIME;

    /**
     * Moves work requested from device callbacks onto the thread whose Looper created this
     * Handler, where saveConfig and the dialogs run.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TYPE_SAVE_CONFIG:
                    saveConfig();
                    break;
                case MSG_TYPE_SHOW_NOCONNECT:
                    DialogUtil.showConnectFailDialg(mDevice.deviceType, getActivity());
                    hideLoading();
                    break;
            }
        }
    };
    /**
     * Bluetooth has to be enabled unless scene 100's monitor device type equals this device's type
     * and a Nox1 is present.
     */
    private boolean needOpenBle() {
        return (SceneUtils.getMonitorDeviceType(100) != mDevice.deviceType
                || !SceneUtils.hasNox1());
    }
    /**
     * Receives results from deviceManager: types 33 and 770 report the outcome of setting the
     * schedule, and type 1025 reports the online state queried by saveConfig.
     */
    private BaseCallback callBack = new BaseCallback() {

        @Override
        public void onDataCallback(final CallbackData result) {
            // Every callback is logged except type 7.
            if (result.getType() != 7) {
                Log.e(TAG, "onDataCallback==================== callbackData:" + result);
            }
            boolean res;
            switch (result.getType()) {
                // Result of setAutoStartAsy. Success and failure are handled the same way as in
                // case 770.
                case 33:
                    res = result.isSuccess();
                    LogUtil.log(TAG + " onDataCallback data:" + result + ",res:" + res);
                    if (res) {
                        // set success
                        final AutoStartClock clock = getCurAutoStartConfig();
                        if (GlobalInfo.user.getDevice(mDevice.deviceType) != null) {
                            // The schedule is stored on both the user's device entry and mDevice,
                            // so other screens that read either one see the new value.
                            GlobalInfo.user.getDevice(mDevice.deviceType).autoStart = clock;
                        }
                        mDevice.autoStart = clock;

                        // 设置本地
                        SceneConfigMilky sceneConfig = new SceneConfigMilky();
                        sceneConfig.setSceneId(100);
                        sceneConfig.setSceneSubId(0);
                        sceneConfig.setDeviceId(mDevice.deviceId);
                        sceneConfig.setDeviceType(mDevice.deviceType);
                        sceneConfig.setUserId(GlobalInfo.user.getUserId());
                        sceneConfig.startHour = clock.startHour;
                        sceneConfig.startMinute = clock.startMinute;
                        sceneConfig.endHour = clock.endHour;
                        sceneConfig.endMinute = clock.endMinute;
                        sceneConfig.flag = clock.flag;
                        sceneConfig.weekday = clock.weekday;
                        AutoStartHelper.monitorConfigInitLocal(sceneConfig);
                        GlobalInfo.mStop = false;
                        LogUtil.log(TAG + " set mStop false");
                        // With a Nox manager the schedule is only saved locally; otherwise it is
                        // also uploaded, and a non-zero server result shows the network retry
                        // dialog.
                        if (deviceManager instanceof INoxManager) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    hideLoading();
                                    AutoStartHelper.saveConfig2Local(mDevice);
                                    new SuccessDialog().show();

                                }
                            });
                        } else {
                            AutoStartHelper.saveConfig2Server(mDevice, new SleepCallBack() {
                                @Override
                                public void sleepCallBack(final int result, Object o) {
                                    Log.e(TAG, "sleepCallBack============================ result:" + result);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            if (result == 0) {
                                                new SuccessDialog().show();
                                            } else {
                                                saveFailBecauseNetwork();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        // set failed
                        hideLoading();
                        String errMsg = getString(R.string.tips_set_autostart_fail);
                        // A missing result is mapped to -100. Otherwise the result's text is
                        // parsed as an integer code.
                        int ret = result.getResult() == null ? -100 : Integer.valueOf(result.getResult()
                                .toString());

                        // Codes -1 and 0x0d produce the device-not-online message with the product
                        // name, -100 keeps the generic failure text, and any other code is turned
                        // into text by SleepUtil.parseResultCode.
                        if (ret == -1 || ret == 0x0d) {
                            String deviceName = StringUtil.stringNameReplace(R.string.sleepdot_pname, 400);
                            errMsg = getString(R.string.tips_set_autostart_device_not_online_, deviceName);
                        } else if (ret == -100) {
                            errMsg = getString(R.string.tips_set_autostart_fail);
                        } else if (ret == 0x0d) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    DialogUtil.showConnectFailDialg(mDevice.deviceType, getActivity());
                                }
                            });
                            return;
                        } else {
                            errMsg = SleepUtil.parseResultCode((short) ret);
                        }
                        final String msg = errMsg;
                        // The chosen message is shown on the UI thread because callbacks may
                        // arrive on another thread.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                hideLoading();
                                DialogUtil.showTips(getActivity(), msg);
                            }
                        });
                    }
                    break;
                // Handles the set-schedule reply in the same way as case 33: update the device
                // objects, store the scene config locally, then either save locally or upload
                // before showing success.
                case 770:
                    res = result.isSuccess();
                    LogUtil.log(TAG + " onDataCallback data:" + result + ",res:" + res);
                    if (res) {
                        // set success
                        AutoStartClock clock = getCurAutoStartConfig();
                        if (GlobalInfo.user.getDevice(mDevice.deviceType) != null) {
                            GlobalInfo.user.getDevice(mDevice.deviceType).autoStart = clock;
                        }
                        mDevice.autoStart = clock;

                        SceneConfigMilky sceneConfig = new SceneConfigMilky();
                        sceneConfig.setSceneId(100);
                        sceneConfig.setSceneSubId(0);
                        sceneConfig.setDeviceId(mDevice.deviceId);
                        sceneConfig.setDeviceType(mDevice.deviceType);
                        sceneConfig.setUserId(GlobalInfo.user.getUserId());
                        sceneConfig.startHour = clock.startHour;
                        sceneConfig.startMinute = clock.startMinute;
                        sceneConfig.endHour = clock.endHour;
                        sceneConfig.endMinute = clock.endMinute;
                        sceneConfig.flag = clock.flag;
                        sceneConfig.weekday = clock.weekday;
                        AutoStartHelper.monitorConfigInitLocal(sceneConfig);
                        GlobalInfo.mStop = false;
                        LogUtil.log(TAG + " set mStop false");
                        if (deviceManager instanceof INoxManager) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    hideLoading();
                                    AutoStartHelper.saveConfig2Local(mDevice);
                                    new SuccessDialog().show();

                                }
                            });
                        } else {
                            AutoStartHelper.saveConfig2Server(mDevice, new SleepCallBack() {

                                @Override
                                public void sleepCallBack(final int result, Object o) {
                                    Log.e(TAG, "sleepCallBack============================ result:" + result);
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            hideLoading();
                                            if (result == 0) {
                                                new SuccessDialog().show();
                                            } else {
                                                saveFailBecauseNetwork();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        // set failed
                        hideLoading();
                        String errMsg = getString(R.string.tips_set_autostart_fail);
                        int ret = result.getResult() == null ? -100 : Integer.valueOf(result.getResult()
                                .toString());

                        if (ret == -1 || ret == 0x0d) {
                            String deviceName = StringUtil.stringNameReplace(R.string.sleepdot_pname, 400);
                            errMsg = getString(R.string.tips_set_autostart_device_not_online_, deviceName);
                        } else if (ret == -100) {
                            errMsg = getString(R.string.tips_set_autostart_fail);
                        } else if (ret == 0x0d) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    DialogUtil.showConnectFailDialg(mDevice.deviceType, getActivity());
                                }
                            });
                            return;
                        } else {
                            errMsg = SleepUtil.parseResultCode((short) ret);
                        }
                        final String msg = errMsg;
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                hideLoading();
                                DialogUtil.showTips(getActivity(), msg);
                            }
                        });
                    }
                    break;
                // Online-state reply to queryDeviceLine. It is handled on the UI thread.
                case 1025:
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Acts only when saveConfig started the query. Clearing the flag first
                            // means repeated replies are ignored.
                            if (mMilkyLineStateSaveConfig) {
                                mMilkyLineStateSaveConfig = false;
                                if (result.isSuccess()) {
                                    // State 0 means the device is not reachable and a
                                    // connect-failure dialog is shown; state 1 lets the schedule
                                    // be sent.
                                    byte state = (Byte) result.getResult();
                                    if (state == 0) {
                                        hideLoading();
                                        mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SHOW_NOCONNECT));
                                    } else if (state == 1) {
                                        // The schedule is rebuilt from the current fields at this
                                        // point, not taken from the moment the save button was
                                        // pressed.
                                        AutoStartClock autoStartClock = getCurAutoStartConfig();
                                        ((INoxManager) deviceManager).setAutoStartAsy(autoStartClock);
                                    }
                                } else {
                                    // A failed query is treated like an offline device.
                                    hideLoading();
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SHOW_NOCONNECT));
                                }
                            }
                        }
                    });
                    break;
            }
        }

        @Override
        public void onStateChange(IDeviceManager deviceManager, String deviceId, CONNECTION_STATE connectionState) {
            LogUtil.e(TAG, "onStateChange============== state = " + connectionState);
            LogUtil.e(TAG, "onStateChange============== mConnectedSaveConfig = " + mConnectedSaveConfig);
            // Only a save that is waiting for a connection reacts here. The flag is cleared before
            // posting, so one state change produces at most one retry or one failure dialog.
            if (connectionState == CONNECTION_STATE.CONNECTED) {
                if (mConnectedSaveConfig) {
                    mConnectedSaveConfig = false;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SAVE_CONFIG));
                }
            }
            if (connectionState == CONNECTION_STATE.DISCONNECT) {
                if (mConnectedSaveConfig) {
                    mConnectedSaveConfig = false;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SHOW_NOCONNECT));
                }
            }
        }
    };
    /**
     * Closes the hosting activity only while the fragment is attached and that activity is still
     * alive.
     */
    private void checkBeforExit() {
        if (isAdded() && ActivityUtil.isActivityAlive(getActivity())) {
            getActivity().finish();
        }
    }
    /**
     * Shows the network-failure dialog on the UI thread. The left button closes the activity, and
     * the right button reruns saveConfig from the start.
     */
    private void saveFailBecauseNetwork() {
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
                                super.leftButton(dialog);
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

    /**
     * Save steps in order: sync the fields from the wheels, check the span, check the network,
     * request Bluetooth if needed, connect if needed (the save resumes from onStateChange), then
     * send the schedule directly or after an online-state query for a Nox manager.
     */
    private void saveConfig() {
        // Pushes the wheels' current positions through the listeners, so the fields match the
        // wheels even if a scroll never fired a selection.
        moveToTarget();
        AutoStartClock autoStartClock = getCurAutoStartConfig();
        // The span from getSleepTime() must lie within 180..960 inclusive. For example, 970 is
        // rejected as too long and 170 as too short, with nothing sent.
        if (autoStartClock.getSleepTime() > 960) {
            DialogUtil.showTips(getActivity(), R.string.tips_sleep_time_too_long);
            return;
        } else if (autoStartClock.getSleepTime() < 180) {
            DialogUtil.showTips(getActivity(), R.string.tips_sleep_time_too_short);
            return;
        }
        NetUtils.NetworkType type = NetUtils.getNetworkType(getActivity());
        // With no network the retry dialog appears at once, before any device work.
        if (type == NetUtils.NetworkType.NETTYPE_NONET) {
            saveFailBecauseNetwork();
        } else {
            // Request code 2457 ties the Bluetooth-enable screen to onActivityResult, which
            // continues the save.
            if (needOpenBle() && !BluetoothUtil.isBluetoothEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 2457);
            } else {
                // mConnectedSaveConfig is set before connecting so that the CONNECTED event reruns
                // this method.
                if (deviceManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                    mConnectedSaveConfig = true;
                    deviceManager.connectDevice();
                    showLoading();
                } else {
                    showLoading();
                    if (deviceManager instanceof INoxManager) {
                        // Marks the query as save-initiated, so the 1025 reply sends the schedule
                        // instead of being ignored.
                        mMilkyLineStateSaveConfig = true;
                        ((INoxManager) deviceManager).queryDeviceLine(mDevice.deviceId, mDevice.deviceType);
                    } else {
                        deviceManager.setAutoStartAsy(autoStartClock);
                    }

                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult============ resultCode = " + resultCode);
        // Handles only the Bluetooth-enable request from saveConfig. It accepts RESULT_OK (-1),
        // and also result 0 on devices that SleepUtil.isSamsungNote3 matches, then connects with
        // the pending-save flag set.
        if (requestCode == 2457) {
            if ((SleepUtil.isSamsungNote3() && resultCode == 0) || resultCode == -1) {
                mConnectedSaveConfig = true;
                deviceManager.connectDevice();
                showLoading();
            } else {
                hideLoading();
            }
        }
    }

    /**
     * @Description 获取当前设置的自动启停配置
     */
    private AutoStartClock getCurAutoStartConfig() {
        // Packs the working fields into a new clock with flag 1. Hours and minutes fit in a byte
        // because they stay within 0..23 and 0..59.
        AutoStartClock clock = new AutoStartClock();
        clock.flag = 1;
        clock.startHour = (byte) sHour;
        clock.startMinute = (byte) sMinute;
        clock.endHour = (byte) eHour;
        clock.endMinute = (byte) eMinute;
        // 127 sets the seven low bits.
        clock.weekday = 127;
        return clock;
    }

    /**
     * Marks the start panel as selected and highlights it. The end panel's colour is reset by
     * onClick, not here.
     */
    private void setStartTimeSelectView() {
        selectTime = START_TIME;
        startTimeView.setBackgroundColor(getResources().getColor(R.color.COLOR_SELECTOR));

    }

    private void setEndTimeSelectView() {
        selectTime = END_TIME;
        endTimeView.setBackgroundColor(getResources().getColor(R.color.COLOR_SELECTOR));
    }

    /**
     * Refreshes both labels from the working fields.
     */
    private void setTimeText() {
        setStartTimeText();
        setEndTimeText();
    }

    /**
     * 设置开始时的时间
     *
     */
    private void setStartTimeText() {
        // In 12-hour mode the suffix depends on sHour < 12: 0..11 shows AM text and 12..23 shows
        // PM text.
        if (TimeUtill.HourIs24()) {
            tvStartTime.setText(StringUtil.DF_2.format(sHour) + ":" + StringUtil.DF_2.format(sMinute));
        } else {
            tvStartTime.setText(StringUtil.DF_2.format(TimeUtill.getHour12(sHour))
                    + ":"
                    + StringUtil.DF_2.format(sMinute)
                    + (sHour < 12 ? getString(R.string.am) : getString(R.string.pm)));
        }
    }

    /**
     * 设置结束时的时间
     *
     */
    private void setEndTimeText() {
        if (TimeUtill.HourIs24()) {
            tvEndTime.setText(StringUtil.DF_2.format(eHour) + ":" + StringUtil.DF_2.format(eMinute));
        } else {
            tvEndTime.setText(StringUtil.DF_2.format(TimeUtill.getHour12(eHour))
                    + ":"
                    + StringUtil.DF_2.format(eMinute)
                    + (eHour < 12 ? getString(R.string.am) : getString(R.string.pm)));
        }
    }

    /**
     * Moves the wheels to show hour h (0..23) and minute m, and picks the AM/PM item from
     * TimeUtill.isAM.
     */
    private void setWheelViewText(int h, int m) {
        boolean am = false;
        if (TimeUtill.isAM(h, m)) {
            am = true;
        } else {
            am = false;
        }
        LogUtil.log(TAG + " setWheelViewText h:" + h + ",m:" + m);
        if (TimeUtill.HourIs24()) {

            wvAPM.setVisibility(View.GONE);
            wvHour.setCurrentItem(h);

        } else {
            wvAPM.setVisibility(View.VISIBLE);
            Calendar mCal = Calendar.getInstance();
            mCal.set(Calendar.AM_PM, am ? Calendar.AM : Calendar.PM);
            mCal.set(Calendar.HOUR_OF_DAY, h);
            mCal.set(Calendar.MINUTE, m);
            // Calendar.HOUR returns 0..11, so h 15 gives 3 and item 2, while h 0 or 12 gives -1.
            // setHour below repositions the hour wheel in every case.
            int hourVal = mCal.get(Calendar.HOUR);
            wvHour.setCurrentItem((hourVal - 1));
        }
        setHour(h);
        // Item 0 is AM and item 1 is PM. The AM/PM wheel is set even in 24-hour mode, where it is
        // hidden.
        if (am) {
            wvAPM.setCurrentItem(0);
        } else {
            wvAPM.setCurrentItem(1);
        }
        wvMinute.setCurrentItem(m);
    }

    @Override
    public void onClick(View v) {
        // CURRENT_TIME is set on every tap, but the panel's colours and the wheels are refreshed
        // only when the tapped panel has no tag. The tag "checked" marks the panel already shown,
        // and tapping the other panel clears it.
        if (v == startTimeView) {
            CURRENT_TIME = START_TIME;
            if (v.getTag() == null) {
                v.setTag("checked");
                endTimeView.setTag(null);
                setStartTimeSelectView();
                startTimeView.setBackgroundResource(R.drawable.clock_sleep_background);
                setWheelViewText(sHour, sMinute);
                startTimeView.setBackgroundColor(getResources().getColor(R.color.COLOR_SELECTOR));
                endTimeView.setBackgroundColor(getResources().getColor(R.color.COLOR_8));
            }
        } else if (v == endTimeView) {
            CURRENT_TIME = END_TIME;
            if (v.getTag() == null) {
                v.setTag("checked");
                startTimeView.setTag(null);
                setEndTimeSelectView();
                endTimeView.setBackgroundResource(R.drawable.clock_sleep_background);
                setWheelViewText(eHour, eMinute);
                startTimeView.setBackgroundColor(getResources().getColor(R.color.COLOR_8));
                endTimeView.setBackgroundColor(getResources().getColor(R.color.COLOR_SELECTOR));
            }
        }
    }

    /**
     * Reports whether any working field differs from the snapshot taken in initView.
     */
    private boolean isModify() {
        LogUtil.log(TAG + " isModify ish:" + initSHour + ",sh:" + sHour + ",ism:" + initSMinute + ",sm:" + sMinute
                + ",ieh:" + initEHour + ",eh:" + eHour + ",iem:" + initEMinute + ",em:" + eMinute + ",isapm:" + initSapm
                + ",sapm:" + sapm + ",ieapm:" + initEapm + ",eapm:" + eapm);
        return initSHour != sHour || initSMinute != sMinute || initEHour != eHour || initEMinute != eMinute
                || initSapm != sapm || initEapm != eapm;
    }

    /**
     * Defaults to true when nothing is stored under SP_FOR_FIRST_TIME_KEY.
     */
    private boolean isFirstTime() {
        return mSp.getBoolean(SP_FOR_FIRST_TIME_KEY, true);
    }

    /**
     * Retry dialog: the left button reconnects when needConnect is true and otherwise reruns
     * saveConfig; the right button only closes the dialog.
     */
    private void showOpenMilkDialog(final boolean needConnect) {
        DialogUtil.showSaveAndNetDialog(getActivity(),
                getString(R.string.sleepdot_connect_fail_desc),
                getString(R.string.retry),
                getString(R.string.try_next_time),
                new DialogUtil.AlertDialogListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void leftButton(CommonDialog dialog) {
                        super.leftButton(dialog);
                        if (needConnect) {
                            deviceManager.connectDevice();
                        } else {
                            saveConfig();
                        }
                    }

                    @Override
                    public void rightButton(CommonDialog dialog) {
                        super.rightButton(dialog);
                    }
                });
    }

    /**
     * Loads a schedule into the working fields and the snapshot, then refreshes the labels and the
     * start-time wheels. A null clock falls back to the locally stored schedule.
     */
    private void initView(AutoStartClock clock) {
        if (clock == null) {
            clock = AutoStartHelper.getMonitorConfigFromLocal(mDevice.deviceType);
        }

        sHour = clock.startHour;
        initSHour = sHour;
        sMinute = clock.startMinute;
        initSMinute = sMinute;
        eHour = clock.endHour;
        initEHour = eHour;
        eMinute = clock.endMinute;
        initEMinute = eMinute;
        // For example, 21:30 gives sapm 1 when TimeUtill.isAM reports PM for it.
        sapm = TimeUtill.isAM(sHour, sMinute) ? 0 : 1;
        initSapm = sapm;
        eapm = TimeUtill.isAM(eHour, eMinute) ? 0 : 1;
        initEapm = eapm;
        setTimeText();
        lastPosition = initSHour;
        setWheelViewText(clock.startHour, clock.startMinute);
    }

    /**
     * Fetches scene 100's config for this device from the server. On success it also stores the
     * config locally, so both the local copy and mDevice match the server.
     */
    class GetSleepTimeSettingTask extends AsyncTask<Void, Void, AutoStartClock> {
        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected AutoStartClock doInBackground(Void... params) {
            try {
                HashMap<String, Object> requestPara = new HashMap<String, Object>();
                requestPara.put("sceneId", 100);
                requestPara.put("deviceId", mDevice.deviceId);
                requestPara.put("deviceType", mDevice.deviceType);

                String result = NetUtils.post(WebUrlConfig.URL_GET_DEVICE_CONFIG_INFO, requestPara);
                if (!TextUtils.isEmpty(result)) {
                    JSONObject obj = new JSONObject(result);
                    // Only status 0 with a non-null data.config object counts as success.
                    if (obj.optInt("status") == 0) {
                        JSONObject data = obj.optJSONObject("data");
                        JSONObject msg = data.optJSONObject("config");
                        if (msg != null) {
                            AutoStartClock clock = JsonParser.parseAutoStart(msg);
                            mDevice.autoStart = clock;

                            // 设置本地
                            SceneConfigMilky sceneConfig = new SceneConfigMilky();
                            sceneConfig.setSceneId(100);
                            sceneConfig.setSceneSubId(0);
                            sceneConfig.setDeviceId(mDevice.deviceId);
                            sceneConfig.setDeviceType(mDevice.deviceType);
                            sceneConfig.setUserId(GlobalInfo.user.getUserId());
                            sceneConfig.startHour = clock.startHour;
                            sceneConfig.startMinute = clock.startMinute;
                            sceneConfig.endHour = clock.endHour;
                            sceneConfig.endMinute = clock.endMinute;
                            sceneConfig.flag = clock.flag;
                            sceneConfig.weekday = clock.weekday;
                            AutoStartHelper.monitorConfigInitLocal(sceneConfig);
                            return clock;
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Reached on any exception, empty response, non-zero status or missing config. null
            // makes initView use the local copy.
            return null;
        }

        @Override
        protected void onPostExecute(AutoStartClock result) {
            super.onPostExecute(result);
            // The result is dropped if the fragment is no longer attached, since initView needs
            // its views and resources.
            if (!isAdded()) return;
            hideLoading();
            Log.e(TAG, "onPostExecute=============== result = " + result);
            initView(result);
        }
    }

    /**
     * Positions the hour wheel for a 24-hour hour h. In 12-hour mode, h 0, 12 or 24 maps to item
     * 11, h below 12 to h - 1 (9 gives 8), and larger h to h - 13 (15 gives 2).
     */
    public void setHour(int h) {
        if (!is24) {
            if (h == 0 || h == 12 || h == 24) {
                wvHour.setCurrentItem(11);
            } else if (h < 12) {
                wvHour.setCurrentItem(h - 1);
            } else {
                wvHour.setCurrentItem(h - 13);
            }
        } else {
            wvHour.setCurrentItem(h);
        }

    }

    /**
     * Moves the selected hour into the chosen half. PM adds 12 to an hour below 12 (9 becomes 21).
     * AM subtracts 12 from an hour above 12 (21 becomes 9) and turns 12 into 0. The PM flag used
     * by setHourTime is also updated.
     */
    private void setTime(int index, boolean isChecked) {
        if (index == 0) {
            if (!isChecked) {
                if (sHour < 12) {
                    sHour += 12;
                }
                newStartItem = 1;
            } else {
                if (sHour > 12) {
                    sHour -= 12;
                } else if (sHour == 12) {
                    sHour = 0;
                }
                newStartItem = 0;
            }
            setStartTimeText();
        } else if (index == 1) {
            if (!isChecked) {
                if (eHour < 12) {
                    eHour += 12;
                }
                newEndItem = 1;
            } else {
                if (eHour > 12) {
                    eHour -= 12;
                } else if (eHour == 12) {
                    eHour = 0;
                }
                newEndItem = 0;

            }
            setEndTimeText();
        }
    }

    /**
     * Re-applies each wheel's current item and calls its listener directly, so the working fields
     * are written from the wheels' positions.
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
                // In 12-hour mode the hour wheel is first moved back one item, and the listener
                // then receives the item read after that move.
                wvHour.setCurrentItem(wvHour.getCurrentItem() - 1);
            }
            onHourItemSelectedListener.onItemSelected(wvHour.getCurrentItem());

        }
        if (wvAPM != null && !is24) {
            // The AM/PM wheel is set to 0 only when it reports 10000, otherwise to 1, before its
            // listener runs with the new item.
            if (wvAPM.getCurrentItem() == 10000) {
                wvAPM.setCurrentItem(0);
            } else {
                wvAPM.setCurrentItem(1);
            }
            onAmPmItemSelectedListener.onItemSelected(wvAPM.getCurrentItem());
            wvAPM.clearAnimation();

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters callBack so device replies stop reaching a destroyed fragment.
        deviceManager.unRegistCallBack(callBack);
    }

    /**
     * Full-screen confirmation shown after a successful save. It lists the saved range and can
     * only be closed with the OK image.
     */
    class SuccessDialog extends Dialog {
        private TextView tvTitle, tvTips;
        private ImageView ivOk;

        public SuccessDialog() {
            super(SleepDotFragment.this.getActivity(), R.style.Dialog_FullScreen);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_set_sleeptime);
            // Neither Back nor an outside touch closes it; only ivOk calls dismiss.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            tvTitle = (TextView) findViewById(R.id.tv_title);
            tvTips = (TextView) findViewById(R.id.tv_msg);
            ivOk = (ImageView) findViewById(R.id.iv_ok);
            ivOk.setOnClickListener(clickListener);
            tvTitle.setText(R.string.set_success);
            String startTime;
            String endTime;
            if (TimeUtill.HourIs24()) {
                startTime = TimeUtill.formatMinute(sHour, sMinute);
                endTime = TimeUtill.formatMinute(eHour, eMinute);
            } else {
                String amOrPm = TimeUtill.isAM(sHour, sMinute) ? getString(R.string.am)
                        : getString(R.string.pm);
                startTime = TimeUtill.getHour12(sHour) + ":" + TimeUtill.formatMinute(sMinute)
                        + amOrPm;
                amOrPm = TimeUtill.isAM(eHour, eMinute) ? getString(R.string.am)
                        : getString(R.string.pm);
                endTime = TimeUtill.getHour12(eHour) + ":" + TimeUtill.formatMinute(eMinute)
                        + amOrPm;
            }
            String time;
            // Chinese and Japanese join the two times with "-"; every other language uses " to ".
            if (LanguageUtil.isChiness()
                    || LanguageUtil.getLanguageFromAssign(mActivity).equals("ja")) {
                time = startTime + "-" + endTime;
            } else {
                time = startTime + " to " + endTime;
            }
            String deviceName = SleepUtil.getDeviceTypeName(mDevice.deviceType);
            tvTips.setText(getString(R.string.tips_set_sleeptime_success_, deviceName, time));
            ImageView ivTop = (ImageView) findViewById(R.id.iv_dialog_top);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.device_pic_dot_placedot);
            // Device types 16 and 17 use a different top picture from all other types.
            if (mDevice.deviceType == 16 || mDevice.deviceType == 17) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.device_pic_dot2_placedot2);
            }
            Bitmap filletBitmap = BitmapFillet.fillet(BitmapFillet.ImageCutType.TOP, bitmap,
                    DensityUtil.dp2px(10));
            int bh = bitmap.getHeight();
            int bw = bitmap.getWidth();
            int phoneWidth = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getWidth();
            int margin = DensityUtil.dp2px(17);
            int dstWidth = phoneWidth - 2 * margin;
            ViewGroup.LayoutParams para = ivTop.getLayoutParams();
            para.width = dstWidth;
            // Height keeps the bitmap's aspect ratio at the target width. For a 1000x500 bitmap
            // and dstWidth 978, the height is 500 * 978 / 1000.5, truncated to 488.
            para.height = (int) (bh * (dstWidth / (bw + 0.5)));
            ivTop.setImageBitmap(filletBitmap);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == ivOk) {
                    dismiss();
                }
            }

        };
    }
}
