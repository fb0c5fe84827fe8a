/*
 * Drives one screen that serves three flows, chosen by the caller name in mFrom. After
 * registration it takes a new password (6 to 16 characters) and either registers by phone or sets
 * the password for an account. From login it takes a phone number or email and opens
 * CheckoutActivity to recover the password, and during account binding it saves the entered
 * password and returns it to the caller. init binds views, reads intent extras and then configures
 * header and input by FROM, while a text watcher keeps the confirm button in step with the input
 * length. Server replies arrive in onHttpCallback by request code; a successful registration fills
 * GlobalInfo.user and preferences, then fetches scene data in GetSceneInfoTask before moving to
 * SexSelectActivity.
 */
package com.renledex.xiangshui.splash.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.mine.activitys.BindAccountStep2Activity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.bean.LoginResultBean;
import com.renledex.xiangshui.splash.bean.VerificationCodeResultBean;
import com.renledex.xiangshui.splash.utils.MaxLengthWatcher;
import com.renledex.xiangshui.splash.utils.RegisterUtils;
import com.renledex.xiangshui.splash.utils.TimeFormatTask;
import com.renledex.xiangshui.utils.CheckInvalidUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.UpLoadTimeZoneUtls;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：密码设置页面
 **/
public class PasswordSetActivity extends BaseNetActivity {

    private static final String TAG = "PasswordSetActivity";

    public static final int MAX_EMAIL_LENGTH = 64;         // 邮箱最大长度

    @InjectView(R.id.head_iv_back)
    ImageView headIvBack;

    @InjectView(R.id.head_tv_title)
    TextView headTvTitle;

    @InjectView(R.id.head_right)
    TextView headRight;

    @InjectView(R.id.pt_login_password)
    TextView ptLoginPassword;

    @InjectView(R.id.password_set_password)
    EditText passwordSetPassword;

    @InjectView(R.id.password_visible)
    ImageView passwordVisible;

    @InjectView(R.id.password_set_input)
    FrameLayout passwordSetInput;

    @InjectView(R.id.password_set_confirm)
    Button passwordSetConfirm;

    @InjectView(R.id.activity_password_set)
    RelativeLayout activityPasswordSet;

    /**
     * Holds the SET_PASSWORD extra; the value set_psd sends the register flow to setting a
     * password for an account instead of registering a new one.
     */
    private String get_password;
    private String account;
    private String type;
    /**
     * Phone number and verification code are read only when FROM is 1, and are passed to the phone
     * registration call.
     */
    private String mPhoneNumber;
    private String mVerficationCode;
    /**
     * Whether the password shows as plain text; it starts false, so the field opens masked, and
     * the eye button flips it.
     */
    private boolean mPasswordShow = false;
    /**
     * Passed to RegisterUtils.setPassword together with account and type.
     */
    private String code;
    @InjectView(R.id.tv_title)
    TextView tvTitle;
    /**
     * 从什么页面进入进来的： FROM = 1, 输入密码; FROM = 2, 输入邮箱
     **/
    private int FROM = 1;

    /**
     * Order matters: views must be injected before initHead touches them, and initIntent must set
     * FROM before initHead picks the input mode from it.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_password_set);
        ButterKnife.inject(this);
        initIntent();
        initHead();
        initEvent();
        if (FROM == 1) {
            mPhoneNumber = getIntent().getStringExtra("phoneNumber");
            mVerficationCode = getIntent().getStringExtra("verficationCode");
        }
    }

    private void initIntent() {
        // mFrom must be non-null here, since equals is called on it. Callers named
        // RegisterActivity or BindAccountStep2Activity get password mode 1; every other caller,
        // LoginActivity included, gets email mode 2.
        FROM = (mFrom.equals("RegisterActivity") || BindAccountStep2Activity.class.getSimpleName().equals(mFrom)) ? 1 : 2;
        Intent intent = getIntent();
        get_password = intent.getStringExtra("SET_PASSWORD");
        type = intent.getStringExtra("type");
        account = intent.getStringExtra("user_id");
        code = intent.getStringExtra("code");
    }

    private void initEvent() {
        passwordVisible.setOnClickListener(this);
        passwordSetConfirm.setOnClickListener(this);
        passwordSetConfirm.setEnabled(false);
        passwordSetConfirm.setClickable(false);
    }

    /**
     * Only LoginActivity callers keep the back arrow and get the find-password title; the input
     * hint, length cap and button text follow FROM.
     */
    private void initHead() {
        // Languages other than Chinese and English get a smaller title size of 19.
        if (!(LanguageUtil.isChiness() || LanguageUtil.isEnglish())) {

            tvTitle.setTextSize(19);
        }
        headIvBack.setOnClickListener(this);

        tvTitle.setText(getString(mFrom.equals("LoginActivity") ? R.string.email_find_password : R.string.password_setting));

        if (!mFrom.equals("LoginActivity")) {
            headIvBack.setVisibility(View.GONE);
        }
        headRight.setVisibility(View.GONE);
        if (FROM == 1) {
            // 设置密码
            passwordVisible.setVisibility(View.VISIBLE);
            passwordSetPassword.setHint(getString(R.string.psw_set_hint));
            // Caps the password at 16 characters; email mode uses MAX_EMAIL_LENGTH instead.
            passwordSetPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            passwordSetConfirm.setText(getString(R.string.confirm));

            // mPasswordShow is still false on first entry, so this picks the masked transformation
            // and the closed-eye icon.
            if (mPasswordShow) {
                passwordSetPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordVisible.setImageResource(R.drawable.btn_eyesopen_nor);
            } else {
                passwordSetPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordVisible.setImageResource(R.drawable.btn_eyesclose_nor);
            }
        } else {
            // 找回密码
            passwordVisible.setVisibility(View.GONE);
            passwordSetPassword.setHint(getString(R.string.input_email));
            passwordSetPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_EMAIL_LENGTH)});
            passwordSetConfirm.setText(getString(R.string.get_check_code));
            ptLoginPassword.setText(getString(R.string.register_email));
        }

        if (FROM == 1) {
            passwordSetPassword.addTextChangedListener(new MaxLengthWatcher(16, passwordSetPassword));
        }
        // 监听EditText,动态判断确认按钮是否可用
        passwordSetPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on every edit, so the button state always matches the current text.
                enableOrUnableConfirmButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Sets the state for the empty field; with zero characters the button starts disabled in
        // both modes.
        enableOrUnableConfirmButton();
    }

    /**
     * 根据输入长度设置确认按钮是否可用
     */
    private void enableOrUnableConfirmButton() {

        // In password mode the button needs at least 6 characters (5 keeps it off, 6 turns it on)
        // and no colours change; in email mode any non-empty text enables it and swaps the text
        // colour and background.
        Editable editable = passwordSetPassword.getText();
        int len = editable.length();
        if (FROM == 1) {
            if (len < 6) {
                passwordSetConfirm.setEnabled(false);
                passwordSetConfirm.setClickable(false);
            } else {
                passwordSetConfirm.setEnabled(true);
                passwordSetConfirm.setClickable(true);
            }
        } else {
            if (len > 0) {
                passwordSetConfirm.setEnabled(true);
                passwordSetConfirm.setClickable(true);
                passwordSetConfirm.setTextColor(getResources().getColor(R.color.COLOR_3));
                passwordSetConfirm.setBackgroundResource(R.drawable.btn_round_white_bg);
            } else {
                passwordSetConfirm.setEnabled(false);
                passwordSetConfirm.setClickable(false);
                passwordSetConfirm.setTextColor(getResources().getColor(R.color.COLOR_4));
                passwordSetConfirm.setBackgroundResource(R.drawable.btn_round_white_click_or_unable_bg);
            }
            // Trims overlong email input back to 64 characters. Example: 70 characters with the
            // cursor at 70 become the first 64, and the cursor is clamped to 64. setText fires the
            // watcher again, which re-enters this method with length 64, so the trim does not
            // repeat.
            if (len > MAX_EMAIL_LENGTH) {
                int selEndIndex = Selection.getSelectionEnd(editable);
                String str = editable.toString();
                //截取新字符串
                String newStr = str.substring(0, MAX_EMAIL_LENGTH);
                passwordSetPassword.setText(newStr);
                editable = passwordSetPassword.getText();

                //新字符串的长度
                int newLen = editable.length();
                //旧光标位置超过字符串长度
                if (selEndIndex > newLen) {
                    selEndIndex = editable.length();
                }
                //设置新光标所在的位置
                Selection.setSelection(editable, selEndIndex);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Log.e(TAG, "onClick============= mFrom = " + mFrom);
        switch (v.getId()) {
            case R.id.password_visible:
                //点击显示密码
                if (mPasswordShow) {
                    mPasswordShow = false;
                    // Captures the cursor before swapping the transformation and restores it
                    // afterwards so the caret stays where the user left it.
                    int index = passwordSetPassword.getSelectionStart();
                    passwordSetPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordSetPassword.setSelection(index);
                    passwordVisible.setImageResource(R.drawable.btn_eyesclose_nor);
                } else {
                    mPasswordShow = true;
                    int index = passwordSetPassword.getSelectionStart();
                    passwordSetPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordSetPassword.setSelection(index);
                    passwordVisible.setImageResource(R.drawable.btn_eyesopen_nor);
                }
                break;

            case R.id.password_set_confirm:
                // The confirm action depends on the caller name, not on FROM; a caller other than
                // the three named here makes the tap do nothing.
                if ("LoginActivity".equals(mFrom)) {
                    String account = passwordSetPassword.getText().toString().trim();
                    if (!TextUtils.isEmpty(account)) {
                        //找回密码
                        boolean checkPhone = CheckInvalidUtils.checkPhoneNumber(account);
                        boolean checkEmail = StringUtil.validateEmail(account);

                        // Input must pass as a phone number or an email; otherwise only a toast is
                        // shown.
                        if (!(checkPhone || checkEmail)) {
                            Toast.makeText(this, getString(R.string.account_type_erro), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(this, CheckoutActivity.class);
                            if (checkPhone) {
                                intent.putExtra("USER_METHOD", 2);
                            }
                            // Checked after the phone test, so input accepted as both ends with
                            // USER_METHOD 1.
                            if (checkEmail) {
                                intent.putExtra("USER_METHOD", 1);
                            }
                            intent.putExtra("USER_ID", account);
                            intent.putExtra("SET_PASSWORD", "set_psd");
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(this, "账号为空", Toast.LENGTH_SHORT).show();
                    }
                } else if ("RegisterActivity".equals(mFrom)) {
                    if ("set_psd".equals(get_password)) {
                        String password = passwordSetPassword.getText().toString().toString();
                        // The network check comes before the request and showLoading follows the
                        // call; onHttpCallback hides the loading indicator again when the reply is
                        // handled.
                        if (CheckInvalidUtils.checkPassword(password)) {
                            if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
                                Toast.makeText(this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            RegisterUtils.setPassword(this, account, type, code, password);
                            showLoading(R.string.waiting);
                        } else {
                            Toast.makeText(this, getString(R.string.pwd_err), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String password = passwordSetPassword.getText().toString().trim();

                        // The same password fills both password arguments, and the same argument
                        // list is then passed to doRegister.
                        if (RegisterUtils.checkRegisterArgs(this, mPhoneNumber, password, "2",//
                                password, mVerficationCode, true)) {
                            // Loading is shown before the network check, so the no-network branch
                            // must hide it before returning.
                            showLoading(R.string.waiting);
                            NetUtils.clearCookie();
                            if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
                                Toast.makeText(this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
                                hideLoading();
                                return;
                            }
                            RegisterUtils.doRegister(this, mPhoneNumber, password, "2", password, mVerficationCode);
                        }
                    }
                } else if (BindAccountStep2Activity.class.getSimpleName().equals(mFrom)) {//绑定账号时设置密码
                    // The binding flow returns the trimmed password to the caller in extra_psw
                    // with result code 10, and also stores it in mSp under three keys, each
                    // committed separately.
                    Intent data = new Intent();
                    data.putExtra("extra_psw", passwordSetPassword.getText().toString().trim());

                    String psw = passwordSetPassword.getText().toString().trim();
                    mSp.edit().putString("extra_bind_set_psw", psw).commit();
                    mSp.edit().putString("account", account).commit();
                    mSp.edit().putString("password", psw).commit();
                    setResult(10, data);
                    finish();
                }
                break;
            case R.id.head_iv_back:
                finish();
                break;
        }
    }

    @Override
    public void onHttpCallback(int requestCode, BaseBean result) {
        // Each request code implies a result type (1 LoginResultBean, 6
        // VerificationCodeResultBean, 1007 ResultCommon); the casts below fail if a different type
        // arrives.
        switch (requestCode) {
            case 1: // 注册
                hideLoading();
                if (null != result) {
                    LoginResultBean loginResultBean = (LoginResultBean) result;
                    // Status 0 means success; any other status shows the server's message.
                    if (loginResultBean.getStatus() == 0) {
                        LoginResultBean.UserInfo userInfo = loginResultBean.getData().getUser();
                        RegisterUtils.parseUserInfos(userInfo);
                        GlobalInfo.user.setUserId(userInfo.getUserId());
                        GlobalInfo.user.email = userInfo.getEmail();
                        GlobalInfo.user.nickname = userInfo.getNickname();
                        GlobalInfo.user.gender = userInfo.getGender();
                        GlobalInfo.user.height = userInfo.getHeight();
                        GlobalInfo.user.weight = userInfo.getWeight();
                        GlobalInfo.user.birthday = userInfo.getBirthday();
                        GlobalInfo.user.mobile = userInfo.getMobile();
                        GlobalInfo.user.avatar = userInfo.getAvatar();
                        // The password is read back from the input field, so the field must still
                        // hold what was submitted.
                        GlobalInfo.user.password = passwordSetPassword.getText().toString().trim();

                        LoginResultBean.SystemInfo systemInfo = loginResultBean.getData().getSystem();
                        Gson gson = new Gson();
                        String jsonSystem = gson.toJson(systemInfo);
                        String wxAppid = systemInfo.getXmly();
                        String cyAppkey = systemInfo.getChunyu();
                        String smAppkey = systemInfo.getSmplan();
                        SleepUtil.SetGlobalInfos(systemInfo.getSleepSystem(), cyAppkey, smAppkey, wxAppid);
                        SharedPreferences.Editor editor = mSp.edit();
                        // The stored account is the phone number used for registration, not the
                        // returned user id.
                        editor.putString("account", mPhoneNumber);
                        editor.putString("password", GlobalInfo.user.password);
                        editor.putString("system", jsonSystem);
                        editor.commit();

                        SleepaceApplication.getInstance().setCurrentUserMemberID(GlobalInfo.user.getUserId());
                        // Reuses the editor committed above; this second commit writes the user
                        // JSON after the member id has been set.
                        editor.putString("userInfo", GlobalInfo.user.getJsonString()).commit();
                        SleepaceApplication.getInstance().setCurrentUserSex(GlobalInfo.user.gender);
                        //切换账号下载历史数据
                        HistoryDataServer server = new HistoryDataServer();
                        server.downloadDemoDataAsync(GlobalInfo.user.getUserId());
                        //上传对应的时区
                        UpLoadTimeZoneUtls timeZoneUtls = new UpLoadTimeZoneUtls();
                        timeZoneUtls.uploadTimeZone(this);
                        //上传时间格式
                        int timeFormat = TimeUtill.HourIs24() ? 24 : 12;
                        TimeFormatTask task = new TimeFormatTask(timeFormat);
                        task.start();
                        //获取场景的信息
                        GetSceneInfoTask sceneInfoTask = new GetSceneInfoTask();
                        sceneInfoTask.execute();
                    } else {
                        Toast.makeText(this, loginResultBean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A null result is reported as a failed account creation.
                    Toast.makeText(this, getString(R.string.create_account_fail), Toast.LENGTH_SHORT).show();
                }
                break;
            case 6: // 设置密码
                hideLoading();
                // A null result here shows nothing; the loading indicator is already hidden.
                if (null != result) {
                    VerificationCodeResultBean verificationCodeResultBean = (VerificationCodeResultBean) result;

                    if (verificationCodeResultBean.getStatus() == 0) {
                        String password = passwordSetPassword.getText().toString().toString();
                        // On success only the account taken from the user_id extra is saved, and
                        // the login screen is opened.
                        String account = getIntent().getStringExtra("user_id");
                        mSp.edit().putString("account", account).commit();
                        Intent tosignIn = new Intent(this, LoginActivity.class);
                        startActivity4I(tosignIn);
                        Toast.makeText(this, getString(R.string.set_password_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, verificationCodeResultBean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case 1007:
                ResultCommon resultCommon = (ResultCommon) result;
                hideLoading();
                // Status 0 closes the screen; otherwise the message is shown in a dialog instead
                // of a toast.
                if (resultCommon.getStatus() == 0) {
                    finish();
                } else {
                    DialogUtil.showTips(mContext, resultCommon.getMsg());
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads scene data off the main thread, then moves the user on to SexSelectActivity.
     */
    class GetSceneInfoTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            String info = NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null);
            LogUtil.log(TAG + " sceneRes:" + info);
            String banner = null;
            try {
                // The banner response is cached under value_banner only when it parses as JSON
                // with status 0; a parse error is printed and the task goes on.
                banner = NetUtils.post(WebUrlConfig.SCENE_BANNER, null, false);
                if (!TextUtils.isEmpty(banner)) {
                    JSONObject json = new JSONObject(banner);
                    if (json.optInt("status") == 0) {
                        mSp.edit().putString("value_banner", banner).commit();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // getClockInfos runs only when parseSceneInfos returns true, because &&
            // short-circuits.
            return SceneUtils.parseSceneInfos(info) && SceneUtils.getClockInfos();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // isSuccess is not consulted: the success toast and navigation happen either way, and
            // this activity is closed.
            super.onPostExecute(isSuccess);
            String msg = getString(R.string.register_success);
            Toast.makeText(PasswordSetActivity.this, msg, Toast.LENGTH_SHORT).show();
            Intent tohome = new Intent(mContext, SexSelectActivity.class);
            startActivity4I(tohome);
            PasswordSetActivity.this.finish();
        }
    }
}
