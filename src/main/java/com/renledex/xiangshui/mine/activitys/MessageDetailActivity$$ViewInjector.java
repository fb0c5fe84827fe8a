/*
 * Binds the message detail screen's views: the base activity's views first, then the content
 * TextView. reset clears that field after the base reset, mirroring the order used in inject.
 */
package com.renledex.xiangshui.mine.activitys;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

/**
 * MessageDetailActivity，查看消息详情
 */
public class MessageDetailActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.mine.activitys.MessageDetailActivity target, Object source) {
        BaseActivity$$ViewInjector.inject(finder, target, source);
        // The quoted text names the field in the error ButterKnife raises when the layout lacks
        // this view.
        target.tv_content = (TextView) finder.findRequiredView(source, R.id.message_detail_tv_content, "field 'tv_content'");
    }

    public static void reset(com.renledex.xiangshui.mine.activitys.MessageDetailActivity target) {
        BaseActivity$$ViewInjector.reset(target);
        target.tv_content = null;
    }
}
