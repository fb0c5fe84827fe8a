/*
 * Listener for a ring animation: its start, each step change by position, and its end.
 */
package com.renledex.xiangshui.common.interfs;

public interface OnAnimRingListener {

    public void onStart();

    /**
     * 动画没结束 position代表当前步骤的位置下标
     * @param position
     */
    public void onChange(int position);

    public void onOver();


}
