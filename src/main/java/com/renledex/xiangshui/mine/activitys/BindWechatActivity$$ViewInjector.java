/*
 * Fills the BindWechatActivity view fields by resource id after the base activity's binding has
 * run. It routes taps on the unbind label to the activity's onClick, and reset nulls the same five
 * fields.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class BindWechatActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final BindWechatActivity target, Object source) {
    // The base binding runs first so inherited fields are set before this activity's own; reset
    // keeps the same order.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // findRequiredView throws with the quoted field description when the id is absent from the
    // view hierarchy, so every id here must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.bind_wechat_tv_account, "field 'tv_account'");
    target.tv_account = (TextView) view;
    view = finder.findRequiredView(source, R.id.bind_wechat_tv_cannot_unbind, "field 'tv_cannotUnbind'");
    target.tv_cannotUnbind = (TextView) view;
    view = finder.findRequiredView(source, R.id.bind_wechat_tv_unbind, "field 'tv_unbind' and method 'onClick'");
    target.tv_unbind = (TextView) view;
    // Only the unbind label gets a listener, and it passes the tapped view through so the activity
    // can share one onClick.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.bind_wechat_lb_binded_account, "field 'tv_bindType'");
    target.tv_bindType = (TextView) view;
    view = finder.findRequiredView(source, R.id.bind_wechat_im_icon, "field 'iv_bind_icon'");
    target.iv_bind_icon = (ImageView) view;
  }

  public static void reset(BindWechatActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.tv_account = null;
    target.tv_cannotUnbind = null;
    target.tv_unbind = null;
    target.tv_bindType = null;
    target.iv_bind_icon = null;
  }
}
