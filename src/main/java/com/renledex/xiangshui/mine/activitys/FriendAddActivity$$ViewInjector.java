/*
 * Wires the add-friend screen's views into the activity. inject runs the base activity's binding
 * first, then assigns the account field and the tips label by required view ID, and sends clicks
 * on the search icon to the activity's onClick. reset clears the base bindings and then nulls both
 * fields.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class FriendAddActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.mine.activitys.FriendAddActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    target.et_account = (EditText) finder.findRequiredView(source, R.id.friend_add_et_account, "field 'et_account'");
    target.tv_addFriendTips = (TextView) finder.findRequiredView(source, R.id.add_friend_tips, "field 'tv_addFriendTips'");
    // The search icon is not kept in a field, so reset has nothing to null for it and only its
    // click listener refers back to the activity.
    view = finder.findRequiredView(source, R.id.friend_add_im_search, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0
          );
        }
      });
  }

  public static void reset(com.renledex.xiangshui.mine.activitys.FriendAddActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.et_account = null;
    target.tv_addFriendTips = null;
  }
}
