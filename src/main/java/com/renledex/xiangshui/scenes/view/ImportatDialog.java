/*
 * A Dialog that inflates the layout resource given as the constructor's third argument and sizes
 * its window to 90% of the display's width and height. The window is centred on a transparent
 * background. The Method callback gets the inflated view before it becomes the content. setMethod
 * must be called before the dialog is created, because onCreate calls method.setView without a
 * null check.
 */
package com.renledex.xiangshui.scenes.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renledex.xiangshui.SleepaceApplication;

public class ImportatDialog extends Dialog {

    public Context context;
    /**
     * themeResId also goes to Dialog as its theme; Layout is the resource id inflated in initView.
     */
    public int themeResId, Layout;


    public ImportatDialog(Context context, int themeResId, int themResStyle) {
        super(context, themeResId);
        this.context = context;
        this.themeResId = themeResId;
        this.Layout = themResStyle;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * 初始化Dialog
     */
    private void initView() {
        // 获取布局
        View inflate = LayoutInflater.from(context).inflate(Layout, null);
        // 获取Dialog的window
        Window window = getWindow();
        // 获取Dialog的布局参数
        WindowManager.LayoutParams attributes = window.getAttributes();
        // 获取手机屏幕
        WindowManager windowManager = SleepaceApplication.getWindowManager();
        // Falls back to the context's window service when the application has no WindowManager.
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        Display defaultDisplay = windowManager.getDefaultDisplay();
        // 设置窗口居中
        window.setGravity(Gravity.CENTER);
        // 获取窗口中Decor区域
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // 指定 Dialog的大小比例
        double scale = 0.90;
        // For example, a 1080 x 1920 display gives a 972 x 1728 dialog.
        attributes.height = (int) (defaultDisplay.getHeight() * scale);
        attributes.width = (int) (defaultDisplay.getWidth() * scale);
        // 透明背景
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setAttributes(attributes);
        // The callback runs before setContentView, so it can fill in or wire up the view first.
        method.setView(this, inflate);
        setContentView(inflate);

    }

    public Method method;

    public interface Method {
        public void setView(ImportatDialog dialog, View view);
    }

    public void setMethod(Method method) {
        this.method = method;
    }


}
