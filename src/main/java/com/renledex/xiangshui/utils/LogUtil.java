/*
 * Gates logcat output behind the static logEnable flag, using the fixed tag unless a tag is
 * passed. It adds helpers that print a ByteBuffer in hex, report a calling code location from the
 * stack, and append timestamped lines to a file in CrashHandler.LOG_DIR. saveLog writes regardless
 * of logEnable.
 */
package com.renledex.xiangshui.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具：android.util.Log 的封装，logEnable 为 false 时不输出（登录页的测试菜单可切换）
 */
public class LogUtil {
    private static final String TAG = "Xiangshui";

    /** 日志开关 */
    public static boolean logEnable = true;

    public static void d(String msg) {
        if (logEnable) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (logEnable) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (logEnable) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    /**
     * 输出错误日志，并带上调用位置
     */
    public static void eThrowable(String tag, String msg) {
        if (logEnable) {
            // Frame 2 is the method that called eThrowable, since frame 0 is frameAt and frame 1
            // is eThrowable.
            Log.e(tag, msg + " (" + frameAt(2) + ")");
        }
    }

    /** 普通日志 */
    public static void log(String msg) {
        if (logEnable) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    /** 错误日志 */
    public static void logE(String msg) {
        if (logEnable) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    /** 临时调试日志 */
    public static void logTemp(String msg) {
        if (logEnable) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    /**
     * 以十六进制输出 buffer 的内容（0 到 limit），不改变 buffer 的位置
     */
    public static void logByteBuffer(ByteBuffer buffer) {
        if (!logEnable || buffer == null) {
            return;
        }
        // Reads by absolute index on a duplicate, so the caller's position, limit and mark are
        // left as they were. Bytes from 0 up to limit are printed, not just the remaining ones.
        ByteBuffer dup = buffer.duplicate();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dup.limit(); i++) {
            // Each byte is masked to 0-255 and printed as two hex digits plus a space; a byte of
            // -1 becomes ff.
            sb.append(String.format("%02x ", dup.get(i) & 0xff));
        }
        Log.d(TAG, "buffer[" + dup.limit() + "]: " + sb.toString().trim());
    }

    /**
     * 调用当前方法的调用者，形如 Class.method(File:line)
     */
    public static String getCaller() {
        // Frame 3 skips frameAt, getCaller and the method that called getCaller, giving that
        // method's own caller.
        return frameAt(3);
    }

    /** 栈帧 n 的位置：0 为 frameAt 本身，1 为调用 frameAt 的方法 */
    private static String frameAt(int n) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // A stack shorter than n gives an empty string instead of an out-of-bounds error.
        if (n >= stack.length) {
            return "";
        }
        StackTraceElement e = stack[n];
        return e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
    }

    /**
     * 把内容追加保存到日志目录下的文件里（每条带时间）
     *
     * @param fileName 文件名
     * @param content  内容
     */
    public static void saveLog(String fileName, String content) {
        if (!FileUtil.isSDCardAvailable()) {
            return;
        }
        File dir = new File(CrashHandler.LOG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileWriter fw = null;
        try {
            // The true argument opens the file in append mode, so each call adds one line after
            // the existing content.
            fw = new FileWriter(new File(dir, fileName), true);
            fw.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append(" ").append(String.valueOf(content)).append("\n");
            fw.flush();
        } catch (IOException e) {
            Log.e(TAG, "saveLog " + fileName + " failed: " + e);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
