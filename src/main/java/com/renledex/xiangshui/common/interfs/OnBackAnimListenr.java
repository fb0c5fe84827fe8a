/*
 * Listener notified when the back animation starts and when it finishes.
 */
package com.renledex.xiangshui.common.interfs;

public interface OnBackAnimListenr {


    public void onStart();

    public void onOver();


}
