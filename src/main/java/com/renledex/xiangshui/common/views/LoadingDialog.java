/*
 * Builds the dialog's content in code when it is created: a dark rounded panel with a spinner
 * above one line of text, all sized in density-scaled pixels. The message is kept in a field, so
 * setMessage works before or after creation. When the view exists, the text line shows the message
 * and is hidden if the message is empty.
 */
package com.renledex.xiangshui.common.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renledex.xiangshui.R;

/**
 * 加载框: 转圈加提示文字
 */
public class LoadingDialog extends Dialog {

    private TextView tvMsg;
    private CharSequence message;

    public LoadingDialog(Context context) {
        super(context, R.style.myDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sizes are dp values times density. At density 3 the padding is 48 px and the minimum
        // panel width is 360 px.
        float density = getContext().getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        root.setMinimumWidth((int) (120 * density));
        GradientDrawable bg = new GradientDrawable();
        // ARGB black at alpha 0xCC, so the panel is about 80% opaque.
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * density);
        root.setBackground(bg);

        ProgressBar pb = new ProgressBar(getContext());
        root.addView(pb, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));

        tvMsg = new TextView(getContext());
        tvMsg.setTextColor(Color.WHITE);
        tvMsg.setTextSize(14);
        tvMsg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad / 2;
        root.addView(tvMsg, lp);

        setContentView(root);
        // Applies any message set before onCreate, when tvMsg was still null.
        showMessage();
    }

    public void setMessage(String message) {
        this.message = message;
        showMessage();
    }

    /**
     * Resolves the resource with the dialog's context and then takes the String path.
     */
    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    private void showMessage() {
        // tvMsg is null until onCreate runs. Until then the message waits in the field and the
        // call at the end of onCreate applies it.
        if (tvMsg != null) {
            tvMsg.setText(message);
            tvMsg.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }
}
