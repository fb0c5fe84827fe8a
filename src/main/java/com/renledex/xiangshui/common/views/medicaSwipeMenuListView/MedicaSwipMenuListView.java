package com.renledex.xiangshui.common.views.medicaSwipeMenuListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuView;

/**
 * 带侧滑菜单的列表. 每一行是一个 SwipeMenuLayout: 适配器的行视图加上 SwipeMenuCreator 建的菜单.
 * 编辑状态 (status 为 true) 下向左滑动一行打开其菜单, 向右滑动关闭; 也可用 smoothOpenMenu 打开.
 * 有一行打开时, 按在别处只关闭该行. 点菜单项回调 OnMenuItemClickListener, 返回 false 时关闭该行.
 */
public class MedicaSwipMenuListView extends ListView {

    /** 列表处于编辑状态时才可滑动打开菜单 */
    public static boolean status = false;

    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_X = 1;
    private static final int TOUCH_STATE_Y = 2;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    private final int mTouchSlop;
    private int mTouchState = TOUCH_STATE_NONE;
    private float mDownX;
    private float mDownY;
    private int mTouchPosition;
    private SwipeMenuLayout mTouchView;
    private boolean mSwallowGesture;

    public MedicaSwipMenuListView(Context context) {
        this(context, null);
    }

    public MedicaSwipMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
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
    public void setTouchState(int state) {
        mTouchState = state;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** 打开某一行的菜单 (动画), 其他打开的行关闭 */
    public void smoothOpenMenu(int position) {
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

    /** 关闭 (动画) 打开的行 */
    public void smoothCloseMenu() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).isOpen()) {
                ((SwipeMenuLayout) child).smoothCloseMenu();
            }
        }
    }

    private SwipeMenuLayout openRowOtherThan(SwipeMenuLayout row) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != row && child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).isOpen()) {
                return (SwipeMenuLayout) child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTouchState = TOUCH_STATE_NONE;
                mTouchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                View child = getChildAt(mTouchPosition - getFirstVisiblePosition());
                mTouchView = mTouchPosition != INVALID_POSITION && child instanceof SwipeMenuLayout
                        ? (SwipeMenuLayout) child : null;
                boolean intercept = super.onInterceptTouchEvent(ev);
                SwipeMenuLayout open = openRowOtherThan(mTouchView);
                if (open != null) {
                    open.smoothCloseMenu();
                    mSwallowGesture = true;
                    return true;
                }
                mSwallowGesture = false;
                if (mTouchView != null && status) {
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSwipePre(mTouchPosition);
                    }
                    mTouchView.onSwipe(ev);
                }
                return intercept;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_NONE) {
                    detectDirection(ev);
                }
                if (mTouchState == TOUCH_STATE_X) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mSwallowGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mSwallowGesture = false;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && mTouchState == TOUCH_STATE_NONE) {
            detectDirection(ev);
        }
        if (mTouchState == TOUCH_STATE_X && mTouchView != null) {
            if (action == MotionEvent.ACTION_MOVE) {
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeMoving(mTouchPosition);
                }
                if (mTouchState == TOUCH_STATE_X) {
                    mTouchView.onSwipe(ev);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouchView.onSwipe(ev);
                mTouchState = TOUCH_STATE_NONE;
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeEnd(mTouchPosition);
                }
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private void detectDirection(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (dy > mTouchSlop && dy > dx) {
            mTouchState = TOUCH_STATE_Y;
        } else if (dx > mTouchSlop && mTouchView != null && status) {
            mTouchState = TOUCH_STATE_X;
            // 列表本身不再把这次触摸当作点击或滚动
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipeStart(mTouchPosition);
            }
        }
    }

    /** 菜单视图的点击: 记住它属于哪个 SwipeMenu */
    private class MenuClick implements SwipeMenuView.OnSwipeItemClickListener {
        private final SwipeMenu mMenu;

        MenuClick(SwipeMenu menu) {
            mMenu = menu;
        }

        @Override
        public void onItemClick(SwipeMenuView view, com.baoyz.swipemenulistview.SwipeMenu shown, int index) {
            SwipeMenuLayout row = (SwipeMenuLayout) view.getParent();
            boolean keepOpen = false;
            if (mOnMenuItemClickListener != null) {
                keepOpen = mOnMenuItemClickListener.onMenuItemClick(row.getPosition(), mMenu, index);
            }
            if (!keepOpen && row.isOpen()) {
                row.smoothCloseMenu();
            }
        }
    }

    /** 包装调用者的适配器: 每一行是其行视图与菜单组成的 SwipeMenuLayout */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout row;
            if (convertView instanceof SwipeMenuLayout) {
                row = (SwipeMenuLayout) convertView;
                row.closeMenu();
                row.setContentView(mAdapter.getView(position, row.getContentView(), parent));
            } else {
                View content = mAdapter.getView(position, null, parent);
                row = new SwipeMenuLayout(content, createMenuView());
            }
            row.setPosition(position);
            return row;
        }

        /** 由 SwipeMenuCreator 建菜单, 再做成菜单视图 */
        private SwipeMenuView createMenuView() {
            SwipeMenu menu = new SwipeMenu(getContext());
            if (mMenuCreator != null) {
                mMenuCreator.create(menu);
            }
            com.baoyz.swipemenulistview.SwipeMenu shown = new com.baoyz.swipemenulistview.SwipeMenu(getContext());
            for (SwipeMenuItem item : menu.getMenuItems()) {
                com.baoyz.swipemenulistview.SwipeMenuItem button =
                        new com.baoyz.swipemenulistview.SwipeMenuItem(getContext());
                button.setTitle(item.getTitle());
                button.setTitleSize(item.getTitleSize());
                button.setTitleColor(item.getTitleColor());
                button.setBackground(item.getBackground());
                button.setWidth(item.getWidth());
                shown.addMenuItem(button);
            }
            SwipeMenuView menuView = new SwipeMenuView(shown);
            menuView.setOnSwipeItemClickListener(new MenuClick(menu));
            return menuView;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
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
