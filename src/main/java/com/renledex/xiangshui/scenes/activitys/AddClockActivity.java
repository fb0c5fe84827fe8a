/*
 * Lets the user create or edit one alarm for a bedside device, then save it to the server and to
 * the device. init reads the launch extras and builds the working SceneAlarmClock. When editing,
 * it loads the alarm by id; when adding, it fills in per-device defaults. It keeps a copy for
 * change detection, binds the views and connects the device manager so the device enters preview
 * mode. Wheels, day chips, switches and sub-screens write straight into mSceneAlarmClock. On exit,
 * checkBeforeExit syncs the wheels and then finishes, asks to save, or runs addOrUpdateAlarm.
 * Device results return through mCallback under TAG. Actions tried while disconnected set pending
 * flags that onStateChange replays on CONNECTED or reports on DISCONNECT.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server calls in this class run in its inner AsyncTasks through NetUtils.post, which is why the
 * inherited onHttpCallback is left empty.
 */
public class AddClockActivity extends BaseNetActivity {
    public static final String TAG = "AddClockActivity";
    public boolean isNox2OnLineMusicNeedResume;
    private Button mBtnDelete;
    private SettingItem mLazyTime;
    private SlipButton mLazyTimeSb;
    /**
     * Smart-wake offset read from the alarm while the views are built; used only to pick the
     * matching label index.
     */
    int mAidingTime;
    int item;
    /**
     * Snooze lengths in minutes offered by showLazyMenu; a stored lazy value outside this set
     * leaves that wheel at its default position.
     */
    int[] mLazyTimes = new int[]{5, 10, 15};
    WheelView mLazyWv;
    /**
     * Day chips in Monday-to-Sunday order, filled by initWeekView, so index i here always pairs
     * with checked[i].
     */
    private List<TextView> mList = new ArrayList<>();
    /**
     * Half-day flag, 0 for AM and 1 for PM. It is set from the start hour in initWheelView and by
     * setTime, and read by the hour listener to turn a 12-hour pick into a 24-hour value.
     */
    int newItem = 0;
    /**
     * Preset labels in the order workday, weekend, every day; updateColor highlights by this
     * index, and -1 clears all three.
     */
    private List<TextView> tvList;
    /**
     * 1 means editing an existing alarm and 0 means adding one. AddAlarmHttp switches it to 1 once
     * the server has assigned a seqid.
     */
    private int mJumpWay;
    private short mAlarmDeviceType;
    private Device mAlarmDevice;
    private HeaderView headerView;
    private CommonDialog commonDialog;
    private SlipButton sb_lightWake;
    private SlipButton sb_SmartWake;
    /**
     * Pending actions, each set when the device was not connected at the time of the request.
     * mCallback.onStateChange clears and replays them on CONNECTED, and clears and reports the
     * others on DISCONNECT. mConnectedEnterPreviewMode is consumed only on CONNECTED.
     */
    private boolean mConnectedEnterPreviewMode;
    private boolean mConnectedPreview;
    private boolean mConnectedStopPreview;
    private boolean mConnectAddOrUpdateAlarm;
    private boolean mConnectedDelte;
    private INoxManager mNoxManager;
    /**
     * True while the device plays the alarm preview, as set by previewResult, stopPreviewResult
     * and the work-mode message. It decides whether the preview button starts or stops, and
     * whether clearManager must stop the preview first.
     */
    private boolean mIsInPreviewing;
    /**
     * 24-hour setting cached by initWheelView; moveToTarget relies on it still matching the hour
     * adapter that was installed.
     */
    private boolean is24;
    /**
     * The three preset flags exclude each other: every preset click clears the other two before
     * toggling its own.
     */
    private boolean mEveryDayChecked;
    /**
     * Set when the server accepted a new alarm, and cleared again if the following device update
     * fails.
     */
    private boolean mAddFirst;
    /**
     * 保存闹钟 信息
     **/
    private SceneAlarmClock mSceneAlarmClock;
    private int lastPosition = 0;
    private Button mBtnPreview;
    private SettingItem mSelectMusic;
    private SettingItem mSelectAlarmWakeupWay;
    private TextView mMon;
    private TextView mTues;
    private TextView mWen;
    private TextView mThur;
    private TextView mFri;
    private TextView mSat;
    private TextView mSun;
    public int count = -1;
    private TextView mTvEveryDay;
    private TextView mTvWorkDay;
    private TextView mTvWeekEnd;
    /**
     * 工作日，周末设置
     **/
    private int checked[];
    /**
     * True when checked is exactly Monday to Friday; computed in initWeekView and flipped by
     * onClickWorkDay.
     */
    private boolean mWorkDayChecked;
    private boolean mWeekEndChecked;
    private TextView mTvTitle;
    private SettingItem mSmartWakeRange;
    public static final int MUSIC_CHANEL_XMLA = 1000;
    /**
     * Smart-wake offsets in minutes. mAidingTimeStrs holds the same values with the minute unit in
     * the same order, filled in initData.
     */
    int[] mAidingTimes = new int[]{15, 20, 30};
    String[] mAidingTimeStrs = new String[mAidingTimes.length];

    private WheelView mWv;
    private TextView mLazyTips;
    /**
     * Copy taken right after initData finishes. It is compared with equals to detect edits, and
     * copied back into the working alarm when the user discards changes or gives up after a
     * network failure.
     */
    private SceneAlarmClock mInitSceneAlarmClock;
    /**
     * Re-entry guard for checkBeforeExit. true lets the next exit attempt save; false means a save
     * or prompt is already under way, and a further exit attempt then hides loading and re-arms
     * it. Each failure path sets it back to true so saving can be retried.
     */
    private boolean SaveInfos = true;
    /**
     * Whether the last add, update or delete succeeded; clearManager uses it to choose the
     * arguments of the final preview call when the screen is destroyed.
     */
    private boolean alarmOperResult = false;

    /**
     * isOpen value saved before an update forces the alarm on; editAlarmFail restores it.
     */
    private int mIsOpen;
    /**
     * Work-mode alarmStatus meaning a preview is still running; any other status in a report with
     * a light section ends the preview state.
     */
    private static final int ALARM_PREVIEW_STATUS = 3;
    /**
     * Preference key of the underscore-joined list of alarm seqids written by saveNeedDelete.
     */
    public static final String KEY_SP_NEED_DELETE_ALARMS = "need_delete_alarms";
    private View mLightWakeContainer;


    /**
     * Shared listener for the three switches. Each switch writes its field into the working alarm;
     * smart wake and snooze also show or hide the row that sets their value.
     */
    private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {

        @Override
        public void onCheckChanged(SlipButton button, boolean isCheck) {
            if (button == sb_lightWake) {
                // Light wake is on or off only: intensity 100 when on, 0 when off.
                mSceneAlarmClock.setLightIntensity((isCheck) ? 100 : 0);
            } else if (button == sb_SmartWake) {
                mSceneAlarmClock.setSmartFlag((isCheck) ? 1 : 0);
                if (sb_SmartWake.isChecked()) {
                    mSmartWakeRange.setVisibility(View.VISIBLE);
                } else {
                    mSmartWakeRange.setVisibility(View.GONE);
                }
            } else if (button == mLazyTimeSb) {
                LogUtil.d("checkState====" + isCheck);
                LogUtil.d("mLazyTimeSb.isChecked()====" + mLazyTimeSb.isChecked());
                // cycle 1 turns snooze on; the snooze length itself is chosen in showLazyMenu.
                mSceneAlarmClock.setCycle((isCheck) ? 1 : 0);
                if (mLazyTimeSb.isChecked()) {
                    mLazyTime.setVisibility(View.VISIBLE);
                } else {
                    mLazyTime.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onHttpCallback(int method, BaseBean data) {

    }

    @Override
    public void init(Bundle savedInstanceState) {
        // Order matters. initData must run before initView because the views read mSceneAlarmClock
        // and checked. initEvent must follow initView because it uses views that initView looks
        // up. initManager comes last, so its callbacks find the views ready.
        setContentView(R.layout.activity_add_clock);
        ButterKnife.inject(this);
        // GO_2_OTHER_ACTIVITY selects edit (1) or add (0); device_type picks the device through
        // SceneUtils, and that device's type drives every per-type branch in this class.
        mJumpWay = getIntent().getIntExtra("GO_2_OTHER_ACTIVITY", 0);
        mAlarmDeviceType = getIntent().getShortExtra("device_type", (short) 0);
        mAlarmDevice = SceneUtils.getDevice(mAlarmDeviceType);
        initData();
        initView();
        initEvent();
        initManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers under TAG again on every resume, including the first one after initManager;
        // onDataCallback ignores results sent for any other tag.
        if (mNoxManager != null) {
            mNoxManager.registCallBack(mCallback, TAG);
        }
    }

    private void initManager() {
        // Gets the manager for the chosen device. If already connected, it sends preview(1, 0, 0)
        // at once. Otherwise it shows loading, registers, connects and leaves
        // mConnectedEnterPreviewMode set, so onStateChange sends the same call after connecting. A
        // null manager skips all of this.
        mNoxManager = (INoxManager) DeviceManager.getManager(this, mAlarmDevice);
        if (mNoxManager != null) {
            CONNECTION_STATE state = mNoxManager.getConnectionState();
            if (state == CONNECTION_STATE.CONNECTED) {
                mNoxManager.preview((byte) 1, (byte) 0, (byte) 0);
            } else {
                showLoading();
                mNoxManager.registCallBack(mCallback, TAG);
                mNoxManager.connectDevice();
                mConnectedEnterPreviewMode = true;
            }
        }
    }

    private void clearManager() {
        // Runs from onDestroy. It unregisters first so later results no longer reach this screen,
        // then stops a running preview and waits 100 ms before the final preview command.
        if (mNoxManager != null) {
            mNoxManager.unRegistCallBack(mCallback);
            if (mIsInPreviewing) {
                mNoxManager.alarmStopPreview();
                SystemClock.sleep(100);
            }
            // A successful alarm operation selects a different argument set for the final preview
            // call; otherwise all three arguments are zero.
            if (alarmOperResult) {
                //闹钟操作成功
                mNoxManager.preview((byte) 0, (byte) 1, (byte) 1);
            } else {
                //操作失败，只退出预览
                mNoxManager.preview((byte) 0, (byte) 0, (byte) 0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause======================");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to checkBeforeExit(true) and super is skipped, so the default back handling
        // does not finish the activity; checkBeforeExit or its dialog decides that.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkBeforeExit(true);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void initData() {
        // Builds labels from each minute value, a space and the minute unit, in the same order as
        // mAidingTimes.
        for (int i = 0; i < mAidingTimes.length; i++) {
            mAidingTimeStrs[i] = mAidingTimes[i] + " " + getString(R.string.minu_unit);
        }
        // Edit mode loads the stored alarm by the alarmid extra. An unset music (id 0) is replaced
        // by the device default, and the alarm music list is refreshed in the background so the
        // music label can be resolved.
        if (mJumpWay == 1) {
            mSceneAlarmClock = SceneUtils.getAlarmClockById(getIntent().getLongExtra("alarmid", 0L));
            if (mSceneAlarmClock.musicFromConfig.id == 0) {
                initToDefaulAlarmMusic();
            }
            new GetMusicListTask(mSceneAlarmClock.deviceType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Add-mode defaults: 08:00, enabled, smart wake on with a 20-minute offset, light 100,
            // no repeat days (weekday 0), owned by the current user and device.
            mSceneAlarmClock = new SceneAlarmClock();
            mSceneAlarmClock.setSceneId(100);
            mSceneAlarmClock.setDeviceId(mAlarmDevice.deviceId);
            mSceneAlarmClock.setDeviceType(mAlarmDevice.deviceType);
            mSceneAlarmClock.setUserId(GlobalInfo.user.getUserId());
            mSceneAlarmClock.setHour(8);
            mSceneAlarmClock.setMinute(0);
            mSceneAlarmClock.setIsOpen(1);
            mSceneAlarmClock.setSmartFlag(1);
            mSceneAlarmClock.setSmartOffset(20);
            mSceneAlarmClock.setLightIntensity(100);
            mSceneAlarmClock.setAromatherapySpeed(INoxManager.AromatherapySpeed.FAST);
            initToDefaulAlarmMusic();
            mSceneAlarmClock.setWeekday(0);
            // The aromatherapy speed set a few lines above is replaced here by the value for byte
            // 3.
            mSceneAlarmClock.aromatherapySpeed = INoxManager.AromatherapySpeed.fromValue((byte) 3);
            // Device types 23 and 24 start with snooze off and a 5-minute snooze length.
            if (mAlarmDevice.deviceType == 24 || mAlarmDevice.deviceType == 23) {
                mSceneAlarmClock.setCycle(0);
                mSceneAlarmClock.setLazy(5);
            }
        }
        // The snapshot must be taken after every default, including the default music, has been
        // applied; otherwise an untouched edited alarm would compare as changed on exit.
        mInitSceneAlarmClock = new SceneAlarmClock(mSceneAlarmClock);
        // checked is the 7-entry repeat array, Monday at index 0 and Sunday at 6, in the same
        // order as mList.
        checked = mSceneAlarmClock.getWeekRepeat();
        LogUtil.logE(TAG + "  初始化的闹钟周期：" + Arrays.toString(checked));
    }

    // 按设备类型设置默认闹钟音乐
    private void initToDefaulAlarmMusic() {
        // Each branch sets the same id in three places: musicSeqid, musicFrom LOCAL and a local
        // music config. The first three tests read the device's type and the last two read the
        // alarm's. For any other type the alarm keeps its current music. Example: type 12 gives id
        // 2.
        if (mAlarmDevice.deviceType == 11) {
            mSceneAlarmClock.setMusicSeqid(31001);
            mSceneAlarmClock.musicFrom = Music.MusicFrom.LOCAL;
            mSceneAlarmClock.musicFromConfig = new Music.MusicFromConfigLocalOther(31001);
        } else if (mAlarmDevice.deviceType == 12) {
            mSceneAlarmClock.setMusicSeqid(2);
            mSceneAlarmClock.musicFrom = Music.MusicFrom.LOCAL;
            mSceneAlarmClock.musicFromConfig = new Music.MusicFromConfigLocalOther(2);
        } else if (mAlarmDevice.deviceType == 2) {
            mSceneAlarmClock.setMusicSeqid(2);
            mSceneAlarmClock.musicFrom = Music.MusicFrom.LOCAL;
            mSceneAlarmClock.musicFromConfig = new Music.MusicFromConfigLocalOther(2);
        } else if (mSceneAlarmClock.deviceType == 23) {
            mSceneAlarmClock.setMusicSeqid(31051);
            mSceneAlarmClock.musicFrom = Music.MusicFrom.LOCAL;
            mSceneAlarmClock.musicFromConfig = new Music.MusicFromConfigLocalOther(31051);
        } else if (mSceneAlarmClock.deviceType == 24) {
            mSceneAlarmClock.setMusicSeqid(31001);
            mSceneAlarmClock.musicFrom = Music.MusicFrom.LOCAL;
            mSceneAlarmClock.musicFromConfig = new Music.MusicFromConfigLocalOther(31001);
        }
    }

    /**
     * Linear search of mAidingTimes, falling back to index 0 when there is no match. Example: 20
     * gives 1; 25 gives 0, so the label shows the 15-minute entry.
     */
    private int getAidingTimeIndex(int current) {
        for (int i = 0; i < mAidingTimes.length; i++) {
            if (current == mAidingTimes[i]) {
                return i;
            }
        }
        return 0;
    }

    private void initEvent() {
        // Relies on initView having assigned these four fields. The week chips, preset labels and
        // buttons get their listeners inside initView itself.
        mSelectMusic.setOnClickListener(this);
        mSmartWakeRange.setOnClickListener(this);
        mSelectAlarmWakeupWay.setOnClickListener(this);
        mLazyTime.setOnClickListener(this);
    }

    /**
     * RequiresApi(M) because View.setOnScrollChangeListener exists only from API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initView() {
        ( (ScrollView) findViewById(R.id.sv_content)).setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                // While scrolling, the header title is cleared when the large in-page title is on
                // screen. Otherwise the header shows the edit or add title, so the title is shown
                // in only one place at a time.
                if (mTvTitle != null && headerView != null) {
                    Boolean vis = checkIsVisible(AddClockActivity.this, mTvTitle);
                    if (vis) {
                        headerView.setTitle("");
                    } else {
                        if (mJumpWay == 1) {
                            headerView.setTitle(getString(R.string.edit_clock));
                        } else {
                            headerView.setTitle(getString(R.string.add_clock));
                        }
                    }
                }
            }
        });
        //添加删除
        mBtnDelete = (Button) findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(this);
        headerView = (HeaderView) findViewById(R.id.clock_head_view_title);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        // In add mode the in-page title only gets its text; its visibility comes from the layout.
        if (mJumpWay == 1) {
            mTvTitle.setText(getString(R.string.edit_clock));
            mTvTitle.setVisibility(View.VISIBLE);
        } else {
            mTvTitle.setText(getString(R.string.add_clock));
        }
        // The right header button saves without a prompt. The left button and back go through the
        // save prompt.
        headerView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View v) {
                checkBeforeExit(false);
            }
        });
        headerView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                checkBeforeExit(true);
            }
        });

        wv_hour = (WheelView) findViewById(R.id.hour);
        wv_min = (WheelView) findViewById(R.id.minute);
        wv_am = (WheelView) findViewById(R.id.apm);
        mLightWakeContainer = findViewById(R.id.light_remind);
        sb_lightWake = (SlipButton) findViewById(R.id.light_wake);
        sb_SmartWake = (SlipButton) findViewById(R.id.light_smart_wake);
        // Switch states are set before the listener is attached, so there is no listener yet to
        // write these initial values back into the alarm.
        sb_SmartWake.setChecked(mSceneAlarmClock.getSmartFlag() == 1);
        sb_lightWake.setChecked(mSceneAlarmClock.getLightIntensity() != 0);

        sb_lightWake.SetOnChangedListener(sbBtnOnCheckedChangedListener);
        sb_SmartWake.SetOnChangedListener(sbBtnOnCheckedChangedListener);
        mTvWorkDay = (TextView) findViewById(R.id.add_clock_tv_weekday);
        mTvWeekEnd = (TextView) findViewById(R.id.add_clock_tv_weekend);
        mTvEveryDay = (TextView) findViewById(R.id.tv_right_everyday);
        tvList = new ArrayList<>();
        tvList.add(mTvWorkDay);
        tvList.add(mTvWeekEnd);
        tvList.add(mTvEveryDay);
        mTvWorkDay.setOnClickListener(this);
        mTvWeekEnd.setOnClickListener(this);
        mTvEveryDay.setOnClickListener(this);
        // Must run after tvList is filled, since it may call updateColor for a preset that matches
        // checked.
        initWeekView();
        //选择音乐
        mSelectMusic = (SettingItem) findViewById(R.id.add_clock_si_select_music);
        mSmartWakeRange = (SettingItem) findViewById(R.id.light_smart_remind_time_frame);
        if (sb_SmartWake.isChecked()) {
            mSmartWakeRange.setVisibility(View.VISIBLE);
        } else {
            mSmartWakeRange.setVisibility(View.GONE);
        }
        mSelectAlarmWakeupWay = (SettingItem) findViewById(R.id.add_clock_si_select_alarm_way);
        // Types 23 and 24 choose light and aromatherapy on a separate wake-up-way screen; every
        // other type shows the light switch inline instead.
        if (mSceneAlarmClock.deviceType == 23 || mSceneAlarmClock.deviceType == 24) {
            mSelectAlarmWakeupWay.setVisibility(View.VISIBLE);
            mLightWakeContainer.setVisibility(View.GONE);
        } else {
            mSelectAlarmWakeupWay.setVisibility(View.GONE);
            mLightWakeContainer.setVisibility(View.VISIBLE);
        }
        updateWakeupWay();
        // Looks up the current music in the cached alarm music list. If it is not found, the alarm
        // is reset to the device default and the default name is shown. In edit mode,
        // GetMusicListTask repeats this lookup after loading the list.
        SleepMusic music = GlobalInfo.getMusic(mAlarmDevice.deviceType, (short) mSceneAlarmClock.getMusicSeqid(), Music.MusicType.ALARM);
        if (music != null) {
            mSelectMusic.setSubTitle(music.name);
        } else {
            initToDefaulAlarmMusic();
            mSelectMusic.setSubTitle(getString(R.string.default_nox2_alarm_music_name));
        }
        mBtnPreview = (Button) findViewById(R.id.btn_preview);
        mBtnPreview.setOnClickListener(this);

        // The label uses the matched list entry rather than the raw offset, so an offset outside
        // 15, 20 or 30 is displayed as 15 minutes.
        mAidingTime = mSceneAlarmClock.getSmartOffset();
        int index = getAidingTimeIndex(mAidingTime);
        mSmartWakeRange.setSubTitle(mAidingTimeStrs[index]);
        initWheelView();

        mLazyTime = (SettingItem) findViewById(R.id.sa_lazy_time);
        // Concatenates the stored snooze minutes and the unit with no space between them, unlike
        // mAidingTimeStrs.
        mLazyTime.setSubTitle(mSceneAlarmClock.getLazy() + getString(R.string.minu_unit));
        mLazyTimeSb = (SlipButton) findViewById(R.id.sa_lazy_time_sb);
        mLazyTimeSb.setChecked(mSceneAlarmClock.getCycle() == 1);
        mLazyTimeSb.SetOnChangedListener(sbBtnOnCheckedChangedListener);
        LinearLayout diy = (LinearLayout) findViewById(R.id.sabw_diy_container);
        mLazyTips = (TextView) findViewById(R.id.sa_lazy_tips);
        // The snooze tips and the container around them are shown only for types 23 and 24, and
        // the tip text names the device type.
        if (mAlarmDevice.deviceType == 24 || mAlarmDevice.deviceType == 23) {
            mLazyTips.setText(getString(R.string.sa_snooze_detail, SleepUtil.getDeviceTypeName(mAlarmDevice.deviceType)));
            diy.setVisibility(View.VISIBLE);
        }
        // The snooze length row is visible exactly when the snooze switch is on.
        mLazyTime.setVisibility(!mLazyTimeSb.isChecked() ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the subtitle by which wake-up means are on. Light counts when intensity is above 0 and
     * aromatherapy when its speed value is above 0. When both are on, the two names are joined by
     * the caesura_sign resource; when neither is on, the subtitle is empty.
     */
    private void updateWakeupWay() {
        if (mSceneAlarmClock.getLightIntensity() > 0 && mSceneAlarmClock.aromatherapySpeed.value > 0) {
            mSelectAlarmWakeupWay.setSubTitle(getString(R.string.scene_lamplight) + getString(R.string.caesura_sign) + getString(R.string.sa));
        } else if (mSceneAlarmClock.getLightIntensity() > 0) {
            mSelectAlarmWakeupWay.setSubTitle(getString(R.string.scene_lamplight));
        } else if (mSceneAlarmClock.aromatherapySpeed.value > 0) {
            mSelectAlarmWakeupWay.setSubTitle(getString(R.string.sa));
        } else {
            mSelectAlarmWakeupWay.setSubTitle("");
        }
    }

    /**
     * Places the wheels at the alarm's time; newItem becomes 1 for hours 12 to 23. In 24-hour mode
     * the hour index equals the hour. In 12-hour mode, hours 0 and 12 go to index 11, 1 to 11 go
     * to hour-1, and 13 to 23 go to hour-13. With a 1-to-12 adapter, 8 lands at index 7 (label 8)
     * and 19 at index 6 (label 7) with PM selected.
     */
    private void initWheelView() {
        int[] apm = SleepaceApplication.getAPM();

        is24 = TimeUtill.HourIs24();
        int iStartHour12;
        int iStartHour24 = mSceneAlarmClock.getHour();
        lastPosition = iStartHour24;
        int minutes = mSceneAlarmClock.getMinute();
        if (iStartHour24 >= 12) {
            newItem = 1;
        } else {
            newItem = 0;
        }

        // Hours are 0 to 23, so % 24 leaves the value unchanged.
        iStartHour12 = iStartHour24 % 24;

        if (is24) {
            wv_hour.setCurrentItem(iStartHour12);
        } else {
            if (iStartHour12 == 0 || iStartHour12 == 12 || iStartHour12 == 24) {
                wv_hour.setCurrentItem(11);
            } else if (iStartHour12 < 12) {
                wv_hour.setCurrentItem(iStartHour12 - 1);
            } else {
                wv_hour.setCurrentItem(iStartHour12 - 13);
            }
        }
        wv_hour.setTextSize(20);
        wv_hour.setCyclic(true);
        wv_hour.setOnItemSelectedListener(onHourItemSelectedListener);

        // The minute index equals the minute, since the minute adapter runs 0 to 59.
        wv_min.setCurrentItem(minutes);
        wv_min.setAdapter(new NumericWheelAdapter(0, 59));
        wv_min.setTextSize(20);
        wv_min.setCyclic(true);
        wv_min.setOnItemSelectedListener(onMiniteItemSelectedListener);

        // The AM/PM wheel index is 0 or 1 from newItem; its labels come from the application's
        // getAPM array.
        wv_am.setCurrentItem(newItem);
        wv_am.setAdapter(new NumericWheelAdapter(apm, 0));
        wv_am.setTextSize(20);
        wv_am.setCyclic(false);
        wv_am.setOnItemSelectedListener(onAmPmItemSelectedListener);

        // Adapter range and scroll rates depend on the time format, and the AM/PM wheel is hidden
        // in 24-hour mode.
        if (is24) {
            wv_hour.setAdapter(new NumericWheelAdapter(0, 23));
            wv_hour.setRate(1.25f);
            wv_min.setRate(0.5f);
            wv_am.setVisibility(View.GONE);
        } else {
            wv_hour.setAdapter(new NumericWheelAdapter(1, 12));
            wv_hour.setRate(1.5f);
            wv_min.setRate(1f);
            wv_am.setRate(0.5f);
            wv_am.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Binds the seven day chips to the localized names in arr_week, Monday first. Each chip is
     * painted from checked: selected chips get the pressed background and white text. At most one
     * preset label is then highlighted, since the three preset tests exclude each other.
     */
    private void initWeekView() {
        mMon = (TextView) findViewById(R.id.w1);
        mTues = (TextView) findViewById(R.id.w2);
        mWen = (TextView) findViewById(R.id.w3);
        mThur = (TextView) findViewById(R.id.w4);
        mFri = (TextView) findViewById(R.id.w5);
        mSat = (TextView) findViewById(R.id.w6);
        mSun = (TextView) findViewById(R.id.w7);

        String[] mWeeks = getResources().getStringArray(R.array.arr_week);
        mMon.setText(mWeeks[0]);
        mTues.setText(mWeeks[1]);
        mWen.setText(mWeeks[2]);
        mThur.setText(mWeeks[3]);
        mFri.setText(mWeeks[4]);
        mSat.setText(mWeeks[5]);
        mSun.setText(mWeeks[6]);
        mList.add(mMon);
        mList.add(mTues);
        mList.add(mWen);
        mList.add(mThur);
        mList.add(mFri);
        mList.add(mSat);
        mList.add(mSun);
        // The loop bound comes from arr_week, so that array must have exactly seven entries to
        // match checked and mList.
        for (int i = 0; i < mWeeks.length; i++) {
            if (checked[i] == 1) {
                mList.get(i).setBackgroundResource(R.drawable.bg_week_pre);
                mList.get(i).setTextColor(Color.WHITE);
            } else {
                mList.get(i).setBackgroundResource(R.drawable.bg_week_nor);
                mList.get(i).setTextColor(getResources().getColor(R.color.COLOR_4));
            }
        }
        mWorkDayChecked = ismWorkDayChecked();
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
        weekEvent();
    }

    private void weekEvent() {
        mMon.setOnClickListener(this);
        mTues.setOnClickListener(this);
        mWen.setOnClickListener(this);
        mThur.setOnClickListener(this);
        mFri.setOnClickListener(this);
        mSat.setOnClickListener(this);
        mSun.setOnClickListener(this);
    }

    /**
     * Copies the seven flags into a byte array and lets SceneAlarmClock.getWeekday turn them into
     * the weekday value stored on the alarm. Every week change calls this, so the saved alarm
     * matches the chips.
     */
    private void updateRepeat() {
        byte[] bytes = new byte[7];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) checked[i];
        }
        if (mSceneAlarmClock != null) {
            mSceneAlarmClock.weekday = (byte) mSceneAlarmClock.getWeekday(bytes);
            LogUtil.logE(TAG + Arrays.toString(bytes) + "   闹钟结果：" + Integer.toBinaryString(mSceneAlarmClock.weekday));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_clock_si_select_music:
                // Passes the current music, volume and source to the picker. The choice comes back
                // to onActivityResult with request 1017 and the chosen Music under the music
                // extra.
                Music music = new Music();
                music.musicType = Music.MusicType.ALARM;
                music.voloume = (byte) mSceneAlarmClock.getVolum();
                music.musicFrom = mSceneAlarmClock.musicFrom;
                music.musicFromConfig = mSceneAlarmClock.musicFromConfig;
                Intent intent = new Intent(this, SelectMusic2Activity.class);
                intent.putExtra("deviceType", mSceneAlarmClock.getDeviceType());
                intent.putExtra("music", music);
                intent.putExtra("sceneId", 100);
                startActivity4Result(intent, 1017);
                break;
            case R.id.add_clock_si_select_alarm_way:
                // Sends the two wake-up switches as 1/0 ints derived from light intensity and
                // aromatherapy speed; request 1037 returns them under the same keys.
                Intent intent1 = new Intent(this, AlarmWakeUpWayActivity.class);
                int light = mSceneAlarmClock.lightIntensity > 0 ? 1 : 0;
                int xiangxun = mSceneAlarmClock.aromatherapySpeed.value > 0 ? 1 : 0;
                intent1.putExtra("light_wakeup_switch", light);
                intent1.putExtra("xiangxun_wakeup_switch", xiangxun);
                startActivity4Result(intent1, 1037);
                break;
            // w1 to w7 map to indices 0 to 6, Monday to Sunday.
            case R.id.w1://周一
                setWeekStatus(0);
                break;
            case R.id.w2://周二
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
            case R.id.light_smart_remind_time_frame:
                showMenu();
                break;
            case R.id.add_clock_tv_weekday://点击工作日
                onClickWorkDay();
                break;
            case R.id.add_clock_tv_weekend://点击周末
                onClickWeekEnd();
                break;
            case R.id.tv_right_everyday://点击每一天
                onClickEveryDay();
                break;
            case R.id.btn_preview://预览闹钟
                previewOrStopPreview();
                break;
            case R.id.btn_delete://删除闹钟
                delete();
                break;
            case R.id.sa_lazy_time:
                showLazyMenu();
                break;
            default:
                break;
        }

    }

    /**
     * Bottom sheet with a wheel over mLazyTimes, starting at the entry equal to the stored snooze
     * length. Complete writes getCurrentItem() to both the label and lazy. Cancel or a tap outside
     * leaves the alarm unchanged.
     */
    private void showLazyMenu() {
        commonDialog = new CommonDialog(this, R.style.DateDialog, R.layout.dialog_time_frame_select, 1.0f);
        Window window = commonDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);  //此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.common_dialog_style);
        commonDialog.setMethod(new CommonDialog.Method() {
            @Override
            public void setView(final CommonDialog dialog, View view) {
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLazyTime.setSubTitle(mLazyWv.getCurrentItem() + getString(R.string.minu_unit));
                        mSceneAlarmClock.setLazy(mLazyWv.getCurrentItem());
                        dialog.dismiss();
                    }
                });
                mLazyWv = (WheelView) view.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time);
                mLazyWv.setType(7);
                mLazyWv.setAdapter(new NumericWheelAdapter(mLazyTimes, 0));
                mLazyWv.setType(7);
                for (int i = 0; i < mLazyTimes.length; i++) {
                    if (mSceneAlarmClock.getLazy() == mLazyTimes[i]) {
                        mLazyWv.setCurrentItem(i);
                    }
                }
                // The selection is read only when Complete is pressed, so the item listener does
                // nothing.
                mLazyWv.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                    }
                });
            }

        });
        commonDialog.setCanceledOnTouchOutside(true);
        commonDialog.setCancelable(true);
        commonDialog.show();
    }

    /**
     * Device types 24 and 11 need the Bluetooth adapter turned on before alarm operations.
     */
    private static boolean needBle(short deviceType) {
        return deviceType == 24 || deviceType == 11;
    }

    /**
     * Device types 2, 12 and 23 need a network connection for alarm operations.
     */
    private static boolean needNetWork(short deviceType) {
        if (deviceType == 2 || deviceType == 12 || deviceType == 23) {
            return true;
        }
        return false;
    }

    /**
     * Types 12 and 23 are subject to the device Wi-Fi check while the phone is on Wi-Fi.
     */
    private static boolean needSameWifi(short deviceType) {
        if (deviceType == 12 || deviceType == 23) {
            return true;
        }
        return false;
    }

    private static boolean needWifi(short deviceType) {
        return deviceType == 23 || deviceType == 12;
    }

    /**
     * Returns true when the operation must stop because a prompt was shown. It first checks
     * Bluetooth for types 11 and 24, starting the enable request with code 2457. Then, for network
     * types or any call with isSetClock, it checks for no network, runs the device Wi-Fi check on
     * Wi-Fi, and rejects mobile data for Wi-Fi types. Example: type 12 on mobile data stops with
     * the no-Wi-Fi tip.
     */
    public static boolean judgeBeforeAlarmOperation(BaseActivity activity, short deviceType, boolean isSetClock) {
        if (needBle(deviceType) && !BluetoothUtil.isBluetoothEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent, 2457);
            return true;
        }
        if (needNetWork(deviceType) || isSetClock) {
            if (NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_NONET) {
                DialogUtil.showTips(activity, activity.getString(R.string.net_failed_try_layter));
                return true;
            }
            if (NetUtils.isWifiConnected(activity)) {
                // On Wi-Fi, types 12 and 23 stop when Nox2WManager.checkNoxWSsid returns true;
                // other types pass.
                if (needSameWifi(deviceType) && Nox2WManager.checkNoxWSsid(activity, deviceType)) {
                    return true;
                }
            } else if (needWifi(deviceType) && NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                // Type 23 gets the connect-fail dialog and type 12 the no-Wi-Fi tip.
                if (deviceType == 23) {
                    DialogUtil.showConnectFailDialg(deviceType, activity);
                } else {
                    DialogUtil.showNoWifiTips(activity);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the UI thread and is also called again from the connection callback after a
     * reconnect. After the preconditions, type 2 deletes directly on the device. Other types
     * delete on the server through DeleteAlarmHttp, which then deletes on the device. When
     * disconnected, it connects and sets mConnectedDelte, so this whole method runs again on
     * CONNECTED.
     */
    private void delete() {
        LogUtil.e(TAG, "deleteAlarm======================" + " mSceneAlarmClock:" + mSceneAlarmClock);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (judgeBeforeAlarmOperation(AddClockActivity.this, mAlarmDevice.deviceType, true)) {
                    return;
                }
                showLoading(R.string.waiting);
                if (mNoxManager != null) {
                    CONNECTION_STATE state = mNoxManager.getConnectionState();
                    if (state == CONNECTION_STATE.CONNECTED) {
                        if (mAlarmDevice.deviceType == 2) {
                            mNoxManager.alarmDelete(mSceneAlarmClock);
                        } else {
                            new DeleteAlarmHttp(mSceneAlarmClock.seqid, false).execute();
                        }
                    } else {
                        mNoxManager.connectDevice();
                        mConnectedDelte = true;
                    }
                }
            }
        });
    }


    /**
     * Toggles the preview. It stops when mIsInPreviewing is set; otherwise it logs a statistics
     * event, sends the working alarm for preview and sets GlobalInfo.isPlayClockMusic. Results
     * arrive as callback types 5006 and 5007. When disconnected, it connects and records which of
     * the two actions was wanted.
     */
    private void previewOrStopPreview() {
        // isSetClock is false here, so the network checks apply only to network device types.
        if (judgeBeforeAlarmOperation(this, mAlarmDevice.deviceType, false)) {
            return;
        }
        LogUtil.e(TAG, "previewOrStopPreview===================" + " mNoxManager:" + mNoxManager + "mSceneAlarmClock:" + mSceneAlarmClock);
        LogUtil.e(TAG, "previewOrStopPreview===================" + " mNoxManager.getConnectionState():" + mNoxManager.getConnectionState());
        showLoading(R.string.waiting);
        if (mNoxManager != null) {
            CONNECTION_STATE state = mNoxManager.getConnectionState();
            if (state == CONNECTION_STATE.CONNECTED) {
                if (mIsInPreviewing) {
                    mNoxManager.alarmStopPreview();
                } else {
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                            -1, StatisticsLog.getCurrentPlayTime(), 0,
                            mSceneAlarmClock.getDeviceType(), getString(R.string.clock_start_preview) + mAlarmDevice.deviceType);
                    mNoxManager.alarmPreview(mSceneAlarmClock);
                    GlobalInfo.isPlayClockMusic = true;
                }
            } else {
                mNoxManager.connectDevice();
                if (mIsInPreviewing) {
                    mConnectedStopPreview = true;
                } else {
                    mConnectedPreview = true;
                }
            }
        }
    }

    /**
     * Highlights the preset label at index with COLOR_2 and greys the rest; -1, or any index
     * outside 0 to 2, greys all three.
     */
    public void updateColor(int index) {
        if (tvList != null && (tvList.size() > 0)) {
            for (int i = 0; i < tvList.size(); i++) {
                if (index == i) {
                    tvList.get(i).setTextColor(getResources().getColor(R.color.COLOR_2));
                } else {
                    tvList.get(i).setTextColor(getResources().getColor(R.color.COLOR_4));
                }
            }
        }
    }

    /**
     * Toggles the workday preset. Turning it off clears all seven days; turning it on sets Monday
     * to Friday and clears Saturday and Sunday. The other two presets are cleared either way, then
     * the chips are repainted and the weekday value is rebuilt.
     */
    private void onClickWorkDay() {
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

    /**
     * Matches exactly Monday to Friday: indices 0 to 4 set and 5 to 6 clear. For example,
     * {1,1,1,1,1,1,0} does not match.
     */
    private boolean ismWorkDayChecked() {
        for (int i = 0; i < 5; i++) {
            if (checked[i] != 1) {
                return false;
            }
        }
        return checked[5] == 0 && checked[6] == 0;
    }

    /**
     * Matches exactly Saturday and Sunday, with Monday to Friday all clear.
     */
    private boolean ismWeekEndChecked() {
        for (int i = 0; i < 5; i++) {
            if (checked[i] != 0) {
                return false;
            }
        }
        return checked[5] == 1 && checked[6] == 1;
    }

    /**
     * Matches only when all seven days are set.
     */
    private boolean isEveryDayChecked() {
        for (int i = 0; i < checked.length; i++) {
            if (checked[i] != 1) {
                return false;
            }
        }
        return true;

    }

    /**
     * Weekend counterpart of onClickWorkDay. Turning it on sets indices 5 and 6 and clears 0 to 4;
     * turning it off clears all seven days.
     */
    private void onClickWeekEnd() {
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

    /**
     * Every-day counterpart: turning it on sets all seven days and turning it off clears them.
     */
    private void onClickEveryDay() {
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

    /**
     * Repaints all seven chips from checked; used after a preset changes several days at once.
     */
    private void updateWeekDays() {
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

    /**
     * Flips one day, repaints only that chip and rebuilds the weekday value. Example: index 5 on
     * {1,1,1,1,1,0,0} gives {1,1,1,1,1,1,0}.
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

    /**
     * Exit path for back and the left header button (isFromBack true) and for the right header
     * button (false). moveToTarget first copies the wheel positions into the alarm, so the
     * comparison and the save use the time on screen. Without a manager it returns without
     * finishing. The lock on mNoxManager plus SaveInfos let only one save run at a time.
     */
    private void checkBeforeExit(final boolean isFromBack) {
        moveToTarget();
        Log.e(TAG, "checkBeforeExit================" + " mNoxManager:" + mNoxManager + "SaveInfos:" + SaveInfos);
        if (mNoxManager == null) {
            return;
        }
        synchronized (mNoxManager) {
            if (SaveInfos) {
                SaveInfos = false;
                //编辑闹钟
                if (mJumpWay == 1) {
                    // In edit mode with nothing changed, the screen closes without contacting the
                    // server or the device.
                    if (mInitSceneAlarmClock.equals(mSceneAlarmClock)) {
                        finish();
                    } else {
                        // From back or the left button, the user is asked: not saving restores the
                        // snapshot and closes, while saving runs addOrUpdateAlarm. From the right
                        // button, the alarm is saved without asking.
                        if(isFromBack) {
                            DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
                                @Override
                                public void leftButton(CommonDialog dialog) {
                                    super.leftButton(dialog);
                                    dialog.dismiss();
                                    mSceneAlarmClock.copy(mInitSceneAlarmClock);
                                    goBack();
                                }

                                @Override
                                public void rightButton(CommonDialog dialog) {
                                    super.rightButton(dialog);
                                    dialog.dismiss();
                                    addOrUpdateAlarm();
                                }

                                @Override
                                public void onConfirm() {
                                }
                            });
                        }else{
                            addOrUpdateAlarm();
                        }
                    }

                } else {
                    // Add mode always asks when leaving by back or the left button, since there is
                    // no stored alarm to compare against.
                    if(isFromBack) {
                        DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
                            @Override
                            public void leftButton(CommonDialog dialog) {
                                super.leftButton(dialog);
                                dialog.dismiss();
                                goBack();
                            }

                            @Override
                            public void rightButton(CommonDialog dialog) {
                                super.rightButton(dialog);
                                dialog.dismiss();
                                addOrUpdateAlarm();
                            }

                            @Override
                            public void onConfirm() {
                            }
                        });
                    }else{
                        addOrUpdateAlarm();
                    }
                }
            } else {
                hideLoading();
                SaveInfos = true;
            }
        }
    }

    private void goBack() {
        finish();
    }

    /**
     * Shown when the server step of an add or update fails. Try later restores the snapshot and
     * closes through the superclass finish; retry runs addOrUpdateAlarm again.
     */
    private void addOrUpdateFailBecauseNetwork() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.showSaveAndNetDialog(AddClockActivity.this,
                        getString(R.string.net_failed_try_layter),
                        getString(R.string.try_next_time),
                        getString(R.string.retry),
                        new DialogUtil.AlertDialogListener() {
                            @Override
                            public void leftButton(CommonDialog dialog) {
                                super.leftButton(dialog);
                                mSceneAlarmClock.copy(mInitSceneAlarmClock);
                                AddClockActivity.super.finish();
                            }

                            @Override
                            public void rightButton(CommonDialog dialog) {
                                super.rightButton(dialog);
                                addOrUpdateAlarm();
                            }

                            @Override
                            public void onConfirm() {

                            }
                        });
            }
        });
    }

    /**
     * Saves the working alarm. The preconditions always include the network checks (isSetClock
     * true), and if they stop, SaveInfos is re-armed. In add mode a NoxManager gets alarmAdd
     * directly, while any other manager goes through AddAlarmHttp, server first. Edit mode uses
     * alarmUpdate or EditAlarmHttp the same way. When disconnected, it connects and sets
     * mConnectAddOrUpdateAlarm, and the handler calls this method again on CONNECTED.
     */
    private void addOrUpdateAlarm() {
        if (judgeBeforeAlarmOperation(this, mAlarmDevice.deviceType, true)) {
            Log.e(TAG, "addOrUpdateAlarm==================== ");
            SaveInfos = true;
            return;
        }
        showLoading(R.string.waiting);
        if (mJumpWay == 0) {
            if (mNoxManager != null) {
                CONNECTION_STATE state = mNoxManager.getConnectionState();
                if (state == CONNECTION_STATE.CONNECTED) {
                    Log.e(TAG, "addAlarm====================" + " mSceneAlarmClock = " + mSceneAlarmClock);
                    if (mNoxManager instanceof NoxManager) {
                        mNoxManager.alarmAdd(mSceneAlarmClock);
                    } else {
                        new AddAlarmHttp().execute();
                    }
                } else {
                    mNoxManager.connectDevice();
                    mConnectAddOrUpdateAlarm = true;
                }
            }
        } else if (mJumpWay == 1) {
            if (mNoxManager != null) {
                CONNECTION_STATE state = mNoxManager.getConnectionState();
                if (state == CONNECTION_STATE.CONNECTED) {
                    // Saving an edited alarm turns it on; the old value stays in mIsOpen for
                    // editAlarmFail to restore.
                    mIsOpen = mSceneAlarmClock.isOpen;
                    mSceneAlarmClock.isOpen = 1;
                    if (mNoxManager instanceof NoxManager) {
                        mNoxManager.alarmUpdate(mSceneAlarmClock);
                    } else {
                        new EditAlarmHttp().execute();
                    }
                } else {
                    mNoxManager.connectDevice();
                    mConnectAddOrUpdateAlarm = true;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results from the two sub-screens change the alarm; a cancelled picker
        // leaves everything as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1017) {
                // Volume, music id, source and config come from the picker, and musicChannel is
                // reset to 0. The label changes only if the new id is found in the cached alarm
                // music; otherwise the old label stays.
                Music music = (Music) data.getSerializableExtra("music");
                LogUtil.logE(TAG + " 修改前参数 m:" + mSceneAlarmClock);
                LogUtil.logE(TAG + " 修改后音乐  Music:" + music);
                mSceneAlarmClock.setVolum(music.voloume);
                mSceneAlarmClock.setMusicSeqid(music.musicFromConfig.id);
                mSceneAlarmClock.musicFrom = music.musicFrom;
                mSceneAlarmClock.musicFromConfig = music.musicFromConfig;
                mSceneAlarmClock.musicChannel = 0;
                SleepMusic musicLocal = GlobalInfo.getMusic(mAlarmDevice.deviceType, (short) mSceneAlarmClock.musicFromConfig.id, Music.MusicType.ALARM);
                if (musicLocal != null) {
                    mSelectMusic.setSubTitle(musicLocal.name);
                }
            } else if (requestCode == 1037) {
                // Any non-zero switch turns light to 100 or aromatherapy to FAST; zero gives 0 or
                // CLOSE.
                int light = data.getIntExtra("light_wakeup_switch", 0);
                int xiangxun = data.getIntExtra("xiangxun_wakeup_switch", 0);
                if (light != 0) {
                    mSceneAlarmClock.setLightIntensity(100);
                } else {
                    mSceneAlarmClock.setLightIntensity(0);
                }
                if (xiangxun != 0) {
                    mSceneAlarmClock.setAromatherapySpeed(INoxManager.AromatherapySpeed.FAST);
                } else {
                    mSceneAlarmClock.setAromatherapySpeed(INoxManager.AromatherapySpeed.CLOSE);
                }
            }
            // Runs for every RESULT_OK, including the music result, where it only re-renders the
            // same subtitle.
            updateWakeupWay();
        }

        // Result of the Bluetooth enable request from judgeBeforeAlarmOperation. OK connects the
        // device. On the device model SleepUtil singles out, result code 0 also connects. Any
        // other result just hides loading.
        if (requestCode == 2457) {
            if (SleepUtil.isSamsungNote3() && (resultCode == 0)) {
                mNoxManager.connectDevice();
            } else if (resultCode == RESULT_OK) {
                mNoxManager.connectDevice();
            } else {
                hideLoading();
            }
        }
    }

    /**
     * Receives connection changes and command results from the device manager; registered under
     * TAG in initManager and onResume, and unregistered in clearManager.
     */
    private BaseCallback mCallback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager deviceManager, String deviceId, CONNECTION_STATE state) {
            LogUtil.e(TAG, "onStateChange=================" + " state:" + state);
            // Either settled state ends the loading shown while connecting.
            if ((state == CONNECTION_STATE.CONNECTED) || (state == CONNECTION_STATE.DISCONNECT)) {
                hideLoading();
            }
            if (state == CONNECTION_STATE.CONNECTED) {
                // Entering preview mode takes priority. When both it and a preview are pending,
                // only preview(1, 0, 0) is sent now, and mConnectedPreview stays set for a later
                // CONNECTED.
                if (mConnectedPreview && mConnectedEnterPreviewMode) {
                    mConnectedEnterPreviewMode = false;
                    mNoxManager.preview((byte) 1, (byte) 0, (byte) 0);
                } else if (mConnectedEnterPreviewMode) {
                    mConnectedEnterPreviewMode = false;
                    mNoxManager.preview((byte) 1, (byte) 0, (byte) 0);
                } else if (mConnectedPreview) {
                    mConnectedPreview = false;
                    if (mNoxManager != null) {
                        mNoxManager.alarmPreview(mSceneAlarmClock);
                    }
                }
            }
            if (state == CONNECTION_STATE.DISCONNECT) {
                // A failed connect for a pending preview is reported through mHandler, so the
                // dialog is shown on the thread that owns the handler.
                if (mConnectedPreview) {
                    mConnectedPreview = false;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SHOW__NO_CONNECT));

                }
            }

            if (state == CONNECTION_STATE.CONNECTED) {
                if (mConnectedStopPreview) {
                    mConnectedStopPreview = false;
                    if (mNoxManager != null) {
                        mNoxManager.alarmStopPreview();
                    }
                }
            }
            if (state == CONNECTION_STATE.DISCONNECT) {
                if (mConnectedStopPreview) {
                    mConnectedStopPreview = false;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SHOW__NO_CONNECT));
                }
            }

            if (state == CONNECTION_STATE.CONNECTED) {
                // The save replay goes through the handler, which calls addOrUpdateAlarm on its
                // own thread.
                if (mConnectAddOrUpdateAlarm) {
                    mConnectAddOrUpdateAlarm = false;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_ADD_OR_UPDATE_ALRM));
                }
            }
            if (state == CONNECTION_STATE.DISCONNECT) {
                if (mConnectAddOrUpdateAlarm) {
                    mConnectAddOrUpdateAlarm = false;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_ADD_OR_UPDATE_ALRM_CONNECT_FAIL));
                    // A failed reconnect during a save re-arms the exit guard so saving can be
                    // tried again.
                    SaveInfos = true;
                }
            }

            if (state == CONNECTION_STATE.CONNECTED) {
                // Replays delete(), which runs its precondition checks again and posts its work to
                // the UI thread.
                if (mConnectedDelte) {
                    mConnectedDelte = false;
                    delete();
                }
            }

            if (state == CONNECTION_STATE.DISCONNECT) {
                if (mConnectedDelte) {
                    mConnectedDelte = false;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SHOW__NO_CONNECT));
                }
            }
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            Log.e(TAG, "onDataCallback==================" + " callbackData = " + callbackData);
            // Only results whose sender is this screen's TAG are handled; results meant for other
            // screens sharing the manager are dropped.
            if (callbackData.getSender() != TAG) {
                return;
            }
            // Results are handled on the UI thread because they touch views and dialogs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (callbackData.getType()) {
                        case 5006://预览
                            previewResult(callbackData.isSuccess());
                            break;
                        case 5007://停止预览
                            stopPreviewResult(callbackData.isSuccess());
                            break;
                        case 5001://添加闹钟
                            LogUtil.eThrowable(TAG, "addAlarm=====================" + " callbackData.isSuccess():" + callbackData.isSuccess());
                            // A successful add broadcasts action_brocast_start_time_tick, marks
                            // success for clearManager and closes. A failure re-arms SaveInfos and
                            // shows the connect-fail dialog.
                            if (callbackData.isSuccess()) {
                                AddClockActivity.this.mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
                                alarmOperResult = true;
                                hideLoading();
                                finish();
                            } else {
                                alarmOperResult = false;
                                SaveInfos = true;
                                hideLoading();
                                DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                            }
                            break;
                        case 5002://更新闹钟
                            // A successful update rebuilds once-only alarms from the user's alarm
                            // list, stores this alarm's once time in mSp and broadcasts the
                            // time-tick action before closing.
                            if (callbackData.isSuccess()) {
                                alarmOperResult = true;
                                User user = GlobalInfo.user;
                                AlarmUtils.initOnceAlarm(user.getSceneConfigAlarmArrayList());
                                if (mSceneAlarmClock != null) {
                                    mSceneAlarmClock.saveOnceAlarmTime(mSp);
                                }
                                mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
                                finish();
                            } else {
                                // A failed device update clears mAddFirst; editAlarmFail then
                                // rolls back isOpen and re-arms saving.
                                if (mAddFirst) {
                                    mAddFirst = false;
                                }
                                editAlarmFail();
                            }
                            break;
                        case 5003://删除闹钟
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callbackData.isSuccess()) {
                                        alarmOperResult = true;
                                        mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
                                        finish();
                                    } else {
                                        alarmOperResult = false;
                                        hideLoading();
                                        DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                                    }
                                }
                            });
                            break;
                        case 65:
                        case 10008://工作模式
                            // Work-mode reports (types 65 and 10008) reach the handler as
                            // MSG_WORK_MODE only when they succeed and carry a WorkModeRsp.
                            if (callbackData.isSuccess() && callbackData.getResult() instanceof Nox2Packet.WorkModeRsp) {
                                Nox2Packet.WorkModeRsp rsp = (Nox2Packet.WorkModeRsp) callbackData.getResult();
                                NoxWorkMode workMode = rsp.workMode;
                                mHandler.obtainMessage(MSG_WORK_MODE, workMode).sendToTarget();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };
    /**
     * Hour, minute and AM/PM wheels, looked up in initView and read back by moveToTarget to
     * rebuild the alarm time.
     */
    private WheelView wv_hour;
    private WheelView wv_min;
    private WheelView wv_am;

    /**
     * A successful stop resets the preview flag and the button text. A failed stop keeps the
     * preview state and the stop label, and shows the connect-fail dialog. The work-mode message
     * also calls this when the device reports that the preview is over.
     */
    private void stopPreviewResult(final boolean result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result) {
                    hideLoading();
                    mIsInPreviewing = false;
                    mBtnPreview.setText(getString(R.string.scene_addclock_preview));
                } else {
                    hideLoading();
                    mIsInPreviewing = true;
                    mBtnPreview.setText(getString(R.string.scene_preview_stop));
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                }
            }
        });
    }

    /**
     * mIsInPreviewing follows the result directly, so a failed preview leaves the button ready to
     * start again.
     */
    private void previewResult(final boolean result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                mIsInPreviewing = result;
                if (result) {
                    mBtnPreview.setText(getString(R.string.scene_preview_stop));
                } else {
                    mBtnPreview.setText(getString(R.string.scene_addclock_preview));
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                }
            }
        });
    }

    /**
     * Rollback after a failed update. It re-arms SaveInfos, clears alarmOperResult and restores
     * isOpen from mIsOpen. Device types accepted by DeviceType.isNox then get the connect-fail
     * dialog; others get a save-failed tip.
     */
    private void editAlarmFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                SaveInfos = true;
                alarmOperResult = false;
                mSceneAlarmClock.isOpen = mIsOpen;
                if (DeviceType.isNox(mAlarmDevice.deviceType)) {
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                } else {
                    DialogUtil.showTips(AddClockActivity.this, getString(R.string.save_data_fail));
                }
            }
        });
    }

    /**
     * Same bottom sheet as showLazyMenu, but for smart-wake offsets from mAidingTimes with wheel
     * type 4. Complete copies getCurrentItem() into the label and straight into smartOffset.
     */
    public void showMenu() {
        commonDialog = new CommonDialog(this, R.style.DateDialog, R.layout.dialog_time_frame_select, 1.0f);
        Window window = commonDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);  //此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.common_dialog_style);
        commonDialog.setMethod(new CommonDialog.Method() {
            @Override
            public void setView(final CommonDialog dialog, View view) {
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSmartWakeRange.setSubTitle(mWv.getCurrentItem() + getString(R.string.minu_unit));
                        dialog.dismiss();
                        mSceneAlarmClock.smartOffset = (mWv.getCurrentItem());
                    }
                });
                mWv = (WheelView) view.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time);
                // Preselects the index of the stored offset before the adapter is attached; with
                // no match the wheel keeps its default.
                for (int i = 0; i < mAidingTimes.length; i++) {
                    if (mSceneAlarmClock.smartOffset == mAidingTimes[i]) {
                        mWv.setCurrentItem(i);
                    }
                }
                mWv.setType(4);
                mWv.setAdapter(new NumericWheelAdapter(mAidingTimes, 0));
                mWv.setType(4);
                mWv.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                    }
                });
            }

        });
        commonDialog.setCanceledOnTouchOutside(true);
        commonDialog.setCancelable(true);
        commonDialog.show();
    }

    /**
     * What-codes for mHandler. ADD_OR_UPDATE replays a save and WORK_MODE carries a NoxWorkMode.
     * The remaining codes hide loading and show a failure dialog or tip.
     */
    public static final int MSG_TYPE_ADD_OR_UPDATE_ALRM = 5;
    public static final int MSG_TYPE_ADD_OR_UPDATE_ALRM_CONNECT_FAIL = 6;
    public static final int MSG_TYPE_ADD_ALARM_FAIL = 7;
    public static final int MSG_TYPE_DELTE_ALARM_FAIL = 9;
    public static final int MSG_TYPE_DELTE_ALARM_CONNECT_FAIL = 10;
    public static final int MSG_TYPE_SHOW__NO_CONNECT = 11;
    private static final int MSG_WORK_MODE = 12;
    /**
     * 73000 ms, about 73 s, after which an unanswered loading indicator is replaced by the
     * connect-fail dialog.
     */
    private static final int DIALOG_TIME_OUT = 73000;

    /**
     * Created with the default constructor while the activity is built, so it is bound to that
     * thread's looper; device callbacks post to it to reach that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TYPE_ADD_OR_UPDATE_ALRM://重连上就可以添加闹钟
                    addOrUpdateAlarm();
                    break;
                case MSG_WORK_MODE:
                    NoxWorkMode workMode = (NoxWorkMode) msg.obj;
                    // The preview counts as ended when the report has a light section and
                    // alarmStatus is anything other than ALARM_PREVIEW_STATUS.
                    if (workMode != null && workMode.light != null && workMode.alarmStatus != ALARM_PREVIEW_STATUS) {
                        stopPreviewResult(true);
                    }
                    break;
                case MSG_TYPE_ADD_OR_UPDATE_ALRM_CONNECT_FAIL:
                    hideLoading();
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                    break;
                case MSG_TYPE_DELTE_ALARM_FAIL:
                    hideLoading();
                    DialogUtil.showTips(AddClockActivity.this, getString(R.string.net_failed_try_layter));
                    break;
                case MSG_TYPE_DELTE_ALARM_CONNECT_FAIL:
                    hideLoading();
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                    break;
                case MSG_TYPE_ADD_ALARM_FAIL:
                    hideLoading();
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                    break;
                case MSG_TYPE_SHOW__NO_CONNECT:
                    hideLoading();
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clearManager runs after super.onDestroy, then the exit guard is reset.
        clearManager();
        SaveInfos = true;
    }

    /**
     * Converts startHour for the AM/PM wheel. PM adds 12 below noon (7 becomes 19, while 12 stays
     * 12). AM subtracts 12 above noon (19 becomes 7) and maps 12 to 0. newItem records the half
     * for the hour listener.
     */
    public void setTime(boolean isAm) {
        if (!isAm) {
            if (mSceneAlarmClock.startHour < 12) {
                mSceneAlarmClock.startHour = mSceneAlarmClock.startHour + 12;
            }
            newItem = 1;
        } else {
            if (mSceneAlarmClock.startHour > 12) {
                mSceneAlarmClock.startHour = mSceneAlarmClock.startHour - 12;
            } else if (mSceneAlarmClock.startHour == 12) {
                mSceneAlarmClock.startHour = 0;
            }
            newItem = 0;
        }
    }

    // 退出前将滚轮当前位置同步到闹钟时间
    private void moveToTarget() {
        // Each wheel is set back to its current item and its listener is called by hand. The alarm
        // therefore gets the displayed value even when scrolling ended without a selection event.
        // The minute goes first and AM/PM last, so setTime adjusts the hour written just before
        // it. In 12-hour mode the hour wheel is moved one item down before it is read.
        if (wv_min != null) {
            wv_min.setCurrentItem(wv_min.getCurrentItem());
            onMiniteItemSelectedListener.onItemSelected(wv_min.getCurrentItem());
            wv_min.clearAnimation();
        }
        if (wv_hour != null) {
            wv_hour.clearAnimation();
            if (is24) {
                wv_hour.setCurrentItem(wv_hour.getCurrentItem());
            } else {
                wv_hour.setCurrentItem(wv_hour.getCurrentItem() - 1);
            }
            onHourItemSelectedListener.onItemSelected(wv_hour.getCurrentItem());
        }
        if (wv_am != null && !is24) {
            // Item 10000 is taken as AM, as in onAmPmItemSelectedListener; any other position is
            // set to item 1 before the listener runs.
            if (wv_am.getCurrentItem() == 10000) {
                wv_am.setCurrentItem(0);
            } else {
                wv_am.setCurrentItem(1);
            }
            onAmPmItemSelectedListener.onItemSelected(wv_am.getCurrentItem());
            wv_am.clearAnimation();
        }
    }

    /**
     * Writes the picked hour. In 24-hour mode the index is stored as it is. In 12-hour mode, PM
     * adds 12 except to 12 itself, and AM maps 12 to 0. Example: index 7 with newItem 1 stores 19.
     */
    private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            mSceneAlarmClock.startHour = index;
            if (!TimeUtill.HourIs24()) {
                if (newItem == 1) {
                    if (index == 12) {
                        mSceneAlarmClock.startHour = index;
                    } else {
                        mSceneAlarmClock.startHour = index + 12;
                    }
                }
                if (newItem == 0) {
                    if (index == 12) {
                        mSceneAlarmClock.startHour = 0;
                    }
                }
                lastPosition = index;
            }
        }

    };

    private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            // The index equals the minute, since the minute adapter runs 0 to 59.
            mSceneAlarmClock.startMinute = index;
        }

    };

    private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            // 10000 表示上午
            boolean isAm = (index == 10000);
            setTime(isAm);
        }
    };


    /**
     * Loads the alarm music list for one device type off the UI thread, then resolves the label of
     * the current music. A list already in SelectMusic2Activity.cachesList is returned without a
     * request.
     */
    class GetMusicListTask extends AsyncTask<Void, Void, List<SleepMusic>> {

        private short deviceType;

        GetMusicListTask(short deviceType) {
            this.deviceType = deviceType;
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected List<SleepMusic> doInBackground(Void... voids) {
            if (SelectMusic2Activity.cachesList.containsKey(this.deviceType)) {
                return SelectMusic2Activity.cachesList.get(this.deviceType);
            }
            // Preference keys combine device type and language; for example, type 11 with language
            // en gives musicVersion_11_en. The stored version, 0 the first time, is sent as
            // musicVersion.
            String language = Locale.getDefault().getLanguage();
            long version = SPUtils.get("musicVersion_" + deviceType + "_" + language, 0L);
            HashMap<String, Object> param = new HashMap<>();
            param.put("musicVersion", version);
            param.put("deviceType", deviceType);
            String result = NetUtils.post(WebUrlConfig.URL_MUSIC_LIST, param);
            LogUtil.saveLog("music_" + deviceType, result);
            ArrayList<SleepMusic> list = JsonParser.parseMusic(Music.MusicType.ALARM, result);
            int size = list == null ? -1 : list.size();
            LogUtil.log(TAG + " download music size1:" + size);
            // Only a non-empty parsed list updates the stored version from data.musicVersion and
            // saves the raw response. If reading the version fails, the old version is saved
            // alongside the new response.
            if (size > 0) {
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject dataObject = object.optJSONObject("data");
                    version = dataObject.optLong("musicVersion");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SPUtils.save("musicVersion_" + deviceType + "_" + language, version);
                SPUtils.save("music_" + deviceType + "_" + language, result);
            }
            // Any non-null list, even an empty one, is kept in the shared cache for later calls.
            if (list != null) {
                SelectMusic2Activity.cachesList.put(deviceType, list);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<SleepMusic> sleepMusicList) {
            hideLoading();

            // Same lookup as in initView, now with the refreshed list: a miss falls back to the
            // device default music and its default name.
            SleepMusic musicLocal = GlobalInfo.getMusic(mAlarmDevice.deviceType, (short) mSceneAlarmClock.getMusicSeqid(), Music.MusicType.ALARM);
            if (musicLocal != null) {
                mSelectMusic.setSubTitle(musicLocal.name);
            } else {
                initToDefaulAlarmMusic();
                mSelectMusic.setSubTitle(getString(R.string.default_nox2_alarm_music_name));
            }
        }
    }

    /**
     * Appends a seqid to an underscore-joined preference string: empty plus 5 gives 5, then adding
     * 9 gives 5_9. A duplicate id is appended again.
     */
    public static void saveNeedDelete(long seqid) {
        String old = SPUtils.get(KEY_SP_NEED_DELETE_ALARMS, "");
        LogUtil.logE(TAG + "  记录需要删除的闹钟id：" + old);
        SPUtils.save(KEY_SP_NEED_DELETE_ALARMS, TextUtils.isEmpty(old) ? "" + seqid : old + "_" + seqid);
    }

    /**
     * Splits that string back into ids, so 5_9 gives [5, 9] and an empty value gives an empty
     * list. A non-numeric piece makes Long.parseLong throw NumberFormatException.
     */
    public static ArrayList<Long> initNeedDelete() {
        ArrayList<Long> list = new ArrayList<>();
        String old = SPUtils.get(KEY_SP_NEED_DELETE_ALARMS, "");
        if (!TextUtils.isEmpty(old)) {
            String[] ids = old.split("_");
            for (String id : ids) {
                list.add(Long.parseLong(id));
            }
        }
        return list;
    }

    /**
     * Posts the alarm to the update endpoint without the aromatherapy and music source fields. On
     * success it refreshes once-only alarms and closes; on failure it rolls back through
     * editAlarmFail.
     */
    private class UpdateHttpForNox2W extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.waiting);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                User user = GlobalInfo.user;
                AlarmUtils.initOnceAlarm(user.getSceneConfigAlarmArrayList());
                if (mSceneAlarmClock != null) {
                    mSceneAlarmClock.saveOnceAlarmTime(mSp);
                }
                hideLoading();
                finish();
            } else {
                editAlarmFail();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("seqid", mSceneAlarmClock.getSeqid());
            parameters.put("sceneId", 100);
            parameters.put("deviceId", mSceneAlarmClock.getDeviceId());
            parameters.put("deviceType", mSceneAlarmClock.getDeviceType());
            parameters.put("hour", mSceneAlarmClock.getHour());
            parameters.put("minute", mSceneAlarmClock.getMinute());
            parameters.put("weekday", mSceneAlarmClock.getWeekday());
            parameters.put("cycle", mSceneAlarmClock.getCycle());
            parameters.put("lazy", mSceneAlarmClock.getLazy());
            parameters.put("volum", mSceneAlarmClock.getVolum());
            parameters.put("lightIntensity", mSceneAlarmClock.getLightIntensity());
            parameters.put("oscillatorFlag", mSceneAlarmClock.getOscillatorFlag());
            parameters.put("musicSeqid", mSceneAlarmClock.getMusicSeqid());
            parameters.put("isOpen", mSceneAlarmClock.getIsOpen());
            parameters.put("smartFlag", mSceneAlarmClock.getSmartFlag());
            parameters.put("smartOffset", mSceneAlarmClock.getSmartOffset());
            String result = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_UPDATE, parameters);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        jsonObject = jsonObject.getJSONObject("data");
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // updateTimestamp is in seconds, hence the * 1000. Formatting and
                        // re-parsing with the same pattern drops the milliseconds.
                        String date = simpleDateFormat.format(new Long(jsonObject.getLong("updateTimestamp") * 1000));
                        Date d = simpleDateFormat.parse(date);
                        mSceneAlarmClock.setUpdateDate(d);
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }

    }

    /**
     * Deletes on the server by seqid, where status 0 means success. With onlyHttp false, a success
     * continues on the device: it clears today's once-alarm tag, then deletes on the device or
     * connects with a pending delete. A failure hides loading and shows the retry-later tip.
     */
    private class DeleteAlarmHttp extends AsyncTask<Void, Void, Boolean> {

        private long seqid;
        private boolean onlyHttp;

        public DeleteAlarmHttp(long seqid, boolean onlyHttp) {
            this.seqid = seqid;
            this.onlyHttp = onlyHttp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                if (!onlyHttp) {
                    mSceneAlarmClock.clearOnceAlarmTodayTag(mSp);
                    if (mNoxManager != null) {
                        CONNECTION_STATE state = mNoxManager.getConnectionState();
                        if (state == CONNECTION_STATE.CONNECTED) {
                            mNoxManager.alarmDelete(mSceneAlarmClock);
                        } else {
                            mNoxManager.connectDevice();
                            mConnectedDelte = true;
                        }
                    }
                }
            } else {
                hideLoading();
                DialogUtil.showTips(AddClockActivity.this, getString(R.string.net_failed_try_layter));
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String result;
            JSONObject jsonObject;
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("seqid", seqid);
            result = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_DEL, parameters);
            if (!TextUtils.isEmpty(result)) {
                try {
                    jsonObject = new JSONObject(result);
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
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
     * Creates the alarm on the server, then on the device. Status 0 fills seqid and the update
     * date from the returned data and sets mAddFirst.
     */
    private class AddAlarmHttp extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.waiting);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // When the store holds no alarms yet for scene 100 and this device type, the
                // device gets this alarm plus one initNullAlarm entry as a list through
                // alarmUpdate. Otherwise only this alarm is sent through alarmAdd. Type 11 then
                // resumes sleep aid.
                if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    if (!(mNoxManager instanceof NoxManager)) {
                        ArrayList<SceneAlarmClock> list = SceneUtils.getAlarmClocks(100, mAlarmDevice.deviceType);
                        if (list != null && list.size() == 0) {
                            list.add(mSceneAlarmClock);
                            SceneAlarmClock m = new SceneAlarmClock();
                            m.initNullAlarm();
                            list.add(m);
                            mNoxManager.alarmUpdate(list);
                        } else {
                            mNoxManager.alarmAdd(mSceneAlarmClock);
                        }
                        if (((DeviceManager) mNoxManager).getDeviceType() == 11) {
                            AppManager.getInstance(mContext).sleepAidResume();
                        }
                    }
                } else {
                    // Disconnected after the server add: mJumpWay becomes 1, so the replay after
                    // reconnect takes the update path with the new seqid instead of adding the
                    // alarm again.
                    mJumpWay = 1;
                    mNoxManager.connectDevice();
                    mConnectAddOrUpdateAlarm = true;
                }
            } else {
                // A server failure offers retry or giving up through
                // addOrUpdateFailBecauseNetwork.
                addOrUpdateFailBecauseNetwork();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String result;
            JSONObject jsonObject;
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("aromaFlag", mSceneAlarmClock.aromatherapySpeed.value);
            parameters.put("sceneId", 100);
            parameters.put("deviceId", mSceneAlarmClock.getDeviceId());
            parameters.put("deviceType", mSceneAlarmClock.getDeviceType());
            parameters.put("hour", mSceneAlarmClock.getHour());
            parameters.put("minute", mSceneAlarmClock.getMinute());
            parameters.put("weekday", mSceneAlarmClock.getWeekday());
            parameters.put("cycle", mSceneAlarmClock.getCycle());
            parameters.put("lazy", mSceneAlarmClock.getLazy());
            parameters.put("volum", mSceneAlarmClock.getVolum());
            parameters.put("lightIntensity", mSceneAlarmClock.getLightIntensity());
            parameters.put("oscillatorFlag", mSceneAlarmClock.getOscillatorFlag());
            parameters.put("musicSeqid", mSceneAlarmClock.getMusicSeqid());
            parameters.put("isOpen", mSceneAlarmClock.getIsOpen());
            parameters.put("smartFlag", mSceneAlarmClock.getSmartFlag());
            parameters.put("smartOffset", mSceneAlarmClock.getSmartOffset());
            parameters.put("musicChannel", mSceneAlarmClock.musicChannel);
            parameters.put("musicFrom", mSceneAlarmClock.musicFrom);
            result = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_ADD, parameters);
            if (!TextUtils.isEmpty(result)) {
                try {
                    jsonObject = new JSONObject(result);
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        jsonObject = jsonObject.getJSONObject("data");
                        // Gson with the server's date pattern parses the returned data only to
                        // take its update date.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

                        SceneAlarmClock model = gson.fromJson(jsonObject.toString(), SceneAlarmClock.class);
                        mSceneAlarmClock.seqid = jsonObject.getInt("seqid");
                        mSceneAlarmClock.setUpdateDate(model.getUpdateDate());
                        mAddFirst = true;
                        StatisticsLog.statisticsOperationAction(7,
                                StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 9,
                                mSceneAlarmClock.getDeviceType(), getString(R.string.clock_set_success) + "闹钟id:" + mSceneAlarmClock.seqid + "时间:" + TimeUtill.getHour12(mSceneAlarmClock.getHour()) + ":" + StringUtil.DF_2.format(mSceneAlarmClock.getMinute()));
                        return true;
                    } else {
                        StatisticsLog.statisticsOperationAction(7,
                                StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 9,
                                mSceneAlarmClock.getDeviceType(), getString(R.string.clock_set_fail));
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
     * Update counterpart of AddAlarmHttp. It posts every alarm field, including seqid,
     * aromatherapy and music source, then updates the device using the same empty-store rule. The
     * device result returns as callback type 5002.
     */
    private class EditAlarmHttp extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    ArrayList<SceneAlarmClock> list = SceneUtils.getAlarmClocks(100, mAlarmDevice.deviceType);
                    if (list != null && list.size() == 0) {
                        list.add(mSceneAlarmClock);
                        SceneAlarmClock model = new SceneAlarmClock();
                        model.initNullAlarm();
                        list.add(model);
                        mNoxManager.alarmUpdate(list);
                    } else {
                        mNoxManager.alarmUpdate(mSceneAlarmClock);
                    }
                } else {
                    mNoxManager.connectDevice();
                    mConnectAddOrUpdateAlarm = true;
                }
            } else {
                addOrUpdateFailBecauseNetwork();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("aromaFlag", mSceneAlarmClock.aromatherapySpeed.value);
            parameters.put("seqid", mSceneAlarmClock.getSeqid());
            parameters.put("sceneId", 100);
            parameters.put("deviceId", mSceneAlarmClock.getDeviceId());
            parameters.put("deviceType", mSceneAlarmClock.getDeviceType());
            parameters.put("hour", mSceneAlarmClock.getHour());
            parameters.put("minute", mSceneAlarmClock.getMinute());
            parameters.put("weekday", mSceneAlarmClock.getWeekday());
            parameters.put("cycle", mSceneAlarmClock.getCycle());
            parameters.put("lazy", mSceneAlarmClock.getLazy());
            parameters.put("volum", mSceneAlarmClock.getVolum());
            parameters.put("lightIntensity", mSceneAlarmClock.getLightIntensity());
            parameters.put("oscillatorFlag", mSceneAlarmClock.getOscillatorFlag());
            parameters.put("musicSeqid", mSceneAlarmClock.getMusicSeqid());
            parameters.put("isOpen", mSceneAlarmClock.getIsOpen());
            parameters.put("smartFlag", mSceneAlarmClock.getSmartFlag());
            parameters.put("smartOffset", mSceneAlarmClock.getSmartOffset());
            parameters.put("musicChannel", mSceneAlarmClock.musicChannel);
            parameters.put("musicFrom", mSceneAlarmClock.musicFrom);
            String result = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_UPDATE, parameters);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        StatisticsLog.statisticsOperationAction(7,
                                StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                                9, mSceneAlarmClock.getDeviceType(), getString(R.string.clock_update_success_log) + "闹钟id:" + mSceneAlarmClock.seqid + "时间:" + TimeUtill.getHour12(mSceneAlarmClock.getHour()) + ":"
                                        + StringUtil.DF_2.format(mSceneAlarmClock.getMinute()));
                        jsonObject = jsonObject.getJSONObject("data");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Same seconds-to-milliseconds conversion and round trip as in
                        // UpdateHttpForNox2W.
                        String date = sdf.format(new Long(jsonObject.getLong("updateTimestamp") * 1000));
                        Date md = sdf.parse(date);
                        mSceneAlarmClock.setUpdateDate(md);
                        return true;
                    } else {
                        StatisticsLog.statisticsOperationAction(7,
                                StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                                9, mSceneAlarmClock.getDeviceType(), getString(R.string.clock_update_fail_log));
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * Timeout for showLoading(String): if the activity is still alive after DIALOG_TIME_OUT, it
     * hides loading and shows the connect-fail dialog.
     */
    private Runnable hideDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ActivityUtil.isActivityAlive(AddClockActivity.this)) {
                return;
            }
            hideLoading();
            DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
        }
    };

    @Override
    public void showLoading(String msg) {
        super.showLoading(msg);
        // Removing first means each call restarts the timeout instead of queuing a second one.
        mHandler.removeCallbacks(hideDialogRunnable);
        mHandler.postDelayed(hideDialogRunnable, DIALOG_TIME_OUT);
    }

    @Override
    public void hideLoading() {
        // Returns early on a dead activity, leaving the pending timeout queued; hideDialogRunnable
        // checks liveness itself before touching the screen.
        if (!ActivityUtil.isActivityAlive(this)) {
            return;
        }

        super.hideLoading();
        mHandler.removeCallbacks(hideDialogRunnable);
    }


    /**
     * Returns the answer of getLocalVisibleRect: true when any part of the view is visible. The
     * screen-sized rect only serves as the buffer that call fills.
     */
    public static Boolean checkIsVisible(Context context, View view) {
        //获取可见屏幕的宽高
        int width = getScreenMetrics(context).x;
        int height = getScreenMetrics(context).y;

        Rect rect = new Rect(0, 0, width, height);
        view.getLocationInWindow(new int[2]);

        if (view.getLocalVisibleRect(rect)) {
            return true; //view可见

        } else return false;  //view隐藏了
    }

    /**
     * Display width and height in pixels, read from the resources' DisplayMetrics.
     */
    public static Point getScreenMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;
        return new Point(w_screen, h_screen);
    }

}
