/*
 * Binds the night-light screen's views to its fields and later releases them. inject first lets
 * the base screen bind its own views. It then looks up each required view by id, casts it into the
 * matching field, and routes clicks on the two setting rows to the screen's onClick. reset clears
 * the base bindings and the same four fields.
 */
package com.renledex.xiangshui.control.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;

public class SmallNightLightActivity$$ViewInjector {
    /**
     * Each findRequiredView call fails with its quoted description if the id is absent from
     * source, so the layout must contain all four ids.
     */
    public static void inject(ButterKnife.Finder finder, final SmallNightLightActivity target, Object source) {
        BaseActivity$$ViewInjector.inject(finder, target, source);
        View view;
        view = finder.findRequiredView(source, R.id.small_light_switch, "field 'sbOpenSmallLight'");
        target.sbOpenSmallLight = (SlipButton) view;
        view = finder.findRequiredView(source, R.id.small_light_setting, "field 'mSISmallLightSetting' and method 'onClick'");
        target.mSISmallLightSetting = (SettingItem) view;
        // Both setting rows share the screen's single onClick, which switches on the clicked
        // view's id.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onClick(v);
            }
        });
        view = finder.findRequiredView(source, R.id.small_light_time, "field 'mSISmallLightTime' and method 'onClick'");
        target.mSISmallLightTime = (SettingItem) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onClick(v);
            }
        });
        view = finder.findRequiredView(source, R.id.layout_small_light, "field 'vSmallLightLayout'");
        target.vSmallLightLayout = (LinearLayout) view;
    }

    /**
     * Reached through ButterKnife.reset in the screen's onDestroy; nulling the fields stops the
     * screen from holding the views after teardown.
     */
    public static void reset(SmallNightLightActivity target) {
        BaseActivity$$ViewInjector.reset(target);
        target.sbOpenSmallLight = null;
        target.mSISmallLightSetting = null;
        target.mSISmallLightTime = null;
        target.vSmallLightLayout = null;
    }
}
