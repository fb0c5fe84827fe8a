/*
 * Makes a ListView take the full height of all its rows, leaving scrolling to an outer container.
 */
package com.renledex.xiangshui.devices.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在 ScrollView 中的 ListView: 高度展开以显示全部项, 由外层滚动
 */
public class ListViewInScrollview extends ListView {

    public ListViewInScrollview(Context context) {
        super(context);
    }

    public ListViewInScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height spec in every case, even EXACTLY. MAX_VALUE >> 2 is the
        // largest size a MeasureSpec can encode.
        int expand = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expand);
    }
}
