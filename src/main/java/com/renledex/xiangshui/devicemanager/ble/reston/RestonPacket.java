/*
 * Encodes and decodes framed binary messages in big-endian byte buffers. Each frame has an 8-byte
 * header protected by its own CRC8, then a body, then a trailing CRC32 that covers everything
 * before it. The body holds a message type, a 16-bit sequence and a payload that depends on the
 * type. On receive, check verifies the trailing CRC32 and parse rebuilds the header; the body then
 * chooses a payload class from its message type and the header type, and hands it the remaining
 * bytes. On send, msg must already hold a body: fill writes the frame once to learn its length,
 * rewrites the header with that length, and patches the CRC32 in place. Record-based payloads
 * describe each field's type and byte width with a StructureDesc.
 */
package com.renledex.xiangshui.devicemanager.ble.reston;

import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.ble.CRC;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.utils.TimeUtill;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Holds one frame. head, msg and crc32 are inherited fields that parse fills and fill writes out,
 * and buffer is the working area that fill encodes into.
 */
public class RestonPacket extends DataPacket {

    /**
     * The default working buffer is 2048 bytes, and any frame built by fill has to fit inside it.
     * This constructor does not create msg, so the caller must set one before calling fill.
     */
    public RestonPacket() {
        this.buffer = ByteBuffer.allocate(2048);
        // Big-endian is also ByteBuffer's default. Setting it explicitly makes the frame length,
        // the sequences and the CRC32 go out most significant byte first.
        this.buffer.order(ByteOrder.BIG_ENDIAN);
        // Creating a header here lets fill reuse it rather than build a new one.
        head = new RestonPacketHead();
    }

    /**
     * Same as the default constructor, but the caller picks the capacity for frames larger or
     * smaller than 2048 bytes.
     */
    public RestonPacket(int capacity) {
        this.buffer = ByteBuffer.allocate(capacity);
        this.buffer.order(ByteOrder.BIG_ENDIAN);
        head = new RestonPacketHead();
    }

    @Override
    public boolean check(ByteBuffer buf) {
        // A buffer shorter than 4 bytes cannot hold the trailing CRC32, so it is rejected before
        // limit - 4 is used as an index.
        if (buf == null || buf.limit() < 4) {
            return false;
        }
        // 最后4字节为CRC32校验值
        CRC32 crc = new CRC32();
        // Sums the backing array from index 0 up to limit - 4, so the buffer must be array-backed
        // and the frame must start at the beginning of the array, whatever the current position
        // is. Example: a 19-byte frame is summed over bytes 0..14 and compared with the int at
        // bytes 15..18.
        crc.update(buf.array(), 0, buf.limit() - 4);
        // getValue returns the checksum as a non-negative long. The int cast keeps its low 32
        // bits, so it compares bit for bit with the signed int read by absolute index, and the
        // buffer position does not move.
        return (int) crc.getValue() == buf.getInt(buf.limit() - 4);
    }

    @Override
    public boolean parse(ByteBuffer buf) {
        // Null is rejected before parseBuffer would dereference it. parse does not verify the
        // CRC32; call check for that. A non-null buffer counts as parsed only when the body finds
        // a payload class and that payload's parse does not return null.
        if (buf == null) {
            return false;
        }
        return parseBuffer(buf) != null;
    }

    @Override
    public ByteBuffer parseBuffer(ByteBuffer buf) {
        // Fresh header and body objects on every call keep fields of an earlier frame from
        // surviving. The header reads 8 bytes from the buffer's current position, so the buffer
        // must be positioned at the frame start.
        head = new RestonPacketHead();
        msg = new RestonPacketBody();
        head.parseBuffer(buf);
        // A null here means the message type and header type pair has no payload class, or the
        // payload rejected its data. crc32 is then left untouched and the caller sees failure.
        if (msg.parseBuffer(head, buf) == null) {
            return null;
        }
        // The trailing checksum is read by absolute index, so it is correct wherever the payload
        // parse stopped. It is stored only; no comparison is made here.
        crc32 = buf.getInt(buf.limit() - 4);
        return buf;
    }

    @Override
    public boolean fill(byte type, byte senquence) {
        // The header is populated with length 0 before the first write because the body's
        // fillBuffer looks at head.type to decide whether to write its type and sequence prefix.
        // The real length is not known until the frame has been written once.
        RestonPacketHead packetHead;
        if (this.head == null) {
            packetHead = new RestonPacketHead(0, type, senquence);
            this.head = packetHead;
        } else {
            packetHead = (RestonPacketHead) this.head;
            // The existing header is reused, and its type and sequence are replaced now so the
            // first write already uses them.
            packetHead.set(0, type, senquence);
        }
        // 先写入整个报文得到总长度，再回填包头和CRC32
        packetHead.set(fillBuffer(this.buffer).position(), type, senquence);
        // Setting the limit to the frame length makes buffer expose exactly one frame. Rewinding
        // to 0 lets the header be overwritten in place with the real length while the body bytes
        // stay as written.
        this.buffer.limit(packetHead.length);
        this.buffer.position(0);
        // Only the first 8 bytes are rewritten, and position ends at 8.
        packetHead.fillBuffer(this.buffer);
        CRC32 crc = new CRC32();
        // The CRC32 covers length - 4 bytes, which is the header plus the body. With 19 bytes it
        // covers indices 0..14 and is written at index 15 by an absolute put. The value is also
        // kept in crc32, so a later fillBuffer writes the same trailer.
        crc.update(this.buffer.array(), 0, packetHead.length - 4);
        crc32 = (int) crc.getValue();
        this.buffer.putInt(packetHead.length - 4, crc32);
        // Always returns true. A frame too large for the buffer, or a missing msg or content, ends
        // in an exception rather than false.
        return true;
    }

    @Override
    public ByteBuffer fillBuffer(ByteBuffer buf) {
        // Writing always starts at index 0, whatever the position. The CRC32 written last is
        // whatever crc32 currently holds, which is why fill recomputes and patches it afterwards.
        // On return, position equals the frame length.
        buf.position(0);
        head.fillBuffer(buf);
        msg.fillBuffer(head, buf);
        buf.putInt(crc32);
        return buf;
    }

    /**
     * Gives the bytes one record occupies by summing the fields whose length is 1, 2 or 4, the
     * only widths the record decoders read. Fields of any other length add 0 because those
     * decoders skip them. Example: lengths {1, 2, 4, 3} give 7, and a null descs gives 0.
     */
    private static int recordSize(StructureDesc desc) {
        int size = 0;
        if (desc.descs != null) {
            for (StructureDesc.FieldDesc field : desc.descs) {
                if (field.len == 1 || field.len == 2 || field.len == 4) {
                    size += field.len;
                }
            }
        }
        return size;
    }

    /**
     * Body message type codes, listed out of numeric order. Only some have a case in
     * RestonPacketBody.parseBuffer (for example TIME_SYNC, HEATBEAT and the STATISTICS codes do
     * not), and a code without a case makes parsing return null.
     */
    public static class PacketMsgType {
        public static final byte MSG_LOGIN = 0;
        public static final byte MSG_LOGOUT = 1;
        public static final byte MSG_TIME_SYNC = 2;
        public static final byte MSG_SERVER_VERSION = 3;
        public static final byte MSG_DEVICE_HEATBEAT = 4;
        public static final byte MSG_DEVICE_STATUS = 5;
        public static final byte MSG_NOTICE = 6;
        public static final byte MSG_RAWDATA_POST = 29;
        public static final byte MSG_GET_SLEEP_REMIND = 31;
        public static final byte MSG_SET_SLEEP_REMIND = 30;
        public static final byte MSG_REALTIME_DATA_UP = 7;
        public static final byte MSG_REALTIME_DATA_DOWN = 8;
        public static final byte MSG_HISTORY_DATA_QUERY = 9;
        public static final byte MSG_HISTORY_DATA_UP = 10;
        public static final byte MSG_HISTORY_DATA_DOWN = 11;
        public static final byte MSG_STATISTICS_DATA_UP = 12;
        public static final byte MSG_STATISTICS_DATA_DOWN = 13;
        public static final byte MSG_USER_CONFIG_UP = 14;
        public static final byte MSG_USER_CONFIG_DOWN = 15;
        public static final byte MSG_DEVICE_CONFIG_UP = 16;
        public static final byte MSG_DEVICE_CONFIG_DOWN = 17;
        public static final byte MSG_DEVICE_LOG_UP = 18;
        public static final byte MSG_DEVICE_LOG_DOWN = 19;
        public static final byte MSG_DEVICE_VERSION = 20;
        public static final byte MSG_UPDATE_UP = 21;
        public static final byte MSG_UPDATE_DOWN = 22;
        public static final byte MSG_ADVICE_UP = 23;
        public static final byte MSG_ADVICE_DOWN = 24;
        public static final byte MSG_DEVICE_SET_SAMPLING = 25;
        public static final byte MSG_DEVICE_GET_SAMPLING = 26;
        public static final byte MSG_DEVICE_GET_PRODUCT_INFO = 27;
        public static final byte MSG_DEVICE_GET_POWER_STATUS = 28;
        public static final byte MSG_GET_ENVIRONMENT_DATA = 34;
        public static final byte MSG_SET_ALARMTIME = 32;
    }

    /**
     * Acknowledgement codes. UNKOWN is -1, which is the single byte 0xFF on the wire.
     */
    public static class ACKType {
        public static final byte PACKAGE_ACK_OK = 0x00;
        public static final byte PACKAGE_ACK_INVALID_TYPE = 0x01;
        public static final byte PACKAGE_ACK_INVALID_LENGTH = 0x02;
        public static final byte PACKAGE_ACK_INVALID_CHECK_SUM = 0x03;
        public static final byte PACKAGE_ACK_UNKOWN = -1;
    }

    /**
     * Codes compared with the rspCode byte at the start of responses. Response payloads read their
     * remaining fields only when rspCode equals MSG_ERROR_OK.
     */
    public static class ErrType {
        public static final byte MSG_ERROR_OK = 0;
        public static final byte MSG_ERROR_INVALID_TYPE = 1;
        public static final byte MSG_ERROR_PARAMETER = 2;
        public static final byte MSG_ERROR_DATABASE = 3;
        public static final byte MSG_ERROR_USERNAME = 4;
        public static final byte MSG_ERROR_PASSWORD = 5;
        public static final byte MSG_ERROR_PRIVILEGE = 6;
        public static final byte MSG_ERROR_INACTIVE = 7;
        public static final byte MSG_ERROR_DEVICEID = 8;
        public static final byte MSG_ERROR_UNBOUND = 9;
        public static final byte MSG_ERROR_NOT_LOGIN = 10;
        public static final byte MSG_ERROR_INVALID_DATA = 11;
        public static final byte MSG_ERROR_UPDATE_HW_VER = 12;
        public static final byte MSG_ERROR_UPDATE_CHECK = 13;
        public static final byte MSG_ERROR_INVALID_SUMMARY = 14;
        public static final byte MSG_ERROR_INVALID_PRODUCT_INFO = 15;
        public static final byte MSG_ERROR_UNKOWN = -1;
    }

    /**
     * Configuration item type codes. REAL_TIME is 0xF0, which is -16 as a Java byte, so it sorts
     * below the others in signed comparisons.
     */
    public static class DeviceConfigType {
        public static final byte DEVICE_CONFIG_THRESHOLD_GAIN = 0x00;
        public static final byte DEVICE_CONFIG_THRESHOLD_BODYMOVE_T = 0x01;
        public static final byte DEVICE_CONFIG_THRESHOLD_TURNOVER_T = 0x02;
        public static final byte DEVICE_CONFIG_INVALID = -1;
        public static final byte DEVICE_CONFIG_REAL_TIME = (byte)0xf0;

    }

    /**
     * Values of the history query type byte. On the request side both values use the same 8-byte
     * HistoryQuery. On the response side 0 selects 11-byte HistorySummary records and 1 selects
     * 12-byte HistoryRange records.
     */
    public static class HistoryQueryType {
        public static final byte H_QUERY_SUMMARY = 0x00;
        public static final byte H_QUERY_RANGE = 0x01;
    }

    /**
     * Values written as the MsgUpgradeRequest type byte ahead of its content.
     */
    public static class UpdateMsgType {
        public static final byte U_UP_SUMMARY = 0x00;
        public static final byte U_UP_DETAIL = 0x01;
    }

    /**
     * Descriptor type codes for the fields after a login request's timestamp. PASSWORD and EMAIL
     * carry a byte string as long as the descriptor's length byte; MEMBER_ID and TIMEZONE always
     * carry a 4-byte int.
     */
    public static class LoginType {
        public static final byte LOGIN_PASSWORD = 0x00;
        public static final byte LOGIN_EMAIL = 0x01;
        public static final byte LOGIN_MEMBER_ID = 0x02;
        public static final byte LOGIN_TIMEZONE = 0x03;
    }

    /**
     * Values for the one-byte status field of MsgSetSamplingRequest and MsgGetSamplingResponse.
     */
    public static class SamplingStatusType {
        public static final byte SAMPLING_NONE = 0x00;
        public static final byte SAMPLING_ING = 0x01;
    }

    public static class DeviceStatusType {
        public static final byte DEV_NORMAL = 0x00;
        public static final byte DEV_LOW_POWER = 0x01;
    }

    /**
     * Type codes for NoticeItem.type. 0x10 stands apart from the contiguous 0x00..0x03 block.
     */
    public static class NoticeType {
        public static final byte NOTICE_GEBIN_REAL = 0x00;
        public static final byte NOTICE_END_REAL = 0x01;
        public static final byte NOTICE_GEBIN_REAL_RAW = 0x02;
        public static final byte NOTICE_END_REAL_RAW = 0x03;
        public static final byte NOTICE_CLEAR_STATUS = 0x10;
    }

    /**
     * Monitoring descriptor codes in four separate ranges: 0x00..0x06, 0x10..0x13, 0x20..0x21 and
     * 0x30..0x32.
     */
    public static class MonitorType {
        public static final byte MONITOR_DESC_BR = 0x00;
        public static final byte MONITOR_DESC_HR = 0x01;
        public static final byte MONITOR_DESC_BR_HR_STATUS = 0x02;
        public static final byte MONITOR_DESC_STATUS_VALUE = 0x03;
        public static final byte MONITOR_DESC_QUALITY = 0x04;
        public static final byte MONITOR_DESC_SLEEP = 0x05;
        public static final byte MONITOR_DESC_WAKE = 0x06;
        public static final byte MONITOR_DESC_RAW = 0x30;
        public static final byte MONITOR_DESC_BREATH_RAW = 0x31;
        public static final byte MONITOR_DESC_HEART_RAW = 0x32;
        public static final byte MONITOR_DESC_ENV_TEMPERATURE = 0x10;
        public static final byte MONITOR_DESC_ENV_HUMIDITY = 0x11;
        public static final byte MONITOR_DESC_ENV_LIGHT = 0x12;
        public static final byte MONITOR_DESC_ENV_CO2 = 0x13;
        public static final byte MONITOR_DESC_PAD_TEMPERATURE = 0x20;
        public static final byte MONITOR_DESC_PAD_HUMIDITY = 0x21;
    }

    /**
     * Numeric order differs from declaration order: BODYMOVE_TEMP is 0x07, after LEAVE at 0x05 and
     * TURN_OVER at 0x06, and INVALID is -1, which is 0xFF on the wire.
     */
    public static class SleepStatusType {
        public static final byte SLEEP_INVALID = -1; //无效状态
        public static final byte SLEEP_OK = 0x00; //保持正常检测
        public static final byte SLEEP_INIT = 0x01; //初始状态
        public static final byte SLEEP_B_STOP = 0x02; //强制停止呼吸检测
        public static final byte SLEEP_H_STOP = 0x03; //强制停止心跳检测
        public static final byte SLEEP_BODYMOVE = 0x04; //体动
        public static final byte SLEEP_BODYMOVE_TEMP = 0x07; //临时体动
        public static final byte SLEEP_LEAVE = 0x05; //离床
        public static final byte SLEEP_TURN_OVER = 0x06; //翻身
    }

    /**
     * The 8-byte frame header holds two preamble bytes, a 16-bit frame length, a version byte, a
     * header type, a one-byte sequence and a CRC8 computed over the first seven bytes. The
     * header's own scratch buffer is used to compute and verify that CRC8.
     */
    public static class RestonPacketHead extends DataPacket.PacketHead {
        public static final byte PRECODE_1 = (byte)0xef;
        public static final byte PRECODE_0 = (byte)0x12;
        /**
         * Byte 0 holds PRECODE_0 (0x12) and byte 1 holds PRECODE_1 (0xEF), so every header starts
         * 12 EF on the wire.
         */
        public byte[] preCode = new byte[2]; //1字节+1字节
        /**
         * Whole frame length, including the header and the trailing CRC32. As a signed short,
         * lengths above 32767 read back negative, although the two bytes on the wire are the same.
         */
        public short length;
        public byte crc8;

        /**
         * An 8-byte scratch buffer that crc and parse(byte[]) serialise into. Calls on the same
         * instance share it.
         */
        private ByteBuffer packetBuffer = ByteBuffer.allocate(SIZE).order(ByteOrder.BIG_ENDIAN);

        /**
         * Gives the fixed preamble with all other fields zero. crc8 is left at 0 rather than
         * computed from the fields.
         */
        public RestonPacketHead() {
            clear();
        }

        /**
         * The int length is masked to its low 16 bits. For example, 40000 becomes the short -25536
         * but is still written as 0x9C40.
         */
        public RestonPacketHead(int length, byte type, byte senquence) {
            set((short)(length&0xffff), type, senquence);
        }

        public RestonPacketHead(short length, byte type, byte senquence) {
            set(length, type, senquence);
        }

        @Override
        public String toString() {
            return new StringBuffer().append("len:").append(length)
                    .append(",ver:").append(version)
                    .append(",type:").append(type)
                    .append(",senquence:").append(senquence)
                    .toString();
        }

        /**
         * Serialises the header into packetBuffer and runs CRC8 with initial value 0 over bytes
         * 0..6. Byte 7, where crc8 sits, is excluded, so the old crc8 never affects the result.
         */
        private byte crc() {
            fillBuffer(packetBuffer);
            return CRC.CRC8((byte) 0, packetBuffer.array(), 7);
        }

        public void set(int length, byte type, byte senquence) {
            set((short)(length&0xffff), type, senquence);
        }

        /**
         * Every field is assigned first and crc8 is computed last, so the checksum matches them.
         * Version is always reset to 0 here.
         */
        public void set(short length, byte type, byte senquence) {
            this.preCode[0] = PRECODE_0;
            this.preCode[1] = PRECODE_1;
            this.length = length;
            this.version = 0;
            this.type = type;
            this.senquence = senquence;
            this.crc8 = crc();
        }

        /**
         * Resets to the fixed preamble with zero fields. Unlike set, it does not compute crc8.
         */
        public void clear() {
            this.preCode[0] = PRECODE_0;
            this.preCode[1] = PRECODE_1;
            this.length = 0;
            this.version = 0;
            this.type = 0;
            this.senquence = 0;
            this.crc8 = 0;
        }

        /**
         * Recomputes the CRC8 from the current fields and compares it with the stored crc8, for
         * example after parseBuffer has read a header from the wire.
         */
        public boolean check() {
            return crc8 == crc();
        }

        /**
         * Accepts exactly 8 bytes; null or any other length returns false with no field changed.
         * The data is copied into packetBuffer and parsed from there. The result compares the
         * stored crc8 with a CRC8 taken directly over data bytes 0..6.
         */
        public boolean parse(byte[] data) {
            if (data == null || data.length != SIZE) {
                return false;
            }
            packetBuffer.clear();
            packetBuffer.put(data);
            parseBuffer(packetBuffer);
            return (crc8 == CRC.CRC8((byte) 0, data , 7));
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            // Rewinding packetBuffer matters when buf is packetBuffer itself, as in parse(byte[]),
            // where the put has just left position at 8. With any other buffer, reading starts at
            // buf's position and advances it by 8.
            packetBuffer.position(0);
            preCode[0] = buf.get();
            preCode[1] = buf.get();
            length = buf.getShort();
            version = buf.get();
            type = buf.get();
            senquence = buf.get();
            crc8 = buf.get();
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            // Always writes at index 0 regardless of position, so the header is always the start
            // of the frame. Position ends at 8.
            buf.position(0);
            buf.put(preCode);
            buf.putShort(length);
            buf.put(version);
            buf.put(type);
            buf.put(senquence);
            buf.put(crc8);
            return buf;
        }

        /**
         * Header size in bytes. It is a compile-time constant, so the packetBuffer initializer
         * above can use it even though it is declared later.
         */
        public static final int SIZE = 8;
    }

    /**
     * The body is a message type byte and a 16-bit sequence followed by the payload in content.
     * Both prefix fields are absent when the header type is 0, and the body is then only a
     * response payload.
     */
    public static class RestonPacketBody extends DataPacket.PacketBody {
        /**
         * A counter shared by every body, stored in a byte, so it cycles through -128..127.
         */
        private static byte mPackSenquence;
        /**
         * The body's two-byte sequence, separate from the header's one-byte senquence.
         */
        public short senquence;

        /**
         * Returns the current counter and then increments it; it is synchronized on the class so
         * concurrent callers do not receive the same value within one cycle. After 127 the next
         * call returns -128, which becomes the short 0xFF80 through sign extension.
         */
        public static synchronized short getPackSenquence() {
            return (short) mPackSenquence++;
        }

        @Override
        public String toString() {
            return new StringBuffer().append("type:").append(type)
                    .append(",senquence:").append(senquence)
                    .toString();
        }

        public RestonPacketBody() {
        }

        public RestonPacketBody(byte type, short senquence, DataPacket.BasePacket content) {
            super(type, content);
            this.senquence = senquence;
        }

        @Override
        public ByteBuffer parseBuffer(DataPacket.PacketHead head, ByteBuffer buf) {
            // Header type 0 means there is no type or sequence prefix, and the bytes are read
            // directly as a BaseRspPack. This mirrors fillBuffer, which skips the prefix when
            // head.type is 0.
            if (head.type == 0) {
                content = new DataPacket.BaseRspPack();
            } else {
                // Consumes the 3-byte prefix, leaving buf at the first payload byte.
                type = buf.get();
                senquence = buf.getShort();
                // 根据消息类型和包头类型选择对应的报文
                switch (type) {
                    // In this dispatch, header type 1 is accepted only for DEVICE_STATUS, NOTICE,
                    // REALTIME_DATA_UP and RAWDATA_POST. Type 2 selects the request class and 3
                    // the response class. Any other pairing returns null.
                    case PacketMsgType.MSG_LOGIN:
                        if (head.type == 2) {
                            content = new MsgLoginRequest();
                        } else if (head.type == 3) {
                            content = new MsgLoginResponse();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_LOGOUT:
                        if (head.type == 2) {
                            content = new MsgLogoutRequest();
                        } else if (head.type == 3) {
                            // A logout with header type 3 is decoded with MsgLoginResponse: an
                            // rspCode byte, plus a timestamp when it is OK.
                            content = new MsgLoginResponse();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_STATUS:
                        if (head.type == 1) {
                            content = new MsgDeviceStatusReport();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_NOTICE:
                        if (head.type == 1) {
                            content = new MsgNoticeReport();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_REALTIME_DATA_UP:
                        if (head.type == 1) {
                            content = new MsgRealUpReport();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_HISTORY_DATA_QUERY:
                        if (head.type == 2) {
                            content = new MsgHistoryQueryRequest();
                        } else if (head.type == 3) {
                            content = new MsgHistoryQueryResponse();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_HISTORY_DATA_DOWN:
                        if (head.type == 2) {
                            content = new MsgHistoryDownRequest();
                        } else if (head.type == 3) {
                            content = new MsgHistoryDownResponse();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_CONFIG_UP:
                        if (head.type == 2) {
                            content = new MsgSetDeviceConfigRequest();
                        } else if (head.type == 3) {
                            // No dedicated class exists for this response, so a plain BaseRspPack
                            // reads it. SET_SAMPLING, SET_SLEEP_REMIND and SET_ALARMTIME responses
                            // do the same.
                            content = new DataPacket.BaseRspPack();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_CONFIG_DOWN:
                        if (head.type == 2) {
                            content = new MsgGetDeviceConfigRequest();
                        } else if (head.type == 3) {
                            content = new MsgGetDeviceConfigResponse();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_VERSION:
                        if (head.type == 2) {
                            // Requests of this kind carry no payload class of their own and get a
                            // plain BasePacket, as GET_SAMPLING, UPDATE_UP and GET_POWER_STATUS
                            // requests do.
                            content = new DataPacket.BasePacket();
                        } else if (head.type == 3) {
                            content = new MsgDeviceVersionResponse();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_UPDATE_UP:
                        if (head.type == 2) {
                            content = new DataPacket.BasePacket();
                        } else if (head.type == 3) {
                            content = new RestonUpgradeResponse();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_SET_SAMPLING:
                        if (head.type == 2) {
                            content = new MsgSetSamplingRequest();
                        } else if (head.type == 3) {
                            content = new DataPacket.BaseRspPack();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_GET_SAMPLING:
                        if (head.type == 2) {
                            content = new DataPacket.BasePacket();
                        } else if (head.type == 3) {
                            content = new MsgGetSamplingResponse();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_GET_PRODUCT_INFO:
                        if (head.type == 2) {
                            // One class serves both header types 2 and 3, so a request is decoded
                            // with the same rspCode-first layout as the response.
                            content = new MsgGetDeviceProductInfo();
                        } else if (head.type == 3) {
                            content = new MsgGetDeviceProductInfo();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_GET_POWER_STATUS:
                        if (head.type == 2) {
                            content = new DataPacket.BasePacket();
                        } else if (head.type == 3) {
                            content = new MsgGetDevicePowerStatusResponse();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_RAWDATA_POST:
                        if (head.type == 1) {
                            content = new MsgRealRawUpReport();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_SET_SLEEP_REMIND:
                        if (head.type == 2) {
                            content = new MsgSetSleepRemindRequest();
                        } else if (head.type == 3) {
                            content = new DataPacket.BaseRspPack();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_SET_ALARMTIME:
                        if (head.type == 2) {
                            content = new MsgSetAlarmTimePackage();
                        } else if (head.type == 3) {
                            content = new DataPacket.BaseRspPack();
                        } else {
                            return null;
                        }
                        break;
                    // The only case with no header type check: any non-zero header type yields
                    // EnvironmentDataRsp.
                    case PacketMsgType.MSG_GET_ENVIRONMENT_DATA:
                        content = new DataPacket.EnvironmentDataRsp();
                        break;
                    default:
                        return null;
                }
            }
            // Returns the payload's own result, so a null from a payload that rejected its data
            // reaches RestonPacket.parseBuffer as failure.
            return content.parseBuffer(buf);
        }

        @Override
        public ByteBuffer fillBuffer(DataPacket.PacketHead head, ByteBuffer buf) {
            // A null header is treated like a non-zero type, so the prefix is written. content
            // must be set or the call fails.
            if (head == null || head.type != 0) {
                buf.put(type);
                buf.putShort(senquence);
            }
            return content.fillBuffer(buf);
        }
    }

    /**
     * Twelve bytes: count, firstTime and lastTime as big-endian ints, in the same order for both
     * reading and writing.
     */
    public static class HistoryRange extends DataPacket.BasePacket {

        public int count;
        public int firstTime;
        public int lastTime;

        public HistoryRange() {
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            count = buf.getInt();
            firstTime = buf.getInt();
            lastTime = buf.getInt();
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(count);
            buf.putInt(firstTime);
            buf.putInt(lastTime);
            return buf;
        }

        public static final int SIZE = 12;
    }

    /**
     * Each record is 11 bytes: int startTime, short timeStep, int recordCount and byte stopMode. A
     * history query response reads count of these back to back.
     */
    public static class HistorySummary extends DataPacket.BasePacket {

        public int startTime;
        public short timeStep;
        public int recordCount;
        public byte stopMode;

        public HistorySummary() {
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            startTime = buf.getInt();
            timeStep = buf.getShort();
            recordCount = buf.getInt();
            stopMode = buf.get();
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(startTime);
            buf.putShort(timeStep);
            buf.putInt(recordCount);
            buf.put(stopMode);
            return buf;
        }
    }

    /**
     * Eight bytes, startTime then endTime as ints. Both history query kinds use it.
     */
    public static class HistoryQuery extends DataPacket.BasePacket {

        public int startTime;
        public int endTime;

        public HistoryQuery() {
        }

        public HistoryQuery(int startTime, int endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            startTime = buf.getInt();
            endTime = buf.getInt();
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(startTime);
            buf.putInt(endTime);
            return buf;
        }

        public static final int SIZE = 8;
    }

    /**
     * A two-byte version that is not a BasePacket, so it only appears embedded in other payloads.
     */
    public static class Version {

        public static final int SIZE = 2;

        public byte major;
        public byte minor;

        public Version() {
        }
        @Override
        public String toString() {
            return new StringBuffer().append("major:").append(major)
                    .append(",minor:").append(minor).toString();
        }

        public Version(byte major, byte minor) {
            this.major = major;
            this.minor = minor;
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            major = buf.get();
            minor = buf.get();
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(major);
            buf.put(minor);
            return buf;
        }

        public int size() {
            return SIZE;
        }
    }

    public static class MsgDeviceVersionResponse extends DataPacket.BaseRspPack {

        public Version HWVersion;
        public Version SWVersion;
        public String version;

        @Override
        public String toString() {
            return new StringBuffer().append("rspCode:").append(rspCode)
                    .append(",hwv:").append(HWVersion)
                    .append(",swv:").append(SWVersion).toString();
        }

        /**
         * When rspCode is OK, the hardware and then the software version follow, 2 bytes each.
         * Existing Version objects are reused and overwritten.
         */
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            rspCode = buf.get();
            if (rspCode == ErrType.MSG_ERROR_OK) {
                if (HWVersion == null) {
                    HWVersion = new Version();
                }
                if (SWVersion == null) {
                    SWVersion = new Version();
                }
                HWVersion.parseBuffer(buf);
                SWVersion.parseBuffer(buf);
            }
            if (SWVersion != null) {
                // Builds major, a dot and minor padded to two digits, reading both as unsigned.
                // Major 1 and minor 5 give "1.05"; minor 200 gives "1.200". It runs whenever
                // SWVersion exists, so after a non-OK code it reflects whatever versions an
                // earlier parse left.
                version = (SWVersion.major & 0xff) + "." + String.format("%02d", SWVersion.minor & 0xff);
            }
            return buf;
        }
    }

    public static class RestonUpgradeResponse extends DataPacket.BaseRspPack {

        public short count;

        @Override
        public String toString() {
            return new StringBuffer().append("rspCode:").append(rspCode)
                    .append(",count:").append(count).toString();
        }

        /**
         * Reads rspCode and, only when it is OK, a 16-bit count. Otherwise count keeps its
         * previous value.
         */
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            rspCode = buf.get();
            if (rspCode == ErrType.MSG_ERROR_OK) {
                count = buf.getShort();
            }
            return buf;
        }
    }

    /**
     * The upgrade summary is written as 16 bytes: the hardware and software versions (2 bytes
     * each), then the length, desCrc32 and binCrc32 ints inherited from UpdateSummary.
     */
    public static class RestonUpdateSummary extends DataPacket.UpdateSummary {

        public Version HWVersion;
        public Version SWVersion;

        public RestonUpdateSummary() {
        }

        public RestonUpdateSummary(Version HWVersion, Version SWVersion, int length, int desCrc32, int binCrc32) {
            super(length, desCrc32, binCrc32);
            this.HWVersion = HWVersion;
            this.SWVersion = SWVersion;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            // If either version is missing, nothing is written, not even the three ints.
            if (SWVersion != null && HWVersion != null) {
                HWVersion.fillBuffer(buf);
                SWVersion.fillBuffer(buf);
                buf.putInt(length);
                buf.putInt(desCrc32);
                buf.putInt(binCrc32);
            }
            return buf;
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            return null;
        }
    }

    /**
     * Describes a record layout: a count byte, then count pairs of field type and byte length.
     * Record payloads use it to decide how many bytes each field of each record takes.
     */
    public static class StructureDesc extends DataPacket.BasePacket {

        public byte count;
        public FieldDesc[] descs;

        public StructureDesc() {
        }

        /**
         * A null argument leaves count 0 and descs null, so fillBuffer then writes nothing at all.
         */
        public StructureDesc(FieldDesc... descs) {
            if (descs != null) {
                this.count = (byte) (descs.length & 0xff);
                this.descs = descs;
            }
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            count = buf.get();
            // count is read unsigned, so 0..255 descriptors; 0 yields an empty array, not null.
            // Java evaluates constructor arguments left to right, so each pair is read type first
            // and then length.
            descs = new FieldDesc[count & 0xff];
            for (int i = 0; i < descs.length; ++i) {
                descs[i] = new FieldDesc(buf.get(), buf.get());
            }
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            // With descs null nothing is written, not even a zero count byte.
            if (descs != null) {
                buf.put(count);
                for (FieldDesc desc : descs) {
                    buf.put(desc.type);
                    buf.put(desc.len);
                }
            }
            return buf;
        }

        /**
         * A single descriptor: a field type code and the width in bytes of that field within every
         * record.
         */
        public static class FieldDesc {

            public byte type;
            public byte len;

            public FieldDesc(byte type, byte len) {
                this.type = type;
                this.len = len;
            }

            public static final int SIZE = 2;
        }
    }

    /**
     * Five bytes on the wire, a type byte then an int value. MsgSetDeviceConfigRequest writes
     * these and MsgGetDeviceConfigResponse reads them; the class has no parse or fill methods of
     * its own.
     */
    public static class DeviceConfigItem {
        public byte type;
        public int value;

        public DeviceConfigItem() {
        }

        public DeviceConfigItem(byte type, int value) {
            this.type = type;
            this.value = value;
        }

        public static final int SIZE = 5;
    }

    public static class MsgHistoryQueryRequest extends DataPacket.BasePacket { //客户端发起历史数据查询

        public byte type; //查询类型:0-汇总，1-时间区间

        public DataPacket.BasePacket queryMsg;

        public MsgHistoryQueryRequest() {
        }

        public MsgHistoryQueryRequest(byte type, DataPacket.BasePacket queryMsg) {
            this.type = type;
            this.queryMsg = queryMsg;
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            type = buf.get();
            // A preset queryMsg is reused whatever the type byte says. Otherwise types 0 and 1
            // both create a HistoryQuery, and any other type returns null, which fails the whole
            // packet.
            if (queryMsg == null) {
                switch (type) {
                    case HistoryQueryType.H_QUERY_SUMMARY:
                        queryMsg = new HistoryQuery();
                        break;
                    case HistoryQueryType.H_QUERY_RANGE:
                        queryMsg = new HistoryQuery();
                        break;
                    default:
                        return null;
                }
            }
            queryMsg.parseBuffer(buf);
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            // Without queryMsg nothing is written, not even the type byte.
            if (queryMsg != null) {
                buf.put(type);
                queryMsg.fillBuffer(buf);
            }
            return buf;
        }
    }

    public static class MsgHistoryQueryResponse extends DataPacket.BaseRspPack {      //服务器返回历史数据查询

        public byte type; //查询类型:0-汇总，1-时间区间

        public short count;
        public DataPacket.BasePacket[] responseMsg;

        public MsgHistoryQueryResponse() {
        }

        public String toString() {
            return new StringBuffer().append("[rspCode:").append(rspCode)
                    .append(",type:").append(type)
                    .append(",count:").append(count).append("]").toString();
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            rspCode = buf.get();
            if (rspCode == ErrType.MSG_ERROR_OK) {
                type = buf.get();
                count = buf.getShort();
                // count is a signed short. Zero, or a wire value of 0x8000 or more that reads as
                // negative, leaves responseMsg null and no records are read.
                if (count <= 0) {
                    responseMsg = null;
                } else if (responseMsg == null) {
                    switch (type) {
                        case HistoryQueryType.H_QUERY_SUMMARY:
                            responseMsg = new HistorySummary[(count & 0xffff)];
                            for (int i = 0; i < responseMsg.length; ++i) {
                                responseMsg[i] = new HistorySummary();
                                responseMsg[i].parseBuffer(buf);
                            }
                            break;
                        case HistoryQueryType.H_QUERY_RANGE:
                            responseMsg = new HistoryRange[(count & 0xffff)];
                            for (int i = 0; i < responseMsg.length; ++i) {
                                responseMsg[i] = new HistoryRange();
                                responseMsg[i].parseBuffer(buf);
                            }
                            break;
                        default:
                            return null;
                    }
                } else {
                    // With a preset array, each non-null element is parsed again in place. The
                    // wire's count and type do not change how many records are read.
                    for (int i = 0; i < responseMsg.length; ++i) {
                        if (responseMsg[i] != null) {
                            responseMsg[i].parseBuffer(buf);
                        }
                    }
                }
            }
            return buf;
        }
    }

    /**
     * The request layout is int startTime, int startIndex, short count, then a StructureDesc
     * naming the fields each returned record should contain.
     */
    public static class MsgHistoryDownRequest extends DataPacket.BasePacket {   //客户端请求历史数据

        public int startTime; //数据起始时间，默认0
        public int startIndex; //起始索引，默认0
        public short count; //查询数量，默认0
        public StructureDesc desc;

        public MsgHistoryDownRequest() {
        }

        public MsgHistoryDownRequest(int startTime, int startIndex, short count, StructureDesc desc) {
            this.startTime = startTime;
            this.startIndex = startIndex;
            this.count = count;
            this.desc = desc;
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            if (desc == null) {
                desc = new StructureDesc();
            }
            startTime = buf.getInt();
            startIndex = buf.getInt();
            count = buf.getShort();
            desc.parseBuffer(buf);
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            // desc.count is a signed byte, so 128 or more descriptors also read as negative. In
            // that case, or with no descriptor, null is returned before anything is written.
            if (desc == null || desc.count <= 0) {
                return null;
            }
            buf.putInt(startTime);
            buf.putInt(startIndex);
            buf.putShort(count);
            desc.fillBuffer(buf);
            return buf;
        }
    }

    public static class MsgHistoryDownResponse extends DataPacket.BaseRspPack {

        public int startTime; //数据起始时间，
        public int startIndex; //起始索引，默认0
        public short count; //查询数量，默认0
        public StructureDesc desc;
        public int[][] values;

        public MsgHistoryDownResponse() {
        }

        public String toString() {
            return new StringBuffer().append("[rspCode:").append(rspCode)
                    .append(",startTime:").append(startTime)
                    .append(",startIndex:").append(startIndex)
                    .append(",count:").append(count).append("]").toString();
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            // A desc is created only when absent, so a preset desc object is refilled from the
            // wire.
            if (desc == null) {
                desc = new StructureDesc();
            }
            rspCode = buf.get();
            if (rspCode == ErrType.MSG_ERROR_OK) {
                startTime = buf.getInt();
                startIndex = buf.getInt();
                count = buf.getShort();
                desc.parseBuffer(buf);
                // count is signed: 1..32767 produce records, while 0 or a negative wire value
                // leaves values null.
                if (count > 0) {
                    // Records need count times recordSize bytes, computed as a long. remaining
                    // also counts the trailing 4 CRC32 bytes, because the limit is the frame end.
                    // Example: count 3 with field lengths {2, 2, 1} needs 15 bytes, otherwise null
                    // fails the packet.
                    if ((long) (count & 0xffff) * recordSize(desc) > buf.remaining()) {
                        return null;
                    }
                    // One row per record and one column per descriptor. Columns whose width is not
                    // 1, 2 or 4 consume no bytes and stay 0.
                    values = new int[count & 0xffff][desc.descs.length];
                    for (int i = 0; i < values.length; ++i) {
                        // values[0].length is the column count shared by every row. With zero
                        // descriptors the inner loop never runs and nothing is read.
                        for (int j = 0; j < values[0].length; ++j) {
                            switch (desc.descs[j].len) {
                                case 1:
                                    // Casting back to byte or short sign-extends the value. A
                                    // 1-byte 0xFF and a 2-byte 0xFFFF both become -1, so every
                                    // field decodes as signed.
                                    values[i][j] = (byte) (buf.get() & 0xff);
                                    break;
                                case 2:
                                    values[i][j] = (short) (buf.getShort() & 0xffff);
                                    break;
                                case 4:
                                    values[i][j] = buf.getInt();
                                    break;
                            }
                        }
                    }
                } else {
                    values = null;
                }
            }
            return buf;
        }
    }

    /**
     * The real-time report is int time, short offset, short count and a StructureDesc, followed by
     * the records.
     */
    public static class MsgRealUpReport extends DataPacket.BasePacket { //实时监测数据上报

        public int time; //数据起始时间
        public short offset; //偏移量
        public short count; //数据条数
        public StructureDesc desc;
        public int[][] values;

        public MsgRealUpReport() {
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            if (desc == null) {
                // A preset desc object is reused and refilled from the wire.
                desc = new StructureDesc();
            }
            time = buf.getInt();
            offset = buf.getShort();
            count = buf.getShort();
            desc.parseBuffer(buf);
            // Only the low byte of count sets the record count. For example, count 300 (0x012C)
            // gives 44 records and count 256 gives none. fillBuffer applies the same mask, so
            // encoding and decoding agree.
            if (count > 0) {
                // The int product cannot overflow: at most 255 records of at most 255 fields, each
                // 4 bytes wide. As in the history response, remaining includes the CRC32 trailer.
                if ((count & 0xff) * recordSize(desc) > buf.remaining()) {
                    return null;
                }
                values = new int[(count & 0xff)][desc.descs.length];
                for (int i = 0; i < values.length; ++i) {
                    for (int j = 0; j < values[0].length; ++j) {
                        switch (desc.descs[j].len) {
                            case 1:
                                values[i][j] = (byte) (buf.get() & 0xff);
                                break;
                            case 2:
                                values[i][j] = (short) (buf.getShort() & 0xffff);
                                break;
                            case 4:
                                values[i][j] = buf.getInt();
                                break;
                        }
                    }
                }
            }
            return buf;
        }

        /**
         * Writes the fixed fields and desc, then values row by row. desc and values must be set,
         * with at least count & 0xff rows and desc.count columns. Columns of any other width write
         * nothing.
         */
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(time);
            buf.putShort(offset);
            buf.putShort(count);
            desc.fillBuffer(buf);
            if (count > 0) {
                for (int i = 0; i < (count & 0xff); ++i) {
                    for (int j = 0; j < desc.count; ++j) {
                        switch (desc.descs[j].len) {
                            case 1:
                                // Only the low 8 bits are sent, so 300 goes out as 0x2C (44). The
                                // 2-byte case likewise keeps only the low 16 bits.
                                buf.put((byte) (values[i][j] & 0xff));
                                break;
                            case 2:
                                buf.putShort((short) (values[i][j] & 0xffff));
                                break;
                            case 4:
                                buf.putInt(values[i][j]);
                                break;
                        }
                    }
                }
            }
            return buf;
        }
    }

    /**
     * The raw sample payload is int index, short offset and short count, followed by count 16-bit
     * samples.
     */
    public static class MsgRealRawUpReport extends DataPacket.BasePacket {

        public int index;
        public short offset;
        public short count;
        public int[] values;

        public MsgRealRawUpReport() {
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            index = buf.getInt();
            offset = buf.getShort();
            count = buf.getShort();
            if (count > 0) {
                // Each sample takes 2 bytes, so count 3 needs 6 remaining bytes. Samples are
                // masked to 0..65535, so 0xFFFF becomes 65535, unlike the signed record decoders.
                if ((count & 0xffff) * 2 > buf.remaining()) {
                    return null;
                }
                values = new int[count & 0xffff];
                for (int i = 0; i < values.length; ++i) {
                    values[i] = (buf.getShort()) & 0xffff;
                }
            }
            return buf;
        }

        public ByteBuffer parseBufferNox1(ByteBuffer buf) {
            // Same fields as parseBuffer, but reading starts at absolute offset 16 of buf,
            // whatever its current position.
            buf.position(16);

            index = buf.getInt();
            offset = buf.getShort();
            count = buf.getShort();
            if (count > 0) {
                if ((count & 0xffff) * 2 > buf.remaining()) {
                    return null;
                }
                values = new int[count & 0xffff];
                for (int i = 0; i < values.length; ++i) {
                    values[i] = (buf.getShort()) & 0xffff;
                }
            }
            return buf;
        }

        public ByteBuffer parseBufferMattress(ByteBuffer buf) {
            // Starts at absolute offset 14 and skips a short and a byte, so index is read from
            // offset 17. The rest matches parseBuffer.
            buf.position(14);

            buf.getShort();//此时暂时不使用该值
            buf.get();//此时暂时不使用该值
            index = buf.getInt();
            offset = buf.getShort();
            // Masking and casting back to short leaves the value unchanged, so count is still
            // signed, and wire values of 0x8000 or more skip the samples.
            count = (short)(buf.getShort() & 0xffff);
            if (count > 0) {
                if ((count & 0xffff) * 2 > buf.remaining()) {
                    return null;
                }
                values = new int[count];
                for (int i = 0; i < values.length; ++i) {
                    values[i] = (buf.getShort()) & 0xffff;
                }
            }
            return buf;
        }
    }

    //这里type等于2
    public static class MsgLoginRequest extends DataPacket.BasePacket { //客户端登录请求

        /**
         * parseBuffer reads exactly deviceId.length bytes into this array: 13 with the no-argument
         * constructor, or the length of whatever array the other constructor received.
         */
        public byte[] deviceId;
        public int timestamp;
        public StructureDesc desc;
        /**
         * One entry per descriptor: a byte[] for password or email, an Integer for member id or
         * time zone, and null for other types.
         */
        public Object[] values;
        public MsgLoginRequest() {
            deviceId = new byte[13];
        }

        public MsgLoginRequest(byte[] deviceId, int timestamp, StructureDesc desc, Object[] values) {
            this.deviceId = deviceId;
            this.timestamp = timestamp;
            this.desc = desc;
            this.values = values;
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            if (desc == null) {
                desc = new StructureDesc();
            }

            // Wire order is deviceId, int timestamp, StructureDesc, then one value per descriptor
            // in order.
            buf.get(deviceId);
            timestamp = buf.getInt();
            desc.parseBuffer(buf);
            // desc.count is a signed byte, so 128 or more descriptors read as negative and are
            // treated as none, leaving values null.
            if (desc.count > 0) {
                values = new Object[desc.count];
                for (int i = 0; i < values.length; ++i) {
                    // Descriptors of other types read nothing and leave their entry null. The next
                    // field is then read from where the unknown one would have started.
                    switch (desc.descs[i].type) {
                        case LoginType.LOGIN_PASSWORD:
                        case LoginType.LOGIN_EMAIL:
                            // String fields take the descriptor length as unsigned, 0..255, and
                            // must fit in the remaining bytes. A length of 12, for instance, needs
                            // 12 bytes, otherwise null fails the packet.
                            if ((desc.descs[i].len & 0xff) > buf.remaining()) {
                                return null;
                            }
                            values[i] = new byte[desc.descs[i].len & 0xff];
                            buf.get((byte[]) values[i]);
                            break;
                        case LoginType.LOGIN_MEMBER_ID:
                            // Int fields always take 4 bytes, whatever the descriptor's length
                            // byte says.
                            values[i] = buf.getInt();
                            break;
                        case LoginType.LOGIN_TIMEZONE:
                            values[i] = buf.getInt();
                            break;
                    }
                }
            } else {
                values = null;
            }
            return buf;
        }

        /**
         * Mirrors parseBuffer in the same order. desc must be set, and each values entry must
         * match its descriptor type, byte[] or Integer, or the cast fails. Byte strings are
         * written exactly as stored.
         */
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(deviceId);
            buf.putInt(timestamp);
            desc.fillBuffer(buf);
            if (desc.count > 0) {
                for (int i = 0; i < values.length; ++i) {
                    switch (desc.descs[i].type) {
                        case LoginType.LOGIN_PASSWORD:
                        case LoginType.LOGIN_EMAIL:
                            buf.put((byte[]) values[i]);
                            break;
                        case LoginType.LOGIN_MEMBER_ID:
                            buf.putInt((Integer) values[i]);
                            break;
                        case LoginType.LOGIN_TIMEZONE:
                            buf.putInt((Integer) values[i]);
                            break;
                    }
                }
            }

            return buf;
        }

    }

    public static class MsgLoginResponse extends DataPacket.BaseRspPack { //服务器应答登录请求

        /**
         * rspCode byte plus a 4-byte timestamp.
         */
        public static final int SIZE = 5;

        public int timestamp;

        public MsgLoginResponse() {
        }

        @Override
        public String toString() {
            return new StringBuffer().append("[rspCode:").append(rspCode)
                    .append(",timestamp:").append(timestamp)
                    .append("]").toString();
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            rspCode = buf.get();
            // The timestamp is read only for an OK code; otherwise it keeps its previous value,
            // which is 0 on a fresh object.
            if (rspCode == ErrType.MSG_ERROR_OK) {
                timestamp = buf.getInt();
            }
            return buf;
        }

    }

    public static class MsgLogoutRequest extends DataPacket.BasePacket {    //客户端登出请求

        /**
         * The whole payload is this 4-byte timestamp, in both directions.
         */
        public int timestamp;

        public MsgLogoutRequest() {
        }

        public MsgLogoutRequest(int timestamp) {
            this.timestamp = timestamp;
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            timestamp = buf.getInt();

            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(timestamp);
            return buf;
        }

    }

    /**
     * A count byte followed by count (type, value) byte pairs.
     */
    public static class DeviceStatus extends DataPacket.BasePacket {

        public byte count;
        public DeviceStatusItem[] items;

        public DeviceStatus() {
        }

        public DeviceStatus(DeviceStatusItem[] items) {
            // A null or empty array leaves count 0 and items null, and fillBuffer then writes
            // nothing, not even a zero count.
            if (items != null && items.length > 0) {
                this.count = (byte) (items.length & 0xff);
                this.items = items;
            }
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            count = buf.get();
            // count is read unsigned, 0..255. Left-to-right argument evaluation makes each item
            // read its type before its value, 2 bytes per item.
            items = new DeviceStatusItem[count & 0xff];
            for (int i = 0; i < items.length; ++i) {
                items[i] = new DeviceStatusItem(buf.get(), buf.get());
            }
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            if (items != null && items.length > 0) {
                buf.put(count);
                for (DeviceStatusItem item : items) {
                    buf.put(item.type);
                    buf.put(item.value);
                }
            }
            return buf;
        }

        public static class DeviceStatusItem {

            public byte type;
            public byte value;

            public DeviceStatusItem() {
            }

            public DeviceStatusItem(byte type, byte value) {
                this.type = type;
                this.value = value;
            }

            public static final int SIZE = 2;
        }
    }

    public static class MsgDeviceStatusReport extends DataPacket.BasePacket {

        /**
         * Wraps a DeviceStatus and adds no bytes of its own.
         */
        public DeviceStatus status;

        public MsgDeviceStatusReport() {
        }

        public MsgDeviceStatusReport(DeviceStatus status) {
            this.status = status;
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            // A preset status object is reused and refilled.
            if (status == null) {
                status = new DeviceStatus();
            }

            status.parseBuffer(buf);
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            // status must be set, or this call fails.
            status.fillBuffer(buf);
            return buf;
        }
    }

    /**
     * Same wire layout as DeviceStatus: a count byte, then (type, value) pairs.
     */
    public static class MsgNoticeReport extends DataPacket.BasePacket {    //通知报文

        public byte count;
        public NoticeItem[] items;

        public MsgNoticeReport() {
        }

        public MsgNoticeReport(NoticeItem[] items) {
            if (items != null && items.length > 0) {
                this.count = (byte) (items.length & 0xff);
                this.items = items;
            }
        }

        /**
         * Builds a one-notice report, count 1, storing the item as given.
         */
        public MsgNoticeReport(NoticeItem item) {
            this.count = 1;
            this.items = new NoticeItem[]{item};
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            count = buf.get();
            // count is read unsigned; a count of 0 gives an empty array, and each item reads its
            // type before its value.
            items = new NoticeItem[count & 0xff];
            for (int i = 0; i < items.length; ++i) {
                items[i] = new NoticeItem(buf.get(), buf.get());
            }
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            // With no items nothing is written, not even the count byte.
            if (items != null && items.length > 0) {
                buf.put(count);
                for (NoticeItem item : items) {
                    buf.put(item.type);
                    buf.put(item.value);
                }
            }
            return buf;
        }

        public static class NoticeItem {

            public byte type;
            public byte value;

            /**
             * value defaults to 0 for notices that carry no value.
             */
            public NoticeItem(byte type) {
                this.type = type;
                this.value = 0;
            }

            public NoticeItem(byte type, byte value) {
                this.type = type;
                this.value = value;
            }

            public static final int SIZE = 2;
        }

    }

    /**
     * Five bytes, an int timestamp then the status byte. Only fillBuffer is defined in this class.
     */
    public static class MsgSetSamplingRequest extends DataPacket.BasePacket {

        public int timestamp; //时间
        public byte status; //采样状态

        public MsgSetSamplingRequest() {
        }

        public MsgSetSamplingRequest(int timestamp, byte status) {
            this.timestamp = timestamp;
            this.status = status;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(timestamp);
            buf.put(status);
            return buf;
        }

    }

    public static class MsgGetSamplingResponse extends DataPacket.BaseRspPack {

        public byte status; //采样状态

        public MsgGetSamplingResponse() {
        }

        @Override
        public String toString() {
            return new StringBuffer().append("[rspCode:").append(rspCode)
                    .append(",status:").append(status).append("]")
                    .toString();
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            rspCode = buf.get();
            // The status byte follows only when rspCode is OK.
            if (rspCode == ErrType.MSG_ERROR_OK) {
                status = buf.get();
            }

            return buf;
        }

    }

    /**
     * Decodes both header types 2 and 3 of the product info message.
     */
    public static class MsgGetDeviceProductInfo extends DataPacket.BaseRspPack {

        public String deviceMDID;
        public MsgGetDeviceProductInfo() {

        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            // The inherited parse runs first, and the rspCode it leaves decides whether the
            // identifier is read.
            super.parseBuffer(buf);
            byte[] data = new byte[13];
            if (rspCode == ErrType.MSG_ERROR_OK) {
                //跳过前8字节，之后为13字节的设备MDID
                buf.get();
                buf.get();
                buf.get();
                buf.get();
                buf.getInt();
                buf.get(data);
                // new String(byte[]) decodes with the platform default charset, and padding bytes,
                // if any, stay in the string.
                deviceMDID = new String(data);
            }
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            return super.fillBuffer(buf);

        }
    }

    public static class MsgGetDevicePowerStatusResponse extends DataPacket.BaseRspPack {

        public byte chargeStatus;
        public byte batteryPer;


        public ByteBuffer parseBuffer(ByteBuffer buf) {
            rspCode = buf.get();
            // Charge status and battery bytes follow only when rspCode is OK; otherwise both keep
            // their previous values.
            if (rspCode == ErrType.MSG_ERROR_OK) {
                chargeStatus = buf.get();
                batteryPer = buf.get();
            }

            return buf;
        }

    }

    /**
     * Encoded as a count byte, then 5 bytes per item (type, then an int value). Two items give 1 +
     * 10 = 11 bytes.
     */
    public static class MsgSetDeviceConfigRequest extends DataPacket.BasePacket {

        public byte count;
        public DeviceConfigItem[] items;

        public MsgSetDeviceConfigRequest() {
        }

        public MsgSetDeviceConfigRequest(DeviceConfigItem[] items) {
            // A null or empty array leaves items null, so fillBuffer writes nothing at all.
            if (items != null && items.length > 0) {
                this.count = (byte) (items.length & 0xff);
                this.items = items;
            }
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            if (items != null && items.length > 0) {
                buf.put(count);
                for (DeviceConfigItem item : items) {
                    buf.put(item.type);
                    buf.putInt(item.value);
                }
            }
            return buf;
        }

    }

    /**
     * A count byte, then one type byte per requested item. Asking for types {0, 1, 2} writes 03 00
     * 01 02.
     */
    public static class MsgGetDeviceConfigRequest extends DataPacket.BasePacket {

        public byte count;
        public byte[] typeList;

        public MsgGetDeviceConfigRequest() {
        }

        public MsgGetDeviceConfigRequest(byte[] typeList) {
            if (typeList != null && typeList.length > 0) {
                this.count = (byte) (typeList.length & 0xff);
                this.typeList = typeList;
            }
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            if (typeList != null && typeList.length > 0) {
                buf.put(count);
                for (byte type : typeList) {
                    buf.put(type);
                }
            }
            return buf;
        }

    }

    /**
     * rspCode, then, when it is OK, a count byte read unsigned and count 5-byte items. items stays
     * null after a non-OK code.
     */
    public static class MsgGetDeviceConfigResponse extends DataPacket.BaseRspPack {

        public byte count;
        public DeviceConfigItem[] items;

        public MsgGetDeviceConfigResponse() {
        }


        public ByteBuffer parseBuffer(ByteBuffer buf) {
            rspCode = buf.get();
            if (rspCode == ErrType.MSG_ERROR_OK) {
                count = buf.get();
                items = new DeviceConfigItem[count & 0xff];
                for (int i = 0; i < items.length; ++i) {
                    // Left-to-right argument evaluation reads the type byte before the 4-byte
                    // value, matching DeviceConfigItem's 5-byte layout.
                    items[i] = new DeviceConfigItem(buf.get(), buf.getInt());
                }
            }
            return buf;
        }

    }

    /**
     * A type byte, then the content payload. Nothing is written when content is null.
     */
    public static class MsgUpgradeRequest extends DataPacket.BasePacket {

        public byte type; //更新消息类型:0-基本信息,1-更新数据

        public DataPacket.BasePacket content;

        public MsgUpgradeRequest() {
        }

        public MsgUpgradeRequest(byte type, DataPacket.BasePacket content) {
            this.type = type;
            this.content = content;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            if (content != null) {
                buf.put(type);
                content.fillBuffer(buf);
            }
            return buf;
        }

    }

    /**
     * Alarm configuration: a cmd byte, then a body per command built from the alarm list.
     */
    public static class RestonSetAlarmCfgReq extends DataPacket.BasePacket {

        public byte cmd;
        public List<SceneAlarmClock> alarms;

        public RestonSetAlarmCfgReq(byte cmd, List<SceneAlarmClock> alarms) {
            this.cmd = cmd;
            this.alarms = alarms;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(cmd);
            // alarms must be non-null; an empty list writes only the cmd byte.
            for (int i = 0; i < alarms.size(); ++i) {
                SceneAlarmClock clock = alarms.get(i);
                switch (cmd) {
                    // ENABLE, STOP and DELETE send only each alarm's 8-byte seqid, with no count
                    // byte. Two alarms give 1 + 16 = 17 bytes.
                    case CMD.ENABLE:
                    case CMD.STOP:
                    case CMD.DELETE:
                        buf.putLong(clock.seqid);
                        break;
                    case CMD.ADD:
                    case CMD.UPDATE:
                    case CMD.RESET:
                        // The alarm count, narrowed to a byte, is written once before the first
                        // alarm. Each alarm then takes 8 + 5 + 4 = 17 bytes, so two alarms give 1
                        // + 1 + 34 = 36 bytes. An empty list writes no count byte at all.
                        if (i == 0) {
                            buf.put((byte) alarms.size());
                        }
                        buf.putLong(clock.seqid);
                        buf.put((byte) clock.isOpen);
                        buf.put((byte) clock.smartOffset);
                        buf.put((byte) clock.startHour);
                        buf.put((byte) clock.startMinute);
                        // 已开启但未选择重复日时写入-1
                        if (clock.isOpen == 1 && clock.weekday == 0) {
                            buf.put((byte) -1);
                        } else {
                            buf.put((byte) clock.weekday);
                        }
                        // A 4-byte current time from TimeUtill is appended for each alarm. It is
                        // taken when the alarm is encoded, not from the clock object.
                        buf.putInt(TimeUtill.getCurrentTimeInt());
                        break;
                    // CLEAR, INVALIDATE and unknown commands add nothing per alarm, so only the
                    // cmd byte goes out.
                    default:
                        break;
                }
            }
            return buf;
        }

        /**
         * Command codes for cmd; CLEAR and INVALIDATE carry no per-alarm data in fillBuffer.
         */
        public static class CMD {
            public static final byte ADD = 5;
            public static final byte CLEAR = 1;
            public static final byte DELETE = 4;
            public static final byte ENABLE = 2;
            public static final byte INVALIDATE = 0;
            public static final byte RESET = 7;
            public static final byte STOP = 3;
            public static final byte UPDATE = 6;
        }
    }

    public static class MsgSetAlarmTimePackage extends DataPacket.BasePacket {

        public byte autoGet;
        public byte timeRange;
        public byte hourOfDay;
        public byte minute;
        public byte week;
        public MsgSetAlarmTimePackage() {
            // autoGet -1 marks an unset package. fillBuffer writes nothing for any negative
            // autoGet, so a default-constructed instance encodes as an empty payload.
            autoGet = (byte)-1;
        }

        public MsgSetAlarmTimePackage(byte autoGet, byte timeRange, byte hourOfDay, byte minute, byte week) {
            this.autoGet = autoGet;
            this.timeRange = timeRange;
            this.hourOfDay = hourOfDay;
            this.minute = minute;
            this.week = week;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            // With a non-negative autoGet, exactly 5 bytes are written in field order.
            if (autoGet >= 0) {
                buf.put(autoGet);
                buf.put(timeRange);
                buf.put(hourOfDay);
                buf.put(minute);
                buf.put(week);
            }
            return buf;
        }

    }

    public static class MsgSetSleepRemindRequest extends DataPacket.BasePacket {

        public AutoStartClock sleepRemind;

        public MsgSetSleepRemindRequest() {
        }

        public MsgSetSleepRemindRequest(AutoStartClock remind) {
            this.sleepRemind = remind;
        }

        /**
         * Four bytes, flag, start hour, start minute and weekday, each narrowed to a byte. Nothing
         * is written without a remind.
         */
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            if (sleepRemind != null) {
                buf.put((byte)sleepRemind.flag);
                buf.put((byte)sleepRemind.startHour);
                buf.put((byte)sleepRemind.startMinute);
                buf.put((byte)sleepRemind.getWeekday());
            }

            return buf;
        }
    }

}
