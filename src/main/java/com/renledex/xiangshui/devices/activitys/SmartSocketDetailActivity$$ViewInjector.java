/*
 * Binds the views of SmartSocketDetailActivity to its fields and clears them again. inject
 * delegates to the base activity injector, then fetches each required view from source by id and
 * casts it to the field's declared type. The views are the setting rows, the delete label, the
 * name editor, the header, the scroll view, the title and the divider. reset resets the base
 * fields and nulls the same eleven fields, and SmartSocketDetailActivity calls it from onDestroy.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class SmartSocketDetailActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.SmartSocketDetailActivity target, Object source) {
        // Base bindings come first, so BaseActivity's fields are ready before this class's fields.
        BaseActivity$$ViewInjector.inject(finder, target, source);
        View view;
        view = finder.findRequiredView(source, R.id.socket_setting_si_fireware_ver, "field 'mSiFirewareVer'");
        target.mSiFirewareVer = (com.renledex.xiangshui.common.views.SettingItem) view;
        view = finder.findRequiredView(source, R.id.socket_setting_si_mac_address, "field 'socket_setting_si_mac_address'");
        target.socket_setting_si_mac_address = (com.renledex.xiangshui.common.views.SettingItem) view;
        view = finder.findRequiredView(source, R.id.socket_setting_si_device_id, "field 'mSiDeviceId'");
        target.mSiDeviceId = (com.renledex.xiangshui.common.views.SettingItem) view;
        view = finder.findRequiredView(source, R.id.socket_setting_tv_delete, "field 'mTvDelete'");
        target.mTvDelete = (TextView) view;
        view = finder.findRequiredView(source, R.id.socket_setting_si_questions, "field 'mSiQuestions'");
        target.mSiQuestions = (com.renledex.xiangshui.common.views.SettingItem) view;
        // The name editor is bound from the et_scene_name id, so the socket layout must hold a
        // NoEmojiEditText under that id or the cast fails.
        view = finder.findRequiredView(source, R.id.et_scene_name, "field 'mEtSocketName'");
        target.mEtSocketName = (com.renledex.xiangshui.common.views.NoEmojiEditText) view;
        view = finder.findRequiredView(source, R.id.socket_setting_switch_wifi, "field 'mSiSwitchWifi'");
        target.mSiSwitchWifi = (com.renledex.xiangshui.common.views.SettingItem) view;
        view = finder.findRequiredView(source, R.id.header, "field 'mHeadView'");
        target.mHeadView = (com.renledex.xiangshui.common.views.HeaderView) view;
        view = finder.findRequiredView(source, R.id.scrollView_socket_detail, "field 'mScrollView'");
        target.mScrollView = (com.renledex.xiangshui.scenes.view.MyScrollView) view;
        view = finder.findRequiredView(source, R.id.tv_head_title, "field 'mTvHeadTitle'");
        target.mTvHeadTitle = (TextView) view;
        // The divider is kept as a plain View, so no cast is needed; the activity only toggles its
        // visibility.
        view = finder.findRequiredView(source, R.id.view_title_divider, "field 'mViewDivider'");
        target.mViewDivider = view;
    }

    public static void reset(com.renledex.xiangshui.devices.activitys.SmartSocketDetailActivity target) {
        // Resetting mirrors inject: base fields first, then each field bound above is set to null.
        BaseActivity$$ViewInjector.reset(target);
        target.mSiFirewareVer = null;
        target.socket_setting_si_mac_address = null;
        target.mSiDeviceId = null;
        target.mTvDelete = null;
        target.mSiQuestions = null;
        target.mEtSocketName = null;
        target.mSiSwitchWifi = null;
        target.mHeadView = null;
        target.mScrollView = null;
        target.mTvHeadTitle = null;
        target.mViewDivider = null;
    }
}
