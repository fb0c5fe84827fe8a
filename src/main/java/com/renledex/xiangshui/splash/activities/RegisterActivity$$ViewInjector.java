/*
 * Binds every view of the registration layout to the matching field of a RegisterActivity, and
 * clears those fields again on reset. inject covers the phone and email forms, the terms checkbox
 * and its text, the verification-code button, the password visibility toggle, and the containers
 * for third-party sign-in options. Both methods handle the base activity's fields first, and reset
 * nulls the same nineteen fields that inject assigns, so the two must be kept in step whenever a
 * binding is added or removed.
 */
package com.renledex.xiangshui.splash.activities;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

// Generated code from Butter Knife. Do not modify!
public class RegisterActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.splash.activities.RegisterActivity target, Object source) {
    // Runs the base class binding first so inherited fields are filled before the
    // registration-specific ones.
    BaseActivity$$ViewInjector.inject(finder,target, source);

    View view;
    // Every lookup is required: a missing id makes findRequiredView fail, and the quoted text
    // names the field in the error.
    view = finder.findRequiredView(source, R.id.regist_clause, "field 'registClause'");
    target.registClause = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.register_tv_clause, "field 'registerTvClause'");
    target.registerTvClause = (TextView) view;
    view = finder.findRequiredView(source, R.id.regist_eintragung, "field 'registEintragung'");
    target.registEintragung = (Button) view;
    view = finder.findRequiredView(source, R.id.regist_method, "field 'registMethod'");
    target.registMethod = (TextView) view;
    // The quoted names follow the field names, which can differ from the id names, as
    // register_get_code binding mGetVerificationCodeButton shows.
    view = finder.findRequiredView(source, R.id.register_get_code, "field 'mGetVerificationCodeButton'");
    target.mGetVerificationCodeButton = (Button) view;
    view = finder.findRequiredView(source, R.id.register_phone_num, "field 'mPhoneNumberEditText'");
    target.mPhoneNumberEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.register_phone_code, "field 'mPhoneVerficationCodeEditText'");
    target.mPhoneVerficationCodeEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.login_password_visible, "field 'mShowOrHidePassword'");
    target.mShowOrHidePassword = (ImageView) view;
    view = finder.findRequiredView(source, R.id.register_email_psw, "field 'mEmailRegisterPasswordEditText'");
    target.mEmailRegisterPasswordEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.register_email_num, "field 'mEmailRegisterAccountEditText'");
    target.mEmailRegisterAccountEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.icon_weixin, "field 'icon_weixin'");
    target.icon_weixin = (ImageView) view;
    view = finder.findRequiredView(source, R.id.regist_weixin_way, "field 'regist_weixin_way'");
    target.regist_weixin_way = (TextView) view;
    view = finder.findRequiredView(source, R.id.register_third_login_container, "field 'thirdLoginContainer'");
    target.thirdLoginContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.phone_way_regist, "field 'phoneRegisterContainer'");
    target.phoneRegisterContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.regist_phone_way, "field 'view_phone'");
    target.view_phone = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.regist_email_way, "field 'view_email'");
    target.view_email = (LinearLayout) view;
    // The three sign-in rows are cast to RelativeLayout, so the cast fails if the layout declares
    // an unrelated view type for these ids.
    view = finder.findRequiredView(source, R.id.google_login, "field 'googleLogin'");
    target.googleLogin = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.facebook_login, "field 'facebookLogin'");
    target.facebookLogin = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.wexin_login, "field 'weixinLogin'");
    target.weixinLogin = (RelativeLayout) view;
  }

  /**
   * Clears the base fields first, then all nineteen fields inject assigned, so the activity
   * releases its view references.
   */
  public static void reset(com.renledex.xiangshui.splash.activities.RegisterActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.registClause = null;
    target.registerTvClause = null;
    target.registEintragung = null;
    target.registMethod = null;
    target.mGetVerificationCodeButton = null;
    target.mPhoneNumberEditText = null;
    target.mPhoneVerficationCodeEditText = null;
    target.mShowOrHidePassword = null;
    target.mEmailRegisterPasswordEditText = null;
    target.mEmailRegisterAccountEditText = null;
    target.icon_weixin = null;
    target.regist_weixin_way = null;
    target.thirdLoginContainer = null;
    target.phoneRegisterContainer = null;
    target.view_phone = null;
    target.view_email = null;
    target.googleLogin = null;
    target.facebookLogin = null;
    target.weixinLogin = null;
  }
}
