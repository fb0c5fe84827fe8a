/*
 * Lets the user edit the phone-side alarm for scene 100 and save it through the app's device
 * manager. initData loads the saved alarm, or a default one, and makes a working copy that the
 * hour, minute and AM/PM wheels, the ringtone picker, the snooze and smart-wake switches and the
 * wake range dialog all change. Every exit path (back key, back icon and header buttons) goes
 * through checkBeforeExit. It turns the wheel values into a 24-hour startHour and compares the
 * working copy with the initial one. It then finishes, asks whether to save, or calls alarmUpdate.
 * The save result comes back through mCallback, which is registered in onResume and removed in
 * onPause. mCallback posts messages to mHandler, and mHandler shows dialogs or finishes the
 * activity.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.views.CommonHeadView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.ImportatDialog;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both switches, and as the click listener for the ringtone and wake
 * range items through the onClick override.
 */
public class PhoneEditClockActivity extends BaseActivity implements SlipButton.OnCheckChangedListener {
    /**
     * Scene id used to load the saved alarm in initData; onClick sends the same value 100 as the
     * literal "sceneId" extra.
     */
    private int mSceneId = 100;

    // 起始时间滚轮
    WheelView mHour;
    WheelView mMin;

    /**
     * AM/PM wheel, shown only in 12-hour mode; its listener treats an index of 10000 as AM and any
     * other index as PM.
     */
    WheelView mAPM;
    /**
     * Assigned only in onResume, so it is null until the activity first resumes; checkBeforeExit
     * and both save dialogs use it to send the alarm.
     */
    private AppManager mDeviceManager;

    // 铃声
    SettingItem mSIMusic;
    //唤醒时间范围
    SettingItem mSITime;
    //稍后唤醒
    SlipButton mWake;
    //智能唤醒
    SlipButton mSmartWakeUp;
    //唤醒时间范围对话框
    private WheelView mWv;
    CommonHeadView mCommonHead;

    /**
     * What mHandler does for each of these codes: save success, save failure, ask whether to save,
     * and show the network retry dialog.
     */
    private static final int MSG_SAVE_SUCCESS = 0x000;
    private static final int MSG_SAVE_FAIL = 0x001;
    private static final int MSG_SEND_SAVE_DIALOG = 0x002;
    private static final int MSG_SEND_BACK_DIALOG = 0x003;

    /**
     * Once this preference is true, a successful save finishes the activity directly instead of
     * showing the one-time reminder from showTips.
     */
    public static final String KEY_PHONE_EDIT_CLOCK_NO_IMPORTANT_TIPS = "alarm_tips_no_notice_again";
    private boolean noticeTips;
    /**
     * Only sets the first visibility of the wake range item; initView replaces it right away based
     * on the smart wake flag.
     */
    public static final String PHONE_ALARM_EDITE_RANGE_ISCHECKED = "phone_alarm_edite_range_ischecked";

    // 当前闹钟
    private SceneAlarmClock mSceneAlarmClock;
    // 初始闹钟，判断用户是否有修改，以确定是否需要上传给设备
    private SceneAlarmClock mInitSceneAlarmClock;

    /**
     * Read once in initWheelView and used by moveToTarget; checkBeforeExit and the hour listener
     * ask TimeUtill.HourIs24() again each time.
     */
    private boolean is24;
    /**
     * Previous hour wheel position handed to SleepUtil.ScrollAPM so it can tell when scrolling
     * crosses into the other half of the day; it starts out as the alarm's stored hour.
     */
    private int lastPosition;
    /**
     * item is the AM/PM half (0 AM, 1 PM) restored from preferences under TAG; newItem is the
     * current half, updated by setTime, and checkBeforeExit uses it to add 12 hours.
     */
    int newItem, item;

    /**
     * Wake range choices in minutes offered by showMenu; a stored smartOffset not in this list
     * leaves the dialog wheel at its default position.
     */
    int mAidingTimes[] = {15, 20, 30};
    String mAidingTimeStrs[] = new String[mAidingTimes.length];

    @Override
    public void init(Bundle savedInstanceState) {
        // The wheels and setting items live inside the header view's list layout, so they are
        // bound only when configLv gets a non-null view. Inside that callback, initData must run
        // before initView, because initView reads the working copy.
        setContentView(R.layout.activity_phone_edit_clock);
        noticeTips = mSp.getBoolean(KEY_PHONE_EDIT_CLOCK_NO_IMPORTANT_TIPS, false);
        mCommonHead = (CommonHeadView) findViewById(R.id.view_head);

        ImageView backbtn = (ImageView) findViewById(R.id.iv_back);
        TextView tvRight = (TextView) findViewById(R.id.tv_right_text);
        // The back icon goes through the ask-before-discarding path, and the right text goes
        // through the save-directly path, matching the header's left and right listeners below.
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBeforeExit(true);
            }
        });

        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBeforeExit(false);
            }
        });

        if (mCommonHead != null) {
            mCommonHead.setLvListener(new CommonHeadView.ListViewConfigListener() {
                @Override
                public void configLv(View view) {
                    if (view != null) {
                        findView(view);
                        initData();
                        initView();
                        initEvent();
                    }
                }
            });
        }

        mCommonHead.setLeftListener(new CommonHeadView.onClickLeftListener() {
            @Override
            public void onLeftClick(View view) {
                checkBeforeExit(true);
            }
        });

        mCommonHead.setRightListener(new CommonHeadView.onClickRightListener() {
            @Override
            public void onRightClick(View view) {
                checkBeforeExit(false);
            }
        });
    }

    private void findView(View view) {
        mHour = (WheelView) view.findViewById(R.id.hour);
        mMin = (WheelView) view.findViewById(R.id.minute);
        mAPM = (WheelView) view.findViewById(R.id.apm);
        // 铃声
        mSIMusic = (SettingItem) view.findViewById(R.id.phone_edit_clock_music);
        // 唤醒时间范围
        mSITime = (SettingItem) view.findViewById(R.id.phone_edit_clock_wake_up_time_range);
        // 稍后唤醒
        mWake = (SlipButton) view.findViewById(R.id.sb_wake_up_later);
        // 智能唤醒
        mSmartWakeUp = (SlipButton) view.findViewById(R.id.sb_wake_up_smart_awake);

    }

    private void initData() {
        // With no saved alarm, a fresh default phone alarm is used, so the rest of the screen can
        // assume mInitSceneAlarmClock is set.
        mInitSceneAlarmClock = SceneUtils.getAlarmClock(mSceneId, -1);
        if (null == mInitSceneAlarmClock) {
            mInitSceneAlarmClock = new SceneAlarmClock();
            mInitSceneAlarmClock.initPhoneDefaultAlarm();
        }
        // 拷贝闹钟
        mSceneAlarmClock = new SceneAlarmClock(mInitSceneAlarmClock);
        //download music
        new GetMusicListTask(mSceneAlarmClock.deviceType).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initEvent() {
        // Both items route to this activity's onClick, and both switches route to onCheckChanged.
        mSIMusic.setOnClickListener(this);
        mSITime.setOnClickListener(this);
        mWake.SetOnChangedListener(this);
        mSmartWakeUp.SetOnChangedListener(this);
    }

    /**
     * Static, so other activities can show the save reminder. Each button finishes the caller only
     * when its TAG is "PhoneEditClockActivity", so other callers stay open after the dialog
     * closes.
     */
    public static void showTips(final BaseActivity activity) {
        final ImportatDialog mAlertDialog = new ImportatDialog(activity, R.style.DateDialog,
                R.layout.dialog_phong_clock_tips);
        activity.getWindowManager().getDefaultDisplay();
        mAlertDialog.getWindow().getAttributes();
        mAlertDialog.setCancelable(false);
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setMethod(new ImportatDialog.Method() {
            @Override
            public void setView(final ImportatDialog dialog, View view) {
                TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
                String msg = activity.getString(R.string.alarm_save_remind);
                // The reminder text holds an app-name placeholder that SleepUtil fills in before
                // display; the scrolling method lets long text scroll inside the dialog.
                msg = SleepUtil.appNamePlaceHolder(activity, msg);
                tvMsg.setText(msg);
                tvMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
                view.findViewById(R.id.btn_check_instruction).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Opens the "phone_no_ring" description page in WebViewActivity without
                        // adding the host, marked as a description URL.
                        Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("extra_url", SleepUtil.getDescUrl("phone_no_ring"));
                        intent.putExtra("extra_need_host", false);
                        intent.putExtra("extra_describe_url", true);
                        activity.startActivity(intent);
                        if (activity.TAG.equals("PhoneEditClockActivity")) {
                            activity.finish();
                        }
                    }
                });

                view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (activity.TAG.equals("PhoneEditClockActivity")) {
                            activity.finish();
                        }
                    }
                });
            }
        });
        mAlertDialog.show();
        // The preference is written right after the dialog appears, so the reminder counts as seen
        // whichever button is pressed, or if the app is killed first.
        activity.mSp.edit().putBoolean(KEY_PHONE_EDIT_CLOCK_NO_IMPORTANT_TIPS, true).commit();
    }

    //保存前移动到指定位置
    private void moveToTarget() {
        // Each wheel's selection listener is fired by hand so startMinute, startHour and the AM/PM
        // half match what the wheels show, even if the user never stopped on an item or a scroll
        // animation is still running.
        if (null != mMin) {
            mMin.setCurrentItem(mMin.getCurrentItem());
            onMiniteItemSelectedListener.onItemSelected(mMin.getCurrentItem());
            mMin.clearAnimation();
        }
        if (null != mHour) {
            mHour.clearAnimation();
            //这个判断是处理手机在24小时 切换到12小时的时候正确处理时间
            if (is24) {
                mHour.setCurrentItem(mHour.getCurrentItem());
            } else {
                mHour.setCurrentItem(mHour.getCurrentItem() - 1);
            }
            onHourItemSelectedListener.onItemSelected(mHour.getCurrentItem());
        }
        // In 12-hour mode the AM/PM wheel is set to 0 when its index is 10000 and to 1 otherwise,
        // and its listener is then fired with that index.
        if (null != mAPM && !is24) {
            if (mAPM.getCurrentItem() == 10000) {
                mAPM.setCurrentItem(0);
            } else {
                mAPM.setCurrentItem(1);
            }
            onAmPmItemSelectedListener.onItemSelected(mAPM.getCurrentItem());
            mAPM.clearAnimation();
        }
    }

    private void initView() {
        // The stored offset is shown with the minute unit, for example a smartOffset of 20 shows
        // as 20 followed by the unit string.
        boolean localSwitch = mSp.getBoolean(PHONE_ALARM_EDITE_RANGE_ISCHECKED, false);
        String timeOffext = mSceneAlarmClock.smartOffset + getString(R.string.minu_unit);
        mSITime.setSubTitle(timeOffext);
        mSITime.setVisibility(localSwitch ? View.VISIBLE : View.GONE);

        initWheelView();

        // Snooze is stored as 9 when on and 0 when off (see onCheckChanged), so only a value of
        // exactly 9 shows the switch as checked.
        mWake.setChecked(mSceneAlarmClock.getLazy() == 9);
        mSmartWakeUp.setChecked(mSceneAlarmClock.getSmartFlag() == 1);
        // 智能唤醒选中，唤醒时间范围才可见
        mSITime.setVisibility(mSceneAlarmClock.getSmartFlag() == 1 ? View.VISIBLE : View.GONE);

        // Looks the ringtone up under device type -1 by its seqid; when it is not found, the
        // default phone alarm name is shown.
        SleepMusic music = GlobalInfo.getMusic((short) -1, (short) mSceneAlarmClock.getMusicSeqid());
        if (null != music) {
            mSIMusic.setSubTitle(music.name);
        } else {
            mSIMusic.setSubTitle(getString(R.string.default_phone_alarm_music_name));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The phone alarm uses a Device with type -1 to get an AppManager. The callback is
        // registered here and removed in onPause, so save results are only handled while the
        // activity is in the foreground.
        Device device = new Device();
        device.deviceType = -1;
        mDeviceManager = (AppManager) DeviceManager.getManager(this, device);
        mDeviceManager.registCallBack(mCallback, TAG);
    }

    private void initWheelView() {
        // In 12-hour mode the default half comes from the stored time: for example 19:30 is not
        // AM, so defaultItem is 1.
        int[] apmArray = SleepaceApplication.getAPM();
        is24 = TimeUtill.HourIs24();
        int hour = mSceneAlarmClock.getHour();
        lastPosition = hour;
        int mins = mSceneAlarmClock.getMinute();
        int defaultItem = 0;
        if (!is24) {
            if (!TimeUtill.isAM(hour, mins)) {
                defaultItem = 1;
            } else {
                defaultItem = 0;
            }
        }
        // A half saved under TAG by an earlier checkBeforeExit wins over the one worked out from
        // the hour.
        item = mSp.getInt(TAG, defaultItem);
        newItem = item;
        // The modulo turns an hour of 24 into 0, so 24 and 0 land on the same wheel slot.
        hour = hour % 24;
        if (!is24) {
            // 12-hour mapping onto the 1..12 adapter, where index 0 shows 1: hour 0 or 12 goes to
            // index 11 (shows 12), hour 7 to index 6 (shows 7), and hour 19 to 19 - 13 = 6 (also
            // shows 7, with PM on the other wheel).
            if (hour == 0 || hour == 12 || hour == 24) {
                mHour.setCurrentItem(11);
            } else if (hour < 12) {
                mHour.setCurrentItem(hour - 1);
            } else {
                mHour.setCurrentItem(hour - 13);
            }

        } else {
            mHour.setCurrentItem(hour);
        }
        mHour.setTextSize(20);
        mHour.setCyclic(true);
        mHour.setOnItemSelectedListener(onHourItemSelectedListener);
        mMin.setCurrentItem(mins);
        // Current items are set before the adapters are attached; the hour adapter is chosen last,
        // 0..23 or 1..12, depending on the clock format.
        mMin.setAdapter(new NumericWheelAdapter(0, 59));
        mMin.setTextSize(20);
        mMin.setCyclic(true);
        mMin.setOnItemSelectedListener(onMiniteItemSelectedListener);
        mAPM.setCurrentItem(item);
        mAPM.setAdapter(new NumericWheelAdapter(apmArray, 0));
        mAPM.setTextSize(20);
        mAPM.setCyclic(false);
        mAPM.setOnItemSelectedListener(onAmPmItemSelectedListener);
        // The 24-hour layout hides the AM/PM wheel and uses different scroll rates from the
        // 12-hour layout.
        if (is24) {
            mHour.setAdapter(new NumericWheelAdapter(0, 23));
            mHour.setRate(1.25f);
            mMin.setRate(0.5f);
            mAPM.setVisibility(View.GONE);
        } else {
            mHour.setAdapter(new NumericWheelAdapter(1, 12));
            mHour.setRate(1.5f);
            mMin.setRate(1f);
            mAPM.setRate(0.5f);
            mAPM.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is not called for the back key, so the default close does not happen, and the
        // screen closes only through checkBeforeExit and its dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkBeforeExit(true);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            // With the 0..59 adapter, the wheel index is the minute itself.
            mSceneAlarmClock.startMinute = index;
        }
    };
    private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            // Stores the raw wheel index; in 12-hour mode it becomes a 24-hour hour only in
            // checkBeforeExit. When ScrollAPM decides the scroll crossed noon or midnight, it
            // reports the half through setTime.
            mSceneAlarmClock.startHour = index;
            if (!TimeUtill.HourIs24()) {
                SleepUtil.ScrollAPM(index, lastPosition, newItem, mAPM,
                        new SleepUtil.changeTime() {
                            @Override
                            public void changeTime(boolean is) {
                                setTime(is);
                            }
                        });
                lastPosition = index;
            }
        }
    };
    private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            // An index of 10000 is passed on as AM (true); any other index is passed as PM.
            boolean ischeck = (index == 10000);
            setTime(ischeck);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_edit_clock_music:
                // Describes the current ringtone (alarm type, local source, seqid, volume) so
                // SelectMusic2Activity can preselect it; the result comes back in onActivityResult
                // under request code 1017.
                Music music = new Music();
                music.musicType = Music.MusicType.ALARM;
                music.musicFrom = Music.MusicFrom.LOCAL;
                music.musicFromConfig = new Music.MusicFromConfigLocalOther((short) mSceneAlarmClock.getMusicSeqid());
                music.voloume = (byte) mSceneAlarmClock.getVolum();
                Intent intent = new Intent(mContext, SelectMusic2Activity.class);
                intent.putExtra("deviceType", mSceneAlarmClock.getDeviceType());
                intent.putExtra("music", music);
                intent.putExtra("sceneId", 100);
                startActivity4Result(intent, 1017);
                break;
            case R.id.phone_edit_clock_wake_up_time_range:
                showMenu();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the ringtone request is used. The chosen id and volume go into the
        // working copy, so a changed ringtone alone is enough to make checkBeforeExit offer to
        // save.
        if (resultCode == RESULT_OK && requestCode == 1017) {
            Music music = (Music) data.getSerializableExtra("music");
            Log.e(TAG, "onActivityResult=================== music = " + music);
            mSceneAlarmClock.setMusicSeqid(music.musicFromConfig.id);
            mSceneAlarmClock.setVolum(music.voloume);
            // This lookup uses the alarm's own device type, and the subtitle is left blank if no
            // match is found.
            SleepMusic sleepMusic = GlobalInfo.getMusic(mSceneAlarmClock.getDeviceType(), (short) mSceneAlarmClock
                    .getMusicSeqid());
            if (null != sleepMusic) {
                mSIMusic.setSubTitle(sleepMusic.name);
            } else {
                mSIMusic.setSubTitle("");
            }
        }
    }

    /**
     * Shows a bottom-sheet dialog with a wheel of the mAidingTimes choices. Cancel leaves
     * smartOffset unchanged, and Complete writes the wheel's current item into both the subtitle
     * and smartOffset.
     */
    public void showMenu() {
        final CommonDialog dialog = new CommonDialog(this, R.style.DateDialog,
                R.layout.dialog_time_frame_select,
                1.0f);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.common_dialog_style);
        dialog.setMethod(new CommonDialog.Method() {
            @Override
            public void setView(final CommonDialog dialog, View view) {
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_cancel)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSITime.setSubTitle(mWv.getCurrentItem() + getString(R.string.minu_unit));
                                dialog.dismiss();
                                mSceneAlarmClock.smartOffset = mWv.getCurrentItem();
                            }
                        });
                mWv = (WheelView) view.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time);
                // Preselects the slot whose value matches the stored offset: for example a
                // smartOffset of 20 selects index 1; with no match, the wheel keeps its default
                // item.
                for (int i = 0; i < mAidingTimes.length; i++) {
                    if (mSceneAlarmClock.smartOffset == mAidingTimes[i]) {
                        mWv.setCurrentItem(i);
                    }
                }
                mWv.setType(4);
                mWv.setAdapter(new NumericWheelAdapter(mAidingTimes, 0));
                mWv.setLineSpacingMultiplier(2.5f);
                mWv.setType(4);
                mWv.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                    }
                });
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Set to true just before either exit dialog is shown; the retry buttons call finish() only
     * while it is still false.
     */
    private boolean isExist = false;

    /**
     * Runs all save outcomes and exit dialogs on the main thread, because the device callback and
     * checkBeforeExit post messages here instead of changing the UI directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SAVE_SUCCESS:
                    hideLoading();
                    // After a save, the initial alarm matches the saved one, so a later pass
                    // through checkBeforeExit finds no change and just finishes.
                    mInitSceneAlarmClock.copy(mSceneAlarmClock);
                    // The first successful save shows the reminder, whose buttons finish this
                    // activity; later saves finish right away.
                    if (!noticeTips) {
                        noticeTips = true;
                        showTips(PhoneEditClockActivity.this);
                    }else{
                        PhoneEditClockActivity.this.finish();
                    }
                    break;
                case MSG_SAVE_FAIL:
                    // A failure that arrives after the activity has gone is ignored, so no toast
                    // or finish runs on a dead activity.
                    if(!ActivityUtil.isActivityAlive(PhoneEditClockActivity.this)){
                        return;
                    }
                    hideLoading();
                    Toast.makeText(PhoneEditClockActivity.this, getString(R
                            .string.failed_save_try_again), Toast.LENGTH_SHORT).show();
                    PhoneEditClockActivity.super.finish();
                    break;
                case MSG_SEND_SAVE_DIALOG:
                    isExist = true;
                    PhoneEditClockActivity.this.showCheckDialog();
                    break;
                case MSG_SEND_BACK_DIALOG:
                    isExist = true;
                    PhoneEditClockActivity.this.showCheckDialogFalse();
                    break;
            }
        }
    };

    private void checkBeforeExit(boolean isBack) {
        // Syncs the working copy with the wheels first, so the comparison and the upload use what
        // the screen shows.
        moveToTarget();

        // Converts the 12-hour selection to 24 hours. With PM (newItem 1), 7 becomes 19 and 12
        // becomes 24, which is then mapped to 12 (noon). With AM, 12 maps to 0 (midnight).
        if (!TimeUtill.HourIs24()) {
            if (newItem == item) {
                if (newItem == 1) {
                    mSceneAlarmClock.startHour = mSceneAlarmClock.startHour
                            + 12;
                }
            } else {
                if (newItem == 1) {
                    mSceneAlarmClock.startHour = mSceneAlarmClock.startHour
                            + 12;
                }
            }
            if (mSceneAlarmClock.startHour == 24) {
                mSceneAlarmClock.startHour = 12;
            } else if (mSceneAlarmClock.startHour == 12) {
                mSceneAlarmClock.startHour = 0;
            }
            // Saves the resulting half under TAG so initWheelView restores the same AM/PM choice
            // next time.
            if (mSceneAlarmClock.startHour < 12) {
                mSp.edit().putInt(TAG, 0).commit();
            } else if (mSceneAlarmClock.startHour >= 12) {
                mSp.edit().putInt(TAG, 1).commit();
            }
            if (mSceneAlarmClock.startHour > 24) {
                mSceneAlarmClock.startHour = mSceneAlarmClock.startHour
                        - 12;
            }
        }

        // No change means the activity closes without saving or any dialog.
        if (mInitSceneAlarmClock.equals(mSceneAlarmClock)) {
            super.finish();
        } else {
            // Any saved change also turns the alarm on.
            mSceneAlarmClock.setIsOpen(1);
            if (isBack) {
                // The back path asks first, through showCheckDialog; the save path skips the
                // question.
                mHandler.sendEmptyMessage(MSG_SEND_SAVE_DIALOG);
            } else {
                //用户一旦选择保存，就要判断是否有网络,没网络就不能保存,也不退出
                mSceneAlarmClock.setDeviceId(String.valueOf(GlobalInfo.user.getUserId()));
                // Without a network the alarm is not sent and the screen stays open behind the
                // retry dialog; otherwise the result comes through mCallback type 5002.
                if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
                    mHandler.sendEmptyMessage(MSG_SEND_BACK_DIALOG);
                    return;
                }
                showLoading(R.string.waiting);
                mDeviceManager.alarmUpdate(mSceneAlarmClock);
            }
        }
    }

    /**
     * Network and save failure dialog. The left button closes without saving. The right button
     * dismisses and runs checkBeforeExit(false) again, which re-checks the network and resends if
     * anything is still changed.
     */
    private void showCheckDialogFalse() {
        String title = getString(R.string.net_failed_try_layter);
        DialogUtil.showSaveAndNetDialog(this, title, getString(R.string.try_next_time),
                getString(R.string.retry), new DialogUtil.AlertDialogListener() {
                    @Override
                    public void leftButton(CommonDialog dialog_exit) {
                        super.leftButton(dialog_exit);
                        PhoneEditClockActivity.super.finish();
                    }

                    @Override
                    public void rightButton(CommonDialog dialog_exit) {
                        super.rightButton(dialog_exit);
                        // The handler sets isExist before showing this dialog, so on that path
                        // retry does not finish and goes on to resave.
                        if (!isExist) {
                            finish();
                        }
                        dialog_exit.dismiss();
                        checkBeforeExit(false);
                    }

                    @Override
                    public void onConfirm() {
                    }
                });
    }

    /**
     * Unsaved-changes dialog from the back path. The left button discards the changes and closes.
     * The right button saves: it checks the network, and on success sends the alarm and waits for
     * mCallback.
     */
    private void showCheckDialog() {
        String title = getString(R.string.content_modify_save);
        DialogUtil.showSaveAndNetDialog(this, title, getString(R.string.no_save),
                getString(R.string.save), new DialogUtil.AlertDialogListener() {
                    @Override
                    public void leftButton(CommonDialog dialog_exit) {
                        super.leftButton(dialog_exit);
                        PhoneEditClockActivity.super.finish();
                    }

                    @Override
                    public void rightButton(CommonDialog dialog_exit) {
                        super.rightButton(dialog_exit);
                        mSceneAlarmClock.setDeviceId(String
                                .valueOf(GlobalInfo.user.getUserId()));
                        if (NetUtils.getNetworkType(PhoneEditClockActivity.this) == NetUtils
                                .NetworkType.NETTYPE_NONET) {
                            // The nested retry button here only dismisses, without resending, so
                            // the user has to start the save again.
                            String title = getString(R.string.net_failed_try_layter);
                            DialogUtil.showSaveAndNetDialog(PhoneEditClockActivity.this, title,
                                    getString(R.string.try_next_time),
                                    getString(R.string.retry),
                                    new DialogUtil.AlertDialogListener() {
                                        @Override
                                        public void leftButton(CommonDialog dialog_exit) {
                                            super.leftButton(dialog_exit);
                                            PhoneEditClockActivity.super.finish();
                                        }

                                        @Override
                                        public void rightButton(CommonDialog dialog_exit) {
                                            super.rightButton(dialog_exit);
                                            if (!isExist) {
                                                finish();
                                            }
                                            dialog_exit.dismiss();
                                        }

                                        @Override
                                        public void onConfirm() {
                                        }
                                    });
                            return;
                        }
                        mDeviceManager.alarmUpdate(mSceneAlarmClock);
                        showLoading(R.string.waiting);
                    }

                    @Override
                    public void onConfirm() {
                    }
                });
    }

    @Override
    public void onCheckChanged(SlipButton sb, boolean isChecked) {
        switch (sb.getId()) {
            case R.id.sb_wake_up_later:
                // Uses the same 9/0 snooze values and 1/0 smart flag that initView reads; turning
                // smart wake off also hides the wake range item.
                mSceneAlarmClock.setLazy(isChecked ? 9 : 0);
                break;
            case R.id.sb_wake_up_smart_awake:
                mSceneAlarmClock.setSmartFlag(isChecked ? 1 : 0);
                mSITime.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * Callbacks that arrive after the activity is gone are dropped. Type 5002 is the only type
     * handled: it hides loading, then posts success, or posts the network retry dialog for any
     * failure.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onDataCallback(CallbackData data) {
            if(!ActivityUtil.isActivityAlive(PhoneEditClockActivity.this)){
                return;
            }
            switch (data.getType()) {
                case 5002:
                    hideLoading();
                    if (data.isSuccess()) {
                        // A successful save marks the phone alarm as valid and sets mStart, but
                        // only when GlobalInfo.getSceneStatus() is true.
                        if (GlobalInfo.getSceneStatus()) {
                            GlobalInfo.setPhoneAlarmValid(true);
                            GlobalInfo.mStart = true;
                        }
                        mHandler.sendEmptyMessage(MSG_SAVE_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(MSG_SEND_BACK_DIALOG);
                    }
                    break;
            }
        }

        @Override
        public void onStateChange(IDeviceManager manager, String address, CONNECTION_STATE state) {

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; a save result that arrives while paused is not
        // received.
        mDeviceManager.unRegistCallBack(mCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any loading dialog still showing from a save or from the music task, so it does
        // not outlive the window.
        hideLoading();
    }

    // 根据上午/下午调整起始小时
    private void setTime(boolean isAm) {
        // PM adds 12 only to hours below 12, and AM subtracts 12 only from hours above 12. For
        // example, 7 becomes 19 for PM and 19 becomes 7 for AM, while 12 is left alone either way.
        // newItem records the chosen half for checkBeforeExit.
        if (!isAm) {
            if (mSceneAlarmClock.startHour < 12) {
                mSceneAlarmClock.startHour = mSceneAlarmClock.startHour + 12;
            }
            newItem = 1;
        } else {
            if (mSceneAlarmClock.startHour > 12) {
                mSceneAlarmClock.startHour = mSceneAlarmClock.startHour - 12;
            }
            newItem = 0;
        }
    }

    /**
     * Downloads the alarm music list for one device type, shows loading while it runs, and then
     * refreshes the ringtone subtitle.
     */
    class GetMusicListTask extends AsyncTask<Void, Void, List<SleepMusic>> {
        /**
         * 设备类型
         */
        private short deviceType;

        GetMusicListTask(short deviceType) {
            this.deviceType = deviceType;
        }


        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected List<SleepMusic> doInBackground(Void... params) {
            ArrayList<SleepMusic> list = null;
            String language = Locale.getDefault().getLanguage();
            // The cached version is stored per device type and language, for example
            // "musicVersion_3_en". It is sent with the request so the server can tell which list
            // version the app already has.
            long musicVersion = SPUtils.get("musicVersion_" + deviceType + "_"
                    + language, 0L).longValue();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("musicVersion", musicVersion);
            map.put("deviceType", deviceType);
            String url = WebUrlConfig.URL_MUSIC_LIST;
            String result = NetUtils.post(url, map);
            LogUtil.saveLog("music_" + deviceType, result);
            list = JsonParser.parseMusic(Music.MusicType.ALARM, result);
            // A size of -1 marks a failed parse, as opposed to an empty list; only a list with at
            // least one item updates the stored version and response.
            int size = (null == list) ? -1 : list.size();
            LogUtil.log(TAG + " download music size1:" + size);
            // 若从网络拿到数据，则新数据存入本地
            if (size > 0) {
                try {
                    // If the response cannot be parsed as JSON, the version read from preferences
                    // is saved back unchanged.
                    JSONObject json = new JSONObject(result);
                    // 使用服务器返回的musicVersion
                    musicVersion = json.optJSONObject("data").optLong("musicVersion");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SPUtils.save("musicVersion_" + deviceType + "_" + language,
                        musicVersion);
                SPUtils.save("music_" + deviceType + "_" + language, result);
            }

            if (list != null) {
                // Any non-null list, even an empty one, replaces the cache SelectMusic2Activity
                // reads for this device type.
                SelectMusic2Activity.cachesList.put(deviceType, list);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<SleepMusic> sleepMusicList) {
            hideLoading();
            // 选择铃声默认文字显示处理
            SleepMusic sleepMusic = GlobalInfo.getMusic((short) -1, (short) mSceneAlarmClock.getMusicSeqid());
            if (null != sleepMusic) {
                mSIMusic.setSubTitle(sleepMusic.name);
            } else {
                mSIMusic.setSubTitle(getString(R.string.default_nox2_alarm_music_name));
            }
        }
    }
}
