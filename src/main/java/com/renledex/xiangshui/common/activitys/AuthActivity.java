/*
 * An invisible activity that runs a Umeng social-auth step against the WEIXIN platform and hands
 * the outcome back through setResult. onCreate picks the step from EXTRA_INT_ACTION: it verifies
 * OAuth, or fetches the profile directly if already authorized, or deletes the authorization.
 * Every callback lands in umAuthListener, which builds the result Intent and finishes. An
 * authorize completion instead chains a profile fetch whose own completion finishes.
 * onActivityResult must forward to UMShareAPI so the SDK can report back at all.
 */
package com.renledex.xiangshui.common.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.renledex.xiangshui.utils.LogUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * 社会化组件中使用的第三方授权，无显示界面
 */
public class AuthActivity extends Activity {

	/**
	 * EXTRA_BOOLEAN_RESULT is true only from onComplete and false on error or cancel, while the
	 * result code is RESULT_OK in every case, so callers must read this extra to tell success from
	 * failure.
	 */
	public static final String EXTRA_BOOLEAN_RESULT = "extra_result";
	public static final String EXTRA_INT_ACTION = "extra_operation";
	public static final int ACTION_AUTHORIZE = 0;
	public static final int ACTION_DELETE = 1;
	public static final int ACTION_GET_PROFILE = 2;

	public static final String EXTRA_STRING_NICKNAME = "extra_nickname";
	public static final String EXTRA_STRING_UID = "extra_uid";
	public static final String EXTRA_STRING_OPENID = "extra_openid";
 
	private UMShareAPI mShareAPI = null;
	private Activity mContext;

	SHARE_MEDIA mPlatform = SHARE_MEDIA.WEIXIN;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = new View(this);
		mContext = this;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		v.setBackgroundColor(Color.TRANSPARENT);
		setContentView(v);

		mShareAPI = UMShareAPI.get(this);
		// A missing extra defaults to ACTION_AUTHORIZE; any other value, ACTION_GET_PROFILE
		// included, takes the deleteOauth branch.
		int action = getIntent().getIntExtra(EXTRA_INT_ACTION, ACTION_AUTHORIZE);
		if (action == ACTION_AUTHORIZE) {
			// When the platform is already authorized the OAuth step is skipped and the profile is
			// fetched at once, so the listener then sees only the profile completion.
			if( !mShareAPI.isAuthorize(mContext,mPlatform)){
				mShareAPI.doOauthVerify(this, mPlatform, umAuthListener);
			}else{
				mShareAPI.getPlatformInfo(mContext,mPlatform,umAuthListener);
			}
		}else{
			mShareAPI.deleteOauth(this, mPlatform, umAuthListener);
		}
	}

	/**
	 * 授权回调，将微信返回的结果通过intent传回调用界面
	 */
	private UMAuthListener umAuthListener = new UMAuthListener(){
		/**
		 * @desc 授权开始的回调
		 * @param platform 平台名称
		 */
		@Override
		public void onStart(SHARE_MEDIA platform) {

		}
		/**
		 * @desc 授权成功的回调
		 * @param platform 平台名称
		 * @param action 行为序号
		 * @param data 用户资料返回
		 */
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_BOOLEAN_RESULT, true);

			// The action number the SDK passes is compared with this class's constants 0, 1 and 2;
			// an authorize completion does not finish the activity but starts a profile fetch
			// whose completion comes back here.
			if (action == ACTION_AUTHORIZE) {
				LogUtil.logE("微信授权成功");
				mShareAPI.getPlatformInfo(mContext,platform,umAuthListener);
			} else if (action == ACTION_GET_PROFILE) {
				LogUtil.logE("获取微信用户信息成功");
				String nickname = data.get("screen_name");
				String unionid = data.get("unionid");
				String openid = data.get("openid");
				// The profile result is tagged ACTION_AUTHORIZE rather than ACTION_GET_PROFILE,
				// and unionid is stored under EXTRA_STRING_UID; a key absent from data gives a
				// null extra.
				intent.putExtra(EXTRA_INT_ACTION, ACTION_AUTHORIZE);
				intent.putExtra(EXTRA_STRING_NICKNAME, nickname);
				intent.putExtra(EXTRA_STRING_UID, unionid);
				intent.putExtra(EXTRA_STRING_OPENID, openid);
				AuthActivity.this.setResult(Activity.RESULT_OK, intent);
				AuthActivity.this.finish();
			} else if (action == ACTION_DELETE) {
				LogUtil.logE("微信取消授权成功");
				intent.putExtra(EXTRA_INT_ACTION, action);
				AuthActivity.this.setResult(Activity.RESULT_OK, intent);
				AuthActivity.this.finish();
			}
		}
		/**
		 * @desc 授权失败的回调
		 * @param platform 平台名称
		 * @param action 行为序号
		 * @param t 错误原因
		 */
		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_INT_ACTION, action);
			intent.putExtra(EXTRA_BOOLEAN_RESULT, false);
			AuthActivity.this.setResult(Activity.RESULT_OK, intent);
			AuthActivity.this.finish();
		}
		/**
		 * @desc 授权取消的回调
		 * @param platform 平台名称
		 * @param action 行为序号
		 */
		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_INT_ACTION, action);
			intent.putExtra(EXTRA_BOOLEAN_RESULT, false);
			AuthActivity.this.setResult(Activity.RESULT_OK, intent);
			AuthActivity.this.finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the SDK never learns the outcome of the platform screen it
		// opened, and umAuthListener would not be called.
		mShareAPI.onActivityResult(requestCode, resultCode, data);
	}


}
