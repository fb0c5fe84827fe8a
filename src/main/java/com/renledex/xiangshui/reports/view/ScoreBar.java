/*
 * Ring view that draws a full translucent circle as the track and a clockwise arc from the top
 * whose sweep is progress out of max. setProgress clamps the value and calls postInvalidate, so it
 * can be called from a background thread. progress is volatile so that onDraw on the UI thread
 * sees the latest value.
 */
package com.renledex.xiangshui.reports.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 圆环进度：睡眠评分（0~100）以及设备升级、配网的进度
 */
public class ScoreBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	/**
	 * Nothing in this class changes max, so setProgress keeps progress within 0..100.
	 */
	private int max = 100;
	private volatile int progress;
	/** 圆环底色 */
	private int cricleColor = 0x26FFFFFF;
	/** 进度的颜色 */
	private int cricleProgressColor = Color.WHITE;
	private float roundWidth;

	public ScoreBar(Context context) {
		this(context, null);
	}

	public ScoreBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScoreBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The stroke is 6dp converted to pixels, e.g. 12 pixels at density 2.
		roundWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public int getMax() {
		return max;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > max) {
			progress = max;
		}
		this.progress = progress;
		postInvalidate();
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.cricleProgressColor = cricleProgressColor;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The radius fits the smaller padded side minus half the stroke, so the ring stays inside;
		// e.g. a 200-pixel square with no padding and a 12-pixel stroke gives 94.
		float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - roundWidth / 2;
		// A view too small to hold the stroke draws nothing.
		if (radius <= 0) {
			return;
		}
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(cricleColor);
		canvas.drawCircle(cx, cy, radius, paint);
		if (progress > 0) {
			paint.setColor(cricleProgressColor);
			// The sweep starts at -90 degrees, the top; e.g. progress 75 of 100 sweeps 270
			// degrees.
			canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
		}
	}
}
