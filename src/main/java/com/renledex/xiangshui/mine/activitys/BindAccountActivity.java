/*
 * Shows a screen for binding or unbinding the logged-in user's email or phone, chosen by the
 * EXTRA_TYPE intent extra. Each resume rebuilds the screen from the shared GlobalInfo.user. With
 * no account it shows an input box whose text watcher gates the get-code button; with an account
 * it shows that account and an unbind button. Get-code validates the input and posts request 1012
 * to check registration, then opens BindAccountStep2Activity. Unbind confirms in a dialog and
 * posts request 1008, and onHttpCallback routes both replies by request code.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.mine.bean.ResultAccountExist;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.splash.utils.LoginUtils;
import com.renledex.xiangshui.utils.CheckInvalidUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Description：绑定邮箱/手机
 */
public class BindAccountActivity extends BaseNetActivity {

    /**
     * Holds TYPE_BIND_PARAM_EMAIL or TYPE_BIND_PARAM_PHONE; refressView and onHttpCallback treat
     * any value other than email as phone.
     */
    private int mType;// 绑定邮箱还是手机
    @InjectView(R.id.bind_account_et_account)
    EditText et_account;// 账户（邮箱/手机）
    @InjectView(R.id.bind_account_ll_bind)
    LinearLayout rl_bind;// 绑定框
    @InjectView(R.id.bind_account_rl_unbind)
    RelativeLayout rl_unbind; // 显示界面（不可点击的显示）
    @InjectView(R.id.bind_account_tv_cannot_unbind)
    TextView tv_cannotUnbind;// 无法解绑
    @InjectView(R.id.bind_account_tv_account)
    TextView tv_bindedAccount;// 绑定的邮箱或手机

    @InjectView(R.id.bind_account_lb_binded_account)
    TextView tv_bindType;// 绑定账户类型
    @InjectView(R.id.bind_account_tv_unbind)
    Button tv_unbind;// 解除绑定

    @InjectView(R.id.bind_account_im_icon)
    ImageView im_icon;
    // 邮箱/手机号
    @InjectView(R.id.bind_account_tv_lb_accout)
    TextView tv_lbAccout;
    // 获取验证码按钮
    @InjectView(R.id.bind_account_btn_getcode)
    Button btn_getCode;
    @InjectView(R.id.tv_bind_title)
    TextView tv_bind_title;
    @InjectView(R.id.tv_phone_flag)
    TextView tv_phone_flag;

    // 已绑定的邮箱/手机号
    String mAccount;
    // 绑定账户类型：1-email、2-phone
    public static final String EXTRA_TYPE = "extra_type";
    public static final int TYPE_BIND_PARAM_EMAIL = 1;
    public static final int TYPE_BIND_PARAM_PHONE = 2;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_bind_account);
        ButterKnife.inject(this);

        // A missing extra defaults to phone, so callers must pass TYPE_BIND_PARAM_EMAIL explicitly
        // to get the email screen.
        mType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_BIND_PARAM_PHONE);

        LogUtil.logE(TAG + ":" + GlobalInfo.user);
        // The watcher is attached before onResume, so the setText in refressView's email branch
        // already fires it and can enable the get-code button.
        et_account.addTextChangedListener(mTextWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is rebuilt on every resume rather than once in init, so changes to
        // GlobalInfo.user made while the screen was in the background show on return.
        refressView();
    }

    /**
     * Sets labels, icon, hint and input type for the current type, then picks the layout by
     * whether the user already has that account: a null or empty value shows the bind box,
     * anything else the unbind view.
     */
    private void refressView() {
        if (mType == TYPE_BIND_PARAM_EMAIL) {
            mAccount = GlobalInfo.user.getEmail();
            // 邮箱验证状态（0未验证，1验证）
            GlobalInfo.user.getEmailStatus();
            tv_bindType.setText(R.string.binded_email);
            im_icon.setImageResource(R.drawable.me_pic_binding_email);
            tv_phone_flag.setVisibility(View.GONE);
            tv_lbAccout.setText(R.string.register_email);
            et_account.setHint(R.string.input_email);
            et_account.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // Only the email branch pre-fills the input with the stored address; the phone input
            // is left as the user typed it.
            if (GlobalInfo.user.email != null) {
                et_account.setText(GlobalInfo.user.email);
                et_account.setSelection(et_account.length());
            }
            tv_bind_title.setText(getString(R.string.bind_email));
            if (TextUtils.isEmpty(mAccount)) {
                showBindView();
            } else {
                showUnbindView(mAccount);
            }
        } else {
            mAccount = GlobalInfo.user.getMobile();
            // 手机验证状态（0未验证，1验证）
            GlobalInfo.user.getMobileStatus();
            tv_bindType.setText(R.string.binded_phone);
            im_icon.setImageResource(R.drawable.me_pic_binding_phone);
            tv_phone_flag.setVisibility(View.VISIBLE);
            tv_lbAccout.setText(R.string.register_phone_num);
            et_account.setHint(R.string.regist_input_phone_num);
            et_account.setInputType(InputType.TYPE_CLASS_PHONE);
            tv_bind_title.setText(getString(R.string.bind_phone));
            if (TextUtils.isEmpty(mAccount)) {
                showBindView();
            } else {
                showUnbindView(mAccount);
            }
        }

        // 未输入账户时无法点击
        if (et_account.length() <= 0) {
            // The watcher reacts only to edits, so an untouched empty field would keep the
            // button's previous state; this disables it explicitly.
            unableBtnGetCode();
        }
    }

    /**
     * 显示解绑界面
     */
    private void showUnbindView(String account) {
        rl_bind.setVisibility(View.GONE);
        rl_unbind.setVisibility(View.VISIBLE);
        tv_bindedAccount.setText(account);

        // Unbinding is disabled when it would leave the user with no bound account, and the hint
        // text is shown to explain why.
        if (isSingleBind()) {
            // 单绑定账户时
            tv_cannotUnbind.setVisibility(View.VISIBLE);
            // 不可解绑时，按钮无效
            tv_unbind.setEnabled(false);
        } else {
            // 双绑定账户时
            tv_cannotUnbind.setVisibility(View.GONE);
            // 可解绑时，按钮有效
            tv_unbind.setEnabled(true);
        }

        //非国内环境，不使用解绑功能
        if (!LanguageUtil.getLanguageFromAssign(this).equals("zh-cn")) {
            // Outside the zh-cn language setting both the hint and the unbind button are hidden,
            // whatever the single-bind check decided above.
            tv_cannotUnbind.setVisibility(View.GONE);
            tv_unbind.setVisibility(View.GONE);
        }
    }

    // 是否是单绑定，即双绑定中两个账户只绑定一个
    public boolean isSingleBind() {
        // Checks the other account, not the one shown. For example, on the email screen with an
        // empty mobile it returns true, and on the phone screen with an empty email it also
        // returns true.
        return (mType == TYPE_BIND_PARAM_EMAIL && TextUtils
                .isEmpty(GlobalInfo.user.getMobile()))
                || (mType == TYPE_BIND_PARAM_PHONE && TextUtils.isEmpty(GlobalInfo.user.getEmail()));
    }

    /**
     * 显示绑定界面
     */
    private void showBindView() {
        rl_bind.setVisibility(View.VISIBLE);
        rl_unbind.setVisibility(View.GONE);
    }

    // 输入框的监听
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 账户长度限制为64
            if (et_account.length() > 64) {
                // Input longer than 64 characters loses its last character and the field is
                // rewritten. setText re-enters this watcher, so the check runs again on the
                // shorter text and sets the button state from it.
                s.delete(et_account.length() - 1, et_account.length());
                et_account.setText(s.toString());
                et_account.setSelection(et_account.length());
            }
            if (et_account.length() > 0) {
                btn_getCode.setEnabled(true);
            } else {
                unableBtnGetCode();
            }
        }
    };

    /**
     * 不可用的发送验证码按钮
     */
    private void unableBtnGetCode() {
        btn_getCode.setEnabled(false);
    }

    @OnClick({R.id.bind_account_btn_getcode, R.id.bind_account_tv_unbind})
    @Override
    public void onClick(View v) {
        // Both ids are wired to this method by the view binder; any other id falls through with no
        // action.
        switch (v.getId()) {
            case R.id.bind_account_btn_getcode:
                validate();
                break;
            case R.id.bind_account_tv_unbind:
                unbind();
                break;
        }
    }

    /**
     * 解绑
     */
    private void unbind() {
        DialogBean dialogBean = new DialogBean();
        dialogBean.setTitle(getString(R.string.confirm_to_unbind));
        dialogBean.setContent(SleepUtil.appNamePlaceHolder(this, getString(R.string.phone_email_unbind_hint)));
        dialogBean.setBtnLeftName(getString(R.string.unbind));
        DialogUtil.showUnifiedDialog(mContext, dialogBean,
                new UnifiedButtonListender() {
                    @Override
                    public void leftButton(CommonDialog commonDialog) {
                        // Only the account type is sent. The reply comes back through
                        // onHttpCallback under request code 1008.
                        Map<String, Object> param = new HashMap<String, Object>();
                        param.put("type", mType);
                        showLoading();
                        NetUtils.executPost(mContext, 1008,
                                WebUrlConfig.URL_ACCOUNT_UNBIND, param, ResultCommon.class);
                    }

                    // The right button sends nothing, so the binding stays as it is.
                    @Override
                    public void rightButton(CommonDialog commonDialog) {
                        // we do nothing
                    }
                });
    }

    /**
     * Dispatches replies by request code: 1008 is the unbind result and 1012 the account-exists
     * check; other codes are ignored.
     */
    @Override
    public void onHttpCallback(int requestCode, BaseBean baseBean) {
        if (requestCode == 1008) {
            // Loading is hidden before any branch, so it clears on success, on a server error and
            // on a null reply alike.
            hideLoading();
            // 解绑
            ResultCommon result = (ResultCommon) baseBean;
            if (result != null) {
                // Status 0 is success; any other status shows the server's message and leaves the
                // user data untouched.
                if (result.getStatus() == 0) {// 请求成功
                    DialogUtil.showTips(mContext,
                            getString(R.string.unbind_success));
                    // The saved login account is compared with the removed one. If the user logged
                    // in with the account being unbound, the saved login must switch to the
                    // remaining account.
                    String sp_account = mSp.getString("account",
                            "");
                    if (mType == TYPE_BIND_PARAM_EMAIL) {
                        GlobalInfo.user.setEmail(null);
                        GlobalInfo.user.setEmailStatus(0);
                        // 更新登录配置
                        if (mAccount.equals(sp_account)) {
                            setLoginConfig(GlobalInfo.user.getMobile());
                        }
                    } else {
                        GlobalInfo.user.setMobile(null);
                        GlobalInfo.user.setMobileStatus(0);
                        // Unlike the email branch, the saved value goes through
                        // LoginUtils.removePrefix before it is matched against mAccount.
                        String sp_account_np = LoginUtils.removePrefix(sp_account);// 没加前缀的号码
                        if (mAccount.equals(sp_account_np)) {
                            setLoginConfig(GlobalInfo.user.getEmail());
                        }
                    }

                    // The updated user is stored as JSON under userInfo.
                    // serializeSpecialFloatingPointValues lets Gson write NaN or infinite floats
                    // instead of throwing on them.
                    SharedPreferences.Editor editor = mSp.edit();
                    Gson gson = new GsonBuilder()
                            .serializeSpecialFloatingPointValues().create();
                    String user = gson.toJson(GlobalInfo.user);
                    editor.putString("userInfo", user);

                    // commit writes synchronously, so the stored user is updated before finish
                    // closes the screen.
                    editor.commit();
                    finish();
                } else {
                    String msg = result.getMsg();
                    DialogUtil.showTips(mContext, msg);
                }
            } else {
                // A null reply is treated as a failed unbind.
                DialogUtil.showTips(mContext, getString(R.string.unbind_fail));
            }
        } else if (requestCode == 1012) {
            hideLoading();
            ResultAccountExist result = (ResultAccountExist) baseBean;
            if (result != null) {
                if (result.getStatus() == 0) {
                    // The account is read again from the input when the reply arrives, and it is
                    // passed on without the phone prefix added in validate.
                    String account = et_account.getText().toString().trim();
                    // 账户是否已注册
                    if (result.getData().isExist()) {
                        // An account that is already registered cannot be bound, so only a tip is
                        // shown and the screen stays open.
                        if (mType == TYPE_BIND_PARAM_PHONE) {
                            DialogUtil.showTips(mContext,
                                    getString(R.string.phone_is_registed));
                        } else {
                            DialogUtil.showTips(mContext,
                                    getString(R.string.email_is_registed));
                        }
                    } else {
                        // 绑定账户
                        Bundle bundle = new Bundle();
                        // The extra_phone key carries the account for both types, and EXTRA_TYPE
                        // tells the next step which type it is.
                        bundle.putString("extra_phone", account);
                        bundle.putInt(EXTRA_TYPE, mType);
                        startActivityWithBundle(BindAccountStep2Activity.class, bundle);
                    }
                } else {
                    DialogUtil.showTips(mContext, result.getMsg());
                }
            } else {
                // A null reply is only logged; the user sees no tip.
                LogUtil.logE("服务器返回是空的");
            }
        }
    }

    /**
     * 修改了登录用的手机号或邮箱后更新登录配置
     */
    private void setLoginConfig(String account) {
        Log.e(TAG, "setLoginConfig================== account = " + account);
        SharedPreferences.Editor editor = mSp.edit();
        // A non-empty account becomes the saved login name. A null or empty one, for example after
        // unbinding the login email with no mobile bound, turns auto-login off and blanks the
        // saved account and password.
        if (!TextUtils.isEmpty(account)) {
            editor.putString("account", account);
        } else {
            editor.putBoolean("autoLogin", false);
            editor.putString("account", "");
            editor.putString("password", "");
        }
        editor.commit();
    }

    /**
     * Checks the trimmed input in order: empty first, then phone format or email format for the
     * current type. The first failure shows a tip and returns without a request.
     */
    public void validate() {
        String account = et_account.getText().toString().trim();

        if (TextUtils.isEmpty(account)) {
            DialogUtil.showTips(mContext, getString(R.string.account_cannot_null));
            return;
        } else if (mType == TYPE_BIND_PARAM_PHONE && !CheckInvalidUtils.checkPhoneNumber(account)) {
            DialogUtil.showTips(mContext, getString(R.string.phone_format_error));
            return;
        } else if (mType == TYPE_BIND_PARAM_EMAIL && !StringUtil.validateEmail(account)) {
            DialogUtil.showTips(mContext, getString(R.string.email_address_error));
            return;
        }


        // Phone numbers get a "+86 " prefix before the existence check, so 13812345678 is sent as
        // "+86 13812345678"; emails are sent as typed.
        String accountNew = mType == TYPE_BIND_PARAM_PHONE ? "+86 " + account
                : account;
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("username", accountNew);
        param.put("type", mType);
        showLoading();
        // The reply comes back through onHttpCallback under request code 1012.
        NetUtils.executPost(mContext, 1012,
                WebUrlConfig.URL_ACCOUNT_EXIST, param, ResultAccountExist.class);
    }

}
