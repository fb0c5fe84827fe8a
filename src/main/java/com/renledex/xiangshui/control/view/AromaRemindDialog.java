/*
 * Builds a dialog in code with an alert line, an optional picture loaded by Picasso, a name, an
 * introduction collapsed to three lines with a "more" link, and a confirm button. Any of these
 * text views is hidden when its text is empty. The confirm button is the only way to close the
 * dialog, since back and outside touches are disabled. It saves the current time under a key that
 * includes the device type through SPUtils.saveWithUserId, then dismisses. The window is 80% of
 * the screen width.
 */
package com.renledex.xiangshui.control.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.utils.SPUtils;
import com.squareup.picasso.Picasso;

/**
 * 香薰提醒弹窗: 提醒语, 推荐香薰的图片、名称与介绍;
 * 介绍默认显示几行, 点"更多"显示全文; 点"知道了"后记下提醒时间, 一段时间内不再提醒
 */
public class AromaRemindDialog extends Dialog {

    /**
     * Lines of the introduction shown before "more" is tapped.
     */
    private static final int COLLAPSED_LINES = 3;

    private final String imageUrl;
    private final String content;
    private final String name;
    private final String moreText;
    private final String alertText;
    /**
     * Appended to the saved key, so each device type keeps its own reminder time.
     */
    private final short deviceType;

    /**
     * @param imageUrl  推荐香薰的图片地址
     * @param content   香薰介绍
     * @param name      香薰名称
     * @param moreText  "更多"按钮的文字
     * @param alertText 提醒语
     */
    public AromaRemindDialog(Context context, String imageUrl, String content, String name, String moreText,
                             String alertText, short deviceType) {
        super(context, R.style.myDialog);
        this.imageUrl = imageUrl;
        this.content = content;
        this.name = name;
        this.moreText = moreText;
        this.alertText = alertText;
        this.deviceType = deviceType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // 16dp in pixels, truncated by the cast; at density 2.0 this is 32 pixels.
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        // White background with an 8dp corner radius.
        bg.setCornerRadius(8 * density);
        root.setBackground(bg);

        addText(root, alertText, 16, true, Gravity.CENTER);

        // The picture view is added only for a non-empty URL, at a fixed 150dp height with centre
        // crop.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (150 * density));
            lp.topMargin = pad / 2;
            root.addView(iv, lp);
            // Picasso loads the image asynchronously into the view.
            Picasso.with(context).load(imageUrl).into(iv);
        }

        addText(root, name, 15, true, Gravity.START);
        final TextView tvContent = addText(root, content, 14, false, Gravity.START);
        tvContent.setMaxLines(COLLAPSED_LINES);
        tvContent.setEllipsize(TextUtils.TruncateAt.END);

        // If moreText is empty, addText hides this link and the introduction stays at three lines.
        final TextView tvMore = addText(root, moreText, 14, false, Gravity.END);
        tvMore.setTextColor(0xFF5FC6FF);
        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding removes the line limit and ellipsis and hides the link; there is no
                // way to collapse again.
                tvContent.setMaxLines(Integer.MAX_VALUE);
                tvContent.setEllipsize(null);
                tvMore.setVisibility(View.GONE);
            }
        });

        TextView btnOk = addText(root, context.getString(R.string.Ok_i_know), 16, false, Gravity.CENTER);
        btnOk.setTextColor(0xFF5FC6FF);
        btnOk.setPadding(0, pad / 2, 0, 0);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time is stored in milliseconds under "aroma_remind_local_time" plus the
                // type; for type 3 the key ends in "time3".
                SPUtils.saveWithUserId("aroma_remind_local_time" + deviceType, System.currentTimeMillis());
                dismiss();
            }
        });

        setContentView(root);
        // Back press and outside touches cannot close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        // 80% of the screen width; a 1080-pixel screen gives 864.
        wlp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);
        getWindow().setAttributes(wlp);
    }

    /**
     * Adds a full-width text view with an 8dp top margin, size in sp and optional bold. It returns
     * the view so callers can change colour, lines or clicks.
     */
    private TextView addText(LinearLayout parent, String text, int sizeSp, boolean bold, int gravity) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(0xFF333333);
        tv.setGravity(gravity);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // Null or empty text makes the view GONE, so it takes no space.
        tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        parent.addView(tv, lp);
        return tv;
    }
}
