/*
 * Adds no behaviour: both constructors pass straight through, so it draws with the same 6 dp
 * rounded clip.
 */
package com.renledex.xiangshui.common.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆角矩形图片 (场景专辑封面)
 */
public class XCRoundRectImageView extends RoundAngleImageView {

    public XCRoundRectImageView(Context context) {
        super(context);
    }

    public XCRoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
