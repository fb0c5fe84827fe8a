/*
 * ListView that adds a ListHeaderView as its first row and a ListBottomView as its last, and
 * resizes them from touch moves. onTouchEvent passes each vertical move to pullHeader and then to
 * pullBottom. A pull starts only at the top edge moving down or at the bottom edge moving up, and
 * half the finger distance becomes the height. mPullingDown and mPullingUp keep the two pulls
 * exclusive. On release, a pull that reached the content height fires the callbacks, the height
 * snaps back to zero, and the list gets a cancel instead of the up.
 */
package com.renledex.xiangshui.mine.views.pull2refressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉、上拉的 ListView: 顶部下拉露出头部视图, 底部上拉露出底部视图,
 * 拉出的高度达到其内容视图的高度后松手即为一次更新; 上拉的更新回调 OnPullUpUpdateTask.
 */
public class RefreshableListView extends ListView {

    protected ListHeaderView mListHeaderView;
    protected ListBottomView mListBottomView;

    private OnHeaderViewChangedListener mOnHeaderViewChangedListener;
    private OnBottomViewChangedListener mOnBottomViewChangedListener;
    private OnPullUpUpdateTask mOnPullUpUpdateTask;

    private float mLastY;
    private boolean mPullingDown;
    private boolean mPullingUp;

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mListHeaderView = new ListHeaderView(context, this);
        // Non-selectable header and footer rows; getAdapter() counts them, so the footer is the
        // last position pullBottom checks.
        addHeaderView(mListHeaderView, null, false);
        mListBottomView = new ListBottomView(context, this);
        addFooterView(mListBottomView, null, false);
    }

    /** 下拉时露出的视图 */
    public void setHeaderContentView(View view) {
        mListHeaderView.setChildView(view);
    }

    /** 上拉时露出的视图 */
    public void setBottomContentView(View view) {
        mListBottomView.setChildView(view);
    }

    public void setOnHeaderViewChangedListener(OnHeaderViewChangedListener listener) {
        mOnHeaderViewChangedListener = listener;
    }

    public void setOnBottomViewChangedListener(OnBottomViewChangedListener listener) {
        mOnBottomViewChangedListener = listener;
    }

    public void setOnPullUpUpdateTask(OnPullUpUpdateTask task) {
        mOnPullUpUpdateTask = task;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Records the starting y so the first move gives a delta relative to the press.
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // dy is per event and positive when the finger moves down; mLastY is updated on
                // every move, so heights change incrementally.
                float dy = ev.getY() - mLastY;
                mLastY = ev.getY();
                // When either pull consumes the move, ListView does not scroll for it.
                if (pullHeader(dy) || pullBottom(dy)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // releaseHeader and releaseBottom each return at once unless their own pull is
                // active, so calling both acts only on the active one.
                if (mPullingDown || mPullingUp) {
                    releaseHeader();
                    releaseBottom();
                    // ListView receives a cancel copy of the event instead of the up, so it does
                    // not handle the release as a tap or fling; recycle frees the copy.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean pullHeader(float dy) {
        if (mListHeaderView.getChildView() == null || mPullingUp) {
            return false;
        }
        int height = mListHeaderView.getHeaderHeight();
        // With the header closed, a pull begins only on a downward move while the first row is
        // visible and the list cannot scroll further up; once the header is open, any move keeps
        // resizing it.
        if (height == 0 && !(dy > 0 && getFirstVisiblePosition() == 0 && !canScrollVertically(-1))) {
            return false;
        }
        mPullingDown = true;
        // Half the finger distance becomes height; e.g. height 40 with dy 30 becomes 55, and with
        // dy -100 it clamps to 0.
        int newHeight = Math.max(0, (int) (height + dy / 2));
        mListHeaderView.setHeaderHeight(newHeight);
        if (mOnHeaderViewChangedListener != null) {
            // The flag turns true once the exposed height reaches the content's measured height,
            // the point where a release triggers an update.
            mOnHeaderViewChangedListener.onViewChanged(mListHeaderView.getChildView(),
                    newHeight >= mListHeaderView.getChildHeight());
        }
        // Pushing the header fully back ends the pull, so later moves scroll the list or can start
        // a bottom pull.
        if (newHeight == 0) {
            mPullingDown = false;
        }
        return true;
    }

    private boolean pullBottom(float dy) {
        if (mListBottomView.getChildView() == null || mPullingDown || getAdapter() == null) {
            return false;
        }
        int height = mListBottomView.getHeaderHeight();
        // Mirrors pullHeader: the footer opens only on an upward move while the last adapter
        // position (the footer row) is visible and the list cannot scroll further down.
        if (height == 0 && !(dy < 0 && getLastVisiblePosition() == getAdapter().getCount() - 1
                && !canScrollVertically(1))) {
            return false;
        }
        mPullingUp = true;
        // dy is negative when pulling up, so subtracting half of it grows the footer; e.g. height
        // 0 with dy -60 gives 30.
        int newHeight = Math.max(0, (int) (height - dy / 2));
        mListBottomView.setBottomHeight(newHeight);
        if (mOnBottomViewChangedListener != null) {
            mOnBottomViewChangedListener.onViewChanged(mListBottomView.getChildView(),
                    newHeight >= mListBottomView.getChildHeight());
        }
        if (newHeight == 0) {
            mPullingUp = false;
        }
        return true;
    }

    private void releaseHeader() {
        if (!mPullingDown) {
            return;
        }
        mPullingDown = false;
        View child = mListHeaderView.getChildView();
        // An update fires only when the released height reached the content height; the listener
        // then gets updating immediately followed by finish.
        if (mListHeaderView.getHeaderHeight() >= mListHeaderView.getChildHeight()
                && mOnHeaderViewChangedListener != null) {
            mOnHeaderViewChangedListener.onViewUpdating(child);
            mOnHeaderViewChangedListener.onViewUpdateFinish(child);
        }
        mListHeaderView.setHeaderHeight(0);
    }

    private void releaseBottom() {
        if (!mPullingUp) {
            return;
        }
        mPullingUp = false;
        View child = mListBottomView.getChildView();
        // For a pull up that qualifies, the order is listener updating, then the task's
        // onUpdateStart, then listener finish, all synchronously before the footer collapses.
        if (mListBottomView.getHeaderHeight() >= mListBottomView.getChildHeight()) {
            if (mOnBottomViewChangedListener != null) {
                mOnBottomViewChangedListener.onViewUpdating(child);
            }
            if (mOnPullUpUpdateTask != null) {
                mOnPullUpUpdateTask.onUpdateStart();
            }
            if (mOnBottomViewChangedListener != null) {
                mOnBottomViewChangedListener.onViewUpdateFinish(child);
            }
        }
        // The footer collapses to zero after every release, whether or not the load fired.
        mListBottomView.setHeaderHeight(0);
    }

    /** 头部视图的变化 */
    public interface OnHeaderViewChangedListener {
        /** 拉动中; should 为 true 表示松手即更新 */
        void onViewChanged(View headerView, boolean should);

        /** 开始更新 */
        void onViewUpdating(View headerView);

        /** 更新结束 */
        void onViewUpdateFinish(View headerView);
    }

    /** 底部视图的变化 */
    public interface OnBottomViewChangedListener {
        /** 拉动中; should 为 true 表示松手即加载 */
        void onViewChanged(View bottomView, boolean should);

        /** 开始加载 */
        void onViewUpdating(View bottomView);

        /** 加载结束 */
        void onViewUpdateFinish(View bottomView);
    }

    /** 上拉到位松手后执行的加载 */
    public interface OnPullUpUpdateTask {
        void onUpdateStart();
    }
}
