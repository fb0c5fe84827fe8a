/*
 * Talks to a Bluetooth sleep-monitoring device: it turns the incoming byte stream into packets and
 * sends requests for login, sampling, notices, alarms, history download and upgrade. Incoming
 * bytes go through handleLeData. It slides a window over them until a header matches, then fills a
 * buffer of the length the header declares. A packet that passes both check and parse either goes
 * straight to listeners through dataCallback (head type 1) or is offered to mReceiveDataPack.
 * Outgoing calls build RestonPacket messages and either block on requestDevice/postDevice or run
 * on sTheadExecutor and report through dataCallback with a numeric callback type. The parser
 * fields keep their state between handleLeData calls, so the bytes of one stream must be fed in
 * order from one caller.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ClientAnalyzeData;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.Queue;
import com.renledex.xiangshui.devicemanager.ble.reston.RestonPacket;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.bean.SceneConfigReston;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.UploadDeviceVersionTask;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton device manager; the fields below hold the packet reassembly state that handleLeData
 * carries from one BLE notification to the next.
 */
public class RestonManager extends BleManager implements IMonitorManager {

    /**
     * Shared instance, created lazily by getInstance and set back to null by release so the next
     * getInstance builds a fresh manager with empty parser state.
     */
    private static RestonManager sManager;

    /**
     * Receives the header bytes copied out of the sync window once a header matches; its length
     * (8) is also the smallest packet length handleLeData accepts.
     */
    private byte[] headBuf = new byte[8];
    // 数据包头同步队列
    private Queue headQueue = new Queue(9);
    /**
     * Packet currently being filled; a new instance is made on every header match, so a packet
     * already handed to mReceiveDataPack is not refilled by later bytes.
     */
    private RestonPacket packet;// 数据包
    /**
     * Scratch header used only while searching; after a match, its length field sets the size of
     * msgBuffer.
     */
    private RestonPacket.RestonPacketHead heade = new RestonPacket.RestonPacketHead();// 仅用于搜索数据包头
    /**
     * Holds one whole packet: the header bytes are put first, then body bytes until the position
     * reaches the limit.
     */
    private ByteBuffer msgBuffer;
    /**
     * Switches handleLeData between header search (false) and body filling (true).
     */
    private boolean bMatchFlag = false;// 是否匹配到起始位

    /**
     * Protected so that callers go through getInstance instead of making extra instances.
     */
    protected RestonManager(Context context) {
        super(context);
    }

    /**
     * Synchronized so two threads cannot both see null and create two managers; the context is
     * only used on the call that creates the instance.
     */
    protected synchronized static RestonManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new RestonManager(context);
        }
        return sManager;
    }

    @Override
    public void release() {
        super.release();

        // Clearing the singleton after the base release means a released manager is not handed out
        // again.
        sManager = null;
    }

    /**
     * 判断是否匹配到数据包头
     */
    private boolean tryMatchHead(Queue deque, byte[] packetHeadBuffer, byte b,
                                 RestonPacket.RestonPacketHead head) {
        // Every byte enters the window first; nothing is decided until the window is full.
        deque.write(b);

        if (deque.full()) {
            /**
             * 如果第一字节是0x12,第二字节是0xef,且第五字节Flag是0
             * 则直接判定为数据包开始！
             */
            if (deque.get(0) == (byte) 0x12
                    && deque.get(1) == (byte) 0xef
                    && deque.get(4) == (byte) 0x00) {
                // Copies every window byte except the newest into packetHeadBuffer, which must be
                // at least size() - 1 bytes long.
                for (int i = 0; i < deque.size() - 1; i++) {
                    packetHeadBuffer[i] = deque.get(i);
                }

                // On a good parse the window is emptied so the search after this packet starts
                // from scratch; the caller then reads the length from head.
                if (head.parse(packetHeadBuffer)) {
                    deque.clear();
                    return true;
                } else {
                    // The start pattern matched but the header did not parse, so two bytes are
                    // read off and the search moves past the matched pair instead of testing it
                    // again.
                    deque.read();
                    deque.read();
                }
            } else {
                // No start pattern, so one byte is read off and the window slides by one byte.
                deque.read();
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Consumes notification bytes one at a time, so a packet may be split over several
     * notifications, and one notification may end one packet and start the next header. Header
     * bytes are searched until tryMatchHead succeeds; after that, bytes go into msgBuffer until it
     * holds the declared length.
     */
    @Override
    public void handleLeData(byte[] buf) {
        for (byte b : buf) {
            if (bMatchFlag) {
                // Guards the put so that it never runs past the limit, which would make
                // ByteBuffer.put throw.
                if (msgBuffer.position() < msgBuffer.limit()) {
                    msgBuffer.put(b);
                }

                // The buffer is full, so the packet is complete; the flag is cleared first so the
                // next byte goes back to header search whatever the outcome.
                if (msgBuffer.position() == msgBuffer.limit()) {
                    bMatchFlag = false;

                    // 校验
                    msgBuffer.position(0);
                    // Both check and parse are run and read the buffer from position 0; the packet
                    // is used only if both succeed, and a packet that fails is dropped without any
                    // callback.
                    boolean checkFlag = packet.check(msgBuffer);
                    boolean parseFlag = packet.parse(msgBuffer);

                    if (checkFlag && parseFlag) {
                            // Head type 1 packets go to listeners at once; every other packet is
                            // offered to mReceiveDataPack instead of being delivered here.
                            if(packet.head.type == 1){
                                CallbackData data = new CallbackData();
                                data.setSender(sender);
                                data.setStatus(0);

                                // Message type 28 is reported as callback type 10007, with the
                                // battery percentage as its result.
                                if (packet.msg.type == 28) {
                                    RestonPacket.MsgGetDevicePowerStatusResponse resp = (RestonPacket.MsgGetDevicePowerStatusResponse) packet.msg.content;

                                    data.setType(10007);
                                    data.setResult(resp.batteryPer);
                                } else if(packet.msg.type == 26){
                                    RestonPacket.MsgGetSamplingResponse resp = (RestonPacket.MsgGetSamplingResponse)packet.msg.content;

                                    data.setType(packet.msg.type);
                                    setCollectState((byte) (resp.status == 1 ? 1 : 0));
                                }else if (packet.msg.type == 7) {
                                    RestonPacket.MsgRealUpReport msg = (RestonPacket.MsgRealUpReport) packet.msg.content;
                                    // If the content is null, type and result are never set, and
                                    // the callback still goes out with only sender and status.
                                    if(msg != null){
                                        int len = msg.values.length;
                                        List<RealTimeBean> list = new ArrayList<>(len);
                                        int[] sts;
                                        RealTimeBean realTimeData;
                                        for(int i = 0; i < len; i++){
                                            sts = msg.values[i];
                                            realTimeData = new RealTimeBean();
                                            // Stops at the shorter of the row and the descriptor
                                            // list. For example, descriptors [BR, HR] with row
                                            // [16, 72] give breath rate 16 and heart rate 72;
                                            // descriptor types not listed below are ignored.
                                            for(int j = 0; j < sts.length && j < msg.desc.descs.length; j++){
                                                switch (msg.desc.descs[j].type){
                                                    case RestonPacket.MonitorType.MONITOR_DESC_BREATH_RAW:
                                                        // Masking with 0xFFFF keeps the low 16 bits as an
                                                        // unsigned value, so -1 becomes 65535.
                                                        realTimeData.setBreathRaw(sts[j] & 0xFFFF);
                                                        break;
                                                    case RestonPacket.MonitorType.MONITOR_DESC_HEART_RAW:
                                                        realTimeData.setHeartRaw(sts[j] & 0xFFFF);
                                                        break;
                                                    case RestonPacket.MonitorType.MONITOR_DESC_RAW:
                                                        realTimeData.setRaw(sts[j] & 0xFFFF);
                                                        break;
                                                    case RestonPacket.MonitorType.MONITOR_DESC_BR:
                                                        // Only the low 8 bits are kept, narrowed to a byte
                                                        // for the setter.
                                                        realTimeData.setBreathRate((byte)(sts[j] & 0xFF));
                                                        break;
                                                    case RestonPacket.MonitorType.MONITOR_DESC_HR:
                                                        realTimeData.setHeartRate((short)(sts[j] & 0xFFFF));
                                                        break;
                                                    case RestonPacket.MonitorType.MONITOR_DESC_BR_HR_STATUS:
                                                        realTimeData.setStatus((byte)(sts[j] & 0xFF));
                                                        break;
                                                    case RestonPacket.MonitorType.MONITOR_DESC_SLEEP:
                                                        realTimeData.setSleepFlag(sts[j] & 0xFFFF);
                                                        break;
                                                    case RestonPacket.MonitorType.MONITOR_DESC_WAKE:
                                                        realTimeData.setWakeFlag(sts[j] & 0xFFFF);
                                                        break;
                                                    case RestonPacket.MonitorType.MONITOR_DESC_ENV_TEMPERATURE:
                                                        // The environment temperature is stored at 100 times
                                                        // the reported value, so 25 becomes 2500.
                                                        realTimeData.seteTemp((sts[j] & 0xFFFF) * 100);
                                                        break;
                                                    case RestonPacket.MonitorType.MONITOR_DESC_ENV_HUMIDITY:
                                                        realTimeData.seteWet(sts[j] & 0xFFFF);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // Each row gets the device state that SceneUtils maps
                                            // from 100.
                                            realTimeData.setDeviceState(SceneUtils.getMonitorDeviceType(100));

                                            //处理事件
                                            if(realTimeData.getWakeFlag() == 1 || realTimeData.getSleepFlag() == 1){
                                                CallbackData dataEvent = new CallbackData();
                                                dataEvent.setSender(sender);
                                                dataEvent.setType(10001);
                                                dataEvent.setStatus(0);
                                                dataEvent.setResult(realTimeData);
                                                dataCallback(dataEvent);
                                            }

                                            list.add(realTimeData);
                                        }

                                        // The callback type stays the raw message type 7, and the
                                        // result is the list with one bean per row.
                                        data.setType(packet.msg.type);
                                        data.setResult(list);
                                    }
                                }else {
                                    // Any other type 1 message is passed through with its message
                                    // type and its parsed content as the result.
                                    data.setType(packet.msg.type);
                                    data.setResult(packet.msg.content);
                                }

                                dataCallback(data);
                            } else {
                                mReceiveDataPack.offer(packet);
                            }
                    }
                }

            } else {

                // A match counts only if the declared length is at least 8, since the buffer is
                // seeded with the 8 header bytes. A shorter length is ignored and the search goes
                // on; the window has already been cleared by the match.
                if (tryMatchHead(headQueue, headBuf, b, heade) && heade.length >= headBuf.length) {
                    bMatchFlag = true;
                    // 之前未匹配上
                    packet = new RestonPacket();

                    // The buffer is big-endian and as long as the whole packet; allocate already
                    // sets limit to capacity and position to 0, and the next two lines set them
                    // explicitly.
                    msgBuffer = ByteBuffer.allocate(heade.length).order(ByteOrder.BIG_ENDIAN);
                    msgBuffer.limit(heade.length);
                    msgBuffer.position(0);
                    ((RestonPacket.RestonPacketHead) packet.head).parse(headBuf);
                    // The header is put into the buffer so that check and parse see the whole
                    // packet; the position is now 8 and body bytes follow.
                    msgBuffer.put(headBuf);
                }
            }
        }
    }

    /**
     * Takes one sequence value for the head and a separate one for the body, wraps the content in
     * a body with subType, then fills the head with mainType.
     */
    @Override
    public DataPacket buildDataPacket(byte mainType, byte subType, DataPacket.BasePacket content) {
        byte headSn = DataPacket.PacketHead.getSenquence();
        short sequence = RestonPacket.RestonPacketBody.getPackSenquence();

        RestonPacket data = new RestonPacket();

        data.msg = new RestonPacket.RestonPacketBody(subType, sequence, content);
        data.fill(mainType, headSn);

        return data;
    }

    /**
     * Returns true only if the device accepts login within six attempts and a non-empty MDID is
     * then read. On every other path it disconnects. mIsLogin is set to the result in all cases.
     */
    @Override
    public boolean login() {
        boolean bRet = false;

        int clientID = GlobalInfo.user.getUserId();
        // Turns the time zone from hours to seconds; for example, 8.0 gives 28800.
        int timezone = (int) (TimeUtill.getTimeZone() * 60.0f * 60.0f);//时区，单位：秒
        // Current Unix time in seconds, narrowed to int.
        int time = (int)(System.currentTimeMillis() / 1000 & 0xFFFFFFFF);
        LogUtil.log(TAG + " login deviceId:" + device.deviceId + ",memId:" + clientID + ",timezone:" + timezone + ",timestamp:" + time +
        ",date:" + StringUtil.getDate(time));

        // The do/while(false) lets the validation break jump straight to the shared failure
        // handling below.
        do {
            // With no device id or a user id that is not positive, the method fails without
            // sending anything.
            if (TextUtils.isEmpty(device.deviceId) || GlobalInfo.user.getUserId() <= 0) {
                break;
            }


            // The descriptor lists two 4-byte fields, of types 2 and 3. The switch below fills
            // params by matching each descriptor type to a LoginType constant, so a slot whose
            // type matches no case stays null.
            RestonPacket.StructureDesc clientIDDesc = new RestonPacket.StructureDesc(
                    new RestonPacket.StructureDesc.FieldDesc((byte) 2, (byte) 4),
                    new RestonPacket.StructureDesc.FieldDesc((byte) 3, (byte) 4)
            );

            Object[] params = new Object[clientIDDesc.descs.length];

            for (int i = 0; i < params.length; i++) {
                switch (clientIDDesc.descs[i].type) {
                    case RestonPacket.LoginType.LOGIN_MEMBER_ID:
                        // 会员ID
                        params[i] = clientID;
                        break;
                    case RestonPacket.LoginType.LOGIN_TIMEZONE:
                        // 时区
                        params[i] = timezone;
                        break;
                    default:
                        break;
                }
            }

            RestonPacket.MsgLoginRequest msgloginReq = new RestonPacket.MsgLoginRequest(
                    device.deviceId.getBytes(), time, clientIDDesc, params);

            CallbackData cd;
            // Up to six attempts, sent one after another with no pause between them, unlike
            // loginWithCipherId.
            for (int i = 0; i < 6; i++) {
                cd = requestDevice(RestonPacket.PacketMsgType.MSG_LOGIN, msgloginReq, false);
                LogUtil.log(TAG + " login i:" + i + ",data:" + cd);

                // After the first accepted login, a fixed sequence runs, every request without
                // retry: push the stored auto-start config, reset the alarms, read the sampling
                // status, read the version, then read the MDID.
                if (cd.isSuccess()) {
                    AutoStartClock sceneConfigReston = AutoStartHelper.getMonitorConfigFromLocal(this.getDeviceType());

                    boolean sceneConfigRestonNull = sceneConfigReston == null;
                    // The request is built even when no local config exists; the null check above
                    // is only used in the log.
                    RestonPacket.MsgSetSleepRemindRequest autoStartReq = new RestonPacket.MsgSetSleepRemindRequest(sceneConfigReston);
                    CallbackData data = requestDevice(RestonPacket.PacketMsgType.MSG_SET_SLEEP_REMIND, autoStartReq, false);
                    LogUtil.log(TAG + " setAutoStart sceneConfigRestonNull:" + sceneConfigRestonNull + ",config:" + sceneConfigReston +
                            ",cd:" + data);

                    List<SceneAlarmClock> syncList = SceneUtils.getAlarmClocks(100, SceneUtils.getAlarmDeviceType(100));
                    // Uses operation 7, the same one alarmReset uses, to replace the device alarms
                    // with the stored list; the reply is not checked.
                    alarmControlSync((byte) 7, syncList, false);

                    data = requestDevice(RestonPacket.PacketMsgType.MSG_DEVICE_GET_SAMPLING, false);
                    // isMonitorDeviceWorking is only updated when the status query succeeds;
                    // otherwise it keeps its earlier value.
                    if(data.isSuccess()){
                        RestonPacket.MsgGetSamplingResponse msg = (RestonPacket.MsgGetSamplingResponse)data.getResult();
                        GlobalInfo.isMonitorDeviceWorking = msg != null && msg.status == 1;
                    }
                    // The scene status is only ever set to true here, and only when there is no
                    // nox and the device is sampling.
                    if(!SceneUtils.hasNox() && GlobalInfo.isMonitorDeviceWorking){
                        GlobalInfo.setSceneStatus(true);
                    }

                    getDeviceVersionSync(false);
                    // Overall success depends on the MDID read, not only on the login reply.
                    bRet = !TextUtils.isEmpty(getDeviceMDIDSync(false));

                    // The login reply reaches listeners only on this success path.
                    dataCallback(cd);

                    break;
                }
            }

        } while (false);

        // Any failure, including the early validation break, drops the connection.
        if (!bRet) {
            disconnect();
        }

        mIsLogin = bRet;
        return bRet;
    }

    /**
     * Sends the same login request as login but none of the follow-up steps. It makes up to six
     * attempts with 50 ms pauses and returns whether any was accepted. It neither sets mIsLogin
     * nor disconnects.
     */
    public boolean loginWithCipherId() {
        LogUtil.log(TAG + " loginWithCipherId deviceId:" + device.deviceId + ",memId:" + GlobalInfo.user.getUserId());
        if (TextUtils.isEmpty(device.deviceId) || GlobalInfo.user.getUserId() <= 0) {
            return false;
        }

        int time = (int)(System.currentTimeMillis() / 1000 & 0xFFFFFFFF);

        RestonPacket.StructureDesc clientIDDesc = new RestonPacket.StructureDesc(
                new RestonPacket.StructureDesc.FieldDesc((byte) 2, (byte) 4),
                new RestonPacket.StructureDesc.FieldDesc((byte) 3, (byte) 4)
        );

        Object[] params = new Object[clientIDDesc.descs.length];

        for (int i = 0; i < params.length; i++) {
            switch (clientIDDesc.descs[i].type) {
                case RestonPacket.LoginType.LOGIN_MEMBER_ID:
                    // 会员ID
                    params[i] = GlobalInfo.user.getUserId();
                    break;
                case RestonPacket.LoginType.LOGIN_TIMEZONE:
                    // 时区
                    params[i] = (int) (TimeUtill.getTimeZone() * 60.0f * 60.0f);
                    break;
                default:
                    break;
            }
        }

        RestonPacket.MsgLoginRequest req = new RestonPacket.MsgLoginRequest(
                device.deviceId.getBytes(), time, clientIDDesc, params);

        CallbackData cd;
        for (int i = 0; i < 6; i++) {
            cd = requestDevice(RestonPacket.PacketMsgType.MSG_LOGIN, req, false);
            LogUtil.log(TAG + " loginWithCipherId i:" + i + ",data:" + cd);

            if (cd.isSuccess()) {
                return true;
            }

            SystemClock.sleep(50);
        }
        return false;
    }

    /**
     * Sends the logout message with the current time through requestAsycDevice; no reply is read
     * here.
     */
    public void logout() {
        int time = (int)(System.currentTimeMillis() / 1000 & 0xFFFFFFFF);
        RestonPacket.MsgLogoutRequest msg = new RestonPacket.MsgLogoutRequest(time);
        requestAsycDevice((byte) 1, msg);
    }

    /**
     * Collect value 1 starts sampling and 0 stops it, stamped with the current time. The call
     * blocks until requestDevice returns, and callers then overwrite the callback type.
     */
    private CallbackData setDeviceStatus(byte collect) {
        int timestamp = (int) ((System.currentTimeMillis() / 1000) & 0xFFFFFFFF);
        RestonPacket.MsgSetSamplingRequest msg = new RestonPacket.MsgSetSamplingRequest(timestamp, collect);
        return requestDevice(RestonPacket.PacketMsgType.MSG_DEVICE_SET_SAMPLING, msg);
    }

    /**
     * Sends a single config item keyed -16 with the given frequency, asynchronously with message
     * type 16.
     */
    public void setRealTimeFrequency(int frequency){
        RestonPacket.DeviceConfigItem[] items = {new RestonPacket.DeviceConfigItem((byte) -16, frequency)};
        RestonPacket.MsgSetDeviceConfigRequest msg = new RestonPacket.MsgSetDeviceConfigRequest(items);

        requestAsycDevice((byte) 16, msg);
    }

    /**
     * Runs the start request on the executor and reports it as callback type 10003.
     */
    @Override
    public void collectStart() {
        Log.e(TAG, "collectStart==============================");
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.log(TAG + " collectStart---------------");

                CallbackData data = setDeviceStatus((byte) 1);
                data.setType(10003);
                dataCallback(data);
            }
        });
    }

    /**
     * Same as collectStart but runs on the calling thread, which it blocks, and it also returns
     * whether the device accepted.
     */
    @Override
    public boolean collectStartSyn() {
        CallbackData data = setDeviceStatus((byte) 1);
        data.setType(10003) ;
        dataCallback(data);
        return data.isSuccess();
    }

    /**
     * Runs the stop request on the executor and reports it as callback type 10004.
     */
    @Override
    public void collectStop() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData data = setDeviceStatus((byte) 0);
                LogUtil.log(TAG + " collectStop---------------data:" + data);
                data.setType(10004);
                dataCallback(data);
            }
        });
    }

    /**
     * Blocking form of collectStop; it still sends the 10004 callback before returning.
     */
    @Override
    public boolean collectStopSyn() {
        CallbackData data = setDeviceStatus((byte) 0);
        data.setType(10004);
        dataCallback(data);
        return data.isSuccess();
    }

    /**
     * Notice type 0, reported as callback type 10005.
     */
    @Override
    public void realDataView() {
        postNotify((byte) 0, 10005);
    }

    /**
     * Builds the same notice as realDataView but posts it on the calling thread.
     */
    @Override
    public boolean realDataViewSyn() {
        RestonPacket.MsgNoticeReport.NoticeItem item = new RestonPacket.MsgNoticeReport.NoticeItem((byte) 0, (byte) 0x00);
        RestonPacket.MsgNoticeReport msg = new RestonPacket.MsgNoticeReport(item);

        CallbackData data = postDevice((byte) 6, msg);
        data.setType(10005);
        dataCallback(data);
        return data.isSuccess();
    }

    @Override
    public void realDataStopView() {
        postNotify((byte) 1, 10006);
    }

    /**
     * Blocking form of realDataStopView, notice type 1, callback type 10006.
     */
    @Override
    public boolean realDataStopViewSyn() {
        RestonPacket.MsgNoticeReport.NoticeItem item = new RestonPacket.MsgNoticeReport.NoticeItem((byte) 1, (byte) 0x00);
        RestonPacket.MsgNoticeReport msg = new RestonPacket.MsgNoticeReport(item);

        CallbackData data = postDevice((byte) 6, msg);
        data.setType(10006);
        dataCallback(data);
        return data.isSuccess();
    }

    /**
     * Notice type 2, reported as callback type 10010.
     */
    @Override
    public void startSeeRawData() {
        postNotify((byte) 2, 10010);
    }

    @Override
    public void stopSeeRawData() {
        // Passes callback type 0, so the callback keeps whatever type postDevice returned.
        postNotify((byte) 3);
    }

    private void postNotify(byte notifyType) {
        postNotify(notifyType, (byte) 0, 0);
    }

    private void postNotify(byte notifyType, int type) {
        postNotify(notifyType, (byte) 0, type);
    }

    /**
     * Posts a notice message of type 6 on the executor. The notice type is always attached, so
     * listeners can tell notices apart even when the callback type is left as returned.
     */
    private void postNotify(final byte notifyType, final byte notifyValue, final int type) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                RestonPacket.MsgNoticeReport.NoticeItem item = new RestonPacket.MsgNoticeReport.NoticeItem(notifyType, notifyValue);
                RestonPacket.MsgNoticeReport msg = new RestonPacket.MsgNoticeReport(item);

                CallbackData data = postDevice((byte) 6, msg);
                LogUtil.log(TAG + " postNotify notifyType:" + notifyType + ",notifyValue:" + notifyValue +
                ",callbackType:" + type);
                // A type of 0 means no override.
                if(type != 0){
                    data.setType(type);
                }

                data.setNotifyType(notifyType);
                dataCallback(data);
            }
        });
    }

    /**
     * 历史数据范围
     */
    public void queryHistoryRange(int startTime, int endTime) {

        // Time bounds are passed as given.
        RestonPacket.HistoryQuery timeInterval = new RestonPacket.HistoryQuery(startTime, endTime);

        // Query kind 1 is the only difference from getHistoryDataList, which uses 0; both are sent
        // asynchronously with type 9, and neither reads a reply.
        RestonPacket.MsgHistoryQueryRequest msg = new RestonPacket.MsgHistoryQueryRequest((byte) 1, timeInterval);

        requestAsycDevice((byte) 9, msg);
    }

    /**
     * 查询历史数据列表
     */
    public void getHistoryDataList(int startTime, int endTime) {

        RestonPacket.HistoryQuery timeInterval = new RestonPacket.HistoryQuery(startTime, endTime);

        RestonPacket.MsgHistoryQueryRequest msg = new RestonPacket.MsgHistoryQueryRequest((byte) 0, timeInterval);

        requestAsycDevice((byte) 9, msg);
    }

    /**
     * Blocking summary query. It returns null when the status is not 0 or the response is null,
     * and an empty list when the response holds no summaries. Each summary is stamped with this
     * device, the current user and the phone's current time zone.
     */
    public ArrayList<Summary> querySummary(int startTime, int endTime){
        RestonPacket.HistoryQuery timeInterval = new RestonPacket.HistoryQuery(startTime, endTime);
        RestonPacket.MsgHistoryQueryRequest msg = new RestonPacket.MsgHistoryQueryRequest((byte) 0, timeInterval);
        CallbackData data = requestDevice(RestonPacket.PacketMsgType.MSG_HISTORY_DATA_QUERY, msg);
        // Times are seconds; multiplying by 1000L keeps the math in long. In int, 1,700,000,000 *
        // 1000 would overflow.
        LogUtil.log(TAG + " querySummary stime:" + StringUtil.DATE_FORMAT.format(new Date(startTime * 1000L)) + ",etime:" + StringUtil.DATE_FORMAT.format(new Date(endTime * 1000L))+
        ",cd:" + data);

        if(data.getStatus() == 0){
            RestonPacket.MsgHistoryQueryResponse resp = (RestonPacket.MsgHistoryQueryResponse) data.getResult();
            if(resp == null){
                return null;
            }
            // The response payload for query kind 0 is read as an array of history summaries.
            RestonPacket.HistorySummary[] hss = (RestonPacket.HistorySummary[]) resp.responseMsg;
            int len = hss == null ? 0 : hss.length;
            ArrayList<Summary> list = new ArrayList<Summary>(len);

            for(int i = 0; i < len; i++){
                Summary summary = new Summary();

                summary.setSource(getDeviceType());
                summary.setMemberId(GlobalInfo.user.getUserId());
                summary.setDeviceId(getDevice().deviceId);
                summary.setStartTime(hss[i].startTime);
                // The time zone is the phone's zone at download time, not one reported by the
                // device.
                summary.setTimezone(TimeUtill.getTimeZone());
                summary.setRecordCount(hss[i].recordCount);
                summary.setTimeStep(hss[i].timeStep);
                summary.setStopMode(hss[i].stopMode);

                list.add(summary);
            }

            return list;
        }

        return null;
    }

    /**
     * 下载历史数据
     */
    protected CallbackData getHistoryData(int startTime, int startIndex, int count) {

        // Asks for four 1-byte fields of types 0 to 3 per record. count is masked to 16 bits, so
        // 70000 is sent as 4464.
        RestonPacket.StructureDesc historyDest = new RestonPacket.StructureDesc(
                new RestonPacket.StructureDesc.FieldDesc((byte) 0, (byte) 0x01),
                new RestonPacket.StructureDesc.FieldDesc((byte) 1, (byte) 0x01),
                new RestonPacket.StructureDesc.FieldDesc((byte) 2, (byte) 0x01),
                new RestonPacket.StructureDesc.FieldDesc((byte) 3, (byte) 0x01)
        );

        RestonPacket.MsgHistoryDownRequest req = new RestonPacket.MsgHistoryDownRequest(
                startTime, startIndex, (short) (count & 0xFFFF), historyDest);

        // 获取历史详情数据列表
        CallbackData data = requestDevice(RestonPacket.PacketMsgType.MSG_HISTORY_DATA_DOWN, req);

        return data;
    }

    /**
     * Reads the firmware version. The version string is parsed with Float.valueOf, so it must be
     * numeric. The cached version is updated whenever it changed, and uploaded only when the user
     * owns this device type.
     */
    private void getDeviceVersionSync(boolean reTryOnFailure){
        CallbackData data = requestDevice(RestonPacket.PacketMsgType.MSG_DEVICE_VERSION, reTryOnFailure);
        RestonPacket.MsgDeviceVersionResponse resp = (RestonPacket.MsgDeviceVersionResponse)data.getResult();
        if(resp != null && resp.rspCode == 0){
            getDevice().versionName = resp.version;
            getDevice().versionCode = Float.valueOf(resp.version);

            VersionInfo versionInfo = GlobalInfo.getDeviceVersion(getDevice().deviceType);
            // Upload happens only when the reported version differs from the cached one, so an
            // unchanged version sends no request.
            if(versionInfo.curVerCode != getDevice().versionCode){
                versionInfo.curVerCode = getDevice().versionCode;
                versionInfo.curVerName = getDevice().versionName;

                if (GlobalInfo.user.hasDevice(getDeviceType())) {
                    HashMap<String, Object> request = new HashMap<String, Object>();
                    request.put("deviceType", device.deviceType);
                    request.put("deviceId", device.deviceId);
                    request.put("deviceVersion", versionInfo.curVerName);

                    new UploadDeviceVersionTask(request).execute();
                }
            }

        }

        LogUtil.log(TAG + " getDeviceVersionSync resp:" + resp);
    }

    /**
     * 查询历史数据详情
     */
    public Detail queryHistoryDetail(int startTime, int startIndex, int count) {
        // Arrays are sized by count, the total number of records, and filled by absolute index.
        // Batches are requested from startIndex, each with up to five tries. The device may return
        // fewer records than asked for, so startIndex moves forward by resp.count until it reaches
        // count. A batch that fails or comes back empty returns null and drops the data gathered
        // so far.
        int[] breaths = new int[count];
        int[] hearts = new int[count];
        int[] statuss = new int[count];
        int[] status3valsamples = new int[count];

        do {

            RestonPacket.MsgHistoryDownResponse resp = null;
            for (int i = 0; i < 5; i++) {
                CallbackData data = getHistoryData(startTime, startIndex, count);
                if (data.isSuccess()) {
                    resp = (RestonPacket.MsgHistoryDownResponse) data.getResult();
                    break;
                }
            }

            if (resp == null || resp.count <= 0) {
                break;
            }

            // Bounded by the reported count, the rows actually present and the array size. For
            // example, with count 100, startIndex 0 and a reply of 40 records, slots 0 to 39 are
            // filled and the next batch starts at 40.
            for (int i = 0; i < resp.count && i < resp.values.length && i + startIndex < count; i++) {
                int[] nodeVals = resp.values[i];

                for (int j = 0; j < nodeVals.length && j < resp.desc.descs.length; j++) {
                    switch (resp.desc.descs[j].type) {
                        case RestonPacket.MonitorType.MONITOR_DESC_BR:
                            // The (byte) cast keeps the low 8 bits as a signed value: 0x48 stays
                            // 72, while 0xC8 becomes -56.
                            breaths[i + startIndex] = (byte) (nodeVals[j] & 0xFF);
                            break;
                        case RestonPacket.MonitorType.MONITOR_DESC_HR:
                            hearts[i + startIndex] = (byte) (nodeVals[j] & 0xFF);
                            break;
                        case RestonPacket.MonitorType.MONITOR_DESC_BR_HR_STATUS:
                            statuss[i + startIndex] = (byte) (nodeVals[j] & 0xFF);
                            break;
                        case RestonPacket.MonitorType.MONITOR_DESC_STATUS_VALUE:
                            status3valsamples[i + startIndex] = (byte) (nodeVals[j] & 0xFF);
                            break;
                        default:
                            break;
                    }
                }
            }

            // Advances by what the device returned, not by what was asked for.
            startIndex += resp.count;
            if (startIndex >= count) {

                Detail detail = new Detail();
                detail.setBreathRate(breaths);
                detail.setHeartRate(hearts);
                detail.setStatus(statuss);
                detail.setStatusValue(status3valsamples);
                detail.setStartTime(startTime);
                detail.setMemberId(GlobalInfo.user.getUserId());

                return detail;
            }

            // Pauses 50 ms before asking for the next batch.
            SystemClock.sleep(50);

        } while (true);

        // Reached only through the break, that is, when a batch failed or was empty.
        return null;
    }

    /**
     * Runs on the executor. With a handler, it sends 101 on failure and 100 messages with arg1 as
     * progress and arg2 as total. Without a handler, it sends one 10013 callback with the summary
     * count. Each summary's detail is downloaded from index 0 and passed to ClientAnalyzeData for
     * analysis and upload.
     */
    @Override
    public void downHistory(final int stime, final int etime, final Handler handler) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Summary> summays = querySummary(stime, etime);
                // -1 marks a failed query, kept apart from 0, which means no records.
                int len = summays == null ? -1 : summays.size();
                LogUtil.logTemp(TAG+"   下载历史数据条数："+len);
                LogUtil.log(TAG + " downHistory stime:" + StringUtil.DATE_FORMAT.format(new Date(stime * 1000L)) + ",etime:" + StringUtil.DATE_FORMAT.format(new Date(etime * 1000L)) +
                        ",size:" + len);

                if (len == -1) {
                    if (handler != null) {
                        handler.sendEmptyMessage(101);
                    } else {
                        historyResult(-1);
                    }

                    //统计报告下载失败
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 10, device.deviceType, mContext.getString(R.string.no_report8));

                    return;
                } else if (len > 0) {
                    if (handler != null) {
                        // First progress message: 0 of len.
                        handler.obtainMessage(100, 0, len).sendToTarget();
                    }
                } else if (len == 0) {

                    //统计暂无数据
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 10, device.deviceType, mContext.getString(R.string.no_data));

                    if (handler != null) {
                        handler.obtainMessage(100, 0, 0).sendToTarget();
                    }
                }

                if (len > 0) {
                    ClientAnalyzeData clientData = new ClientAnalyzeData();
                    Summary summary;
                    Detail detail;
                    for (int i = 0; i < len; i++) {
                        summary = summays.get(i);

                        // Downloads the summary's whole record range, starting at index 0.
                        detail = queryHistoryDetail(summary.getStartTime(), 0, summary.getRecordCount());
                        if (detail != null) {
                            // Passes the user's gender and the value 60 with the detail and its
                            // summary.
                            clientData.analyzeDataAndSave2Server(detail.getStartTime(),
                                    TimeUtill.getTimeZone(), (byte) GlobalInfo.user.gender, (byte) 60,
                                    detail, summary);

                            // Progress is sent only for details that downloaded, so a skipped
                            // summary leaves a gap in the count.
                            if (handler != null) {
                                handler.obtainMessage(100, i+1, len).sendToTarget();
                            }
                        }
                    }
                }
                // With a handler, no 10013 callback is sent; without one, it is sent after every
                // summary has been processed.
                if (handler == null) {
                    historyResult(len);
                }
            }
        });
    }

    /** 停止监测后的报告结果（无handler时回调 10013）：-1 失败，0 没有报告，>0 报告条数 */
    private void historyResult(int result) {
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        // Status is 0 even for a result of -1, so failure is carried only in the result value.
        cd.setStatus(0);
        cd.setType(10013);
        cd.setResult(result);
        dataCallback(cd);
    }

    /**
     * Tries up to CountOnSuccess times with 50 ms pauses; a value of 0 or less returns false
     * without sending anything.
     */
    @Override
    public boolean sendUpdateSummary(DataPacket.UpdateSummary pack, int CountOnSuccess) {
        for(int i = 0; i < CountOnSuccess; i++){
            if(sendUpdateSummary(pack)){
                return true;
            }

            SystemClock.sleep(50);
        }

        return false;
    }

    /**
     * Same retry pattern as for the summary, with batch passed through to each attempt.
     */
    @Override
    public boolean sendUpdateDetail(DataPacket.UpdateDetail pack, int batch, int CountOnSuccess) {
        for(int i = 0; i < CountOnSuccess; i++){
            if(sendUpdateDetail(pack, batch)){
                return true;
            }

            SystemClock.sleep(50);
        }

        return false;
    }

    private boolean sendUpdateSummary(DataPacket.UpdateSummary pack) {
        // Upgrade operation 0; it counts as success only when the reply succeeded and reports a
        // count of exactly 1.
        CallbackData data = requestDevice(RestonPacket.PacketMsgType.MSG_UPDATE_UP, new RestonPacket.MsgUpgradeRequest((byte) 0, pack));
        RestonPacket.RestonUpgradeResponse resp = (RestonPacket.RestonUpgradeResponse) data.getResult();
        return data.isSuccess() && resp.count == 1;
    }

    private boolean sendUpdateDetail(DataPacket.UpdateDetail pack, int batch) {
        // Upgrade operation 1, sent with the batch value; success needs a reply count greater than
        // 0.
        CallbackData data = requestDevice(RestonPacket.PacketMsgType.MSG_UPDATE_UP, new RestonPacket.MsgUpgradeRequest((byte) 1, pack), batch);
        RestonPacket.RestonUpgradeResponse resp = (RestonPacket.RestonUpgradeResponse) data.getResult();
        LogUtil.log(TAG + " sendUpdateDetail data:" + data + ",resp:" + resp);
        return data.isSuccess() && resp.count > 0;
    }

    public void closeLowPowerWarn() {
        // Resolves to the (notifyType, int type) overload, so notice 16 is reported with callback
        // type 1.
        postNotify((byte) 16, 1);
    }

    @Override
    public void setAutoStartAsy(AutoStartClock autoStartClock){
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SceneConfigReston sceneConfigReston = (SceneConfigReston) AutoStartHelper.getMonitorConfigFromLocal(RestonManager.this.getDeviceType());
                if(sceneConfigReston != null){
                    sceneConfigReston.copy(autoStartClock);
                }

                RestonPacket.MsgSetSleepRemindRequest req = new RestonPacket.MsgSetSleepRemindRequest(autoStartClock);
                requestAsycDevice((byte) 30, req);
            }
        });
    }

    @Override
    public void collectStatusGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData data = requestDevice(RestonPacket.PacketMsgType.MSG_DEVICE_GET_SAMPLING);
                RestonPacket.MsgGetSamplingResponse resp = (RestonPacket.MsgGetSamplingResponse)data.getResult();
                if(resp != null){
                    data.setResult(resp.status);
                } else {
                    data.setResult((byte) -1);
                }

                data.setType(10002);
                dataCallback(data);
            }
        });
    }

    @Override
    public void powerGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData data = requestDevice(RestonPacket.PacketMsgType.MSG_DEVICE_GET_POWER_STATUS);
                data.setType(10007);
                RestonPacket.MsgGetDevicePowerStatusResponse resp = (RestonPacket.MsgGetDevicePowerStatusResponse)data.getResult();
                if(resp != null){
                    data.setResult(resp.batteryPer);
                }

                dataCallback(data);
            }
        });
    }

    @Override
    public void workModeGet() {
        // This device has no work mode, so a not-supported callback of type 10008 is sent at once.
        dataCallback(CallbackData.noSupportData(sender, 10008));
    }

    @Override
    public void alarmAdd(SceneAlarmClock sceneAlarmClock) {
        // Alarm operations use codes 5 (add), 6 (update), 7 (reset), 4 (delete) and 1 (clear);
        // each runs asynchronously with retry on failure.
        alarmControl((byte) 5, sceneAlarmClock);
    }

    @Override
    public void alarmUpdate(SceneAlarmClock sceneAlarmClock) {
        alarmControl((byte) 6, sceneAlarmClock);
    }

    @Override
    public void alarmReset(List<SceneAlarmClock> syncList) {
        alarmControl((byte) 7, syncList);
    }

    @Override
    public void alarmDelete(SceneAlarmClock sceneAlarmClock) {
        alarmControl((byte) 4, sceneAlarmClock);
    }

    @Override
    public void alarmClear() {
        // Clear still sends a list holding one blank alarm.
        alarmControl((byte) 1, new SceneAlarmClock());
    }

    @Override
    public void environmentDataGet() {
        // Not supported on this device; callback type 10011.
        dataCallback(CallbackData.noSupportData(sender, 10011));
    }

    /**
     * Blocking alarm request; it only sets callback type 10009 and leaves it to the caller whether
     * to forward it.
     */
    private CallbackData alarmControlSync(byte type, List<SceneAlarmClock> sceneAlarmClocks, boolean reTryOnFailure){
        RestonPacket.RestonSetAlarmCfgReq req = new RestonPacket.RestonSetAlarmCfgReq(type, sceneAlarmClocks);
        CallbackData data = requestDevice(RestonPacket.PacketMsgType.MSG_SET_ALARMTIME, req, reTryOnFailure);
        data.setType(10009);
        return data;
    }

    /**
     * Runs the blocking alarm request on the executor and always forwards its result to listeners.
     */
    private void alarmControl(final byte type, final List<SceneAlarmClock> sceneAlarmClocks, final boolean reTryOnFailure){
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.logTemp(TAG + "  闹钟操作，指令："+type+"  闹钟："+ String.valueOf(sceneAlarmClocks));

                CallbackData data = alarmControlSync(type, sceneAlarmClocks, reTryOnFailure);
                dataCallback(data);
            }
        });
    }

    /**
     * The public alarm paths use retry on failure; login calls alarmControlSync directly with no
     * retry.
     */
    private void alarmControl(final byte type, final List<SceneAlarmClock> sceneAlarmClocks){
        alarmControl(type, sceneAlarmClocks, true);
    }

    /**
     * Wraps a single alarm in a list so that every operation shares one request format.
     */
    private void alarmControl(final byte type, final SceneAlarmClock sceneAlarmClock){
        List<SceneAlarmClock> sceneAlarmClocks = new ArrayList<SceneAlarmClock>();
        sceneAlarmClocks.add(sceneAlarmClock);
        alarmControl(type, sceneAlarmClocks);
    }

    @Override
    public String getDeviceMDIDSync() {
        return getDeviceMDIDSync(true);
    }

    private String getDeviceMDIDSync(boolean reTryOnFailure){
        CallbackData data = requestDevice(RestonPacket.PacketMsgType.MSG_DEVICE_GET_PRODUCT_INFO, new RestonPacket.MsgGetDeviceProductInfo(), reTryOnFailure);
        String deviceId = null;
        // On success the device id is overwritten with the MDID, so later login requests send it;
        // on failure the method returns null and the id is unchanged.
        if(checkCallbackDataStatus(data)){
            deviceId = ((RestonPacket.MsgGetDeviceProductInfo)data.getResult()).deviceMDID;
            getDevice().deviceId = deviceId;
        }
        LogUtil.log(TAG + " getDeviceMDIDSync data:" + data + ",deviceId:" + deviceId);

        return deviceId;
    }

    @Override
    public void configDeviceAfterBindSync() {
    }

    @Override
    public BleManager getMaster() {
        return this;
    }
}
