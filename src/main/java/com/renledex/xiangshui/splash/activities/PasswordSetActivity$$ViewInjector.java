/*
 * Looks up each view of the password-setting layout by its resource id and stores it in the
 * matching field of a PasswordSetActivity, and offers a reset that drops those references again.
 * inject needs the views to exist in source, so it must run after the content view is set. reset
 * clears exactly the fields inject filled, plus the base class's own.
 */
package com.renledex.xiangshui.splash.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

// Generated code from Butter Knife. Do not modify!
public class PasswordSetActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.splash.activities.PasswordSetActivity target, Object source) {
    // Binds the fields inherited from the base activity first, so the subclass fields below are
    // added on top of them.
    BaseActivity$$ViewInjector.inject(finder,target, source);

    View view;
    // findRequiredView fails when the id is absent from source, and the quoted text names the
    // field in that failure message.
    view = finder.findRequiredView(source, R.id.head_iv_back, "field 'headIvBack'");
    target.headIvBack = (ImageView) view;
    view = finder.findRequiredView(source, R.id.head_tv_title, "field 'headTvTitle'");
    target.headTvTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.head_right, "field 'headRight'");
    target.headRight = (TextView) view;
    view = finder.findRequiredView(source, R.id.pt_login_password, "field 'ptLoginPassword'");
    target.ptLoginPassword = (TextView) view;
    view = finder.findRequiredView(source, R.id.password_set_password, "field 'passwordSetPassword'");
    target.passwordSetPassword = (EditText) view;
    view = finder.findRequiredView(source, R.id.password_visible, "field 'passwordVisible'");
    target.passwordVisible = (ImageView) view;
    view = finder.findRequiredView(source, R.id.password_set_input, "field 'passwordSetInput'");
    target.passwordSetInput = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.password_set_confirm, "field 'passwordSetConfirm'");
    target.passwordSetConfirm = (Button) view;
    view = finder.findRequiredView(source, R.id.activity_password_set, "field 'activityPasswordSet'");
    target.activityPasswordSet = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.tv_title, "field 'tvTitle'");
    target.tvTitle = (TextView) view;
  }

  /**
   * Nulls the same ten fields inject set, after the base class resets its own, so the activity no
   * longer holds the views.
   */
  public static void reset(com.renledex.xiangshui.splash.activities.PasswordSetActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.headIvBack = null;
    target.headTvTitle = null;
    target.headRight = null;
    target.ptLoginPassword = null;
    target.passwordSetPassword = null;
    target.passwordVisible = null;
    target.passwordSetInput = null;
    target.passwordSetConfirm = null;
    target.activityPasswordSet = null;
    target.tvTitle = null;
  }
}
