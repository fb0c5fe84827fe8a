/*
 * Screen for a third-party account binding. init inflates the layout, binds the views through
 * ButterKnife and then calls initData. onDestroy calls ButterKnife.reset after super.onDestroy, so
 * the view fields are nulled once the activity is destroyed.
 */
package com.renledex.xiangshui.mine.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;

/**
 * 第三方绑定界面
 */
public class ThirdPartyBindActivity extends BaseActivity {
	@InjectView(R.id.iv_third_party_icon)
	ImageView mIvThirdPartyIcon;
	@InjectView(R.id.tv_bind_title_tips)
	TextView mTvBindTitleTips;
	@InjectView(R.id.tv_bind_user)
	TextView mTvBindUser;
	@InjectView(R.id.tv_bind_warms)
	TextView mTvBindWarms;
	@InjectView(R.id.bt_opt)
	Button mBtOpt;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_third_party_bind);
		ButterKnife.inject(this);

		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}

	private void initData() {

	}

	/**
	 * Clicks on the action button reach this method through the listener set in the generated
	 * injector.
	 */
	@Override
	@OnClick({ R.id.bt_opt })
	public void onClick(View view) {

	}
}
