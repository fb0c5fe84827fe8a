/*
 * Wires the fragment to its layout: it looks up the sync text, score bar and no-report text in the
 * source, stores them in the fragment's fields, and sends clicks on the score bar and the
 * no-report text to the fragment's single onClick handler. reset undoes the field assignments.
 */
package com.renledex.xiangshui.reports.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.reports.view.ScoreBar;

public class SyncReportFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.reports.fragments.SyncReportFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_sync, "field 'tvSync'");
    target.tvSync = (TextView) view;
    // The score bar and the no-report text share one click handler, which tells them apart by view
    // id.
    view = finder.findRequiredView(source, R.id.sb_score, "field 'sbScore' and method 'onClick'");
    target.sbScore = (ScoreBar) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.tv_no_report, "field 'tvNoReport' and method 'onClick'");
    target.tvNoReport = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
  }

  /**
   * Reached through ButterKnife.reset in onDestroyView; nulling the fields keeps the fragment from
   * holding on to the destroyed view tree.
   */
  public static void reset(com.renledex.xiangshui.reports.fragments.SyncReportFragment target) {
    target.tvSync = null;
    target.sbScore = null;
    target.tvNoReport = null;
  }
}
