/*
 * Binds the views of a SwitchAlbumActivity layout to the activity's fields and clears them again.
 * inject runs the base activity's injector first, then looks up each id in the source and casts
 * the result to the field's type. reset clears the base fields first, then these seven. Each
 * lookup is required, and the string passed with it names the field for the library's message when
 * that id is absent.
 */
package com.renledex.xiangshui.devices.activitys;

import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.pullRefresh.PullToRefreshLayout;

public class SwitchAlbumActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SwitchAlbumActivity target, Object source) {
    // Base fields are bound before the subclass fields, so a missing base view stops injection
    // before any album view is assigned.
    BaseActivity$$ViewInjector.inject(finder, target, source);
    // The casts must match the widget types declared in the layout for these ids, or injection
    // fails at runtime.
    target.mTopLv = (ListView) finder.findRequiredView(source, R.id.edite_album_lv_current, "field 'mTopLv'");
    target.mMoreLv = (ListView) finder.findRequiredView(source, R.id.edite_album_lv_more, "field 'mMoreLv'");
    target.mPtrl = (PullToRefreshLayout) finder.findRequiredView(source, R.id.switch_wireless_ptrl, "field 'mPtrl'");
    target.mTopNum = (TextView) finder.findRequiredView(source, R.id.tv_top_title, "field 'mTopNum'");
    target.mRefresh = (Button) finder.findRequiredView(source, R.id.bt_refresh, "field 'mRefresh'");
    target.mNodataView = (RelativeLayout) finder.findRequiredView(source, R.id.rl_no_data_view, "field 'mNodataView'");
    target.mHelp = (TextView) finder.findRequiredView(source, R.id.tv_help, "field 'mHelp'");
  }

  public static void reset(SwitchAlbumActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.mTopLv = null;
    target.mMoreLv = null;
    target.mPtrl = null;
    target.mTopNum = null;
    target.mRefresh = null;
    target.mNodataView = null;
    target.mHelp = null;
  }
}
