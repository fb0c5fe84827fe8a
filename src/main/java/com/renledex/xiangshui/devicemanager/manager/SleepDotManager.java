/*
 * Drives a Bluetooth LE sleep-monitoring device over a framed request/response protocol.
 * handleLeData assembles incoming bytes into SleepDotPacket frames, sends device-pushed states
 * straight to dataCallback, and offers reply frames to the inherited mReceiveDataPack queue. The
 * request methods build packets through buildDataPacket and read the CallbackData that comes back.
 * login binds the user, syncs the clock, sends the auto-start window and alarm list, and reads the
 * version and device id before mIsLogin is set. Most IMonitorManager calls run on sTheadExecutor
 * and report through dataCallback with a numeric type code. downHistory fetches summaries, pages
 * each session's minute records through queryHistoryDetail and flag, and uploads them.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ClientAnalyzeData;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.sleepdot.SleepDotPacket;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.bean.SceneConfigMilky;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.TraceLog;
import com.renledex.xiangshui.utils.UploadDeviceVersionTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SleepDotManager extends BleManager implements IMonitorManager {

    /**
     * Lazily built single instance; release sets it back to null so the next getInstance creates a
     * fresh manager.
     */
    private static SleepDotManager sManager = null;
    /**
     * Frame being assembled from BLE bytes; handleLeData replaces it with a new packet after every
     * end marker, whether or not the frame parsed.
     */
    SleepDotPacket mReceivePack = new SleepDotPacket();
    /**
     * Minute indexes of manual sleep starts, loaded lazily from SPUtils by flag; downHistory sets
     * this to null at the start of each download so every download reads the currently stored
     * list.
     */
    protected List<Integer> mStartSleepTimestaps;
    /**
     * Alarm-ring minute indexes, loaded and reset the same way as mStartSleepTimestaps.
     */
    protected List<Integer> mClockRingTimestaps;
    /**
     * Set once flag has marked an alarm minute in the current session; queryHistoryDetail resets
     * it so the 30-minute look-ahead at the last point runs only when no alarm minute was found
     * earlier.
     */
    boolean hadGotClockRingFlag   = false;


    /*********************
     * 公共方法
     *********************/
    protected SleepDotManager(Context context) {
        super(context);
    }

    /**
     * On rspCode 0 it stores the version string and its float parse on the device, for example
     * "1.5" gives versionCode 1.5. When that differs from the cached VersionInfo, it updates the
     * cache and, if the user owns this device type, uploads the new version. The raw CallbackData
     * is returned in every case, so callers check its status themselves.
     */
    public CallbackData getDeviceVersionSync() {


        CallbackData cd = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_DEVICE_VER, false);
        SleepDotPacket.SleepDotGetDevVerInfoRsp resp = (SleepDotPacket.SleepDotGetDevVerInfoRsp)cd.getResult();

        if (null != resp && resp.rspCode == 0) {

            getDevice().versionName = resp.deviceVersion;
            getDevice().versionCode = Float.valueOf(resp.deviceVersion);
            VersionInfo vinfo = GlobalInfo.getDeviceVersion(getDevice().deviceType);
            if (vinfo.curVerCode != getDevice().versionCode) {
                vinfo.curVerCode = getDevice().versionCode;
                vinfo.curVerName = getDevice().versionName;
                if (GlobalInfo.user.hasDevice(getDeviceType())) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("deviceType", device.deviceType);
                    map.put("deviceId", device.deviceId);
                    map.put("deviceVersion", vinfo.curVerName);
                    new UploadDeviceVersionTask(map).execute();
                }
            }
        }
        LogUtil.log(TAG+" getDeviceVersionSync resp:"+resp);

        return cd;
    }

    /**
     * Reads the device info and, only when checkCallbackDataStatus passes, stores the id on the
     * device and returns it; otherwise it returns null, which makes login return false.
     */
    @Override
    public String getDeviceMDIDSync() {
        String deviceID = null;

        CallbackData cd = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_DEVICE_INFO, false);
        boolean suc = checkCallbackDataStatus(cd);
        if (suc) {
            SleepDotPacket.SleepDotDeviceInfoRsp info = (SleepDotPacket.SleepDotDeviceInfoRsp)cd.getResult();
            deviceID = info.deviceId;
            getDevice().deviceId = deviceID;
        }
        LogUtil.log(TAG+" getDeviceMDIDSync deviceID:"+deviceID+",data:"+cd);
        return deviceID;
    }


    /**
     * Synchronized so that concurrent first calls end up with one instance.
     */
    protected static synchronized SleepDotManager getInstance(Context context) {
        if (null == sManager) {
            sManager = new SleepDotManager(context);
        }

        return sManager;
    }


    /**
     * The connect type is ignored; every type goes through the inherited connectDevice().
     */
    @Override
    public void connectDevice(DeviceManager.ConnectType connectType) {
        connectDevice();
    }


    /**
     * The singleton is cleared after the base release so a later getInstance does not return the
     * released manager.
     */
    @Override
    public void release() {
        super.release();
        sManager = null;
    }


    /**
     * Bytes are handled one at a time because a frame can span several notifications or end
     * mid-array. Bytes after an end marker start the next frame within the same call.
     */
    @Override
    public void handleLeData(byte[] recvArray) {

        for (int i = 0; i<recvArray.length; i++) {
            byte b = recvArray[i];


            mReceivePack.buffer.put(b);

            //判断后4存在结尾
            if (mReceivePack.buffer.position() >= 4) {
                // The absolute getInt reads the last four bytes without moving the position, so
                // appending continues from the same spot; after 20 bytes it reads bytes 16 to 19.
                int v = mReceivePack.buffer.getInt(mReceivePack.buffer.position() - 4);
                if (v != 0x245F402D) {
                    continue;
                }

                // Setting the limit to the current position bounds the frame, so check and parse
                // see only its bytes.
                mReceivePack.buffer.limit(mReceivePack.buffer.position());

                if (mReceivePack.check() && mReceivePack.parse(mReceivePack.buffer)) {

                    // Types 65 and 64 arrive unrequested and go straight to listeners: 65 as 10001
                    // with the sleep and wake flags in a RealTimeBean, 64 as 10007 with the status
                    // value.
                    if (mReceivePack.msg.type == 65) {
                        //推送睡眠状态
                        CallbackData cd = new CallbackData();
                        cd.setStatus(0);
                        cd.setSender(sender);
                        cd.setType(10001);
                        SleepDotPacket.SleepDotSleepStatusRsp body = (SleepDotPacket.SleepDotSleepStatusRsp) mReceivePack.msg.content;
                        LogUtil.logTemp(TAG+"收到睡眠标志：" + body.toString());
                        RealTimeBean bean = new RealTimeBean();
                        bean.setSleepFlag(body.sleepStatus);	//睡眠标志
                        bean.setWakeFlag(body.wakeupStatus);	//闹铃触发标志
                        cd.setResult(bean);
                        dataCallback(cd);
                    } else if (mReceivePack.msg.type == 64) {
                        //设备状态获取响应
                        CallbackData cd = new CallbackData();
                        cd.setSender(sender);
                        cd.setStatus(0);
                        cd.setType(10007);
                        SleepDotPacket.SleepDotStatusRsp body = (SleepDotPacket.SleepDotStatusRsp)mReceivePack.msg.content;
                        cd.setResult(body.status);
                        dataCallback(cd);
                    }

                    // Only frames whose head type is 3 are offered to the inherited reply queue;
                    // other frames end here after the push handling above.
                    if (mReceivePack.head.type == 3) {

                        mReceiveDataPack.offer(mReceivePack);
                    }
                }
                // A fresh packet with its own head is started even when check or parse failed, so
                // a bad frame is discarded rather than corrupting the next one.
                mReceivePack = new SleepDotPacket();
                mReceivePack.head = new SleepDotPacket.SleepDotPacketHead();
            }
        }
    }

    /**
     * Wraps cmd and content in a SleepDotPacketBody and fills the header with the frame type and
     * the next number from the static DataPacket.PacketHead.getSenquence.
     */
    @Override
    public DataPacket buildDataPacket(byte type, byte cmd, DataPacket.BasePacket content) {

        byte senquence = DataPacket.PacketHead.getSenquence();
        SleepDotPacket sendPack = new SleepDotPacket();
        sendPack.msg = new SleepDotPacket.SleepDotPacketBody(cmd, content);
        sendPack.fill(type, senquence);

        return sendPack;
    }


    /**
     * Without a positive user id, login reports status 3 and returns false. Otherwise it runs the
     * setup steps below only after one setUserCfg attempt succeeds. It returns true only when a
     * non-empty device id comes back. In both cases the last setUserCfg result, or the status-3
     * data, goes to dataCallback.
     */
    @Override
    public boolean login() {
        boolean login = false;
        CallbackData cd = null;

        if (GlobalInfo.user.getUserId() > 0) {

            // Stops at the first success; if all six attempts fail, cd holds the last failure and
            // the rest of the setup is skipped.
            for (int i=0;i<6;i++){
                cd = setUserCfg(GlobalInfo.user.getUserId());
                LogUtil.log(TAG+" login i:"+i+",data:"+cd);
                if (cd.isSuccess()) {
                    break;
                }
            }
            if (cd.isSuccess()) {

                setSyncTime();

                // When no config is stored locally, a new SceneConfigMilky is sent, so the device
                // always receives a window.
                AutoStartClock cfg = AutoStartHelper.getMonitorConfigFromLocal(getDeviceType());
                boolean isAutoStartNull = false;
                if (null == cfg) {
                    cfg = new SceneConfigMilky();
                    isAutoStartNull  = true;
                }
                CallbackData cdCfg = setAutoStartSync(cfg);
                LogUtil.log(TAG+" setAutoStart sceneConfigMilkyNull:"+isAutoStartNull+",config:"+cfg+",cd:"+cdCfg);


                // Sends the stored alarm list with command 7, the same code alarmReset uses,
                // without waiting for an answer.
                List alarms = SceneUtils.getAlarmClocks(100, SceneUtils.getAlarmDeviceType(100));
                alarmControlSync((byte) 7, alarms, false);

                requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_SLEEPSTATE_QUERY, false);
                getDeviceVersionSync();
                String mdid = getDeviceMDIDSync();
                if (!TextUtils.isEmpty(mdid)) {
                    login = true;
                }
            }


        } else {
            cd = new CallbackData();
            cd.setSender(sender);
            cd.setStatus(3);
        }

        dataCallback(cd);

        this.mIsLogin = login;
        return login;
    }


    /*****************************************************************************
     * 发送指令
     ****************************************************************************/
    public CallbackData setUserCfg(int userID) {
        SleepDotPacket.SleepDotSetUserCfgReq call = new SleepDotPacket.SleepDotSetUserCfgReq(userID);
        CallbackData cd = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_LOGIN, call, false);
        return cd;
    }

    /**
     * Sends the current Unix time in seconds and the zone offset in seconds; when getTimeZone()
     * returns 8 the offset is 28800.
     */
    private void setSyncTime() {

        int time = (int) (System.currentTimeMillis() / 1000);
        //时区偏移，单位秒
        int timeZone = (int) (60 * 60 * TimeUtill.getTimeZone());
        LogUtil.logTemp(TAG+"  纽扣时区:"+timeZone);
        SleepDotPacket.SleepDotSetTimeSyncReq call = new SleepDotPacket.SleepDotSetTimeSyncReq(time, timeZone, (byte) 0, 0);
        requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_TIME_SYNC, call, false);
    }

    /**
     * Before forwarding, a successful type 66 reply updates the device's collect start time and
     * elapsed count. collectStatusGet fills the same fields, and downHistory reads them to trim
     * its range.
     */
    @Override
    protected void dataCallback(CallbackData data) {
        if (data.getType() == 66
                && data.isSuccess()) {

            SleepDotPacket.SleepDotCollectStatusRsp rsp = (SleepDotPacket.SleepDotCollectStatusRsp)data.getResult();

            BleDevice bd = getDevice();
            bd.startCollectTime = rsp.startTime;
            bd.collectCountTime = rsp.countTime;

        }
        super.dataCallback(data);
    }

    /**
     * Turns a scene into the device window with all seven weekdays enabled and sends it, returning
     * the device reply. For example, a 23:45 start becomes 22:15, and a 480-minute sleep time
     * becomes 570.
     */
    public CallbackData setAutoStartSync(AutoStartClock scene) {

        SleepDotPacket.WeekBase weeks = new SleepDotPacket.WeekBase();
        weeks.bMON = true;
        weeks.bTUE = true;
        weeks.bWED = true;
        weeks.bTHU = true;
        weeks.bFRI = true;
        weeks.bSTA = true;
        weeks.bSUN = true;

        //开始时间提前1小时30分钟，时长相应加90分钟
        int octime = scene.startMinute - 30;
        int ochour = scene.startHour - 1;
        int awaketime = scene.getSleepTime()  + 90;

        // Borrowing an hour when the minute goes negative: 07:15 gives minute -15+60=45 and hour
        // 7-1-1=5, so 05:45. For 00:10, the hour goes -1, then -2, then wraps to 22, giving 22:40.
        if (octime < 0) {
            octime += 60;
            ochour -= 1;
        }
        if (ochour < 0) {
            ochour += 24;
        }

        // Each value is masked to the width of its field before packing.
        SleepDotPacket.SleepCfg cfg = new SleepDotPacket.SleepCfg((byte) (ochour & 0xff), (byte) (octime & 0xff), (short) (awaketime & 0xffff), weeks);

        SleepDotPacket.SleepDotSetSleepCfgReq call = new SleepDotPacket.SleepDotSetSleepCfgReq(cfg);
        CallbackData cd = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_SLEEP_CFG, call, false);
        return cd;
    }

    /**
     * Uses the same window calculation as setAutoStartSync. It first copies the scene into the
     * locally stored config when one exists, then sends with command byte 33 through
     * requestPureDevice and returns nothing.
     */
    public void setAutoStartPure(AutoStartClock scene) {
        LogUtil.logE(TAG + "-自动监测启动 -setAutoStartSync--"+scene);
        SceneConfigMilky sceneConfigMilky = (SceneConfigMilky) AutoStartHelper.getMonitorConfigFromLocal(this.getDeviceType());
        if(sceneConfigMilky != null) {
            sceneConfigMilky.copy(scene);
        }
        SleepDotPacket.WeekBase weeks = new SleepDotPacket.WeekBase();
        weeks.bMON = true;
        weeks.bTUE = true;
        weeks.bWED = true;
        weeks.bTHU = true;
        weeks.bFRI = true;
        weeks.bSTA = true;
        weeks.bSUN = true;

        int octime = scene.startMinute - 30;
        int ochour = scene.startHour - 1;
        int awaketime = scene.getSleepTime()  + 90;

        if (octime < 0) {
            octime += 60;
            ochour -= 1;
        }
        if (ochour < 0) {
            ochour += 24;
        }

        SleepDotPacket.SleepCfg cfg = new SleepDotPacket.SleepCfg((byte) (ochour & 0xff), (byte) (octime & 0xff), (short) (awaketime & 0xffff), weeks);

        SleepDotPacket.SleepDotSetSleepCfgReq call = new SleepDotPacket.SleepDotSetSleepCfgReq(cfg);
        requestPureDevice((byte) 33, call);
    }

    /**
     * Runs the battery query on the executor. A successful reply's result is replaced by its
     * status value, and every result is tagged 10007, the type handleLeData uses for pushed device
     * status. A failed request is forwarded unchanged apart from the type.
     */
    @Override
    public void powerGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_BATTARY_QUERY);
                if (cd.isSuccess()) {
                    SleepDotPacket.SleepDotStatusRsp d = (SleepDotPacket.SleepDotStatusRsp) cd.getResult();
                    cd.setResult(d.status);
                }
                cd.setType(10007);
                dataCallback(cd);
            }
        });
    }

    /**
     * Work mode is not supported; listeners get a no-support answer with type 10008.
     */
    @Override
    public void workModeGet() {
        CallbackData cd = CallbackData.noSupportData(sender, 10008);
        dataCallback(cd);
    }

    /**
     * Alarm command bytes used here are 5 add, 6 update, 7 reset, 4 delete and 1 clear; each goes
     * through alarmControl.
     */
    @Override
    public void alarmAdd(SceneAlarmClock sceneAlarmClock) {
        alarmControl((byte) 5, sceneAlarmClock);
    }

    @Override
    public void alarmUpdate(SceneAlarmClock sceneAlarmClock) {
        alarmControl((byte) 6, sceneAlarmClock);
    }

    @Override
    public void alarmReset(List<SceneAlarmClock> sceneAlarmClocks) {
        alarmControl((byte) 7, sceneAlarmClocks);
    }

    @Override
    public void alarmDelete(SceneAlarmClock sceneAlarmClock) {
        alarmControl((byte) 4, sceneAlarmClock);
    }

    @Override
    public void alarmClear() {
        // Clear still sends a one-element list holding an empty SceneAlarmClock.
        alarmControl((byte) 1, new SceneAlarmClock());
    }

    /**
     * Environment data is not supported; listeners get a no-support answer with type 10011.
     */
    @Override
    public void environmentDataGet() {
        dataCallback(CallbackData.noSupportData(sender, 10011));
    }

    /**
     * Runs the alarm request off the caller's thread, waiting for the device answer, and forwards
     * the result to listeners.
     */
    private void alarmControl(byte commandId, List<SceneAlarmClock> clock) {
        final byte cmd = commandId;
        final List<SceneAlarmClock> alarms = clock;
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.logTemp(TAG+"  闹钟操作，指令："+cmd+"  闹钟："+String.valueOf(alarms));
                CallbackData cd = alarmControlSync(cmd, alarms,true);
                dataCallback(cd);
            }
        });
    }

    /**
     * In this class only login passes false for waitAnswer. The type is set to 10009 so every
     * alarm result reaches listeners under one code.
     */
    private CallbackData alarmControlSync(byte cmd, List<SceneAlarmClock> clock, boolean waitAnswer) {
        SleepDotPacket.SleepDotSetAlarmCfgReq call = new SleepDotPacket.SleepDotSetAlarmCfgReq(cmd, clock);
        CallbackData cd = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_SET_ALARM_CFG, call, waitAnswer);
        cd.setType(10009);
        return cd;
    }

    /**
     * Wraps a single alarm in a new list so single and batch commands share one path.
     */
    private void alarmControl(byte commandId, SceneAlarmClock clock) {
        final byte cmd = commandId;
        List<SceneAlarmClock> alarms = new ArrayList<>();
        alarms.add(clock);
        alarmControl(cmd, alarms);
    }

    /**
     * Stopping is sent as a collect-status-change request on the executor, and the result is
     * reported as 10004.
     */
    @Override
    public void collectStop() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_COLLECT_STATUS_CHANGE);
                cd.setType(10004);
                dataCallback(cd);
            }
        });

    }

    /**
     * Synchronous variant: it sends the same request, also forwards the result to listeners, and
     * returns whether it succeeded.
     */
    @Override
    public boolean collectStopSyn() {
        boolean zero = false;
        CallbackData cd = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_COLLECT_STATUS_CHANGE);
        cd.setType(10004);
        dataCallback(cd);
        zero = cd.isSuccess();
        return zero;
    }

    /**
     * Real-time viewing sends nothing to the device here; the view methods below only emit local
     * success callbacks, 10005 for start and 10006 for stop.
     */
    @Override
    public boolean realDataViewSyn() {
        return true;
    }

    @Override
    public void realDataView() {
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setType(10005);
        cd.setStatus(0);
        dataCallback(cd);
    }

    @Override
    public void realDataStopView() {
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setType(10006);
        cd.setStatus(0);
        dataCallback(cd);
    }

    @Override
    public boolean realDataStopViewSyn() {
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setType(10006);
        cd.setStatus(0);
        dataCallback(cd);
        return true;
    }

    /**
     * Runs on the executor and pauses 50 ms between sessions. Handler messages are 101 when the
     * summary query failed and 100 with the 1-based index and running count after each good
     * upload. A final 100 with arg1 0 follows processing, and 100 with arg1 1 and arg2 0 means
     * nothing was processed.
     */
    @Override
    public void downHistory(int startTime, int endTime, final Handler handler) {

        final int startTime2 = startTime;
        final int endTime2 = endTime;

        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int newEndTime = endTime2;
                BleDevice bd = getDevice();
                mStartSleepTimestaps = null;
                mClockRingTimestaps = null;

                LogUtil.log(TAG+" downHistory stime:"+ StringUtil.DATE_FORMAT.format(new Date(startTime2*1000L))
                        +",etime:"+StringUtil.DATE_FORMAT.format(new Date(endTime2*1000L)));

                //判断采集区间，减小数据量
                if (0 != bd.startCollectTime && bd.collectCountTime <= 60 * 3) {

                    //采集不足三分钟
                    StatisticsLog.statisticsOperationAction(7,
                            StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 10,
                            StatisticsLog.getSleepHelpDeviceType(),mContext.getString(R.string.no_report2));

                    // If a collection is running and has counted at most 180, the end time becomes
                    // one second before its start, so that short ongoing session is excluded from
                    // the query.
                    newEndTime = bd.startCollectTime - 1;
                }

                // querySummary returns null only when no summary reply came back, which makes
                // CFixSize -1.
                List<Summary> summary = querySummary(startTime2, newEndTime);

                int CFixSize = -1;
                if (summary != null) {
                    CFixSize = summary.size();

                }
                LogUtil.log(TAG+" downHistory newEndTime:"
                        +StringUtil.DATE_FORMAT.format(new Date(newEndTime*1000L))+",size:"+CFixSize);

                LogUtil.logTemp("---历史数据条数：  "+CFixSize);

                // With a handler and a -1 result, the handler gets 101 here and then also 100 with
                // arg1 1 and arg2 0 from the branch below, since -1 is not above zero.
                if (CFixSize == -1) {
                    TraceLog.LogAction((short) 1028, 0);
                    if (null != handler) {
                        handler.sendEmptyMessage(101);
                    }
                } else {
                    TraceLog.LogAction((short) 1028, 1);
                    TraceLog.LogAction((short) 1030, CFixSize);
                }

                if (CFixSize > 0) {
                    // successCount starts at the total and drops by one per failed upload, so arg2
                    // is the total minus failures so far. For example, with three sessions where
                    // the first fails, a success on the second reports (2, 2).
                    int successCount = CFixSize;
                    ClientAnalyzeData analyzeData = new ClientAnalyzeData();

                    for (int i = 0;i < CFixSize; i++) {
                        Summary s = summary.get(i);
                        Detail detail = queryHistoryDetail(s.getStartTime(), s.getRecordCount());
                        boolean sucResult = analyzeData.milkyAnalysDataAndUpdate2Server(s, detail);
                        SystemClock.sleep(50);

                        if (!sucResult) {
                            successCount--;
                        } else {
                            if (null != handler) {
                                handler.obtainMessage(100, (i+1), successCount).sendToTarget();
                            }
                            LogUtil.logTemp("---下载条数：  "+(i+1)+" 成功");
                        }
                    }

                    if (handler != null) {
                        handler.obtainMessage(100, 0, successCount).sendToTarget();
                    }

                    // The stored marker lists are cleared once every session has been tried, even
                    // if some uploads failed, so later downloads no longer see those minutes.
                    SPUtils.clearFlagTimestaps("click_startsleep_timestep");
                    SPUtils.clearFlagTimestaps("CLOCK_RING_TIMESTEP");


                } else if (handler != null) {
                    handler.obtainMessage(100, 1, 0).sendToTarget();
                }
                if (handler == null) {
                    //停止监测后的报告结果（无handler时回调 10013）：-1 失败，0 没有报告，>0 报告条数
                    CallbackData cd = new CallbackData();
                    cd.setSender(sender);
                    cd.setStatus(0);
                    cd.setType(10013);
                    cd.setResult(CFixSize);
                    dataCallback(cd);
                }

            }
        });
    }

    @Override
    public void setAutoStartAsy(AutoStartClock scene) {

        LogUtil.logE(TAG + "-自动监测启动 -setAutoStartSync--"+scene);
        SceneConfigMilky sceneConfigMilky = (SceneConfigMilky) AutoStartHelper.getMonitorConfigFromLocal(this.getDeviceType());
        if(sceneConfigMilky != null) {
            sceneConfigMilky.copy(scene);
        }

        SleepDotPacket.WeekBase weeks = new SleepDotPacket.WeekBase();
        weeks.bMON = true;
        weeks.bTUE = true;
        weeks.bWED = true;
        weeks.bTHU = true;
        weeks.bFRI = true;
        weeks.bSTA = true;
        weeks.bSUN = true;

        int octime = scene.startMinute - 30;
        int ochour = scene.startHour - 1;
        int awaketime = scene.getSleepTime()  + 90;

        if (octime < 0) {
            octime += 60;
            ochour -= 1;
        }
        if (ochour < 0) {
            ochour += 24;
        }

        SleepDotPacket.SleepCfg cfg = new SleepDotPacket.SleepCfg((byte) (ochour & 0xff), (byte) (octime & 0xff), (short) (awaketime & 0xffff), weeks);

        SleepDotPacket.SleepDotSetSleepCfgReq call = new SleepDotPacket.SleepDotSetSleepCfgReq(cfg);
        requestAsycDevice((byte) 33, call);
    }

    @Override
    public void collectStatusGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_COLLECTSTATE_QUERY);
                cd.setType(10002);
                SleepDotPacket.SleepDotCollectStatusRsp rsp = (SleepDotPacket.SleepDotCollectStatusRsp)cd.getResult();

                if (rsp != null) {
                    BleDevice bd = getDevice();
                    bd.startCollectTime = rsp.startTime;	// 采集启动时间戳
                    bd.collectCountTime = rsp.countTime;   	// 采集启动后经过时间
                    cd.setResult((int) rsp.status);	//是否处于采集状态
                } else {
                    cd.setResult(0);
                }
                dataCallback(cd);
            }
        });


    }

    /**
     * No device request is made; the start is reported at once as a success with type 10003, and
     * collectStartSyn does the same and returns true.
     */
    @Override
    public void collectStart() {
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setType(10003);
        cd.setStatus(0);
        dataCallback(cd);
    }

    @Override
    public boolean collectStartSyn() {
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setType(10003);
        cd.setStatus(0);
        dataCallback(cd);
        return true;

    }

    /**
     * Adds event bits to one minute's status: bit 2 (value 4) when the minute is a stored manual
     * start, and bit 3 (value 8) when it is a stored alarm ring. For example, state 1 at a stored
     * alarm minute becomes 9. At the last point with no alarm found yet, it checks the next 30
     * minutes and sets bit 3 on that last point if any of them is stored.
     */
    protected int flag(int startTime,int i, int size, int state){
        // The lists load once per download, because downHistory sets them to null beforehand.
        if(mStartSleepTimestaps == null){
            mStartSleepTimestaps = SPUtils.getFlagTimestaps("click_startsleep_timestep");
        }
        // The minute index is the session start in minutes plus the record offset; startTime 6000
        // and i 3 give 103.
        int time = startTime/60+i;
        //如果开始睡眠时间包括在里面，表示手动开始睡眠
        if(mClockRingTimestaps == null){
            mClockRingTimestaps = SPUtils.getFlagTimestaps("CLOCK_RING_TIMESTEP");
        }
        boolean containStart = mStartSleepTimestaps.contains(time);
        boolean containEnd =  mClockRingTimestaps.contains(time);
        if(containStart){
            state = state | 1 << 2; //加入手动开始睡眠标志
        }
        if(containEnd){
            state = state | 1 << 3; //加入闹钟标志
          hadGotClockRingFlag = true;
            {
                LogUtil.logTemp("加入闹钟flag---时间戳："+time+"----flag值："+state);
            }
        }

        //如果最后一个点，前30分钟包括有结束
        if(i == size-1 && !hadGotClockRingFlag){ //最后一个点，没有获取到 闹铃flag标志
            //延长判读
            for(int j=0;j<30;j++){
                time++; //向后推进一个点
                if(mClockRingTimestaps.contains(time)){
                    state = state | 1 << 3;
                    LogUtil.logE("延长判读加入闹钟flag---时间戳："+time+"----flag值："+state);
                    LogUtil.logTemp("延长判读加入闹钟flag---时间戳："+time+"----flag值："+state);

                    break;
                }
            }
        }

        return state;
    }

    /**
     * Pages minute records in chunks of 100. recordCount 250 gives page 2 and remainder 50, so
     * requests go to offsets 0, 100 and 200 with sizes 100, 100 and 50. recordCount 200 gives
     * remainder 0, so the third pass exits. Breath and heart slots for failed pages stay zero.
     */
    public Detail queryHistoryDetail(int startTime, int recordCount) {
        hadGotClockRingFlag = false;
        int page = recordCount / 100;
        int remainder = recordCount % 100;
        int[] breathRate = new int[recordCount];
        int[] heartRate = new int[recordCount];
        int[] status = new int[recordCount];

        int pagesize = 100;
        // 循环请求详情，请求出现错误,则跳过本次请求
        for (int i = 0; i <= page; i++) {
            //记录数为100的整数倍时没有剩余页
            if (i == page && remainder == 0) {
                break;
            }
            int offset_index = 100 * i;
            //最后一页，剩余记录数最大100
            if (i == page && remainder != 0) {
                pagesize = remainder;
            }

            CallbackData data = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_HISTORY_DETAIL_DATA,
                    new SleepDotPacket.SleepDotHistoryDetailQueryReq(startTime, (short) (offset_index & 0xffff), (byte) (pagesize & 0xff)));

            LogUtil.logE("收到  SleepDotHistoryDetailQueryRsp,总共："+page+"   第："+i);

            //当返回内容为空说明时间戳没找到，这个点就为离床或者无效
            if (data != null && data.getStatus() == 0) {
                SleepDotPacket.SleepDotHistoryDetailQueryRsp response = (SleepDotPacket.SleepDotHistoryDetailQueryRsp) data.getResult();
                SleepDotPacket.SleepDotHistoryDetail[] details = (SleepDotPacket.SleepDotHistoryDetail[]) response.responseMsg;
                if (details != null) {
                    // Taking at most pagesize entries keeps a longer reply inside this page's
                    // slots; null entries are skipped and stay zero.
                    int count = Math.min(pagesize, details.length);
                    for (int j = 0; j < count; j++) {
                        SleepDotPacket.SleepDotHistoryDetail d = details[j];
                        if (d == null) {
                            continue;
                        }
                        breathRate[offset_index + j] = d.feature1;
                        heartRate[offset_index + j] = d.feature2;
                        status[offset_index + j] = flag(startTime,offset_index+j,recordCount,d.statusFlag);

                    }
                }else {//内容为空，标记为离床状态
                    for (int j = 0; j < pagesize; j++) {
                        // Empty pages get status bit 5 (value 32), but never at index 0 and only
                        // when status[0] is non-zero; otherwise the page stays zero.
                        if(0 < (offset_index + j) && status[0]!=0 ) //如果第一条数据有，那么这边的状态一直是0，所以加个判断
                        status[offset_index + j] = 1 << 5;
                    }
                    LogUtil.logTemp("这条数据又给我返回空的内容，内容在下面");
                }
            }else { //如果这条数据出错，则离床
                // The same marking applies when the request failed or returned a non-zero status.
                for (int j = 0; j < pagesize; j++) {
                    if(0 < (offset_index + j)&& status[0]!=0 )//如果第一条数据有，那么这边的状态一直是0，所以加个判断
                        status[offset_index + j] = 1 << 5;
                }
                LogUtil.logTemp("这条数据返回空的");
            }


        }


        Detail detail = new Detail();
        detail.setBreathRate(breathRate);
        detail.setHeartRate(heartRate);
        detail.setStatus(status);
        return detail;

    }

    //发送失败时重试
    @Override
    public boolean sendUpdateDetail(DataPacket.UpdateDetail call, int timeout, int retrycount) {
        // Tries up to retrycount times and sleeps 100 ms after each failure, including the last. A
        // retrycount of zero or less sends nothing and returns false.
        boolean result = false;
        for(int i=0; i < retrycount; i++) {
            result = sendUpdateDetail(call, timeout);
            if(result) {
                break;
            }
            SystemClock.sleep(100);
        }

        return result;
    }

    /**
     * A single attempt using the caller's timeout; only a successful status counts.
     */
    private boolean sendUpdateDetail(DataPacket.UpdateDetail req, int timeout) {
        CallbackData cd = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_UPDATE_DETAIL_DATA, req, timeout);
        return cd.isSuccess();
    }

    /**
     * Keeps only sessions that started within the last 360 days (31,104,000 seconds) and have more
     * than 180 records. Each kept Summary is filled with this device, the current user and the
     * time zone. It returns null only when no reply arrived, and otherwise a list that may be
     * empty.
     */
    public List<Summary> querySummary(int startTime, int endTime) {
        List<Summary> list = null;
        SleepDotPacket.SleepDotHistoryQueryReq req = new SleepDotPacket.SleepDotHistoryQueryReq(startTime, endTime);
        LogUtil.logTemp("---查询历史数据  "+startTime+"--->"+endTime);
        CallbackData data = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_HISTORY_SUMM_DATA, req);
        SleepDotPacket.SleepDotHistoryQueryRsp response = (SleepDotPacket.SleepDotHistoryQueryRsp) data.getResult();
        if(response == null){
            LogUtil.logE("---下载历史数据，返回概要SleepDotHistoryQueryRsp为空");
            return list;
        }
        SleepDotPacket.SleepDotHistorySummary[] summarys = (SleepDotPacket.SleepDotHistorySummary[]) response.responseMsg;

        int random = (int) (System.currentTimeMillis()/1000); //当前时间
        list = new ArrayList<>();
        if (summarys != null) {
            for (int i = 0; i < summarys.length; i++) {
                if(summarys[i].startTime >= random - 360 * 24 * 60 * 60){ //只取一年的时间内数据
                    // A session with 180 records is dropped, while one with 181 is kept.
                    if (summarys[i].recordCount <= 60 * 3) {
                        LogUtil.logE("过滤掉又一个没到180分钟的数据,开始时间："+summarys[i].startTime+"----持续时间："+summarys[i].recordCount);
                        continue;
                    }
                    Summary summar = new Summary();
                    summar.setSource(getDeviceType());
                    summar.setMemberId(GlobalInfo.user.getUserId());
                    summar.setDeviceId(getDevice().deviceId);
                    summar.setStartTime(summarys[i].startTime);
                    summar.setTimezone(TimeUtill.getTimeZone());
                    summar.setRecordCount(summarys[i].recordCount);
                    summar.setTimeStep(summarys[i].timeStep);
                    summar.setStopMode(summarys[i].stopMode);
                    list.add(summar);
                }
            }
            // The logged count is the raw reply length before filtering.
            LogUtil.logE("---下载历史数据，返回概要条数："+summarys.length);
        }
        return list;
    }

    @Override
    public boolean sendUpdateSummary(DataPacket.UpdateSummary call, int retrycount) {
        // Uses the same retry pattern as sendUpdateDetail, with no timeout argument.
        boolean result = false;
        for(int i=0; i < retrycount; i++) {
            result = sendUpdateSummary(call);
            if(result) {
                break;
            }
            SystemClock.sleep(100);
        }

        return result;
    }

    /**
     * A single attempt; the status is logged and success is returned.
     */
    private boolean sendUpdateSummary(DataPacket.UpdateSummary req) {
        CallbackData data = requestDevice(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_UPDATE_SUMM_DATA, req);
        LogUtil.logE(" sendUpdateSummary resp:"+data.getStatus());
        return data.isSuccess();
    }


    @Override
    public void configDeviceAfterBindSync() {

    }

    /**
     * This manager is its own master.
     */
    @Override
    public BleManager getMaster() {
        return this;
    }

    @Override
    public void startSeeRawData() {

    }

    @Override
    public void stopSeeRawData() {

    }


}
