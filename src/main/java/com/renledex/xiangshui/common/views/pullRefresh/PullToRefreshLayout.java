/*
 * Stacks a header bar, the first inflated child and a footer bar vertically, all shifted together
 * by offset. dispatchTouchEvent changes offset while a drag pulls past the content's edge. On
 * release, the offset either animates back to zero or settles at one bar height; in that case the
 * layout enters a refreshing or loading state and calls the listener. While the layout is not
 * idle, touches pass straight to the children until refreshFinish or loadmoreFinish restores the
 * idle state and animates back.
 */
package com.renledex.xiangshui.common.views.pullRefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renledex.xiangshui.R;

/**
 * 下拉刷新、上拉加载更多的容器. 布局中的第一个子控件是可滚动的内容,
 * 内容滚到顶时下拉、滚到底时上拉, 拉过头部/底部的高度后松手即回调 OnRefreshListener.
 */
public class PullToRefreshLayout extends ViewGroup {

    /**
     * Only STATE_INIT accepts pulls. Each of the other two states is left only by its matching
     * finish call.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_REFRESHING = 1;
    private static final int STATE_LOADING = 2;

    private View content;
    private TextView headView;
    private TextView footView;
    private int barHeight;

    private OnRefreshListener listener;
    private boolean refreshEnabled = true;   // 下拉刷新
    private boolean loadMoreEnabled = true;  // 上拉加载
    private boolean noTouch;
    /**
     * Stays true once set. From then on, releases never start a load and the footer text is no
     * longer updated during pulls.
     */
    private boolean noMore;

    private int state = STATE_INIT;
    private float offset; // 内容下移的距离, 负数为上移
    private float lastY;
    /**
     * Set by the first move that starts a pull and cleared on up or cancel. While it is true, the
     * children have already received a cancel.
     */
    private boolean pulling;
    private ValueAnimator animator;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 50 dp in pixels, e.g. 150 px at density 3. It is both the bar height and the pull
        // distance needed to trigger.
        barHeight = (int) (50 * getResources().getDisplayMetrics().density);
        headView = createBar(context);
        footView = createBar(context);
        footView.setText(R.string.refresh_pull_up);
    }

    private TextView createBar(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(12);
        return tv;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Read before the bars are added, so the first child declared in XML must be the
        // scrollable content. The bars become the last two children.
        content = getChildAt(0);
        addView(headView);
        addView(footView);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** 是否可以下拉刷新 */
    public void setRefreshStatus(boolean enabled) {
        refreshEnabled = enabled;
    }

    /** 是否可以上拉加载更多 */
    public void setRefreshUpStatus(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    /** true 时不响应下拉和上拉 */
    public void setNoTouchEvent(boolean noTouch) {
        this.noTouch = noTouch;
    }

    /** 已全部加载, 上拉不再加载 */
    public void setNomoreMessage() {
        noMore = true;
        footView.setText(R.string.refresh_all);
    }

    /** 刷新结束, result 为 0 表示成功 */
    public void refreshFinish(int result) {
        // Ignored unless a refresh is running, so a late or repeated call does not disturb a pull
        // or a load.
        if (state == STATE_REFRESHING) {
            state = STATE_INIT;
            moveTo(0);
        }
    }

    /** 加载结束, result 为 0 表示成功 */
    public void loadmoreFinish(int result) {
        if (state == STATE_LOADING) {
            state = STATE_INIT;
            // Replaces the loading text that release put on the footer.
            footView.setText(noMore ? R.string.refresh_all : R.string.refresh_pull_up);
            moveTo(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        boolean exact = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
        // Without an exact height the layout takes the content's measured height, so the bars
        // never add to it.
        int height = exact ? MeasureSpec.getSize(heightMeasureSpec) : 0;
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            if (!exact) {
                height = content.getMeasuredHeight();
            }
        }
        int barWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int barHeightSpec = MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY);
        headView.measure(barWidth, barHeightSpec);
        footView.measure(barWidth, barHeightSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // At offset 0 the header lies just above this view's top edge and the footer just below
        // the content, both outside the view's bounds. At offset 75 with 150 px bars, the header
        // spans -75..75, so its lower half shows.
        int top = (int) offset;
        headView.layout(0, top - barHeight, width, top);
        int contentHeight = 0;
        if (content != null) {
            contentHeight = content.getMeasuredHeight();
            content.layout(0, top, content.getMeasuredWidth(), top + contentHeight);
        }
        footView.layout(0, top + contentHeight, width, top + contentHeight + barHeight);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When touch is disabled, there is no content or a refresh or load is running, the whole
        // gesture goes to the children.
        if (noTouch || content == null || state != STATE_INIT) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulling = false;
                // A new touch stops any return animation, so the drag continues from the current
                // offset.
                if (animator != null) {
                    animator.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                lastY = ev.getY();
                // A pull down starts only at offset 0, with the finger moving down and the content
                // unable to scroll up. Once offset is positive it follows moves in either
                // direction. The signs of offset and dy keep down and up exclusive.
                boolean down = refreshEnabled && (offset > 0 || (dy > 0 && offset == 0 && !content.canScrollVertically(-1)));
                boolean up = loadMoreEnabled && (offset < 0 || (dy < 0 && offset == 0 && !content.canScrollVertically(1)));
                if (down || up) {
                    if (!pulling) {
                        pulling = true;
                        // Children get one ACTION_CANCEL copy of this event, so they drop the
                        // press or scroll they were tracking before the layout takes over.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // The offset moves half the finger distance: a 40 px move adds 20 px, so at
                    // density 3 about 300 px of drag reaches the 150 px threshold.
                    float next = offset + dy / 2;
                    // Clamping at zero stops a pull down from turning into a pull up, and the
                    // reverse.
                    offset = down ? Math.max(0, next) : Math.min(0, next);
                    if (offset > 0) {
                        // The header stays blank until the pull reaches one bar height, then shows
                        // the release prompt.
                        headView.setText(offset >= barHeight ? getContext().getString(R.string.release_refresh) : "");
                    } else if (offset < 0 && !noMore) {
                        footView.setText(-offset >= barHeight ? R.string.release_load_more : R.string.refresh_pull_up);
                    }
                    // requestLayout makes onLayout reposition everything at the new offset;
                    // returning true keeps the move from the children.
                    requestLayout();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The pull also consumes its ending event, so the cancelled children get no up.
                if (pulling) {
                    pulling = false;
                    release();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void release() {
        // Refresh is tested first. Both branches need a listener, so with none set every release
        // springs back. Loading also requires noMore to be false.
        if (offset >= barHeight && listener != null) {
            state = STATE_REFRESHING;
            headView.setText(R.string.refreshing);
            // The state changes before the animation, which blocks new pulls. Stopping at one bar
            // height keeps the header visible during the refresh.
            moveTo(barHeight);
            // The listener runs after the state and text are set, so it may call refreshFinish
            // from inside onRefresh.
            listener.onRefresh(this);
        } else if (-offset >= barHeight && !noMore && listener != null) {
            state = STATE_LOADING;
            footView.setText(R.string.loading);
            moveTo(-barHeight);
            listener.onLoadMore(this);
        } else {
            moveTo(0);
        }
    }

    private void moveTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        // The previous animator is cancelled first, so only one animation writes offset, and each
        // run starts from the current offset.
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (float) animation.getAnimatedValue();
                // onLayout reads offset, so each frame's relayout places the children at the
                // interpolated value.
                requestLayout();
            }
        });
        animator.start();
    }

    public interface OnRefreshListener {
        /** 下拉刷新 */
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        /** 上拉加载更多 */
        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }
}
