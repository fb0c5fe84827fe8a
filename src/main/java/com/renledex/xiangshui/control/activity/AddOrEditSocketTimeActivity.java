/*
 * Lets the user create a new smart-socket timer, or edit, delete and re-save an existing one,
 * choosing the time on wheel views, the repeat days and the socket action. init wires the views,
 * reads the intent, obtains the socket manager and loads the timer list cached in SPUtils, then
 * fills the UI. The working timer mSmartSocketTimer is changed by wheel listeners, day toggles and
 * the action sub-screen, while mInitSmartSocketTimer keeps a clone for change detection. Saving or
 * deleting sends a request through the manager and shows a loading view; mBaseCallback receives
 * the result, updates the cached list, stores it via SleepUtil and finishes. The callback is
 * registered only between onResume and onPause.
 */
package com.renledex.xiangshui.control.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.ISmartSocketManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.SmartSocketTimer;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.TimersConfig;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.DialogUtil.AlertDialogListener;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.ArrayList;
import java.util.List;

/** 添加或编辑智能插座定时界面 */
public class AddOrEditSocketTimeActivity extends BaseActivity {

    /**
     * Intent extra keys: EDIT_EXTRA_SEQID selects which cached timer to edit, and
     * ADD_EDIT_TIMER_EXTRA carries TYPE_ADD_TIMER or TYPE_EDIT_TIMER.
     */
    public static final String EDIT_EXTRA_SEQID = "edit_extra_seqid";
    public static final String ADD_EDIT_TIMER_EXTRA = "add_edit_clock_extra";
    public static final String DEVICE_TYPE = "device_type";

    /**
     * Values expected in ADD_EDIT_TIMER_EXTRA. Add mode hides the delete button and always asks
     * before leaving; edit mode looks the timer up by seqid and asks only when something changed.
     */
    public static final int TYPE_ADD_TIMER = 1;
    public static final int TYPE_EDIT_TIMER = 2;

    /**
     * Request code for the execute-action screen started from the rl_open_power row;
     * onActivityResult matches it.
     */
    private static final int EXECUTE_CODE = 1001;

    private Device mDevice;

    private ISmartSocketManager mSmartSocketManager;
    private HeaderView mHeadView;
    private WheelView mHour, mMin, mAPM;
    private TextView mTvTitle;
    private RelativeLayout mRelayoutOpenPower;
    private TextView mTvWorkDay;
    private TextView mTvWeekEnd;
    private TextView mTvEveryDay;
    private Button mBtnDelete;
    private TextView mMon, mTues, mWen, mThur, mFri, mSat, mSun;
    private TextView mTvExecuteName;

    /**
     * The three quick-select labels, in the order workday, weekend, every day; updateColor
     * highlights by this index.
     */
    private List<TextView> tvList;
    /**
     * The seven day labels, indexed the same way as checked and filled in initWeekView.
     */
    private List<TextView> mList = new ArrayList<TextView>();
    /**
     * Working timer edited by the UI. In edit mode it is the very object held in
     * mSmartSocketTimers, so changes to it also change the cached list entry.
     */
    private SmartSocketTimer mSmartSocketTimer;
    /**
     * Clone taken before editing; isModified compares against it, and leaving without saving
     * restores it.
     */
    private SmartSocketTimer mInitSmartSocketTimer;
    /**
     * Timers parsed from the local cache. They feed the same-time clash check and are written back
     * to the cache after a successful add, delete or update.
     */
    private List<SmartSocketTimer> mSmartSocketTimers;
    private short mDeviceType;

    /**
     * TYPE_ADD_TIMER or TYPE_EDIT_TIMER from the intent; it decides the title, the exit prompt and
     * whether addTimer or updateTimer is sent.
     */
    private int clockOperationType;

    // 是否为重复提示
    private boolean mWeekEndChecked, mWorkDayChecked, mEveryDayChecked;
    /**
     * One 0/1 flag per day, indexes 0 to 6 in the same order as mList. It is taken from
     * getWeekRepeat and packed back into the timer's weekday value by updateRepeat.
     */
    private int[] checked;

    @Override
    public void init(Bundle savedInstanceState) {
        // Order matters: initData needs mDevice from initIntent, and initUi needs
        // mSmartSocketTimer and checked from initData. initEvent must run after initUi because the
        // day labels it attaches listeners to are only looked up in initWeekView.
        setContentView(R.layout.activity_add_socket_time);
        findView();
        initIntent();
        initManager();
        initData();
        initUi();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSmartSocketManager != null) {
            // Results for add, update and delete come only through this callback, so it is
            // registered while the screen is visible and removed again in onPause.
            mSmartSocketManager.registCallBack(mBaseCallback, TAG);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSmartSocketManager != null) {
            mSmartSocketManager.unRegistCallBack(mBaseCallback);
        }
    }

    // 通过此方法能响应返回键点击事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through the same save/discard prompt as the header's left button.
            // Returning false without calling super.onKeyDown skips the default back handling, so
            // the screen closes only through the finish() calls reached from checkBeforeExit.
            checkBeforeExit();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initManager() {
        // The manager is looked up from the user's device list, not from mDevice. If it is not
        // connected, a connection is started at once so that it may be ready when the user saves.
        mSmartSocketManager = (ISmartSocketManager) DeviceManager.getManager(mContext,
                GlobalInfo.user.getDevice((short) 28));
        if (mSmartSocketManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            mSmartSocketManager.connectDevice();
        }
    }

    private void initIntent() {
        // Defaults to 0 when the extra is missing. mDevice must be present in the intent, because
        // its deviceType is read right away.
        clockOperationType = getIntent().getIntExtra(ADD_EDIT_TIMER_EXTRA, 0);
        mDevice = (Device) getIntent().getSerializableExtra("extra_device");
        mDeviceType = mDevice.deviceType;
    }

    private void findView() {
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mRelayoutOpenPower = (RelativeLayout) findViewById(R.id.rl_open_power);
        mHeadView = (HeaderView) findViewById(R.id.head);
        mHour = (WheelView) findViewById(R.id.hour);
        mMin = (WheelView) findViewById(R.id.minute);
        mAPM = (WheelView) findViewById(R.id.apm);
        mTvWorkDay = (TextView) findViewById(R.id.add_clock_tv_weekday);
        mTvWeekEnd = (TextView) findViewById(R.id.add_clock_tv_weekend);
        mTvEveryDay = (TextView) findViewById(R.id.tv_right_everyday);
        mTvExecuteName = (TextView) findViewById(R.id.tv_execute_name);

        // The order of tvList fixes the indices used by updateColor: 0 workday, 1 weekend, 2 every
        // day.
        tvList = new ArrayList<>();
        tvList.add(mTvWorkDay);
        tvList.add(mTvWeekEnd);
        tvList.add(mTvEveryDay);

        mBtnDelete = (Button) findViewById(R.id.btn_delete);

    }

    private void initData() {
        // Cached timer list for this device, stored as JSON under a key built from deviceType and
        // deviceId.
        String jsonData = (String) SPUtils.get(mDevice.deviceType + mDevice.deviceId, "");
        mSmartSocketTimers = JsonParser.parseSmartSocketTimerList(jsonData);

        // 初始化闹钟实体
        if (clockOperationType == TYPE_ADD_TIMER) {

            // New timers start switched on with action 1, which initExecuteOperation shows as
            // socket_execute_on. They are set to 21:00 with weekday mask 0b0011111, the five low
            // bits set.
            mSmartSocketTimer = new SmartSocketTimer();
            // 默认开启一个闹钟
            mSmartSocketTimer.setWeekday(0b0011111);
            mSmartSocketTimer.setIsOpen(1);
            mSmartSocketTimer.setOperation(1);
            mSmartSocketTimer.setHour(21);
            mSmartSocketTimer.setMinute(0);
            // checked is read from the timer's weekday value here; every later toggle edits it,
            // and updateRepeat writes it back into the timer.
            checked = mSmartSocketTimer.getWeekRepeat();
            // 初始化初始提醒实例
            mInitSmartSocketTimer = (SmartSocketTimer) BeanUtil.cloneTo(mSmartSocketTimer);
        } else if (clockOperationType == TYPE_EDIT_TIMER) {
            // Picks the cached timer whose seqid matches the extra and keeps that reference
            // itself, not a copy.
            int seqid = getIntent().getIntExtra(EDIT_EXTRA_SEQID, 0);
            for (SmartSocketTimer smartSocketTimer : mSmartSocketTimers) {
                if (smartSocketTimer.getSeqid() == seqid) {
                    mSmartSocketTimer = smartSocketTimer;
                    break;
                }
            }
            checked = mSmartSocketTimer.getWeekRepeat();
            mInitSmartSocketTimer = (SmartSocketTimer) BeanUtil.cloneTo(mSmartSocketTimer);
            // This runs after the clone is taken, so the snapshot keeps the stored open flag while
            // the working timer is switched on.
            mSmartSocketTimer.setIsOpen(1);
        }

    }

    private void initUi() {

        if (clockOperationType == TYPE_ADD_TIMER) {
            mTvTitle.setText(getString(R.string.add_timer));
            mBtnDelete.setVisibility(View.GONE);
        } else if (clockOperationType == TYPE_EDIT_TIMER) {
            mTvTitle.setText(getString(R.string.edit_timer));
        }

        // 初始化滚轮控件
        initWheelView();
        // 初始化星期视图
        initWeekView();

        initExecuteOperation();

    }

    private void initExecuteOperation() {
        // Maps the operation code to its label: 1 is socket_execute_on, 0 is socket_execute_off
        // and 2 is socket_execute_standby. Any other value leaves the label as it was.
        if (mSmartSocketTimer.getOperation() == 1) {
            mTvExecuteName.setText(getString(R.string.socket_execute_on));
        } else if (mSmartSocketTimer.getOperation() == 0) {
            mTvExecuteName.setText(getString(R.string.socket_execute_off));
        } else if (mSmartSocketTimer.getOperation() == 2) {
            mTvExecuteName.setText(getString(R.string.socket_execute_standby));
        }
    }

    private void initWeekView() {
        mMon = (TextView) findViewById(R.id.w1);
        mTues = (TextView) findViewById(R.id.w2);
        mWen = (TextView) findViewById(R.id.w3);
        mThur = (TextView) findViewById(R.id.w4);
        mFri = (TextView) findViewById(R.id.w5);
        mSat = (TextView) findViewById(R.id.w6);
        mSun = (TextView) findViewById(R.id.w7);
        String[] arrWeek = getResources().getStringArray(R.array.arr_week);
        mMon.setText(arrWeek[0]);
        mTues.setText(arrWeek[1]);
        mWen.setText(arrWeek[2]);
        mThur.setText(arrWeek[3]);
        mFri.setText(arrWeek[4]);
        mSat.setText(arrWeek[5]);
        mSun.setText(arrWeek[6]);

        mList.add(mMon);
        mList.add(mTues);
        mList.add(mWen);
        mList.add(mThur);
        mList.add(mFri);
        mList.add(mSat);
        mList.add(mSun);

        // Paints each day as selected or not from checked. The loop bound comes from arr_week,
        // which must have at least seven entries, since indexes 0 to 6 are read above.
        for (int i = 0; i < arrWeek.length; i++) {

            if (checked[i] == 1) {
                mList.get(i).setBackgroundResource(R.drawable.bg_week_pre);
                mList.get(i).setTextColor(Color.WHITE);
            } else {
                mList.get(i).setBackgroundResource(R.drawable.bg_week_nor);
                mList.get(i).setTextColor(getResources().getColor(R.color.COLOR_4));
            }
        }

        // 初始化是否 工作日、每天、周末
        mWorkDayChecked = ismWorkDayChecked();
        // The three patterns exclude each other, so at most one quick option is highlighted; with
        // a custom set of days none is.
        if (mWorkDayChecked) {
            updateColor(0);
        }
        mWeekEndChecked = ismWeekEndChecked();
        if (mWeekEndChecked) {
            updateColor(1);
        }
        mEveryDayChecked = isEveryDayChecked();
        if (mEveryDayChecked) {
            updateColor(2);
        }

    }

    /**
     * True only when days 0-4 are on and days 5-6 are off, e.g. checked {1,1,1,1,1,0,0}.
     */
    private boolean ismWorkDayChecked() {
        for (int i = 0; i < 5; i++) {
            if (checked[i] != 1) {
                return false;
            }
        }
        return checked[5] == 0 && checked[6] == 0 ? true : false;
    }

    /**
     * True only when days 0-4 are off and days 5-6 are on, e.g. {0,0,0,0,0,1,1}.
     */
    private boolean ismWeekEndChecked() {
        for (int i = 0; i < 5; i++) {
            if (checked[i] != 0) {
                return false;
            }
        }
        return checked[5] == 1 && checked[6] == 1 ? true : false;
    }

    /**
     * True when every entry is 1.
     */
    private boolean isEveryDayChecked() {
        for (int i = 0; i < checked.length; i++) {
            if (checked[i] != 1) {
                return false;
            }
        }
        return true;
    }

    /** 初始化滚轮控件 */
    private void initWheelView() {
        // The AM/PM labels from the application feed the adapter of the third wheel.
        int[] arrAPM = SleepaceApplication.getAPM();

        // 是不是24小时制
        is24 = TimeUtill.HourIs24();

        int hour = mSmartSocketTimer.getHour();
        int min = mSmartSocketTimer.getMinute();

        if (hour >= 12) {
            newItem = 1;
        } else {
            newItem = 0;
        }
        // In 12-hour mode, apm is 0 for AM and 1 for PM according to TimeUtill.isAM; in 24-hour
        // mode it is 0.
        int apm = is24 ? 0 : (TimeUtill.isAM(hour, min) ? 0 : 1);

        // A value stored in mSp under TAG decides the AM/PM wheel position, with apm as the
        // default. newItem then follows that position.
        item = mSp.getInt(TAG, apm);

        newItem = item;

        // Converts the stored 0-23 hour to a wheel position. The 12-hour wheel shows 1..12, so the
        // position is hour-1 for hours 1-11 and hour-13 for hours 13-23: hour 21 gives position 8,
        // i.e. "9". Hours 0 and 12 both go to position 11, i.e. "12". In 24-hour mode the position
        // equals the hour.
        int current = hour % 24;
        if (!is24) {
            if (current != 0 && current != 12 && current != 24) {
                if (current < 12) {
                    mHour.setCurrentItem(current - 1);
                } else {
                    mHour.setCurrentItem(current - 13);
                }
            } else {
                mHour.setCurrentItem(11);
            }
        } else {
            mHour.setCurrentItem(current);
        }

        mHour.setTextSize(20.0f);
        mHour.setCyclic(true);
        mHour.setOnItemSelectedListener(onHourItemSelectedListener);

        mMin.setCurrentItem(min);
        mMin.setAdapter(new NumericWheelAdapter(0, 59));
        mMin.setTextSize(20.0f);
        mMin.setCyclic(true);
        mMin.setOnItemSelectedListener(onMiniteItemSelectedListener);

        mAPM.setCurrentItem(item);
        mAPM.setAdapter(new NumericWheelAdapter(arrAPM, 0));
        mAPM.setTextSize(20.0f);
        mAPM.setCyclic(false);
        mAPM.setOnItemSelectedListener(onAmPmItemSelectedListener);

        // Adapters and scroll rates depend on the clock mode. 24-hour mode uses hours 0-23 and
        // hides the AM/PM wheel; 12-hour mode uses hours 1-12 and shows it.
        if (is24) {
            mHour.setAdapter(new NumericWheelAdapter(0, 23));
            mHour.setRate(1.25f);
            mMin.setRate(0.5f);
            mAPM.setVisibility(View.GONE);
        } else {
            mHour.setAdapter(new NumericWheelAdapter(1, 12));
            mHour.setRate(1.5f);
            mMin.setRate(1.f);
            mAPM.setRate(0.5f);
            mAPM.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Moves the stored hour into the chosen half of the day and records that half in newItem (1
     * PM, 0 AM) for the hour listener. PM adds 12 to hours below 12, so 9 becomes 21; AM subtracts
     * 12 from hours above 12, so 21 becomes 9. Hour 12 itself is left as it is.
     */
    private void setTime(boolean isAm) {
        if (!isAm) {
            if (mSmartSocketTimer.getHour() < 12) {
                mSmartSocketTimer.setHour(mSmartSocketTimer.getHour() + 12);
            }
            newItem = 1;
        } else {
            if (mSmartSocketTimer.getHour() > 12) {
                mSmartSocketTimer.setHour(mSmartSocketTimer.getHour() - 12);
            }
            newItem = 0;
        }
    }

    /**
     * newItem is the current half of the day (0 AM, 1 PM) read by the hour listener. item is the
     * AM/PM wheel position chosen at start, and is24 caches the clock mode read in initWheelView.
     */
    int newItem = 0;
    int item;
    private boolean is24;

    private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            mSmartSocketTimer.setMinute(index);
        }
    };
    private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            // Stores the index first, then adjusts it in 12-hour mode. In PM, an index of 12 stays
            // 12 and any other index gets 12 added, so 9 becomes 21. In AM, an index of 12 becomes
            // 0.
            mSmartSocketTimer.setHour(index);

            if (!TimeUtill.HourIs24() && newItem == 1) {
                if (index == 12) {
                    mSmartSocketTimer.setHour(index);
                } else {
                    mSmartSocketTimer.setHour(index + 12);
                }
            }
            if (!is24 && newItem == 0 && index == 12) {
                mSmartSocketTimer.setHour(0);
            }
        }
    };

    private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            boolean flag = index == 10000;
            setTime(flag);
        }
    };

    private void initEvent() {
        // The left header button runs the same exit check as the back key; the right header button
        // saves directly.
        mHeadView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                checkBeforeExit();
            }
        });
        mHeadView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View v) {
                addOrUpdateSocketTimer();
            }
        });

        // The activity itself is the click listener; onClick dispatches on the view id.
        mRelayoutOpenPower.setOnClickListener(this);
        mTvWorkDay.setOnClickListener(this);
        mTvWeekEnd.setOnClickListener(this);
        mTvEveryDay.setOnClickListener(this);
        mMon.setOnClickListener(this);
        mTues.setOnClickListener(this);
        mWen.setOnClickListener(this);
        mThur.setOnClickListener(this);
        mFri.setOnClickListener(this);
        mSat.setOnClickListener(this);
        mSun.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);

    }

    /**
     * 同步滚轮当前选中的值
     */
    private void moveToTarget() {
        // Replays the current wheel positions through the listeners, so the timer's minute, hour
        // and half of day follow the wheels even if no selection event fired. It runs before the
        // timer is compared or saved.
        if (mMin != null) {
            int valueMin = mMin.getCurrentItem();
            mMin.setCurrentItem(valueMin);
            onMiniteItemSelectedListener.onItemSelected(valueMin);
            mMin.clearAnimation();
        }
        if (mHour != null) {
            mHour.clearAnimation();
            if (is24) {
                int valueHour = mHour.getCurrentItem();
                mHour.setCurrentItem(valueHour);
            } else {
                int valueHour = mHour.getCurrentItem() - 1;
                mHour.setCurrentItem(valueHour);
            }
            onHourItemSelectedListener.onItemSelected(mHour.getCurrentItem());
        }
        if (mAPM != null && !is24) {
            if (mAPM.getCurrentItem() == 10000) {
                mAPM.setCurrentItem(0);
            } else {
                mAPM.setCurrentItem(1);
            }
            onAmPmItemSelectedListener.onItemSelected(mAPM.getCurrentItem());
            mAPM.clearAnimation();
        }
    }

    private void checkBeforeExit() {
        moveToTarget();

        // Add mode always asks whether to save. Edit mode asks only when isModified reports a
        // change; otherwise it goes to addOrUpdateSocketTimer, which just finishes when nothing
        // changed.
        if (clockOperationType == TYPE_ADD_TIMER) {
            DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new AlertDialogListener() {

                @Override
                public void onConfirm() {
                }

                @Override
                public void leftButton(CommonDialog dialog) {
                    super.leftButton(dialog);
                    // 不保存返回
                    dialog.dismiss();
                    // Discard: points the working field back to the snapshot, then closes.
                    mSmartSocketTimer = mInitSmartSocketTimer;
                    finish();
                }

                @Override
                public void rightButton(CommonDialog dialog) {
                    super.rightButton(dialog);
                    dialog.dismiss();
                    // Save goes through the full add path, including the network, same-time and
                    // connection checks; the screen stays open if any of them stops it.
                    addOrUpdateSocketTimer();
                }
            });

        } else if (clockOperationType == TYPE_EDIT_TIMER) {

            /** 获得初实例对象,对其进行判断,与现有的进行对比 */
            if (isModified()) {
                DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new AlertDialogListener() {

                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void leftButton(CommonDialog dialog) {
                        super.leftButton(dialog);
                        // 不保存返回
                        dialog.dismiss();
                        mSmartSocketTimer = mInitSmartSocketTimer;
                        finish();
                    }

                    @Override
                    public void rightButton(CommonDialog dialog) {
                        super.rightButton(dialog);
                        // 保存并返回
                        dialog.dismiss();
                        addOrUpdateSocketTimer();
                    }
                });
            } else {
                addOrUpdateSocketTimer();
            }
        }
    }

    private boolean isModified() {
        /* 若两个实例对象不同则判断为已经修改 */
        return !mSmartSocketTimer.equals(mInitSmartSocketTimer);
    }

    private boolean isExist() {
        // Reports a clash when another timer with a different seqid has the same hour and minute,
        // and either shares at least one weekday bit with this one or this one has weekday 0.
        // Example: masks 0b0000001 and 0b0011111 share bit 0, so same-time timers with them clash;
        // 0b0100000 and 0b0011111 share none.
        for (SmartSocketTimer timer : mSmartSocketTimers) {
            if (timer.getSeqid() != mSmartSocketTimer.getSeqid() && timer.getHour() == mSmartSocketTimer.getHour() && timer.getMinute() == mSmartSocketTimer.getMinute()) {
                // 比较周重复
                if ((timer.getWeekday() & mSmartSocketTimer.getWeekday()) != 0 || mSmartSocketTimer.getWeekday() == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private void addOrUpdateSocketTimer() {
        moveToTarget();
        // The checks run in order: network, same-time clash, socket connection. Only when all pass
        // is showLoading called and the request sent; mBaseCallback handles the result.
        if (clockOperationType == TYPE_ADD_TIMER) {
            LogUtil.eThrowable(TAG, "添加定时==============");
            // 添加闹钟
            if (!NetUtils.isNetworkConnected(mContext)) {
                DialogUtil.showTips(this, R.string.net_failed_try_layter);
                return;
            }

            if (isExist()) {
                DialogBean bean = new DialogBean();
                bean.setContent(getString(R.string.sa_sametime_reminder));
                DialogUtil.showAlertDialog(AddOrEditSocketTimeActivity.this, bean, new AlertDialogListener() {

                    @Override
                    public void onConfirm() {
                    }
                });
                return;
            }

            if (mSmartSocketManager != null && mSmartSocketManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                showLoading();
                mSmartSocketManager.addTimer(mDevice, mSmartSocketTimer);
            } else if (mSmartSocketManager != null) {
                // When the socket is not connected, a reconnect is started and a failure dialog
                // shown. The timer is not queued, so the user has to save again.
                mSmartSocketManager.connectDevice();
                DialogUtil.showConnectFailDialg(mDeviceType, this);
            }

        } else {
            // 编辑闹钟
            LogUtil.eThrowable(TAG, "编辑定时==============mSmartSocketTimer:" + mSmartSocketTimer);
            // Unchanged edits skip the device entirely and just close.
            if (isModified()) {

                if (!NetUtils.isNetworkConnected(mContext)) {
                    DialogUtil.showTips(this, R.string.net_failed_try_layter);
                    return;
                }

                if (isExist()) {
                    DialogBean bean = new DialogBean();
                    bean.setContent(getString(R.string.sa_sametime_reminder));
                    DialogUtil.showAlertDialog(AddOrEditSocketTimeActivity.this, bean, new AlertDialogListener() {

                        @Override
                        public void onConfirm() {
                        }
                    });
                    return;
                }

                if (mSmartSocketManager != null && mSmartSocketManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    showLoading();
                    mSmartSocketManager.updateTimer(mDevice, mSmartSocketTimer);
                } else if (mSmartSocketManager != null) {
                    mSmartSocketManager.connectDevice();
                    DialogUtil.showConnectFailDialg(mDeviceType, this);
                }
            } else {
                finish();
            }

        }

    }

    // 工作日
    private void onClickWorkDay() {
        // Toggles the workday preset. If it is already active, every day is cleared and no option
        // is highlighted; otherwise days 0-4 are set and days 5-6 cleared. The other two presets
        // are marked off, then the labels and the timer's weekday value are refreshed.
        if (mWorkDayChecked) {
            updateColor(-1);
            for (int i = 0; i < checked.length; i++) {
                checked[i] = 0;
            }
        } else {
            updateColor(0);
            for (int i = 0; i < 5; i++) {
                checked[i] = 1;
            }
            checked[5] = 0;
            checked[6] = 0;
        }
        mEveryDayChecked = false;
        mWeekEndChecked = false;
        mWorkDayChecked = !mWorkDayChecked;

        updateWeekDays();
        updateRepeat();

    }

    // 周末
    private void onClickWeekEnd() {
        // Same toggle for the weekend preset: it sets days 5-6 only, or clears every day when the
        // preset is already active.
        if (mWeekEndChecked) {
            updateColor(-1);
            for (int i = 0; i < checked.length; i++) {
                checked[i] = 0;
            }
        } else {
            updateColor(1);
            for (int i = 0; i < 5; i++) {
                checked[i] = 0;
            }
            checked[5] = 1;
            checked[6] = 1;
        }
        mWorkDayChecked = false;
        mEveryDayChecked = false;
        mWeekEndChecked = !mWeekEndChecked;

        updateWeekDays();
        updateRepeat();

    }

    private void onClickEveryDay() {
        // Every-day preset: turns all seven days on, or clears them all when the preset is already
        // active.
        if (mEveryDayChecked) {
            updateColor(-1);
            for (int i = 0; i < checked.length; i++) {
                checked[i] = 0;
            }
        } else {
            updateColor(2);
            for (int i = 0; i < checked.length; i++) {
                checked[i] = 1;
            }
        }
        mWorkDayChecked = false;
        mWeekEndChecked = false;
        mEveryDayChecked = !mEveryDayChecked;

        updateWeekDays();
        updateRepeat();
    }

    // 高亮指定序号的快捷选项，-1 表示都不高亮
    public void updateColor(int pre) {
        // pre indexes tvList. Any value outside 0-2, such as -1, greys all three labels.
        if (tvList != null && tvList.size() > 0) {
            for (int i = 0; i < tvList.size(); i++) {
                if (pre == i) {
                    tvList.get(i).setTextColor(getResources().getColor(R.color.COLOR_2));
                } else {
                    tvList.get(i).setTextColor(getResources().getColor(R.color.COLOR_4));
                }
            }
        }

    }

    /**
     * 更新重复参数
     */
    private void updateRepeat() {
        // Copies the seven 0/1 flags into bytes and lets the timer's getWeekday(byte[]) turn them
        // into its weekday value, which isExist and the device requests use.
        byte[] weekRpt = new byte[7];
        for (int i = 0; i < weekRpt.length; i++) {
            weekRpt[i] = (byte) checked[i];
        }

        if (mSmartSocketTimer != null) {
            mSmartSocketTimer.setWeekday(mSmartSocketTimer.getWeekday(weekRpt));
        }
    }

    /**
     * 更改星期图标背景
     */
    private void updateWeekDays() {

        // Repaints all seven day labels from checked.
        for (int i = 0; i < checked.length; i++) {

            if (checked[i] == 1) {
                mList.get(i).setBackgroundResource(R.drawable.bg_week_pre);
                mList.get(i).setTextColor(Color.WHITE);
            } else {
                mList.get(i).setBackgroundResource(R.drawable.bg_week_nor);
                mList.get(i).setTextColor(getResources().getColor(R.color.COLOR_4));
            }
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.w1:
                setWeekStatus(0);
                break;
            case R.id.w2:
                setWeekStatus(1);
                break;
            case R.id.w3:
                setWeekStatus(2);
                break;
            case R.id.w4:
                setWeekStatus(3);
                break;
            case R.id.w5:
                setWeekStatus(4);
                break;
            case R.id.w6:
                setWeekStatus(5);
                break;
            case R.id.w7:
                setWeekStatus(6);
                break;
            case R.id.add_clock_tv_weekday:
                onClickWorkDay();
                break;
            case R.id.add_clock_tv_weekend:
                onClickWeekEnd();
                break;
            case R.id.tv_right_everyday:
                onClickEveryDay();
                break;
            case R.id.btn_delete:
                deleteTimer();
                break;
            case R.id.rl_open_power:
                // Opens the action chooser with the current operation; the choice comes back in
                // onActivityResult under the same "execute_flag" key.
                LogUtil.e(TAG, "===执行标志==：" + mSmartSocketTimer.getOperation());
                Intent intent = new Intent(this, ExecuteSocketPowerActivity.class);
                intent.putExtra("execute_flag", mSmartSocketTimer.getOperation());
                startActivity4Result(intent, EXECUTE_CODE);
                break;
        }
    }

    private void deleteTimer() {
        // Deletion needs the network and a connected socket; when the socket is not connected no
        // dialog appears. In the dialog, the left button (yes) sends deleteTimer and waits for the
        // callback, and the right button (no) closes the screen.
        if (!NetUtils.isNetworkConnected(this)) {
            DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
            return;
        }

        if (mSmartSocketManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            DialogUtil.showSaveAndNetDialog(this, getString(R.string.confirm_delete), getString(R.string.yes), getString(R.string.no), new AlertDialogListener() {

                @Override
                public void onConfirm() {
                }

                @Override
                public void leftButton(CommonDialog dialog) {

                    super.leftButton(dialog);
                    dialog.dismiss();
                    showLoading();
                    mSmartSocketManager.deleteTimer(mDevice, mSmartSocketTimer);
                }

                @Override
                public void rightButton(CommonDialog dialog) {
                    super.rightButton(dialog);
                    dialog.dismiss();
                    finish();
                }
            });
        }
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case EXECUTE_CODE:
                if (resultCode == RESULT_OK) {
                    // Defaults to 0 if the extra is missing; the action label is refreshed right
                    // after.
                    int operationFlag = data.getIntExtra("execute_flag", 0);
                    mSmartSocketTimer.setOperation(operationFlag);
                    LogUtil.e(TAG, "==onActivityResult执行操作码==：" + operationFlag);
                    initExecuteOperation();
                }
        }
    }

    private BaseCallback mBaseCallback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager manager, String peerName, CONNECTION_STATE state) {
            LogUtil.e(TAG, "onStateChange============ state:" + state);
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            // Device results are handled on the UI thread through runOnUiThread, so the dialogs
            // and finish() run there.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    LogUtil.e(TAG, "onDataCallback============== callbackData:" + callbackData);

                    switch (callbackData.getType()) {
                        // Add result: hides the loading view. On success, it copies the seqid of
                        // the first timer the device returned, when there is one, into the working
                        // timer, appends the timer to the list, saves the list and closes.
                        // Otherwise it shows the connection-failure dialog.
                        case 6002:
                            LogUtil.eThrowable(TAG, "添加定时的结果===============" + callbackData);
                            hideLoading();
                            if (callbackData.isSuccess() && callbackData.getResult() instanceof TimersConfig) {
                                TimersConfig mTimersConfig = (TimersConfig) callbackData.getResult();

                                if (mTimersConfig.getCount() > 0) {
                                    mSmartSocketTimer.setSeqid(mTimersConfig.getSmartSocketTimers().get(0).getSeqid());
                                    mSmartSocketTimer.updateTimer();
                                }

                                mSmartSocketTimers.add(mSmartSocketTimer);
                                // 更新本地缓存结果
                                SleepUtil.updateLocalTimerList(mDevice, mSmartSocketTimers);
                                finish();
                            } else {
                                DialogUtil.showConnectFailDialg(mDeviceType, AddOrEditSocketTimeActivity.this);
                            }
                            break;

                        case 6003:
                            LogUtil.eThrowable(TAG, "删除定时的结果==========" + callbackData);
                            hideLoading();
                            if (callbackData.isSuccess()) {
                                // In edit mode the working timer is the list's own object, so
                                // remove finds that entry.
                                mSmartSocketTimers.remove(mSmartSocketTimer);
                                // 更新本地缓存结果
                                SleepUtil.updateLocalTimerList(mDevice, mSmartSocketTimers);
                                finish();
                            } else {
                                DialogUtil.showConnectFailDialg(mDeviceType, AddOrEditSocketTimeActivity.this);
                            }
                            break;

                        // Update result: the seqid is refreshed from the first returned timer when
                        // there is one. In edit mode the list already holds the edited object, so
                        // saving the list stores the changes.
                        case 6004:
                            LogUtil.eThrowable(TAG, "更新定时的结果==============" + " callbackData:" + callbackData);
                            hideLoading();
                            if (callbackData.isSuccess() && callbackData.getResult() instanceof TimersConfig) {
                                TimersConfig mTimersConfig = (TimersConfig) callbackData.getResult();

                                LogUtil.eThrowable(TAG, "更新定时返回结果数目:" + mTimersConfig.getCount());
                                if (mTimersConfig.getCount() > 0) {
                                    mSmartSocketTimer.setSeqid(mTimersConfig.getSmartSocketTimers().get(0).getSeqid());
                                }
                                // 更新本地缓存结果
                                SleepUtil.updateLocalTimerList(mDevice, mSmartSocketTimers);
                                finish();
                            } else {
                                DialogUtil.showConnectFailDialg(mDeviceType, AddOrEditSocketTimeActivity.this);
                            }
                            break;
                    }
                }
            });
        }
    };

    /**
     * Flips one day, repaints only that label and updates the timer's weekday value; the preset
     * flags and their highlights are not touched.
     */
    public void setWeekStatus(int index) {
        if (checked[index] == 1) {
            checked[index] = 0;
        } else {
            checked[index] = 1;
        }

        if (checked[index] == 1) {
            mList.get(index).setBackgroundResource(R.drawable.bg_week_pre);
            mList.get(index).setTextColor(Color.WHITE);
        } else {
            mList.get(index).setBackgroundResource(R.drawable.bg_week_nor);
            mList.get(index).setTextColor(getResources().getColor(R.color.COLOR_4));
        }
        updateRepeat();
    }

}
