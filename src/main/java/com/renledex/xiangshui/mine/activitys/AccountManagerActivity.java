/*
 * Shows and edits the login identities attached to the signed-in user (email, phone, WeChat,
 * Facebook, Google) and handles logging out. initView runs on every resume and after each
 * successful server reply, and redraws every row from the shared GlobalInfo.user and the three
 * m*Bind flags. onClick sends a tap either to a bind flow (BindAccountActivity or a third-party
 * sign-in) or to a confirmation dialog for unbinding. Requests go out through NetUtils.executPost
 * with a request code; onHttpCallback matches that code, updates GlobalInfo.user and the saved
 * preferences, then redraws. Third-party results come back through onActivityResult (AuthActivity
 * for WeChat, Google sign-in, the Facebook callback manager) or through umAuthListener.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.AuthActivity;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.splash.utils.FacebookHelper;
import com.renledex.xiangshui.splash.utils.GooglePlusHelper;
import com.renledex.xiangshui.splash.utils.LoginUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AccountManagerActivity extends BaseNetActivity {
	/**
	 * Rows are bound by ButterKnife.inject in init, so none of them may be touched before init has
	 * run.
	 */
	@InjectView(R.id.accout_manager_item_email)
	SettingItem item_email;
	/**
	 * Sent as extra_type to BindAccountActivity and as the type field of the email/phone unbind
	 * request; mType holds one of these from the tap until the 1008 reply.
	 */
	private static final int TYPE_BIND_PARAM_EMAIL = 1;
	private static final int TYPE_BIND_PARAM_PHONE = 2;
	@InjectView(R.id.accout_manager_item_phone)
	SettingItem item_phone;
	@InjectView(R.id.accout_manager_item_wechat)
	SettingItem item_wechat;
	@InjectView(R.id.accout_manager_item_edit_psw)
	SettingItem item_editPsw;
	@InjectView(R.id.accout_manager_item_google)
	SettingItem item_google;
	@InjectView(R.id.accout_manager_item_facebook)
	SettingItem item_facebook;
	
	@InjectView(R.id.accout_manager_tv_login_tips)
	TextView tv_login_tips;
	@InjectView(R.id.tv_third_party_login)
	TextView tv_third_party_login;
	
	/**
	 * Platform code of the last third-party unbind tap: 100, 103 or 105, as listed in
	 * bindFaceBook2Server.
	 */
	private int platForm;
	private FacebookHelper facebookHelper;
	/**
	 * Created in init; bindWechat and umAuthListener both go through it.
	 */
	private UMShareAPI mShareAPI = null;
	SHARE_MEDIA mPlatform = SHARE_MEDIA.WEIXIN;
	//用户绑定的三方平台信息
	private User.ThirdPlatform mWechatPlatform,mGooglePlatform,mFaceBookPlatform;
	
	/**
	 * The email or phone being unbound, captured at tap time so that the 1008 reply can compare it
	 * with the remembered login account after GlobalInfo.user has already been cleared.
	 */
	private String mAccount;
	private int mType;
	/**
	 * Recomputed from user.platforms at the start of each initView; onHttpCallback also sets them
	 * just before calling initView.
	 */
	private boolean mIsWechatBind,mIsGoogleBind,mIsFaceBookBind;

	/**
	 * Sets up the objects the click handlers rely on: mShareAPI for WeChat, and facebookHelper,
	 * whose callback manager receives results forwarded from onActivityResult.
	 */
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mine_account_manager);
		ButterKnife.inject(this);
		mShareAPI = UMShareAPI.get(this);
		facebookHelper = new FacebookHelper();
		String tips = SleepUtil.appNamePlaceHolder(AccountManagerActivity.this, getString(R.string.can_use_third_party_login));
		tv_login_tips.setText(tips);

		if (LanguageUtil.getLanguageFromAssign(mContext).equals("zh-cn")){
			tv_login_tips.setVisibility(View.VISIBLE);
		}else{
			tv_login_tips.setVisibility(View.GONE);
		}


	}

	/**
	 * Runs initView on every resume, so the rows reflect changes made in BindAccountActivity or
	 * EditPswActivity before the user returns here.
	 */
	@Override
	protected void onResume() {
		initView();
		super.onResume();
	}

	/**
	 * Rebuilds every row from GlobalInfo.user. A bound row shows the delete accessory and stays
	 * clickable only when unbinding it would leave another way to sign in; otherwise its accessory
	 * is removed and it is made unclickable. An unbound row shows no_bind with the arrow.
	 */
	private void initView() {
		// 获取用户信息
		User user = GlobalInfo.user;
		mIsWechatBind = mIsGoogleBind = mIsFaceBookBind = false; // 已在别处解绑的平台不再显示为已绑定
		Log.i(TAG,"用户绑定平台信息："+user.platforms);
		// user.platforms is dereferenced without a null check, so it must be non-null here; an
		// empty list leaves all three third-party flags false.
		if (user.platforms.size()>0){
			// If two entries share a platform code, the later one sets the subtitle and the stored
			// platform object.
			for (User.ThirdPlatform thirdPlatform : user.platforms) {
				if (thirdPlatform.platform == 100){//微信
					item_wechat.setSubTitle(thirdPlatform.nickname);
					mIsWechatBind = true;
					mWechatPlatform = thirdPlatform;
				}else if (thirdPlatform.platform == 103){//FaceBook
					item_facebook.setSubTitle(thirdPlatform.nickname);
					mIsFaceBookBind = true;
					mFaceBookPlatform = thirdPlatform;
				}else if (thirdPlatform.platform == 105){//Google
					item_google.setSubTitle(thirdPlatform.nickname);
					mIsGoogleBind = true;
					mGooglePlatform = thirdPlatform;
				}
			}
		}
		Log.i(TAG,"是否已经绑定谷歌:"+mIsGoogleBind+"==="+"mGooglePlatform==:"+mGooglePlatform);
		Log.i(TAG,"是否已经绑定微信:"+mIsWechatBind);
		Log.i(TAG,"是否已经绑定faceBook:"+mIsFaceBookBind + "====");

		if (TextUtils.isEmpty(user.getEmail())) {
			item_email.setAccessory(R.drawable.icon_list_leftarrow);
			item_email.setSubTitle(getString(R.string.no_bind));
		} else {
			//单绑定状态
			if (isSingleBind()){
				item_email.setClickable(false);
				item_email.setAccessory(0);
				item_email.setSubTitle(user.getEmail());
			}else{
				item_email.setSubTitle(user.getEmail());
				item_email.setClickable(true);
				item_email.setAccessory(R.drawable.delete_account);
			}
		}
		if (TextUtils.isEmpty(user.getMobile())) {
			item_phone.setAccessory(R.drawable.icon_list_leftarrow);
			item_phone.setSubTitle(getString(R.string.no_bind));
		} else {
			// Mirror of the email case: with phone set, the row locks only when email is empty.
			if (isSingleBind()){
				item_phone.setClickable(false);
				item_phone.setAccessory(0);
				item_phone.setSubTitle(user.getMobile());
			}else{
				item_phone.setSubTitle(user.getMobile());
				item_phone.setClickable(true);
				item_phone.setAccessory(R.drawable.delete_account);
			}
		}
		if (!mIsWechatBind) {
			item_wechat.setSubTitle(getString(R.string.no_bind));
			item_wechat.setAccessory(R.drawable.icon_list_leftarrow);
		}else{
			// This check looks only at email and phone. With neither one set, each bound
			// third-party row is locked, however many platforms are bound.
			if (isThirdPlatSingleBind()){
				item_wechat.setClickable(false);
				item_wechat.setAccessory(0);
			}else {
				item_wechat.setClickable(true);
				item_wechat.setAccessory(R.drawable.delete_account);
			}
		}
		if (!mIsFaceBookBind) {
			item_facebook.setSubTitle(getString(R.string.no_bind));
			item_facebook.setAccessory(R.drawable.icon_list_leftarrow);
		}else{
			if (isThirdPlatSingleBind()){
				item_facebook.setClickable(false);
				item_facebook.setAccessory(0);
			}else {
				item_facebook.setClickable(true);
				item_facebook.setAccessory(R.drawable.delete_account);
			}
		}
		if (!mIsGoogleBind) {
			item_google.setSubTitle(getString(R.string.no_bind));
			item_google.setAccessory(R.drawable.icon_list_leftarrow);
		}else{
			if (isThirdPlatSingleBind()){
				item_google.setClickable(false);
				item_google.setAccessory(0);
			}else {
				item_google.setClickable(true);
				item_google.setAccessory(R.drawable.delete_account);
			}
		}
		// 三方登录隐藏修改密码
		if (TextUtils.isEmpty(user.getEmail()) && TextUtils.isEmpty(user.getMobile()) && mIsWechatBind) {
			item_editPsw.setVisibility(View.GONE);
		} else {
			item_editPsw.setVisibility(View.VISIBLE);
		}
		// Each language shows one group of third-party rows: zh-cn shows phone and WeChat, any
		// other language shows Facebook and Google. Email and the third-party header are visible
		// in both.
		if (!LanguageUtil.getLanguageFromAssign(this).equals("zh-cn")){
			item_phone.setVisibility(View.GONE);
			tv_third_party_login.setVisibility(View.VISIBLE);
			item_wechat.setVisibility(View.GONE);
			item_facebook.setVisibility(View.VISIBLE);
			item_email.setVisibility(View.VISIBLE);
			item_google.setVisibility(View.VISIBLE);
		}else{
			item_phone.setVisibility(View.VISIBLE);
			tv_third_party_login.setVisibility(View.VISIBLE);
			item_wechat.setVisibility(View.VISIBLE);
			item_email.setVisibility(View.VISIBLE);
			item_facebook.setVisibility(View.GONE);
			item_google.setVisibility(View.GONE);
		}

	}

	/**
	 * @Description: 是否是单绑定
	 * @return boolean
	 */
	public boolean isSingleBind() {
		// True when at least one of email and phone is missing. Callers test it only after
		// confirming their own field is set, so at that point it means the other field is missing.
		return TextUtils.isEmpty(GlobalInfo.user.getEmail())
				|| TextUtils.isEmpty(GlobalInfo.user.getMobile());
	}

	/**
	 * True only when both email and phone are missing; initView and onClick read this as a
	 * third-party binding being the only way left to sign in.
	 */
	public boolean isThirdPlatSingleBind(){
		return  TextUtils.isEmpty(GlobalInfo.user.getEmail()) && TextUtils.isEmpty(GlobalInfo.user.getMobile());
	}

	/**
	 * A tap on a bound row repeats the lock checks from initView, so an unbind that would leave no
	 * login method does nothing. Third-party bind taps also do nothing when NetUtils reports no
	 * network.
	 */
	@OnClick({R.id.accout_manager_item_email,R.id.accout_manager_item_phone,R.id.accout_manager_item_wechat,R.id.accout_manager_item_edit_psw,R.id.accout_manager_item_facebook,R.id.accout_manager_item_google,R.id.accout_manager_tv_logout})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Binding is handed to BindAccountActivity; the onResume that follows redraws the row
			// with the new value.
			case R.id.accout_manager_item_email:
				if (TextUtils.isEmpty(GlobalInfo.user.getEmail())) {
					Bundle bundle = new Bundle();
					bundle.putInt("extra_type", TYPE_BIND_PARAM_EMAIL);
					startActivityWithBundle(BindAccountActivity.class, bundle);
				} else {
					// mAccount and mType have to be set before unbind, because the 1008 reply
					// reads them later.
					if (!isSingleBind()){
						mAccount = GlobalInfo.user.getEmail();
						mType = TYPE_BIND_PARAM_EMAIL;
						unbind();
					}
				}
				break;
			case R.id.accout_manager_item_phone:
				if (TextUtils.isEmpty(GlobalInfo.user.getMobile())) {
					Bundle bundle = new Bundle();
					bundle.putInt("extra_type", TYPE_BIND_PARAM_PHONE);
					startActivityWithBundle(BindAccountActivity.class, bundle);
				} else {
					if (!isSingleBind()){
						mAccount = GlobalInfo.user.getMobile();
						mType = TYPE_BIND_PARAM_PHONE;
						unbind();
					}
				}
				break;
			case R.id.accout_manager_item_wechat:
				if (!mIsWechatBind) {
					if (NetUtils.isNetWork(mContext)){
						bindWechat();
					}
				} else {
					if (!isThirdPlatSingleBind()){
						platForm = 100;
						unBindThirdACount(platForm);
					}
				}
				break;
			case R.id.accout_manager_item_facebook:
				if (!mIsFaceBookBind) {
					//添加网络判断
					LogUtil.d("网络状态===="+NetUtils.isNetWork(mContext));
					if (NetUtils.isNetWork(mContext)){
						bindFaceBook();
					}
				}else{
					if (!isThirdPlatSingleBind()){
						platForm = 103;
						unBindThirdACount(platForm);
					}
				}
				break;
			// onActivityResult parses request code 10001 as the Google sign-in result that
			// completes this binding.
			case R.id.accout_manager_item_google:
				if (!mIsGoogleBind) {
					if (NetUtils.isNetWork(mContext)){
						bindGoogle();
					}
				}else{
					if (!isThirdPlatSingleBind()){
						platForm = 105;
						unBindThirdACount(platForm);
					}
				}
				break;
			case R.id.accout_manager_item_edit_psw:
				startActivity(EditPswActivity.class);
				break;
			case R.id.accout_manager_tv_logout:
				logout();
				break;
			default:
				break;
		}
	}

	/**
	 * 解绑第三方
	 */
	private void unBindThirdACount(final int thirdPlatform) {
		// Each platform has its own confirm dialog, and only the left button acts. WeChat first
		// goes through AuthActivity (operation 1, request 100), and the server call is sent from
		// onActivityResult. Google and Facebook post the unbind directly with 1040 and 1041, using
		// the uid taken in initView or at bind time. Any other code shows nothing.
		final DialogBean dialogBean = new DialogBean();
		if (thirdPlatform == 100){
			dialogBean.setTitle(getString(R.string.confirm_to_unbind));
			dialogBean.setBtnLeftName(getString(R.string.unbind));
			String temp = getString(R.string.unbind_wechat_hint);
			String tips = SleepUtil.appNamePlaceHolder(mContext,temp);
			dialogBean.setContent(tips);
			DialogUtil.showUnifiedDialog(mContext, dialogBean, new UnifiedButtonListender() {
				@Override
				public void leftButton(CommonDialog dialog) {
					// onActivityResult branches on extra_operation in the returned data; the value
					// 1 leads to the 1010 unbind post.
					Intent intent = new Intent(mContext, AuthActivity.class);
					intent.putExtra("extra_operation", 1);
					startActivityForResult(intent, 100);
				}

				@Override
				public void rightButton(CommonDialog dialog) {
				}
			});
		}else if (thirdPlatform == 105){
			dialogBean.setTitle(getString(R.string.confirm_to_unbind));
			dialogBean.setBtnLeftName(getString(R.string.unbind));
			dialogBean.setContent(SleepUtil.appNamePlaceHolder(AccountManagerActivity.this, getString(R.string.phone_email_unbind_hint)));
			DialogUtil.showUnifiedDialog(mContext, dialogBean, new UnifiedButtonListender() {
				@Override
				public void leftButton(CommonDialog dialog) {
					Log.i(TAG,"===mGooglePlatform==:"+mGooglePlatform);
					// If no Google platform was recorded, no request is sent.
					if(mGooglePlatform != null){
						HashMap<String,Object> params = new HashMap<>();
						params.put("uid", mGooglePlatform.uid);
						params.put("thirdPlatform", 105);
						NetUtils.executPost(mContext, 1040, WebUrlConfig.URL_ACCOUNT_THIRD_UNBIND, params, ResultCommon.class);
					}
				}

				@Override
				public void rightButton(CommonDialog dialog) {
				}
			});
		}else if (thirdPlatform == 103){
			dialogBean.setTitle(getString(R.string.confirm_to_unbind));
			dialogBean.setBtnLeftName(getString(R.string.unbind));
			dialogBean.setContent(SleepUtil.appNamePlaceHolder(AccountManagerActivity.this, getString(R.string.phone_email_unbind_hint)));
			DialogUtil.showUnifiedDialog(mContext, dialogBean, new UnifiedButtonListender() {
				@Override
				public void leftButton(CommonDialog dialog) {
					if(mFaceBookPlatform != null){
						HashMap<String,Object> params = new HashMap<>();
						params.put("uid", mFaceBookPlatform.uid);
						params.put("thirdPlatform", 103);
						NetUtils.executPost(mContext, 1041, WebUrlConfig.URL_ACCOUNT_THIRD_UNBIND, params, ResultCommon.class);
					}
				}

				@Override
				public void rightButton(CommonDialog dialog) {
				}
			});
		}

	}

	/**
	 * Each tap creates a new LoginButton and hands it, together with the row view, to
	 * facebookHelper; the outcome arrives through the callback below.
	 */
	private void bindFaceBook() {
		initFacebook(findViewById(R.id.accout_manager_item_facebook));
	}

	public void initFacebook(View mFaceBookView) {
		LoginButton button = new LoginButton(AccountManagerActivity.this);
		facebookHelper.initFBLoginButton(mFaceBookView, button, null, new FacebookCallback<LoginResult>() {

			// A null result ends the flow. Otherwise the granted permissions are only logged, and
			// the profile fetch carries the binding on.
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.i("HZL", "facebook登录成功");
				if (loginResult == null) {
					return;
				}
				Log.i("HZL", "token是" + loginResult.getAccessToken());
				Set<String> set = loginResult.getRecentlyGrantedPermissions();
				Iterator<String> it = set.iterator();
				while (it.hasNext()) {
					Log.i("HZL", "被授予的权限是::" + it.next());
				}
				getFacebookUserBasicInfo();
			}

			@Override
			public void onCancel() {
				Log.i("HZL", "facebook登录被取消");
				DialogUtil.showTips(AccountManagerActivity.this, getString(R.string.login_canceled,getString(R.string.Facebook)));
			}

			@Override
			public void onError(FacebookException e) {
				// On failure nothing is posted and mFaceBookPlatform is left unchanged.
				Log.i("HZL", "facebook登录出现异常", e);
				LogUtil.logTemp("HZL====" + "facebook登录出现异常:" + e);
				Toast toast = Toast.makeText(AccountManagerActivity.this,getString(R.string.get_author_failed), Toast.LENGTH_LONG);
				toast.show();
			}
		}, new Runnable() {
			@Override
			public void run() {
				Log.i("HZL", "点击了tv");
			}
		});
	}

	/**
	 * Second step of Facebook binding: success posts the profile to the server, and failure signs
	 * the Facebook session out.
	 */
	private void getFacebookUserBasicInfo() {
		FacebookHelper.getUserFacebookBasicInfo(new FacebookHelper.FacebookUserInfoCallback() {
			@Override
			public void onCompleted(FacebookHelper.FaceBookUserInfo faceBookUserInfo) {
				Log.i("HZL", "获取到的facebook用户信息是:::" + faceBookUserInfo);
				LogUtil.e(TAG,"==获取到用户信息===："+faceBookUserInfo);
				bindFaceBook2Server(faceBookUserInfo);

			}

			@Override
			public void onFailed(String result) {
				LogUtil.e(TAG, "==获取到用户失败===" );
				Log.i("HZL", "获取facebook用户信息失败::" + result);
				FacebookHelper.signOut();
			}
		});
	}

	/**
	 * 绑定facebook到服务端
	 * @param faceBookUserInfo
	 */
	private void bindFaceBook2Server(FacebookHelper.FaceBookUserInfo faceBookUserInfo) {
		// The platform object is built after the post is issued and held in mFaceBookPlatform
		// until the 1039 reply, which adds it to user.platforms only on success. A null profile
		// sends nothing.
		if (faceBookUserInfo != null){
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("uid",faceBookUserInfo.id);
			// 第三方平台 100-微信平台; 103-facebook平台; 105-google平台
			params.put("thirdPlatform",103);
			params.put("nickname",faceBookUserInfo.userName);
			NetUtils.executPost(mContext, 1039, WebUrlConfig.URL_ACCOUNT_THIRD_BIND, params, ResultCommon.class);
			mFaceBookPlatform = new User.ThirdPlatform();
			mFaceBookPlatform.platform = 103;
			mFaceBookPlatform.nickname = faceBookUserInfo.userName;
			mFaceBookPlatform.uid = faceBookUserInfo.id;
		}

	}

	private void bindGoogle() {
		GooglePlusHelper.initGooglePlus(this, item_google);
	}


	/**
	 * Only mType goes into the request, naming which kind of account to drop rather than its
	 * value. The loading indicator shown here is hidden again in the 1008 branch of
	 * onHttpCallback.
	 */
	private void unbind() {
		DialogBean dialogBean = new DialogBean();
		dialogBean.setTitle(getString(R.string.confirm_to_unbind));
		dialogBean.setContent(SleepUtil.appNamePlaceHolder(AccountManagerActivity.this, getString(R.string.phone_email_unbind_hint)));
		dialogBean.setBtnLeftName(getString(R.string.unbind));
		DialogUtil.showUnifiedDialog(mContext, dialogBean, new UnifiedButtonListender() {

			@Override
			public void leftButton(CommonDialog dialog) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("type", mType);
				showLoading();
				NetUtils.executPost(mContext, 1008, WebUrlConfig.URL_ACCOUNT_UNBIND, params, ResultCommon.class);
			}

			@Override
			public void rightButton(CommonDialog dialog) {

			}
		});
	}

	/**
	 * Handles three sources. Request 100 with RESULT_OK is the AuthActivity result for WeChat,
	 * split by extra_operation (0 binds, 1 unbinds). Request 10001 is the Google sign-in result.
	 * Request 100 with any other result code is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == RESULT_OK) {
			// With the -1 default, returned data lacking the extra matches neither branch and is
			// ignored.
			int opration = data.getIntExtra("extra_operation", -1);
			boolean result = data.getBooleanExtra("extra_result", false);
			if (opration == 0) {
				if (result) {
					String uid = data.getStringExtra("extra_uid");
					String openId = data.getStringExtra("extra_openid");
					String nickName = data.getStringExtra("extra_nickname");
					LogUtil.logE(TAG+"--获取帐号信息成功");
					// otherInfo is a JSON object built by hand that holds only the openId; for
					// example, openId abc gives {"openId":"abc"}. A null openId becomes the text
					// null inside the quotes.
					String otherInfo = "{\"openId\":\"" + openId + "\"}";
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("uid", uid);
					params.put("thirdPlatform", 100);
					params.put("otherInfo", otherInfo);
					params.put("nickname", nickName);
					NetUtils.executPost(mContext, 1009, WebUrlConfig.URL_ACCOUNT_THIRD_BIND, params, ResultCommon.class);
					mWechatPlatform = new User.ThirdPlatform();
					mWechatPlatform.platform = 100;
					mWechatPlatform.nickname = nickName;
					mWechatPlatform.uid = uid;
					mWechatPlatform.otherInfo = otherInfo;
				} else {
					Toast.makeText(mContext, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
				}
			}else if (opration == 1){
				if (result){
					HashMap<String, Object> params = new HashMap<String, Object>();
					// Depends on mWechatPlatform having been set earlier, either by initView or by
					// a bind made on this screen.
					params.put("uid", mWechatPlatform.uid);
					params.put("thirdPlatform", 100);
					NetUtils.executPost(mContext, 1010, WebUrlConfig.URL_ACCOUNT_THIRD_UNBIND, params, ResultCommon.class);
				}else {
					DialogUtil.showTips(mContext,R.string.unbind_fail);
				}
			}
		}else if (requestCode == 10001){
			LogUtil.e(TAG,"===绑定谷歌回调REQUEST_CODE_GOOGLE_PLUS==");
			if (data != null){
				bindGoogle2Server(data);
			}
		}
		// Every result reaches this point after the branches above, whatever its request code; the
		// Facebook callback manager decides whether the result belongs to it.
		if (facebookHelper != null && facebookHelper.facebookCallbackManager != null){
			facebookHelper.facebookCallbackManager.onActivityResult(requestCode,resultCode,data);
		}

	}

	/**
	 * If Umeng already holds WeChat authorisation, the user info is fetched at once. Otherwise
	 * authorisation is requested first, and umAuthListener chains into getPlatformInfo when it
	 * completes. In both cases the bind post is sent from the listener.
	 */
	private void bindWechat() {
		if (!mShareAPI.isAuthorize(mContext, mPlatform)) {
			mShareAPI.doOauthVerify(AccountManagerActivity.this, mPlatform, umAuthListener);
		} else {
			mShareAPI.getPlatformInfo(AccountManagerActivity.this, mPlatform, umAuthListener);
		}
	}


    /**
     * Turns the Google sign-in Intent into a 1038 bind post, with the account id as uid and the
     * display name as nickname; mGooglePlatform keeps the same values for the reply. A null result
     * is dropped, and an unsuccessful one shows get_author_failed.
     */
    private void bindGoogle2Server(Intent data) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result == null) {
            return;
        }

        if (result.isSuccess()) {
            Log.i("robin", "handleSignInResult-->success");
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("uid", acct.getId());
                params.put("thirdPlatform", 105);
                params.put("nickname", acct.getDisplayName());
                NetUtils.executPost(mContext, 1038, WebUrlConfig.URL_ACCOUNT_THIRD_BIND, params, ResultCommon.class);
                mGooglePlatform = new User.ThirdPlatform();
                mGooglePlatform.platform = 105;
                mGooglePlatform.nickname = acct.getDisplayName();
                mGooglePlatform.uid = acct.getId();
            }
        } else {
            Toast.makeText(mContext, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
        }

    }

    /**-----------------------------------------------------------------------
	 *
	 * @Description: 退出登录
	 *
	 *
	 ----------------------------------------------------------------------*/
	private void logout() {
		// 场景运行中且phone监测不可用时不能退出
		int minitorType = SceneUtils.getMonitorDeviceType(100);
		if (minitorType == -1 && GlobalInfo.getSceneStatus()) {
			DialogUtil.showWarningTips(AccountManagerActivity.this, getString(R.string.dialog_scene_phone_monitor_no_exit), getString(R.string.confirm));
			return;
		}
		// The confirm sheet sits at the bottom of the screen. All logout work happens in the
		// confirm handler; cancel only dismisses the sheet.
		CommonDialog dialog = new CommonDialog(this, R.style.DateDialog, R.layout.dialog_view_account_exit, 1);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setWindowAnimations(R.style.common_dialog_style); // 添加动画
		dialog.setMethod(new CommonDialog.Method() {

			@Override
			public void setView(final CommonDialog dialog, View view) {
				View tv_confirm = view.findViewById(R.id.dialog_exit_confirm);
				tv_confirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The scene check runs again after confirmation, because scene state can
						// change while the sheet is open.
						int minitorType = SceneUtils.getMonitorDeviceType(100);
						if (minitorType == -1 && GlobalInfo.getSceneStatus()) {
							DialogUtil.showWarningTips(AccountManagerActivity.this, getString(R.string.dialog_scene_phone_monitor_no_exit), getString(R.string.confirm));
							return;
						}
						// When SceneUtils.hasNox() is false, sleep aid on the manager for 100 is
						// stopped and the phone alarm is disabled before the session is cleared.
						if (!SceneUtils.hasNox()) {
							CentralManager centeralManager = SceneUtils.getCenteralManager(AccountManagerActivity.this, 100);
							if (centeralManager != null) {
								centeralManager.sleepAidStop(false);
							}
							GlobalInfo.setPhoneAlarmValid(false);
						}
						//第三方登陆退出
						String uid = mSp.getString("third_login_uid", "");
						String openId = mSp.getString("third_login_openId", "");
						String nickname = mSp.getString("third_login_nickname", "");

						// All three stored WeChat login values must be non-empty to start the
						// WeChat deauthorisation through AuthActivity. This is the same request
						// the WeChat unbind dialog sends.
						if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(nickname)){
							logout(SHARE_MEDIA.WEIXIN);
						}
						//退出清空当前用户用户memberId及Sex
						SleepaceApplication.getInstance().setCurrentUserMemberID(-1);
						SleepaceApplication.getInstance().setCurrentUserSex(-1);
						// Clears the saved session and the WeChat login keys and commits them. The
						// Google and Facebook keys below go on the same editor and are saved by
						// the second commit.
						SharedPreferences.Editor editor = mSp.edit();
						editor.putString("userInfo", "");
						editor.putString("password", "");
						SPUtils.saveWithUserId("wifi_name2","");
						SPUtils.saveWithUserId("wifi_name12","");
						SPUtils.saveWithUserId("wifi_name23","");
						editor.putInt("THIRD_PART_LOGIN_KEY", 0);
						editor.putString("deviceInfo","");
						editor.putString("third_login_uid","");
						editor.putString("third_login_openId","");
						editor.putString("third_login_nickname","");
						editor.commit();
						//清空google登录
						editor.putString("google_login_uid", "");
						editor.putString("google_login_name", "");
						//清空facebook
						editor.putString("facebook_login_name", "");
						editor.putString("facebook_login_uid", "");
						editor.commit();
						mApp.popAllActivity();


						sendBroadcast(new Intent("action_brocast_stop_time_tick"));
						startActivity(LoginActivity.class);

						CentralManager centeralManager = SceneUtils.getCenteralManager(AccountManagerActivity.this, 100);
						if (centeralManager != null) {
							centeralManager.release();
						}
						LogUtil.log(TAG + " logout-----------");
						// Runs after the login screen has been started, so the code above can
						// still read the current user's state.
						GlobalInfo.clearCache();
					}
				});
				view.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * Sends the same AuthActivity request as the WeChat unbind dialog: operation 1 with request
	 * code 100.
	 */
	private void logout(SHARE_MEDIA shareMedia){
		Intent intent = new Intent(mContext, AuthActivity.class);
		intent.putExtra("extra_operation", 1);
		startActivityForResult(intent, 100);
	}
	/**
	 * Repoints the remembered login account after the current one is unbound. A remaining email or
	 * phone becomes the new account; if neither is left, auto-login is turned off and the account
	 * and password are cleared.
	 */
	private void setLoginConfig(String account) {
		Log.e(TAG, "setLoginConfig================== account = " + account);
		SharedPreferences.Editor mEditorConfig = mSp.edit();
		if (!TextUtils.isEmpty(account)) {
			mEditorConfig.putString("account", account);
		} else {
			mEditorConfig.putBoolean("autoLogin", false);
			mEditorConfig.putString("account", "");
			mEditorConfig.putString("password", "");
		}
		mEditorConfig.commit();
	}

	/**
	 * Dispatches on the code passed to executPost: 1009, 1038 and 1039 bind WeChat, Google and
	 * Facebook; 1008 unbinds email or phone; 1010, 1040 and 1041 unbind WeChat, Google and
	 * Facebook. Every branch hides loading and treats status 0 as success; any other status shows
	 * the server message.
	 */
	@Override
	public void onHttpCallback(int requestCode, BaseBean response) {
		if (requestCode == 1009) {
			// 绑定微信
			hideLoading();
			ResultCommon resultCommon =  (ResultCommon)response;
			if (resultCommon.getStatus() == 0) {
				DialogUtil.showTips(mContext,R.string.bind_account_success);
				// mWechatPlatform was built when the bind post was sent. Adding it to
				// user.platforms is what makes initView's loop mark WeChat as bound.
				if (mWechatPlatform != null){
					GlobalInfo.user.platforms.add(mWechatPlatform);
					item_wechat.setSubTitle(mWechatPlatform.nickname);
					mIsWechatBind = true;
					initView();
				}else {
					DialogUtil.showTips(mContext,R.string.bind_fail);
				}
			}else {
				DialogUtil.showTips(mContext,resultCommon.getMsg());
			}
		} else if (requestCode == 1008) {
			hideLoading();
			ResultCommon result = (ResultCommon) response;
			if (result != null) {
				if (result.getStatus() == 0) {
					DialogUtil.showTips(mContext,getString(R.string.unbind_success));
					// 判断当前登陆的帐号为哪个并为修改sp做准备
					String oldLoginAccount = mSp.getString("account", "");
					if (mType == TYPE_BIND_PARAM_EMAIL) {
						GlobalInfo.user.setEmail(null);
						GlobalInfo.user.setEmailStatus(0);
						if (mAccount.equals(oldLoginAccount)) {
							setLoginConfig(GlobalInfo.user.getMobile());
						}
					} else {
						GlobalInfo.user.setMobile(null);
						GlobalInfo.user.setMobileStatus(0);
						// The saved phone account may carry a prefix, which is stripped before
						// comparing; email is compared exactly as saved.
						String newAccount = LoginUtils.removePrefix(oldLoginAccount);
						if (mAccount.equals(newAccount)) {
							setLoginConfig(GlobalInfo.user.getEmail());
						}
					}
					// Writes the updated user back as JSON under userInfo so the stored copy
					// matches GlobalInfo.user. serializeSpecialFloatingPointValues lets NaN or
					// infinite float fields serialize instead of making Gson throw.
					SharedPreferences.Editor edit = mSp.edit();
					Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
					String json = gson.toJson(GlobalInfo.user);
					edit.putString("userInfo", json);
					edit.commit();
					initView();
				}else {
					DialogUtil.showTips(mContext,result.getMsg());
				}
			} else {
				DialogUtil.showTips(mContext,getString(R.string.unbind_fail));
			}
		} else if (requestCode == 1038) {
			//绑定谷歌账号
			hideLoading();
			ResultCommon result = (ResultCommon) response;
			if (result.getStatus() == 0) {
				DialogUtil.showTips(mContext,R.string.bind_account_success);
				if (mGooglePlatform != null){
					GlobalInfo.user.platforms.add(mGooglePlatform);
					item_google.setSubTitle(mGooglePlatform.nickname);
					mIsGoogleBind = true;
					// Also stores the Google uid and name under the google_login keys that
					// initGoogle and logout later blank.
					saveThirdLoginSp(mGooglePlatform);
					initView();
				}else {
					DialogUtil.showTips(mContext,R.string.bind_fail);
				}
				// Sends later taps back through onClick, so the bound/unbound checks still apply.
				item_google.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AccountManagerActivity.this.onClick(view);
					}
				});
			}else {
				DialogUtil.showTips(mContext,result.getMsg());
			}
		}else if (requestCode == 1039) {
			//绑定FaceBook账号
			hideLoading();
			ResultCommon result = (ResultCommon) response;
			if (result.getStatus() == 0) {
				DialogUtil.showTips(mContext,R.string.bind_account_success);
				if (mFaceBookPlatform != null){
					GlobalInfo.user.platforms.add(mFaceBookPlatform);
					item_facebook.setSubTitle(mFaceBookPlatform.nickname);
					mIsFaceBookBind = true;
					saveThirdLoginSp(mFaceBookPlatform);
					mIsFaceBookBind = true;
					initView();
				}else {
					DialogUtil.showTips(mContext,R.string.bind_fail);
				}
				// Replaces the row's listener, so from now on a Facebook row tap on this screen
				// opens BindWechatActivity with key_from_flag 103 instead of the unbind dialog.
				item_facebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(AccountManagerActivity.this,BindWechatActivity.class);
						intent.putExtra("key_from_flag",103);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
			}else {
				DialogUtil.showTips(mContext,result.getMsg());
			}
		} else if (requestCode == 1010) {
			// 解绑微信
			hideLoading();
			ResultCommon result = (ResultCommon) response;
			if (result.getStatus() == 0) {
				DialogUtil.showTips(mContext,getString(R.string.unbind_success));
				// mWechatPlatform is either the entry initView read from the list or the one added
				// after binding, so the list holds the same object that is removed.
				if (GlobalInfo.user.platforms != null){
					if (null !=mWechatPlatform)
						GlobalInfo.user.platforms.remove(mWechatPlatform);
				}
				initThirdLoginSp();
				mIsWechatBind = false;
				initView();
			}else {
				DialogUtil.showTips(mContext,result.getMsg());
			}
		}else if (requestCode == 1040) {
			// 解绑谷歌
			hideLoading();
			ResultCommon result = (ResultCommon) response;
			if (result.getStatus() == 0) {
				Log.i(TAG,"===解绑成功===");
				DialogUtil.showTips(mContext,getString(R.string.unbind_success));
				if (GlobalInfo.user.platforms != null){
					if (null !=mGooglePlatform)
						GlobalInfo.user.platforms.remove(mGooglePlatform);
				}
				initGoogle();
				mIsGoogleBind = false;
				initView();
			}else {
				DialogUtil.showTips(mContext,result.getMsg());
			}
		}
		else if (requestCode == 1041) {
			// 解绑FaceBook
			hideLoading();
			ResultCommon result = (ResultCommon) response;
			if (result.getStatus() == 0) {
				DialogUtil.showTips(mContext,getString(R.string.unbind_success));
				if (GlobalInfo.user.platforms != null){
					if (null !=mFaceBookPlatform)
					   GlobalInfo.user.platforms.remove(mFaceBookPlatform);
				}

				mIsFaceBookBind = false;
				initFaceBook();
				initView();
			}else {
				DialogUtil.showTips(mContext,result.getMsg());
			}
		}
	}

	/**
	 * 解绑微信后清除相关配置缓存
	 */
	private void initThirdLoginSp() {
		// THIRD_PART_LOGIN_KEY is reset to 0 and the saved platforms key removed only once the
		// last third-party binding is gone; while any binding remains, nothing is changed or
		// committed.
		SharedPreferences.Editor editor = mSp.edit();
		if (GlobalInfo.user.platforms.size() == 0){
			editor.putInt("THIRD_PART_LOGIN_KEY", 0);
			editor.remove("platforms");
			editor.commit();
		}
	}

	/**
	 * 解绑google后清除相关配置缓存
	 */
	private void initGoogle() {
		// Writes through SleepaceApplication.getInstance().mSp; logout blanks the same key names
		// through the activity's mSp.
		SharedPreferences.Editor editor = SleepaceApplication.getInstance().mSp.edit();
		editor.putString("google_login_uid", "");
		editor.putString("google_login_name", "");
		editor.commit();
	}

	/**
	 * 解绑FaceBook后清除相关配置缓存
	 */
	private void initFaceBook() {
		SharedPreferences.Editor editor = SleepaceApplication.getInstance().mSp.edit();
		editor.putString("facebook_login_uid", "");
		editor.putString("facebook_login_name", "");
		editor.commit();
	}

	/**保存第三方登录信息
	 *
	 * @param thirdPlatform
	 */
	private void saveThirdLoginSp(User.ThirdPlatform thirdPlatform) {
		//谷歌登录保存
		if (thirdPlatform.platform == 105){
			// Stores uid and nickname under the keys for the matching platform. Codes other than
			// 105 and 103, such as WeChat's 100, store nothing.
			SharedPreferences.Editor editor = SleepaceApplication.getInstance().mSp.edit();
			editor.putString("google_login_uid", thirdPlatform.uid);
			editor.putString("google_login_name", thirdPlatform.nickname);
			editor.commit();
		}else if (thirdPlatform.platform == 103){
			SharedPreferences.Editor editor = SleepaceApplication.getInstance().mSp.edit();
			editor.putString("facebook_login_uid", thirdPlatform.uid);
			editor.putString("facebook_login_name", thirdPlatform.nickname);
			editor.commit();
		}
	}

	/**
	 * Serves both WeChat steps. When authorisation completes (action 0), it requests platform info
	 * with this same listener; when that completes (action 2), the user map feeds the 1009 bind
	 * post. An error at either step shows get_author_failed, and cancellation is ignored.
	 */
	private UMAuthListener umAuthListener = new UMAuthListener() {
		@Override
		public void onStart(SHARE_MEDIA shareMEdia) {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			if (action == 0){
				LogUtil.logE("微信授权成功");
				//授权成功才获取信息
				mShareAPI.getPlatformInfo(mContext,platform,umAuthListener);
			}else if (action == 2) {
				LogUtil.logE("获取微信用户信息成功："+data);
				// Reads screen_name as the nickname and unionid as the uid sent to the server, and
				// wraps openid into otherInfo the same way as the AuthActivity path in
				// onActivityResult.
				String nickName = data.get("screen_name");
				String uid = data.get("unionid");
				String openId = data.get("openid");
				String otherInfo = "{\"openId\":\"" + openId + "\"}";
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("uid", uid);
				params.put("thirdPlatform", 100);
				params.put("otherInfo", otherInfo);
				params.put("nickname", nickName);
				NetUtils.executPost(mContext, 1009, WebUrlConfig.URL_ACCOUNT_THIRD_BIND, params, ResultCommon.class);
				mWechatPlatform = new User.ThirdPlatform();
				mWechatPlatform.platform = 100;
				mWechatPlatform.nickname = nickName;
				mWechatPlatform.uid = uid;
				mWechatPlatform.otherInfo = otherInfo;
			}else if (action == 1){
				LogUtil.logE("微信取消授权成功");
			}
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			// No request is sent and mWechatPlatform is left unchanged, so a later tap starts the
			// flow again.
			Toast.makeText(mContext, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
		}
	};
}
