/*
 * A round cover, as in DiscView, with a progress ring around it for the current track. reset loads
 * the new cover, cancels any running animator, and starts a linear 0-to-1 animation over the track
 * length. Each animation frame stores progress and redraws. onDraw draws the clipped cover first,
 * then the ring outside the clip. The animator is also cancelled when the view is detached.
 */
package com.renledex.xiangshui.scenes.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

/**
 * 圆形音乐封面, 外圈为播放进度
 */
public class PortraitProgressView extends DiscView {

    private static final int COLOR_TRACK = 0x33000000;
    private static final int COLOR_PROGRESS = 0xFF5FC6FF;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Fraction of the ring to fill, from 0 to 1.
     */
    private float progress; // 0 ~ 1
    /**
     * The animator for the current track only; it is replaced on each reset.
     */
    private ValueAnimator animator;

    public PortraitProgressView(Context context) {
        this(context, null);
    }

    public PortraitProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ring is 2dp wide in whole pixels. Padding of twice that shrinks DiscView's clip
        // circle, so the ring sits in the margin around the cover. Example: density 3 gives a 6px
        // ring and 12px padding.
        int ring = (int) (2 * getResources().getDisplayMetrics().density);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ring);
        setPadding(ring * 2, ring * 2, ring * 2, ring * 2);
    }

    /**
     * 换一首音乐: 显示其封面, 进度从头开始, 在 duration 秒内走完一圈
     */
    public void reset(String coverUrl, int duration) {
        setPicUrl(coverUrl);
        if (animator != null) {
            // The old animator is cancelled first so its updates cannot overwrite progress for the
            // new track.
            animator.cancel();
        }
        progress = 0;
        invalidate();
        // A duration of zero or less leaves the ring empty, with no animation.
        if (duration > 0) {
            animator = ValueAnimator.ofFloat(0, 1);
            // Seconds are converted to milliseconds as a long, so large durations cannot overflow
            // an int.
            animator.setDuration(duration * 1000L);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animation is stopped on detach and is not restarted on reattach; only a new reset
        // starts it again.
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // DiscView restores the canvas after its clip, so the ring drawn here is not clipped to
        // the cover.
        super.onDraw(canvas);
        float half = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        oval.set(left, top, left + size - 2 * half, top + size - 2 * half);
        ringPaint.setColor(COLOR_TRACK);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        ringPaint.setColor(COLOR_PROGRESS);
        // progress 0.5 sweeps 180 degrees, starting at twelve o'clock.
        canvas.drawArc(oval, -90, 360 * progress, false, ringPaint);
    }
}
