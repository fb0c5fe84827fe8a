/*
 * Binds and unbinds the view fields of the device-detail screen. inject runs the base activity's
 * injector first, then looks up each required view by its resource id in the given source and
 * casts it into the matching field. reset clears the base fields first and then nulls the same
 * eight fields.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;

public class BleDeviceDetailActivity$$ViewInjector {
  /**
   * findRequiredView throws when a view is missing and uses the quoted field description in that
   * error, so every id here must exist in the inflated layout.
   */
  public static void inject(ButterKnife.Finder finder, final BleDeviceDetailActivity target, Object source) {
    // The base injector runs before this class's own lookups, so inherited fields are bound first.
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.device_power, "field 'mPower'");
    target.mPower = (SettingItem) view;
    view = finder.findRequiredView(source, R.id.device_version, "field 'mDeviceVersion'");
    target.mDeviceVersion = (SettingItem) view;
    view = finder.findRequiredView(source, R.id.device_deviceid, "field 'mDeviceID'");
    target.mDeviceID = (SettingItem) view;
    view = finder.findRequiredView(source, R.id.device_monitor_time, "field 'mDeviceMonitorTime'");
    target.mDeviceMonitorTime = (SettingItem) view;
    view = finder.findRequiredView(source, R.id.device_use_Course, "field 'mDeviceCourse'");
    target.mDeviceCourse = (SettingItem) view;
    view = finder.findRequiredView(source, R.id.device_common_question, "field 'mDeviceCommonQuestion'");
    target.mDeviceCommonQuestion = (SettingItem) view;
    view = finder.findRequiredView(source, R.id.tv_delete_device, "field 'mTvDelete'");
    target.mTvDelete = (TextView) view;
    view = finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.mHeader = (HeaderView) view;
  }

  /**
   * Mirrors inject field for field. After this call the view fields are null until inject runs
   * again.
   */
  public static void reset(BleDeviceDetailActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.mPower = null;
    target.mDeviceVersion = null;
    target.mDeviceID = null;
    target.mDeviceMonitorTime = null;
    target.mDeviceCourse = null;
    target.mDeviceCommonQuestion = null;
    target.mTvDelete = null;
    target.mHeader = null;
  }
}
