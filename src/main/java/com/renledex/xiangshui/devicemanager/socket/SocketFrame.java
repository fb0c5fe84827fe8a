/*
 * Builds, serializes and parses the socket protocol's message frames. createFrames splits a
 * payload into one or more frames that share a serial from createNewSerialCode. frame2Byte turns
 * each frame into bytes that end in a CRC32 and the FRAME_END marker. byte2Frame reads such bytes
 * back, choosing the legacy layout or the device layout from the short after the serial. The
 * static FromCode is shared state: createFrames rewrites it through initFromCode, and frame2Byte
 * writes whatever value it holds at serialization time.
 */
package com.renledex.xiangshui.devicemanager.socket;

import android.text.TextUtils;

import com.renledex.xiangshui.utils.ByteUtils;
import com.renledex.xiangshui.utils.LogUtil;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class SocketFrame {

	///////////////// 新协议特定常量 ///////////////////
	/*
	 * 版本|来源|频道ID|帧类型|帧总数|帧序号|消息序号|[特殊标识|设备类型]|消息类型|消息内容|CRC32校验值|帧结束
	 * 1byte 1byte 4bytes 1byte 2bytes 2bytes 2bytes [2bytes 2bytes] 2bytes n
	 * bytes 4bytes 4bytes
	 */// 其中特殊标识为定值
	// 特殊值的宏定义
	public static final byte CONN_NET_CODE_NOX = 0;
	/**
	 * These are the source codes that initFromCode passes to setFromCode; no checkCode in
	 * initFromCode selects CONN_NET_CODE_WIFI_RESTON.
	 */
	public static final byte CONN_NET_CODE_WIFI_RESTON = 1;
	public static final byte CONN_NET_CODE_M500 = 2;
	public static final byte CONN_NET_CODE_M600 = 3;
	public static final byte CONN_NET_CODE_Z600 = 4;

	/**
	 * One value is shared by every frame. It starts as 1, the same value that setFromCode gives
	 * for CONN_NET_CODE_NOX.
	 */
	public static byte FromCode = 1;// 消息来源标识

	///////////// 兼容老协议特殊标识 ///////////////////
	public static final short SPECIAL_INDENTIFY = (short) 0xc350; // 有这个标志说明是新协议
	///////////// END ////////////////////

	// //////////// 消息编码 ///////////////////
	/**
	 * 心跳包
	 */
	public static final short HEARTPACKAGE = 0x0000;
	/** 成功 */
	public static final short SUCCESS = (short) 0x0000;
	/** 失败 */
	public static final short FAIL = (short) 0x0100;
	/** 登陆:用用户ID和密码登录 */
	public static final short REQUEST_LOGIN_BY_USER = (short) 0x0200;
	public static final short REQUEST_GET_DEVICE_INFO = (short) 0x0202;
	/** 登陆 */
	public static final short REQUEST_LOGIN = (short) 0x0205;
	/**
	 * 请求：实时数据
	 */
	public static final short REQUEST_REALDATA = (short) 0x0500;
	/**
	 * 请求：原始数据
	 */
	public static final short REQUEST_RAWDATA = (short) 0x0506;
	/**
	 * 通知
	 */
	public static final short REQUEST_NOTICE = (short) 0x0100;
	/**
	 * Declared as an int and larger than a short can hold, so it cannot travel unchanged in the
	 * 2-byte msgType field.
	 */
	public static final int REQUEST_GET_UPDATEINFO = 4552855;

	public static final short REQUEST_SET_TIMERS = 0x0311;

	public static final short REQUEST_TIMER_QUERY = 0x0312;
	/**
	 * 通知：手机上线
	 */
	public static final short POST_PHONE_ONLINE = (short) 0x0000;
	/**
	 * 通知：手机下线
	 */
	public static final short POST_PHONE_OFFLINE = (short) 0x0001;
	/**
	 * 通知：新版夜灯强制开灯
	 */
	public static final short POST_OPEN_NOX_LIGHT = (short) 0x0002;
	/**
	 * 通知：新版夜灯强制关灯
	 */
	public static final short POST_CLOSE_NOX_LIGHT= (short) 0x0003;

	/**
	 * 推送：低功耗模式
	 */
	public static final short POST_LOW_POWER_NEW = (short) 0x0004;

	/**
	 * 推送：停止采集
	 */
	public static final short POST_STOP_COLLECT_NEW = (short) 0x0003;
	/**
	 * 通知：开始推送实时数据
	 */
	public static final short POST_START_VIEW_REALDATA = (short) 0x0007;
	/**
	 * 通知：停止推送实时数据
	 */
	public static final short POST_STOP_VIEW_REALDATA = (short) 0x0008;
	/**
	 * 通知：通知设备可以启动传感器准备采集数据了
	 */
	public static final short POST_START_COLLECT = (short) 0x0009;
	/**
	 * 通知：通知设备可以停止传感器采集数据了
	 */
	public static final short POST_STOP_COLLECT = (short) 0x000A;
	/**
	 * 通知：设备可以开始传送原始数据
	 */
	public static final short POST_VIEW_RAW_DATA = (short) 0x000F;
	/**
	 * 通知：设备可以停止传送原始数据
	 */
	public static final short POST_STOP_VIEW_RAW_DATA = (short) 0x0010;
	/**
	 * 推送：调控
	 */
	public static final short POST_REGULATION = (short) 0x0030;

	/*
	 * 开关：开
	 */
	public static final short POST_SWITCH_ON = (short) 0x1005;
	/*
	 * 开关：关
	 */
	public static final short POST_SWITCH_OFF = (short) 0x1006;
	/*
	 * 开关：定时器
	 */
	public static final short POST_TIMER = (short) 0x1007;

	/*
	 * 停止音乐
	 */
	public static final short POST_STOP_MUSIC = (short) 0x0033;

	public static final short REQUEST_SET_AUTOSTART = (short) 0x0302;
	public static final short REQUEST_ADD_ALARM_CONFIG = (short) 0x0300;
	public static final short REQUEST_REMOVE_ALARM_CONFIG = (short) 0x0320;
	public static final short REQUEST_GET_DEVICE_WIFI_STATE = (short) 0x04A0;
	public static final short REQUEST_GET_BLE_POWER_NEW = (short) 0x0401; // 新设备电池状态
	public static final short REQUEST_GET_COLLECT_STATE = (short) 0x0402; // 获取设备采集状态
	public static final short REQUEST_GET_BLE_POWER = (short) 0x0403; // 低功耗电池状态
	public static final short REQUEST_SOCKET_ADDRESS_GET = 0x0404;
	public static final short REQUEST_SET_AUTOSTART_NEW = 0x0322;
	public static final short REQUEST_GET_AUTOSTART = 0x0323;
	public static final short REQUEST_SET_DAY_MODEL = 0x0324;
	public static final short REQUEST_SET_CLOCK_SLEEP = 0x0326;

	public static final short REQUEST_GET_MAC_ADDRESS = 0x03A7;
	public static final short REQUEST_GET_DEVICE_WIFI_SSID = 0x03A1;
	public static final short REQUEST_SET_WIFI_CONFIG = 0x03A0;

	/**
	 * Same code as REQUEST_SET_AUTOSTART, 0x0302, so a received msgType cannot tell the two apart.
	 * Other pairs also share values, such as HEARTPACKAGE, SUCCESS and POST_PHONE_ONLINE at
	 * 0x0000, and FAIL and REQUEST_NOTICE at 0x0100.
	 */
	public static final short REQUEST_SAVE_HELPER_CONFIG = 0x0302;
	/** 保存音乐播放列表 */
	public static final short REQUEST_SET_MUSIC_LIST= (short) 0x032F;

	// 设置夜灯
	public static final short REQUEST_SET_LIGHT_NIGHT = (short) 0x032D;

	public static final short REQUEST_SET_SCENE_CONFIG = (short) 0x0331;
	/** 获取闹钟配置 */
	public static final short REQUEST_GET_ALARM_NEW = (short) 0x0334;
	public static final short REQUEST_SET_ALARM_NEW = (short) 0x0333;

	public static final short REQUEST_SET_SERVER_ADDRESS = 0x03A2;

	/** 获取灯信息 */
	public static final short REQUEST_GET_LIGHT_INFO = (short) 0x0325;
	public static final short REQUEST_GET_WORK_MODEL = (short) 0x0414;
	public static final short REQUEST_GET_POWER= (short) 0x0405;
	/**
	 * Equal to REQUEST_GET_BLE_POWER_NEW, 0x0401.
	 */
	public static final short REQUEST_GET_ONLINE_STATE= 0x0401;

	public static final short REQUEST_GET_TEMP_HUMIDITY = (short) 0x0407;
	public static final short REQUEST_SWITCH_STATUS_QUERY = (short) 0x0408;

	/** 控制报警 */
	public static final short POST_ALARM_CONTROL = (short) 0x0053;
	/** 设置声音 */
	public static final short POST_ALARM_RING = (short) 0x0057;
	/** 控制灯 */
	public static final short POST_LIGHT_CONTROL = (short) 0x0052;
	/** 控制音乐 */
	public static final short POST_MUSIC_CONTROL = (short) 0x0054;
	/** 调光完成 */
	public static final short POST_ADJUST_LIGHT_OVER = (short) 0x0034;
	/** 上传环境数据 */
	public static final short POST_UPLOAD_ENVIRONMENT_DATA = (short) 0x0043;
	/** 下载音乐 */
	public static final short POST_DOWNLOAD_MUSIC = (short) 0x0044;
	public static final short POST_MUSIC_DOWNLOAD_STATE = (short) 0x0045;
	public static final short POST_HISTORY_UPLOAD_STATE = (short) 0x0050;

	public static final short POST_DEVICE_NETWORK = (short) 0x0042;

	/** 设置颜色 */
	public static final short POST_SET_COLOR = (short) 0x003A;

	public static final short POST_PREVIEW_STOP = (short) 0x0039;
	/**
	 * 设备固件升级
	 */
	public static final short POST_DEVICE_UPDATE = (short) 0x0020;
	/**
	 * 升级通知
	 */
	public static final short POST_DEVICE_UPDATE_NOTICE = (short) 0x0021;
	public static final short POST_SERVER_HAD_SLEEPDATA = (short) 0x0022;
	public static final short POST_HELPER_ACTION = (short) 0x0037;
	public static final short POST_PREVIEW_START = (short) 0x0038;
	/** 助眠停止 */
	public static final short POST_SLEEPAID_STOP = (short) 0x0058;
	public static final short POST_SCENE_CONTROL = (short) 0x0051;
	/** 播放音乐 */
	public static final short POST_PLAY_MUSIC = (short) 0x0032;
	public static final short POST_MUSIC_VOICE = (short) 0x0031;

	/**
	 * Places checkCode above bit 2 and sets bit 0; e.g. CONN_NET_CODE_M600 (3) gives (3 << 3) | 1
	 * = 25. Codes up to 15 keep the result positive as a byte.
	 */
	public static void setFromCode(byte checkCode) {
		FromCode = (byte) ((checkCode << 3) | 0x01);
	}

	public static int ChannelID = 0;

	public byte getVersonCode() {
		return versonCode;
	}

	public void setVersonCode(byte versonCode) {
		this.versonCode = versonCode;
	}

	public byte getFrom() {
		return from;
	}

	public void setFrom(byte from) {
		this.from = from;
	}

	public int getGallery() {
		return gallery;
	}

	public void setGallery(int gallery) {
		this.gallery = gallery;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public short getFrameCount() {
		return frameCount;
	}

	public void setFrameCount(short frameCount) {
		this.frameCount = frameCount;
	}

	public short getFrameNum() {
		return frameNum;
	}

	public void setFrameNum(short frameNum) {
		this.frameNum = frameNum;
	}

	public short getSerailNo() {
		return serailNo;
	}

	public void setSerailNo(short serailNo) {
		this.serailNo = serailNo;
	}

	public short getMsgType() {
		return msgType;
	}

	public void setMsgType(short msgType) {
		this.msgType = msgType;
	}

	public byte[] getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(byte[] msgContent) {
		this.msgContent = msgContent;
	}
	/** 版本代码 1 byte */
	private byte versonCode;
	/** 设备来源 1byte **/
	private byte from;
	/** 频道筛选代码 4bytes */
	public int gallery;
	/** 请求/推送/应答/响应 1 byte */
	private byte type;
	/** 消息序号计数器 */
	private static short serialCode = 0;
	/** 帧总数 2 byte */
	private short frameCount;
	/** 帧序号 2byte */
	private short frameNum;
	/** 消息序号 2 byte */
	private short serailNo;
	/** 特殊标识 */
	private short specialIndentify;
	/** 设备分类 */
	private short deviceType;
	/** 消息类型 2 byte */
	private short msgType;
	/** 消息状态，取自消息内容的前两个字节 */
	private short msgStatus;
	/** 消息正文 n byte */
	private byte[] msgContent;

	/**
	 * Values for the type byte at offset 6, set for each call from the requestType argument of
	 * createFrames.
	 */
	public static final byte TYPE_ACK = 0;
	public static final byte TYPE_POST = 1;
	public static final byte TYPE_REQUEST = 2;
	public static final byte TYPE_RESPONSE = 3;

	/**
	 * Public and not final, so it can be reassigned. frame2Byte reads it on each call, while
	 * MyQueue copies its bytes when it is constructed.
	 */
	public static String FRAME_END = "$_@-";

	/**
	 * Pre-increments the shared counter, so the first call returns 1. When the short wraps past
	 * 32767 to a negative value it is reset to 0, so results stay within 0 to 32767.
	 */
	public static short createNewSerialCode(){
		serialCode++;
		if (serialCode < 0){
			serialCode = 0;
		}
		return serialCode;
	}
	/**
	 * 消息帧的总长度 = 1字节版本 + 1字节消息来源 + 4字节频道id + 1字节帧类型
	 * + 2字节帧总数 + 2字节帧序号 + 2字节消息序号 + 2字节消息类型 + 内容 + CRC校验码 4字节 + 帧结束标志
	 * 4字节
	 */
	public int getPakcageSize() {
		// The fixed part is a 15-byte header plus an 8-byte trailer, so 10 content bytes give 33.
		// The sum has no term for the specialIndentify and deviceType shorts, so it equals
		// frame2Byte's length only when both are 0. A null msgContent throws NullPointerException.
		return 1 + 1 + 4 + 1 + 2 + 2 + 2 + 2 + msgContent.length + 4
				+ 4;
	}

	/**
	 * 将帧结构转换成消息的内容的字节数组
	 *
	 * @param frame 消息帧
	 * @return 帧的字节数组
	 */
	public static byte[] frame2Byte(SocketFrame frame) {

		byte[] forCRCbyte;
		List<Byte> list = new ArrayList<Byte>();

		list.add(frame.versonCode);
		// This writes the static FromCode, not frame.from, so calling setFrom on a frame does not
		// change its bytes.
		list.add(FromCode);
		addInt2List(frame.gallery, list);
		list.add(frame.type);
		addShort2List(frame.frameCount, list);
		addShort2List(frame.frameNum, list);
		addShort2List(frame.getSerailNo(), list);
		// Each optional short is written only when it is nonzero. byte2Frame expects both shorts
		// after the serial whenever the first equals 0xc350, and createFrames sets both together
		// when deviceType is nonzero.
		if(frame.getSpecialIndentify() != 0){
			addShort2List(frame.getSpecialIndentify(), list);
		}
		if(frame.getDeviceType() != 0){
			addShort2List(frame.getDeviceType(), list);
		}

		addShort2List(frame.msgType, list);

		for (int i = 0; i < frame.msgContent.length; i++) {
			list.add(frame.msgContent[i]);
		}

		// CRC32校验字符串
		CRC32 crc32 = new CRC32();
		// The CRC covers every byte from the version through the content, before the checksum and
		// end marker are appended.
		forCRCbyte = new byte[list.size()];
		for (int i = 0; i < forCRCbyte.length; i++) {
			forCRCbyte[i] = list.get(i);
		}

		crc32.update(forCRCbyte);

		// getValue holds the checksum in the low 32 bits of a long. The mask and cast keep exactly
		// those bits, so checksums above 0x7FFFFFFF become negative ints with the same bit
		// pattern.
		addInt2List((int)(crc32.getValue() & 0xffffffffL), list);

		// getBytes uses the platform default charset. For this all-ASCII marker, common charsets
		// give 4 bytes, which is the length byte2Frame assumes within its 8-byte trailer.
		byte[] endBytes = FRAME_END.getBytes();
		for (int i = 0; i < endBytes.length; i++) {
			list.add(endBytes[i]);
		}

		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = list.get(i);
		}
		return bytes;
	}

	/**
	 * 使用新的消息序号创建消息帧
	 *
	 * @param packageDatas
	 *            : 消息内容
	 * @param requestType
	 *            :(ACK/REQUEST/POST/RESPONSE)
	 * @param msgType
	 *            :消息类型
	 * @param deviceType
	 *            :设备类型，非0时使用新协议
	 * @param fromCode
	 *            : 来源code，用于确定FromCode
	 * @param gallery
	 *            : 用于计算频道ID的字符串
	 * @param needGallery
	 *            : 是否需要频道ID
	 * @return : 消息帧列表
	 */
	public static List<SocketFrame> createFrames(byte[] packageDatas,
			byte requestType, short msgType, short deviceType, short fromCode, String gallery, boolean needGallery) {
		// Each call takes a fresh serial, and all frames it produces share that serial.
		return createFrames(packageDatas, requestType, msgType,
				deviceType, createNewSerialCode(), fromCode, gallery, needGallery);
	}

	/**
	 *
	 * @param packageDatas
	 *            : 消息内容
	 * @param requestType
	 *            :(ACK/REQUEST/POST/RESPONSE)
	 * @param msgType
	 *            :消息类型
	 * @param deviceType
	 *            :设备类型，非0时使用新协议
	 * @param searilNo
	 *            :消息序号
	 * @param fromCode
	 *            : 来源code，用于确定FromCode
	 * @param gallery
	 *            : 用于计算频道ID的字符串
	 * @param needGallery
	 *            : 是否需要频道ID
	 * @return : 消息帧列表
	 */
	public static List<SocketFrame> createFrames(byte[] packageDatas,
			byte requestType, short msgType, short deviceType, short searilNo,
			short fromCode, String gallery, boolean needGallery) {

		List<ByteBuffer> packageDataBuffers = new ArrayList<ByteBuffer>();

		// A 4-slot MyQueue slides over the payload. Each time TryToMatchEnd reports a match, i - 2
		// is stored as a split index and the window is cleared. A cleared queue needs three writes
		// before any match check, so payloads shorter than 3 bytes are never split.
		MyQueue queue = new MyQueue(4);
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < packageDatas.length; i++) {
			boolean inBufferNotFull = queue.write(packageDatas[i]);
			if (!inBufferNotFull)
				LogUtil.log(" createPackage is wrong------------");
			if (queue.isFull()) {
				if (queue.TryToMatchEnd()) {
					list.add(i - 2);
					queue.clear();
				} else {
					queue.read();
				}
			}
		}

		// Cuts the payload into [begin, middle) slices at each split index in order. For example,
		// a 20-byte payload with split indexes 5 and 12 gives slices of 5 and 7 bytes here, and a
		// final 8-byte slice below.
		int begin = 0;
		for (int i = 0; i < list.size(); i++) {
			int middle = list.get(i);
			int capacity = middle - begin;
			ByteBuffer temp = ByteBuffer.allocate(capacity);
			((Buffer) temp).position(0);
			temp.put(packageDatas, begin, capacity);
			packageDataBuffers.add(temp);
			begin = middle;
		}
		// Whatever follows the last split index becomes the last slice, or the whole payload when
		// no split was found. An empty payload yields no slice and takes the single-frame branch
		// below.
		if (begin < packageDatas.length) {
			ByteBuffer temp = ByteBuffer.allocateDirect(packageDatas.length
					- begin);
			((Buffer) temp).position(0);
			temp.put(packageDatas, begin, packageDatas.length - begin);
			packageDataBuffers.add(temp);
		}

		List<SocketFrame> result = new ArrayList<SocketFrame>();

		if (packageDataBuffers.size() > 0) {
			// 有数据
			for (short i = 0; i < packageDataBuffers.size(); i++) {
				SocketFrame frame = new SocketFrame();

				// 设备控制，需要扩展的字段
				if(deviceType != 0){
					frame.setDeviceType(deviceType);
					// 0xc350 is the value of SPECIAL_INDENTIFY written as a literal, both here and
					// in byte2Frame. All three must stay equal for these frames to parse with the
					// device layout.
					frame.setSpecialIndentify((short)0xc350);
					LogUtil.logE("多包 新协议");
				}else{
					LogUtil.logE("多包 旧协议");
				}

				frame.setSerailNo(searilNo);
				// Every slice from one call gets the same serial and frame count, with frameNum
				// counting from 0; e.g. three slices give frameNum 0, 1 and 2 of frameCount 3.
				frame.setFrameCount((short) packageDataBuffers.size());
				frame.setFrameNum((short) i);
				// initFromCode rewrites the shared FromCode for every frame, replacing whatever an
				// earlier call left. frame.from copies the new value, but frame2Byte reads
				// FromCode itself.
				initFromCode(fromCode);
				frame.setFrom(FromCode);
				// The channel id is the String hashCode of gallery, so equal strings always give
				// the same 4-byte id; without a gallery it is 0.
				if(needGallery && !TextUtils.isEmpty(gallery)) {
					frame.setGallery(gallery.hashCode());
				} else {
					frame.setGallery(0);
				}

				ByteBuffer buffer = packageDataBuffers.get(i);
				byte[] msgContent = new byte[buffer.limit()];
				((Buffer) buffer).flip();//转到开始
				for (int j = 0; j < msgContent.length; j++) {
					msgContent[j] = buffer.get();
				}

				frame.setMsgContent(msgContent);

				frame.setMsgType(msgType);
				frame.setType(requestType);
				frame.setVersonCode((byte) 0x00);
				result.add(frame);
			}
		} else {
			// An empty payload still produces one frame, with empty content and frameCount 1.
			SocketFrame frame = new SocketFrame();
			// 设备控制
			if(deviceType != 0){
				frame.setDeviceType(deviceType);
				frame.setSpecialIndentify((short)0xc350);
				LogUtil.logE("单包 新协议");
			}else{
				LogUtil.logE("单包 旧协议");
			}

			frame.setSerailNo(searilNo);
			frame.setFrameCount((short) 1);
			frame.setFrameNum((short) 0);
			initFromCode(fromCode);
			frame.setFrom(FromCode);
			if(needGallery && !TextUtils.isEmpty(gallery)) {
				frame.setGallery(gallery.hashCode());
			} else {
				frame.setGallery(0);
			}

			frame.setMsgContent(new byte[0]);
			frame.setMsgType(msgType);
			frame.setType(requestType);
			frame.setVersonCode((byte) 0x00);
			result.add(frame);
		}

		return result;
	}

	// 根据checkCode 转成相应常量作为FromCode
	private static void initFromCode(short checkCode) {
		// Maps 6, 8 and 27 to the M500, M600 and Z600 codes. Any other value, including the 0 that
		// sendHeartFrames passes, falls back to CONN_NET_CODE_NOX, which makes FromCode 1.
		if(checkCode == 6){
			setFromCode(CONN_NET_CODE_M500);
		}else if(checkCode == 8){
			setFromCode(CONN_NET_CODE_M600);
		}else if(checkCode == 27){
			setFromCode(CONN_NET_CODE_Z600);
		}else{
			setFromCode(CONN_NET_CODE_NOX);
		}
	}

	/**
	 * add int四个字节的数据，加到byte数组里边
	 *
	 * @param s
	 *            int四个字节的数据
	 * @param list
	 *            list，由于有数组的长度在变，用List
	 */
	public static void addInt2List(int s, List<Byte> list) {
		// Bytes are appended in the order ByteUtils.int2byte returns them. byte2Frame decodes with
		// ByteUtils.byte2Int, so the two helpers must agree on byte order.
		byte bytes[] = ByteUtils.int2byte(s);
		for (int i = 0; i < bytes.length; i++) {
			list.add(bytes[i]);
		}
	}

	/**
	 * add short两个字节的数据，加到byte数组里边
	 *
	 * @param s
	 *            short两个字节的数据
	 * @param list
	 *            list，由于有数组的长度在变，用List
	 */
	public static void addShort2List(short s, List<Byte> list) {
		// Same pairing as addInt2List, but for two bytes matched by ByteUtils.byte2short.
		byte bytes[] = ByteUtils.short2byte(s);
		for (int i = 0; i < bytes.length; i++) {
			list.add(bytes[i]);
		}
	}

	public static SocketFrame byte2Frame(byte[] buffer) {
		// 23 bytes is the smallest legacy frame: a 15-byte header through msgType plus the 8-byte
		// CRC and marker trailer, with empty content.
		if (buffer == null || buffer.length < 15 + 8) {
			return null;
		}
		SocketFrame frame = new SocketFrame();
		frame.setVersonCode((byte) buffer[0]);
		frame.setFrom((byte) buffer[1]);
		frame.setGallery(ByteUtils.byte2Int(buffer, 2));
		frame.setType((byte) buffer[6]);
		frame.setFrameCount(ByteUtils.byte2short(buffer, 7));
		frame.setFrameNum(ByteUtils.byte2short(buffer, 9));
		frame.setSerailNo(ByteUtils.byte2short(buffer, 11));

		// Offset 13 holds msgType in the legacy layout but the special identifier in the device
		// layout, and this value decides which. A legacy frame whose msgType is 0xc350 would
		// therefore be read with the device layout.
		short maxLen = ByteUtils.byte2short(buffer, 13);
		//带特殊标识的是新协议
		if(maxLen == (short)0xc350){
			// The device layout places deviceType and msgType after the identifier, so content
			// starts at 19 and the minimum is 27 bytes; e.g. a 30-byte buffer has 3 content bytes
			// at offsets 19 to 21.
			if (buffer.length < 19 + 8) {
				return null;
			}
			frame.setDeviceType(ByteUtils.byte2short(buffer, 15));
			frame.setSpecialIndentify(maxLen);
			frame.setMsgType(ByteUtils.byte2short(buffer, 17));

			// The last 8 bytes, the CRC and end marker, are left out of msgContent and not read
			// here.
			byte[] msgContent = new byte[buffer.length - 19 - 8];
			for (int i = 0; i < msgContent.length; i++) {
				msgContent[i] = buffer[i + 19];
			}
			// msgStatus takes the first two content bytes only when there are at least two;
			// otherwise it stays 0.
			if (msgContent.length >= 2) {
				frame.setMsgStatus(ByteUtils.byte2short(msgContent,0));
			}
			frame.setMsgContent(msgContent);
		}else{
			frame.setMsgType(ByteUtils.byte2short(buffer, 13));

			byte[] msgContent = new byte[buffer.length - 15 - 8];
			for (int i = 0; i < msgContent.length; i++) {
				msgContent[i] = buffer[i + 15];
			}
			if (msgContent.length >= 2) {
				frame.setMsgStatus(ByteUtils.byte2short(msgContent,0));
			}
			frame.setMsgContent(msgContent);
		}

		return frame;
	}

	public static void sendHeartFrames(SocketHelper helper) throws IOException {
		// createFrames is called with fromCode 0, which sets FromCode to 1. The old value is saved
		// here and put back after sending, so later frames keep it.
		byte currentFrom = FromCode;
		// An empty payload gives exactly one frame, and each heartbeat uses up a new serial.
		List<SocketFrame> frames = createFrames(new byte[0], TYPE_POST, HEARTPACKAGE, (short) 0,
				(short) 0, "", false);
		for (int i = 0; i < frames.size(); i++) {
			helper.writeBytes(frame2Byte(frames.get(i)));
		}
		// This line is skipped when writeBytes throws, which leaves FromCode at 1.
		FromCode = currentFrom;
	}

	public static List<SocketFrame> getResponeHeartFrames(short fromCode) {
		// Builds an ACK frame without sending it. A two-byte payload is too short to be split, so
		// the list holds one frame. Unlike sendHeartFrames, this leaves FromCode as initFromCode
		// set it from fromCode.
		return createFrames(ByteUtils.short2byte((short) 0), TYPE_ACK, HEARTPACKAGE, (short) 0, fromCode, "", false);
	}

	@Override
	public String toString() {
		return "{verCode:" + versonCode + ",from:" + from + ",gallery:" + gallery + ",type:" + type
				+ ",fCount:" + frameCount + ",fNum:" + frameNum + ",fXuHao:" + serailNo
				+ ",msgType:0x" + Integer.toHexString(msgType) + ",deviceType:0x" + Integer.toHexString(deviceType)
				+ ",msgContent:" + Arrays.toString(msgContent) + "}";
	}

	public short getSpecialIndentify() {
		return specialIndentify;
	}

	public void setSpecialIndentify(short specialIndentify) {
		this.specialIndentify = specialIndentify;
	}

	public short getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(short deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Only byte2Frame sets this value; frames built by createFrames keep 0.
	 */
	public short getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(short msgStatus) {
		this.msgStatus = msgStatus;
	}

	/**
	 * 判断该消息类型是否需要带设备标识
	 *
	 * @param msgType 消息类型
	 * @param deviceType 设备类型
	 * @return 是否需要
	 */
	public static boolean needDeviceIdCode(short msgType, short deviceType) {
		// Only code 0x0100 depends on deviceType, and any code not listed returns false. For
		// example, (0x0100, 0x42) gives false, (0x0100, 0x10) gives true, and
		// REQUEST_GET_BLE_POWER (0x0403) gives false for any deviceType. The int case labels
		// compile against a short because each one fits in a short.
		switch (msgType) {
			case 0x0000:
			case 0x0001:
			case 0x0002:
			case 0x0003:
			case 0x0004:
			case 0x0007:
			case 0x0008:
			case 0x0009:
			case 0x000A:
			case 0x000F:
			case 0x0010:
			case 0x0030:
			case 0x0031:
			case 0x0032:
			case 0x0033:
			case 0x0034:
			case 0x0037:
			case 0x0038:
			case 0x0039:
			case 0x003A:
			case 0x0043:
			case 0x0044:
			case 0x0045:
			case 0x0050:
			case 0x0051:
			case 0x0052:
			case 0x0053:
			case 0x0054:
			case 0x0202:
			case 0x0300:
			case 0x0302:
			case 0x0311:
			case 0x0312:
			case 0x0320:
			case 0x0322:
			case 0x0323:
			case 0x0324:
			case 0x0325:
			case 0x0326:
			case 0x032D:
			case 0x032F:
			case 0x0331:
			case 0x0333:
			case 0x0334:
			case 0x03A0:
			case 0x03A1:
			case 0x03A2:
			case 0x0401:
			case 0x0402:
			case 0x0404:
			case 0x0407:
			case 0x0408:
			case 0x0414:
			case 0x0500:
			case 0x0506:
				return true;
			case 0x0100:
				// 设备类型为0x42时不需要
				return deviceType != 0x42;
			default:
				return false;
		}
	}
}
