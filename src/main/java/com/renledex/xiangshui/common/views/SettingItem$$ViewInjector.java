/*
 * Binds the six child views of a SettingItem by resource id into its package-private fields, and
 * clears them again. inject looks up each id through the Finder in source, casts the view to the
 * field's type and stores it; reset sets every one of those fields back to null.
 */
package com.renledex.xiangshui.common.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class SettingItem$$ViewInjector {
  /**
   * findRequiredView fails when source has no view with the id, and its description string names
   * the field in that failure; a view of another type fails at the cast instead.
   */
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.common.views.SettingItem target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.setting_item_icon, "field 'im_icon'");
    target.im_icon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.setting_item_title, "field 'tv_title'");
    target.tv_title = (TextView) view;
    view = finder.findRequiredView(source, R.id.setting_item_et_subtitle, "field 'et_subtitle'");
    target.et_subtitle = (NoEmojiEditText) view;
    view = finder.findRequiredView(source, R.id.setting_item_accessory, "field 'im_accessory'");
    target.im_accessory = (ImageView) view;
    view = finder.findRequiredView(source, R.id.setting_item_subicon, "field 'im_subicon'");
    target.im_subicon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.setting_item_tv_subtitle, "field 'tv_subtitle'");
    target.tv_subtitle = (TextView) view;
  }

  public static void reset(com.renledex.xiangshui.common.views.SettingItem target) {
    target.im_icon = null;
    target.tv_title = null;
    target.et_subtitle = null;
    target.im_accessory = null;
    target.im_subicon = null;
    target.tv_subtitle = null;
  }
}
