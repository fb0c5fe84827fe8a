package com.renledex.xiangshui.utils;

import java.io.UnsupportedEncodingException;

/**
 * 字节转换工具。Socket 协议帧（SocketFrame）和各设备管理器的报文都是大端序（网络字节序），
 * 与它们混用的 ByteBuffer（默认 BIG_ENDIAN 的 putShort/getShort）一致。
 */
public class ByteUtils {

    /** short 转 2 字节，高位在前 */
    public static byte[] short2byte(short s) {
        // Each cast keeps the low 8 bits of the shifted value. For example, 0x1234 gives {0x12,
        // 0x34}.
        return new byte[]{(byte) (s >> 8), (byte) s};
    }

    /** int 转 4 字节，高位在前 */
    public static byte[] int2byte(int i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }

    /** 从 offset 起读 2 字节（高位在前）为 short */
    public static short byte2short(byte[] b, int offset) {
        // & 0xff stops sign extension of each byte. For example, {0xFF, 0x10} reads as 0xFF10,
        // which is -240 as a short.
        return (short) (((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff));
    }

    /** 从 offset 起读 4 字节（高位在前）为 int */
    public static int byte2Int(byte[] b, int offset) {
        // Needs b.length >= offset + 4, or an ArrayIndexOutOfBoundsException is thrown.
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    /** 字符串的 UTF-8 字节；字符串为 null 时返回 null */
    public static byte[] str2Byte(String str) {
        if (str == null) {
            return null;
        }
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the platform, so this branch is not reached in
            // practice.
            return null;
        }
    }

    /** 补零或截断为 14 字节（设备编号字段） */
    public static byte[] to14Bytes(byte[] src) {
        return toFixedBytes(src, 14);
    }

    /** 补零或截断为 32 字节（服务器地址字段） */
    public static byte[] to32Bytes(byte[] src) {
        return toFixedBytes(src, 32);
    }

    /** 补零或截断为 64 字节（主机地址字段） */
    public static byte[] to64Bytes(byte[] src) {
        return toFixedBytes(src, 64);
    }

    private static byte[] toFixedBytes(byte[] src, int len) {
        // Null src gives all zeros. Input longer than len is cut at len bytes, which can split a
        // multi-byte UTF-8 character.
        byte[] dst = new byte[len];
        if (src != null) {
            System.arraycopy(src, 0, dst, 0, Math.min(src.length, len));
        }
        return dst;
    }
}
