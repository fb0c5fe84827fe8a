package com.renledex.xiangshui.devicemanager;

/**
 * 设备连接状态枚举
 */
public enum CONNECTION_STATE {
	/**
	 * Reordering these constants changes their ordinal values.
	 */
	SCANNING,//扫描
	CONNECTED,//已连接
	CONNECTING,//连接中
	DISCONNECT,//已断开连接
	STOP_SCAN//停止扫描
}
