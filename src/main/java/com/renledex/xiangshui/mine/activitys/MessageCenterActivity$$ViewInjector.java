/*
 * Binds the message center screen's views. inject first lets the base activity's injector bind its
 * own views, then stores the new-request indicator image and routes clicks on the friend-request
 * row to the activity's onClick. reset clears the same fields in the same order.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

/**
 * MessageCenterActivity，消息中心页
 */
public class MessageCenterActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.mine.activitys.MessageCenterActivity target, Object source) {
        BaseActivity$$ViewInjector.inject(finder, target, source);
        // The quoted text names the field in the error ButterKnife raises when the layout lacks
        // this view.
        target.im_newRequest = (ImageView) finder.findRequiredView(source, R.id.message_center_im_newrequest, "field 'im_newRequest'");
        // The listener captures target, so clicks go to whichever activity instance was injected.
        finder.findRequiredView(source, R.id.message_center_rl_tofriendrequest, "method 'onClick'").setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(
                                                  android.view.View view
                                                  ) {
                        target.onClick(
                                       view
                                       );
                    }
                });
    }

    public static void reset(com.renledex.xiangshui.mine.activitys.MessageCenterActivity target) {
        BaseActivity$$ViewInjector.reset(target);
        // Clearing the reference drops the view once the activity no longer needs it.
        target.im_newRequest = null;
    }
}
