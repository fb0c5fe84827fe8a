/*
 * A ListView whose vertical overscroll distance is fixed, letting the list pull past its ends and
 * spring back.
 */
package com.renledex.xiangshui.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 回弹效果的listview
 *
 */
public class SpringbackListView extends ListView{

    public SpringbackListView(Context context) {
        super(context);
    }

    public SpringbackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpringbackListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Ignores the supplied vertical limit and always allows 150 px of overscroll past either end;
     * the horizontal limit is passed on unchanged.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, 150, isTouchEvent);
    }
}
