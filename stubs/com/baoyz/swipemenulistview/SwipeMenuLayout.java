/* Stand-in for the SwipeMenuListView library's SwipeMenuLayout: not the library; a plain local replacement so the
 * app's code runs.
 *
 * One list row: the adapter's content view with a menu view hidden at its right; swiping the row left slides both
 * and uncovers the menu. It knows nothing of the list that holds it, so any list can build its rows with it:
 *   new SwipeMenuLayout(contentView, menuView)  - menuView: any view (e.g. a SwipeMenuView), as wide as the menu
 *   setPosition(int) / getPosition()            - the adapter position the row shows (set it on every bind)
 *   getContentView() / setContentView(View)     - the content view (replace it if the adapter made a new one)
 *   onSwipe(MotionEvent)                        - the list forwards the row's touch events here: first the
 *                                                 ACTION_DOWN, then, once it has seen the gesture is horizontal,
 *                                                 the moves and the ACTION_UP/CANCEL; on release the menu opens
 *                                                 if more than half of it is uncovered, else it closes
 *   isOpen(), openMenu(), closeMenu()            - state; open or close at once
 *   smoothOpenMenu(), smoothCloseMenu()          - open or close animated (isOpen() changes at once)
 */
package com.baoyz.swipemenulistview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SwipeMenuLayout extends FrameLayout {

    private static final int ANIMATION_MS = 250;

    private View mContentView;
    private final View mMenuView;
    private final Scroller mScroller;
    private final int mTouchSlop;
    private int mPosition;
    private boolean mOpen;
    private int mOffset;
    private float mDownX;
    private int mStartOffset;
    private boolean mDragging;

    public SwipeMenuLayout(View contentView, View menuView) {
        super(contentView.getContext());
        mMenuView = menuView;
        mScroller = new Scroller(getContext());
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setClipChildren(true);
        setContentView(contentView);
        addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getContentView() {
        return mContentView;
    }

    /** Puts a new content view in place of the old one (keeping its height from its own layout params). */
    public void setContentView(View contentView) {
        if (contentView == mContentView) {
            return;
        }
        if (mContentView != null) {
            removeView(mContentView);
        }
        ViewGroup.LayoutParams old = contentView.getLayoutParams();
        int height = old != null ? old.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        mContentView = contentView;
        addView(contentView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        applyOffset();
    }

    public View getMenuView() {
        return mMenuView;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void openMenu() {
        mOpen = true;
        mScroller.forceFinished(true);
        setOffset(getMenuWidth());
    }

    public void closeMenu() {
        mOpen = false;
        mScroller.forceFinished(true);
        setOffset(0);
    }

    public void smoothOpenMenu() {
        mOpen = true;
        animateTo(getMenuWidth());
    }

    public void smoothCloseMenu() {
        mOpen = false;
        animateTo(0);
    }

    /** Handles a touch event of a swipe on this row (see the comment at the top); true if it was used. */
    public boolean onSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownX = ev.getX();
                mStartOffset = mOffset;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (mDownX - ev.getX());
                if (!mDragging && Math.abs(dx) < mTouchSlop) {
                    return true;
                }
                mDragging = true;
                // The offset stays between 0 and the menu width, so only a left swipe opens the
                // menu; the library can also be set to open menus by a right swipe.
                setOffset(Math.max(0, Math.min(getMenuWidth(), mStartOffset + dx)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) {
                    return false;
                }
                mDragging = false;
                if (mOffset * 2 > getMenuWidth()) {
                    smoothOpenMenu();
                } else {
                    smoothCloseMenu();
                }
                return true;
            default:
                return false;
        }
    }

    private int getMenuWidth() {
        return mMenuView.getMeasuredWidth();
    }

    private void animateTo(int target) {
        mScroller.forceFinished(true);
        mScroller.startScroll(mOffset, 0, target - mOffset, 0, ANIMATION_MS);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            setOffset(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    private void setOffset(int offset) {
        mOffset = offset;
        applyOffset();
    }

    private void applyOffset() {
        if (mContentView != null) {
            mContentView.setTranslationX(-mOffset);
        }
        if (mMenuView != null) {
            mMenuView.setTranslationX(-mOffset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
        int width = mContentView.getMeasuredWidth();
        int height = mContentView.getMeasuredHeight();
        mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = mContentView.getMeasuredWidth();
        int height = mContentView.getMeasuredHeight();
        mContentView.layout(0, 0, width, height);
        mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
        // an open row keeps its menu uncovered once the menu's width is known
        if (mScroller.isFinished() && !mDragging) {
            setOffset(mOpen ? getMenuWidth() : 0);
        }
    }
}
