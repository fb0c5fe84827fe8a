/*
 * Binds AboutActivity's version label, update item, terms item and clear-data button to views
 * looked up in a source through ButterKnife's Finder, and makes clicks on the last three call the
 * activity's onClick. Both methods start with BaseActivity's injector, so inherited bindings are
 * set or cleared along with these.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;

public class AboutActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AboutActivity target, Object source) {
    // Inherited fields are bound first, so the lookups below only need to fill fields declared in
    // AboutActivity.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // findRequiredView requires the id to exist in source; if it does not, the quoted text names
    // the field in the error that is raised.
    view = finder.findRequiredView(source, R.id.about_tv_app_version, "field 'tv_app_version'");
    target.tv_app_version = (TextView) view;
    view = finder.findRequiredView(source, R.id.about_item_update, "field 'item_update' and method 'onClick'");
    target.item_update = (SettingItem) view;
    // Each listener passes on the clicked view, so onClick tells these sources apart by getId.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.about_item_terms, "field 'si_term_of_user' and method 'onClick'");
    target.si_term_of_user = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.clear_data, "field 'mBtnClearData' and method 'onClick'");
    target.mBtnClearData = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Only the fields are nulled; the listeners already set on the views stay in place.
   */
  public static void reset(AboutActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.tv_app_version = null;
    target.item_update = null;
    target.si_term_of_user = null;
    target.mBtnClearData = null;
  }
}
