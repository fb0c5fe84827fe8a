/*
 * Binds NoxSetActivity's content container and its four tab views onto the activity's fields, and
 * clears them again on reset. The base activity's bindings are handled first in both directions.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.scenes.view.CombinationView;

public class NoxSetActivity$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, NoxSetActivity activity, Object source)
  {
    BaseActivity$$ViewInjector.inject(finder, activity, source);
    // findRequiredView raises an error that quotes the given field text if the id is missing from
    // the inflated layout, so each of these five views must exist there.
    activity.mFrameLayout = ((FrameLayout)finder.findRequiredView(source, R.id.framelayout_noxset_container, "field 'mFrameLayout'"));
    activity.mWhite = ((CombinationView)finder.findRequiredView(source, R.id.cv_white_light, "field 'mWhite'"));
    activity.mColorfulCv = ((CombinationView)finder.findRequiredView(source, R.id.cv_colorful, "field 'mColorfulCv'"));
    activity.mMoreCv = ((CombinationView)finder.findRequiredView(source, R.id.cv_more, "field 'mMoreCv'"));
    activity.mSetCv = ((CombinationView)finder.findRequiredView(source, R.id.cv_set, "field 'mSetCv'"));
  }

  public static void reset(NoxSetActivity activity)
  {
    BaseActivity$$ViewInjector.reset(activity);
    // Nulling the fields drops the references so the activity no longer holds these views after
    // reset.
    activity.mFrameLayout = null;
    activity.mWhite = null;
    activity.mColorfulCv = null;
    activity.mMoreCv = null;
    activity.mSetCv = null;
  }
}
