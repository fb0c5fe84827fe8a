/*
 * Bound service that listens for connectivity-change broadcasts with a NetWorkConnectReceiver from
 * onCreate until onDestroy. Clients reach the instance through MyBinder.getService, and onStart
 * keeps the NETWORKCONNECTED extra, defaulting to false.
 */
package com.renledex.xiangshui.common.server;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.renledex.xiangshui.common.receiver.NetWorkConnectReceiver;

public class NetWorkConnectService extends Service{
	private MyBinder mBinder = new MyBinder();
	private NetWorkConnectReceiver myReceiver;
	private boolean connect;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		myReceiver = new NetWorkConnectReceiver();
		this.registerReceiver(myReceiver,filter);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			connect = intent.getBooleanExtra("NETWORKCONNECTED", false);
		}
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means Android will not call onRebind when clients bind again.
		return false;
	}

	@Override
	public void onRebind(Intent intent) {
		
	}
	
	@Override
	public void onDestroy() {
		this.unregisterReceiver(myReceiver);
	}
	
	public class MyBinder extends Binder {
		public NetWorkConnectService getService()
		{
			return NetWorkConnectService.this;
		}
	}

}
