/*
 * Shows a popup anchored to the top of the screen that offers day, week and month reports. The
 * constructor takes a vertical offset; onCreate inflates the layout, binds the three views through
 * ButterKnife and places the window at that offset. show(int) highlights the current type. A click
 * highlights the chosen option, passes its type code to the optional listener and dismisses the
 * dialog. The views exist only after onCreate, so initItemViewBg needs the dialog to have been
 * shown first.
 */
package com.renledex.xiangshui.reports.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;

public class ReportTypeDialog extends Dialog {
    @InjectView(R.id.tv_day_report)
    TextView dayReport;
    @InjectView(R.id.tv_week_report)
    TextView weekReport;
    @InjectView(R.id.tv_month_report)
    TextView monthReport;
    /**
     * Vertical window offset in pixels from the top, applied in onCreate.
     */
    private int yPos;
    public ReportTypeDialog(Context context, int y) {
        super(context, R.style.reportTypeDialog);
        this.yPos = y;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_date);
        // Must run right after setContentView, so the fields are set before the background call
        // below.
        ButterKnife.inject(this);
        Window window = getWindow();
        // With top gravity, attributes.y becomes a distance down from the top, which places the
        // popup yPos pixels below it.
        window.setGravity(Gravity.TOP);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.x=0;
        attributes.y=yPos;
        attributes.height= ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Day is highlighted by default when the dialog is first created; show(int) then overrides
        // this.
        dayReport.setBackgroundResource(R.drawable.list_item_select_date_press);

    }

    // 报告类型：1 日，2 周，3 月
    @OnClick({R.id.tv_day_report, R.id.tv_month_report, R.id.tv_week_report})
    public void onClick(View view) {
        // Each case gives the chosen option the pressed background and the other two the normal
        // one before notifying and dismissing, so the look matches the choice if the same dialog
        // is shown again.
        switch (view.getId()) {
            case R.id.tv_day_report:
                dayReport.setBackgroundResource(R.drawable.list_item_select_date_press);
                weekReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
                monthReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
                if (typeChangedListener != null){
                    typeChangedListener.onTypeChanged(1);
                }
                dismiss();
                break;
            case R.id.tv_week_report:
                dayReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
                weekReport.setBackgroundResource(R.drawable.list_item_select_date_press);
                monthReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
                if (typeChangedListener != null){
                    typeChangedListener.onTypeChanged(2);
                }
                dismiss();
                break;
            case R.id.tv_month_report:
                dayReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
                weekReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
                monthReport.setBackgroundResource(R.drawable.list_item_select_date_press);
                if (typeChangedListener != null){
                    typeChangedListener.onTypeChanged(3);
                }
                dismiss();
                break;
        }
    }

    /**
     * show() comes first because the first show triggers onCreate, which binds the views that
     * initItemViewBg changes; in the reverse order the fields would still be null on first use.
     */
    public void show(int reportTyep){
        show();
        initItemViewBg(reportTyep);
    }

    /**
     * Only 1, 2 and 3 change anything; other values leave the current backgrounds as they are.
     */
    public void initItemViewBg(int reportTyep) {
        switch (reportTyep){
            case 1:
                dayReport.setBackgroundResource(R.drawable.list_item_select_date_press);
                weekReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
                monthReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
                break;
            case 2:
                dayReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
                weekReport.setBackgroundResource(R.drawable.list_item_select_date_press);
                monthReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
                break;
            case 3:
                dayReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
                weekReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
                monthReport.setBackgroundResource(R.drawable.list_item_select_date_press);
                break;
        }
    }

    public interface ReportTypeChangedListener{
        void onTypeChanged(int type);
    }
    /**
     * Optional: onClick checks it for null, so without one the choices still highlight and dismiss
     * the dialog.
     */
    private ReportTypeChangedListener typeChangedListener;

    public void setReportTypeChangedListener(ReportTypeChangedListener typeChangedListener) {
        this.typeChangedListener = typeChangedListener;
    }
}
