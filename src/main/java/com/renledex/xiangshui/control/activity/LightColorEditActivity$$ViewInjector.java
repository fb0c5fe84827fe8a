/*
 * Binds the light colour edit screen's views to their fields and wires click handling, then clears
 * those fields again on reset. inject first runs the base activity's binding and then looks up
 * each view by id in source through the finder. Each of the five colour circles gets a listener
 * that forwards the click to the activity's own onClick. reset mirrors inject, calling the base
 * reset first and then nulling every field that inject set. A field added to one method therefore
 * has to be added to the other as well.
 */
package com.renledex.xiangshui.control.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.control.view.SmallCircleView;
import com.renledex.xiangshui.scenes.view.GradientView;
import com.renledex.xiangshui.scenes.view.WheelMenu;

public  class LightColorEditActivity$$ViewInjector {
  /**
   * source is the object the finder searches for views, and target is the activity whose fields
   * are filled in.
   */
  public static void inject(ButterKnife.Finder finder, final LightColorEditActivity target, Object source) {
    // Runs first so the fields declared in the base activity are bound before this screen's own
    // fields.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    // Reused for each clickable view, which needs both a field assignment and a listener.
    View view;
    // findRequiredView fails when the id is not found, and the quoted text names the field in that
    // failure message.
    target.mStatusContainer = (FrameLayout) finder.findRequiredView(source, R.id.lightset_top_set, "field 'mStatusContainer'");
    // The five colour slots each bind the same trio of views (wheel menu, gradient view and
    // container) under ids suffixed 01 to 05.
    target.wheelMenu01 = (WheelMenu) finder.findRequiredView(source, R.id.wheelMenu_01, "field 'wheelMenu01'");
    target.lightsetGv01 = (GradientView) finder.findRequiredView(source, R.id.lightset_gv_01, "field 'lightsetGv01'");
    target.lightsetRlContainer01 = (RelativeLayout) finder.findRequiredView(source, R.id.lightset_rl_container_01, "field 'lightsetRlContainer01'");
    target.wheelMenu02 = (WheelMenu) finder.findRequiredView(source, R.id.wheelMenu_02, "field 'wheelMenu02'");
    target.lightsetGv02 = (GradientView) finder.findRequiredView(source, R.id.lightset_gv_02, "field 'lightsetGv02'");
    target.lightsetRlContainer02 = (RelativeLayout) finder.findRequiredView(source, R.id.lightset_rl_container_02, "field 'lightsetRlContainer02'");
    target.wheelMenu03 = (WheelMenu) finder.findRequiredView(source, R.id.wheelMenu_03, "field 'wheelMenu03'");
    target.lightsetGv03 = (GradientView) finder.findRequiredView(source, R.id.lightset_gv_03, "field 'lightsetGv03'");
    target.lightsetRlContainer03 = (RelativeLayout) finder.findRequiredView(source, R.id.lightset_rl_container_03, "field 'lightsetRlContainer03'");
    target.wheelMenu04 = (WheelMenu) finder.findRequiredView(source, R.id.wheelMenu_04, "field 'wheelMenu04'");
    target.lightsetGv04 = (GradientView) finder.findRequiredView(source, R.id.lightset_gv_04, "field 'lightsetGv04'");
    target.lightsetRlContainer04 = (RelativeLayout) finder.findRequiredView(source, R.id.lightset_rl_container_04, "field 'lightsetRlContainer04'");
    target.wheelMenu05 = (WheelMenu) finder.findRequiredView(source, R.id.wheelMenu_05, "field 'wheelMenu05'");
    target.lightsetGv05 = (GradientView) finder.findRequiredView(source, R.id.lightset_gv_05, "field 'lightsetGv05'");
    target.lightsetRlContainer05 = (RelativeLayout) finder.findRequiredView(source, R.id.lightset_rl_container_05, "field 'lightsetRlContainer05'");
    // The description names both the field and the method, since a missing view would break the
    // field binding and the click wiring alike.
    view = finder.findRequiredView(source, R.id.scv_color_1, "field 'scvColor1' and method 'onClick'");
    target.scvColor1 = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.scv_color_2, "field 'scvColor2' and method 'onClick'");
    target.scvColor2 = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.scv_color_3, "field 'scvColor3' and method 'onClick'");
    target.scvColor3 = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.scv_color_4, "field 'scvColor4' and method 'onClick'");
    target.scvColor4 = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.scv_color_5, "field 'scvColor5' and method 'onClick'");
    target.scvColor5 = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      }
    );
  }

  /**
   * Nulls the same 21 fields that inject sets, so the activity holds no references to the views
   * after reset.
   */
  public static void reset(LightColorEditActivity target) {
    // Base fields are cleared first, mirroring the order used in inject.
    BaseActivity$$ViewInjector.reset(target);

    target.mStatusContainer = null;
    target.wheelMenu01 = null;
    target.lightsetGv01 = null;
    target.lightsetRlContainer01 = null;
    target.wheelMenu02 = null;
    target.lightsetGv02 = null;
    target.lightsetRlContainer02 = null;
    target.wheelMenu03 = null;
    target.lightsetGv03 = null;
    target.lightsetRlContainer03 = null;
    target.wheelMenu04 = null;
    target.lightsetGv04 = null;
    target.lightsetRlContainer04 = null;
    target.wheelMenu05 = null;
    target.lightsetGv05 = null;
    target.lightsetRlContainer05 = null;
    // The colour circles' click listeners are left in place here; only the activity's field
    // references are removed.
    target.scvColor1 = null;
    target.scvColor2 = null;
    target.scvColor3 = null;
    target.scvColor4 = null;
    target.scvColor5 = null;
  }
}
