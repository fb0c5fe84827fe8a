/*
 * Binds FriendMainWebActivity's portrait, name and three report rows into its fields, after
 * running the base activity's binding. Clicks on those rows and on the detail row are sent to its
 * onClick. The detail row is wired only for clicks and is never stored, so reset clears the five
 * stored fields plus the base ones.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;

public class FriendMainWebActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final FriendMainWebActivity target, Object source) {
    // The base activity's views are bound first.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.friend_main_web_im_portrait, "field 'im_portrait'");
    target.im_portrait = (ImageView) view;
    view = finder.findRequiredView(source, R.id.mine_tv_username, "field 'tv_friend_name'");
    target.tv_friend_name = (TextView) view;
    // Each report row is both stored and given a listener that forwards the clicked view to
    // target.onClick, where its id picks the report.
    view = finder.findRequiredView(source, R.id.si_friend_daily_report, "field 'mItemDayReport' and method 'onClick'");
    target.mItemDayReport = (SettingItem) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.si_friend_week_report, "field 'mItemWeekReport' and method 'onClick'");
    target.mItemWeekReport = (SettingItem) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.si_friend_month_report, "field 'mItemMonthReport' and method 'onClick'");
    target.mItemMonthReport = (SettingItem) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // The description names only the method because no field holds this view; the listener is its
    // only binding.
    view = finder.findRequiredView(source, R.id.si_friend_detail, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Clears the base fields and then the five fields set in inject.
   * FriendMainWebActivity.showReportItem null-checks the report rows because of this.
   */
  public static void reset(FriendMainWebActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.im_portrait = null;
    target.tv_friend_name = null;
    target.mItemDayReport = null;
    target.mItemWeekReport = null;
    target.mItemMonthReport = null;
  }
}
