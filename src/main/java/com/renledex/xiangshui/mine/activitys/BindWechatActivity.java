/*
 * Shows which third-party account is bound to the signed-in user and lets them unbind it; platform
 * code 100, 105 or 103 comes from the key_from_flag extra. initData finds the matching entries in
 * GlobalInfo.user.platforms. initView fills the labels and enables unbinding only if the user
 * keeps another way in: an email, a mobile number or another platform. Tapping unbind opens a
 * confirmation dialog; for code 100 the left button first starts AuthActivity and posts the unbind
 * from onActivityResult, while 105 and 103 post at once. onHttpCallback then drops the entry from
 * the shared user, clears the saved login data and closes.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.AuthActivity;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

public class BindWechatActivity extends BaseNetActivity {
    /**
     * Intent extra key for the platform code this screen shows; initIntent reads the same literal
     * string rather than this constant.
     */
    public static final String KEY_FROM_FLAG = "key_from_flag";

    @InjectView(R.id.bind_wechat_tv_account)
    TextView tv_account;

    @InjectView(R.id.bind_wechat_tv_cannot_unbind)
    TextView tv_cannotUnbind;

    @InjectView(R.id.bind_wechat_tv_unbind)
    TextView tv_unbind;

    @InjectView(R.id.bind_wechat_lb_binded_account)
    TextView tv_bindType;

    @InjectView(R.id.bind_wechat_im_icon)
    ImageView iv_bind_icon;

    /**
     * Set by initData from the user's platform list by code; each stays null when no entry has
     * that code, and if a code appears twice the later entry wins.
     */
    private User.ThirdPlatform mWechatPlatform;
    private User.ThirdPlatform mGooglePlatfor;
    private User.ThirdPlatform mFaceBookePlatform;
    /**
     * Caller's platform code, or -1 when the extra is absent; it picks both the view state in
     * initView and the dialog path in onClick.
     */
    private int platForm;

    /**
     * Order matters: views must be injected before initView touches them, and initData must fill
     * the platform fields that initView reads.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_bind_wechat);
        ButterKnife.inject(this);
        initIntent();
        initData();
        initView();
    }

    private void initIntent() {
        // The -1 default matches none of the codes, so the labels keep their layout values and a
        // tap on unbind builds no dialog.
        platForm = getIntent().getIntExtra("key_from_flag",-1);
        LogUtil.e(TAG,"====登录平台platForm===:"+platForm);
    }


    private void initData() {

        // A null or empty list leaves all three fields null, which makes initView return at once.
        if (GlobalInfo.user.platforms != null
                && GlobalInfo.user.platforms.size() > 0) {
            for (User.ThirdPlatform t : GlobalInfo.user.platforms) {
                if (t.platform == 100) {
                    mWechatPlatform = t;
                }else if (t.platform == 105){
                    mGooglePlatfor = t;
                }else if (t.platform == 103){
                    mFaceBookePlatform = t;
                }
            }
        }
    }

    private void initView() {

        // With no binding of any known code, every label and the unbind label's enabled state stay
        // as the layout defines them.
        if (mWechatPlatform == null&&mGooglePlatfor==null&&mFaceBookePlatform==null) {
            return;
        }
        // If the caller's code has no matching entry, its branch does nothing, even when entries
        // for other codes exist.
        if (platForm == 100) {
            if (mWechatPlatform != null) {
                tv_bindType.setText(getString(R.string.bond, getString(R.string.weixin_login)));
                iv_bind_icon.setImageResource(R.drawable.me_pic_binding_weixin);
                tv_account.setText(mWechatPlatform.nickname);
                // Unbinding is blocked only when email and mobile are both empty and at most one
                // platform is bound. Example: both empty with list size 1 shows the hint and
                // disables the label; size 2 enables it.
                if (TextUtils.isEmpty(GlobalInfo.user.getEmail()) && TextUtils.isEmpty(GlobalInfo.user.getMobile()) && GlobalInfo.user.platforms.size() <= 1) {
                    tv_cannotUnbind.setVisibility(View.VISIBLE);
                    tv_unbind.setEnabled(false);
                } else {
                    tv_cannotUnbind.setVisibility(View.GONE);
                    tv_unbind.setEnabled(true);
                }
            }
        } else if (platForm == 105) {
            if (mGooglePlatfor != null) {
                iv_bind_icon.setImageResource(R.drawable.me_pic_binding_google);
                tv_bindType.setText(getString(R.string.bond, getString(R.string.google)));
                tv_account.setText(mGooglePlatfor.nickname);
                if (TextUtils.isEmpty(GlobalInfo.user.getEmail()) && TextUtils.isEmpty(GlobalInfo.user.getMobile()) && GlobalInfo.user.platforms.size() <= 1) {
                    tv_cannotUnbind.setVisibility(View.VISIBLE);
                    tv_unbind.setEnabled(false);
                } else {
                    tv_cannotUnbind.setVisibility(View.GONE);
                    tv_unbind.setEnabled(true);
                }
            }
        }else if (platForm == 103){
            if (mFaceBookePlatform != null) {
                iv_bind_icon.setImageResource(R.drawable.me_pic_binding_facebook);
                tv_bindType.setText(getString(R.string.bond, getString(R.string.Facebook)));
                tv_account.setText(mFaceBookePlatform.nickname);
                if (TextUtils.isEmpty(GlobalInfo.user.getEmail()) && TextUtils.isEmpty(GlobalInfo.user.getMobile()) && GlobalInfo.user.platforms.size() <= 1) {
                    tv_cannotUnbind.setVisibility(View.VISIBLE);
                    tv_unbind.setEnabled(false);
                } else {
                    tv_cannotUnbind.setVisibility(View.GONE);
                    tv_unbind.setEnabled(true);
                }
            }
        }
    }

    /**
     * Builds one confirmation dialog per platform code; only the left (unbind) button acts, and
     * the right button's handler is empty.
     */
    @OnClick(R.id.bind_wechat_tv_unbind)
    @Override
    public void onClick(View v) {
        DialogBean dialogBean = new DialogBean();
        if (platForm == 100) {
            dialogBean.setTitle(getString(R.string.confirm_to_unbind));
            dialogBean.setBtnLeftName(getString(R.string.unbind));
            dialogBean.setContent(getString(R.string.unbind_wechat_hint));
            DialogUtil.showUnifiedDialog(mContext, dialogBean,
                    new UnifiedButtonListender() {
                        @Override
                        public void rightButton(CommonDialog dialogFragment) {

                        }

                        @Override
                        public void leftButton(CommonDialog dialogFragment) {
                            // WeChat unbinding needs authorization first (operation 1)
                            Intent intent = new Intent(mContext, AuthActivity.class);
                            intent.putExtra("extra_operation", 1);
                            // Request code 100 links the authorization result back to
                            // onActivityResult, which also checks that operation 1 is echoed back.
                            startActivityForResult(intent, 100);
                        }
                    });
        } else if (platForm == 105) {
            dialogBean.setTitle(getString(R.string.confirm_to_unbind));
            dialogBean.setBtnLeftName(getString(R.string.unbind));
            dialogBean.setContent(SleepUtil.appNamePlaceHolder(this, getString(R.string.phone_email_unbind_hint)));
            DialogUtil.showUnifiedDialog(mContext, dialogBean,
                    new UnifiedButtonListender() {
                        @Override
                        public void rightButton(CommonDialog dialogFragment) {

                        }

                        @Override
                        public void leftButton(CommonDialog dialogFragment) {
                            // The POST carries the bound uid and code 105; its reply arrives in
                            // onHttpCallback as request 1040.
                            if (mGooglePlatfor != null) {
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("uid", mGooglePlatfor.uid);
                                params.put("thirdPlatform", 105);
                                NetUtils.executPost(mContext, 1040, WebUrlConfig.URL_ACCOUNT_THIRD_UNBIND, params, ResultCommon.class);

                            }
                        }
                    });
        } else if (platForm == 103) {
            dialogBean.setTitle(getString(R.string.confirm_to_unbind));
            dialogBean.setBtnLeftName(getString(R.string.unbind));
            dialogBean.setContent(SleepUtil.appNamePlaceHolder(this, getString(R.string.phone_email_unbind_hint)));
            DialogUtil.showUnifiedDialog(mContext, dialogBean,
                    new UnifiedButtonListender() {
                        @Override
                        public void rightButton(CommonDialog dialogFragment) {

                        }

                        @Override
                        public void leftButton(CommonDialog dialogFragment) {
                            // Same as the code 105 path, sending code 103 and expecting reply
                            // 1041.
                            if (mFaceBookePlatform != null) {
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("uid", mFaceBookePlatform.uid);
                                params.put("thirdPlatform", 103);
                                NetUtils.executPost(mContext, 1041, WebUrlConfig.URL_ACCOUNT_THIRD_UNBIND, params, ResultCommon.class);
                            }
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return for request 100 is handled, so a cancelled authorization shows
        // no message.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            int operation = data.getIntExtra("extra_operation", -1);
            // A missing result extra defaults to false, which shows unbind_fail.
            boolean result = data.getBooleanExtra("extra_result", false);
            switch (operation) {
                case 1:
                    if (result) {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        // Posts the unbind for mWechatPlatform's uid with code 100; the reply
                        // comes back as request 1010.
                        params.put("uid", mWechatPlatform.uid);
                        params.put("thirdPlatform", 100);
                        NetUtils.executPost(mContext, 1010, WebUrlConfig.URL_ACCOUNT_THIRD_UNBIND, params, ResultCommon.class);
                    } else {
                        DialogUtil.showTips(mContext, R.string.unbind_fail);
                    }
                    break;
            }
        }
    }

    /**
     * Each case hides loading first. On status 0 it removes the matching entry from the shared
     * user's list, clears the saved login data for that platform and finishes; any other status
     * shows the server message.
     */
    @Override
    public void onHttpCallback(int requestCode, BaseBean baseBean) {
        // 1010: WeChat, 1040: Google, 1041: Facebook unbind
        switch (requestCode) {
            case 1010:
                hideLoading();
                ResultCommon resultCommon = (ResultCommon) baseBean;
                if (resultCommon.getStatus() == 0) {
                    DialogUtil.showTips(mContext, getString(R.string.unbind_success));
                    if (GlobalInfo.user.platforms != null) {
                        if (mWechatPlatform != null) {
                            // Removing the entry from GlobalInfo.user.platforms updates the shared
                            // in-memory user, and initThirdLoginSp then checks that list's size.
                            GlobalInfo.user.platforms.remove(mWechatPlatform);
                        }
                    }
                    // Must run after the removal, since it tests whether the list is now empty.
                    initThirdLoginSp();
                    finish();
                } else {
                    DialogUtil.showTips(mContext, resultCommon.getMsg());
                }
                break;
            case 1040:
                hideLoading();
                ResultCommon resultCommon1 = (ResultCommon) baseBean;
                if (resultCommon1.getStatus() == 0) {
                    DialogUtil.showTips(mContext, getString(R.string.unbind_success));
                    if (GlobalInfo.user.platforms != null) {
                        if (mGooglePlatfor != null) {
                            GlobalInfo.user.platforms.remove(mGooglePlatfor);
                        }
                    }
                    // Clears the google login keys in the application's SharedPreferences rather
                    // than this activity's mSp.
                    initGoogle();
                    finish();
                } else {
                    DialogUtil.showTips(mContext, resultCommon1.getMsg());
                }
                break;
            case 1041:
                hideLoading();
                ResultCommon resultCommon2 = (ResultCommon) baseBean;
                if (resultCommon2.getStatus() == 0) {
                    DialogUtil.showTips(mContext, getString(R.string.unbind_success));
                    if (GlobalInfo.user.platforms != null) {
                        if (mFaceBookePlatform != null) {
                            GlobalInfo.user.platforms.remove(mFaceBookePlatform);
                        }
                    }
                    initFaceBook();
                    finish();
                } else {
                    DialogUtil.showTips(mContext, resultCommon2.getMsg());
                }
                break;
        }
    }

    /**
     * Only when the last platform is gone does it reset THIRD_PART_LOGIN_KEY to 0 and drop the
     * saved platforms entry; otherwise nothing is written.
     */
    private void initThirdLoginSp() {
        SharedPreferences.Editor editor = mSp.edit();
        if (GlobalInfo.user.platforms.size() == 0) {
            editor.putInt("THIRD_PART_LOGIN_KEY", 0);
            editor.remove("platforms");
            editor.commit();
        }
    }

    /**
     * Writes empty strings rather than removing the keys, and commit writes them before returning.
     */
    private void initGoogle() {
        SharedPreferences.Editor editor = SleepaceApplication.getInstance().mSp.edit();
        editor.putString("google_login_uid","");
        editor.putString("google_login_name","");
        editor.commit();
    }

    private void initFaceBook() {
        SharedPreferences.Editor editor = SleepaceApplication.getInstance().mSp.edit();
        editor.putString("facebook_login_uid","");
        editor.putString("facebook_login_name","");
        editor.commit();
    }

}
