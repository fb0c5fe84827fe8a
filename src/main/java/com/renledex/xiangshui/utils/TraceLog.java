/*
 * Records app and device actions as comma-separated lines in one log file per day on external
 * storage, then uploads and removes those files. LogAction is the single writer, and
 * ThreadRemarkAction runs it on a new thread so callers don't wait on disk I/O. UpTranceLog starts
 * a thread that runs findActionLog through the run field. That method reads each .log file in
 * chunks, posts each chunk through upAction2Server, and deletes the file only when every chunk was
 * accepted. The short constants are the action IDs and state codes passed into LogAction.
 */
package com.renledex.xiangshui.utils;

import android.os.Environment;

import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * 用来记录用户操作的行为、操作步骤、APP启动完成等运行步骤
 */
public class TraceLog {
    /**
     * Resolved once when the class loads; the writer and the uploader both use this directory.
     */
    public static final String LOG_DIR = Environment.getExternalStorageDirectory() + "/medica/TraceLog/";
    public static final short ExitApp = 999;
    public static final short ConnBleSuccess = 1000;
    public static final short OpenApp = 1001;
    public static final short NetIsOpen = 1002;
    public static final short FindBLE = 1003;
    public static final short Turn2RealTime = 1004;
    public static final short RLState = 1005;
    public static final short AutoBleConn = 1006;
    public static final short StartSleep = 1007;//开始睡眠
    public static final short ConnBle = 1008; //连接蓝牙设备
    public static final short ReConnBle = 1009;//重连蓝牙设备
    public static final short LoginDevice = 1011;//点击滑屏登录
    public static final short GetRLState = 1012;//获取内外圈反转后位置
    public static final short BeginRealTime = 1014;//GetRealTime
    public static final short Go2Back = 1016; //点返回键
    public static final short BackBreakBle = 1017;//休眠中后台断开蓝牙
    public static final short StopSleep = 1024;//停止睡眠

    public static final short RangState = 1026;//乐心Range状态
    public static final short upData2Web = 1036;//已上传网络

    public static final short DetailDown = 1045;//详细记录下载
    //apk 自定义log
    public static final short BeginSleepHelper = 2001;//重复发送小助手开始睡眠命令  outloop2
    public static final short EndSleepHelper = 2002;//重复发送小助手停止睡眠命令  outloop3
    public static final short AlarmBeginRing = 2003;//响铃
    public static final short SomeMemeryDistory = 2004;//内存回收
    public static final short MainActivityDistory = 2005;//内存回收主页面
    public static final short GetUpSuccess = 2007;//起床了

    /**
     * The literals 00, 01 and 02 are octal but equal 0, 1 and 2, the values written in the state
     * column.
     */
    public static final short Err = 00;

    public static final short Success = 01;

    public static final short NoConn = 02;

    // 蓝牙连接的几种状态
    /**
     * 开始搜索蓝牙
     */
    public static final short START_SCAN_BLE = 0;

    public static final short SCAN_BLE_SUCCESS = 1;

    public static final short SCAN_BLE_TIMEOUT_ADDRESS = 2;

    public static final short SCAN_BLE_TIMEOUT_NOADDRESS = 3;

    public static final short CONNECT_BLE_SUCCESS = 4;

    public static final short CONNECT_BLE_FAIL = 5;

    public static final short LOGIN_BLE_SUCCESS = 6;

    public static final short LOGIN_BLE_FAIL = 7;

    public static final short BLE_DISCONNECT = 8;

    public static final short AnalyData = 1032;

    public static final short SummQuery = 1028;//睡眠统计

    public static final short UpdateApp = 1042;//更新apk
    public static final short RetryAyn = 1044;//重复同步
    //***************************************************************//
    public static final short UpdataDev = 1043;

    public static final short FindNum = 1027; //查找设备

    public static final short StopSleepSuccess = 1025;

    public static final short DaySmallSleepFragmetBreak = 2006;//每日睡眠统计切换分段打断

    public static final short DownHistoryBegin = 2008;//开始下载离线监控数据
    public static final short DownHistoryEnd = 2009;//结束下载离线监控数据
    public static final short HistorySize = 1030;//每次下载历史数据大小

    public static final short Save2Sqlite = 1034;//数据存到本地
    public static final short StartTime = 1029;//每次统计开始时间在这里

    public static final short AynState = 1031; //同步中状态  开始统计
    public static final short AynByAynBtn = 1037; //手动同步  和  响铃

    public static final int CLOCK_NORMAL_RANG = 0x0000;      //普通闹钟
    public static final int CLOCK_SMART_RANG = 0x0001;          //智能闹钟

    public static final int SLEEPHELPER_NORMAL_STOP = 0x00;//普通停止
    public static final int SLEEPHELPER_SMART_STOP = 0x01;//提前已经响起来停止

    /**
     * Accepts only names ending in .log, the suffix LogAction gives each daily file, so other
     * files in the directory are never uploaded or deleted.
     */
    private FilenameFilter filter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(".log");
        }
    };

    /**
     * Lets UpTranceLog hand findActionLog to a plain Thread, so the network posts run off the
     * caller's thread.
     */
    private Runnable run = new Runnable() {

        @Override
        public void run() {
            findActionLog();
        }

    };

    /***
     * 操作信息记录 Log
     *
     * @param ActionID
     */
    public static synchronized void LogAction(short ActionID, int state) {
        // log 是按天记录的
        Date date = new Date();
        // The name is the formatted day plus .log, so all entries of one day go to the same file,
        // and a new file begins when the formatted date changes.
        String records = StringUtil.SIMPLE_DATE_FORMAT.format(date) + ".log";
        // When external storage is unavailable the entry is dropped silently; nothing is queued
        // for later.
        if (FileUtil.isSDCardAvailable()) {
            File file = new File(LOG_DIR);
            if (!file.exists()) {
                file.mkdirs();
            }
            String fileName = LOG_DIR + records;
            File f = new File(fileName);
            try {
                // Line layout is userId, device MAC, app version code, device serial, action ID,
                // state, timestamp. MAC and serial are always empty here, and userId is empty when
                // no user is set. For example, user 42, version 10 and OpenApp with state 1 give
                // 42,,10,,1001,1, followed by the time.
                String userId = GlobalInfo.user != null ? GlobalInfo.user.getUserId() + "" : "";
                String deviceMac = "";
                String deviceSn = "";
                StringBuffer sb = new StringBuffer(userId);
                sb.append(",");
                sb.append(deviceMac);
                sb.append(",");
                sb.append(GlobalInfo.appVerInfo.curVerCode);
                sb.append(",");
                sb.append(deviceSn);
                sb.append(",");
                sb.append(ActionID);
                sb.append(",");
                sb.append(state);
                sb.append(",");
                sb.append(StringUtil.DATE_FORMAT.format(date));
                // Append mode keeps earlier entries of the day. The file is opened and closed on
                // every call, and because the method is synchronized, each line from a different
                // thread is written whole.
                FileWriter fw = new FileWriter(f, true);
                fw.append(sb.toString());
                fw.append("\n");
                fw.flush();
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开启独立的线程进行 记录log
     *
     * @param ActionID
     * @param state
     */
    public static void ThreadRemarkAction(final short ActionID, final int state) {
        // One new thread per call. Each thread competes for LogAction's lock, so entries from
        // rapid calls may be written in a different order from the calls.
        Thread thread = new Thread() {
            @Override
            public void run() {
                LogAction(ActionID, state);
            }

        };
        thread.start();
    }

    /***
     * 上传日志文件
     */
    public void UpTranceLog() {
        // Returns at once; the upload outcome shows only in whether the log files get deleted.
        Thread t = new Thread(run);
        t.start();
    }

    private void findActionLog() {
        File file = new File(LOG_DIR);
        if (file.isDirectory()) {
            // Null when the directory can't be listed, and then nothing is uploaded.
            File[] fs = file.listFiles(filter);
            if (fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    File f = fs[i];
                    try {
                        FileReader fr = new FileReader(f);
                        BufferedReader br = new BufferedReader(fr);
                        boolean isSuccess = true;
                        String record = br.readLine();
                        while (isSuccess && record != null) {
                            StringBuffer buffer = new StringBuffer();
                            // Lines are gathered until the buffer passes 512 characters, so a
                            // chunk always holds at least one line and can exceed 512 by up to one
                            // line. With 100-character lines, each adds 101 including its newline.
                            // After five lines the length is 505, still ≤ 512, so a sixth is added
                            // and a 606-character chunk is sent.
                            do {
                                buffer.append(record);
                                buffer.append("\n");
                                record = br.readLine();
                            } while (record != null && buffer.length() <= 512);
                            // The first failed post ends the loop for this file. Chunks already
                            // sent stay in the file and are sent again on the next upload.
                            isSuccess = upAction2Server(buffer.toString());
                        }
                        br.close();
                        fr.close();
                        // An empty file skips the loop with isSuccess still true, so it is deleted
                        // without any request.
                        if (isSuccess) {
                            f.delete();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /***
     * 上传操作日志 LOG
     *
     * @param op
     * @return
     */
    public boolean upAction2Server(String op) {
        String url = "";
        // Uses the China trace URL when the server host is the China host or the second listed
        // host; any other host gets the default trace URL.
        if (WebUrlConfig.SERVER_HOST_CHINA.equals(WebUrlConfig.SERVER_HOST)
            || "https://webapi2.vendor.example".equals(WebUrlConfig.SERVER_HOST)) {
            url = WebUrlConfig.TRACE_LOG_URL_CHINA;
        } else {
            url = WebUrlConfig.TRACE_LOG_URL;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("op", op);
        String response = NetUtils.post(url, params, true);
        // Any non-null response counts as success; the body is not checked.
        return response != null;
    }
}// end class
