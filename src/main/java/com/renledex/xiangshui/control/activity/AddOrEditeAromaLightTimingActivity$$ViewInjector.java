/*
 * Binds the aroma-light timing screen's views to its activity. inject first runs the base
 * activity's binding, then finds each required view by id, casts it to its widget type and stores
 * it in the matching field. It also sends delete-button clicks to the activity's onClick. reset
 * calls the base reset, then nulls the same fields so the activity stops holding the views.
 */
package com.renledex.xiangshui.control.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;

public class AddOrEditeAromaLightTimingActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final AddOrEditeAromaLightTimingActivity target, Object source) {
        BaseActivity$$ViewInjector.inject(finder, target, source);
        View view;
        // The description string names the field and method bound here, so a missing view can be
        // reported by ButterKnife's findRequiredView.
        view = finder.findRequiredView(source, R.id.aroma_delete_bt, "field \'mAromaDeleteBt\' and method \'onClick\'");
        target.mAromaDeleteBt = (Button) view;
        // target is final so the anonymous listener can capture it; each click is forwarded with
        // the clicked view, letting onClick switch on its id.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                target.onClick(clicked);
            }
        });
        target.mHour = (WheelView) finder.findRequiredView(source, R.id.hour, "field \'mHour\'");
        target.mMinute = (WheelView) finder.findRequiredView(source, R.id.minute, "field \'mMinute\'");
        target.mApm = (WheelView) finder.findRequiredView(source, R.id.apm, "field \'mApm\'");
        target.mWvLastTime = (WheelView) finder.findRequiredView(source, R.id.wv_last_time, "field \'mWvLastTime\'");
        target.mAromaLastTimeTips = (TextView) finder.findRequiredView(source, R.id.aroma_tv_last_time, "field \'mAromaLastTimeTips\'");
    }

    public static void reset(AddOrEditeAromaLightTimingActivity target) {
        BaseActivity$$ViewInjector.reset(target);
        // Every field set in inject is cleared here, so adding a binding means adding its null
        // here too.
        target.mAromaDeleteBt = null;
        target.mHour = null;
        target.mMinute = null;
        target.mApm = null;
        target.mWvLastTime = null;
        target.mAromaLastTimeTips = null;
    }
}
