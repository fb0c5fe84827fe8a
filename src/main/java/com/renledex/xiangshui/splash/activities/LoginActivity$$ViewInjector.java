/*
 * Binds LoginActivity's header, login form, third-party login entries and environment list to its
 * fields for ButterKnife, and clears them again. inject runs the base activity binding first, then
 * looks up each view by id in source, casts it to its field's widget type, and finally routes
 * clicks on the environment-switch text to target.onClick. reset mirrors inject: base fields
 * first, then every bound field set to null.
 */
package com.renledex.xiangshui.splash.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class LoginActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final LoginActivity target, Object source) {
    // Base class fields are bound from the same source before this class's own fields.
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    // Every id below must be in the layout: a missing one makes the lookup fail with the quoted
    // field description, and each cast assumes the widget type in the layout matches the field.
    view = finder.findRequiredView(source, R.id.head_iv_back, "field 'headIvBack'");
    target.headIvBack = (ImageView) view;
    view = finder.findRequiredView(source, R.id.head_tv_title, "field 'headTvTitle'");
    target.headTvTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.head_right, "field 'headRight'");
    target.headRight = (TextView) view;
    view = finder.findRequiredView(source, R.id.login_tv_id, "field 'loginTvId'");
    target.loginTvId = (TextView) view;
    view = finder.findRequiredView(source, R.id.login_account, "field 'loginAccount'");
    target.loginAccount = (EditText) view;
    view = finder.findRequiredView(source, R.id.login_tv_psw, "field 'loginTvPsw'");
    target.loginTvPsw = (TextView) view;
    view = finder.findRequiredView(source, R.id.login_password, "field 'loginPassword'");
    target.loginPassword = (EditText) view;
    view = finder.findRequiredView(source, R.id.login_password_visible, "field 'loginPasswordVisible'");
    target.loginPasswordVisible = (ImageView) view;
    view = finder.findRequiredView(source, R.id.login_password_container, "field 'loginPasswordContainer'");
    target.loginPasswordContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.login, "field 'login'");
    target.login = (Button) view;
    view = finder.findRequiredView(source, R.id.register_weixin_iv, "field 'register_weixin_iv'");
    target.register_weixin_iv = (ImageView) view;
    view = finder.findRequiredView(source, R.id.register_weixin_tv, "field 'register_weixin_tv'");
    target.register_weixin_tv = (TextView) view;
    view = finder.findRequiredView(source, R.id.test_id_lv_change_environment, "field 'lv_test_environment'");
    target.lv_test_environment = (ListView) view;
    view = finder.findRequiredView(source, R.id.third_login_container, "field 'thirdLoginContainer'");
    target.thirdLoginContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.google_login, "field 'googleLogin'");
    target.googleLogin = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.facebook_login, "field 'facebookLogin'");
    target.facebookLogin = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.wexin_login, "field 'weixinLogin'");
    target.weixinLogin = (RelativeLayout) view;
    // This view is looked up only to attach its click handler; no field keeps it, so reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.test_id_tv_change_environment, "method 'onClick'");
    // The anonymous listener captures target, which is why the parameter is final; it passes the
    // clicked view on so onClick can tell which view fired.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View clicked
        ) {
          target.onClick(clicked);
        }
      });
  }

  public static void reset(LoginActivity target) {
    // Nulling the fields drops the activity's references to the views; the listener set on the
    // environment-switch text stays attached to that view.
    BaseActivity$$ViewInjector.reset(target);
    target.headIvBack = null;
    target.headTvTitle = null;
    target.headRight = null;
    target.loginTvId = null;
    target.loginAccount = null;
    target.loginTvPsw = null;
    target.loginPassword = null;
    target.loginPasswordVisible = null;
    target.loginPasswordContainer = null;
    target.login = null;
    target.register_weixin_iv = null;
    target.register_weixin_tv = null;
    target.lv_test_environment = null;
    target.thirdLoginContainer = null;
    target.googleLogin = null;
    target.facebookLogin = null;
    target.weixinLogin = null;
  }
}
