/*
 * Binds the advanced-settings activity's five setting rows. inject runs the base activity's
 * binding first, then finds each row by id and stores it as a SettingItem. reset runs the base
 * reset and nulls the same five fields.
 */
package com.renledex.xiangshui.control.activity;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;

public class AdvancedSetActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, AdvancedSetActivity target, Object source) {
        BaseActivity$$ViewInjector.inject(finder, target, source);
        // A wrong cast or a missing id fails here, when inject runs, not later when the row is
        // used.
        target.noxSmallLight = (SettingItem) finder.findRequiredView(source, R.id.nox_setting_si_smalllight, "field \'noxSmallLight\'");
        target.noxClockSleep = (SettingItem) finder.findRequiredView(source, R.id.nox_setting_si_clock_sleep, "field \'noxClockSleep\'");
        target.noxSetGesture = (SettingItem) finder.findRequiredView(source, R.id.nox_setting_si_gesture, "field \'noxSetGesture\'");
        target.mEditAlbum = (SettingItem) finder.findRequiredView(source, R.id.nox_setting_si_edit_album, "field \'mEditAlbum\'");
        target.mAlexaConnect = (SettingItem) finder.findRequiredView(source, R.id.nox_setting_alexa, "field \'mAlexaConnect\'");
    }

    public static void reset(AdvancedSetActivity target) {
        BaseActivity$$ViewInjector.reset(target);
        // Must list the same fields as inject for the activity to release every row.
        target.noxSmallLight = null;
        target.noxClockSleep = null;
        target.noxSetGesture = null;
        target.mEditAlbum = null;
        target.mAlexaConnect = null;
    }
}
