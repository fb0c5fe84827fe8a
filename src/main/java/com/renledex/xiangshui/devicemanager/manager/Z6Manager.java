/*
 * Drives a TCP-connected monitoring device. It binds the device to the user's account over Wi-Fi,
 * sends fixed-layout binary command frames through the SocketManager base, and decodes reply and
 * pushed frames into CallbackData objects passed to dataCallback. Binding runs in BindTask, which
 * opens a socket to the current Wi-Fi gateway and gives the device the router SSID and password.
 * It then moves the phone to that router, waits for the device to report online, and records the
 * bind over HTTP. parseRespone and parsePost update the isOnLine and startCollectTime fields and
 * GlobalInfo flags, which the bind wait, heartbeat handling and downHistory read back.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.WifiStatus;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.reston.RestonPacket;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.devicemanager.socket.SocketFrame;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.bean.SceneConfigMilky;
import com.renledex.xiangshui.scenes.bean.SceneConfigReston;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.SelectDeviceTool;
import com.renledex.xiangshui.utils.AutoStartHelper;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SocketManager for framing and request/reply handling and implements IMonitorManager's
 * monitoring commands; the alarm and work-mode methods have empty bodies here.
 */
public class Z6Manager extends SocketManager implements IMonitorManager {
    /**
     * Message type of pushed real-time data frames, matched in parsePost.
     */
    public static final short MSG_TYPE_REALDATA = 0x0600;
    /**
     * 0x0206 equals 518, the literal type that getDeviceInfo requests and parseRespone matches.
     */
    public static final short MSG_TYPE_DEVICE_INFO = 0x0206;
    /**
     * Singleton, cleared by release() so that the next getInstance builds a new manager.
     */
    private static Z6Manager sManager;
    /**
     * Current bind task; bind() cancels it and replaces it.
     */
    private BindTask mBindTask;
    //开始采集的时间（单位:s）如果采集没有进行值为0
    private int startCollectTime;

    /**
     * Last online state written by setOnlineSatus; the heartbeat fallback and BindTask's online
     * wait read it.
     */
    private boolean isOnLine = false;

    protected Z6Manager(Context context) {
        super(context);
    }

    /**
     * Creates the singleton on first use. Every call resets the connection type to TCP, including
     * on an instance that was switched to BLE.
     */
    protected synchronized static Z6Manager getInstance(Context context) {
        if (sManager == null) {
            sManager = new Z6Manager(context);
        }
        sManager.mConnectType = DeviceManager.ConnectType.TCP;
        return sManager;
    }

    /**
     * cancel(true) may interrupt a bind already running. The new task runs on the shared thread
     * pool rather than AsyncTask's serial executor, so it does not queue behind other tasks.
     */
    public void bind(boolean isChangeWifi) {
        if (mBindTask != null) {
            mBindTask.cancel(true);
        }
        mBindTask = new BindTask(isChangeWifi);
        mBindTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 同步查询设备在线状态<br/>
     * <p>
     * 结果中的result为在线状态：0 设备不在线，1 设备在线<br/>
     * 如果status=3查询失败
     *
     * @param deviceId
     * @param deviceType
     * @throws RuntimeException 如果设备为 null
     */
    public CallbackData queryDeviceLine(String deviceId, short deviceType) {
        if (device == null) {
            throw new RuntimeException("Manager 设备为空，无法调用接口");
        }
        // 16-byte body: the 14-byte id at 0-13 and the device type at 14-15. Both come from the
        // manager's current device, not from the method arguments.
        byte[] body = new byte[16];
        int index = 0;
        //deviceId
        byte[] deviceId14Bytes = getDeviceId14Bytes();
        System.arraycopy(deviceId14Bytes, 0, body, index, deviceId14Bytes.length);
        index += deviceId14Bytes.length;
        //deviceType
        byte[] deviceTypeBytes = ByteUtils.short2byte(device.deviceType);
        System.arraycopy(deviceTypeBytes, 0, body, index, deviceTypeBytes.length);

        // Synchronous; the caller receives the CallbackData that the base class fills from the
        // reply.
        CallbackData cd = requestServer(body, SocketFrame.REQUEST_GET_ONLINE_STATE);
        return cd;
    }

    /**
     * 查询设备在线状态，结果异步回调
     */
    public void queryDeviceOnLineState() {
        if (device == null) {
            throw new RuntimeException("Manager 设备为空，无法调用接口");
        }
        // Nothing is sent when the socket check reports it is not live.
        if (checkSocketIsNotLive(1025)) {
            return;
        }

        // Same 16-byte id-plus-type body as queryDeviceLine, but the reply is handled
        // asynchronously.
        byte[] body = new byte[16];
        int index = 0;
        //deviceId
        byte[] deviceId14Bytes = getDeviceId14Bytes();
        System.arraycopy(deviceId14Bytes, 0, body, index, deviceId14Bytes.length);
        index += deviceId14Bytes.length;
        //deviceType
        byte[] deviceTypeBytes = ByteUtils.short2byte(device.deviceType);
        System.arraycopy(deviceTypeBytes, 0, body, index, deviceTypeBytes.length);
        requestServerAync(body, SocketFrame.REQUEST_GET_ONLINE_STATE);
    }

    /**
     * Records the bind with the account server, then uploads the Wi-Fi name. Returns type 20002
     * with status 0 or 3 and an error message as the result. With isChangeWifi true the bind
     * request is skipped and the status is 0. The SSID upload runs whatever the bind outcome.
     */
    public CallbackData uploadBindInfo(Device device, boolean isChangeWifi) {
        CallbackData cd = new CallbackData();
        cd.setType(20002);
        cd.setSender(sender);
        Map<String, Object> args = new HashMap<>();
        String result = "";
        if (!isChangeWifi) {
            try {
                args.put("deviceId", device.deviceId);
                args.put("deviceType", String.valueOf(device.deviceType));
                args.put("deviceName", device.deviceName);
                args.put("deviceVersion", device.versionName);
                args.put("leftRight", device.portLeftRight);
                args.put("macAddr", device.address);

                // An empty reply is retried once. A null second reply goes to the network-failure
                // branch below; an empty string makes the JSONObject constructor throw, which
                // leads to the catch branch.
                String bindResultStr = NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args);
                if (TextUtils.isEmpty(bindResultStr)) {
                    bindResultStr = NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args);//再试一次
                }
                LogUtil.log(TAG + " bind args:" + args + ",res:" + bindResultStr);
                if (bindResultStr != null) {
                    JSONObject obj = new JSONObject(bindResultStr);
                    int ret = obj.optInt("status");
                    if (ret == 0) {
                        JSONObject dataObj = obj.optJSONObject("data");
                        JsonParser.parseVersionInfoData(dataObj);

                        //绑定成功,设置默认场景
                        LogUtil.eThrowable(TAG, "绑定成功=========== GlobalInfo.user.hasMonitorDevice()：" + GlobalInfo.user.hasMonitorDevice());
                        LogUtil.eThrowable(TAG, "绑定成功=========== GlobalInfo.getSceneStatus()：" + GlobalInfo.getSceneStatus());
                        LogUtil.eThrowable(TAG, "绑定成功=========== SleepUtil.isMonitorDevice(bleDevice.deviceType)：" + SleepUtil.isMonitorDevice(device.deviceType));
                        // Scene 100 is filled only when the user had no monitor device, the scene
                        // status is off and the new device counts as a monitor device. The helper
                        // device is the one SceneUtils picks for scene 100.
                        if (!GlobalInfo.user.hasMonitorDevice() && !GlobalInfo.getSceneStatus() && SleepUtil.isMonitorDevice(device.deviceType)) {
                            short deviceType2 = SceneUtils.getSleepHelpDeviceType(100);
                            Device sleepDevice = SceneUtils.getDevice(deviceType2);
                            boolean judeMotionAndSleepHelperConfig = SelectDeviceTool.judeMotionAndSleepHelperConfig(device.deviceType, deviceType2);
                            // Runs only when judeMotionAndSleepHelperConfig returns false. It
                            // assigns the monitor, alarm and sleep-aid roles, posts the scene, and
                            // re-parses the server's answer.
                            if(!judeMotionAndSleepHelperConfig){

                            SceneSleep scene = (SceneSleep) SceneUtils.getScene(100);
                            scene.changeMonitorDevice(device.deviceId, device.deviceType);
                            scene.changeAlarmDevice(sleepDevice.deviceId, sleepDevice.deviceType);
                            scene.changeSleepAidDevice(sleepDevice.deviceId, sleepDevice.deviceType);
                            HashMap<String, Object> updateArgs = new HashMap<>();
                            updateArgs.put("scene", SceneUtils.toJson(scene));
                            String sceneResult = NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, updateArgs);
                            LogUtil.log(TAG + " update scene args:" + updateArgs + ",sceneRes:" + sceneResult);
                            SceneUtils.parseSceneInfos(sceneResult);
                            }
                        }

                        //同步设备信息
                        String deviceStr = NetUtils.post("/pro/account/device/info", null, false);
                        if (deviceStr != null) {
                            obj = new JSONObject(deviceStr);
                            int status = obj.optInt("status");
                            if (status == 0) {
                                JSONArray dataArray = obj.optJSONArray("data");
                                // A missing data array is stored as an empty string.
                                String deviceStored = dataArray == null ? "" : dataArray.toString();

                                SPUtils.saveWithUserId("deviceInfo", deviceStored);
                                JsonParser.parseDeviceInfo(deviceStored, false);
                            } else {
                                // If the list cannot be fetched or has a non-zero status, only the
                                // newly bound device is added locally.
                                GlobalInfo.user.addDevice(device);
                            }
                        } else {
                            GlobalInfo.user.addDevice(device);
                        }

                        cd.setStatus(0);
                    } else {
                        // The server rejected the bind; its msg text becomes the result.
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, device.deviceType, mContext.getString(R.string.bind_device_fail2));
                        result = obj.optString("msg");
                        cd.setStatus(3);
                        LogUtil.logTemp(TAG + "   绑定失败：" + result);
                    }
                } else {
                    // No reply arrived after two tries.
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, device.deviceType, mContext.getString(R.string.bind_device_fail2));
                    result = mContext.getString(R.string.net_failed_try_layter);
                    cd.setStatus(3);
                    LogUtil.logTemp(TAG + "   绑定失败：" + result);
                }
            } catch (Exception e) {
                // JSON or other errors report the generic bind-failure text.
                LogUtil.logTemp(TAG + "   绑定失败：" + e.getMessage());
                result = mContext.getString(R.string.bind_fail);
                cd.setStatus(3);
                e.printStackTrace();
            }
        } else {
            cd.setStatus(0);
        }

        // The SSID comes from the device record, or else from the device itself with up to 6
        // socket requests; if still null, nothing is uploaded.
        String ssid = getDevice().wifiSsid;
        if (ssid == null) {
            ssid = getWifiSSID();
        }
        if (ssid != null) {
            Map<String, Object> ssidArgs = new HashMap<>();
            Device dev = getDevice();
            ssidArgs.put("deviceId", dev.deviceId);
            ssidArgs.put("deviceType", String.valueOf(dev.deviceType));
            ssidArgs.put("wifiName", ssid);
            // The reply to this upload is not checked; the name is then kept on the device and
            // saved per device type.
            NetUtils.post(WebUrlConfig.URL_EDIT_DEVICE_WIFI_NAME, ssidArgs);
            StatisticsLog.statisticsOperationAction(7,
                    StatisticsLog.getUserId(), -1,
                    StatisticsLog.getCurrentPlayTime(), 5, getDeviceType(), mContext.getString(R.string.bind_device_success_log));
            dev.wifiSsid = ssid;
            SPUtils.saveWithUserId("wifi_name" + dev.deviceType, ssid);
        } else {
            LogUtil.logTemp(TAG + "  获取SSID失败,不上传");
        }

        cd.setResult(result);
        return cd;
    }

    /**
     * A type 1184 reply is decoded by parseRespone into a WifiStatus taken from the byte at offset
     * 2.
     */
    public CallbackData wifiStatusGet() {
        CallbackData cd = requestServer((short) 1184);
        LogUtil.log(TAG + " wifiStatusGet cd:" + cd);
        return cd;
    }

    @Override
    public void release() {
        // The base release runs first; then the singleton is dropped so that getInstance creates a
        // fresh manager.
        super.release();
        sManager = null;
    }

    /**
     * True from the latest task's onPreExecute until its onPostExecute.
     */
    public boolean isBinding() {
        if (mBindTask != null) {
            return mBindTask.isRunning();
        }
        return false;
    }

    /**
     * 网络设置<br/>
     *
     * @return 设置是否成功
     */
    public boolean netSet() {
        // 162-byte body: the server address in a zero-padded 32-byte field at 0-31, the port at
        // 32-33, and the host string from 34 in a 128-byte field. The order differs from the sum
        // written below. Returns whether the device acknowledged.
        byte[] body = new byte[2 + 32 + 128];
        int index = 0;
        //服务器地址
        byte[] serverIPs = WebUrlConfig.SOCKET_ADRESS.getBytes();
        System.arraycopy(serverIPs, 0, body, index, serverIPs.length);
        index += 32;
        //tcp端口
        byte[] serverPort = ByteUtils.short2byte((short) WebUrlConfig.SOCKET_PORT);
        System.arraycopy(serverPort, 0, body, index, serverPort.length);
        index += 2;
        //服务器主机地址
        byte[] host = ByteUtils.str2Byte(WebUrlConfig.SERVER_HOST_CHINA);
        // str2Byte output is copied at its own length, so it must fit in the 128 bytes left.
        System.arraycopy(host, 0, body, index, host.length);

        CallbackData cd = requestServer(body, SocketFrame.REQUEST_SET_SERVER_ADDRESS);
        LogUtil.log(TAG + " netSet cd:" + cd);
        return cd.isSuccess();
    }

    /**
     * 设备信息获取
     */
    public void getDeviceInfo() {
        // On success the reply content is read: a status short at 0, then the name at 2 and the id
        // at 16 (13 bytes each), the type at 30 and the version at 32. A non-zero status leaves
        // the device unchanged.
        CallbackData cd = requestServer((short) 518);
        LogUtil.log(TAG + " getDeviceInfo cd:" + cd);

        if (cd.isSuccess()) {
            SocketFrame frame = (SocketFrame) cd.getResult();
            int result = ByteUtils.byte2short(frame.getMsgContent(), 0);
            if (result == 0) {
                String name = new String(frame.getMsgContent(), 2, 13);
                String deviceId = new String(frame.getMsgContent(), 16, 13);
                short deviceType = ByteUtils.byte2short(frame.getMsgContent(), 30);
                int iVersion = ByteUtils.byte2short(frame.getMsgContent(), 32);
                // Example: a raw version of 123 gives 1.23f, and rounding to hundredths makes
                // versionName "1.23".
                float version = ((float) iVersion) * 0.01f;
                //版本名四舍五入两位小数
                String versionStr = "" + Math.round(version * 100) / 100f;

                // The device object is updated in place; BindTask and uploadBindInfo later read
                // these fields.
                getDevice().versionCode = version;
                getDevice().versionName = versionStr;
                getDevice().deviceName = name;
                getDevice().deviceId = deviceId;
                getDevice().deviceType = deviceType;

                LogUtil.log(TAG + " getDeviceInfo:" + name + "," + deviceId + "," + deviceType + "," + version);
            }
        }
    }

    /**
     * 获取设备MAC地址
     */
    private void getMacAddress() {
        // Up to 3 attempts. The address stays unchanged if all of them fail.
        for (int i = 0; i < 3; i++) {
            CallbackData cd = requestServer((short) 935);
            if (cd.isSuccess()) {
                getDevice().address = (String) cd.getResult();
                break;
            }
        }
    }

    /**
     * 查询当前wifi ssid<br/>
     *
     * @return
     */
    public String getWifiSSID() {
        // Up to 6 socket requests; returns the first successful SSID, or null.
        for (int i = 0; i < 6; i++) {
            CallbackData cd = requestServer((short) 929);
            if (cd.isSuccess()) {
                SocketFrame frame = (SocketFrame) cd.getResult();
                // Content needs more than one byte for the status. The SSID is read as 33 bytes
                // from offset 2, with any padding bytes kept in the string.
                if (frame != null && frame.getMsgContent().length > 1) {
                    int result = ByteUtils.byte2short(frame.getMsgContent(), 0);
                    if (result == 0) {
                        String ssid = new String(frame.getMsgContent(), 2, 33);
                        LogUtil.logTemp(TAG + "   查询到的SSID:" + ssid);
                        return ssid;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 绑定之前通知服务器的配置
     *
     * @return 是否成功
     */
    private boolean configBeforeBind() {
        // Returns true only when the HTTP reply parses with status 0; an empty or malformed reply
        // gives false. leftRight is always sent as 0.
        Map<String, Object> args = new HashMap<>();
        args.put("deviceId", getDevice().deviceId);
        args.put("deviceType",getDeviceType());
        args.put("leftRight",0);
        String result = NetUtils.post(WebUrlConfig.URL_CONFIG_BEFORE_BIND, args);
        LogUtil.eThrowable(TAG, "configBeforeBind=========== httpResult:" + result);
        boolean isSuccess = false;
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject obj = new JSONObject(result);
                int status = obj.optInt("status");
                if (status == 0) {
                    isSuccess = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * 绑定失败后
     */
    private void configAfterBindFail() {
        // Posts up to 3 times and stops at the first reply with status 0; the outcome is not
        // returned to the caller.
        Map<String, Object> args = new HashMap<>();
        args.put("deviceId", getDevice().deviceId);
        args.put("deviceType",getDeviceType());
        args.put("leftRight",0);

        for (int i = 0; i < 3; i++) {
            String result = NetUtils.post(WebUrlConfig.URL_CONFIG_FAIL_AFTER_BIND, args);
            LogUtil.eThrowable(TAG, "configAfterBindFail=========== httpResult:" + result);
            boolean isSuccess = false;
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject obj = new JSONObject(result);
                    int status = obj.optInt("status");
                    if (status == 0) {
                        isSuccess = true;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (isSuccess) {
                break;
            }

        }
    }

    /**
     * wifi配置<br/>
     * <p>此指令需要延时等待，已返回执行结果
     *
     * @param ssid     路由器的ssid
     * @param password 路由器密码
     * @return
     */
    public CallbackData wifiConfigSet(String ssid, String password) {
        // 120-byte body: SSID field 0-32, password flag at 33 (1 when a password is given),
        // password field 34-98, mode byte 99, then five zero 4-byte blocks at 100-119. Trace: 33 +
        // 1 + 65 + 1 = 100, and 100 + 5 × 4 = 120.
        byte[] wifiType = new byte[]{0, 0, 0, 0};
        byte[] body = new byte[20 * 6];
        int index = 0;
        // The SSID must encode to at most 33 bytes and the password to at most 65, or they run
        // into the next field. Both use the platform default charset.
        System.arraycopy(ssid.getBytes(), 0, body, index, ssid.getBytes().length);
        index += 33;
        body[index] = (byte) (TextUtils.isEmpty(password) ? 0 : 1);
        index += 1;
        System.arraycopy(password.getBytes(), 0, body, index, password.getBytes().length);
        index += 65;
        byte wifiMode = 0;
        body[index] = wifiMode;
        index += 1;
        System.arraycopy(wifiType, 0, body, index, wifiType.length);
        index += 4;
        System.arraycopy(wifiType, 0, body, index, wifiType.length);
        index += 4;
        System.arraycopy(wifiType, 0, body, index, wifiType.length);
        index += 4;
        System.arraycopy(wifiType, 0, body, index, wifiType.length);
        index += 4;
        System.arraycopy(wifiType, 0, body, index, wifiType.length);
        CallbackData cd = requestServer(body, SocketFrame.REQUEST_SET_WIFI_CONFIG);
        return cd;
    }

    @Override
    protected void sendFrameList(List<SocketFrame> list) {
        if (mConnectType == DeviceManager.ConnectType.BLE) {
            int len, len0 = 0;
            for (SocketFrame f : list) {
                LogUtil.logE(TAG + "  发送包：" + f);
                byte[] sendBytes = SocketFrame.frame2Byte(f);
                len = sendBytes.length - len0;
                int offset = 0;
                do {
                    int max = 20;
                    byte[] bytes2 = new byte[len < max ? len : max];
                    System.arraycopy(sendBytes, offset, bytes2, 0, bytes2.length);
                    offset += bytes2.length;
                    len -= bytes2.length;
                } while (len > 0);
            }

        } else {
            // Non-BLE connections, including the TCP type that getInstance sets, go through the
            // base sender.
            super.sendFrameList(list);
        }
    }

    /**
     * After a new bind, pushes a monitoring schedule from the saved start and end times,
     * defaulting to 22:00 and 08:00. Type 27 goes to the device over the socket and type 26 to the
     * server over HTTP; other types do nothing.
     */
    @Override
    public void configDeviceAfterBindSync() {
        //获取监测的开始和结束时间
        int time_table_start_time_hour = SPUtils.getWithUserId("time_table_start_time_hour", 22);// 默认晚上10点
        int time_table_start_time_min = SPUtils.getWithUserId("time_table_start_Time_min", 0);//默认0分
        int time_table_finish_time_hour = SPUtils.getWithUserId("time_table_finish_Time_hour", 8);// 默认早晨8点
        int time_table_finish_time_min = SPUtils.getWithUserId("time_table_finish_Time_min", 0);//默认0分

        if (getDeviceType() == 27) {
            //开启监测
            SceneConfigReston sceneConfig = new SceneConfigReston();
            sceneConfig.setSceneId(100);
            sceneConfig.setSceneSubId(0);
            sceneConfig.setDeviceId(device.deviceId);
            sceneConfig.setDeviceType(device.deviceType);
            sceneConfig.setUserId(GlobalInfo.user.getUserId());
            sceneConfig.setStartHour(time_table_start_time_hour);
            sceneConfig.setStartMinute(time_table_start_time_min);
            sceneConfig.setFlag(1);
            sceneConfig.setWeekday(127);

            // The local copy is kept only when the device accepts the socket request.
            if (setAutoMonitor(sceneConfig)) {
                AutoStartHelper.monitorConfigInitLocal(sceneConfig);
            }
        } else if (getDeviceType() == 26) {
            //上传服务器
            HashMap<String, Object> args = new HashMap<>();
            // This path sends both start and end times; the local config is built only after a
            // status 0 reply.
            args.put("sceneId", String.valueOf(100));
            args.put("deviceId", device.deviceId);
            args.put("deviceType", device.deviceType);
            args.put("weekday", 127);
            args.put("flag", 1);
            args.put("startHour", time_table_start_time_hour);
            args.put("startMinute", time_table_start_time_min);
            args.put("endHour", time_table_finish_time_hour);
            args.put("endMinute", time_table_finish_time_min);
            String result = NetUtils.post(WebUrlConfig.URL_SCENE_CONFIG_MILKY, args);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject obj = new JSONObject(result);
                    int ret = obj.optInt("status");
                    if (ret == 0) {
                        SceneConfigMilky sc = new SceneConfigMilky();
                        sc.setSceneId(100);
                        sc.setSceneSubId(0);
                        sc.setDeviceId(device.deviceId);
                        sc.setDeviceType(device.deviceType);
                        sc.setUserId(GlobalInfo.user.getUserId());
                        sc.startHour = time_table_start_time_hour;
                        sc.startMinute = time_table_start_time_min;
                        // End times are narrowed to bytes in the local config.
                        sc.endHour = (byte) time_table_finish_time_hour;
                        sc.endMinute = (byte) time_table_finish_time_min;
                        sc.flag = 1;
                        sc.weekday = 127;

                        AutoStartHelper.monitorConfigInitLocal(sc);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            LogUtil.eThrowable(TAG, "result================" + result);
        }
    }

    /**
     * Z5-type devices, as DeviceType.isZ5 reports them, get no callback at all. Others report the
     * server's stored size as type 10013, computed on the executor.
     */
    @Override
    public void downHistory(final int startTime, final int endTime, final Handler handler) {
        LogUtil.eThrowable(TAG, "downHistory=====================");
        if (!DeviceType.isZ5(getDeviceType())) {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    int size = 0;
                    // Example: collection started at 1000 s with endTime 1500 gives 500 ≤ 600, so
                    // size is 0 and no query is made. With startCollectTime 0 the difference is
                    // large, so the server is asked.
                    if (endTime - startCollectTime <= 600) {//如果监测时间小于10分钟，则不查询后台。
                        size = 0;
                    } else {
                        // Waits 5 s, then asks for the size between startTime and endTime for the
                        // current user.
                        SystemClock.sleep(5000);
                        HistoryDataServer hs = new HistoryDataServer();
                        size = hs.getHistorySize(GlobalInfo.user.getUserId(), startTime, endTime);
                    }

                    CallbackData cd = new CallbackData();
                    cd.setSender(sender);
                    cd.setStatus(0);
                    cd.setType(10013);
                    cd.setResult(size);
                    dataCallback(cd);
                    LogUtil.log(TAG + " downHistory size:" + size + ",sender:" + sender);
                }
            });
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setAutoStartAsy(final AutoStartClock autoStart) {
        // Z6 path: a synchronous online query runs on the calling thread first. An offline answer
        // (Byte 0) is reported as type 802 with status 8, and no schedule is sent.
        if (DeviceType.isZ6(getDeviceType())) {
            CallbackData callbackData = queryDeviceLine(getDevice().deviceId, getDeviceType());
            // Any other outcome, including a failed query, goes on to send the schedule.
            if (callbackData.isSuccess() && callbackData.getResult() instanceof Byte && (Byte)callbackData.getResult() == 0x00) {
                callbackData.setType(802);
                callbackData.setStatus(8);
                dataCallback(callbackData);
            } else {
                LogUtil.log(TAG + " setAutoStartAsy---------");
                byte[] deviceId14Bytes = getDeviceId14Bytes();
                if (deviceId14Bytes == null) {
                    return;
                }
                // 21 bytes: id 0-13, type 14-15, port 16, then flag, start hour, start minute and
                // weekday at 17-20. The reply is handled asynchronously.
                int length = 21;
                byte[] value = new byte[length];
                int position = 0;
                System.arraycopy(deviceId14Bytes, 0, value, position, deviceId14Bytes.length);
                position += deviceId14Bytes.length;
                byte[] deviceType = ByteUtils.short2byte(getDeviceType());
                for (byte aDeviceType : deviceType) {
                    value[position++] = aDeviceType;
                }
                value[position++] = (byte) getDevice().portLeftRight;
                value[position++] = (byte) autoStart.flag;
                value[position++] = (byte) autoStart.startHour;
                value[position++] = (byte) autoStart.startMinute;
                value[position++] = (byte) autoStart.weekday;
                requestServerAync(value, SocketFrame.REQUEST_SET_AUTOSTART_NEW);
            }
        } else {
            // Other types post the schedule over HTTP on the executor and report type 33.
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> args = new HashMap<>();
                    args.put("flag", String.valueOf(autoStart.flag));
                    args.put("weekday", String.valueOf(autoStart.getWeekday()));
                    String url = WebUrlConfig.URL_SCENE_CONFIG_MILKY;
                    args.put("sceneId", String.valueOf(100));
                    args.put("deviceId", device.deviceId);
                    args.put("deviceType", device.deviceType);
                    // These puts replace the earlier string values of weekday and flag with the
                    // raw fields, so the later values are what is sent.
                    args.put("weekday", autoStart.weekday);
                    args.put("startHour", autoStart.startHour);
                    args.put("startMinute", autoStart.startMinute);
                    args.put("endHour", autoStart.endHour);
                    args.put("endMinute", autoStart.endMinute);
                    args.put("flag", autoStart.flag);
                    String result = NetUtils.post(url, args);
                    // Status stays 1 unless the server answers with status 0.
                    CallbackData cd = new CallbackData();
                    cd.setSender(sender);
                    cd.setType(33);
                    cd.setStatus(1);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            int ret = obj.optInt("status");
                            if (ret == 0) {
                                cd.setStatus(0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    dataCallback(cd);
                }
            });
        }

    }

    /**
     * Same 21-byte layout as setAutoStartAsy but synchronous. Returns false when there are no id
     * bytes or the request fails.
     */
    private boolean setAutoMonitor(AutoStartClock autoStart) {
        byte[] deviceId14Bytes = getDeviceId14Bytes();
        if (deviceId14Bytes == null) {
            return false;
        }
        int length = 21;
        byte[] value = new byte[length];
        int position = 0;
        System.arraycopy(deviceId14Bytes, 0, value, position, deviceId14Bytes.length);
        position += deviceId14Bytes.length;
        byte[] deviceType = ByteUtils.short2byte(getDeviceType());
        for (byte aDeviceType : deviceType) {
            value[position++] = aDeviceType;
        }
        value[position++] = (byte) getDevice().portLeftRight;
        value[position++] = (byte) autoStart.flag;
        value[position++] = (byte) autoStart.startHour;
        value[position++] = (byte) autoStart.startMinute;
        value[position++] = (byte) autoStart.weekday;
        CallbackData response = requestServer(value, SocketFrame.REQUEST_SET_AUTOSTART_NEW);
        return response.isSuccess();
    }

    @Override
    public void collectStatusGet() {
        // Queries with the device's own port; the result goes to dataCallback.
        getCollectStatus((byte) getDevice().portLeftRight, null);
    }

    /**
     * Runs the query on the executor. The result goes to the callback if one is given, otherwise
     * to dataCallback.
     */
    public void getCollectStatus(final byte portLeftRight, final BaseCallback callback) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = getCollectStatusSync(portLeftRight);

                LogUtil.log(TAG + " getCollectState num:" + portLeftRight + ",dType:" + getDeviceType() + ",cd:" + cd);

                if (callback != null) {
                    callback.onDataCallback(cd);
                } else {
                    dataCallback(cd);
                }
            }
        });
    }

    /**
     * 17 bytes: id 0-13, type 14-15, port 16. The result type is 10002 on success or failure; with
     * no id bytes it fails with status 3 and nothing is sent.
     */
    private CallbackData getCollectStatusSync(byte portLeftRight) {
        CallbackData cd;
        byte[] value = new byte[14 + 2 + 1];
        //设备编号//设备类型//左(0)右(1)编号
        byte[] deviceIdBytes = getDeviceId14Bytes();
        if (deviceIdBytes != null) {
            System.arraycopy(deviceIdBytes, 0, value, 0, 14);
            System.arraycopy(ByteUtils.short2byte(getDeviceType()), 0, value, 14, 2);
            value[16] = portLeftRight;
            cd = requestServer(value, SocketFrame.REQUEST_GET_COLLECT_STATE);
        } else {
            cd = new CallbackData();
            cd.setStatus(3);
        }
        cd.setType(10002);
        return cd;
    }

    @Override
    public void collectStart() {
        // Async start. With no id bytes nothing is sent and no callback follows.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (checkSocketIsNotLive(10003)) {
                    return;
                }
                // 27 bytes: command 0-1, id 2-15, type 16-17, port 18, user id 19-22, current time
                // 23-26. Trace: 2 + 14 = 16, + 2 = 18, + 1 = 19, + 4 = 23, + 4 = 27.
                byte[] value = new byte[17 + 2 + 4 + 4];
                //开始采集命令
                byte[] cmdBytes = ByteUtils.short2byte((short) 0x0009);
                //设备编号
                byte[] deviceIdBytes = getDeviceId14Bytes();
                if (deviceIdBytes == null) {
                    return;
                }
                //设备类型
                byte[] deviceTypeBytes = ByteUtils.short2byte(getDeviceType());
                //左(0)右(1)编号
                byte portLeftRight = (byte) getDevice().portLeftRight;
                //用户ID
                byte[] userIdBytes = ByteUtils.int2byte(GlobalInfo.user.getUserId());
                //开始时间（byte）
                byte[] timeBytes = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());

                int index = 0;
                System.arraycopy(cmdBytes, 0, value, index, cmdBytes.length);
                index = 2;
                System.arraycopy(deviceIdBytes, 0, value, index, deviceIdBytes.length);
                index = 16;
                System.arraycopy(deviceTypeBytes, 0, value, index, deviceTypeBytes.length);
                index += 2;
                value[index] = portLeftRight;
                index += 1;
                System.arraycopy(userIdBytes, 0, value, index, userIdBytes.length);
                index += 4;
                System.arraycopy(timeBytes, 0, value, index, timeBytes.length);

                // Sent through postServer under command type 0x0009; the result is reported as
                // type 10003.
                CallbackData cd = postServer(value, (short) 0x0009);
                cd.setType(10003);
                dataCallback(cd);
            }
        });
    }

    @Override
    public boolean collectStartSyn() {
        // Z5-type devices report success without sending anything.
        if (DeviceType.isZ5(getDeviceType())) {
            return true;
        }

        if (checkSocketIsNotLive(10003)) {
            return false;
        }
        byte[] value = new byte[17 + 2 + 4 + 4];
        //开始采集命令
        byte[] cmdBytes = ByteUtils.short2byte((short) 0x0009);
        //设备编号
        byte[] deviceIdBytes = getDeviceId14Bytes();
        if (deviceIdBytes == null) {
            return false;
        }
        //设备类型
        byte[] deviceTypeBytes = ByteUtils.short2byte(getDeviceType());
        //左(0)右(1)编号
        byte portLeftRight = (byte) getDevice().portLeftRight;
        //用户ID
        byte[] userIdBytes = ByteUtils.int2byte(GlobalInfo.user.getUserId());
        //开始时间（byte）
        byte[] timeBytes = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());

        int index = 0;
        System.arraycopy(cmdBytes, 0, value, index, cmdBytes.length);
        index = 2;
        System.arraycopy(deviceIdBytes, 0, value, index, deviceIdBytes.length);
        index = 16;
        System.arraycopy(deviceTypeBytes, 0, value, index, deviceTypeBytes.length);
        index += 2;
        value[index] = portLeftRight;
        index += 1;
        System.arraycopy(userIdBytes, 0, value, index, userIdBytes.length);
        index += 4;
        System.arraycopy(timeBytes, 0, value, index, timeBytes.length);
        CallbackData cd = postServer(value, (short) 0x0009);
        cd.setType(10003);

        LogUtil.log(TAG + " collectStartSyn cd:" + cd + ",data:" + Arrays.toString(value));
        // On success the start time is taken from the phone clock in seconds. downHistory compares
        // against it, and a 1026 reply for this port may later replace it with the device's own
        // time.
        if (cd.isSuccess()) {
            startCollectTime = (int) (System.currentTimeMillis() / 1000);
        }
        return cd.isSuccess();
    }

    @Override
    public void collectStop() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (checkSocketIsNotLive(10004)) {
                    return;
                }

                // Same 27-byte layout as start, with command 0x000A; the time field holds the stop
                // time.
                byte[] value = new byte[17 + 2 + 4 + 4];
                //停止采集命令
                byte[] cmdBytes = ByteUtils.short2byte((short) 0x000A);
                //设备编号
                byte[] deviceIdBytes = getDeviceId14Bytes();
                if (deviceIdBytes == null) {
                    return;
                }
                //设备类型
                byte[] deviceTypeBytes = ByteUtils.short2byte(getDeviceType());
                //左(0)右(1)编号
                byte portLeftRight = (byte) getDevice().portLeftRight;
                //用户ID
                byte[] userIdBytes = ByteUtils.int2byte(GlobalInfo.user.getUserId());
                //当前时间（byte）
                byte[] timeBytes = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());

                int index = 0;
                System.arraycopy(cmdBytes, 0, value, index, cmdBytes.length);
                index = 2;
                System.arraycopy(deviceIdBytes, 0, value, index, deviceIdBytes.length);
                index = 16;
                System.arraycopy(deviceTypeBytes, 0, value, index, deviceTypeBytes.length);
                index += 2;
                value[index] = portLeftRight;
                index += 1;
                System.arraycopy(userIdBytes, 0, value, index, userIdBytes.length);
                index += 4;
                System.arraycopy(timeBytes, 0, value, index, timeBytes.length);

                CallbackData cd = postServer(value, (short) 0x000A);
                cd.setType(10004);
                dataCallback(cd);
            }
        });

    }

    @Override
    public boolean collectStopSyn() {
        // Z5-type devices return true without sending and, unlike the async stop, without a 10004
        // callback.
        if (DeviceType.isZ5(getDeviceType())) {
            return true;
        }

        if (checkSocketIsNotLive(10004)) {
            return false;
        }

        byte[] value = new byte[17 + 2 + 4 + 4];
        //停止采集命令
        byte[] cmdBytes = ByteUtils.short2byte((short) 0x000A);
        //设备编号
        byte[] deviceIdBytes = getDeviceId14Bytes();
        if (deviceIdBytes == null) {
            return false;
        }
        //设备类型
        byte[] deviceTypeBytes = ByteUtils.short2byte(getDeviceType());
        //左(0)右(1)编号
        byte portLeftRight = (byte) getDevice().portLeftRight;
        //用户ID
        byte[] userIdBytes = ByteUtils.int2byte(GlobalInfo.user.getUserId());
        //当前时间（byte）
        byte[] timeBytes = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());

        int index = 0;
        System.arraycopy(cmdBytes, 0, value, index, cmdBytes.length);
        index = 2;
        System.arraycopy(deviceIdBytes, 0, value, index, deviceIdBytes.length);
        index = 16;
        System.arraycopy(deviceTypeBytes, 0, value, index, deviceTypeBytes.length);
        index += 2;
        value[index] = portLeftRight;
        index += 1;
        System.arraycopy(userIdBytes, 0, value, index, userIdBytes.length);
        index += 4;
        System.arraycopy(timeBytes, 0, value, index, timeBytes.length);
        CallbackData cd = postServer(value, (short) 0x000A);

        LogUtil.logTemp(TAG + " collectStopSyn deviceId:" + getDevice().deviceId + ",len:" + deviceIdBytes.length + ",dType:" + getDeviceType()
                + ",num:" + getDevice().portLeftRight + ",uid:" + GlobalInfo.user.getUserId() + ",cd:" + cd);
        return cd.isSuccess();
    }

    /**
     * The alarm methods below have empty bodies, so alarm changes have no effect through this
     * manager.
     */
    @Override
    public void alarmAdd(SceneAlarmClock clock) {

    }

    @Override
    public void alarmUpdate(SceneAlarmClock clock) {

    }

    @Override
    public void alarmDelete(SceneAlarmClock clock) {

    }

    @Override
    public void alarmClear() {

    }

    @Override
    public void alarmReset(List<SceneAlarmClock> list) {

    }

    @Override
    public void realDataView() {
        // 19 bytes: command 0x0007 at 0-1, id 2-15, type 16-17, port 18. The ByteBuffer is filled
        // exactly when the id is 14 bytes. The result type is 10005.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(17 + 2);
                //开始实时监测命令
                byte[] cmdBytes = ByteUtils.short2byte((short) 0x0007);
                buffer.put(cmdBytes);
                //设备编号
                buffer.put(getDeviceId14Bytes());
                //设备类型
                buffer.put(ByteUtils.short2byte(getDeviceType()));
                //左(0)右(1)编号
                buffer.put((byte) getDevice().portLeftRight);

                CallbackData cd = postServer(buffer.array(), (short) 0x0007);
                cd.setType(10005);
                dataCallback(cd);
            }
        });
    }

    @Override
    public boolean realDataViewSyn() {
        // Z5-type devices get true with no request and no callback.
        if (DeviceType.isZ5(getDeviceType())) {
            return true;
        }

        ByteBuffer buffer = ByteBuffer.allocate(17 + 2);
        //开始实时监测命令
        byte[] cmdBytes = ByteUtils.short2byte((short) 0x0007);
        buffer.put(cmdBytes);
        //设备编号
        buffer.put(getDeviceId14Bytes());
        //设备类型
        buffer.put(ByteUtils.short2byte(getDeviceType()));
        //左(0)右(1)编号
        buffer.put((byte) getDevice().portLeftRight);
        CallbackData cd = postServer(buffer.array(), (short) 0x0007);

        return cd.isSuccess();
    }

    @Override
    public void realDataStopView() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stop view: command 0x0008, same layout; the result type is 10006.
                ByteBuffer buffer = ByteBuffer.allocate(17 + 2);
                //停止实时监测命令
                byte[] cmdBytes = ByteUtils.short2byte((short) 0x0008);
                buffer.put(cmdBytes);
                //设备编号
                buffer.put(getDeviceId14Bytes());
                //设备类型
                buffer.put(ByteUtils.short2byte(getDeviceType()));
                //左(0)右(1)编号
                buffer.put((byte) getDevice().portLeftRight);

                CallbackData cd = postServer(buffer.array(), (short) 0x0008);
                cd.setType(10006);
                dataCallback(cd);
            }
        });
    }

    @Override
    public boolean realDataStopViewSyn() {
        // Z5-type devices get a synthesized successful 10006 callback and no request, unlike
        // realDataViewSyn, which sends no callback.
        if (DeviceType.isZ5(getDeviceType())) {
            CallbackData cd = new CallbackData();
            cd.setSender(sender);
            cd.setType(10006);
            cd.setStatus(0);
            dataCallback(cd);
            return true;
        }

        ByteBuffer buffer = ByteBuffer.allocate(17 + 2);
        //停止实时监测命令
        byte[] cmdBytes = ByteUtils.short2byte((short) 0x0008);
        buffer.put(cmdBytes);
        //设备编号
        buffer.put(getDeviceId14Bytes());
        //设备类型
        buffer.put(ByteUtils.short2byte(getDeviceType()));
        //左(0)右(1)编号
        buffer.put((byte) getDevice().portLeftRight);
        CallbackData cd = postServer(buffer.array(), (short) 0x0008);
        LogUtil.log(TAG + " realDataStopViewSyn cd:" + cd);
        return cd.isSuccess();
    }

    @Override
    public void startSeeRawData() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 19 bytes with command 0x000F. Offsets follow the actual array lengths, so the
                // port lands at 18 only with a 14-byte id. The result type is 10010.
                byte[] value = new byte[17 + 2];
                int index = 0;
                //开始查看原始数据命令
                byte[] cmdBytes = ByteUtils.short2byte((short) 0x000F);
                System.arraycopy(cmdBytes, 0, value, index, cmdBytes.length);
                index += 2;
                byte[] deviceIdBytes = getDeviceId14Bytes();
                System.arraycopy(deviceIdBytes, 0, value, index, deviceIdBytes.length);
                index += deviceIdBytes.length;
                byte[] deviceTypeBytes = ByteUtils.short2byte(getDeviceType());
                System.arraycopy(deviceTypeBytes, 0, value, index, deviceTypeBytes.length);
                index += deviceTypeBytes.length;
                value[index] = (byte) getDevice().portLeftRight;
                CallbackData cd = postServer(value, (short) 0x000F);
                cd.setType(10010);
                dataCallback(cd);
            }
        });
    }

    /**
     * Empty body; work modes still arrive as type 1044 through parseRespone and parsePost.
     */
    @Override
    public void workModeGet() {
    }

    @Override
    public void stopSeeRawData() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Command 0x0010 with the same layout; the result type is 10012.
                byte[] value = new byte[17 + 2];
                int index = 0;
                //停止查看原始数据命令
                byte[] cmdBytes = ByteUtils.short2byte((short) 0x0010);
                System.arraycopy(cmdBytes, 0, value, index, cmdBytes.length);
                index += 2;
                byte[] deviceIdBytes = getDeviceId14Bytes();
                System.arraycopy(deviceIdBytes, 0, value, index, deviceIdBytes.length);
                index += deviceIdBytes.length;
                byte[] deviceTypeBytes = ByteUtils.short2byte(getDeviceType());
                System.arraycopy(deviceTypeBytes, 0, value, index, deviceTypeBytes.length);
                index += deviceTypeBytes.length;
                value[index] = (byte) getDevice().portLeftRight;
                CallbackData cd = postServer(value, (short) 0x0010);
                cd.setType(10012);
                dataCallback(cd);
            }
        });
    }

    @Override
    public void powerGet() {
        // The battery level comes from the settings HTTP API, not the socket. The result type is
        // 1029, and the status stays 1 unless data.battery.settingValue exists.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> args = new HashMap<>();
                args.put("deviceType", String.valueOf(getDeviceType()));
                args.put("deviceId", String.valueOf(getDevice().deviceId));
                String result = NetUtils.post("/pro/config/device/setting/info/v2", args);
                CallbackData cd = new CallbackData();
                cd.setSender(sender);
                cd.setType(1029);
                cd.setStatus(1);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        int ret = obj.optInt("status");
                        if (ret == 0 && !obj.isNull("data")) {
                            JSONObject datajsb = obj.optJSONObject("data");
                            if (!datajsb.isNull("battery")) {
                                JSONObject batJsb = datajsb.optJSONObject("battery");
                                // The value is cast to byte and saved per user. 0-100 fits; values
                                // above 127 would wrap to negative.
                                if (!batJsb.isNull("settingValue")) {
                                    cd.setStatus(0);
                                    //电量0-100
                                    byte power = (byte) batJsb.optInt("settingValue");
                                    SPUtils.saveWithUserId("z500_power_percent", (int) power);
                                    cd.setResult(power);
                                }
                            }


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                dataCallback(cd);
            }
        });
    }

    @Override
    public void environmentDataGet() {
        // Empty body, sent through the requestServer overload that takes two extra arguments; the
        // result type is 10011.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] body = new byte[0];
                CallbackData cd = requestServer(body, SocketFrame.REQUEST_GET_TEMP_HUMIDITY, (short) 0, 3000);
                cd.setType(10011);
                dataCallback(cd);
            }
        });
    }

    @Override
    protected void parseRespone(CallbackData cd, SocketFrame mAckFrame) {
        // Decodes a reply into cd. Status 0 means success and any other status gives 3; each
        // branch then fills the result by message type, mostly reading offsets after a 2-byte
        // prefix.
        final ByteBuffer bufs = ByteBuffer.wrap(mAckFrame.getMsgContent());

        if (mAckFrame.getMsgStatus() == 0) {
            cd.setStatus(0);
        } else {
            cd.setStatus(3);
        }

        short msgType = mAckFrame.getMsgType();
        LogUtil.e(TAG, "parseRespone================ msgStatus:" + mAckFrame.getMsgStatus() + "msgType:" + mAckFrame.getMsgType());
        // Types 512 and 517 are heartbeat replies. The frame's gallery value becomes the static
        // SocketFrame.ChannelID, which BindTask waits to see non-zero. The result is the raw
        // message status.
        if (msgType == 512 || msgType == 517) {
            // 心跳反馈
            SocketFrame.ChannelID = mAckFrame.getGallery();
            cd.setResult(mAckFrame.getMsgStatus());
            CallbackData collCd;
            if (DeviceType.isZ6(getDeviceType())) {
                // For Z6-type devices a synchronous collection-status request is made from inside
                // this parse, so heartbeat handling waits for that round trip.
                collCd = getCollectStatusSync((byte) device.portLeftRight);
                // Example: the status request fails while isOnLine is true. The status becomes 0
                // and the result -1, so below isMonitorDeviceWorking is set false because -1 is
                // not 1, yet the device is still marked online.
                if (!collCd.isSuccess() && isOnLine()) {
                    // 对采集状态进行兼容处理，如果心跳数据成功就不能把当前状态置为采集失败，使用最后一次采集状态
                    collCd.setStatus(0);
                    collCd.setResult((byte) -1);
                }
            } else {
                // Other types get a fabricated success with result 0. This clears
                // isMonitorDeviceWorking when scene 100 holds the type; their online state stays
                // as it was, because only Z6 types are set online below.
                collCd = new CallbackData();
                collCd.setStatus(0);
                collCd.setResult((byte) 0);
            }

            boolean sceneHasDevice = SceneUtils.hasDevice(100, getDeviceType());
            LogUtil.log(TAG + " parseRespone msgType:" + msgType + ",ChannelID:" + SocketFrame.ChannelID
                    + ",dType:" + getDeviceType() + ",sceneHasDevice:" + sceneHasDevice + ",collStatus:" + collCd);
            // A collection state is applied only when scene 100 contains this device type. The
            // scene status follows it only for Z6 types.
            if (collCd.isSuccess()) {
                if (sceneHasDevice) {
                    GlobalInfo.isMonitorDeviceWorking = (Byte) collCd.getResult() == 1;
                    if (DeviceType.isZ6(getDeviceType())) {
                        GlobalInfo.setSceneStatus(GlobalInfo.isMonitorDeviceWorking);
                    }
                }

                // Z6设备获取采集状态成功，视为在线
                if (DeviceType.isZ6(getDeviceType())) {
                    setOnlineSatus(device.deviceType, (byte) 1, false);
                }
            } else {
                // Reached only by a failed Z6 query while offline, which keeps the device marked
                // offline.
                setOnlineSatus(device.deviceType, (byte) 0, false);
            }
        } else if (msgType == 514) {
            // 模式设定
            cd.setResult(mAckFrame);
        } else if (msgType == 1025) {
            // 设备在线查询

            int position = 2;
            // A 17-byte reply holds the prefix, a 14-byte id and one state byte at 16. Longer
            // replies hold the id at 2-15, the device type at 16-17 and the state at 18.
            bufs.position(position);

            if (bufs.limit() == 17) {
                //占位用，下面取空 字节也得占位，不然后面数据错乱
                byte[] deviceNum = new byte[14];
                bufs.get(deviceNum, 0, deviceNum.length);
                String deviceName = new String(deviceNum);
                position = 16;
                bufs.position(position);
                // The short form returns only the state byte; online state and device type are not
                // updated.
                cd.setResult(bufs.get());
            } else {
                byte[] deviceIdBytes = new byte[14];
                bufs.get(deviceIdBytes, 0, deviceIdBytes.length);
                String deviceId = new String(deviceIdBytes);
                position = 16;
                bufs.position(position);
                short deviceType = bufs.getShort();
                position = 18;
                bufs.position(position);
                byte lineState = bufs.get();

                cd.setDeviceType(deviceType);
                cd.setResult(lineState);

                LogUtil.log(TAG + " parse response online deviceId:" + deviceId + ",dType:" + deviceType + ",lineState:" + lineState);
                // isFromPost is false, so a reply never starts another collection query.
                setOnlineSatus(deviceType, lineState, false);
            }
        } else if (msgType == 1026) {
            // 查询采集状态

            bufs.position(2);

            // Layout after the 2-byte prefix: id 2-15, type 16-17, port 18, collection status 19,
            // and start time at 20-23 as a big-endian int, ByteBuffer's default order.
            byte[] deviceIdBytes = new byte[14];
            bufs.get(deviceIdBytes);
            String deviceId = new String(deviceIdBytes);
            short deviceType = bufs.getShort();
            byte num = bufs.get();
            byte collStatus = bufs.get();
            int startTime = bufs.getInt();
            cd.setResult(collStatus);

            // startCollectTime only follows this manager's own port; a reply for the other port
            // leaves it untouched.
            if (num == device.portLeftRight) {
                startCollectTime = startTime;
            }
            LogUtil.log(TAG + " parseRespone collS dType:" + deviceType
                    + ",collS:" + collStatus + ",num:" + num + ",dNum:" + device.portLeftRight + ",startTime:" + startTime + ",date:" + StringUtil.DATE_FORMAT.format(new Date((long) startTime * 1000)));

            // Only a working status (1) sets the scene status true. A stopped status clears
            // isMonitorDeviceWorking but leaves the scene status as it was.
            if (SceneUtils.hasDevice(100, deviceType)) {
                GlobalInfo.isMonitorDeviceWorking = collStatus == 1;
                if (GlobalInfo.isMonitorDeviceWorking) {
                    GlobalInfo.setSceneStatus(true);
                }
            }
        } else if (msgType == 1027) {
            // Type 1027: the byte at 16 is skipped and the result is the byte at offset 17.
            bufs.position(2);
            byte[] deviceIdBytes = new byte[14];
            bufs.get(deviceIdBytes, 0, deviceIdBytes.length);
            bufs.position(16);
            // 跳过左右编号
            bufs.get();
            cd.setResult(bufs.get());
        } else if (msgType == 1028) {
            cd.setResult(mAckFrame.getMsgContent());
        } else if (msgType == 518) {
            // 设备信息获取
            cd.setResult(mAckFrame);
        } else if (msgType == 935) {
            // 获取设备MAC地址
            bufs.position(2);
            // Six bytes from offset 2 become a hex string. The result is set only for status 0, so
            // a failed reply carries status 3 and no address.
            byte[] macBytes = new byte[6];
            bufs.get(macBytes, 0, macBytes.length);
            String macStr = StringUtil.bytesToHexString(macBytes);

            if (mAckFrame.getMsgStatus() == 0) {
                cd.setResult(macStr);
            }
        } else if (msgType == 929) {
            cd.setResult(mAckFrame);
        } else if (msgType == 1044) {
            // Work-mode replies are parsed from offset 2 with the current device type and reported
            // as type 10008, the same type parsePost uses.
            NoxWorkMode noxWorkMode = new NoxWorkMode();
            LogUtil.logByteBuffer(bufs);
            bufs.position(2);
            noxWorkMode.deviceType = getDeviceType();
            noxWorkMode.parseWorkmode(bufs);
            cd.setType(10008);
            cd.setResult(noxWorkMode);
        } else if (msgType == 1184) {
            // The single byte at offset 2 is mapped by WifiStatus.value2Status.
            bufs.position(2);
            cd.setResult(WifiStatus.value2Status(bufs.get()));
        } else if (msgType == 1029) {
            // Type 1029 reads one byte at offset 4 and keeps it only when the status is 0.
            bufs.position(4);
            byte result = bufs.get();
            if (mAckFrame.getMsgStatus() == 0) {
                cd.setResult(result);
            }
        } else if (msgType == 1031) {
            // A successful 1031 reply marks the device online and reads the bytes at offsets 2 and
            // 3 as temperature and humidity.
            bufs.position(2);
            if (mAckFrame.getMsgStatus() == 0) {
                setOnlineSatus(device.deviceType, (byte) 1, false);
                DataPacket.EnvironmentDataRsp environmentDataRsp = new DataPacket.EnvironmentDataRsp();
                environmentDataRsp.eTemperature = bufs.get();
                environmentDataRsp.eHumidity = bufs.get();
                cd.setResult(environmentDataRsp);
            }
        } else {
            // 其它
            cd.setResult((int) mAckFrame.getMsgStatus());
        }
    }

    @Override
    protected void parseAck(CallbackData cd, SocketFrame mAckFrame) {
        // Acks carry only a status: 0 maps to success and anything else to status 3. Both branches
        // set the status as a Short result.
        short msgType = mAckFrame.getMsgType();
        short msgStatus = mAckFrame.getMsgStatus();
        if (msgStatus == 0) {
            cd.setStatus(0);
        } else {
            cd.setStatus(3);
        }
        if (msgType == 0x0100) {
            cd.getNotifyType();
            cd.setResult(msgStatus);
        } else {
            cd.setResult(msgStatus);
        }
    }

    @Override
    public void parsePost(SocketFrame mPostFrame) {
        // Every branch ends at the single dataCallback at the bottom. The type defaults to the
        // message type and the notify type to 1; no success check is made, because pushed frames
        // always get status 0.
        short msgType = mPostFrame.getMsgType();
        ByteBuffer bufs = ByteBuffer.wrap(mPostFrame.getMsgContent());

        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setStatus(0);
        cd.setType(msgType);
        cd.setNotifyType(1);
        // 通知大类型
        if (msgType == 0x0100) {
            // 得类型
            short tmpType = bufs.getShort();
            LogUtil.log(TAG + " parsePost server postType:" + tmpType);
            // The 2-byte sub-type becomes the notify type, so listeners can tell notices apart
            // while the callback type stays 0x0100.
            cd.setNotifyType(tmpType);
            switch (tmpType) {
                case (short) 0x0021:
                    // 设备升级通知
                    byte[] tmpDevNum = new byte[14];
                    bufs.get(tmpDevNum, 0, tmpDevNum.length);
                    String strDevNum = new String(tmpDevNum, 0, tmpDevNum.length);
                    short deviceType = bufs.getShort();
                    byte postStatus = bufs.get();
                    byte upProgress = bufs.get();

                    LogUtil.log(TAG + " parsePost upgrade notice-----deviceId:" + strDevNum + ",deviceType:" + deviceType + ",state:" + postStatus + ",progress:" + upProgress);
                    // DEVICE_UPGRADING turns on at the first notice with state 0 and off at the
                    // first non-zero state; repeated notices with the same state change nothing.
                    if (!GlobalInfo.DEVICE_UPGRADING && postStatus == 0) {
                        GlobalInfo.DEVICE_UPGRADING = true;
                    } else if (GlobalInfo.DEVICE_UPGRADING && postStatus != 0) {
                        GlobalInfo.DEVICE_UPGRADING = false;
                    }

                    cd.setResult(mPostFrame);
                    break;
                case (short) 0x0022:
                    // 得到历史数据
                    int dataSize = bufs.getInt();
                    // The 4-byte value after the sub-type is passed on as the result.
                    LogUtil.logE("POST_SERVER_HAD_SLEEPDATA-数据：" + dataSize);
                    LogUtil.log(TAG + " parsePost server has data:" + dataSize);
                    cd.setResult(dataSize);
                    break;
                case (short) 0x0050:
                    // 历史数据上传状态
                    byte uploadPro = bufs.get();
                    // One byte after the sub-type is passed on as the result.
                    LogUtil.logTemp(TAG + "   历史数据上传状态：" + uploadPro);
                    LogUtil.log(TAG + " parsePost upload data state:" + uploadPro);
                    cd.setResult(uploadPro);
                    break;
                case (short) 0x0057:
                    //响铃通知，以清醒标志回调给UI
                    LogUtil.logTemp(TAG + "收到响铃通知");

                    // A separate type 10001 callback carries a RealTimeBean with only the wake
                    // flag set. The outer callback is still dispatched afterwards, with no result.
                    CallbackData callbackData1 = new CallbackData();
                    callbackData1.setSender(sender);
                    callbackData1.setType(10001);
                    callbackData1.setStatus(0);
                    RealTimeBean rt0 = new RealTimeBean();
                    rt0.setDeviceState(getDeviceType());
                    rt0.setWakeFlag(1);
                    callbackData1.setResult(rt0);
                    dataCallback(callbackData1);
                    break;
                case (short) 0x0058:
                    //结束助眠通知，以入睡标志回调给UI
                    LogUtil.logTemp(TAG + "收到助眠结束通知");
                    // Same as the ring notice, but with the sleep flag set.
                    CallbackData callbackData2 = new CallbackData();
                    callbackData2.setSender(sender);
                    callbackData2.setType(10001);
                    callbackData2.setStatus(0);
                    RealTimeBean rt1 = new RealTimeBean();
                    rt1.setDeviceState(getDeviceType());
                    rt1.setSleepFlag(1);
                    callbackData2.setResult(rt1);
                    dataCallback(callbackData2);
                    break;
                default:
                    cd.setResult(mPostFrame);
                    break;
            }
        } else if (msgType == MSG_TYPE_REALDATA) {
            // 实时数据的获取,并且通知当前界面
            bufs.position(2 + 12);
            // Real-time frames hold the device type at 14-15, a record count byte at 17 and
            // records from offset 18 on. Any such frame marks that type online.
            short deviceType = bufs.getShort();
            setOnlineSatus(deviceType, (byte) 1, false);
            bufs.position(2 + 12 + 3);
            byte mDataSize = bufs.get();
            ArrayList<RealTimeBean> list = new ArrayList<>();
            for (int i = 0; i < mDataSize; i++) {
                // Each call consumes one record from bufs, so if the count exceeds the records
                // present, ByteBuffer throws BufferUnderflowException.
                RealTimeBean rt = RealTimeBean.byte2RealTimeBean(bufs);
                rt.setDeviceState(deviceType);
                list.add(rt);
                // This changes the object already added to the list, so list entries carry scene
                // 100's monitor device type rather than the frame's type.
                rt.setDeviceState(SceneUtils.getMonitorDeviceType(100));
                // Records with a wake or sleep flag are also sent alone as type 10001 callbacks,
                // before the whole list goes out as type 7.
                if(rt.getWakeFlag() == 1 || rt.getSleepFlag()==1){
                    if(rt.getWakeFlag() == 1){
                        LogUtil.logTemp(TAG + "收到清醒标志====================");
                    }else if(rt.getSleepFlag()==1){
                        LogUtil.logTemp(TAG + "收到入睡标志====================");
                    }

                    CallbackData callbackData = new CallbackData();
                    callbackData.setSender(sender);
                    callbackData.setType(10001);
                    callbackData.setStatus(0);
                    callbackData.setResult(rt);
                    dataCallback(callbackData);
                }
            }
            cd.setType(7);
            cd.setResult(list);
        } else if (msgType == 1044) {
            NoxWorkMode noxWorkMode = new NoxWorkMode();
            LogUtil.logByteBuffer(bufs);
            // Pushed work modes are parsed with device type 2, whereas replies use the current
            // device type.
            noxWorkMode.deviceType = 2;
            noxWorkMode.parseWorkmode(bufs);
            cd.setType(10008);
            cd.setResult(noxWorkMode);
        } else if (msgType == 1286) {
            // Type 1286 frames are decoded by RestonPacket and reported as type 29.
            cd.setType(29);
            RestonPacket.MsgRealRawUpReport msgsleep = new RestonPacket.MsgRealRawUpReport();
            msgsleep.parseBufferMattress(bufs);
            cd.setResult(msgsleep);
        } else if (msgType == 1025) {
            // 设备在线通知
            byte[] deviceIdBytes = new byte[14];
            // Pushed online notice: id 0-13, type 14-15, state 16, with no prefix. isFromPost true
            // lets setOnlineSatus request the collection status when the device comes online.
            bufs.get(deviceIdBytes, 0, deviceIdBytes.length);
            String deviceId = new String(deviceIdBytes);
            bufs.position(14);
            short deviceType = bufs.getShort();
            bufs.position(16);
            byte lineState = bufs.get();
            cd.setDeviceType(deviceType);
            cd.setResult(lineState);
            LogUtil.log(TAG + " parsePost online deviceId:" + deviceId + ",deviceType:" + deviceType + ",lineState:" + lineState);
            setOnlineSatus(deviceType, lineState, true);
        } else if (msgType == 1026) {
            // 采集状态通知
            bufs.get(new byte[14]);
            // Pushed collection status: id 0-13 and port 16 are skipped; type 14-15, status 17 and
            // start time 18-21 are read. Unlike the reply, it never updates startCollectTime or
            // GlobalInfo.
            short deviceType = bufs.getShort();
            // 跳过左右编号
            bufs.get();
            byte collStatus = bufs.get();
            int startTime = bufs.getInt();
            LogUtil.log(TAG + " parse post coll state dType:" + deviceType + ",collS:" + collStatus
                    + ",startTime:" + startTime + ",date:" + StringUtil.DATE_FORMAT.format(new Date((long) startTime * 1000)));
            cd.setType(10002);
            cd.setResult(collStatus);
        } else {
            cd.setResult(mPostFrame);
        }
        // The single dispatch point for every pushed frame, including the 0x0057 and 0x0058
        // notices after their extra callbacks.
        dataCallback(cd);
    }

    /**
     * isOnLine follows every call whatever the device type, but GlobalInfo's online state changes
     * only when scene 100 contains the type. Example: state 1 for a type absent from scene 100
     * sets isOnLine true and nothing else.
     */
    private void setOnlineSatus(short deviceType, byte onlineStatus, boolean isFromPost) {
        isOnLine = onlineStatus == (byte)1;
        if (SceneUtils.hasDevice(100, deviceType)) {
            GlobalInfo.setDeviceOnLineState(onlineStatus);
            // Only pushed online notices start an asynchronous collection-status query; replies
            // and heartbeats pass false, so they never start one.
            if (isOnLine && isFromPost) {
                collectStatusGet();
            }
        }
    }

    public boolean isOnLine() {
        return isOnLine;
    }

    /**
     * Runs the whole bind on a background thread and reports progress as type 20001 callbacks, up
     * to 100 on success. -1 means no SSID was set and -4 means failure.
     */
    class BindTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Current progress, published and then incremented by runProgress and toProgress. Each
         * wait loop also uses it as its timeout counter.
         */
        private int mProgress;
        /**
         * Read by isBinding; set true in onPreExecute and false in onPostExecute.
         */
        private boolean running;
        /**
         * 每次前进的步长时间（毫秒）
         */
        private int mConfigStep = 500;

        /**
         * When true, uploadBindInfo skips the account bind call and configDeviceAfterBindSync is
         * not run.
         */
        private boolean isChangeWifi;//是否是更改wifi

        public BindTask(boolean isChangeWifi) {
            LogUtil.eThrowable(TAG, "BindTask==============" + " isChangeWifi:" + isChangeWifi);
            this.isChangeWifi = isChangeWifi;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setRunning(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Z6模式下，需要先连接，才能获取设备信息

            LogUtil.log(TAG + " bind device dType:" + getDeviceType() + ",connS:" + getConnectionState() + ",isChangeWifi:" + isChangeWifi);
            // Progress restarts at 0 on each run, and the waits below measure time by it.
            mProgress = 0;

            //连接设备wifi
            if (!isConnected()) {
                // Without a connection, the socket is opened to the current Wi-Fi gateway address
                // on port 65532 with login turned off.
                String host = WiFiUtil.getGatewayIP();
                setNeedLogin(false);
                connectDevice(host, 65532);

                //等待连接
                while (mProgress < 30 && !isConnected()) {
                    // Each pass sleeps 500 ms and adds one, so starting from 0 this wait ends at
                    // progress 30 after about 15 s.
                    SystemClock.sleep(mConfigStep);
                    runProgress(30);
                }
            }

            // Everything below needs the gateway socket; without it, control drops to the
            // connect-failure exit.
            if (isConnected()) {
                // With no target SSID, progress -1 is published and the task ends as a success
                // without configuring anything.
                if (TextUtils.isEmpty(device.wifiSsid)) {
                    LogUtil.log(TAG + " bind device ssid empty");
                    publishProgress(-1);
                    return true;
                }

                // Server address, device info and MAC are handled in that order. Their results are
                // not checked; only the device fields they fill are used later.
                netSet();
                getDeviceInfo();
                getMacAddress();
                LogUtil.log(TAG + " bind device ssid:" + device.wifiSsid + ",addr:" + device.address);

                // Up to 5 attempts. Each one nudges progress, but runProgress(30) stops advancing
                // once progress passes 30.
                int tryCount = 5;
                boolean isWifiConfigOk = false;
                for (int i = 0; i < tryCount; i++) {
                    CallbackData cb = wifiConfigSet(device.wifiSsid, device.wifiPsw);
                    LogUtil.log(TAG + " mattress config wifi i:" + i + ",cd:" + cb);
                    runProgress(30);
                    if (cb.isSuccess()) {
                        isWifiConfigOk = true;
                        break;
                    }
                }

                if (!isWifiConfigOk) {
                    LogUtil.log(TAG + " bind device config wifi fail");
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, getDevice().deviceType, mContext.getString(R.string.bind_device_fail4));
                    return false;
                }

                // Closes the gateway link and turns login back on before switching networks, so
                // the next connectDevice runs with login.
                disconnect();
                setNeedLogin(true);
                // Saved Android Wi-Fi configurations store SSIDs in double quotes, so the name is
                // quoted to look one up.
                String wifiName = "\"" + device.wifiSsid + "\"";
                WifiConfiguration config = WiFiUtil.getWifiConfiguration(wifiName);
                WifiManager manager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                // -2 marks missing connection info. Real network ids are non-negative, so only
                // those are disabled below.
                int curNetId = info == null ? -2 : info.getNetworkId();//-2错误标识
                LogUtil.log(TAG + " handler success config:" + (config == null) + ",ssid:" + device.wifiSsid
                        + ",curNetId:" + curNetId);

                //连已经配置过的wifi
                if (config != null) {
                    //断开当前网络
                    if (curNetId >= 0) {
                        // Leaves the current network before the saved one is enabled with
                        // disableOthers set to true.
                        manager.disableNetwork(curNetId);
                    }
                    //连上配置过的wifi
                    manager.enableNetwork(config.networkId, true);
                } else {
                    //没有配置过此wifi，
                    WifiConfiguration wifiInfoConfig = WiFiUtil.createWifiInfo(device.wifiSsid, device.wifiPsw, 1);
                    // addNetwork returns -1 on failure. In that case nothing is switched, and the
                    // wait below runs until progress 80.
                    int netId = manager.addNetwork(wifiInfoConfig);
                    LogUtil.log(TAG + " handler new wifiConfig networkId:" + netId);
                    if (netId != -1) {
                        //断开当前网络
                        if (curNetId >= 0) {
                            manager.disableNetwork(curNetId);
                        }
                        //重新连接网络
                        manager.enableNetwork(netId, true);
                    }
                }

                //等待手机连上新的wifi
                while (mProgress < 80 && !NetUtils.isWifiConnected(mContext)) {
                    // Waits for any Wi-Fi connection, ending at progress 80 at the latest.
                    SystemClock.sleep(mConfigStep);
                    runProgress(80);
                }

                // If Wi-Fi came up quickly, progress is still walked to 40 at 500 ms a step, so at
                // least that point is reached before the socket connects.
                if (NetUtils.isWifiConnected(mContext) && mProgress < 40) {
                    while (mProgress < 40) {
                        SystemClock.sleep(mConfigStep);
                        runProgress(40);
                    }
                }

                if (NetUtils.isWifiConnected(mContext)) {
                    //连接socket
                    LogUtil.log(TAG + " config ok connect---------isChangeWifi:" + isChangeWifi);
                    // The no-argument connectDevice now runs with login on.
                    connectDevice();
                    // The channel wait runs only when connectDevice did not connect at once. It
                    // ends when the socket is connected with a non-zero ChannelID from a
                    // heartbeat, or at progress 90.
                    if (!isConnected()) {
                        //连接成功并且解析心跳拿到ChannelID
                        while (mProgress < 90 && !(isConnected() && (SocketFrame.ChannelID != 0))) {
                            SystemClock.sleep(mConfigStep);
                            runProgress(90);
                        }
                    }
                    boolean isMilkyConfigSuccess = true;
                    // On a new bind, type 26 needs the pre-bind HTTP call, and a failure there
                    // ends the task.
                    if (getDeviceType() == 26 && !isChangeWifi) {
                        //如果是milky,绑定之前需要执行http
                        isMilkyConfigSuccess = configBeforeBind();
                    }
                    if (isMilkyConfigSuccess) {
                        //设备连接服务器
                        LogUtil.log(TAG + " config ok attendDeviceNetWork---------");
                        // The device is asked to join the network, then isOnLine is polled.
                        // setOnlineSatus sets it from heartbeats, online replies and pushes.
                        attendDeviceNetWork(getDevice().deviceId, getDeviceType());

                        //等待设备上线
                        LogUtil.log(TAG + " config ok wait online---------");
                        // This limit is 30 s of clock time, unlike the progress limits above;
                        // progress keeps ticking toward 99 meanwhile.
                        long startTime = System.currentTimeMillis();
                        long waitTime = startTime;
                        int timeout = 30000;
                        while (true) {
                            if (waitTime - startTime >= timeout) {
                                break;
                            }
                            if (isOnLine()) {
                                break;
                            }
                            SystemClock.sleep(mConfigStep);
                            waitTime = System.currentTimeMillis();
                            runProgress(99);
                        }
                        LogUtil.log(TAG + " config ok wait online:" + isOnLine());
                        if (isOnLine()) {
                            // A failed upload fails the whole task even though the device is
                            // online.
                            CallbackData cb = uploadBindInfo(getDevice(), isChangeWifi);
                            if (!cb.isSuccess()) {
                                //在线但是上传服务器失败
                                return false;
                            } else {

                                if (!isChangeWifi) {
                                    // Stores the online state and applies the schedule, for new
                                    // binds only.
                                    GlobalInfo.setDeviceOnLineState(isOnLine() ? 1 : 0);
                                    //绑定后同步设备配置
                                    configDeviceAfterBindSync();
                                }
                                // Saved for both new binds and Wi-Fi changes, keyed by device
                                // type.
                                SPUtils.saveWithUserId("wifi_name_change_result" + device.deviceType, isOnLine());

                                // Walks progress to 100 at 20 ms a step before reporting success.
                                toProgress(100);
                                return true;
                            }
                        } else {
                            LogUtil.log(TAG + " bind device not online------");
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            // Reached only when no socket connection came up through the gateway.
            LogUtil.log(TAG + " bind device connect fail---------");
            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1,
                    StatisticsLog.getCurrentPlayTime(), 5, getDevice().deviceType, mContext.getString(R.string.bind_device_fail4));
            return false;
        }

        /**
         * Publishes the current value and then increments it, but only while it is at most the
         * limit. Example: at 30 with limit 30 it publishes 30 and moves to 31; later calls with
         * limit 30 do nothing.
         */
        private void runProgress(int progress) {
            if (mProgress <= progress) {
                publishProgress(mProgress++);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // AsyncTask calls this on the main thread, so dataCallback runs there for published
            // values.
            int value = values[0];
            handleProgress(value);
        }

        /**
         * -4 becomes status 3 with no result; every other value, including -1, is a status 0
         * result.
         */
        private void handleProgress(int progress) {
            LogUtil.logTemp(TAG + "   绑定进度：" + progress);
            CallbackData cd = new CallbackData();
            cd.setSender(sender);
            cd.setType(20001);

            // -4 表示绑定失败
            if (progress == -4) {
                cd.setStatus(3);
            } else {
                cd.setStatus(0);
                cd.setResult(progress);
            }
            dataCallback(cd);
        }

        /**
         * Publishes every value from the current one through end inclusive.
         */
        private void toProgress(int end) {
            while (mProgress <= end) {
                publishProgress(mProgress++);
                SystemClock.sleep(20);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result reports -4. For Z5-type devices, configAfterBindFail also runs on the
            // shared executor, because it makes network calls and onPostExecute runs on the main
            // thread.
            if (!result) {
                handleProgress(-4);
                if (DeviceType.isZ5(getDeviceType())) {
                    DeviceManager.sTheadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            //绑定z5时候，绑定失败需要执行http请求
                            configAfterBindFail();
                        }
                    });
                }
            }
            // Cleared last, so isBinding stays true until the failure handling above has been
            // dispatched.
            setRunning(false);
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

}
