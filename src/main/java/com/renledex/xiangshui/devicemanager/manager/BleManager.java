/*
 * Drives one device over the shared BleHelper. Scan results become device events or, when only a
 * name is known, trigger the connect. A BLE link counts as connected only after login succeeds on
 * the executor. Outgoing packets are cut into 20-byte writes. Requests run one at a time under
 * mRequestLock: the response queue is cleared, the packet is sent, and the queue is polled for a
 * packet with the same sequence number until a deadline. Subclasses supply packet building and
 * fill mReceiveDataPack from device data.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.BleHelper;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.interfs.IBleCallBack;
import com.renledex.xiangshui.devicemanager.interfs.IBleManager;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 蓝牙设备管理基类：通过 BleHelper 扫描、连接设备，把子类组好的包分成20字节写给设备，
 * 设备的数据交给子类的 handleLeData 解包，响应包放入 mReceiveDataPack 由请求方取走。
 */
public abstract class BleManager extends DeviceManager implements IBleCallBack, IBleManager {

    /**
     * 扫描到设备的监听
     */
    public interface DeviceFoundListener {
        /**
         * Receives only devices in the same series as this manager, and never while a
         * scan-to-connect is running.
         */
        void onDeviceFound(BleDevice device);
    }

    /** 请求等待响应的默认时长，单位毫秒 */
    protected static final int WAIT_RESPONSE_TIMEOUT = 3000;
    /** 请求失败时的重试次数 */
    private static final int RETRY_COUNT = 3;
    /** BLE 每包最多20字节 */
    private static final int BLE_PACKAGE_SIZE = 20;

    /**
     * Obtained through getInstance, so several managers may use one helper; getMaster is checked
     * before disconnecting.
     */
    protected BleHelper mBleHelper;
    /** 收到的响应包 */
    protected BlockingQueue<DataPacket> mReceiveDataPack = new LinkedBlockingQueue<>();
    protected DeviceFoundListener mDeviceFoundListener;
    /** 连接时设备地址未知，扫描到同名设备后再连接 */
    private boolean mScanToConnect;
    /** 请求依次进行，一个请求收到响应或超时后再发下一个 */
    private final Object mRequestLock = new Object();

    /**
     * Registers this manager for helper events; release is what unregisters it.
     */
    protected BleManager(Context context) {
        super();
        mBleHelper = BleHelper.getInstance(context);
        mBleHelper.registListener(this);
        mConnectType = ConnectType.BLE;
    }

    @Override
    public BleDevice getDevice() {
        // Assumes the stored device is a BleDevice; any other kind makes the cast throw.
        return (BleDevice) device;
    }

    @Override
    public BleManager getMaster() {
        return this;
    }

    // ---------------------------------------------------------------- 扫描

    @Override
    public boolean isBluetoothOpen() {
        return mBleHelper.isBluetoothOpen();
    }

    @Override
    public void setDeviceListener(DeviceFoundListener listener) {
        this.mDeviceFoundListener = listener;
    }

    @Override
    public void scan(int timeOut) {
        // Clearing the flag makes results go to the found-device listener instead of triggering a
        // connect.
        mScanToConnect = false;
        mBleHelper.scanBleDevice(timeOut, this);
    }

    @Override
    public void scan() {
        mScanToConnect = false;
        mBleHelper.scanBleDevice(this);
    }

    @Override
    public void stopScan() {
        mBleHelper.stopScan();
    }

    /**
     * 扫描到设备：同系列的设备交给监听；按名称连接时找到设备就连接
     */
    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // A null id means the scan record did not parse, and type 0 means the id maps to no known
        // type; both are ignored. In scan-to-connect mode, devices whose id differs from
        // device.deviceName are dropped. On a match the addresses are copied and the scan is
        // stopped before connecting.
        String id = formatDeviceID(scanRecord);
        if (id == null) {
            return;
        }
        short type = getDeviceTypeById(id);
        if (type == 0 || !isSameSeries(type, getDeviceType())) {
            return;
        }
        BleDevice bleDevice = getBleDevice(bluetoothDevice, id, type);
        if (mScanToConnect) {
            if (device != null && id.equals(device.deviceName)) {
                mScanToConnect = false;
                device.address = bleDevice.address;
                getDevice().btAddress = bleDevice.btAddress;
                mBleHelper.stopScan();
                connectBle();
            }
        } else if (mDeviceFoundListener != null) {
            mDeviceFoundListener.onDeviceFound(bleDevice);
        }
    }

    /**
     * Types match when equal or when both fall in the same family, so any two Nox2 variants count
     * as one series.
     */
    private static boolean isSameSeries(short type1, short type2) {
        return type1 == type2
                || DeviceType.isReston(type1) && DeviceType.isReston(type2)
                || DeviceType.isSleepDot(type1) && DeviceType.isSleepDot(type2)
                || DeviceType.isNox2(type1) && DeviceType.isNox2(type2)
                || DeviceType.isNoxSa(type1) && DeviceType.isNoxSa(type2);
    }

    // ---------------------------------------------------------------- 连接

    /**
     * 设备服务就绪后先登录，登录成功才算连上
     */
    @Override
    public void onBleStateChanged(final CONNECTION_STATE state) {
        // Login waits on device responses, so it runs on sTheadExecutor. CONNECTED is reported
        // only after it succeeds, and a failed login tears the link down.
        if (state == CONNECTION_STATE.CONNECTED) {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (login()) {
                        callbackState(CONNECTION_STATE.CONNECTED);
                    } else {
                        LogUtil.log(TAG + " login fail, disconnect");
                        disconnect();
                    }
                }
            });
        } else if (state == CONNECTION_STATE.DISCONNECT) {
            // Clearing mIsLogin makes the next connection log in again.
            mIsLogin = false;
            callbackState(state);
        } else if (state == CONNECTION_STATE.STOP_SCAN) {
            // A scan that stops while still searching by name never found the device, so callers
            // get DISCONNECT instead of STOP_SCAN.
            if (mScanToConnect) {
                // 按名称连接时没有扫描到设备
                mScanToConnect = false;
                callbackState(CONNECTION_STATE.DISCONNECT);
            } else {
                callbackState(state);
            }
        } else if (state == CONNECTION_STATE.SCANNING) {
            // During scan-to-connect the caller has already seen CONNECTING, so SCANNING is not
            // reported.
            if (!mScanToConnect) {
                callbackState(state);
            }
        }
    }

    /**
     * 回调连接状态
     */
    protected void callbackState(CONNECTION_STATE state) {
        // Every BLE state event passes through here; a subclass can override it to intercept them.
        onStateChangeCallBack(state);
    }

    /**
     * 与设备的连接（BLE 服务就绪）是否建立
     */
    protected boolean isDeviceConnected() {
        return mBleHelper.isConnected(this);
    }

    @Override
    public boolean isConnected() {
        return mConnectionState == CONNECTION_STATE.CONNECTED && isDeviceConnected();
    }

    @Override
    public CONNECTION_STATE getConnectionState() {
        // Corrects a CONNECTED state left behind by a link that dropped without a callback.
        if (mConnectionState == CONNECTION_STATE.CONNECTED && !isDeviceConnected()) {
            mConnectionState = CONNECTION_STATE.DISCONNECT;
        }
        return mConnectionState;
    }

    /**
     * 连接设备：已知地址直接连接，否则按设备名扫描到后连接
     */
    @Override
    public synchronized void connectDevice() {
        // synchronized, so concurrent calls cannot both start a connect. No device or Bluetooth
        // off reports DISCONNECT. An existing connection re-reports CONNECTED, and a call made
        // while CONNECTING is ignored.
        mConnectType = ConnectType.BLE;
        if (device == null || !isBluetoothOpen()) {
            onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
            return;
        }
        if (isConnected()) {
            onStateChangeCallBack(CONNECTION_STATE.CONNECTED);
            return;
        }
        if (mConnectionState == CONNECTION_STATE.CONNECTING) {
            return;
        }
        onStateChangeCallBack(CONNECTION_STATE.CONNECTING);
        if (!TextUtils.isEmpty(device.address)) {
            // The stored address doubles as the Bluetooth address for a direct connect.
            getDevice().btAddress = device.address;
            connectBle();
        } else {
            mScanToConnect = true;
            // Scans with the helper's default timeout; the match in onLeScan or STOP_SCAN ends
            // this wait.
            mBleHelper.scanBleDevice(this);
        }
    }

    private void connectBle() {
        // Only an immediate refusal is reported here; success arrives later through
        // onBleStateChanged.
        if (!mBleHelper.connectDevice(device.address, this)) {
            onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
        }
    }

    @Override
    public void disconnect() {
        disconnectBle(true);
    }

    @Override
    public void disconnect(boolean isNotify) {
        disconnectBle(isNotify);
    }

    /**
     * 只断开蓝牙连接
     */
    @Override
    public void disconnect(ConnectType type) {
        if (type == ConnectType.BLE) {
            disconnectBle(true);
        }
    }

    private void disconnectBle(boolean isNotify) {
        mIsLogin = false;
        mScanToConnect = false;
        // The helper is disconnected only if this manager's link is up or this manager is the
        // helper's master, so a manager that does not hold the link leaves it alone.
        if (isDeviceConnected() || mBleHelper.getMaster() == this) {
            mBleHelper.disconnect(this, isNotify);
        }
        // With notification, DISCONNECT is sent only if not already in that state, avoiding
        // duplicates. Without it, the state is set silently.
        if (isNotify) {
            if (mConnectionState != CONNECTION_STATE.DISCONNECT) {
                onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
            }
        } else {
            mConnectionState = CONNECTION_STATE.DISCONNECT;
        }
    }

    @Override
    public void release() {
        // Disconnects silently before unregistering, so no DISCONNECT callback fires during
        // release and no later BLE event reaches this manager.
        disconnectBle(false);
        mBleHelper.unregistListener(this);
    }

    /**
     * 开始新的会话前清除残留的响应
     */
    public void start() {
        // Drops responses still queued from an earlier exchange so they cannot be matched to new
        // requests.
        mReceiveDataPack.clear();
    }

    /**
     * 采集状态变化
     */
    protected void setCollectState(byte state) {
        if (device != null) {
            device.collectStatus = state;
        }
        // The global flag is true only for state 1; every other value clears it.
        GlobalInfo.isMonitorDeviceWorking = state == 1;
    }

    // ---------------------------------------------------------------- 收发数据

    /**
     * 组包
     * @param type 包类型：1通知，2请求
     * @param cmd 消息类型
     * @param content 消息内容
     */
    public abstract DataPacket buildDataPacket(byte type, byte cmd, DataPacket.BasePacket content);

    /**
     * 读取设备ID，同步调用
     */
    public abstract String getDeviceMDIDSync();

    /**
     * 发送固件升级概要
     */
    public abstract boolean sendUpdateSummary(DataPacket.UpdateSummary summary, int retryCount);

    /**
     * 发送固件升级分包
     */
    public abstract boolean sendUpdateDetail(DataPacket.UpdateDetail detail, int timeout, int retryCount);

    /**
     * 把包分成20字节写给设备
     */
    protected synchronized void sendPurePack(DataPacket packet) {
        if (packet == null || packet.buffer == null) {
            return;
        }
        // Chunks run from index 0 to limit, ignoring the buffer position. A limit of 45 yields
        // writes of 20, 20 and 5 bytes. The method is synchronized so chunks of two packets are
        // not interleaved.
        byte[] datas = packet.buffer.array();
        int total = packet.buffer.limit();
        int offset = 0;
        while (offset < total) {
            int len = Math.min(BLE_PACKAGE_SIZE, total - offset);
            byte[] temps = new byte[len];
            System.arraycopy(datas, offset, temps, 0, len);
            mBleHelper.send(temps, this, mSendDuration);
            offset += len;
        }
    }

    public CallbackData sendPacket(DataPacket packet, boolean waitResult) {
        return sendPacket(packet, WAIT_RESPONSE_TIMEOUT, waitResult);
    }

    /**
     * 发送包，需要时等待包序号相同的响应。
     * 结果：0成功（响应内容在 result，结果码非0时为3失败，errorCode 为结果码），1超时，2未连接
     */
    public CallbackData sendPacket(DataPacket packet, int timeout, boolean waitResult) {
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        // The message type is widened as unsigned, so a type byte of -1 is reported as 255.
        cd.setType(packet.msg == null ? 0 : packet.msg.type & 0xFF);
        // Without a link nothing is sent and the status is DISCONNECT.
        if (!isDeviceConnected()) {
            cd.setStatus(CallbackData.STATUS_DISCONNECT);
            return cd;
        }
        synchronized (mRequestLock) {
            // Clearing and sending under the lock means only one request waits at a time, and
            // earlier responses cannot satisfy this one.
            mReceiveDataPack.clear();
            sendPurePack(packet);
            if (!waitResult) {
                cd.setStatus(CallbackData.STATUS_SUCCESS);
                return cd;
            }
            // Each poll waits only for the time left. With a 3000 ms timeout and an unrelated
            // packet arriving at 1000 ms, the next poll waits about 2000 ms, so mismatches never
            // extend the total wait.
            long end = System.currentTimeMillis() + timeout;
            try {
                long wait;
                while ((wait = end - System.currentTimeMillis()) > 0) {
                    DataPacket resp = mReceiveDataPack.poll(wait, TimeUnit.MILLISECONDS);
                    if (resp == null) {
                        break;
                    }
                    // Matching is by sequence number alone; packets with no head are skipped, and
                    // the sent packet must have a head.
                    if (resp.head != null && resp.head.senquence == packet.head.senquence) {
                        DataPacket.BasePacket content = resp.msg == null ? null : resp.msg.content;
                        cd.setResult(content);
                        // A non-zero response code still stores the content in result, but the
                        // status becomes FAILED with that code as errorCode.
                        if (content instanceof DataPacket.BaseRspPack && ((DataPacket.BaseRspPack) content).rspCode != 0) {
                            cd.setErrorCode(((DataPacket.BaseRspPack) content).rspCode);
                            cd.setStatus(CallbackData.STATUS_FAILED);
                        } else {
                            cd.setStatus(CallbackData.STATUS_SUCCESS);
                        }
                        return cd;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Reached when the queue stays empty, the deadline passes or the wait is interrupted; all
        // three are reported as TIMEOUT.
        cd.setStatus(CallbackData.STATUS_TIMEOUT);
        return cd;
    }

    public CallbackData requestDevice(byte cmd) {
        return requestDevice(cmd, new DataPacket.BasePacket(), true);
    }

    public CallbackData requestDevice(byte cmd, boolean reTryOnFailure) {
        return requestDevice(cmd, new DataPacket.BasePacket(), reTryOnFailure);
    }

    public CallbackData requestDevice(byte cmd, DataPacket.BasePacket content) {
        return requestDevice(cmd, content, true);
    }

    /**
     * 请求设备并等待响应
     * @param reTryOnFailure 超时或失败时是否重试
     */
    public CallbackData requestDevice(byte cmd, DataPacket.BasePacket content, boolean reTryOnFailure) {
        // Up to three attempts, each building a fresh type-2 packet. The loop stops on success or
        // disconnect, but a FAILED response is retried like a timeout. Three default timeouts can
        // block about 9000 ms. The loop runs at least once, so cd is never null.
        CallbackData cd = null;
        int count = reTryOnFailure ? RETRY_COUNT : 1;
        for (int i = 0; i < count; i++) {
            cd = sendPacket(buildDataPacket((byte) 2, cmd, content), true);
            if (cd.isSuccess() || cd.getStatus() == CallbackData.STATUS_DISCONNECT) {
                break;
            }
        }
        return cd;
    }

    /**
     * 请求设备并等待响应，等待 timeout 毫秒
     */
    public CallbackData requestDevice(byte cmd, DataPacket.BasePacket content, int timeout) {
        // A single attempt with a caller-chosen timeout, and no retry.
        return sendPacket(buildDataPacket((byte) 2, cmd, content), timeout, true);
    }

    /**
     * 异步请求设备，结果通过回调返回，回调类型为消息类型
     */
    public void requestAsycDevice(final byte cmd, final DataPacket.BasePacket content) {
        // Runs the retrying requestDevice off the caller's thread and hands its CallbackData to
        // dataCallback.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(requestDevice(cmd, content));
            }
        });
    }

    /**
     * 只发送请求，不等待响应
     */
    public CallbackData requestPureDevice(byte cmd, DataPacket.BasePacket content) {
        // SUCCESS here means only that the chunks were handed to the helper, not that the device
        // answered.
        return sendPacket(buildDataPacket((byte) 2, cmd, content), false);
    }

    /**
     * 向设备发通知并等待应答
     */
    public CallbackData postDevice(byte cmd, DataPacket.BasePacket content) {
        // Sent as packet type 1, but it still waits for a response with the same sequence number,
        // like a request.
        return sendPacket(buildDataPacket((byte) 1, cmd, content), true);
    }
}
