/*
 * Binds four views of AromaLightTimingOpenActivity after the base injector has bound inherited
 * fields: the swipe-menu timing list, a no-network picture and text, and the empty-timing
 * container. No listeners are attached. reset clears the base bindings first and then nulls these
 * four fields.
 */
package com.renledex.xiangshui.control.activity;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class AromaLightTimingOpenActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, com.renledex.xiangshui.control.activity.AromaLightTimingOpenActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    // Each lookup fails with a message naming its field if the id is missing, so the source layout
    // must hold all four ids.
    target.mAromaTimingList = (SwipeMenuListView) finder.findRequiredView(source, R.id.aroma_timing_list, "field 'mAromaTimingList'");
    target.mNoNetPic = (ImageView) finder.findRequiredView(source, R.id.no_net_pic, "field 'mNoNetPic'");
    target.mNoNetTv = (TextView) finder.findRequiredView(source, R.id.no_net_tv, "field 'mNoNetTv'");
    target.mNoAromaTiming = (RelativeLayout) finder.findRequiredView(source, R.id.no_aroma_timing, "field 'mNoAromaTiming'");
  }

  public static void reset(com.renledex.xiangshui.control.activity.AromaLightTimingOpenActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.mAromaTimingList = null;
    target.mNoNetPic = null;
    target.mNoNetTv = null;
    target.mNoAromaTiming = null;
  }
}
