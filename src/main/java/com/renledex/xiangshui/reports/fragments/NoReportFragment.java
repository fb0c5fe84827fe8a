/*
 * With no friend report data, sets the report date to now, encoded to suit the report type. The
 * report-data interface comes from the host FriendReportActivity or, if the host is anything else,
 * from the parent fragment.
 */
package com.renledex.xiangshui.reports.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.interfs.IReportData;
import com.renledex.xiangshui.reports.activitys.FriendReportActivity;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 此fragment处理：
 *		好友报告无数据，并按报告类型把报告日期设为当前时间
 */

public class NoReportFragment extends BaseFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friend_no_report, null);
		ButterKnife.inject(this, view);
		initUI();
		return view;
	}
	
	private void initUI() {
		Activity activity = getActivity();
		// Any other host needs a parent fragment that implements IReportData.
		IReportData reportData = activity instanceof FriendReportActivity? (IReportData)activity : (IReportData)getParentFragment();
		Calendar calendar = TimeUtill.getCalendar(-100.0F);
		float timeZone = TimeUtill.getTimeZone();
		switch (reportData.getReportType()) {
		case 1: // 日报告
			// Type 1 stores whole seconds since the epoch.
			reportData.setReportDate((int)(calendar.getTimeInMillis() / 1000), timeZone);
			break;
		case 2: // 周报告
			// Type 2 stores weekYear*100+week; using the week-based year keeps late-December days
			// that fall in week 1 with the following year.
			reportData.setReportDate(((GregorianCalendar) calendar).getWeekYear() * 100 + calendar.get(Calendar.WEEK_OF_YEAR), timeZone);
			break;
		case 3: // 月报告
			// Type 3 stores year*100 plus the 1-based month.
			reportData.setReportDate(calendar.get(Calendar.YEAR) * 100 + (calendar.get(Calendar.MONTH) + 1), timeZone);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}
	
	
}
