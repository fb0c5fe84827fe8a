/*
 * Binds GuideActivity's three views for ButterKnife and unbinds them again: inject first runs the
 * base activity's binding, then looks up each view by id in source and casts it into its field;
 * reset clears the base fields, then nulls the same three.
 */
package com.renledex.xiangshui.splash.activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class GuideActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final GuideActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    // Each lookup fails with the quoted field description if the layout lacks that id.
    view = finder.findRequiredView(source, R.id.tv_welcome, "field 'tvWelcome'");
    target.tvWelcome = (TextView) view;
    view = finder.findRequiredView(source, R.id.btn_ignor, "field 'btIgnor'");
    target.btIgnor = (Button) view;
    view = finder.findRequiredView(source, R.id.btn_add, "field 'btAdd'");
    target.btAdd = (Button) view;
  }

  public static void reset(GuideActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.tvWelcome = null;
    target.btIgnor = null;
    target.btAdd = null;
  }
}
