/*
 * Gathers view and context helpers: whether an activity can still be updated, the screen width,
 * the app's version name and the full content height of a ListView. The height helper measures
 * every row with measureView and adds dividers and padding.
 */
package com.renledex.xiangshui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 界面相关的工具
 */
public class ActivityUtil {

    /** 界面是否还在（未结束、未销毁），异步回调更新界面前判断 */
    public static boolean isActivityAlive(Activity activity) {
        // isDestroyed needs API level 17. Finishing is checked too, because a finishing activity
        // is not destroyed yet.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** 屏幕宽度（像素） */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /** 应用版本名，如 3.0.1（统计日志字段） */
    public static String getAppInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package gives an empty string instead of an exception.
            return "";
        }
    }

    /**
     * 按内容计算 ListView 的高度（所有行与分隔线），用于嵌在 ScrollView 中的列表
     */
    public static int getListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int totalHeight = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A null convertView makes the adapter build each row anew, so every row is measured
            // even when the list is not laid out.
            View item = adapter.getView(i, null, listView);
            measureView(item);
            totalHeight += item.getMeasuredHeight();
        }
        if (count > 0) {
            // Dividers sit only between rows: 3 rows of 40 px with a 2 px divider and 8 px padding
            // top and bottom give 120 + 4 + 16 = 140.
            totalHeight += listView.getDividerHeight() * (count - 1);
        }
        return totalHeight + listView.getPaddingTop() + listView.getPaddingBottom();
    }

    /**
     * 测量尚未布局的 View：宽度按其布局参数，高度不限，之后可取 getMeasuredHeight()
     */
    public static void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A parent spec of 0 means UNSPECIFIED with size 0. A fixed pixel width is therefore kept
        // exactly, while MATCH_PARENT and WRAP_CONTENT leave the width unconstrained.
        int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int heightSpec;
        if (p.height > 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY);
        } else {
            // A non-positive height, such as WRAP_CONTENT or MATCH_PARENT, lets the view take
            // whatever height its content needs.
            heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(widthSpec, heightSpec);
    }
}
