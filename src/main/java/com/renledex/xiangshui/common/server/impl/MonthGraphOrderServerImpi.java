/*
 * Holds the month graph order under "MonthOrderName". Its default is entries 1 to 8 followed by
 * SleepScore (0x10).
 */
package com.renledex.xiangshui.common.server.impl;

import android.content.Context;

import com.renledex.xiangshui.common.server.GraphOrderServer;

public class MonthGraphOrderServerImpi extends GraphOrderServer {

	public MonthGraphOrderServerImpi(Context ctx) {
		super(ctx,"MonthOrderName");
	}
	
	public static final byte SleepScore = 0x10;

	@Override
	public byte[] getDefaultGraph() {		
		return  new byte[]{1,2,3,4,5,6,7,8,SleepScore};
	}

}
