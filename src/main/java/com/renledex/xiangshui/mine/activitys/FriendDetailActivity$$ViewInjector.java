/*
 * Binds FriendDetailActivity's layout views into its fields and sends clicks on the operation
 * button to its onClick, after the base activity's own binding has run; reset clears the same
 * fields.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;

public class FriendDetailActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final FriendDetailActivity target, Object source) {
    // The base class's views are bound before this subclass's fields.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.friend_detail_si_nickname, "field 'item_nickname'");
    target.item_nickname = (SettingItem) view;
    view = finder.findRequiredView(source, R.id.friend_detail_si_remarkname, "field 'item_remarkname'");
    target.item_remarkname = (SettingItem) view;
    // The description names both the field and the handler, so a missing view reports which
    // binding needed it.
    view = finder.findRequiredView(source, R.id.friend_detail_tv_operation, "field 'tv_operation' and method 'onClick'");
    target.tv_operation = (Button) view;
    // target is final because this listener captures it; each click passes the clicked view on to
    // target.onClick.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.head_view, "field 'headerView'");
    target.headerView = (HeaderView) view;
  }

  /**
   * Clears the base fields and then each field that inject set.
   */
  public static void reset(FriendDetailActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.item_nickname = null;
    target.item_remarkname = null;
    target.tv_operation = null;
    target.headerView = null;
  }
}
