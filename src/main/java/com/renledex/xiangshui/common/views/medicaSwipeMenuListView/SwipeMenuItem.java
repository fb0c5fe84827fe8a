/*
 * Adds no behaviour to the library's menu item; the constructor only passes the context through.
 */
package com.renledex.xiangshui.common.views.medicaSwipeMenuListView;

import android.content.Context;

/**
 * 侧滑菜单中的一个按钮: 宽度(像素)、背景与文字 (文字大小为 sp)
 */
public class SwipeMenuItem extends com.baoyz.swipemenulistview.SwipeMenuItem {

    public SwipeMenuItem(Context context) {
        super(context);
    }
}
