/*
 * Runs the second step of binding an email address or phone number to the current user. On start
 * it reads the account and its type from the intent and requests a code at once. The code field
 * takes at most four characters and unlocks the submit button only at exactly four. Network
 * replies arrive in onHttpCallback, told apart by flag: 1006 for the code request, 1007 for the
 * bind and 8 for the reply that opens the password page. A Handler counts the resend button down
 * once per second.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.splash.activities.PasswordSetActivity;
import com.renledex.xiangshui.splash.bean.RegisterResultBean;
import com.renledex.xiangshui.splash.utils.RegisterUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 绑定邮箱或手机号：获取并校验验证码后提交绑定
 */
public class BindAccountStep2Activity extends BaseNetActivity {

    /**
     * Intent keys: callers pass the account under EXTRA_ACCOUNT and its type under EXTRA_TYPE, and
     * onActivityResult reads a password under EXTRA_PSW.
     */
    public static final String EXTRA_ACCOUNT = "extra_phone";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_PSW = "extra_psw";
    /**
     * Exact code length: longer input is cut to this, and submit is enabled only at this length.
     */
    private static final int CODE_LIMIT_LENGTH = 4;
    /**
     * Passed as the request code when the password page is opened, and compared with the result
     * code in onActivityResult.
     */
    public static final int REQUEST_CODE_GET_PSW = 10;

    /**
     * 收到的账号
     */
    private String mAccount;
    /**
     * 账号类型 与 注册保持一致（1 邮箱，2 手机号）
     */
    private int mType;
    /**
     * 验证码
     */
    String mCode;

    /**
     * 验证码EditText
     */
    @InjectView(R.id.bind_phone_step2_et_code)
    EditText et_code;
    /**
     * 提示语
     */
    @InjectView(R.id.bind_phone_step2_tv_hint)
    TextView tv_hint;
    /**
     * 获取验证码btn
     */
    @InjectView(R.id.bind_phone_step2_btn_get)
    Button btn_get;
    /**
     * 验证码提交Btn
     */
    @InjectView(R.id.bind_phone_step2_btn_confim)
    Button btn_submit;

    @InjectView(R.id.tv_title)
    TextView tv_title;


    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_bind_phone_step2);
        ButterKnife.inject(this);
        Intent intent = getIntent();
        mAccount = intent.getStringExtra(EXTRA_ACCOUNT);
        // The type defaults to 2 (phone) when the extra is absent. Without an account there is
        // nothing to verify, so the screen closes before any request is sent.
        mType = intent.getIntExtra(EXTRA_TYPE, 2);
        if (mAccount == null) {
            LogUtil.logE(TAG + "---没拿到帐号，不能验证");
            finish();
            return;
        }
        // The first code request goes out before the user taps anything; the countdown starts only
        // when its 1006 reply succeeds.
        getCode();
        if (mType == 1) {
            tv_title.setText(getString(R.string.bind_email));
            tv_hint.setText(getString(R.string.checkout_email_instruction, mAccount));
        } else {
            tv_title.setText(getString(R.string.bind_phone));
            tv_hint.setText(getString(R.string.checkout_phone_instruction, mAccount));
        }
        et_code.addTextChangedListener(mTextWatcher);
        // Stays disabled until the watcher sees exactly four characters.
        btn_submit.setEnabled(false);

    }

    /**
     * 开启获取验证码倒计时
     */
    private void startTimeout() {
        // Locks the resend button and shows the full count, e.g. "-60s"; each Handler message one
        // second later lowers it by one.
        btn_get.setEnabled(false);
        btn_get.setTextColor(getResources().getColor(R.color.COLOR_4));
        btn_get.setBackgroundResource(R.drawable.btn_white_bg_selector);
        mCount = TIMEOUT_COUNT;
        btn_get.setText("-" + mCount + "s");
        mHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT_COUNT, TIMEOUT_DURATION);
    }

    /**
     * 点击事件
     *
     * @param view
     */
    @Override
    @OnClick({R.id.bind_phone_step2_btn_confim, R.id.bind_phone_step2_btn_get})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bind_phone_step2_btn_get:
                getCode();
                break;
            case R.id.bind_phone_step2_btn_confim:
                //检查有没有密码
                mCode = et_code.getText().toString().trim();
                // A user binding an email with no phone on record, or binding a phone with no
                // email on record, has the code checked through
                // RegisterUtils.checkVerificationValid. A successful flag 8 reply in
                // onHttpCallback then opens the password page. Any other case submits the bind
                // with no password.
                if ((mType == 1 && TextUtils.isEmpty(GlobalInfo.user.getMobile())) ||
                        (mType == 2 && TextUtils.isEmpty(GlobalInfo.user.getEmail()))) {
                    RegisterUtils.checkVerificationValid(this, mAccount, mType + "", mCode);
                } else {
                    //有密码直接提交
                    submit();
                }

                break;
        }
    }

    /**
     * 提交
     */
    private void submit() {
        submit(null);
    }

    /**
     * 提交
     *
     * @param psw 密码
     */
    private void submit(String psw) {
        // The button only checks raw length, so four spaces enable it but trim to an empty code;
        // this guard catches that case.
        if (TextUtils.isEmpty(mCode)) {
            DialogUtil.showTips(mContext, getString(R.string.validate_code_cannot_null));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        String username = mAccount;
        // Phone accounts are sent with a country prefix, e.g. "123" becomes "+86 123"; email
        // addresses are sent unchanged.
        if (mType == 2) {
            username = "+86 " + username;
        }
        // The password key is added only when a password came back from the password page;
        // otherwise it is left out.
        if (psw != null) {
            params.put("password", psw);
        }
        params.put("username", username);
        params.put("type", mType);
        params.put("code", mCode);
        // Flag 1007 routes the reply to the bind branch of onHttpCallback.
        NetUtils.executPost(mContext, 1007, WebUrlConfig.URL_ACCOUNT_BIND_STEP2, params, ResultCommon.class);
        showLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.logE("resquest:" + requestCode + "---result:" + resultCode);
        // A null intent means nothing came back, so nothing is submitted. The password is sent
        // only when the result code equals REQUEST_CODE_GET_PSW.
        if (data != null) {
            String psw = data.getStringExtra(EXTRA_PSW);
            if (resultCode == REQUEST_CODE_GET_PSW) {
                submit(psw);
            }
        }
    }

    /**
     * 手机号验证码 最大4位
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Input past four characters is cut, e.g. pasting "123456" leaves "1234". setText
            // fires this watcher again, but that second pass finds four characters and only
            // updates the button. The cursor is then moved after the last character.
            if (editable.length() > CODE_LIMIT_LENGTH) {
                editable.delete(CODE_LIMIT_LENGTH, editable.length());
                et_code.setText(editable.toString());
                et_code.setSelection(et_code.length());
            }
            if(et_code.length() == CODE_LIMIT_LENGTH){
                btn_submit.setEnabled(true);
            }else{
                btn_submit.setEnabled(false);
            }
        }
    };

    /**
     * 获取验证码
     */
    private void getCode() {
        Map<String, Object> params = new HashMap<>();
        String username = mAccount;
        if (mType == 2) {
            username = "+86 " + username;
        }
        // The device IMEI from RegisterUtils is sent along with the same prefixed username and
        // type that the bind request uses later.
        params.put("IMEI", RegisterUtils.getImei(mContext));
        params.put("username", username);
        params.put("type", mType);
        showLoading();
        NetUtils.executPost(mContext, 1006, WebUrlConfig.URL_ACCOUNT_BIND_STEP1, params, ResultCommon.class);
    }

    @Override
    public void onHttpCallback(int flag, BaseBean result) {
        // A null result counts as a network failure for every flag: loading is hidden and a retry
        // tip is shown.
        if (result == null) {
            hideLoading();
            DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
            return;
        }
        if (flag == 1006) {
            hideLoading();
            // Focus moves to the code field whether or not the request succeeded.
            et_code.setFocusable(true);
            et_code.requestFocus();
            ResultCommon resultCommon = (ResultCommon) result;
            // Status 0 means a code was sent, and the countdown starts. Any other status shows the
            // server message and restores the resend button.
            if (resultCommon.getStatus() == 0) {
                startTimeout();
                DialogUtil.showTips(mContext, R.string.get_verification_code_success);
            } else {
                DialogUtil.showTips(mContext, resultCommon.getMsg());
                resetCount();
            }
        } else if (flag == 1007) {
            ResultCommon resultCommon = (ResultCommon) result;
            hideLoading();
            if (resultCommon.getStatus() == 0) {
                DialogUtil.showTips(mContext, getString(R.string.bind_account_success));
                // The cached user in GlobalInfo gets the new account, with its status set to 1,
                // without being fetched again.
                if (mType == 1) {
                    GlobalInfo.user.setEmailStatus(1);
                    GlobalInfo.user.setEmail(mAccount);
                } else {
                    GlobalInfo.user.setMobileStatus(1);
                    GlobalInfo.user.setMobile(mAccount);
                }
                // When backToActivity returns false, only this screen is closed.
                if (!mApp.backToActivity(AccountManagerActivity.class)) {
                    finish();
                }
            } else {
                DialogUtil.showTips(mContext, resultCommon.getMsg());
            }
        } else if (flag == 8) {
            hideLoading();
            RegisterResultBean resultBean = (RegisterResultBean) result;
            // Only a status 0 reply opens the password page.
            if (resultBean.getStatus() == 0) {
                toSetPsw();
            } else {
                DialogUtil.showTips(mContext, resultBean.getMsg());
            }
        }
    }

    /**
     * 跳转到设置密码页
     */
    private void toSetPsw() {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", mAccount);
        // The code is read again from the field, trimmed the same way as mCode.
        bundle.putString("code", et_code.getText().toString().trim());
        bundle.putString("type", mType + "");
        bundle.putString("SET_PASSWORD", "set_psd");
        // The page is opened for a result so that onActivityResult can submit the bind with the
        // password it returns.
        startActivityWithBundle4Result(PasswordSetActivity.class, bundle, REQUEST_CODE_GET_PSW);
    }

    /**
     * 重置验证码倒计时
     */
    private void resetCount() {
        btn_get.setEnabled(true);
        btn_get.setText(R.string.checkout_retry);
        btn_get.setTextColor(getResources().getColor(R.color.COLOR_2));
        btn_get.setBackgroundResource(R.drawable.btn_green_bg_selector);
    }

    /**
     * 定时器，获取验证码倒计时
     */
    private final int TIMEOUT_COUNT = 60;
    /**
     * The countdown ticks once every TIMEOUT_DURATION milliseconds, starting from TIMEOUT_COUNT.
     */
    private final int TIMEOUT_DURATION = 1000;
    private int mCount = TIMEOUT_COUNT;
    private final int WHAT_TIMEOUT_COUNT = 100;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_TIMEOUT_COUNT) {
                // Starting from 60, the button reads "-59s" after the first tick and "-1s" after
                // the 59th. At that point the count is 1, resetCount swaps in the retry text and
                // no further message is queued, so the loop stops.
                --mCount;
                //刷新倒计时显示
                btn_get.setText("-" + mCount + "s");
                if (mCount <= 1) {
                    resetCount();
                } else {
                    mHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT_COUNT, TIMEOUT_DURATION);
                }
            }
        }
    };
}
