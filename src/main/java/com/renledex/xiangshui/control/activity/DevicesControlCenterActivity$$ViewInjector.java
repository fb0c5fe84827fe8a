/*
 * Binds the control-center activity's header and container views to its fields, after first
 * letting the base-class injector bind its own, and clears them again in reset. Each lookup uses a
 * required-view finder, so a layout lacking one of these ids fails during inject and names the
 * quoted field, rather than leaving that field null.
 */
package com.renledex.xiangshui.control.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class DevicesControlCenterActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final DevicesControlCenterActivity target, Object source) {
    // Base-class bindings run first, so the inherited fields are set before this class's own
    // fields.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.iv_back, "field 'ivBack'");
    target.ivBack = (ImageView) view;
    view = finder.findRequiredView(source, R.id.fl_devices_list_container, "field 'mDevicesShowContainer'");
    target.mDevicesShowContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.iv_advance_setting, "field 'ivAdvanceSet'");
    target.ivAdvanceSet = (TextView) view;
    view = finder.findRequiredView(source, R.id.header_Container, "field 'mHeadContainer'");
    target.mHeadContainer = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.devices_type_container, "field 'mSettingContainer'");
    target.mSettingContainer = (FrameLayout) view;
  }

  /**
   * Clears the base-class fields first, then nulls each field that inject set, so the activity
   * holds no views after reset.
   */
  public static void reset(DevicesControlCenterActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.ivBack = null;
    target.mDevicesShowContainer = null;
    target.ivAdvanceSet = null;
    target.mHeadContainer = null;
    target.mSettingContainer = null;
  }
}
