/*
 * Shows a month calendar in a dialog pinned near the top of the window at a given vertical offset,
 * with a header naming the shown month. The previous and next buttons page the calendar back to a
 * fixed earliest bound or forward up to the current month, refreshing the header after each move.
 * Tapping a day with a nonzero score closes the dialog and passes that cell's start value to the
 * listener. The today button jumps to the current day and calls backToday instead. The constructor
 * only stores yPos and selectTime; onCreate builds the views and applies them.
 */
package com.renledex.xiangshui.reports.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.calendar.Cell;
import com.renledex.xiangshui.common.views.calendar.PopCalendarView;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.Calendar;

/**
 * Calendar For day
 */

public class DateDialog extends Dialog {

    private String TAG = this.getClass().getSimpleName();
    private ImageButton ibPre;
    private TextView tvTime;
    private View vToday;
    private ImageButton ibNext;
    private PopCalendarView calendarview;
    private Context context;

    /**
     * Views do not exist yet here, so yPos and selectTime are only stored until onCreate reads
     * them.
     */
    public DateDialog(Context context, int yPos, int selectTime) {
        super(context, R.style.reportTypeDialog);
        this.context = context;
        this.yPos = yPos;
        this.selectTime = selectTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view lookups must come before setSelectTime below, which writes to calendarview and
        // tvTime.
        this.setContentView(R.layout.calendar_day);
        ibPre = (ImageButton) findViewById(R.id.ib_forword);
        tvTime = (TextView) findViewById(R.id.tv_showTime);
        ibNext = (ImageButton) findViewById(R.id.ib_next);
        vToday = findViewById(R.id.tv_goToday);
        calendarview = (PopCalendarView) findViewById(R.id.calendar);

        ibPre.setOnClickListener(clickListener);
        ibNext.setOnClickListener(clickListener);
        vToday.setOnClickListener(clickListener);

        setSelectTime(selectTime);

        //选择该日期,dialog 隐藏
        calendarview.setOnCellTouchListener(new PopCalendarView.OnCellTouchListener() {
            @Override
            public void onTouch(Cell cell) {
                // A score of 0 shows a toast and leaves the dialog open, so the listener is never
                // told about that day.
                if (cell.getScore() == 0) {
                    Toast.makeText(context, R.string.sorry_noDate, Toast.LENGTH_SHORT).show();
                } else {
                    int oneStart= cell.getOneStart();
                    LogUtil.log(TAG + " select time:" + oneStart);
                    // The dialog is dismissed before the callback runs, so the listener sees it
                    // already closed.
                    DateDialog.this.dismiss();
                    if (dateSelectListener != null) {
                        dateSelectListener.onDateSelected(oneStart);
                    }
                }
            }
        });


        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);


        Window win = this.getWindow();
        // 一定要设置Gravity
        win.setGravity(Gravity.TOP);
        WindowManager.LayoutParams params = win.getAttributes();
        // With the window gravity set to TOP, y becomes an offset down from the top edge of the
        // screen.
        params.y = yPos;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(params);

    }



    private int yPos;
    private DateSelectListener dateSelectListener;
    private int selectTime;

    /**
     * Each button is identified by comparing references to the fields set in onCreate, so this
     * listener only works after onCreate.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == ibPre) {
                // This steps the shown date back one month, passing -100 and the calendar's DST
                // offset, and keeps the result only if it is not earlier than the bound below.
                long showtime = TimeUtill.MonthAdd(calendarview.getDate().getTimeInMillis(), -1, -100, calendarview.getDate().get(Calendar.DST_OFFSET));
                // earliest month that can be shown
                if (showtime / 1000 >= 973955349L) {
                    calendarview.setTimeInMillis(showtime, false);
                    setTime(calendarview.getDate().getTimeInMillis(), -100);
                }
            } else if (v == ibNext) {
                //只能翻到当前月
                int curYear = calendarview.getYear();
                int curMon = calendarview.getMonth();
                Calendar calendar = Calendar.getInstance();
                int nowYear = calendar.get(Calendar.YEAR);
                int nowMon = calendar.get(Calendar.MONTH);
                // For example, in the same year, a shown month index of 10 against a current index
                // of 11 advances one month, while 11 against 11 stays put.
                if (curYear < nowYear || (curYear == nowYear && curMon < nowMon)) {
                    long showtime = TimeUtill.MonthAdd(calendarview.getDate().getTimeInMillis(), 1, -100, calendarview.getDate().get(Calendar.DST_OFFSET));
                    calendarview.setTimeInMillis(showtime, false);
                    setTime(calendarview.getDate().getTimeInMillis(), -100);
                }
            } else if (v == vToday) {
                // a day is taken to begin six hours after midnight
                int todayTime = (int) (System.currentTimeMillis() / 1000) - 21600;
                // The active cell, header and shown month are all set to today before the dialog
                // closes, so reopening it starts on today.
                calendarview.setActiveC(todayTime * 1000L);
                setTime(TimeUtill.second2Millis(todayTime), -100);
                calendarview.setTimeInMillis(todayTime * 1000L, false);
                dismiss();
                if (dateSelectListener != null) {
                    dateSelectListener.backToday();
                }

            }
        }
    };

    /**
     * Builds the header from the shifted time, e.g. month index 2 gives "-03" after the year in
     * Simplified Chinese, and otherwise the month name followed by the year.
     */
    private void setTime(long time, float timezone) {
        Calendar cur = TimeUtill.getCalendar((int) timezone);
        long bacTime = time + TimeUtill.getDst(timezone);
        cur.setTimeInMillis(bacTime);
        int year = cur.get(Calendar.YEAR);
        StringBuffer sb = new StringBuffer();
        if (SleepUtil.isSimpleChinese()) {
            sb.append(year);
            sb.append("-");
            // Calendar.MONTH counts from 0, hence the +1; %02d pads to two digits.
            sb.append(String.format("%02d", cur.get(Calendar.MONTH) + 1));
        } else {
            sb.append(TimeUtill.getMonthName(context,cur.get(Calendar.MONTH)));
            sb.append(" ");
            sb.append(year);
        }
        tvTime.setText(sb.toString());
    }

    /**
     * Takes seconds; 0 means today, shifted back six hours like the today button. It must run
     * after onCreate, because calendarview is only assigned there.
     */
    public void setSelectTime(int selectTime) {
        if (selectTime == 0) {
            selectTime = (int) (System.currentTimeMillis() / 1000) - 21600;
        }
        calendarview.setTimeInMillis(TimeUtill.second2Millis(selectTime), false);
        calendarview.setActiveC(TimeUtill.second2Millis(selectTime));
        setTime(TimeUtill.second2Millis(selectTime), -100);
    }

    public interface DateSelectListener {
        void onDateSelected(int seconds);

        void backToday();
    }

    /**
     * May stay null, in which case taps and the today button close the dialog without any
     * callback.
     */
    public void setDateSelectListener(DateSelectListener dateSelectListener) {
        this.dateSelectListener = dateSelectListener;
    }
}
