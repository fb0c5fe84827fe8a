/*
 * Manages one TCP connection to a socket device, sending and receiving data in units of one
 * message. connect tries up to MAX_CONNECT_COUNT times and then starts a writer thread that drains
 * a bounded send queue and a reader thread that passes each chunk it reads to the registered
 * listeners. disConnect clears the flags and queues, interrupts both threads, closes the socket
 * and reports DISCONNECT. The reader and writer share lastHeartJumpTime: the reader stamps it on
 * every read, and the idle writer checks it to send heartbeats or to drop a silent link.
 * mNeedCallback, set by the last connect, decides whether the no-argument disConnect notifies
 * listeners.
 */
package com.renledex.xiangshui.devicemanager.socket;

import android.text.TextUtils;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.StatisticsLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * @description: 所有与socket产品的交互，如Nox1w，Nox2w
 * 以msg为单位进行调用发送与接收
 */
public class SocketHelper {
    /**
     * The constructor appends the device type, so log lines from helpers for different devices can
     * be told apart.
     */
    private String TAG = SocketHelper.class.getSimpleName();
    private List<SocketListener> mListeners;
    private Socket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    public static final long SEND_MSG_DURATION = 20; //发送队列等待消息的超时时间（秒）
    /**
     * Capacity is 20; sendByteBuffer2Server uses offer, so a buffer given while 20 are already
     * waiting is dropped without an error.
     */
    private BlockingQueue<ByteBuffer> mSendMsgQueue;//待发送的消息缓存
    private BlockingQueue<ByteBuffer> mRecivedMsgQueue;//收到的消息缓存

    private CONNECTION_STATE mConnectionState;
    /**
     * Both flags are cleared by disConnect and at the start of every connect, which lets the old
     * loops exit before new threads start.
     */
    private boolean isReading;//标记，控制读线程的run方法
    private boolean isWriting;//标记，控制写线程的run方法
    private Thread mWriteThread;
    private Thread mReadThread;
    public static final short MAX_CONNECT_COUNT = 3;
    public static final short CONN_TIMEOUT = 10 * 1000;
    private String ip;
    private int port;
    /**
     * Read by the no-argument disConnect, so a connect made with needCallback false also keeps
     * later implicit disconnects silent.
     */
    private boolean mNeedCallback = true;
    int mDeviceType;

    public SocketHelper(int deviceType) {
        mSendMsgQueue = new ArrayBlockingQueue<>(20);
        mRecivedMsgQueue = new ArrayBlockingQueue<>(20);
        mListeners = new ArrayList<>();
        mDeviceType = deviceType;
        TAG += " deviceType:" + deviceType;
    }


    /**
     * Returns false if the listener is already registered, so a duplicate never receives events
     * twice.
     */
    public boolean registCallback(SocketListener listener) {
        if (!mListeners.contains(listener)) {
            return mListeners.add(listener);
        }
        return false;
    }

    public boolean unregistCallback(SocketListener listener) {
        return mListeners.remove(listener);
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    /**
     * 用于发送数据到服务器
     *
     * @param bytes
     */
    public void sendByteBuffer2Server(ByteBuffer bytes) {
        // Non-blocking; the writer thread picks the buffer up within its poll wait.
        mSendMsgQueue.offer(bytes);
    }

    public void connect(String ip, int port) {
        connect(ip, port, true);
    }

    public void setNeedCallBack(boolean needCallBack) {
        this.mNeedCallback = needCallBack;
    }

    /**
     * Synchronized with disConnect so that a teardown cannot interleave with the socket and
     * threads being replaced.
     */
    public synchronized void connect(String ip, int port, boolean needCallback) {
        LogUtil.log(TAG + " connect ip:" + ip + ",port:" + port + ",needCallback:" + needCallback+",deviceType:"+mDeviceType);
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        this.mNeedCallback = needCallback;
        try {
            // A live socket to the same ip and port is reused, and listeners are only told
            // CONNECTED again.
            if (mSocket != null && mSocket.isConnected()) {
                if (ip.equals(this.ip) && port == this.port) {
                    LogUtil.logTemp(TAG + " Socket 还有缓存，不连接");
                    if (needCallback) {
                        onStateChange(CONNECTION_STATE.CONNECTED);
                    }
                    return;
                }
            }

            // Each attempt closes the previous socket and waits up to 3333 ms. For example, three
            // timeouts log i = 0, 1 and 2, then leave an unconnected socket, and the else branch
            // below tears it down.
            for (int i = 0; i < MAX_CONNECT_COUNT; ++i) {
                try {
                    if (mSocket != null) {
                        mSocket.close();
                    }
                    mSocket = new Socket();
                    InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
                    mSocket.connect(socketAddress, 3333);
                    if (mSocket.isConnected()) {
                        LogUtil.logTemp(TAG + " socket connect ok------------");
                        // Only for device type 12, the reached IP is stored per user under
                        // key_nox2w_ip.
                        if (mDeviceType == 12) {//已经连接上了
                            SPUtils.saveWithUserId("key_nox2w_ip", ip);
                        }
                        break;
                    }
                } catch (Exception e) {
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 0,
                            StatisticsLog.getSleepHelpDeviceType(), SleepaceApplication.getInstance().getString(R.string.connect_time_out) + i);
                    LogUtil.logTemp(TAG + " 连接超时次数:" + i + ",Exception----------" + e.getMessage());
                    e.printStackTrace();
                }
            }
            // The flags are cleared before mReadThread is replaced, so a reader from an earlier
            // connection sees it is no longer the current reader and stops.
            isReading = false;
            isWriting = false;
            if (mSocket.isConnected()) {
                this.ip = ip;
                this.port = port;
                mInputStream = mSocket.getInputStream();
                mOutputStream = mSocket.getOutputStream();
                isReading = true;
                isWriting = true;
                mWriteThread = new Thread(mWriteRunnable);
                mWriteThread.start();
                mReadThread = new Thread(mReadRunnable);
                mReadThread.start();
                // This resets the 60-second silence check so it counts from the moment of
                // connection.
                lastHeartJumpTime = System.currentTimeMillis();
                if (needCallback) {
                    onStateChange(CONNECTION_STATE.CONNECTED);
                }
            } else {//表示连接超时
                // This disconnect notifies listeners according to the needCallback just stored in
                // mNeedCallback.
                SocketHelper.this.disConnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log(TAG + " connect ip:" + ip + ",port:" + port + ",exception" + e.getClass() + "----------" + e.getMessage());
            if (needCallback) {
                disConnect(true);
            }
        }
    }

    public boolean isSocketConnected() {
        return mSocket != null ? mSocket.isConnected() : false;
    }


    public CONNECTION_STATE getConnectState() {
        return mConnectionState;
    }

    private void onStateChange(CONNECTION_STATE connectionState) {
        mConnectionState = connectionState;
        for (SocketListener listener : mListeners) {
            listener.onSocketStateChange(connectionState);
        }
    }

    public void disConnect() {
        disConnect(mNeedCallback);
    }

    /**
     * The order matters: clearing the flags first stops both loops, interrupt wakes the writer
     * from its poll, closing the socket unblocks the reader's read, and the null socket makes
     * isSocketConnected false.
     */
    public synchronized void disConnect(boolean needCallback) {
        LogUtil.logTemp(TAG + "TCP断开");
        LogUtil.eThrowable(TAG,"TCP断开=========== ");
        isReading = false;
        isWriting = false;
        mRecivedMsgQueue.clear();
        mSendMsgQueue.clear();
        if (mReadThread != null && mReadThread.isAlive()) {
            mReadThread.interrupt();
        }

        if (mWriteThread != null && mWriteThread.isAlive()) {
            mWriteThread.interrupt();
        }

        try {
            if (mSocket != null && mSocket.isConnected()) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocket = null;

        LogUtil.log(TAG + " disConnect needCallback:" + needCallback + ",caller:" + LogUtil.getCaller());
        if (needCallback) {
            onStateChange(CONNECTION_STATE.DISCONNECT);
        }

    }

    /**
     * This keeps a stale reader that hits end of stream or an error from tearing down a newer
     * connection that has already replaced it.
     */
    private synchronized void disConnectIfCurrentReader() {
        if (mReadThread == Thread.currentThread()) {
            disConnect();
        }
    }

    /**
     * Runs on the reader thread; listeners must return quickly or the next read is delayed.
     */
    public synchronized void onSocketCallback(byte[] bytes) {
        for (SocketListener listener : mListeners) {
            listener.handleData(bytes);
        }
    }

    /**
     * Written by the reader thread on each non-empty read and compared by the writer thread
     * against 60 seconds.
     */
    private long lastHeartJumpTime;
    private Runnable mWriteRunnable = new Runnable() {
        @Override
        public void run() {
            ByteBuffer msg = null;
            while (isWriting&&isSocketConnected()) {
                try {
                    // Waits up to SEND_MSG_DURATION (20) seconds; null means the queue stayed
                    // empty that long.
                    msg = mSendMsgQueue.poll(SEND_MSG_DURATION, TimeUnit.SECONDS);
                    if (msg != null) {
                        // Copies bytes 0 to limit of the backing array, ignoring position, so
                        // queued buffers must be array-backed with data starting at index 0.
                        byte[] buffer = new byte[msg.limit()];
                        System.arraycopy(msg.array(), 0, buffer, 0, msg.limit());
                        writeBytes(buffer);
                    } else {
                        if (isSocketConnected()) {
                            //1分钟没收到数据就认为断了
                            if (System.currentTimeMillis() - lastHeartJumpTime > 60 * 1000) {
                                disConnect(true);
                            } else if (DeviceType.isNox1(mDeviceType) || DeviceType.isMattress(mDeviceType)) {
                                SocketFrame.sendHeartFrames(SocketHelper.this);
                            } else if (DeviceType.isZ56(mDeviceType)) {
                                SocketFrame.sendHeartFrames(SocketHelper.this);
                            }
                            else if(DeviceType.isSmartSocket(mDeviceType)){
                                SocketFrame.sendHeartFrames(SocketHelper.this);
                            }
                            else {
                                // Any other device type gets an empty Nox2 packet filled with flag
                                // 0b1 and the next sequence id, written directly without going
                                // through the queue.
                                byte sequenceId = DataPacket.PacketHead.getSenquence();
                                Nox2Packet packet = new Nox2Packet();
                                packet.msg = new Nox2Packet.Nox2PacketBody((byte) 0, new DataPacket.BasePacket());
                                packet.fill((byte) 0b1, sequenceId);
                                int length = packet.buffer.limit();
                                byte[] buffer = new byte[length];
                                System.arraycopy(packet.buffer.array(), 0, buffer, 0, length);
                                writeBytes(buffer);
                            }
                            Thread.sleep(1000);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Runnable mReadRunnable = new Runnable() {

        @Override
        public void run() {
            byte[] buffer = new byte[1024]; // buffer store for the stream
            int number;
            // The identity check makes a reader whose connection was replaced exit even if
            // isReading was set true again.
            while (isReading && mReadThread == Thread.currentThread()) {
                if (mInputStream != null) {
                    try {
                        // Blocks until data arrives; -1 means the peer closed the stream.
                        number = mInputStream.read(buffer);
                        if (number > 0) {
                            byte[] finalBuffer = new byte[number];
                            System.arraycopy(buffer, 0, finalBuffer, 0, number);
                            lastHeartJumpTime = System.currentTimeMillis();
                            onSocketCallback(finalBuffer);
                        } else if (number < 0) {
                            disConnectIfCurrentReader();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        disConnectIfCurrentReader();
                        LogUtil.log(TAG + " mReadRunnable err:" + e.getMessage());
                    }
                } else {
                    LogUtil.log(TAG + " mReadRunnable inputStream null");
                    disConnect();
                }
            }
        }
    };

    /**
     * Writes synchronously on the calling thread; a missing stream triggers a disconnect instead
     * of a write.
     */
    public void writeBytes(byte[] msg) throws IOException {
        if (mOutputStream != null) {
            mOutputStream.write(msg);
        } else {
            LogUtil.log(TAG + " writeBytes mOutputStream null-------");
            disConnect();
        }

    }

    /**
     * Changes which heartbeat branch the writer takes on its next idle cycle; TAG keeps the type
     * given to the constructor.
     */
    public void setDeviceType(short deviceType) {
        this.mDeviceType = deviceType;
    }
}
