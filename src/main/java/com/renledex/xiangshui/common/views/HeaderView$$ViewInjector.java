/*
 * Binds the four HeaderView child fields by id through a ButterKnife finder, and reset sets them
 * back to null.
 */
package com.renledex.xiangshui.common.views;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class HeaderView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, com.renledex.xiangshui.common.views.HeaderView target, Object source) {
    // findRequiredView fails with the given field description when the id is absent from the
    // source, so the layout must contain all four ids.
    target.tv_left = (TextView) finder.findRequiredView(source, R.id.header_tv_left, "field 'tv_left'");
    target.tv_title = (TextView) finder.findRequiredView(source, R.id.header_tv_title, "field 'tv_title'");
    target.im_right = (ImageView) finder.findRequiredView(source, R.id.header_im_right, "field 'im_right'");
    target.tv_right = (TextView) finder.findRequiredView(source, R.id.header_tv_right, "field 'tv_right'");
  }

  public static void reset(com.renledex.xiangshui.common.views.HeaderView target) {
    target.tv_left = null;
    target.tv_title = null;
    target.im_right = null;
    target.tv_right = null;
  }
}
