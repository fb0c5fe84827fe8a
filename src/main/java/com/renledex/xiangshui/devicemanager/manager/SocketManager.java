/*
 * Runs a TCP link to the server for a device manager. It connects to a fixed address server, asks
 * it for the real address, reconnects there and logs in. Requests are cut into frames and sent,
 * and the calling thread then polls a receive queue for the reply that carries the first frame's
 * serial number. The helper's callbacks rebuild incoming bytes into packets by end marker and
 * CRC32, join multi-frame messages, and either feed that queue or handle server pushes. The
 * connection state comes from onSocketStateChange, which reports CONNECTED only after a login
 * succeeds or when no login is needed.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.socket.FrameBlockingQueue;
import com.renledex.xiangshui.devicemanager.socket.SocketFrame;
import com.renledex.xiangshui.devicemanager.socket.SocketHelper;
import com.renledex.xiangshui.devicemanager.socket.SocketListener;
import com.renledex.xiangshui.utils.ByteUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class SocketManager extends DeviceManager implements SocketListener{
	
	//SOCKET-超时：
	static final int sTcpTimeoutMilsecond = 30*1000;
	
	//BLE-超时
	static final int sBleTimeoutMilsecond = 3*1000;

	/**
	 * Shared between handleData, which offers complete response frames on the helper's callback
	 * thread, and putMsg2Server, which registers the first sent frame and polls by serial number
	 * on the calling thread.
	 */
	private FrameBlockingQueue mReceiveQueue;
	
	protected SocketHelper mHelper = new SocketHelper(2);
	

	/**
	 * Message being rebuilt from consecutive frames. It is kept after completion and only replaced
	 * by a later frame.
	 */
	SocketFrame mFrame = null; 
	
	
	/**
	 * Filled by getSocketAddress from the address reply and used by connectDevice() for the second
	 * connection.
	 */
	protected String mRealIP;
	protected int mRealPort;
	
	/**
	 * Registering here routes socket events to onSocketStateChange and raw bytes to handleData.
	 */
	protected SocketManager(Context context){
		mHelper.registCallback(this);
		mReceiveQueue = new FrameBlockingQueue(TAG);
	}
	

	
	/**
	 * Disconnects without retry and detaches from the helper. The receive queue reference is
	 * dropped, so later requests have no queue to register with.
	 */
	@Override
	public void release(){
		SocketFrame.ChannelID = 0;
		mHelper.disConnect(false);
		mHelper.unregistCallback(this);
		mReceiveQueue = null;
	}
	
	@Override
	public void disconnect() {
		disconnect(true);
	}
	
	/**
	 * Only TCP triggers a disconnect; other connect types are ignored here.
	 */
	@Override
	public void disconnect(ConnectType connectType) {
		if(connectType == ConnectType.TCP) 
			disconnect();
	}
	
	@Override
	public void disconnect(boolean isRetry) {
		// The static channel id is cleared before the helper drops the link, so the next
		// connection starts from channel 0.
		SocketFrame.ChannelID = 0;
		mHelper.disConnect(isRetry);
	}
	
	
    
    /**
     * No-op here: this manager connects by server address, not by a Device object.
     */
    @Override
    public void connectDevice(Device newDevice) {
    }
    
    
    
    /**
     * Works in two stages on the executor: first the fixed address server, then the address it
     * returns. When the state is not DISCONNECT, the current state is reported again and nothing
     * is started.
     */
    @Override
    public synchronized void connectDevice() {
    	mConnectType = ConnectType.TCP;
    	if (!NetUtils.isNetworkConnected(mContext)) {
    		LogUtil.logTemp(TAG+"  TCP连接出错，网络未连接");
    		onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
			return;
		}
    	LogUtil.log(TAG+" connectDevice connS:"+mConnectionState);
		if(mConnectionState != CONNECTION_STATE.DISCONNECT){
			onStateChangeCallBack(mConnectionState);
		}else{
			this.onStateChangeCallBack(CONNECTION_STATE.CONNECTING);
			this.sTheadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					mHelper.registCallback(SocketManager.this);
					//请求服务器地址列表
					mHelper.connect(WebUrlConfig.SOCKET_ADRESS, WebUrlConfig.SOCKET_PORT, false);
					LogUtil.logTemp(TAG+"    连接服务器列表服务器状态："+mHelper.isSocketConnected());
					// Sends message 1028, which isLoginCmd lets through without the usual
					// reconnect wait, so the lookup runs on the unauthenticated first connection.
					boolean  getAddress = getSocketAddress();
					LogUtil.log(TAG+" connectDevice isConnected:"+mHelper.isSocketConnected()+",getAddress:"+getAddress);
                    if(mHelper.isSocketConnected() && getAddress){
                    	// The first link is closed without retry so the helper does not reconnect
                    	// to the address server while the real address is being dialled.
                    	mHelper.disConnect(false);
                        try {
                            Thread.sleep(1000); // 等旧连接的读线程退出
                        } catch (InterruptedException e) {
                            return;
                        }
						mHelper.connect(mRealIP,mRealPort);
					}else{
						// If either the connection or the lookup failed, the helper disconnects
						// with retry set.
						mHelper.disConnect(true);
					}
				}
			});
		}
    }
    
	/**
	 * Connects straight to the given address and skips the address lookup. Login then follows from
	 * onSocketStateChange.
	 */
	@Override
	public void connectDevice(final String ip,final int port) {
		 this.mConnectType = ConnectType.TCP;
		 if (!NetUtils.isNetworkConnected(mContext)) {
	            LogUtil.log(TAG+"  TCP连接出错，网络未连接");
	            onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
	            return;
	        }
		 LogUtil.log(TAG+" connectDevice----------ip:"+ip+",port:"+port+",mConnectionState:"+mConnectionState);
		    if(mConnectionState != CONNECTION_STATE.DISCONNECT){
			     onStateChangeCallBack(mConnectionState);
		    }else{
		    	this.onStateChangeCallBack(CONNECTION_STATE.CONNECTING);
				sTheadExecutor.execute(new Runnable() {
				 public void run() {
					mHelper.registCallback(SocketManager.this);
					 mHelper.connect(ip, port,true);
					 LogUtil.log(TAG+" connectDevice----------ip:"+ip+",port:"+port+",connect state:"+mHelper.isSocketConnected());
				}
			});
		}
	}

	/**
	 * Returns false without sending anything if no device is set or the socket is down. The
	 * request is a 1 byte followed by the device id padded to 14 bytes; toArray trims it to those
	 * 15 bytes of the 19 allocated.
	 */
	public boolean getSocketAddress(){
		if(device==null || !isConnected()){
			LogUtil.log(TAG+" getSocketAddress device null-----isConnected:"+isConnected());
			return false;
		}
		short type = (short) 1028;
		ByteBuffer sb = ByteBuffer.allocate(19);
		sb.put((byte) 1);
		sb.put(ByteUtils.to14Bytes(device.deviceId.getBytes()));
		boolean isSuccess = false;
		// Up to three attempts. A failed request logs a statistic and tries again.
		for (int i = 0; i < 3; i++) {
			CallbackData cd = this.requestServer(toArray(sb),type);
			if(cd.isSuccess()){
				sb = ByteBuffer.wrap((byte[]) cd.getResult());
				short res = sb.getShort();
				if(res==0){
					StringBuffer sbIp = new StringBuffer();
					sbIp.append(sb.get()&0xFF).append(".").append(sb.get()&0xFF)
							.append(".").append(sb.get()&0xFF).append(".").append(sb.get()&0xFF);
					mRealIP = sbIp.toString();
					mRealPort = sb.getShort();
					LogUtil.logTemp(TAG+"  获得服务IP地址："+mRealIP+"   真实端口："+mRealPort);
					isSuccess = true;
					break;
				}
			}else{
				StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 0, device.deviceType, mContext.getString(R.string.get_server_address_fail));
				LogUtil.logTemp(TAG+"  获得服务地址失败");
				continue;
			}
		}
		return isSuccess;
	}

	/**
	 * Blocks for two seconds and then sends message 512: a 0 byte, the 4-byte user id and the
	 * password bytes. A null password is sent as empty, and the password must fit in the 1019
	 * bytes left in the buffer.
	 */
	public boolean loginByUser() {
		// 登录
		String pass = GlobalInfo.user.password;
		LogUtil.log(TAG+" loginByUser userInfo:"+GlobalInfo.user);
		try {
			Thread.sleep(2000);
			if (pass == null) {
				pass = "";
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] by = pass.getBytes();

		ByteBuffer sb = ByteBuffer.allocate(1024);
		sb.put((byte) 0);
		sb.putInt(GlobalInfo.user.getUserId());
		sb.put(by);
		
		CallbackData cd = this.requestServer(toArray(sb),(short) 512);
		LogUtil.log(TAG+" loginByUser cd:"+cd);
		return cd.isSuccess();
	}
    
    /**
     * An empty SID selects user-and-password login. Otherwise message 517 carries a 0 byte
     * followed by the SID bytes.
     */
    @Override
	public boolean login() {
    	LogUtil.log(TAG+" login sid:"+NetUtils.SID);
		if (TextUtils.isEmpty(NetUtils.SID)) {//用户名密码登录
			return loginByUser();
		}else { // sid登录
			SystemClock.sleep(1000);
			ByteBuffer sb = ByteBuffer.allocate(1024);
			sb.put((byte) 0);
			sb.put(NetUtils.SID.getBytes());
			CallbackData cd = this.requestServer(toArray(sb),(short) 517);
			LogUtil.log(TAG+" login by sid cd:"+cd);
			return cd.isSuccess();
		}
	}
    
    /**
     * Same two paths as login, but run on the executor. The outcome is reported as CONNECTED or
     * DISCONNECT through onStateChangeCallBack.
     */
    public void asyncLogin(){
    	LogUtil.log(TAG+" asyncLogin sid:"+NetUtils.SID);
    	sTheadExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				boolean res = false;
				if (TextUtils.isEmpty(NetUtils.SID)) {//用户名密码登录
					res = loginByUser();
				}else { // sid登录
					SystemClock.sleep(1000);
					ByteBuffer sb = ByteBuffer.allocate(1024);
					sb.put((byte) 0);
					sb.put(NetUtils.SID.getBytes());
					CallbackData cd = requestServer(toArray(sb),(short) 517);
					res = cd.isSuccess();
				}
				LogUtil.log(TAG+" asyncLogin res:"+res);
				if(res){
					LogUtil.logTemp(TAG+"  TCP登录成功");
					StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 4, StatisticsLog.getSleepHelpDeviceType(), mContext.getString(R.string.login_device_success));
					onStateChangeCallBack(CONNECTION_STATE.CONNECTED);
				}else{
					StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 4, StatisticsLog.getSleepHelpDeviceType(), mContext.getString(R.string.login_device_fail));
					LogUtil.logTemp(TAG+"  TCP登录失败");
					onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
				}
			}
		});
    }

	/**
	 * Sets the limit to the current position and copies that prefix of the backing array. For
	 * example, 15 bytes written give a 15-byte array. The position is left unchanged, which lets
	 * getSocketAddress reuse the same buffer on each retry.
	 */
	byte[] toArray(ByteBuffer sb) {
		sb.limit(sb.position());
		byte[] bytes = new byte[sb.limit()];
		System.arraycopy(sb.array(), 0, bytes, 0, bytes.length);
		return bytes;
	}

	/**
	 * A stale CONNECTED is downgraded when the helper reports the socket down. The other states
	 * are returned unchanged.
	 */
	@Override
	public CONNECTION_STATE getConnectionState() {
		if(!mHelper.isSocketConnected() && mConnectionState == CONNECTION_STATE.CONNECTED){
			mConnectionState = CONNECTION_STATE.DISCONNECT;
		}
		return mConnectionState;
	}

	/**
	 * A raw socket CONNECTED is not passed on directly: when a login is needed, CONNECTED is
	 * reported only after asyncLogin succeeds. Every other state is logged as a failure statistic
	 * and reported as it is.
	 */
	@Override
	public void onSocketStateChange(CONNECTION_STATE state) {
		if(state == CONNECTION_STATE.CONNECTED){
			mHelper.setDeviceType(getDeviceType());
			if(isNeedLogin()){
				asyncLogin();
			}else{
				LogUtil.logTemp(TAG+"  TCP登录成功");
				StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 4, StatisticsLog.getSleepHelpDeviceType(), mContext.getString(R.string.login_device_success));
				onStateChangeCallBack(CONNECTION_STATE.CONNECTED);
			}
		}else{
			StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 4, StatisticsLog.getSleepHelpDeviceType(), mContext.getString(R.string.login_device_fai3));
			onStateChangeCallBack(state);
		}
	}
	
	/**
	 * Frames are serialized and sent one by one in list order.
	 */
	protected void sendFrameList(List<SocketFrame> frames){
		for (SocketFrame frame : frames) {
			this.mHelper.sendByteBuffer2Server(ByteBuffer.wrap(SocketFrame.frame2Byte(frame)));
		}
	}

    /**
     * Frame type 2 marks a request. The reply is delivered later through dataCallback, not
     * returned.
     */
    public void requestServerAync(byte[] msg,short msgType){
    	this.requestServerAync(msg,msgType, (short)0);
    }
    
	public void requestServerAync(byte[] msg,short msgType,short deviceType){
		putMsg2ServerSync(msg, (byte) 2, msgType, (short)0, deviceType);
	}

	public void requestServerAync(short msgType){
		this.requestServerAync(new byte[0], msgType, (short)0);
	}
	
	/**
	 * Each requestServer overload sends frame type 2 with okCode 0 and blocks until a reply, a
	 * timeout or a not-connected result.
	 */
	public CallbackData requestServer(byte[] msg,short msgType) {
		return this.requestServer(msg, msgType, (short)0);
	}

	public CallbackData requestServer(byte[] msg,short msgType, String deviceId) {
		return this.requestServer(msg, msgType, (short)0, deviceId);
	}
	
	public CallbackData requestServer(short msgType) {
		return this.requestServer(new byte[0], msgType, (short)0);
	}

	public CallbackData requestServer(short msgType, String deviceId) {
		return this.requestServer(new byte[0], msgType, (short)0,deviceId);
	}

	public CallbackData requestServer(short msgType,short deviceType) {
		return this.requestServer(new byte[0], msgType, deviceType);
	}
	
	public CallbackData requestServer(byte[] msg,short msgType,short deviceType) {
		return putMsg2Server(msg,(byte) 2,msgType,(short)0,deviceType,"");
	}


	/**
	 * The last argument is handed on as the millisecond timeout of putMsg2Server.
	 */
	public CallbackData requestServer(byte[] msg, short msgType, short deviceType, int timeOutSecond) {
		return putMsg2Server(msg,(byte) 2,msgType,(short)0,deviceType,"", timeOutSecond);
	}

	public CallbackData requestServer(byte[] msg,short msgType,short deviceType, String deviceId) {
		return putMsg2Server(msg,(byte) 2,msgType,(short)0,deviceType,deviceId);
	}
	
	/**
	 * Posts use frame type 1 with message type 0x0100 (256), and the post type goes in the okCode
	 * slot.
	 */
	public void postServerAync(byte[] content,short postType  ){
		this.postServerAync(content, postType, (short)0);
	}
	
	public void postServerAync(byte[] content,short postType,short deviceType ){
		putMsg2ServerSync(content, (byte) 1, (short)0x0100, postType, deviceType);
	}
	
	public CallbackData postServer(byte[] msg,short postType ) {
		return this.postServer(msg, postType, (short)0);
	}
	
	public CallbackData postServer(byte[] msg,short postType,short deviceType ) {
		return putMsg2Server(msg,(byte) 1,(short)0x0100,postType,deviceType,"");
	}

	/**
	 * @param msg  命令内容
	 * @param frameType 消息帧类型
	 * @param msgType	命令
	 * @param okCode  通知类型
	 * @param deviceType
	 */
	public void putMsg2ServerSync(final byte[] msg, final byte frameType, final short msgType , final short okCode, final short deviceType) {
		// Runs on the executor, so the caller returns at once and the CallbackData goes to
		// dataCallback.
		sTheadExecutor.execute(new Runnable() {
			public void run() {
				CallbackData cd = putMsg2Server(msg, frameType, msgType, okCode, deviceType, "");
				dataCallback(cd);
			}
		});
	}


	/**
	 * Reflects only the socket, not whether a login succeeded.
	 */
	@Override
	public boolean isConnected(){
		return mHelper.isSocketConnected();
	}
	
	/**
	 * @param send 消息体内容
	 * @param frameType  消息帧类型
	 * @param msgType 消息类型
	 * @param okCode 通知类型
	 * @param deviceType 设备类型
	 * @param deviceId 设备id
	 * @return
	 */
	public CallbackData putMsg2Server(byte[] send,final byte frameType,final short msgType ,final short okCode,final short deviceType, String deviceId) {
		return putMsg2Server(send, frameType, msgType, okCode, deviceType, deviceId, sTcpTimeoutMilsecond);
	}

	/**
	 * @param send 消息体内容
	 * @param frameType  消息帧类型
	 * @param msgType 消息类型
	 * @param okCode 通知类型
	 * @param deviceType 设备类型
	 * @param deviceId 设备id
	 * @param timeOutMilseconds 发送超时时间，单位为：毫秒
	 * @return
	 */
	public CallbackData putMsg2Server(byte[] send, final byte frameType, final short msgType , final short okCode, final short deviceType, String deviceId, int timeOutMilseconds) {		
		
		// Status codes set here: 0 for success, the server's nonzero result code, 1 for timeout
		// and 2 for not connected. If an exception is thrown, the data is returned as far as it
		// was filled.
		CallbackData cd = new CallbackData();
		cd.setType(msgType);
		cd.setSender(sender);
		cd.setNotifyType(okCode);
		LogUtil.logTemp(TAG+" putMsg2Server type:"+frameType+",msgType:"+msgType+",noticeType:"+okCode+",deviceType:"+deviceType+",connS:"+isConnected()+",port:"+mHelper.getPort());
		int reConnectCount = 0;
		// For commands other than login, on TCP, it calls connectDevice up to 10 times, one second
		// apart, so a caller can block about ten seconds before the timeout even starts.
		while(!isLoginCmd(msgType) && !isConnected() && reConnectCount<10 && mConnectType == ConnectType.TCP){
			connectDevice();
			reConnectCount++;
			LogUtil.logTemp(TAG+"   TCP尝试重连："+reConnectCount);
			LogUtil.log(TAG+ " TCP reConnectCount:"+reConnectCount);
			SystemClock.sleep(1000);
		}
		try {
			if(isLoginCmd(msgType) || isConnected()){
				// 包装成 frame

				short phoneType = getDeviceType();
				String deviceId2 = "";
				boolean isNeedAttachDeviceId = false;
				// An explicit device id is always attached. Otherwise the current device's id is
				// used, and SocketFrame.needDeviceIdCode decides whether it is attached.
				if(!TextUtils.isEmpty(deviceId)){
					deviceId2 = deviceId;
					isNeedAttachDeviceId = true;
				}else{
					if(device!=null)
						deviceId2 = device.deviceId;
					isNeedAttachDeviceId = SocketFrame.needDeviceIdCode(msgType, okCode);
				}
				List<SocketFrame> frames = SocketFrame.createFrames(send, frameType, msgType, deviceType, phoneType, deviceId2, isNeedAttachDeviceId);

				short msgIndex = 0;
				// The reply is matched by the first frame's serial number, and that frame is
				// registered with the queue before any frame is sent.
				if (frames.size() > 0) {
					// 第一个frame 作为手机发送的呼叫包，等待服务器响应（ACK）唤醒
					SocketFrame awakeFrame = frames.get(0);
					msgIndex = awakeFrame.getSerailNo();
					mReceiveQueue.addSendPack(awakeFrame);
				}
				sendFrameList(frames);

				long l = System.currentTimeMillis();
				// Polls every 10 ms. The clock starts after sending, so the time spent
				// reconnecting is not counted.
				while (true) {
					SocketFrame frame = mReceiveQueue.peek(msgIndex);
					if (frame != null) {
						// 唤醒发送等待的信号
						short resCode = ByteUtils.byte2short(frame.getMsgContent(), 0);
						if (resCode == 0) {
							cd.setStatus(0);
							cd.setResult(frame.getMsgContent());
							byte receiveType  = frame.getType();
							switch (receiveType) {
							case 3: //响应类型
								parseRespone(cd, frame);
								break;
							case 0:  //服务器接口通用应答
								parseAck(cd, frame);
								break;
							}
						}else{
							cd.setStatus(resCode);
						}
						return cd;
					}
					// Because && binds tighter than ||, TCP waits timeOutMilseconds and BLE waits
					// sBleTimeoutMilsecond (3000 ms).
					if(( System.currentTimeMillis() - l) >= timeOutMilseconds && mConnectType == ConnectType.TCP || (System.currentTimeMillis() - l) >= sBleTimeoutMilsecond && mConnectType == ConnectType.BLE){
						LogUtil.eThrowable(TAG, "超时========msgType:"+msgType);
						cd.setStatus(1);
						return cd;
					}
					SystemClock.sleep(10);
				}
			}else{
				cd.setStatus(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cd;
	}
	
	/**
	 * Empty hooks for subclasses: parseRespone gets type-3 replies, parseAck type-0 replies, and
	 * parsePost server pushes.
	 */
	protected void parseRespone(CallbackData cd, SocketFrame frame) {

	}
	
	protected void parsePost(SocketFrame frame){
		
	}
	
	protected void  parseAck (CallbackData cd,SocketFrame frame){

	}

	/**
	 * 用户表明他将上线了
	 * @param deviceId
	 * @param onlineState
	 */
	public void attendDeviceNetWork(String deviceId,short onlineState){
		// The payload is 18 bytes: function code 66, the device id padded to 14 bytes, then the
		// 2-byte online state. When the socket is down, type 256 with notify type 66 is reported
		// with status 2 instead.
		if(checkSocketIsNotLive(256,66)){
			return;
		}
		int functionTypeLen = 2;
		int frameMsgLen = 14+functionTypeLen+2;
		byte[] msg = new byte[frameMsgLen] ;
		byte[] deviceIdBytes = ByteUtils.to14Bytes(deviceId.getBytes());
		System.arraycopy(ByteUtils.short2byte((short) 66), 0, msg, 0, functionTypeLen);
		System.arraycopy(deviceIdBytes, 0, msg, functionTypeLen, deviceIdBytes.length);
		System.arraycopy(ByteUtils.short2byte(onlineState), 0, msg, functionTypeLen+deviceIdBytes.length, 2);
		postServerAync(msg, (short) 66);
	}
	
	/**
	 * The 21-byte payload holds function code 32, the version bytes, the 2-byte device type, the
	 * low 8 bits of offset and the 2-byte size. That is 7 bytes plus the version, so a version of
	 * up to 14 bytes fits; a 14-byte one fills it exactly.
	 */
	public void updateFireware(String versionStr, short fireWareSize, short deviceType, int offset) {
		if(checkSocketIsNotLive(256,32)){
			StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, mContext.getString(R.string.update_connect_fail));
			return;
		}
		int functionTypeLen = 2;
		int frameMsgLen = 21;
		byte[] msg = new byte[frameMsgLen] ;
		System.arraycopy(ByteUtils.short2byte((short) 32), 0, msg, 0, functionTypeLen);
		
		byte[] bytes = ByteUtils.str2Byte(versionStr);
		System.arraycopy(bytes, 0, msg, functionTypeLen, bytes.length);
		int index = functionTypeLen+bytes.length;
		System.arraycopy(ByteUtils.short2byte(deviceType), 0, msg, index, 2); index+=2;
		msg[index++] = (byte) offset;
		System.arraycopy(ByteUtils.short2byte(fireWareSize), 0, msg, index, 2);
		
		postServerAync(msg, (short) 32);
	}
	
	/**
	 * Collects bytes until an end marker closes a packet. It is allocated on first use and grows
	 * through ensureReceiveCapacity.
	 */
	ByteBuffer receivedBytes;
	private byte[] mEndValues = SocketFrame.FRAME_END.getBytes();
	/**
	 * Scans byte by byte and compares the end of the buffer with the end marker, last byte first.
	 * A match treats everything buffered as one packet: CRC32 over all but the last 8 bytes must
	 * equal the unsigned 4-byte value read at length minus 8.
	 */
	@Override
	public void handleData(byte[] data) {
		
		boolean result = false;
		if(receivedBytes==null)
			receivedBytes = ByteBuffer.allocate(1024);
		
		for (int i = 0; i < data.length; i++) {
				byte byte1 = data[i];
				ensureReceiveCapacity();
				receivedBytes.put(byte1);
				if(byte1==mEndValues[mEndValues.length - 1]){
					result = true;
					if(receivedBytes.position()>=mEndValues.length){
						for (int j = 1; j < mEndValues.length; j++) {
							if(receivedBytes.get(receivedBytes.position() - 1 - j) != mEndValues[mEndValues.length-1-j]){
								result = false;
								break;
							}
						}
					}else{
						result = false;
					}
				}else{
					result = false;
				}
				if (result) {
					byte[] msByte = new byte[receivedBytes.position()];
					System.arraycopy(receivedBytes.array(), 0, msByte, 0, msByte.length);
					
					CRC32 crc32 = new CRC32();
					// A packet of 8 bytes or fewer is logged, and the rest of this chunk is
					// dropped.
					if(msByte.length<=8){
						LogUtil.logE("无效的包，包长度："+msByte.length+"   包内容："+Arrays.toString(msByte));
						return;
					}
					crc32.update(msByte, 0, msByte.length - 8);
					long crcCode = crc32.getValue();
					// The buffer is reset after every matched packet, whether its CRC is good or
					// not, so a bad packet does not spill into the next one.
					receivedBytes = ByteBuffer.allocate(1024);
					long idCode = ByteUtils.byte2Int(msByte, msByte.length - 8) & 0xffffffffL;
					if(crcCode == idCode){
						SocketFrame frame = SocketFrame.byte2Frame(msByte);
						receivedBytes = ByteBuffer.allocate(1024);
						// Frame number 0, or nothing pending, starts a new message. A later frame
						// appends its content while the pending one is incomplete. For example,
						// with a count of 3, frames 0, 1 and 2 leave the number at 2, and 2+1
						// equals 3, so the message is complete. A single frame (count 1, number 0)
						// completes at once.
						if(mFrame==null || frame.getFrameNum()==0){
							mFrame = frame;
						}else{
							if(mFrame!=null && mFrame.getFrameNum() < mFrame.getFrameCount()-1){
								byte[] temp = new byte[mFrame.getMsgContent().length+frame.getMsgContent().length];
								System.arraycopy(mFrame.getMsgContent(), 0, temp, 0, mFrame.getMsgContent().length);
								System.arraycopy(frame.getMsgContent(), 0, temp, mFrame.getMsgContent().length, frame.getMsgContent().length);
								mFrame.setFrameNum(frame.getFrameNum());
								mFrame.setMsgContent(temp);
							}else{
								mFrame = frame;
							}
						}
						if(mFrame.getFrameNum()+1 == mFrame.getFrameCount())  {
							//根据消息帧类型 做不同处理
							if(mFrame.getType() == 1){ //服务器主动发送包
								if(mFrame.getMsgType() == 0){
									//服务器端 心跳检测
									LogUtil.logE("服务器端发送心跳包,回应心跳包");
									sendFrameList(SocketFrame.getResponeHeartFrames(mFrame.getSerailNo()));
								}else{
									parsePost(mFrame);
								}
							}else{ //服务器响应包
								mReceiveQueue.offer(mFrame);
							}
						}
						
						
					}else{
						// A CRC mismatch is logged, and the packet is discarded.
						LogUtil.logTemp(TAG+"校验码错误,校验码："+crcCode+"   计算码："+idCode);
					}
					result = false;
				}
			}
		
	}

	/**
	 * Doubles the capacity when full, for example from 1024 to 2048. After the flip and put, the
	 * new buffer is positioned right after the copied bytes, so appending goes on unchanged.
	 */
	private void ensureReceiveCapacity() {
		if (!receivedBytes.hasRemaining()) {
			ByteBuffer larger = ByteBuffer.allocate(receivedBytes.capacity() * 2);
			receivedBytes.flip();
			larger.put(receivedBytes);
			receivedBytes = larger;
		}
	}

	/**
	 * When the socket is down, it reports status 2 for the given type through dataCallback and
	 * returns true, so the caller stops. It returns false when connected.
	 */
	public boolean checkSocketIsNotLive(int type, int notifyType,Object result) {
		if(!mHelper.isSocketConnected()){
			CallbackData cd = new CallbackData();
			cd.setSender(sender);
			cd.setType(type);
			cd.setNotifyType(notifyType);
			cd.setResult(result);
			cd.setStatus(2);
			dataCallback(cd);
			return true;
		}
		return false;
	}

	public boolean checkSocketIsNotLive(int type, int notifyType) {
		if (!mHelper.isSocketConnected()) {
			CallbackData cd = new CallbackData();
			cd.setSender(sender);
			cd.setType(type);
			cd.setNotifyType(notifyType);
			cd.setStatus(2);
			dataCallback(cd);
			LogUtil.log(TAG+" checkSocketIsNotLive not connect---------msgType:"+type+",notifyType:"+notifyType);
			return true;
		}
		return false;
	}
	
	/**
	 * Uses notify type 0.
	 */
	public boolean checkSocketIsNotLive(int type) {
		return checkSocketIsNotLive(type,0);
	}
	
	@Override
	public void configDeviceAfterBindSync() {

	}

	// 获取服务器地址及登录相关命令，无需等待已连接
	private boolean isLoginCmd(short cmdType){
		// getSocketAddress sends 1028, loginByUser sends 512, and login and asyncLogin send 517.
		return cmdType == 1028
				|| cmdType == 512
				|| cmdType == 517
				|| cmdType == 928;
	}
}
