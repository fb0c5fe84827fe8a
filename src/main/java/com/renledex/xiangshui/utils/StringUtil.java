/*
 * Static helpers with no state of their own: date and size formatting; e-mail, mobile, IPv4 and
 * Chinese-text checks; conversions between IPv4 strings, ints and little-endian byte arrays; and
 * filling names into string resources. checkIP guards the parsing in ip2ByteArray1. int2byte and
 * byteArray2int undo each other for four bytes. The date formats are single shared instances, and
 * stringNameReplace reads resources through SleepaceApplication.getInstance().
 */
package com.renledex.xiangshui.utils;

import com.renledex.xiangshui.SleepaceApplication;
import android.content.Context;
import android.content.res.Resources;

import com.renledex.xiangshui.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 字符串工具：日期格式、IP 与字节转换、校验等
 */
public class StringUtil {

    /** 日期时间，如 2018-03-05 23:10:00（日志、统计的时间字段） */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** 日期，如 2018-03-05（按天的日志文件名） */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /** 两位数字，不足补 0（时、分、秒） */
    public static final DecimalFormat DF_2 = new DecimalFormat("00");

    private static final Pattern IP = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

    /** 产品名占位（字符串资源中的 [%%Sleepace%%]），替换为应用名 */
    private static final String APP_NAME_PLACE_HOLDER = "[%%Sleepace%%]";

    /** 秒数对应的日期时间字符串（DATE_FORMAT） */
    public static String getDate(int seconds) {
        // The 1000L makes the product a long, since 2000000000 * 1000 in int arithmetic would
        // overflow; the time is shown in the default zone.
        return DATE_FORMAT.format(new Date(seconds * 1000L));
    }

    /** 邮箱格式是否正确 */
    public static boolean validateEmail(String email) {
        return CheckInvalidUtils.checkEmail(email);
    }

    /** 是否手机号（可带 +86 前缀） */
    public static boolean isMobile(String account) {
        if (account == null) {
            return false;
        }
        String s = account.trim();
        // Only the prefix followed by a space is stripped; a "+86" written without the space is
        // passed on as part of the number.
        if (s.startsWith("+86 ")) {
            s = s.substring(4);
        }
        return CheckInvalidUtils.checkPhoneNumber(s);
    }

    /** 是否含有汉字 */
    public static boolean checkChineseStr(String str) {
        // find() needs only one character in the CJK range, so "abc中" gives true.
        return str != null && CHINESE.matcher(str).find();
    }

    /** 是否点分十进制的 IPv4 地址 */
    public static boolean checkIP(String ip) {
        return ip != null && IP.matcher(ip.trim()).matches();
    }

    /**
     * WifiManager/DhcpInfo 给出的 int 地址（低字节为第一段）转为点分十进制
     */
    public static String int2IP(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    /** 点分十进制地址转 4 字节（第一段在前）；格式不对时返回 4 个 0 */
    public static byte[] ip2ByteArray1(String ip) {
        byte[] b = new byte[4];
        // This also catches null, and once it passes, the split below always yields exactly four
        // in-range parts.
        if (!checkIP(ip)) {
            return b;
        }
        String[] parts = ip.trim().split("\\.");
        for (int i = 0; i < 4; i++) {
            // Octets above 127 wrap to negative bytes, so 192 is stored as -64.
            b[i] = (byte) Integer.parseInt(parts[i]);
        }
        return b;
    }

    /**
     * int 转 4 字节，低字节在前（Nox 配网报文，端口取前两个字节）
     */
    public static byte[] int2byte(int i) {
        // 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        return new byte[]{(byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24)};
    }

    /**
     * 4 字节（低字节在前）转 int，与 int2byte 相反
     */
    public static int byteArray2int(byte[] b) {
        int v = 0;
        // Reads from the highest of at most four indexes down to 0, so bytes past index 3 are
        // ignored and a short array still works: {0x50, 0x1F} gives 0x1F50 = 8016, and an empty
        // array gives 0.
        for (int i = Math.min(b.length, 4) - 1; i >= 0; i--) {
            // The mask stops a negative byte's sign bits from filling the higher bytes.
            v = (v << 8) | (b[i] & 0xff);
        }
        return v;
    }

    /** 字节转小写十六进制字符串（不带分隔符），如 MAC 地址 */
    public static String bytesToHexString(byte[] src) {
        // Empty input returns null, not an empty string.
        if (src == null || src.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            // b & 0xff gives 0–255, so each byte is exactly two digits: (byte) 0xA5 gives "a5".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** 文件大小（字节）转可读字符串，如 3.5M */
    public static String formatFileSize(int size) {
        // The decimal separator comes from the default locale.
        DecimalFormat df = new DecimalFormat("0.0");
        // 1023 gives "1023B", 1536 gives "1.5K" and 3670016 gives "3.5M"; a negative size takes
        // this first branch.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024f) + "K";
        }
        return df.format(size / 1024f / 1024f) + "M";
    }

    /** int 数组转逗号分隔的字符串 */
    public static String replaceArrayWithString(int[] value) {
        // null gives null, an empty array gives an empty string and {1, 2, 3} gives "1,2,3".
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(value[i]);
        }
        return sb.toString();
    }

    /**
     * 取字符串资源，把其中的产品名（%s）换成设备名，[%%Sleepace%%] 换成应用名
     *
     * @param resId   字符串资源
     * @param product 产品：100 为 RestOn，400 为睡眠纽扣（SleepDot）
     */
    public static String stringNameReplace(int resId, int product) {
        Context ctx = SleepaceApplication.getInstance();
        Resources res = ctx.getResources();
        String text = res.getString(resId);
        // The placeholder is replaced before String.format runs, because formatting would turn its
        // %% into % and it would no longer match.
        if (text.contains(APP_NAME_PLACE_HOLDER)) {
            text = text.replace(APP_NAME_PLACE_HOLDER, res.getString(R.string.app_name));
        }
        if (text.contains("%s")) {
            // Any product other than 400 takes R.string.reston.
            String name = res.getString(product == 400 ? R.string.sleepdot_pname : R.string.reston);
            // Formatting runs only when the text holds %s.
            text = String.format(text, name);
        }
        return text;
    }
}
