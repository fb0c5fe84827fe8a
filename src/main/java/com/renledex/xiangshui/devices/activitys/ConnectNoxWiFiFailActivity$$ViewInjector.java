/*
 * Binds ConnectNoxWiFiFailActivity's view fields to views in its layout and clears them again.
 * inject first runs the base-class binding, then looks up each view by id and casts it to the
 * field's type. reset clears the base fields first, then its own.
 */
package com.renledex.xiangshui.devices.activitys;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class ConnectNoxWiFiFailActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ConnectNoxWiFiFailActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    // Each lookup carries a description naming the field, so an id missing from the inflated
    // layout fails with a message that points at that field.
    target.mIvBack = (ImageView) finder.findRequiredView(source, R.id.iv_back_icon, "field 'mIvBack'");
    target.mTvTitle = (TextView) finder.findRequiredView(source, R.id.view_title1_tv, "field 'mTvTitle'");
    target.ivPic = (SelectableRoundedImageView) finder.findRequiredView(source, R.id.iv_pic, "field 'ivPic'");
    target.tvTips = (TextView) finder.findRequiredView(source, R.id.tv_tips, "field 'tvTips'");
    target.btnGo2Set = (Button) finder.findRequiredView(source, R.id.btn_go2setting, "field 'btnGo2Set'");
  }

  public static void reset(ConnectNoxWiFiFailActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.mIvBack = null;
    target.mTvTitle = null;
    target.ivPic = null;
    target.tvTips = null;
    target.btnGo2Set = null;
  }
}
