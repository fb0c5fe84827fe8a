/*
 * Binds a friend-list row's avatar image and name label onto its view holder by required view ID;
 * reset nulls both so the holder no longer points at the row's views.
 */
package com.renledex.xiangshui.mine.activitys;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class FriendCenterActivity$FriendAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final FriendCenterActivity.FriendAdapter.ViewHolder target, Object source) {
    target.im_icon = (ImageView) finder.findRequiredView(source, R.id.friend_request_item_im_icon, "field 'im_icon'");
    target.tv_name = (TextView) finder.findRequiredView(source, R.id.friend_request_item_tv_name, "field 'tv_name'");
  }

  public static void reset(FriendCenterActivity.FriendAdapter.ViewHolder target) {
    target.im_icon = null;
    target.tv_name = null;
  }
}
