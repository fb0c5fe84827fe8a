/*
 * Binds ReportTypeDialog's three report-type TextViews by id for ButterKnife. Each view is looked
 * up as required, cast into the matching field, and given a click listener that forwards to the
 * dialog's onClick. reset clears the three fields again.
 */
package com.renledex.xiangshui.reports.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class ReportTypeDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ReportTypeDialog target, Object source) {
    View view;
    // If the layout lacks this id, the lookup fails with the quoted description instead of leaving
    // the field null.
    view = finder.findRequiredView(source, R.id.tv_day_report, "field 'dayReport' and method 'onClick'");
    target.dayReport = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View v
        ) {
          target.onClick(v);
        }
      });
    view = finder.findRequiredView(source, R.id.tv_week_report, "field 'weekReport' and method 'onClick'");
    target.weekReport = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View v
        ) {
          target.onClick(v);
        }
      });
    view = finder.findRequiredView(source, R.id.tv_month_report, "field 'monthReport' and method 'onClick'");
    target.monthReport = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View v
        ) {
          target.onClick(v);
        }
      });
  }

  /**
   * Only the field references are cleared; the click listeners set in inject stay on the views.
   */
  public static void reset(ReportTypeDialog target) {
    target.dayReport = null;
    target.weekReport = null;
    target.monthReport = null;
  }
}
