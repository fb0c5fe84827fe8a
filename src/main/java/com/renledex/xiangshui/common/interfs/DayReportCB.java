/*
 * Day report callbacks: position selection, and switching between pie chart and detail table.
 */
package com.renledex.xiangshui.common.interfs;

public interface DayReportCB {
    void callBack(int position);
    void change2Analysis(boolean isSwitch2Analysis);//切换扇形图和右侧详情表格显示的回调
}
