/*
 * Binds the main screen's menu RadioGroup and its four RadioButtons from the layout into
 * MainActivity's fields, and clears them again. Both inject and reset run the BaseActivity binder
 * first, so inherited views are handled in the same call; reset then nulls the five fields set
 * here.
 */
package com.renledex.xiangshui;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;

import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class MainActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.MainActivity target, Object source) {
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    // findRequiredView throws when the id is absent from source, and the quoted field name only
    // labels that error; the cast on the next line fails if the view is not a RadioGroup.
    view = finder.findRequiredView(source, R.id.main_rg_menus, "field 'rg_menus'");
    target.rg_menus = (RadioGroup) view;
    view = finder.findRequiredView(source, R.id.main_menu_dt_scene, "field 'rbScene'");
    target.rbScene = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.main_menu_dt_reports, "field 'rbReport'");
    target.rbReport = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.main_menu_dt_control, "field 'rbFound'");
    target.rbFound = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.main_menu_dt_mine, "field 'rbMine'");
    target.rbMine = (RadioButton) view;
  }

  public static void reset(com.renledex.xiangshui.MainActivity target) {
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.reset(target);
    target.rg_menus = null;
    target.rbScene = null;
    target.rbReport = null;
    target.rbFound = null;
    target.rbMine = null;
  }
}
