/*
 * Wraps the Android WifiManager, fetched from the application context on each call. It joins an
 * open network by SSID, builds network configurations and looks up saved ones. It also reads the
 * current SSID and gateway, and checks whether the phone is on the hotspot expected for a device
 * type. connectWiFi builds its configuration with createWifiInfo and finds both the target and the
 * previous network through isWiFiExsits.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.devicemanager.DeviceType;

import java.util.List;

public class WiFiUtil {

	private final static String TAG = "WiFiUtil";

	/**
	 * Only NONE differs, since every other security constant is 1. createWifiInfo therefore treats
	 * all of them alike, as a WPA/WPA2 pre-shared key network.
	 */
	public static final int NONE 				= 0;
	public static final int WEP					= 1;
	public static final int WPA_WPA2_PSK 		= 1;
	public static final int EAP_8021x			= 1;
	public static final int WAPI_CERT			= 1;
	public static final int WAPI_PSK			= 1;

	/***
	 * 连接WIFI
	 * @param SSID
	 * @param lastWIFIName // 要连接之前的 wifi 的名字  没有的话 传  null即可
	 * @return
	 */
	public static boolean connectWiFi(String SSID, String lastWIFIName) {
		WifiManager wifiManager = (WifiManager) SleepaceApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if(!wifiManager.isWifiEnabled()){
			wifiManager.setWifiEnabled(true);
		}

		int netId = -1;
		// The target is always built as an open network with no password.
		WifiConfiguration wifiConfiguration = createWifiInfo(SSID, null, NONE);
		boolean connected = false;
		
		WifiConfiguration tempConfig = isWiFiExsits(SSID);
		
		LogUtil.log(TAG + " connectWiFi isWiFiExsits tempConfig:" + (tempConfig == null));
		
		// Any saved configuration with the same SSID is removed first, so the freshly built open
		// configuration is the one that receives a network ID.
		if (tempConfig != null) {
			wifiManager.removeNetwork(tempConfig.networkId);
		}
		
		// addNetwork returns -1 on failure; enableNetwork is then called with -1, and its false
		// result is returned.
		netId = wifiManager.addNetwork(wifiConfiguration);
		WifiConfiguration oldConfig = isWiFiExsits(lastWIFIName);

		// The previous network is disabled except on one device model that SleepUtil singles out.
		// A null or empty lastWIFIName skips this step, because isWiFiExsits returns null for it.
		if(oldConfig != null && !SleepUtil.isMeizuM1()){
			wifiManager.disableNetwork(oldConfig.networkId);
		}
		
		boolean disableOthers = SleepUtil.needDisableOthers();
		LogUtil.log(TAG + " connectWiFi netID:" + netId + ",originalSSID:" + lastWIFIName
				+ ",temp:" + ((oldConfig != null) ? false : true) + ",disableOthers:" + disableOthers);
		
		// The result tells whether the enable request succeeded, not that the connection has
		// finished.
		connected = wifiManager.enableNetwork(netId, disableOthers);
		return connected;
	}
	
	
	/**
	 * 创建wifi配置
	 * 
	 * @param SSID
	 * @param Password
	 * @param Type		0:无密码 其他:WPA WPA2 PSK
	 * @return
	 */
	public static WifiConfiguration createWifiInfo(String SSID, String Password, int Type) {
		LogUtil.log("createWifiInfo brand:" + Build.BRAND + ",model:" + Build.MODEL + ",ver:" + Build.VERSION.SDK_INT);
		WifiConfiguration config = new WifiConfiguration();
		// Only 0 takes the open branch; any other Type uses Password.
		if (Type == NONE){
			config.allowedAuthAlgorithms.clear();			// 清空算法
			config.allowedPairwiseCiphers.clear();
			config.allowedProtocols.clear();
			config.allowedKeyManagement.clear();
			config.allowedGroupCiphers.clear();
			// 设置安全项 为无密码
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.status = WifiConfiguration.Status.ENABLED;
			// Android expects a plain-text SSID wrapped in double quotes; isWiFiExsits compares
			// against the same quoted form.
			config.SSID = "\"" + SSID + "\"";
			// 设置WEP密码为 空
			if (SleepUtil.isSamsungSMC5000() || SleepUtil.isGoogleNexus6()
				|| SleepUtil.isHuaWeiSTFAL00() || SleepUtil.isHuaWeiEVAAL00() || Build.VERSION.SDK_INT >= 24) {
				
				config.wepKeys[0] = "\"\"";
				config.wepTxKeyIndex = 0;
			}
		} else {
			// 设置加密算法
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			// On one device model the protocol set stays empty; on all others only RSN is set.
			if (SleepUtil.isGoogleNexus6()) {
				// Nexus 6 不设置协议
			} else {
				// WPA2 (RSN)
				config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			}
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);					// KeyMgmt.WPA_PSK —— WPA WPA2 预共享密码
			
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			
			config.status = WifiConfiguration.Status.ENABLED;
			config.SSID = "\"" + SSID + "\"";
			// The quotes mark the password as an ASCII passphrase rather than a hex key.
			config.preSharedKey = "\"" + Password + "\"";
		}
		return config;
	}

	/***
	 * 判断Wi-Fi是否存在
	 * @param SSID
	 * @return
	 */
	public static WifiConfiguration isWiFiExsits(String SSID){
		// A null or empty SSID returns null without querying WifiManager.
		if(!TextUtils.isEmpty(SSID)){
			WifiManager wifiManager = (WifiManager) SleepaceApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
			if(existingConfigs != null && !existingConfigs.isEmpty()){
				for (WifiConfiguration existingConfig : existingConfigs) {
					// Compares against the quoted form, so callers pass the bare SSID; the first
					// match is returned.
					if (existingConfig.SSID != null && existingConfig.SSID.equals("\"" + SSID + "\"")) {
						return existingConfig;
					}
				}
			}
		}
		return null;
	}

	/***
	 *  获取所有的 Wi-Fi
	 * @param wifiList
	 * @param start 仅适用于前面字符串相同的
	 * @return
	 */
	public static String getWiFi(List<ScanResult> wifiList, String start){
		// Returns the first scan result, in list order, whose SSID starts with the prefix. A null
		// or empty list, or no match, gives null.
		int len = wifiList == null ? 0 : wifiList.size();
		LogUtil.log(TAG + " getWiFi size:" + len);
		if(len > 0){
			for (ScanResult sr : wifiList) {
				LogUtil.e(TAG, "getWifi============ sr.SSID" +  sr.SSID);
				if(!TextUtils.isEmpty(sr.SSID) && sr.SSID.startsWith(start)){
					return sr.SSID;
				}
			}
		}
		return null;
	}


	/***
	 * 获取网关
	 * @return
	 */
	public static String getGatewayIP(){
		WifiManager wifiManager = (WifiManager) SleepaceApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		// DhcpInfo gives the gateway as an int, and StringUtil.int2IP turns it into text.
		String ip = StringUtil.int2IP(dhcpInfo.gateway);
		return ip;
	}

	/***
	 * 获取wifi配置
	 * @param SSID
	 * @return
	 */
	public static WifiConfiguration getWifiConfiguration(String SSID){
		WifiManager wifiManager = (WifiManager) SleepaceApplication.getInstance().getApplicationContext().
				getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		int len = configuredNetworks == null ? 0 : configuredNetworks.size();
		if(len > 0){
			for (WifiConfiguration tempConfig : configuredNetworks) {
				// Compared as given, unlike isWiFiExsits, so the caller must include the quotes
				// used in saved configurations. A network saved by createWifiInfo for Home matches
				// only Home with quote characters around it.
				if (tempConfig.SSID != null && tempConfig.SSID.equals(SSID)) {
					return tempConfig;
				}
			}
		}
		return null;
	}

	public static String getWiFiSSID(){
		WifiManager wifiManager = (WifiManager) SleepaceApplication.getInstance().getApplicationContext().
				getSystemService(Context.WIFI_SERVICE);
		WifiInfo winfo = wifiManager.getConnectionInfo();
		// All double quotes are stripped, so the platform's quoted SSID comes back bare; a null
		// SSID gives an empty string.
		String ssid = winfo.getSSID() == null ? "" : winfo.getSSID().replace("\"", "");
		return ssid;
	}

	/**
	 * 判断是否可以update
	 * @param
	 * @return
	 */
	public static boolean canNextStep(short deviceType) {
		// Without a Wi-Fi connection the answer is always false.
		if (NetUtils.isWifiConnected(SleepaceApplication.getInstance().getApplicationContext())) {
			String ssid = getWiFiSSID();
			LogUtil.log(TAG + " canNextStep deviceType:" + deviceType + ",ssid:" + ssid);
			// Each of the three device kinds needs its own SSID prefix; any other device type
			// always gets false.
			if (DeviceType.isZ56(deviceType)) {
				// The second test removes spaces and lowercases the name first, so that name still
				// matches when written with spaces or in another case.
				if (ssid.startsWith("RestOn") || ssid.replaceAll(" ", "").toLowerCase().startsWith("hi-medicatech-reston")) {// 有一个无空格的情况
					return true;
				}
			} else if (DeviceType.isSmartSocket(deviceType)) {
				if (ssid.startsWith("Sleepace SWA")) {
					return true;
				}
			} else if (DeviceType.isNox(deviceType)) {
				if (ssid.startsWith("Sleepace Nox")) {
					return true;
				}
			}
		} else {
			LogUtil.log(TAG + " canNextStep wifi not connect---------brand:" 
					+ Build.BRAND + ",mode:" + Build.MODEL);
		}
		return false;
	}

}
