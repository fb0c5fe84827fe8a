/*
 * Lets the signed-in user change their password. One shared TextWatcher keeps submit enabled only
 * while both fields hold text, and two eye toggles switch each field between masked and plain
 * text. submitChange checks length, difference and connectivity before posting the change.
 * onHttpCallback saves the new password to preferences and closes on success.
 */
package com.renledex.xiangshui.mine.activitys;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

public class EditPswActivity extends BaseNetActivity {

    @InjectView(R.id.edit_psw_et_old_psw)
    EditText et_oldPsw;

    @InjectView(R.id.et_psw_et_new_psw)
    EditText et_newPsw;

    @InjectView(R.id.edit_psw_btn_submit)
    Button btn_submit;

    @InjectView(R.id.et_psw_im_new_psw_visible)
    ImageView im_newPswVisable;

    @InjectView(R.id.edit_psw_im_old_visible)
    ImageView im_oldPswVisable;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_edit_psw);
        ButterKnife.inject(this);
        // Both fields share one watcher because the button's state depends on the pair, not on
        // whichever field changed.
        et_newPsw.addTextChangedListener(mTextEmptyWatcher);
        et_oldPsw.addTextChangedListener(mTextEmptyWatcher);
        // Both fields start masked, which matches the unselected toggle state that onClick treats
        // as hidden.
        et_newPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
        et_oldPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    TextWatcher mTextEmptyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // isEmpty does not trim, so a field holding only spaces enables the button;
            // submitChange then trims it and shows the no_insert_over tip.
            if (!TextUtils.isEmpty(et_newPsw.getText())
                    &&!TextUtils.isEmpty(et_oldPsw.getText())) {
                btn_submit.setEnabled(true);
            } else {
                btn_submit.setEnabled(false);
            }
        }
    };

    @OnClick({R.id.edit_psw_btn_submit, R.id.et_psw_im_new_psw_visible, R.id.edit_psw_im_old_visible})
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.edit_psw_btn_submit:
                submitChange();
                break;
            case R.id.et_psw_im_new_psw_visible:
                // The selected state records whether the text is shown: unselected means masked,
                // so the first tap reveals it.
                if (!v.isSelected()){
                    et_newPsw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    et_newPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end of the text after the transformation change.
                et_newPsw.setSelection(et_newPsw.length());
                v.setSelected(!v.isSelected());
                break;
            case R.id.edit_psw_im_old_visible:
                if (!v.isSelected()){
                    et_oldPsw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    et_oldPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                et_oldPsw.setSelection(et_oldPsw.length());
                v.setSelected(!v.isSelected());
                break;
        }
    }

    private void submitChange() {
        String oldPsw = et_oldPsw.getText().toString().trim();
        String newPsw = et_newPsw.getText().toString().trim();
        if (!TextUtils.isEmpty(oldPsw) && !TextUtils.isEmpty(newPsw)) {
            // The length check uses the trimmed value: "abc12 " has 6 characters but trims to 5,
            // so it is rejected.
            if (newPsw.length() < 6) {
                DialogUtil.showTips(mContext, getString(R.string.psw_cannot_less_six_letter));
                return;
            }

            // Equality is also checked on trimmed text, so " pass12" and "pass12" count as the
            // same password.
            if (oldPsw.equals(newPsw)) {
                DialogUtil.showTips(mContext, getString(R.string.mine_edit_psw_input_new_psw));
                return;
            }
            if (NetUtils.getNetworkType(mContext)== NetUtils.NetworkType.NETTYPE_NONET) {
                DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
                return;
            }

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("password", oldPsw);
            params.put("newPassword", newPsw);
            params.put("newPassword2", newPsw);
            NetUtils.executPost(
                    mContext, 1005,
                    WebUrlConfig.URL_RESET_PWD, params, ResultCommon.class);

            // Loading is shown after the post is queued, and the 1005 case hides it on every
            // outcome.
            showLoading();
        }else {
            DialogUtil.showTips(mContext, getString(R.string.no_insert_over));
        }
    }

    @Override
    public void onHttpCallback(int requestCode, BaseBean baseBean) {
        switch (requestCode){
            // password reset request
            case 1005:
                hideLoading();
                ResultCommon result = (ResultCommon) baseBean;
                // A null result is reported as edit_fail; a non-zero status shows the server's own
                // message instead.
                if (result != null) {
                    if (result.getStatus() == 0) {
                        DialogUtil.showTips(mContext, getString(R.string.edit_success));
                        // Stores the trimmed new password under the password key of mSp before
                        // closing.
                        mSp.edit().putString("password", et_newPsw.getText().toString().trim()).commit();
                        finish();
                    } else {
                        DialogUtil.showTips(mContext, result.getMsg());
                    }
                } else {
                    DialogUtil.showTips(mContext, getString(R.string.edit_fail));
                }
                break;
        }
    }
}
