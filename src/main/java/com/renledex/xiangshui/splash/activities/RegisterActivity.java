/*
 * Runs account creation by phone number with an SMS code or by email and password, and also offers
 * third-party sign-in. The locale decides which forms and sign-in buttons show: Facebook and
 * Google outside Simplified Chinese, WeChat (through Umeng) inside it. Text watchers keep four
 * emptiness flags that, with the terms checkbox, gate the register button. Clicks send requests
 * through RegisterUtils, and the results come back in onHttpCallback keyed by a flag. The phone
 * path runs user-exists check, then code check, then PasswordSetActivity; the email path runs
 * register, then saves the user, then GetSceneInfoTask, then SexSelectActivity. A count of phone
 * register attempts is kept in shared preferences under KEY_REGISTCODE_COUNT and is reset when the
 * activity is destroyed.
 */
package com.renledex.xiangshui.splash.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.comparator.MusicComparator;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.bean.CheckUserExistResultBean;
import com.renledex.xiangshui.splash.bean.LoginResultBean;
import com.renledex.xiangshui.splash.bean.RegisterResultBean;
import com.renledex.xiangshui.splash.bean.VerificationCodeResultBean;
import com.renledex.xiangshui.splash.utils.FacebookHelper;
import com.renledex.xiangshui.splash.utils.GooglePlusHelper;
import com.renledex.xiangshui.splash.utils.MaxLengthWatcher;
import com.renledex.xiangshui.splash.utils.RegisterUtils;
import com.renledex.xiangshui.splash.utils.TimeCountUtil;
import com.renledex.xiangshui.splash.utils.TimeFormatTask;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.ThirdLogin;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.UpLoadTimeZoneUtls;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Network results reach this activity through onHttpCallback, and it also supplies hideLoading and
 * isLoadingDialogShowing. mSp, mContext, mApp and mHandler are inherited fields.
 */
public class RegisterActivity extends BaseNetActivity{
	private static final String TAG = "RegisterActivity";
	
	@InjectView(R.id.register_phone_num)
	EditText mPhoneNumberEditText;
	
	@InjectView(R.id.register_phone_code)
	EditText mPhoneVerficationCodeEditText;
	
	@InjectView(R.id.register_email_num)
	EditText mEmailRegisterAccountEditText;
	
	@InjectView(R.id.register_email_psw)
	EditText mEmailRegisterPasswordEditText;
	
	@InjectView(R.id.login_password_visible)
	ImageView mShowOrHidePassword;
	
	@InjectView(R.id.register_get_code)
	Button mGetVerificationCodeButton;
	
	@InjectView(R.id.regist_eintragung)
	Button registEintragung;
	
	@InjectView(R.id.regist_method)
	TextView registMethod;
	
	@InjectView(R.id.regist_clause)
	CheckBox registClause;
	
	
	@InjectView(R.id.regist_email_way)
	LinearLayout view_email;
	
	
	
	@InjectView(R.id.regist_phone_way)
	LinearLayout view_phone;	
	
	@InjectView(R.id.icon_weixin)
	ImageView icon_weixin;
	
	@InjectView(R.id.facebook_login)
	RelativeLayout facebookLogin;
	
	@InjectView(R.id.google_login)
	RelativeLayout googleLogin;
	

	
	private boolean mPasswordShow = false;
	private boolean mIsPhoneNumberEmpty = true;
	private boolean mIsPhoneVerificationCodeEmpty = true;
	private boolean mIsEmailNumberEmpty = true;
	private boolean mIsEmailPasswordEmpty = true;
	/**
	 * The two mode values are also sent to RegisterUtils as strings, "2" for phone and "1" for
	 * email, as the account type.
	 */
	private static final int REGISTER_PHONE = 2;
	private static final int REGISTER_EMAIL = 1;
	/**
	 * Email input longer than this is cut back to this many characters by the watcher set up in
	 * initUI.
	 */
	private static final int MAX_EMAIL_ACCOUNT_LENGHT = 64;
	/**
	 * When MyHandler gets this message it sets clickNum back to 0.
	 */
	private static final int MSG_WATH_CLEAR_CLICK_NUMBER = 6001;
	private List<View> views = new ArrayList<View>();
	@InjectView(R.id.phone_way_regist)
	LinearLayout phoneRegisterContainer;
	@InjectView(R.id.register_tv_clause)
	TextView registerTvClause;
	@InjectView(R.id.regist_weixin_way)
	TextView regist_weixin_way;
	@InjectView(R.id.wexin_login)
	RelativeLayout weixinLogin;
	private TextView emial_way_regist_tv;
	private TextView phone_way_regist_tv;
	@InjectView(R.id.register_third_login_container)
	LinearLayout thirdLoginContainer;
	
	TimeCountUtil timeCountUtil;
	/**
	 * Holds the form currently shown, REGISTER_PHONE or REGISTER_EMAIL. It is set by the locale
	 * check in init and by the two mode tabs in onClick, and it decides which branch the register
	 * button takes.
	 */
	private int REGISTERWAY = REGISTER_PHONE;
	private LoadingDialog loadingDialog;
	private boolean autoLogin;
	private String account;
	private String password;
	/**
	 * Phone register attempts. It is loaded from preferences in onResume and set to 0 on each new
	 * code request. Once it reaches 4, the phone register click shows a toast instead of sending a
	 * request.
	 */
	private int mRegistCodeCount;
	private User mUserInfo;
	public static final String EXTRA_REGISTER_WAY = "registerway";
	public static final String EXTRA_PHONE_NUMBER = "phoneNumber";
	public static final String EXTRA_VERFICATIONCODE = "verficationCode";
	public static final String KEY_REGISTCODE_COUNT = "regist_code_count";
	/**
	 * This list and musicComparator are only passed on to every ThirdLogin task that this class
	 * creates.
	 */
	private ArrayList<User> members = new ArrayList<User>();
	private MusicComparator musicComparator = new MusicComparator();
	/**
	 * Passed to ThirdLogin by the WeChat paths; the Google and Facebook paths pass 1 directly.
	 */
	private int go2Where = 1;
	private int clickNum = 0;//点击次数
	private boolean isOver=true;
	
	/**
	 * Span that is attached to the terms text in initEvent. On a tap it opens the terms of use in
	 * WebViewActivity. When the netURL_2_native preference is true, the URL comes from
	 * SleepUtil.getDescUrl("terms"); otherwise it is the fixed web host joined to the licence
	 * path.
	 */
	class Clickable extends ClickableSpan implements View.OnClickListener {    
		@Override    
		public void onClick(View v) {   
			
			Intent intent = new Intent(RegisterActivity.this,WebViewActivity.class);
			intent.putExtra("extra_url", mSp.getBoolean("netURL_2_native", false)? SleepUtil.getDescUrl("terms") : WebUrlConfig.HTIM5_WEB_CHINA + WebUrlConfig.URL_USER_LICENCE);
			intent.putExtra("extra_need_host", false);
			intent.putExtra("extra_show", false);
			intent.putExtra("extra_from", RegisterActivity.class.getSimpleName());
			String title = getString(R.string.sleepace_terms_of_use);
			intent.putExtra("extra_title", SleepUtil.appNamePlaceHolder(RegisterActivity.this, title));
			startActivity4I(intent);
		}    
	}  
	//微信登录
	private UMShareAPI mShareAPI = null;
	/**
	 * The Umeng auth and user-info calls in login and umAuthListener use this platform.
	 */
	SHARE_MEDIA mPlatform = SHARE_MEDIA.WEIXIN;
	/**
	 * Order matters here. ButterKnife.inject must run before any injected view is touched.
	 * initEvent must run before initUI, because the phone-number watcher added in initUI reads
	 * timeCountUtil, which initEvent creates.
	 */
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register);
		ButterKnife.inject(this);
		emial_way_regist_tv = (TextView)findViewById(R.id.emial_way_regist_tv);
		phone_way_regist_tv = (TextView)findViewById(R.id.phone_way_regist_tv);
		// Outside Simplified Chinese, only the email form is offered, so REGISTERWAY starts as
		// email and the email tab is highlighted.
		if (!LanguageUtil.isP2SimpleChinese()) {// 不是中文
			thirdLoginContainer.setVisibility(View.INVISIBLE);
			phoneRegisterContainer.setVisibility(View.GONE);
			view_phone.setVisibility(View.GONE);
			view_email.setVisibility(View.VISIBLE);
			REGISTERWAY = REGISTER_EMAIL;

			emial_way_regist_tv.setTextColor(this.getResources().getColor(R.color.COLOR_3));

		} else {
			thirdLoginContainer.setVisibility(View.VISIBLE);
			phoneRegisterContainer.setVisibility(View.VISIBLE);
			view_phone.setVisibility(View.VISIBLE);
			view_email.setVisibility(View.GONE);
			REGISTERWAY = REGISTER_PHONE;
		}
		mShareAPI = UMShareAPI.get(this);
		// The handler holds the activity only weakly. The loading-dialog timeout and the
		// ThirdLogin tasks post to it.
		mHandler = new MyHandler(this);
		initEvent();
		initUI();
		// This is the same locale check as above, now choosing the sign-in buttons. Facebook and
		// Google are wired up only when they are shown, and the WeChat row is made not clickable
		// there.
		if (!LanguageUtil.isP2SimpleChinese()) {// 不是中文
			facebookLogin.setVisibility(View.VISIBLE);
			googleLogin.setVisibility(View.VISIBLE);
			weixinLogin.setVisibility(View.INVISIBLE);
			facebookLogin.setClickable(true);
			googleLogin.setClickable(true);
			weixinLogin.setClickable(false);
			initFacebook(findViewById(R.id.facebook_login));
			GooglePlusHelper.initGooglePlus(this, googleLogin);
		} else {
			facebookLogin.setVisibility(View.GONE);
			googleLogin.setVisibility(View.GONE);
			weixinLogin.setVisibility(View.VISIBLE);
			facebookLogin.setClickable(false);
			googleLogin.setClickable(false);
			weixinLogin.setClickable(true);
		}
		
	}
	
	/**
	 * Reads the optional "user" extra and the saved credentials. It then sets the password field's
	 * starting visibility and attaches the input watchers. Finally it computes the first state of
	 * both buttons, because the watchers only fire on later edits.
	 */
	private void initUI() {
		mUserInfo = (User)getIntent().getSerializableExtra("user");
		account = mSp.getString("account", "");
		password = mSp.getString("password", "");
		autoLogin = mSp.getBoolean("autoLogin", true);
		
		if (mPasswordShow) {
			mEmailRegisterPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			mShowOrHidePassword.setImageResource(R.drawable.btn_eyesopen_nor);
		} else {
			mEmailRegisterPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			mShowOrHidePassword.setImageResource(R.drawable.btn_eyesclose_nor);
		}
		mEmailRegisterPasswordEditText.addTextChangedListener(new MaxLengthWatcher(16, mEmailRegisterPasswordEditText));
		
		mPhoneNumberEditText.addTextChangedListener(new IsEmptyTextWather(mPhoneNumberEditText));
		
		// Enables the code button only when the field holds exactly 11 characters and the
		// countdown is over. Lengths above 11 leave the button as it is. For example, deleting the
		// 11th digit disables it, and typing it back enables it again unless a 60 s countdown is
		// still running.
		mPhoneNumberEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				int mCurrentLenght = mPhoneNumberEditText.getText().length();
				if (mCurrentLenght < 11) {
					mGetVerificationCodeButton.setEnabled(false);
					mGetVerificationCodeButton.setTextColor(getResources().getColor(R.color.COLOR_4));
					mGetVerificationCodeButton.setBackgroundResource(R.drawable.btn_white_bg_selector);
				}else if (mCurrentLenght == 11 && timeCountUtil.getIsOver()) {
					mGetVerificationCodeButton.setEnabled(true);
					mGetVerificationCodeButton.setTextColor(getResources().getColor(R.color.COLOR_2));
					mGetVerificationCodeButton.setBackgroundResource(R.drawable.btn_green_bg_selector);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mPhoneVerficationCodeEditText.addTextChangedListener(new IsEmptyTextWather(mPhoneVerficationCodeEditText));
		mPhoneVerficationCodeEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		// 控制注册码长度为4
		mPhoneVerficationCodeEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Editable editable = mPhoneVerficationCodeEditText.getText();
				int len = editable.length();
				if(len > 4)
				{
					int selEndIndex = Selection.getSelectionEnd(editable);
					String str = editable.toString();
					String newStr = str.substring(0,4);
					mPhoneVerficationCodeEditText.setText(newStr);
					editable = mPhoneVerficationCodeEditText.getText();

					int newLen = editable.length();
					if(selEndIndex > newLen)
					{
						selEndIndex = editable.length();
					}
					Selection.setSelection(editable, selEndIndex);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mEmailRegisterPasswordEditText.addTextChangedListener(new IsEmptyTextWather(mEmailRegisterPasswordEditText));
		mEmailRegisterAccountEditText.addTextChangedListener(new IsEmptyTextWather(mEmailRegisterAccountEditText));
		// 控制邮箱输入长度为MAX_EMAIL_ACCOUNT_LENGHT
				mEmailRegisterAccountEditText.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						Editable editable = mEmailRegisterAccountEditText.getText();
						int len = editable.length();
						if(len > MAX_EMAIL_ACCOUNT_LENGHT)
						{
							int selEndIndex = Selection.getSelectionEnd(editable);
							String str = editable.toString();
							String newStr = str.substring(0,MAX_EMAIL_ACCOUNT_LENGHT);
							mEmailRegisterAccountEditText.setText(newStr);
							editable = mEmailRegisterAccountEditText.getText();

							int newLen = editable.length();
							if(selEndIndex > newLen)
							{
								selEndIndex = editable.length();
							}
							Selection.setSelection(editable, selEndIndex);
							Toast.makeText(RegisterActivity.this, getString(R.string.max_email_account_lenght), Toast.LENGTH_SHORT).show();
							}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});

		
		// Ticking or unticking the terms box recomputes the register button, because the checkbox
		// is one of its conditions.
		registClause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				
				enableOrUnableRegisterButton();
			}
		});
		
		enableOrUnableRegisterButton();
		enableOrUnableGetVerficationButton();
		findViewById(R.id.email_way_regist).setOnClickListener(this);
		
	}
	/**
	 * The first test enables the button only when both fields of the active mode are non-empty and
	 * the terms are accepted. The REGISTERWAY compare goes through String.valueOf but is just an
	 * equality of the two ints. The second test can only switch the button on, never off: filled
	 * email fields plus the checked box turn it on whatever REGISTERWAY is, subject to the
	 * language comparison shown.
	 */
	private void enableOrUnableRegisterButton() {
		if (  (!mIsPhoneNumberEmpty && !mIsPhoneVerificationCodeEmpty && registClause.isChecked() && String.valueOf(REGISTERWAY).equals(String.valueOf(REGISTER_PHONE)) )
				|| (!mIsEmailNumberEmpty && !mIsEmailPasswordEmpty && registClause.isChecked() && String.valueOf(REGISTERWAY).equals(String.valueOf(REGISTER_EMAIL)))) {
			registEintragung.setEnabled(true);
		}else {
			registEintragung.setEnabled(false);
		}
		if (!mIsEmailNumberEmpty && !mIsEmailPasswordEmpty && registClause.isChecked() && LanguageUtil.getLanguage(this) != "zh-cn") {
			registEintragung.setEnabled(true);
		}
	}
	/**
	 * Unlike the phone watcher, this checks the trimmed text and ignores the countdown. It is
	 * called only once, from initUI.
	 */
	private void enableOrUnableGetVerficationButton() {
		if (mPhoneNumberEditText.getText().toString().trim().length() == 11) {
			mGetVerificationCodeButton.setEnabled(true);
			mGetVerificationCodeButton.setTextColor(getResources().getColor(R.color.COLOR_2));
			mGetVerificationCodeButton.setBackgroundResource(R.drawable.btn_green_bg_selector);
		} else {
			mGetVerificationCodeButton.setEnabled(false);
			mGetVerificationCodeButton.setTextColor(getResources().getColor(R.color.COLOR_4));
			mGetVerificationCodeButton.setBackgroundResource(R.drawable.btn_white_bg_selector);
		}
	}
	
	/**
	 * Registers the click handlers and builds the clickable terms text. For Chinese-language
	 * settings, the underline, click and colour spans start at the agree-clause tag. Otherwise
	 * index stays 0 and the whole text is the link. LinkMovementMethod is what lets the TextView
	 * deliver taps to the ClickableSpan. The countdown is 60000 ms with 1000 ms ticks, bound to
	 * the code button.
	 */
	private void initEvent() {
		findViewById(R.id.phone_way_regist).setOnClickListener(this);
		icon_weixin.setOnClickListener(this);
		regist_weixin_way.setOnClickListener(this);
		registEintragung.setOnClickListener(this);
		registMethod.setOnClickListener(this);
		String text = getString(R.string.regist_clause);
		text = SleepUtil.appNamePlaceHolder(this, text);
		int index = 0;
		if (LanguageUtil.getLanguageFromAssign(this).startsWith("zh")) {
			index = text.indexOf(getString(R.string.agree_clause_tag));
		}
		SpannableString spanableInfo = new SpannableString(text); 
		spanableInfo.setSpan(new UnderlineSpan(), index, text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanableInfo.setSpan(new Clickable(), index, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		spanableInfo.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.COLOR_4)), index, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		registerTvClause.setText(spanableInfo); 
		registerTvClause.setMovementMethod(LinkMovementMethod.getInstance());
		mGetVerificationCodeButton.setOnClickListener(this);
		mShowOrHidePassword.setOnClickListener(this);
		timeCountUtil = new TimeCountUtil(this, 60000, 1000, mGetVerificationCodeButton);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Switches between hidden and plain password text. The cursor position is saved before the
		// transformation is swapped and set back after it, so the caret stays where the user left
		// it.
		case R.id.login_password_visible:
			if (mPasswordShow) {
				mPasswordShow = false;
				int selectionStart = mEmailRegisterPasswordEditText.getSelectionStart();
				mEmailRegisterPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				mEmailRegisterPasswordEditText.setSelection(selectionStart);
				mShowOrHidePassword.setImageResource(R.drawable.btn_eyesclose_nor);
			} else {
				mPasswordShow = true;
				int selectionStart = mEmailRegisterPasswordEditText.getSelectionStart();
				mEmailRegisterPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				mEmailRegisterPasswordEditText.setSelection(selectionStart);
				mShowOrHidePassword.setImageResource(R.drawable.btn_eyesopen_nor);
			}
			break;
		// Each new code request starts the attempt count over at 0. The number is checked by
		// RegisterUtils before the request is sent with type "2" and the device IMEI. Its result
		// arrives as flag 2.
		case R.id.register_get_code:
			isOver=false;
			mRegistCodeCount = 0;
			String mPhoneNoString = mPhoneNumberEditText.getText().toString().trim();
			// 检查获取验证码的参数
			boolean chkResult = RegisterUtils.checkGetVerificationCodeArgs(this, mPhoneNoString);
			// 获取验证码
			if (chkResult) {
				RegisterUtils.getVerficationCode(this, mPhoneNoString, REGISTER_PHONE+"", RegisterUtils.getImei(this));
			}
			break;
			
		case R.id.regist_eintragung:
			// Phone mode does not register here. After a local argument check it asks whether the
			// number already exists, and the reply comes back as flag 7. After 4 attempts the
			// request is refused with a toast.
			if (REGISTERWAY==Integer.parseInt(REGISTER_PHONE+"")) {
				if (mRegistCodeCount < 4) {
					String phoneNo = mPhoneNumberEditText.getText().toString().trim();
					boolean checkRegisterArgs = RegisterUtils.checkRegisterArgs(this, phoneNo, "", REGISTER_PHONE+"", "" , mPhoneVerficationCodeEditText.getText().toString().trim(), false);
					if (checkRegisterArgs) {
						RegisterUtils.checkUserExist(this, phoneNo, String.valueOf(REGISTERWAY));
					}
				}else {
					Toast.makeText(mContext, getString(R.string.register_check_code), Toast.LENGTH_SHORT).show();
				}
			}else {
				// Email mode registers directly. Both account and password are trimmed, and the
				// password is passed as both the password and the confirmation argument.
				String emailAccount = mEmailRegisterAccountEditText.getText().toString().trim();
				String emailPassword = mEmailRegisterPasswordEditText.getText().toString().trim();
				boolean checkedRegisterArgs = RegisterUtils.checkRegisterArgs(this, emailAccount, emailPassword, REGISTER_EMAIL+"", emailPassword, "", true);
				if (checkedRegisterArgs) {
					showLoadingDialog(R.string.waiting);
					// Cookies are cleared before the network check and the register call. If there
					// is no network, the loading dialog just shown is hidden again and the click
					// ends.
					NetUtils.clearCookie(); //先清空cookie
					//判断是否可以正常请求网络
					if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
						Toast.makeText(this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
						hideLoading();
						return;
					}
					//执行注册操作
					RegisterUtils.doRegister(this, emailAccount,emailPassword, REGISTER_EMAIL+"", emailPassword, "");
				}
			}
			break;
		// The tabs only swap the highlighted label, the visible form and REGISTERWAY. Field
		// contents are kept.
		case R.id.phone_way_regist:
			phone_way_regist_tv.setTextColor(getResources().getColor(R.color.COLOR_3));
			emial_way_regist_tv.setTextColor(getResources().getColor(R.color.COLOR_4));
			REGISTERWAY = REGISTER_PHONE;
			view_phone.setVisibility(View.VISIBLE);
			view_email.setVisibility(View.GONE);
			break;
		case R.id.email_way_regist:
			phone_way_regist_tv.setTextColor(getResources().getColor(R.color.COLOR_4));
			emial_way_regist_tv.setTextColor(getResources().getColor(R.color.COLOR_3));
			REGISTERWAY = REGISTER_EMAIL;
			view_phone.setVisibility(View.GONE);
			view_email.setVisibility(View.VISIBLE);
			break;
		
		case R.id.regist_method:
			startActivity(LoginActivity.class);
			break;
			// Both WeChat views lead here. The installed-package check comes first, then the
			// network check, and only then does the loading dialog show and login start.
			case R.id.icon_weixin:
			case R.id.regist_weixin_way:
				boolean avilible = RegisterUtils.isAvilible(this, "com.tencent.mm");
				if (avilible) {
					if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
						Toast.makeText(this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
						return;
					}
					showLoadingDialog(R.string.loading);
					login(SHARE_MEDIA.WEIXIN);
				}else {
					Toast.makeText(this, getString(R.string.weixin_not_installed), Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Each flag arrives with its own bean type: 1 LoginResultBean, 2 VerificationCodeResultBean, 7
	 * CheckUserExistResultBean, 8 RegisterResultBean. A null bean means the request gave no
	 * result. Each flag's null branch either toasts a failure message or, for flag 7, falls
	 * through to PasswordSetActivity.
	 */
	@Override
	public void onHttpCallback(int flag, final BaseBean basebean) {
		switch (flag) {
		// Email register result. On status 0 with a user in the data, the user is copied into
		// GlobalInfo.user and into preferences. Next the demo data download, time-zone upload and
		// time-format task start. Last, GetSceneInfoTask runs. The loading dialog stays up until
		// that task ends.
		case 1:
			if (null != basebean) {
				LoginResultBean mResultBean = (LoginResultBean)basebean;
				Log.e(TAG, "REGISTER_REQUEST_CODE===================== RegisterResultBean = " + mResultBean);
				LogUtil.log("RegisterActivity regist----------------");
				if (mResultBean.getStatus() == 0) {
					//注册成功后获取用户信息
					LoginResultBean.UserInfo mUserInfo = mResultBean.getData().getUser();
					
					if (null != mUserInfo) {
						//记录登录用户信息,并保存到共享首选项
						RegisterUtils.parseUserInfos(mUserInfo);						
						//保存当前登录用户信息供全局使用
						GlobalInfo.user.setUserId(mUserInfo.getUserId());
						GlobalInfo.user.email = mUserInfo.getEmail();
						GlobalInfo.user.nickname = mUserInfo.getNickname();
						GlobalInfo.user.gender = mUserInfo.getGender();
						GlobalInfo.user.height = mUserInfo.getHeight();
						GlobalInfo.user.weight = mUserInfo.getWeight();
						GlobalInfo.user.birthday = mUserInfo.getBirthday();
						GlobalInfo.user.mobile = mUserInfo.getMobile();
						GlobalInfo.user.avatar = mUserInfo.getAvatar();
						// The password is not taken from the response. It is the trimmed text of
						// the email password field, and it is saved both in GlobalInfo and in
						// preferences.
						GlobalInfo.user.password=mEmailRegisterPasswordEditText.getText().toString().trim();
						//保存账号信息到共享首选项
						String accountString = mEmailRegisterAccountEditText.getText().toString().trim();
						String passwordString = mEmailRegisterPasswordEditText.getText().toString().trim();
						//保存System信息到共享首选项
						LoginResultBean.SystemInfo mSystemInfo = mResultBean.getData().getSystem();
						Gson gson = new Gson();
						// The whole system block is stored as JSON under "system", and four of its
						// parts are also pushed into global state through
						// SleepUtil.SetGlobalInfos.
						String systemJson = gson.toJson(mSystemInfo);
						String xmlys = mSystemInfo.getXmly();
						String chysy = mSystemInfo.getChunyu();
						String smplan = mSystemInfo.getSmplan();
						SleepUtil.SetGlobalInfos(mSystemInfo.getSleepSystem(),chysy, smplan, xmlys);
						// The same editor is committed twice. The second commit adds "userInfo",
						// serialised from GlobalInfo.user after the id and profile fields above
						// have been filled in.
						SharedPreferences.Editor editor = mSp.edit();
						editor.putString("account", accountString);
						editor.putString("password", passwordString);
						editor.putString("system", systemJson);
						editor.commit();
						savAccountAndCountryCode(accountString, mPhoneNumberEditText.getText().toString().trim());
						SleepaceApplication.getInstance().setCurrentUserMemberID(GlobalInfo.user.getUserId());
						editor.putString("userInfo", GlobalInfo.user.getJsonString());
						editor.commit();
						
						SleepaceApplication.getInstance().setCurrentUserSex(GlobalInfo.user.gender);
						
						new HistoryDataServer().downloadDemoDataAsync(GlobalInfo.user.getUserId());

						// 上传时区信息
						UpLoadTimeZoneUtls utls = new UpLoadTimeZoneUtls();
						utls.uploadTimeZone(this);

						// The format passed on is 24 when the device uses a 24-hour clock and 12
						// otherwise.
						boolean hourIs24 = TimeUtill.HourIs24();
						int timeType = 12;
						if (hourIs24) {
							timeType = 24;
						}
						TimeFormatTask mTimeFormatTask = new TimeFormatTask(timeType);
						mTimeFormatTask.start();
						
						//1 获取情景信息 2 获取闹钟
						new GetSceneInfoTask().execute();
					}
				} else if (mResultBean.getStatus() == 2009) {
					hideLoading();
					Toast.makeText(this, getString(R.string.email_is_registed), Toast.LENGTH_SHORT).show();
				} else {
					hideLoading();
					Toast.makeText(this, getString(R.string.create_account_fail), Toast.LENGTH_SHORT).show();
				}
			} else {
				hideLoading();
				Toast.makeText(this, getString(R.string.create_account_fail), Toast.LENGTH_SHORT).show();
			}
			break;
		// Code request result. On success the 60 s countdown starts and the button is greyed. On
		// failure the countdown is cancelled and the button is restored to its green "get code"
		// state. The toast then shows the server message, or the generic failure text when the
		// bean is null.
		case 2:
			String string = "";
			if (null != basebean) {
				VerificationCodeResultBean result = (VerificationCodeResultBean)basebean;
				if (result.getStatus() == 0) {
					string = getString(R.string.get_verification_code_success);
					timeCountUtil.start();
					mGetVerificationCodeButton.setEnabled(false);
					mGetVerificationCodeButton.setTextColor(getResources().getColor(R.color.COLOR_4));
					mGetVerificationCodeButton.setBackgroundResource(R.drawable.btn_white_bg_selector);
				} else {
					string = result.getMsg();
					timeCountUtil.cancel();
					mGetVerificationCodeButton.setEnabled(true);
					mGetVerificationCodeButton.setText(getString(R.string.register_get_code));
					mGetVerificationCodeButton.setTextColor(getResources().getColor(R.color.COLOR_2));
					mGetVerificationCodeButton.setBackgroundResource(R.drawable.btn_green_bg_selector);
					mGetVerificationCodeButton.setText(getString(R.string.register_get_code));
				}
			} else {
				string = getString(R.string.get_verification_code_fail);
				timeCountUtil.cancel();
				mGetVerificationCodeButton.setEnabled(true);
				mGetVerificationCodeButton.setText(getString(R.string.register_get_code));
				mGetVerificationCodeButton.setTextColor(getResources().getColor(R.color.COLOR_2));
				mGetVerificationCodeButton.setBackgroundResource(R.drawable.btn_green_bg_selector);
				mGetVerificationCodeButton.setText(getString(R.string.register_get_code));
			}
			Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
			break;
		//验证手机号码是否已经注册
		case 7:
			if (null != basebean) {
				CheckUserExistResultBean mUserResultBean = (CheckUserExistResultBean)basebean;
				if (mUserResultBean.getStatus() == 0) {
					if (mUserResultBean.getData().isExist()) {
						Toast.makeText(this, getString(R.string.phone_is_registed), Toast.LENGTH_SHORT).show();
					} else {
						String phoneNo = mPhoneNumberEditText.getText().toString().trim();
						String phoneVerfcationCode = mPhoneVerficationCodeEditText.getText().toString().trim();
						if (!phoneNo.contains("+86 ")) {
							phoneNo = "+86 " +phoneNo;
						}
						//检查手机验证码
						RegisterUtils.checkVerificationValid(this, phoneNo, REGISTER_PHONE+"", phoneVerfcationCode);
					}
				} else {
					// A non-zero status, like a null bean below, skips the code check and opens
					// PasswordSetActivity with the mode, number and code.
					String phoneNo = mPhoneNumberEditText.getText().toString().trim();
					String phoneVerfcationCode = mPhoneVerficationCodeEditText.getText().toString().trim();
					Intent intent = new Intent(this, PasswordSetActivity.class);
					intent.putExtra(EXTRA_REGISTER_WAY, REGISTERWAY);
					intent.putExtra("extra_from", RegisterActivity.class.getSimpleName());
					intent.putExtra(EXTRA_PHONE_NUMBER, phoneNo);
					intent.putExtra(EXTRA_VERFICATIONCODE, phoneVerfcationCode);
					// The pre-increment raises the field itself and then stores one more than its
					// new value. From 0 the field becomes 1 and 2 is saved. The null-bean branch
					// and flag 8 store count + 1 without changing the field.
					mSp.edit().putInt(KEY_REGISTCODE_COUNT, ++mRegistCodeCount + 1).commit();
					startActivity(intent);
				}
			} else {
				String phoneNo = mPhoneNumberEditText.getText().toString().trim();
				String phoneVerfcationCode = mPhoneVerficationCodeEditText.getText().toString().trim();
				Intent intent = new Intent(this, PasswordSetActivity.class);
				intent.putExtra(EXTRA_REGISTER_WAY, REGISTERWAY);
				intent.putExtra("extra_from", RegisterActivity.class.getSimpleName());
				intent.putExtra(EXTRA_PHONE_NUMBER, phoneNo);
				intent.putExtra(EXTRA_VERFICATIONCODE, phoneVerfcationCode);
				mSp.edit().putInt(KEY_REGISTCODE_COUNT, mRegistCodeCount + 1).commit();
				startActivity(intent);
			}
			break;
		// Code check result. On status 0 the user moves to PasswordSetActivity with the same
		// extras as flag 7. Otherwise the server message is shown, or a fixed failure text when
		// the bean is null. An empty message shows no toast.
		case 8:
			String toastString = null;
			if (null != basebean) {
				RegisterResultBean mRegisterResultBean = (RegisterResultBean)basebean;
				if (mRegisterResultBean.getStatus() == 0) {
					String phoneNo = mPhoneNumberEditText.getText().toString().trim();
					String phoneVerfcationCode = mPhoneVerficationCodeEditText.getText().toString().trim();
					Intent intent = new Intent(this, PasswordSetActivity.class);
					intent.putExtra(EXTRA_REGISTER_WAY, REGISTERWAY);
					intent.putExtra("extra_from", RegisterActivity.class.getSimpleName());
					intent.putExtra(EXTRA_PHONE_NUMBER, phoneNo);
					intent.putExtra(EXTRA_VERFICATIONCODE, phoneVerfcationCode);
					mSp.edit().putInt(KEY_REGISTCODE_COUNT, mRegistCodeCount + 1).commit();
					startActivity(intent);
				} else {
					toastString = mRegisterResultBean.getMsg();
				}
			} else {
				toastString = getString(R.string.check_verfication_fail);
			}
			if (null != toastString && !toastString.equals("")) {
				Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Copies the currently chosen country code under a key built from the account. In phone mode
	 * the key is "key_account_country_code_" plus the phone field text; in email mode it is that
	 * prefix plus the email.
	 */
	private void savAccountAndCountryCode(String accountString, String phoneNo) {
		
		if (REGISTERWAY==Integer.parseInt(REGISTER_PHONE+"")) {
			String countryCode = SPUtils.get("key_country_code","");
			SPUtils.save("key_account_country_code_"+phoneNo, countryCode);
		} else {
			String countryCode = SPUtils.get("key_country_code","");
			SPUtils.save("key_account_country_code_"+accountString, countryCode);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideLoading();
		mSp.edit().putInt(KEY_REGISTCODE_COUNT, 0).commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 回调微信登录
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			int operation = data.getIntExtra("extra_operation", -1);
			boolean result = data.getBooleanExtra("extra_result", false);
			if (operation == 0) {
				String weixinUid = data.getStringExtra("extra_uid");
				String openId = data.getStringExtra("extra_openid");
				String nickName = data.getStringExtra("extra_nickname");
				enableOrUnableWeinClick(true);
				if (result) {
					ThirdLogin mThirdLogin = new ThirdLogin(this, weixinUid, openId ,nickName,  loadingDialog, mSp, members, go2Where, musicComparator, mHandler, true, 100);
					mThirdLogin.execute();
				} else {
					Toast.makeText(mContext, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(requestCode == 10001 && data != null)
		{
			startGoogleLogin(data);
		}
		if(facebookHelper != null && facebookHelper.facebookCallbackManager != null)
		{
			facebookHelper.facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * 使用谷歌账号登录
	 */
	private void startGoogleLogin(Intent data)
	{
		// getResult throws ApiException when sign-in failed. That exception, and any other thrown
		// while starting ThirdLogin with code 105, ends in the auth-failed toast.
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
		try {
			GoogleSignInAccount account = task.getResult(ApiException.class);
			ThirdLogin mThirdLogin = new ThirdLogin(RegisterActivity.this, account.getId(), "", account.getDisplayName(), loadingDialog, mSp, members, 1, musicComparator, mHandler, true, 105);
			mThirdLogin.execute();
		} catch (Exception e) {
			Toast.makeText(RegisterActivity.this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * 微信登录
	 */
	private void login(SHARE_MEDIA plat) {
		// If the user has not authorized yet, the auth flow runs first. Otherwise the user info is
		// fetched at once. Both paths report to umAuthListener.
		enableOrUnableWeinClick(false);
		if (!mShareAPI.isAuthorize(mContext, mPlatform)) {
			mShareAPI.doOauthVerify(RegisterActivity.this, mPlatform, umAuthListener);
		} else {
			mShareAPI.getPlatformInfo(RegisterActivity.this, mPlatform, umAuthListener);
		}
	}

	/**
	 * A callback alive past the activity returns at once. Action 0, logged as authorization
	 * success, chains to getPlatformInfo. That call comes back here with action 2, which carries
	 * the user map.
	 */
	private UMAuthListener umAuthListener = new UMAuthListener() {
		@Override
		public void onStart(SHARE_MEDIA share_media) {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			if (!ActivityUtil.isActivityAlive(mContext)) {
				return;
			}
			if (action == 0) {
				LogUtil.logE("微信授权成功");
				mShareAPI.getPlatformInfo(mContext, platform, umAuthListener);
			} else if (action == 2){
				LogUtil.logE("获取微信用户信息成功");
				String sina_openid;
				String nickname;
				String token;
				//先判断返回的用户信息是否为空，如果为空。则取保存的数据
				nickname = data.get("screen_name");
				sina_openid = data.get("unionid");
				token = data.get("openid");
				String sina_nick = nickname;
				if (TextUtils.isEmpty(sina_openid)|| TextUtils.isEmpty(token)||TextUtils.isEmpty(sina_nick)) {
					sina_openid=mSp.getString("third_login_uid","");
					token=mSp.getString("third_login_openId","");
					sina_nick=mSp.getString("third_login_nickname","");
				} else {
					if (token.equals(mSp.getString("third_login_nickname",""))) {
						sina_openid=mSp.getString("third_login_uid","");
						token=mSp.getString("third_login_openId","");
						sina_nick=mSp.getString("third_login_nickname","");
					}
				}
				enableOrUnableWeinClick(true);
				ThirdLogin mThirdLogin = new ThirdLogin(RegisterActivity.this, sina_openid, token ,sina_nick, loadingDialog, mSp, members, go2Where, musicComparator, mHandler, true, 100);
				mThirdLogin.execute();

			}
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			// Error and cancel both just close the loading dialog shown before login and show the
			// auth-failed toast.
			hideLoading();
			Toast.makeText(RegisterActivity.this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			hideLoading();
			Toast.makeText(RegisterActivity.this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
		}
	};
	//谷歌登录
	
	@Override
	protected void onStart() {
		super.onStart();
		// The Google helper is started and stopped with the activity only in the locale where the
		// Google button was set up in init.
		if (!LanguageUtil.isP2SimpleChinese()) {// 不是中文
			GooglePlusHelper.initGooglePlusOnstart();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (!LanguageUtil.isP2SimpleChinese()) {// 不是中文
			GooglePlusHelper.initGooglePlusOnstop();
		}
	}
	
	//按两次返回键退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key does anything, through exitBy2Click. The method returns false for
		// every key without calling super.
		if(keyCode==KeyEvent.KEYCODE_BACK)
			exitBy2Click();
		return false;
	}
	/**
	 * Static, so the 3 s exit window is shared by every instance of this activity. A second back
	 * press within 3000 ms calls popAllActivity; after that the Timer thread sets the flag back to
	 * false.
	 */
	private static Boolean isExit = false;
	private void exitBy2Click() {
		if (isExit == false) {
			isExit = true;
			Toast.makeText(RegisterActivity.this, getString(R.string.once_more_exit_app), 
					Toast.LENGTH_SHORT).show();
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 3000);
		} else {
			mApp.popAllActivity();
			overridePendingTransition(R.anim.mydialog_anim_in, R.anim.mydialog_anim_out);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The attempt count is reloaded each time the screen returns, so counts stored by flag 7
		// or flag 8 before opening PasswordSetActivity apply when the user comes back.
		mRegistCodeCount = mSp.getInt(KEY_REGISTCODE_COUNT, 0);
		thirdLoginContainer.setVisibility(View.VISIBLE);
		
		// A loading dialog still open on return is closed, and its pending timeout is removed.
		if (mLoadingDialog != null && mLoadingDialog.isShowing())
		{
			mLoadingDialog.dismiss();
			mHandler.removeCallbacks(hideDialogRunnable);
		}
	}
	//获取情景和闹钟信息
		class GetSceneInfoTask extends AsyncTask<Void, Void, Boolean> {

			@Override
			protected Boolean doInBackground(Void... params) {
				String sceneRes = NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null);
				LogUtil.log("RegisterActivity sceneRes:" + sceneRes);
				boolean parseSceneInfos = SceneUtils.parseSceneInfos(sceneRes);
				//2 获取闹钟
				return parseSceneInfos && SceneUtils.getClockInfos();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			/**
			 * 处理取消事件
			 * 
			 * @see android.os.AsyncTask#onCancelled()
			 */
			@Override
			protected void onCancelled()
			{
			    super.onCancelled();
			    hideLoading();
			}
			
			@Override
			protected void onPostExecute(Boolean status) {
				super.onPostExecute(status);
			
				hideLoading();
					String devString = getString(R.string.register_success);
					Toast.makeText(RegisterActivity.this, devString, Toast.LENGTH_SHORT).show();
					//跳至sex页面
					Intent intent = new Intent(mContext, SexSelectActivity.class);
					startActivity4I(intent);
					finish();
				
			}

		}
		
		/**
		 * The loading dialog hides itself after 30 s if nothing has dismissed it sooner.
		 */
		private static final int DIALOG_TIME_OUT = 30000;
		LoadingDialog mLoadingDialog;
		/**
		 * The WeakReference lets the activity be collected while messages are still queued.
		 * Messages that arrive after that are dropped. Message 6002 copies arg1 into the
		 * activity's count field.
		 */
		private static class MyHandler extends Handler{
			WeakReference<RegisterActivity> mActivityReference;
			MyHandler(RegisterActivity activity) {
				mActivityReference = new WeakReference<RegisterActivity>(activity);
			}
			@Override
			public void handleMessage (Message msg) {
				super.handleMessage(msg);
				final RegisterActivity activity = mActivityReference.get();
				if (activity != null) {
					switch (msg.what) {
					case MSG_WATH_CLEAR_CLICK_NUMBER:
						activity.clickNum = 0;
						break;
					case 6002:
						activity.count = msg.arg1;
						break;
					}
				}
			}
		}
		/**
		 * Creates the dialog once, not cancelable by back or outside touch. It hides any current
		 * one and shows it with the new message. The 30 s timeout is restarted so only the latest
		 * show is timed.
		 */
		private void showLoadingDialog(int msgId) 
		    {
		        if (mLoadingDialog == null)
		        {   
		            mLoadingDialog = new LoadingDialog(RegisterActivity.this);
		            mLoadingDialog.setCancelable(false);
		            mLoadingDialog.setCanceledOnTouchOutside(false);
		        }
		        hideLoading();
		        mLoadingDialog.setMessage(getString(msgId));
		        mLoadingDialog.show();
		        //加入超时处理
		        mHandler.removeCallbacks(hideDialogRunnable);
		    	mHandler.postDelayed(hideDialogRunnable, DIALOG_TIME_OUT);
		    }
		@Override
		public boolean isLoadingDialogShowing() 
		    {
		        return null != mLoadingDialog && mLoadingDialog.isShowing();
		    }
		@Override
		public void hideLoading() 
		    {
		    	// Does nothing once the activity is no longer alive. The timeout runnable below
		    	// uses the same guard.
		    	if(!ActivityUtil.isActivityAlive(RegisterActivity.this))
		    	{
		    		return;
		    	}
		        if (isLoadingDialogShowing())
		        {
		            mLoadingDialog.dismiss();
		        }
		    }
		
		private Runnable hideDialogRunnable = new Runnable()
		{
			
			@Override
			public void run() 
			{
				if(!ActivityUtil.isActivityAlive(RegisterActivity.this))
				{
					return;
				}
		        if (isLoadingDialogShowing()) {
		            mLoadingDialog.dismiss();
		        }
			}
		};
		/**
		 * 输入框是否为空监听器
		 */
		class IsEmptyTextWather implements TextWatcher{
			private EditText mEditText;
			public IsEmptyTextWather(EditText editText) {
				mEditText = editText;
			}
			/**
			 * Used as IsEmptyTextWather on each of the four inputs. It picks the flag by the
			 * watched field's view id, sets it from whether the field's current length is 0, and
			 * recomputes the register button. A field whose id matches no case changes nothing.
			 */
			@Override
			public void onTextChanged(CharSequence s1, int start, int before, int count) {
				int mCurrentLenght = mEditText.getText().length();
				switch (mEditText.getId()) {
				case R.id.register_phone_num:
					if (mCurrentLenght > 0) {
						mIsPhoneNumberEmpty = false;
					} else {
						mIsPhoneNumberEmpty = true;
					}
					enableOrUnableRegisterButton();
					break;
				case R.id.register_phone_code:
					if (mCurrentLenght > 0) {
						mIsPhoneVerificationCodeEmpty = false;
					} else {
						mIsPhoneVerificationCodeEmpty = true;
					}
					enableOrUnableRegisterButton();
					break;

				case R.id.register_email_num:
					if (mCurrentLenght > 0) {
						mIsEmailNumberEmpty = false;
					} else {
						mIsEmailNumberEmpty = true;
					}
					enableOrUnableRegisterButton();
					break;
				case R.id.register_email_psw:
					if (mCurrentLenght > 0) {
						mIsEmailPasswordEmpty = false;
					} else {
						mIsEmailPasswordEmpty = true;
					}
					enableOrUnableRegisterButton();
					break;
					
				default:
					break;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		}
	private void enableOrUnableWeinClick(boolean e) {
	}
	/**
	 * Created with the activity. Its callback manager is what onActivityResult forwards results
	 * to.
	 */
	private FacebookHelper facebookHelper = new FacebookHelper();
	/**
	 * facebook,初始化facebook登录按钮
	 */
	public void initFacebook(View faceBookTV)
	{
		// A new LoginButton is handed to the helper together with the Facebook row view. On
		// success the granted permissions are logged and the user's basic info is requested.
		// Cancel shows a tips dialog and error shows the auth-failed toast.
		LoginButton lb = new LoginButton(this);
		facebookHelper.initFBLoginButton(faceBookTV, lb, null, new FacebookCallback<LoginResult>()
		{
			
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				Log.i("FB_LOGIN", "facebook登录成功");
				if(loginResult==null)
				{
					return;
				}
				Log.i("FB_LOGIN", "token已获取");
				Set<String> permissions = loginResult.getRecentlyGrantedPermissions();
				for(String s : permissions)
				{
					Log.i("FB_LOGIN", "被授予的权限是::" + s);
				}
				getFacebookUserBasicInfo();
			}
			
			@Override
			public void onCancel()
			{
				Log.i("FB_LOGIN", "facebook登录被取消");
				DialogUtil.showTips(RegisterActivity.this, getString(R.string.login_canceled, getString(R.string.Facebook)));
			}
			
			@Override
			public void onError(FacebookException e)
			{
				Log.i("FB_LOGIN", "facebook登录出现异常", e);
				LogUtil.logTemp("FB_LOGIN====facebook登录出现异常:" + e);
				Toast.makeText(RegisterActivity.this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
			}
		}, new Runnable()
		{
			
			@Override
			public void run()
			{
				Log.i("FB_LOGIN", "点击了tv");
			}
		});
	}

	/**
	 * facebook,获取用户信息
	 */
	private void getFacebookUserBasicInfo()
	{
		// On success the info goes to startFaceBookLogin. On failure the Facebook session is
		// signed out.
		FacebookHelper.getUserFacebookBasicInfo(new FacebookHelper.FacebookUserInfoCallback()
			{
				
				@Override
			public void onCompleted(FacebookHelper.FaceBookUserInfo userInfo)
				{
					Log.i("FB_LOGIN", "获取到的facebook用户信息是:::" + userInfo);
					startFaceBookLogin(userInfo);
				}
				
			@Override
			public void onFailed(String reason)
				{
					Log.i("FB_LOGIN", "获取facebook用户信息失败::" + reason);
					FacebookHelper.signOut();
				}
			});
	}
	
	//后台的第三方登录
	private void startFaceBookLogin(FacebookHelper.FaceBookUserInfo userInfo)
	{
		// A null user info is ignored. Otherwise ThirdLogin runs with the Facebook id, an empty
		// token, the user name and code 103.
		if(userInfo != null)
		{
			LogUtil.e(TAG, "==facebook用户名==：" + userInfo.userName + "===facebook用户id===:" + userInfo.id);
			ThirdLogin mThirdLogin = new ThirdLogin(RegisterActivity.this, userInfo.id, "", userInfo.userName, loadingDialog, mSp, members, 1, musicComparator, mHandler, true, 103);
			mThirdLogin.execute();
		}
	}
}
