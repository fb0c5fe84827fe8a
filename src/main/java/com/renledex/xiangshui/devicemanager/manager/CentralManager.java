/*
 * Groups the sleep-aid, monitor and alarm managers of one scene behind a single shared instance,
 * so the UI can connect the scene, start and stop it, drive music and read monitor data through
 * one object. setDevices looks up a manager for each device through DeviceManager.getManager and
 * subscribes one shared callback to each distinct manager. That callback folds their states into
 * one aggregate state and re-emits their data to the central's own subscribers. Scene start, stop
 * and config run on the shared thread pool and report back through dataCallback. Music calls go
 * either to the sleep-aid manager or to the phone's manager. Until setDevices has run, every
 * sub-manager is null, so device calls find nothing to act on and music falls back to the phone.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.Handler;

import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IAlarmManager;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.devicemanager.interfs.IMusicManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.interfs.ISleepAidManager;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 睡眠场景的中心管理类：由场景的助眠设备、监测设备、闹钟设备的管理类组成，
 * 界面通过它连接场景中的设备、开始和停止场景、控制助眠音乐、查看监测数据。
 * 子管理类的状态和数据原样转给注册的回调。
 */
public class CentralManager extends DeviceManager {

    /**
     * Lazily created by getInstance; cleared by release so that the next getInstance builds a
     * fresh object.
     */
    private static CentralManager sManager;

    /**
     * Devices last passed to setDevices; release leaves these as they are.
     */
    private Device mSleepAidDevice;
    private Device mMonitorDevice;
    private Device mAlarmDevice;
    /**
     * Managers resolved from the three devices; any of them may be null, and two roles may hold
     * the same instance, which is why managers() removes duplicates.
     */
    private DeviceManager mSleepAidManager;
    private DeviceManager mMonitorManager;
    private DeviceManager mAlarmManager;

    /** 当前助眠专辑 */
    private Music mCurSleepAidAlbumMusic;
    /** 当前助眠配置 */
    private SleepSceneConfig mCurSleepConfig;

    /**
     * 子管理类的回调，转给注册到中心管理类的回调；
     * 子管理类连上而场景中还有设备未连上时，转为 CONNECTING
     */
    private final BaseCallback mSubCallback = new BaseCallback() {
        // Runs for every state change of any sub-manager. It first refreshes the central's own
        // state from all sub-managers, then forwards the change.
        @Override
        public void onStateChange(IDeviceManager manager, String tag, CONNECTION_STATE state) {
            // Recomputed here because the central never calls onStateChangeCallBack itself, so
            // mConnectionState would otherwise stay at its initial value.
            mConnectionState = getConnectionState();
            // One sub-manager reaching CONNECTED is reported as CONNECTING while another one is
            // not yet connected. For example, sleep aid connected and monitor still connecting
            // forwards CONNECTING; the last one to connect forwards CONNECTED.
            CONNECTION_STATE forward = state == CONNECTION_STATE.CONNECTED && !isConnected()
                    ? CONNECTION_STATE.CONNECTING : state;
            // Each subscriber receives its own sender tag, and the manager argument is the
            // sub-manager that changed, not the central.
            for (java.util.Map.Entry<BaseCallback, String> entry : callbackEntries()) {
                entry.getKey().onStateChange(manager, entry.getValue(), forward);
            }
        }

        // When data arrive through a sub-manager's dataCallback, that method has already filled in
        // sender, device type and device id, so the central's dataCallback keeps them and only
        // fans the data out.
        @Override
        public void onDataCallback(CallbackData callbackData) {
            dataCallback(callbackData);
        }
    };

    /**
     * The context argument is not stored; the base constructor takes mContext from the
     * application.
     */
    private CentralManager(Context context) {
        super();
        TAG = "CentralManager";
    }

    /**
     * Class-level synchronization keeps two threads from creating two instances.
     */
    public static synchronized CentralManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new CentralManager(context);
        }
        return sManager;
    }

    /**
     * Copies the subscriber map under the instance lock, so a callback that registers or
     * unregisters during delivery does not disturb the loop. The base class's copy method is
     * private, so this class needs its own.
     */
    private synchronized List<java.util.Map.Entry<BaseCallback, String>> callbackEntries() {
        return new ArrayList<>(mCallbacks.entrySet());
    }

    /**
     * 设置场景的助眠、监测、闹钟设备，取各自的管理类
     */
    public synchronized void setDevices(Device sleepAidDevice, Device monitorDevice, Device alarmDevice) {
        // Stored before any manager is resolved, so getters report the new devices even when a
        // type maps to no manager.
        mSleepAidDevice = sleepAidDevice;
        mMonitorDevice = monitorDevice;
        mAlarmDevice = alarmDevice;
        // Unsubscribes from the old managers first. Without this, a manager that has left the
        // scene would keep feeding its states and data into the central.
        for (DeviceManager manager : managers()) {
            manager.unRegistCallBack(mSubCallback);
        }
        // A null device or an unknown type gives a null manager, and that role is then skipped by
        // managers().
        mSleepAidManager = DeviceManager.getManager(mContext, sleepAidDevice);
        mMonitorManager = DeviceManager.getManager(mContext, monitorDevice);
        mAlarmManager = DeviceManager.getManager(mContext, alarmDevice);
        // Uses the sender as it is at this moment. Later registrations push their sender down
        // through setSender.
        for (DeviceManager manager : managers()) {
            manager.registCallBack(mSubCallback, sender);
        }
        // Set only once: the first call picks the monitor device, or the sleep-aid device if there
        // is no monitor. Later calls keep that choice.
        if (device == null) {
            device = monitorDevice != null ? monitorDevice : sleepAidDevice;
        }
    }

    /**
     * 场景中的管理类，不重复
     */
    private List<DeviceManager> managers() {
        // Builds a fresh list on every call, in the order sleep aid, monitor, alarm. Nulls are
        // skipped and duplicates are dropped, so a device serving two roles gets connected,
        // released and subscribed only once.
        List<DeviceManager> list = new ArrayList<>();
        for (DeviceManager manager : new DeviceManager[]{mSleepAidManager, mMonitorManager, mAlarmManager}) {
            if (manager != null && !list.contains(manager)) {
                list.add(manager);
            }
        }
        return list;
    }

    @Override
    public synchronized void registCallBack(BaseCallback callback, String sender) {
        super.registCallBack(callback, sender);
        // After super has stored the new sender, it is copied to every sub-manager so that their
        // data carry the same tag.
        setSender(this.sender);
    }

    @Override
    public synchronized void unRegistCallBack(BaseCallback callback) {
        super.unRegistCallBack(callback);
        // Unregistering moves the base sender back to the last remaining subscriber's tag, or an
        // empty string; the sub-managers follow.
        setSender(this.sender);
    }

    /**
     * 调用者标识同时设给子管理类，子管理类的回调数据带回该标识
     */
    @Override
    public void setSender(String sender) {
        super.setSender(sender);
        // Overwrites the sender of the shared sub-managers; any other user of those managers sees
        // this tag from now on.
        for (DeviceManager manager : managers()) {
            manager.setSender(sender);
        }
    }

    /**
     * Null when there is no monitor, or when its manager lacks the monitor interface. Every
     * monitor call below checks for this and otherwise does nothing.
     */
    public IMonitorManager getMonitorManager() {
        return mMonitorManager instanceof IMonitorManager ? (IMonitorManager) mMonitorManager : null;
    }

    public ISleepAidManager getSleepAidManager() {
        return mSleepAidManager instanceof ISleepAidManager ? (ISleepAidManager) mSleepAidManager : null;
    }

    public IDeviceManager getAlarmManager() {
        return mAlarmManager;
    }

    public Device getMonitorDevice() {
        return mMonitorDevice;
    }

    public Device getSleepAidDevice() {
        return mSleepAidDevice;
    }

    public Music getCurSleepAidAlbumMusic() {
        return mCurSleepAidAlbumMusic;
    }

    public void setCurSleepAidAlbumMusic(Music music) {
        this.mCurSleepAidAlbumMusic = music;
    }

    public SleepSceneConfig getCurSleepConfig() {
        return mCurSleepConfig;
    }

    // ---------------------------------------------------------------- 连接

    @Override
    public void connectDevice() {
        // Only managers not yet connected are asked to connect, so already connected devices are
        // not reconnected.
        for (DeviceManager manager : managers()) {
            if (!manager.isConnected()) {
                manager.connectDevice();
            }
        }
    }

    /**
     * 场景中的设备都已连接
     */
    @Override
    public boolean isConnected() {
        // An empty scene counts as not connected, so a central with no devices never reports
        // CONNECTED.
        List<DeviceManager> list = managers();
        if (list.isEmpty()) {
            return false;
        }
        for (DeviceManager manager : list) {
            if (!manager.isConnected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 都已连接为 CONNECTED，有正在连接的为 CONNECTING，否则 DISCONNECT
     */
    @Override
    public CONNECTION_STATE getConnectionState() {
        // Priority is CONNECTED, then CONNECTING, then DISCONNECT. For example, one manager
        // connected and one disconnected gives DISCONNECT, not CONNECTING.
        if (isConnected()) {
            return CONNECTION_STATE.CONNECTED;
        }
        for (DeviceManager manager : managers()) {
            if (manager.getConnectionState() == CONNECTION_STATE.CONNECTING) {
                return CONNECTION_STATE.CONNECTING;
            }
        }
        return CONNECTION_STATE.DISCONNECT;
    }

    @Override
    public void disconnect() {
        for (DeviceManager manager : managers()) {
            manager.disconnect();
        }
    }

    @Override
    public void disconnect(boolean isNotify) {
        for (DeviceManager manager : managers()) {
            manager.disconnect(isNotify);
        }
    }

    @Override
    public void configDeviceAfterBindSync() {
        for (DeviceManager manager : managers()) {
            manager.configDeviceAfterBindSync();
        }
    }

    /**
     * 释放场景中的管理类
     */
    @Override
    public synchronized void release() {
        // The callback is removed before release, so anything the sub-manager emits while
        // releasing does not reach the central's subscribers.
        for (DeviceManager manager : managers()) {
            manager.unRegistCallBack(mSubCallback);
            manager.release();
        }
        mSleepAidManager = null;
        mMonitorManager = null;
        mAlarmManager = null;
        mCurSleepAidAlbumMusic = null;
        mCurSleepConfig = null;
        // Dropping the singleton means the next getInstance starts with no subscribers and no
        // devices.
        sManager = null;
    }

    // ---------------------------------------------------------------- 场景

    /**
     * 开始场景：监测设备开始采集，助眠设备开始助眠，回调类型 6000，结果为场景ID
     */
    public void sceneStart(final int sceneId, boolean isAutoStart, final SleepSceneConfig config) {
        // The config is stored on the calling thread before the background work starts, so
        // getCurSleepConfig returns it at once.
        mCurSleepConfig = config;
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean res = true;
                // Collection is started synchronously on the pool thread. With no monitor, res
                // stays true and the scene counts as started.
                IMonitorManager monitor = getMonitorManager();
                if (monitor != null) {
                    res = monitor.collectStartSyn();
                }
                ISleepAidManager sleepAid = getSleepAidManager();
                // The sleep aid starts only after collection has succeeded. Its own result does
                // not affect res.
                if (res && sleepAid != null) {
                    sleepAid.sleepAidStart(config);
                }
                // The global scene flag is set only when res is true, so a failed start leaves it
                // unchanged.
                if (res) {
                    GlobalInfo.setSceneStatus(true);
                }
                LogUtil.log(TAG + " sceneStart sceneId:" + sceneId + ",res:" + res);
                CallbackData cd = new CallbackData();
                cd.setSender(sender);
                cd.setType(6000);
                // The status is based only on res, and the result carries the scene id so
                // subscribers can match it to their request.
                cd.setStatus(res ? CallbackData.STATUS_SUCCESS : CallbackData.STATUS_FAILED);
                cd.setResult(sceneId);
                dataCallback(cd);
            }
        });
    }

    /**
     * 停止场景：停止助眠和采集，回调类型 6003
     */
    public void sceneStop(final int sceneId) {
        // Runs off the calling thread, like sceneStart; the result arrives later as type 6003.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The sleep aid is stopped with the slow stop before collection ends; its outcome
                // is not checked.
                ISleepAidManager sleepAid = getSleepAidManager();
                if (sleepAid != null) {
                    sleepAid.sleepAidStop(true);
                }
                boolean res = true;
                IMonitorManager monitor = getMonitorManager();
                if (monitor != null) {
                    res = monitor.collectStopSyn();
                }
                // The global scene flag is cleared only when collection stopped successfully, or
                // when there is no monitor.
                if (res) {
                    GlobalInfo.setSceneStatus(false);
                }
                LogUtil.log(TAG + " sceneStop sceneId:" + sceneId + ",res:" + res);
                CallbackData cd = new CallbackData();
                cd.setSender(sender);
                cd.setType(6003);
                cd.setStatus(res ? CallbackData.STATUS_SUCCESS : CallbackData.STATUS_FAILED);
                cd.setResult(sceneId);
                dataCallback(cd);
            }
        });
    }

    /**
     * 下发助眠配置，回调类型 6012
     */
    public void sceneConfigSet(final SleepSceneConfig config) {
        // Stored even if the device call later fails.
        mCurSleepConfig = config;
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd;
                // Only these two managers send the config; they return a ready CallbackData from
                // their synchronous call.
                if (mSleepAidManager instanceof Nox2BManager) {
                    cd = ((Nox2BManager) mSleepAidManager).sceneConfigSetSync(config);
                } else if (mSleepAidManager instanceof NoxManager) {
                    cd = ((NoxManager) mSleepAidManager).sceneConfigSetSync(config);
                } else {
                    // Without a managed Nox, the call reports success with no result and no device
                    // round trip.
                    cd = new CallbackData();
                    cd.setSender(sender);
                    cd.setStatus(CallbackData.STATUS_SUCCESS);
                }
                // The type is forced to 6012 whatever the manager put in, so subscribers always
                // see this request's type.
                cd.setType(6012);
                dataCallback(cd);
            }
        });
    }

    /**
     * 经 Nox 下发睡眠场景配置
     */
    public void sceneSleepConfigSet(SleepSceneConfig config) {
        // Stored, then sent on the calling thread; nothing is reported back from here.
        mCurSleepConfig = config;
        if (mSleepAidManager instanceof NoxManager) {
            ((NoxManager) mSleepAidManager).sceneSleepConfigSet(config);
        }
    }

    public void queryDeviceLine(String deviceId, short deviceType) {
        if (mSleepAidManager instanceof INoxManager) {
            ((INoxManager) mSleepAidManager).queryDeviceLine(deviceId, deviceType);
        }
    }

    /**
     * A Nox sleep-aid manager takes priority; the monitor is asked only when the sleep aid is not
     * a Nox.
     */
    public void workModeGet() {
        if (mSleepAidManager instanceof INoxManager) {
            ((INoxManager) mSleepAidManager).workModeGet();
        } else if (getMonitorManager() != null) {
            getMonitorManager().workModeGet();
        }
    }

    // ---------------------------------------------------------------- 监测

    public void collectStatusGet() {
        if (getMonitorManager() != null) {
            getMonitorManager().collectStatusGet();
        }
    }

    public void realDataView() {
        if (getMonitorManager() != null) {
            getMonitorManager().realDataView();
        }
    }

    public void realDataStopView() {
        if (getMonitorManager() != null) {
            getMonitorManager().realDataStopView();
        }
    }

    public void startSeeRawData() {
        if (getMonitorManager() != null) {
            getMonitorManager().startSeeRawData();
        }
    }

    public void stopSeeRawData() {
        if (getMonitorManager() != null) {
            getMonitorManager().stopSeeRawData();
        }
    }

    public void powerGet() {
        if (getMonitorManager() != null) {
            getMonitorManager().powerGet();
        }
    }

    /**
     * Passes the time range and handler straight to the monitor manager; nothing happens without a
     * monitor.
     */
    public void downHistory(int startTime, int endTime, Handler handler) {
        if (getMonitorManager() != null) {
            getMonitorManager().downHistory(startTime, endTime, handler);
        }
    }

    // ---------------------------------------------------------------- 助眠与音乐

    public void sleepAidStop(boolean isSlowlyStop) {
        // Stops only the sleep-aid manager; collection and the scene flag are left alone.
        if (getSleepAidManager() != null) {
            getSleepAidManager().sleepAidStop(isSlowlyStop);
        }
    }

    /**
     * 助眠音乐由手机播放：专辑设为手机播放，或助眠设备就是手机
     */
    public boolean isMusicPhonePlay() {
        // The current album's play way decides when an album is set.
        if (mCurSleepAidAlbumMusic != null) {
            return mCurSleepAidAlbumMusic.playWay == Music.PlayWay.PHONE;
        }
        // With no album, the phone plays when there is no sleep-aid device or when its type is -1,
        // the type getManager maps to AppManager.
        return mSleepAidDevice == null || mSleepAidDevice.deviceType == -1;
    }

    /**
     * 播放音乐的管理类：手机播放时为手机（AppManager），否则为助眠设备
     */
    private IMusicManager musicManager(Music music) {
        // A passed music item decides by its own play way; for null the current album and devices
        // decide, through isMusicPhonePlay.
        boolean phone = music != null ? music.playWay == Music.PlayWay.PHONE : isMusicPhonePlay();
        // Phone playback is also used when the sleep-aid manager cannot play music.
        if (!phone && mSleepAidManager instanceof IMusicManager) {
            return (IMusicManager) mSleepAidManager;
        }
        // Looks up the user's phone device, so GlobalInfo.user must be set. If there is none, a
        // bare device of type -1 is built.
        Device phoneDevice = GlobalInfo.user.getDevice((short) -1);
        if (phoneDevice == null) {
            phoneDevice = new Device();
            phoneDevice.deviceType = -1;
        }
        // getManager sets this phone device on the manager it returns, replacing whatever device
        // that manager held before.
        DeviceManager manager = DeviceManager.getManager(mContext, phoneDevice);
        return manager instanceof IMusicManager ? (IMusicManager) manager : null;
    }

    /**
     * Routing follows the current album, not the type asked about.
     */
    public boolean musicIsPlaying(Music.MusicType musicType) {
        IMusicManager manager = musicManager(mCurSleepAidAlbumMusic);
        return manager != null && manager.musicIsPlaying(musicType);
    }

    /**
     * Routing follows the music passed in; with null it falls back to the album and devices.
     */
    public void musicStart(Music music) {
        IMusicManager manager = musicManager(music);
        if (manager != null) {
            manager.musicStart(music);
        }
    }

    public void musicStop(Music music) {
        musicStop(music, true);
    }

    public void musicStop(Music music, boolean isStopAll) {
        // A null music item uses the current album to pick the manager, but null is still what is
        // passed on.
        IMusicManager manager = musicManager(music != null ? music : mCurSleepAidAlbumMusic);
        if (manager != null) {
            manager.musicStop(music, isStopAll);
        }
    }

    /**
     * Same routing as musicStop: the album picks the target when music is null.
     */
    public void musicPause(Music music) {
        IMusicManager manager = musicManager(music != null ? music : mCurSleepAidAlbumMusic);
        if (manager != null) {
            manager.musicPause(music);
        }
    }

    public void musicVolumeSet(Music music) {
        IMusicManager manager = musicManager(music);
        if (manager != null) {
            manager.musicVolumeSet(music);
        }
    }

    public void musicListSet(Music music) {
        IMusicManager manager = musicManager(music);
        if (manager != null) {
            manager.musicListSet(music);
        }
    }

    public void musicPlayModeSet(Music music) {
        IMusicManager manager = musicManager(music);
        if (manager != null) {
            manager.musicPlayModeSet(music);
        }
    }

    /**
     * Next and previous track always follow the current album's play way.
     */
    public void musicPlayNext() {
        IMusicManager manager = musicManager(mCurSleepAidAlbumMusic);
        if (manager != null) {
            manager.musicPlayNext();
        }
    }

    public void musicPlayPre() {
        IMusicManager manager = musicManager(mCurSleepAidAlbumMusic);
        if (manager != null) {
            manager.musicPlayPre();
        }
    }

    /**
     * The download goes to whichever manager plays the current album.
     */
    public void musicDownload(SleepMusic sleepMusic) {
        IMusicManager manager = musicManager(mCurSleepAidAlbumMusic);
        if (manager != null) {
            manager.musicDownload(sleepMusic);
        }
    }

    // ---------------------------------------------------------------- 闹钟

    /**
     * 重新下发场景闹钟设备的闹钟
     */
    public void alarmReset(List<SceneAlarmClock> alarms) {
        // The monitor interface is checked first, so a manager that implements both gets
        // alarmReset, not alarmUpdate.
        if (mAlarmManager instanceof IMonitorManager) {
            ((IMonitorManager) mAlarmManager).alarmReset(alarms);
        } else if (mAlarmManager instanceof IAlarmManager) {
            ((IAlarmManager) mAlarmManager).alarmUpdate(alarms);
        }
    }
}
