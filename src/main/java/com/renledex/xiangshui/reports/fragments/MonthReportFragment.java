/*
 * Shows one month's sleep report: a calendar of daily results, a written summary with clickable
 * risk factors, and a list of graphs. onCreateView finds the views, sets the listeners and points
 * the calendar at the month in the report title time. findData then loads that month and the month
 * before on a worker thread, builds the advice and graph beans into fields, and posts message 1 to
 * the inherited handler. updateUI reads those same fields to fill the screen. A calendar page
 * change hides the sleep info, fades in the intro, and then slides the info in only when the month
 * has data.
 */
package com.renledex.xiangshui.reports.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.advice.AdviceComment;
import com.renledex.xiangshui.common.advice.bean.ReportAdvice;
import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.db.AdviceCommentDao;
import com.renledex.xiangshui.common.db.AnalysisDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.common.server.AnalysisServer;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.common.server.impl.MonthGraphOrderServerImpi;
import com.renledex.xiangshui.common.views.calendar.CalendarView;
import com.renledex.xiangshui.common.views.calendar.Cell;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.reports.bean.GraphBean;
import com.renledex.xiangshui.reports.util.FactorsAdapter;
import com.renledex.xiangshui.reports.util.GraphsListAdapter;
import com.renledex.xiangshui.reports.util.ReportGraphsUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthReportFragment extends BaseReportFragment {

	private SummaryDao summDao;		// 数据库操作
	private AnalysisDao analysisDao;	// 分析数据库
	
	private CalendarView calendarView; // 日历
	private View bodyView;
	private ScrollView scrollView;
	private View labelDetailAnalysis;
	private TextView comm_summary; // 总结
	private ListView comm_advice; // 推荐
	private View labelFactor; // 查看影响因素的标签(有数据才显示)
	private List<GraphBean> graphBeans;
	private GraphsListAdapter listAdapter;
	
	private View sleepInfoContent; // 平均睡眠内容
	private View inTroView; // 平均入睡内容
	private ListView listGraph; // 其它的列表
	private TranslateAnimation contentAnim; // 入睡时间变化动画
	private Animation btnAnim1; // 变化按钮
	private Animation btnAnim2;
	private Animation introAnim; // introAnim动画,表示入睡时间文字
	/**
	 * Built by createComm on the worker thread and null for the current month or a month without
	 * data; its risks list backs both the factor list adapter and the item-click dialog.
	 */
	private ReportAdvice advice_comm; // 推荐的一些建议
	/**
	 * Set by updateUI from whether the month has data, and read when the intro fade ends to choose
	 * between sliding the sleep info in or hiding it.
	 */
	private boolean showContent = true;
	private List<DataBean> dataBeans;
	/**
	 * Kept after loading so onActivityResult can rebuild the graphs in a new order without
	 * querying again; null when no comparison month was loaded.
	 */
	private List<DataBean> lastDatas; // 上个月的数据
	

	/**
	 * 点击推荐建议时弹出,xxx建议
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> listview, View view, int itemIndex,
				long arg3) {
			// The item position indexes the same risks list that updateUI gave to FactorsAdapter,
			// so each row maps to its own advice.
			DialogUtil.createCommDialog(getActivity(), (SleepAdviceVo) advice_comm
					.getRisks().get(itemIndex), null);
			
		}
	};
	

	/**
	 * Chains the reveal: the intro fade must finish before the sleep info slides in.
	 */
	private Animation.AnimationListener animotionL = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation anim) {
			// Each block stays invisible until its animation actually starts, so it never shows in
			// its final place first.
			if (anim == contentAnim) {
				sleepInfoContent.setVisibility(View.VISIBLE);
			} else if (anim == introAnim) {
				inTroView.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onAnimationRepeat(Animation anim) {

		}

		@Override
		public void onAnimationEnd(Animation anim) {
			if (anim == contentAnim) {
				sleepInfoContent.clearAnimation();
			} else if (anim == introAnim) {
				inTroView.clearAnimation();
				// With no data the info block is taken out of the layout (GONE) instead of being
				// animated in.
				if (showContent) { //显示
					sleepInfoContent.startAnimation(contentAnim);
				} else { //不显示
					sleepInfoContent.setVisibility(View.GONE);
				}
			}
		}
	};

	private CalendarView.OnCalendarAnimListener calendarAnim = new CalendarView.OnCalendarAnimListener() {

		@Override
		public void onStart(int index) {
			inTroView.clearAnimation();
			sleepInfoContent.clearAnimation();
			// Both blocks are hidden when the page change starts so the reveal can replay
			// afterwards.
			initView();
		}

		@Override
		public void onOver(int index) {
			// The intro fades in once the page animation ends, and its listener decides whether
			// the sleep info follows.
			inTroView.startAnimation(introAnim);
		}
	};
	
	/**
	 * 选中comm列表时
	 */
	private AdapterView.OnItemClickListener commListOnItemClicl = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos,
				long id) {
			LogUtil.log(TAG + " onItemClick pos:" + pos);
			// The list is redrawn only when a different row is tapped; the position is narrowed to
			// a byte for the adapter.
			if (listAdapter != null && listAdapter.getSelectIndex() != pos) {
				listAdapter.setSelectIndex((byte) pos);
				listAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_report_month, null);

		summDao = new SummaryDao();
		analysisDao = new AnalysisDao();
		// The views must be found before initListener and initUI use them.
		findView(view);
		initListener();
		initUI();

		// The title time encodes year*100+month; a value of zero or less starts no load here.
		final int date = getReportTitleTime();
		LogUtil.log(TAG + " onCreateView starttime:" + date + ",frag:" + toString());
		if (date > 0) {
			findData();
		}

		return view;
	}

	protected void findView(View view) {

		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		bodyView = view.findViewById(R.id.body);
		calendarView = (CalendarView) view.findViewById(R.id.calendar); // 日历
		BaseActivity activity = (BaseActivity) getActivity();
		calendarView.setOnCellTouchListener(new CalendarView.OnCellTouchListener() {

			@Override
			public void onTouch(Cell cell) {
				// A cell scored 0 has no record for that day, so only a toast is shown and the
				// month report stays open.
				if (cell.getScore() == 0) {
					Toast.makeText(getActivity(), R.string.sorry_noDate,
							Toast.LENGTH_SHORT).show();
					return;
				}
				LogUtil.log(TAG + " ontouch time:" + cell.getStartTime());
				// The tapped day's start time and time zone become the report time before the
				// fragment switches to report type 1, the daily report.
				setReportTitleTime(cell.getStartTime(), cell.getTimeZone());
				// 切换到日报告
				changeReport(1);
			}
		});

		sleepInfoContent = view.findViewById(R.id.ll_monthb_sleepInfo);
		inTroView = view.findViewById(R.id.ll_intro);

		comm_summary = (TextView) view.findViewById(R.id.tv_comm_comment);
		comm_advice = (ListView) view.findViewById(R.id.list_comm_factor);
		labelFactor = view.findViewById(R.id.ll_comm_factor);
		
		labelDetailAnalysis = view.findViewById(R.id.detail_analysis); //详细分析标签
		listGraph = (ListView) view.findViewById(R.id.list_week_comm); // 其它
	}

	protected void initListener() {
		comm_advice.setOnItemClickListener(onItemClick);
	}

	/**
	 * 初始化UI
	 */
	protected void initUI() {
		LogUtil.log(TAG + " initUI----------");

		createAnim();
		calendarView.setOnCalendarAnimListener(calendarAnim);

		// Dividing by 100 gives the year and the remainder gives the 1-based month, so Y*100+M
		// splits back into Y and M.
		int y = getReportTitleTime() / 100;
		int m = getReportTitleTime() % 100;
		Calendar c = TimeUtill
				.getCalendar(-100.0F);
		// clear() resets every field, so after the year and month are set the calendar holds the
		// first day of that month at midnight; Calendar months are zero-based, hence m-1.
		c.clear();
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, m - 1);
		calendarView.setTimeInMillis(c.getTimeInMillis());

		// Both animated blocks start invisible so that the first calendar animation can reveal
		// them.
		clearAnim();

	}

	@Override
	protected void updateUI(Object result) {
		// The handler can deliver after the activity is gone, and nothing is touched then.
		if (!ActivityUtil.isActivityAlive((BaseActivity) getActivity())) {
			return;
		}
		int size = dataBeans == null ? -1 : dataBeans.size();
		LogUtil.log(TAG +" updateUI size:" + size
				+ ",calvis:" + calendarView.getVisibility()
				+ ",introvis:" + inTroView.getVisibility()
				+ ",sleepinfovis:" + sleepInfoContent.getVisibility()
				);
		if (size > 0) {
			showContent = true;
		} else {
			showContent = false;
		}
		int date = getReportTitleTime();
		int y = date / 100;
		int m = date % 100;
		Calendar c = TimeUtill
				.getCalendar(-100.0F);
		c.clear();
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, m - 1);

		// The calendar gets this month's beans, which may be null or empty, together with the time
		// of the month's first day.
		calendarView.setData(dataBeans, c.getTimeInMillis());
		calendarView.setFocusable(true);
		calendarView.setFocusableInTouchMode(true);
		calendarView.requestFocus();
		
		// 本月不显示评分,评语等内容
		if (SleepUtil.isCurrentMonth(y, m)) {
			comm_summary.setText(R.string.MonthNotYet);
			labelFactor.setVisibility(View.GONE); //隐藏
			
		} else {
			labelFactor.setVisibility(View.VISIBLE); //显示
			
			if (advice_comm != null) {
				// When advice exists, the factor label shows only if there is at least one risk.
				if (advice_comm.getRisks().size() == 0) // 没有建议
					labelFactor.setVisibility(View.GONE); //隐藏
				else 
					labelFactor.setVisibility(View.VISIBLE); //显示
				
				comm_summary.setText(advice_comm.getComment());
				FactorsAdapter adapter = new FactorsAdapter(
						advice_comm.getRisks(), getActivity());
				comm_advice.setAdapter(adapter);

				// 按列表内容设置列表高度
				int totalheight = ActivityUtil
						.getListViewHeightBasedOnChildren(comm_advice);
				ViewGroup.LayoutParams params = comm_advice.getLayoutParams();
				params.height = totalheight;
				comm_advice.setLayoutParams(params);

			} else {
				// A past month without advice gets an empty summary and an adapter built from
				// null.
				comm_summary.setText(null);
				FactorsAdapter adapter = new FactorsAdapter(null, getActivity());
				comm_advice.setAdapter(adapter);
			}
			
		}
		
		// initGraphItem does nothing while graphBeans is still null.
		initGraphItem();

	}

	/**
	 * A new adapter is built for the current graphBeans, so any earlier row selection is dropped,
	 * and the list is resized to fit its rows.
	 */
	private void initGraphItem() {
		if(graphBeans != null) {
			listAdapter = new GraphsListAdapter(graphBeans, getActivity(),this, false);
			listGraph.setAdapter(listAdapter);
			listGraph.setOnItemClickListener(commListOnItemClicl);
			setListGraphHeight();
		}
	}
	
	// 建立入睡动画
	private void createAnim() {

		// Slides the sleep info from 100 pixels below its place up to its place over 500 ms.
		contentAnim = new TranslateAnimation(0, 0, 100, 0); // 进入
		contentAnim.setDuration(500);
		contentAnim.setAnimationListener(animotionL);

		btnAnim1 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.anim_scale_alpha);
		btnAnim1.setAnimationListener(animotionL);
		btnAnim2 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.anim_scale_alpha);
		btnAnim2.setAnimationListener(animotionL);

		// Fades the intro from fully transparent to opaque over 500 ms.
		introAnim = new AlphaAnimation(0, 1);
		introAnim.setDuration(500);
		introAnim.setAnimationListener(animotionL);

	}

	private void clearAnim() {

		sleepInfoContent.clearAnimation();

		sleepInfoContent.setVisibility(View.INVISIBLE);
		inTroView.setVisibility(View.INVISIBLE);
	}

	private void initView() {

		sleepInfoContent.setVisibility(View.INVISIBLE);
		inTroView.setVisibility(View.INVISIBLE);
	}
	

	@Override
	public void findData() {
		// Splits the title time into year and month the same way initUI does, for the current
		// user.
		findData(getReportTitleTime()/100, getReportTitleTime()%100,
				SleepaceApplication.getInstance().getCurrentUserMemberID());
	}

	// 开启thread 拿到数据
	public void findData(final int y, final int m, final int memberId) {
		// These are cleared before the thread starts, so initGraphItem and the graph click
		// listener see no stale adapter while loading.
		graphBeans = null;
		listAdapter = null;
		new Thread() {
			@Override
			public void run() {
				int year = y;
				int month = m;
				// Year 0 means no month was chosen. The month of the latest summary is used, or
				// the current month when there is no summary or it has year 0; MONTH is
				// zero-based, hence +1.
				if (year == 0) {
					Summary sum = summDao.queryLastData(memberId, true);
					if (sum != null) {
						year = sum.getYear();
						month = sum.getMonth();
						LogUtil.log(TAG + "--------------y:" + year + ",m:" + month);
						if (year == 0) {// 以当前日期作为月份
                            Calendar c = TimeUtill
                                    .getCalendar(-100.0F);
                            year = c.get(Calendar.YEAR);
                            month = c.get(Calendar.MONTH) + 1;
						}
					} else {
						Calendar c = TimeUtill
								.getCalendar(-100.0F);
						year = c.get(Calendar.YEAR);
						month = c.get(Calendar.MONTH) + 1;
					}
				}

				dataBeans = summDao.getDataBean(year, month, memberId);
				LogUtil.log(TAG + " run y:" + year + ",m:" + month + ",memid:" + memberId
						+ ",dataBeanSize:" + dataBeans.size());
				// 显示的数据
				dataBeans = SleepUtil.selectMonthResults(dataBeans);
				int size = dataBeans == null ? 0 : dataBeans.size();
				LogUtil.log(TAG + " month size:" + size);
				// Reset so that a current or empty month leaves no advice or comparison data from
				// an earlier load.
				advice_comm = null;
				lastDatas = null;
				// 生成本月报告
				if (size > 0 && !SleepUtil.isCurrentMonth(year, month)) {
					List<Analysis> analysis = new ArrayList<Analysis>();
					for (int i = 0; i < size; i++) {
						// Beans without an analysis are skipped, so the list can be shorter than
						// size.
						if(dataBeans.get(i).getAnaly() != null)
						     analysis.add(dataBeans.get(i).getAnaly());
					}

					// 获取上个月数据
					int lastYear = year;
					int lastMonth;
					// The previous month wraps across the year: month 1 of year Y gives month 12
					// of Y-1, while month 5 gives month 4 of the same year.
					if (month == 1) {
						lastYear--;
						lastMonth = 12;
					} else {
						lastMonth = month - 1;
					}
					lastDatas = summDao.getDataBean(lastYear, lastMonth, memberId);
					lastDatas = SleepUtil.selectMonthResults(lastDatas);
					List<Analysis> lastAnalysis = new ArrayList<Analysis>();
					if (lastDatas != null && lastDatas.size() > 0) {
						for (int i = 0; i < lastDatas.size(); i++) {
							DataBean bean = lastDatas.get(i);
							if(bean.getAnaly() != null)
							    lastAnalysis.add(bean.getAnaly());
						}
					}

					// createComm stores its result in advice_comm, which updateUI reads after the
					// message below.
					createComm(analysis, lastAnalysis);

				}
				
				// 创建statisticItems
				byte[] statisticOrder = new MonthGraphOrderServerImpi(SleepaceApplication.getInstance())
										.getOrderData();
				
				ReportGraphsUtils reportGraphsUtils = new ReportGraphsUtils();
				graphBeans = reportGraphsUtils
						.getGraphs(dataBeans, lastDatas, statisticOrder);

				// Message 1 is posted only after dataBeans, advice_comm, lastDatas and graphBeans
				// have all been set.
				handler.obtainMessage(1).sendToTarget();
			}
		}.start();

	}

	private void createComm(List<Analysis> analysis,
			List<Analysis> lastMonthAnalysis) {

		AnalysisServer analysisServer = new AnalysisServerImpi();
		// The advice templates come as JSON from AdviceCommentDao; the parsed set is combined with
		// both months' analyses to give the month comment and risks.
		String json = new AdviceCommentDao().getComment();
		AdviceComment comment = new AdviceComment();
		comment = AdviceComment.parseJson(json);
		advice_comm = analysisServer.getMonthComment(analysis,
				lastMonthAnalysis, comment);

	}
	
	/**
	 * 根据当前显示数据大小设置listView大小
	 */

	private void setListGraphHeight() {
		if(listGraph == null)
			return;

		// The height is the sum of the list's rows, truncated to whole pixels.
		float totalheight = ActivityUtil
				.getListViewHeightBasedOnChildren(listGraph);
		ViewGroup.LayoutParams params = listGraph.getLayoutParams();
		params.height = (int) totalheight;
		listGraph.setLayoutParams(params);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1011 returning OK means the graph order may have changed, so the graphs are
		// rebuilt on the UI thread from data that is already loaded.
		if(resultCode == getActivity().RESULT_OK
				&& requestCode == 1011){
			//重新获取排序
			byte[] statisticOrder = new MonthGraphOrderServerImpi(SleepaceApplication.getInstance())
			             .getOrderData();
			ReportGraphsUtils reportGraphsUtils = new ReportGraphsUtils();
			graphBeans = reportGraphsUtils
					.getGraphs(dataBeans, lastDatas, statisticOrder);
			initGraphItem();
			
			LogUtil.log(TAG + " bodyH:" + bodyView.getHeight() 
					+ ",scrollVH:" + scrollView.getHeight()
					+ ",labelH:" + labelDetailAnalysis.getHeight()
					+ ",listH:" + listGraph.getHeight());
			// 再滚动到合适位置
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, bodyView.getHeight()
							- labelDetailAnalysis.getHeight()
							- listGraph.getHeight());
				}
			},100);
		}
	}

}
