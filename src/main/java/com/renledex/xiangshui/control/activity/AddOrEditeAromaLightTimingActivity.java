/*
 * Lets the user add, edit or delete one aroma timer of a device, and keeps the timer on the device
 * and on the server in step. The hour, minute, AM/PM and duration wheels write straight into
 * mAromathrapyTimer through their listeners, while mInitAromathrapyTimer keeps an untouched copy
 * used to detect and undo changes. For an add the server request runs first and the device command
 * follows; for an edit or delete the device command runs first and the server request starts from
 * the device's result callback. When the device is not connected, a pending flag is set and a
 * connect is started, and onStateChange either replays the pending action or shows a failure
 * dialog. mOperationType selects the branch in these steps, and it becomes the delete type once
 * the delete button is pressed.
 */
package com.renledex.xiangshui.control.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加或者编辑 香薰的灯光定时器
 */
public class AddOrEditeAromaLightTimingActivity extends BaseActivity {

    /**
     * Device type read from the intent in initData; used to look up the device, build the local
     * preference key, choose failure dialogs and fill server requests.
     */
    private short mDeviceType;

    /**
     * Intent extra key and its values; initData falls back to OPERATION_TYPE_ADD when the extra is
     * absent.
     */
    public static final String KEY_OPERATION_TYPE = "operation_type";
    public static final int OPERATION_TYPE_EDIT = 0x01;
    public static final int OPERATION_TYPE_DELETE = 0x02;
    public static final int OPERATION_TYPE_ADD = 0x03;

    /**
     * 从上一个界面传递过来的定时的id
     * value 类型是long
     */
    public static final String AROMA_TIMING_ID = "seqId";

    /**
     * Set from the intent, then switched to OPERATION_TYPE_DELETE by the delete button, after
     * which device results and retries follow the delete path.
     */
    private int mOperationType; //1-编辑，2，删除，3添加
    @InjectView(R.id.hour)
    WheelView mHour;
    @InjectView(R.id.minute)
    WheelView mMinute;
    @InjectView(R.id.apm)
    WheelView mApm;
    @InjectView(R.id.aroma_delete_bt)
    Button mAromaDeleteBt;
    @InjectView(R.id.aroma_tv_last_time)
    TextView mAromaLastTimeTips;

    @InjectView(R.id.wv_last_time)
    WheelView mWvLastTime;
    /**
     * Obtained in initManager and only used to register and unregister centerCallBack.
     */
    private CentralManager centralManager;
    /**
     * Manager for mDevice; stays null when mDevice is null or no manager is returned, and then the
     * send steps that check it skip talking to the device.
     */
    private INoxManager mNoxManager;
    /**
     * Timers parsed from the locally stored list; used to find the edited timer by seqId and to
     * check for start time clashes.
     */
    private ArrayList<AromathrapyTimer> mAromathrapyTimers;
    /**
     * Timer being added or edited; the wheel listeners write into it and the device commands and
     * HTTP tasks read it. In edit mode it is the same object held in mAromathrapyTimers.
     */
    private AromathrapyTimer mAromathrapyTimer;
    private Device mDevice;
    /**
     * 0 for AM and 1 for PM; the hour listener reads it to turn a 12-hour value into a 24-hour
     * startHour, and setTime updates it.
     */
    private int apmIndex = 0;
    /**
     * Set when a delete is requested while disconnected, so the next CONNECTED state runs
     * deleteAromaTimer again and a DISCONNECT shows the failure dialog; cleared in both cases.
     */
    private boolean mConnectedDeleteAromaTiming;

    private BaseCallback centerCallBack = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager manager, String address, CONNECTION_STATE state) {

        }

        @Override
        public void onDataCallback(CallbackData cd) {


        }
    };
    /**
     * Copy of mAromathrapyTimer taken in initData; checkBeforeExit compares against it to detect
     * edits, and discard paths copy it back.
     */
    private AromathrapyTimer mInitAromathrapyTimer;
    /**
     * Values shown on the duration wheel. getLastTimeIndex matches a stored countMin against each
     * value times 6, so a countMin of 60 selects 10 at index 1.
     */
    private int[] mLastTime = new int[]{5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};
    /**
     * Pending add or edit flag, handled in onStateChange the same way as
     * mConnectedDeleteAromaTiming.
     */
    private boolean mConnectAddOrUpdateTimer;
    /**
     * Runs after the delete pre-check in DialogUtil succeeds. When connected it sends DELETE_ONE
     * with a list holding only the current timer, and the server delete starts from the device
     * result; otherwise it starts a connect and leaves the flag for onStateChange.
     */
    private DialogUtil.DialogUtilSuccessListener mDeleteSuccessListener = new DialogUtil.DialogUtilSuccessListener() {
        @Override
        public void optSuccess() {
            if (mNoxManager != null) {
                if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    LogUtil.eThrowable(TAG, "deleteAromaTiming====================" + " mAromathrapyTimer = " + mAromathrapyTimer);
                    ArrayList<AromathrapyTimer> aromathrapyTimers = new ArrayList<>();
                    aromathrapyTimers.add(mAromathrapyTimer);
                    mNoxManager.aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.DELETE_ONE, aromathrapyTimers);
                } else {
                    mNoxManager.connectDevice();
                    mConnectedDeleteAromaTiming = true;
                }
                showLoading();
            }
        }
    };
    /**
     * Listener for the delete pre-check's dialog: the left button closes the screen, the right
     * button dismisses the dialog and runs the delete again.
     */
    private DialogUtil.AlertDialogListener mDeletetNoNetListner = new DialogUtil.AlertDialogListener() {
        @Override
        public void onConfirm() {

        }

        @Override
        public void leftButton(CommonDialog dia) {
            super.leftButton(dia);
            finish();
        }

        @Override
        public void rightButton(CommonDialog dia) {
            super.rightButton(dia);
            dia.dismiss();
            deleteAromaTimer();
        }
    };
    /**
     * Holds the same send step as addOrUpdateAromaTimer: an add posts to the server first through
     * AddTimerHttp, while an edit sends UPDATE_LIST to the device first.
     */
    private DialogUtil.DialogUtilSuccessListener mAddOrEditSuccessListener = new DialogUtil.DialogUtilSuccessListener() {

        @Override
        public void optSuccess() {
            if (mOperationType == OPERATION_TYPE_ADD) {
                if (mNoxManager != null) {
                    if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        new AddTimerHttp().execute();
                    } else {
                        showLoading();
                        mNoxManager.connectDevice();
                        mConnectAddOrUpdateTimer = true;
                    }
                }
            } else {
                if (mNoxManager != null) {
                    if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        // The edited timer is always sent enabled, and EditTimerHttp later posts
                        // this enable value as the status field.
                        mAromathrapyTimer.enable = 0x01;
                        LogUtil.eThrowable(TAG, "editAromTiming====================" + " mAromathrapyTimer = " + mAromathrapyTimer);
                        ArrayList<AromathrapyTimer> aromathrapyTimers = new ArrayList<>();
                        aromathrapyTimers.add(mAromathrapyTimer);
                        mNoxManager.aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.UPDATE_LIST, aromathrapyTimers);
                    } else {
                        mNoxManager.connectDevice();
                        mConnectAddOrUpdateTimer = true;
                    }
                }
            }
            showLoading();
        }

    };
    /**
     * Passed to judgetBeforeSave; the left button closes the screen, the right button dismisses
     * the dialog and retries the save.
     */
    private DialogUtil.AlertDialogListener mAddOrEditNoNetListner = new DialogUtil.AlertDialogListener() {
        @Override
        public void onConfirm() {

        }

        @Override
        public void leftButton(CommonDialog dia) {
            super.leftButton(dia);
            finish();
        }

        @Override
        public void rightButton(CommonDialog dia) {
            super.rightButton(dia);
            dia.dismiss();
            addOrUpdateAromaTimer();
        }
    };
    /**
     * Device manager callbacks registered under TAG in initManager; both handlers switch to the UI
     * thread before touching views or the pending flags.
     */
    private BaseCallback callBack = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager manager, String address, final CONNECTION_STATE state) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e(TAG, "=====onStateChange==" + ":" + String.valueOf(state) + "===mConnectAddOrUpdateTimer===:" + mConnectAddOrUpdateTimer + "===mConnectedDeleteAromaTiming==:" + mConnectedDeleteAromaTiming);
                    // On connect a pending add/edit or delete is replayed; each flag is cleared
                    // before the replay, so a later state change does not run it twice.
                    if (state == CONNECTION_STATE.CONNECTED) {
                        if (mConnectAddOrUpdateTimer) {
                            mConnectAddOrUpdateTimer = false;
                            addOrUpdateAromaTimer();
                        }

                        if (mConnectedDeleteAromaTiming) {
                            mConnectedDeleteAromaTiming = false;
                            deleteAromaTimer();
                        }
                    }

                    // A disconnect while an action is pending ends it with the connect failure
                    // dialog and hides the loading indicator.
                    if (state == CONNECTION_STATE.DISCONNECT) {
                        if (mConnectAddOrUpdateTimer) {
                            mConnectAddOrUpdateTimer = false;
                            DialogUtil.showConnectFailDialg(mDeviceType, AddOrEditeAromaLightTimingActivity.this);
                            hideLoading();
                        }

                        if (mConnectedDeleteAromaTiming) {
                            mConnectedDeleteAromaTiming = false;
                            DialogUtil.showConnectFailDialg(mDeviceType, AddOrEditeAromaLightTimingActivity.this);
                            hideLoading();
                        }
                    }
                }
            });

        }

        @Override
        public void onDataCallback(final CallbackData cd) {
            // Only results whose sender equals this activity's TAG are handled; results for other
            // senders are ignored.
            if (!cd.getSender().equals(TAG))
                return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 7014: 香薰定时设置的回调
                    if (cd.getType() == 7014) {
                        LogUtil.eThrowable(TAG, "\u8bbe\u7f6e\u5b9a\u65f6\u7684\u7ed3\u679c=================" + cd.isSuccess());
                        // Success finishes an add, because its server request already ran; for a
                        // delete or edit the server request starts only now. A failure in either
                        // mode shows the retry dialog.
                        if (cd.isSuccess()) {
                            if (mOperationType == OPERATION_TYPE_ADD) {
                                finish();
                            } else {
                                if (mOperationType == OPERATION_TYPE_DELETE) {
                                    new DeleteAromaTimingHttp().execute();
                                } else {
                                    new EditTimerHttp().execute();
                                }
                            }
                        } else {
                            if (mOperationType == OPERATION_TYPE_ADD) {
                                addOrUpdateFailBecauseNetwork();
                            } else {
                                addOrUpdateFailBecauseNetwork();
                            }
                        }
                    }

                }
            });

        }
    };

    @Override
    public void init(Bundle bundle) {
        // initData must run before initUI, because initWheelView reads mAromathrapyTimer to place
        // the wheels.
        setContentView(R.layout.activity_add_or_edite_aroma_light_timing);
        ButterKnife.inject(this);
        initData();
        initUI();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Callbacks are registered on every resume and removed on every pause, so device results
        // are only handled while the screen is in the foreground.
        initManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unInitManager();
    }

    /**
     * Does nothing without a device. Otherwise it fetches both managers, registers the callbacks
     * under TAG and starts a connect when the device is not connected, so a later save often finds
     * it connected.
     */
    private void initManager() {
        if (mDevice == null) {
            return;
        }
        centralManager = SceneUtils.getCenteralManager(this, 100);
        mNoxManager = (INoxManager) DeviceManager.getManager(this, mDevice);
        if (mNoxManager != null) {
            //注册centralmanager的蓝牙状态的回调
            centralManager.registCallBack(centerCallBack, TAG);
            //注册mNoxManager的蓝牙回调
            mNoxManager.registCallBack(callBack, TAG);
            if (mNoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                mNoxManager.connectDevice();
            }
        }
    }


    /**
     * Undoes the registrations made in initManager; each manager is checked for null since
     * initManager may have returned early.
     */
    private void unInitManager() {
        if (mNoxManager != null) {
            mNoxManager.unRegistCallBack(callBack);
        }
        if (centralManager != null) {
            centralManager.unRegistCallBack(centerCallBack);
        }
    }

    /**
     * The right header button saves without asking, while the left header button and the back key
     * may ask first through checkBeforeExit(true).
     */
    private void initListener() {
        mAromaDeleteBt.setOnClickListener(this);

        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View v) {
                checkBeforeExit(false);
            }
        });

        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                checkBeforeExit(true);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is not passed to super, so the screen only closes when checkBeforeExit or
        // one of its dialogs calls finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkBeforeExit(true);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Add mode hides the delete button; edit and delete modes keep it and use the edit title.
     */
    private void initUI() {
        initWheelView();
        if (mOperationType == OPERATION_TYPE_ADD) {
            mAromaDeleteBt.setVisibility(View.GONE);
        } else {
            //编辑定时
            mHeaderView.setTitle(R.string.edit_timer);
        }
        String lastTimeTips = getString(R.string.sa_last_time) + "(" + getString(R.string.unit_hour) + ")";
        mAromaLastTimeTips.setText(lastTimeTips);
    }

    /**
     * Places the wheels from mAromathrapyTimer. The hour wheel shows 0 to 23 in 24-hour mode, or 1
     * to 12 in 12-hour mode where item i shows hour i + 1.
     */
    private void initWheelView() {
        final int[] mApmArr = SleepaceApplication.getAPM();
        final boolean is24 = TimeUtill.HourIs24();
        byte startHour = mAromathrapyTimer.startHour;
        // 时
        mHour.setTextSize(20);
        mHour.setCyclic(true);
        mHour.setOnItemSelectedListener(onHourItemSelectedListener);
        // 12-hour placement of startHour: 0, 12 or 24 go to item 11 (shown as 12), 9 goes to item
        // 8 (shown as 9), and 15 goes to item 2 (shown as 3).
        if (!is24) {
            if (startHour == 0 || startHour == 12 || startHour == 24) {
                mHour.setCurrentItem(11);
            } else if (startHour < 12) {
                mHour.setCurrentItem(startHour - 1);
            } else {
                mHour.setCurrentItem((startHour) - 13);
            }
        } else {
            // In 24-hour mode the wheel item equals the hour.
            mHour.setCurrentItem(startHour);
        }

        byte startMin = mAromathrapyTimer.startMin;

        mMinute.setAdapter(new NumericWheelAdapter(0, 59));
        mMinute.setTextSize(20);
        mMinute.setCyclic(true);
        mMinute.setOnItemSelectedListener(onMiniteItemSelectedListener);
        mMinute.setCurrentItem(startMin);

        // Hours 12 and above count as PM; apmIndex is set here too so the hour listener converts
        // later picks correctly.
        if (startHour >= 12) {
            apmIndex = 1;
        } else {
            apmIndex = 0;
        }

        mApm.setCurrentItem(apmIndex);
        mApm.setAdapter(new NumericWheelAdapter(mApmArr, 0));
        mApm.setTextSize(20);
        mApm.setCyclic(false);
        mApm.setOnItemSelectedListener(onAmPmItemSelectedListener);
        // Adapters, scroll rates and AM/PM visibility depend on the clock mode; the AM/PM wheel is
        // hidden in 24-hour mode.
        if (is24) {
            mHour.setAdapter(new NumericWheelAdapter(0, 23));
            mHour.setRate(1.25f);
            mMinute.setRate(0.5f);
            mApm.setVisibility(View.GONE);
        } else {
            mHour.setAdapter(new NumericWheelAdapter(1, 12));
            mHour.setRate(1.5f);
            mMinute.setRate(1f);
            mApm.setRate(0.5f);
            mApm.setVisibility(View.VISIBLE);
        }

        mWvLastTime.setType(6);
        mWvLastTime.setAdapter(new NumericWheelAdapter(mLastTime, 0));
        mWvLastTime.setTextSize(20);
        mWvLastTime.setCyclic(true);
        mWvLastTime.setType(6);
        mWvLastTime.setOnItemSelectedListener(lastTimeItemSelectedListener);
        //根据当前定时的时长同步选中项，可能的时长为 5 10 15... 80
        int index = getLastTimeIndex(mAromathrapyTimer.countMin);
        mWvLastTime.setCurrentItem(index);
    }

    /**
     * 根据给定的默认值countMin，计算得到wheel的index值
     *
     * @param countMin
     * @return
     */
    private int getLastTimeIndex(int countMin) {
        // Returns the first index whose value times 6 equals countMin, e.g. 90 matches 15 at index
        // 2; with no match the index stays 0.
        int index = 0;
        for (int i = 0; i < mLastTime.length; i++) {
            if (countMin == mLastTime[i] * 6) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void initData() {
        // Device type comes from the intent with a default, and the device is looked up in the
        // global user info by that type.
        mDeviceType = getIntent().getShortExtra("deviceType", (short) 23);
        mDevice = GlobalInfo.user.getDevice(mDeviceType);

        mAromathrapyTimers = parseLocalAromaList();

        // For edit or delete, the timer is looked up by seqId in the stored list and is null when
        // no entry matches.
        mOperationType = getIntent().getIntExtra(KEY_OPERATION_TYPE, OPERATION_TYPE_ADD);
        if (mOperationType == OPERATION_TYPE_ADD) {
            mAromathrapyTimer = new AromathrapyTimer();
            mAromathrapyTimer.initToDefault();
        } else {
            long seqId = getIntent().getLongExtra(AROMA_TIMING_ID, 0);
            mAromathrapyTimer = getAromathrapyTimerById(seqId);
        }

        // Snapshot taken after the timer is chosen and before any wheel listener has changed it.
        mInitAromathrapyTimer = new AromathrapyTimer(mAromathrapyTimer);
    }

    /**
     * Linear search returning the first non-null timer with the given seqId, or null.
     */
    private AromathrapyTimer getAromathrapyTimerById(long id) {
        for (AromathrapyTimer aromathrapyTimer : mAromathrapyTimers) {
            if (aromathrapyTimer != null && aromathrapyTimer.seqId == id) {
                return aromathrapyTimer;
            }
        }

        return null;
    }

    /**
     * 解析本地的香薰列表
     *
     * @return
     */
    private ArrayList<AromathrapyTimer> parseLocalAromaList() {
        // Returns an empty list when the stored text is empty, the status is not 0, or data is
        // missing or empty. The key joins a fixed prefix with the device type and is stored per
        // user.
        ArrayList<AromathrapyTimer> list = new ArrayList<>();
        String aromaJson = SPUtils.getWithUserId("key_aroma_timing_open_list" + mDeviceType, "");
        LogUtil.eThrowable(TAG, "parseLocalAromaList==============" + aromaJson);
        if (!TextUtils.isEmpty(aromaJson)) {
            try {
                JSONObject jsonObject = new JSONObject(aromaJson);
                int status = jsonObject.optInt("status");
                if (status == 0) {
                    JSONArray data = jsonObject.optJSONArray("data");
                    if (data != null && data.length() > 0) {
                        list.clear();
                        // Missing fields fall back to the defaults given here, while speed and
                        // week are always set to fixed values. A JSONException in the middle of
                        // the array keeps the entries added before it.
                        for (int i = 0; i < data.length(); i++) {
                            AromathrapyTimer aromathrapyTimer = new AromathrapyTimer();
                            JSONObject itemJsonObject = data.getJSONObject(i);
                            aromathrapyTimer.countMin = (short) itemJsonObject.optInt("lastMin", 90);
                            aromathrapyTimer.seqId = itemJsonObject.optInt("seqId", 1);
                            aromathrapyTimer.startHour = (byte) itemJsonObject.optInt("startHour", 9);
                            aromathrapyTimer.startMin = (byte) itemJsonObject.optInt("startMin", 0);
                            // The stored status field becomes the timer's enable flag.
                            aromathrapyTimer.enable = (byte) itemJsonObject.optInt("status", 0);
                            aromathrapyTimer.aromatherapySpeed = INoxManager.AromatherapySpeed.COMMON;
                            aromathrapyTimer.week = 127;
                            list.add(aromathrapyTimer);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    @OnClick(R.id.aroma_delete_bt)
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.aroma_delete_bt) {
            // Switching to delete mode before deleteAromaTimer makes the device result, retries
            // and connect handling follow the delete path.
            mOperationType = OPERATION_TYPE_DELETE;
            deleteAromaTimer();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the views injected in init.
        ButterKnife.reset(this);
    }


    /**
     * Re-applies each wheel's current item and feeds it through the same listeners, so
     * mAromathrapyTimer matches the wheels before checkBeforeExit compares or saves it.
     */
    private void moveToTarget() {
        if (mMinute != null) {
            mMinute.setCurrentItem(mMinute.getCurrentItem());
            onMiniteItemSelectedListener.onItemSelected(mMinute.getCurrentItem());
            mMinute.clearAnimation();
        }
        final boolean is24 = TimeUtill.HourIs24();
        if (mHour != null) {
            mHour.clearAnimation();
            // In 12-hour mode the hour wheel is moved one item back before its item is passed to
            // the hour listener.
            if (is24)
                mHour.setCurrentItem(mHour.getCurrentItem());
            else
                mHour.setCurrentItem(mHour.getCurrentItem() - 1);
            onHourItemSelectedListener.onItemSelected(mHour.getCurrentItem());
        }
        if (!is24 && mApm != null) {
            // Selects item 0 when the current item equals 10000 and item 1 otherwise, then passes
            // the resulting item to the AM/PM listener, which updates startHour and apmIndex
            // through setTime.
            if (mApm.getCurrentItem() == 10000) {
                mApm.setCurrentItem(0);
            } else {
                mApm.setCurrentItem(1);
            }
            onAmPmItemSelectedListener.onItemSelected(mApm.getCurrentItem());
            mApm.clearAnimation();
        }

        if (mWvLastTime != null) {
            // The current item times 6 goes through getLastTimeIndex, and the resulting index is
            // passed to the duration listener, which stores index times 6 in countMin.
            mWvLastTime.setCurrentItem(getLastTimeIndex(mWvLastTime.getCurrentItem() * 6));
            lastTimeItemSelectedListener.onItemSelected(mWvLastTime.getCurrentItem());
            mWvLastTime.clearAnimation();
        }
    }

    /**
     * Stores the index as startHour, then in 12-hour mode adjusts it by apmIndex: in PM, index 3
     * becomes 15 and index 12 stays 12; in AM, index 12 becomes 0 and others stay as they are.
     */
    private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            LogUtil.eThrowable(TAG, "onHourItemSelected=========" + " index:" + index);
            byte temp = mAromathrapyTimer.startHour = (byte) index;
            if (!TimeUtill.HourIs24()) {
                if (apmIndex == 1) {
                    if (index == 12) {
                        mAromathrapyTimer.startHour = temp;
                    } else {
                        mAromathrapyTimer.startHour = (byte) (index + 12);
                    }
                }
                if (apmIndex == 0) {
                    if (index == 12){
                        mAromathrapyTimer.startHour = 0;
                    }
                }
            }
        }
    };

    /**
     * The minute wheel covers 0 to 59, so the index is stored directly as startMin.
     */
    private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            LogUtil.eThrowable(TAG, "onMinuteItemSelected=========" + " index:" + index);
            mAromathrapyTimer.startMin = (byte) index;
        }
    };

    private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            LogUtil.eThrowable(TAG, "onAPMItemSelected=======" + " index:" + index);
            // An index of 10000 counts as AM and any other index as PM.
            boolean isAM = index == 10000;
            setTime(isAM);
        }
    };

    /**
     * 持续时长的选择事件
     */
    private OnItemSelectedListener lastTimeItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            // Stores the index times 6, e.g. index 2 gives a countMin of 12.
            mAromathrapyTimer.countMin = (short) (index * 6);
        }
    };

    /**
     * In add mode any stored timer with the same hour and minute is a clash; in other modes the
     * entry with the same seqId, which is the timer itself, is skipped.
     */
    private boolean hasSameTiming() {
        for (AromathrapyTimer timer : mAromathrapyTimers) {
            if (mOperationType == OPERATION_TYPE_ADD) {
                if (timer.startHour == mAromathrapyTimer.startHour && timer.startMin == mAromathrapyTimer.startMin) {
                    return true;
                }
            } else {
                if (timer.startHour == mAromathrapyTimer.startHour && timer.startMin == mAromathrapyTimer.startMin && timer.seqId != mAromathrapyTimer.seqId) {
                    return true;
                }
            }

        }
        return false;
    }

    private void checkBeforeExit(boolean clickBackKey) {
        // Wheels are synced first so the comparison and the save use what the wheels show. Delete
        // mode is not add mode, so it takes the edit branch below.
        moveToTarget();
        LogUtil.eThrowable(TAG, "checkBeforeExit========== mOperationType" + mOperationType + "\u64cd\u4f5c\u7c7b\u578b\uff0c1\u7f16\u8f91\uff0c2\uff0c\u5220\u9664,3\u6dfb\u52a0");
        synchronized (this) {
            if (mOperationType == OPERATION_TYPE_ADD) {
                //添加
                if (clickBackKey) {
                    DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
                        @Override
                        public void onConfirm() {

                        }

                        @Override
                        public void leftButton(CommonDialog dia) {
                            super.leftButton(dia);
                            dia.dismiss();
                            finish();
                        }

                        @Override
                        public void rightButton(CommonDialog dia) {
                            super.rightButton(dia);
                            dia.dismiss();
                            addOrUpdateAromaTimer();
                        }
                    });

                } else {

                    addOrUpdateAromaTimer();
                }
            } else {
                //编辑
                if (mInitAromathrapyTimer.equals(mAromathrapyTimer)) {
                    //没有修改
                    finish();
                } else {
                    if (clickBackKey) {
                        DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
                            @Override
                            public void onConfirm() {

                            }

                            @Override
                            public void leftButton(CommonDialog dia) {
                                super.leftButton(dia);
                                dia.dismiss();
                                // Discarding copies the snapshot back into the timer, which in
                                // edit mode is also the object in the stored list, before closing.
                                mAromathrapyTimer.copy(mInitAromathrapyTimer);
                                finish();
                            }

                            @Override
                            public void rightButton(CommonDialog dia) {
                                super.rightButton(dia);
                                dia.dismiss();
                                addOrUpdateAromaTimer();
                            }
                        });
                    } else {
                        addOrUpdateAromaTimer();
                    }
                }
            }
        }
    }

    private void deleteAromaTimer() {
        // Without a network the retry dialog is shown and no device command is sent.
        if (!NetUtils.isNetworkConnected(mContext)) {
            addOrUpdateFailBecauseNetwork();
            return;
        }
        DialogUtil.jugetBeforeDeviceOpt(this, mDeviceType, mDeleteSuccessListener, mDeletetNoNetListner);
    }

    /**
     * Steps run in order: the start time clash check, then judgetBeforeSave, which stops the save
     * when it returns true and is given the no-network listener, then the send. The loading
     * indicator is shown once the checks pass.
     */
    private void addOrUpdateAromaTimer() {
        if (hasSameTiming()) {
            DialogUtil.showTips(this, R.string.sa_sametime_reminder);
            return;
        }
        if (DialogUtil.judgetBeforeSave(mDeviceType, this, mNoxManager, mAddOrEditNoNetListner)) {
            return;
        }

        // Adds need the server seqId first, so AddTimerHttp runs before the device command; when
        // disconnected the flag makes onStateChange call this method again after connecting.
        if (mOperationType == OPERATION_TYPE_ADD) {
            if (mNoxManager != null) {
                if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    new AddTimerHttp().execute();
                } else {
                    showLoading();
                    mNoxManager.connectDevice();
                    mConnectAddOrUpdateTimer = true;
                }
            }
        } else {
            // Edits go to the device first with UPDATE_LIST; EditTimerHttp starts from the
            // device's success result.
            if (mNoxManager != null) {
                if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    mAromathrapyTimer.enable = 0x01;
                    LogUtil.eThrowable(TAG, "editAromTiming====================" + " mAromathrapyTimer = " + mAromathrapyTimer);
                    ArrayList<AromathrapyTimer> aromathrapyTimers = new ArrayList<>();
                    aromathrapyTimers.add(mAromathrapyTimer);
                    mNoxManager.aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.UPDATE_LIST, aromathrapyTimers);
                } else {
                    mNoxManager.connectDevice();
                    mConnectAddOrUpdateTimer = true;
                }
            }

        }
        showLoading();

    }

    /**
     * Shows a retry dialog on the UI thread. The left button restores the timer from the snapshot
     * and closes through the superclass finish; the right button retries the delete or the save
     * according to mOperationType.
     */
    private void addOrUpdateFailBecauseNetwork() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.showSaveAndNetDialog(AddOrEditeAromaLightTimingActivity.this, getString(R.string.net_failed_try_layter), getString(R.string.try_next_time), getString(R.string.retry), new DialogUtil.AlertDialogListener() {
                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void leftButton(CommonDialog dia) {
                        super.leftButton(dia);
                        mAromathrapyTimer.copy(mInitAromathrapyTimer);
                        AddOrEditeAromaLightTimingActivity.super.finish();
                    }

                    @Override
                    public void rightButton(CommonDialog dia) {
                        super.rightButton(dia);
                        if (mOperationType == OPERATION_TYPE_DELETE) {
                            deleteAromaTimer();
                        } else {
                            addOrUpdateAromaTimer();
                        }
                    }
                });
            }
        });

    }

    /**
     * 编辑
     */
    private class EditTimerHttp extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.waiting);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // When the activity is no longer alive the result is dropped without touching views.
            if (!ActivityUtil.isActivityAlive(AddOrEditeAromaLightTimingActivity.this)) {
                return;
            }
            hideLoading();
            if (aBoolean) {
                finish();
            } else {
                addOrUpdateFailBecauseNetwork();
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> parms = new HashMap<>();
            parms.put("deviceType", mDeviceType);
            parms.put("deviceId", mDevice.deviceId);
            parms.put("startHour", mAromathrapyTimer.startHour);
            parms.put("startMin", mAromathrapyTimer.startMin);
            parms.put("lastMin", mAromathrapyTimer.countMin);
            parms.put("status", mAromathrapyTimer.enable);
            parms.put("seqId", mAromathrapyTimer.seqId);
            String response = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_UPDATE, parms);
            LogUtil.eThrowable(TAG, "\u6dfb\u52a0\u9999\u85b0\u5b9a\u65f6\u5230\u4e91\u7aef\u7684\u7ed3\u679c\u4e3a:" + response);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("status") == 0) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * 删除
     */
    private class DeleteAromaTimingHttp extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!ActivityUtil.isActivityAlive(AddOrEditeAromaLightTimingActivity.this)) {
                return;
            }
            hideLoading();
            if (aBoolean) {
                finish();
            } else {
                DialogUtil.showConnectFailDialg(mDeviceType, AddOrEditeAromaLightTimingActivity.this);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> parms = new HashMap<>();
            parms.put("seqId", mAromathrapyTimer.seqId);
            String response = NetUtils.post(WebUrlConfig.URL_AROMA_DELETE, parms);
            LogUtil.eThrowable(TAG, "\u5220\u9664\u9999\u85b0\u5b9a\u65f6\u5230\u4e91\u7aef\u7684\u7ed3\u679c\u4e3a:" + response);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("status") == 0) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * 添加
     */
    private class AddTimerHttp extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.waiting);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!ActivityUtil.isActivityAlive(AddOrEditeAromaLightTimingActivity.this)) {
                return;
            }
            // On success the loading indicator stays up while UPDATE_LIST goes to the device, and
            // the device's success result then finishes the screen; a statistics action is also
            // recorded.
            if (aBoolean) {
                ArrayList<AromathrapyTimer> aromathrapyTimers = new ArrayList<>();
                aromathrapyTimers.add(mAromathrapyTimer);
                LogUtil.eThrowable(TAG, "\u6dfb\u52a0\u5b9a\u65f6============" + " aromathrapyTimers.size:" + aromathrapyTimers.size());
                mNoxManager.aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.UPDATE_LIST, aromathrapyTimers);
                StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,StatisticsLog.getCurrentPlayTime(),0,StatisticsLog.getSleepAidDevice(),mContext.getString(R.string.aroma_time_success)+aromathrapyTimers);
            } else {
                hideLoading();
                addOrUpdateFailBecauseNetwork();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> parms = new HashMap<>();
            parms.put("deviceType", mDeviceType);
            parms.put("deviceId", mDevice.deviceId);
            parms.put("startHour", mAromathrapyTimer.startHour);
            parms.put("startMin", mAromathrapyTimer.startMin);
            parms.put("lastMin", mAromathrapyTimer.countMin);
            parms.put("status", mAromathrapyTimer.enable);
            String response = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_ADD, parms);
            LogUtil.eThrowable(TAG, "\u6dfb\u52a0\u9999\u85b0\u5b9a\u65f6\u5230\u4e91\u7aef\u7684\u7ed3\u679c\u4e3a:" + response);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("status") == 0) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        mAromathrapyTimer.seqId = dataObject.getInt("seqId");
                        return true;
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }


    /**
     * PM adds 12 to hours below 12, e.g. 9 becomes 21. AM subtracts 12 from hours above 12 and
     * turns 12 into 0, e.g. 15 becomes 3. apmIndex records the choice for the hour listener.
     */
    public void setTime(boolean isAm) {
        if (!isAm) {
            if (mAromathrapyTimer.startHour < 12) {
                mAromathrapyTimer.startHour += 12;
            }
            apmIndex = 1;
        } else {
            if (mAromathrapyTimer.startHour > 12) {
                mAromathrapyTimer.startHour -= 12;
            } else if (mAromathrapyTimer.startHour == 12) {
                mAromathrapyTimer.startHour = 0;
            }
            apmIndex = 0;
        }
    }
}
