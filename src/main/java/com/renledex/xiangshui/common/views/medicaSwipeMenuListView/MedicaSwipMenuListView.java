/*
 * Overrides the swipe-menu list's hooks. The static status flag gates isSwipeEnabled, and each
 * swipe hook forwards the row position to an optional OnSwipeListener. createMenu builds this
 * package's SwipeMenu and lets the creator fill it, and onMenuItemClick passes clicks to the
 * listener. The creator and the listeners are plain fields set by the setters and may be null;
 * every hook checks them before calling.
 */
package com.renledex.xiangshui.common.views.medicaSwipeMenuListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * 带侧滑菜单的列表. 每一行是一个 SwipeMenuLayout: 适配器的行视图加上 SwipeMenuCreator 建的菜单.
 * 编辑状态 (status 为 true) 下向左滑动一行打开其菜单, 向右滑动关闭; 也可用 smoothOpenMenu 打开.
 * 有一行打开时, 按在别处只关闭该行. 点菜单项回调 OnMenuItemClickListener, 返回 false 时关闭该行.
 */
public class MedicaSwipMenuListView extends SwipeMenuListView {

    /** 列表处于编辑状态时才可滑动打开菜单 */
    public static boolean status = false;

    /**
     * Read in createMenu. When it is null, a row gets a SwipeMenu with no items added.
     */
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;

    public MedicaSwipMenuListView(Context context) {
        this(context, null);
    }

    public MedicaSwipMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    /** 设为 0 时放弃当前的滑动 */
    @Override
    public void setTouchState(int state) {
        super.setTouchState(state);
    }

    /** 打开某一行的菜单 (动画), 其他打开的行关闭 */
    public void smoothOpenMenu(int position) {
        // Only visible rows are children, so the adapter position becomes a child index by
        // subtracting the first visible position. For a row off screen, getChildAt gives null,
        // which fails the instanceof test, so nothing happens.
        View child = getChildAt(position - getFirstVisiblePosition());
        if (!(child instanceof SwipeMenuLayout)) {
            return;
        }
        SwipeMenuLayout open = openRowOtherThan((SwipeMenuLayout) child);
        if (open != null) {
            open.smoothCloseMenu();
        }
        ((SwipeMenuLayout) child).smoothOpenMenu();
    }

    @Override
    protected boolean isSwipeEnabled() {
        // status is static, so one flag governs every instance of this list in the process.
        return status;
    }

    @Override
    protected void onSwipePre(int position) {
        // Each swipe hook forwards only the position. The listener is checked on every call, so it
        // can be set or cleared at any time.
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipePre(position);
        }
    }

    @Override
    protected void onSwipeStart(int position) {
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeStart(position);
        }
    }

    @Override
    protected void onSwipeMoving(int position) {
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeMoving(position);
        }
    }

    @Override
    protected void onSwipeEnd(int position) {
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeEnd(position);
        }
    }

    /** 由 SwipeMenuCreator 建菜单 */
    @Override
    protected com.baoyz.swipemenulistview.SwipeMenu createMenu(int viewType) {
        // The menu is created as this package's subclass, so the creator can receive it and the
        // cast in onMenuItemClick holds for menus made here.
        SwipeMenu menu = new SwipeMenu(getContext());
        if (mMenuCreator != null) {
            mMenuCreator.create(menu);
        }
        return menu;
    }

    @Override
    protected boolean onMenuItemClick(int position, com.baoyz.swipemenulistview.SwipeMenu menu, int index) {
        // With no listener, the && short-circuits and the result is false without any call.
        return mOnMenuItemClickListener != null
                && mOnMenuItemClickListener.onMenuItemClick(position, (SwipeMenu) menu, index);
    }

    public interface OnMenuItemClickListener {
        /** position: 行; menu: 该行的菜单; index: 菜单项; 返回 false 时关闭该行 */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        /** 按下一行, 可能开始滑动 */
        void onSwipePre(int position);

        /** 开始横向滑动 */
        void onSwipeStart(int position);

        /** 滑动中 */
        void onSwipeMoving(int position);

        /** 松手 */
        void onSwipeEnd(int position);
    }
}
