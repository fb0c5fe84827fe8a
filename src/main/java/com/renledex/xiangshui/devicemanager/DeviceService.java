/*
 * Runs a one-minute repeating tick on the service's Handler while a start broadcast is in effect,
 * calling AppManager.timeTick on each tick; a stop broadcast cancels it. AppManager reaches the
 * service through LocalBinder and must be passed in through setmAppManager. The receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.renledex.xiangshui.devicemanager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.renledex.xiangshui.devicemanager.manager.AppManager;

/**
 * 设备后台服务：MainActivity 启动，AppManager 绑定。
 * 手机助眠期间按分钟回调 AppManager.timeTick，判断助眠是否到时间
 * （收到 action_brocast_start_time_tick 开始，action_brocast_stop_time_tick 停止）。
 */
public class DeviceService extends Service {

    private static final String ACTION_START_TIME_TICK = "action_brocast_start_time_tick";
    private static final String ACTION_STOP_TIME_TICK = "action_brocast_stop_time_tick";
    /** 回调间隔，单位毫秒 */
    private static final long TICK_INTERVAL = 60 * 1000;

    private final IBinder mBinder = new LocalBinder();
    /**
     * The no-argument Handler uses the Looper of the thread that constructs the service, so ticks
     * and receiver work run on that thread.
     */
    private final Handler mHandler = new Handler();
    private AppManager mAppManager;

    public class LocalBinder extends Binder {
        public DeviceService getService() {
            return DeviceService.this;
        }
    }

    /**
     * Reschedules itself after each run, so once posted it fires every 60 s until removeCallbacks.
     * While no manager is set, a tick is skipped but the chain keeps going.
     */
    private final Runnable mTickTask = new Runnable() {
        @Override
        public void run() {
            if (mAppManager != null) {
                mAppManager.timeTick();
            }
            mHandler.postDelayed(this, TICK_INTERVAL);
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing first means a repeated start restarts the countdown instead of running two
            // chains. A stop broadcast ends here.
            mHandler.removeCallbacks(mTickTask);
            if (ACTION_START_TIME_TICK.equals(intent.getAction())) {
                // The first tick comes one full interval after the start broadcast, not
                // immediately.
                mHandler.postDelayed(mTickTask, TICK_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_START_TIME_TICK);
        filter.addAction(ACTION_STOP_TIME_TICK);
        // From API 33 a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts of these actions out.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setmAppManager(AppManager appManager) {
        this.mAppManager = appManager;
    }

    @Override
    public void onDestroy() {
        // The pending tick is removed before unregistering, so no timeTick runs on a destroyed
        // service.
        mHandler.removeCallbacks(mTickTask);
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
