/*
 * Appends user-behaviour statistics as tab-separated records to dated log files under external
 * storage, then uploads and deletes them. The static record writers check their key fields and
 * storage availability, create the log folder, run filterLogData on it, and append one line per
 * event to the file named after the current date. upStatisticsLog2Server starts a background
 * thread that reads each file in the folder, posts its whole contents through upAction2Server, and
 * deletes the file only when the server reports status 0. Because the writers are static
 * synchronized methods, they all share the class lock, so concurrent calls append their lines one
 * at a time.
 */
package com.renledex.xiangshui.utils;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户统计数据(行为和使用情况统计)
 */
public class StatisticsLog {

    public static final String TAG = "StatisticsLog";

    /**
     * The trailing slash matters, because the writers build file paths by plain string
     * concatenation with the file name.
     */
    public static final String STATISTICS_ACTION_LOG = Environment.getExternalStorageDirectory()
            + "/medica/StatisticsActionLog/";

    /**
     * Each record's fields appear in the order of the appends below, which is also the order the
     * upload expects.
     */
    public static synchronized void statisticsAlbumAction(int categoryId, int menuItemId, int albumType
            , int locationId, String albumNameOrPushMsgTitle, int albumId, int musicId, long currentPlayTime, short device, int supportDeviceType) {
        // A zero menu item id or an empty album or push-message title means the event is dropped
        // and nothing is written.
        if (menuItemId == 0 || TextUtils.isEmpty(albumNameOrPushMsgTitle)) {
            return;
        }

        Date date = new Date();
        // All events whose date formats to the same string go into the same file, so the file's
        // granularity follows StringUtil.SIMPLE_DATE_FORMAT.
        String fileName = StringUtil.SIMPLE_DATE_FORMAT.format(date) + ".log";
        if (!FileUtil.isSDCardAvailable()) {
            return;
        }
        File dirFolder = new File(STATISTICS_ACTION_LOG);
        // mkdirs creates any missing parent folders as well, so the first write after install can
        // succeed.
        if (!dirFolder.exists()) {
            dirFolder.mkdirs();
        }
        String filePath = STATISTICS_ACTION_LOG + fileName;
        LogUtil.e(StatisticsLog.class.getSimpleName(), "===filePath===:" + filePath);
        File logFile = new File(filePath);
        try {
            // Runs before the append, so it checks the folder as it stood before this record was
            // added.
            filterLogData(dirFolder);

            StringBuffer sb = new StringBuffer();
            // The leading 1 and the tab separators are part of the record format, and every writer
            // starts its line the same way. Free-text fields such as the title are appended as
            // given, so a tab or newline inside them would shift or split the record.
            sb.append(1).append("\t").append(categoryId).append("\t").append(menuItemId).append("\t")
                    .append(albumType).append("\t").append(locationId).append("\t")
                    .append(Build.MODEL).append("\t").append(Build.VERSION.RELEASE).append("\t")
                    .append(ActivityUtil.getAppInfo(SleepaceApplication.getInstance())).append("\t")
                    .append(TimeUtill.getTimeZoneRaw()).append("\t").append(albumNameOrPushMsgTitle).append("\t")
                    .append(albumId).append("\t").append(musicId).append("\t").append(currentPlayTime).append("\t")
                    .append(device).append("\t").append(supportDeviceType);
            // The second argument opens the file in append mode, so earlier records of the same
            // day are kept. FileWriter encodes with the platform default charset.
            FileWriter fw = new FileWriter(logFile, true);
            fw.append(sb.toString());
            fw.append("\n");
            fw.flush();
            fw.close();
            LogUtil.e(StatisticsLog.class.getSimpleName(), "====写入音乐数据到内存====");
        } catch (IOException e) {
            LogUtil.e(StatisticsLog.class.getSimpleName(), "====写入错误====");
            e.printStackTrace();
        }
    }

    /**
     * Writes one tutorial event with the same layout as the album record, placing submenu, stream
     * url id, column name and sort where the album fields would go.
     */
    public static synchronized void statisticsCourseAction(int categoryId, int menuItemId, int submenuItemId, int
            streamUrlId, String columnName, int sort, int id, long currentPlayTime, short device, int supportDeviceType) {
        if (menuItemId == 0 || TextUtils.isEmpty(columnName)) {
            return;
        }
        Date date = new Date();
        String fileName = StringUtil.SIMPLE_DATE_FORMAT.format(date) + ".log";
        if (!FileUtil.isSDCardAvailable()) {
            return;
        }
        File dirFolder = new File(STATISTICS_ACTION_LOG);
        if (!dirFolder.exists()) {
            dirFolder.mkdirs();
        }
        String filePath = STATISTICS_ACTION_LOG + fileName;
        LogUtil.e(StatisticsLog.class.getSimpleName(), "===filePath===:" + filePath);
        File logFile = new File(filePath);
        try {
            filterLogData(dirFolder);

            StringBuffer smh = new StringBuffer();
            // The column name is the text that must be non-empty for the record to be written.
            smh.append(1).append("\t").append(categoryId).append("\t").append(menuItemId).append("\t").append(
                    submenuItemId).append("\t").append(streamUrlId).append("\t").append(Build.MODEL).append
                    ("\t").append(Build.VERSION.RELEASE).append("\t").append(ActivityUtil.getAppInfo(SleepaceApplication.getInstance())).append
                    ("\t").append(TimeUtill.getTimeZoneRaw()).append("\t").append(columnName).append("\t").append(sort)
                    .append("\t").append(id).append("\t").append(currentPlayTime).append("\t").append(device).append("\t").append(supportDeviceType);
            FileWriter fw = new FileWriter(logFile, true);
            fw.append(smh.toString());
            fw.append("\n");
            fw.flush();
            fw.close();
            LogUtil.e(StatisticsLog.class.getSimpleName(), "====写入教程数据到内存====");
        } catch (IOException e) {
            LogUtil.e(StatisticsLog.class.getSimpleName(), "====写入错误====");
            e.printStackTrace();
        }
    }

    /**
     * Writes one article event, ending with the play time instead of the device fields used by the
     * album and tutorial records.
     */
    public static synchronized void statisticsArticleAction(int categoryId, int menuItemId, int submenuItemId, int
            source, String article, String title, long currentPlayTime) {

        if (menuItemId == 0 || TextUtils.isEmpty(article)) {
            return;
        }
        Date date = new Date();
        String fileName = StringUtil.SIMPLE_DATE_FORMAT.format(date) + ".log";
        if (!FileUtil.isSDCardAvailable()) {
            return;
        }
        File dirFolder = new File(STATISTICS_ACTION_LOG);
        if (!dirFolder.exists()) {
            dirFolder.mkdirs();
        }
        String filePath = STATISTICS_ACTION_LOG + fileName;
        LogUtil.e(StatisticsLog.class.getSimpleName(), "===filePath===:" + filePath);
        File logFile = new File(filePath);
        try {
            filterLogData(dirFolder);

            StringBuffer smh = new StringBuffer();
            // Unlike the album and tutorial records, this one has eleven fields after the leading
            // 1.
            smh.append(1).append("\t").append(categoryId).append("\t").append(menuItemId).append("\t").append(
                    submenuItemId).append("\t").append(source).append("\t").append(Build.MODEL).append
                    ("\t").append(Build.VERSION.RELEASE).append("\t").append(ActivityUtil.getAppInfo(SleepaceApplication.getInstance())).append
                    ("\t").append(TimeUtill.getTimeZoneRaw()).append("\t").append(article).append("\t").append(title)
                    .append("\t").append(currentPlayTime);
            FileWriter fw = new FileWriter(logFile, true);
            fw.append(smh.toString());
            fw.append("\n");
            fw.flush();
            fw.close();
            LogUtil.e(StatisticsLog.class.getSimpleName(), "====写入文章数据到内存====");
        } catch (IOException e) {
            LogUtil.e(StatisticsLog.class.getSimpleName(), "====写入错误====");
            e.printStackTrace();
        }
    }

    /**
     * Writes one share event, skipped when the title is empty; sharedmate and platformId take the
     * last two fields.
     */
    public static synchronized void statisticsShareAction(int categoryId, int menuItemId, int submenuItemId, int
            source, String title, String sharedmate, int platformId) {

        if (menuItemId == 0 || TextUtils.isEmpty(title)) {
            return;
        }
        Date date = new Date();
        String fileName = StringUtil.SIMPLE_DATE_FORMAT.format(date) + ".log";
        if (!FileUtil.isSDCardAvailable()) {
            return;
        }
        File dirFolder = new File(STATISTICS_ACTION_LOG);
        if (!dirFolder.exists()) {
            dirFolder.mkdirs();
        }
        String filePath = STATISTICS_ACTION_LOG + fileName;
        File logFile = new File(filePath);
        try {
            filterLogData(dirFolder);

            StringBuffer smh = new StringBuffer();
            // Unlike the other writers, this one does not log the file path before writing.
            smh.append(1).append("\t").append(categoryId).append("\t").append(menuItemId).append("\t").append(
                    submenuItemId).append("\t").append(source).append("\t").append(Build.MODEL).append
                    ("\t").append(Build.VERSION.RELEASE).append("\t").append(ActivityUtil.getAppInfo(SleepaceApplication.getInstance())).append
                    ("\t").append(TimeUtill.getTimeZoneRaw()).append("\t").append(title).append("\t").append(sharedmate)
                    .append("\t").append(platformId);
            FileWriter fw = new FileWriter(logFile, true);
            fw.append(smh.toString());
            fw.append("\n");
            fw.flush();
            fw.close();
            LogUtil.e(StatisticsLog.class.getSimpleName(), "====写入分享数据到内存====");
        } catch (IOException e) {
            LogUtil.e(StatisticsLog.class.getSimpleName(), "====写入错误====");
            e.printStackTrace();
        }
    }

    /**
     * @param otherValues 其他类型数据
     */
    public static synchronized void statisticsOperationAction(int categoryId, int menuItemId, int submenuItemId, String
            operateName, int operateId, int subOperateId, String otherValues) {
        // Writes a generic operation event whose fifth field is always the literal 1 rather than a
        // caller-supplied source.
        if (menuItemId == 0 || TextUtils.isEmpty(operateName)) {
            return;
        }

        Date date = new Date();
        String fileName = StringUtil.SIMPLE_DATE_FORMAT.format(date) + ".log";

        if (!FileUtil.isSDCardAvailable()) {
            return;
        }

        File dirFolder = new File(STATISTICS_ACTION_LOG);
        if (!dirFolder.exists()) {
            dirFolder.mkdirs();
        }

        String filePath = STATISTICS_ACTION_LOG + fileName;
        File logFile = new File(filePath);

        try {
            filterLogData(dirFolder);

            StringBuffer temp = new StringBuffer();
            // otherValues is appended last, so callers can pass extra data as a single string.
            temp.append(1).append("\t").append(categoryId).append("\t").append(menuItemId).append("\t")
                    .append(submenuItemId).append("\t").append(1).append("\t").append(Build.MODEL).append("\t")
                    .append(Build.VERSION.RELEASE).append("\t").append(ActivityUtil.getAppInfo(SleepaceApplication.getInstance())).append("\t")
                    .append(TimeUtill.getTimeZoneRaw()).append("\t").append(operateName).append("\t").append(operateId).append("\t")
                    .append(subOperateId).append("\t").append(otherValues);
            FileWriter fw = new FileWriter(logFile, true);
            fw.append(temp.toString());
            fw.append("\n");
            fw.flush();
            fw.close();
            LogUtil.e(StatisticsLog.class.getSimpleName(), "====写入操作日志到内存====");
        } catch (IOException e) {
            LogUtil.e(StatisticsLog.class.getSimpleName(), "====写入错误====");
            e.printStackTrace();
        }
    }

    /**
     * 为香薰灯添加蓝牙连接的数据
     */
    public static synchronized void statisticSabLog(String temp) {
        // Appends the caller's text as one raw line with no field layout, no key-field check and
        // no filterLogData call.
        Date date = new Date();
        String fileName = StringUtil.SIMPLE_DATE_FORMAT.format(date) + ".log";
        if (!FileUtil.isSDCardAvailable()) {
            return;
        }
        File dirFolder = new File(STATISTICS_ACTION_LOG);
        if (!dirFolder.exists()) {
            dirFolder.mkdirs();
        }
        String filePath = STATISTICS_ACTION_LOG + fileName;
        try {
            // The encoding is set to UTF-8 here instead of the platform default, and any exception
            // is caught and logged only.
            FileOutputStream out = new FileOutputStream(filePath, true);
            OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
            osw.append(temp);
            osw.append("\n");
            osw.flush();
            osw.close();
            LogUtil.e(StatisticsLog.class.getSimpleName(), "====写入香薰灯蓝牙版日志到内存====");
        } catch (Exception e) {
            LogUtil.e(TAG, "===香薰灯蓝牙日志操作写入数据异常===");
        }
    }

    /**
     * 读取统计日志目录下的每个文件并上传,上传成功后删除该文件
     */
    private void findStatisticsLog() {
        // When the folder is missing, isDirectory is false and the method returns without
        // uploading.
        File dirFolder = new File(STATISTICS_ACTION_LOG);
        if (dirFolder.isDirectory()) {
            File[] flies = dirFolder.listFiles();
            if (flies == null) {
                return;
            }
            // Files are handled one at a time, so a failure on one file does not stop the
            // remaining files from being uploaded.
            for (int i = 0; i < flies.length; i++) {
                File file = flies[i];
                try {
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);
                    StringBuffer sb = new StringBuffer();
                    String temp = null;
                    // readLine strips line endings, so each line gets a newline added back to
                    // rebuild the one-record-per-line text for the upload.
                    while ((temp = br.readLine()) != null) {
                        sb.append(temp);
                        sb.append("\n");
                    }
                    LogUtil.logE("upload log:" + sb.toString());
                    LogUtil.e(TAG, "====上传数据====:" + sb.toString() + "上传数据长度：" + sb.length());
                    // The whole file is sent in a single request, and the return value decides
                    // whether the file is deleted.
                    boolean isDelete = upAction2Server(sb.toString());
                    br.close();
                    fr.close();
                    // When an upload fails, the file stays in place and is sent again on the next
                    // call, together with any lines added since.
                    if (isDelete) {
                        LogUtil.logTemp(TAG + "上传成功，删除数据");
                        file.delete();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 上传统计日志到服务器
     * 仅在 GlobalInfo.logFlag 为真时,在后台线程中上传
     */
    public void upStatisticsLog2Server() {
        LogUtil.e(TAG, "GlobalInfo.logFlag是否上传日志:" + GlobalInfo.logFlag);
        // When the flag is false, no thread is started and the files stay on disk.
        if (GlobalInfo.logFlag) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Network access runs on a new thread, so the caller is not blocked while
                    // files are read and posted.
                    findStatisticsLog();
                }
            }).start();
        }
    }

    /**
     * 上传统计日志
     *
     * @return 服务器返回 status 为 0 时返回 true
     */
    private boolean upAction2Server(String logString) {
        // The server receives the log text together with the current user id, which is 0 when no
        // user is set.
        HashMap<String, Object> params = new HashMap<>();
        params.put("log", logString);
        params.put("username", getUserId());
        String response = NetUtils.post(WebUrlConfig.URL_STATISTICS_LOG, params, false);
        LogUtil.e(TAG, "===上传行为返回值===:" + response);
        if (null != response) {
            try {
                JSONObject json = new JSONObject(response);
                // optInt returns 0 when "status" is missing, so a response without that key also
                // counts as success.
                int errCode = json.optInt("status");
                // For example, {"status":0} returns true and the file is deleted, while
                // {"status":1} returns false and the file is kept.
                if (errCode == 0) {
                    LogUtil.logTemp(TAG + "统计日志上传成功:" + logString);
                    return true;
                } else {
                    LogUtil.logTemp(TAG + "统计日志上传失败:" + logString);
                    return false;
                }

            } catch (JSONException e) {
                LogUtil.logTemp(TAG + "统计日志上传失败:" + logString);
                e.printStackTrace();
            }
        }
        // Reached when the response is null or is not valid JSON, so both cases count as a failed
        // upload.
        LogUtil.logTemp(TAG + "统计日志上传失败:" + logString);
        return false;
    }

    public static int getUserId() {
        // Returns 0 instead of throwing when no user is logged in.
        return null != GlobalInfo.user ? GlobalInfo.user.getUserId() : 0;
    }

    /**
     * 获取当前设备的类型
     *
     * @return 默认情况下返回的值为-1
     */
    public static short getSleepAidDevice() {
        // Looks up the user's device for the sleep-help type derived from argument 100 and returns
        // its deviceType, or -1 when the user has no such device.
        Device sleepHelpDevice = GlobalInfo.user.getDevice(SceneUtils.getSleepHelpDeviceType(100));
        return sleepHelpDevice != null ? sleepHelpDevice.deviceType : -1;
    }

    /**
     * 获取当前系统时间
     */
    public static String getCurrentPlayTime() {
        // Despite its name, this returns the current wall-clock time formatted with
        // StringUtil.DATE_FORMAT, not a playback position.
        return StringUtil.DATE_FORMAT.format(new Date());
    }

    /**
     * 获取用户设备类型值
     */
    public static int getSupportDeviceType() {
        // Uses the same lookup as getSleepAidDevice but returns deviceSupportType, again -1 when
        // no device is found.
        Device sleepHelpDevice = GlobalInfo.user.getDevice(SceneUtils.getSleepHelpDeviceType(100));
        return sleepHelpDevice != null ? sleepHelpDevice.deviceSupportType : -1;
    }


    /**
     * 获取统计相册数据来自本地还是自定义相册
     */
    public static int getStatisticsAlbumType(Music music) {
        // Music from local or customized-local storage maps to album type 2, and every other
        // source maps to -1.
        if (music.musicFrom == Music.MusicFrom.LOCAL || music.musicFrom == Music.MusicFrom.CUSTOMIZED_LOCAL) {
            //本地或自定义本地
            return 2;
        } else {
            //默认值
            return -1;
        }
    }

    /**
     * 获取当前设备的型号
     */
    public static short getSleepHelpDeviceType() {
        // Passes the same argument 100 that the two device lookups above use.
        return SceneUtils.getSleepHelpDeviceType(100);
    }


    /**
     * 如果文件大于剩余空间或者文件大于2M-超过统计日志,删除废弃的日志文件
     */
    public static void filterLogData(File file) {
        // Called with the log folder by the record writers, so the size and free-space values come
        // from FileUtil for that folder.
        long fileSize = FileUtil.getFileSize(file);
        long fileSpace = FileUtil.getSDCardFreeSize();
        // 2 * 1024 * 1024 = 2,097,152 bytes.
        long maxFileSize = 2 * 1024 * 1024;
        // The File is kept only when both limits hold. For example, 3,000,000 bytes exceeds
        // 2,097,152 and triggers delete, and 1,000,000 bytes with only 500,000 bytes free also
        // triggers delete.
        if (fileSize <= fileSpace && fileSize <= maxFileSize) {
            return;
        }
        file.delete();
    }
}
