/*
 * Abstract base that stores a report's chart order in the app SharedPreferences as comma-separated
 * byte ids, under a key chosen by the subclass; subclasses supply the full default list.
 * getOrderData reads the saved string, or builds one from the defaults, and parses it back into
 * ids.
 */
package com.renledex.xiangshui.common.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renledex.xiangshui.utils.configs.SleepConfig;

/**
 * 报告中图表的显示顺序：保存用户编辑后的顺序（逗号分隔的图表id），没有保存过时按默认顺序显示全部图表
 */
public abstract class GraphOrderServer {

	private final SharedPreferences sp;
	/** 保存顺序所用的key */
	private final String orderName;

	protected GraphOrderServer(Context ctx, String orderName) {
		this.sp = ctx.getSharedPreferences(SleepConfig.CONFIG_APP, Context.MODE_PRIVATE);
		this.orderName = orderName;
	}

	/**
	 * @return 全部图表id，按默认顺序
	 */
	public abstract byte[] getDefaultGraph();

	/**
	 * @return 要显示的图表id，按显示顺序
	 */
	public byte[] getOrderData() {
		return getOrderData(getOrder());
	}

	/**
	 * @return 保存的顺序，没有保存过时为默认顺序
	 */
	protected String getOrder() {
		String order = sp.getString(orderName, null);
		// Only a missing key uses the defaults, for example {1, 2, 3} gives "1,2,3"; a saved empty
		// string stays and shows no charts.
		if (order == null) {
			StringBuilder sb = new StringBuilder();
			byte[] graphs = getDefaultGraph();
			for (int i = 0; i < graphs.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(graphs[i]);
			}
			order = sb.toString();
		}
		return order;
	}

	/**
	 * @param order 逗号分隔的图表id
	 */
	protected byte[] getOrderData(String order) {
		if (TextUtils.isEmpty(order)) {
			return new byte[0];
		}
		String[] ids = order.split(",");
		byte[] data = new byte[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// trim allows spaces after commas. Each id must fit -128..127, or parseByte throws
			// NumberFormatException.
			data[i] = Byte.parseByte(ids[i].trim());
		}
		return data;
	}

	/**
	 * @param order 逗号分隔的图表id，空串表示不显示任何图表
	 */
	public void saveOrder(String order) {
		// commit writes to disk before returning.
		sp.edit().putString(orderName, order).commit();
	}
}
