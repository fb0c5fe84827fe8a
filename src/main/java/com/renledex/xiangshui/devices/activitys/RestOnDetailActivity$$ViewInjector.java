/*
 * Binds the detail screen's views into the fields of a RestOnDetailActivity through ButterKnife,
 * and clears them again. inject first runs the BaseActivity binding and then looks up eight views
 * by resource id. reset first clears the base fields and then sets the same eight fields to null.
 */
package com.renledex.xiangshui.devices.activitys;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;

public class RestOnDetailActivity$$ViewInjector {
  /**
   * findRequiredView throws when the id is missing from source, and uses the quoted field text in
   * its error message. Each result is cast to the field's type, so a layout view of a different
   * class fails here with a ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.RestOnDetailActivity target, Object source) {
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.inject(finder, target, source);
    target.mPower = (TextView) finder.findRequiredView(source, R.id.power, "field 'mPower'");
    target.mDeviceVersion = (SettingItem) finder.findRequiredView(source, R.id.device_version, "field 'mDeviceVersion'");
    target.mDeviceID = (TextView) finder.findRequiredView(source, R.id.device_deviceid, "field 'mDeviceID'");
    target.mDeviceMonitorTime = (SettingItem) finder.findRequiredView(source, R.id.device_monitor_time, "field 'mDeviceMonitorTime'");
    target.mDeviceCourse = (SettingItem) finder.findRequiredView(source, R.id.device_use_Course, "field 'mDeviceCourse'");
    target.mDeviceCommonQuestion = (SettingItem) finder.findRequiredView(source, R.id.device_common_question, "field 'mDeviceCommonQuestion'");
    target.mTvDelete = (TextView) finder.findRequiredView(source, R.id.tv_delete_device, "field 'mTvDelete'");
    target.mHeader = (HeaderView) finder.findRequiredView(source, R.id.header, "field 'mHeader'");
  }

  public static void reset(com.renledex.xiangshui.devices.activitys.RestOnDetailActivity target) {
    // The base fields are reset before this screen's own fields, the same order inject uses.
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.reset(target);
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
