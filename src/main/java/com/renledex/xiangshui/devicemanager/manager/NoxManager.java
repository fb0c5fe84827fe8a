/*
 * Controls a Wi-Fi Nox and the monitoring device it manages through the socket server inherited
 * from SocketManager. Each command packs a big-endian ByteBuffer. Requests start with device ID
 * and type; posts start with a notification type, then ID and type. The buffer is sent on the
 * shared executor, and the reply is stamped with a callback type and handed to dataCallback.
 * Replies come back through parseRespone and parseAck. Server pushes arrive through parsePost,
 * which updates the online, sleep-aid and history-wait fields shared with the senders. One
 * instance is kept in a static field until release clears it.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.Handler;

import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.ble.nox2.RecoveryMode;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.SocketFrame;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxMusicDownloadState;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ByteUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi Nox：经 socket 服务器（SocketManager、SocketFrame）控制灯光、助眠、音乐、闹钟，
 * Nox 还可代管蓝牙监测设备（在线状态、自动监测、历史数据上传）。
 * 请求内容以 设备ID(14) 设备类型(2) 开头，通知内容以 通知类型(2) 设备ID(14) 设备类型(2) 开头。
 */
public class NoxManager extends SocketManager implements INoxManager {

    /**
     * Nox 代传蓝牙监测设备历史数据的状态，达到指定状态后从服务器下载报告
     */
    public enum HistoryUpdateStatus {
        /**
         * The values are compared with >= in parsePost, so their order matters: waiting for
         * STATUS_UPLOADING (1) is also satisfied by a later STATUS_FINISH (2).
         */
        STATUS_START((byte) 0),
        STATUS_UPLOADING((byte) 1),
        STATUS_FINISH((byte) 2);

        public final byte value;

        HistoryUpdateStatus(byte value) {
            this.value = value;
        }
    }

    /**
     * Created lazily under the class lock by getInstance and cleared by release, so the next
     * getInstance builds a fresh manager.
     */
    private static NoxManager sManager;

    /** Nox 是否在线 */
    private boolean mNoxOnline;
    /** Nox 代管的蓝牙监测设备是否在线 */
    private boolean mBleOnline;
    /** 助眠配置 */
    private SleepSceneConfig mSleepConfig;
    /**
     * Set after a successful sleep-aid post, overwritten by the work-mode reply and cleared by the
     * sleep-aid-stop push; sleepAidIsRunning answers from it without asking the device.
     */
    private boolean mIsSleepAidRun;
    /**
     * The music of the last successful play post; next and previous reuse it as their payload.
     */
    private Music mPlayingMusic;
    /**
     * Becomes true after a successful play post and false after a successful stop or pause
     * (operation 2); volume, mode, next and previous leave it unchanged.
     */
    private boolean mIsMusicPlaying;
    /** 等待历史数据上传的结果 */
    private Handler mHistoryHandler;
    /**
     * Upload-state threshold set by downHistory; once a pushed state reaches it, parsePost starts
     * the report download.
     */
    private HistoryUpdateStatus mHistoryWaitStatus;

    protected NoxManager(Context context) {
        super(context);
    }

    /**
     * The context is used only when the instance is first built, but the connect type is reset to
     * TCP on every call, including when an existing instance is returned.
     */
    protected synchronized static NoxManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new NoxManager(context);
        }
        sManager.mConnectType = DeviceManager.ConnectType.TCP;
        return sManager;
    }

    @Override
    public void release() {
        // The socket side is released before the static reference is dropped.
        super.release();
        sManager = null;
    }

    public boolean isNoxOnline() {
        return mNoxOnline;
    }

    public boolean isBleOnline() {
        return mBleOnline;
    }

    // ---------------------------------------------------------------- 组包

    /**
     * 设备ID(14) 设备类型(2) 之后为 extra 字节
     */
    private ByteBuffer body(int extra) {
        // The 16 header bytes are the 14-byte ID plus the 2-byte type, and the buffer is returned
        // positioned at 16 for the payload. For example, body(6) allocates 22 bytes. Writing more
        // than extra bytes throws BufferOverflowException, so variable payloads reserve an upper
        // bound such as 256.
        ByteBuffer buffer = ByteBuffer.allocate(16 + extra);
        buffer.put(getDeviceId14Bytes());
        buffer.putShort(getDeviceType());
        return buffer;
    }

    /**
     * 通知类型(2) 设备ID(14) 设备类型(2) 之后为 extra 字节
     */
    private ByteBuffer postBody(short postType, int extra) {
        // 18 = 2 type + 14 ID + 2 device type. The post type goes both into the content and, by
        // the caller, into postServer.
        ByteBuffer buffer = ByteBuffer.allocate(18 + extra);
        buffer.putShort(postType);
        buffer.put(getDeviceId14Bytes());
        buffer.putShort(getDeviceType());
        return buffer;
    }

    /**
     * Returns at once and sends from the executor thread, which reads the buffer later, so the
     * caller must not reuse it. The callback type is set independently of msgType so listeners can
     * tell which command replied.
     */
    private void requestAsync(final ByteBuffer content, final short msgType, final int callbackType) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = requestServer(toArray(content), msgType);
                cd.setType(callbackType);
                dataCallback(cd);
            }
        });
    }

    /**
     * Post counterpart of requestAsync: same threading, with the notification type as the message
     * type.
     */
    private void postAsync(final ByteBuffer content, final short postType, final int callbackType) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = postServer(toArray(content), postType);
                cd.setType(callbackType);
                dataCallback(cd);
            }
        });
    }

    /**
     * Shared light encoding: flag, brightness, then the mode bytes written by NoxLight. Callers
     * reserve 7 bytes for it, matching the 1 + 1 + 5 layout documented at lightNightSet.
     */
    private static void putLight(ByteBuffer buffer, NoxLight light) {
        buffer.put(light.lightFlag);
        buffer.put(light.brightness);
        light.fillLightMode(buffer);
    }

    // ---------------------------------------------------------------- 在线、状态

    @Override
    public void queryDeviceLine(String deviceId, short deviceType) {
        // Unlike the other commands, this asks about any device given by ID and type rather than
        // this manager's device. The reply is handled in parseRespone under message type 1025,
        // where it updates the Nox or monitor online flag.
        if (checkSocketIsNotLive(1025)) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(16);
        // to14Bytes fits the ID into the fixed 14-byte field that follows in the frame.
        buffer.put(ByteUtils.to14Bytes(deviceId.getBytes()));
        buffer.putShort(deviceType);
        requestServerAync(buffer.array(), (short) 1025);
    }

    @Override
    public void workModeGet() {
        // The reply is decoded into a NoxWorkMode in parseRespone; callback type 10008.
        requestAsync(body(0), SocketFrame.REQUEST_GET_WORK_MODEL, 10008);
    }

    @Override
    public void configDeviceAfterBindSync() {
        // Blocks the caller, sends only when a saved scene config exists, and passes the reply to
        // no listener.
        SleepSceneConfig config = SceneUtils.getSleepSceneConfig(getDeviceType());
        if (config != null) {
            mSleepConfig = config;
            ByteBuffer buffer = body(256);
            config.fillBuffer(buffer);
            requestServer(toArray(buffer), SocketFrame.REQUEST_SET_SCENE_CONFIG);
        }
    }

    /**
     * 下发场景配置，同步调用，回调类型 6012
     */
    public CallbackData sceneConfigSetSync(SleepSceneConfig config) {
        // The config is cached before sending, so mSleepConfig reflects it even when the request
        // fails. The config writes its own bytes into the 256-byte reserve.
        mSleepConfig = config;
        ByteBuffer buffer = body(256);
        config.fillBuffer(buffer);
        CallbackData cd = requestServer(toArray(buffer), SocketFrame.REQUEST_SET_SCENE_CONFIG);
        cd.setType(6012);
        return cd;
    }

    @Override
    public void sceneConfigSet(final SleepSceneConfig config) {
        // Runs the synchronous version on the executor so the reply, typed 6012, reaches
        // listeners.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(sceneConfigSetSync(config));
            }
        });
    }

    /**
     * 睡眠场景助眠配置
     */
    public void sceneSleepConfigSet(SleepSceneConfig config) {
        // Uses the save-helper request instead of set-scene-config; the callback type is the
        // message type itself.
        mSleepConfig = config;
        ByteBuffer buffer = body(256);
        config.fillBuffer(buffer);
        requestAsync(buffer, SocketFrame.REQUEST_SAVE_HELPER_CONFIG, SocketFrame.REQUEST_SAVE_HELPER_CONFIG);
    }

    @Override
    public void sceneDelete(int sceneId) {
        // The scene ID is widened to an 8-byte long and followed by a zero byte, giving the 9
        // reserved bytes, and is sent with the same message used to set a scene config.
        ByteBuffer buffer = body(9);
        buffer.putLong(sceneId);
        buffer.put((byte) 0);
        requestAsync(buffer, SocketFrame.REQUEST_SET_SCENE_CONFIG, SocketFrame.REQUEST_SET_SCENE_CONFIG);
    }

    /**
     * 代管的监测设备的自动监测：纽扣 0x0302，其他 0x0322。
     * 标志(1) 开始时(1) 开始分(1) 星期(1) 结束时(1) 结束分(1)
     */
    @Override
    public void setAutoStartAsy(AutoStartClock autoStart) {
        // The monitor type is looked up from the scene data for scene 100 on each call. A
        // sleep-dot monitor uses the save-helper request; any other uses the new auto-start
        // request. The callback type equals the chosen message type.
        short monitorType = SceneUtils.getMonitorDeviceType(100);
        short msgType = DeviceType.isSleepDot(monitorType) ? SocketFrame.REQUEST_SAVE_HELPER_CONFIG : SocketFrame.REQUEST_SET_AUTOSTART_NEW;
        ByteBuffer buffer = body(6);
        // The first four fields are cast to byte, so values above 255 keep only their low 8 bits.
        buffer.put((byte) autoStart.flag);
        buffer.put((byte) autoStart.startHour);
        buffer.put((byte) autoStart.startMinute);
        buffer.put((byte) autoStart.weekday);
        buffer.put(autoStart.endHour);
        buffer.put(autoStart.endMinute);
        requestAsync(buffer, msgType, msgType);
    }

    /**
     * 电子助眠：开关(1) 开始时(1) 开始分(1) 结束时(1) 结束分(1)
     */
    public void clockSleepSet(String deviceId, short deviceType, byte flag, byte startHour, byte startMinute, byte endHour, byte endMinute) {
        // 21 = 16 header bytes + 5 fields. The device is passed explicitly rather than taken from
        // this manager.
        ByteBuffer buffer = ByteBuffer.allocate(21);
        buffer.put(ByteUtils.to14Bytes(deviceId.getBytes()));
        buffer.putShort(deviceType);
        buffer.put(flag);
        buffer.put(startHour);
        buffer.put(startMinute);
        buffer.put(endHour);
        buffer.put(endMinute);
        requestAsync(buffer, SocketFrame.REQUEST_SET_CLOCK_SLEEP, SocketFrame.REQUEST_SET_CLOCK_SLEEP);
    }

    /**
     * 让 Nox 上传代管监测设备的历史数据，上传达到 status 后从服务器下载报告，进度通过 handler 通知
     * （what 100：arg1 已完成条数，arg2 总条数；101：失败）
     */
    public void downHistory(int startTime, int endTime, final Handler handler, HistoryUpdateStatus status) {
        // Handler and threshold are stored before sending so a push that arrives quickly still
        // finds them. On success nothing is sent to the handler here; progress and completion come
        // from the POST_HISTORY_UPLOAD_STATE push. On failure the stored handler is dropped and
        // what 101 is sent.
        mHistoryHandler = handler;
        mHistoryWaitStatus = status;
        // 8 bytes hold the start and end times as two 4-byte ints.
        final ByteBuffer buffer = postBody(SocketFrame.POST_SERVER_HAD_SLEEPDATA, 8);
        buffer.putInt(startTime);
        buffer.putInt(endTime);
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = postServer(toArray(buffer), SocketFrame.POST_SERVER_HAD_SLEEPDATA);
                if (!cd.isSuccess()) {
                    mHistoryHandler = null;
                    if (handler != null) {
                        handler.sendEmptyMessage(101);
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------- 灯光

    @Override
    public void lightOpen(NoxLight light) {
        // 8 = operation byte (1 for open) + 7 light bytes; callback type 7001.
        ByteBuffer buffer = postBody(SocketFrame.POST_LIGHT_CONTROL, 8);
        buffer.put((byte) 1);
        putLight(buffer, light);
        postAsync(buffer, SocketFrame.POST_LIGHT_CONTROL, 7001);
    }

    @Override
    public void lightClose(NoxLight light) {
        // Operation 0. A null light is replaced by a default NoxLight so the fixed-length frame is
        // still filled.
        ByteBuffer buffer = postBody(SocketFrame.POST_LIGHT_CONTROL, 8);
        buffer.put((byte) 0);
        putLight(buffer, light == null ? new NoxLight() : light);
        postAsync(buffer, SocketFrame.POST_LIGHT_CONTROL, 7002);
    }

    @Override
    public void lightBrightness(NoxLight light) {
        // Operation 2 with the full light block; callback type 7003.
        ByteBuffer buffer = postBody(SocketFrame.POST_LIGHT_CONTROL, 8);
        buffer.put((byte) 2);
        putLight(buffer, light);
        postAsync(buffer, SocketFrame.POST_LIGHT_CONTROL, 7003);
    }

    @Override
    public void lightColorSet(NoxLight light) {
        // No operation byte here, so only the 7 light bytes are reserved.
        ByteBuffer buffer = postBody(SocketFrame.POST_SET_COLOR, 7);
        putLight(buffer, light);
        postAsync(buffer, SocketFrame.POST_SET_COLOR, 7005);
    }

    /**
     * 小夜灯：开关(1) 亮度(1) 灯光模式(5) 开始时(1) 开始分(1) 持续时间(2)
     */
    @Override
    public void lightNightSet(NoxLight light) {
        // 11 = 7 light bytes + start hour + start minute + 2-byte duration. It is sent as a
        // request, not a post.
        ByteBuffer buffer = body(11);
        putLight(buffer, light);
        buffer.put(light.startHour);
        buffer.put(light.startMinute);
        buffer.putShort(light.getContinueTime());
        requestAsync(buffer, SocketFrame.REQUEST_SET_LIGHT_NIGHT, 7006);
    }

    @Override
    public void preview(byte operation, byte lightControl, byte musicControl) {
        // Operation 1 starts the preview; any other value stops it. Both share callback type 7010.
        short postType = operation == 1 ? SocketFrame.POST_PREVIEW_START : SocketFrame.POST_PREVIEW_STOP;
        ByteBuffer buffer = postBody(postType, 2);
        buffer.put(lightControl);
        buffer.put(musicControl);
        postAsync(buffer, postType, 7010);
    }

    // ---------------------------------------------------------------- 助眠

    /**
     * 助眠操作：操作(1，0开始 1停止 2暂停 3继续) 灯光(1) 音乐(1)
     */
    @Override
    public void sleepAidControl(final byte operation, byte lightControl, byte musicControl, final int callbackType) {
        // The cached running flag changes only on success. Start (0) and resume (3) set it true;
        // stop (1) and pause (2) set it false. For example, a successful pause makes
        // sleepAidIsRunningSync return false.
        final ByteBuffer buffer = postBody(SocketFrame.POST_HELPER_ACTION, 3);
        buffer.put(operation);
        buffer.put(lightControl);
        buffer.put(musicControl);
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = postServer(toArray(buffer), SocketFrame.POST_HELPER_ACTION);
                if (cd.isSuccess()) {
                    mIsSleepAidRun = operation == 0 || operation == 3;
                }
                cd.setType(callbackType);
                dataCallback(cd);
            }
        });
    }

    @Override
    public void sleepAidControl(byte time, byte space) {
        // This timed overload is not supported on Nox and reports 8001 without contacting the
        // device.
        noSupport(8001);
    }

    @Override
    public void sleepAidStart(SleepSceneConfig config) {
        // A null config reuses the cached one. The light and music flags are taken from it, and
        // each falls back to 0 when the config or that part is missing. For example, a config
        // without music sends music 0.
        if (config != null) {
            mSleepConfig = config;
        }
        byte light = mSleepConfig != null && mSleepConfig.light != null ? mSleepConfig.light.lightFlag : 0;
        byte music = mSleepConfig != null && mSleepConfig.music != null ? mSleepConfig.music.musicOpenFlag : 0;
        sleepAidControl((byte) 0, light, music, 8001);
    }

    @Override
    public void sleepAidStop(boolean isSlowlyStop) {
        // Stop and pause both report 8002; resume reports 8001 like start. The slow-stop argument
        // does not change the frame.
        sleepAidControl((byte) 1, (byte) 0, (byte) 0, 8002);
    }

    @Override
    public void sleepAidPause() {
        sleepAidControl((byte) 2, (byte) 0, (byte) 0, 8002);
    }

    @Override
    public void sleepAidResume() {
        sleepAidControl((byte) 3, (byte) 0, (byte) 0, 8001);
    }

    @Override
    public void sleepAidIsRunning() {
        successCallback(8000, mIsSleepAidRun);
    }

    @Override
    public boolean sleepAidIsRunningSync() {
        return mIsSleepAidRun;
    }

    @Override
    public boolean sleepAidIsSmartStop() {
        // Read only from the cached config, so it is false until a config has been set.
        return mSleepConfig != null && mSleepConfig.sleepAidSmartFlag == 1;
    }

    // ---------------------------------------------------------------- 音乐

    /**
     * 操作(1) 用途(1) 来源(1) 音量(1) 循环(1) 来源配置
     */
    private void musicControl(final short postType, final byte operation, final Music music, final int callbackType) {
        // A 256-byte reserve covers the variable source config. With a null music only the
        // operation byte follows the header. Null enum fields are sent as 0. The state update runs
        // on the executor after a successful reply: play records the music and sets playing; a
        // stop post or operation 2 clears playing.
        final ByteBuffer buffer = postBody(postType, 256);
        buffer.put(operation);
        if (music != null) {
            buffer.put(music.musicType == null ? 0 : music.musicType.value);
            buffer.put(music.musicFrom == null ? 0 : music.musicFrom.value);
            buffer.put(music.voloume);
            buffer.put(music.circle);
            if (music.musicFromConfig != null) {
                music.musicFromConfig.fillBuffer(buffer);
            }
        }
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = postServer(toArray(buffer), postType);
                if (cd.isSuccess()) {
                    if (postType == SocketFrame.POST_PLAY_MUSIC) {
                        mPlayingMusic = music;
                        mIsMusicPlaying = true;
                    } else if (postType == SocketFrame.POST_STOP_MUSIC || operation == 2) {
                        mIsMusicPlaying = false;
                    }
                }
                cd.setType(callbackType);
                dataCallback(cd);
            }
        });
    }

    @Override
    public boolean musicIsPlaying(Music.MusicType musicType) {
        // A null type, or an unknown current music, counts as a match. For example, if music of
        // one type is playing and another type is asked about, the result is false.
        if (!mIsMusicPlaying) {
            return false;
        }
        return musicType == null || mPlayingMusic == null || mPlayingMusic.musicType == musicType;
    }

    @Override
    public void musicListSet(Music music) {
        // Sends only the source byte and its config, as a request with callback type 9007.
        ByteBuffer buffer = body(256);
        buffer.put(music.musicFrom == null ? 0 : music.musicFrom.value);
        if (music.musicFromConfig != null) {
            music.musicFromConfig.fillBuffer(buffer);
        }
        requestAsync(buffer, SocketFrame.REQUEST_SET_MUSIC_LIST, 9007);
    }

    @Override
    public void musicStart(Music music) {
        musicControl(SocketFrame.POST_PLAY_MUSIC, (byte) 1, music, 9001);
    }

    @Override
    public void musicStop(Music music, boolean isSTopAll) {
        // Operation 0 on the stop post; the stop-all flag does not change the frame.
        musicControl(SocketFrame.POST_STOP_MUSIC, (byte) 0, music, 9002);
    }

    @Override
    public void musicStop(Music music) {
        musicStop(music, true);
    }

    @Override
    public void musicVolumeSet(Music music) {
        musicControl(SocketFrame.POST_MUSIC_VOICE, (byte) 3, music, 9003);
    }

    @Override
    public void musicPlayModeSet(Music music) {
        musicControl(SocketFrame.POST_MUSIC_CONTROL, (byte) 4, music, 9008);
    }

    @Override
    public void musicPause(Music music) {
        musicControl(SocketFrame.POST_MUSIC_CONTROL, (byte) 2, music, 9005);
    }

    @Override
    public void musicPlayNext() {
        // Next and previous reuse the last played music, which may be null, leaving only the
        // operation byte. Both report 9001 like start.
        musicControl(SocketFrame.POST_MUSIC_CONTROL, (byte) 5, mPlayingMusic, 9001);
    }

    @Override
    public void musicPlayPre() {
        musicControl(SocketFrame.POST_MUSIC_CONTROL, (byte) 6, mPlayingMusic, 9001);
    }

    @Override
    public void musicPlayStateGet() {
        noSupport(9010);
    }

    /**
     * 让 Nox 下载音乐：音乐ID(2) 地址(128)，进度以 0x0045 通知上报
     */
    @Override
    public void musicDownload(SleepMusic sleepMusic) {
        // 130 = 2-byte ID + 128-byte URL. An ID above 65535 keeps only its low 16 bits, and a URL
        // longer than 128 bytes is cut. Progress arrives later as a POST_MUSIC_DOWNLOAD_STATE
        // push.
        ByteBuffer buffer = postBody(SocketFrame.POST_DOWNLOAD_MUSIC, 130);
        buffer.putShort((short) sleepMusic.id);
        byte[] url = ByteUtils.str2Byte(sleepMusic.fileUrl == null ? "" : sleepMusic.fileUrl);
        buffer.put(url, 0, Math.min(url.length, 128));
        // Moves the position to the end, so the unwritten tail of the URL field is left as the
        // zero bytes ByteBuffer.allocate starts with.
        buffer.position(buffer.capacity());
        postAsync(buffer, SocketFrame.POST_DOWNLOAD_MUSIC, 9004);
    }

    @Override
    public void musicDelete(Music music) {
        noSupport(9004);
    }

    // ---------------------------------------------------------------- 闹钟

    /**
     * 闹钟配置：指令(1) 个数(1) 各闹钟
     */
    private void alarmConfig(byte cmd, List<SceneAlarmClock> alarms, int callbackType) {
        // Reserves 64 bytes per alarm. For example, 3 alarms allocate 16 + 2 + 192 = 210 bytes,
        // and a null list allocates 18 bytes with count 0. The count is cast to a byte, so it must
        // stay at most 255.
        ByteBuffer buffer = body(2 + 64 * (alarms == null ? 0 : alarms.size()));
        buffer.put(cmd);
        buffer.put((byte) (alarms == null ? 0 : alarms.size()));
        if (alarms != null) {
            for (SceneAlarmClock alarm : alarms) {
                alarm.fillBuffer(buffer);
            }
        }
        requestAsync(buffer, SocketFrame.REQUEST_SET_ALARM_NEW, callbackType);
    }

    private void alarmControl(byte operation, SceneAlarmClock alarm, int callbackType) {
        // 9 = operation byte + 8-byte seqid; a null alarm sends seqid 0.
        ByteBuffer buffer = postBody(SocketFrame.POST_ALARM_CONTROL, 9);
        buffer.put(operation);
        buffer.putLong(alarm == null ? 0 : alarm.seqid);
        postAsync(buffer, SocketFrame.POST_ALARM_CONTROL, callbackType);
    }

    @Override
    public void alarmGet() {
        // Answers from the locally stored alarms of scene 100 without contacting the device.
        successCallback(5000, SceneUtils.getAlarmClocks(100, getDeviceType()));
    }

    @Override
    public void alarmAdd(SceneAlarmClock alarm) {
        alarmConfig((byte) 5, listOf(alarm), 5001);
    }

    @Override
    public void alarmUpdate(SceneAlarmClock alarm) {
        alarmConfig((byte) 6, listOf(alarm), 5002);
    }

    @Override
    public void alarmUpdate(List<SceneAlarmClock> alarms) {
        alarmConfig((byte) 7, alarms, 5002);
    }

    @Override
    public void alarmDelete(SceneAlarmClock alarm) {
        alarmConfig((byte) 4, listOf(alarm), 5003);
    }

    @Override
    public void alarmEnable(SceneAlarmClock alarm) {
        // Mutates the caller's alarm before packing, so the object shows the new flag even if the
        // request fails. alarmDiable does the same with 0.
        alarm.flag = 1;
        alarmConfig((byte) 2, listOf(alarm), 5008);
    }

    @Override
    public void alarmDiable(SceneAlarmClock alarm) {
        alarm.flag = 0;
        alarmConfig((byte) 3, listOf(alarm), 5009);
    }

    @Override
    public void alarmStart(SceneAlarmClock alarm) {
        alarmControl((byte) 1, alarm, 5004);
    }

    @Override
    public void alarmStop(SceneAlarmClock alarm) {
        alarmControl((byte) 0, alarm, 5005);
    }

    @Override
    public void alarmPreview(SceneAlarmClock alarm) {
        alarmControl((byte) 2, alarm, 5006);
    }

    @Override
    public void alarmStopPreview() {
        alarmControl((byte) 3, null, 5007);
    }

    // ---------------------------------------------------------------- Nox 不支持的功能

    @Override
    public void logGet() {
        // This and the methods below are not supported on Nox. Each reports its callback type
        // through noSupport without contacting the device; aromatherapy start and stop share 55.
        noSupport(7018);
    }

    @Override
    public void recoveryMode(RecoveryMode mode) {
        noSupport(19);
    }

    @Override
    public void netSet() {
        noSupport(7017);
    }

    @Override
    public void gestrureSet(List<Nox2GestureItem> items) {
        noSupport(7004);
    }

    @Override
    public void gestureAlbumListGet() {
        noSupport(7009);
    }

    @Override
    public void gestureAlbumListSet(List<Music> albums) {
        noSupport(7008);
    }

    @Override
    public void gestureLightListSet(List<NoxLight> lights) {
        noSupport(7007);
    }

    @Override
    public void musicOutputTypeSet(Music.MusicOutputType type) {
        noSupport(41);
    }

    @Override
    public void musicOutputTypeGet() {
        noSupport(9009);
    }

    @Override
    public void aromatherapyStart(SleepAidCtrlMode mode, AromatherapySpeed speed) {
        noSupport(55);
    }

    @Override
    public void aromatherapyStop(SleepAidCtrlMode mode) {
        noSupport(55);
    }

    @Override
    public void aromatherapyTimerSet(AromatherapyTimeCmd cmd, List<AromathrapyTimer> list) {
        noSupport(7014);
    }

    @Override
    public void buttonFuctionSet(boolean isLightStart, boolean isMusicStart, boolean isAromatherapyStart) {
        noSupport(7013);
    }

    @Override
    public void onekeyOpen(SleepAidCtrlMode mode, AromatherapySpeed speed, NoxLight light) {
        noSupport(7015);
    }

    @Override
    public void onekeyClose(SleepAidCtrlMode mode) {
        noSupport(7016);
    }

    // ---------------------------------------------------------------- 代管的监测设备

    /**
     * 监测设备的通知：通知类型(2) 设备ID(14) 设备类型(2) 左右(1)，设备为场景的监测设备
     */
    private ByteBuffer monitorPostBody(short postType) {
        // 19 = 2 type + 14 ID + 2 device type + 1 side byte. The monitor of scene 100 is looked up
        // on every call; when none is found, an empty ID and zero type and side are sent.
        ByteBuffer buffer = ByteBuffer.allocate(19);
        buffer.putShort(postType);
        Device monitor = SceneUtils.getDevice(SceneUtils.getMonitorDeviceType(100));
        String id = monitor == null || monitor.deviceId == null ? "" : monitor.deviceId;
        buffer.put(ByteUtils.to14Bytes(id.getBytes()));
        buffer.putShort(monitor == null ? 0 : monitor.deviceType);
        buffer.put((byte) (monitor == null ? 0 : monitor.portLeftRight));
        return buffer;
    }

    private CallbackData monitorPost(short postType, int callbackType) {
        // Blocks the calling thread; the ...Syn methods call it directly and return whether the
        // reply succeeded.
        CallbackData cd = postServer(toArray(monitorPostBody(postType)), postType);
        cd.setType(callbackType);
        return cd;
    }

    private void monitorPostAsync(final short postType, final int callbackType) {
        // Asynchronous form: same frame, sent from the executor, with the reply passed to
        // listeners.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(monitorPost(postType, callbackType));
            }
        });
    }

    /**
     * 读取监测设备的一个值（采集状态、电量）：状态(2) 设备ID(14) 设备类型(2) 值(1)
     */
    private void monitorValueGet(final short msgType, final int callbackType) {
        // Reuses the post layout but skips its 2-byte type field, so the request content is just
        // the 16 bytes of ID and type. parseRespone keeps the raw reply. Byte 18 (after 2 status,
        // 14 ID and 2 type bytes) is then taken as the result. A shorter or failed reply is passed
        // on unchanged.
        final ByteBuffer buffer = monitorPostBody((short) 0);
        buffer.position(2);
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] content = new byte[16];
                buffer.get(content);
                CallbackData cd = requestServer(content, msgType);
                if (cd.isSuccess() && cd.getResult() instanceof byte[] && ((byte[]) cd.getResult()).length > 18) {
                    cd.setResult(((byte[]) cd.getResult())[18]);
                }
                cd.setType(callbackType);
                dataCallback(cd);
            }
        });
    }

    @Override
    public void collectStatusGet() {
        // Collection status reports 10002; powerGet uses the same path and reports 10007.
        monitorValueGet(SocketFrame.REQUEST_GET_COLLECT_STATE, 10002);
    }

    @Override
    public void collectStart() {
        monitorPostAsync(SocketFrame.POST_START_COLLECT, 10003);
    }

    @Override
    public boolean collectStartSyn() {
        return dataCallbackIsSuccess(monitorPost(SocketFrame.POST_START_COLLECT, 10003));
    }

    @Override
    public void collectStop() {
        monitorPostAsync(SocketFrame.POST_STOP_COLLECT, 10004);
    }

    @Override
    public boolean collectStopSyn() {
        return dataCallbackIsSuccess(monitorPost(SocketFrame.POST_STOP_COLLECT, 10004));
    }

    @Override
    public void realDataView() {
        monitorPostAsync(SocketFrame.POST_START_VIEW_REALDATA, 10005);
    }

    @Override
    public boolean realDataViewSyn() {
        return dataCallbackIsSuccess(monitorPost(SocketFrame.POST_START_VIEW_REALDATA, 10005));
    }

    @Override
    public void realDataStopView() {
        monitorPostAsync(SocketFrame.POST_STOP_VIEW_REALDATA, 10006);
    }

    @Override
    public boolean realDataStopViewSyn() {
        return dataCallbackIsSuccess(monitorPost(SocketFrame.POST_STOP_VIEW_REALDATA, 10006));
    }

    @Override
    public void startSeeRawData() {
        // Start and stop of raw data both report 10010.
        monitorPostAsync(SocketFrame.POST_VIEW_RAW_DATA, 10010);
    }

    @Override
    public void stopSeeRawData() {
        monitorPostAsync(SocketFrame.POST_STOP_VIEW_RAW_DATA, 10010);
    }

    @Override
    public void powerGet() {
        monitorValueGet(SocketFrame.REQUEST_GET_POWER, 10007);
    }

    @Override
    public void downHistory(int startTime, int endTime, Handler handler) {
        // Without an explicit threshold, the download waits for STATUS_FINISH.
        downHistory(startTime, endTime, handler, HistoryUpdateStatus.STATUS_FINISH);
    }

    @Override
    public void alarmReset(List<SceneAlarmClock> alarms) {
        // Uses the same command byte as the list update, but reports 10009.
        alarmConfig((byte) 7, alarms, 10009);
    }

    @Override
    public void alarmClear() {
        // Command 1 with an empty list, giving an 18-byte frame with count 0.
        alarmConfig((byte) 1, new ArrayList<SceneAlarmClock>(), 10009);
    }

    // ---------------------------------------------------------------- 解析服务器的包

    /**
     * 响应内容：状态(2) 之后按消息类型
     */
    @Override
    protected void parseRespone(CallbackData cd, SocketFrame frame) {
        ByteBuffer bufs = ByteBuffer.wrap(frame.getMsgContent());
        // A frame status of 0 counts as success; any other value counts as failure.
        cd.setStatus(frame.getMsgStatus() == 0 ? CallbackData.STATUS_SUCCESS : CallbackData.STATUS_FAILED);
        short msgType = frame.getMsgType();
        if (msgType == 1025) {
            // 在线查询：状态(2) 设备ID(14) 设备类型(2) 在线(1)
            bufs.position(16);
            short deviceType = bufs.getShort();
            byte lineState = bufs.get();
            cd.setDeviceType(deviceType);
            cd.setResult(lineState);
            // The reported device type, not this manager's type, decides which online flag
            // changes.
            setOnline(deviceType, lineState);
        } else if (msgType == SocketFrame.REQUEST_GET_WORK_MODEL) {
            // 工作状态：状态(2) NoxWorkMode 的内容
            bufs.position(2);
            // Decoded only on success. It updates the global work mode and corrects the cached
            // sleep-aid flag from the device's own report.
            if (cd.isSuccess()) {
                NoxWorkMode workMode = new NoxWorkMode();
                workMode.deviceType = getDeviceType();
                workMode.parseWorkmode(bufs);
                GlobalInfo.noxWorkMode = workMode;
                mIsSleepAidRun = workMode.sleepAidStatus == 1;
                cd.setResult(workMode);
            }
        } else if (msgType == SocketFrame.REQUEST_GET_COLLECT_STATE || msgType == SocketFrame.REQUEST_GET_POWER) {
            // 监测设备的值：状态(2) 设备ID(14) 设备类型(2) 值(1)，由 monitorValueGet 取值
            cd.setResult(frame.getMsgContent());
        } else if (msgType == 1028) {
            // 服务器地址：内容由 SocketManager.getSocketAddress 解析
            cd.setResult(frame.getMsgContent());
        } else {
            // Other replies carry only their status code as the result.
            cd.setResult(frame.getMsgStatus());
        }
    }

    @Override
    protected void parseAck(CallbackData cd, SocketFrame frame) {
        // Acks carry only a status, which becomes both the outcome and the result.
        cd.setStatus(frame.getMsgStatus() == 0 ? CallbackData.STATUS_SUCCESS : CallbackData.STATUS_FAILED);
        cd.setResult(frame.getMsgStatus());
    }

    private void setOnline(short deviceType, byte lineState) {
        // A Nox1 type updates the Nox flag; any other type counts as the managed monitor. Only a
        // state of 1 means online.
        if (DeviceType.isNox1(deviceType)) {
            mNoxOnline = lineState == 1;
        } else {
            mBleOnline = lineState == 1;
        }
    }

    /**
     * 服务器推送：通知类型(2) 设备ID(14) 设备类型(2) 内容
     */
    @Override
    protected void parsePost(SocketFrame frame) {
        // Handles two push shapes: real-time monitor data, and general notifications of type
        // 0x0100. Anything else is passed on as the raw frame.
        ByteBuffer bufs = ByteBuffer.wrap(frame.getMsgContent());
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setStatus(CallbackData.STATUS_SUCCESS);
        cd.setType(frame.getMsgType());
        if (frame.getMsgType() == SocketFrame.REQUEST_REALDATA && bufs.remaining() >= 18) {
            // 代管的监测设备的实时数据：通知类型(2) 设备ID(12) 设备类型(2) 左右(1) 个数(1) 各记录
            bufs.position(14);
            short deviceType = bufs.getShort();
            bufs.position(17);
            // The count is read unsigned. The loop also stops when fewer than 5 bytes remain, so a
            // truncated record is dropped instead of read past the end.
            int count = bufs.get() & 0xFF;
            ArrayList<RealTimeBean> beans = new ArrayList<>();
            for (int i = 0; i < count && bufs.remaining() >= 5; i++) {
                RealTimeBean bean = RealTimeBean.byte2RealTimeBean(bufs);
                bean.setDeviceState(deviceType);
                beans.add(bean);
                // Each record also goes to sleepWakeCallback, besides being collected for the list
                // callback.
                sleepWakeCallback(bean);
            }
            // Receiving data is taken as proof that the monitor is online; the list is reported
            // with callback type 7.
            mBleOnline = true;
            cd.setType(7);
            cd.setResult(beans);
            dataCallback(cd);
            return;
        }
        // Frames of other types, or too short for the 18-byte header, are passed on with their own
        // message type and the raw frame as the result.
        if (frame.getMsgType() != 0x0100 || bufs.remaining() < 18) {
            cd.setResult(frame);
            dataCallback(cd);
            return;
        }
        short postType = bufs.getShort();
        cd.setNotifyType(postType);
        byte[] idBytes = new byte[14];
        bufs.get(idBytes);
        short deviceType = bufs.getShort();
        // The 14 ID bytes are decoded as a String and trimmed.
        cd.setDeviceId(new String(idBytes).trim());
        cd.setDeviceType(deviceType);
        switch (postType) {
            case SocketFrame.POST_DEVICE_NETWORK:
                // 设备上下线：在线(1)
                byte lineState = bufs.get();
                setOnline(deviceType, lineState);
                // Reuses 1025, the online-query type, so listeners handle a push and a query reply
                // alike.
                cd.setType(1025);
                cd.setResult(lineState);
                break;
            case SocketFrame.POST_MUSIC_DOWNLOAD_STATE:
                // 音乐下载：状态(1) 进度(1)
                NoxMusicDownloadState state = new NoxMusicDownloadState();
                state.deviceId = cd.getDeviceId();
                state.deviceType = deviceType;
                state.state = bufs.get();
                state.progress = bufs.get();
                cd.setResult(state);
                break;
            case SocketFrame.POST_HISTORY_UPLOAD_STATE:
                // 历史数据上传：状态(1)
                byte uploadState = bufs.get();
                cd.setResult(uploadState);
                Handler handler = mHistoryHandler;
                // The comparison uses the enum order. For example, when waiting for FINISH (2), a
                // push of 1 only reaches listeners, and a push of 2 starts the download. The
                // handler is cleared first so a repeated push cannot start a second download. The
                // download runs on the executor because it uses the network.
                if (mHistoryWaitStatus != null && uploadState >= mHistoryWaitStatus.value) {
                    mHistoryHandler = null;
                    final Handler historyHandler = handler;
                    sTheadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            new HistoryDataServer().downHistoryCount(historyHandler);
                        }
                    });
                }
                break;
            case SocketFrame.POST_SLEEPAID_STOP:
                // 助眠结束，以入睡标志回调
                mIsSleepAidRun = false;
                RealTimeBean bean = new RealTimeBean();
                bean.setDeviceState(deviceType);
                bean.setSleepFlag(1);
                cd.setType(10001);
                cd.setResult(bean);
                break;
            default:
                cd.setResult(frame);
                break;
        }
        // Every notification case ends here with a single callback.
        dataCallback(cd);
    }
}
