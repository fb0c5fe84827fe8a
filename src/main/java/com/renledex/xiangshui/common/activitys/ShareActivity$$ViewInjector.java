/*
 * Binds ShareActivity to its views: the base binding runs first, then the required share grid is
 * stored in mGdShares and clicks on the cancel view are forwarded to target.onClick. reset undoes
 * the base binding and clears the grid field.
 */
package com.renledex.xiangshui.common.activitys;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class ShareActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.common.activitys.ShareActivity target, Object source) {
    // Inherited fields are bound before this class's own, and reset clears them in the same order.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.dialog_share_gd, "field 'mGdShares'");
    target.mGdShares = (GridView) view;
    view = finder.findRequiredView(source, R.id.dialog_share_tv_cancel, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  public static void reset(com.renledex.xiangshui.common.activitys.ShareActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.mGdShares = null;
  }
}
