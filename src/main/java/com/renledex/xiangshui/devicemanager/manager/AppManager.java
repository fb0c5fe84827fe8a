/*
 * Runs phone-only sleep monitoring, sleep-aid music and alarm handling behind the device-manager
 * interfaces, reporting results to listeners as CallbackData through dataCallback. While
 * monitoring, the accelerometer listener converts samples to g and queues them. A worker thread
 * drains that queue into the native phone algorithm, pushes sleep and wake flags as real-time
 * callbacks, and stops the scene after 16 hours. stopSleep ends the worker and asks the algorithm
 * for a final result, which upLoadHistory turns into a report. Music goes through one shared
 * MusicPlayer, and timeTick accumulates sleep-aid time against a per-config minute limit. The
 * sensor manager and the sample queue exist only after the DeviceService binding connects, so
 * monitoring needs that binding first.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ClientAnalyzeData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.MusicPlayer;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IAlarmManager;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.devicemanager.interfs.ISleepAidManager;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.jni.AlgorithmUtils;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmOut;
import com.renledex.xiangshui.scenes.activitys.AlarmActivity;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.AppSleepTestFile;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.TraceLog;

import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * App监测管理类，集成监测、助眠、闹钟等功能
 */
public class AppManager extends DeviceManager implements IMonitorManager, ISleepAidManager, IAlarmManager {
    /**
     * 监测睡眠类型
     */
    public static final byte TYPE_MONITOR_SLEEP = 2;
    /**
     * 放置手机测试类型
     */
    public static final byte TYPE_MONITOR_TEST = 5;
    /**
     * APP最大监测时间，单位：小时
     */
    private static final int MAX_SLEEP_TIME = 16;
    /**
     * APP最大助眠时间
     */
    private static final int MAX_SLEEP_AID_TIME = 45;
    private static final byte MIN_REALTIME = 10;
    /**
     * 正在运行的音乐
     */
    private Music mPlayingMusic;
    /**
     * 音乐播放器
     */
    private MusicPlayer mMusicPlayer;
    /**
     * 音量管理器
     */
    AudioManager mAudioManager;
    private DeviceService mService;
    private static AppManager instance;
    private Sensor accelerometerSensor;
    private SensorManager sensorManager;
    private SceneAlarmClock mAlarm;
    private AppSleepTestFile testFile;
    private final int frequency = 31250;
    private static final int UPDATE = 0x01;
    private byte mMonitorType = TYPE_MONITOR_SLEEP;
    private boolean playMusicOperResponse = true;
    /**
     * Built with the default constructor, so it runs on the Looper of the thread that creates the
     * singleton. Each UPDATE message becomes a progress broadcast.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE) {
                mContext.sendBroadcast(new Intent("broadcast_music_progress_update"));
            }
        };
    };

    /**
     * Reposts itself every 1000 ms and posts UPDATE each time, so progress broadcasts go out once
     * a second until resetProgressRunnable removes it. Removing and reposting it, as the PLAYING
     * state handler does, keeps only one chain running.
     */
    Runnable updateThread = new Runnable() {
        public void run() {
            mHandler.postDelayed(updateThread, 1000);
            mHandler.sendEmptyMessage(UPDATE);
        }
    };
    /**
     * Bounded to 10240 entries when the service connects. At the 32 Hz sampling rate that holds
     * about 320 seconds of backlog. offer in the sensor listener drops samples once the queue is
     * full.
     */
    private BlockingQueue<float[]> dataQueue;
    /**
     * Set by stopSleep and release to end the worker's outer loop. The worker checks it only
     * between batches, after a poll comes back empty.
     */
    private boolean writeOver = false;
    private Thread writeThread;
    /**
     * Counts consecutive empty batches in sleep mode. It resets to zero whenever a batch delivered
     * samples, and startSleep also zeroes it.
     */
    private int failCount = 0;
    /**
     * Worker body started by startSleep. The outer loop re-checks writeOver, and the inner loop
     * feeds one queued sample per pass into the shared input 'in'.
     */
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            try {
                byte singleMonitorType = mMonitorType;
                outer:
                while (!writeOver) {
                    // Samples fed in this batch; only counted in sleep mode (flag 2). In test mode
                    // it stays 0.
                    int countNumber = 0;
                    // Re-enabling wake notices at each batch lets a later alarm window send them
                    // again. mWakeupNoticeCount is not reset here, so after the first two notices
                    // a single further notice sets the flag again.
                    mIsWakeup = false;
                    while (true) {
                        // The algorithm's control flag follows mMonitorType: 2 for sleep
                        // monitoring, 5 for the placement test. Other operations (0, 1, 3) are
                        // issued only through the helper methods below with fresh input objects.
                        in.flag_control = mMonitorType;
                        // A 20 ms wait with no sample ends the batch. In sleep mode it is followed
                        // by a 5 s pause, so the worker idles in 5 s steps when no data arrives.
                        float[] data = dataQueue.poll(20, TimeUnit.MILLISECONDS);
                        if (data == null) {
                            if (in.flag_control == 2) {
                                SystemClock.sleep(5000);
                                // countNumber is 0 only when this batch produced no samples at
                                // all. A batch that delivered data clears failCount instead.
                                if (countNumber == 0) {
                                    failCount++;
                                    // The worker only exits here when collectState is false and
                                    // failCount has reached 5 or more. While collection is on, it
                                    // keeps waiting however many batches come back empty.
                                    if (failCount == 2 || failCount < 5 || collectState) {
                                        continue outer;
                                    } else {
                                        writeOver = true;
                                        writeThread = null;
                                        break outer;
                                    }
                                } else {
                                    failCount = 0;
                                }
                            }
                            // 没有数据时回到外层循环，重新检查是否结束
                            continue outer;
                        }
                        // Axes are already in g, converted by the sensor listener.
                        in.xdata = data[0];
                        in.ydata = data[1];
                        in.zdata = data[2];
                        // Gives the algorithm a smart-wake window only when the merged alarm is
                        // smart and currently inside its window. For example, a smartOffset of 30
                        // gives an alarmrange of 1800; otherwise the range is 0.
                        if (mAlarm != null && mAlarm.smartFlag == 1 && mAlarm.isAlarmRunningNow()) {
                            in.alarmrange = mAlarm.smartOffset * 60;
                        } else {
                            in.alarmrange = 0;
                        }
                        // Every sample carries the monitoring start time so the algorithm can
                        // place it in the session.
                        in.num_SDT = mMonitorStartTime;
                        PhoneAlgorithmOut output = AlgorithmUtils.phone(in);
                        // In sleep mode only every second sample (even countNumber) is checked for
                        // flags. In test mode countNumber stays 0, so every sample is checked.
                        if ((countNumber % 2) == 0) {
                            checkToReport(output);
                        }
                        if (in.flag_control == 2) {
                            countNumber ++;
                        }
                        int nowTime = TimeUtill.getCurrentTimeInt();
                        // With times in seconds, the limit is 16 * 60 * 60 = 57600. For example, a
                        // session started at 1000 ends here once the clock passes 58600. The scene
                        // is stopped and the report path runs with no handler, so the result goes
                        // out as callback type 10013.
                        if (nowTime - AppManager.mMonitorStartTime > MAX_SLEEP_TIME * 60 * 60) {
                            LogUtil.logTemp(TAG + "  超过16小时自动结束，生成报告");
                            SceneUtils.getCenteralManager(mContext, 100).sceneStop(100);
                            downHistory(0, 0, null);
                        }
                    }
                }
                LogUtil.log(TAG + " collect data over------fail:" + failCount);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logTemp("手机监测启动异常：" + e.toString());
            }
        }
    };

    /**
     * Gate for the whole monitoring session: the sensor listener queues samples only while it is
     * true, and startSleep and stopSleep use it to ignore repeated calls.
     */
    private boolean collectState = false;
    /**
     * Final algorithm output from stopSleep, consumed and then cleared by upLoadHistory.
     */
    private PhoneAlgorithmOut mAlgorithOut;
    /**
     * Partial wake lock held from startSleep to stopSleep so the worker keeps running with the
     * screen off.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Reused for every sample the worker feeds; the helper methods build their own inputs instead.
     */
    private PhoneAlgorithmIn in = new PhoneAlgorithmIn();
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor == accelerometerSensor) {
                // Samples arriving after stopSleep clears the flag are dropped rather than queued.
                if (collectState) {
                    float[] data = new float[3];
                    // m/s² 换算为 g
                    float ACCELEROMETER_UNIT = 0.10197162F;
                    data[0] = sensorEvent.values[0] * ACCELEROMETER_UNIT;
                    data[1] = sensorEvent.values[1] * ACCELEROMETER_UNIT;
                    data[2] = sensorEvent.values[2] * ACCELEROMETER_UNIT;
                    // Non-blocking, so a full queue silently loses this sample instead of stalling
                    // the sensor thread.
                    dataQueue.offer(data);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    /**
     * Private, so instances come only from getInstance. The passed context supplies the
     * AudioManager and MusicPlayer, while mContext is the application instance. Binding the
     * service here starts the chain that creates the sensor manager and the sample queue.
     */
    private AppManager(Context context) {
        super();
        this.mContext = SleepaceApplication.getInstance();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        connAppService();
        // Starts the once-a-second progress ticker immediately, before any music is playing.
        mHandler.post(updateThread);
        mMusicPlayer = MusicPlayer.getsInstance(context, new MusicPlayer.OnStateChangeListener() {

            @Override
            public void onStateChange(MusicPlayer.MusicPlayState state) {
                // On PLAYING the ticker is restarted and listeners get type 9001 with status 0.
                // INVALID reports type 9001 with status 3; other states send nothing.
                if (state == MusicPlayer.MusicPlayState.PLAYING) {
                    mHandler.removeCallbacks(updateThread);
                    mHandler.post(updateThread);
                    CallbackData cd = new CallbackData();
                    cd.setSender(sender);
                    cd.setStatus(0);
                    cd.setType(9001);
                    dataCallback(cd);
                } else if (state == MusicPlayer.MusicPlayState.INVALID) {
                    CallbackData cd = new CallbackData();
                    cd.setSender(sender);
                    cd.setStatus(3);
                    cd.setType(9001);
                    dataCallback(cd);
                }
            }
        });

    }

    public PhoneAlgorithmOut getmAlgorithOut() {
        return mAlgorithOut;
    }

    public void setmAlgorithOut(PhoneAlgorithmOut mAlgorithOut) {
        this.mAlgorithOut = mAlgorithOut;
    }

    /**
     * Static, so the start time is shared by all users of the class and survives across sessions
     * until the next startSleep.
     */
    public static int getmMonitorStartTime() {
        return mMonitorStartTime;
    }

    public static void setmMonitorStartTime(int mMonitorStartTime) {
        AppManager.mMonitorStartTime = mMonitorStartTime;
    }

    /**
     * Tags every callback from this manager with device type -1 before the parent class dispatches
     * it. Being synchronized serializes callbacks from the worker, executor and main threads.
     */
    @Override
    protected synchronized void dataCallback(CallbackData cd) {
        cd.setDeviceType((short) -1);
        super.dataCallback(cd);
    }

    /**
     * Lazily creates the single instance. Only the first caller's context is used; later contexts
     * are ignored.
     */
    public synchronized static AppManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppManager(context);
        }
        return instance;
    }

    /**
     * Stops the progress broadcasts; the next PLAYING state posts the ticker again.
     */
    private void resetProgressRunnable() {
        mHandler.removeCallbacks(updateThread);
    }

    /**
     * Loads alarms on the executor, from HTTP when a network is available and from local storage
     * otherwise. The list is reported as type 5000 with status 0 whatever its contents.
     */
    @Override
    public void alarmGet() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CallbackData cd = new CallbackData();
                cd.setSender(sender);
                cd.setType(5000);
                List<SceneAlarmClock> alarms;
                boolean isNet = NetUtils.isNetWork(mContext);
                if (isNet) {
                    alarms = alarmGetHttp();
                } else {

                    alarms = AlarmUtils.alarmGetLocal();
                }
                cd.setResult(alarms);
                cd.setStatus(0);
                dataCallback(cd);
            }
        };
        sTheadExecutor.execute(runnable);
    }

    /**
     * Runs on the executor. Success is decided by comparing the HTTP result with the input: when
     * alarmAddHttp returns an object not equal to the passed alarm, the alarm is also saved
     * locally. An equal object is logged as an HTTP error. The outcome is reported as type 5001,
     * with status 0 or 3 and the boolean as result.
     */
    @Override
    public void alarmAdd(final SceneAlarmClock alarm) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CallbackData cd = new CallbackData();
                cd.setSender(sender);
                cd.setType(5001);
                SceneAlarmClock a = alarmAddHttp(alarm);
                boolean b = !a.equals(alarm);
                if (b) {
                    b = alarmAddLocal(alarm);
                } else {
                    LogUtil.logE(TAG + "Http设置闹钟出错");
                }
                if (b) {
                    cd.setStatus(0);
                } else {
                    cd.setStatus(3);
                }
                cd.setResult(b);
                dataCallback(cd);
            }
        };
        sTheadExecutor.execute(runnable);
    }

    /**
     * The HTTP update comes first, and the local copy changes only if it succeeded. On success the
     * start-time-tick broadcast goes out, and the result is reported as type 5002 with status 0 or
     * 3.
     */
    @Override
    public void alarmUpdate(final SceneAlarmClock alarm) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CallbackData cd = new CallbackData();
                cd.setSender(sender);
                cd.setType(5002);
                boolean b = alarmUpdateHttp(alarm);
                if (b) {
                    b = AlarmUtils.alarmUpdateLocal(alarm);
                } else {
                    LogUtil.logE(TAG + "Http更新闹钟出错");
                }
                if (b) {
                    cd.setStatus(0);
                    mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
                } else {
                    cd.setStatus(3);
                }
                dataCallback(cd);
            }
        };
        sTheadExecutor.execute(runnable);
    }

    /**
     * Ignores the passed list and re-merges the alarms from the current scene into mAlarm.
     */
    @Override
    public void alarmReset(List<SceneAlarmClock> alarms) {
        alarmSet();
    }

    /**
     * Synchronous: replaces the locally stored alarms with the list and reports status 0 with
     * result true.
     */
    @Override
    public void alarmUpdate(List<SceneAlarmClock> alarms) {
        AlarmUtils.alarmInitLocal(alarms);
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setStatus(0);
        cd.setResult(true);
        dataCallback(cd);
    }

    /**
     * Runs on the executor. The local alarm is removed only after the HTTP delete succeeds; the
     * result is reported as type 5003 with status 0 or 3.
     */
    @Override
    public void alarmDelete(final SceneAlarmClock alarm) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CallbackData cd = new CallbackData();
                cd.setSender(sender);
                cd.setType(5003);
                boolean b = alarmDeleteHttp(alarm);
                if (b) {
                    b = alarmDeleteLocal(alarm);
                } else {
                    LogUtil.logE(TAG + "Http删除闹钟出错");
                }
                if (b) {
                    cd.setStatus(0);
                } else {
                    cd.setStatus(3);
                }
                dataCallback(cd);
            }
        };
        sTheadExecutor.execute(runnable);
    }

    /**
     * Opens AlarmActivity as a new task only when GlobalInfo reports the phone alarm as valid.
     * ringDate is stamped in every case, including when no activity is shown.
     */
    @Override
    public void alarmStart(SceneAlarmClock alarm) {
        LogUtil.log(TAG + " alarmStart alarm:" + alarm + ",isPhoneAlarmValid:" + GlobalInfo.isPhoneAlarmValid());
        if (GlobalInfo.isPhoneAlarmValid()) {
            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),-1,StatisticsLog.getCurrentPlayTime(),
                    9, StatisticsLog.getSleepHelpDeviceType(), mContext.getString(R.string.timer_clock_start));
            Intent it = new Intent(mContext, AlarmActivity.class);
            it.putExtra("extra_alarm", alarm);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(it);
        }
        alarm.ringDate = new Date();
    }

    /**
     * Preview goes through the same path as a real ring, including the validity check and the
     * ringDate stamp.
     */
    @Override
    public void alarmPreview(SceneAlarmClock alarm) {
        alarmStart(alarm);
    }

    @Override
    public void alarmStop(SceneAlarmClock alarm) {

    }

    /**
     * Delegates to alarmStop with null, which has an empty body here.
     */
    @Override
    public void alarmStopPreview() {
        alarmStop(null);
    }

    /**
     * Sets flag to 1 and then runs the asynchronous HTTP-then-local update, so the change is
     * reported later as type 5002.
     */
    @Override
    public void alarmEnable(SceneAlarmClock alarm) {
        alarm.flag = 1;
        alarmUpdate(alarm);
    }

    /**
     * Same as alarmEnable, with flag 0.
     */
    @Override
    public void alarmDiable(SceneAlarmClock alarm) {
        alarm.flag = 0;
        alarmUpdate(alarm);
    }

    /**
     * 判断睡觉状态和清醒状态
     */
    private boolean mIsSleep;
    /**
     * Stops further wake notices once set; the worker clears it at the start of each batch.
     */
    private boolean mIsWakeup;
    /**
     * Counts wake notices sent; the wake flag latches once this passes 1, that is on the second
     * notice.
     */
    private int mWakeupNoticeCount;
    /**
     * Counts sleep notices sent; the sleep flag latches once this passes 10, that is on the
     * eleventh notice.
     */
    private int mSleepNoticeCount;

    /**
     * Turns one algorithm output into notifications. In test mode only the placement-test flag
     * goes to the test callback. Otherwise sleep-onset and wake flags become real-time callbacks,
     * each repeated a limited number of times.
     */
    private void checkToReport(PhoneAlgorithmOut out) {
        if (out != null) {
            if (mTestCallback != null) {
                mTestCallback.sleepCallBack(0, out.getFlag_placetest());
            } else {
                // A flag_sleepmusic of 0 is sent as a sleep-onset notice. Notices repeat until
                // mIsSleep latches after the eleventh, and only startSleep clears mIsSleep.
                if (out.getFlag_sleepmusic() == 0 && !mIsSleep) {
                    LogUtil.logTemp(TAG + "   发送入睡标志 mIsSleep:" + mIsSleep + ",mSleepNoticeCount:" + mSleepNoticeCount);
                    RealTimeBean realTimeBean = new RealTimeBean();
                    realTimeBean.setDeviceState((short) -1);
                    realTimeBean.setSleepFlag(1);
                    putRealTime(realTimeBean);
                    if (++mSleepNoticeCount > 10) {
                        mIsSleep = true;
                    }
                }
                // A flag_alarmclock of 1 sends a wake notice. It also rings the merged alarm when
                // that alarm is inside its running window.
                if (out.getFlag_alarmclock() == 1 && !mIsWakeup) {
                    LogUtil.logTemp(TAG + "   发送唤醒标志 mIsWakeup:" + mIsWakeup + ",mWakeupNoticeCount:" + mWakeupNoticeCount);
                    RealTimeBean realTimeBean = new RealTimeBean();
                    realTimeBean.setDeviceState((short) -1);
                    realTimeBean.setWakeFlag(1);
                    putRealTime(realTimeBean);
                    if (mAlarm != null && mAlarm.isAlarmRunningNow()) {
                        alarmStart(mAlarm);
                    }
                    if (++mWakeupNoticeCount > 1) {
                        mIsWakeup = true;
                    }
                }
            }
        }
    }

    /**
     * Real-time data goes out as type 10001 with status 0 and the bean as result.
     */
    private void putRealTime(RealTimeBean realTime) {
        CallbackData cd = new CallbackData();
        cd.setType(10001);
        cd.setSender(getSender());
        cd.setStatus(0);
        cd.setResult(realTime);
        dataCallback(cd);
    }

    /**
     * 开始睡眠，app端的监测需要手动开始结束
     */
    public boolean startSleep(boolean test) {
        // Returns true at once if already collecting, so repeated starts keep the running session.
        // Otherwise it sets the state in order: alarms merged, mode chosen, collectState raised
        // before the listener registers so the first samples are queued, and the algorithm memory
        // freed then re-initialised.
        LogUtil.logTemp(TAG + "  App开始监测");
        LogUtil.log(TAG + " startMonitor test:" + test + ",collS:" + collectState);
        if (collectState) {
            return true;
        }
        alarmSet();
        // test selects mode 5 (placement test), otherwise mode 2 (sleep); the worker passes this
        // straight to the algorithm.
        mMonitorType = test ? TYPE_MONITOR_TEST : TYPE_MONITOR_SLEEP;
        collectState = true;
        // Freeing before initialising clears algorithm state left by a previous session.
        // phoneInitMemory reads mMonitorStartTime, which is only updated on the following line.
        phoneFreeMemory();
        phoneInitMemory();
        mMonitorStartTime = TimeUtill.getCurrentTimeInt();
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Acquired without a timeout, so it stays held until stopSleep releases it.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();
        // Needs sensorManager, which is set only after the DeviceService connection has come up.
        registerLis();
        // Resetting the exit conditions before starting the worker keeps a new thread from ending
        // straight away on an old writeOver or failCount.
        failCount = 0;
        writeOver = false;
        // A worker still alive from an earlier session is reused rather than duplicated; the
        // cleared writeOver keeps it looping.
        if (writeThread != null && writeThread.isAlive()) {
            LogUtil.log(TAG + " run alive----------");
        } else {
            writeThread = new Thread(run);
            writeThread.start();
        }
        // Re-arms the sleep and wake notices for the new session.
        mIsSleep = false;
        mIsWakeup = false;
        mWakeupNoticeCount = 0;
        mSleepNoticeCount = 0;
        /*
         * 埋点：开始睡觉
		 */
        TraceLog.LogAction((short) 1014, mSleepAidStarTime);
        return true;
    }

    // 合并闹钟，用于判断是否进入智能闹钟区间
    private void alarmSet() {
        // Scene 100's alarms are merged into one alarm, which the worker uses for the smart-wake
        // range and checkToReport and timeTick use to ring.
        List<SceneAlarmClock> alarms = SceneUtils.getAlarmClocks(100, SceneUtils.getSleepHelpDeviceType(100));
        mAlarm = AlarmUtils.mergeAlarms(alarms);
    }

    /**
     * Control flag 1 with zero axes initialises the native algorithm for a session starting at
     * mMonitorStartTime. The local 'in' is separate from the field the worker uses.
     */
    public void phoneInitMemory() {
        PhoneAlgorithmIn in = new PhoneAlgorithmIn();
        in.flag_control = 1;
        in.xdata = 0.0f;
        in.ydata = 0.0f;
        in.zdata = 0.0f;
        in.num_SDT = mMonitorStartTime;
        AlgorithmUtils.phone(in);
    }

    /**
     * Control flag 0 with zero axes releases the native algorithm's memory. It runs before each
     * init and after each final result.
     */
    public void phoneFreeMemory() {
        PhoneAlgorithmIn in = new PhoneAlgorithmIn();
        in.flag_control = 0;
        in.xdata = 0.0f;
        in.ydata = 0.0f;
        in.zdata = 0.0f;
        AlgorithmUtils.phone(in);
    }

    /**
     * Control flag 3 asks the algorithm for the session result. calibsecs is the elapsed time and
     * num_SDT is the start time. The memory is freed afterwards, so the algorithm must be
     * initialised again before more samples.
     */
    public PhoneAlgorithmOut phoneSleepOver(int num_sdt, int time) {
        PhoneAlgorithmIn in = new PhoneAlgorithmIn();
        in.flag_control = 3;
        in.xdata = 0.0f;
        in.ydata = 0.0f;
        in.zdata = 0.0f;
        TraceLog.LogAction((short) 1024, TimeUtill.getCurrentTimeInt());
        in.calibsecs = time;
        in.num_SDT = num_sdt;
        PhoneAlgorithmOut output = AlgorithmUtils.phone(in);
        TraceLog.LogAction((short) 1025, output.monitormins);
        // A missing stage array, or one whose first stage is above 0, marks the result unusable
        // with monitormins -1. For example, stages [2, 1, ...] give -1, while an empty array keeps
        // the computed minutes. upLoadHistory skips reports with monitormins below 10, so -1
        // produces no report.
        if (output.sleep_stage == null || (output.sleep_stage.length > 0) && (output.sleep_stage[0] > 0)) {
            output.monitormins = -1;
            TraceLog.LogAction((short) 1025, -1);
        }
        phoneFreeMemory();
        System.gc();
        return output;
    }

    public void registerLis() {
        // The third argument is the sampling period in microseconds: 31250 µs gives 1,000,000 /
        // 31250 = 32 samples per second.
        sensorManager.registerListener(sensorEventListener, accelerometerSensor, frequency);
    }

    /**
     * 测试模式的时候传入这个参数
     */
    private SleepCallBack mTestCallback;

    /**
     * 测试接口
     */
    public void beginTest(SleepCallBack mCallback) {
        // The callback must be set before starting, because checkToReport chooses test-mode output
        // by whether it is present.
        this.mTestCallback = mCallback;
        startSleep(true);
    }

    /**
     * 结束测试监测
     */
    public void endTest() {
        // Stops collection in test mode; the callback is dropped afterwards, so later outputs use
        // the normal sleep and wake path.
        stopSleep(true);
        if (mTestCallback != null) {
            mTestCallback = null;
        }
    }

    public boolean getCollectStatus() {
        return collectState;
    }

    /**
     * Start of the current or last session in the time units of TimeUtill.getCurrentTimeInt, set
     * by startSleep.
     */
    private static int mMonitorStartTime;

    /**
     * Returns false when nothing is collecting. Otherwise collection is shut down in order: the
     * gate is closed so no new samples queue, the wake lock and sensor are released, and the
     * worker is told to finish and joined. Only then is the final result requested, so no sample
     * is fed after flag 3.
     */
    public boolean stopSleep(boolean test) {
        LogUtil.logTemp(TAG + "  App结束监测,监测状态：" + collectState + "  开始监测时间：" + mMonitorStartTime + "   监测持续时间："
                + (TimeUtill.getCurrentTimeInt() - mMonitorStartTime));
        LogUtil.log(TAG + " stopMonitor test:" + test + ",collS:" + collectState);
        // Repeated stops are ignored here, so the final result is computed only once per session.
        if (!collectState) {
            return false;
        }
        collectState = false;
        try {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            // Errors releasing the lock or the sensor are only printed, so the rest of the
            // shutdown still runs.
            sensorManager.unregisterListener(sensorEventListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        writeOver = true;
        Thread worker = writeThread;
        // Joining the current thread would block forever, so the join is skipped when this runs on
        // the worker itself.
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        writeThread = null;
        // Leftover samples are discarded; the next session starts with an empty queue.
        dataQueue.clear();
        System.gc();
        // The result is kept for upLoadHistory, and success here just means a non-null output.
        mAlgorithOut = phoneSleepOver(mMonitorStartTime, TimeUtill.getCurrentTimeInt() - mMonitorStartTime);
        return mAlgorithOut != null;
    }

    /**
     * Builds a report on a new thread after a 2 s wait. If a scene is running, the cloud report
     * count is fetched instead and mAlgorithOut is left untouched.
     */
    public void upLoadHistory(final String mac, final int[] noneData, final int[] timeData, final int[] noiseData, final int[] lightData, final Handler handler) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (GlobalInfo.getSceneStatus()) {
                    LogUtil.logTemp(TAG + " 手机监测,场景在监测，同步云端报告");
                    HistoryDataServer server = new HistoryDataServer();
                    server.downHistoryCount(handler);
                } else {
                    LogUtil.logTemp(TAG + " 手机监测睡眠结果：" + mAlgorithOut);
                    int reportResult = 0;
                    // Only results from 10 to 960 minutes (16 hours) are turned into a report, so
                    // the -1 from phoneSleepOver or a very short session gives reportResult 0.
                    if (null != mAlgorithOut && mAlgorithOut.monitormins >= 10 &&
                            mAlgorithOut.monitormins <= 960) {
                        int userid = SleepaceApplication.getInstance()
                                .getCurrentUserMemberID();
                        ClientAnalyzeData clientAnalyzeData = new ClientAnalyzeData();
                        clientAnalyzeData.analyzeAppRealData(mMonitorStartTime,
                                userid, mac, mAlgorithOut, noneData, timeData, noiseData, lightData);
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1,StatisticsLog.getCurrentPlayTime(),
                                10, -1, mContext.getString(R.string.synchronize_report_success));
                        reportResult = 1;

                    } else {
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1,StatisticsLog.getCurrentPlayTime(),
                                10, -1, mContext.getString(R.string.no_report1));
                    }
                    LogUtil.logTemp(TAG + "手机生成报告是否成功:" + (reportResult == 1));
                    if (null != handler) {
                        // With a handler the outcome is message what=100 with reportResult as both
                        // arguments; without one it is callback type 10013 with status 0.
                        Message msg = handler.obtainMessage(100, reportResult, reportResult);
                        msg.sendToTarget();
                    } else {
                        CallbackData cd = new CallbackData();
                        cd.setSender(sender);
                        cd.setStatus(0);
                        cd.setType(10013);
                        cd.setResult(reportResult);
                        dataCallback(cd);
                    }
                    // Clearing the result means a second upload of the same session finds nothing
                    // and reports 0.
                    mAlgorithOut = null;
                }
            }
        });
        th.start();
    }

    /**
     * days and range are not used; the report is built from the current monitoring result for this
     * device's id, with no extra data arrays.
     */
    @Override
    public void downHistory(int days, int range, Handler handler) {
        upLoadHistory(getDevice().deviceId, null, null, null, null, handler);
    }

    @Override
    public void collectStatusGet() {
        CallbackData cd = new CallbackData();
        cd.setType(10002);
        cd.setStatus(0);
        cd.setSender(sender);
        // Status is reported as a byte: 1 while collecting, 0 otherwise.
        cd.setResult((byte) (collectState ? 0x01 : 0x00));
        dataCallback(cd);
    }

    /**
     * Starts sleep-mode collection and reports type 10003. No sender is set on this callback.
     */
    @Override
    public void collectStart() {
        CallbackData cd = new CallbackData();
        cd.setType(10003);
        if (startSleep(false)) {
            cd.setStatus(0);
            cd.setResult(true);
        } else {
            cd.setStatus(3);
            cd.setResult(false);
        }
        dataCallback(cd);
    }

    /**
     * Same as collectStart but also broadcasts the start-time tick on success and returns the
     * outcome to the caller.
     */
    @Override
    public boolean collectStartSyn() {
        CallbackData cd = new CallbackData();
        cd.setType(10003);
        boolean b = startSleep(false);
        if (b) {
            mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
            cd.setStatus(0);
            cd.setResult(true);
        } else {
            cd.setStatus(3);
            cd.setResult(false);
        }
        dataCallback(cd);
        return b;
    }

    /**
     * collectStopSyn already sends its own 10004 callback, so listeners get that one and then this
     * one.
     */
    @Override
    public void collectStop() {
        CallbackData cd = new CallbackData();
        cd.setType(10004);
        if (collectStopSyn()) {
            cd.setStatus(0);
            cd.setResult(true);
        } else {
            cd.setStatus(3);
            cd.setResult(false);
        }
        dataCallback(cd);
    }

    @Override
    public boolean collectStopSyn() {
        LogUtil.logTemp(TAG + "   当前采集状态：" + collectState);
        CallbackData cd = new CallbackData();
        cd.setType(10004);
        LogUtil.log(TAG + " collectStopSyn collS:" + collectState);
        // Stopping when nothing is collecting counts as success, so callers see status 0 either
        // way.
        if (!collectState) {
            cd.setStatus(0);
            cd.setResult(true);
        } else if (stopSleep(false)) {
            cd.setStatus(0);
            cd.setResult(true);
        } else {
            cd.setStatus(3);
            cd.setResult(false);
        }
        dataCallback(cd);
        LogUtil.logTemp(TAG + "   停止采集：" + cd.isSuccess());
        LogUtil.log(TAG + " collectStopSyn res:" + cd);
        return cd.isSuccess();
    }

    /**
     * Set and cleared by realDataView and realDataStopView; the monitoring worker does not read
     * it.
     */
    private boolean isRealDataView;

    @Override
    public void realDataView() {
        isRealDataView = true;
    }

    /**
     * Only reports success as type 10005; nothing is started.
     */
    @Override
    public boolean realDataViewSyn() {
        CallbackData cd = new CallbackData();
        cd.setType(10005);
        cd.setStatus(0);
        cd.setResult(true);
        dataCallback(cd);
        return true;
    }

    @Override
    public void realDataStopView() {
        isRealDataView = false;
    }

    /**
     * Only reports success as type 10006.
     */
    @Override
    public boolean realDataStopViewSyn() {
        CallbackData cd = new CallbackData();
        cd.setType(10006);
        cd.setStatus(0);
        cd.setResult(true);
        dataCallback(cd);
        return true;
    }

    @Override
    public void powerGet() {

    }

    @Override
    public void startSeeRawData() {

    }

    @Override
    public void stopSeeRawData() {

    }

    /**
     * The phone needs no connection, so this only reports CONNECTED; isConnected and
     * getConnectionState are fixed to match.
     */
    @Override
    public void connectDevice() {
        onStateChangeCallBack(CONNECTION_STATE.CONNECTED);
    }

    @Override
    public void connectDevice(Device device) {

    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public CONNECTION_STATE getConnectionState() {
        return CONNECTION_STATE.CONNECTED;
    }

    @Override
    public void disconnect() {
        disconnect(true);
    }

    /**
     * Nothing is torn down; with isNotify the DISCONNECT state is only announced.
     */
    @Override
    public void disconnect(boolean isNotify) {
        if (isNotify) {
            onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
        }

    }

    @Override
    public void disconnect(ConnectType ct) {

    }

    /**
     * Ends the worker at its next outer-loop check without joining it or stopping the sensor.
     */
    @Override
    public void release() {
        writeOver = true;
        writeThread = null;
    }

    @Override
    public void workModeGet() {

    }

    /**
     * 清除正在播放的音乐
     */
    public void clearPlayingMusic() {
        // Stops playback with a 9002 callback before forgetting the music, so musicPlayPre and
        // musicPlayNext fall back to the scene album afterwards.
        musicStop(null);
        mPlayingMusic = null;
    }

    @Override
    public void musicPlayStateGet() {

    }

    /**
     * 获取正在播放的音乐
     */
    public Music getPlayedMusic() {
        return mPlayingMusic;
    }

    /**
     * Synchronized with the other music methods so state checks and player calls do not
     * interleave. Invalid input is ignored. Sleep-aid timing and statistics are updated before
     * mPlayingMusic is replaced, because both compare against the music that was playing.
     */
    @Override
    public synchronized void musicStart(Music music) {
        LogUtil.log(TAG + " musicStart music:" + music);
        if (music == null || music.musicFrom == null) {
            LogUtil.logTemp(TAG + "   musicStart  不播放，播放参数异常：" + music);
            return;
        }
        // A missing album config is filled from the music itself with argument 1, so the code
        // below can rely on musicFromConfig.
        if (music.musicFromConfig == null) {
            LogUtil.logE(TAG
                    + "  音乐播放的时候，专辑类型为空，自动根据musicFrom赋值，musicFrom:" + music.musicFrom);

            music.musicFromConfig = music.getMusicFromConfig(1);
        }
        if (music.musicType == Music.MusicType.SLEEP_HELPER) {
            boolean isPlaying = musicIsPlaying(music.musicType);
            // Sleep-aid timing restarts when nothing of this type is playing or the album id
            // changes. mSleepConfig may be null, in which case sleepAidStart loads the scene
            // config.
            if (!isPlaying || mPlayingMusic != null && mPlayingMusic.musicFromConfig != null && mPlayingMusic.musicFromConfig.id != music.musicFromConfig.id) {
                sleepAidStart(mSleepConfig);
            }
        }
        GlobalInfo.mIsMuiscRunnging = false;
        MusicUtils.nox2BluetoothPlayModeCtl(mService, true, music);

        // Alarm music sets the stream volume and, for this type, saves the current system volume
        // so musicStop can restore from it.
        if (music.musicType == Music.MusicType.ALARM) {
            musicVolumeSet(music);
        }

        //切换专辑的时候统计播放音乐的次数，时间，类型
        switchAlbumStatistics(music);
        // The same music only resumes the player if it has stopped; it is not restarted from the
        // beginning.
        boolean eqs = music.equals(mPlayingMusic);
        LogUtil.log(TAG + " musicStart eqs:" + eqs + ",mPlayingMusic:" + mPlayingMusic);
        if (!eqs) {
            // A copy is stored, so later changes to the caller's object do not alter the playing
            // record.
            mPlayingMusic = new Music(music);
            LogUtil.log(TAG + " musicStart mPlayingMusic:" + mPlayingMusic);
            try {
                // Only local and album configs are played here; other config kinds skip playback
                // but are still marked as opened below.
                if (music.musicFromConfig instanceof Music.MusicFromConfigLocalOther || music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
                    // Config ids 1 and 2 select the player's built-in sleep-aid and alarm tracks
                    // before any album logic.
                    if (music.musicFromConfig.id == 1) {
                        mMusicPlayer.playDefaultSleepAidMusic();
                    } else if (music.musicFromConfig.id == 2) {
                        mMusicPlayer.playDefaultAlarmMusic();
                    } else if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
                        // Plays the album track at curPosition. An undownloaded track is skipped
                        // with playNext, and the second argument of play is true only in SINGLE
                        // mode.
                        Music.MusicFromConfigAlbum mConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;
                        SleepMusic mMusic = music.sleepMusicList.get(mConfig.curPosition);
                        // Position 0 marked with isInit 1 stands for the built-in sleep-aid track
                        // rather than a downloaded file.
                        if (mConfig.curPosition == 0 && mMusic.isInit == 1) {
                            mMusicPlayer.playDefaultSleepAidMusic();
                        } else if (mMusic.isLoaded()) {
                            mMusicPlayer.play(
                                    Constants.MUSIC_DIR + mMusic.id, mConfig.playMode == Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE);
                        } else {
                            //当前曲目未下载，播放下一首
                            mMusicPlayer.playNext();
                        }

                    } else {

                        // A single downloaded file is played with the flag true; without the file
                        // the built-in track matching the music type is used.
                        if (SleepMusic.isLoaded(music.musicFromConfig.id)) {
                            mMusicPlayer.play(Constants.MUSIC_DIR + music.musicFromConfig.id, true);
                        } else if (music.musicType == Music.MusicType.ALARM) {
                            mMusicPlayer.playDefaultAlarmMusic();
                        } else {
                            mMusicPlayer.playDefaultSleepAidMusic();
                        }
                    }
                }
                mPlayingMusic.musicOpenFlag = 1;
            } catch (Exception e) {
                e.printStackTrace();
                // Any playback failure is reported as type 9001 with status 3 and the music type
                // as result. mPlayingMusic has already been replaced at this point.
                CallbackData cd = new CallbackData();
                cd.setType(9001);
                cd.setSender(sender);
                cd.setResult(music.musicType);
                cd.setStatus(3);
                dataCallback(cd);
            }
        } else {
            if (!musicIsPlaying(music.musicType)) {
                mMusicPlayer.replay();
            }
            LogUtil.logE(TAG + "  播放的是同一首音乐");
        }


    }

    /**
     * Statistics state: musicStartPlayTime and currentTimeMillis mark when the current album
     * began; the other two hold the last logged album id and record type.
     */
    private String musicStartPlayTime;
    private long currentTimeMillis;
    private int musicdAlbumId;
    private int type;

    //记录当前专辑的播放开始时间
    private void switchAlbumStatistics(Music music) {
        // An album switch first logs the previous album's play time, then restarts the clock.
        // Playing again within the same album leaves the clock running.
        if (mPlayingMusic != null && music.musicFromConfig != null && mPlayingMusic.musicFromConfig != null) {
            if (music.musicFromConfig.id != mPlayingMusic.musicFromConfig.id) {//切换专辑时
                //先将之前专辑数据记录
                statisticsMusicLog(mPlayingMusic);
                //更新播放时间
                musicStartPlayTime = StatisticsLog.getCurrentPlayTime();
                currentTimeMillis = System.currentTimeMillis();
                LogUtil.e(TAG, "===记录切换专辑播放音乐开始的时间===：" + musicStartPlayTime + "=====时间戳====：" + currentTimeMillis);

            }
        } else if (mPlayingMusic == null) {//第一次播放音乐时
            // First play since mPlayingMusic was null also starts the clock, without logging
            // anything.
            musicStartPlayTime = StatisticsLog.getCurrentPlayTime();
            currentTimeMillis = System.currentTimeMillis();
            LogUtil.e(TAG, "===记录第一次播放音乐开始的时间===：" + musicStartPlayTime + "=====时间戳====：" + currentTimeMillis);
        }
    }

    //上传专辑播放统计
    private void statisticsMusicLog(Music music) {
        // Only the argument is null-checked; the logged values come from mPlayingMusic, which
        // every caller passes.
        if (music == null) {
            return;
        }
        type = 1;
        int userId = StatisticsLog.getUserId();
        // Without an album config the id from the previous log is reused.
        if (mPlayingMusic.musicFromConfig != null) {
            musicdAlbumId = mPlayingMusic.musicFromConfig.id;
        }
        int albumType = StatisticsLog.getStatisticsAlbumType(mPlayingMusic);
        long currentTimeMillis1 = System.currentTimeMillis();
        LogUtil.e(TAG, "====当前时间戳===：" + currentTimeMillis1 + "====上一次时间戳===:" + currentTimeMillis);
        // Play time in whole seconds since the clock was last reset. For example, 90500 ms apart
        // gives 90.
        long musicTime = (currentTimeMillis1-currentTimeMillis)/1000;
        short aidDevice = StatisticsLog.getSleepAidDevice();
        int deviceType = StatisticsLog.getSupportDeviceType();

        LogUtil.e(TAG,"===类型===："+type+"===用户id===:"+userId+"====音乐开始播放的时间====:"+musicStartPlayTime);
        LogUtil.e(TAG,"===专辑id===:"+musicdAlbumId+"===音乐类型===:"+albumType+"===播放时间===："+musicTime+"====助眠设备===："+aidDevice+"====细分人群===:"+deviceType);

        StatisticsLog.statisticsAlbumAction(type,userId,-1,1,musicStartPlayTime,
                musicdAlbumId,albumType,musicTime,aidDevice,deviceType);

    }

    /**
     * Stops with a 9002 callback; the synchronized lock is held while the two-argument version
     * runs.
     */
    @Override
    public synchronized void musicStop(Music music) {
        LogUtil.logTemp(TAG + "----关闭音乐");
        musicStop(music, true);
    }

    @Override
    public void musicStop(Music music, boolean isSendMsg) {
        LogUtil.e(TAG,"=====musicStop===");
        // The play time is logged before the playing check, so a stop after pause logs again from
        // the same clock start.
        if (isSendMsg) {
            //记录之前的专辑播放时长
            statisticsMusicLog(mPlayingMusic);
        }
        // When nothing is playing or preparing, only the 9002 callback (if asked) is sent, and the
        // alarm volume restore and flag clears below are skipped.
        if (!musicIsPlaying(null)) {
            if (isSendMsg) {
                CallbackData cd = new CallbackData();
                cd.setSender(sender);
                cd.setType(9002);
                cd.setStatus(0);
                dataCallback(cd);
            }
            return;
        }
        boolean res = true;
        // The progress ticker stops together with the player; the stop result is only logged.
        if (mPlayingMusic != null) {
            resetProgressRunnable();
            res = mMusicPlayer.stop();
        }
        LogUtil.log(TAG + " musicStop:" + res + ",mIsSleepAidRun:" + mIsSleepAidRun + ",mPlayingMusic:" + mPlayingMusic);
        if (music != null && music.musicType == Music.MusicType.ALARM) {
            // Restores from the volume saved when alarm music started, one step lower and never
            // below 1. For example, a saved 6 becomes 5, and a saved 0 or 1 becomes 1; with
            // nothing saved the default 6 gives 5.
            int volume = SPUtils.get("sp_key_system_volume", 6);
            volume--;
            if (volume < 1) {
                volume = 1;
            }
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        if (isSendMsg) {
            CallbackData cd = new CallbackData();
            cd.setSender(sender);
            cd.setType(9002);
            cd.setStatus(0);
            dataCallback(cd);

        }
        // Clearing mIsSleepAidRun here also pauses sleep-aid timing in timeTick until
        // sleepAidResume or sleepAidStart.
        GlobalInfo.isCloseMusicFromGesture = false;
        mIsSleepAidRun = false;
    }

    /**
     * Pauses playback and stops the progress ticker and sleep-aid timing. Listeners get type 9005;
     * nothing happens when nothing is playing.
     */
    @Override
    public synchronized void musicPause(Music music) {
        if (!musicIsPlaying(null)) {
            return;
        }
        //播放暂停，记录当前时间用于统计播放时长
        statisticsMusicLog(mPlayingMusic);

        LogUtil.logTemp(TAG + "----暂停音乐");
        boolean res = true;
        if (mPlayingMusic != null) {
            resetProgressRunnable();
            res = mMusicPlayer.pause();
        }
        LogUtil.log(TAG + " musicPause:" + res + ",mIsSleepAidRun:" + mIsSleepAidRun);
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setType(9005);
        cd.setStatus(0);
        dataCallback(cd);
        GlobalInfo.isCloseMusicFromGesture = false;
        mIsSleepAidRun = false;
    }

    @Override
    public void musicDownload(final SleepMusic music) {
        LogUtil.logE(TAG + "  下载音乐：" + music);
        // Without a network only a tip is shown; no callback is sent.
        if (!NetUtils.isNetworkConnected(mContext)) {
            DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
            return;
        }
        // Music already waiting in the shared queue is not requested twice.
        if (SleepMusic.waitDownList.contains(music)) {//已经在等待队列了
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Downloads on the executor. The same listener is handed to each next queued item,
                // so one chain works through the waiting list.
                music.download(mContext, new SleepMusic.ProgressListener() {

                    @Override
                    public void onProgress(SleepMusic sucMusic, int progress) {
                        LogUtil.logE(TAG + "  下载音乐回调：" + progress);
                        // Each progress step is reported as type 9004 with the music as result. At
                        // 100 the file is also recorded as downloaded.
                        sucMusic.loadProgress = progress;
                        if (progress == 100) {//下载成功
                            sucMusic.saveLoaded();
                        }
                        CallbackData cd = new CallbackData();
                        cd.setType(9004);
                        cd.setStatus(0);
                        cd.setSender(sender);
                        cd.setResult(sucMusic);
                        dataCallback(cd);
                        // 100 means success and -1 or -2 end a failed download. Either way the
                        // next waiting item is taken from the front of the list and started.
                        if ((progress == 100 || progress == -2 || progress == -1)
                                && SleepMusic.waitDownList.size() > 0) {//下载成功或者失败，继续下载等待队列中的下一首
                            SleepMusic.isDowning = false;
                            SleepMusic nextDown = SleepMusic.waitDownList.remove(0);
                            nextDown.download(mContext, this);
                        }
                    }
                });
            }
        };
        sTheadExecutor.execute(runnable);
    }

    /**
     * 修改音乐列表
     */
    @Override
    public void musicListSet(Music music) {
        // The player's track list is replaced and type 9007 is reported; playback is not restarted
        // here.
        mMusicPlayer.musicListSet(music);
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setType(9007);
        cd.setStatus(0);
        dataCallback(cd);
    }

    @Override
    public void musicPlayModeSet(Music music) {
        if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            // Any album play mode other than SEQUENCE is passed to the player as true; non-album
            // music leaves the mode unchanged.
            mMusicPlayer.setPlayMode(((Music.MusicFromConfigAlbum) music.musicFromConfig).playMode != Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE);
        }
    }

    /**
     * Maps the music's 0-16 volume onto the stream range: v = voloume / 16 * max. For example, 8
     * with a maximum of 15 gives 7.5, which is set as 7. With isSaveRealVoume the current stream
     * volume is stored first for a later restore.
     */
    public synchronized void musicVolumeSet(Music music, boolean isSendMsg, boolean isSaveRealVoume) {
        if (music == null) {
            LogUtil.logE(TAG + "  musicVolumeSet 传入空的对象");
            return;
        }
        if (mPlayingMusic != null) {
            mPlayingMusic.voloume = music.voloume;
        }
        int streamMaxVolume = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float v = music.voloume / 16.0F * streamMaxVolume;

        int nowVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        // The saved value is the volume before this change, which is what musicStop restores from.
        if (isSaveRealVoume) {
            SPUtils.save("sp_key_system_volume", nowVolume);
        }
        LogUtil.eThrowable(TAG, "设置音量========" + " 当前系统音量:" + nowVolume + "v:" + v);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) v, 0);
        LogUtil.log(TAG + " musicVolumeSet maxVolume:" + streamMaxVolume + ",v:" + v + ",wiredHeadsetOn:"
                + mAudioManager.isWiredHeadsetOn());
        if (isSendMsg) {
            CallbackData cd = new CallbackData();
            cd.setSender(sender);
            cd.setType(9003);
            cd.setStatus(0);
            dataCallback(cd);
        }

    }

    /**
     * Same mapping as the three-argument version, but the current volume comes from MusicUtils and
     * is saved only for alarm music.
     */
    public synchronized void musicVolumeSet(Music music, boolean isSendMsg) {
        if (music == null) {
            LogUtil.logE(TAG + "  musicVolumeSet 传入空的对象");
            return;
        }
        if (mPlayingMusic != null) {
            mPlayingMusic.voloume = music.voloume;
        }
        int streamMaxVolume = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float v = music.voloume / 16.0F * streamMaxVolume;
        byte nowVolume = MusicUtils.getSystemVolume(mContext);
        if (music.musicType == Music.MusicType.ALARM) {
            SPUtils.save("sp_key_system_volume", (int) nowVolume);
            LogUtil.eThrowable(TAG, "保存当前音量= 用于还原==============" + nowVolume);
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) v, 0);
        LogUtil.log(TAG + " musicVolumeSet maxVolume:" + streamMaxVolume + ",v:" + v + ",wiredHeadsetOn:"
                + mAudioManager.isWiredHeadsetOn());
        if (isSendMsg) {
            CallbackData cd = new CallbackData();
            cd.setSender(sender);
            cd.setType(9003);
            cd.setStatus(0);
            dataCallback(cd);
        }

    }

    /**
     * Always sends the 9003 callback.
     */
    @Override
    public synchronized void musicVolumeSet(Music music) {
        musicVolumeSet(music, true);
    }

    @Override
    public void sleepAidControl(byte time, byte space) {

    }

    /**
     * Smart stop means sleepAidSmartFlag is 1 in the current config; without a config it is false.
     */
    @Override
    public boolean sleepAidIsSmartStop() {
        return mSleepConfig != null && mSleepConfig.sleepAidSmartFlag == 1;
    }

    /**
     * With a null type it checks only the player state. With a type it also requires the
     * remembered music to be of that type. PREPARE counts as playing in both cases.
     */
    @Override
    public synchronized boolean musicIsPlaying(Music.MusicType mt) {

        if (mt != null && mPlayingMusic != null && mt != mPlayingMusic.musicType) {
            return false;
        }
        if (mt == null) {
            return mMusicPlayer.getPlayState() == MusicPlayer.MusicPlayState.PLAYING
                    ||mMusicPlayer.getPlayState() == MusicPlayer.MusicPlayState.PREPARE;
        }
        return mPlayingMusic != null && mPlayingMusic.musicType == mt
                && (mMusicPlayer.getPlayState() == MusicPlayer.MusicPlayState.PLAYING
                ||mMusicPlayer.getPlayState() == MusicPlayer.MusicPlayState.PREPARE);
    }

    /**
     * Like musicIsPlaying, but matches the music's source instead of its type.
     */
    public synchronized boolean musicIsPlayingByFrom(Music.MusicFrom mf) {
        return mPlayingMusic != null && mPlayingMusic.musicFrom == mf
                && (mMusicPlayer.getPlayState() == MusicPlayer.MusicPlayState.PLAYING
                ||mMusicPlayer.getPlayState() == MusicPlayer.MusicPlayState.PREPARE);
    }

    /*
     * 定时回调，判断助眠是否到时间
     */
    public void timeTick() {
        // Called periodically; the accounting below assumes each call adds the time since the
        // previous one.
        LogUtil.e(TAG,"==是否开始助眠===:"+mIsSleepAidRun+"===GlobalInfo.getSceneStatus()==场景是否开启:"+GlobalInfo.getSceneStatus());
        if (mAlarm != null) {
            LogUtil.logTemp(TAG + "   智能闹钟:" + mAlarm + "---是否到了智能时间：" + mAlarm.isAlarmRunningNow() + "---场景状态：" + GlobalInfo
                    .getSceneStatus());
            // The merged alarm rings here whenever it reports it may ring now, independent of
            // monitoring.
            if (mAlarm.isAlarmCanRingNow()) {
                alarmStart(mAlarm);
            }
        }
        // Time is counted only while sleep aid runs and a scene is active. Seconds since the last
        // tick are added and compared in whole minutes with the limit. For example, with the smart
        // limit of 45, a total of 2700 s gives 45 and stops the aid.
        if (mIsSleepAidRun && GlobalInfo.getSceneStatus()) {
            mTotalSleepAidTimeSecond += (TimeUtill.getCurrentTimeInt() - mSleepAidTime);
            int mSleepAidCountTime = mTotalSleepAidTimeSecond / 60;
            LogUtil.logTemp(TAG + "助眠剩余时间----mSleepAidCountTimeMinute:" + mSleepAidCountTimeMinute + "----delay:" + mSleepAidCountTime + "----助眠了多长：" +
                    mTotalSleepAidTimeSecond);
            if (mSleepAidCountTimeMinute <= mSleepAidCountTime) {
                sleepAidStop(true);
                StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,
                        StatisticsLog.getCurrentPlayTime(),8,
                        StatisticsLog.getSleepAidDevice(), mContext.getString(R.string.adi_sleeping_timer_stop));
                // The stop-tick broadcast is sent only when scene 100 has an alarm device type
                // other than -1.
                if (SceneUtils.getAlarmDeviceType(100) != -1) {
                    mContext.sendBroadcast(new Intent("action_brocast_stop_time_tick"));
                }
            }
            // Moving the reference point each tick keeps the next addition to just the new
            // interval.
            mSleepAidTime = TimeUtill.getCurrentTimeInt();
        }
    }

    // 助眠相关的逻辑-------------------------------------------------------------------

    @Override
    public void musicPlayPre() {
        // When the last music was not an album, the current scene's sleep-aid album is taken as
        // mPlayingMusic without starting it. playPre then works on the player's own list.
        if (mPlayingMusic == null || !(mPlayingMusic.musicFromConfig instanceof Music.MusicFromConfigAlbum)) {
            // 如果上次播放的不是专辑的，取当前场景的助眠专辑来播放
            mPlayingMusic = SceneUtils.getCenteralManager(mContext, 100).getCurSleepAidAlbumMusic();
        }
        if (mPlayingMusic != null && mPlayingMusic.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            mMusicPlayer.playPre();
        }
    }

    @Override
    public void musicPlayNext() {
        if (mPlayingMusic == null || !(mPlayingMusic.musicFromConfig instanceof Music.MusicFromConfigAlbum)) {
            mPlayingMusic = SceneUtils.getCenteralManager(mContext, 100).getCurSleepAidAlbumMusic();
        }
        if (mPlayingMusic != null && mPlayingMusic.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            mMusicPlayer.playNext();
            // After skipping, the Bluetooth play-mode control is told with no specific music.
            MusicUtils.nox2BluetoothPlayModeCtl(mService, true, null);
        } else {
            LogUtil.logE(TAG + "  播放类型不是专辑类型，不能播放下一曲");
        }

    }

    /**
     * 助眠音乐状态通知
     */
    private boolean mIsSleepAidRun;

    /**
     * Replays the remembered music through the full musicStart path; does nothing if none is
     * remembered.
     */
    public void musicStart() {
        if (mPlayingMusic != null) {
            musicStart(mPlayingMusic);
        }
    }

    /**
     * 助眠配置
     */
    private SleepSceneConfig mSleepConfig;
    /**
     * 助眠总时长，单位：分钟
     */
    private int mSleepAidCountTimeMinute;
    /**
     * 助眠总共使用了多长时间，单位:秒
     */
    int mTotalSleepAidTimeSecond;

    /**
     * 助眠的开始时间
     */
    private int mSleepAidStarTime;
    /**
     * 记录上次tick时候的系统时间
     */
    int mSleepAidTime;

    /**
     * A null config is replaced by the scene's sleep config. The timers are reset unconditionally,
     * unless the config or its music is null, and timing is marked running. The start-tick
     * broadcast follows after 2 s through the handler.
     */
    @Override
    public void sleepAidStart(SleepSceneConfig config) {
        LogUtil.logTemp(TAG + "------sleepAidStart---0----config:  " + config + "   mIsSleepAidRun:  " + mIsSleepAidRun);
        if (config == null) {
            config = SceneUtils.getSleepSceneConfig();
        }
        LogUtil.logTemp(TAG + " sleepAidStart config:" + config);
        LogUtil.logTemp("  重新打开助眠音乐或者切换专辑，重置助眠参数");
        resetSleepAidConfig(config, false);
        mIsSleepAidRun = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
            }
        }, 2000);
    }

    /**
     * 重置本地助眠配置，isTotalReset为true时配置未变化则不重置
     */
    public void resetSleepAidConfig(SleepSceneConfig config, boolean isTotalReset) {
        // With isTotalReset, an unchanged config keeps the running totals. A config without music
        // never replaces the current one.
        if (config == null || isTotalReset
                && config.isSleepAidConfigEquals(mSleepConfig)) {
            return;
        }
        if (config.music == null) {
            return;
        }
        LogUtil.logTemp(TAG + "   重置手机助眠参数:" + config);
        mSleepConfig = config;
        // Smart stop caps the aid at 45 minutes; otherwise the config's own minute count is the
        // limit.
        if (mSleepConfig.sleepAidSmartFlag == 1) {
            mSleepAidCountTimeMinute = MAX_SLEEP_AID_TIME;
        } else {
            mSleepAidCountTimeMinute = mSleepConfig.sleepAidCountTime;
        }
        // Totals start from now, so timeTick measures the first interval from this moment.
        mTotalSleepAidTimeSecond = 0;
        mSleepAidStarTime = TimeUtill.getCurrentTimeInt();
        mSleepAidTime = mSleepAidStarTime;

    }

    @Override
    public void sleepAidStop(boolean isSlowlyStop) {
        sleepAidStop(isSlowlyStop, true);
    }

    /**
     * Stops the music, then clears the run flag and the minute limit. A limit of 0 means
     * sleepAidResume cannot restart timing until a new config is applied. With isSendMsg listeners
     * get both 9002 and 8002.
     */
    public void sleepAidStop(boolean isSlowlyStop, boolean isSendMsg) {
        LogUtil.log(TAG + " sleepAidStop isSlowlyStop:" + isSlowlyStop + ",mIsSleepAidRun:" + mIsSleepAidRun);
        musicStop(null, isSendMsg);
        mIsSleepAidRun = false;
        mSleepAidCountTimeMinute = 0;
        if (isSendMsg) {// 发送消息
            CallbackData cd = new CallbackData();
            cd.setSender(sender);
            cd.setType(8002);
            cd.setStatus(0);
            cd.setResult(true);
            dataCallback(cd);

        }

    }

    @Override
    public void sleepAidPause() {
        LogUtil.log(TAG + " sleepAidPause-----------");
        // musicStop already clears mIsSleepAidRun; the config's music is then marked as opened.
        if (sleepAidIsRunningSync()) {
            musicStop((Music) null);
            mSleepConfig.music.musicOpenFlag = 1;
        }

    }

    @Override
    public void sleepAidResume() {
        LogUtil.log(TAG + " sleepAidResume sceneStatus:" + GlobalInfo.getSceneStatus() + ",mIsSleepAidRun:" + mIsSleepAidRun + ",totalTmie:" + mTotalSleepAidTimeSecond + ",aidTime" + mSleepAidCountTimeMinute + ",mSleepConfig:" + mSleepConfig);
        // Resumes only timing, not playback, and only when a scene is active and time remains. The
        // reference point moves to now so the paused period is not counted.
        if (GlobalInfo.getSceneStatus() && !mIsSleepAidRun) {
            int mSleepAidCountTime = mTotalSleepAidTimeSecond / 60;
            if (mSleepAidCountTime < mSleepAidCountTimeMinute) {
                mIsSleepAidRun = true;
                mSleepAidTime = TimeUtill.getCurrentTimeInt();
            }
        }
    }

    @Override
    public boolean sleepAidIsRunningSync() {

        return mIsSleepAidRun;
    }

    /**
     * Lets other code mark the aid as running or stopped without touching music or timers.
     */
    public void setSleepAidRun(boolean sleepAidRun) {
        mIsSleepAidRun = sleepAidRun;
    }

    /**
     * Reports the run flag as type 8000 with status 0.
     */
    @Override
    public void sleepAidIsRunning() {
        CallbackData cd = new CallbackData();
        cd.setType(8000);
        cd.setStatus(0);
        cd.setResult(mIsSleepAidRun);
        cd.setSender(sender);
        dataCallback(cd);
    }

    /**
     * app开始绑定service
     */
    public void connAppService() {
        LogUtil.log(TAG + " connAppService================mService:" + (mService == null));
        // Binds only when no service is held; after a disconnect clears mService, calling this
        // again rebinds.
        if (mService == null) {
            Intent service = new Intent(mContext, DeviceService.class);
            // The action is TAG, which lets the service tell this binding apart.
            service.setAction(TAG);
            mContext.getApplicationContext().bindService(
                    service, new AppServiceConnection(), Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void configDeviceAfterBindSync() {

    }

    /**
     * Receives the bound DeviceService and sets up everything monitoring needs from it.
     */
    private class AppServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped; the sensor manager and queue created earlier
            // are kept.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG,"onServiceConnected======================="+" System.currentTime() = " + System.currentTimeMillis());
            // The cast assumes the binder is DeviceService.LocalBinder, which holds when bound
            // through connAppService. The service is then given this manager.
            mService = ((DeviceService.LocalBinder) service).getService();
            mService.setmAppManager(AppManager.this);
            // The sensor manager, accelerometer and a new empty queue are created on every
            // connection, so a reconnect replaces the queue.
            sensorManager = (SensorManager) mService.getSystemService(Context.SENSOR_SERVICE);
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            dataQueue = new LinkedBlockingDeque<float[]>(10240);
        }
    }

    @Override
    public void alarmClear() {

    }

    @Override
    public void setAutoStartAsy(AutoStartClock autoStartClock) {

    }

    @Override
    public void musicDelete(Music music) {

    }
}
