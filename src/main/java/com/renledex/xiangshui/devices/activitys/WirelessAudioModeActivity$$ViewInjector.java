/*
 * Binds the four wireless-mode views of WirelessAudioModeActivity by resource id, and clears the
 * same four fields on reset, so reset pairs with an earlier inject on the same activity.
 */
package com.renledex.xiangshui.devices.activitys;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class WirelessAudioModeActivity$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, WirelessAudioModeActivity activity, Object source)
    {
        // The base activity's bindings run first, and then the four subclass views are looked up
        // from the same source; the field-name text is passed to findRequiredView for use when a
        // view is not found.
        BaseActivity$$ViewInjector.inject(finder, activity, source);
        activity.mBleIv = ((ImageView)finder.findRequiredView(source, R.id.wireless_ble_iv, "field 'mBleIv'"));
        activity.mBleConnContainer = ((RelativeLayout)finder.findRequiredView(source, R.id.wireless_ble, "field 'mBleConnContainer'"));
        activity.mDlanIv = ((ImageView)finder.findRequiredView(source, R.id.wireless_dlan_iv, "field 'mDlanIv'"));
        activity.mDlanConnContainer = ((RelativeLayout)finder.findRequiredView(source, R.id.wireless_dlan, "field 'mDlanConnContainer'"));
    }

    public static void reset(WirelessAudioModeActivity activity)
    {
        // Mirrors inject: the base fields are cleared first, then the four subclass fields are set
        // to null so the activity keeps no view references after teardown.
        BaseActivity$$ViewInjector.reset(activity);
        activity.mBleIv = null;
        activity.mBleConnContainer = null;
        activity.mDlanIv = null;
        activity.mDlanConnContainer = null;
    }
}
