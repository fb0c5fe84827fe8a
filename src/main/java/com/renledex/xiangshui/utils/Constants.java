package com.renledex.xiangshui.utils;

import android.os.Environment;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.utils.configs.SleepConfig;

import java.io.File;

/**
 * 应用常量：本地目录、环境编号、偏好键等
 */
public class Constants {

    /** 应用在外部存储上的根目录（与数据库、日志同在 medica 目录下） */
    private static final String APP_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "medica" + File.separator;

    /** 下载的音乐目录，文件名为音乐 id */
    public static final String MUSIC_DIR = APP_DIR + "music" + File.separator;

    /** 广告图片目录 */
    public static final String AD_BITMAP_DIR = APP_DIR + "ad" + File.separator;

    /** 固件升级包下载目录 */
    public static final String FIRMWARE_DIR = APP_DIR + "firmware" + File.separator;

    /** 设置页“清除缓存”统计和清除的目录：图片缓存、下载的音乐、广告图片 */
    public static final String[] CACHE_PATHS = {
            Environment.getExternalStorageDirectory().getPath() + SleepConfig.CACHE_DIR,
            MUSIC_DIR,
            AD_BITMAP_DIR
    };

    /** 海外服务器环境（WebUrlConfig.initEnvironment 的参数；与 SleepConfig 中 2 表示国际环境一致） */
    public static final int OVER_SEA_SERVER_ENVIRONMENT = 2;

    /** 偏好设置：保持应用在前台 */
    public static final String SP_KEY_KEEP_ACTIVITY_FRONT = "sp_key_keep_activity_front";

    /** 渠道名（字符串资源，H5 页面参数 channelName） */
    public static final int CHANNELNAME = R.string.app_name;
}
