/*
 * Keeps a row's view; CommonAdapter tags that view with the holder to reuse it.
 */
package com.renledex.xiangshui.common.views.easyRecyclerView.adapter.viewholder;

import android.view.View;

/**
 * 一项的视图及其控件, 由 CommonAdapter 复用
 */
public class BaseViewHolder {

    public final View itemView;

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
