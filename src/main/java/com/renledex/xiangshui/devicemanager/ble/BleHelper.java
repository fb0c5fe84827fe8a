/*
 * Single shared BLE manager. Whichever IBleCallBack last scanned or connected becomes mMaster, and
 * it alone receives scan results, state changes and incoming data. Connecting runs connectGatt,
 * then service discovery, then a CCC descriptor write to enable TX notifications, and only onReady
 * after that marks the link STATE_CONNECTED. send writes one packet to RX and blocks until the
 * write callback or a one-second wait, and several master callbacks are made after leaving the
 * instance lock.
 */
package com.renledex.xiangshui.devicemanager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.interfs.IBleCallBack;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 手机蓝牙（BLE）的唯一入口：扫描、通过 BluetoothGatt 连接、写数据、接收通知。
 * 同一时间只连接一个设备，扫描或连接的调用者（master）收到扫描结果、状态变化和设备数据。
 * 设备提供串口透传服务：向 RX 特征写数据，设备数据从 TX 特征通知上来。
 */
public class BleHelper {

    private static final String TAG = BleHelper.class.getSimpleName();

    /** 串口透传服务 */
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /** 手机写入的特征 */
    public static final UUID RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /** 设备通知的特征 */
    public static final UUID TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /** 打开通知的描述符 */
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** 固件升级时经典蓝牙传文件（OBEX Object Push）的 UUID */
    public static final UUID FILE_UUID = UUID.fromString("00001105-0000-1000-8000-00805f9b34fb");

    /** 默认扫描时长 */
    private static final int SCAN_DURATION = 10 * 1000;
    /** 等待写完成的时长 */
    private static final int WRITE_TIMEOUT = 1000;

    /**
     * Created lazily on the first getInstance call and kept afterwards.
     */
    private static BleHelper sInstance;

    /**
     * Uses the application context when available, so the singleton does not hold an Activity.
     */
    private final Context mContext;
    /**
     * A main-looper handler, so the stop-scan timeout runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<IBleCallBack> mListeners = new ArrayList<>();

    /**
     * Current owner of the scan or connection. Each scan or connect call replaces it, and it is
     * cleared when that caller unregisters.
     */
    private IBleCallBack mMaster;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mRxCharacteristic;
    /**
     * The last address passed to connectDevice; closeGatt does not clear it.
     */
    private String mBtAddress = "";
    /**
     * Moves to CONNECTING in connectDevice and to CONNECTED only in onReady, after notifications
     * are enabled, so send refuses writes while discovery is still running.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Whether a link drop reported by the system is forwarded as DISCONNECT. Each connect resets
     * it to true.
     */
    private boolean mNotifyState = true;
    private boolean mScanning;
    /**
     * mWriting is true from a write request until onCharacteristicWrite or the timeout. This lock
     * guards that flag and lets only one writer proceed at a time.
     */
    private final Object mWriteLock = new Object();
    private boolean mWriting;

    private BleHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** 系统的蓝牙适配器，每次取当前的 */
    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The context matters only on the first call; later calls return the existing instance.
     */
    public static synchronized BleHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BleHelper(context);
        }
        return sInstance;
    }

    public synchronized void registListener(IBleCallBack callBack) {
        // Duplicate registrations are ignored.
        if (!mListeners.contains(callBack)) {
            mListeners.add(callBack);
        }
    }

    public synchronized void unregistListener(IBleCallBack callBack) {
        mListeners.remove(callBack);
        // After the master is dropped, later scan results, data and state changes have no
        // receiver.
        if (mMaster == callBack) {
            mMaster = null;
        }
    }

    /**
     * 当前扫描或连接的设备管理类
     */
    public DeviceManager getMaster() {
        // Read once into a local because another thread may change mMaster between the check and
        // the call.
        IBleCallBack master = mMaster;
        return master == null ? null : master.getMaster();
    }

    public boolean isBluetoothOpen() {
        return adapter() != null && adapter().isEnabled();
    }

    /**
     * 连接状态：BluetoothProfile.STATE_DISCONNECTED(0)、STATE_CONNECTING(1)、STATE_CONNECTED(2，服务已就绪)
     */
    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * 已连接或正在连接的设备地址
     */
    public String getBtAddress() {
        return mBtAddress;
    }

    /**
     * 指定调用者是否已连上设备
     */
    public boolean isConnected(IBleCallBack callBack) {
        return mMaster == callBack && mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public void scanBleDevice(IBleCallBack callBack) {
        scanBleDevice(SCAN_DURATION, callBack);
    }

    /**
     * 扫描蓝牙设备，扫描结果交给 callBack.onLeScan，到时停止并通知 STOP_SCAN
     */
    public synchronized void scanBleDevice(int duration, IBleCallBack callBack) {
        // The caller is registered before the Bluetooth check, so even a failed scan leaves it in
        // the listener list.
        registListener(callBack);
        if (!isBluetoothOpen()) {
            callBack.onBleStateChanged(CONNECTION_STATE.STOP_SCAN);
            return;
        }
        // Any running scan is stopped first, without reporting STOP_SCAN to its previous master,
        // before ownership passes to the new caller.
        stopScanInternal();
        mMaster = callBack;
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        // The scanner can be null when the adapter is not ready. The caller then gets STOP_SCAN
        // but stays master.
        if (scanner == null) {
            callBack.onBleStateChanged(CONNECTION_STATE.STOP_SCAN);
            return;
        }
        mScanning = true;
        callBack.onBleStateChanged(CONNECTION_STATE.SCANNING);
        scanner.startScan(mScanCallback);
        // The old timeout is removed so a new scan runs its full duration, 10 s by default.
        mHandler.removeCallbacks(mStopScanTask);
        mHandler.postDelayed(mStopScanTask, duration);
    }

    public void stopScan() {
        IBleCallBack master;
        // State changes happen under the lock, but STOP_SCAN is delivered after releasing it.
        synchronized (this) {
            // Calling stop twice reports STOP_SCAN only once.
            if (!mScanning) {
                return;
            }
            stopScanInternal();
            master = mMaster;
        }
        if (master != null) {
            master.onBleStateChanged(CONNECTION_STATE.STOP_SCAN);
        }
    }

    private void stopScanInternal() {
        mHandler.removeCallbacks(mStopScanTask);
        // The flag check lets scan and connect call this when no scan is running; in that case
        // only the timer is removed.
        if (mScanning) {
            mScanning = false;
            BluetoothLeScanner scanner = adapter() == null ? null : adapter().getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        }
    }

    private final Runnable mStopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            IBleCallBack master = mMaster;
            // Results without a scan record are dropped. The record's raw bytes go to the master
            // for parsing.
            if (master != null && result.getScanRecord() != null) {
                master.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }
    };

    /**
     * 连接指定地址的设备，连接成功并打开通知后回调 CONNECTED
     */
    public synchronized boolean connectDevice(String address, IBleCallBack callBack) {
        registListener(callBack);
        // Returns false with no state callback when Bluetooth is off or the address fails
        // checkBluetoothAddress, which also rejects lowercase hex.
        if (!isBluetoothOpen() || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        stopScanInternal();
        // Only one GATT connection exists at a time, so any previous one is closed without a
        // DISCONNECT to its owner.
        if (mGatt != null) {
            closeGatt();
        }
        mMaster = callBack;
        mNotifyState = true;
        mBtAddress = address;
        BluetoothDevice device = adapter().getRemoteDevice(address);
        // Set before connectGatt so that an early system callback already sees a connecting state.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        // autoConnect false asks for a direct connection attempt instead of waiting for the device
        // to appear.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
        if (mGatt == null) {
            // On null the state is rolled back and no CONNECTING is reported.
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            return false;
        }
        callBack.onBleStateChanged(CONNECTION_STATE.CONNECTING);
        return true;
    }

    public void disconnect(IBleCallBack callBack) {
        disconnect(callBack, true);
    }

    /**
     * 断开调用者的连接
     * @param notify 是否回调断开状态
     */
    public void disconnect(IBleCallBack callBack, boolean notify) {
        synchronized (this) {
            // Only the current master can disconnect; calls from other callers are ignored without
            // a callback.
            if (mMaster != callBack) {
                return;
            }
            if (mGatt == null) {
                // With no GATT there is nothing to close, so the state is reset and no callback is
                // made.
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                return;
            }
            mNotifyState = notify;
            closeGatt();
        }
        // DISCONNECT is reported here rather than from the GATT callback, because closeGatt
        // cleared mGatt and the callback ignores the old gatt.
        if (notify) {
            callBack.onBleStateChanged(CONNECTION_STATE.DISCONNECT);
        }
    }

    /**
     * Every caller holds the instance lock. Fields are cleared before disconnect and close, so
     * callbacks still arriving for this gatt fail the gatt == mGatt checks.
     */
    private void closeGatt() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mRxCharacteristic = null;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * 向设备写一包数据（不超过20字节），写完后等待 duration 毫秒
     */
    public boolean send(byte[] data, IBleCallBack callBack, int duration) {
        BluetoothGatt gatt;
        BluetoothGattCharacteristic rx;
        synchronized (this) {
            // Writes are refused unless the caller is master and onReady has run.
            if (mMaster != callBack || mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                return false;
            }
            gatt = mGatt;
            rx = mRxCharacteristic;
        }
        // Checked again outside the lock, since these are null when onReady has not completed
        // service setup.
        if (gatt == null || rx == null) {
            return false;
        }
        boolean res;
        // Keeps one packet in flight at a time. The flag is set before writing, and the loop waits
        // until onCharacteristicWrite clears it or WRITE_TIMEOUT passes, rechecking the flag after
        // each wakeup. A write that never completes still returns true after about 1000 ms.
        synchronized (mWriteLock) {
            rx.setValue(data);
            mWriting = true;
            // A rejected write request skips the wait and returns false.
            res = gatt.writeCharacteristic(rx);
            long start = System.currentTimeMillis();
            while (res && mWriting && System.currentTimeMillis() - start < WRITE_TIMEOUT) {
                try {
                    mWriteLock.wait(WRITE_TIMEOUT);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the result is still the value
                    // writeCharacteristic returned.
                    break;
                }
            }
            mWriting = false;
        }
        // The extra pause blocks the calling thread after the write, spacing out consecutive
        // packets.
        if (duration > 0) {
            SystemClock.sleep(duration);
        }
        return res;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil.log(TAG + " onConnectionStateChange status:" + status + ",newState:" + newState);
            // Callbacks from a gatt that was closed or replaced are ignored.
            if (gatt != mGatt) {
                return;
            }
            // A new link is not yet CONNECTED; service discovery and notification setup must
            // finish first. A connected report with a failing status matches neither branch and
            // changes nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                IBleCallBack master;
                boolean notify;
                synchronized (BleHelper.this) {
                    // A drop from the device side closes the gatt here. The master hears
                    // DISCONNECT only if mNotifyState is true, as connectDevice sets it.
                    closeGatt();
                    master = mMaster;
                    notify = mNotifyState;
                }
                if (master != null && notify) {
                    master.onBleStateChanged(CONNECTION_STATE.DISCONNECT);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mGatt) {
                return;
            }
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // If the service or either characteristic is missing, the link is dropped, and the
            // resulting DISCONNECTED callback reports it.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null
                    || service.getCharacteristic(RX_UUID) == null || service.getCharacteristic(TX_UUID) == null) {
                LogUtil.log(TAG + " onServicesDiscovered no service, status:" + status);
                gatt.disconnect();
                return;
            }
            mRxCharacteristic = service.getCharacteristic(RX_UUID);
            BluetoothGattCharacteristic tx = service.getCharacteristic(TX_UUID);
            // Enabling notification locally is not enough. Writing the CCC descriptor tells the
            // device to send notifications, and readiness waits for that write's callback.
            gatt.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor descriptor = tx.getDescriptor(CCC_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                // Without the descriptor, the link is treated as ready straight away.
                onReady();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The write status is not consulted; any completed CCC write on the current gatt marks
            // the link ready.
            if (gatt == mGatt && CCC_UUID.equals(descriptor.getUuid())) {
                onReady();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Wakes the thread blocked in send, whatever the write status.
            synchronized (mWriteLock) {
                mWriting = false;
                mWriteLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            IBleCallBack master = mMaster;
            // Only TX notifications from the current gatt reach the master, passed on as raw
            // packets.
            if (gatt == mGatt && master != null && TX_UUID.equals(characteristic.getUuid())) {
                master.handleLeData(characteristic.getValue());
            }
        }

        private void onReady() {
            // This is the only place the state becomes CONNECTED, and the master at this moment is
            // told.
            mConnectionState = BluetoothProfile.STATE_CONNECTED;
            IBleCallBack master = mMaster;
            if (master != null) {
                master.onBleStateChanged(CONNECTION_STATE.CONNECTED);
            }
        }
    };
}
