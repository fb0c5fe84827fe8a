/*
 * Binds and unbinds the views of RestoreFactorySettings2Activity for ButterKnife. inject first
 * lets the base activity bind its own views, then looks up three views by id and casts them into
 * the activity's fields. reset clears the base activity's fields and then sets the same three
 * fields to null.
 */
package com.renledex.xiangshui.devices.activitys;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class RestoreFactorySettings2Activity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.RestoreFactorySettings2Activity target, Object source) {
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.inject(finder, target, source);
    // findRequiredView fails if the layout lacks this id; the quoted description names the field
    // in that error.
    target.btNext = (Button) finder.findRequiredView(source, R.id.restore_bt_reset_next, "field 'btNext'");
    target.restoreTvWarms = (TextView) finder.findRequiredView(source, R.id.restore_tv_warms, "field 'restoreTvWarms'");
    target.resPic = (ImageView) finder.findRequiredView(source, R.id.res_pic, "field 'resPic'");
  }

  public static void reset(com.renledex.xiangshui.devices.activitys.RestoreFactorySettings2Activity target) {
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.reset(target);
    target.btNext = null;
    target.restoreTvWarms = null;
    target.resPic = null;
  }
}
