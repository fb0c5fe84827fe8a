/*
 * Supplies the day graph order under "DayOrderName" with a seven-entry default. When needEvrion is
 * false, the stored order is replaced by the fixed "1,2,3" before the base class parses it.
 */
package com.renledex.xiangshui.common.server.impl;

import android.content.Context;

import com.renledex.xiangshui.common.server.GraphOrderServer;

public class DayGrphOrderServerImpi extends GraphOrderServer {

	private boolean needEvrion;
	public DayGrphOrderServerImpi(Context ctx, boolean needEvrion) {
		super(ctx,"DayOrderName");
		this.needEvrion = needEvrion;
	}

	@Override
	public byte[] getDefaultGraph() {
		return new byte[]{1,2,3,4,5,6,7};
	}

	
	@Override
	public byte[] getOrderData() {
		String sorder = getOrder();
		if(!needEvrion){//写死顺序
			sorder ="1,2,3";
		}
		return getOrderData(sorder);
	}
	

	
}
