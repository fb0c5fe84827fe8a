/*
 * Binds four views from Nox2WhiteFragment's layout to its package-visible fields by resource ID,
 * and clears them again. inject runs when the view is created and reset runs when the view is torn
 * down.
 */
package com.renledex.xiangshui.scenes.fragments;

import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.scenes.view.WheelMenu;

public class Nox2WhiteFragment$$ViewInjector {
  /**
   * Each lookup goes through findRequiredView, which throws instead of returning null when the ID
   * is absent; the quoted field name appears only in that failure message.
   */
  public static void inject(ButterKnife.Finder finder, final Nox2WhiteFragment target, Object source) {
    target.mFrameLayout = (FrameLayout) finder.findRequiredView(source, R.id.lightset_top_set, "field 'mFrameLayout'");
    target.mColorWheel = (WheelMenu) finder.findRequiredView(source, R.id.wm_white_color_wheel, "field 'mColorWheel'");
    target.mCbLightSwither = (CheckBox) finder.findRequiredView(source, R.id.cb_light_swither, "field 'mCbLightSwither'");
    target.mSeekBar = (SeekBar) finder.findRequiredView(source, R.id.sb_brightness_progress, "field 'mSeekBar'");
  }

  public static void reset(Nox2WhiteFragment target) {
    target.mFrameLayout = null;
    target.mColorWheel = null;
    target.mCbLightSwither = null;
    target.mSeekBar = null;
  }
}
