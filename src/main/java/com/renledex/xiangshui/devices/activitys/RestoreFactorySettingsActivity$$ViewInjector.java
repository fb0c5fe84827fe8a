/*
 * Binds the factory reset screen's warning text, reset button and tip text into a
 * RestoreFactorySettingsActivity, and clears them again. Binding and clearing both run the
 * BaseActivity step first.
 */
package com.renledex.xiangshui.devices.activitys;

import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class RestoreFactorySettingsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.RestoreFactorySettingsActivity target, Object source) {
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.inject(finder, target, source);
    // findRequiredView throws when an id is missing from source. The cast requires each view to
    // match its field's type.
    target.mTvWarms = (TextView) finder.findRequiredView(source, R.id.restore_tv_warms, "field 'mTvWarms'");
    target.btRes = (Button) finder.findRequiredView(source, R.id.restore_bt_reset, "field 'btRes'");
    target.mTvUnRestoreTips = (TextView) finder.findRequiredView(source, R.id.tv_restore_tips, "field 'mTvUnRestoreTips'");
  }

  public static void reset(com.renledex.xiangshui.devices.activitys.RestoreFactorySettingsActivity target) {
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.reset(target);
    // Nulls exactly the three fields that inject set.
    target.mTvWarms = null;
    target.btRes = null;
    target.mTvUnRestoreTips = null;
  }
}
