/*
 * Implements the Nox2 wire format: a 7-byte big-endian head, a message-type byte, a payload that
 * depends on that type, a CRC32 over all preceding bytes, and a fixed 4-byte tail. To send, the
 * caller sets msg and calls fill. fill builds the head from the given type and sequence, writes
 * head and body from position 0, appends CRC and tail, and leaves position 0 and limit marking the
 * packet. To receive, check verifies tail and CRC, and parse rebuilds head and body, choosing the
 * payload class from the head type and the message type. Request classes only write their payload.
 * Response classes only read theirs: they start with a result code and read further fields only
 * when it is 0.
 */
package com.renledex.xiangshui.devicemanager.ble.nox2;

import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.devicemanager.Music.MusicFromConfigAlbum;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.utils.ByteUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Nox2（蓝牙与Wi-Fi）、香薰灯的数据包，格式同 SleepDotPacket：
 * 包头(7：版本 类型 分包数 分包序号 包序号 设备型号(2)) 消息类型(1) 消息内容 CRC32(4，包头到消息内容) 包尾(4：0x245F402D)。
 * 大端字节序。
 */
public class Nox2Packet extends DataPacket {

    /** 包尾 */
    public static final int TAIL = 0x245F402D;
    /** 包头长度 */
    public static final int HEAD_SIZE = 7;

    /**
     * Codes written as the first body byte. When parsing, the same code picks the payload class in
     * Nox2PacketBody.parseBuffer.
     */
    public static class PacketMsgType {
        public static final byte HEARTBEAT            = 0x00;   // 心跳
        public static final byte REALTIME_DATA        = 0x07;   // 实时数据上报
        public static final byte TIME_SYNC            = 0x10;   // 同步时间
        public static final byte DEVICE_VER           = 0x12;   // 获取设备版本
        public static final byte RECOVERY             = 0x13;   // 恢复出厂设置
        public static final byte LOGIN                = 0x20;   // 登录（用户配置）
        public static final byte SCENE_CFG            = 0x21;   // 场景配置
        public static final byte SCENE_DELETE         = 0x22;   // 删除场景
        public static final byte ALARM_CFG            = 0x23;   // 闹钟配置
        public static final byte WIFI_CONFIG          = 0x25;   // 设置Wi-Fi
        public static final byte LIGHT_NIGHT          = 0x26;   // 小夜灯
        public static final byte GESTURE_SET          = 0x27;   // 手势设置
        public static final byte GESTURE_ALBUM_LIST   = 0x28;   // 手势切换的专辑列表
        public static final byte MUSIC_OUTPUT_TYPE    = 0x29;   // 音乐外放方式
        public static final byte GESTURE_LIGHT_LIST   = 0x2A;   // 手势切换的灯光列表
        public static final byte LIGHT_SOUND_TUTORIAL = 0x2B;   // 灯光音效教程地址
        public static final byte BUTTON_FUNCTION      = 0x2C;   // 中心键功能
        public static final byte AROMATHERAPY_TIMER   = 0x2D;   // 香薰定时
        public static final byte NET_SET              = 0x2E;   // 服务器地址
        public static final byte LIGHT_CTRL           = 0x30;   // 灯光控制
        public static final byte PREVIEW              = 0x31;   // 预览
        public static final byte SLEEP_AID            = 0x33;   // 助眠操作
        public static final byte MUSIC_CTRL           = 0x34;   // 音乐控制
        public static final byte MUSIC_LIST           = 0x35;   // 音乐列表
        public static final byte MUSIC_PLAY_STATE     = 0x36;   // 音乐播放状态
        public static final byte AROMATHERAPY         = 0x37;   // 香薰
        public static final byte ONE_KEY              = 0x38;   // 一键操作
        public static final byte ALARM_CTRL           = 0x39;   // 闹钟控制（开始、停止、预览）
        public static final byte COLLECT_CTRL         = 0x3A;   // 监测设备开始、停止采集
        public static final byte REALDATA_CTRL        = 0x3B;   // 实时数据、原始数据的查看
        public static final byte POWER                = 0x40;   // 监测设备电量
        public static final byte COLLECT_STATUS       = 0x42;   // 监测设备采集状态
        public static final byte WORK_MODE            = 0x41;   // 工作状态
        public static final byte WIFI_STATUS          = 0x43;   // Wi-Fi连接状态
        public static final byte LOG_GET              = 0x44;   // 设备日志
        public static final byte WIFI_IP             = 0x4E;   // 设备IP
        public static final byte UPDATE_FIRMWARE      = 0x51;   // Wi-Fi固件升级
        public static final byte UPDATE_STATUS        = 0x52;   // 升级状态
        public static final byte UPDATE_SUMMARY       = 0x53;   // 蓝牙固件升级概要
        public static final byte UPDATE_DETAIL        = 0x54;   // 蓝牙固件升级分包
    }

    /**
     * 1024 bytes leaves room for a payload of 1024 - 7 - 1 - 8 = 1008 bytes. A larger payload
     * makes fill throw BufferOverflowException.
     */
    public Nox2Packet() {
        this(1024);
    }

    /**
     * size is a fixed capacity; the buffer never grows, and every fill reuses it.
     */
    public Nox2Packet(int size) {
        this.buffer = ByteBuffer.allocate(size);
        // Big-endian is already the ByteBuffer default. Setting it here writes multi-byte fields
        // most significant byte first, so 0x1234 becomes 0x12 0x34. Only this buffer is set; a
        // buffer passed to check or parse keeps the order it has.
        this.buffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * CRC32 位于包尾前4字节，校验包头到消息内容
     */
    @Override
    public boolean check(ByteBuffer buffer) {
        // The shortest accepted packet is 16 bytes: 7 head bytes, 1 message-type byte and 8 bytes
        // of CRC and tail, which means an empty payload.
        if (buffer == null || buffer.limit() < HEAD_SIZE + 1 + 8) {
            return false;
        }
        // Absolute get, so the position does not move. The tail is the last four bytes before
        // limit.
        if (buffer.getInt(buffer.limit() - 4) != TAIL) {
            return false;
        }
        CRC32 crc = new CRC32();
        // array() reads the backing array from index 0, so the buffer must be array-backed with
        // the packet starting at offset 0. For example, a 20-byte packet hashes bytes 0 to 11 and
        // compares the result with the int at index 12.
        crc.update(buffer.array(), 0, buffer.limit() - 8);
        // getValue returns the unsigned CRC in a long. The int cast keeps its low 32 bits so it
        // matches the signed int stored in the packet.
        return (int) crc.getValue() == buffer.getInt(buffer.limit() - 8);
    }

    @Override
    public boolean parse(ByteBuffer buffer) {
        // Verifies neither the tail nor the CRC; only check does that.
        return buffer != null && parseBuffer(buffer) != null;
    }

    @Override
    public ByteBuffer parseBuffer(ByteBuffer buffer) {
        // A new head and body on every call, so no field from an earlier parse carries over into
        // this one.
        head = new Nox2PacketHead();
        msg = new Nox2PacketBody();
        ((Buffer) buffer).position(0);
        // The line above rewinds to 0, so the head is always read from the first byte and position
        // ends at 7.
        head.parseBuffer(buffer);
        // The duplicate shares the bytes and starts at position 7, but has its own limit. The line
        // below cuts off the last 8 bytes, so payload readers cannot reach CRC or tail, and the
        // original limit stays intact for reading the CRC afterwards.
        ByteBuffer body = buffer.duplicate();
        ((Buffer) body).limit(buffer.limit() - 8);
        // A payload shorter than its class expects throws BufferUnderflowException. It is caught
        // here and becomes a null result, so parse returns false.
        try {
            if (msg.parseBuffer(head, body) == null) {
                return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
        // Read by absolute index from the original buffer, whose limit still covers CRC and tail.
        // The position is not moved.
        crc32 = buffer.getInt(buffer.limit() - 8);
        return buffer;
    }

    @Override
    public boolean fill(byte type, byte senquence) {
        // The head type and sequence come from the arguments; all other head fields take the
        // constructor's values.
        head = new Nox2PacketHead(type, senquence);
        ((Buffer) buffer).clear();
        // clear resets position and limit to the full capacity, so a reused packet overwrites what
        // it held before. msg must be set beforehand or fillBuffer throws NullPointerException.
        fillBuffer(buffer);
        CRC32 crc = new CRC32();
        // Hashes from array index 0 up to the current position, i.e. head, type byte and payload.
        crc.update(buffer.array(), 0, buffer.position());
        crc32 = (int) crc.getValue();
        // For a 3-byte payload the position is 7 + 1 + 3 = 11 here. The CRC fills bytes 11 to 14,
        // the tail 15 to 18, and the final limit is 19.
        buffer.putInt(crc32);
        // The two lines after the tail set limit to the packet length and rewind to 0, leaving
        // buffer ready to be read or sent as it stands.
        buffer.putInt(TAIL);
        ((Buffer) buffer).limit(buffer.position());
        ((Buffer) buffer).position(0);
        return true;
    }

    @Override
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        ((Buffer) buffer).position(0);
        // Writes from position 0 whatever the argument's earlier position was. It returns with the
        // position right after the payload, and fill uses that position as the CRC range.
        head.fillBuffer(buffer);
        msg.fillBuffer(head, buffer);
        return buffer;
    }

    /**
     * 包头：版本(1) 类型(1) 分包数(1) 分包序号(1) 包序号(1) 设备型号(2)
     */
    public static class Nox2PacketHead extends DataPacket.PacketHead {

        /**
         * Used by parse, where every field is then filled from the bytes.
         */
        public Nox2PacketHead() {
        }

        /**
         * version 0, one fragment at index 0. deviceType is not assigned, so it is written as 0.
         */
        public Nox2PacketHead(byte type, byte senquence) {
            this.version = 0;
            this.type = type;
            this.btCount = 1;
            this.btIndex = 0;
            this.senquence = senquence;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // The order must match fillBuffer exactly: five single bytes, then a two-byte device
            // type, 7 bytes in all, equal to HEAD_SIZE.
            version = buffer.get();
            type = buffer.get();
            btCount = buffer.get();
            btIndex = buffer.get();
            senquence = buffer.get();
            deviceType = buffer.getShort();
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put(version);
            buffer.put(type);
            buffer.put(btCount);
            buffer.put(btIndex);
            buffer.put(senquence);
            buffer.putShort(deviceType);
            return buffer;
        }
    }

    /**
     * 消息体：消息类型(1) 消息内容。应答包(类型0)的内容为结果码，
     * 其余包按消息类型读出对应的内容（设备发出的内容都以结果码开头）。
     */
    public static class Nox2PacketBody extends DataPacket.PacketBody {

        public Nox2PacketBody() {
        }

        public Nox2PacketBody(byte type, DataPacket.BasePacket content) {
            super(type, content);
        }

        @Override
        public ByteBuffer parseBuffer(DataPacket.PacketHead head, ByteBuffer buffer) {
            // The type byte is always consumed, even when the head type then leads to a null
            // result.
            type = buffer.get();
            // Acknowledgements (head type 0) hold only a result code, whatever the message type.
            if (head.type == 0) {
                content = new DataPacket.BaseRspPack();
            } else if (head.type == 1 || head.type == 3) {
                switch (type) {
                    case PacketMsgType.WORK_MODE:
                        content = new WorkModeRsp();
                        break;
                    case PacketMsgType.DEVICE_VER:
                        content = new DeviceVersionRsp();
                        break;
                    case PacketMsgType.MUSIC_OUTPUT_TYPE:
                        content = new MusicOutputTypeReq();
                        break;
                    case PacketMsgType.GESTURE_ALBUM_LIST:
                        content = new GestureAlbumListReq();
                        break;
                    case PacketMsgType.MUSIC_PLAY_STATE:
                        content = new MusicPlayStateRsp();
                        break;
                    case PacketMsgType.WIFI_STATUS:
                        content = new WifiStatusGetRsp();
                        break;
                    case PacketMsgType.WIFI_IP:
                        content = new WifiIpGetRsp();
                        break;
                    case PacketMsgType.UPDATE_STATUS:
                        content = new UpdateStatusRsp();
                        break;
                    case PacketMsgType.LOG_GET:
                        content = new LogRsp();
                        break;
                    case PacketMsgType.REALTIME_DATA:
                        content = new RealTimeDataRsp();
                        break;
                    case PacketMsgType.COLLECT_STATUS:
                    // Collection status and battery level share the same one-value layout.
                    case PacketMsgType.POWER:
                        content = new ValueRsp();
                        break;
                    default:
                        content = new DataPacket.BaseRspPack();
                        break;
                }
            } else {
                return null;
            }
            // When called from the packet's parseBuffer, the body buffer's limit ends before the
            // CRC. Reading too far therefore throws instead of consuming CRC bytes as payload.
            content.parseBuffer(buffer);
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(DataPacket.PacketHead head, ByteBuffer buffer) {
            // With null content the body is just the one type byte.
            buffer.put(type);
            if (content != null) {
                content.fillBuffer(buffer);
            }
            return buffer;
        }
    }

    /**
     * 定长字符串，不足补0
     */
    private static byte[] fixedBytes(String str, int len) {
        // Unused bytes stay 0 as padding, and a null string gives len zero bytes. A longer string
        // is cut to len bytes with no 0 left, so a 40-byte SSID is sent as its first 33 bytes.
        byte[] result = new byte[len];
        if (str != null) {
            byte[] src = ByteUtils.str2Byte(str);
            System.arraycopy(src, 0, result, 0, Math.min(src.length, len));
        }
        return result;
    }

    /**
     * 读出定长字符串，去掉末尾的0
     */
    private static String readFixedString(ByteBuffer buffer, int len) {
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        int n = 0;
        // Stops at the first 0, so anything after an embedded 0 is dropped. A field with no 0
        // keeps all len bytes.
        while (n < len && bytes[n] != 0) {
            n++;
        }
        // Decoded with the platform default charset.
        return new String(bytes, 0, n);
    }

    /**
     * 来源的值，无来源时为0
     */
    private static byte fromValue(Music music) {
        // music itself must not be null; only its musicFrom may be.
        return music.musicFrom == null ? 0 : music.musicFrom.value;
    }

    /*************************************************************************
     * 设备发出的内容：结果码(1)，结果码为0时才有其后的内容
     *************************************************************************/
    public abstract static class ResultRsp extends DataPacket.BaseRspPack {

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // A nonzero code stops reading there. The content fields keep their initial values (0,
            // null, or an empty list where one is set at construction).
            rspCode = buffer.get();
            if (rspCode == 0) {
                parseContent(buffer);
            }
            return buffer;
        }

        /**
         * 读出结果码之后的内容
         */
        protected abstract void parseContent(ByteBuffer buffer);
    }

    /*************************************************************************
     * 登录：用户ID(4) 语言(1，0中文 1其他) 时区(4，秒)
     *************************************************************************/
    public static class UserCfgReq extends DataPacket.BasePacket {
        public int userId;
        public byte language;
        public int timezone;

        public UserCfgReq(int userId, byte language, int timezone) {
            this.userId = userId;
            this.language = language;
            this.timezone = timezone;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // 9 bytes: userId (4), language (1), timezone (4).
            buffer.putInt(userId);
            buffer.put(language);
            buffer.putInt(timezone);
            return buffer;
        }
    }

    /*************************************************************************
     * 同步时间：时间戳(4) 时区(4，秒)
     *************************************************************************/
    public static class TimeSyncReq extends DataPacket.BasePacket {
        public int timestamp;
        public int timezone;

        public TimeSyncReq(int timestamp, int timezone) {
            this.timestamp = timestamp;
            this.timezone = timezone;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // 8 bytes, both big-endian ints, written as the caller gives them with no conversion.
            buffer.putInt(timestamp);
            buffer.putInt(timezone);
            return buffer;
        }
    }

    /*************************************************************************
     * 设备版本：结果码(1) 版本号(2，百分之一)
     *************************************************************************/
    public static class DeviceVersionRsp extends ResultRsp {
        public short versionCode;

        @Override
        protected void parseContent(ByteBuffer buffer) {
            versionCode = buffer.getShort();
        }

        /**
         * 版本号，如 1.23
         */
        public float getVersion() {
            // The mask treats the short as unsigned. 0x0173 (371) gives 3.71, and 0xFFFF gives
            // 655.35 rather than a negative value.
            return (versionCode & 0xFFFF) / 100f;
        }

        @Override
        public String toString() {
            return super.toString() + ",version:" + getVersion();
        }
    }

    /*************************************************************************
     * 恢复出厂设置：方式(1)
     *************************************************************************/
    public static class RecoveryModeReq extends DataPacket.BasePacket {
        public RecoveryMode mode;

        public RecoveryModeReq(RecoveryMode mode) {
            this.mode = mode;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // mode must not be null; only its single value byte is written.
            buffer.put(mode.value);
            return buffer;
        }
    }

    /*************************************************************************
     * 场景配置：SleepSceneConfig 的内容
     *************************************************************************/
    public static class SceneConfigReq extends DataPacket.BasePacket {
        public SleepSceneConfig config;

        public SceneConfigReq(SleepSceneConfig config) {
            this.config = config;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // The payload layout comes entirely from SleepSceneConfig.fillBuffer, and its return
            // value is passed on.
            return config.fillBuffer(buffer);
        }
    }

    /*************************************************************************
     * 删除场景：场景ID(8)
     *************************************************************************/
    public static class SceneDeleteReq extends DataPacket.BasePacket {
        public long sceneId;

        public SceneDeleteReq(long sceneId) {
            this.sceneId = sceneId;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // 8 bytes.
            buffer.putLong(sceneId);
            return buffer;
        }
    }

    /*************************************************************************
     * 闹钟配置：指令(1)，启用/停用/删除：序号(8)；添加/更新/重置：个数(1) 各闹钟
     *************************************************************************/
    public static class AlarmCfgReq extends DataPacket.BasePacket {
        public static class CMD {
            public static final byte CLEAR = 1;
            public static final byte ENABLE = 2;
            public static final byte STOP = 3;
            public static final byte DELETE = 4;
            public static final byte ADD = 5;
            public static final byte UPDATE = 6;
            public static final byte RESET = 7;
        }

        public byte cmd;
        public List<SceneAlarmClock> alarms;

        public AlarmCfgReq(byte cmd, List<SceneAlarmClock> alarms) {
            this.cmd = cmd;
            // A null list is replaced by an empty one, so fillBuffer can always call isEmpty and
            // size.
            this.alarms = alarms == null ? new ArrayList<SceneAlarmClock>() : alarms;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put(cmd);
            switch (cmd) {
                case CMD.ENABLE:
                case CMD.STOP:
                case CMD.DELETE:
                    // Single-alarm commands send only the first alarm's seqid, and 0 when the list
                    // is empty; other entries are ignored.
                    buffer.putLong(alarms.isEmpty() ? 0 : alarms.get(0).seqid);
                    break;
                case CMD.ADD:
                case CMD.UPDATE:
                case CMD.RESET:
                    // The count is cast to a byte, which keeps only the low 8 bits, so sizes 0 to
                    // 255 are sent exactly. Each alarm then writes its own bytes.
                    buffer.put((byte) alarms.size());
                    for (SceneAlarmClock alarm : alarms) {
                        alarm.fillBuffer(buffer);
                    }
                    break;
                // CLEAR and unknown commands send the command byte alone.
                default:
                    break;
            }
            return buffer;
        }
    }

    /*************************************************************************
     * 闹钟控制：操作(1，1开始 0停止 2预览 3停止预览) 序号(8)
     *************************************************************************/
    public static class AlarmCtrlReq extends DataPacket.BasePacket {
        public byte operation;
        public long seqId;

        public AlarmCtrlReq(byte operation, long seqId) {
            this.operation = operation;
            this.seqId = seqId;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put(operation);
            buffer.putLong(seqId);
            return buffer;
        }
    }

    /*************************************************************************
     * Wi-Fi：SSID(33) 密码(64)
     *************************************************************************/
    public static class WifiInfo extends DataPacket.BasePacket {
        public String ssid;
        public String psw;

        public WifiInfo(String ssid, String psw) {
            this.ssid = ssid;
            this.psw = psw;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Always 97 bytes: SSID padded or cut to 33, password to 64.
            buffer.put(fixedBytes(ssid, 33));
            buffer.put(fixedBytes(psw, 64));
            return buffer;
        }
    }

    /*************************************************************************
     * Wi-Fi连接状态：结果码(1) 状态(1，0断开 1连接中 2已连接)
     *************************************************************************/
    public static class WifiStatusGetRsp extends ResultRsp {
        public byte status;

        @Override
        protected void parseContent(ByteBuffer buffer) {
            status = buffer.get();
        }

        @Override
        public String toString() {
            return super.toString() + ",status:" + status;
        }
    }

    /*************************************************************************
     * 设备IP：结果码(1) IP:端口(32)
     *************************************************************************/
    public static class WifiIpGetRsp extends ResultRsp {
        public String ipPort;

        @Override
        protected void parseContent(ByteBuffer buffer) {
            // Always consumes 32 bytes, even when the text inside is shorter.
            ipPort = readFixedString(buffer, 32);
        }
    }

    /*************************************************************************
     * 小夜灯：开关(1) 亮度(1) 灯光模式(5) 开始时(1) 开始分(1) 持续时间(2)
     *************************************************************************/
    public static class LightNightReq extends DataPacket.BasePacket {
        public NoxLight light;

        public LightNightReq(NoxLight light) {
            this.light = light;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Order is flag, brightness, the mode bytes from fillLightMode, start hour, start
            // minute, then a two-byte duration from getContinueTime.
            buffer.put(light.lightFlag);
            buffer.put(light.brightness);
            light.fillLightMode(buffer);
            buffer.put(light.startHour);
            buffer.put(light.startMinute);
            buffer.putShort(light.getContinueTime());
            return buffer;
        }
    }

    /*************************************************************************
     * 灯光控制：操作(1，0关 1开 2调亮度 3调颜色) 控制方式(1) 亮度(1) 灯光模式(5)
     *************************************************************************/
    public static class LightReq extends DataPacket.BasePacket {
        public byte operation;
        public NoxLight light;

        public LightReq(byte operation, NoxLight light) {
            this.operation = operation;
            this.light = light;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put(operation);
            // With no control mode set, the value of SleepAidCtrlMode.LIGHT is sent.
            buffer.put(light.ctrlMode == null ? INoxManager.SleepAidCtrlMode.LIGHT.value : light.ctrlMode.value);
            buffer.put(light.brightness);
            light.fillLightMode(buffer);
            return buffer;
        }
    }

    /*************************************************************************
     * 对灯光与音乐的操作：操作(1) 灯光(1) 音乐(1)
     *************************************************************************/
    public abstract static class LightMusicCtrlReq extends DataPacket.BasePacket {
        public byte operation;
        public byte lightControl;
        public byte musicControl;

        protected LightMusicCtrlReq(byte operation, byte lightControl, byte musicControl) {
            this.operation = operation;
            this.lightControl = lightControl;
            this.musicControl = musicControl;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Subclasses add no fields, so PreviewReq and SleepAidCtrlReq both write these same 3
            // bytes.
            buffer.put(operation);
            buffer.put(lightControl);
            buffer.put(musicControl);
            return buffer;
        }
    }

    /*************************************************************************
     * 预览：操作(1) 灯光(1) 音乐(1)
     *************************************************************************/
    public static class PreviewReq extends LightMusicCtrlReq {

        public PreviewReq(byte operation, byte lightControl, byte musicControl) {
            super(operation, lightControl, musicControl);
        }
    }

    /*************************************************************************
     * 助眠操作：操作(1，0开始 1停止 2暂停 3继续) 灯光(1) 音乐(1)
     *************************************************************************/
    public static class SleepAidCtrlReq extends LightMusicCtrlReq {

        public SleepAidCtrlReq(byte operation, byte lightControl, byte musicControl) {
            super(operation, lightControl, musicControl);
        }
    }

    /*************************************************************************
     * 音乐控制：操作(1，0停止 1播放 2暂停 3音量 4播放模式 5下一首 6上一首)
     * 用途(1) 来源(1) 音量(1) 循环(1) 来源配置
     *************************************************************************/
    public static class MusicCtrlReq extends DataPacket.BasePacket {
        public static final byte STOP = 0;
        public static final byte PLAY = 1;
        public static final byte PAUSE = 2;
        public static final byte VOLUME = 3;
        public static final byte PLAY_MODE = 4;
        public static final byte NEXT = 5;
        public static final byte PRE = 6;

        public byte operation;
        public Music music;

        public MusicCtrlReq(byte operation, Music music) {
            this.operation = operation;
            this.music = music;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put(operation);
            // With no Music the four fixed fields after the operation are still sent as zeros, so
            // the payload is 5 bytes.
            if (music == null) {
                buffer.put((byte) 0);
                buffer.put((byte) 0);
                buffer.put((byte) 0);
                buffer.put((byte) 0);
                return buffer;
            }
            // A missing type or source becomes 0. Source config bytes follow only when a config
            // exists, so the payload length varies.
            buffer.put(music.musicType == null ? 0 : music.musicType.value);
            buffer.put(fromValue(music));
            buffer.put(music.voloume);
            buffer.put(music.circle);
            if (music.musicFromConfig != null) {
                music.musicFromConfig.fillBuffer(buffer);
            }
            return buffer;
        }
    }

    /*************************************************************************
     * 音乐列表：来源(1) 来源配置
     *************************************************************************/
    public static class MusicListReq extends DataPacket.BasePacket {
        public Music music;

        public MusicListReq(Music music) {
            this.music = music;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // music must not be null here, unlike in MusicCtrlReq.
            buffer.put(fromValue(music));
            if (music.musicFromConfig != null) {
                music.musicFromConfig.fillBuffer(buffer);
            }
            return buffer;
        }
    }

    /*************************************************************************
     * 音乐播放状态：结果码(1) 状态(1，0停止 1播放 2暂停) 用途(1) 来源(1) 音量(1) 来源ID(4) 播放进度(4，秒)
     *************************************************************************/
    public static class MusicPlayStateRsp extends ResultRsp {
        public byte playState;
        public Music music;

        @Override
        protected void parseContent(ByteBuffer buffer) {
            playState = buffer.get();
            // The usage byte is matched against every MusicType. With no match musicType stays
            // null; with several matches the last one wins, since the loop does not stop early.
            byte type = buffer.get();
            music = new Music();
            for (Music.MusicType mt : Music.MusicType.values()) {
                if (mt.value == type) {
                    music.musicType = mt;
                }
            }
            music.musicFrom = Music.MusicFrom.value2From(buffer.get());
            music.voloume = buffer.get();
            // Music.getMusicFromConfig turns the 4-byte source ID into a config object. A 4-byte
            // progress in seconds follows, making 12 bytes after the result code.
            music.musicFromConfig = music.getMusicFromConfig(buffer.getInt());
            music.seek = buffer.getInt();
            // Not read from the packet: 1 only when playState is 1 (playing), 0 otherwise.
            music.musicOpenFlag = (byte) (playState == 1 ? 1 : 0);
        }

        @Override
        public String toString() {
            return super.toString() + ",playState:" + playState + ",music:" + music;
        }
    }

    /*************************************************************************
     * 音乐外放方式：请求为方式(1)，读取时不带内容；响应为结果码(1) 方式(1)
     *************************************************************************/
    public static class MusicOutputTypeReq extends DataPacket.BaseRspPack {
        public Music.MusicOutputType type;

        public MusicOutputTypeReq() {
        }

        public MusicOutputTypeReq(Music.MusicOutputType type) {
            this.type = type;
        }

        /**
         * With type null nothing is written, so the body is only the message type byte, the read
         * form.
         */
        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            if (type != null) {
                buffer.put(type.value);
            }
            return buffer;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();
            // hasRemaining lets a response that ends after the result code leave type null instead
            // of throwing.
            if (rspCode == 0 && buffer.hasRemaining()) {
                type = Music.MusicOutputType.value2Type(buffer.get());
            }
            return buffer;
        }

        @Override
        public String toString() {
            return super.toString() + ",type:" + type;
        }
    }

    /*************************************************************************
     * 手势切换的专辑列表：请求为个数(1) 各专辑[来源(1) 专辑ID(4)]，读取时不带内容；
     * 响应为结果码(1) 个数(1) 各专辑
     *************************************************************************/
    public static class GestureAlbumListReq extends DataPacket.BaseRspPack {
        public List<Music> musics;

        public GestureAlbumListReq() {
        }

        public GestureAlbumListReq(List<Music> musics) {
            this.musics = musics;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            if (musics != null) {
                // The count is one byte and each album adds 5, so 3 albums write 1 + 15 = 16
                // bytes. A null list writes nothing.
                buffer.put((byte) musics.size());
                for (Music m : musics) {
                    buffer.put(fromValue(m));
                    // An album ID of 0 is sent when a Music has no config.
                    buffer.putInt(m.musicFromConfig == null ? 0 : m.musicFromConfig.id);
                }
            }
            return buffer;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();
            // musics is a non-null list after any successful parse, even when the result code is
            // nonzero.
            musics = new ArrayList<>();
            if (rspCode == 0 && buffer.hasRemaining()) {
                // Read unsigned, 0 to 255; each entry then takes 5 bytes.
                int count = buffer.get() & 0xFF;
                for (int i = 0; i < count; i++) {
                    Music m = new Music();
                    m.musicFrom = Music.MusicFrom.value2From(buffer.get());
                    MusicFromConfigAlbum album = new MusicFromConfigAlbum();
                    album.id = buffer.getInt();
                    m.musicFromConfig = album;
                    musics.add(m);
                }
            }
            return buffer;
        }
    }

    /*************************************************************************
     * 手势切换的灯光列表：个数(1) 各灯光[亮度(1) 灯光模式(5)]
     *************************************************************************/
    public static class GestureLightListReq extends DataPacket.BasePacket {
        public List<NoxLight> lights;

        public GestureLightListReq(List<NoxLight> lights) {
            this.lights = lights;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // lights must not be null. Each entry writes its brightness and then its mode bytes.
            buffer.put((byte) lights.size());
            for (NoxLight light : lights) {
                buffer.put(light.brightness);
                light.fillLightMode(buffer);
            }
            return buffer;
        }
    }

    /*************************************************************************
     * 手势设置：个数(1) 各手势(2，见 Nox2GestureItem)
     *************************************************************************/
    public static class GestureReq extends DataPacket.BasePacket {
        public List<Nox2GestureItem> items;

        public GestureReq(List<Nox2GestureItem> items) {
            this.items = items;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // items must not be null. Each Nox2GestureItem writes its own bytes.
            buffer.put((byte) items.size());
            for (Nox2GestureItem item : items) {
                item.fillBuffer(buffer);
            }
            return buffer;
        }
    }

    /*************************************************************************
     * 地址：URL(64)
     *************************************************************************/
    public static class UrlReq extends DataPacket.BasePacket {
        public String url;

        public UrlReq(String url) {
            this.url = url;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Always 64 bytes, padded or cut.
            buffer.put(fixedBytes(url, 64));
            return buffer;
        }
    }

    /*************************************************************************
     * 中心键功能：灯光(1) 音乐(1) 香薰(1)
     *************************************************************************/
    public static class ButtonFunctionReq extends DataPacket.BasePacket {
        public boolean isLightStart;
        public boolean isMusicStart;
        public boolean isAromatherapyStart;

        public ButtonFunctionReq(boolean isLightStart, boolean isMusicStart, boolean isAromatherapyStart) {
            this.isLightStart = isLightStart;
            this.isMusicStart = isMusicStart;
            this.isAromatherapyStart = isAromatherapyStart;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put((byte) (isLightStart ? 1 : 0));
            buffer.put((byte) (isMusicStart ? 1 : 0));
            buffer.put((byte) (isAromatherapyStart ? 1 : 0));
            return buffer;
        }
    }

    /*************************************************************************
     * 香薰：开始停止与控制方式(1，bit0开始，bit4-5控制方式) 速度(1)
     *************************************************************************/
    public static class AromatherapyReq extends DataPacket.BasePacket {
        public boolean isStart;
        public INoxManager.SleepAidCtrlMode mode;
        public INoxManager.AromatherapySpeed speed;

        public AromatherapyReq(boolean isStart, INoxManager.SleepAidCtrlMode mode, INoxManager.AromatherapySpeed speed) {
            this.isStart = isStart;
            this.mode = mode;
            this.speed = speed;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Bit 0 is the start flag, and the mode value is shifted into bit 4 and up, so
            // starting with mode value 2 gives 0x01 | 0x20 = 0x21. mode and speed must not be
            // null.
            buffer.put((byte) ((isStart ? 1 : 0) | mode.value << 4));
            buffer.put(speed.value);
            return buffer;
        }
    }

    /*************************************************************************
     * 工作状态：结果码(1) NoxWorkMode 的内容
     *************************************************************************/
    public static class WorkModeRsp extends ResultRsp {
        public NoxWorkMode workMode;

        @Override
        protected void parseContent(ByteBuffer buffer) {
            // NoxWorkMode.parseWorkmode reads its fields from the current position.
            workMode = new NoxWorkMode().parseWorkmode(buffer);
        }

        @Override
        public String toString() {
            return super.toString() + ",workMode:" + workMode;
        }
    }

    /*************************************************************************
     * 设备日志：结果码(1) 长度(2) 日志
     *************************************************************************/
    public static class LogRsp extends ResultRsp {
        public String log;

        @Override
        protected void parseContent(ByteBuffer buffer) {
            // The length is read unsigned, up to 65535. If fewer bytes remain, get throws
            // BufferUnderflowException and the packet's parseBuffer returns null. The text is
            // decoded with the platform default charset.
            byte[] bytes = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(bytes);
            log = new String(bytes);
        }
    }

    /*************************************************************************
     * Wi-Fi固件升级：当前版本(2) 硬件版本(2) 升级类型(1) 固件地址(128)
     *************************************************************************/
    public static class Nox2WUpdateFirewareReq extends DataPacket.BasePacket {
        public short appVersion;
        public short hardwareVersion;
        public byte type;
        public String url;

        public Nox2WUpdateFirewareReq(short appVersion, short hardwareVersion, byte type, String url) {
            this.appVersion = appVersion;
            this.hardwareVersion = hardwareVersion;
            this.type = type;
            this.url = url;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.putShort(appVersion);
            buffer.putShort(hardwareVersion);
            buffer.put(type);
            // 2 + 2 + 1 + 128 = 133 payload bytes, with the URL padded or cut to 128.
            buffer.put(fixedBytes(url, 128));
            return buffer;
        }
    }

    /*************************************************************************
     * 升级状态：结果码(1) 状态(1，0空闲 1升级中) 进度(1)
     *************************************************************************/
    public static class UpdateStatusRsp extends ResultRsp {
        public byte status;
        public byte progress;

        @Override
        protected void parseContent(ByteBuffer buffer) {
            status = buffer.get();
            // Stored as a signed byte, so values above 127 read as negative unless masked with
            // 0xFF.
            progress = buffer.get();
        }

        @Override
        public String toString() {
            return super.toString() + ",status:" + status + ",progress:" + progress;
        }
    }

    /*************************************************************************
     * 只有一个操作字节的请求：操作(1)
     *************************************************************************/
    public static class OperationReq extends DataPacket.BasePacket {
        public byte operation;

        public OperationReq(byte operation) {
            this.operation = operation;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // A single byte; its meaning depends on the message type the body carries.
            buffer.put(operation);
            return buffer;
        }
    }

    /*************************************************************************
     * 带一个值的响应（采集状态、电量）：结果码(1) 值(1)
     *************************************************************************/
    public static class ValueRsp extends ResultRsp {
        public byte value;

        @Override
        protected void parseContent(ByteBuffer buffer) {
            // One signed byte after a zero result code.
            value = buffer.get();
        }

        @Override
        public String toString() {
            return super.toString() + ",value:" + value;
        }
    }

    /*************************************************************************
     * 监测设备的实时数据：结果码(1) 个数(1) 各记录（见 RealTimeBean.byte2RealTimeBean）
     *************************************************************************/
    public static class RealTimeDataRsp extends ResultRsp {
        /**
         * Set when the object is created, so it is an empty list, not null, when the result code
         * is nonzero.
         */
        public ArrayList<RealTimeBean> beans = new ArrayList<>();

        @Override
        protected void parseContent(ByteBuffer buffer) {
            // The count is read unsigned, 0 to 255. Each record's size is decided by
            // RealTimeBean.byte2RealTimeBean, which reads from the current position.
            int count = buffer.get() & 0xFF;
            for (int i = 0; i < count; i++) {
                beans.add(RealTimeBean.byte2RealTimeBean(buffer));
            }
        }
    }
}
