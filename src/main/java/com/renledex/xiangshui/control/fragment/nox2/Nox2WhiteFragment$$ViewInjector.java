/*
 * Binds the white-light fragment's wheel field to its view by id, and reset clears it.
 */
package com.renledex.xiangshui.control.fragment.nox2;

import android.view.View;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.scenes.view.WheelMenu;

public class Nox2WhiteFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final Nox2WhiteFragment target, Object source) {
    View view;
    // findRequiredView fails if the layout lacks this id; the string names the field in that
    // error.
    view = finder.findRequiredView(source, R.id.wm_white_color_wheel, "field 'mWhiteWm'");
    target.mWhiteWm = (WheelMenu) view;
  }

  public static void reset(Nox2WhiteFragment target) {
    target.mWhiteWm = null;
  }
}
