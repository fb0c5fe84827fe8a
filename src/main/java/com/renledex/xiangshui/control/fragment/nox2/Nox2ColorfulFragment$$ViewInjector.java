/*
 * Binds Nox2ColorfulFragment's colour wheel and gradient view from the inflated layout in inject,
 * which ButterKnife.inject reaches from onCreateView. reset nulls both fields and is reached
 * through ButterKnife.reset in onDestroyView.
 */
package com.renledex.xiangshui.control.fragment.nox2;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.scenes.view.GradientView;
import com.renledex.xiangshui.scenes.view.WheelMenu;

public class Nox2ColorfulFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final Nox2ColorfulFragment target, Object source) {
        target.wmColorful = (WheelMenu) finder.findRequiredView(source, R.id.wm_nox_color_wheel, "field 'wmColorful'");
        target.noxGv = (GradientView) finder.findRequiredView(source, R.id.nox_gv, "field 'noxGv'");
    }

    public static void reset(Nox2ColorfulFragment target) {
        target.wmColorful = null;
        target.noxGv = null;
    }
}
