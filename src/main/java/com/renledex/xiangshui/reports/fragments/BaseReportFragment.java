/*
 * Base for report fragments that load data off the UI thread and then redraw. A subclass
 * implements findData and posts message 1 with the result, and the handler passes msg.obj to
 * updateUI on the thread the handler was created on. The class also keeps the report timestamp and
 * timezone. It forwards report switches to the parent fragment or, without one, the activity, and
 * it pushes the date to a parent ReportFragment.
 */
package com.renledex.xiangshui.reports.fragments;

import android.os.Handler;
import android.os.Message;

import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.interfs.IReportData;

/**
 * 类说明: 报告fragment  获取数据 更新界面
 */
public abstract class BaseReportFragment extends BaseFragment{
	private int reportTitleTime;
	private float timezone;
	protected Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only code 1 reaches updateUI; any other code, such as 1001, is ignored.
			if (msg.what == 1) {
				updateUI(msg.obj);
			}
		}
	};

	public abstract void findData();
	
	/** 数据获取完，更新界面 */
	protected abstract void updateUI(Object obj);
	
	/**
	 * 更新报告
	 * @param reportType
	 */
	public void changeReport(int reportType) {
		// The parent fragment or activity must implement IReportData, otherwise the cast throws.
		IReportData parent = (IReportData) getParentFragment();
		if (parent == null) {
			parent = (IReportData) getActivity();
		}
		parent.setStarttime(getReportTitleTime());
		parent.changeReport(reportType);
	}
	
	/** 得到时间戳，获取测量数据使用 */
	public int getReportTitleTime() {
		return reportTitleTime;
	}
	
	/** 设置时间戳 */
	public void setReportTitleTime(int time, float timezone) {
		this.reportTitleTime = time;
		this.timezone = timezone;
	}
	
	/** 更新上面时间显示   */
	public void updateReportTitle() {
		// This requires the parent fragment to be a ReportFragment.
		ReportFragment reportFragment = (ReportFragment) getParentFragment();
		reportFragment.setReportDate(reportTitleTime, timezone);
	}
	
}
