/*
 * Binds the third-party binding screen's icon, three text views and action button onto
 * ThirdPartyBindActivity, after running the base activity's binding. Each lookup goes through
 * findRequiredView, so a missing id fails with the quoted field name. reset undoes this: the base
 * reset runs first, then each of the five fields is set to null. The activity calls it from
 * onDestroy through ButterKnife.reset.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class ThirdPartyBindActivity$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final ThirdPartyBindActivity target, Object source)
    {
        BaseActivity$$ViewInjector.inject(finder, target, source);
        target.mIvThirdPartyIcon = (ImageView)finder.findRequiredView(source, R.id.iv_third_party_icon, "field 'mIvThirdPartyIcon'");
        target.mTvBindTitleTips = (TextView)finder.findRequiredView(source, R.id.tv_bind_title_tips, "field 'mTvBindTitleTips'");
        target.mTvBindUser = (TextView)finder.findRequiredView(source, R.id.tv_bind_user, "field 'mTvBindUser'");
        target.mTvBindWarms = (TextView)finder.findRequiredView(source, R.id.tv_bind_warms, "field 'mTvBindWarms'");
        // The button is the only view that both fills a field and forwards clicks, sending them to
        // target.onClick through the final target.
        View view = finder.findRequiredView(source, R.id.bt_opt, "field 'mBtOpt' and method 'onClick'");
        target.mBtOpt = (Button)view;
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p0)
            {
                target.onClick(p0);
            }
        });
    }

    public static void reset(ThirdPartyBindActivity target)
    {
        BaseActivity$$ViewInjector.reset(target);
        target.mIvThirdPartyIcon = null;
        target.mTvBindTitleTips = null;
        target.mTvBindUser = null;
        target.mTvBindWarms = null;
        target.mBtOpt = null;
    }
}
