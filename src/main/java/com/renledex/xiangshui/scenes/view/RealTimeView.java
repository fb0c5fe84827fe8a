/*
 * Plots a line graph that scrolls. add appends a point under a lock, drops points that are more
 * than a view width behind the newest, and posts a redraw. onDraw maps each y value into the view
 * height and shifts x so the newest point sits at the right edge. Setters and add use
 * postInvalidate, so they can be called from a thread other than the UI thread.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 实时曲线: 点的 x 为像素且逐渐增大, y 在 [minValue, maxValue] 之间;
 * 曲线画满宽度后向左滚动, 始终显示最新的一段
 */
public class RealTimeView extends View {

    /**
     * Kept in the order added. Trimming and shifting assume x grows from point to point.
     */
    private final List<PointF> points = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float minValue = -1f;
    private float maxValue = 1f;

    public RealTimeView(Context context) {
        this(context, null);
    }

    public RealTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        // The line is at least 1px wide on low-density screens.
        linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
    }

    /** 纵轴的上下界 */
    public void setBondValue(float minValue, float maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        // Setting equal bounds makes the range zero, and onDraw then draws nothing.
        postInvalidate();
    }

    public void setGraphLineColor(int color) {
        linePaint.setColor(color);
        postInvalidate();
    }

    /** 加入一个点并重画 */
    public void add(PointF point) {
        synchronized (points) {
            points.add(point);
            int width = getWidth();
            // 只保留一屏宽的点
            while (width > 0 && points.size() > 2 && point.x - points.get(1).x > width) {
                points.remove(0);
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float range = maxValue - minValue;
        // Nothing is drawn before layout or with a zero range.
        if (width <= 0 || height <= 0 || range == 0) {
            return;
        }
        path.reset();
        synchronized (points) {
            if (points.size() < 2) {
                return;
            }
            float lastX = points.get(points.size() - 1).x;
            // shift stays 0 until the newest x passes the width. In the example above, shift 60
            // places the points at -10, 60 and 100.
            float shift = Math.max(0, lastX - width);
            for (int i = 0; i < points.size(); i++) {
                PointF p = points.get(i);
                // Values are clamped to the bounds. maxValue maps to the top (y 0) and minValue to
                // the bottom. Example: bounds -1 to 1, height 200, value 0 gives y 100.
                float value = Math.max(minValue, Math.min(maxValue, p.y));
                float x = p.x - shift;
                float y = height - (value - minValue) / range * height;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
        }
        canvas.drawPath(path, linePaint);
    }
}
