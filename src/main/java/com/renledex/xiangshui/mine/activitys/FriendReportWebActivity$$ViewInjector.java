/*
 * Binds the activity's three view fields to views found by id in the given source, after the base
 * activity's own bindings have run, and reset sets the same fields back to null after the base
 * reset.
 */
package com.renledex.xiangshui.mine.activitys;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class FriendReportWebActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.mine.activitys.FriendReportWebActivity target, Object source) {
        com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.inject(finder, target, source);
        // findRequiredView fails when the id is not present; the quoted text names the field in
        // that failure message.
        target.mReportWeb = (WebView) finder.findRequiredView(source, R.id.friend_report, "field 'mReportWeb'");
        target.mWebFialed = (RelativeLayout) finder.findRequiredView(source, R.id.web_no_net, "field 'mWebFialed'");
        target.mNextBt = (Button) finder.findRequiredView(source, R.id.syn_data_next, "field 'mNextBt'");
    }

    public static void reset(com.renledex.xiangshui.mine.activitys.FriendReportWebActivity target) {
        // Base fields are cleared first here, matching the order in which inject filled them.
        com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.reset(target);
        target.mReportWeb = null;
        target.mWebFialed = null;
        target.mNextBt = null;
    }
}
