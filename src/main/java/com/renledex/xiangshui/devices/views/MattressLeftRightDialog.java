/*
 * Shows a non-cancelable dialog, built in code, that offers two options in a radio group and
 * reports the choice on confirm. The constructor fixes the preselected value, and
 * setMatteressValueSelectListener stores the callback. onCreate builds the layout and wires the
 * confirm action. That action dismisses the dialog and passes 1 for the second option or 0 for the
 * first.
 */
package com.renledex.xiangshui.devices.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renledex.xiangshui.R;

/**
 * 床垫左右侧选择: 0 靠近, 1 远离; 确定后回调所选的值
 */
public class MattressLeftRightDialog extends Dialog {

    /**
     * Used only for preselection: any value other than 1 selects the first option.
     */
    private final int position;
    /**
     * May be null, in which case confirm only dismisses the dialog; it must be set before the user
     * taps confirm.
     */
    private OnMatteressValueSelectListener listener;

    /** @param position 默认选中的值, 0 或 1 */
    public MattressLeftRightDialog(Context context, int position) {
        super(context, R.style.myDialog);
        this.position = position;
    }

    public void setMatteressValueSelectListener(OnMatteressValueSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels: on a density-3 screen, 16 dp gives 48 px. This value is used for
        // all four paddings and for the gap above the button.
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        // The corner radius also scales with density: 8 dp is 24 px at density 3.
        bg.setCornerRadius(8 * density);
        root.setBackground(bg);

        final RadioGroup group = new RadioGroup(context);
        final RadioButton rbClose = new RadioButton(context);
        // Buttons created in code have no id, and RadioGroup checks and reports its selection by
        // id, so each button gets a unique generated id.
        rbClose.setId(View.generateViewId());
        rbClose.setText(R.string.close_to);
        final RadioButton rbAway = new RadioButton(context);
        rbAway.setId(View.generateViewId());
        rbAway.setText(R.string.away_from);
        group.addView(rbClose);
        group.addView(rbAway);
        // The check is set after both buttons are in the group, so the group's single-selection
        // tracking sees it.
        group.check(position == 1 ? rbAway.getId() : rbClose.getId());
        root.addView(group);

        TextView btnOk = new TextView(context);
        btnOk.setText(R.string.confirm);
        btnOk.setTextSize(16);
        btnOk.setTextColor(0xFF5FC6FF);
        btnOk.setGravity(Gravity.CENTER);
        btnOk.setPadding(0, pad, 0, 0);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the listener runs with this dialog already
                // closed and may open another one.
                dismiss();
                if (listener != null) {
                    // The checked id is read at click time, so the reported value reflects the
                    // user's last choice, not the preselection.
                    listener.onValueChange(group.getCheckedRadioButtonId() == rbAway.getId() ? 1 : 0);
                }
            }
        });
        root.addView(btnOk);

        setContentView(root);
        // With both flags off, neither the back key nor a tap outside closes the dialog. Confirm
        // is the only exit, so a set listener always receives a value.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sets the window to 80% of the screen width; for example, a 1080 px wide screen gives 864
        // px. The height is left as the window already has it.
        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);
        getWindow().setAttributes(lp);
    }

    public interface OnMatteressValueSelectListener {
        /** value: 0 靠近, 1 远离 */
        void onValueChange(int value);
    }
}
