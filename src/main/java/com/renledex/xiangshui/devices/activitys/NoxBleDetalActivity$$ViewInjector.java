/*
 * Binds the setting rows and text views of NoxBleDetalActivity's layout to its fields and routes
 * clicks from most of them to the activity's single onClick, after the BaseActivity bindings run.
 * Some ids are bound only as fields and some only as click sources. reset nulls the fields again
 * but leaves the listeners in place.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;

// Generated code from Butter Knife. Do not modify!
public class NoxBleDetalActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final NoxBleDetalActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    // One local view is reused for each binding that needs both a field and a listener.
    View view;
    // If an id is absent from the layout, findRequiredView fails with the quoted description, so
    // every listed id is mandatory.
    view = finder.findRequiredView(source, R.id.nox_setting2_si_fireware_ver, "field 'mSiFirewareVer' and method 'onClick'");
    target.mSiFirewareVer = (SettingItem) view;
    // Each row's listener passes the clicked view to target.onClick, so the activity has to tell
    // the rows apart from that view alone.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // The device id row is bound without a listener, so tapping it never reaches onClick.
    target.mSiDeviceId = (SettingItem) finder.findRequiredView(source, R.id.nox_setting2_si_device_id, "field 'mSiDeviceId'");
    view = finder.findRequiredView(source, R.id.nox_setting2_si_alarm, "field 'mSiAlarm' and method 'onClick'");
    target.mSiAlarm = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_setting2_si_changewifi, "field 'mSiChangeWifi' and method 'onClick'");
    target.mSiChangeWifi = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_setting2_si_wireless_auto, "field 'mWirelessAuto' and method 'onClick'");
    target.mWirelessAuto = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_setting2_si_restore_factory, "field 'mRestoreFactory' and method 'onClick'");
    target.mRestoreFactory = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // The MAC address row and the settings title are likewise bound only as fields, with no click
    // handling.
    target.mMacID = (SettingItem) finder.findRequiredView(source, R.id.nox_setting2_si_mac_address, "field 'mMacID'");
    target.mTvSettings = (TextView) finder.findRequiredView(source, R.id.tv_device_setting, "field 'mTvSettings'");
    view = finder.findRequiredView(source, R.id.nox_setting2_si_gesture, "field 'mSiGesture' and method 'onClick'");
    target.mSiGesture = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.sa_last_time, "field 'mSaLastTime' and method 'onClick'");
    target.mSaLastTime = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // The delete text is a plain TextView but takes part in the same onClick routing as the
    // setting rows.
    view = finder.findRequiredView(source, R.id.nox_setting2_tv_delete, "field 'mTvDelete' and method 'onClick'");
    target.mTvDelete = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // The use-guide, questions and sync-log rows get only a click listener and no field, so reset
    // has nothing to clear for them.
    finder.findRequiredView(source, R.id.nox_setting2_si_use_guide, "method 'onClick'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    finder.findRequiredView(source, R.id.nox_setting2_si_questions, "method 'onClick'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    finder.findRequiredView(source, R.id.nox_sync_log, "method 'onClick'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * After the base class reset, clears the eleven fields that inject set; the listeners attached
   * in inject are not removed.
   */
  public static void reset(NoxBleDetalActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.mSiFirewareVer = null;
    target.mSiDeviceId = null;
    target.mSiAlarm = null;
    target.mSiChangeWifi = null;
    target.mWirelessAuto = null;
    target.mRestoreFactory = null;
    target.mMacID = null;
    target.mTvSettings = null;
    target.mSiGesture = null;
    target.mSaLastTime = null;
    target.mTvDelete = null;
  }
}
