/*
 * A RadioGroup that keeps its single-selection behaviour but replaces its linear measure and
 * layout with AutoLineLayout's wrapping rows. Buttons therefore flow left to right and wrap when a
 * row is full. RadioGroup's layout params extend MarginLayoutParams, so child margins are read
 * directly.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * 自动换行的 RadioGroup: 按钮从左到右排列, 一行放不下时换到下一行
 */
public class RadioGroupEx extends RadioGroup {

    public RadioGroupEx(Context context) {
        super(context);
    }

    public RadioGroupEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = AutoLineLayout.measureLines(this, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The row width is the group's own width from its bounds.
        AutoLineLayout.layoutLines(this, r - l);
    }
}
