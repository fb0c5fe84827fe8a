/*
 * Manages a device that can be reached either over Bluetooth, handled by the parent class, or over
 * a TCP socket on the local Wi-Fi, with mConnectType choosing the path in most overridden calls. A
 * TCP connection first tries a cached IP. Failing that, one background task sends a multicast
 * discovery request three times while another listens up to ten seconds for the reply carrying the
 * device IP, which is cached, connected to and logged into. Outgoing TCP packets are cut into
 * 20-byte chunks with a pause after each, and incoming socket bytes go to the inherited
 * handleLeData. Static helpers check that phone and device share a Wi-Fi network and show dialogs.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.ble.nox2.RecoveryMode;
import com.renledex.xiangshui.devicemanager.ble.nox2.UDPRequest;
import com.renledex.xiangshui.devicemanager.ble.nox2.UDPRespone;
import com.renledex.xiangshui.devicemanager.socket.SocketHelper;
import com.renledex.xiangshui.devicemanager.socket.SocketListener;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.utils.UDPUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton manager that reuses the parent's request and callback machinery and acts as listener
 * for its own socket helper.
 */
public class Nox2WManager extends Nox2BManager implements SocketListener {

	/**
	 * Passed as the timeout to the three-argument sendPacket by every call of the two-argument
	 * overload.
	 */
	protected static final int WAIT_DEVICE_TIMEOUT = 12000;

	/**
	 * Registered with this manager as listener in the constructor and unregistered in release.
	 */
	private SocketHelper mSocketHelper = new SocketHelper(12);
	private static Nox2WManager sManager;

	protected Nox2WManager(Context context) {
		super(context);
		this.mSocketHelper.registCallback(this);
		// mSendDuration is the sleep after each 20-byte TCP chunk in sendPurePack, so each chunk
		// is followed by a 60 ms pause.
		this.setSendDuration(60);
	}

	/**
	 * Every call resets the connection type to TCP, even on an existing instance, so a manager
	 * switched to BLE is switched back by the next getInstance.
	 */
	public synchronized static Nox2WManager getInstance(Context context) {
		if (sManager == null) {
			sManager = new Nox2WManager(context);
		}
		sManager.mConnectType = ConnectType.TCP;
		return sManager;
	}

	@Override
	public void release() {
		super.release();
		mSocketHelper.disConnect(false);
		mSocketHelper.unregistCallback(this);
		// Clearing the singleton makes the next getInstance build a new manager with a new socket
		// helper.
		sManager = null;
	}

	@Override
	protected void callbackState(CONNECTION_STATE type) {
		LogUtil.logTemp(TAG + "   callbackState  连接方式：" + mConnectType + "  状态变化：" + type + "   之前状态：" + mConnectionState + ",hasNox2W:" + SceneUtils.hasNox2W());
		LogUtil.log(TAG + " callbackState state:" + type + ",connType:" + mConnectType + ",hasNox2W:" + SceneUtils.hasNox2W());
		// For any type other than BLE, the state goes straight to onStateChangeCallBack and the
		// parent's callbackState is not run.
		if (this.mConnectType != ConnectType.BLE)
			onStateChangeCallBack(type);
		else
			super.callbackState(type);
	}

	@Override
	public void configDeviceAfterBindSync() {
		super.configDeviceAfterBindSync();
		// Without a bound device record, only the parent's configuration is done.
		if (GlobalInfo.user.getNox2W() == null) {
			return;
		}
		NoxLight smallLight = GlobalInfo.user.getNox2W().smallLight;
		if (smallLight != null) {
			CallbackData cd = lightNightSetSync(smallLight);
			LogUtil.log(TAG + " connect lightNightSet cd:" + cd + ",smallLight:" + smallLight);
			// Each settings request is followed by a 50 ms pause before the next one is sent.
			SystemClock.sleep(50);
		}
		Gson mGson = new Gson();
		String customAlbumJson = SPUtils.getWithUserId("key_nox2w_custom_album", "");
		// The saved album is sent only to firmware version 0.76 or later; a parse error keeps the
		// entries read before the bad one and still sends them.
		if (!TextUtils.isEmpty(customAlbumJson) && getDevice().getVersionCode() >= 0.76) {
			List<Music> customAlbum = new ArrayList<>();
			try {
				JSONArray jsonArray = new JSONArray(customAlbumJson);
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					customAlbum.add(JsonParser.parseGetstureAlbum(jsonArray.optJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (customAlbum != null && customAlbum.size() > 0) {
				CallbackData cd = gestureAlbumListSetSync(customAlbum);
				LogUtil.log(TAG + " connect gestureAlbumListSet cd:" + cd);
				SystemClock.sleep(50);
			}
		}
		String customColorJson = SPUtils.getWithUserId("key_nox2w_gesture_custom_color", "");
		if (!TextUtils.isEmpty(customColorJson)) {
			// Gson throws on malformed JSON, and nothing here catches it, so a corrupt saved color
			// list ends this method early.
			List<NoxLight> customColor = mGson.fromJson(customColorJson, new TypeToken<List<NoxLight>>() {
			}
					.getType());
			if (customColor != null && customColor.size() > 0) {
				CallbackData cd = gestureLightListSetSync(customColor);
				LogUtil.log(TAG + " connect gestureLightListSet cd:" + cd);
				SystemClock.sleep(50);
			}
		}
		SystemClock.sleep(50);
		// The tutorial host is always sent; the output-type query runs only from version 0.46 and
		// returns at once because it works on the executor.
		lightSoundTutorialSet(WebUrlConfig.SOUNDLIGHT_HOST);
		if (getDevice().versionCode >= 0.46) {
			musicOutputTypeGet();
		}
	}

	@Override
	public boolean login() {
		// start() runs for both types; over BLE the parent's login is skipped and success is
		// reported.
		this.start();
		if (this.mConnectType == DeviceManager.ConnectType.BLE) {
			return true;
		}
		return super.login();
	}

	/**
	 * Cleared at the start of each connectDevice and set by connectStop(); both discovery tasks
	 * poll it to abandon their work.
	 */
	boolean connectStop;

	public void connectStop() {
		connectStop = true;
	}

	@Override
	public void connectDevice(ConnectType type) {
		// BLE goes to the parent's connectDevice, every other type to this class's TCP path.
		if (type == ConnectType.BLE)
			super.connectDevice();
		else
			this.connectDevice();
	}

	@Override
	public synchronized void connectDevice() {
		connectStop = false;
		LogUtil.logTemp(TAG + "   连接设备，当前状态：" + getConnectionState());
		// A TCP connect that is already connected or in progress is ignored, so repeated calls do
		// not start a second discovery.
		if (mConnectType == ConnectType.TCP && (getConnectionState() == CONNECTION_STATE.CONNECTED || getConnectionState() == CONNECTION_STATE.CONNECTING))
			return;

		// The expected SSID is the one saved per device type, defaulting to the bound device's
		// wifiName, or empty if there is none.
		String defSsid = GlobalInfo.user.hasNox2W() ? GlobalInfo.user.getNox2W().wifiName : "";
		String ssid = SPUtils.getWithUserId("wifi_name" + getDeviceType(), defSsid);
		String curSid = DialogUtil.getWifiSsid(mContext);
		LogUtil.log(TAG + " connectDevice connS:" + getConnectionState() + ",ssid:" + ssid + ",curSid:" + curSid);
		// A mismatch needs both names present, e.g. saved "HomeNet" with phone "Office" reports
		// DISCONNECT; if either name is empty the connect proceeds.
		if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(curSid) && !curSid.equals(ssid)) {
			LogUtil.logTemp(TAG + "  当前设备WIFI和手机WIFI不在同一网络,手机：" + curSid + "   设备：" + ssid);
			this.callbackState(CONNECTION_STATE.DISCONNECT);
			return;
		}
		this.mConnectType = ConnectType.TCP;
		callbackState(CONNECTION_STATE.CONNECTING);
		mSocketHelper.setDeviceType(getDeviceType());
		// Socket and discovery work runs on the shared executor so the caller is not blocked.
		sTheadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String tempIp = SPUtils.getWithUserIdAndDeviceType(getDeviceType(), "nox2_temp_ip", "");
				LogUtil.logTemp(TAG + "  上次缓存IP地址:" + tempIp + "，  用户ID:" + GlobalInfo.user.getUserId());
				// The cached IP is tried first on the fixed port 56789; if the socket does not
				// connect, the code falls through to multicast discovery.
				if (!TextUtils.isEmpty(tempIp)) {
					mSocketHelper.connect(tempIp, 56789, false);
					if (mSocketHelper.isSocketConnected()) {
						if (login()) {
							callbackState(CONNECTION_STATE.CONNECTED);
							LogUtil.logTemp(TAG + " 缓存ip连接成功");
						} else {
							LogUtil.logTemp(TAG + "  登录失败");
							disconnect(true);
						}
						// Socket callbacks are enabled whether login succeeded or not, and the
						// return skips discovery.
						mSocketHelper.setNeedCallBack(true);
						return;
					}
				}
				// Discovery runs only while the type is still TCP and connectStop() has not been
				// called.
				if (mConnectType == ConnectType.TCP && !connectStop) {
					try {
						Gson mGson = new Gson();
						// The discovery request carries the bound device's name as JSON.
						final String msg = mGson.toJson(new UDPRequest(getDevice().deviceName));
						final InetAddress adds = InetAddress.getByName("224.0.1.2");
						// A socket left from an earlier attempt is closed before a new one is
						// made, so only one listener socket exists at a time.
						if (mMulticastSocket != null) {
							mMulticastSocket.close();
							mMulticastSocket.disconnect();
							mMulticastSocket = null;
						}
						mMulticastSocket = new MulticastSocket();
						mMulticastSocket.joinGroup(adds);
						// The argument of setLoopbackMode is a disable flag, so false asks for
						// loopback to stay enabled.
						mMulticastSocket.setLoopbackMode(false);
						// Listener task: waits for the device's multicast reply.
						DeviceManager.sTheadExecutor.execute(new Runnable() {

							@Override
							public void run() {
								long startTime = System.currentTimeMillis();
								int post = 1000;
								UDPRespone udpRespone = null;
								// Repeats single listens with 1000 passed in until a reply
								// arrives, 10000 ms have passed, the type leaves TCP or the
								// connect is stopped.
								while (System.currentTimeMillis() - startTime < 10000 && mConnectType == ConnectType.TCP && !connectStop) {
									udpRespone = UDPUtils.listenMulticast(mContext, mMulticastSocket, post);
									if (udpRespone != null || mConnectType != ConnectType.TCP)
										break;
								}
								LogUtil.logTemp(TAG + "   组播回复内容：" + udpRespone);
								if (mConnectType == ConnectType.TCP && !connectStop) {
									if (udpRespone != null) {
										// A ret of 0 leads to the connect path; any other ret logs
										// the reply's message and reports DISCONNECT.
										if (udpRespone.getRet() == 0) {
											String ip = udpRespone.getInfo().getIp();
											// Caching the discovered IP lets the next
											// connectDevice skip discovery.
											SPUtils.saveWithUserIdAndDeviceType(getDeviceType(), "nox2_temp_ip", ip);
											// 200 ms pauses on both sides of the connect before
											// the socket state is checked.
											SystemClock.sleep(200);
											mSocketHelper.connect(ip, 56789, false);
											SystemClock.sleep(200);
											if (mSocketHelper.isSocketConnected()) {
												if (login()) {
													callbackState(CONNECTION_STATE.CONNECTED);
													LogUtil.logTemp(TAG + " 组播ip连接成功");
												} else {
													LogUtil.logTemp(TAG + "  登录失败");
													disconnect(true);
												}
											} else {
												LogUtil.logTemp(TAG + "  TCP连接失败");
												disconnect(true);
											}
										} else {
											LogUtil.logE(TAG + udpRespone.getMsg());
											callbackState(CONNECTION_STATE.DISCONNECT);
										}
									} else {
										LogUtil.logTemp(TAG + "   未收到组播回复");
										callbackState(CONNECTION_STATE.DISCONNECT);
									}
								} else {
									// A stopped or switched connect still reports DISCONNECT to
									// listeners.
									callbackState(CONNECTION_STATE.DISCONNECT);
									LogUtil.logTemp(TAG + "  连接状态是：" + mConnectType + "   是否主动停止连接：" + connectStop + "   不处理组播回复");
								}
							}
						});
						// Sender task: up to three multicast sends to port 60000 with TTL 5, 2000
						// ms apart, skipped once the TCP socket is connected; an IOException ends
						// the loop.
						DeviceManager.sTheadExecutor.execute(new Runnable() {

							@Override
							public void run() {
								for (int i = 0; i < 3; i++) {
									try {
										if (!mSocketHelper.isSocketConnected() && !mMulticastSocket.isClosed() && mConnectType == ConnectType.TCP) {
											DatagramPacket dp = new DatagramPacket(msg.getBytes(), msg.length(), adds, 60000); // 组播地址和端口
											mMulticastSocket.setTimeToLive(5);
											mMulticastSocket.send(dp);
											SystemClock.sleep(2000);
											LogUtil.logTemp(TAG + "   发送组播内容：" + msg + "   次数：" + i);
										}
									} catch (IOException e) {
										e.printStackTrace();
										break;
									}
								}
							}
						});
					} catch (Exception e) {
						// Any failure while building or joining the multicast socket reports
						// DISCONNECT.
						callbackState(CONNECTION_STATE.DISCONNECT);
						LogUtil.logTemp(TAG + "  连接异常：" + e.toString());
						e.printStackTrace();
					}
				} else {
					callbackState(CONNECTION_STATE.DISCONNECT);
				}
			}
		});
	}

	/**
	 * Shared by the listener and sender tasks and replaced on each discovery.
	 */
	MulticastSocket mMulticastSocket;

	/**
	 * Blocks on a device request and returns the reported address, or null when the request fails
	 * or carries no result.
	 */
	public String wifiIpGet() {
		CallbackData cd = requestDevice(Nox2Packet.PacketMsgType.WIFI_IP);
		if (cd.isSuccess()) {
			Nox2Packet.WifiIpGetRsp rsp = (Nox2Packet.WifiIpGetRsp) cd.getResult();
			if (rsp != null) {
				return rsp.ipPort;
			}
		}
		return null;
	}

	/**
	 * Up to five attempts 200 ms apart; the last reply, success or final failure, is delivered
	 * through dataCallback.
	 */
	public void wifiConfigSet(final String ssid, final String psw) {
		sTheadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				CallbackData data = null;
				for (int i = 0; i < 5; i++) {
					Nox2Packet.WifiInfo wifiInfo = new Nox2Packet.WifiInfo(ssid, psw);
					data = requestDevice(Nox2Packet.PacketMsgType.WIFI_CONFIG, wifiInfo);
					LogUtil.logE(TAG + "  第" + i + "次wifi配置回复:" + data);
					if (data.isSuccess()) {
						break;
					}
					SystemClock.sleep(200);
				}
				dataCallback(data);
			}
		});
	}

	/**
	 * True only when the device reports status 2; a missing reply counts as false.
	 */
	public boolean wifiStatusGet() {
		Nox2Packet.WifiStatusGetRsp rsp = (Nox2Packet.WifiStatusGetRsp) requestDevice(Nox2Packet.PacketMsgType.WIFI_STATUS).getResult();
		LogUtil.logE(TAG + "  wifi连接状态：" + rsp);
		return rsp != null && rsp.status == 2;
	}

	/**
	 * Holds the output type from the last successful musicOutputTypeGet.
	 */
	public Music.MusicOutputType musicOutputType;

	public void musicOutputTypeSet(Music.MusicOutputType type) {
		// Sent asynchronously as message type 41 without waiting for a reply.
		requestAsycDevice((byte) 41, new Nox2Packet.MusicOutputTypeReq(type));
	}

	public void musicOutputTypeGet() {
		sTheadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Nox2Packet.MusicOutputTypeReq req = new Nox2Packet.MusicOutputTypeReq();
				CallbackData cd = requestDevice(Nox2Packet.PacketMsgType.MUSIC_OUTPUT_TYPE, req);
				if (cd.isSuccess() && cd.getResult() != null) {
					musicOutputType = ((Nox2Packet.MusicOutputTypeReq) cd.getResult()).type;
					LogUtil.logTemp(TAG + "   设备的外放模式：" + musicOutputType);
					// Saved mode is 2 for WIFI and 1 for BLUETOOTH or any other type, stored per
					// device type.
					int autoMode = 1;
					if (musicOutputType != Music.MusicOutputType.BLUETOOTH) {
						if (musicOutputType == Music.MusicOutputType.WIFI) {
							autoMode = 2;
						}
					}
					SPUtils.saveWithUserId("wireless_auto_mode_" + getDeviceType(), autoMode);
				}
				// Type 9009 is set whether or not the request succeeded, so listeners receive
				// failures too.
				cd.setType(9009);
				dataCallback(cd);
			}
		});
	}

	@Override
	public void recoveryMode(RecoveryMode mode) {
		// Sent asynchronously as message type 19.
		requestAsycDevice((byte) 19, new Nox2Packet.RecoveryModeReq(mode));
	}

	@Override
	protected boolean isDeviceConnected() {
		// Connected means the parent's BLE link in BLE mode, or the socket helper's socket in TCP
		// mode.
		return (mConnectType == ConnectType.BLE && super.isDeviceConnected()) || (mConnectType == ConnectType.TCP && mSocketHelper.isSocketConnected());
	}

	@Override
	public void disconnect() {
		// Tears down both the parent's link and the socket, whatever the current type.
		super.disconnect();
		mSocketHelper.disConnect();
	}

	@Override
	public void disconnect(ConnectType type) {
		// A TCP disconnect touches only the socket; other types go to the parent.
		if (type == ConnectType.TCP)
			mSocketHelper.disConnect();
		else
			super.disconnect(type);
	}

	@Override
	public void disconnect(boolean needCallBack) {
		// Calls the parent's no-argument disconnect, then passes needCallBack only to the socket
		// helper.
		super.disconnect();
		mSocketHelper.disConnect(needCallBack);
	}

	@Override
	public CallbackData sendPacket(DataPacket packet, boolean waitResult) {
		// Applies the fixed WAIT_DEVICE_TIMEOUT to every send made through this overload.
		return sendPacket(packet, WAIT_DEVICE_TIMEOUT, waitResult);
	}

	@Override
	protected synchronized void sendPurePack(DataPacket packet) {
		if (packet == null || packet.buffer == null) {
			LogUtil.logE("发送空的数据包");
			return;
		}
		if (mConnectType == ConnectType.BLE) {
			super.sendPurePack(packet);
		} else {
			// TCP path: e.g. a limit of 45 bytes goes out as chunks of 20, 20 and 5, each followed
			// by the mSendDuration sleep.
			int offset = 0;
			byte[] datas = packet.buffer.array();
			int totalLen = packet.buffer.limit();
			// This copy feeds only the log line; the chunks are cut from the backing array itself.
			byte[] totalDatas = new byte[totalLen];
			System.arraycopy(datas, 0, totalDatas, 0, totalLen);
			LogUtil.logE(TAG + "  发送数据：" + Arrays.toString(totalDatas));
			int datalen = totalLen - offset;
			// Being a do-while, a zero-length buffer still sends one empty chunk.
			do {
				int len = 20;
				if (datalen < 20) {
					len = datalen;
				}
				byte[] temps = new byte[len];
				System.arraycopy(datas, offset, temps, 0, len);
				ByteBuffer mZeroBuffer = ByteBuffer.wrap(temps);
				this.mSocketHelper.sendByteBuffer2Server(mZeroBuffer);
				SystemClock.sleep(mSendDuration);
				offset += len;
				datalen -= len;
			} while (datalen > 0);
		}
	}

	@Override
	public void onSocketStateChange(CONNECTION_STATE cs) {
		// Only DISCONNECT is acted on: the global music-running flag is cleared and the state is
		// forwarded.
		if (cs == CONNECTION_STATE.DISCONNECT) {
			GlobalInfo.mIsMuiscRunnging = false;
			onStateChangeCallBack(cs);
		}
	}

	@Override
	public void handleData(byte[] data) {
		// Socket bytes go through the same parsing as data from the parent's link.
		this.handleLeData(data);
	}

	public void updateFireware(float appVersion, float hardwareVersion, byte type, String url) {
		// Versions become hundredths, e.g. 1.05 gives 105; rounding keeps a float such as 75.99999
		// from truncating to 75.
		short appVer = (short) (Math.round(appVersion * 100f));
		short hardVer = (short) (Math.round(hardwareVersion * 100f));
		requestAsycDevice((byte) 81, new Nox2Packet.Nox2WUpdateFirewareReq(appVer, hardVer, type, url));
	}

	@Override
	protected synchronized void dataCallback(final CallbackData cd) {
		super.dataCallback(cd);
		// Type 10008 also sends the music update broadcast after the normal callback.
		if (cd.getType() == 10008) {
			mContext.sendBroadcast(new Intent("brocast_ximalaya_music_update"));
		}
	}

	/**
	 * Returns true when a problem was found and a dialog shown, so true means do not connect; only
	 * device types 12 and 23 are checked, any other gives false.
	 */
	public static boolean checkNoxWSsid(Context context, short deviceType) {
		if (deviceType == 12) {
			String defSsid = GlobalInfo.user.getNox2W().wifiName;
			if (isSameWifiAddress(context, SPUtils.getWithUserId("wifi_name" + deviceType, defSsid), DialogUtil.getWifiSsid(context),
					(short) 12)) {
				return true;
			}
		} else if (deviceType == 23) {
			String defSsid = GlobalInfo.user.getNoxSaW().wifiName;
			String xsid = SPUtils.getWithUserId("wifi_name" + deviceType, defSsid);
			String curSsid = DialogUtil.getWifiSsid(context);
			LogUtil.log("checkNoxWSsid noxsaw defSsid:" + defSsid + ",ssid:" + xsid + ",curSsid:" + curSsid);
			if (isSameWifiAddress(context, xsid, curSsid, (short) 23)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True after a dialog when the phone's Wi-Fi SSID differs from the device's, or when the phone
	 * is on mobile data; an empty SSID on either side counts as no mismatch.
	 */
	private static boolean isSameWifiAddress(Context context, String xsid, String curSsid, short deviceType) {
		if (NetUtils.isWifiConnected(context)) {
			if (!TextUtils.isEmpty(xsid) && !TextUtils.isEmpty(curSsid) && !curSsid.equals(xsid)) {
				StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1,
						StatisticsLog.getCurrentPlayTime(), 2, StatisticsLog.getSleepHelpDeviceType(),
						context.getString(R.string.device_connect_fail_wifi1));
				String message = context.getString(R.string.device_w_different_wifi, SleepUtil.getDeviceTypeName(deviceType));
				String confirm = context.getString(R.string.confirm);
				DialogUtil.showWarningTips(context, message, confirm);
				return true;
			}
		} else if (NetUtils.getNetworkType(context) == NetUtils.NetworkType.NETTYPE_MOBILE) {
			StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
					2, StatisticsLog.getSleepHelpDeviceType(), context.getString(R.string.device_connect_fail_wifi3));
			DialogUtil.showNoWifiTips(context);
			return true;
		}
		return false;
	}

	/**
	 * Always returns true after showing the playback failure dialog.
	 */
	public static boolean musicPlayFailedDialog(Context context) {
		String message = context.getString(R.string.music_play_fail_detail);
		String confirm = context.getString(R.string.confirm);
		DialogUtil.showWarningTips(context, message, confirm);
		return true;
	}
}
