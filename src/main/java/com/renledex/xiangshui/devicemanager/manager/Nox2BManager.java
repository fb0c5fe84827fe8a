/*
 * Implements a singleton Bluetooth manager that drives a Nox2 device with Nox2Packet frames.
 * Incoming bytes are collected until a 4-byte tail marker appears, then the frame is checked and
 * parsed. Device reports (head type 1) go straight to callbacks, while responses (types 0 and 3)
 * are queued for the request waiting on them. Outgoing commands are built by buildDataPacket and
 * sent through requestDevice; most public methods run on sTheadExecutor and report a CallbackData
 * tagged with a feature-specific callback type. Login must succeed before its follow-up sync steps
 * run, and fields for sleep aid and music state change only on successful responses or reports.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.Handler;

import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.ble.noxsa.NoxSAWPacket;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.ble.nox2.RecoveryMode;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙 Nox2：用 Nox2Packet 与设备交互，提供灯光、助眠、音乐、闹钟、手势等功能。
 * Nox2W（Nox2WManager）和香薰灯在此基础上增加 Wi-Fi 连接。
 */
public class Nox2BManager extends BleManager implements INoxManager {

    /**
     * Shared instance, created lazily by getInstance and cleared by release only when the
     * releasing object is this stored instance.
     */
    private static Nox2BManager sManager;

    /** 正在接收的字节，收到包尾后解包 */
    private ByteBuffer mReceiveBuffer = ByteBuffer.allocate(2048).order(ByteOrder.BIG_ENDIAN);
    /** 助眠配置 */
    protected SleepSceneConfig mSleepConfig;
    /** 助眠是否运行 */
    protected boolean mIsSleepAidRun;
    /** 设备正在播放的音乐 */
    protected Music mPlayingMusic;
    /**
     * Set by successful music control responses and by play-state queries; while it is false,
     * musicIsPlaying returns false for every music type.
     */
    protected boolean mIsMusicPlaying;

    /**
     * Protected so subclasses can build on it; other callers get the shared object through
     * getInstance.
     */
    protected Nox2BManager(Context context) {
        super(context);
    }

    /**
     * Synchronized so concurrent first calls create a single instance; once it exists, the context
     * passed in later calls is ignored.
     */
    public synchronized static Nox2BManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new Nox2BManager(context);
        }
        return sManager;
    }

    @Override
    public void release() {
        super.release();
        // Guards against clearing the reference when a different manager object is released.
        if (sManager == this) {
            sManager = null;
        }
    }

    @Override
    public void start() {
        super.start();
        // Drops any partial frame left from an earlier session, so the first bytes of a new
        // connection are not joined to stale data.
        mReceiveBuffer.clear();
    }

    // ---------------------------------------------------------------- 收包、组包

    /**
     * 收到设备数据：按包尾分包，校验后响应包交给请求方，设备上报的包回调出去
     */
    @Override
    public void handleLeData(byte[] data) {
        // Frames are assembled one byte at a time. For example, with a 20-byte frame the check
        // first passes after byte 20, when the int at offsets 16–19 equals the tail, and all 20
        // bytes are cut out.
        for (byte b : data) {
            // If 2048 bytes arrive without a tail, the buffer is cleared and those bytes are
            // discarded before the next byte is stored.
            if (!mReceiveBuffer.hasRemaining()) {
                mReceiveBuffer.clear();
            }
            mReceiveBuffer.put(b);
            int pos = mReceiveBuffer.position();
            // At least 4 bytes must be held before the big-endian int ending at the current
            // position is read; the absolute getInt does not move the position.
            if (pos < 4 || mReceiveBuffer.getInt(pos - 4) != Nox2Packet.TAIL) {
                continue;
            }
            // Copies into a fresh array because the buffer's backing array is reused as soon as it
            // is cleared below.
            byte[] bytes = new byte[pos];
            System.arraycopy(mReceiveBuffer.array(), 0, bytes, 0, pos);
            mReceiveBuffer.clear();
            ByteBuffer frame = ByteBuffer.wrap(bytes);
            Nox2Packet packet = new Nox2Packet();
            // check runs before parse; a frame that fails either step is only logged, and the
            // buffer is already empty for the next frame.
            if (packet.check(frame) && packet.parse(frame)) {
                handlePacket(packet);
            } else {
                LogUtil.log(TAG + " handleLeData invalid packet, len:" + pos);
            }
        }
    }

    /**
     * Routes a parsed packet by head type: type 1 is reported by the device itself, types 0 and 3
     * answer a request, and any other type is dropped.
     */
    private void handlePacket(Nox2Packet packet) {
        if (packet.head.type == 1) {
            // 设备上报
            Object result = packet.msg.content;
            // Each real-time bean is stamped with the monitor device type for scene 100 and passed
            // to sleepWakeCallback; the callback then receives the bean list instead of the raw
            // response.
            if (packet.msg.content instanceof Nox2Packet.RealTimeDataRsp) {
                // 代管的监测设备的实时数据
                ArrayList<RealTimeBean> beans = ((Nox2Packet.RealTimeDataRsp) packet.msg.content).beans;
                short monitorType = SceneUtils.getMonitorDeviceType(100);
                for (RealTimeBean bean : beans) {
                    bean.setDeviceState(monitorType);
                    sleepWakeCallback(bean);
                }
                result = beans;
            }
            // A reported work mode refreshes GlobalInfo and the sleep aid flag in the same way
            // workModeGetSyn does for a queried one.
            if (packet.msg.content instanceof Nox2Packet.WorkModeRsp) {
                NoxWorkMode workMode = ((Nox2Packet.WorkModeRsp) packet.msg.content).workMode;
                if (workMode != null) {
                    workMode.deviceType = getDeviceType();
                    updateWorkMode(workMode);
                }
            }
            // The message type is masked to an unsigned value from 0 to 255, so a byte of -1
            // becomes callback type 255.
            successCallback(packet.msg.type & 0xFF, result);
        } else if (packet.head.type == 0 || packet.head.type == 3) {
            // Queued for the pending synchronous request to pick up.
            mReceiveDataPack.offer(packet);
        }
    }

    @Override
    public DataPacket buildDataPacket(byte type, byte cmd, DataPacket.BasePacket content) {
        Nox2Packet packet = new Nox2Packet();
        packet.msg = new Nox2Packet.Nox2PacketBody(cmd, content);
        packet.fill(type, DataPacket.PacketHead.getSenquence());
        return packet;
    }

    /**
     * Runs requestDevice on the calling thread and sets callbackType on the result, so listeners
     * can tell which operation it answers.
     */
    private CallbackData request(byte cmd, DataPacket.BasePacket content, int callbackType) {
        CallbackData cd = requestDevice(cmd, content);
        cd.setType(callbackType);
        return cd;
    }

    /**
     * 异步请求，结果以 callbackType 回调
     */
    private void requestAsync(final byte cmd, final DataPacket.BasePacket content, final int callbackType) {
        // Moves the request onto the executor so the caller does not wait, then reports the result
        // through dataCallback.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(request(cmd, content, callbackType));
            }
        });
    }

    /**
     * A sleepAidStatus of 1 marks sleep aid as running, and any other value marks it as stopped.
     */
    private void updateWorkMode(NoxWorkMode workMode) {
        GlobalInfo.noxWorkMode = workMode;
        mIsSleepAidRun = workMode.sleepAidStatus == 1;
    }

    // ---------------------------------------------------------------- 登录与配置

    /**
     * 登录：设置用户，之后同步时间、读取版本、下发闹钟和绑定后的配置、读取工作状态
     */
    @Override
    public boolean login() {
        // start clears the receive buffer before the first login frame is sent.
        start();
        CallbackData res = new CallbackData();
        res.setSender(sender);
        // With no positive user id, nothing is sent, and the freshly created res is what gets
        // reported and what decides mIsLogin.
        if (GlobalInfo.user.getUserId() > 0) {
            // Language code 0 is used for simplified Chinese and 1 for everything else.
            byte language = (byte) (SleepUtil.isSimpleChinese() ? 0 : 1);
            // Tries up to 6 times and stops early on success or once the device is no longer
            // connected.
            for (int i = 0; i < 6; i++) {
                res = setUserCfg(GlobalInfo.user.getUserId(), language);
                LogUtil.log(TAG + " login res:" + res + ",i:" + i);
                if (res.isSuccess() || !isDeviceConnected()) {
                    break;
                }
            }
            // The follow-up steps run only after a successful login, in this order, and their
            // results do not change the login outcome.
            if (res.isSuccess()) {
                setSyncTime();
                getDeviceVerSync();
                configAlarmsSyn();
                // The scene config is pushed only if the user has a device of this type bound.
                if (GlobalInfo.user.hasDevice(getDeviceType())) {
                    configDeviceAfterBindSync();
                }
                workModeGetSyn();
            }
        }
        dataCallback(res);
        mIsLogin = res.isSuccess();
        return mIsLogin;
    }

    public CallbackData setUserCfg(int userId, byte language) {
        // The time zone value is multiplied by 3600 before the int cast, so 8 gives 28800 and 5.5
        // keeps its half hour as 19800.
        int timezone = (int) (TimeUtill.getTimeZone() * 60 * 60);
        return requestDevice(Nox2Packet.PacketMsgType.LOGIN, new Nox2Packet.UserCfgReq(userId, language, timezone), false);
    }

    public CallbackData setSyncTime() {
        // Current Unix time in whole seconds, sent with the same time zone conversion as
        // setUserCfg.
        int time = (int) (System.currentTimeMillis() / 1000);
        int timezone = (int) (TimeUtill.getTimeZone() * 60 * 60);
        return requestDevice(Nox2Packet.PacketMsgType.TIME_SYNC, new Nox2Packet.TimeSyncReq(time, timezone), false);
    }

    /**
     * 读取设备版本，更新设备的版本号
     */
    public CallbackData getDeviceVerSync() {
        CallbackData cd = requestDevice(Nox2Packet.PacketMsgType.DEVICE_VER, false);
        // Skips the update when the request fails, when the result is another type, or when no
        // device is set; versionName is the float as text, so 1.5 gives "1.5".
        if (cd.isSuccess() && cd.getResult() instanceof Nox2Packet.DeviceVersionRsp && device != null) {
            float version = ((Nox2Packet.DeviceVersionRsp) cd.getResult()).getVersion();
            device.versionCode = version;
            device.versionName = String.valueOf(version);
        }
        return cd;
    }

    /**
     * 下发场景中该设备的闹钟
     */
    public CallbackData configAlarmsSyn() {
        // Takes the alarms for scene 100 and this device type and sends them with the RESET
        // command under callback type 10009.
        List<SceneAlarmClock> alarms = SceneUtils.getAlarmClocks(100, getDeviceType());
        return request(Nox2Packet.PacketMsgType.ALARM_CFG,
                new Nox2Packet.AlarmCfgReq(Nox2Packet.AlarmCfgReq.CMD.RESET, alarms), 10009);
    }

    public CallbackData workModeGetSyn() {
        // Queries with an empty body. On success, the result is replaced by the NoxWorkMode
        // itself, which may be null, so callers get the mode rather than the raw response.
        CallbackData cd = request(Nox2Packet.PacketMsgType.WORK_MODE, new DataPacket.BasePacket(), 10008);
        if (cd.isSuccess() && cd.getResult() instanceof Nox2Packet.WorkModeRsp) {
            NoxWorkMode workMode = ((Nox2Packet.WorkModeRsp) cd.getResult()).workMode;
            if (workMode != null) {
                workMode.deviceType = getDeviceType();
                updateWorkMode(workMode);
            }
            cd.setResult(workMode);
        }
        return cd;
    }

    @Override
    public void workModeGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(workModeGetSyn());
            }
        });
    }

    /**
     * 绑定后下发睡眠场景配置
     */
    @Override
    public void configDeviceAfterBindSync() {
        // The config lookup may return null; sceneConfigSetSync handles that case without
        // contacting the device.
        sceneConfigSetSync(SceneUtils.getSleepSceneConfig(getDeviceType()));
    }

    public CallbackData sceneConfigSetSync(SleepSceneConfig config) {
        // A null config returns a CallbackData of type 6012 without any device request, and its
        // status is whatever CallbackData starts with.
        if (config == null) {
            CallbackData cd = new CallbackData();
            cd.setSender(sender);
            cd.setType(6012);
            return cd;
        }
        // Stored before sending, so sleepAidStart uses this config even if the request below
        // fails.
        mSleepConfig = config;
        return request(Nox2Packet.PacketMsgType.SCENE_CFG, new Nox2Packet.SceneConfigReq(config), 6012);
    }

    @Override
    public void sceneConfigSet(final SleepSceneConfig config) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(sceneConfigSetSync(config));
            }
        });
    }

    @Override
    public void sceneDelete(int sceneId) {
        requestAsycDevice(Nox2Packet.PacketMsgType.SCENE_DELETE, new Nox2Packet.SceneDeleteReq(sceneId));
    }

    @Override
    public void setAutoStartAsy(AutoStartClock autoStartClock) {
        // Reported as unsupported under code 802.
        noSupport(802);
    }

    @Override
    public String getDeviceMDIDSync() {
        // Answered from the cached device, with null when no device is set.
        return device == null ? null : device.deviceId;
    }

    @Override
    public void queryDeviceLine(String deviceId, short deviceType) {
        // Answered locally: the result byte is 1 if connected and 0 otherwise, and it is reported
        // as success either way.
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setType(1025);
        cd.setDeviceType(deviceType);
        cd.setDeviceId(deviceId);
        cd.setStatus(CallbackData.STATUS_SUCCESS);
        cd.setResult((byte) (isConnected() ? 1 : 0));
        dataCallback(cd);
    }

    @Override
    public void logGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // On success, the log content is unwrapped from LogRsp so the callback receives
                // the log itself.
                CallbackData cd = request(Nox2Packet.PacketMsgType.LOG_GET, new DataPacket.BasePacket(), 7018);
                if (cd.isSuccess() && cd.getResult() instanceof Nox2Packet.LogRsp) {
                    cd.setResult(((Nox2Packet.LogRsp) cd.getResult()).log);
                }
                dataCallback(cd);
            }
        });
    }

    @Override
    public void recoveryMode(RecoveryMode mode) {
        requestAsycDevice(Nox2Packet.PacketMsgType.RECOVERY, new Nox2Packet.RecoveryModeReq(mode));
    }

    /**
     * 设置设备连接的服务器地址
     */
    @Override
    public void netSet() {
        // Sends the server address, port and host from WebUrlConfig; the port is cast to short,
        // which keeps its low 16 bits.
        requestAsync(Nox2Packet.PacketMsgType.NET_SET, new NoxSAWPacket.NetSetReq(INoxManager.ServerNetType.WAN_LAN,
                WebUrlConfig.SOCKET_ADRESS, (short) WebUrlConfig.SOCKET_PORT, WebUrlConfig.SERVER_HOST), 7017);
    }

    public void lightSoundTutorialSet(String url) {
        requestAsycDevice(Nox2Packet.PacketMsgType.LIGHT_SOUND_TUTORIAL, new Nox2Packet.UrlReq(url));
    }

    @Override
    public boolean sendUpdateSummary(DataPacket.UpdateSummary summary, int retryCount) {
        // Makes up to retryCount attempts and returns at the first success; a count of zero or
        // less sends nothing and returns false.
        for (int i = 0; i < retryCount; i++) {
            if (requestDevice(Nox2Packet.PacketMsgType.UPDATE_SUMMARY, summary, false).isSuccess()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean sendUpdateDetail(DataPacket.UpdateDetail detail, int timeout, int retryCount) {
        for (int i = 0; i < retryCount; i++) {
            // Same retry rule as sendUpdateSummary, with timeout applied to each attempt.
            if (requestDevice(Nox2Packet.PacketMsgType.UPDATE_DETAIL, detail, timeout).isSuccess()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读取固件升级状态，结果为 Nox2Packet.UpdateStatusRsp
     */
    public CallbackData updateStatusGet() {
        // Synchronous request with no body, and no callback type is set on the result.
        return requestDevice(Nox2Packet.PacketMsgType.UPDATE_STATUS);
    }

    // ---------------------------------------------------------------- 灯光

    @Override
    public void lightOpen(NoxLight light) {
        // LIGHT_CTRL operation bytes: 1 opens, 0 closes, 2 sets brightness and 3 sets colour, each
        // reported under its own callback type.
        requestAsync(Nox2Packet.PacketMsgType.LIGHT_CTRL, new Nox2Packet.LightReq((byte) 1, light), 7001);
    }

    @Override
    public void lightClose(NoxLight light) {
        // Only close replaces a null light with a default NoxLight; the other light operations
        // pass the light on as given.
        requestAsync(Nox2Packet.PacketMsgType.LIGHT_CTRL, new Nox2Packet.LightReq((byte) 0, light == null ? new NoxLight() : light), 7002);
    }

    @Override
    public void lightBrightness(NoxLight light) {
        requestAsync(Nox2Packet.PacketMsgType.LIGHT_CTRL, new Nox2Packet.LightReq((byte) 2, light), 7003);
    }

    @Override
    public void lightColorSet(NoxLight light) {
        requestAsync(Nox2Packet.PacketMsgType.LIGHT_CTRL, new Nox2Packet.LightReq((byte) 3, light), 7005);
    }

    @Override
    public void lightNightSet(final NoxLight light) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(lightNightSetSync(light));
            }
        });
    }

    /**
     * Synchronous form, also used by lightNightSet on the executor.
     */
    public CallbackData lightNightSetSync(NoxLight light) {
        return request(Nox2Packet.PacketMsgType.LIGHT_NIGHT, new Nox2Packet.LightNightReq(light), 7006);
    }

    @Override
    public void preview(byte operation, byte lightControl, byte musicControl) {
        requestAsync(Nox2Packet.PacketMsgType.PREVIEW, new Nox2Packet.PreviewReq(operation, lightControl, musicControl), 7010);
    }

    // ---------------------------------------------------------------- 手势

    @Override
    public void gestrureSet(List<Nox2GestureItem> items) {
        // Sends the whole gesture item list in one request under callback type 7004.
        requestAsync(Nox2Packet.PacketMsgType.GESTURE_SET, new Nox2Packet.GestureReq(items), 7004);
    }

    @Override
    public void gestureAlbumListGet() {
        // An empty GestureAlbumListReq reads the list, while gestureAlbumListSetSync uses the same
        // message type with albums to write it, under callback type 7008 instead of 7009.
        requestAsync(Nox2Packet.PacketMsgType.GESTURE_ALBUM_LIST, new Nox2Packet.GestureAlbumListReq(), 7009);
    }

    @Override
    public void gestureAlbumListSet(final List<Music> albums) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(gestureAlbumListSetSync(albums));
            }
        });
    }

    public CallbackData gestureAlbumListSetSync(List<Music> albums) {
        return request(Nox2Packet.PacketMsgType.GESTURE_ALBUM_LIST, new Nox2Packet.GestureAlbumListReq(albums), 7008);
    }

    @Override
    public void gestureLightListSet(final List<NoxLight> lights) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(gestureLightListSetSync(lights));
            }
        });
    }

    public CallbackData gestureLightListSetSync(List<NoxLight> lights) {
        // Sends the whole light list in one request under callback type 7007.
        return request(Nox2Packet.PacketMsgType.GESTURE_LIGHT_LIST, new Nox2Packet.GestureLightListReq(lights), 7007);
    }

    /**
     * 蓝牙 Nox2 只有蓝牙外放
     */
    @Override
    public void musicOutputTypeSet(Music.MusicOutputType type) {
        // Reported as unsupported under the message type code itself.
        noSupport(Nox2Packet.PacketMsgType.MUSIC_OUTPUT_TYPE);
    }

    @Override
    public void musicOutputTypeGet() {
        // Reported as unsupported under code 9009.
        noSupport(9009);
    }

    // ---------------------------------------------------------------- 香薰（香薰灯才有）

    @Override
    public void aromatherapyStart(SleepAidCtrlMode mode, AromatherapySpeed speed) {
        // Aromatherapy start and stop are both reported as unsupported under the AROMATHERAPY
        // message type.
        noSupport(Nox2Packet.PacketMsgType.AROMATHERAPY);
    }

    @Override
    public void aromatherapyStop(SleepAidCtrlMode mode) {
        noSupport(Nox2Packet.PacketMsgType.AROMATHERAPY);
    }

    @Override
    public void aromatherapyTimerSet(AromatherapyTimeCmd cmd, List<AromathrapyTimer> list) {
        // Reported as unsupported under code 7014.
        noSupport(7014);
    }

    @Override
    public void buttonFuctionSet(boolean isLightStart, boolean isMusicStart, boolean isAromatherapyStart) {
        // Reported as unsupported under code 7013.
        noSupport(7013);
    }

    @Override
    public void onekeyOpen(SleepAidCtrlMode mode, AromatherapySpeed speed, NoxLight light) {
        // Reported as unsupported under code 7015.
        noSupport(7015);
    }

    @Override
    public void onekeyClose(SleepAidCtrlMode mode) {
        // Reported as unsupported under code 7016.
        noSupport(7016);
    }

    // ---------------------------------------------------------------- 助眠

    @Override
    public void sleepAidControl(final byte operation, final byte lightControl, final byte musicControl, final int callbackType) {
        // Callers use operation 0 to start, 1 to stop, 2 to pause and 3 to resume.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = request(Nox2Packet.PacketMsgType.SLEEP_AID,
                        new Nox2Packet.SleepAidCtrlReq(operation, lightControl, musicControl), callbackType);
                if (cd.isSuccess()) {
                    // After a successful start or resume the flag is true, and after a stop or
                    // pause it is false; a failed request leaves it unchanged.
                    mIsSleepAidRun = operation == 0 || operation == 3;
                }
                dataCallback(cd);
            }
        });
    }

    @Override
    public void sleepAidControl(byte time, byte space) {
        // This time and space variant is reported as unsupported under code 8001.
        noSupport(8001);
    }

    @Override
    public void sleepAidStart(SleepSceneConfig config) {
        // A null config keeps the previously stored one; the flags fall back to 0 when there is no
        // config or it has no light or music section.
        if (config != null) {
            mSleepConfig = config;
        }
        byte light = mSleepConfig != null && mSleepConfig.light != null ? mSleepConfig.light.lightFlag : 0;
        byte music = mSleepConfig != null && mSleepConfig.music != null ? mSleepConfig.music.musicOpenFlag : 0;
        sleepAidControl((byte) 0, light, music, 8001);
    }

    @Override
    public void sleepAidStop(boolean isSlowlyStop) {
        // Stop and pause send zero light and music controls.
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
        // Reports the cached flag without asking the device.
        successCallback(8000, mIsSleepAidRun);
    }

    @Override
    public boolean sleepAidIsRunningSync() {
        return mIsSleepAidRun;
    }

    @Override
    public boolean sleepAidIsSmartStop() {
        // Smart stop counts only when a config is stored and its sleepAidSmartFlag is 1.
        return mSleepConfig != null && mSleepConfig.sleepAidSmartFlag == 1;
    }

    // ---------------------------------------------------------------- 音乐

    private void musicControl(final byte operation, final Music music, final int callbackType) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // State changes only on success: PLAY stores the music and sets playing, STOP and
                // PAUSE clear playing, NEXT and PRE set it, and VOLUME and PLAY_MODE leave both
                // fields alone.
                CallbackData cd = request(Nox2Packet.PacketMsgType.MUSIC_CTRL, new Nox2Packet.MusicCtrlReq(operation, music), callbackType);
                if (cd.isSuccess()) {
                    if (operation == Nox2Packet.MusicCtrlReq.PLAY) {
                        mPlayingMusic = music;
                        mIsMusicPlaying = true;
                    } else if (operation == Nox2Packet.MusicCtrlReq.STOP || operation == Nox2Packet.MusicCtrlReq.PAUSE) {
                        mIsMusicPlaying = false;
                    } else if (operation == Nox2Packet.MusicCtrlReq.NEXT || operation == Nox2Packet.MusicCtrlReq.PRE) {
                        mIsMusicPlaying = true;
                    }
                }
                dataCallback(cd);
            }
        });
    }

    @Override
    public boolean musicIsPlaying(Music.MusicType musicType) {
        if (!mIsMusicPlaying) {
            return false;
        }
        // A null musicType or an unknown current track counts as any playback, so with a track
        // playing and musicType null the result is true.
        return musicType == null || mPlayingMusic == null || mPlayingMusic.musicType == musicType;
    }

    @Override
    public void musicListSet(Music music) {
        // Sends the music list request under callback type 9007.
        requestAsync(Nox2Packet.PacketMsgType.MUSIC_LIST, new Nox2Packet.MusicListReq(music), 9007);
    }

    @Override
    public void musicStart(Music music) {
        musicControl(Nox2Packet.MusicCtrlReq.PLAY, music, 9001);
    }

    @Override
    public void musicStop(Music music, boolean isSTopAll) {
        musicControl(Nox2Packet.MusicCtrlReq.STOP, music, 9002);
    }

    @Override
    public void musicStop(Music music) {
        // Delegates to the two-argument stop with the stop-all flag set to true.
        musicStop(music, true);
    }

    @Override
    public void musicVolumeSet(Music music) {
        musicControl(Nox2Packet.MusicCtrlReq.VOLUME, music, 9003);
    }

    @Override
    public void musicPlayModeSet(Music music) {
        musicControl(Nox2Packet.MusicCtrlReq.PLAY_MODE, music, 9008);
    }

    @Override
    public void musicPlayStateGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = request(Nox2Packet.PacketMsgType.MUSIC_PLAY_STATE, new DataPacket.BasePacket(), 9010);
                if (cd.isSuccess() && cd.getResult() instanceof Nox2Packet.MusicPlayStateRsp) {
                    // A playState of 1 means playing, and any other value clears the flag; a
                    // failed query leaves it unchanged.
                    mIsMusicPlaying = ((Nox2Packet.MusicPlayStateRsp) cd.getResult()).playState == 1;
                }
                dataCallback(cd);
            }
        });
    }

    /**
     * 蓝牙 Nox2 不从服务器下载音乐
     */
    @Override
    public void musicDownload(SleepMusic sleepMusic) {
        // Download and delete are both reported as unsupported under code 9004.
        noSupport(9004);
    }

    @Override
    public void musicDelete(Music music) {
        noSupport(9004);
    }

    @Override
    public void musicPause(Music music) {
        musicControl(Nox2Packet.MusicCtrlReq.PAUSE, music, 9005);
    }

    @Override
    public void musicPlayNext() {
        // Next and previous reuse the stored music, which is null until a play has succeeded, and
        // both report under callback type 9001, the same type as start.
        musicControl(Nox2Packet.MusicCtrlReq.NEXT, mPlayingMusic, 9001);
    }

    @Override
    public void musicPlayPre() {
        musicControl(Nox2Packet.MusicCtrlReq.PRE, mPlayingMusic, 9001);
    }

    // ---------------------------------------------------------------- 闹钟

    private void alarmConfig(byte cmd, List<SceneAlarmClock> alarms, int callbackType) {
        // Shared helper that sends ALARM_CFG with the given sub-command and alarm list on the
        // executor.
        requestAsync(Nox2Packet.PacketMsgType.ALARM_CFG, new Nox2Packet.AlarmCfgReq(cmd, alarms), callbackType);
    }

    @Override
    public void alarmGet() {
        // Answered from local scene data for scene 100, without a device request.
        successCallback(5000, SceneUtils.getAlarmClocks(100, getDeviceType()));
    }

    @Override
    public void alarmAdd(SceneAlarmClock alarm) {
        alarmConfig(Nox2Packet.AlarmCfgReq.CMD.ADD, listOf(alarm), 5001);
    }

    @Override
    public void alarmUpdate(SceneAlarmClock alarm) {
        alarmConfig(Nox2Packet.AlarmCfgReq.CMD.UPDATE, listOf(alarm), 5002);
    }

    @Override
    public void alarmUpdate(List<SceneAlarmClock> alarms) {
        alarmConfig(Nox2Packet.AlarmCfgReq.CMD.RESET, alarms, 5002);
    }

    @Override
    public void alarmDelete(SceneAlarmClock alarm) {
        alarmConfig(Nox2Packet.AlarmCfgReq.CMD.DELETE, listOf(alarm), 5003);
    }

    @Override
    public void alarmEnable(SceneAlarmClock alarm) {
        // Sets the flag on the caller's alarm object before sending, so the local object changes
        // even if the request fails.
        alarm.flag = 1;
        alarmConfig(Nox2Packet.AlarmCfgReq.CMD.ENABLE, listOf(alarm), 5008);
    }

    @Override
    public void alarmDiable(SceneAlarmClock alarm) {
        alarm.flag = 0;
        alarmConfig(Nox2Packet.AlarmCfgReq.CMD.STOP, listOf(alarm), 5009);
    }

    @Override
    public void alarmStart(SceneAlarmClock alarm) {
        requestAsync(Nox2Packet.PacketMsgType.ALARM_CTRL, new Nox2Packet.AlarmCtrlReq((byte) 1, alarm.seqid), 5004);
    }

    @Override
    public void alarmStop(SceneAlarmClock alarm) {
        // A null alarm is sent with sequence id 0.
        requestAsync(Nox2Packet.PacketMsgType.ALARM_CTRL, new Nox2Packet.AlarmCtrlReq((byte) 0, alarm == null ? 0 : alarm.seqid), 5005);
    }

    @Override
    public void alarmPreview(SceneAlarmClock alarm) {
        requestAsync(Nox2Packet.PacketMsgType.ALARM_CTRL, new Nox2Packet.AlarmCtrlReq((byte) 2, alarm.seqid), 5006);
    }

    @Override
    public void alarmStopPreview() {
        // Stopping a preview needs no alarm and always sends sequence id 0.
        requestAsync(Nox2Packet.PacketMsgType.ALARM_CTRL, new Nox2Packet.AlarmCtrlReq((byte) 3, 0), 5007);
    }

    // ---------------------------------------------------------------- 代管的监测设备

    private CallbackData operation(byte cmd, byte operation, int callbackType) {
        // Synchronous single-byte operation request; the Syn methods below pass its result to
        // dataCallbackIsSuccess.
        return request(cmd, new Nox2Packet.OperationReq(operation), callbackType);
    }

    private void operationAsync(final byte cmd, final byte operation, final int callbackType) {
        requestAsync(cmd, new Nox2Packet.OperationReq(operation), callbackType);
    }

    /**
     * 读取一个值（采集状态、电量），结果为该字节
     */
    private void valueGet(final byte cmd, final int callbackType) {
        // On success, the result is unwrapped from ValueRsp to its single value, such as the
        // collect status or the battery level.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = request(cmd, new DataPacket.BasePacket(), callbackType);
                if (cd.isSuccess() && cd.getResult() instanceof Nox2Packet.ValueRsp) {
                    cd.setResult(((Nox2Packet.ValueRsp) cd.getResult()).value);
                }
                dataCallback(cd);
            }
        });
    }

    @Override
    public void collectStatusGet() {
        valueGet(Nox2Packet.PacketMsgType.COLLECT_STATUS, 10002);
    }

    @Override
    public void collectStart() {
        // COLLECT_CTRL operation 1 starts collection and 0 stops it, in both the async and the Syn
        // forms.
        operationAsync(Nox2Packet.PacketMsgType.COLLECT_CTRL, (byte) 1, 10003);
    }

    @Override
    public boolean collectStartSyn() {
        // Reports the result through dataCallbackIsSuccess and returns the boolean it gives back.
        return dataCallbackIsSuccess(operation(Nox2Packet.PacketMsgType.COLLECT_CTRL, (byte) 1, 10003));
    }

    @Override
    public void collectStop() {
        operationAsync(Nox2Packet.PacketMsgType.COLLECT_CTRL, (byte) 0, 10004);
    }

    @Override
    public boolean collectStopSyn() {
        return dataCallbackIsSuccess(operation(Nox2Packet.PacketMsgType.COLLECT_CTRL, (byte) 0, 10004));
    }

    @Override
    public void realDataView() {
        // REALDATA_CTRL codes: 0 starts the real-time view, 1 stops it, 2 starts raw data and 3
        // stops it; both raw-data calls share callback type 10010.
        operationAsync(Nox2Packet.PacketMsgType.REALDATA_CTRL, (byte) 0, 10005);
    }

    @Override
    public boolean realDataViewSyn() {
        return dataCallbackIsSuccess(operation(Nox2Packet.PacketMsgType.REALDATA_CTRL, (byte) 0, 10005));
    }

    @Override
    public void realDataStopView() {
        operationAsync(Nox2Packet.PacketMsgType.REALDATA_CTRL, (byte) 1, 10006);
    }

    @Override
    public boolean realDataStopViewSyn() {
        return dataCallbackIsSuccess(operation(Nox2Packet.PacketMsgType.REALDATA_CTRL, (byte) 1, 10006));
    }

    @Override
    public void startSeeRawData() {
        operationAsync(Nox2Packet.PacketMsgType.REALDATA_CTRL, (byte) 2, 10010);
    }

    @Override
    public void stopSeeRawData() {
        operationAsync(Nox2Packet.PacketMsgType.REALDATA_CTRL, (byte) 3, 10010);
    }

    @Override
    public void powerGet() {
        // Reads the battery level through the same single-value path as collectStatusGet.
        valueGet(Nox2Packet.PacketMsgType.POWER, 10007);
    }

    /**
     * 监测数据由 Nox 上传到服务器，从服务器下载报告
     */
    @Override
    public void downHistory(int startTime, int endTime, final Handler handler) {
        // Runs the download on the executor, and HistoryDataServer delivers its results to the
        // given handler.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                new HistoryDataServer().downHistoryCount(handler);
            }
        });
    }

    @Override
    public void alarmReset(List<SceneAlarmClock> alarms) {
        // Sends the list with the RESET command under 10009, the same callback type login uses for
        // its alarm sync.
        alarmConfig(Nox2Packet.AlarmCfgReq.CMD.RESET, alarms, 10009);
    }

    @Override
    public void alarmClear() {
        // Sends CLEAR with an empty list rather than null.
        alarmConfig(Nox2Packet.AlarmCfgReq.CMD.CLEAR, new ArrayList<SceneAlarmClock>(), 10009);
    }
}
