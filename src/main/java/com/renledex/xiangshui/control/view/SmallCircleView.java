/*
 * Draws a filled dot centred in the view and, while selected, a same-coloured ring with a 2 dp
 * stroke around it. The setters only change paint or state and call invalidate, and onDraw works
 * out both radii from the current view size on every redraw.
 */
package com.renledex.xiangshui.control.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 小色块: 一个圆, 选中时外加一圈同色的圆环
 */
public class SmallCircleView extends View {

    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;

    public SmallCircleView(Context context) {
        this(context, null);
    }

    public SmallCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        centerPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp converted to pixels, for example 4 px at density 2. onDraw also uses
        // it to size the gap between the dot and the ring.
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.WHITE);
    }

    /** 中心颜色 */
    public void setNewCenterColor(int color) {
        centerPaint.setColor(color);
        // setColor also replaces the ring's alpha with the colour's own alpha, which undoes any
        // earlier dimming from setNewCenterColor30.
        ringPaint.setColor(color);
        invalidate();
    }

    /**
     * 中心颜色, 颜色中已带透明度(亮度 30% 时为 30% 透明度);
     * bright 为 false 时选中圆环也按 30% 显示
     */
    public void setNewCenterColor30(int color, boolean bright) {
        centerPaint.setColor(color);
        ringPaint.setColor(color);
        // Alpha is set after setColor because setColor would overwrite it. 0x4D is 77 of 255, the
        // 30% named above.
        ringPaint.setAlpha(bright ? 255 : 0x4D);
        invalidate();
    }

    /** 是否选中 */
    public void CircleClick(boolean selected) {
        this.checked = selected;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the stroke is subtracted so that the ring, which is drawn centred on its radius,
        // stays inside the view. For a 40x40 px view with a 4 px stroke: outer is 18, inner is 18
        // - 8 = 10, and the ring's inner edge sits at 16.
        float outer = Math.min(cx, cy) - ringPaint.getStrokeWidth() / 2;
        float inner = outer - ringPaint.getStrokeWidth() * 2;
        canvas.drawCircle(cx, cy, inner, centerPaint);
        if (checked) {
            canvas.drawCircle(cx, cy, outer, ringPaint);
        }
    }
}
