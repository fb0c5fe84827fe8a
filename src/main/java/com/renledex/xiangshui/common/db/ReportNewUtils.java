/*
 * Tracks, per member, the last day, week and month report that was viewed, using a private
 * SharedPreferences file. It compares these marks with stored summaries through SummaryDao to
 * decide whether a newer report exists. Week and month marks are encoded as index0*100+index2 and
 * index0*100+index1 of TimeUtill.getCurrentTimeInfo(). lookOver wraps index 1 from 1 to 12 while
 * lowering index 0. Setters pull week and month marks back before the current period and only ever
 * move marks forward.
 */
package com.renledex.xiangshui.common.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.utils.TimeUtill;

public class ReportNewUtils {
    
    private SharedPreferences sp;

    public String WeekReportRemark = "WeekReportRemark";
    public String MonthReportRemark = "MonthReportRemark";
    public String DayReportRemark = "DayReportRemark";

    public ReportNewUtils(Context context){
        sp = context.getSharedPreferences("ReportNewUtils",Context.MODE_PRIVATE);
    }

    public void clearData() {
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    public void setLookWeekReportRemark(int memberId,int time){
        int saveTime = getLookWeekReportRemark(memberId);
        short[] currentTimeInfo = TimeUtill.getCurrentTimeInfo();
        // For example, index 0 = 7 and index 2 = 12 encode as 712.
        int cuurentTime = currentTimeInfo[0] * 100 + currentTimeInfo[2];
        // A mark at or beyond the current period is pulled back by one, so the running period is
        // never stored as seen. With current 712, a time of 715 becomes 711.
        if(time >= cuurentTime){
            time = cuurentTime - 1;
        }
        // A mark is written only when it is later than the stored one, with 0 when unset, so a
        // mark never moves backward.
        if(saveTime < time){
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(WeekReportRemark + memberId,time);
            editor.commit();
        }
    }

    public void setLookMonthReportRemark(int memberId,int time){
        int saveTime = getLookMonthReportRemark(memberId);
        short[] currentTimeInfo = TimeUtill.getCurrentTimeInfo();
        int cuurentTime = currentTimeInfo[0] * 100 + currentTimeInfo[1];
        if(time >= cuurentTime){
            time = cuurentTime - 1;
        }
        if(saveTime < time){
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(MonthReportRemark + memberId,time);
            editor.commit();
        }
    }

    public void setLookDayReportRemark(int memberId,int time){
        int saveTime = getLookDayReportRemark(memberId);
        // Day marks are raw start times and are not clamped to the current time.
        if(saveTime < time){
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(DayReportRemark + memberId,time);
            editor.commit();
        }
    }

    public int getLookDayReportRemark(int memberId){
       return sp.getInt(DayReportRemark + memberId, 0);
    }

    public int getLookWeekReportRemark(int memberId){
        return sp.getInt(WeekReportRemark + memberId, 0);
    }

    public int getLookMonthReportRemark(int memberId){
        return sp.getInt(MonthReportRemark + memberId, 0);
    }

    public boolean judgeDayNew(int memberId){
        SummaryDao dao = new SummaryDao();
        Summary summary = dao.queryLastData(memberId, false);
        int time = getLookDayReportRemark(memberId);
        // With no summary there is nothing new. Otherwise a report counts as new when the latest
        // summary starts after the day mark. The mark is read before this check, but it is not
        // used when there is no summary.
        if(summary == null) return false;
        return time < summary.getStartTime();
    }

    public boolean judgeNew(int memberId){
        boolean isWeekNew = false;
        boolean isMonthNew = false;
        // Both queries always run before the OR, so judgeMonthNew executes even when the week is
        // already new.
        isWeekNew = judgeWeekNew(memberId);
        isMonthNew = judgeMonthNew(memberId);

        return isWeekNew || isMonthNew;
    }

    public boolean judgeWeekNew(int memberId){
        short[] currentTimeInfo = TimeUtill.getCurrentTimeInfo();
        int cuurentTime = currentTimeInfo[0] * 100 + currentTimeInfo[2];

        SummaryDao dao = new SummaryDao();
        // Asks SummaryDao about data between the seen week mark and the current week. A member who
        // never viewed a week report has a mark of 0.
        return dao.queryWeekBetweenArgs(getLookWeekReportRemark(memberId), cuurentTime,memberId);
    }

    public boolean judgeMonthNew(int memberId){
        short[] currentTimeInfo = TimeUtill.getCurrentTimeInfo();
        int cuurentTime = currentTimeInfo[0] * 100 + currentTimeInfo[1];

        SummaryDao dao = new SummaryDao();
        return dao.queryMonthBetweenArgs(getLookMonthReportRemark(memberId), cuurentTime,memberId);
    }

    public void lookOver(int memberId){
        //本周上周
        short[] currentTimeInfo = TimeUtill.getCurrentTimeInfo();


        // When the week index is 1, the code moves to the previous index-0 value, sets the week to
        // 60 and the month to 12. The month step below then turns 12 into 11, so monthTime refers
        // to month 11 of that earlier value.
        if(currentTimeInfo[2] == 1){//处理前一年跨年
            currentTimeInfo[2] = 60;
            currentTimeInfo[0]--;
            currentTimeInfo[1] = 12;
        }else{
            currentTimeInfo[2]--;
        }
        int weekTime = currentTimeInfo[0] * 100 + currentTimeInfo[2];

        //本月上月
        if(currentTimeInfo[1] == 1){
            currentTimeInfo[0]--;
            currentTimeInfo[1] = 12;
        }else{
            currentTimeInfo[1]--;
        }
        int monthTime = currentTimeInfo[0] * 100 + currentTimeInfo[1];
        // Both setters still clamp and write only forward, so calling lookOver again in the same
        // period changes nothing.
        setLookMonthReportRemark(memberId, monthTime);
        setLookWeekReportRemark(memberId, weekTime);
    }

    /**
     * time must use the same year*100+period encoding as the marks.
     */
    public void lookOver(int memberId,int time,boolean isWeekOver){
        if(isWeekOver){
            setLookWeekReportRemark(memberId,time);
        }else{
            setLookMonthReportRemark(memberId,time);
        }
    }

}
