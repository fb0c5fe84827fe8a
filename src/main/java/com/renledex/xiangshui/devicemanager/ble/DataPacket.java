/*
 * Models a device packet as a head, a message body and a checksum, plus the buffer the packet is
 * written to or read from. Subclasses supply the byte layout. fill writes head and body into
 * buffer and adds the checksum, parse reads them back, and check validates raw bytes. The body
 * passes its payload to a BasePacket. Each payload's fillBuffer and parseBuffer append or consume
 * their own fields at the buffer's current position and return that same buffer, so the steps
 * chain. A static counter in PacketHead hands out sequence numbers for outgoing packets.
 */
package com.renledex.xiangshui.devicemanager.ble;

import java.nio.ByteBuffer;

/**
 * 与设备交互的数据包：包头(head)、消息体(msg：消息类型 + 内容)、校验值(crc32)。
 * 各设备的包（RestonPacket、SleepDotPacket、Nox2Packet）决定包头和校验的具体格式，
 * fill 把包写入 buffer，parse 从收到的字节读出包，check 校验收到的字节。
 */
public abstract class DataPacket {

    /** 包头 */
    public PacketHead head;
    /** 消息体 */
    public PacketBody msg;
    /** 发送或收到的字节，limit 为包长 */
    public ByteBuffer buffer;
    /** 校验值 */
    public int crc32;

    /**
     * 校验收到的字节
     */
    public abstract boolean check(ByteBuffer buffer);

    /**
     * 从收到的字节读出包头和消息体
     */
    public abstract boolean parse(ByteBuffer buffer);

    public abstract ByteBuffer parseBuffer(ByteBuffer buffer);

    /**
     * 按包类型和序号生成包，写入 buffer
     * @param type 包类型：0应答，1通知（设备上报），2请求，3响应
     * @param senquence 包序号
     */
    public abstract boolean fill(byte type, byte senquence);

    public abstract ByteBuffer fillBuffer(ByteBuffer buffer);

    @Override
    public String toString() {
        // buffer is not part of the text, so the output shows the decoded head, body and checksum
        // but never the raw bytes.
        return getClass().getSimpleName() + "{head:" + head + ",msg:" + msg + ",crc32:" + crc32 + "}";
    }

    /**
     * 包头
     */
    public static abstract class PacketHead {
        /**
         * Shared by every PacketHead subclass. It is a byte, so after 127 the next value wraps to
         * -128, and the numbers repeat every 256 calls.
         */
        private static byte sSenquence;

        /** 协议版本 */
        public byte version;
        /** 包类型：0应答，1通知（设备上报），2请求，3响应 */
        public byte type;
        /** 包序号，响应包带回请求包的序号 */
        public byte senquence;
        /** 分包总数 */
        public byte btCount;
        /** 分包序号 */
        public byte btIndex;
        /** 设备型号 */
        public short deviceType;

        /**
         * 取下一个包序号
         */
        public static synchronized byte getSenquence() {
            // Post-increment returns the current value and then advances it. Because the method is
            // synchronized, concurrent callers never get the same number within one 256-value
            // cycle.
            return sSenquence++;
        }

        public abstract ByteBuffer parseBuffer(ByteBuffer buffer);

        public abstract ByteBuffer fillBuffer(ByteBuffer buffer);

        @Override
        public String toString() {
            return "type:" + type + ",senquence:" + senquence;
        }
    }

    /**
     * 消息体：消息类型和内容
     */
    public static abstract class PacketBody {
        /** 消息类型 */
        public byte type;
        /** 消息内容 */
        public BasePacket content;

        public PacketBody() {
        }

        public PacketBody(byte type, BasePacket content) {
            this.type = type;
            this.content = content;
        }

        /**
         * 按包头读出消息体，无法识别时返回 null
         */
        public abstract ByteBuffer parseBuffer(PacketHead head, ByteBuffer buffer);

        public abstract ByteBuffer fillBuffer(PacketHead head, ByteBuffer buffer);

        @Override
        public String toString() {
            return "type:" + type + ",content:" + content;
        }
    }

    /**
     * 消息内容，无内容的消息直接使用
     */
    public static class BasePacket {

        /**
         * A payload with no fields reads and writes nothing and leaves the position unchanged, so
         * a body holding it is only its type byte.
         */
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            return buffer;
        }

        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            return buffer;
        }
    }

    /**
     * 带结果码的响应内容，rspCode 为0表示成功
     */
    public static class BaseRspPack extends BasePacket {
        /**
         * One byte, signed as read; 0 means success.
         */
        public byte rspCode;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // Consumes exactly one byte at the current position and advances it by 1.
            rspCode = buffer.get();
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put(rspCode);
            return buffer;
        }

        @Override
        public String toString() {
            return "rspCode:" + rspCode;
        }
    }

    /**
     * 环境数据：结果码(1) 温度(2) 湿度(2)
     */
    public static class EnvironmentDataRsp extends BaseRspPack {
        /**
         * Both values come from signed 16-bit fields widened to int, so 0xFFFF becomes -1. No
         * scaling is applied here.
         */
        public int eTemperature;
        public int eHumidity;

        /**
         * Always reads all 5 bytes (1 + 2 + 2), whatever rspCode holds. If fewer than 5 bytes
         * remain, BufferUnderflowException is thrown.
         */
        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();
            eTemperature = buffer.getShort();
            eHumidity = buffer.getShort();
            return buffer;
        }

        @Override
        public String toString() {
            return super.toString() + ",eTemperature:" + eTemperature + ",eHumidity:" + eHumidity;
        }
    }

    /**
     * 固件升级概要：固件长度(4) 描述文件CRC32(4) 固件CRC32(4)
     */
    public static class UpdateSummary extends BasePacket {
        public int length;
        public int desCrc32;
        public int binCrc32;

        public UpdateSummary() {
        }

        public UpdateSummary(int length, int desCrc32, int binCrc32) {
            this.length = length;
            this.desCrc32 = desCrc32;
            this.binCrc32 = binCrc32;
        }

        /**
         * Writes 12 bytes (three ints) in the buffer's byte order. parseBuffer is inherited and
         * reads nothing.
         */
        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.putInt(length);
            buffer.putInt(desCrc32);
            buffer.putInt(binCrc32);
            return buffer;
        }
    }

    /**
     * 固件升级分包：偏移(4) 长度(2) 数据
     */
    public static class UpdateDetail extends BasePacket {
        public int offset;
        public short length;
        public byte[] data;

        /**
         * length is the number of bytes of data to send. It need not equal data.length, but it
         * must not exceed it.
         */
        public UpdateDetail(int offset, short length, byte[] data) {
            this.offset = offset;
            this.length = length;
            this.data = data;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.putInt(offset);
            buffer.putShort(length);
            // The mask treats length as unsigned, so a short of -1 means 65535 bytes. data must
            // hold at least that many bytes or put throws IndexOutOfBoundsException.
            buffer.put(data, 0, length & 0xFFFF);
            return buffer;
        }
    }
}
