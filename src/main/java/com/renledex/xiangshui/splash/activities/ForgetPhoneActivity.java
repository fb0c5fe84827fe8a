/*
 * Resets a phone account's password in two steps. A click on the code button checks the number and
 * asks the server for a verification code. When onHttpCallback sees a reply with status 0, it
 * starts a 60-second countdown that keeps the button disabled. A click on confirm validates the
 * number, code and new password, shows a loading view and sends the reset. Success stores the
 * number as the saved account, opens the login screen and closes this one. Both clicks first
 * require a network connection.
 */
package com.renledex.xiangshui.splash.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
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
import com.renledex.xiangshui.splash.bean.VerificationCodeResultBean;
import com.renledex.xiangshui.splash.utils.RegisterUtils;
import com.renledex.xiangshui.splash.utils.TimeCountUtil;
import com.renledex.xiangshui.utils.NetUtils;

/**
 * 通过手机号找回密码：获取验证码，输入验证码和新密码后重置密码，成功后回到登录页
 */
public class ForgetPhoneActivity extends BaseNetActivity {

    /** 账号类型：手机 */
    private static final String TYPE_PHONE = "2";

    private EditText mEtPhone;
    private EditText mEtCode;
    private EditText mEtPassword;
    private Button mBtnGetCode;
    private Button mBtnConfirm;
    /**
     * Created in init once the layout exists, started only after a code request succeeds, and
     * cancelled in onDestroy.
     */
    private TimeCountUtil mTimeCountUtil;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(createView());
        // Must come after createView, because mBtnGetCode is only assigned there; 60000 ms in
        // total with 1000 ms ticks gives one label update per second.
        mTimeCountUtil = new TimeCountUtil(this, 60000, 1000, mBtnGetCode);
    }

    /**
     * 界面：手机号，验证码与获取按钮，新密码，确认
     */
    private View createView() {
        // The dp8 dimension is doubled and used as the padding on all four sides of the form.
        int padding = getResources().getDimensionPixelSize(R.dimen.dp8);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        TextView title = new TextView(this);
        title.setText(R.string.forget_psw_phone);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mEtPhone = new EditText(this);
        mEtPhone.setHint(R.string.regist_input_phone_num);
        mEtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        root.addView(mEtPhone, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout codeRow = new LinearLayout(this);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        mEtCode = new EditText(this);
        mEtCode.setHint(R.string.register_check_code);
        mEtCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A width of 0 with weight 1 lets the code field take all the width that the button leaves
        // in the row.
        codeRow.addView(mEtCode, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mBtnGetCode = new Button(this);
        mBtnGetCode.setText(R.string.register_get_code);
        mBtnGetCode.setOnClickListener(this);
        codeRow.addView(mBtnGetCode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(codeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mEtPassword = new EditText(this);
        mEtPassword.setHint(R.string.mine_edit_psw_input_new_psw);
        // The password variation hides the typed characters.
        mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(mEtPassword, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mBtnConfirm = new Button(this);
        mBtnConfirm.setText(R.string.confirm);
        mBtnConfirm.setOnClickListener(this);
        root.addView(mBtnConfirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onClick(View v) {
        String phone = mEtPhone.getText().toString().trim();
        // This is checked before telling the buttons apart, so without a network neither request
        // is sent and the code button is not disabled.
        if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
            Toast.makeText(this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
            return;
        }
        if (v == mBtnGetCode) {
            if (RegisterUtils.checkGetVerificationCodeArgs(this, phone)) {
                // Disabled before the request so repeated taps cannot send several requests;
                // onHttpCallback re-enables it on failure or hands it to the countdown on success.
                mBtnGetCode.setEnabled(false);
                RegisterUtils.getVerficationCode(this, phone, TYPE_PHONE, RegisterUtils.getImei(this));
            }
        } else if (v == mBtnConfirm) {
            String code = mEtCode.getText().toString().trim();
            String password = mEtPassword.getText().toString().trim();
            // The screen has a single password field, so the password is also passed as its
            // confirmation and the match check always passes. With type "2" the code must be
            // non-empty and the password at least 6 characters, so "abc12" is rejected.
            if (RegisterUtils.checkRegisterArgs(this, phone, password, TYPE_PHONE, password, code, true)) {
                showLoading(R.string.waiting);
                RegisterUtils.setPassword(this, phone, TYPE_PHONE, code, password);
            }
        }
    }

    /**
     * Handles replies for the two request codes this screen sends. Both were requested with
     * VerificationCodeResultBean, which makes the casts hold. A null bean means there is no usable
     * reply, and status 0 means success.
     */
    @Override
    protected void onHttpCallback(int code, BaseBean result) {
        if (code == RegisterUtils.CODE_GET_VERIFICATION_CODE) {
            VerificationCodeResultBean bean = (VerificationCodeResultBean) result;
            if (bean != null && bean.getStatus() == 0) {
                Toast.makeText(this, getString(R.string.get_verification_code_success), Toast.LENGTH_SHORT).show();
                // The countdown keeps the button disabled and shows the seconds left until
                // onFinish enables it again.
                mTimeCountUtil.start();
            } else {
                mBtnGetCode.setEnabled(true);
                // Shows the server's message when there is a bean, otherwise a generic failure
                // text.
                Toast.makeText(this, bean == null ? getString(R.string.get_verification_code_fail) : bean.getMsg(),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (code == RegisterUtils.CODE_SET_PASSWORD) {
            // Only the reset request showed the loading view, so only this branch hides it.
            hideLoading();
            VerificationCodeResultBean bean = (VerificationCodeResultBean) result;
            if (bean != null && bean.getStatus() == 0) {
                // Stored under "account" with commit, which writes synchronously before the login
                // screen starts.
                mSp.edit().putString("account", mEtPhone.getText().toString().trim()).commit();
                Toast.makeText(this, getString(R.string.set_password_success), Toast.LENGTH_SHORT).show();
                startActivity4I(new Intent(this, LoginActivity.class));
                // Finished so that back navigation does not return to the reset form.
                finish();
            } else {
                Toast.makeText(this, bean == null ? getString(R.string.net_failed_try_layter) : bean.getMsg(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so the timer no longer touches the button of a destroyed screen;
        // cancel is harmless when the timer never started.
        mTimeCountUtil.cancel();
    }
}
