/*
 * Adds no behaviour; it lets this package's creator and listener signatures name their own menu
 * type.
 */
package com.renledex.xiangshui.common.views.medicaSwipeMenuListView;

import android.content.Context;

/**
 * 一行的侧滑菜单: SwipeMenuCreator 加入的菜单项
 */
public class SwipeMenu extends com.baoyz.swipemenulistview.SwipeMenu {

    public SwipeMenu(Context context) {
        super(context);
    }
}
