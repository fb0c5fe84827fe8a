package com.renledex.xiangshui.common.views.replaceWheelView;

/**
 * 滚轮停在某一项时回调, 参数为该项的值 (见 WheelView#getCurrentItem)
 */
public interface OnItemSelectedListener {
    /**
     * Posted after the wheel settles, so it runs after the current touch or scroll step.
     */
    void onItemSelected(int index);
}
