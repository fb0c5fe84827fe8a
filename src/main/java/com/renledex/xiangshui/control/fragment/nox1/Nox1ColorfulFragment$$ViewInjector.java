/*
 * Binds the color wheel and the gradient view of the colorful light layout to the fragment's
 * wmColorful and noxGv fields, and sets both fields back to null on reset.
 */
package com.renledex.xiangshui.control.fragment.nox1;

import android.view.View;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.scenes.view.GradientView;
import com.renledex.xiangshui.scenes.view.WheelMenu;

public class Nox1ColorfulFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.control.fragment.nox1.Nox1ColorfulFragment target, Object source) {
    View view;
    // Each required lookup fails if the id is missing, so both fields are set once inject returns.
    view = finder.findRequiredView(source, R.id.wm_nox_color_wheel, "field 'wmColorful'");
    target.wmColorful = (WheelMenu) view;
    view = finder.findRequiredView(source, R.id.nox_gv, "field 'noxGv'");
    target.noxGv = (GradientView) view;
  }

  public static void reset(com.renledex.xiangshui.control.fragment.nox1.Nox1ColorfulFragment target) {
    target.wmColorful = null;
    target.noxGv = null;
  }
}
