/*
 * Binds and unbinds the views of SleepTheme2Activity. inject first lets the base activity's
 * injector bind its own views, then looks up the retry button and the pull-to-refresh list by id
 * and stores them in the activity's fields. reset clears the base fields first, then nulls both of
 * these.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.mine.views.pull2refressview.PullToRefreshListView;

public class SleepTheme2Activity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.scenes.activitys.SleepTheme2Activity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // findRequiredView fails when the id is absent, and the quoted text names the field in that
    // failure.
    view = finder.findRequiredView(source, R.id.album_detail_bt_retry, "field 'btRefresh'");
    target.btRefresh = (Button) view;
    view = finder.findRequiredView(source, R.id.sleep_theme_lv, "field 'themeList'");
    target.themeList = (PullToRefreshListView) view;
  }

  public static void reset(com.renledex.xiangshui.scenes.activitys.SleepTheme2Activity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.btRefresh = null;
    target.themeList = null;
  }
}
