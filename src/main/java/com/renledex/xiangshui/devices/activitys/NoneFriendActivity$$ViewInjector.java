/*
 * Binds NoneFriendActivity's header, image, tips text and add button after the base activity's
 * views, and reset nulls the same fields after the base reset. No click listeners are set here;
 * the activity attaches the add button's listener itself.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.HeaderView;

public class NoneFriendActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.NoneFriendActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // Each lookup throws if source lacks the id, and names the field in the message.
    view = finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.mHeader = (HeaderView) view;
    view = finder.findRequiredView(source, R.id.iv_winner, "field 'mIv'");
    target.mIv = (ImageView) view;
    view = finder.findRequiredView(source, R.id.tv_tips, "field 'mTvTips'");
    target.mTvTips = (TextView) view;
    view = finder.findRequiredView(source, R.id.bt_add_friend, "field 'mBtAdd'");
    target.mBtAdd = (Button) view;
  }

  public static void reset(com.renledex.xiangshui.devices.activitys.NoneFriendActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.mHeader = null;
    target.mIv = null;
    target.mTvTips = null;
    target.mBtAdd = null;
  }
}
