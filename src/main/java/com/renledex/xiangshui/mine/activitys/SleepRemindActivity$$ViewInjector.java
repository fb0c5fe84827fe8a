/*
 * Binds the sleep-remind screen's views onto fields of SleepRemindActivity and clears them again.
 * inject first runs the base activity's binding. It then looks up each required view by resource
 * id, casts it to the field's type and stores it. The switch also gets a click listener that
 * forwards to the activity's onClick. reset mirrors this: it calls the base reset, then nulls each
 * of the six fields so the activity no longer holds the views.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;

public class SleepRemindActivity$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final SleepRemindActivity target, Object source)
    {
        BaseActivity$$ViewInjector.inject(finder, target, source);
        // The description string names the field and the method that need this view, and it is
        // used in the error raised when the id is not found in the layout.
        View view = finder.findRequiredView(source, R.id.sleep_remind_sb_switch, "field 'sb_switch' and method 'onClick'");
        target.sb_switch = (SlipButton)view;
        // The listener keeps the final target, so clicks reach the activity that was bound here.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p0)
            {
                target.onClick(p0);
            }
        });
        target.wv_hour = (WheelView)finder.findRequiredView(source, R.id.sleep_remind_sb_wv_hour, "field 'wv_hour'");
        target.wv_min = (WheelView)finder.findRequiredView(source, R.id.sleep_remind_sb_wv_min, "field 'wv_min'");
        target.wv_am = (WheelView)finder.findRequiredView(source, R.id.sleep_remind_sb_wv_am, "field 'wv_am'");
        target.rl_wheels = (RelativeLayout)finder.findRequiredView(source, R.id.sleep_remind_rl_wheel, "field 'rl_wheels'");
        // The hint label is looked up under the generic id textView9.
        target.tvSleepRemindHint = (TextView)finder.findRequiredView(source, R.id.textView9, "field 'tvSleepRemindHint'");
    }

    public static void reset(SleepRemindActivity target)
    {
        BaseActivity$$ViewInjector.reset(target);
        target.sb_switch = null;
        target.wv_hour = null;
        target.wv_min = null;
        target.wv_am = null;
        target.rl_wheels = null;
        target.tvSleepRemindHint = null;
    }
}
