/*
 * A tab-like item that inflates an icon and a title into itself and switches between selected and
 * unselected looks on each click. Selection swaps the icon's background between the two ids given
 * to setImageRes and the title color between two resources. The two-argument constructor reads the
 * title and icon from XML before inflating. The one-argument constructor leaves the title null and
 * the icon 0, so the icon starts hidden. setImageRes should be called before the first click or
 * setViewChecked, otherwise both ids are 0, which clears the background.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;

public class CombinationView extends RelativeLayout implements View.OnClickListener {

    private TextView mTvTitle_cav;

    private ImageView mIcon_cav;

    private boolean mSelected = false;

    private String title ;
    private int icon ;
    private int unSelectedId;
    private int selectedId;

    private void init(Context context) {
        // Inflating with this as the root attaches the layout and returns this view, so the click
        // listener below is set on the whole item.
        View view = inflate(context, R.layout.view_bottom_combine_item, this);
        mIcon_cav = (ImageView)view.findViewById(R.id.combine_item_iv_icon);
        mTvTitle_cav = (TextView)view.findViewById(R.id.combine_item_tv_title);
        // An icon of 0 means no icon attribute was given, so the image is hidden and takes no
        // space.
        if (icon == 0) {
            //如果没有背景图片
            mIcon_cav.setImageBitmap(null);
            mIcon_cav.setVisibility(GONE);
        } else {
            mIcon_cav.setVisibility(VISIBLE);
            mIcon_cav.setImageResource(icon);
        }
        mTvTitle_cav.setText(title);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each click flips the state, so two clicks restore the original look.
        mSelected = !mSelected;
        if (mSelected) {
            //处于选中状态
            mIcon_cav.setBackgroundResource(selectedId);
            mTvTitle_cav.setTextColor(getResources().getColor(R.color.COLOR_3));
        } else {
            //处于非选中状态
            mIcon_cav.setBackgroundResource(unSelectedId);
            mTvTitle_cav.setTextColor(getResources().getColor(R.color.COLOR_4));
        }
    }

    /**
     * Returns whether the view is currently checked.
     */
    public boolean isCheced() {
        return mSelected;
    }

    /**
     * 设置选中的效果
     */
    public void setViewChecked(boolean checked) {
        // Sets the state directly instead of toggling, applying the same styling that onClick
        // applies.
        this.mSelected = checked;

        if (this.mSelected) {
            //处于选中状态
            mIcon_cav.setBackgroundResource(selectedId);
            mTvTitle_cav.setTextColor(getResources().getColor(R.color.COLOR_3));
        } else {
            //处于非选中状态
            mIcon_cav.setBackgroundResource(unSelectedId);
            mTvTitle_cav.setTextColor(getResources().getColor(R.color.COLOR_4));
        }
    }

    /**
     * 设置title文字
     */
    public void setTitle(String title) {
        mTvTitle_cav.setText(title);
    }

    /**
     * 设置图片
     */
    public void setIcon(int resourceId) {
        // Made visible again because init hides the icon when no icon attribute was given.
        mIcon_cav.setVisibility(VISIBLE);
        mIcon_cav.setImageResource(resourceId);
    }

    /**
     * Argument order is unselected first, selected second, the reverse of the field assignments
     * below.
     */
    public void setImageRes(int unSelectedId,int selectedId) {
        this.selectedId = selectedId;
        this.unSelectedId = unSelectedId;
    }

    public CombinationView(Context context) {
        super(context);
        init(context);
    }

    public CombinationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CombinationView);
        title = a.getString(R.styleable.CombinationView_title);
        // 0 is the default when the attribute is absent, which init treats as no icon.
        icon = a.getResourceId(R.styleable.CombinationView_icon, 0);
        a.recycle();
        init(context);
    }

}
