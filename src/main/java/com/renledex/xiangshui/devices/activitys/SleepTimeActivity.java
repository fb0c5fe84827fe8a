/*
 * Lets the user view and change a device's daily monitoring window (a start and an end time) with
 * hour, minute and AM/PM wheels. It first shows the locally stored settings, then replaces them
 * with the server's copy once a background request returns. Wheel selections update the working
 * fields sHour, sMinute, eHour and eMinute, and leaving the page compares them with the snapshot
 * taken at load time. Saving checks the window length, network and Bluetooth, connects the device
 * if needed, and sends an AutoStartClock through the device manager. The reply comes back through
 * the shared callback, which stores the settings locally or on the server and then closes the page
 * with a result.
 */
package com.renledex.xiangshui.devices.activitys;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneConfigMilky;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.BitmapFillet;
import com.renledex.xiangshui.utils.BluetoothUtil;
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

public class SleepTimeActivity extends BaseNetActivity {
    /**
     * Message codes for mHandler: MSG_TYPE_SAVE_CONFIG runs saveAndExit again, and
     * MSG_TYPE_SHOW_NOCONNECT shows the connect-failure dialog and hides the loading view.
     */
    private static final int MSG_TYPE_SAVE_CONFIG = 0x1;
    private static final int MSG_TYPE_SHOW_NOCONNECT = 0x2;
    private TextView mTvTitle;
    private Button btSave;
    private View startTimeView, endTimeView;
    private TextView tvStartTime, tvEndTime;
    private WheelView wvHour, wvMinute, wvAPM;
    /**
     * Working start and end times in 24-hour form, as the labels read them (hour below 12 means
     * AM); getCurAutoStartConfig packs exactly these four values into the clock sent to the
     * device.
     */
    private int sHour, sMinute, eHour, eMinute;
    /**
     * 0 means AM and 1 means PM, derived in initView from the loaded times with TimeUtill.isAM.
     */
    private int sapm, eapm;
    /**
     * Snapshot of the loaded times; isModify compares each working field with its partner here to
     * decide whether leaving needs a save prompt, so initView must set both sides together.
     */
    private int initSHour, initSMinute, initEHour, initEMinute, initSapm, initEapm;
    private Device device;
    private SharedPreferences sharedPreferencesForFirstTime;
    /**
     * Chosen in initManager, either the device's own manager or the user's Nox1 manager; callBack
     * is registered on it there and unregistered in onDestroy.
     */
    private IMonitorManager deviceManager;
    private static final int START_TIME = 0;
    private static final int END_TIME = 1;
    private int selectTime = START_TIME;
    /**
     * Field set only in initWheelView; findView and initUI declare a local with the same name, so
     * the field stays false until initWheelView runs, and setHour and setHourTime read it.
     */
    private boolean is24;
    private String[] minuteItems = new String[60];
    private String[] hourItems;
    /**
     * Pending-save flags: mConnectedSaveConfig waits for onStateChange after a connect request,
     * and mMilkyLineStateSaveConfig waits for the line-state reply (type 1025); each is cleared as
     * soon as it is consumed so a repeated event does not save twice.
     */
    private boolean mConnectedSaveConfig, mMilkyLineStateSaveConfig;
    /**
     * Preference file and key read by isFirstTime, which treats a missing key as true.
     */
    public static final String SP_FOR_FIRST_TIME_NAME = "first_time_name";
    public static final String SP_FOR_FIRST_TIME_KEY = "first_time_key";
    /**
     * Value of the "extra_from" extra; "bindDevice" marks the binding flow, which changes the
     * manager choice in initManager, the Bluetooth check in needOpenBle and where goBack
     * navigates.
     */
    private String from;
    private TextView tv_tips_set_sleep_time;

    @Override
    protected void onDestroy() {
        // Unregistering callBack stops the manager from delivering replies to a destroyed page;
        // deviceManager is set in initUI, so this depends on init having run.
        super.onDestroy();
        ButterKnife.reset(this);
        deviceManager.unRegistCallBack(callBack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header's back arrow goes through checkBeforeExit, which asks before dropping unsaved
        // changes, while the right icon saves straight away with no prompt; mHeaderView comes from
        // the base class.
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {

            @Override
            public void onLeftClick(View view) {
                checkBeforeExit();
            }
        });
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {

            @Override
            public void onRightClick(View view) {
                saveAndExit();
            }
        });
    }

    @Override
    public void init(Bundle savedInstanceState) {
        // Views must be looked up before listeners are attached and before initUI fills them, so
        // these four calls keep this order.
        setContentView(R.layout.activity_sleep_time);
        ButterKnife.inject(this);
        findView();
        initListener();
        initUI();
    }

    /**
     * 初始化View
     */
    public void findView() {
        // Plain view lookup; the wheels get their text size, cycling and listeners later in
        // initWheelView.
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        startTimeView = findViewById(R.id.layout_start_time);
        endTimeView = findViewById(R.id.layout_end_time);
        tvStartTime = (TextView) findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);
        tv_tips_set_sleep_time = (TextView) findViewById(R.id.tv_tips_set_sleep_time);
        wvHour = (WheelView) findViewById(R.id.hour);
        wvMinute = (WheelView) findViewById(R.id.minute);
        wvAPM = (WheelView) findViewById(R.id.apm);
        btSave = (Button) findViewById(R.id.btn_save);
        // The save button stays hidden; saving is reached only through the header's right icon or
        // the exit prompt.
        btSave.setVisibility(View.GONE);
        // The start row starts highlighted, matching the default CURRENT_TIME of START_TIME.
        startTimeView.setBackgroundColor(getResources().getColor(R.color.COLOR_5));
        // In 24-hour mode the hour wheel shows 0 to 23, so item index equals the hour; in 12-hour
        // mode it shows 1 to 12, so index 0 is the label 1 and index 11 is the label 12.
        boolean is24 = TimeUtill.HourIs24();
        if (is24) {
            NumericWheelAdapter hourAdapter = new NumericWheelAdapter(0, 23);
            wvHour.setAdapter(hourAdapter);
        } else {
            NumericWheelAdapter hourAdapter = new NumericWheelAdapter(1, 12);
            wvHour.setAdapter(hourAdapter);
        }
    }

    public void initListener() {
        // Both rows go to onClick, which decides which of the two times the wheels edit.
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
    }

    private void initManager() {
        // When the device's type equals the monitor type for scene 100, the user owns a Nox1 and
        // the page was not opened from binding, commands go through the Nox1's manager instead of
        // the device's own; device must already be read from the intent.
        if (SceneUtils.getMonitorDeviceType(100) == device.deviceType && SceneUtils.hasNox1() && !isFromBindDevice()) {
            deviceManager = (IMonitorManager) DeviceManager.getManager(this, GlobalInfo.user.getNox1());
        } else {
            deviceManager = (IMonitorManager) DeviceManager.getManager(this, device);
        }
        // Registered under TAG; every device reply for this page arrives in callBack.
        deviceManager.registCallBack(callBack, TAG);
    }

    /**
     * 初始化UI
     */
    public void initUI() {
        // The extra and the device are read before initManager, which needs device.deviceType.
        from = getIntent().getStringExtra("extra_from");
        LogUtil.e(TAG, "inintUI===================== from :" + from);
        device = (Device) getIntent().getSerializableExtra("device");
        initManager();
        LogUtil.e(TAG, "initUI========================= deviceManager :" + deviceManager);
        sharedPreferencesForFirstTime = getSharedPreferences(SP_FOR_FIRST_TIME_NAME, Context.MODE_PRIVATE);

        mTvTitle.setText(getString(R.string.monitor_time));
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_margin);
        mHeaderView.setRightIconPadding(padding, 0, padding, 0);
        // The tip text names the device type via SleepUtil.getDeviceTypeName.
        tv_tips_set_sleep_time.setText(getString(R.string.monitor_time_tips, SleepUtil.getDeviceTypeName(device.deviceType)));

        boolean is24 = TimeUtill.HourIs24();
        if (is24) {
            hourItems = new String[24];
        } else {
            hourItems = new String[12];
        }
        // One loop over the 60 minutes also fills the hours while i is below their count; in
        // 12-hour mode hours are shifted by one, so i 0 gives "01", i 8 gives "09", i 9 gives "10"
        // and i 11 gives "12".
        for (int i = 0; i < minuteItems.length; i++) {
            if (hourItems.length == 24) {
                if (i < hourItems.length) {
                    hourItems[i] = StringUtil.DF_2.format(i);
                }
            } else {
                if (i < hourItems.length) {
                    if (i < 9) {
                        hourItems[i] = "0" + String.valueOf(i + 1);
                    } else {
                        hourItems[i] = String.valueOf(i + 1);
                    }
                }
            }
            minuteItems[i] = StringUtil.DF_2.format(i);
        }
        String apms[] = new String[]{getString(R.string.am), getString(R.string.pm)};
        // Wheels are set up before initView positions them; initView(null) shows the local
        // settings at once, and the server task later calls initView again with its result.
        initWheelView();
        initView(null);
        new GetSleepTimeSettingTask().execute();
    }

    private void initWheelView() {
        // The AM/PM wheel takes its entries from SleepaceApplication.getAPM() rather than the
        // localized strings.
        int[] apms = SleepaceApplication.getAPM();
        is24 = TimeUtill.HourIs24();
        wvHour.setTextSize(20);
        // Hour and minute wheels cycle, so scrolling past 59 wraps to 00; the AM/PM wheel does
        // not.
        wvHour.setCyclic(true);
        wvHour.setOnItemSelectedListener(onHourItemSelectedListener);
        wvMinute.setAdapter(new NumericWheelAdapter(0, 59));
        wvMinute.setTextSize(20);
        wvMinute.setCyclic(true);
        wvMinute.setOnItemSelectedListener(onMiniteItemSelectedListener);
        wvAPM.setAdapter(new NumericWheelAdapter(apms, 0));
        wvAPM.setTextSize(20);
        wvAPM.setCyclic(false);
        wvAPM.setOnItemSelectedListener(onAmPmItemSelectedListener);
        //上午／下午
        if (is24) {
            // In 24-hour mode the AM/PM wheel is hidden, and the hour and minute wheels get
            // different rates than in 12-hour mode.
            wvHour.setRate(1.25f);
            wvMinute.setRate(0.5f);
            wvAPM.setVisibility(View.GONE);
        } else {
            wvHour.setRate(1.5f);
            wvMinute.setRate(1f);
            wvAPM.setRate(0.5f);
            wvAPM.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Half of the day for the start and end time, 0 for AM and 1 for PM; setNewItem recomputes
     * them from the current hour and setTime overwrites them when the AM/PM wheel moves.
     */
    int newStartItem;
    int newEndItem;

    private void setNewItem(int CURRENT_TIME) {
        // The test "hour <= 12 and hour != 12" is the same as hour < 12: hours 0 to 11 give 0,
        // hours 12 to 23 give 1, so 12 counts as PM and 0 as AM.
        if (CURRENT_TIME == START_TIME) {
            if (sHour <= 12 && sHour != 12) {
                newStartItem = 0;
            } else {
                newStartItem = 1;
            }
        } else if (CURRENT_TIME == END_TIME) {
            if (eHour <= 12 && eHour != 12) {
                newEndItem = 0;
            } else {
                newEndItem = 1;
            }
        }
    }

    private void setHourTime(int CURRENT_TIME, int newHour) {
        // The half is taken from the hour held before the change, so picking a new hour keeps the
        // current AM or PM.
        setNewItem(CURRENT_TIME);
        if (CURRENT_TIME == START_TIME) {
            // newHour is the wheel index and is used as it stands; in 24-hour mode it is stored
            // directly.
            if (is24) {
                sHour = newHour;
            } else {
                // In the PM half 12 stays 12 and any other value gains 12; in the AM half 12
                // becomes 0. For example, with sHour 15 (PM) and newHour 7, sHour becomes 19; with
                // sHour 3 (AM) and newHour 12, sHour becomes 0.
                if (newStartItem == 1) {
                    if (newHour == 12) {
                        sHour = newHour;
                    } else {
                        sHour = newHour + 12;
                    }
                }
                if (newStartItem == 0) {
                    if (newHour == 12) {
                        sHour = 0;
                    } else {
                        sHour = newHour;
                    }
                }
                // The modulo keeps the start hour within 0 to 23.
                sHour = (sHour % 24);
            }
            setStartTimeText();
        } else if (CURRENT_TIME == END_TIME) {
            if (is24) {
                eHour = newHour;
            } else {
                // The end hour's 12-hour conversion is delegated to TimeUtill.getHour24 with the
                // end's half, unlike the start branch above.
                eHour = TimeUtill.getHour24(newHour, eMinute, newEndItem);
            }
            setEndTimeText();
        }
    }

    private void setMinuteTime(int CURRENT_TIME, int newMinute) {
        // The wheel index is the minute itself (0 to 59); the label is refreshed even when the
        // value is unchanged.
        if (CURRENT_TIME == START_TIME) {
            if (sMinute != newMinute) {
                sMinute = newMinute;
            }
            setStartTimeText();
        } else if (CURRENT_TIME == END_TIME) {
            if (eMinute != newMinute) {
                eMinute = newMinute;
            }
            setEndTimeText();
        }
    }

    private void setAPMTime(int CURRENT_TIME, int newAM) {
        // The current half is recorded first; an index equal to 10000 takes the AM branch of
        // setTime and any other index takes the PM branch.
        setNewItem(CURRENT_TIME);
        if (newAM == 0 + 10000) {
            setTime(CURRENT_TIME, true);
        } else {
            setTime(CURRENT_TIME, false);
        }
    }

    /**
     * The three listeners read CURRENT_TIME when a selection fires, so the wheels always edit
     * whichever row was last tapped in onClick.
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
    /**
     * Which time the wheels edit; set in onClick and read by the wheel listeners.
     */
    private int CURRENT_TIME = START_TIME;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The "checked" tag marks the selected row; tapping the row that is already selected only
        // resets CURRENT_TIME, so edits in progress are not overwritten by reloading the wheels.
        if (v == startTimeView) {
            CURRENT_TIME = START_TIME;
            if (v.getTag() == null) {
                v.setTag("checked");
                // Clearing the other row's tag lets a later tap on it reload the wheels; the
                // selected row's saved time is pushed into the wheels and the two backgrounds
                // swap.
                endTimeView.setTag(null);
                selectTime = START_TIME;
                setWheelViewText(sHour, sMinute);
                startTimeView.setBackgroundColor(getResources().getColor(R.color.COLOR_5));
                endTimeView.setBackgroundResource(R.color.COLOR_8);
            }
        } else if (v == endTimeView) {
            CURRENT_TIME = END_TIME;
            if (v.getTag() == null) {
                v.setTag("checked");
                startTimeView.setTag(null);
                selectTime = END_TIME;
                startTimeView.setBackgroundResource(R.color.COLOR_8);
                setWheelViewText(eHour, eMinute);
                endTimeView.setBackgroundColor(getResources().getColor(R.color.COLOR_5));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so the system does not finish the page; checkBeforeExit decides
        // whether to prompt or leave.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkBeforeExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void saveAndExit() {
        // With nothing changed the page closes with a cancel result; onStateChange also calls this
        // after a connection, so the change check runs again before saving.
        if (isModify()) {
            saveConfig();
        } else {
            goBack(false);
        }
    }

    private void checkBeforeExit() {
        if (isModify()) {
            // Left button leaves without saving, right button starts saveConfig; the page stays
            // open while the save runs.
            DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save),
                    getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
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

                        @Override
                        public void onConfirm() {

                        }
                    });
        } else {
            goBack(false);
        }
    }

    private void goBack(boolean res) {
        LogUtil.eThrowable(TAG, " 退出自动监测时间设置页面，设置是否成功:" + res);
        // resultCode -1 is Activity.RESULT_OK and 0 is RESULT_CANCELED; only a successful save
        // clears GlobalInfo.mStop.
        int resultCode = 0;
        if (res) {
            resultCode = -1;
            GlobalInfo.mStop = false;
        }
        // In the binding flow no result is set; the page instead opens the main activity, choosing
        // the control fragment when the stored "add_device_from_key" value is missing or equals
        // its default, and disconnects first when the sleep-help device type for scene 100 is 2.
        if (isFromBindDevice()) {
            if (SceneUtils.getSleepHelpDeviceType(100) == 2) {
                DeviceManager.getManager(mContext, device).disconnect();
            }
            if (mSp.getString("add_device_from_key", "add_device_from_add_device_list").equals("add_device_from_add_device_list")) {
                BindResultDialog.goMainActivityControlFragment(this, true);
            } else {
                BindResultDialog.goMainActivity(this);
            }
        } else {
            setResult(resultCode);
        }
        // Every path ends by finishing this page.
        finish();
    }

    private boolean isFromBindDevice() {
        return "bindDevice".equals(from);
    }

    private boolean isModify() {
        // moveToTarget commits wheel positions into the working fields before they are compared,
        // so calling this also changes sHour, sMinute, eHour and eMinute.
        moveToTarget();
        LogUtil.log(TAG + " isModify ish:" + initSHour + ",sh:" + sHour + ",ism:" + initSMinute + ",sm:" + sMinute
                + ",ieh:" + initEHour + ",eh:" + eHour + ",iem:" + initEMinute + ",em:" + eMinute
                + ",isapm:" + initSapm + ",sapm:" + sapm + ",ieapm:" + initEapm + ",eapm:" + eapm);
        // Any one of the six pairs differing counts as a change.
        if (initSHour != sHour || initSMinute != sMinute
                || initEHour != eHour || initEMinute != eMinute
                || initSapm != sapm || initEapm != eapm) {

            return true;
        }
        return false;
    }

    private boolean isFirstTime() {
        SharedPreferences preferences = sharedPreferencesForFirstTime;
        // Defaults to true when the key was never written.
        return preferences.getBoolean(SP_FOR_FIRST_TIME_KEY, true);
    }

    /**
     * 点击保存后先确认监测时间是否正确，然后再确认蓝牙开关
     */
    private void saveConfig() {
        // The clock is built from the current working times; Z5 devices reject a sleep time under
        // 10, and other devices accept only 180 to 960 inclusive, which with the 16-hour note on
        // 960 means 3 to 16 hours.
        final AutoStartClock autoStart = getCurAutoStartConfig();
        if (DeviceType.isZ5(device.deviceType)) {
            if (autoStart.getSleepTime() < 10) {
                DialogUtil.showWarningTips(this, getString(R.string.remodify_monitoring_time),
                        getString(R.string.confirm));
                return;
            }
        } else {
            if (autoStart.getSleepTime() > 960) { //超过16小时
                DialogUtil.showTips(this, R.string.tips_sleep_time_too_long);
                return;
            } else if (autoStart.getSleepTime() < 180) {
                DialogUtil.showTips(this, R.string.tips_sleep_time_too_short);
                return;
            }
        }
        // With no network the dialog offers leaving unsaved or retrying; retry re-enters this
        // method from the top, so the time checks run again.
        if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
            DialogUtil.showSaveAndNetDialog(this, getString(R.string.net_failed_try_layter),
                    getString(R.string.try_next_time), getString(R.string.retry),
                    new DialogUtil.AlertDialogListener() {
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

                        @Override
                        public void onConfirm() {
                        }
                    });
            return;
        }
        // Bluetooth is requested with code 2457, and onActivityResult resumes the save by
        // connecting; Z5 devices and the Nox1 route skip this check.
        if (needOpenBle() && !BluetoothUtil.isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2457); //跳转至系统设置开启蓝牙
        } else {
            showLoading(R.string.waiting);
            // When not connected, the flag makes onStateChange call saveAndExit once the
            // connection is up, which returns here.
            if (!deviceManager.isConnected()) {
                mConnectedSaveConfig = true;
                deviceManager.connectDevice();
            } else {
                LogUtil.e(TAG, "saveConfig======================== deviceManager : " + deviceManager);
                LogUtil.e(TAG, "saveConfig======================== deviceManager.getConnectionState() : " + deviceManager.getConnectionState());
                if (deviceManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    // A NoxManager write is deferred until the line-state reply (type 1025)
                    // arrives in callBack.
                    if (deviceManager instanceof NoxManager) { //请求牛奶灯灯带状态回调执行 保存配置
                        mMilkyLineStateSaveConfig = true;
                        ((NoxManager) deviceManager).queryDeviceLine(device.deviceId, device.deviceType);
                    } else {
                        // Other managers send the clock at once; the outcome arrives in callBack
                        // as type 33 or 770.
                        deviceManager.setAutoStartAsy(autoStart);
                    }
                } else {
                    // Reported connected yet not in state CONNECTED: loading is hidden and only a
                    // NoxManager gets a dialog, where the left button retries and the right one
                    // leaves unsaved.
                    hideLoading();
                    if (deviceManager instanceof NoxManager) {
                        DialogUtil.showSaveAndNetDialog(this, getString(R.string.net_failed_try_layter),
                                getString(R.string.retry), getString(R.string.cancel),
                                new DialogUtil.AlertDialogListener() {
                                    @Override
                                    public void leftButton(CommonDialog dialog) {
                                        super.leftButton(dialog);
                                        saveConfig();
                                    }

                                    @Override
                                    public void rightButton(CommonDialog dialog) {
                                        super.rightButton(dialog);
                                        goBack(false);
                                    }

                                    @Override
                                    public void onConfirm() {
                                    }
                                });
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e(TAG, "onActivityResult============ resultCode = " + resultCode);
        if (requestCode == 2457) {
            // RESULT_OK, or RESULT_CANCELED on a Samsung Note 3, counts as Bluetooth having been
            // enabled; the flag makes the coming connection continue the save.
            if ((SleepUtil.isSamsungNote3() && resultCode == RESULT_CANCELED)
                    || resultCode == RESULT_OK) {
                mConnectedSaveConfig = true;
                deviceManager.connectDevice();
                showLoading(R.string.waiting);
            } else {
                // Any other answer hides the loading view and leaves the page open with the edits
                // kept.
                hideLoading();
            }
        }
    }

    /**
     * Shared listener for every reply from deviceManager; view work is posted with runOnUiThread.
     */
    private BaseCallback callBack = new BaseCallback() {
        @Override
        public void onDataCallback(final CallbackData callbackData) {
            Log.e(TAG, "onDataCallback====================" + " callbackData:" + callbackData);
            boolean res = false;
            switch (callbackData.getType()) {
                // Types 33 and 770 both carry the outcome of setAutoStartAsy.
                case 33:
                case 770:
                    res = callbackData.isSuccess();
                    LogUtil.log(TAG + " onDataCallback data:" + callbackData + ",res:" + res);
                    if (res) {
                        // On success the clock is rebuilt from the same working times that were
                        // sent and stored on the user's device entry when present, on device, and
                        // in the local config for scene 100, sub-scene 0.
                        final AutoStartClock autoStart = getCurAutoStartConfig();
                        if (GlobalInfo.user.getDevice(device.deviceType) != null) {
                            GlobalInfo.user.getDevice(device.deviceType).autoStart = autoStart;
                        }
                        device.autoStart = autoStart;
                        SceneConfigMilky config = new SceneConfigMilky();
                        config.setSceneId(100);
                        config.setSceneSubId(0);
                        config.setDeviceId(device.deviceId);
                        config.setDeviceType(device.deviceType);
                        config.setUserId(GlobalInfo.user.getUserId());
                        config.startHour = autoStart.startHour;
                        config.startMinute = autoStart.startMinute;
                        config.endHour = autoStart.endHour;
                        config.endMinute = autoStart.endMinute;
                        config.flag = autoStart.flag;
                        config.weekday = autoStart.weekday;
                        AutoStartHelper.monitorConfigInitLocal(config);

                        // NoxManager or Z5 devices save only locally before leaving with success;
                        // other devices upload through saveConfig2Server, and goBack(true) runs
                        // once its callback fires, without its cmd or res being examined.
                        if (deviceManager instanceof NoxManager || DeviceType.isZ5(device.deviceType)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    AutoStartHelper.saveConfig2Local(device);
                                    goBack(true);
                                }
                            });
                        } else {
                            AutoStartHelper.saveConfig2Server(device, new SleepCallBack() {
                                @Override
                                public void sleepCallBack(int cmd, Object res) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            hideLoading();
                                            goBack(true);
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        String tips = getString(R.string.tips_set_autostart_fail);
                        int errcode;
                        // A null result becomes code -100, and any other result is parsed from its
                        // string form.
                        if (callbackData.getResult() == null) {
                            errcode = -100;
                        } else {
                            errcode = Integer.valueOf(callbackData.getResult().toString());
                        }
                        // Codes -1 and 13 get the device-offline text with a product name from
                        // StringUtil.stringNameReplace, -100 gets the generic failure text, and
                        // any other code is turned into text by SleepUtil.parseResultCode after a
                        // cast to short.
                        if (errcode == -1 || errcode == 13) {
                            String device = StringUtil.stringNameReplace(R.string.sleepdot_pname, 400);
                            tips = getString(R.string.tips_set_autostart_device_not_online_, device);
                        } else if (errcode == -100) {
                            tips = getString(R.string.tips_set_autostart_fail);
                        } else {
                            tips = SleepUtil.parseResultCode((short) errcode);
                        }
                        final String tipsDate = tips;
                        // Failure shows the tip and then closes the page with a cancel result.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                DialogUtil.showTips(mContext, tipsDate);
                                goBack(false);
                            }
                        });
                    }
                    break;
                case 1025: { //牛奶灯 获取灯带状态结果回调
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a reply that a save is waiting for is handled; the flag is
                            // cleared first, so a duplicate reply does nothing.
                            if (mMilkyLineStateSaveConfig) {
                                mMilkyLineStateSaveConfig = false;
                                if (callbackData.isSuccess()) {
                                    byte lineState = (Byte) callbackData.getResult();
                                    // Line state 0 hides loading and shows the no-connect dialog
                                    // through mHandler; state 1 sends the clock, whose outcome
                                    // comes back as type 33 or 770.
                                    if (lineState == 0) { //灯关闭
                                        hideLoading();
                                        mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SHOW_NOCONNECT));
                                    } else if (lineState == 1) { //灯带开启
                                        AutoStartClock autoStart = getCurAutoStartConfig();
                                        ((NoxManager) deviceManager).setAutoStartAsy(autoStart);
                                    }
                                } else {
                                    hideLoading();
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SHOW_NOCONNECT));
                                }
                            }
                        }
                    });
                }
                break;
            }
        }

        @Override
        public void onStateChange(IDeviceManager deviceManager, String name, final CONNECTION_STATE state) {
            LogUtil.e(TAG, "onStateChange============== state = " + state);
            LogUtil.e(TAG, "onStateChange============== mConnectedSaveConfig = " + mConnectedSaveConfig);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only acts while a save waits on the connection: CONNECTED reruns
                    // saveAndExit, DISCONNECT hides loading and shows the connect-failure dialog,
                    // and the flag is cleared in both cases so later state changes are ignored.
                    if (state == CONNECTION_STATE.CONNECTED && mConnectedSaveConfig) {
                        mConnectedSaveConfig = false;
                        saveAndExit();
                    }
                    if (state == CONNECTION_STATE.DISCONNECT && mConnectedSaveConfig) {
                        mConnectedSaveConfig = false;
                        hideLoading();
                        DialogUtil.showConnectFailDialg(device.deviceType, mContext);
                    }
                }
            });

        }
    };

    private AutoStartClock getCurAutoStartConfig() {
        // flag is 1 and weekday 127 sets the seven low bits; hours and minutes fit a byte since
        // they stay within 0 to 59.
        AutoStartClock autoStart = new AutoStartClock();
        autoStart.flag = 1;
        autoStart.startHour = (byte) sHour;
        autoStart.startMinute = (byte) sMinute;
        autoStart.endHour = (byte) eHour;
        autoStart.endMinute = (byte) eMinute;
        autoStart.weekday = 127;
        return autoStart;
    }

    private void setTimeText() {
        // Refreshes both row labels from the working times.
        setStartTimeText();
        setEndTimeText();
    }

    private void setStartTimeText() {
        // 24-hour mode shows "HH:mm"; 12-hour mode uses TimeUtill.getHour12 and picks the AM
        // string for hours below 12, so 0 reads as AM and 12 as PM.
        if (TimeUtill.HourIs24()) {
            tvStartTime.setText(StringUtil.DF_2.format(sHour) + ":" + StringUtil.DF_2.format(sMinute));
        } else {
            tvStartTime.setText(StringUtil.DF_2.format(TimeUtill.getHour12(sHour)) + ":"
                    + StringUtil.DF_2.format(sMinute) + getString(sHour < 12 ? R.string.am : R.string.pm));
        }
    }

    private void setEndTimeText() {
        if (TimeUtill.HourIs24()) {
            tvEndTime.setText(StringUtil.DF_2.format(eHour) + ":" + StringUtil.DF_2.format(eMinute));
        } else {
            tvEndTime.setText(StringUtil.DF_2.format(TimeUtill.getHour12(eHour)) + ":"
                    + StringUtil.DF_2.format(eMinute) + getString(eHour < 12 ? R.string.am : R.string.pm));
        }
    }

    private void setWheelViewText(int h, int m) {
        // The AM flag is taken before the mode check because the AM/PM wheel is positioned in both
        // modes, even while hidden.
        boolean isAm = TimeUtill.isAM(h, m);
        LogUtil.log(TAG + " setWheelViewText h:" + h + ",m:" + m);
        if (TimeUtill.HourIs24()) {
            wvAPM.setVisibility(View.GONE);
            wvHour.setCurrentItem(h);
        } else {
            wvAPM.setVisibility(View.VISIBLE);
            // Calendar.HOUR gives 0 to 11 with twelve o'clock as 0, so h 12 or 0 first sets item
            // -1; setHour right after overrides it, for example h 12 ends on item 11 (label 12)
            // and h 15 on item 2 (label 3).
            Calendar c = Calendar.getInstance();
            c.set(Calendar.AM_PM, isAm ? 0 : 1);
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, m);
            int hour = c.get(Calendar.HOUR);
            wvHour.setCurrentItem(hour - 1);
        }
        setHour(h);
        if (isAm) {
            wvAPM.setCurrentItem(0);
        } else {
            wvAPM.setCurrentItem(1);
        }
        wvMinute.setCurrentItem(m);
    }

    /**
     * Built during field initialization with the no-argument constructor, so it uses the creating
     * thread's Looper and its messages run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TYPE_SAVE_CONFIG:
                    saveAndExit();
                    break;
                case MSG_TYPE_SHOW_NOCONNECT:
                    DialogUtil.showConnectFailDialg(device.deviceType, mContext);
                    hideLoading();
                    break;
            }
        }
    };

    private void showOpenMilkDialog(final boolean isConnectDeviceManager) {
        // The left button either reconnects or reruns saveConfig, depending on the argument; the
        // right button leaves unsaved.
        DialogUtil.showSaveAndNetDialog(this, getString(R.string.sleepdot_connect_fail_desc),
                getString(R.string.retry), getString(R.string.try_next_time),
                new DialogUtil.AlertDialogListener() {
                    @Override
                    public void leftButton(CommonDialog dialog) {
                        super.leftButton(dialog);
                        if (isConnectDeviceManager) {
                            deviceManager.connectDevice();
                        } else {
                            saveConfig();
                        }
                    }

                    @Override
                    public void rightButton(CommonDialog dialog) {
                        super.rightButton(dialog);
                        goBack(false);
                    }

                    @Override
                    public void onConfirm() {
                    }
                });
    }

    /**
     * Full-screen success dialog that cannot be cancelled; its OK image dismisses it and closes
     * the page with success.
     */
    class SuccessDialog extends Dialog {
        private TextView tvTitle, tvTips;
        private ImageView ivOk;

        public SuccessDialog() {
            super(SleepTimeActivity.this, R.style.Dialog_FullScreen);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_set_sleeptime);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            tvTitle = (TextView) findViewById(R.id.tv_title);
            tvTips = (TextView) findViewById(R.id.tv_msg);
            ivOk = (ImageView) findViewById(R.id.iv_ok);
            ivOk.setOnClickListener(clickListener);
            tvTitle.setText(R.string.set_success);
            String startTime, endTime;
            // Times come from the working fields; Chinese text joins them with "-" and other
            // languages with " to ".
            if (TimeUtill.HourIs24()) {
                startTime = TimeUtill.formatMinute(sHour, sMinute);
                endTime = TimeUtill.formatMinute(eHour, eMinute);
            } else {
                String startAmOrPm = TimeUtill.isAM(sHour, sMinute) ? getString(R.string.am) : getString(R.string.pm);
                startTime = TimeUtill.getHour12(sHour) + ":" + TimeUtill.formatMinute(sMinute) + startAmOrPm;
                String endAmOrPm = TimeUtill.isAM(eHour, eMinute) ? getString(R.string.am) : getString(R.string.pm);
                endTime = TimeUtill.getHour12(eHour) + ":" + TimeUtill.formatMinute(eMinute) + endAmOrPm;
            }

            String time;
            if (LanguageUtil.isChiness()) {
                time = startTime + "-" + endTime;
            } else {
                time = startTime + " to " + endTime;
            }
            tvTips.setText(getString(R.string.tips_set_sleeptime_success_,
                    SleepUtil.getDeviceTypeName(device.deviceType), time));
            ImageView iv_dialog_top = (ImageView) findViewById(R.id.iv_dialog_top);
            Bitmap bit = BitmapFactory.decodeResource(getResources(), R.drawable.device_pic_dot_placedot);
            // Device types 16 and 17 use a different top image; the chosen image has its top
            // corners rounded by BitmapFillet.
            if (device.deviceType == 16 || device.deviceType == 17) {
                bit = BitmapFactory.decodeResource(getResources(), R.drawable.device_pic_dot2_placedot2);
            }
            Bitmap b = BitmapFillet.fillet(BitmapFillet.ImageCutType.TOP, bit, 10);
            int imageCutHeight = bit.getHeight();
            int imageCutWidth = bit.getWidth();
            // The image is stretched to the screen width minus 17dp on each side, and height
            // follows the bitmap's aspect ratio; adding 0.5 to the width also makes the division
            // floating point. For example, a 600x300 bitmap on a 1000px target gives scale
            // 1000/600.5, about 1.665, and height 499.
            int imageWindowowWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() - DensityUtil.dp2px(17) * 2;
            ViewGroup.LayoutParams params = iv_dialog_top.getLayoutParams();
            params.width = imageWindowowWidth;
            double scale = imageWindowowWidth / (imageCutWidth + 0.5);
            params.height = (int) (scale * imageCutHeight);
            iv_dialog_top.setImageBitmap(b);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == ivOk) {
                    dismiss();
                    goBack(true);
                }
            }
        };
    }

    private void initView(AutoStartClock autoStart) {
        // A null clock falls back to the locally stored settings for this device type.
        if (autoStart == null) {
            autoStart = AutoStartHelper.getMonitorConfigFromLocal(device.deviceType);
        }
        // Working times and snapshot are set together, so isModify reports no change right after
        // loading.
        initSHour = sHour = autoStart.startHour;
        initSMinute = sMinute = autoStart.startMinute;
        initEHour = eHour = autoStart.endHour;
        initEMinute = eMinute = autoStart.endMinute;
        initSapm = sapm = TimeUtill.isAM(sHour, sMinute) ? 0 : 1;
        initEapm = eapm = TimeUtill.isAM(eHour, eMinute) ? 0 : 1;
        setTimeText();
        // The wheels are positioned at the start time whatever row is selected.
        setWheelViewText(autoStart.startHour, autoStart.startMinute);
    }

    private boolean needOpenBle() {
        // Bluetooth is needed except for Z5 devices and the Nox1 route chosen in initManager,
        // which uses the same three-part test.
        boolean needOpen = !DeviceType.isZ5(device.deviceType) && !(SceneUtils.getMonitorDeviceType(100) == device.deviceType && SceneUtils.hasNox1() && !isFromBindDevice());
        return needOpen;
    }

    /**
     * Fetches the monitoring window from the server behind a blocking loading dialog and hands the
     * parsed clock, or null, to initView.
     */
    class GetSleepTimeSettingTask extends AsyncTask<Void, Void, AutoStartClock> {
        private LoadingDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new LoadingDialog(mContext);
            dialog.setMessage(R.string.waiting);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected AutoStartClock doInBackground(Void... args) {
            try {
                // Request for scene 100 with this device's id and type, sent through
                // NetUtils.post.
                HashMap param = new HashMap<>();
                param.put("sceneId", 100);
                param.put("deviceId", device.deviceId);
                param.put("deviceType", device.deviceType);
                String result = NetUtils.post(WebUrlConfig.URL_GET_DEVICE_CONFIG_INFO, param);
                LogUtil.log(TAG + " SleepTime args:" + param + ",res:" + result);
                if (!TextUtils.isEmpty(result)) {
                    JSONObject object = new JSONObject(result);
                    int code = object.optInt("status", -1);
                    // Only status 0 with a data.config object yields a clock; it is stored on
                    // device and in the local config, just as after a save. A missing data object
                    // makes the next lookup throw, which the catch below turns into null.
                    if (code == 0) {
                        object = object.optJSONObject("data");
                        object = object.optJSONObject("config");
                        if (object != null) {
                            AutoStartClock autoStart = JsonParser.parseAutoStart(object);
                            device.autoStart = autoStart;
                            SceneConfigMilky config = new SceneConfigMilky();
                            config.setSceneId(100);
                            config.setSceneSubId(0);
                            config.setDeviceId(device.deviceId);
                            config.setDeviceType(device.deviceType);
                            config.setUserId(GlobalInfo.user.getUserId());
                            config.startHour = autoStart.startHour;
                            config.startMinute = autoStart.startMinute;
                            config.endHour = autoStart.endHour;
                            config.endMinute = autoStart.endMinute;
                            config.flag = autoStart.flag;
                            config.weekday = autoStart.weekday;
                            AutoStartHelper.monitorConfigInitLocal(config);
                            return autoStart;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.log(TAG + " SleepTime err:" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(AutoStartClock result) {
            super.onPostExecute(result);
            // The page may be gone when the request returns; in that case the dialog and views are
            // left alone.
            if (!ActivityUtil.isActivityAlive(SleepTimeActivity.this)) {
                return;
            }
            dialog.dismiss();
            LogUtil.log(TAG + " onPostExecute result:" + result);
            // A null result makes initView reload the local settings, which again resets the
            // working times and the snapshot.
            initView(result);
        }
    }

    @Override
    protected void onHttpCallback(final int action, final BaseBean result) {
    }

    public void setHour(int h) {
        // 12-hour mapping from a 24-hour value to a wheel index: 0, 12 and 24 go to 11 (label 12),
        // 1 to 11 go to h-1, and 13 to 23 go to h-13, so 20 lands on item 7 (label 8).
        if (!is24) {
            if (h == 0 || h == 12 || h == 24) {
                wvHour.setCurrentItem(11);
            } else if (h < 12) {
                wvHour.setCurrentItem(h - 1);
            } else {
                wvHour.setCurrentItem(h - 13);
            }
        } else {
            // In 24-hour mode the index is the hour itself.
            wvHour.setCurrentItem(h);
        }
    }

    private void setTime(int CURRENT_TIME, boolean isAm) {

        if (CURRENT_TIME == START_TIME) {
            // Switching to PM adds 12 to hours below 12; switching to AM turns 12 into 0 and
            // subtracts 12 from hours above 12. For example, 9 becomes 21, 12 stays 12 under PM,
            // and 12 becomes 0 under AM.
            if (!isAm) {
                if (sHour < 12) {
                    sHour = sHour + 12;
                }
                // Also records the chosen half, so a later hour pick in setHourTime keeps it.
                newStartItem = 1;
            } else {
                if (sHour <= 12) {
                    if (sHour == 12) {
                        sHour = 0;
                    }
                } else {
                    sHour = sHour - 12;
                }
                newStartItem = 0;
            }
            setStartTimeText();
        } else if (CURRENT_TIME == END_TIME) {
            if (!isAm) {
                if (eHour < 12) {
                    eHour = eHour + 12;
                }
                newEndItem = 1;
            } else {
                if (eHour <= 12) {
                    if (eHour == 12) {
                        eHour = 0;
                    }
                } else {
                    eHour = eHour - 12;
                }
                newEndItem = 0;
            }
            setEndTimeText();
        }
    }

    /**
     * 让滚轮停在当前项，并按当前项重新同步所选时间
     */
    private void moveToTarget() {
        // Setting each wheel to its own current item stops it there, and the listener is called by
        // hand so the working time follows the wheel even if it never reported a selection;
        // minutes go first, then hours, then AM/PM, which can shift the hour just set.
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
                // In 12-hour mode the hour wheel is moved to its current index minus one before
                // the listener reads the index back.
                wvHour.setCurrentItem(wvHour.getCurrentItem() - 1);
            }
            onHourItemSelectedListener.onItemSelected(wvHour.getCurrentItem());
        }
        if (wvAPM != null && !is24) {
            // An AM/PM index of 10000 is reset to item 0 and any other index to item 1; the
            // listener then receives the new index and sets the half through setTime.
            if (wvAPM.getCurrentItem() == 10000 + 0) {
                wvAPM.setCurrentItem(0);
            } else {
                wvAPM.setCurrentItem(1);
            }
            onAmPmItemSelectedListener.onItemSelected(wvAPM.getCurrentItem());
            wvAPM.clearAnimation();
        }
    }
}
