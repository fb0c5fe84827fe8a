/*
 * Header container for a pull-to-refresh list. It holds at most one content view and takes
 * whatever height the list sets through setHeaderHeight, laying the content out so its bottom edge
 * meets the header's bottom. As the height grows from zero, the content slides into view from the
 * top. Once the height reaches the content's measured height, the list treats a release as a
 * refresh.
 */
package com.renledex.xiangshui.mine.views.pull2refressview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * RefreshableListView 的头部: 高度随手指下拉变化, 内容视图贴在底部逐渐露出
 */
public class ListHeaderView extends ViewGroup {

    protected RefreshableListView mListView;
    private View mChildView;
    private int mHeaderHeight;

    public ListHeaderView(Context context, RefreshableListView listView) {
        super(context);
        mListView = listView;
    }

    public void setChildView(View childView) {
        if (mChildView != null) {
            removeView(mChildView);
        }
        mChildView = childView;
        if (childView != null) {
            addView(childView);
        }
    }

    public View getChildView() {
        return mChildView;
    }

    /** 松手即更新所需的高度: 内容视图的高度 */
    public int getChildHeight() {
        // Valid only after a measure pass; zero when no content view is set.
        return mChildView == null ? 0 : mChildView.getMeasuredHeight();
    }

    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    /** 设置露出的高度 */
    public void setHeaderHeight(int height) {
        // Negative heights clamp to zero, and requestLayout makes onMeasure report the new height.
        mHeaderHeight = Math.max(0, height);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (mChildView != null) {
            ViewGroup.LayoutParams lp = mChildView.getLayoutParams();
            // An exact layout height is honored; otherwise the content is measured unconstrained
            // to its natural height.
            int heightSpec = lp != null && lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mChildView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        }
        // The header's own height is mHeaderHeight rather than the content's, which is what hides
        // the part not yet pulled out.
        setMeasuredDimension(width, mHeaderHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mChildView == null) {
            return;
        }
        int h = mChildView.getMeasuredHeight();
        // The content's top sits at mHeaderHeight minus its height; e.g. content 120 high in a
        // header 40 high gets top -80, so only its bottom 40 pixels show.
        mChildView.layout(0, mHeaderHeight - h, mChildView.getMeasuredWidth(), mHeaderHeight);
    }
}
