/*
 * Binds and unbinds the views of SelectDeviceActivity2. inject runs the base activity's injector
 * first, then looks up four views by id and casts them into the activity's fields. reset clears
 * the base fields and then sets the same four to null, so the activity no longer holds its views.
 */
package com.renledex.xiangshui.devices.activitys;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class SelectDeviceActivity2$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.SelectDeviceActivity2 target, Object source) {
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.inject(finder, target, source);
    // findRequiredView fails with the quoted field description when the id is missing, so the
    // layout must contain all four ids.
    target.mListView = (com.renledex.xiangshui.devices.views.ListViewInScrollview) finder.findRequiredView(source, R.id.lv_devices, "field 'mListView'");
    target.mNoNetLayout = finder.findRequiredView(source, R.id.layout_no_netWork, "field 'mNoNetLayout'");
    target.mBtRetry = (android.widget.Button) finder.findRequiredView(source, R.id.album_detail_bt_retry, "field 'mBtRetry'");
    target.mIvBack = (android.widget.ImageView) finder.findRequiredView(source, R.id.iv_back_icon, "field 'mIvBack'");
  }

  public static void reset(com.renledex.xiangshui.devices.activitys.SelectDeviceActivity2 target) {
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.reset(target);
    target.mListView = null;
    target.mNoNetLayout = null;
    target.mBtRetry = null;
    target.mIvBack = null;
  }
}
