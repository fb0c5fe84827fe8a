/*
 * A screen for recovering a password by a verification code, built in code rather than from a
 * layout. The first onResume asks the server to send a code to the account. Server replies arrive
 * in onHttpCallback and are told apart by request code. A successful send shows the instructions
 * and starts a 60-second countdown on the resend button. Confirm sends the typed code to be
 * checked. A successful check opens PasswordSetActivity with the account, method, code and
 * pass-through extra.
 */
package com.renledex.xiangshui.splash.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.splash.bean.RegisterResultBean;
import com.renledex.xiangshui.splash.bean.VerificationCodeResultBean;
import com.renledex.xiangshui.splash.utils.RegisterUtils;
import com.renledex.xiangshui.splash.utils.TimeCountUtil;
import com.renledex.xiangshui.utils.NetUtils;

/**
 * 找回密码：向账号（USER_METHOD 1邮箱、2手机，USER_ID 账号）发送验证码，校验通过后到设置密码页
 */
public class CheckoutActivity extends BaseNetActivity {

    /**
     * 1 means email and 2 means phone; it defaults to 1 when missing.
     */
    public static final String EXTRA_USER_METHOD = "USER_METHOD";
    public static final String EXTRA_USER_ID = "USER_ID";
    /**
     * Not read here; only forwarded unchanged to PasswordSetActivity.
     */
    public static final String EXTRA_SET_PASSWORD = "SET_PASSWORD";

    private int mMethod;
    private String mAccount;
    private String mSetPassword;
    /**
     * Makes sure the code is sent automatically only once per activity instance, so coming back
     * from the next page does not send another code. A recreated activity starts with this flag
     * false again.
     */
    private boolean mCodeSent;

    private TextView mTvInstruction;
    private EditText mEtCode;
    private Button mBtnResend;
    private Button mBtnConfirm;
    private TimeCountUtil mTimeCountUtil;

    @Override
    public void init(Bundle savedInstanceState) {
        Intent intent = getIntent();
        mMethod = intent.getIntExtra(EXTRA_USER_METHOD, 1);
        mAccount = intent.getStringExtra(EXTRA_USER_ID);
        mSetPassword = intent.getStringExtra(EXTRA_SET_PASSWORD);
        setContentView(createView());
        // Created after createView because it needs the resend button. It runs for 60000 ms with
        // 1000 ms ticks.
        mTimeCountUtil = new TimeCountUtil(this, 60000, 1000, mBtnResend);
    }

    /**
     * 界面：说明，验证码输入，重新发送，确认
     */
    private View createView() {
        int padding = getResources().getDimensionPixelSize(R.dimen.dp8);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        TextView title = new TextView(this);
        // Only method 2 gets the phone text; any other value gets the email text.
        title.setText(mMethod == 2 ? R.string.forget_psw_phone : R.string.email_find_password);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTvInstruction = new TextView(this);
        mTvInstruction.setPadding(0, padding * 2, 0, padding);
        root.addView(mTvInstruction, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout codeRow = new LinearLayout(this);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        mEtCode = new EditText(this);
        mEtCode.setHint(R.string.register_check_code);
        mEtCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Weight 1 with zero width lets the code field take whatever width the resend button
        // leaves.
        codeRow.addView(mEtCode, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mBtnResend = new Button(this);
        mBtnResend.setText(R.string.register_get_code);
        mBtnResend.setOnClickListener(this);
        codeRow.addView(mBtnResend, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(codeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mBtnConfirm = new Button(this);
        mBtnConfirm.setText(R.string.confirm);
        mBtnConfirm.setOnClickListener(this);
        root.addView(mBtnConfirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before sending, so a send blocked by no network is not retried
        // automatically on a later resume; the user has to tap resend.
        if (!mCodeSent) {
            mCodeSent = true;
            sendCode();
        }
    }

    private void sendCode() {
        // With no network only a toast is shown: no loading dialog, and the button state is left
        // as it is.
        if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
            Toast.makeText(this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled while the request is pending. Only the failure path below enables it again; on
        // success the countdown is given control of the button.
        mBtnResend.setEnabled(false);
        showLoading(R.string.waiting);
        // The method is sent as the string "1" or "2", together with the account and the value
        // from getImei.
        RegisterUtils.getVerficationCode(this, mAccount, String.valueOf(mMethod), RegisterUtils.getImei(this));
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnResend) {
            sendCode();
        } else if (v == mBtnConfirm) {
            // Spaces are trimmed, and an input of only spaces counts as empty, so no request is
            // sent.
            String code = mEtCode.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(this, getString(R.string.validate_code_cannot_null), Toast.LENGTH_SHORT).show();
                return;
            }
            showLoading(R.string.waiting);
            RegisterUtils.checkVerificationValid(this, mAccount, String.valueOf(mMethod), code);
        }
    }

    @Override
    protected void onHttpCallback(int code, BaseBean result) {
        // Replies with any other request code are ignored.
        if (code == RegisterUtils.CODE_GET_VERIFICATION_CODE) {
            hideLoading();
            VerificationCodeResultBean bean = (VerificationCodeResultBean) result;
            // Status 0 means success; a null reply counts as a failure and gets a generic message.
            if (bean != null && bean.getStatus() == 0) {
                mTvInstruction.setText(getString(mMethod == 2 ? R.string.checkout_phone_instruction
                        : R.string.checkout_email_instruction, mAccount));
                mTimeCountUtil.start();
            } else {
                mBtnResend.setEnabled(true);
                // After a failed send the button is enabled again and shows the retry text.
                mBtnResend.setText(R.string.checkout_retry);
                Toast.makeText(this, bean == null ? getString(R.string.get_verification_code_fail) : bean.getMsg(),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (code == RegisterUtils.CODE_CHECK_VERIFICATION) {
            hideLoading();
            RegisterResultBean bean = (RegisterResultBean) result;
            if (bean != null && bean.getStatus() == 0) {
                Intent intent = new Intent(this, PasswordSetActivity.class);
                // The origin extra names RegisterActivity, not this class.
                intent.putExtra(EXTRA_FROM, RegisterActivity.class.getSimpleName());
                intent.putExtra(EXTRA_SET_PASSWORD, mSetPassword);
                intent.putExtra("type", String.valueOf(mMethod));
                intent.putExtra("user_id", mAccount);
                // The code is read again from the field, trimmed the same way as when it was
                // checked.
                intent.putExtra("code", mEtCode.getText().toString().trim());
                // This page is not finished, so Back returns to it.
                startActivity(intent);
            } else {
                Toast.makeText(this, bean == null ? getString(R.string.check_verfication_fail) : bean.getMsg(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown when the activity is destroyed.
        mTimeCountUtil.cancel();
    }
}
