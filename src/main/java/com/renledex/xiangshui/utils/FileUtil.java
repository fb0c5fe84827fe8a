/*
 * Helpers for external storage: availability and free space, the recursive size of a file or
 * directory, a human-readable size string, and creating a file together with its parent
 * directories.
 */
package com.renledex.xiangshui.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * 文件与外部存储
 */
public class FileUtil {

    /** 外部存储是否可读写 */
    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 外部存储的剩余空间（字节） */
    public static long getSDCardFreeSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /** 文件或目录（含其下所有文件）的大小（字节） */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        // A missing path gives 0. Directories are summed recursively, and a directory whose
        // listFiles returns null contributes 0.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File f : children) {
                size += getFileSize(f);
            }
        }
        return size;
    }

    /** 字节数转可读的大小，如 0B、12.5KB、3.2MB、1.1GB */
    public static String convertFileSize(int size) {
        // Thresholds are powers of 1024 and values keep one decimal: 1536 gives 1.5KB, while 1023
        // gives 1023B. Sizes of 1024^3 bytes or more reach the GB branch.
        DecimalFormat df = new DecimalFormat("0.0");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024f) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / 1024f / 1024f) + "MB";
        }
        return df.format(size / 1024f / 1024f / 1024f) + "GB";
    }

    /**
     * 在目录下创建文件（目录不存在时先创建），已存在时直接返回
     *
     * @return 文件；创建失败时为 null
     */
    public static File createFile(String dir, String fileName) {
        File d = new File(dir);
        if (!d.exists()) {
            d.mkdirs();
        }
        File f = new File(d, fileName);
        try {
            // An existing file is returned as is. Otherwise a false from createNewFile gives null,
            // and if mkdirs failed, createNewFile throws and the catch returns null.
            if (!f.exists() && !f.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            LogUtil.logE("createFile " + f + " failed: " + e);
            return null;
        }
        return f;
    }
}
