/*
 * Binds a ReportFragment's views from a source into its fields by resource id. Clicks on the three
 * tab layouts, the sync, share and title views and the retry button all go to the fragment's one
 * onClick. reset nulls every field that inject set, so the fragment keeps no view after teardown.
 */
package com.renledex.xiangshui.reports.fragments;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class ReportFragment$$ViewInjector {
  /**
   * Each findRequiredView call fails with the given description if its id is missing, so the
   * layout must contain every id listed here.
   */
  public static void inject(ButterKnife.Finder finder, final ReportFragment target, Object source) {
    target.ivSysData = (ImageView) finder.findRequiredView(source, R.id.iv_sys_data, "field 'ivSysData'");
    // view is reused for each view that needs both a field and a click listener.
    View view;
    view = finder.findRequiredView(source, R.id.rl_daily_report, "field 'mRlDailyReport' and method 'onClick'");
    target.mRlDailyReport = (LinearLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          // Every listener passes the clicked view, so onClick tells the tabs, sync, share, title
          // and retry apart by that view.
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_week_report, "field 'mRlWeekReport' and method 'onClick'");
    target.mRlWeekReport = (LinearLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_month_report, "field 'mRlMonthReport' and method 'onClick'");
    target.mRlMonthReport = (LinearLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_syn_data, "field 'mRlSynData' and method 'onClick'");
    target.mRlSynData = (RelativeLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_share, "field 'mRlShare' and method 'onClick'");
    target.mRlShare = (RelativeLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // The text and indicator views of the three tabs are bound as plain fields without listeners.
    target.mTvDailyReport = (TextView) finder.findRequiredView(source, R.id.tv_daily_report, "field 'mTvDailyReport'");
    target.mViewDaily = finder.findRequiredView(source, R.id.view_daily, "field 'mViewDaily'");
    target.mTvWeekReport = (TextView) finder.findRequiredView(source, R.id.tv_week_report, "field 'mTvWeekReport'");
    target.mViewWeek = finder.findRequiredView(source, R.id.view_week, "field 'mViewWeek'");
    target.mTvMonthReport = (TextView) finder.findRequiredView(source, R.id.tv_month_report, "field 'mTvMonthReport'");
    target.mViewMonth = finder.findRequiredView(source, R.id.view_month, "field 'mViewMonth'");
    target.mReportWeb = (WebView) finder.findRequiredView(source, R.id.web_report_container, "field 'mReportWeb'");
    target.mWebFialed = (RelativeLayout) finder.findRequiredView(source, R.id.web_no_net, "field 'mWebFialed'");
    target.mNextBt = (Button) finder.findRequiredView(source, R.id.syn_data_next, "field 'mNextBt'");
    target.mPbContainer = (RelativeLayout) finder.findRequiredView(source, R.id.rl_pb_container, "field 'mPbContainer'");
    target.mTvNoNetTips = (TextView) finder.findRequiredView(source, R.id.syn_data_tv_error, "field 'mTvNoNetTips'");
    // The title is bound as a field and also sends its clicks to the same onClick.
    view = finder.findRequiredView(source, R.id.tv_title, "field 'tvTitle' and method 'onClick'");
    target.tvTitle = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    target.headerView = (LinearLayout) finder.findRequiredView(source, R.id.header, "field 'headerView'");
    // The retry button gets only a listener and no field, so reset has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.syn_data_bt_retry, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Clears the same 19 fields that inject assigned; the click listeners stay on the views
   * themselves.
   */
  public static void reset(ReportFragment target) {
    target.ivSysData = null;
    target.mRlDailyReport = null;
    target.mRlWeekReport = null;
    target.mRlMonthReport = null;
    target.mRlSynData = null;
    target.mRlShare = null;
    target.mTvDailyReport = null;
    target.mViewDaily = null;
    target.mTvWeekReport = null;
    target.mViewWeek = null;
    target.mTvMonthReport = null;
    target.mViewMonth = null;
    target.mReportWeb = null;
    target.mWebFialed = null;
    target.mNextBt = null;
    target.mPbContainer = null;
    target.mTvNoNetTips = null;
    target.tvTitle = null;
    target.headerView = null;
  }
}
