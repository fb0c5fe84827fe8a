/*
 * Binds the tab fragment's frame container, its three menu radio buttons and their RadioGroup to
 * its fields, and clears them again on reset.
 */
package com.renledex.xiangshui.control.fragment.aroma;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

/**
 * No listeners are attached here, so target need not be final. The fragment registers itself on
 * the RadioGroup after injection.
 */
public class SleepAromaLightFragment$$ViewInjector {
  /**
   * A missing id makes findRequiredView throw with the quoted field description, and fields
   * already assigned stay set.
   */
  public static void inject(ButterKnife.Finder finder, SleepAromaLightFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fl_container_aroma, "field 'mFlContainerAroma'");
    target.mFlContainerAroma = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.aroma_light_control, "field 'mAromaLightControl'");
    target.mAromaLightControl = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.aroma_light_sleep_help, "field 'mAromaLightSleepHelp'");
    target.mAromaLightSleepHelp = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.aroma_light_atmosphere, "field 'mAromaLightAtmosphere'");
    target.mAromaLightAtmosphere = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.aroma_rg_menus, "field 'mAromaRgMenus'");
    target.mAromaRgMenus = (RadioGroup) view;
  }

  /**
   * Nulls the five fields that inject set. The fragment reaches this through ButterKnife.reset in
   * onDestroyView.
   */
  public static void reset(SleepAromaLightFragment target) {
    target.mFlContainerAroma = null;
    target.mAromaLightControl = null;
    target.mAromaLightSleepHelp = null;
    target.mAromaLightAtmosphere = null;
    target.mAromaRgMenus = null;
  }
}
