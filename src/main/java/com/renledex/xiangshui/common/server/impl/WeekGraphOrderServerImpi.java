/*
 * Holds the week graph order under "WeekOrderName", and its default order is entries 1 through 8.
 */
package com.renledex.xiangshui.common.server.impl;

import android.content.Context;

import com.renledex.xiangshui.common.server.GraphOrderServer;

public class WeekGraphOrderServerImpi extends GraphOrderServer {

	public WeekGraphOrderServerImpi(Context ctx) {
		super(ctx,"WeekOrderName");
	}

	@Override
	public byte[] getDefaultGraph() {	
		return  new byte[]{1,2,3,4,5,6,7,8};
	}


}
