/*
 * Bottom strip for a RefreshableListView: it keeps ListHeaderView's height handling but pins its
 * child at the top-left at its measured size, and resizing it also jumps the list to the last
 * adapter item.
 */
package com.renledex.xiangshui.mine.views.pull2refressview;

import android.content.Context;
import android.view.View;

public class ListBottomView extends ListHeaderView {
    
    public ListBottomView(Context context, RefreshableListView listView) {
        super(context, listView);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        
        View rootView = this.getChildView();
        if(rootView == null){
            return;
        }
        
        rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
        
    }
    
    /**
     * 把底部视图固定到屏幕底部
     */
    public void setBottomHeight(int height) {
        setHeaderHeight(height);
        // Selecting index count minus one scrolls to the final row, so an adapter must already be
        // set.
        mListView.setSelection(mListView.getAdapter().getCount() - 1);
    }
    
    /** @see ListHeaderView#setHeaderHeight(int) */
    @Override
    public void setHeaderHeight(int height) {
        super.setHeaderHeight(height);
    }
    
}
