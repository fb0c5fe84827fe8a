/*
 * Binds ClockListActivity's header, swipe list, add icon and empty-alarm layout by view id into
 * its fields, after BaseActivity's own bindings; reset clears them, base first.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.medicaSwipeMenuListView.MedicaSwipMenuListView;

public class ClockListActivity$$ViewInjector {
  /**
   * The last argument names the target field for the library's error message when the view is
   * missing.
   */
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.scenes.activitys.ClockListActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    target.mHeadView = (HeaderView) finder.findRequiredView(source, R.id.clock_list_head_view, "field 'mHeadView'");
    target.mList = (MedicaSwipMenuListView) finder.findRequiredView(source, R.id.clock_list_lv, "field 'mList'");
    target.ivAdd = (ImageView) finder.findRequiredView(source, R.id.iv_add, "field 'ivAdd'");
    target.rlNoAlarm = (RelativeLayout) finder.findRequiredView(source, R.id.no_alarm, "field 'rlNoAlarm'");
  }

  /**
   * Nulls the fields so the activity no longer holds its views.
   */
  public static void reset(com.renledex.xiangshui.scenes.activitys.ClockListActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.mHeadView = null;
    target.mList = null;
    target.ivAdd = null;
    target.rlNoAlarm = null;
  }
}
