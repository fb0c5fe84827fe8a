/*
 * Binds the firmware update screen's views into the activity's fields and releases them again.
 * inject first lets the base activity's injector bind its own views, then looks up five required
 * views by ID and casts each into its field. reset runs in the same order and nulls those same
 * fields.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class FirmwareUpdateActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.scenes.activitys.FirmwareUpdateActivity target, Object source) {
    // The base class's views are bound before this screen's five, so the inherited fields are
    // filled as well.
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    // The description string is handed to findRequiredView so that a missing view can be reported
    // by its field name.
    view = finder.findRequiredView(source, R.id.firmwar_update_iv, "field 'mIvFirmwar'");
    target.mIvFirmwar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.firmwar_update_tv_title, "field 'mTvTitle'");
    target.mTvTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.firmwar_update_tv_desc, "field 'mTvDesc'");
    target.mTvDesc = (TextView) view;
    view = finder.findRequiredView(source, R.id.bt_update, "field 'mBtUpdate'");
    target.mBtUpdate = (Button) view;
    view = finder.findRequiredView(source, R.id.firmear_update_content, "field 'mTvContent'");
    target.mTvContent = (TextView) view;
  }

  public static void reset(com.renledex.xiangshui.scenes.activitys.FirmwareUpdateActivity target) {
    // Clears the base fields first, mirroring inject, then nulls the five fields so the views are
    // no longer held.
    BaseActivity$$ViewInjector.reset(target);
    target.mIvFirmwar = null;
    target.mTvTitle = null;
    target.mTvDesc = null;
    target.mBtUpdate = null;
    target.mTvContent = null;
  }
}
