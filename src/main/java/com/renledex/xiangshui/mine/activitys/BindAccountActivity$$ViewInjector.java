/*
 * Binds BindAccountActivity's view fields to views looked up by id in a source, and clears them
 * again. inject first lets the base activity's binder fill the inherited fields. It then resolves
 * each required view, casts it to the field's widget type and assigns it. The get-code and unbind
 * views also get click listeners that forward to the activity's single onClick. reset mirrors
 * this, calling the base reset and then nulling every field, so inject must run before the fields
 * are used.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class BindAccountActivity$$ViewInjector
{
  public static void inject(final ButterKnife.Finder finder, final BindAccountActivity target, Object source)
  {
    // Base fields are bound before this activity's own, and reset keeps the same order.
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    // A required lookup fails when the id is absent, and the quoted description names the field in
    // that failure.
    target.et_account = ((EditText)finder.findRequiredView(source, R.id.bind_account_et_account, "field 'et_account'"));
    target.rl_bind = ((LinearLayout)finder.findRequiredView(source, R.id.bind_account_ll_bind, "field 'rl_bind'"));
    target.rl_unbind = ((RelativeLayout)finder.findRequiredView(source, R.id.bind_account_rl_unbind, "field 'rl_unbind'"));
    target.tv_cannotUnbind = ((TextView)finder.findRequiredView(source, R.id.bind_account_tv_cannot_unbind, "field 'tv_cannotUnbind'"));
    target.tv_bindedAccount = ((TextView)finder.findRequiredView(source, R.id.bind_account_tv_account, "field 'tv_bindedAccount'"));
    target.tv_bindType = ((TextView)finder.findRequiredView(source, R.id.bind_account_lb_binded_account, "field 'tv_bindType'"));
    // The view is kept in a local because it has two roles: it is stored in the field and it gets
    // the listener that forwards clicks to target.onClick, which dispatches on the view id.
    view = finder.findRequiredView(source, R.id.bind_account_tv_unbind, "field 'tv_unbind' and method 'onClick'");
    target.tv_unbind = ((Button)view);
    view.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View p0)
      {
        target.onClick(p0);
      }
    });
    target.im_icon = ((ImageView)finder.findRequiredView(source, R.id.bind_account_im_icon, "field 'im_icon'"));
    target.tv_lbAccout = ((TextView)finder.findRequiredView(source, R.id.bind_account_tv_lb_accout, "field 'tv_lbAccout'"));
    view = finder.findRequiredView(source, R.id.bind_account_btn_getcode, "field 'btn_getCode' and method 'onClick'");
    target.btn_getCode = ((Button)view);
    view.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View p0)
      {
        target.onClick(p0);
      }
    });
    target.tv_bind_title = ((TextView)finder.findRequiredView(source, R.id.tv_bind_title, "field 'tv_bind_title'"));
    target.tv_phone_flag = ((TextView)finder.findRequiredView(source, R.id.tv_phone_flag, "field 'tv_phone_flag'"));
  }
  
  public static void reset(BindAccountActivity target)
  {
    // Nulls each field bound in inject so the activity no longer holds view references.
    BaseActivity$$ViewInjector.reset(target);
    target.et_account = null;
    target.rl_bind = null;
    target.rl_unbind = null;
    target.tv_cannotUnbind = null;
    target.tv_bindedAccount = null;
    target.tv_bindType = null;
    target.tv_unbind = null;
    target.im_icon = null;
    target.tv_lbAccout = null;
    target.btn_getCode = null;
    target.tv_bind_title = null;
    target.tv_phone_flag = null;
  }
}
