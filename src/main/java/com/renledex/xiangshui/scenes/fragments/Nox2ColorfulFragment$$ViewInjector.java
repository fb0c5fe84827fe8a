/*
 * Binds the five Nox2ColorfulFragment view fields to views found by id in a source, and clears
 * them again. inject casts each required lookup to the field's type and names the field for the
 * finder's missing-view message. reset nulls all five fields and is reached from the fragment's
 * onDestroyView.
 */
package com.renledex.xiangshui.scenes.fragments;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.scenes.view.WheelMenu;

public class Nox2ColorfulFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final Nox2ColorfulFragment target, Object source) {
    target.mFrameLayout = (FrameLayout) finder.findRequiredView(source, R.id.lightset_top_set, "field 'mFrameLayout'");
    target.mColorfulWm = (WheelMenu) finder.findRequiredView(source, R.id.wm_nox2_color_wheel, "field 'mColorfulWm'");
    target.mIvNoLight = (ImageView) finder.findRequiredView(source, R.id.iv_volume, "field 'mIvNoLight'");
    target.mIvBrightness = (ImageView) finder.findRequiredView(source, R.id.iv_brightness, "field 'mIvBrightness'");
    target.mSeekBar = (SeekBar) finder.findRequiredView(source, R.id.sb_brightness_progress, "field 'mSeekBar'");
  }

  public static void reset(Nox2ColorfulFragment target) {
    target.mFrameLayout = null;
    target.mColorfulWm = null;
    target.mIvNoLight = null;
    target.mIvBrightness = null;
    target.mSeekBar = null;
  }
}
