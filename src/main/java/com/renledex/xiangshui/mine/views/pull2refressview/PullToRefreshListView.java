/*
 * Sets up a RefreshableListView with text hints: it always adds a pull-up footer, and adds a
 * pull-down header only when the isPullDown XML attribute is true. Each hint is a centered 12sp
 * TextView, 60 pixels tall, whose text the listener callbacks swap as the user drags, releases and
 * waits. The mNomore flag is set from outside and decides what the footer says when loading
 * finishes.
 */
package com.renledex.xiangshui.mine.views.pull2refressview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renledex.xiangshui.R;

/**
 * ListView开启上拉下拉事件
 */
public class PullToRefreshListView extends RefreshableListView {
	
	/**
	 * Footer label, created in the constructor by addPullUpRefreshFeature; the text setters still
	 * check it for null.
	 */
	private TextView		mBottomTextView;
	private boolean			mNomore;
	
	public void setBottomText(String bottomText) {
		
		if (mBottomTextView == null) {
			return;
		}
		
		mBottomTextView.setText(bottomText);
	}
	
	public void setBottomText(int resid) {
		
		if (mBottomTextView == null) {
			return;
		}
		
		mBottomTextView.setText(resid);
	}
	public void setmBottomTextViewColor(int mBottomTextViewColor) {
		if(mBottomTextView !=null){
			mBottomTextView.setTextColor(mBottomTextViewColor);
		}
		
	}
	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		isInEditMode();
		
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.PullToRefreshListView);
		// Defaults to false, so without the attribute no header hint is added.
		boolean isPullDown = a.getBoolean(R.styleable.PullToRefreshListView_isPullDown, false);
		
		if (isPullDown) {
			addPullDownRefreshFeature(context);
		}
		
		a.recycle();
		
		addPullUpRefreshFeature(context);
	}
	
	private void addPullDownRefreshFeature(Context context) {
		
		final TextView topView = new TextView(context);
		setHeaderContentView(topView);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 60);
		topView.setLayoutParams(params);
		topView.setGravity(Gravity.CENTER);
		
		topView.setTextColor(getResources().getColor(
				R.color.COLOR_4));
		topView.setTextSize(12);
		
		setOnHeaderViewChangedListener(new OnHeaderViewChangedListener() {
			
			@Override
			public void onViewChanged(View headerView, boolean should) {
				
				// Text is set only on crossing the release point; dragging back leaves the release
				// text showing.
				if (should) {
					topView.setText(R.string.release_refresh);
				}
				
			}
			
			@Override
			public void onViewUpdating(View headerView) {
				
				topView.setText(R.string.refreshing);
			}
			
			@Override
			public void onViewUpdateFinish(View headerView) {
			}
		});
	}
	
	private void addPullUpRefreshFeature(Context context) {
		
		mBottomTextView = new TextView(context);
		setBottomContentView(mBottomTextView);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 60);
		mBottomTextView.setLayoutParams(lp);
		mBottomTextView.setGravity(Gravity.CENTER);

		mBottomTextView.setText(R.string.refresh_pull_up);
		mBottomTextView.setTextColor(getResources().getColor(
				R.color.COLOR_4));
		mBottomTextView.setTextSize(12);
		// mListBottomView is inherited from the parent class; its background is made transparent
		// here.
		mListBottomView.setBackgroundColor(Color.TRANSPARENT);
		
		setOnBottomViewChangedListener(new OnBottomViewChangedListener() {
			
			@Override
			public void onViewChanged(View bottomView, boolean should) {
				
				// should is true past the release point, and dragging back restores the pull-up
				// prompt.
				if (should) {
	                mBottomTextView.setText(R.string.release_load_more);
				}else{
					mBottomTextView.setText(R.string.refresh_pull_up);
				}
				
			}
			
			@Override
			public void onViewUpdating(View bottomView) {
				
				mBottomTextView.setText(R.string.loading);
			}
			
			@Override
			public void onViewUpdateFinish(View headerView) {
				
				// setNomoreMessage must be called before loading finishes for this to pick the
				// right text.
				if(mNomore){
					mBottomTextView.setText(R.string.refresh_all);
				}else {
					mBottomTextView.setText(R.string.refresh_pull_up);
				}

			}
		});
	}

	public boolean isNoMore() {
		return mNomore;
	}

	/**
	 * Changes only the text chosen at the next update finish, not what is shown now.
	 */
	public void setNomoreMessage(boolean mNomore) {
		this.mNomore = mNomore;
	}
	public void setHintVisibility(int visibility){
		// No null check here, unlike the text setters.
		mBottomTextView.setVisibility(visibility);
	}
}
