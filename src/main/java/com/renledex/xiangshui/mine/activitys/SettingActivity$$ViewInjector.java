/*
 * Binds SettingActivity's layout views to its fields and sends five views' clicks to its single
 * onClick, looking each view up in source through ButterKnife's Finder. inject first runs the base
 * activity's binding, then assigns nine fields and attaches forwarding listeners to the five
 * clickable views. reset undoes the field half after the base reset. Every lookup here is
 * required, so inject has to run after the layout is set.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;

public class SettingActivity$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final SettingActivity target, Object source)
    {
        // The base class's views are bound first, so the inherited fields are ready alongside this
        // class's own.
        BaseActivity$$ViewInjector.inject(finder, target, source);
        // findRequiredView fails with this description when the id is absent from source, rather
        // than returning null. The one view serves both as the field and as the click source.
        View clearCacheView = finder.findRequiredView(source, R.id.setting_item_clear_cache, "field 'mSiClearCache' and method 'onClick'");
        target.mSiClearCache = ((SettingItem)clearCacheView);
        clearCacheView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Every listener hands the clicked view to the same onClick, which tells the cases
                // apart by view id; target is final so the anonymous listeners can capture it.
                target.onClick(view);
            }
        });
        View useTermView = finder.findRequiredView(source, R.id.about_item_terms, "field 'mSiUseTerm' and method 'onClick'");
        target.mSiUseTerm = ((SettingItem)useTermView);
        useTermView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                target.onClick(view);
            }
        });
        target.mSbActivityFront = ((SlipButton)finder.findRequiredView(source, R.id.setting_item_sb_activity_front, "field 'mSbActivityFront'"));
        target.mRbUnitC = ((RadioButton)finder.findRequiredView(source, R.id.setting_rb_unit_c, "field 'mRbUnitC'"));
        target.mRbUnitF = ((RadioButton)finder.findRequiredView(source, R.id.setting_rb_unit_f, "field 'mRbUnitF'"));
        target.mTemContainer = ((RelativeLayout)finder.findRequiredView(source, R.id.rl_tem_container, "field 'mTemContainer'"));
        target.mRgUnit = ((RadioGroup)finder.findRequiredView(source, R.id.setting_rg_unit, "field 'mRgUnit'"));
        target.tv_app_version = ((TextView)finder.findRequiredView(source, R.id.about_tv_app_version, "field 'tv_app_version'"));
        View updateView = finder.findRequiredView(source, R.id.about_item_update, "field 'item_update' and method 'onClick'");
        target.item_update = ((SettingItem)updateView);
        updateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                target.onClick(view);
            }
        });
        // The account and activity-front rows have no field; they are looked up only to attach
        // click handling.
        View accountView = finder.findRequiredView(source, R.id.setting_item_account, "method 'onClick'");
        accountView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                target.onClick(view);
            }
        });
        View activityFrontView = finder.findRequiredView(source, R.id.setting_item_activity_front, "method 'onClick'");
        activityFrontView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                target.onClick(view);
            }
        });
    }

    public static void reset(SettingActivity target)
    {
        // Only fields are cleared here; the click listeners set in inject stay on their views.
        BaseActivity$$ViewInjector.reset(target);
        target.mSiClearCache = null;
        target.mSiUseTerm = null;
        target.mSbActivityFront = null;
        target.mRbUnitC = null;
        target.mRbUnitF = null;
        target.mTemContainer = null;
        target.mRgUnit = null;
        target.tv_app_version = null;
        target.item_update = null;
    }
}
