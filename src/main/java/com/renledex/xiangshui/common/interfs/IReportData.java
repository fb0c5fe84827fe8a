/*
 * Contract for report screens: day, week and month type codes, switching reports, and setting
 * date, quality and start time.
 */
package com.renledex.xiangshui.common.interfs;

public interface IReportData {
    int REPORT_DAY = 1;
    int REPORT_WEEK = 2;
    int REPORT_MONTH = 3;
     byte FindDataSuccess = 1;

    int getReportType();
    void changeReport(int flag);//切换周月报

    void setReportDate(int reportType, float sleepQuality);
    void setStarttime(int startTime);
}
