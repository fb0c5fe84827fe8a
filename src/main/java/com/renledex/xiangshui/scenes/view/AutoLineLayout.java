/*
 * Lays out visible children left to right and starts a new row when the next child, margins
 * included, would pass the content width. measureLines and layoutLines are static so that
 * RadioGroupEx can reuse them. Both walk the children with the same wrap rule. layoutLines reads
 * the sizes that measureLines stored, so a measure pass must come before a layout pass. Child
 * margins are always read as MarginLayoutParams, and the overrides below make new children get
 * that type.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的布局: 子控件从左到右排列, 一行放不下时换到下一行
 */
public class AutoLineLayout extends ViewGroup {

    public AutoLineLayout(Context context) {
        super(context);
    }

    public AutoLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = measureLines(this, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutLines(this, r - l);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /** 测量按行排列的子控件, 返回 {宽, 高} */
    static int[] measureLines(ViewGroup parent, int widthMeasureSpec, int heightMeasureSpec) {
        // Content width, the limit a row may fill before wrapping.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - parent.getPaddingLeft() - parent.getPaddingRight();
        // With an UNSPECIFIED width spec there is no limit, so every child goes on one row.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int lineWidth = 0, lineHeight = 0, width = 0, height = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // GONE children take no space; layoutLines skips them the same way so the rows match.
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = margins(child);
            int hMargin = lp.leftMargin + lp.rightMargin;
            int vMargin = lp.topMargin + lp.bottomMargin;
            // Each child is measured against the parent's spec, minus the parent's padding and the
            // child's own margins.
            child.measure(getChildMeasureSpec(widthMeasureSpec, parent.getPaddingLeft() + parent.getPaddingRight() + hMargin, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, parent.getPaddingTop() + parent.getPaddingBottom() + vMargin, lp.height));
            int cw = child.getMeasuredWidth() + hMargin;
            int ch = child.getMeasuredHeight() + vMargin;
            // The lineWidth > 0 check keeps the first child on a row even if it is wider than
            // maxWidth, so no row is ever empty. Example: with maxWidth 300 and children 120, 120,
            // 120, the third gives 240 + 120 = 360 > 300, so row one closes at width 240 and the
            // third child starts row two.
            if (bounded && lineWidth > 0 && lineWidth + cw > maxWidth) {
                width = Math.max(width, lineWidth);
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += cw;
            lineHeight = Math.max(lineHeight, ch);
        }
        // The last row is never closed inside the loop, so it is added here along with the
        // padding.
        width = Math.max(width, lineWidth) + parent.getPaddingLeft() + parent.getPaddingRight();
        height += lineHeight + parent.getPaddingTop() + parent.getPaddingBottom();
        // resolveSize fits the wanted size to the spec, e.g. capping it at an AT_MOST limit or
        // using an EXACTLY size.
        return new int[]{resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec)};
    }

    /** 按行摆放子控件 */
    static void layoutLines(ViewGroup parent, int width) {
        // Wrapping in layout uses the real laid-out width, while measuring used the width from the
        // spec.
        int maxRight = width - parent.getPaddingRight();
        int x = parent.getPaddingLeft(), y = parent.getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = margins(child);
            int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Same wrap rule as in measureLines: x > paddingLeft plays the part of lineWidth > 0.
            if (x > parent.getPaddingLeft() && x + cw > maxRight) {
                x = parent.getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            // The child sits inside its slot, offset by its left and top margins.
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += cw;
            lineHeight = Math.max(lineHeight, ch);
        }
    }

    /**
     * If a child's params are not MarginLayoutParams, a copy with zero margins is used only for
     * this pass and is not set on the child.
     */
    private static MarginLayoutParams margins(View child) {
        LayoutParams lp = child.getLayoutParams();
        return lp instanceof MarginLayoutParams ? (MarginLayoutParams) lp : new MarginLayoutParams(lp);
    }
}
