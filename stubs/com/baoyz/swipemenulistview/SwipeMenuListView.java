/* Stand-in for the SwipeMenuListView library's SwipeMenuListView: not the library; a plain local replacement so the
 * app's code runs. A ListView whose rows are SwipeMenuLayouts: the adapter's row view plus a menu of
 * SwipeMenuItems that the SwipeMenuCreator builds for each row (by its view type). A left swipe on a row opens its
 * menu, a right swipe closes it; a touch elsewhere while a row is open closes that row. A click on a menu item calls
 * the OnMenuItemClickListener with the row's position, its menu and the item's index; if the listener returns
 * false the row is closed. */
package com.baoyz.swipemenulistview;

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

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_X = 1;
    private static final int TOUCH_STATE_Y = 2;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private int mTouchSlop;
    private int mTouchState = TOUCH_STATE_NONE;
    private float mDownX;
    private float mDownY;
    private int mTouchPosition;
    private SwipeMenuLayout mTouchView;
    private boolean mSwallowGesture;

    public SwipeMenuListView(Context context) {
        super(context);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter));
    }

    /** Sets the touch state (0: drop the swipe under way). */
    protected void setTouchState(int state) {
        mTouchState = state;
    }

    /** Whether a row may be swiped open now (true: always). */
    protected boolean isSwipeEnabled() {
        return true;
    }

    /** A row was pressed and may be swiped. */
    protected void onSwipePre(int position) {
    }

    /** A row began to be swiped sideways. */
    protected void onSwipeStart(int position) {
    }

    /** A row is being swiped (called before the row moves; setTouchState(0) stops it). */
    protected void onSwipeMoving(int position) {
    }

    /** A swiped row was let go. */
    protected void onSwipeEnd(int position) {
    }

    /** Closes (animated) any row whose menu is open. */
    public void smoothCloseMenu() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).isOpen()) {
                ((SwipeMenuLayout) child).smoothCloseMenu();
            }
        }
    }

    protected SwipeMenuLayout openRowOtherThan(SwipeMenuLayout row) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != row && child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).isOpen()) {
                return (SwipeMenuLayout) child;
            }
        }
        return null;
    }

    private SwipeMenuLayout rowAt(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTouchState = TOUCH_STATE_NONE;
                mTouchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                mTouchView = rowAt(mTouchPosition);
                SwipeMenuLayout open = openRowOtherThan(mTouchView);
                boolean intercept = super.onInterceptTouchEvent(ev);
                if (open != null) {
                    // a touch outside the open row only closes it
                    open.smoothCloseMenu();
                    mSwallowGesture = true;
                    return true;
                }
                mSwallowGesture = false;
                if (mTouchView != null && isSwipeEnabled()) {
                    onSwipePre(mTouchPosition);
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
                onSwipeMoving(mTouchPosition);
                if (mTouchState == TOUCH_STATE_X) {
                    mTouchView.onSwipe(ev);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouchView.onSwipe(ev);
                mTouchState = TOUCH_STATE_NONE;
                onSwipeEnd(mTouchPosition);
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
        } else if (dx > mTouchSlop && mTouchView != null && isSwipeEnabled()) {
            mTouchState = TOUCH_STATE_X;
            // the list itself stops treating the gesture as a tap or a scroll
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            onSwipeStart(mTouchPosition);
        }
    }

    /** The menu of a new row, filled by the SwipeMenuCreator. */
    protected SwipeMenu createMenu(int viewType) {
        SwipeMenu menu = new SwipeMenu(getContext());
        menu.setViewType(viewType);
        if (mMenuCreator != null) {
            mMenuCreator.create(menu);
        }
        return menu;
    }

    /** Tells the listener of a click on a menu item; true keeps the row open. */
    protected boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        return mOnMenuItemClickListener != null && mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
    }

    private void onMenuItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
        SwipeMenuLayout row = (SwipeMenuLayout) view.getParent();
        boolean keepOpen = onMenuItemClick(row.getPosition(), menu, index);
        if (!keepOpen && row.isOpen()) {
            row.smoothCloseMenu();
        }
    }

    /** Wraps the app's adapter: each row is a SwipeMenuLayout of the app's view and the row's menu. */
    private class SwipeMenuAdapter implements WrapperListAdapter, SwipeMenuView.OnSwipeItemClickListener {

        private final ListAdapter mAdapter;

        SwipeMenuAdapter(ListAdapter adapter) {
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
                SwipeMenuView menuView = new SwipeMenuView(createMenu(mAdapter.getItemViewType(position)));
                menuView.setOnSwipeItemClickListener(this);
                row = new SwipeMenuLayout(content, menuView);
            }
            row.setPosition(position);
            return row;
        }

        @Override
        public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
            onMenuItemClick(view, menu, index);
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
}
