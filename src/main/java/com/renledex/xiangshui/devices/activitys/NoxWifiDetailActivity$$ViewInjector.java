/*
 * Binds this screen's views to the activity's fields and routes their clicks to its onClick
 * handler, and can clear those fields again. inject first runs the base activity's binding. It
 * then looks up each required view by id and casts it into its field, and for seven views it
 * attaches a listener that forwards the click to target.onClick. reset runs the base reset and
 * then nulls the same ten fields.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;

public class NoxWifiDetailActivity$$ViewInjector {
  /**
   * The activity calls ButterKnife.inject(this), so it is both target and source. findRequiredView
   * throws when the id is not in the layout, and the quoted text names the field or method in that
   * error.
   */
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.NoxWifiDetailActivity target, Object source) {
    // The base binding runs first, so the fields declared in BaseActivity, such as the header view
    // used by initUI, are set before this screen's own fields.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // One local view is reused for each clickable item, so the same view can both fill its field
    // and get a listener that calls target.onClick(p0).
    view = finder.findRequiredView(source, R.id.nox_setting_si_fireware_ver, "field 'mSiFirewareVer' and method 'onClick'");
    target.mSiFirewareVer = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // These views get a field but no click listener. The radio group's checked-change listener is
    // attached later, in the activity's init.
    target.nox_setting_si_mac_address = (SettingItem) finder.findRequiredView(source, R.id.nox_setting_si_mac_address, "field 'nox_setting_si_mac_address'");
    target.mSiDeviceId = (SettingItem) finder.findRequiredView(source, R.id.nox_setting_si_device_id, "field 'mSiDeviceId'");
    target.mRbUnitC = (RadioButton) finder.findRequiredView(source, R.id.nox_setting_rb_unit_c, "field 'mRbUnitC'");
    target.mRbUnitF = (RadioButton) finder.findRequiredView(source, R.id.nox_setting_rb_unit_f, "field 'mRbUnitF'");
    target.mRgUnit = (RadioGroup) finder.findRequiredView(source, R.id.nox_setting_rg_unit, "field 'mRgUnit'");
    view = finder.findRequiredView(source, R.id.nox_setting_si_alarm, "field 'mSiAlarm' and method 'onClick'");
    target.mSiAlarm = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_setting_si_clock_sleep, "field 'mSiClockSleep' and method 'onClick'");
    target.mSiClockSleep = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_setting_switch_wifi, "field 'mSwitchWifi' and method 'onClick'");
    target.mSwitchWifi = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_setting_tv_delete, "field 'mTvDelete' and method 'onClick'");
    target.mTvDelete = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // The use-guide and questions items are only clickable and no field holds them, so reset has
    // nothing to clear for them.
    view = finder.findRequiredView(source, R.id.nox_setting_si_use_guide, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_setting_si_questions, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Nulls only the fields that inject filled. The click listeners stay attached to the views.
   */
  public static void reset(com.renledex.xiangshui.devices.activitys.NoxWifiDetailActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.mSiFirewareVer = null;
    target.nox_setting_si_mac_address = null;
    target.mSiDeviceId = null;
    target.mRbUnitC = null;
    target.mRbUnitF = null;
    target.mRgUnit = null;
    target.mSiAlarm = null;
    target.mSiClockSleep = null;
    target.mSwitchWifi = null;
    target.mTvDelete = null;
  }
}
