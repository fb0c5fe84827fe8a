/*
 * Defines the Nox family contract by combining alarm, sleep-aid and monitoring managers and adding
 * light, scene, gesture, music-output and aromatherapy commands. The nested enums carry the single
 * byte each option is sent as. Only AromatherapySpeed can map a byte back to a constant. Because
 * monitoring is inherited, any Nox manager must also answer collection and history calls for the
 * monitor it hosts.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.ble.nox2.RecoveryMode;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;

import java.util.List;

/**
 * Nox 类设备（Nox、Nox2、香薰灯）：灯光、助眠、闹钟、音乐、手势、香薰；
 * Nox 还代管场景中的监测设备（采集、实时数据、历史数据经 Nox 上传），所以也是监测管理类
 */
public interface INoxManager extends IAlarmManager, ISleepAidManager, IMonitorManager {

    /**
     * 香薰速度
     */
    enum AromatherapySpeed {
        CLOSE((byte) 0),
        SLOW((byte) 1),
        COMMON((byte) 2),
        FAST((byte) 3),
        /** 保持当前速度 */
        STAY((byte) 0xFF);

        /**
         * The byte written to the device for this speed.
         */
        public final byte value;

        AromatherapySpeed(byte value) {
            this.value = value;
        }

        /**
         * A linear search over the four-plus-one constants. Any byte that matches none falls back
         * to CLOSE, so fromValue((byte) 7) yields CLOSE. STAY matches only the byte -1, since
         * (byte) 0xFF is -1.
         */
        public static AromatherapySpeed fromValue(byte value) {
            for (AromatherapySpeed speed : values()) {
                if (speed.value == value) {
                    return speed;
                }
            }
            return CLOSE;
        }
    }

    /**
     * 控制方式：普通控制、助眠控制、灯光控制
     */
    enum SleepAidCtrlMode {
        COMMON((byte) 0),
        SLEEPAID((byte) 1),
        LIGHT((byte) 2);

        /**
         * The byte sent for the control mode. Unlike AromatherapySpeed there is no reverse lookup.
         */
        public final byte value;

        SleepAidCtrlMode(byte value) {
            this.value = value;
        }
    }

    /**
     * 香薰定时器设置指令
     */
    enum AromatherapyTimeCmd {
        ADD_LIST((byte) 1),
        UPDATE_LIST((byte) 2),
        DELETE_ONE((byte) 3),
        ENABLE_ONE((byte) 4),
        DISABLE_ONE((byte) 5);

        public final byte value;

        AromatherapyTimeCmd(byte value) {
            this.value = value;
        }
    }

    /**
     * 设备网络控制方式：0x01 TCP地址，0x02 http地址，两者都设为 WAN_LAN
     */
    enum ServerNetType {
        /**
         * 0x03 is 0x01 | 0x02, which sets both the TCP-address and HTTP-address bits in one value.
         */
        WAN_LAN((byte) 0x03);

        public final byte value;

        ServerNetType(byte value) {
            this.value = value;
        }
    }

    /**
     * Every light command takes a full NoxLight rather than a single field such as brightness or
     * colour.
     */
    void lightOpen(NoxLight light);
    void lightClose(NoxLight light);
    void lightBrightness(NoxLight light);
    void lightColorSet(NoxLight light);
    void lightNightSet(NoxLight light);

    /**
     * 预览
     * @param operation 1开始预览，0结束预览
     * @param lightControl 灯光是否参与
     * @param musicControl 音乐是否参与
     */
    void preview(byte operation, byte lightControl, byte musicControl);

    void sceneConfigSet(SleepSceneConfig config);
    void sceneDelete(int sceneId);
    void queryDeviceLine(String deviceId, short deviceType);
    void logGet();
    void recoveryMode(RecoveryMode mode);
    void netSet();

    /**
     * Gesture setup is split: the gesture list itself, the albums a gesture can play, and the
     * lights a gesture can switch.
     */
    void gestrureSet(List<Nox2GestureItem> items);
    void gestureAlbumListGet();
    void gestureAlbumListSet(List<Music> albums);
    void gestureLightListSet(List<NoxLight> lights);

    void musicOutputTypeSet(Music.MusicOutputType type);
    void musicOutputTypeGet();

    /**
     * 助眠操作
     * @param operation 0开始，1停止，2暂停
     * @param lightControl 灯光开关
     * @param musicControl 音乐开关
     * @param callbackType 回调类型
     */
    void sleepAidControl(byte operation, byte lightControl, byte musicControl, int callbackType);

    /**
     * The mode says which control path the command belongs to. speed may be STAY to keep the
     * current rate.
     */
    void aromatherapyStart(SleepAidCtrlMode mode, AromatherapySpeed speed);
    void aromatherapyStop(SleepAidCtrlMode mode);
    void aromatherapyTimerSet(AromatherapyTimeCmd cmd, List<AromathrapyTimer> list);
    void buttonFuctionSet(boolean isLightStart, boolean isMusicStart, boolean isAromatherapyStart);
    /**
     * Opens light and aromatherapy in one command, with the same mode and speed meaning as
     * aromatherapyStart.
     */
    void onekeyOpen(SleepAidCtrlMode mode, AromatherapySpeed speed, NoxLight light);
    void onekeyClose(SleepAidCtrlMode mode);
}
