/*
 * Sends a text message to a multicast group and waits on the same socket for a JSON reply.
 * sendMulticast returns the socket it sent from, or null on failure, so that listenMulticast can
 * receive on it. listenMulticast holds a Wi-Fi multicast lock while listening and releases it on
 * both normal and exception paths.
 */
package com.renledex.xiangshui.devicemanager.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.renledex.xiangshui.devicemanager.ble.nox2.UDPRespone;
import com.renledex.xiangshui.utils.LogUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UDPUtils {

	/** 
	 * 发送组播 
	 * 
	 * @param msg 发送的组播的信息 
	 * @return MulticastSocket 组播:MulticastSocket 假如组播发送失败,MulticastSocket将为null. 
	 */ 
	public static MulticastSocket sendMulticast(String addr, int port, String msg) { 
		MulticastSocket ms = null; 
		try { 
			InetAddress ia = InetAddress.getByName(addr); 
			// 多播套接字将具有 IP 多播的能力 
			ms = new MulticastSocket(); 
			// 加入组播组后，ms才能收到groupAddr组播的内容 
			ms.joinGroup(ia); 
			// 默认以为true是关闭的 
			boolean loopback = false; 
			// true 禁止将多播数据报发回本主机， 
			//false 则将多播数据报的副本发回本主机 
			ms.setLoopbackMode(loopback); 
			// The message is encoded with the platform default charset.
			DatagramPacket dp = new DatagramPacket( 
					msg.getBytes(),msg.getBytes().length, ia,port); 
			// 通过此多播套接字将数据包发送到多组播地址 
			//（带默认的 net.inet.ip.mcast.ttl TTL）。 
			ms.send(dp); 
		} catch (Exception e) { 
			e.printStackTrace();
			ms = null; 
		} 
		return ms; 
	} 

	
	public static UDPRespone listenMulticast(Context context, MulticastSocket ms, int timeout) { 
		// 获取wifi管理器
		WifiManager manager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Android Wi-Fi filters multicast packets unless a multicast lock is held.
		WifiManager.MulticastLock lock = manager.createMulticastLock("multicastlock");
		// 允许接收多播
		lock.acquire();
		UDPRespone respone = null;
		byte[] buffer = new byte[1024]; 
		int len = buffer.length;
		Gson gson = new Gson();
		try {
			long start = System.currentTimeMillis();
			// A receive waiting longer than timeout milliseconds throws, leaving through the catch
			// with respone null or the last parsed reply.
			ms.setSoTimeout(timeout);
			while (System.currentTimeMillis() - start < timeout) {
				LogUtil.logE("UDPUtil 开始接收组播");
				DatagramPacket dp = new DatagramPacket(buffer, len);
				ms.receive(dp);
				// Only the received length is decoded; trim removes surrounding whitespace.
				String result = new String(dp.getData(), dp.getOffset(), dp.getLength()).trim();
				LogUtil.logE("UDPUtil 收到组播："+result);
				if (result != null) {
					respone = gson.fromJson(result, UDPRespone.class);
					// Only a reply with ret 0 stops listening; other replies are kept but replaced
					// by later ones, so the last parsed reply is returned.
					if (respone.getRet() == 0) {
						break;
					}
				}
				SystemClock.sleep(20);
			}
			ms.close();
			ms.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		lock.release();
		return respone;
	}
	
}
