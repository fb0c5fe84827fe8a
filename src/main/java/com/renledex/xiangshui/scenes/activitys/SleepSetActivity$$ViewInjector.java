/*
 * Binds SleepSetActivity's views through ButterKnife. The base activity's views are bound first.
 * Then the two setting rows and the light container are looked up by id, and clicks on both rows
 * go to the activity's onClick. reset clears the same fields, also starting with the base
 * activity.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;

public class SleepSetActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SleepSetActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // findRequiredView fails with an error that includes this description string if the id is not
    // found in the source.
    view = finder.findRequiredView(source, R.id.smart_mode_setting, "field 'smartModeSetting' and method 'onClick'");
    target.smartModeSetting = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.light_setting, "field 'lightSetting' and method 'onClick'");
    target.lightSetting = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.onClick(p0);
        }
      });
    target.lightsetContainer = (LinearLayout) finder.findRequiredView(source, R.id.lightset_container, "field 'lightsetContainer'");
  }

  /**
   * Drops the references to the three views so the activity no longer holds them after teardown.
   */
  public static void reset(SleepSetActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.smartModeSetting = null;
    target.lightSetting = null;
    target.lightsetContainer = null;
  }
}
