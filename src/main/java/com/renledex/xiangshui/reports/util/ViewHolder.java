/*
 * Caches child views by id in a SparseArray kept in the parent view's tag, so repeated lookups
 * skip findViewById.
 */
package com.renledex.xiangshui.reports.util;

import android.util.SparseArray;
import android.view.View;

/**
 * 子视图缓存工具类
 */
public class ViewHolder {
    /**
     * 按 id 缓存子视图，避免重复 findViewById
     */
    public static <T extends View> T get(View view, int id) {
        // The parent's tag belongs to this cache; a tag of another type fails the cast.
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();

        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }

        View childView = viewHolder.get(id);

        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }

        return (T) childView;
    }
}
