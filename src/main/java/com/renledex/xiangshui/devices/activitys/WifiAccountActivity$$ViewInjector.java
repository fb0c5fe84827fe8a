/*
 * Binds WifiAccountActivity's fields to its layout and wires clicks. The submit button and the
 * password-visibility icon both forward clicks to target.onClick, which tells them apart by view
 * id. reset clears the base fields, then the four fields set here.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class WifiAccountActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WifiAccountActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    target.mTvCurWifi = (TextView) finder.findRequiredView(source, R.id.tv_cur_wifi, "field 'mTvCurWifi'");
    target.mEtWifiPwd = (EditText) finder.findRequiredView(source, R.id.et_wifi_pwd, "field 'mEtWifiPwd'");
    // One local variable is reused for both clickable views, because each needs a field assignment
    // and a listener.
    View view;
    // The message names both the field and the click method, since this view supplies both.
    view = finder.findRequiredView(source, R.id.btn_next, "field 'mBtnSubmit' and method 'onClick'");
    target.mBtnSubmit = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          // Clicks go to the activity's own onClick, which branches on the view id.
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.im_password_visible, "field 'mImPswVisable' and method 'onClick'");
    target.mImPswVisable = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          // This is the same handler as the submit button; the id R.id.im_password_visible selects
          // the show/hide branch.
          target.onClick(p0);
        }
      });
  }

  public static void reset(WifiAccountActivity target) {
    // The base fields are cleared first, mirroring the order in inject.
    BaseActivity$$ViewInjector.reset(target);
    target.mTvCurWifi = null;
    target.mEtWifiPwd = null;
    target.mBtnSubmit = null;
    target.mImPswVisable = null;
  }
}
