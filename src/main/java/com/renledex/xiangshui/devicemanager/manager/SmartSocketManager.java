/*
 * Provisions a smart socket onto Wi-Fi, registers it with the backend and sends it switch and
 * timer commands over a TCP connection held by one shared instance. BindTask carries binding from
 * start to finish: it connects to the gateway at port 65532, sends the server address, reads
 * device info and MAC, pushes Wi-Fi credentials, moves the phone onto that network, reconnects
 * with login, then waits for an online state before uploading the bind. Commands are packed into
 * byte buffers and sent through the base class's requestServer or postServer on sTheadExecutor,
 * and every result reaches listeners through dataCallback tagged with a type code. Replies and
 * server pushes are decoded in parseRespone and parsePost, which share the isOnLine flag with the
 * binding loop.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.WifiStatus;
import com.renledex.xiangshui.devicemanager.interfs.ISmartSocketManager;
import com.renledex.xiangshui.devicemanager.socket.SocketFrame;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.SmartSocketTimer;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.SwitchStatusQuery;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.TimerQuery;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.TimersConfig;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.SelectDeviceTool;
import com.renledex.xiangshui.utils.ByteUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.WiFiUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 智能插座的管理类
 */

public class SmartSocketManager extends SocketManager implements ISmartSocketManager {
    /**
     * Single shared instance, created lazily by getInstance and cleared by release so the next
     * getInstance builds a fresh one.
     */
    public static SmartSocketManager sManager;
    private BindTask mBindTask;
    /**
     * Set only by setOnlineSatus, from both the online-state reply and the matching online push,
     * and polled by BindTask while it waits for the device to come online.
     */
    private boolean isOnLine = false;
    private SmartSocketManager(Context context) {
        super(context);
    }

    /**
     * Synchronized so two callers cannot each create an instance; the connect type is reset to TCP
     * on every call, even when the instance already exists.
     */
    protected synchronized static SmartSocketManager getInstance(Context context) {
        if (sManager == null)
            sManager = new SmartSocketManager(context);
        sManager.mConnectType = DeviceManager.ConnectType.TCP;
        return sManager;
    }

    @Override
    public void release() {
        super.release();
        // Cleared after the base release so a later getInstance does not hand out the released
        // manager.
        sManager = null;
    }
    public boolean isOnLine(){
        LogUtil.eThrowable(TAG,"isOnLine====== isOnLine:" +isOnLine);
        return isOnLine;
    }
    /**
     * Any running BindTask is cancelled before a new one starts; the new task runs on the
     * thread-pool executor, not on AsyncTask's serial executor.
     */
    public void bind(boolean changeWifi){
        if (mBindTask != null){
            mBindTask.cancel(true);
        }
        mBindTask = new BindTask(changeWifi);
        mBindTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Sends a 16-byte payload (14-byte id, then a 2-byte type) and passes the result to listeners;
     * it throws at once, on the caller's thread, when no device is set.
     */
    public void queryDeviceLine(final String deviceId , final short deviceType) {
        if (device == null) {
            throw new RuntimeException("Manager 设备为空，无法调用接口");
        }

        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 设备id（14）设备类型（2）
                byte[] data = new byte[16];
                // The id is fitted to 14 bytes so that the type always lands at offset 14.
                byte[] idBytes = ByteUtils.to14Bytes(deviceId.getBytes());
                int idex0 = 0;
                System.arraycopy(idBytes, 0, data, idex0, idBytes.length);
                idex0 += idBytes.length;
                // The type bytes come from the manager's current device, not from the deviceType
                // argument.
                System.arraycopy(ByteUtils.short2byte(device.deviceType), 0, data, idex0, 2);
                CallbackData cd = SmartSocketManager.this.requestServer(data, SocketFrame.REQUEST_GET_ONLINE_STATE);
                SmartSocketManager.this.dataCallback(cd);
            }
        });
    }

    /***
     * 服务端地址配置
     */
    private boolean netSet() {
        // Layout of the 162-byte payload: a 32-byte address field at offset 0, a 2-byte port at
        // 32, and the host string from 34 on, leaving 128 bytes for it; bytes not written stay
        // zero, so a 15-byte address is followed by 17 zero bytes before the port.
        byte[] data = new byte[162];
        byte[] addressBytes = WebUrlConfig.SOCKET_ADRESS.getBytes();
        int index = 0;
        System.arraycopy(addressBytes, 0, data, index, addressBytes.length);
        index += 32;
        System.arraycopy(ByteUtils.short2byte((short) WebUrlConfig.SOCKET_PORT), 0, data, index, 2);
        index += 2;
        byte[] urlBytes = ByteUtils.str2Byte(WebUrlConfig.SERVER_HOST_CHINA);
        System.arraycopy(urlBytes, 0, data, index, urlBytes.length);
        CallbackData cd = requestServer(data, SocketFrame.REQUEST_SET_SERVER_ADDRESS);

        LogUtil.log(TAG + " netSet cd:" + cd);
        return cd.isSuccess();
    }
    private void getDeviceInfo() {
        // The reply to this type is stored as the whole SocketFrame by parseRespone, which is why
        // the result is cast back to a frame here.
        CallbackData cd = requestServer((short) 518);
        LogUtil.log(TAG + " getDeviceInfo cd:" + cd);
        if (cd.isSuccess()) {
            SocketFrame result = (SocketFrame) cd.getResult();
            final short status = ByteUtils.byte2short(result.getMsgContent(), 0);
            // Content layout: status short at 0, 13-byte name at 2, 13-byte serial at 16, type
            // short at 30, and version short at 32 in hundredths.
            if (status == 0){
                String deviceName = new String(result.getMsgContent() , 2 , 13);
                String deviceSN = new String(result.getMsgContent() , 16 , 13);
                short deviceType = ByteUtils.byte2short(result.getMsgContent() , 30);
                // For example, a raw value of 123 gives 1.23f; rounding to two decimals keeps
                // float noise such as 1.2300001 out of versionName.
                float version =  ByteUtils.byte2short(result.getMsgContent() , 32) * 0.01f;
                String versionName =new String(Math.round(version *100)/100F +"");

                this.getDevice().versionCode = version;
                this.getDevice().versionName = versionName;
                this.getDevice().deviceName = deviceName;
                // The 13-byte serial becomes the deviceId used later for the bind upload and for
                // matching online pushes.
                this.getDevice().deviceId = deviceSN;
                this.getDevice().deviceType = deviceType;
                LogUtil.log(TAG + " getDeviceInfo:" + deviceName + "," + deviceSN + "," + deviceType+","+version);
            }
        }

    }
    private void getMacAddress(){
        // Up to three attempts; parseRespone sets the hex MAC string as the result only on status
        // 0, so the cast to String is done only after success, and after three failures address
        // keeps its old value.
        for (int i = 0 ; i < 3 ; ++i){
            CallbackData cd = requestServer((short) 935);
            if (cd.isSuccess()){
                String result = (String) cd.getResult();
                getDevice().address = result;
                break;
            }
        }

    }
    /**
     * Up to six attempts; returns null when none of them gives a status-0 reply.
     */
    private  String getWifiSSID(){
        for (int i = 0 ; i < 6 ; ++i){
            CallbackData cd = requestServer((short) 929);
            if (cd.isSuccess()){
                SocketFrame result = (SocketFrame) cd.getResult();
                // The length check makes sure the 2-byte status can be read before it is decoded.
                if (result != null && result.getMsgContent().length > 1){
                    final short status = ByteUtils.byte2short(result.getMsgContent() , 0);
                    if (status == 0){
                        // The fixed 33-byte field is decoded as it stands, so any padding bytes
                        // remain in the string.
                        String  ssid = new String(result.getMsgContent() , 2 , 33);
                        LogUtil.logTemp(TAG + "   查询到的SSID:" + ssid);
                        return ssid;
                    }
                }


            }
        }
        return null;
    }
    public CallbackData wifiConfigSet(final String ssid , final String psw){
        // 120-byte layout: SSID in 33 bytes at 0, a password flag at 33, the password in 65 bytes
        // at 34, a zero byte at 99, then five 4-byte zero fields at 100, 104, 108, 112 and 116,
        // which ends exactly at 120.
        final byte[] buffer = new byte[120];
        byte[] bytes = ssid.getBytes();
        int index = 0;
        System.arraycopy(bytes , 0 , buffer , index , bytes.length);
        index += 33;
        // The flag is 1 only when a non-empty password was given.
        buffer[index] = TextUtils.isEmpty(psw) ? (byte)0 : 1;
        index += 1;
        bytes = psw.getBytes();
        System.arraycopy(bytes , 0 , buffer , index , bytes.length);
        index += 65;
        buffer[index] = 0;
        final int ip_len = 4;
        byte [] temp = new byte[ip_len];
        byte value = 0;
        //ip 地址
        for (int i = 0  ; i < ip_len ; ++i){
            temp[i] = value;
        }
        // The pre-increment moves index from 99 to 100 inside the call, so the first 4-byte field
        // starts just after the zero byte.
        System.arraycopy(temp , 0 , buffer , (index += 1) , ip_len);
        index += ip_len;
        //子网掩码
        System.arraycopy(temp , 0 , buffer , index , ip_len);
        index += ip_len;

        System.arraycopy(temp , 0 , buffer , index , ip_len);
        index += ip_len;

        System.arraycopy(temp , 0 , buffer , index , ip_len);
        index += ip_len;

        System.arraycopy(temp , 0 , buffer , index , ip_len);

        return requestServer(buffer , SocketFrame.REQUEST_SET_WIFI_CONFIG);
    }

    /***
     * 上传绑定服务端
     */
    public CallbackData uploadBindInfo(final Device device,boolean reset){
        // The result has type 20002, status 0 on success or 3 on failure, and a message as its
        // result; when reset is true the server bind is skipped and only the SSID upload below
        // runs.
        CallbackData cd = new CallbackData();
        cd.setType(20002);
        cd.setSender(sender);

        Map<String , Object> args = new HashMap<>();
        String msg = "";
        if (reset == false) {
            try {
                args.put("deviceId", device.deviceId);
                args.put("deviceType", String.valueOf(device.deviceType));
                args.put("deviceName", device.deviceName);
                args.put("deviceVersion", device.versionName);
                args.put("leftRight", device.portLeftRight);
                args.put("macAddr", device.address);
                // The nickname is the localized socket name plus one more than the user's count of
                // devices of type 28, so with two such devices it ends in 3.
                int size = GlobalInfo.user.getDevices((short) 28).size();
                args.put("nickName", mContext.getResources().getString(R.string.socket_name) + (size + 1));
                LogUtil.e(TAG,"===绑定设备昵称==："+mContext.getResources().getString(R.string.socket_name) + (size + 1));
                String res = NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args);
                LogUtil.log(TAG + " bind args:" + args + ",res:" + res);
                LogUtil.logTemp(TAG + " bind args:" + args + ",res:" + res);
                if (res != null) {
                    JSONObject resToJb = new JSONObject(res);
                    int status = resToJb.optInt("status");
                    if (status == 0) {
                        final JSONObject data = resToJb.optJSONObject("data");
                        {//解析定时任务
                            // If data or timerTasks is missing, this line throws inside the try,
                            // and the catch then sets status 3 with the generic bind-failure
                            // message.
                            final String timerTasks = data.optJSONArray("timerTasks").toString();
                            List<SmartSocketTimer> tasks = JsonParser.parseSmartSocketTimerList(timerTasks);
                            SleepUtil.updateLocalTimerList(device, tasks);
                        }

                        // 解析服务器下发的版本信息状态
                        JsonParser.parseVersionInfoData(data);

                        // 绑定成功，如果没有监测设备，创建、更新或者关联，那么久关联
                        if (!GlobalInfo.user.hasMonitorDevice() && !GlobalInfo.getSceneStatus()
                                && SleepUtil.isMonitorDevice(device.deviceType)) {//当前没有使用定时开关场景，且这个设备是个监测设备
                            // Runs only when the user has no monitor device, the scene status is
                            // off, and this device is a monitor type; the sleep scene is updated
                            // and posted only if this device does not clash with the helper device
                            // type.
                            short type = SceneUtils.getSleepHelpDeviceType(100);
                            if (!SelectDeviceTool.judeMotionAndSleepHelperConfig(device.deviceType, type)){//监测设备不冲突，关联到定时开关场景
                                SceneSleep scene = (SceneSleep) SceneUtils.getScene(100);
                                scene.changeMonitorDevice(device.deviceId, device.deviceType);
                                Map<String, Object> postArgs = new HashMap<>();
                                final String json = SceneUtils.toJson(scene);
                                postArgs.put("scene", json);
                                String postRes = NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, postArgs);
                                SceneUtils.parseSceneInfos(postRes);
                            }
                        }
                        // Reloads the account's device list after binding; on status 0 the raw
                        // array (or an empty string when absent) is saved under deviceInfo and
                        // parsed, and otherwise the device is only added locally.
                        String getDeviceRes = NetUtils.post("/pro/account/device/info", null, false);
                        if (getDeviceRes != null) {
                            JSONObject des = new JSONObject(getDeviceRes);
                            int statu = des.optInt("status");
                            if (statu == 0) {
                                JSONArray array = des.optJSONArray("data");
                                String json = "";
                                if (array != null) {
                                    json = array.toString();
                                }
                                SPUtils.saveWithUserId("deviceInfo", json);
                                JsonParser.parseDeviceInfo(json, false);
                            }else {
                                GlobalInfo.user.addDevice(device);
                            }
                        }else {
                            GlobalInfo.user.addDevice(device);
                        }
                        cd.setStatus(0);
                    } else {
                        // A non-zero server status records a bind failure statistic and carries
                        // the server's msg back in the result.
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, device.deviceType, mContext.getString(R.string.bind_device_fail2));
                        msg = resToJb.optString("msg");
                        cd.setStatus(3);
                        LogUtil.logTemp(TAG + "   绑定失败：" + msg);
                    }
                } else {
                    // A null response counts as a network failure.
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, device.deviceType, mContext.getString(R.string.bind_device_fail2));
                    msg = mContext.getString(R.string.net_failed_try_layter);
                    cd.setStatus(3);
                    LogUtil.logTemp(TAG + "   绑定失败：" + msg);
                }
            } catch (Exception e) {
                LogUtil.logTemp(TAG + "   绑定失败：" + e.getMessage());
                msg = mContext.getString(R.string.bind_fail);
                cd.setStatus(3);
                e.printStackTrace();
            }
        }else {
            cd.setStatus(0);
        }
        // This step runs after both the bind branch and the reset branch, whatever status was set;
        // the cached SSID is used first, and the device is queried only when none is cached.
        String deviceSSID = getDevice().wifiSsid == null ? getWifiSSID() : getDevice().wifiSsid;
        if (deviceSSID != null) {
            args = new HashMap<>();
            Device dev = getDevice();
            args.put("deviceId", dev.deviceId);
            args.put("deviceType", String.valueOf(dev.deviceType));
            args.put("wifiName", deviceSSID);
            NetUtils.post(WebUrlConfig.URL_EDIT_DEVICE_WIFI_NAME, args);
            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, getDeviceType(), mContext.getString(R.string.bind_device_success_log));
            dev.wifiSsid = deviceSSID;
            // The SSID is stored per device type, under the key wifi_name followed by the type.
            SPUtils.saveWithUserId("wifi_name" + dev.deviceType , deviceSSID);
        }else{
            LogUtil.logTemp(TAG + "  获取SSID失败,不上传");
        }
        // msg stays empty on success and on reset.
        cd.setResult(msg);
        return cd;
    }
    /**
     * Only a lineState of 1 counts as online; deviceType and from are only logged.
     */
    private void setOnlineSatus( short deviceType , byte lineState , boolean from){
        LogUtil.eThrowable(TAG," setOnlineSatus deviceType:" + deviceType
        + ",lineState:" + lineState + ",explicitStatus:" + from);
        isOnLine = lineState == 1 ? true : false;

    }
    /**
     * Handles frames the server pushes without a request; the callback starts with status 0,
     * notify type 1 and the frame's type, and it is sent to listeners for every type except a
     * wrongly sized 1032.
     */
    @Override
    public void parsePost(SocketFrame response) {
        short msgType = response.getMsgType();
        ByteBuffer buffer = ByteBuffer.wrap(response.getMsgContent());
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setStatus(0);
        cd.setType(msgType);
        cd.setNotifyType(1);
        switch (msgType) {
            case 256:
                // For type 256 the first short is a subtype, which replaces the notify type.
                short dataType = buffer.getShort();
                LogUtil.log(TAG + " parsePost server postType:" + dataType);
                cd.setNotifyType(dataType);
                switch (dataType){
                    case 33:
                        // Subtype 33 layout: 14-byte id, 2-byte type, state byte, progress byte.
                        byte[] devIdBytes = new byte[14];
                        buffer.get(devIdBytes);
                        String deviceId = new String(devIdBytes, 0, devIdBytes.length);
                        short deviceType = buffer.getShort();
                        byte state = buffer.get();
                        byte percent = buffer.get();
                        LogUtil.log(TAG + " parsePost upgrade notice-----deviceId:" + deviceId + ",deviceType:" +deviceType
                                + ",state:" + state + ",progress:" + percent);
                        // The upgrading flag turns on at the first state 0 and off at the first
                        // non-zero state; for states 0, 0, 1 it reads true, true, false.
                        if (GlobalInfo.DEVICE_UPGRADING == false && state == 0){
                            GlobalInfo.DEVICE_UPGRADING = true;
                        }else if (GlobalInfo.DEVICE_UPGRADING && state != 0){
                            GlobalInfo.DEVICE_UPGRADING = false;
                        }
                        cd.setResult(response);
                        break;
                    default:
                        cd.setResult(response);
                        break;
                }
                break;
            case 1032:
                // A pushed switch state is used only when its length matches
                // SwitchStatusQuery.length, and it is parsed from offset 0 with no status skip;
                // any other length is dropped with no callback. The type becomes 6005, the same
                // type switchStatusQuerySyn reports.
                if (buffer.limit() == SwitchStatusQuery.length)
                    cd.setType(6005);
                else{
                    LogUtil.logTemp("推送过来的开关状态长度====== " + buffer.limit());
                    return;
                }
                SwitchStatusQuery smartSocketTimer = new SwitchStatusQuery();
                smartSocketTimer.parseBuffer(buffer);
                cd.setResult(smartSocketTimer);
                break;
            case 1025:// 插座在线状态推送
                // Push layout: 14-byte id at 0 (only its first 13 bytes are decoded), type at 14,
                // state at 16; the positions are set explicitly after each read.
                byte[] devIdBytes = new byte[14];
                buffer.get(devIdBytes , 0 ,devIdBytes.length);
                String deviceId = new String(devIdBytes , 0 , 13);
                buffer.position(14);
                short deviceType = buffer.getShort();
                buffer.position(16);
                byte lineState = buffer.get();
                cd.setDeviceType(deviceType);
                cd.setResult(lineState);
                cd.setDeviceId(deviceId);
                LogUtil.log(TAG + " parsePost online deviceId:" + deviceId + ",deviceType:" + deviceType +",lineState:" + lineState);
                // Only a push for the manager's own device changes isOnLine, which is what
                // BindTask waits on; the 13-byte decode matches the 13-byte serial read in
                // getDeviceInfo.
                if (getDevice() != null && getDevice().deviceId.equals(deviceId)){
                    setOnlineSatus(deviceType , lineState , true );
                }

                break;
            default:
                cd.setResult(response);
                break;
        }
        dataCallback(cd);
    }

    @Override
    protected void parseRespone(CallbackData cd, SocketFrame resp) {
        // Reply bodies of most types begin with a 2-byte field, which the cases below skip with
        // position(2).
        ByteBuffer buffer = ByteBuffer.wrap(resp.getMsgContent());

        // Status comes from the frame header: 0 maps to callback status 0, and anything else maps
        // to 3.
        final short status = resp.getMsgStatus();//重新解析状态码

        if (status == 0){
            cd.setStatus(0);
        }else {
            cd.setStatus(3);
        }
        short msgType = resp.getMsgType();
        LogUtil.eThrowable(TAG,"parseRespone================ msgStatus:" + resp.getMsgStatus() + "msgType:" + resp.getMsgType());
        switch (msgType) {
            case 512:
            case 517:
                // The channel id is kept in a static field; BindTask polls it for a non-zero value
                // after it reconnects.
                SocketFrame.ChannelID = resp.getGallery();
                cd.setResult(status);
                LogUtil.log(TAG + " parseRespone msgType:" + msgType + ",ChannelID:" + SocketFrame.ChannelID +",sceneHasDevice:");
                break;
            case 514:
            case 518:
            case 929:
                // These replies are passed on as whole frames because getDeviceInfo and
                // getWifiSSID parse the content themselves.
                cd.setResult(resp);
                break;
            case 785:
                buffer.position(2);
                // On a non-zero status no parsed object is set, so the callback keeps whatever
                // result it had before.
                if (status == 0){
                    TimersConfig timersConfig = new TimersConfig();
                    timersConfig.parseBuffer(buffer);
                    cd.setResult(timersConfig);
                }

                break;
            case 786:
                LogUtil.eThrowable(TAG,"定时任务查询回复================");
                buffer.position(2);
                if (status == 0){
                    TimerQuery timerQuery = new TimerQuery();
                    timerQuery.parseBuffer(buffer);
                    cd.setResult(timerQuery);
                }

                break;
            case 935:
                buffer.position(2);
                // The six MAC bytes are read before the status is checked, but they are only set
                // as the result on status 0.
                byte[] macBytes = new byte[6];
                buffer.get(macBytes , 0 , macBytes.length);
                String mac = StringUtil.bytesToHexString(macBytes);
                if (status == 0){
                    cd.setResult(mac);
                }
                break;
            case 1025:
                // The reply layout sits 2 bytes later than the push: id at 2, type at 16, state at
                // 18; unlike the push, the state is applied without matching the device id.
                buffer.position(2);
                byte[] devIdBytes = new byte[14];
                buffer.get(devIdBytes , 0 ,devIdBytes.length);
                String deviceId = new String(devIdBytes , 0 , 13);
                buffer.position(16);
                short deviceType = buffer.getShort();
                buffer.position(18);
                byte lineState = buffer.get();
                cd.setDeviceType(deviceType);
                cd.setResult(lineState);
                cd.setDeviceId(deviceId);
                LogUtil.log(TAG + " parse response online deviceId:" + deviceId + ",dType:" + deviceType +",lineState:" + lineState);
                setOnlineSatus(deviceType , lineState , false);
                break;
            case 1028:
                // Raw content bytes are handed to listeners untouched.
                cd.setResult(resp.getMsgContent());
                break;
            case 1032:
                buffer.position(2);
                if (status == 0){
                    SwitchStatusQuery switchQuery = new SwitchStatusQuery();
                    switchQuery.parseBuffer(buffer);
                    cd.setResult(switchQuery);
                }

                break;
            case 1184:
                buffer.position(2);
                // The byte after the 2-byte header maps to a WifiStatus value.
                cd.setResult(WifiStatus.value2Status(buffer.get()));
                break;
            default:
                // For other types the result is the status boxed as an Integer.
                cd.setResult((int) status);
                break;
        }
    }

    @Override
    protected void parseAck(CallbackData cd, SocketFrame ack) {
        short msgType = ack.getMsgType();
        final short status = ack.getMsgStatus();
        LogUtil.eThrowable(TAG,"parseAck========= msgType:" + msgType + "status:"+ status);
        if (status == 0){
            cd.setStatus(0);
        }else {
            cd.setStatus(3);
        }
    }
    @Override
    public void switchOn (final Device device){
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ByteBuffer bb = ByteBuffer.allocate(1024);
                bb.putShort((short) 4101);
                final byte [] idBytes = ByteUtils.str2Byte(device.deviceId);
                if (idBytes == null)
                    return;
                bb.put(idBytes);//设备id
                bb.putShort(device.deviceType);//设备类型
                bb.put((byte)0);//序列号
                bb.put(ByteUtils.int2byte(GlobalInfo.user.getUserId()));//客户id
                bb.put(ByteUtils.int2byte(TimeUtill.getCurrentTimeInt()));//时间戳
                CallbackData cd = SmartSocketManager.this.postServer(toArray(bb) , (short) 4101);
                cd.setType(6000);
                dataCallback(cd);
            }
        });

    }
    @Override
    public void switchOff (final Device device){
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ByteBuffer bb = ByteBuffer.allocate(1024);
                bb.putShort((short) 4102);
                final byte [] idBytes = ByteUtils.str2Byte(device.deviceId);
                if (idBytes == null)
                    return;
                bb.put(idBytes);//设备id
                bb.putShort(device.deviceType);//设备类型
                bb.put((byte)0);//序列号
                bb.put(ByteUtils.int2byte(GlobalInfo.user.getUserId()));//客户id
                CallbackData cd = SmartSocketManager.this.postServer(toArray(bb) , (short) 4102);
                cd.setType(6001);
                dataCallback(cd);
            }
        });
    }
    @Override
    public void addTimer(Device device , SmartSocketTimer smartSocketTimer) {
        LogUtil.eThrowable(TAG,"addTimer============ smartSocketTimer:" + smartSocketTimer);
        List<SmartSocketTimer> timers = new ArrayList<>();
        timers.add(smartSocketTimer);
        timerConfigs(timers , device , 6002);
    }

    @Override
    public void deleteTimer(final Device device , SmartSocketTimer smartSocketTimer) {
        timerNotify(device , smartSocketTimer , (byte) -27 , 6003);
    }

    @Override
    public void enableTimer(final Device device , SmartSocketTimer smartSocketTimer) {
        timerNotify(device , smartSocketTimer , (byte) -25 , 6007);
    }

    @Override
    public void disableTimer(final Device device , SmartSocketTimer smartSocketTimer) {
        timerNotify(device , smartSocketTimer , (byte) -26 , 6008);
    }

    /**
     * Posts type 4103 with a payload of the type, id, device type, sequence 0, the timer's 4-byte
     * seqid, then the notify byte; the reply is not parsed beyond its status.
     */
    private void timerNotify(final Device device, final SmartSocketTimer smartSocketTimer,
                             final byte notifyType , final int type) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ByteBuffer bb = ByteBuffer.allocate(1024);
                bb.putShort((short) 4103);//消息类型
                final byte [] idBytes = ByteUtils.str2Byte(device.deviceId);
                if (idBytes == null)
                    return;
                bb.put(idBytes);//设备id
                bb.putShort(device.deviceType);//设备类型
                bb.put((byte)0);//序列号
                bb.putInt(smartSocketTimer.getSeqid());//任务id
                bb.put(notifyType);
                CallbackData cd = SmartSocketManager.this.postServer(toArray(bb) , (short) 4103);
                cd.setType(type);
                dataCallback(cd);
            }
        });
    }
    @Override
    public void updateTimer(Device device , SmartSocketTimer smartSocketTimer) {
        List<SmartSocketTimer> timers = new ArrayList<>();
        timers.add(smartSocketTimer);
        timerConfigs(timers , device , 6004);
    }
    /**
     * Builds a TimersConfig whose count byte is the list size, sends it as a 785 request and
     * reports the reply under operateType; a null id ends the task with no callback.
     */
    private void timerConfigs(final List<SmartSocketTimer> timers , final Device device ,
                              final int operateType){
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ByteBuffer bb = ByteBuffer.allocate(1024);
                TimersConfig timersConfig = new TimersConfig();
                final byte [] idBytes = ByteUtils.str2Byte(device.deviceId);
                if (idBytes == null)
                    return;
                timersConfig.setDeviceId(idBytes);//设备id
                timersConfig.setDeviceType(device.deviceType);//设备类型
                timersConfig.setSerialNumber((byte)0);//序列号
                timersConfig.setCount((byte) timers.size());//个数
                timersConfig.setSmartSocketTimers(timers);//任务
                CallbackData cd = SmartSocketManager.this.requestServer(toArray(timersConfig.fillBuffer(bb)) , (short) 785);
                cd.setType(operateType);
                dataCallback(cd);
                // updateTimer runs only after a successful reply, and never for adds (6002).
                if (cd.isSuccess() && operateType != 6002){
                    for (SmartSocketTimer st : timers){
                        st.updateTimer();
                    }
                }
            }
        });
    }
    @Override
    public void getTimers (final Device device){
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SmartSocketManager.this.getTimersSyn(device);
            }
        });
    }

    @Override
    public void switchStatusQuery(final Device device) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SmartSocketManager.this.switchStatusQuerySyn(device);
            }
        });
    }

    @Override
    public void getTimersSyn(Device device) {
        ByteBuffer bb = ByteBuffer.allocate(1024);
        final byte [] idBytes = ByteUtils.str2Byte(device.deviceId);
        if (idBytes == null)
            return;
        bb.put(idBytes);//设备id
        bb.putShort(device.deviceType);//设备类型
        bb.put((byte)0);
        CallbackData cd = requestServer(toArray(bb) , (short) 786);
        cd.setType(6006);
        dataCallback(cd);
    }

    @Override
    public void switchStatusQuerySyn(Device device) {
        ByteBuffer bb = ByteBuffer.allocate(1024);
        final byte [] idBytes = ByteUtils.str2Byte(device.deviceId);
        if (idBytes == null)
            return;
        bb.put(idBytes);//设备id
        bb.putShort(device.deviceType);//设备类型
        bb.put((byte)0);
        CallbackData cd = requestServer(toArray(bb) , (short) 1032);
        cd.setType(6005);
        dataCallback(cd);
    }

    @Override
    public boolean login() {
        return  super.login();
    }

    /**
     * Progress runs 0 to 100 in steps of one; each wait loop is capped by a progress ceiling
     * instead of a timer, except the online wait, which has a 30-second limit.
     */
    class BindTask extends AsyncTask<Void , Integer , Boolean>{
        private int mProgress;
        /**
         * Poll interval in milliseconds; each poll adds one progress step, so the first connect
         * wait from 0 to 30 lasts about 15 seconds at most.
         */
        private int mConfigStep = 500;
        private boolean running;
        private boolean isChangeWifi;
        public BindTask(boolean changeWifi){
            isChangeWifi = changeWifi;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setRunning(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            LogUtil.log (TAG + " bind device dType:" + getDeviceType() + ",connS:" + getConnectionState());
            mProgress = 0;
            boolean connectOk = false;
            // The first connection goes to the gateway IP at port 65532 with login turned off.
            if (!isConnected()) {//连接
                String ip = WiFiUtil.getGatewayIP();
                setNeedLogin(false);
                connectDevice(ip , 65532);
                while (mProgress < 30 && !isConnected()) {
                    SystemClock.sleep(mConfigStep);
                    runProgress(30);
                }

            }
            connectOk = isConnected();
            if (connectOk){//连接成功
                // With no SSID it publishes -1 and returns true, so onPostExecute does not report
                // failure.
                if (TextUtils.isEmpty(device.wifiSsid)){
                    LogUtil.log (TAG + " bind device ssid empty");
                    publishProgress(-1);
                    return true;
                }
                // These calls use the direct connection, which is closed right after Wi-Fi is
                // configured; getDeviceInfo also sets the deviceId used later.
                netSet();
                getDeviceInfo();
                getMacAddress();
                LogUtil.log (TAG + " bind device ssid:" + device.wifiSsid
                + ",addr:" + device.address);
                //配网
                boolean configWifi = false;
                // Up to five attempts at configuring Wi-Fi, each adding one progress step up to
                // the cap of 30.
                for (int i = 0 ; i < 5 ; ++i){
                    CallbackData cd = wifiConfigSet(device.wifiSsid , device.wifiPsw);
                    LogUtil.log (TAG + " mattress config wifi i:" + i +",cd:" + cd);
                    runProgress(30);
                    if (cd.isSuccess()){
                        configWifi = true;
                        break;
                    }
                }
                if (!configWifi){
                    LogUtil.log (TAG + " bind device config wifi fail");
                    StatisticsLog.statisticsOperationAction(7,
                            StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5,
                            getDevice().deviceType, mContext.getString(R.string.bind_device_fail4));
                    return false;
                }
                disconnect();
                //连接上指定ssid
                WifiConfiguration wifiConfiguration = WiFiUtil.getWifiConfiguration("\"" + device.wifiSsid+ "\"");
                WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                final int curId =  wifiInfo == null ? -2 : wifiInfo.getNetworkId();
                LogUtil.log(TAG + " handler success config:" + (wifiConfiguration == null)
                + ",ssid:" + device.wifiSsid +",curNetId:" +curId);
                if (wifiConfiguration != null){
                    if (curId >=0)
                        wifiManager.disableNetwork(curId);//断开当前连接网络
                    wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                } else {
                    int networkId = wifiManager.addNetwork(WiFiUtil.createWifiInfo(device.wifiSsid, device.wifiPsw, 1));
                    LogUtil.log(TAG + " handler new wifiConfig networkId:" + networkId);
                    if (networkId != -1) {
                        if (curId >= 0)
                            wifiManager.disableNetwork(curId);//断开当前连接网络
                        wifiManager.enableNetwork(networkId, true);
                    }
                }
                // Waits until the phone is on Wi-Fi or progress reaches 80.
                while (mProgress < 80 && !NetUtils.isWifiConnected(mContext)) {
                    SystemClock.sleep(mConfigStep);
                    runProgress(80);
                }
                connectOk = NetUtils.isWifiConnected(mContext);
                // If Wi-Fi comes up before progress reaches 50, the task still waits until 50;
                // connecting at 36, for example, adds 14 polls, about 7 seconds.
                if (connectOk && mProgress < 50){//wifi连接成功
                    while (mProgress < 50) {
                        SystemClock.sleep(mConfigStep);
                        runProgress(50);
                    }
                }
                connectOk = NetUtils.isWifiConnected(mContext);
                if (connectOk){
                    //再次连接上设备
                    setNeedLogin(true);
                    LogUtil.log (TAG+ " config ok connect---------");
                    // Reconnects with login turned on, then waits for both a connection and a
                    // non-zero channel id, up to progress 90.
                    connectDevice();
                    connectOk = isConnected();
                    if (!connectOk){
                        while (mProgress < 90 && (!isConnected()
                        || SocketFrame.ChannelID == 0)) {
                            SystemClock.sleep(mConfigStep);
                            runProgress(90);
                        }
                    }
                    // Resets isOnLine to false so that only a fresh online state, after the
                    // network attend call, ends the wait below.
                    setOnlineSatus(getDeviceType() , (byte)0 , true);
                    attendDeviceNetWork(getDevice().deviceId , getDeviceType());
                    long startT , curT;
                    startT = curT = System.currentTimeMillis();
                    // Waits up to 30 seconds for the device to report online; progress creeps
                    // toward 99 during the wait.
                    while (curT - startT < 30 * 1000 && !isOnLine()){
                        SystemClock.sleep(mConfigStep);
                        curT = System.currentTimeMillis();
                        runProgress(99);
                    }
                    connectOk = isOnLine();
                    if (connectOk){
                        CallbackData cd = uploadBindInfo(getDevice(),isChangeWifi);//上传绑定信息
                        if (cd.isSuccess()){
                            if (!isChangeWifi){
                                // Post-bind configuration runs only on a first bind, not on a
                                // Wi-Fi change.
                                configDeviceAfterBindSync();
                            }
                            SPUtils.saveWithUserId("wifi_name_change_result" + device.deviceType , isOnLine());
                            // Publishes the remaining steps up to 100, 20 ms apart.
                            toProgress(100);
                            return true;
                        }else
                            return false;
                    }else{
                        LogUtil.log (TAG + " bind device not online------");
                    }
                }
            }else {
                LogUtil.log (TAG + " bind device connect fail---------");
                StatisticsLog.statisticsOperationAction(7,
                        StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5,
                        getDevice().deviceType, mContext.getString(R.string.bind_device_fail4));
            }

            // Every other path ends here, and onPostExecute then reports failure through progress
            // -4.
            return false;
        }
        /**
         * Publishes the current value and then increments it, but only while at or below the
         * target; at 30 with a target of 30 it publishes 30 and stops there.
         */
        private void runProgress(int toProgress){
            if (mProgress <= toProgress)
                publishProgress(mProgress++);
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread for each publishProgress call.
            handleProgress(values[0]);
        }

        /**
         * Reports progress with type 20001; -4 becomes status 3 with no result, and any other
         * value, including -1, is sent with status 0.
         */
        private void handleProgress(int progress){
            LogUtil.logTemp(TAG + "   绑定进度：" + progress);
            CallbackData callbackData = new CallbackData();
            callbackData.setSender(sender);
            callbackData.setType(20001);
            if(progress == -4){//绑定失败
                callbackData.setStatus(3);
            }else{
                callbackData.setStatus(0);
                callbackData.setResult(progress);
            }
            dataCallback(callbackData);
        }
        /**
         * Unlike runProgress, this loops by itself until the target is passed.
         */
        private void toProgress(int toProgress){
            while (mProgress <= toProgress){
                publishProgress(mProgress++);
                SystemClock.sleep(20);
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (!result){
                // Called directly here because onPostExecute already runs on the main thread.
                handleProgress(-4);
            }
            setRunning(false);
        }

        /**
         * True from onPreExecute until onPostExecute; a cancelled task gets onCancelled instead,
         * so the flag then stays true.
         */
        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }
}
