/*
 * Shows the nap report. onCreateView inflates the layout and starts loading when a report time is
 * already set. A background thread fetches the day's data for the current member through
 * DayServer, builds one chart item for each entry of the saved chart order, and posts message 1.
 * The base handler then calls updateUI, which shows the body, fills the summary view and hands the
 * chart items to DayReportGraphs. The body is hidden whenever the fragment becomes invisible.
 */
package com.renledex.xiangshui.reports.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.server.DayServer;
import com.renledex.xiangshui.common.server.impl.DayGrphOrderServerImpi;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.reports.util.DayReportGraphs;
import com.renledex.xiangshui.reports.view.DaySummaryView;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 小憩报告
 * 
 *
 */
public class DaySmallReportFragment extends BaseReportFragment {
    private View body;// 主体
    private ScrollView scrollView;
    private DaySummaryView summView;//小憩 统计信息view
    private LinearLayout layoutCharts;//图表的容器
    private DayReportGraphs reportGraphs;
    
    /**
     * The loader thread fills this list and the UI thread reads it in updateView; it is cleared at
     * the start of each load.
     */
    private List<DayReportGraphs.GraphItemBean> findDataBean = new ArrayList<DayReportGraphs.GraphItemBean>();
    private DataBean dataBean;//解析数据返回的
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	// Because the root is non-null, inflate attaches the layout to that new LinearLayout and
    	// returns the wrapper, so findView searches inside it.
    	View v = inflater.inflate(R.layout.fragment_afternoon, new LinearLayout(getActivity()));
        findView(v);
        reportGraphs = new DayReportGraphs(getActivity(), layoutCharts);
        
        int stime = getReportTitleTime();
        LogUtil.log(TAG+" onCreateView stime:"+stime+",frag:"+this);
        // A time of 0 or less means no report is selected yet, so no load starts here.
        if (stime > 0) {
        	findData();
		}
        return v;
    }
    
    
    @Override
    public void findData() {
    	findData(getReportTitleTime(), SleepaceApplication.getInstance().getCurrentUserMemberID());
    }
    
    @Override
    protected void updateUI(Object obj) {
    	updateView();
    }
    
    // 更新界面
    private void updateView() {
    	body.setVisibility(View.VISIBLE);
        summView.setSummary(dataBean.getSumm());
        // dataBean is non-null here, because updateUI is reached only through message 1, which is
        // posted after the null check on dataBean.
        reportGraphs.setDataAndNotify(findDataBean, dataBean.getSumm().getSource());
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	// The body is hidden only while the fragment is attached, so a hint change before
    	// attachment leaves views untouched.
    	if (isAdded() && !isVisibleToUser) {
    		body.setVisibility(View.GONE);
		}
    }
    
    // 找到控件
    private void findView(View rootView) {
    	body = rootView.findViewById(R.id.layout_body);
    	summView = (DaySummaryView) rootView.findViewById(R.id.view_afternoon);
    	layoutCharts = (LinearLayout) rootView.findViewById(R.id.layout_charts);
    	scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
	}
    
    /*** 开启线程查询睡眠数据并生成图表数据 */
	private void findData(final int startTime, final int memberId) {
		if(startTime == 0) return;
		new Thread() {
			@Override
			public void run() {
				super.run();
				findDataBean.clear();
				Summary summary = new Summary();
				summary.setMemberId(SleepaceApplication.getInstance().getCurrentUserMemberID());
				summary.setStartTime(startTime);
				dataBean = new DayServer().findDayData(summary, false, (byte)0, SleepaceApplication.getInstance().getCurrentUserSex());
				// When no data comes back, the action is logged and code 1001 is sent. The base
				// handler ignores that code, so the previous view stays as it was.
				if (dataBean == null) {
					TraceLog.LogAction((short)2006, startTime);
					handler.sendEmptyMessage(1001);
					return;
				}
				Detail detail = dataBean.getDetail();
				int stayLen = 0;//在床时长
				if (detail == null || detail.geteTemp() == null) {
					
				} else {
					stayLen = detail.geteTemp().length;
				}
				
				DayGrphOrderServerImpi order = new DayGrphOrderServerImpi(SleepaceApplication.getInstance(), false);
				byte[] graphs = order.getOrderData();
				// Charts are built in the saved order, and a graph type for which getGraphBean
				// returns null is left out.
				for (int i = 0; i < graphs.length; i++) {
					DayReportGraphs.GraphItemBean bean = reportGraphs.getGraphBean(dataBean, graphs[i]);
					if (bean != null) {
						findDataBean.add(bean);
					}
				}
				// This runs only after every chart item is added, so updateView sees the full
				// list.
				handler.obtainMessage(1).sendToTarget();
			}
		}.start();
	}

}
