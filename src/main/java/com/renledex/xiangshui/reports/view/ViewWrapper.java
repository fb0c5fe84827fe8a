/*
 * Exposes a view's layout-params height as a get/set pair so a property animator can animate it.
 * setHeight reassigns the params so the view is laid out again; the view must already have layout
 * params.
 */
package com.renledex.xiangshui.reports.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * 给属性动画用的包装：把 View 的布局高度作为 "height" 属性
 */
public class ViewWrapper {
	private final View target;

	public ViewWrapper(View target) {
		this.target = target;
	}

	public int getHeight() {
		return target.getLayoutParams().height;
	}

	public void setHeight(int height) {
		ViewGroup.LayoutParams params = target.getLayoutParams();
		params.height = height;
		target.setLayoutParams(params);
	}
}
