/*
 * Lets the user look up another user by email address or phone number and open that user's detail
 * screen. init binds the views, and both the keyboard's search action and the search icon call
 * searchFriend. searchFriend checks the input, rejects the user's own account and a device with no
 * network, then posts request code 1002. onHttpCallback handles that code and forwards the found
 * user to FriendDetailActivity. It reads the account field again when the reply arrives, so the
 * field must still hold the searched text.
 */
package com.renledex.xiangshui.mine.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.mine.bean.ResultFriendSearch;
import com.renledex.xiangshui.utils.CheckInvalidUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

public class FriendAddActivity extends BaseNetActivity {

	@InjectView(R.id.friend_add_et_account)
    EditText et_account;
	
	@InjectView(R.id.add_friend_tips)
	TextView tv_addFriendTips;

	@Override
	public void init(Bundle icicle) {
		setContentView(R.layout.activity_mine_friend_add);
		ButterKnife.inject(this);

		et_account.requestFocus();
        et_account.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed; returning false for any other action
                // leaves it to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	searchFriend();
                    return true;
                }
                return false;
            }
        });
        
        String tipsText = SleepUtil.appNamePlaceHolder(this, getString(R.string.add_friend_desc));
        tv_addFriendTips.setText(tipsText);
	}

	@Override
	@OnClick({R.id.friend_add_im_search})
	public void onClick(View view) {
		if (view.getId() == R.id.friend_add_im_search) {
			searchFriend();
		}
	}

	private void searchFriend() {
		String account = et_account.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			DialogUtil.showTips(mContext, getString(R.string.insert_friend_account));
            return;
        }
		// The phone check is kept because it decides both whether the input is accepted and
		// whether the prefix below is added.
		boolean isPhoneNumber = CheckInvalidUtils.checkPhoneNumber(account);
		if(!(StringUtil.validateEmail(account) || isPhoneNumber)) {
			DialogUtil.showTips(mContext, getString(R.string.account_type_erro));
			return;
		}
		
		// A phone input X is sent and compared as "+86 X", so the self-account check only matches
		// a stored mobile written in that same prefixed form; an email is compared unchanged.
		if (isPhoneNumber) {
			account = "+86 " + account;
		}
		// 判断好友是否添加自己的邮箱或这手机
		if (account.equals(GlobalInfo.user.email) || account.equals(GlobalInfo.user.mobile)) {
			DialogUtil.showTips(mContext, R.string.self_account_no_attention);
			return;
		}
		if (NetUtils.getNetworkType(mContext) == NetUtils.NetworkType.NETTYPE_NONET) {
			DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
			return;
		}
		
		showLoading();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("username", account);
		// Request code 1002 links this post to the matching branch in onHttpCallback, which also
		// hides the loading indicator shown just above.
		NetUtils.executPost(mContext, 1002,
				WebUrlConfig.URL_SEARCH_USER, params, ResultFriendSearch.class, false);
	}

	@Override
	public void onHttpCallback(int reqCode, BaseBean responseBean) {
		if (reqCode == 1002) {
			hideLoading();
			ResultFriendSearch data = (ResultFriendSearch) responseBean;
			if (data != null && data.getData() != null) {
				User user = data.getData().getUserInfo();
				if (user != null) {  // 查询到好友信息
					Bundle bundle = new Bundle();
					// This reads the field again instead of using the value that was sent, so a
					// phone number is attached without the "+86 " prefix, and any text typed while
					// loading would be used instead.
					String account = et_account.getText().toString().trim();
					if (CheckInvalidUtils.checkPhoneNumber(account)) {
						user.setMobile(account);
					} else {
						user.setEmail(account);
					}
					// The field is cleared before navigating so the screen shows an empty input
					// when the user comes back.
					et_account.setText("");
					bundle.putSerializable("extra_friend", user);
					bundle.putString("extra_from", getClass().getSimpleName());
					startActivityWithBundle(FriendDetailActivity.class, bundle);
				} else {
					LogUtil.logE("获取到的好友信息是空的");
					DialogUtil.showTips(mContext, getString(R.string.search_friend_failed));
				}
			} else {  // 未查询到好友信息
				DialogUtil.showTips(mContext, getString(R.string.search_friend_failed));
				LogUtil.logE("返回数据是空的");
			}
		}
	}
}
