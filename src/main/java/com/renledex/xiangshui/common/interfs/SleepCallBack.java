/*
 * Generic callback that passes an integer flag and an untyped parameter.
 */
package com.renledex.xiangshui.common.interfs;

public interface SleepCallBack {

	public void sleepCallBack(int flag, Object param);

}
