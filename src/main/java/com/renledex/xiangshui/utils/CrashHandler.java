/*
 * Installs a process-wide uncaught exception handler that writes a crash report to logcat and to a
 * timestamped file under LOG_DIR. The report holds the time, app info, device, OS version, thread
 * and stack trace. The exception is then forwarded to the handler that was the default before.
 * getInstance returns one shared instance, and init must have run before crashes are captured. A
 * failure while saving does not stop the forwarding. A static helper also empties a directory
 * tree.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常的处理：把崩溃信息（时间、应用版本、机型、系统版本、异常栈）保存到 LOG_DIR 下，
 * 再交给系统原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /** 崩溃日志目录（LogUtil.saveLog 也保存在这里） */
    public static final String LOG_DIR = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "medica" + File.separator + "log" + File.separator;

    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls share one
     * object.
     */
    private static CrashHandler instance;

    private Context mContext;
    /**
     * The handler that was default before init; crashes are passed on to it so the platform's
     * normal crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 设为默认的未捕获异常处理器（重复调用时只设置一次）
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when this object is already the default keeps mDefaultHandler from pointing at
        // itself, which would recurse endlessly on a crash.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Catching Throwable here means a failing report write cannot stop the exception from
        // reaching the previous handler.
        try {
            saveCrashInfo(thread, ex);
        } catch (Throwable t) {
            LogUtil.logE("CrashHandler save failed: " + t);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) throws IOException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Date now = new Date();
        pw.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
        pw.println("app: " + (mContext == null ? "" : ActivityUtil.getAppInfo(mContext)));
        pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL);
        pw.println("android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
        pw.println("thread: " + thread.getName());
        ex.printStackTrace(pw);
        pw.flush();
        String text = sw.toString();
        LogUtil.logE(text);
        // Without mounted external storage the report still goes to logcat, but no file is
        // written.
        if (!FileUtil.isSDCardAvailable()) {
            return;
        }
        File dir = new File(LOG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name reuses the report header's timestamp, formatted to the second.
        String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".log";
        FileWriter fw = new FileWriter(new File(dir, name));
        try {
            fw.write(text);
        } finally {
            fw.close();
        }
    }

    /**
     * 删除目录下的所有文件（含子目录），目录本身保留
     */
    public static void deleteAllFiles(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        // Subdirectories are emptied first because File.delete fails on a non-empty directory;
        // files that cannot be deleted are left without notice.
        for (File f : children) {
            if (f.isDirectory()) {
                deleteAllFiles(f);
            }
            f.delete();
        }
    }
}
