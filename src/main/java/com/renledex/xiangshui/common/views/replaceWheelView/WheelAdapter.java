package com.renledex.xiangshui.common.views.replaceWheelView;

/**
 * 滚轮的数据
 */
public interface WheelAdapter<T> {

    /** 项数 */
    int getItemsCount();

    /** 第 index 项 */
    T getItem(int index);
}
