/*
 * Binds Nox2Fragment's container, radio menu, switch, title, volume and brightness views from an
 * inflated layout, and clears them. inject looks up each of the thirteen ids in source through the
 * ButterKnife finder and casts each view to its field's type. reset nulls the same thirteen fields
 * so that no view outlives the layout.
 */
package com.renledex.xiangshui.control.fragment.nox2;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class Nox2Fragment$$ViewInjector {
    /**
     * Every id here must be present in source, since findRequiredView fails for a missing view and
     * reports the quoted field name. A view of another type under an id makes its cast fail.
     */
    public static void inject(ButterKnife.Finder finder, final Nox2Fragment target, Object source) {
        target.mNoxChangeContainer = (FrameLayout) finder.findRequiredView(source, R.id.nox_setting_rl_container, "field 'mNoxChangeContainer'");
        target.mRgroup = (RadioGroup) finder.findRequiredView(source, R.id.devices_center_rg_menus, "field 'mRgroup'");
        target.rbWhite = (RadioButton) finder.findRequiredView(source, R.id.devices_center_white_light, "field 'rbWhite'");
        target.rbColorful = (RadioButton) finder.findRequiredView(source, R.id.devices_center_colorful, "field 'rbColorful'");
        target.rbStreamer = (RadioButton) finder.findRequiredView(source, R.id.devices_center_streamer, "field 'rbStreamer'");
        target.switchContainer = (RelativeLayout) finder.findRequiredView(source, R.id.rl_switch, "field 'switchContainer'");
        target.ivSwither = (ImageView) finder.findRequiredView(source, R.id.iv_switch, "field 'ivSwither'");
        target.tvTitle = (TextView) finder.findRequiredView(source, R.id.tv_title, "field 'tvTitle'");
        target.ivVolume = (ImageView) finder.findRequiredView(source, R.id.iv_volume, "field 'ivVolume'");
        target.ivBrightness = (ImageView) finder.findRequiredView(source, R.id.iv_brightness, "field 'ivBrightness'");
        target.mSb = (SeekBar) finder.findRequiredView(source, R.id.sb_brightness_progress, "field 'mSb'");
        target.mStatusContainer = (FrameLayout) finder.findRequiredView(source, R.id.lightset_top_set, "field 'mStatusContainer'");
        target.mBrightContainer = (LinearLayout) finder.findRequiredView(source, R.id.lightset_ll_brightness_container, "field 'mBrightContainer'");
    }

    /**
     * Mirrors inject field by field. Until inject runs again, these fields read null.
     */
    public static void reset(Nox2Fragment target) {
        target.mNoxChangeContainer = null;
        target.mRgroup = null;
        target.rbWhite = null;
        target.rbColorful = null;
        target.rbStreamer = null;
        target.switchContainer = null;
        target.ivSwither = null;
        target.tvTitle = null;
        target.ivVolume = null;
        target.ivBrightness = null;
        target.mSb = null;
        target.mStatusContainer = null;
        target.mBrightContainer = null;
    }
}
