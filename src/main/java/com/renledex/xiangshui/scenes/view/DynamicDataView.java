/*
 * Shows a value, its unit and a title from an inflated layout. The two-argument constructor reads
 * all three from XML and applies only the non-empty ones. Any that are missing keep the text
 * defined in the layout. The setters write straight to the text views, empty or null values
 * included, and work after either constructor.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;

public class DynamicDataView extends RelativeLayout {

    private TextView mTvData;
    private TextView mTvUnit;
    private TextView mTvTitle;

    private String data;
    private String title;
    private String unit;

    private void initView(Context context) {
        // Inflating with this as the root attaches the layout, so the lookups below search this
        // view's own children.
        View view = inflate(context, R.layout.item_lightset_status_monitor, this);
        mTvData = (TextView) view.findViewById(R.id.tv_changged_data);
        mTvUnit = (TextView) view.findViewById(R.id.tv_unit);
        mTvTitle = (TextView) view.findViewById(R.id.tv_item_title);

        // Skipping null or empty values leaves the text from the layout unchanged.
        if (!TextUtils.isEmpty(data)) {
            mTvData.setText(data);
        }

        if (!TextUtils.isEmpty(unit)) {
            mTvUnit.setText(unit);
        }

        if (!TextUtils.isEmpty(title)) {
            mTvTitle.setText(title);
        }
    }


    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    public void setData(String data) {
        mTvData.setText(data);
    }

    public void setUnit(String unit) {
        mTvUnit.setText(unit);
    }

    public DynamicDataView(Context context) {
        super(context);
        initView(context);
    }

    public DynamicDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read before initView runs, because initView applies the stored values
        // once, just after the layout is inflated.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DynamicDataView);
        data = a.getString(R.styleable.DynamicDataView_data);
        unit = a.getString(R.styleable.DynamicDataView_unit);
        title = a.getString(R.styleable.DynamicDataView_title);
        a.recycle();

        initView(context);
    }
}
