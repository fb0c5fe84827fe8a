/*
 * Binds the activity's header view: inject first runs the base activity's binding, then looks up
 * the required view_head view in source and stores it as mCommonHead; reset clears the base
 * bindings and then that field.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.CommonHeadView;

public class WifiListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.WifiListActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.view_head, "field 'mCommonHead'");
    target.mCommonHead = (CommonHeadView) view;
  }

  public static void reset(com.renledex.xiangshui.devices.activitys.WifiListActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.mCommonHead = null;
  }
}
