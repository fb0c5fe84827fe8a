/*
 * Called from the list's createMenu with a new empty menu to add items to.
 */
package com.renledex.xiangshui.common.views.medicaSwipeMenuListView;

/**
 * 为列表的每一行填充侧滑菜单
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
