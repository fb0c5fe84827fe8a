/*
 * Shows a placeholder screen for a user with no friends, whose only action is an add button that
 * opens FriendAddActivity. init sets the layout, binds the views and then registers the activity
 * as the button's click listener. onClick matches the button by reference.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.mine.activitys.FriendAddActivity;

public class NoneFriendActivity extends BaseActivity{

	@InjectView(R.id.header)
	HeaderView mHeader;
	@InjectView(R.id.iv_winner)
	ImageView mIv;
	@InjectView(R.id.tv_tips)
	TextView mTvTips;
	@InjectView(R.id.bt_add_friend)
	Button mBtAdd;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_none_friends);
		ButterKnife.inject(this);
		initEvent();
	}
	
	private void initEvent(){
		// The activity itself is the listener, so clicks arrive at the onClick override below.
		mBtAdd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view are ignored.
		if(v == mBtAdd){
			//添加好友
			startActivity(new Intent(this,FriendAddActivity.class));
		}
	}

}
