/*
 * Drives a mattress device that is set up over BLE and then reached through a cloud server over
 * TCP, with the same SocketFrame messages carried on both links. Binding runs as a background
 * AsyncTask in this order: BLE connect, Wi-Fi credential push, Wi-Fi status polling, a switch to
 * TCP, a wait for an online report, and then HTTP upload of the bind details. The shared field
 * mConnectType decides whether connection checks, disconnects and frame sending go to BleHelper or
 * to the socket superclass. Responses and server pushes are decoded into CallbackData and
 * delivered through dataCallback, and online reports update isOnLine, which the bind task polls.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.WifiStatus;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.BleHelper;
import com.renledex.xiangshui.devicemanager.ble.reston.RestonPacket;
import com.renledex.xiangshui.devicemanager.interfs.IBleCallBack;
import com.renledex.xiangshui.devicemanager.interfs.IBleManager;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.devicemanager.socket.SocketFrame;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.bean.SceneConfigReston;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.SelectDeviceTool;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.BluetoothUtil;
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
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One class serves three roles: socket manager, BLE callback target and BLE manager. BLE bytes
 * therefore enter the same frame decoding path as TCP bytes, and the overridden request builders
 * work on either link depending on mConnectType.
 */
public class WifiMattressManager extends SocketManager implements IMonitorManager, IBleCallBack, IBleManager {


    /**
     * Set once in the constructor, which also registers this manager with it. Scan results,
     * received bytes and state changes come back through onLeScan, handleLeData and
     * onBleStateChanged.
     */
    protected BleHelper mBleHelper;

    //--------------------------------------
    @Override
    public void disconnect() {
        // Closes both links: the socket link through the superclass and the BLE link through the
        // helper.
        super.disconnect();
        mBleHelper.disconnect(this);
    }

    @Override
    public void disconnect(DeviceManager.ConnectType type) {

        // Only the named link is closed and the other is left as it is. The BLE branch uses the
        // helper's two-argument disconnect.
        if (type == DeviceManager.ConnectType.BLE){
            mBleHelper.disconnect(this, false);
        }else{
            super.disconnect();
        }
    }
    //--------------------------------------
    @Override
    public void connectDevice(DeviceManager.ConnectType connectType){
        // The type is stored before connecting, so later isConnected, isDeviceConnected and
        // sendFrameList calls are routed to the link just chosen.
        mConnectType = connectType;
        if (connectType == DeviceManager.ConnectType.TCP){
            super.connectDevice();
        }else{
            connectBleDevice();
        }
    }
    /**
     * Receives mattress devices found by scans that are not reconnect scans. onLeScan skips it
     * while isReconnect is true.
     */
    protected BleManager.DeviceFoundListener deviceListener;
    @Override
    public void setDeviceListener( BleManager.DeviceFoundListener listener){
        this.deviceListener = listener;
    }
    //--------------------------------------
    @Override
    public boolean isBluetoothOpen() {
        return mBleHelper.isBluetoothOpen();
    }
    /**
     * Set to true by connectBleDevice before it scans for the known device, and false when
     * connectDevice(Device) starts a direct BLE connect. While it is true, onLeScan connects to a
     * match instead of reporting it, and a STOP_SCAN with no match makes callbackState fall back
     * to a direct connect.
     */
    private boolean isReconnect;
    @Override
    public boolean isConnected(){
        //Ble
        if (mConnectType == DeviceManager.ConnectType.BLE){
            // In BLE mode the check also requires that the helper's connected address is this
            // device's address, so a link to another BLE device does not count.
            return isDeviceConnected();
        }
        return super.isConnected();
    }

    //--------------------------------------
    private BindTask mBindTask;
    /**
     * Any earlier BindTask gets cancel(true) before a new one starts. The new task runs on
     * AsyncTask's thread pool executor rather than the serial default, so its long blocking loops
     * do not hold up other serial AsyncTasks.
     */
    public void bind(boolean isChangeWifi){
        if (mBindTask != null) {
            mBindTask.cancel(true);
        }
        mBindTask = new BindTask(isChangeWifi);
        mBindTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Progress values are published through publishProgress and handed to handleProgress on the UI
     * thread. The phases cap progress at 30 for the BLE connect, 90 for Wi-Fi polling and the TCP
     * reconnect, and 99 for the online wait, and a successful upload then runs it to 100. -1 means
     * no SSID is set, and a false result is reported as -4.
     */
    class BindTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Read through isRunning by isBinding. It becomes true in onPreExecute and false in
         * onPostExecute.
         */
        private boolean running;
        /**
         * Holds the next value to publish. It also bounds the connect wait loops, because
         * runProgress only advances it while it is at or below the phase cap.
         */
        private int mProgress;
        private WifiMattressManager mManager;
        /**
         * Sleep in milliseconds between polls. Example for the BLE connect wait: starting from 0,
         * runProgress(30) raises mProgress once per pass, so the loop ends after about 30 passes,
         * roughly 30 × 400 ms = 12 s, if the link never comes up.
         */
        private int mConfigStep = 400;
        private boolean isChangeWifi;

        public BindTask(boolean isChangeWifi){
            super();
            this.isChangeWifi = isChangeWifi;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setRunning(true);
            // Every bind step goes through the manager that DeviceManager returns for this
            // manager's device, cast to this class.
            mManager = (WifiMattressManager)DeviceManager.getManager(mContext,WifiMattressManager.this.device);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            LogUtil.logTemp(TAG + "   开始绑定,绑定设备类型：" + mManager.getDeviceType() + "   现在连接方式：" + mManager.mConnectType + "   连接状态：" + mManager.getConnectionState());
            // BLE mode is forced before the first isConnected check, so the check tests the BLE
            // link and not a socket that may still be open.
            mManager.mConnectType = DeviceManager.ConnectType.BLE;
            // 连接蓝牙
            mProgress = 0;
            if (!mManager.isConnected()){
                mManager.connectDevice(DeviceManager.ConnectType.BLE);
                // Polls until BLE is up or progress reaches the cap of 30; the time arithmetic is
                // shown on mConfigStep.
                while(mProgress < 30 && !mManager.isConnected() ){
                    SystemClock.sleep(mConfigStep);
                    runProgress(30);
                }
            }
            // Checks again after the wait, because a link that never came up, or a mode that
            // another call changed, must end the bind here.
            if (mManager.mConnectType == DeviceManager.ConnectType.BLE && mManager.isConnected()){
                if (!TextUtils.isEmpty(device.wifiSsid)) {
                    LogUtil.logTemp(TAG + "  设置Wifi，SSID:" + device.wifiSsid +  "   PSW:******");
                    boolean configResult = false;
                    // Makes at most five wifiConfigSet attempts and stops at the first success.
                    // Each attempt adds one capped progress step, so the bar keeps moving even
                    // when the device is slow to answer.
                    for (int i = 0; i < 5; i++) {
                        CallbackData cd = mManager.wifiConfigSet(device.wifiSsid, device.wifiPsw);
                        LogUtil.log(TAG + " mattress config wifi i:" + i + ",cd:" + cd);
                        LogUtil.logTemp(TAG + "  设置Wifi，次数：" + i +  "   结果：" + cd.isSuccess() + "   状态：" + cd.getStatus());
                        runProgress(30);
                        if (cd.isSuccess()) {
                            configResult = true;
                            break;
                        }
                    }
                    // If all five attempts fail, a statistic is recorded and the task returns
                    // false, which onPostExecute turns into progress -4.
                    if (!configResult) {
                        LogUtil.logTemp(TAG + "  设置wifi失败");
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, mManager.getDevice().deviceType, mContext.getString(R.string.bind_device_fail4));
                        return false;
                    }
                } else {
                    LogUtil.logTemp(TAG + "  设置Wifi，wifi帐号为空，需要设置wifi帐号和密码");
                    // With no stored SSID the task publishes -1 and ends with true, so no -4
                    // follows. handleProgress delivers -1 as status 0 with result -1, and the
                    // listener can then ask for Wi-Fi credentials.
                    publishProgress(-1);
                    return true;
                }
            } else {
                LogUtil.logTemp(TAG + "  设备连接不上");
                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, mManager.getDevice().deviceType, mContext.getString(R.string.bind_device_fail4));
                return false;
            }
            // 查询设备是否连上wifi
            boolean wifiConnectResult = false;
            // A fixed 5 s pause lets the device join the network before polling begins.
            // wifiConnectResult is still false here, so only time ends the loop. mProgress is
            // published without a cap, about 12 or 13 steps at 400 ms each.
            long startTime = System.currentTimeMillis();
            long currentTime = System.currentTimeMillis();
            while (currentTime - startTime < 5000 && !wifiConnectResult) {
                SystemClock.sleep(mConfigStep);
                currentTime = System.currentTimeMillis();
                publishProgress(mProgress++);
            }

            startTime = System.currentTimeMillis();
            currentTime = System.currentTimeMillis();
            // Polls for up to 30 s. Success needs both a status-0 reply and WifiStatus.CONNECTED.
            // Each wifiStatusGet call may itself wait up to 10 s for BLE and also sends netSet and
            // getDeviceMDID, so one pass can take much longer than 400 ms.
            while (currentTime - startTime < 30 * 1000 && !wifiConnectResult) {
                CallbackData cd = mManager.wifiStatusGet();
                WifiStatus status = (WifiStatus) cd.getResult();
                boolean success = cd.isSuccess() && status == WifiStatus.CONNECTED;
                if (success) {
                        wifiConnectResult = true;
                        // isOnLine is cleared here, so the online wait further down ends only on a
                        // new report processed by setOnlineSatus after this point.
                        isOnLine = false;
                        break;
                }
                SystemClock.sleep(mConfigStep);
                currentTime = System.currentTimeMillis();
                runProgress(90);
            }
            LogUtil.log(TAG + " mattress wifiConnectResult:" + wifiConnectResult + ",isOnLine:" + isOnLine);

            LogUtil.logTemp(TAG + "   查询WIFI是否连上结果：" + wifiConnectResult);

            // The Wi-Fi outcome is stored under a user-scoped key per device type, whether it
            // succeeded or not.
            SPUtils.saveWithUserId("wifi_name_change_result" + device.deviceType, wifiConnectResult);
            if (wifiConnectResult) {
                // Drops both links and reconnects over TCP. If the first attempt is not yet
                // connected, the code retries and then waits until progress reaches 90 or the
                // socket is up with a nonzero SocketFrame.ChannelID. parseRespone sets that
                // channel only when it handles a 512 or 517 response, so the wait also covers that
                // exchange.
                mManager.disconnect();
                mManager.connectDevice(DeviceManager.ConnectType.TCP);
                if (!mManager.isConnected()){
                    mManager.connectDevice(DeviceManager.ConnectType.TCP);
                    while(
                            mProgress < 90
                            && (!mManager.isConnected() || SocketFrame.ChannelID==0)){
                        SystemClock.sleep(mConfigStep);
                        runProgress(90);
                    }
                }
                // Calls attendDeviceNetWork with the device id and type once the TCP wait is over,
                // then waits up to 30 s for isOnLine. setOnlineSatus sets isOnLine from a 1025
                // push, from a 1025 response, or from a 512/517 response that is followed by a
                // successful collection-state query.
                mManager.attendDeviceNetWork(getDevice().deviceId,getDeviceType());

                startTime = System.currentTimeMillis();
                currentTime = System.currentTimeMillis();
                while(currentTime - startTime < 30 * 1000 && !isOnLine){
                    SystemClock.sleep(mConfigStep);
                    currentTime = System.currentTimeMillis();
                    runProgress(99);
                }
                // A new bind also pushes the default auto-monitor schedule through
                // configDeviceAfterBindSync, which a Wi-Fi change skips. toProgress(100) then
                // moves the bar through every remaining value.
                if (isOnLine){
                    CallbackData      cd = uploadBindInfo(mManager.getDevice(), isChangeWifi);
                    if (cd.isSuccess()){
                        if (!isChangeWifi){
                            configDeviceAfterBindSync();
                        }
                        toProgress(100);
                        return true;
                    }
                }else{
                    LogUtil.logTemp(TAG +"   未收到服务器通知设备上线");
                }
            }else{
                // The device never reported a connected Wi-Fi status, so a statistic is recorded
                // and the bind fails.
                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, mManager.getDevice().deviceType, mContext.getString(R.string.device_connect_fail_log));
                return false;
            }
            // Reached when no online report came in time, or when uploadBindInfo did not succeed.
            // Both cases end as progress -4.
            return false;
        }

        /**
         * Publishes at most one step per call and does nothing once mProgress is past max.
         * Example: with mProgress at 31 and max 30, nothing is sent.
         */
        private void runProgress(int max){
            if (mProgress <= max ) {
                publishProgress(mProgress++);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int progress = values[0];
            handleProgress(progress);
        }

        /**
         * Wraps each progress value in CallbackData of type 20001 for dataCallback. -4 becomes
         * status 3 with no result, and every other value, -1 included, becomes status 0 with the
         * value as its result.
         */
        private void handleProgress(int progress) {
            LogUtil.logTemp(TAG + "   绑定进度：" + progress);
            CallbackData data = new CallbackData();
            data.setSender(sender);
            data.setType(20001);
            // -4 表示绑定失败
            if (progress == -4){
                data.setStatus(3);
            } else{
                data.setStatus(0);
                data.setResult(progress);
            }
            dataCallback(data);
        }

        /**
         * Publishes each value from mProgress up to to, inclusive, 20 ms apart. Example: from 95
         * it sends 95 to 100, six updates in about 120 ms.
         */
        private void toProgress(int to){
            while (mProgress <= to ) {
                publishProgress(mProgress++);
                SystemClock.sleep(20);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Only failure is reported here, as -4. Successful paths have already published their
            // last value.
            if (!aBoolean){
                handleProgress(-4);
            }
            setRunning(false);
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    /**
     * Protected so instances come from getInstance. Registering as a BLE listener here means each
     * new instance receives helper callbacks from the moment it is built.
     */
    protected WifiMattressManager(Context context) {
        super(context);
        mBleHelper = BleHelper.getInstance(context);
        registerBleListener();
    }

    protected void registerBleListener() {
        mBleHelper.registListener(this);
    }
    /**
     * Created lazily under the class lock in getInstance. release clears it, so the next
     * getInstance builds and registers a new instance.
     */
    private static WifiMattressManager sManager;

    protected static synchronized WifiMattressManager getInstance(final Context context) {
        if (sManager == null) {
            sManager = new WifiMattressManager(context);
        }
        return sManager;
    }
    /**
     * Returns false when no bind has ever started.
     */
    public boolean isBinding() {
        return mBindTask == null?false:mBindTask.isRunning();
    }
    @Override
    public void release() {
        super.release();
        sManager = null;
    }

    /**
     * Written by setOnlineSatus (true only for state 1) and cleared by the bind task before it
     * waits. Read by the bind task's online wait and by isOnLine().
     */
    private boolean isOnLine = false;
    /**
     * 查询设备状态
     * @return
     */
    public CallbackData wifiStatusGet() {
        //尝试连接
        mConnectType = DeviceManager.ConnectType.BLE;

        // Switches to BLE and, if the link is down, starts a connect and checks once a second for
        // up to 10 s. If it is still down, a timeout result for message 1184 is returned without
        // sending anything.
        if (!isConnected()){
            connectDevice(DeviceManager.ConnectType.BLE);
            long startTime = System.currentTimeMillis();
            long currentTime = System.currentTimeMillis();
            while (currentTime - startTime < 10 * 1000 && !isConnected()){
                SystemClock.sleep(1000);
                currentTime = System.currentTimeMillis();
            }
            if (!isConnected()){
                LogUtil.logTemp(TAG + "   设备未连接上");
                return CallbackData.timeOutData(sender, 1184);
            }
        }
        // netSet and getDeviceMDID run before every status query. Their results are not checked,
        // so a failure in either does not stop the 1184 request.
        netSet();
        getDeviceMDID();

        // parseRespone reads the reply to 1184 as a WifiStatus from content byte 2.
        CallbackData cd = requestServer((short) 1184);
        LogUtil.logTemp(TAG + "   查询设备状态：" + cd.getResult());
        return cd;
    }

    /***
     * 设置设备要连接的云服务器地址
     * @return
     */
    public boolean netSet()  {
        // The 34-byte payload holds the server address string from byte 0, with unused bytes left
        // zero, and the port as a short in bytes 32–33. The address must fit in 32 bytes, or the
        // port overwrites its end, and anything over 34 bytes makes arraycopy throw.
        byte[] content = new byte[34];
        byte[] contentByte = WebUrlConfig.SOCKET_ADRESS.getBytes();
        System.arraycopy(contentByte, 0, content, 0, contentByte.length);
        byte[] portByte = ByteUtils.short2byte((short) WebUrlConfig.SOCKET_PORT);
        //填充服务器端口
        System.arraycopy(portByte, 0, content, 32, portByte.length);
        CallbackData cd = requestServer(content, SocketFrame.REQUEST_SET_SERVER_ADDRESS);
        return cd.isSuccess();
    }

    //获取设备的ID和版本
    public String getDeviceMDID(){
        // parseRespone passes the whole 514 frame through. A leading status short of 0 is
        // required. The id is 13 characters from offset 2, and the short at offset 18 times 0.01
        // gives the version. Example: raw 123 gives 1.23f, and Math.round(123.0)/100 gives the
        // name "1.23". On any failure "" is returned and the device is left as it was.
        CallbackData cd =  requestServer((short) 514);
        if (cd.isSuccess()){
            SocketFrame packet = (SocketFrame)cd.getResult();
            int len = packet.getMsgContent().length;
            if ( ByteUtils.byte2short(packet.getMsgContent(), 0)== 0){
                String deviceId = new String(packet.getMsgContent(),2,13);
                LogUtil.logTemp(TAG + "  获取到ID:" + deviceId);
                getDevice().deviceId =deviceId;
                short version = ByteUtils.byte2short(packet.getMsgContent(), 16);
                float versionCode = ByteUtils
                        .byte2short(packet.getMsgContent(), 18) * 0.01f;
                String versionName = new String("" + ((float)(Math.round(versionCode * 100))/100));
                LogUtil.logTemp(TAG + "  获取版本：" + versionCode);
                getDevice().versionCode = versionCode;
                getDevice().versionName = versionName;
                return deviceId;
            }
        }
        return "";
    }

    /**
     * 获取已经连接的wifi名称
     * @return
     */
    public String getWifiSSID(){
        // Sends message 929 up to six times and returns on the first reply whose content is longer
        // than one byte and starts with a status short of 0. The SSID is 33 bytes from offset 2,
        // decoded as they are. After six failures it returns null, which uploadBindInfo treats as
        // "do not upload".
        String ssid = null;
        for (int i = 0;i < 6;i++){
            CallbackData cd =  requestServer((short) 929);
            if (cd.isSuccess()){
                SocketFrame packet = (SocketFrame)cd.getResult();
                if (packet != null && packet.getMsgContent().length > 1 &&  ByteUtils.byte2short(packet.getMsgContent(), 0)== 0){
                    ssid = new String(packet.getMsgContent(),2,33);
                    LogUtil.logTemp(TAG + "   查询到的SSID:" + ssid);
                    return ssid;
                }
            }
        }
        return ssid;
    }


    /**
     * Only the address is copied into this manager's own device, and the mode becomes BLE. A
     * connect is started only when the link is not already up and the helper reports state 0. If
     * the helper refuses, DISCONNECT goes through callbackState.
     */
    @Override
    public void connectDevice(Device device){
        LogUtil.logTemp(TAG + "   带参连接设备：" + device);
        LogUtil.log(TAG +" connectDevice2 connS:" + getConnectionState() + ",isDeviceConnected:" + isDeviceConnected());
        this.device.address = device.address;
        mConnectType = DeviceManager.ConnectType.BLE;

        if (isDeviceConnected()){
            return;
        }
        if (mBleHelper.getConnectionState() == 0) {
            isReconnect = false;
            boolean res = mBleHelper.connectDevice(device.address, this);
            LogUtil.log(TAG +" connectDevice2 res:" + res + ",device:" + device);
            if (!res) {
                callbackState(CONNECTION_STATE.DISCONNECT);
            }
        }
    }
    /**
     * In BLE mode, connected means helper state 2 and the helper's address equal to this device's
     * address. Otherwise the socket superclass decides.
     */
    protected boolean isDeviceConnected(){
        if (mConnectType == DeviceManager.ConnectType.BLE){
            return mBleHelper.getConnectionState() == 2 && mBleHelper.getBtAddress()
                    .equals(getDevice().address);
        }
        return super.isConnected();
    }

    /**
     * Reconnects by scanning rather than by direct address. isReconnect makes onLeScan connect to
     * the matching device, and callbackState falls back to a direct connect if the scan stops
     * without a match. With no device or Bluetooth off, a statistic is recorded and DISCONNECT is
     * reported.
     */
    public void connectBleDevice() {
        mConnectType = DeviceManager.ConnectType.BLE;
        LogUtil.getCaller();
        LogUtil.logTemp(TAG + " 当前连接状态:" + isDeviceConnected() + "  连接设备：" + getDevice() + "  蓝牙是否可用：" + BluetoothUtil.isBluetoothEnabled() + "/n 调用出处：" + LogUtil.getCaller());

        LogUtil.log(TAG +" connectDevice1 connS:" + getConnectionState() + ",isDeviceConnected:" + isDeviceConnected());
        if (isDeviceConnected()){
            return;
        }
        Device device = getDevice();
        LogUtil.log(TAG +" connectDevice1 connS:" + getConnectionState() + ",device:" + getDevice());

        if (device != null && BluetoothUtil.isBluetoothEnabled()) {
            // 蓝牙可用
            isReconnect = true;
            scan();
        } else {
            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 2, getDevice().deviceType, mContext.getString(R.string.device_connect_fail_ble));
            onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
        }
    }
    @Override
    public void scan() {
        // Clears the match flag so each new reconnect scan starts as "not found". The timed
        // scan(int) does not clear it.
        reConnectGetDevice = false;
        mBleHelper.scanBleDevice(this);
    }
    @Override
    public void scan(int duration) {
        mBleHelper.scanBleDevice(duration,this);
    }

    @Override
    public void stopScan() {
        mBleHelper.stopScan();
    }
    /**
     * Set to true by the first mattress seen during a reconnect scan. Because only this method
     * writes it, and only to true, the "not found" statistic is recorded at most once per
     * instance.
     */
    private boolean isScanBleDevice;
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // TAG is used as the lock, so scan callbacks for this manager are handled one at a time.
        synchronized (TAG) {
            // Advertisements without a parsable id, or whose id maps to a non-mattress type, are
            // ignored.
            String id = formatDeviceID(scanRecord);
            if (id != null) {
                short type = getDeviceTypeById(id);
                if (DeviceType.isMattress(type)) {
                    BleDevice bleDevice = getBleDevice(device, id, type);

                    if (isReconnect) {
                        // A device matches on either its address or its name, so a device whose
                        // address changed can still be found by name.
                        if (bleDevice.address.equals(getDevice().address) || bleDevice.deviceName.equals(getDevice().deviceName)) {
                            LogUtil.logE(TAG + "   重连，扫描到设备：" +  bleDevice.deviceName + "   准备连接");
                            reConnectGetDevice = true;
                            // The scan is stopped only when this manager owns it, so a scan
                            // started by another manager is left running.
                            if (mBleHelper.getMaster() == this){
                                mBleHelper.stopScan();
                            }
                            connectDevice(bleDevice);
                            isScanBleDevice = true;
                        } else {
                            if (!isScanBleDevice) {
                                LogUtil.logE(TAG + "   重连，扫描不到设备");
                                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 2, getDevice().deviceType, mContext.getString(R.string.device_connect_fail_ble2));
                            }
                            isScanBleDevice = true;
                        }
                    } else if (deviceListener != null){
                        deviceListener.onDeviceFound(bleDevice);
                    }
                }
            }
        }
    }

    /**
     * 设备端设置wifi热点
     * @param ssid
     * @param psw
     */
    public CallbackData wifiConfigSet(String ssid, String psw){
        // The 120-byte payload holds the SSID from byte 0, byte 33 set to 1, the password from
        // byte 34, byte 99 set to 0, and five 4-byte groups at 100–119. code is all zeros, so
        // those five copies leave zeros in place. The SSID must fit in 33 bytes and the password
        // in 65, or they run into the fixed bytes. Strings are encoded with the platform default
        // charset.
        byte[] code = new byte[]{0, 0, 0, 0};
        byte[] content = new byte[120];
        System.arraycopy(ssid.getBytes(), 0, content, 0 , ssid.getBytes().length);
        content[33] = 1;
        System.arraycopy(psw.getBytes(), 0, content, 34 , psw.getBytes().length);
        content[99] = 0;
        System.arraycopy(code, 0, content, 100 , code.length);
        System.arraycopy(code, 0, content, 104 , code.length);
        System.arraycopy(code, 0, content, 108 , code.length);
        System.arraycopy(code, 0, content, 112 , code.length);
        System.arraycopy(code, 0, content, 116 , code.length);

        return requestServer(content, SocketFrame.REQUEST_SET_WIFI_CONFIG);
    }

    @Override
    protected void sendFrameList(List<SocketFrame> frames) {
        // Over BLE, each encoded frame is written in chunks of at most 20 bytes, in order, through
        // the helper with mSendDuration. Example: a 47-byte frame goes out as 20, 20 and 7 bytes.
        if (mConnectType == DeviceManager.ConnectType.BLE){
            //使用BLE，每包最多20字节
            for (SocketFrame frame : frames){
                LogUtil.logE(TAG +"  发送包：" + frame);
                byte[] data = SocketFrame.frame2Byte(frame);
                int index = 0;
                int total = data.length;
                int remain = total - index;
                do {
                    int length = remain < 20 ? remain : 20;
                    byte[] buffer = new byte[length];
                    System.arraycopy(data,index,buffer,0,length);
                    mBleHelper.send(buffer,this,mSendDuration);
                    index += length;
                    remain = total - index;
                }while (remain > 0);
            }

        }else{
            // 使用TCP
            super.sendFrameList(frames);
        }
    }

    @Override
    public void handleLeData(byte[] data) {
        // Incoming BLE bytes go into the shared handleData path, so BLE replies and pushes reach
        // the same parseRespone, parseAck and parsePost logic as TCP.
        handleData(data);
    }


    @Override
    public void onBleStateChanged(CONNECTION_STATE state) {
        LogUtil.e(TAG, "onBleStateChanged================ state :" + state);
        callbackState(state);
    }

    private boolean reConnectGetDevice;
    protected void callbackState(CONNECTION_STATE state) {
        LogUtil.log(TAG + " callbackState state1:" + mConnectionState + ",state2:" + state + ",isReconnect:" + isReconnect + ",reConnectGetDevice:" + reConnectGetDevice + ",device:" + getDevice());
        // A STOP_SCAN during a reconnect scan that found no match is turned into a direct connect
        // to the stored address, and listeners do not see that STOP_SCAN. Every other state is
        // passed on unchanged.
        if (state == CONNECTION_STATE.STOP_SCAN) {
            if (isReconnect && !reConnectGetDevice) {
                connectDevice(getDevice());
            } else {
                onStateChangeCallBack(state);
            }
        } else
            onStateChangeCallBack(state);
    }

    @Override
    public DeviceManager getMaster() {
        // onLeScan compares this value with the helper's master to decide whether it may stop the
        // scan.
        return this;
    }

    @Override
    protected void parseRespone(CallbackData cd, SocketFrame response) {
        // ByteBuffer.wrap reads big-endian by default, so the getShort and getInt calls below read
        // the most significant byte first. A status of 0 becomes CallbackData status 0, and any
        // other status becomes 3.
        ByteBuffer buffer = ByteBuffer.wrap(response.getMsgContent());
        short status = response.getMsgStatus();
        if (status == 0){
            cd.setStatus(0);
        }else{
            cd.setStatus(3);
        }
        short type = response.getMsgType();
        switch (type){
            // The id is read from offset 2. A 17-byte reply carries only a state byte at 16, which
            // becomes the result and leaves online state alone. Longer replies have the type at
            // 16–17 and the line state at 18, and these go to setOnlineSatus with isPostMessage
            // true.
            case 1025: {
                buffer.position(2);
                byte[] deviceId = new byte[14];
                buffer.get(deviceId, 0, deviceId.length);
                String deviceIdStr = new String(deviceId);
                buffer.position(16);
                if (buffer.limit() == 17) {
                    cd.setResult(buffer.get());
                    break;
                }
                short deviceType = buffer.getShort();
                buffer.position(18);
                byte lineState = buffer.get();
                cd.setDeviceType(deviceType);
                cd.setResult(lineState);
                LogUtil.log(TAG + " parse response online deviceId:" + deviceIdStr + ",dType:" + deviceType + ",lineState:" + lineState);
                setOnlineSatus(deviceType, lineState, true);
                break;
            }
            // Byte 16 is skipped, and byte 17 becomes the result.
            case 1027: {
                buffer.position(2);
                byte[] deviceId = new byte[14];
                buffer.get(deviceId, 0, deviceId.length);
                buffer.position(16);
                buffer.get();
                cd.setResult(buffer.get());
                break;
            }
            // The fields run from offset 2 in the order given in the comment below, with the start
            // time in seconds, multiplied by 1000 for Date. Shared state changes only when the
            // reported port equals this device's port. In that case startCollectTime is updated,
            // and if scene 100 holds this type the monitor-working flag follows state 1. Scene
            // status is set to true when working but is not cleared here.
            case 1026: {
                buffer.position(2);
//			    deviceID[14]+deviceType[2]+portLeftRight[1]+ collStat[1]+starttime[4]
                byte[] deviceId = new byte[14];
                buffer.get(deviceId);
                String deviceIdStr = new String(deviceId);
                short devType = buffer.getShort();
                byte portLeftRight = buffer.get();
                byte cState = buffer.get();
                int startTime = buffer.getInt();
                cd.setResult(cState);
                LogUtil.log(TAG +" parseRespone collS dType:" + devType + ",collS:" + cState + ",num:" + portLeftRight + ",dNum:" + device.portLeftRight + ",startTime:" + startTime + ",date:" + StringUtil.DATE_FORMAT.format(new Date(startTime * 1000L)));

                if (portLeftRight == device.portLeftRight ){
                    startCollectTime = startTime;
                    if (SceneUtils.hasDevice(100,devType)){
                        //如果是当前选中的类型
                        GlobalInfo.isMonitorDeviceWorking = cState ==1?true:false;
                        if (GlobalInfo.isMonitorDeviceWorking){
                            GlobalInfo.setSceneStatus(true);
                        }
                    }
                }
                break;
            }
            // For 1028 the raw content is returned. For 514 and 929 the whole frame is returned,
            // which getDeviceMDID and getWifiSSID then decode.
            case 1028:
                cd.setResult(response.getMsgContent());
                break;
            case 514:
                cd.setResult(response);
                break;
            // The work mode is parsed from offset 2 using this manager's device type, and the
            // result is retagged as type 10008.
            case 1044: {
                NoxWorkMode mode = new NoxWorkMode();
                LogUtil.logByteBuffer(buffer);
                buffer.position(2);
                mode.deviceType = getDeviceType();
                mode.parseWorkmode(buffer);
                cd.setType(10008);
                cd.setResult(mode);
                break;
            }
            case 1184: {
                buffer.position(2);
                WifiStatus wifiStatus = WifiStatus.value2Status(buffer.get());
                cd.setResult(wifiStatus);
                break;
            }
            case 929:
                cd.setResult(response);
                break;
            // SocketFrame.ChannelID is static, and the bind task waits for it to be nonzero. A
            // synchronous collection-state query follows inside this parse. Its success marks the
            // device online and its failure marks it offline. isPostMessage is false here, so
            // setOnlineSatus does not start a second query.
            case 512:
            case 517: {
                SocketFrame.ChannelID = response.getGallery();
                cd.setResult(status);
                CallbackData collState = getCollectStatusSync((byte) device.portLeftRight);
                boolean sceneHasDevice = SceneUtils.hasDevice(100,device.deviceType);
                LogUtil.log(TAG + " parseRespone msgType:" + type + ",ChannelID:" + SocketFrame.ChannelID + ",sceneHasDevice:" + sceneHasDevice + ",collStatus:" + collState);
                if(collState.isSuccess()){
                    if (sceneHasDevice){
                        //如果是当前选中的类型
                        GlobalInfo.isMonitorDeviceWorking = (byte)collState.getResult() == 1?true:false;
                        GlobalInfo.setSceneStatus(GlobalInfo.isMonitorDeviceWorking);
                    }
                    setOnlineSatus(device.deviceType, (byte) 1, false);
                }else{
                    setOnlineSatus(device.deviceType, (byte) 0, false);
                }
                break;
            }
            // Message types not listed above return the frame status as an int.
            default:
                cd.setResult((int) status);
                break;
        }
    }

    @Override
    protected void parseAck(CallbackData cd, SocketFrame response) {
        // Uses the same status mapping as parseRespone. Every type, 256 included, ends with the
        // frame status as its result.
        short msgType = response.getMsgType();
        ByteBuffer buffer = ByteBuffer.wrap(response.getMsgContent());
        short status = response.getMsgStatus();
        if (status == 0){
            cd.setStatus(0);
        }else{
            cd.setStatus(3);
        }
        switch (msgType){
            case 256:
                cd.getNotifyType();
                cd.setResult(status);
                break;
            default:
                cd.setResult(status);
                break;
        }
    }

    /**
     * Builds a 16-byte payload: this manager's 14-byte device id, then its device type at 14–15.
     * If the manager has no device, it throws before sending.
     */
    public CallbackData queryDeviceLine(String deviceId,short deviceType) {
        if (device == null) {
            throw new RuntimeException("Manager 设备为空，无法调用接口");
        }

        byte[] content = new byte[16];

        byte[] temp = getDeviceId14Bytes();
        System.arraycopy(temp, 0, content, 0, temp.length);

        int index = 0 + temp.length;

        temp = ByteUtils.short2byte(device.deviceType);
        System.arraycopy(temp, 0, content, index, 2);
        CallbackData cd = requestServer(content, SocketFrame.REQUEST_GET_ONLINE_STATE);
        return cd;
    }

    /**
     * 解析推送数据
     * @param response
     */
    @Override
    public void parsePost(SocketFrame response) {
        // Every push becomes one CallbackData with status 0, the message type as its type and
        // notify type 1 unless changed below. It is delivered once at the end through
        // dataCallback. Some cases retag the type or send extra callbacks first.
        final short msgType= response.getMsgType();
        final ByteBuffer buffer = ByteBuffer.wrap(response.getMsgContent());
        CallbackData cd;

        cd = new CallbackData();
        cd.setSender(sender);
        cd.setStatus(0);
        cd.setType(msgType);
        cd.setNotifyType(1);
        switch (msgType) {
            case 256:
                // For 256 the short at offset 0 is both the notify type and the selector for the
                // nested switch.
                short postType = buffer.getShort();
                LogUtil.log(TAG +" parsePost server postType:" + postType);
                cd.setNotifyType(postType);
                switch (postType){
                    case 34:
                        // Post type 34 carries an int count at offset 2, which becomes the result.
                        int size = buffer.getInt();
                            LogUtil.logE("POST_SERVER_HAD_SLEEPDATA-数据：" + size);
                            LogUtil.log(TAG +" parsePost server has data:" + size);
                        cd.setResult(size);
                        break;
                    case 80:
                        byte state = buffer.get();
                        LogUtil.logTemp(TAG + "   历史数据上传状态：" + state);
                        LogUtil.log(TAG +" parsePost upload data state:" + state);
                        cd.setResult(state);
                        break;
                    case 33:
                        byte[] id = new byte[14];
                        buffer.get(id);
                        String deviceId = new String(id,0,id.length);
                        short deviceType = buffer.getShort();
                        byte updateStatus = buffer.get();
                        byte updateProgress = buffer.get();
                        LogUtil.log(TAG +" parsePost upgrade notice-----deviceId:" + deviceId + ",deviceType:" + deviceType + ",state:" + updateStatus + ",progress:" + updateProgress);
                        // The global upgrading flag turns on when a status-0 notice arrives while
                        // it is off, and turns off when a nonzero status arrives while it is on.
                        // Other combinations leave it unchanged.
                        if (!GlobalInfo.DEVICE_UPGRADING && updateStatus == 0){
                            GlobalInfo.DEVICE_UPGRADING = true;
                        }else if(GlobalInfo.DEVICE_UPGRADING && updateStatus != 0){
                            GlobalInfo.DEVICE_UPGRADING = false;
                        }
                        cd.setResult(response);
                        break;
                    default:
                        cd.setResult(response);
                        break;
                }
                break;
            // The type is read at offset 14 and the record count as a signed byte at 17, and
            // records are parsed one after another from offset 18. A count above 127 reads as
            // negative and gives an empty list. Records with the wake or sleep flag set to 1 are
            // also sent at once as type 10001, before the full list goes out as type 7.
            case 1280://收到体动数据实时通报
                buffer.position(14);
                short type = buffer.getShort();
                buffer.position(17);
                byte stascount = buffer.get();
                ArrayList<RealTimeBean> beans2 = new ArrayList<RealTimeBean>();
                for (int i = 0;i < stascount;i++){
                    RealTimeBean bean = RealTimeBean.byte2RealTimeBean(buffer);
                    bean.setDeviceState((short) type);
                    beans2.add(bean);
                    short monitorType = SceneUtils
                            .getMonitorDeviceType(100);
                    bean.setDeviceState(monitorType);
                    if (bean.getWakeFlag() == 1 || bean.getSleepFlag() == 1){
                        if (bean.getWakeFlag() != 1){
                            bean.getSleepFlag();
                        }
                        CallbackData cd2 = new CallbackData();
                        cd2.setSender(sender);
                        cd2.setType(10001);
                        cd2.setStatus(0);
                        cd2.setResult(bean);
                        dataCallback(cd2);
                    }
                }
                cd.setType(7);
                cd.setResult(beans2);
                break;
            // A pushed 1025 has the id at offset 0, unlike the 1025 response, which starts at
            // offset 2. It updates online state with isPostMessage true, so going online can
            // trigger a collection-state query.
            case 1025:
                //设备上线
                byte[] deviceId2 = new byte[14];
                buffer.get(deviceId2);
                String devId = new String(deviceId2,0,deviceId2.length);
                short deviceType2 = buffer.getShort();
                byte linestatus = buffer.get();
                cd.setDeviceType(deviceType2);
                cd.setResult(linestatus);
                LogUtil.log(TAG +" parsePost online deviceId:" + devId + ",deviceType:" + deviceType2 + ",lineState:" + linestatus);
                setOnlineSatus(deviceType2, linestatus, true);
                break;
            // The layout is the same as the 1026 response but starts at offset 0. It is delivered
            // only as type 10002 with the state byte and does not change startCollectTime or the
            // global flags.
            case 1026:
                // 设备ID[14]+设备类型[2]+编号[1]+采集状态[1]+时间[4]
                buffer.get(new byte[14]);
                short devType = buffer.getShort();
                buffer.get();
                byte collStatus = buffer.get();
                int date = buffer.getInt();
                LogUtil.log(TAG +" parse post coll state dType:" + devType + ",collS:" + collStatus + ",startTime:" + date + ",date:" + StringUtil.DATE_FORMAT.format(new Date(date * 1000L)));
                cd.setType(10002);
                cd.setResult(collStatus);
                break;
            // Parsing starts at offset 0 with device type 2, unlike the 1044 response, which
            // starts at offset 2 and uses this manager's type.
            case 1044:
                NoxWorkMode mode = new NoxWorkMode();
                LogUtil.logByteBuffer(buffer);
                mode.deviceType = 2;
                mode.parseWorkmode(buffer);
                cd.setType(10008);
                cd.setResult(mode);
                break;
            // Raw reports are parsed through the mattress variant of the Reston report parser and
            // delivered as type 29.
            case 1286:
                cd.setType(29);
                RestonPacket.MsgRealRawUpReport rawUpReport = new RestonPacket.MsgRealRawUpReport();
                rawUpReport.parseBufferMattress(buffer);
                cd.setResult(rawUpReport);
                break;
            default:
                cd.setResult(response);
                break;
        }
        dataCallback(cd);
    }


    /**
     * Result type 20002 with an empty string on success or an error text otherwise. For a new
     * bind, HTTP status 0 in the bind reply leads to version parsing, an optional scene update, a
     * device-list refresh and adding the device to the user. Any other reply or a network failure
     * gives status 3. A Wi-Fi change skips all of this with status 0. The SSID upload at the end
     * runs in both cases and does not change the status.
     */
    public CallbackData uploadBindInfo(Device device, boolean isChangeWifi) {
        CallbackData cd = new CallbackData();
        cd.setType(20002);
        cd.setSender(sender);
        String result = "";

        if (!isChangeWifi){
            // 上传设备数据:deviceId, 设备名等
            Map<String, Object> map = new HashMap<String, Object>();
            JSONObject object;
            String tempResult;
            try {
                map.put("deviceId", device.deviceId);
                map.put("deviceType", String.valueOf(device.deviceType));
                map.put("deviceName", device.deviceName);
                map.put("deviceVersion", device.versionName);

                // The side value and MAC address are sent as they are stored on the device.
                map.put("leftRight",device.portLeftRight);
                map.put("macAddr",device.address);//绑定的Mac地址

                tempResult = NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, map);
                LogUtil.log(TAG +" bind args:" + map+",res:" + tempResult);
                if (tempResult != null) {
                    object = new JSONObject(tempResult);
                    if (object.optInt("status") == 0) {
                        //解析数据
                        JsonParser
                                .parseVersionInfoData(object.optJSONObject("data"));
                        // A scene is set up only when the user has no monitor device, the scene is
                        // not running and the new device is a monitor. In that case, if
                        // judeMotionAndSleepHelperConfig returns false for the pair, scene 100
                        // gets this device as monitor and the scene's current sleep-help device as
                        // alarm and sleep aid. The scene is then posted and parsed back into local
                        // scene data.
                        if(!GlobalInfo.user.hasMonitorDevice() && !GlobalInfo.getSceneStatus() && SleepUtil.isMonitorDevice(device.deviceType)){
                            //如果场景没有监测设备，并且绑定的是监测设备，则给它设置场景
                            short sleepType = SceneUtils
                                    .getSleepHelpDeviceType(100);
                            Device sleepDevice = SceneUtils
                                    .getDevice(sleepType);
                            if(!SelectDeviceTool.judeMotionAndSleepHelperConfig(device.deviceType,sleepType)){
                                SceneSleep conn = (SceneSleep) SceneUtils.getScene(100);
                                conn.changeMonitorDevice(device.deviceId,device.deviceType);
                                conn.changeAlarmDevice(sleepDevice.deviceId,sleepDevice.deviceType);
                                conn.changeSleepAidDevice(sleepDevice.deviceId,sleepDevice.deviceType);
                                Map<String, Object> sceneMap = new HashMap<String, Object>();
                                sceneMap.put("scene", SceneUtils.toJson(conn));
                                String result2 = NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE,sceneMap);
                                SceneUtils.parseSceneInfos(result2);
                            }
                        }else if (!GlobalInfo.user.hasSleepHelperDevice() && !GlobalInfo.getSceneStatus() && SleepUtil.isSleepHelpDevice(device.deviceType)){
                            short monitorType = SceneUtils.getMonitorDeviceType(100);

                            if (!SelectDeviceTool.judeMotionAndSleepHelperConfig(monitorType, device.deviceType)) {
                                //如果场景没有助眠设备，并且绑定的是助眠设备，则给它设置场景
                                SceneSleep conn = (SceneSleep) SceneUtils
                                        .getScene(100);
                                conn.changeSleepAidDevice(device.deviceId, device.deviceType);
                                Map<String, Object> sceneMap = new HashMap<String, Object>();
                                sceneMap.put("scene", SceneUtils.toJson(conn));
                                String result2 = NetUtils.post(
                                        WebUrlConfig.URL_SCENE_UPDATE, sceneMap);
                                SceneUtils.parseSceneInfos(result2);
                                if (User.sleepHelperConfigs.size() > 0){
                                    SPUtils.save("sp_key_sleephelper_volume",
                                            User.sleepHelperConfigs.get(0).getVolume());
                                }
                            }
                        }
                        // The user's device list is fetched again and cached per user as JSON
                        // text, or "" when data is missing, then parsed into local state. A
                        // failure here does not fail the bind.
                        tempResult = NetUtils.post("/pro/account/device/info", null,
                                false);
                        if (tempResult != null) {
                            object = new JSONObject(tempResult);
                            if (object.optInt("status") == 0) {
                                JSONArray array = object.optJSONArray("data");
                                String info = "";
                                if (array != null){
                                    info = array.toString();
                                }
                                SPUtils.saveWithUserId("deviceInfo", info);
                                //解析数据
                                JsonParser.parseDeviceInfo(info,false);
                            }
                        }

                        device.iconRes = SleepUtil.getDeviceIconByType(device.deviceType);
                        GlobalInfo.user.addDevice(device);
                        cd.setStatus(0);
                    } else {
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, device.deviceType, mContext.getString(R.string.bind_device_fail2));
                        result = object.optString("msg");
                        cd.setStatus(3);
                        LogUtil.logTemp(TAG + "   绑定失败：" + result);
                    }
                } else {
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, device.deviceType, mContext.getString(R.string.bind_device_fail2));
                    result = mContext.getString(R.string.net_failed_try_layter);
                    cd.setStatus(3);
                    LogUtil.logTemp(TAG + "   绑定失败：" + result);
                }
            } catch (Exception e) {
                LogUtil.logTemp(TAG + "   绑定失败：" + e.getMessage());
                result = mContext.getString(R.string.bind_fail);
                cd.setStatus(3);
                e.printStackTrace();
            }
        }else{
            cd.setStatus(0);
        }

        // The stored SSID comes first. Otherwise the device is queried over the current link. If
        // no SSID is found, the Wi-Fi name upload, the success statistic and the local save are
        // all skipped.
        String wifiSsid = null;
        wifiSsid = getDevice().wifiSsid;
        if (wifiSsid == null) {
            wifiSsid = getWifiSSID();
        }
        if(wifiSsid != null){
            Map<String, Object> wifiMaps = new HashMap<String, Object>();
            Device device2 = getDevice();
            wifiMaps.put("deviceId", device2.deviceId);
            wifiMaps.put("deviceType", String.valueOf(device2.deviceType));
            wifiMaps.put("wifiName", wifiSsid);
            NetUtils.post(WebUrlConfig.URL_EDIT_DEVICE_WIFI_NAME, wifiMaps);
            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 5, getDeviceType(), mContext.getString(R.string.bind_device_success_log));
            device2.wifiSsid = wifiSsid;
            SPUtils.saveWithUserId("wifi_name" + device2.deviceType, wifiSsid);
        }else{
            LogUtil.logTemp(TAG  + "  获取SSID失败,不上传");
        }
        cd.setResult(result);
        return cd;
    }

    @Override
    public void configDeviceAfterBindSync(){
        // The start time comes from user preferences and defaults to 22:00. The config is for
        // scene 100, sub-scene 0, with flag 1 and weekday value 127. It is saved locally only if
        // the device accepted it through setAutoMonitor.
        int hour = SPUtils.getWithUserId("time_table_start_time_hour", 22).intValue();
        int min = SPUtils.getWithUserId("time_table_start_Time_min", 0).intValue();

        SceneConfigReston config = new SceneConfigReston();

        config.setSceneId(100);
        config.setSceneSubId(0);
        config.setDeviceId(device.deviceId);
        config.setDeviceType(device.deviceType);
        config.setUserId(GlobalInfo.user.getUserId());

        config.setStartHour(hour);
        config.setStartMinute(min);
        config.setFlag(1);
        config.setWeekday(127);

        boolean result = setAutoMonitor(config);
        if (result) {
            AutoStartHelper.monitorConfigInitLocal(config);
        }
    }
    @Override
    public void downHistory(final int startTime, final int endTime, final Handler handler) {
        // Runs on the executor. The server is asked for the history size only when endTime is more
        // than 600 s after startCollectTime, and only after a 5 s pause. Example: a start of 1000
        // and an end of 1700 gives 700 > 600, so the server is queried. Otherwise the size stays
        // 0. The size is delivered as type 10013.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int historySize = 0;
                if (endTime - startCollectTime > 10 * 60){//10分钟
                    SystemClock.sleep(5 * 1000);
                    HistoryDataServer server = new HistoryDataServer();
                    historySize = server.getHistorySize(GlobalInfo.user.getUserId(),startTime,endTime);
                }
                LogUtil.log(TAG +" downHistory size:" + historySize + ",sender:" + sender +",mCallbacks:" + mCallbacks );
                CallbackData cd = new CallbackData();
                cd.setSender(sender);
                cd.setStatus(0);
                cd.setType(10013);
                cd.setResult(historySize);
                dataCallback(cd);
            }
        });
    }
    /**
     * These three requests do nothing for this device: no frame is sent and no callback is made.
     */
    @Override
    public void powerGet(){}
    @Override
    public void workModeGet(){}
    @Override
    public void environmentDataGet() {}

    /**
     * The 21-byte payload holds the id at 0–13, the type at 14–15, then one byte each for port,
     * flag, hour, minute and weekday at 16–20. It returns false without sending when there is no
     * id, and otherwise returns whether the device accepted the schedule.
     */
    private boolean setAutoMonitor(AutoStartClock clock){
        byte[] deviceId = getDeviceId14Bytes();
        if (deviceId == null){
            return false;
        }
        byte[] content = new byte[21];
        System.arraycopy(deviceId, 0, content, 0, deviceId.length);

        int index = 0 + deviceId.length;

        byte[] temp = ByteUtils.short2byte(getDeviceType());
        for (int i = 0; i < temp.length; i++) {
            content[index++] = temp[i];
        }
        content[index++] = (byte) getDevice().portLeftRight;
        content[index++] = (byte) clock.flag;
        content[index++] = (byte) clock.startHour;
        content[index++] = (byte) clock.startMinute;
        content[index++] = (byte) clock.weekday;
        CallbackData cd = requestServer(content, SocketFrame.REQUEST_SET_AUTOSTART_NEW);

        return cd.isSuccess();
    }
    /**
     * Uses the same 21-byte layout as setAutoMonitor but sends through requestServerAync, so this
     * method neither waits for nor returns the outcome.
     */
    @Override
    public void setAutoStartAsy(final AutoStartClock clock) {
        LogUtil.eThrowable(TAG,"setAutoStartAsy================ deviceName:" + getDevice().deviceName);
        byte[] deviceId = getDeviceId14Bytes();
        if (deviceId == null){
            return;
        }
        byte[] content = new byte[21];
        System.arraycopy(deviceId, 0, content, 0, deviceId.length);

        int index = 0 + deviceId.length;

        byte[] temp = ByteUtils.short2byte(getDeviceType());
        for (int i = 0; i < temp.length; i++) {
            content[index++] = temp[i];
        }
        content[index++] = (byte) getDevice().portLeftRight;
        content[index++] = (byte) clock.flag;
        content[index++] = (byte) clock.startHour;
        content[index++] = (byte) clock.startMinute;
        content[index++] = (byte) clock.weekday;
        requestServerAync(content, SocketFrame.REQUEST_SET_AUTOSTART_NEW);
    }

    /**
     * Start of collection in epoch seconds. collectStartSyn and a matching 1026 response set it,
     * and downHistory compares against it.
     */
    private int startCollectTime;
    @Override
    public void collectStatusGet() {
        // With no callback, getCollectStatus delivers the result through dataCallback.
        getCollectStatus((byte) getDevice().portLeftRight,null);
    }
    /**
     * The blocking query runs on the executor. A given callback receives the result directly
     * instead of the manager's listeners.
     */
    public void getCollectStatus(final byte portLeftRight,final BaseCallback callback) {
        LogUtil.eThrowable(TAG,"===getCollectStatus获取采集状态===");

        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = getCollectStatusSync(portLeftRight);
                LogUtil.log(TAG +" getCollectState cb:" + (callback==null) + ",cd:" + cd);

                if(callback != null){
                    callback.onDataCallback(cd);
                }else{
                    dataCallback(cd);
                }
            }
        });
    }
    /**
     * The 17-byte payload holds the id at 0–13, the type at 14–15 and the port at 16. Without an
     * id, a status-3 result is returned and nothing is sent. Either way the type is set to 10002.
     */
    private CallbackData getCollectStatusSync( byte portLeftRight) {
        CallbackData cd;
        byte[] content = new byte[17];
        byte[] temp = getDeviceId14Bytes();
        LogUtil.log(TAG +" getCollectStatusSync num:" + portLeftRight + ",deviceId:" + temp + ",dType:" + getDeviceType());
        if (temp != null) {
            System.arraycopy(temp, 0, content, 0, 14);
            System.arraycopy(ByteUtils.short2byte(getDeviceType()), 0, content, 14, 2);
            content[16] = portLeftRight;
            cd = requestServer(content, SocketFrame.REQUEST_GET_COLLECT_STATE);
        } else {
            cd = new CallbackData();
            cd.setStatus(3);
        }
        cd.setType(10002);
        return cd;
    }

    @Override
    public void collectStart() {
        // Runs on the executor and stops early when checkSocketIsNotLive(10003) returns true. The
        // 27-byte payload holds command 9 at 0–1, the id at 2–15, the type at 16–17, the port at
        // 18, the user id at 19–22 and the current time at 23–26. Without an id nothing is sent
        // and no callback follows. The result is delivered as type 10003.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (checkSocketIsNotLive(10003))return;

                byte[] content = new byte[27];
                byte[] deviceId = getDeviceId14Bytes();
                if (deviceId == null) {
                    return;
                }

                byte[] temp = ByteUtils.short2byte((short) 9);
                System.arraycopy(temp, 0, content, 0, temp.length);
                System.arraycopy(deviceId, 0, content, 0 + 2, deviceId.length);

                int index = 0 + 2 + deviceId.length;
                temp = ByteUtils.short2byte(getDeviceType());
                System.arraycopy(temp, 0, content, index, temp.length);
                index += temp.length;
                content[index++] = (byte) getDevice().portLeftRight;// 设备编号

                temp = ByteUtils.int2byte(GlobalInfo.user.getUserId());
                System.arraycopy(temp, 0, content, index, temp.length);
                index += temp.length;

                temp = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());
                System.arraycopy(temp, 0, content, index, temp.length);
                CallbackData cd = postServer(content, (short) 9);
                cd.setType(10003);
                dataCallback(cd);
            }
        });
    }

    @Override
    public void collectStop() {
        // Has the same layout and flow as collectStart, with command 10, check code 10004 and
        // callback type 10004.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (checkSocketIsNotLive(10004))return;

                byte[] content = new byte[27];
                byte[] deviceId = getDeviceId14Bytes();
                if (deviceId == null) {
                    return;
                }

                byte[] temp = ByteUtils.short2byte((short) 10);
                System.arraycopy(temp, 0, content, 0, temp.length);
                System.arraycopy(deviceId, 0, content, 0 + 2, deviceId.length);

                int index = 0 + 2 + deviceId.length;
                temp = ByteUtils.short2byte(getDeviceType());
                System.arraycopy(temp, 0, content, index, temp.length);
                index += temp.length;
                content[index++] = (byte) getDevice().portLeftRight;// 设备编号

                temp = ByteUtils.int2byte(GlobalInfo.user.getUserId());
                System.arraycopy(temp, 0, content, index, temp.length);
                index += temp.length;

                temp = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());
                System.arraycopy(temp, 0, content, index, temp.length);
                CallbackData cd = postServer(content, (short) 10);
                cd.setType(10004);
                dataCallback(cd);
            }
        });
    }

    /**
     * Blocking form of collectStart. On success it records the current time in epoch seconds as
     * startCollectTime, which downHistory uses to decide whether to query history.
     */
    @Override
    public boolean collectStartSyn() {
        if (checkSocketIsNotLive(10003))return false;
        byte[] content = new byte[27];
        byte[] deviceId = getDeviceId14Bytes();
        if (deviceId == null) {
            return false;
        }

        byte[] temp = ByteUtils.short2byte((short) 9);
        System.arraycopy(temp, 0, content, 0, temp.length);
        System.arraycopy(deviceId, 0, content, 0 + 2, deviceId.length);

        int index = 0 + 2 + deviceId.length;
        temp = ByteUtils.short2byte(getDeviceType());
        System.arraycopy(temp, 0, content, index, temp.length);
        index += temp.length;
        content[index++] = (byte) getDevice().portLeftRight;// 设备编号

        temp = ByteUtils.int2byte(GlobalInfo.user.getUserId());
        System.arraycopy(temp, 0, content, index, temp.length);
        index += temp.length;

        temp = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());
        System.arraycopy(temp, 0, content, index, temp.length);
        CallbackData cd = postServer(content, (short) 9);
        cd.setType(10003);
        if (cd.isSuccess()) {
            startCollectTime = (int) (System.currentTimeMillis()/1000);
        }
        return cd.isSuccess();
    }
    /**
     * Blocking form of collectStop. It returns whether the device accepted the command and sends
     * no callback.
     */
    @Override
    public boolean collectStopSyn() {
        if (checkSocketIsNotLive(10004))return false;

        byte[] content = new byte[27];
        byte[] deviceId = getDeviceId14Bytes();
        if (deviceId == null) {
            return false;
        }

        byte[] temp = ByteUtils.short2byte((short) 10);
        System.arraycopy(temp, 0, content, 0, temp.length);
        System.arraycopy(deviceId, 0, content, 0 + 2, deviceId.length);

        int index = 0 + 2 + deviceId.length;
        temp = ByteUtils.short2byte(getDeviceType());
        System.arraycopy(temp, 0, content, index, temp.length);
        index += temp.length;
        content[index++] = (byte) getDevice().portLeftRight;// 设备编号

        temp = ByteUtils.int2byte(GlobalInfo.user.getUserId());
        System.arraycopy(temp, 0, content, index, temp.length);
        index += temp.length;

        temp = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());
        System.arraycopy(temp, 0, content, index, temp.length);
        CallbackData cd = postServer(content, (short) 10);
        LogUtil.log(TAG + " collectStopSyn deviceId:" + getDevice().deviceId + ",len:" + deviceId.length + ",dType:" + getDeviceType() + ",num:" + getDevice().portLeftRight +",uid:" + GlobalInfo.user.getUserId()+ ",cd:" + cd);
        return cd.isSuccess();
    }
    @Override
    public void realDataView() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The 19-byte buffer holds command 7, the 14-byte id, the type and the port, which
                // fill it exactly, so an id of any other length would overflow or under-fill it.
                // The result is delivered as type 10005.
                ByteBuffer bb = ByteBuffer.allocate(19);
                bb.put(ByteUtils.short2byte((short) 7));
                bb.put(getDeviceId14Bytes());
                bb.put(ByteUtils.short2byte(getDeviceType()));
                bb.put((byte) getDevice().portLeftRight);
                CallbackData cd = postServer(bb.array(), (short) 7);//启动实时数据

                cd.setType(10005);
                dataCallback(cd);
            }
        });
    }

    @Override
    public boolean realDataViewSyn() {
        // Blocking form. Success also marks the device online without starting a collection-state
        // query.
        ByteBuffer bb = ByteBuffer.allocate(19);
        bb.put(ByteUtils.short2byte((short) 7));
        bb.put(getDeviceId14Bytes());
        bb.put(ByteUtils.short2byte(getDeviceType()));
        bb.put((byte) getDevice().portLeftRight);
        CallbackData cd = postServer(bb.array(), (short) 7);//启动实时数据
        if(cd.isSuccess()){
            setOnlineSatus(getDeviceType(),(byte) 1,false);
        }
        return cd.isSuccess();
    }
    @Override
    public void realDataStopView() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Has the same 19-byte layout as realDataView, with command 8, and is delivered as
                // type 10006.
                ByteBuffer bb = ByteBuffer.allocate(19);
                bb.put(ByteUtils.short2byte((short) 8));
                bb.put(getDeviceId14Bytes());
                bb.put(ByteUtils.short2byte(getDeviceType()));
                bb.put((byte) getDevice().portLeftRight);
                CallbackData cd = postServer(bb.array(), (short) 8);//结束实时数据
                cd.setType(10006);
                dataCallback(cd);
            }
        });
    }

    @Override
    public boolean realDataStopViewSyn() {
        // Blocking form of realDataStopView. It returns whether the device accepted the command
        // and sends no callback.
        ByteBuffer bb = ByteBuffer.allocate(19);
        bb.put(ByteUtils.short2byte((short) 8));
        bb.put(getDeviceId14Bytes());
        bb.put(ByteUtils.short2byte(getDeviceType()));
        bb.put((byte) getDevice().portLeftRight);
        CallbackData cd =  postServer( bb.array(), (short) 8);//结束实时数据
        LogUtil.log(TAG +" realDataStopViewSyn cd:" + cd);
        return cd.isSuccess();
    }

    @Override
    public void startSeeRawData() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The 19-byte payload holds command 15, the id, the type and the port. The result
                // is delivered as type 10010.
                byte[] content = new byte[19];
                byte[] temp;

                temp = ByteUtils.short2byte((short) 15);
                System.arraycopy(temp, 0, content, 0, temp.length);

                temp = getDeviceId14Bytes();
                System.arraycopy(temp, 0, content, 0 + 2, temp.length);

                int index = 0 + 2 + temp.length;

                temp = ByteUtils.short2byte(getDeviceType());
                System.arraycopy(temp, 0, content, index, temp.length);

                index += temp.length;
                content[index++] = (byte) getDevice().portLeftRight;// 设备编号

                CallbackData cd = postServer(content, (short) 15);
                cd.setType(10010);
                dataCallback(cd);
            }
        });
    }

    @Override
    public void stopSeeRawData() {

        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Has the same layout with command 16 and is delivered as type 10012.
                byte[] content = new byte[19];
                byte[] temp;

                temp = ByteUtils.short2byte((short) 16);
                System.arraycopy(temp, 0, content, 0, temp.length);

                temp = getDeviceId14Bytes();
                System.arraycopy(temp, 0, content, 0 + 2, temp.length);

                int index = 0 + 2 + temp.length;

                temp = ByteUtils.short2byte(getDeviceType());
                System.arraycopy(temp, 0, content, index, temp.length);

                index += temp.length;
                content[index++] = (byte) getDevice().portLeftRight;// 设备编号

                CallbackData cd = postServer(content, (short) 16);
                cd.setType(10012);
                dataCallback(cd);
            }
        });
    }

    /**
     * Alarm requests have no effect here: these overrides send nothing and make no callback.
     */
    @Override
    public void alarmAdd(SceneAlarmClock clock) {

    }

    @Override
    public void alarmDelete(SceneAlarmClock clock) {

    }

    @Override
    public void alarmClear() {

    }

    @Override
    public void alarmReset(List<SceneAlarmClock> alarms) {

    }

    @Override
    public void alarmUpdate(SceneAlarmClock clock) {

    }

    public boolean isOnLine(){
        return isOnLine;
    }

    /**
     * The deviceType argument is only logged. Online means state 1. Global online state changes,
     * and a collection-state query may follow, only when scene 100 contains this manager's device
     * type. The query runs only when the device is now online and isPostMessage is true, so the
     * 512/517 path, which has already queried, does not query again.
     */
    private void setOnlineSatus(short deviceType,byte state,boolean isPostMessage){
        boolean sceneHasDevice = false;
        if (device != null){
            sceneHasDevice = SceneUtils.hasDevice(100,this.device.deviceType);
        }
        LogUtil.log(TAG +" setOnlineSatus deviceType:" + deviceType + ",lineState:" + state + ",sceneHasDevice:" + sceneHasDevice);
        this.isOnLine = state == 1?true:false;
        if(sceneHasDevice){
            GlobalInfo.setDeviceOnLineState(state);

            if (isOnLine && isPostMessage){
                //查询设备是否采集
                collectStatusGet();
            }
        }
    }
}
