/*
 * Binds the views in Nox2WConfigurationActivity's layout to its fields and sends clicks on three
 * of them to its onClick, after the BaseActivity bindings run first; reset clears the same fields
 * again.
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

// Generated code from Butter Knife. Do not modify!
public class Nox2WConfigurationActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final Nox2WConfigurationActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    // If an id is absent from the layout, findRequiredView fails with the quoted description, so
    // every id listed here must exist.
    target.mImFail = (ImageView) finder.findRequiredView(source, R.id.iv_fail, "field 'mImFail'");
    target.mCvProgress = (ScoreBar) finder.findRequiredView(source, R.id.cv_progress, "field 'mCvProgress'");
    target.mTvProgressTitle = (TextView) finder.findRequiredView(source, R.id.tv_progress_title, "field 'mTvProgressTitle'");
    target.mTvProgressMsg = (TextView) finder.findRequiredView(source, R.id.tv_progress_msg, "field 'mTvProgressMsg'");
    // The fail-reason link, the retry button and the cancel view are each stored in a field and
    // forwarded to the same target.onClick, which receives the clicked view.
    View view;
    view = finder.findRequiredView(source, R.id.tv_see_fail_reason, "field 'mTvSeeFailReason' and method 'onClick'");
    target.mTvSeeFailReason = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_retry, "field 'mBtnRetry' and method 'onClick'");
    target.mBtnRetry = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tv_cancel, "field 'cancelView' and method 'onClick'");
    target.cancelView = view;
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
   * After the base reset, nulls each field that inject set; the click listeners stay on the views.
   */
  public static void reset(Nox2WConfigurationActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.mImFail = null;
    target.mCvProgress = null;
    target.mTvProgressTitle = null;
    target.mTvProgressMsg = null;
    target.mTvSeeFailReason = null;
    target.mBtnRetry = null;
    target.cancelView = null;
  }
}
