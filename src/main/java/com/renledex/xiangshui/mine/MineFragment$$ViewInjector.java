/*
 * Connects MineFragment to its inflated layout. inject looks up views by id in source and stores
 * the portrait image, user name text and sleep-reminder item in the fragment's fields. It also
 * gives eight views click listeners that all call the fragment's single onClick. reset clears only
 * those three fields, so inject must run before the fragment reads them, and reset after its views
 * are gone.
 */
package com.renledex.xiangshui.mine;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.SettingItem;

public class MineFragment$$ViewInjector {
    /**
     * The single view local is reused for each lookup; it is only needed where a click listener is
     * attached after the cast.
     */
    public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.mine.MineFragment target, Object source) {
        View view;
        // findRequiredView fails when the id is absent from source, and the description string
        // names the field and method in that failure.
        view = finder.findRequiredView(source, R.id.mine_im_portrait, "field 'im_portrait' and method 'onClick'");
        target.im_portrait = (ImageView) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View p0) {
                        // Each listener hands over the clicked view itself, so onClick can tell
                        // the sources apart by id.
                        target.onClick(p0);
                    }
                });
        target.tv_username = (TextView) finder.findRequiredView(source, R.id.mine_tv_username, "field 'tv_username'");
        view = finder.findRequiredView(source, R.id.mine_item_sleep_remind, "field 'si_sleepRemind' and method 'onClick'");
        target.si_sleepRemind = (SettingItem) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View p0) {
                        target.onClick(p0);
                    }
                });
        // Views from here on get a click listener but are not stored in any field.
        view = finder.findRequiredView(source, R.id.rl_user_info, "method 'onClick'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View p0) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.mine_item_friend, "method 'onClick'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View p0) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.mine_item_feedback, "method 'onClick'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View p0) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.mine_item_setting, "method 'onClick'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View p0) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.setting_item_help, "method 'onClick'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View p0) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.setting_item_time_table, "method 'onClick'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View p0) {
                        target.onClick(p0);
                    }
                });
    }

    /**
     * Only the three stored fields are cleared; listeners set by inject stay on the views.
     */
    public static void reset(com.renledex.xiangshui.mine.MineFragment target) {
        target.im_portrait = null;
        target.tv_username = null;
        target.si_sleepRemind = null;
    }
}
