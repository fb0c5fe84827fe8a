/* Stand-in for the SwipeMenuListView library's SwipeMenuView: not the library; a plain local replacement so the
 * app's code runs. The row of menu buttons a SwipeMenu describes, each as wide as its item; a click on a button
 * tells the listener which item of the menu it was. Placed in a SwipeMenuLayout as its menu view. */
package com.baoyz.swipemenulistview;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SwipeMenuView extends LinearLayout implements View.OnClickListener {

    public interface OnSwipeItemClickListener {
        void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }

    private final SwipeMenu mMenu;
    private OnSwipeItemClickListener mListener;

    public SwipeMenuView(SwipeMenu menu) {
        super(menu.getContext());
        mMenu = menu;
        setOrientation(HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            addItem(items.get(i), i);
        }
    }

    private void addItem(SwipeMenuItem item, int index) {
        LinearLayout button = new LinearLayout(getContext());
        button.setLayoutParams(new LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        button.setId(index);
        button.setGravity(Gravity.CENTER);
        button.setOrientation(VERTICAL);
        button.setBackground(item.getBackground());
        button.setOnClickListener(this);
        if (item.getTitle() != null) {
            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setGravity(Gravity.CENTER);
            if (item.getTitleSize() > 0) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            }
            title.setTextColor(item.getTitleColor());
            button.addView(title);
        }
        addView(button);
    }

    public SwipeMenu getMenu() {
        return mMenu;
    }

    public void setOnSwipeItemClickListener(OnSwipeItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks pass on even while the row's menu is closed, unlike the library, which passes
        // them on only while it is open.
        if (mListener != null) {
            mListener.onItemClick(this, mMenu, v.getId());
        }
    }
}
