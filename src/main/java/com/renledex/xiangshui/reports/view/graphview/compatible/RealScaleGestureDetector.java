/*
 * Adapts the platform pinch detector to the package's own ScaleGestureDetector type: the platform
 * detector is built with an inner listener whose onScale forwards each scale event to
 * fakeListener, passing fakeScaleGestureDetector in place of the platform detector.
 */
package com.renledex.xiangshui.reports.view.graphview.compatible;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint("NewApi")
public class RealScaleGestureDetector extends android.view.ScaleGestureDetector {

	public RealScaleGestureDetector(final Context context, final com.renledex.xiangshui.reports.view.graphview.compatible.ScaleGestureDetector fakeScaleGestureDetector, final com.renledex.xiangshui.reports.view.graphview.compatible.ScaleGestureDetector.SimpleOnScaleGestureListener fakeListener) {
		super(context, new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(android.view.ScaleGestureDetector detector) {
				return fakeListener.onScale(fakeScaleGestureDetector);
			}
		});
	}

}
