/*
 * Binds the pairing guide activity's views and click handlers from a view source. The base
 * activity's binding runs first, so inherited fields are set as well. inject looks up the picture
 * and tips views as required views and sends clicks on the next button and on the already-paired
 * text to the activity's single onClick, which tells them apart by view id.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class BluetoothPairingGuideActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final BluetoothPairingGuideActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    target.ivPic = (ImageView) finder.findRequiredView(source, R.id.iv_pic, "field 'ivPic'");
    target.tvTips = (TextView) finder.findRequiredView(source, R.id.tv_tips, "field 'tvTips'");
    finder.findRequiredView(source, R.id.btn_next, "method 'onClick'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
    finder.findRequiredView(source, R.id.tv_paired, "method 'onClick'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View view
        ) {
          target.onClick(view);
        }
      });
  }

  /**
   * Clears the base activity's bindings, then the two fields set here. The click listeners stay on
   * their views.
   */
  public static void reset(BluetoothPairingGuideActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.ivPic = null;
    target.tvTips = null;
  }
}
