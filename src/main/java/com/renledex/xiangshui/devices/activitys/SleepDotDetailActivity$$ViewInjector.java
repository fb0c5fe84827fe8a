/*
 * Binds the views of SleepDotDetailActivity to its fields by resource id, and clears them again.
 * inject first lets the base activity injector bind its own views. It then looks up each required
 * view from source and casts it to the field's type. reset does the same in reverse: it resets the
 * base fields and sets every field bound here to null.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class SleepDotDetailActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.SleepDotDetailActivity target, Object source) {
        // Base bindings run first, so the fields declared in BaseActivity are filled before this
        // class's own fields.
        BaseActivity$$ViewInjector.inject(finder, target, source);
        View view;
        // The quoted field name is passed to findRequiredView, which uses it to describe a missing
        // view. Each cast assumes that the layout element at that id has the matching type.
        view = finder.findRequiredView(source, R.id.device_power, "field 'mPower'");
        target.mPower = (com.renledex.xiangshui.common.views.SettingItem) view;
        view = finder.findRequiredView(source, R.id.device_version, "field 'mDeviceVersion'");
        target.mDeviceVersion = (com.renledex.xiangshui.common.views.SettingItem) view;
        view = finder.findRequiredView(source, R.id.device_deviceid, "field 'mDeviceID'");
        target.mDeviceID = (com.renledex.xiangshui.common.views.SettingItem) view;
        view = finder.findRequiredView(source, R.id.device_monitor_time, "field 'mDeviceMonitorTime'");
        target.mDeviceMonitorTime = (com.renledex.xiangshui.common.views.SettingItem) view;
        view = finder.findRequiredView(source, R.id.device_use_Course, "field 'mDeviceCourse'");
        target.mDeviceCourse = (com.renledex.xiangshui.common.views.SettingItem) view;
        view = finder.findRequiredView(source, R.id.device_common_question, "field 'mDeviceCommonQuestion'");
        target.mDeviceCommonQuestion = (com.renledex.xiangshui.common.views.SettingItem) view;
        view = finder.findRequiredView(source, R.id.tv_delete_device, "field 'mTvDelete'");
        target.mTvDelete = (TextView) view;
    }

    public static void reset(com.renledex.xiangshui.devices.activitys.SleepDotDetailActivity target) {
        BaseActivity$$ViewInjector.reset(target);
        target.mPower = null;
        target.mDeviceVersion = null;
        target.mDeviceID = null;
        target.mDeviceMonitorTime = null;
        target.mDeviceCourse = null;
        target.mDeviceCommonQuestion = null;
        target.mTvDelete = null;
    }
}
