/*
 * Draws a centered button bitmap ringed by a circular track and a progress arc that grows
 * clockwise from the top. The track color depends on the from attribute: the value equal to
 * SleepActivity's simple class name selects one color, and anything else selects another.
 * setProgress ignores negative values and caps at max, then uses postInvalidate so it can be
 * called from a worker thread. The arc geometry is derived only from the view width.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.scenes.activitys.SleepActivity;

public class DownloadButton extends View {

    private static final String TAG = "DownloadButton";

    private Paint progressPaint;//进度圆圈画笔

    private Paint bgPaint;

    private Bitmap bg;

    private int max = 100;

    private int progress;

    private int progressColor;

    private float roundWidth = 3;//进度圆圈画笔线条宽度

    private Context context;

    private String from;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DownloadButton);
        // Compared in onDraw with a class's simple name to choose the track color; null when the
        // attribute is absent.
        from = a.getString(R.styleable.DownloadButton_from);

        bg = BitmapFactory.decodeResource(getResources(), R.drawable.btn_downloadmusic);

        progressColor = context.getResources().getColor(
                R.color.COLOR_3);

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);//设置抗锯齿
        progressPaint.setStyle(Paint.Style.STROKE);//设置为空心
        progressPaint.setStrokeWidth(roundWidth);
        progressPaint.setColor(progressColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = (getWidth() - bg.getWidth()) / 2;
        int top = (getHeight() - bg.getHeight()) / 2;

        Paint roundBackPaint = new Paint();
        roundBackPaint.setAntiAlias(true);
        canvas.drawBitmap(bg, left, top, roundBackPaint);

        //获取View的中心坐标
        int centerX = getWidth() / 2;
        // Inset by half the stroke so the stroke fits inside the width; for a width of 60, centerX
        // is 30 and the radius is 28.5.
        float radius = centerX - roundWidth / 2;//圆弧半径

        float left1 = centerX - radius;
        RectF oval = new RectF
                (left1, left1, centerX + radius - 2, centerX + radius - 2);

        if (SleepActivity.class.getSimpleName().equals(from)){
            bgPaint.setColor(getResources().getColor(R.color.COLOR_9_20));
        }else {
            bgPaint.setColor(getResources().getColor(R.color.COLOR_5));
        }
        bgPaint.setStyle(Paint.Style.STROKE);//设置为空心
        bgPaint.setStrokeWidth(roundWidth);
        // With width 60, the track is centered at (28.5, 28.5) with radius 26.5.
        canvas.drawCircle(radius, radius, radius - 2, bgPaint);

        // Starts at -90 degrees, the top of the circle; the float cast avoids integer division, so
        // 25 of 100 sweeps 90 degrees.
        canvas.drawArc(oval, -90, (float) progress / max * 360, false, progressPaint);

        super.onDraw(canvas);
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized void setProgress(int progress) {
        // Negative values are dropped and the previous progress is kept; values above max are
        // clamped, so 150 becomes 100.
        if (progress < 0) {
            return;
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }
    }

}
