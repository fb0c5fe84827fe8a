/*
 * Binds AccountManagerActivity's account items (item_email, item_phone, item_editPsw, item_wechat,
 * item_facebook, item_google) and two text views to views in a source through ButterKnife's
 * Finder. Each of the six items and the logout text view gets a listener that passes the clicked
 * view to the activity's onClick, which must branch on its id. reset clears the eight fields after
 * BaseActivity's injector clears the inherited ones.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;

public class AccountManagerActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AccountManagerActivity target, Object source) {
    // Base bindings come first, so inherited fields are set before this class's own.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // A missing id makes findRequiredView fail, and the quoted text names the field and method
    // that required it.
    view = finder.findRequiredView(source, R.id.accout_manager_item_email, "field 'item_email' and method 'onClick'");
    target.item_email = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.accout_manager_item_phone, "field 'item_phone' and method 'onClick'");
    target.item_phone = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.accout_manager_item_edit_psw, "field 'item_editPsw' and method 'onClick'");
    target.item_editPsw = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // This binding gives the two text views fields but adds no listener to them.
    view = finder.findRequiredView(source, R.id.tv_third_party_login, "field 'tv_third_party_login'");
    target.tv_third_party_login = (TextView) view;
    // The third-party items are bound the same way as the account items, each forwarding to the
    // shared onClick.
    view = finder.findRequiredView(source, R.id.accout_manager_item_wechat, "field 'item_wechat' and method 'onClick'");
    target.item_wechat = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.accout_manager_tv_login_tips, "field 'tv_login_tips'");
    target.tv_login_tips = (TextView) view;
    view = finder.findRequiredView(source, R.id.accout_manager_item_facebook, "field 'item_facebook' and method 'onClick'");
    target.item_facebook = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.accout_manager_item_google, "field 'item_google' and method 'onClick'");
    target.item_google = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // The logout view is looked up only to attach a listener; no field holds it, so reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.accout_manager_tv_logout, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Each bound field is nulled, but the listeners set in inject stay on the views and still hold
   * target.
   */
  public static void reset(AccountManagerActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.item_email = null;
    target.item_phone = null;
    target.item_editPsw = null;
    target.tv_third_party_login = null;
    target.item_wechat = null;
    target.tv_login_tips = null;
    target.item_facebook = null;
    target.item_google = null;
  }
}
