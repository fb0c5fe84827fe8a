/*
 * Converts between dp, sp and pixels using the display metrics density factors, rounding to the
 * nearest int by adding 0.5 before truncation.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * dp、sp 与像素的换算
 */
public class DensityUtil {

    /** dp 转像素 */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // At density 2.75, 10dp gives 27.5 + 0.5 = 28.0, which truncates to 28px; this rounding is
        // half-up for positive values only.
        return (int) (dpValue * scale + 0.5f);
    }

    /** dp 转像素（按系统屏幕密度） */
    public static int dp2px(float dpValue) {
        // Reads the system-wide display metrics instead of a Context's resources, so it works
        // without a Context.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /** sp 转像素 */
    public static int sp2px(Context context, float spValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /** 像素转 sp */
    public static int px2sp(Context context, float pxValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
}
