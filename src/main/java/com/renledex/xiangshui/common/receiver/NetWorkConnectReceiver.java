/*
 * Turns connectivity broadcasts into the app's own NETWORKCONNECTED broadcast, whose
 * connectedInfos extra says whether mobile data or Wi-Fi is connected.
 */
package com.renledex.xiangshui.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renledex.xiangshui.utils.LogUtil;

public class NetWorkConnectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 获取手机的连接服务管理器，这里是连接管理器类
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each lookup returns null on a device without that network type, hence the null checks
        // below.
        NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // NetworkInfo代表一个网络接口的状态。
        // 是否连接
        Intent mIntent = new Intent("NETWORKCONNECTED");
        LogUtil.e("wl", "-----onReceive----mobileInfo:  " + mobileNetworkInfo);
        LogUtil.e("wl", "-----onReceive----wifiInfo:  " + wifiNetworkInfo);
        // Mobile is tested first. If either network is connected, true is sent and the method
        // returns, so each call sends exactly one broadcast.
        if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
            mIntent.putExtra("connectedInfos", true);
            context.sendBroadcast(mIntent);
            return;
        }
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
            mIntent.putExtra("connectedInfos", true);
            context.sendBroadcast(mIntent);
            return;
        }
        // Reached only when neither network is connected.
        mIntent.putExtra("connectedInfos", false);
        context.sendBroadcast(mIntent);
    }
}
