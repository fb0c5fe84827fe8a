/*
 * Shows four number pickers for a start and end hour and minute, fills them from byte extras of
 * the launching intent, and returns the chosen values as byte extras with RESULT_OK on save, or
 * RESULT_CANCELED on cancel. The views are built in code by createView, which must run before init
 * reads the extras because the picker fields are only assigned there. An optional tips string
 * appears above the pickers when it is not empty.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;

/**
 * 选择开始、结束时间（如小夜灯时段）。传入并返回 byte 的 startHour、startMinute、endHour、endMinute，
 * tips 为页面上的说明。
 */
public class SelectStartEndTimeActivity extends BaseActivity {

    public static final String EXTRA_START_HOUR = "startHour";
    public static final String EXTRA_START_MINUTE = "startMinute";
    public static final String EXTRA_END_HOUR = "endHour";
    public static final String EXTRA_END_MINUTE = "endMinute";
    public static final String EXTRA_TIPS = "tips";

    private NumberPicker mStartHour, mStartMinute, mEndHour, mEndMinute;
    private Button mBtnSave, mBtnCancel;

    @Override
    public void init(Bundle savedInstanceState) {
        // createView assigns the four picker fields, so it must run before the setValue calls
        // below or they would hit null fields.
        setContentView(createView());
        Intent intent = getIntent();
        // A missing extra reads as 0, so the picker shows 00; no range check is done before
        // setValue.
        mStartHour.setValue(intent.getByteExtra(EXTRA_START_HOUR, (byte) 0));
        mStartMinute.setValue(intent.getByteExtra(EXTRA_START_MINUTE, (byte) 0));
        mEndHour.setValue(intent.getByteExtra(EXTRA_END_HOUR, (byte) 0));
        mEndMinute.setValue(intent.getByteExtra(EXTRA_END_MINUTE, (byte) 0));
    }

    /**
     * 界面：说明，开始时间 - 结束时间，保存、取消
     */
    private View createView() {
        int padding = getResources().getDimensionPixelSize(R.dimen.dp8);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

        String tips = getIntent().getStringExtra(EXTRA_TIPS);
        // An empty or missing tips extra adds no text view, so the pickers sit at the top.
        if (!TextUtils.isEmpty(tips)) {
            TextView tvTips = new TextView(this);
            tvTips.setText(tips);
            tvTips.setGravity(Gravity.CENTER);
            root.addView(tvTips, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout times = new LinearLayout(this);
        times.setOrientation(LinearLayout.HORIZONTAL);
        times.setGravity(Gravity.CENTER);
        // Pickers are added to the row in call order, so the row reads start hour, start minute,
        // dash, end hour, end minute.
        mStartHour = createPicker(times, 23);
        mStartMinute = createPicker(times, 59);
        TextView to = new TextView(this);
        to.setText("-");
        to.setPadding(padding, 0, padding, 0);
        times.addView(to);
        mEndHour = createPicker(times, 23);
        mEndMinute = createPicker(times, 59);
        root.addView(times, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        mBtnCancel = new Button(this);
        mBtnCancel.setText(R.string.cancel);
        // Both buttons send their clicks to this activity's onClick, which tells them apart by
        // identity.
        mBtnCancel.setOnClickListener(this);
        // Zero width with weight 1 splits the row evenly between cancel and save.
        buttons.addView(mBtnCancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mBtnSave = new Button(this);
        mBtnSave.setText(R.string.save);
        mBtnSave.setOnClickListener(this);
        buttons.addView(mBtnSave, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private NumberPicker createPicker(LinearLayout parent, int max) {
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Two-digit zero padding shows 5 as 05.
                return String.format("%02d", value);
            }
        });
        parent.addView(picker);
        return picker;
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnSave) {
            Intent data = new Intent();
            // Values fit in a byte because the pickers stop at 23 and 59; the result uses the same
            // keys as the input extras.
            data.putExtra(EXTRA_START_HOUR, (byte) mStartHour.getValue());
            data.putExtra(EXTRA_START_MINUTE, (byte) mStartMinute.getValue());
            data.putExtra(EXTRA_END_HOUR, (byte) mEndHour.getValue());
            data.putExtra(EXTRA_END_MINUTE, (byte) mEndMinute.getValue());
            setResult(RESULT_OK, data);
            finish();
        } else if (v == mBtnCancel) {
            // Cancel returns no data intent.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
