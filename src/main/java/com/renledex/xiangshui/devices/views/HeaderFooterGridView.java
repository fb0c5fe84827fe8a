/*
 * Lets a GridView grow to show all its items when its parent measures it with no height limit;
 * under any other height spec it measures as a normal GridView.
 */
package com.renledex.xiangshui.devices.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 网格: 放在列表项或 ScrollView 中(高度不受限)时展开显示全部项, 否则自身滚动
 */
public class HeaderFooterGridView extends GridView {

    public HeaderFooterGridView(Context context) {
        super(context);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the
            // largest size it can hold. AT_MOST with that size makes GridView measure every row
            // instead of just one.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
