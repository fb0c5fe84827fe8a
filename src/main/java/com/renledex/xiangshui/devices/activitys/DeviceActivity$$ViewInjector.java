/*
 * Binds DeviceActivity's view fields from a ButterKnife Finder and clears them again in reset.
 * Each lookup uses findRequiredView, so an id missing from the layout fails with the quoted field
 * name in the message. The bound fields and the nulled fields are the same set, so adding a field
 * to one method means adding it to the other.
 */
package com.renledex.xiangshui.devices.activitys;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devices.views.ListViewInScrollview;

public class DeviceActivity$$ViewInjector
{
    
    public static void inject(ButterKnife.Finder finder, final DeviceActivity target, Object source)
    {
        // Base-class fields are bound first, so BaseActivity's views exist before the subclass
        // fields are set.
        BaseActivity$$ViewInjector.inject(finder, target, source);
        target.headerView = ((HeaderView) finder.findRequiredView(source, R.id.header, "field 'headerView'"));
        target.listView = ((ListViewInScrollview) finder.findRequiredView(source, R.id.listView, "field 'listView'"));
        target.emptyView = ((RelativeLayout) finder.findRequiredView(source, R.id.empty_view, "field 'emptyView'"));
        
        target.ivPic = ((ImageView) finder.findRequiredView(source, R.id.iv_empty, "field 'ivPic'"));
        target.tvTips = ((TextView) finder.findRequiredView(source, R.id.tips_clock, "field 'tvTips'"));
        target.mSmartSet = ((SettingItem) finder.findRequiredView(source, R.id.smart_mode_setting, "field 'mSmartSet'"));
        target.mSmartModeContainer = ((LinearLayout) finder.findRequiredView(source, R.id.smart_mode_container, "field 'mSmartModeContainer'"));
    }
    
    /**
     * Mirrors inject: the base fields are cleared first, then every field that inject sets is
     * nulled.
     */
    public static void reset(DeviceActivity target)
    {
        BaseActivity$$ViewInjector.reset(target);
        target.headerView = null;
        target.listView = null;
        target.emptyView = null;
        
        target.ivPic = null;
        target.tvTips = null;
        target.mSmartSet = null;
        target.mSmartModeContainer = null;
    }
    
}
