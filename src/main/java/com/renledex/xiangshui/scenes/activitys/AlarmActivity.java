/*
 * Full-screen alarm screen that rings a clock passed as a Serializable extra, shows the current
 * time, and lets the user snooze or dismiss it. init sets lock-screen window flags and binds
 * views, then initUI takes a wake lock, starts the ring through CentralManager and arms the
 * timers, all posted on one Handler. In lazy mode a tap on the background, or a six-minute
 * timeout, stops the music and runs a per-second countdown that rings again, for at most five
 * snoozes. Dragging the close handle more than 100 pixels right dismisses through closeClock,
 * which stops everything and uploads the wake-up time; onDestroy runs it if the alarm is not over
 * yet.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 功能: 闹钟界面 <BR>
 */
public class AlarmActivity extends BaseActivity {

    /**
     * Intent extra key for the SceneAlarmClock to ring; initUI finishes at once when it is absent.
     */
    public static final String EXTRA_ALARM = "extra_alarm";

    /**
     * Main-thread handler for every timer here: the minute clock update, the per-second snooze
     * countdown, the six-minute auto-snooze and the dismiss task.
     */
    private Handler handler = new Handler();
    private TextView  tvHour;
    private TextView tvMinute;
    private TextView tvApm;
    private TextView tvTips;

    private View parent;
    private View closeAlarmView;

    /**
     * Set once the alarm is shut down or was never started; onDestroy checks it so a swipe
     * dismissal is not shut down a second time.
     */
    private boolean clockOver=false;

    private SceneAlarmClock clock;
    private Music music = new Music();

    private PowerManager.WakeLock wakeLock;
    private ActivityManager activityManger;
    private CentralManager centralManager;

    @Override
    public void init(Bundle savedInstanceState) {

        //记录闹铃响时间戳
        SPUtils.saveFlagTimestap("CLOCK_RING_TIMESTEP");
        //锁屏时也显示界面并点亮屏幕
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD //解除无密码保护的键盘锁
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED //锁屏时显示当前的Activity
                |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON //显示时点亮屏幕
                |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON  //保持屏幕常亮

        );
        setContentView(R.layout.activity_alarm);
        // findView must run before initListener and initUI, which use the views it looks up.
        findView();
        initListener();
        initUI();
        //停止时间页面的更新
        LogUtil.logTemp(TAG+"      闹钟初始化");
        sendBroadcast(new Intent("action_brocast_stop_time_tick"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.parent) {
            onSleepClick();
        }
    }

    public void findView() {
        parent = findViewById(R.id.parent);
        tvHour = (TextView) findViewById(R.id.tv_hour);
        tvMinute = (TextView) findViewById(R.id.tv_minute);
        tvApm = (TextView) findViewById(R.id.time_unit);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        closeAlarmView = findViewById(R.id.close_alarm);
        ImageView ivPic = (ImageView) findViewById(R.id.iv_alarm_pic);
        SleepUtil.MeasureIv(this, ivPic, R.drawable.scene_pic_phonealarm_bg);
    }

    public void initListener() {
        closeAlarmView.setOnTouchListener(onTouchListener);
    }

    public void initUI() {
        //点亮屏幕动作，激活cpu
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, so together with the window
        // flags the ring appears on a sleeping, locked device.
        wakeLock = pm.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK,
                TAG);
        // Without reference counting the extra acquire() at each snooze end does not stack, so one
        // release in closeClock frees the lock.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        activityManger = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        clock = (SceneAlarmClock) getIntent().getSerializableExtra(EXTRA_ALARM);

        LogUtil.log(TAG + " initUI clock:" + clock);
        // No clock to ring: release the lock and finish; clockOver is set first so onDestroy skips
        // closeClock, which would use the still-null centralManager.
        if (clock == null) {
            clockOver = true;
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
            finish();
            return;
        }

        // A positive lazy value is the snooze length in minutes; only then does tapping the
        // background snooze.
        if (clock.getLazy() > 0) {
            parent.setOnClickListener(this);// 开启懒人模式，注册点击事件
        }
        clockOver = false;

        setCurTime();

        if (clock.getLazy() > 0) {
            // Lazy mode fixes the ring count: startMusic decrements before each ring, so
            // successive rings see cycle 5, 4, 3, 2, 1, 0, and onSleepClick, which needs cycle >
            // 0, allows five snoozes.
            clock.setCycle(6);
        } else {
            tvTips.setVisibility(View.GONE);
        }

        centralManager = SceneUtils.getCenteralManager(mContext, 100);
        centralManager.setSender(TAG);
        centralManager.sleepAidStop(false);

        music.musicType = Music.MusicType.ALARM;
        music.musicFrom = Music.MusicFrom.LOCAL;
        // The ring is a local track picked by the clock's music seqid, narrowed to short, at the
        // clock's volume narrowed to byte.
        music.musicFromConfig = new Music.MusicFromConfigLocalOther((short) clock.getMusicSeqid());
        music.voloume = (byte) clock.getVolum();

        LogUtil.log(TAG + " initUI music:" + music);
        startMusic();

        //收到闹钟的情况下，将该全局变量置为false
        if (SceneUtils.getAlarmDeviceType(100)==-1 && GlobalInfo.getSceneStatus()){
            GlobalInfo.mNoStartAlarmShow=false;
        }
    }

    /**
     * Starts one ring and spends one cycle; in lazy mode with cycle still >= 0 it resets the
     * countdown to lazy * 60 seconds (5 minutes gives 300) and arms the six-minute auto-snooze.
     */
    private void startMusic() {
        LogUtil.logTemp(TAG+"   打开音乐");
        centralManager.musicStart(music);
        clock.setCycle(clock.getCycle() - 1);
        if (clock.getLazy() > 0 && clock.getCycle() >= 0) {
            greedyTime = clock.getLazy() * 60;
            handler.postDelayed(mMusicStopRunnable, MUSIC_CONTINUE_TIME);
        }
    }

    /**
     * Six minutes in milliseconds: 1000 * 6 * 60 = 360000.
     */
    private static final int MUSIC_CONTINUE_TIME = 1000 * 6 * 60;// 持续时间

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the newest intent for later getIntent() calls; the clock extra is read only in
        // initUI, so a ring already on screen keeps its clock.
        setIntent(intent);
    }

    private Runnable mUpdateCurTimeRunnable = new Runnable() {
        @Override
        public void run() {
            setCurTime();
        }
    };

    /**
     * Shows hour and minute, 24-hour or with an AM/PM label per the system setting, then reposts
     * itself for the next minute.
     */
    private void setCurTime() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        if (DateFormat.is24HourFormat(mContext)) {
            tvApm.setVisibility(View.GONE);
            tvHour.setText(StringUtil.DF_2.format(hour));
        } else {
            tvApm.setVisibility(View.VISIBLE);
            if (TimeUtill.isAM(hour, minute)) {
                tvApm.setText(R.string.am);
            } else {
                tvApm.setText(R.string.pm);
            }
            tvHour.setText(String.valueOf(TimeUtill.getHour12(hour)));
        }
        tvMinute.setText(StringUtil.DF_2.format(minute));

        // Example: at 07:30:42.500 the calendar becomes 07:30:00.500, then 07:31:00.500, so the
        // next update is posted about 18 seconds later; milliseconds are kept, so it lands half a
        // second into the minute.
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.MINUTE, 1);
        long delay = c.getTimeInMillis() - System.currentTimeMillis();
        handler.postDelayed(mUpdateCurTimeRunnable, delay);// 下一分钟开始时更新时间
    }

    // 懒人模式相关变量定义 start
    private int greedyTime;// 懒人时间  秒
    /**
     * Resting position of the close handle; originalX == 0 means not yet recorded, so the first
     * ACTION_DOWN captures it.
     */
    private int originalX;
    private int originalY;
    /**
     * Last touch x inside the handle, used to turn each move into a rightward step.
     */
    private int startX;
    /**
     * True while a snooze countdown runs; keeps a second tap from restarting it.
     */
    private boolean isGreedySleep = false;

    //懒人时间到
    private Runnable mMusicStopRunnable = new Runnable() {
        @Override
        public void run() {
            // Resets the countdown to the full snooze length, then snoozes as a tap would;
            // onSleepClick ignores it once no cycles are left.
            greedyTime = clock.getLazy() * 60;
            onSleepClick();
        }
    };

    /**
     * Cancels the pending auto-snooze, stops the music and starts the countdown; does nothing when
     * cycle is 0 or a countdown is already running.
     */
    protected void onSleepClick() {
        LogUtil.log(TAG + " sleep again-----------clock:" + clock);
        // 贪睡闹钟
        if (clock.getCycle() > 0 && !isGreedySleep) {
            isGreedySleep = true;
            handler.removeCallbacks(mMusicStopRunnable);

            centralManager.musicStop(music);

            updateGreedyTime();
        }
    }
    // 懒人模式相关变量定义 end

    private void updateGreedyTime() {
        // Runs once per second through updateTimeTask; without lazy mode there is no countdown to
        // show.
        if (clock.getLazy() == 0) {
            return;
        }
        LogUtil.log(TAG + " updateGreedyTime greedyTime:" + greedyTime + ",cycle:" + clock.getCycle());
        // Example: greedyTime 300 gives min 5, sec 0 and the tip argument -5:00; the next tick
        // shows -4:59.
        if (greedyTime > 0) {
            int min = greedyTime / 60;
            int sec = greedyTime % 60;
            String time = getString(R.string.greedy_slee_time,"-" + min + ":" + StringUtil.DF_2.format(sec));
            tvTips.setText(time);
            greedyTime--;
            handler.postDelayed(updateTimeTask, 1000);// 更新时间
        } else {
            // Countdown over: wake the screen again, bring this task to the front in case the user
            // left it, ring again, and show whether another snooze remains.
            isGreedySleep = false;
            if (wakeLock != null) {
                wakeLock.acquire();
            }
            activityManger.moveTaskToFront(getTaskId(), 0);

            startMusic();

            // 如果可以睡多次
            if (clock.getCycle() > 0) {
                tvTips.setText(R.string.click_sleep);
            } else {
                tvTips.setText(null);
            }
        }

    }

    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            updateGreedyTime();
        }
    };

    /**
     * Drag-to-dismiss on the close handle: moves only shift it right by the step since the last
     * event; on release or cancel a shift over 100 pixels from rest posts closeClockTask, and the
     * handle always snaps back. Returning true claims the whole gesture so MOVE and UP keep
     * arriving.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = (int) e.getX();
                    if (originalX == 0) {
                        originalX = (int) closeAlarmView.getX();
                        originalY = (int) closeAlarmView.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (closeAlarmView.getX() - originalX > 100) {
                        // Removing first keeps a repeated release from queuing the dismissal
                        // twice.
                        handler.removeCallbacks(closeClockTask);
                        handler.post(closeClockTask);
                    }
                    closeAlarmView.layout(originalX, originalY, originalX + closeAlarmView.getWidth(), originalY + closeAlarmView.getHeight());
                    break;
                case MotionEvent.ACTION_MOVE:
                    int nowX = (int) e.getX();
                    int disX = nowX - startX;
                    if (disX > 0) {
                        int newX = (int) (closeAlarmView.getX() + disX);
                        closeAlarmView.layout(newX, originalY, newX + closeAlarmView.getWidth(), originalY + closeAlarmView.getHeight());
                        startX = nowX;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Closes the alarm, returns to MainActivity with the activities above it cleared, and finishes
     * this screen.
     */
    private Runnable closeClockTask = new Runnable() {
        @Override
        public void run() {
            closeClock("closeClockTask");
            Intent intent = new Intent(AlarmActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //清除栈中位于其上的Activity
            startActivity4I(intent);
            finish();
        }
    };

    /**
     * 关闭闹钟。
     */
    private void closeClock(String from) {
        // Cancels the countdown and auto-snooze before stopping the music so neither can restart
        // it; the wake lock is released only if held.
        LogUtil.log(TAG + " closeClock---------------from:" + from);
        handler.removeCallbacks(updateTimeTask);
        sendBroadcast(new Intent("action_brocast_alarm_stop"));
        handler.removeCallbacks(mMusicStopRunnable);
        centralManager.musicStop(music);
        if (wakeLock!=null && wakeLock.isHeld()){
            wakeLock.release();
            wakeLock = null;
        }
        clockOver = true;

        DeviceType.isZ5(SceneUtils.getMonitorDeviceType(100));
        // 上传起床时间
        new Thread(){
            public void run() {
                // Wake-up time in Unix seconds; the post runs off the main thread, where Android
                // forbids network calls, and sends seqid 0 when there is no clock.
                long currenttimestap=System.currentTimeMillis()/1000;
                long seqid=clock != null ? clock.seqid : 0;
                HashMap<String,Object> params=new HashMap<String,Object>();
                params.put("clockSeqid", String.valueOf(seqid));
                params.put("wakeupTime", String.valueOf(currenttimestap));
                NetUtils.post("/pro/other/wakeupTime/add", params);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the self-reposting minute update.
        handler.removeCallbacks(mUpdateCurTimeRunnable);

        LogUtil.log(TAG + " onDestroy----------------clockOver:" + clockOver);
        // Covers exits other than the swipe, such as the system destroying the screen, so the
        // music stops and the wake lock is released.
        if (!clockOver) {
            closeClock("onDestroy");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the back key so the alarm cannot be left that way; other keys get default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
