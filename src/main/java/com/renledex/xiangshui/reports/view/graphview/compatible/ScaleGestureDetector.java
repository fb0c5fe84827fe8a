/*
 * Wraps a RealScaleGestureDetector built from this wrapper and the listener, and forwards touch
 * events, the scale factor and the in-progress query to it. Callers deal only with this class and
 * its SimpleOnScaleGestureListener.
 */
package com.renledex.xiangshui.reports.view.graphview.compatible;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 图表缩放手势：包装系统的缩放手势识别（RealScaleGestureDetector），
 * 把缩放回调交给图表自己的监听
 */
public class ScaleGestureDetector {

	private final RealScaleGestureDetector realScaleGestureDetector;

	public ScaleGestureDetector(Context context, SimpleOnScaleGestureListener listener) {
		realScaleGestureDetector = new RealScaleGestureDetector(context, this, listener);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return realScaleGestureDetector.onTouchEvent(event);
	}

	/** 本次缩放回调的缩放比例 */
	public float getScaleFactor() {
		return realScaleGestureDetector.getScaleFactor();
	}

	public boolean isInProgress() {
		return realScaleGestureDetector.isInProgress();
	}

	public interface SimpleOnScaleGestureListener {
		boolean onScale(ScaleGestureDetector detector);
	}
}
