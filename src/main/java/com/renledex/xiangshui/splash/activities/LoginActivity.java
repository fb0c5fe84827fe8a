/*
 * Runs the sign-in screen. It restores a saved account and password from the inherited mSp,
 * enables the login button only while both fields hold text, and on start logs in automatically
 * when both saved values exist and autoLogin is set. A manual login and the WEIXIN and Facebook
 * paths first run QueryCountryCodeTask. That task posts the username to the country-code endpoint,
 * caches the returned code and switches WebUrlConfig's environment, then chains to LoginTask or
 * ThirdLogin. Google sign-in goes straight to ThirdLogin. LoginTask's result is routed through
 * goWhere, falls back to loginOffLine, or ends in an error tip. A Handler held through a
 * WeakReference carries the deferred navigation and the loading-dialog timeout.
 */
package com.renledex.xiangshui.splash.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.comparator.MusicComparator;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.splash.utils.FacebookHelper;
import com.renledex.xiangshui.splash.utils.GooglePlusHelper;
import com.renledex.xiangshui.splash.utils.LoginUtils;
import com.renledex.xiangshui.splash.utils.RegisterUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.ThirdLogin;
import com.renledex.xiangshui.utils.configs.SleepConfig;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mSp, mContext, mHandler, TAG and count are not declared here, so they are inherited from
 * BaseNetActivity or its ancestors. init(Bundle) is the setup entry point that fills the views and
 * starts any auto-login.
 */
public class LoginActivity extends BaseNetActivity {

    /**
     * Milliseconds before hideDialogRunnable dismisses mLoadingDialog. Because that dialog cannot
     * be cancelled by the user, this is the only way it closes if no callback ever arrives.
     */
    private static final int DIALOG_TIME_OUT = 30000;
    /**
     * MyHandler resets clickNum to 0 on this code. On MSG_WAHT_CURRENT_CLICK_COUNT it copies
     * msg.arg1 into the inherited count.
     */
    private static final int MSG_WATH_CLEAR_CLICK_NUMBER = 6001;
    private static final int MSG_WAHT_CURRENT_CLICK_COUNT = 6002;
    /**
     * Both flags start true because the fields are empty before the watchers run.
     * IsEmptyTextWather flips them, and enableOrUnableLoginButton needs both to be false.
     */
    private boolean mIsAccountEmpty = true;
    private boolean mIsPasswordEmpty = true;
    /**
     * This class never reads the list itself. It only passes the same list object to
     * SleepUtil.CommonLoginMethod, QueryCountryCodeTask and ThirdLogin.
     */
    private ArrayList<User> members = new ArrayList<>();
    /**
     * Read from the "autoLogin" preference in init, defaulting to true when the key is missing.
     */
    private boolean autoLogin;
    private MusicComparator musicComparator = new MusicComparator();

    /**
     * Set from the launching intent's extras. goWhere forwards both to MainActivity only when
     * mPushType is non-empty.
     */
    private String mPushType;
    private String mPushPage;
    /**
     * Starts false, so the password is masked at first. The eye button's click case flips it and
     * swaps the transformation method.
     */
    private boolean mPasswordShow = false;
    private int clickNum = 0;
    private TextView login_tv_goto_regist;
    /**
     * Its callback manager is handed every onActivityResult call, which is how Facebook results
     * reach the callback set up in initFacebook.
     */
    private FacebookHelper facebookHelper = new FacebookHelper();
    /**
     * Runs up to 30 s after it is posted, so it first checks the activity is still alive before
     * touching the dialog.
     */
    private Runnable hideDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ActivityUtil.isActivityAlive(LoginActivity.this))
                return;
            if (isLoadingDialogShowing()) {
                mLoadingDialog.dismiss();
            }
        }
    };

    /**
     * Read only by loginOffLine's timing arithmetic.
     */
    private int anim_duration = 500;

    /**
     * Routing code read by goWhere: 1 opens MainActivity, 3 opens SexSelectActivity, 4 only
     * finishes, 2 does nothing. It is passed to the tasks as an int by value, so within this class
     * only goWhere changes it, setting it to 3.
     */
    private int go2Where = 1;

    @InjectView(R.id.login_account)
    EditText loginAccount;

    @InjectView(R.id.login_password)
    EditText loginPassword;

    @InjectView(R.id.login_password_visible)
    ImageView loginPasswordVisible;

    @InjectView(R.id.login)
    Button login;

    /**
     * Hidden list of server environments plus a log toggle. It is revealed by the tap counter in
     * onClick.
     */
    @InjectView(R.id.test_id_lv_change_environment)
    ListView lv_test_environment;

    /**
     * Refills both fields from the saved preferences and puts the cursor at the end of the
     * account. Unlike init, it does not start an auto-login.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String account = mSp.getString("account", "");
        String password = mSp.getString("password","");
        loginAccount.setText(LoginUtils.removePrefix(account));
        loginPassword.setText(password);
        Editable etext = loginAccount.getText();
        Selection.setSelection(etext, etext.length());
    }
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        // Must come before any use of an @InjectView field; every injected view stays null until
        // this call.
        ButterKnife.inject(this);
        loadingDialog=new LoadingDialog(mContext);
        mShareAPI = UMShareAPI.get(this);
        // Created before any LoginTask or showLoadingDialog call, because both post to mHandler.
        mHandler = new MyHandler(this);
        String account = mSp.getString("account", "");
        String password = mSp.getString("password", "");
        autoLogin = mSp.getBoolean("autoLogin", true);
        initHead();
        findViewById(R.id.register_weixin_iv).setOnClickListener(this);
        findViewById(R.id.register_weixin_tv).setOnClickListener(this);
        headRight.setOnClickListener(this);
        login_tv_goto_regist = findViewById(R.id.login_tv_goto_regist);
        login_tv_goto_regist.setOnClickListener(this);
        findViewById(R.id.login_password_visible).setOnClickListener(this);
        // The watchers are attached before the saved text is written at the setText calls below.
        // Restoring a saved account and password therefore fires them and enables the login
        // button.
        loginAccount.addTextChangedListener(new IsEmptyTextWather(loginAccount));
        loginPassword.addTextChangedListener(new IsEmptyTextWather(loginPassword));
        // Caps the password at 16 characters. For example, pasting 20 characters keeps the first
        // 16 and clamps the cursor from 20 to 16. The setText inside this callback fires the
        // watcher again, but a length of 16 no longer truncates.
        loginPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                Editable editable = loginPassword.getText();
                int len = editable.length();
                if (len > 16) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    String newStr = str.substring(0, 16);
                    loginPassword.setText(newStr);
                    editable = loginPassword.getText();
                    int newLen = editable.length();
                    // The old cursor can lie past the shortened text, so it is clamped to the new
                    // length to keep setSelection within range.
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        // Only the displayed account has its prefix removed. The raw saved account, prefix
        // included, is what the auto-login below sends.
        loginAccount.setText(LoginUtils.removePrefix(account));
        loginPassword.setText(password);
        Editable etext = loginAccount.getText();
        // Places the cursor after the restored account text.
        Selection.setSelection(etext, etext.length());
        login.setOnClickListener(this);

        Intent intent = getIntent();
        mPushType = intent.getStringExtra("extra_type");
        mPushPage = intent.getStringExtra("extra_page");

        // Applies the mask state and eye icon that match mPasswordShow, the same pairs the eye
        // button's click case uses.
        if(mPasswordShow){
            loginPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            loginPasswordVisible.setImageResource(R.drawable.btn_eyesopen_nor);
        }else{
            loginPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            loginPasswordVisible.setImageResource(R.drawable.btn_eyesclose_nor);
        }
        LogUtil.e(TAG,"-----init------account:  "+account+"   autoLogin: "+autoLogin);
        // Auto-login needs both saved values non-empty and autoLogin true. For example, account
        // "a" with an empty saved password skips it, and the user must tap login.
        if (!(TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) && autoLogin) {
                // autoLogin is passed as true here, so a failure or cancel in this task can fall
                // back to loginOffLine.
                LoginTask loginTask = new LoginTask(LoginActivity.this, autoLogin, account, password);
                loginTask.execute();
        }

        // Labels are shown in list order. Positions 0 to 5 map to environments 1 to 6 in the click
        // listener, and the last entry toggles logging.
        List<String> devices_name = new ArrayList<>();
        devices_name.add("内网100环境");
        devices_name.add("内测环境1");
        devices_name.add("正式环境");
        devices_name.add("展会环境");
        devices_name.add("内测环境2");
        devices_name.add("内测环境3");
        devices_name.add("切换log");
        lv_test_environment.setVisibility(View.GONE);
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, devices_name);
        lv_test_environment.setAdapter(arrayAdapter);
        lv_test_environment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With 7 entries, positions 0 to 5 pass this test: they set
                // key_is_test_environment and call initEnvironment(position + 1). Position 6 goes
                // to the log toggle instead.
                if (position < parent.getCount() - 1) {
                    mSp.edit().putBoolean("key_is_test_environment", true).commit();
                    WebUrlConfig.initEnvironment(position + 1);
                } else {
                    // XOR with true flips the flag each time the last entry is tapped.
                    LogUtil.logEnable ^= true;
                    String content = "";
                    if (LogUtil.logEnable) {
                        content = "打开log成功";
                    } else {
                        content = "关闭log成功";
                    }
                    Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
                }
                lv_test_environment.setVisibility(View.GONE);
            }
        });
        // Outside simplified Chinese, the Facebook and Google entries are shown and wired, and the
        // weixin entry becomes INVISIBLE, which keeps its layout space. Otherwise Facebook and
        // Google are GONE and never initialised.
        if (!LanguageUtil.isP2SimpleChinese()) {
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

    private void initHead() {
        // Turns the header's right text into the forgot-password entry that the head_right click
        // case handles, and hides the back icon.
        headRight.setTextSize(15);
        headRight.setTextColor(getResources().getColor(R.color.COLOR_3));
        headIvBack.setVisibility(View.GONE);
        headRight.setVisibility(View.VISIBLE);
        headRight.setText(getString(R.string.forget_password));
    }

    private void enableOrUnableLoginButton() {
        // True only when neither field is empty. Any edit that empties a field disables the button
        // again.
        boolean result = !mIsAccountEmpty && !mIsPasswordEmpty;
        if (result) {
            login.setEnabled(true);
        } else {
            login.setEnabled(false);
        }
    }

    @InjectView(R.id.head_right)
    TextView headRight;
    @OnClick(R.id.test_id_tv_change_environment)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_right:
                // Any language other than zh-cn goes straight to PasswordSetActivity. zh-cn
                // instead shows a bottom dialog offering email recovery and, through
                // ForgetPhoneActivity, phone recovery.
                if (!LanguageUtil.getLanguage(this).equals("zh-cn")) {
                    Intent intent = new Intent(LoginActivity.this, PasswordSetActivity.class);
                    intent.putExtra("extra_from", "LoginActivity");
                    startActivity(intent);
                } else {
                    final CommonDialog findAccountDialog = new CommonDialog(LoginActivity.this, R.style.DateDialog, R.layout.dialog_view_find_account, 1);
                    Window window = findAccountDialog.getWindow();
                    // The dialog is pinned to the bottom of the window with the common dialog
                    // animation before it is shown.
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.common_dialog_style);
                    findAccountDialog.setMethod(new CommonDialog.Method() {
                        @Override
                        public void setView(final CommonDialog dialog, View contentView) {
                            TextView title = contentView.findViewById(R.id.dialog_exit_title);
                            title.setVisibility(View.GONE);
                            TextView cancel = contentView.findViewById(R.id.dialog_exit_confirm);
                            cancel.setText(getString(R.string.email_find_password));
                            contentView.findViewById(R.id.dialog_exit_confirm).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(LoginActivity.this, PasswordSetActivity.class);
                                    intent.putExtra("extra_from", "LoginActivity");
                                    dialog.dismiss();
                                    LoginActivity.this.startActivity(intent);
                                }
                            });
                            TextView findByPhoneBtn = contentView.findViewById(R.id.dialog_exit_cancel);
                            String currLanguage = LanguageUtil.getLanguage(LoginActivity.this);
                            if (!currLanguage.equals("zh-cn")) {
                                findByPhoneBtn.setVisibility(View.GONE);
                            }
                            findByPhoneBtn.setText(getString(R.string.forget_psw_phone));
                            contentView.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(LoginActivity.this, ForgetPhoneActivity.class);
                                    intent.putExtra("extra_from", "LoginActivity");
                                    dialog.dismiss();
                                    LoginActivity.this.startActivity(intent);
                                }
                            });
                        }
                    });
                    findAccountDialog.show();
                }
                break;
            case R.id.login: {
                // Both values are trimmed, so a password with surrounding spaces is sent without
                // them.
                String account = loginAccount.getText().toString().trim();
                String password = loginPassword.getText().toString().trim();
                String newestMsgId = "" + mSp.getInt("sp_key_newest_msg_id", 0);
                // Validation runs before the network check, so invalid input never starts a task.
                boolean result = LoginUtils.checkLoginArgs(LoginActivity.this, account, password);
                if (result){
                    // With no network, only a toast is shown and no task starts.
                    if (NetUtils.getNetworkType(LoginActivity.this) == NetUtils.NetworkType.NETTYPE_NONET){
                        Toast.makeText(LoginActivity.this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
                    }else {
                        String keyCountryCode = "key_account_country_code_" + account;
                        String countryCode = (String)SPUtils.get(keyCountryCode, "");
                        LogUtil.eThrowable(TAG,"===keyCountryCode==："+countryCode);
                        // Accounts that StringUtil.isMobile accepts are sent as PHONELOGIN, which
                        // makes QueryCountryCodeTask add the "+86 " prefix. All other accounts use
                        // NUMLOGIN.
                        int thirdLoginType = NUMLOGIN;
                        if (StringUtil.isMobile(account)) {
                            thirdLoginType=PHONELOGIN;
                        }
                        // After the country lookup, this task starts a LoginTask with autoLogin
                        // false, so a manual login that fails never falls back to offline login.
                        QueryCountryCodeTask task = new QueryCountryCodeTask(account, password, thirdLoginType, loadingDialog);
                        task.execute();
                    }
                }
            }
            break;
            case R.id.login_password_visible:
                if(mPasswordShow){
                    mPasswordShow = false;
                    // The cursor position is read before the transformation method is swapped and
                    // restored afterwards, so the cursor stays in place while the mask changes.
                    int index = loginPassword.getSelectionStart();
                    loginPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    loginPassword.setSelection(index);
                    loginPasswordVisible.setImageResource(R.drawable.btn_eyesclose_nor);
                }else{
                    mPasswordShow = true;
                    int index = loginPassword.getSelectionStart();
                    loginPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    loginPassword.setSelection(index);
                    loginPasswordVisible.setImageResource(R.drawable.btn_eyesopen_nor);
                }
                break;
            case R.id.login_tv_goto_regist:
                startActivity(RegisterActivity.class);
                break;
            case R.id.register_weixin_iv:
            case R.id.register_weixin_tv:
                // The installation check runs before the network check. A missing app shows only
                // the long toast.
                boolean wechatInstalled = RegisterUtils.isAvilible(LoginActivity.this, "com.tencent.mm");
                if (wechatInstalled) {
                    if (NetUtils.getNetworkType(LoginActivity.this)==NetUtils.NetworkType.NETTYPE_NONET){
                        Toast.makeText(LoginActivity.this,getString(R.string.net_failed_try_layter),Toast.LENGTH_SHORT).show();
                    }else {
                        // The dialog shown here is hidden again by login() when the OAuth screen
                        // is needed. Otherwise the 30 s timeout or onResume closes it.
                        showLoadingDialog(R.string.loading);
                        login(SHARE_MEDIA.WEIXIN);
                    }
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.weixin_not_installed), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.test_id_tv_change_environment:
                // Taps made while the list is visible are ignored, so they do not advance the
                // counter.
                if (lv_test_environment.getVisibility() == View.VISIBLE) {
                    return;
                }
                // hidden switch: the environment list opens after repeated taps
                if (view.getTag() != null) {
                    int clickNum = Integer.parseInt(view.getTag().toString());
                    // The first tap sets the tag to 0, and each later tap adds 1. Tap 11 stores
                    // 10, so tap 12 reveals the list and resets the tag to 0.
                    if (clickNum >= 10) {
                        lv_test_environment.setVisibility(View.VISIBLE);
                        view.setTag(0);
                    } else {
                        view.setTag(clickNum + 1);
                    }
                } else {
                    view.setTag(0);
                }
                break;
        }
    }

    /**
     * Distinct from the loadingDialog field used by the tasks. This one is created lazily for the
     * WEIXIN flow and is the only one with the timeout.
     */
    LoadingDialog mLoadingDialog;
    /**
     * Builds the dialog once, non-cancelable, then dismisses any showing instance before setting
     * the new message. Removing the pending timeout before posting a new one means only the latest
     * 30 s timer is active.
     */
    private void showLoadingDialog(int resId) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        hideLoading();
        mLoadingDialog.setMessage(getString(resId));
        mLoadingDialog.show();
        mHandler.removeCallbacks(hideDialogRunnable);
        mHandler.postDelayed(hideDialogRunnable, DIALOG_TIME_OUT);
    }

    @Override
    public boolean isLoadingDialogShowing() {
        // Null-safe because mLoadingDialog is created only on the first showLoadingDialog call.
        return mLoadingDialog != null && mLoadingDialog.isShowing();
    }

    @Override
    public void hideLoading() {
        // Skips the dismiss once the activity is no longer alive.
        if (!ActivityUtil.isActivityAlive(this))
            return;
        if (isLoadingDialogShowing()) {
            mLoadingDialog.dismiss();
        }
    }


    @Override
    public void onHttpCallback(int action, BaseBean bean) {

    }

    private void loginOffLine() {
        // Logs an offline-login statistics event before switching to offline mode through
        // LoginUtils.
        StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,
                StatisticsLog.getCurrentPlayTime(),StatisticsLog.getSleepHelpDeviceType(),
                3,getString(R.string.off_line_login_log));
        long time = System.currentTimeMillis();
        LoginUtils.loginOffLine();
        long intervalTime = 2*anim_duration-(System.currentTimeMillis() -time);
        boolean isUploadEvent = intervalTime+anim_duration >= 0 ? true : false;
        // Posting with a zero delay defers goWhere until the current callback, such as
        // onPostExecute or onCancel, has returned.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goWhere();
            }
        }, 0);
    }

    private void goWhere() {
        // 如果会员信息仍未设置则跳转到SexSelectActivity设置
        if (go2Where != 4 && GlobalInfo.user.gender == 0) {
            go2Where = 3;
        }
        // The route is copied into a final local, so the posted runnable uses the value at posting
        // time even if the field changes later.
        final int where = go2Where;
        LogUtil.log(TAG + " goWhere:" + where + ",count:"+count);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Route 2 deliberately does nothing and leaves this screen open.
                if (where == 2) {

                } else if (where == 1) {
                    // Push extras are forwarded only when a push type arrived. Either way, this
                    // activity finishes after starting MainActivity.
                    if (TextUtils.isEmpty(mPushType)) {
                        startActivity(MainActivity.class);
                    } else {
                        Intent intent = new Intent(mContext,
                                MainActivity.class);
                        intent.putExtra("extra_type", mPushType);
                        intent.putExtra("extra_page", mPushPage);
                        startActivity(intent);
                    }
                    finish();
                } else if (where == 3) {
                    Intent intent = new Intent(mContext,
                            SexSelectActivity.class);
                    intent.putExtra("extra_from",
                            "login");
                    // Routes through startActivity4I with extra_from "login", then finishes this
                    // screen.
                    startActivity4I(intent);
                    finish();
                } else if (where == 4) {
                    finish();
                }
            }
        }, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles request 100 only when the result is RESULT_OK and operation 0. Other operations
        // fall through to the Facebook forwarding at the end.
        if(requestCode == 100 && resultCode == RESULT_OK){
            int operation = data.getIntExtra("extra_operation", -1);
            //true--执行登录操作
            boolean flag = data.getBooleanExtra("extra_result", false);
            if(operation == 0){
                String uid = data.getStringExtra("extra_uid");
                String openId = data.getStringExtra("extra_openid");
                String nickName = data.getStringExtra("extra_nickname");
                // If any of uid, openId or nickName is missing, all three come from the cached
                // third_login_* preferences. If all are present but openId equals the value stored
                // under third_login_nickname, the cached trio replaces them as well.
                if(!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(nickName)){
                    String mOpenId = mSp.getString("third_login_nickname", "");
                    if(openId.equals(mOpenId)){
                        uid = mSp.getString("third_login_uid", "");
                        openId = mSp.getString("third_login_openId", "");
                        nickName = mSp.getString("third_login_nickname", "");
                    }
                }else{
                    uid = mSp.getString("third_login_uid", "");
                    openId = mSp.getString("third_login_openId", "");
                    nickName = mSp.getString("third_login_nickname", "");
                }
                enableOrUnableWeinXinClick(true);
                // extra_result decides whether to start the country lookup with type 100 or show
                // the authorization-failure toast.
                if(flag) {
                    LogUtil.logTemp(TAG+"===第三方登录方式==：100");
                    String keyCountryCode = "key_account_country_code_" + uid;
                    String countryCode = (String)SPUtils.get(keyCountryCode, "");
                    QueryCountryCodeTask task = new QueryCountryCodeTask(LoginActivity.this, uid,
                            openId, nickName, loadingDialog, mSp, members, go2Where, musicComparator, mHandler,true,100);
                    task.execute();
                }else{
                    Toast.makeText(LoginActivity.this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
                }
            }
        }else if(requestCode==REQUEST_CODE_GOOGLE_PLUS && data!=null){
            startGoogleLogin(data);
        }
        // Forwarded for every request code, after the branches above, so Facebook results reach
        // the FacebookHelper callback.
        if(facebookHelper!=null && facebookHelper.facebookCallbackManager!=null){
            facebookHelper.facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. Any exception here, including that one,
     * ends in the failure toast. Success skips the country lookup and calls ThirdLogin directly
     * with route 1, an empty openId and type 105.
     */
    private void startGoogleLogin(Intent googleIntent){
        Task<GoogleSignInAccount> googleLoginTask=GoogleSignIn.getSignedInAccountFromIntent(googleIntent);
        try{
            GoogleSignInAccount account=googleLoginTask.getResult(ApiException.class);
            String uid = account.getId();
            String nickName = account.getDisplayName();
            new ThirdLogin(LoginActivity.this, uid, "", nickName, loadingDialog, mSp, members, 1, musicComparator, mHandler,true,105).execute();

        }catch (Exception e){
            Toast.makeText(LoginActivity.this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive. Messages
     * that arrive after the activity is collected are dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<LoginActivity> mActivityReference;

        MyHandler(LoginActivity activity) {
            mActivityReference = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final LoginActivity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_WATH_CLEAR_CLICK_NUMBER:
                        activity.clickNum = 0;
                        break;
                    case MSG_WAHT_CURRENT_CLICK_COUNT:
                        activity.count = msg.arg1;
                        break;
                }
            }
        }


    }

    /**
     * login() uses this field for both the authorization check and the OAuth or info calls.
     */
    SHARE_MEDIA mPlatform = SHARE_MEDIA.WEIXIN;
    private UMShareAPI mShareAPI = null;

    /**
     * When not yet authorized, the loading dialog is hidden before the OAuth screen opens. When
     * authorized, user info is requested directly. Both paths report to umAuthListener.
     */
    private void login(SHARE_MEDIA platform) {
        enableOrUnableWeinXinClick(false);
        if (!mShareAPI.isAuthorize(mContext, mPlatform)) {
            hideLoading();
            mShareAPI.doOauthVerify(this, mPlatform, umAuthListener);
        } else {
            mShareAPI.getPlatformInfo(this, mPlatform, umAuthListener);
        }
    }

    private com.umeng.socialize.UMAuthListener umAuthListener = new com.umeng.socialize.UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // Callbacks that arrive after the activity is gone are ignored.
            if (!ActivityUtil.isActivityAlive(mContext)) return;
            // Action 0 is treated as authorization finished, and this same listener is asked for
            // platform info. That info returns as action 2, where the login continues.
            if (action == 0) {
                LogUtil.logE("微信授权成功 data:"+data);
                mShareAPI.getPlatformInfo(mContext, platform, umAuthListener);
            } else if(action == 2) {
                LogUtil.logE("获取微信用户信息成功："+data);
                // screen_name becomes the nickname argument, unionid becomes the uid, and openid
                // becomes the openId of the task below.
                String uid = data.get("screen_name");
                String unionid = data.get("unionid");
                String mOpenId = data.get("openid");
                //信息不全时使用缓存的第三方登录信息
                if(TextUtils.isEmpty(unionid) || TextUtils.isEmpty(mOpenId) || TextUtils.isEmpty(uid)){
                    unionid = mSp.getString("third_login_uid", "");
                    mOpenId = mSp.getString("third_login_openId", "");
                    uid = mSp.getString("third_login_nickname", "");
                }else{
                    String openId = mSp.getString("third_login_nickname", "");
                    // A returned openid equal to the value stored under third_login_nickname also
                    // switches all three to the cached values.
                    if(mOpenId.equals(openId)){//从缓存中取
                        unionid = mSp.getString("third_login_uid", "");
                        mOpenId = mSp.getString("third_login_openId", "");
                        uid = mSp.getString("third_login_nickname", "");
                    }
                }
                enableOrUnableWeinXinClick(true);
                LogUtil.logTemp(TAG+"===第三方登录方式==：100");
                String keyCountryCode = "key_account_country_code_" + unionid;
                String countryCode = (String)SPUtils.get(keyCountryCode, "");

                // unionid doubles as the username sent to the country-code endpoint, with login
                // type 100.
                QueryCountryCodeTask task = new QueryCountryCodeTask(LoginActivity.this, unionid,
                        mOpenId, uid, loadingDialog, mSp, members, go2Where, musicComparator, mHandler,true,100);
                task.execute();

            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            // Both failure paths close the loading dialog and show the same authorization-failure
            // toast.
            hideLoading();
            Toast.makeText(LoginActivity.this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            hideLoading();
            Toast.makeText(LoginActivity.this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Created in init and shown and dismissed by LoginTask and QueryCountryCodeTask. Unlike
     * mLoadingDialog, it has no timeout.
     */
    private LoadingDialog loadingDialog;

    /**
     * One watcher class serves both fields. It dispatches on the bound view's id, so it updates
     * only the flag for that field and then re-evaluates the login button.
     */
    class IsEmptyTextWather implements TextWatcher {
        private EditText mEditText;

        public IsEmptyTextWather(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field's current length rather than the callback arguments, so replacing or
            // deleting text both count.
            int len = mEditText.getText().length();
            switch (mEditText.getId()) {
                case R.id.login_account:
                    if (len > 0) {
                        mIsAccountEmpty = false;
                    } else {
                        mIsAccountEmpty = true;
                    }
                    enableOrUnableLoginButton();
                    break;

                case R.id.login_password:
                    if (len > 0) {
                        mIsPasswordEmpty = false;
                    } else {
                        mIsPasswordEmpty = true;
                    }
                    enableOrUnableLoginButton();
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }


    /**
     * Mutable holder given to SleepUtil.CommonLoginMethod. LoginTask.onPostExecute reads its
     * status and errMsg after the call returns.
     */
    public static class LoginArgs {
        String errMsg;

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        String account;
        String password;
        int status;
    }

    /**
     * Shows loadingDialog, runs the shared login call off the main thread, then routes on the
     * result. Status codes 2003 and 2017 block the offline fallback, and 2017 also clears the
     * saved password.
     */
    class LoginTask extends BaseTask<Void, Void, Boolean> {

        /**
         * Passed into CommonLoginMethod as an Integer. Integer is immutable and Java passes
         * references by value, so this field stays at -1. The result status is read from loginArgs
         * instead.
         */
        Integer status = -1;
        boolean autoLogin;

        public LoginTask(Context context, boolean autoLogin, String account, String password) {
            super(context, false);
            this.autoLogin = autoLogin;
            loginArgs = new LoginArgs();
            loginArgs.account = account;
            loginArgs.password = password;
        }

        @Override
        public void onCancel() {
            super.onCancel();
            if (autoLogin) {
                loginOffLine();
            }
        }

        LoginArgs loginArgs;
        long startTime;

        @Override
        protected void onPreExe() {
            // Shows the shared dialog only if it is not already up, for example when
            // QueryCountryCodeTask already showed it.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                    loadingDialog.show();
            }
            startTime = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // go2Where and count are passed by value, so nothing here changes this activity's
            // fields through them.
            return SleepUtil.CommonLoginMethod(loginArgs, status, mContext, members, go2Where, mHandler, count);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // Stops if the activity died while the request ran, before touching any dialog or
            // starting navigation.
            if (!ActivityUtil.isActivityAlive(LoginActivity.this)) {
                return;
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            LogUtil.e(TAG,"----onPostExecute------loginArgs:  "+loginArgs);
            if (result) {
                LogUtil.log(TAG + " login ok----------uid:" + GlobalInfo.user.getUserId());
                // The entered password is stored on the global user only when a non-zero user id
                // came back.
                if (GlobalInfo.user.getUserId() != 0) {
                    GlobalInfo.user.password = loginArgs.password;
                }
                new StatisticsLog().upStatisticsLog2Server();
                StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,
                        StatisticsLog.getCurrentPlayTime(),3,
                        StatisticsLog.getSleepHelpDeviceType(),getString(R.string.login_success_log));
                goWhere();
            }else {
                String account = mSp.getString("account","");
                String password = mSp.getString("password","");
                StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,
                        StatisticsLog.getCurrentPlayTime(),StatisticsLog.getSleepHelpDeviceType(),
                        3,getString(R.string.login_fail_log));
                // Offline fallback needs all of these: an auto-login, a non-empty saved account
                // and password, and a status other than 2003 or 2017. For example, an auto-login
                // that returns 2017 clears the saved password and shows the error tip instead.
                if (autoLogin && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)&&loginArgs.getStatus() != 2003 && loginArgs.getStatus() != 2017) {
                    loginOffLine();
                }else {
                    if(loginArgs.getStatus() == 2017){
                        SharedPreferences.Editor editor = mSp.edit();
                        editor.putString("password", "");
                        editor.commit();
                    }
                    // An empty error message is replaced by the generic login_fail text, and an
                    // extra no-network statistics event is logged.
                    if (TextUtils.isEmpty(loginArgs.getErrMsg())) {
                        loginArgs.setErrMsg(getString(R.string.login_fail));
                        StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,
                                StatisticsLog.getCurrentPlayTime(),StatisticsLog.getSleepHelpDeviceType(),
                                3,getString(R.string.login_fail_no_net));
                    }
                    // Shows the error tip for 1500 ms.
                    DialogUtil.showTips(mContext, loginArgs.getErrMsg(), 1500);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // extra_from is read so a screen opened from AccountManagerActivity closes with the dialog
        // animations.
        String from = getIntent().getStringExtra("extra_from");
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                if ("AccountManagerActivity".equals(from)) {
                    overridePendingTransition(R.anim.mydialog_anim_in, R.anim.mydialog_anim_out);
                }
                break;
        }
        // The back key still reaches super.onKeyDown after finish().
        return super.onKeyDown(keyCode, event);
    }

    @InjectView(R.id.wexin_login)
    RelativeLayout weixinLogin;

    @InjectView(R.id.register_weixin_iv)
    ImageView register_weixin_iv;
    @InjectView(R.id.head_tv_title)
    TextView headTvTitle;
    @InjectView(R.id.head_iv_back)
    ImageView headIvBack;

    @Override
    protected void onResume() {
        // Returning to this screen, for example from the OAuth or recovery screens, reshows the
        // third-party container. It also closes mLoadingDialog and cancels its pending timeout.
        super.onResume();
        thirdLoginContainer.setVisibility(View.VISIBLE);
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mHandler.removeCallbacks(hideDialogRunnable);
        }
    }

    @InjectView(R.id.google_login)
    RelativeLayout googleLogin;
    @InjectView(R.id.facebook_login)
    RelativeLayout facebookLogin;
    @InjectView(R.id.third_login_container)
    LinearLayout thirdLoginContainer;
    @InjectView(R.id.register_weixin_tv)
    TextView register_weixin_tv;
    @InjectView(R.id.login_tv_id)
    TextView loginTvId;
    @InjectView(R.id.login_tv_psw)
    TextView loginTvPsw;
    /**
     * onActivityResult sends results with this request code, when data is non-null, to
     * startGoogleLogin.
     */
    public static final int REQUEST_CODE_GOOGLE_PLUS = 10001;

    @InjectView(R.id.login_password_container)
    FrameLayout loginPasswordContainer;


    /**
     * A LoginButton is built in code and handed to FacebookHelper together with the visible view.
     * A successful login logs the granted permissions and then fetches the profile before any
     * server login.
     */
    public void initFacebook(final View loginView){
        LoginButton fbLoginButton=new LoginButton(this);
        facebookHelper.initFBLoginButton(loginView,fbLoginButton, null, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i("HZL", "facebook登录成功");
                // A null result stops here without fetching the profile.
                if(loginResult==null){
                    return;
                }
                Log.i("HZL", "token是" + loginResult.getAccessToken());

                //可以在loginResult里得到授予的权限
                Set<String> grantedPermissions = loginResult.getRecentlyGrantedPermissions();

                for (String s : grantedPermissions) {
                    Log.i("HZL", "被授予的权限是::" + s);
                }

                getFacebookUserBasicInfo();
            }


            @Override
            public void onCancel() {
                Log.i("HZL", "facebook登录被取消");
                // A cancel shows a tip naming the platform. An error shows the
                // authorization-failure toast.
                DialogUtil.showTips(LoginActivity.this,getString(R.string.login_canceled, getString(R.string.Facebook)));
            }

            @Override
            public void onError(FacebookException e) {
                LogUtil.d("HZL====facebook登录出现异常:" + e);
                Toast.makeText(LoginActivity.this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
            }
        }, new Runnable() {
            @Override
            public void run() {
                Log.i("HZL", "点击了tv");
            }
        });

    }

    /**
     * 获取登录用户的facebook基本信息
     */
    private void getFacebookUserBasicInfo(){
        // Server login starts only from onCompleted. On failure, the Facebook session is signed
        // out and nothing further happens.
        FacebookHelper.getUserFacebookBasicInfo(new FacebookHelper.FacebookUserInfoCallback() {
            @Override
            public void onCompleted(FacebookHelper.FaceBookUserInfo userInfo) {
                Log.i("HZL", "获取到的facebook用户信息是:::" + userInfo);
                startFaceBookLogin(userInfo);
            }

            @Override
            public void onFailed(String error) {
                Log.i("HZL", "获取facebook用户信息失败::" + error);
                FacebookHelper.signOut();
            }
        });
    }

    /**
     * 请求登录
     */
    private void startFaceBookLogin(FacebookHelper.FaceBookUserInfo userInfo){
        // A null profile starts nothing.
        if(userInfo!=null){
            String thirdLoginUuid=userInfo.id;
            // Facebook supplies no openId, so an empty one is sent. The profile id acts as the uid
            // and the country-code username, with login type 103.
            String openId="";
            String nickName=userInfo.userName;
            String keyCountryCode = "key_account_country_code_" + thirdLoginUuid;
            String countryCode = (String)SPUtils.get(keyCountryCode, "");
            LogUtil.logTemp(TAG+"===第三方登录方式==：103");

            QueryCountryCodeTask task = new QueryCountryCodeTask(LoginActivity.this, thirdLoginUuid,
                    openId, nickName, loadingDialog, mSp, members, go2Where, musicComparator, mHandler,true,103);
            task.execute();
        }
    }

    private void enableOrUnableWeinXinClick(boolean b) {

    }

    /**
     * These codes are sent as the "type" field of the country lookup. They also make
     * QueryCountryCodeTask chain to LoginTask rather than ThirdLogin.
     */
    private static final int NUMLOGIN = 1;//账号密码登录
    private static final int PHONELOGIN = 2;

    /**
     * One constructor sets only account, password, type and dialog for password logins. The other
     * sets the third-party fields. onPostExecute chooses its branch by type, so fields left unset
     * by the first constructor are read only on the ThirdLogin branch.
     */
    private class QueryCountryCodeTask extends AsyncTask<Void, Integer, Void> {
        private String uid;
        private String openId;
        private String nickName;

        private LoadingDialog loadingDialog;
        private BaseNetActivity baseNetActivity;
        private SharedPreferences loginPref;
        private ArrayList<User> members;
        private int go2Where;
        private MusicComparator musicComparator;
        private Handler mHandler;
        private boolean showLoadingDialog;
        private int thirdLoginType;

        private String account;
        private String password;
        public QueryCountryCodeTask(String account, String password, int thirdLoginType, LoadingDialog loadingDialog) {
            this.account = account;
            this.password = password;
            this.thirdLoginType = thirdLoginType;
            this.loadingDialog = loadingDialog;
        }


        public QueryCountryCodeTask(BaseNetActivity baseNetActivity, String uid, String openId, String nickName, LoadingDialog loadingDialog,
                 SharedPreferences loginPref, ArrayList<User> members, int go2Where, MusicComparator musicComparator, Handler mHandler,
                 boolean showLoadingDialog, int thirdLoginType) {

            this.uid = uid;
            this.openId = openId;
            this.nickName = nickName;

            this.loadingDialog = loadingDialog;
            this.baseNetActivity = baseNetActivity;
            this.loginPref = loginPref;
            this.members = members;
            this.go2Where = go2Where;
            this.musicComparator = musicComparator;
            this.mHandler = mHandler;
            this.showLoadingDialog = showLoadingDialog;
            this.thirdLoginType = thirdLoginType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When the activity is gone, the dialog is skipped, but doInBackground and the chained
            // login still run.
            if (!ActivityUtil.isActivityAlive(LoginActivity.this)) {
                return;
            }
            if (loadingDialog != null) {
                loadingDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String countryCode = "default";
                HashMap<String, Object> params1 = new HashMap<>();
                // A phone login prefixes the account, so "5551234" is sent as "+86 5551234".
                // Password logins send the account unchanged, and third-party logins send the uid.
                if(thirdLoginType==PHONELOGIN){
                    params1.put("username", "+86 "+account);
                }else if(thirdLoginType==NUMLOGIN){
                    params1.put("username", account);
                }else{
                    params1.put("username", uid);
                }

                params1.put("type", thirdLoginType);
                // This call runs on the background thread. An empty response skips all parsing and
                // leaves isNeedUpdateCountryCode unchanged.
                String JSONObjMap = NetUtils.post(WebUrlConfig.URL_COUNTRY_CODE, params1);
                LogUtil.eThrowable(TAG, "===获取当前用户国家码==：" + JSONObjMap);
                if (!TextUtils.isEmpty(JSONObjMap)) {
                    JSONObject jsonObject = new JSONObject(JSONObjMap);
                    int status = jsonObject.optInt("status");
                    // Only status 0 is parsed. Any other status leaves the cached code and the
                    // environment as they were.
                    if (status == 0) {
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        if (dataObject != null) {
                            countryCode = dataObject.optString("countryCode");
                            if (!TextUtils.isEmpty(countryCode)) {
                                GlobalInfo.isNeedUpdateCountryCode = false;
                                // The code is cached per account for password logins and per uid
                                // for third-party logins, and also under the global
                                // key_country_code.
                                if (thirdLoginType ==NUMLOGIN||thirdLoginType==PHONELOGIN) {
                                    String keyCountryCode = "key_account_country_code_" + account;
                                    SPUtils.save(keyCountryCode, countryCode);
                                    LogUtil.eThrowable(TAG, "==保存当前手机邮箱国家==：" + countryCode);
                                } else {
                                    String keyCountryCode = "key_account_country_code_" + uid;
                                    SPUtils.save(keyCountryCode, countryCode);
                                    LogUtil.eThrowable(TAG, "==当前国家第三方登录国家码==：" + countryCode);
                                }

                                SPUtils.save("key_country_code", countryCode);
                                // "CN" selects the package's home environment, and any other code
                                // selects the overseas one. This happens before onPostExecute
                                // starts the login.
                                if (!countryCode.equals("CN")) {
                                    WebUrlConfig.initEnvironment(Constants.OVER_SEA_SERVER_ENVIRONMENT);
                                } else {
                                    WebUrlConfig.initEnvironment(SleepConfig.PACKAGE_COUNTRY_ENVIRONMENT);
                                }
                            } else {
                                // A blank countryCode or a missing data object marks the code as
                                // still needing an update, and the login proceeds anyway.
                                GlobalInfo.isNeedUpdateCountryCode = true;
                            }
                        }else{
                            GlobalInfo.isNeedUpdateCountryCode = true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Password and phone logins chain to LoginTask with autoLogin false. Every other type
            // goes to ThirdLogin with this task's own members, route, comparator and handler.
            if (thirdLoginType==PHONELOGIN||thirdLoginType==NUMLOGIN) {
                LoginTask loginTask = new LoginTask(LoginActivity.this.mContext, false, account, password);
                loginTask.execute();
            }else {
                new ThirdLogin(LoginActivity.this, uid, openId, nickName, loadingDialog, mSp, members, go2Where, musicComparator, mHandler, true, thirdLoginType).execute();
            }
        }
    }
}
