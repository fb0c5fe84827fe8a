/*
 * Binds the upgrade screen's views into a Nox2WUpgradeActivity and removes those bindings again.
 * inject first lets the BaseActivity injector bind the inherited fields. It then looks up each
 * view by resource id, casts it to the field's type and stores it. For the three tappable views it
 * attaches listeners that forward to the activity's single onClick. reset nulls the same fields
 * after the base reset, so the activity no longer references the views.
 */
package com.renledex.xiangshui.common.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.reports.view.ScoreBar;

public class Nox2WUpgradeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final Nox2WUpgradeActivity target, Object source) {
    // The base injector runs first so inherited views are bound before this screen's views.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    // findRequiredView fails when the id is absent from the inflated layout, and the text names
    // the field in that error.
    target.mIvFail = (ImageView) finder.findRequiredView(source, R.id.iv_fail, "field 'mIvFail'");
    target.mCvProgress = (ScoreBar) finder.findRequiredView(source, R.id.cv_progress, "field 'mCvProgress'");
    target.mTvProgressTitle = (TextView) finder.findRequiredView(source, R.id.tv_progress_title, "field 'mTvProgressTitle'");
    target.mTvProgressMsg = (TextView) finder.findRequiredView(source, R.id.tv_progress_msg, "field 'mTvProgressMsg'");
    // One local is reused for the three clickable views, since each needs both a field assignment
    // and a listener.
    View view;
    view = finder.findRequiredView(source, R.id.tv_see_fail_reason, "field 'mTvSeeFailReason' and method 'onClick'");
    target.mTvSeeFailReason = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View view) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_ok, "field 'mBtnOk' and method 'onClick'");
    target.mBtnOk = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View view) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_next_time, "field 'mBtnNextTime' and method 'onClick'");
    target.mBtnNextTime = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View view) {
          target.onClick(view);
        }
      });
  }

  /**
   * Clears exactly the fields that inject set, after the base class clears its own.
   */
  public static void reset(Nox2WUpgradeActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.mIvFail = null;
    target.mCvProgress = null;
    target.mTvProgressTitle = null;
    target.mTvProgressMsg = null;
    target.mTvSeeFailReason = null;
    target.mBtnOk = null;
    target.mBtnNextTime = null;
  }
}
