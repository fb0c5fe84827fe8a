/*
 * Shows a guide overlay as a transparent dialog centred on screen and shifted by x and y. The
 * content is either a layout the caller supplies or the built-in guide layout, where the flag
 * picks which of two text views shows the tip next to an image. A touch that reaches the dialog
 * dismisses it and calls the optional Callback, so the caller learns when it closed. The Activity
 * and Fragment overloads first check that the host is alive or attached, then fall through to the
 * shared showDialog(x, y, tips, imageId, flag).
 */
package com.renledex.xiangshui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.xiangshui.R;

/**
 * Both constructors apply the myDialog style; the callback may stay null, in which case a touch
 * only dismisses.
 */
public class GuideDialogUtils extends Dialog {

    public static final String TAG = "GuideDialogUtils";
    private Context context;
    private Callback callback;
    /**
     * Flag values for the built-in layout. Any other flag shows the layout as defined and sets no
     * text or image.
     */
    public static final int UP_FLAG = 1;
    public static final int DOWN_FLAG = 2;

    private TextView tvTips, tvTips2;
    private ImageView imageView;

    public GuideDialogUtils(Context context) {
        super(context, R.style.myDialog);
        this.context = context;
    }

    public GuideDialogUtils(Context context, Callback callback) {
        super(context, R.style.myDialog);
        this.context = context;
        this.callback = callback;
    }

    /**
     * Layout-only variant: no tip or image is set. The window offsets are applied after the
     * content view and before show.
     */
    public void showDialog(int layout, int x, int y) {
        setContentView(layout);
        windowDeploy(x, y);
        show();
    }

    /**
     * 配置window
     *
     * @param x x轴偏移
     * @param y y轴偏移
     */
    public void windowDeploy(int x, int y) {
        Window wd = this.getWindow();
        // The transparent background leaves only the layout's own content visible.
        wd.setBackgroundDrawableResource(android.R.color.transparent);
        // With centre gravity, lp.x and lp.y act as offsets from the screen centre. For example, x
        // = 0 and y = -200 places the dialog 200 pixels above the centre.
        wd.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = wd.getAttributes();
        lp.x = x;
        lp.y = y;
        wd.setAttributes(lp);
    }

    /**
     * 点击指引框消失，并且有回调
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Callback callback = this.callback;
        // Down, up and move each dismiss and notify in the same way; other actions, such as
        // cancel, go only to the default handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dismiss();
                if (callback != null) {
                    callback.OnTouchCallback();
                }
                break;
            case MotionEvent.ACTION_UP:
                dismiss();
                if (callback != null) {
                    callback.OnTouchCallback();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                dismiss();
                if (callback != null) {
                    callback.OnTouchCallback();
                }
                break;
        }
        // The event is still passed on so the base Dialog handling runs as usual.
        return super.onTouchEvent(event);
    }

    /**
     * activity中创建指引窗体使用
     *
     * @param activity 指引所在页面
     * @param x
     * @param y
     * @param tips     指引语
     * @param imageId  指引语logo图
     * @param flag     指引语类型
     */
    public void showDialog(Activity activity, int x, int y, String tips, int imageId, int flag) {
        // Returns without showing when the activity is no longer alive, so no window is attached
        // to a finished host.
        if (!ActivityUtil.isActivityAlive(activity)) {
            return;
        }
        showDialog(x, y, tips, imageId, flag);
    }

    /**
     * fragment中创建指引窗体使用
     *
     * @param fragment 指引所在位置
     * @param x
     * @param y
     * @param tips     指引语
     * @param imageId  指引语logo图
     * @param flag     指引语类型
     */
    public void showDialog(Fragment fragment, int x, int y, String tips, int imageId, int flag) {
        // Returns without showing unless the fragment is attached to its activity.
        if (!fragment.isAdded()) {
            return;
        }
        showDialog(x, y, tips, imageId, flag);
    }

    /**
     * 生成指引窗体
     *
     * @param x
     * @param y
     * @param tips    指引语
     * @param imageId 指引语logo图
     * @param flag    指引语类型
     */
    public void showDialog(int x, int y, String tips, int imageId, int flag) {
        // The guide layout is set again on every call, so the view references below always point
        // into the current content.
        setContentView(R.layout.dialog_guide);
        tvTips = (TextView) findViewById(R.id.tv_aid_sleeping_tips);
        imageView = (ImageView) findViewById(R.id.image_aid_sleeping_tips);
        tvTips2 = (TextView) findViewById(R.id.tv_aid_sleeping_tips2);
        // Example: UP_FLAG hides tvTips2, shows tvTips with the text, and sets the image;
        // DOWN_FLAG does the opposite with the two text views.
        if (flag == UP_FLAG) {
            tvTips2.setVisibility(View.GONE);
            tvTips.setVisibility(View.VISIBLE);
            tvTips.setText(tips);
            imageView.setImageResource(imageId);
        } else if (flag == DOWN_FLAG) {
            tvTips.setVisibility(View.GONE);
            tvTips2.setVisibility(View.VISIBLE);
            tvTips2.setText(tips);
            imageView.setImageResource(imageId);
        }
        windowDeploy(x, y);
        show();
    }

    /**
     * Called after the dialog has already been dismissed by a touch.
     */
    public interface Callback {
        void OnTouchCallback();
    }
}
