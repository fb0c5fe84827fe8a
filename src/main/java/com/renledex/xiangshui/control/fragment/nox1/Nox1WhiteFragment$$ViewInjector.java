/*
 * Binds the white color wheel in the white light layout to the fragment's mWhiteWm field on inject
 * and sets that field back to null on reset.
 */
package com.renledex.xiangshui.control.fragment.nox1;

import android.view.View;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.scenes.view.WheelMenu;

public class Nox1WhiteFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.control.fragment.nox1.Nox1WhiteFragment target, Object source) {
    View view;
    // Fails if the layout lacks this id, so mWhiteWm is set after inject.
    view = finder.findRequiredView(source, R.id.wm_white_color_wheel, "field 'mWhiteWm'");
    target.mWhiteWm = (WheelMenu) view;
  }

  public static void reset(com.renledex.xiangshui.control.fragment.nox1.Nox1WhiteFragment target) {
    target.mWhiteWm = null;
  }
}
