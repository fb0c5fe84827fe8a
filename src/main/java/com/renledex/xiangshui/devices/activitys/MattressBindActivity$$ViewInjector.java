/*
 * Binds the mattress binding screen's views to MattressBindActivity's fields and sends clicks on
 * the fail-reason text, the retry button and the cancel view to the activity's single onClick. The
 * base activity's views are bound first. reset later clears the same fields after the base reset
 * has run. inject needs the layout to be set already, because every lookup here is required.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.reports.view.ScoreBar;

public class MattressBindActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.MattressBindActivity target, Object source) {
    // The base injector fills the fields that BaseActivity declares. Without this call those
    // fields would stay null, even though the subclass fields below are bound.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // findRequiredView throws when source has no view with this id. The quoted text names the
    // field in that error, so a missing id in the layout fails here at once.
    view = finder.findRequiredView(source, R.id.iv_fail, "field 'mImFail'");
    target.mImFail = (ImageView) view;
    view = finder.findRequiredView(source, R.id.cv_progress, "field 'mCvProgress'");
    target.mCvProgress = (ScoreBar) view;
    view = finder.findRequiredView(source, R.id.tv_progress_title, "field 'mTvProgressTitle'");
    target.mTvProgressTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_progress_msg, "field 'mTvProgressMsg'");
    target.mTvProgressMsg = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_see_fail_reason, "field 'mTvSeeFailReason' and method 'onClick'");
    target.mTvSeeFailReason = (TextView) view;
    // All three listeners forward to the same target.onClick, which tells the views apart by their
    // id. Adding a clickable view means adding both a case there and a listener here.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_retry, "field 'mBtnRetry' and method 'onClick'");
    target.mBtnRetry = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tv_cancel, "field 'cancelView' and method 'onClick'");
    // cancelView is declared as a plain View, so it needs no cast, but it still takes the shared
    // click listener below.
    target.cancelView = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  public static void reset(com.renledex.xiangshui.devices.activitys.MattressBindActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    // Nulling every field bound in inject drops the activity's references to the views. The base
    // fields were already cleared by the call above.
    target.mImFail = null;
    target.mCvProgress = null;
    target.mTvProgressTitle = null;
    target.mTvProgressMsg = null;
    target.mTvSeeFailReason = null;
    target.mBtnRetry = null;
    target.cancelView = null;
  }
}
