/*
 * Binds the aroma screen's view fields to views found in the given source, and clears them again.
 * inject first runs the base activity's injector so inherited fields are bound too, then looks up
 * each field's id. reset mirrors this: it calls the base reset and sets every field back to null.
 */
package com.renledex.xiangshui.devices.activitys;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.pullRefresh.PullToRefreshLayout;
import com.renledex.xiangshui.devices.views.HeaderFooterGridView;

public class AromaManagerActivity$$ViewInjector {
    /**
     * findRequiredView needs each id to exist in the source's layout. The string names the field
     * for the error raised if a view is missing.
     */
    public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.AromaManagerActivity target, Object source) {
        com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.inject(finder, target, source);
        target.mAromaTvTitleTips = (TextView) finder.findRequiredView(source, R.id.aroma_tv_title_tips, "field 'mAromaTvTitleTips'");
        target.mAromaTvTitle = (TextView) finder.findRequiredView(source, R.id.aroma_tv_title, "field 'mAromaTvTitle'");
        target.mAromaTvTips = (TextView) finder.findRequiredView(source, R.id.aroma_tv_tips, "field 'mAromaTvTips'");
        target.mPtrl = (PullToRefreshLayout) finder.findRequiredView(source, R.id.ptrL_container, "field 'mPtrl'");
        target.mAromaList = (HeaderFooterGridView) finder.findRequiredView(source, R.id.aroma_ptrlv_more, "field 'mAromaList'");
        target.mIvPic = (ImageView) finder.findRequiredView(source, R.id.aroma_iv_pic, "field 'mIvPic'");
        target.mNoNetUI = (RelativeLayout) finder.findRequiredView(source, R.id.no_net_ui, "field 'mNoNetUI'");
        target.mBtRetry = (Button) finder.findRequiredView(source, R.id.syn_data_bt_retry, "field 'mBtRetry'");
        target.mDivideContainer = (LinearLayout) finder.findRequiredView(source, R.id.divide_container, "field 'mDivideContainer'");
    }

    /**
     * Nulling the fields means the destroyed activity stops holding references to its views.
     */
    public static void reset(com.renledex.xiangshui.devices.activitys.AromaManagerActivity target) {
        com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.reset(target);
        target.mAromaTvTitleTips = null;
        target.mAromaTvTitle = null;
        target.mAromaTvTips = null;
        target.mPtrl = null;
        target.mAromaList = null;
        target.mIvPic = null;
        target.mNoNetUI = null;
        target.mBtRetry = null;
        target.mDivideContainer = null;
    }
}
