/*
 * Bar chart built on GraphView that can grow its bars one x unit at a time. startAnim runs a
 * ValueAnimator from 0 to count and stores the value in animProgress; drawSeries turns that into a
 * reveal x and scales each bar's height by how far the reveal has passed it. onStart fires as the
 * animation enters each new whole unit. onOver fires once at the end unless the animation was
 * canceled; with animation disabled, all bars show at once and onOver fires immediately.
 */
package com.renledex.xiangshui.reports.view.graphview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

/**
 * 柱状图（周报每天一根柱子），可按从左到右的顺序逐个长出
 */
public class ClubGraphView extends GraphView {

	/** 逐个显示的动画监听 */
	public interface OnClubAnimListener {
		/** 第 index 个单位开始显示 */
		void onStart(int index);

		/** 动画结束，progress 为显示的单位数 */
		void onOver(boolean isRight, int progress);
	}

	private boolean animaAble;
	private OnClubAnimListener onAnimListener;
	private ValueAnimator animator;
	/** 动画已显示的单位数（从视窗左端算起），小于 0 时全部显示 */
	private float animProgress = -1;
	private int animIndex;
	private boolean animCanceled;

	public ClubGraphView(Context context, String title) {
		super(context, title);
	}

	public void setAnimaAble(boolean animaAble) {
		this.animaAble = animaAble;
	}

	public void setOnAnimListener(OnClubAnimListener onAnimListener) {
		this.onAnimListener = onAnimListener;
	}

	/** 从视窗左端开始逐个单位显示，共 count 个单位；不开动画时直接全部显示 */
	public void startAnim(final int count) {
		if (animator != null) {
			// Canceling a running animation fires its cancel and end callbacks first, which
			// suppress its onOver before the new run resets animCanceled.
			animator.cancel();
		}
		if (!animaAble || count <= 0) {
			animProgress = -1;
			invalidate();
			if (onAnimListener != null) {
				onAnimListener.onOver(true, count);
			}
			return;
		}
		animProgress = 0;
		animIndex = -1;
		animCanceled = false;
		animator = ValueAnimator.ofFloat(0, count);
		// 150 ms per unit; e.g. 7 days take 1050 ms.
		animator.setDuration(count * 150L);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animProgress = (Float) animation.getAnimatedValue();
				// The index is capped at count-1 because the final animated value equals count;
				// e.g. count 7 reports indices 0..6, each once.
				int index = Math.min((int) animProgress, count - 1);
				if (index != animIndex) {
					animIndex = index;
					if (onAnimListener != null) {
						onAnimListener.onStart(index);
					}
				}
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				animCanceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Resetting to -1 leaves all bars fully shown after the animation ends or is
				// canceled.
				animProgress = -1;
				invalidate();
				if (!animCanceled && onAnimListener != null) {
					onAnimListener.onOver(true, count);
				}
			}
		});
		animator.start();
	}

	/** 已显示到的 x */
	protected double getRevealX() {
		// Negative progress reveals everything up to the view's max x; otherwise the reveal counts
		// units from the view's min x.
		return animProgress < 0 ? getViewMaxX() : getViewMinX() + animProgress;
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewSeries series, int index) {
		List<GraphViewData> values = getValuesInView(series);
		int seriesCount = getSeries().size();
		// Pixel width of one x unit across the plotting rect.
		float unit = (float) (graphRect.width() / (getViewMaxX() - getViewMinX()));
		// The bars of all series share a unit, leaving room for one more bar, and are capped at
		// 16dp; e.g. a 90-pixel unit with 2 series gives 30 pixels, under the 32-pixel cap at
		// density 2.
		float barWidth = Math.min(unit / (seriesCount + 1), dp(16));
		// Centers the group of series bars on the x point; with 2 series, index 0 shifts left by
		// half a bar and index 1 right by half a bar.
		float shift = (index - (seriesCount - 1) / 2f) * barWidth;
		// Bars grow from the top edge when the y axis is reversed.
		float baseY = reverseY ? graphRect.top : graphRect.bottom;
		double reveal = getRevealX();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(series.getStyle().color);
		for (GraphViewData data : values) {
			if (!isValidValue(data.getY()) || !isXInView(data.getX())) {
				continue;
			}
			// 每根柱子在显示到它前一个单位时开始长出
			double grow = Math.max(0, Math.min(1, reveal - data.getX() + 1));
			if (grow <= 0) {
				continue;
			}
			float x = toScreenX(data.getX()) + shift;
			// The top moves from the baseline toward the value's screen y in proportion to grow.
			float top = (float) (baseY + (toScreenY(data.getY()) - baseY) * grow);
			// min and max order the rect edges, so the bar draws whether its top lies above or
			// below the base.
			canvas.drawRect(x - barWidth / 2, Math.min(top, baseY), x + barWidth / 2, Math.max(top, baseY), paint);
		}
	}
}
