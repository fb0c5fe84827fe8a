/*
 * Fills and clears BaseActivity's two header fields: inject looks up R.id.header and
 * R.id.view_head as optional views and casts them into mHeaderView and mCommonHeadView, and reset
 * sets both back to null.
 */
package com.renledex.xiangshui.common.activitys;

import android.view.View;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.CommonHeadView;
import com.renledex.xiangshui.common.views.HeaderView;

public class BaseActivity$$ViewInjector
{

    @SuppressWarnings("unused")
    public static void inject(ButterKnife.Finder finder, BaseActivity target, Object source)
    {
        View view;
        // Optional lookup leaves a field null when the layout lacks that id, which
        // BaseActivity.onCreate checks before attaching a back listener.
        view = finder.findOptionalView(source, R.id.header);
        target.mHeaderView = (HeaderView) view;
        view = finder.findOptionalView(source, R.id.view_head);
        target.mCommonHeadView = (CommonHeadView) view;
    }

    @SuppressWarnings("unused")
    public static void reset(BaseActivity target)
    {
        target.mHeaderView = null;
        target.mCommonHeadView = null;
    }
}
