/*
 * Shows a message screen whose page title, message title and message body all come from intent
 * extras under the three public keys.
 */
package com.renledex.xiangshui.devices.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;

public class WhatActivity extends BaseActivity {

	private TextView tvMsgTitle;
	private TextView tvMsgContent;
	/**
	 * Callers put their strings under these keys; an extra that is absent reads as null, and the
	 * views then show empty text.
	 */
	public static final String KEY_PAGE_TITLE = "extra_page_title";//页面标题
	public static final String KEY_MSG_TITLE = "extra_msg_title";//消息标题
	public static final String KEY_MSG_CONTENT = "extra_msg_content";//消息内容

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Clears any fields that the annotation library injected once the activity is destroyed.
		ButterKnife.reset(this);
	}

	@Override
	public void init(Bundle savedInstanceState) {
		// The layout must be set before inject and findView, because both look up views in it.
		setContentView(R.layout.activity_what);
		ButterKnife.inject(this);
		findView();
		initListener();
		initUI();
	}

	public void findView() {
        tvMsgTitle = (TextView) findViewById(R.id.tv_msg_title);
        tvMsgContent = (TextView) findViewById(R.id.tv_msg_content);
	}

	public void initUI() {
		String pageTitle = getIntent().getStringExtra(KEY_PAGE_TITLE);
		String msgTitle = getIntent().getStringExtra(KEY_MSG_TITLE);
		String msgContent = getIntent().getStringExtra(KEY_MSG_CONTENT);
		mHeaderView.setTitle(pageTitle);
		// Fake bold draws the title heavier without needing a bold typeface.
		tvMsgTitle.getPaint().setFakeBoldText(true);
		tvMsgTitle.setText(msgTitle);
		tvMsgContent.setText(msgContent);
	}

	public void initListener() {
	}
	
	@Override
	public void onClick(View v) {
	}

}
