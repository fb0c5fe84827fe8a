/*
 * Dialog that inflates a caller-supplied layout, sizes its window to a fraction of the screen
 * width, and hands the inflated view to a Method callback for wiring texts and clicks. The
 * callback runs once the content exists, whether it was set before the dialog is created or after.
 */
package com.renledex.xiangshui.mine.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * 通用弹窗: 显示给定的布局, 宽度为屏幕宽度乘以 widthScale;
 * 布局中的文字与按钮由调用者在 Method#setView 中设置
 */
public class CommonDialog extends Dialog {

    private final int layoutId;
    private final float widthScale;
    private Method method;
    private View contentView;

    public CommonDialog(Context context, int theme, int layoutId, float widthScale) {
        super(context, theme);
        this.layoutId = layoutId;
        this.widthScale = widthScale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = LayoutInflater.from(getContext()).inflate(layoutId, null);
        setContentView(contentView);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // widthScale is a fraction of the screen width in pixels; e.g. 0.8 on a screen 1080 pixels
        // wide gives 864.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * widthScale);
        getWindow().setAttributes(lp);

        // Covers a Method set before onCreate, when contentView was still null; setMethod covers
        // one set afterwards, so either order reaches setView.
        if (method != null) {
            method.setView(this, contentView);
        }
    }

    public void setMethod(Method method) {
        this.method = method;
        if (method != null && contentView != null) {
            method.setView(this, contentView);
        }
    }

    /**
     * 布局加载后回调, 在其中找到布局里的控件并设置文字与点击事件
     */
    public interface Method {
        void setView(CommonDialog dialog, View view);
    }
}
