/*
 * Binds the friend report screen's header, navigation icons, date label and pager from a source
 * view tree onto FriendReportActivity's fields, and sends clicks on six of those views to the
 * activity's single onClick. inject binds the BaseActivity fields first, then this screen's own
 * views. reset works in the same order, then clears each field so the activity no longer holds
 * views. The activity reaches these methods through ButterKnife.inject in init and
 * ButterKnife.reset in onDestroy.
 */
package com.renledex.xiangshui.reports.activitys;

import android.view.View;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class FriendReportActivity$$ViewInjector {
    /**
     * Each lookup uses findRequiredView, which fails with the quoted field and method description
     * when the id is absent from the source. Each cast fails if the layout uses a different view
     * class for that id.
     */
    public static void inject(ButterKnife.Finder finder, final FriendReportActivity target, Object source) {
        // Superclass bindings come first so that the base fields are set before this screen's
        // fields.
        BaseActivity$$ViewInjector.inject(finder, target, source);

        View view;
        // The header gets no listener; the activity reads its window position and height to place
        // the report type dialog.
        view = finder.findRequiredView(source, R.id.report_header, "field 'headerView'");
        target.headerView = (android.widget.RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onClick'");
        target.ivBack = (android.widget.ImageView) view;
        // Every listener passes the tapped view on, so the activity's onClick can switch on its
        // id.
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                }
        );
        view = finder.findRequiredView(source, R.id.tv_title, "field 'tvTitle' and method 'onClick'");
        target.tvTitle = (android.widget.TextView) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                }
        );
        view = finder.findRequiredView(source, R.id.iv_more, "field 'ivMore' and method 'onClick'");
        target.ivMore = (android.widget.ImageView) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                }
        );
        view = finder.findRequiredView(source, R.id.iv_calendar, "field 'ivCalendar' and method 'onClick'");
        target.ivCalendar = (android.widget.ImageView) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                }
        );
        view = finder.findRequiredView(source, R.id.iv_pre, "field 'ivPre' and method 'onClick'");
        target.ivPre = (android.widget.ImageView) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                }
        );
        // The date label is bound for display only and has no click handler.
        view = finder.findRequiredView(source, R.id.tv_date, "field 'tvDate'");
        target.tvDate = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.iv_next, "field 'ivNext' and method 'onClick'");
        target.ivNext = (android.widget.ImageView) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                }
        );
        // The pager must be a CustomViewPager, not just any ViewPager, or the cast fails.
        view = finder.findRequiredView(source, R.id.viewpage, "field 'viewPager'");
        target.viewPager = (com.renledex.xiangshui.common.views.CustomViewPager) view;
    }

    /**
     * Undoes inject: resets the base bindings, then nulls every field that inject set on this
     * screen.
     */
    public static void reset(FriendReportActivity target) {
        BaseActivity$$ViewInjector.reset(target);

        target.headerView = null;
        target.ivBack = null;
        target.tvTitle = null;
        target.ivMore = null;
        target.ivCalendar = null;
        target.ivPre = null;
        target.tvDate = null;
        target.ivNext = null;
        target.viewPager = null;
    }
}
