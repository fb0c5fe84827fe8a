/*
 * Draws a square ring centred in the view: a grey full track, then a blue arc that starts at
 * twelve o'clock and runs clockwise in proportion to progress. The percentage is drawn in the
 * middle. setProgress clamps the value and requests a redraw.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条: 圆环上的弧表示进度, 中间显示百分比
 */
public class CircleProgressView extends View {

    private static final int COLOR_TRACK = 0xFFE5E5E5;
    private static final int COLOR_PROGRESS = 0xFF5FC6FF;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress; // 0 ~ 100

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ring stroke is 6dp, converted to pixels with the screen density.
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6 * density);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(COLOR_PROGRESS);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The oval is inset by half the stroke width, so the stroke, which is centred on the
        // oval's edge, stays inside the square.
        float half = ringPaint.getStrokeWidth() / 2;
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        oval.set(left, top, left + size - 2 * half, top + size - 2 * half);

        ringPaint.setColor(COLOR_TRACK);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        ringPaint.setColor(COLOR_PROGRESS);
        // -90 degrees is the top of the circle; progress 25 gives a sweep of 360 * 25 / 100 = 90
        // degrees.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, ringPaint);

        // Text size scales with the ring, one fifth of its side.
        textPaint.setTextSize(size / 5);
        // ascent is negative, so subtracting the average of ascent and descent moves the baseline
        // down and centres the glyphs vertically on the ring.
        float y = oval.centerY() - (textPaint.ascent() + textPaint.descent()) / 2;
        canvas.drawText(progress + "%", oval.centerX(), y, textPaint);
    }
}
