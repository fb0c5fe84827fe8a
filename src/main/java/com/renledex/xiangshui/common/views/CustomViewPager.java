/*
 * A ViewPager whose scrollTo calls are dropped while canScroll is false, which freezes the page
 * position. It starts out true.
 */
package com.renledex.xiangshui.common.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CustomViewPager extends ViewPager {
    private boolean canScroll=true;

    private static final String TAG = "CustomViewPager";

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 调用此方法设置ViewPager是否可以滑动
     * @param canScroll false：不能滑动  true：可以滑动
     */
    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public void scrollTo(int x, int y) {
        // The ViewPager only moves through its own scrollTo while scrolling is allowed.
        if (canScroll) {
            super.scrollTo(x, y);
        }
    }
}
