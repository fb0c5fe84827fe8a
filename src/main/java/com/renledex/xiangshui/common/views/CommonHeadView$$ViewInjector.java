/*
 * Binds the child views of a CommonHeadView to its fields by resource id, and routes clicks on the
 * back icon and the right-hand text to the view's own onClick. inject fills the fields and reset
 * clears them again.
 */
package com.renledex.xiangshui.common.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class CommonHeadView$$ViewInjector {
    /**
     * Each lookup goes through findRequiredView, and its description string names the field and
     * method being bound so that a missing id can be reported. The anonymous listeners capture
     * target as final, so later clicks reach this same instance.
     */
    public static void inject(ButterKnife.Finder finder, final CommonHeadView target, Object source) {
        View view;
        // The local view is reused here because one lookup both fills the field and receives the
        // click listener.
        view = finder.findRequiredView(source, R.id.iv_back_icon, "field 'mIvBackIcon' and method 'onClick'");
        target.mIvBackIcon = (ImageView) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View v
                    ) {
                        target.onClick(v);
                    }
                });
        target.mTvTitle = (TextView) finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'");
        target.mRlHead = (RelativeLayout) finder.findRequiredView(source, R.id.rl_head, "field 'mRlHead'");
        target.mCommonHeadContainerLv = (ListView) finder.findRequiredView(source, R.id.common_head_container_lv, "field 'mCommonHeadContainerLv'");
        // The tv_right id is stored in the field named mTvSubTitle. Its clicks go to the same
        // target.onClick as the back icon, which tells the two apart by view id.
        view = finder.findRequiredView(source, R.id.tv_right, "field 'mTvSubTitle' and method 'onClick'");
        target.mTvSubTitle = (TextView) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                            View v
                    ) {
                        target.onClick(v);
                    }
                });
        target.mIvMoreDeviceIcon = (ImageView) finder.findRequiredView(source, R.id.iv_more_device_icon, "field 'mIvMoreDeviceIcon'");
        target.mViewDivider = finder.findRequiredView(source, R.id.view_title_divider, "field 'mViewDivider'");
    }

    /**
     * Only the field references are nulled; the click listeners set in inject stay attached to the
     * views.
     */
    public static void reset(CommonHeadView target) {
        target.mIvBackIcon = null;
        target.mTvTitle = null;
        target.mRlHead = null;
        target.mCommonHeadContainerLv = null;
        target.mTvSubTitle = null;
        target.mIvMoreDeviceIcon = null;
        target.mViewDivider = null;
    }
}
