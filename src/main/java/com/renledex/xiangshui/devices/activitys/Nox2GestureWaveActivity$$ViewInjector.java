/*
 * Binds the gesture wave screen's views and click handlers to a Nox2GestureWaveActivity. inject
 * first lets the base class bind its own views, then looks up each required view by id from the
 * source, casts the three option markers and the setting icon to ImageView, and attaches listeners
 * that all forward to the single target.onClick. reset undoes this in the same order, first the
 * parent's bindings, then these four fields.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class Nox2GestureWaveActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final Nox2GestureWaveActivity target, Object source) {
    // The parent's bindings are made first, so views declared on the base activity, such as its
    // header, are already set when this screen's views are bound.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    target.mImChangeScene = (ImageView) finder.findRequiredView(source, R.id.gesture_control_im_change_scene, "field 'mImChangeScene'");
    target.mImChangeMusic = (ImageView) finder.findRequiredView(source, R.id.gesture_control_im_change_music, "field 'mImChangeMusic'");
    target.mImDisable = (ImageView) finder.findRequiredView(source, R.id.gesture_control_im_invalid, "field 'mImDisable'");
    View view;
    // One lookup both fills mImSetting and receives a click listener; the description string is
    // what the finder reports if the id is absent from the layout.
    view = finder.findRequiredView(source, R.id.iv_setting, "field 'mImSetting' and method 'onClick'");
    target.mImSetting = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClick(p0);
        }
      });
    // These three rows get only a listener and no field; onClick tells them apart by view id.
    view = finder.findRequiredView(source, R.id.gesture_control_rl_change_music, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.gesture_control_rl_change_light_color, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.gesture_control_rl_invalid, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onClick(p0);
        }
      });
  }

  public static void reset(Nox2GestureWaveActivity target) {
    // Clears the parent's bindings, then nulls the four references so the activity no longer holds
    // its views.
    BaseActivity$$ViewInjector.reset(target);

    target.mImChangeScene = null;
    target.mImChangeMusic = null;
    target.mImDisable = null;
    target.mImSetting = null;
  }
}
