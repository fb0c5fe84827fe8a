/*
 * Binds the sync screen's views to the activity's fields and attaches its retry and next buttons
 * to the activity's click handler. The base activity's binder runs first on the same finder and
 * source. inject must run after the layout is in place, since every id is looked up as a required
 * view in source. reset walks the same fields in the same base-first order and nulls them.
 */
package com.renledex.xiangshui.common.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.scenes.view.CircleProgressView;

public class SynDataActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SynDataActivity target, Object source) {
    // Base-class fields are bound first, so the subclass fields are filled in on a target the base
    // binder has already prepared.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.syn_data_circle, "field 'synDataCircle'");
    target.synDataCircle = (CircleProgressView) view;
    view = finder.findRequiredView(source, R.id.syn_data_tips, "field 'synDataTips'");
    target.synDataTips = (TextView) view;
    view = finder.findRequiredView(source, R.id.syn_data_success, "field 'synDataSuccess'");
    target.synDataSuccess = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.syn_data_iv_error, "field 'synDataIvError'");
    target.synDataIvError = (ImageView) view;
    view = finder.findRequiredView(source, R.id.syn_data_tv_error, "field 'synDataTvError'");
    target.synDataTvError = (TextView) view;
    // The failure panel is found under the shared no-network layout id rather than a syn_data id.
    view = finder.findRequiredView(source, R.id.web_net_no_use, "field 'synDataFaile'");
    target.synDataFaile = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.activity_syn_data, "field 'activitySynData'");
    target.activitySynData = (RelativeLayout) view;
    // Both buttons forward to the same target.onClick, which tells them apart by view id; the
    // cancel text view is not bound here and gets its listener in the activity's init.
    view = finder.findRequiredView(source, R.id.syn_data_bt_retry, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.syn_data_next, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  public static void reset(SynDataActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    // Only the fields are cleared; the click listeners stay attached to their views.
    target.synDataCircle = null;
    target.synDataTips = null;
    target.synDataSuccess = null;
    target.synDataIvError = null;
    target.synDataTvError = null;
    target.synDataFaile = null;
    target.activitySynData = null;
  }
}
