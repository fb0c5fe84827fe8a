/*
 * Shows one night's sleep report. On view creation it starts a background thread that loads the
 * day's DataBean and builds four things: the environment summaries, the graph items in the user's
 * order, the main sleep-stage series with stage percentages, and the parsed advice. The thread
 * then hands the bean to the inherited handler as message 1. updateUI fills the score ring, sleep
 * duration and fall-asleep and wake times, then receiverDataAndUpadate draws the main graph only
 * for a record judged a night and passes the graph items to DayReportGraphs. The fields mainData,
 * sleepScale, findDataBean and commAdvice are written by the thread and read later on the UI side,
 * so a load must finish before they are used.
 */
package com.renledex.xiangshui.reports.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.interfs.DayReportCB;
import com.renledex.xiangshui.common.server.AnalysisServer;
import com.renledex.xiangshui.common.server.DayServer;
import com.renledex.xiangshui.common.server.DetailServer;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.common.server.impl.DayGrphOrderServerImpi;
import com.renledex.xiangshui.reports.activitys.ScoreDetailActivity;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.reports.bean.DeductScoreItemAndAdvice;
import com.renledex.xiangshui.reports.bean.EnvironBean;
import com.renledex.xiangshui.reports.util.DayReportGraphs;
import com.renledex.xiangshui.reports.util.Report_data_Views;
import com.renledex.xiangshui.reports.view.ScoreBar;
import com.renledex.xiangshui.reports.view.graphview.GraphView;
import com.renledex.xiangshui.reports.view.graphview.GraphViewSeries;
import com.renledex.xiangshui.reports.view.graphview.GraphViewStyle;
import com.renledex.xiangshui.reports.view.graphview.LineGraphView;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.GuideDialogUtils;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Report page for a single night; its fields hold the bound views plus the results the loader
 * thread leaves for updateUI and the click handlers.
 */
public class DayNightReportFragment extends BaseReportFragment {

	private View body;
	private ScoreBar ring;
	private TextView tvScore, tvScoreLevel;
	private TextView tv_timeAsSleep;
	private ImageView im_invaliddata;
	private TextView sleepTimeH, sleepTimeM;
	private TextView fallSleepTime, fallSleepAM;
	private TextView wakeUpTime, wakeUpAM;
	private LinearLayout line_time_sleep_start_end;
	private LinearLayout layoutCharts;// 单点曲线
	private LinearLayout mainGraph;//综合曲线
	/**
	 * Graph items built on the loader thread in the order given by DayGrphOrderServerImpi; cleared
	 * at the start of each load and handed to reportGraphs in receiverDataAndUpadate.
	 */
	private List<DayReportGraphs.GraphItemBean>  findDataBean = new ArrayList<DayReportGraphs.GraphItemBean>();
	/**
	 * Deep, REM, light and wake percentages, in that index order; null until the first load
	 * finishes, and a fresh array with null entries when the bean has no analysis.
	 */
	private String[] sleepScale;
	private GraphViewSeries series;
	private TextView tv_deep_scale, tv_rem_scale, tv_light_scale, tv_wake_scale;
	private ScrollView scrollView;
	private DayServer server;
	private DetailServer detailServer;
	private Report_data_Views reportViews;
	private DayReportGraphs reportGraphs;
	/**
	 * Advice parsed from the analysis under "Comment_night"; the score ring click does nothing
	 * while it is null.
	 */
	private DeductScoreItemAndAdvice commAdvice;
	private DayReportCB dayReportCb;
	private DataBean dataBean;// 保存服务器返回的数据源
	/**
	 * May be null; setMainGraph then draws an empty series.
	 */
	private GraphView.GraphViewData[] mainData;// 保存服务器返回的综合曲线图数据

	/**
	 * Replaced by a new LineGraphView on every setMainGraph call.
	 */
	public LineGraphView main_graph;
	/**
	 * Forwards touches the graph reports back into main_graph itself, which is the graph this
	 * listener is attached to in setMainGraph.
	 */
	public GraphView.OnGraphViewScrollListener onScroll = new GraphView.OnGraphViewScrollListener() {
		@Override
		public void onTouchEvent(MotionEvent event, GraphView graphView) {
			LogUtil.log(TAG+" onTouchEvent------------");
			main_graph.onMyTouchEvent(event);
		}
	};
	public void setDayReportCb(DayReportCB dayReportCb) {
		this.dayReportCb = dayReportCb;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_report_day, null);
		
		server = new DayServer();
		detailServer = new DetailServer();
		reportViews = new Report_data_Views(getActivity(), view);

		body = view.findViewById(R.id.layout_body);
		ring = (ScoreBar) view.findViewById(R.id.sb_score);
		tvScore = (TextView) view.findViewById(R.id.tv_score);
		tvScoreLevel = (TextView) view.findViewById(R.id.tv_level);

		tv_timeAsSleep = (TextView) view.findViewById(R.id.fragment_day_tv_timeassleep);
		im_invaliddata = (ImageView) view.findViewById(R.id.fragment_day_im_invaliddata);
		sleepTimeH = (TextView) view.findViewById(R.id.tv_sleepTime_H);
		sleepTimeM = (TextView) view.findViewById(R.id.tv_sleepTime_M);

		scrollView = (ScrollView) view.findViewById(R.id.report_scrollView);
		// Returns false so the scroll view still handles the gesture; only the finger lift checks
		// whether the bottom guide should appear.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					doOnBorderListener();
				}
				return false;
			}
		});
		ring.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.log(TAG+" onclick databean:"+(dataBean == null)+",advice:"+(commAdvice == null));
				// dataBean is set in updateUI and commAdvice only when the loaded bean had an
				// analysis, so a tap before a load completes is ignored.
				if(dataBean == null||commAdvice == null){
					return;
				}
				Intent intent = new Intent(getActivity(), ScoreDetailActivity.class);
				intent.putExtra("startTime", dataBean.getSumm().getStartTime());
				intent.putExtra("sleepScore", dataBean.getSumm().getScore());
				intent.putExtra("scoreDetail", commAdvice);
				startActivity4I(intent);
			}
		});
		line_time_sleep_start_end = (LinearLayout) view.findViewById(R.id.line_time_sleep_start_end);
		fallSleepTime = (TextView) view.findViewById(R.id.tv_report_fallSleep_time);
		fallSleepAM = (TextView) view.findViewById(R.id.tv_report_fallSleep_am);
		wakeUpTime = (TextView) view.findViewById(R.id.tv_report_wakeUp_time);
		wakeUpAM = (TextView) view.findViewById(R.id.tv_report_wakeUp_am);
		layoutCharts = (LinearLayout) view.findViewById(R.id.layout_charts);
		mainGraph = (LinearLayout) view.findViewById(R.id.linear_main_detail);
		tv_deep_scale = (TextView) view.findViewById(R.id.tv_deepSleep_scale);
		tv_rem_scale = (TextView) view.findViewById(R.id.tv_remSleep_scale);
		tv_light_scale = (TextView) view.findViewById(R.id.tv_lightSleep_scale);
		tv_wake_scale = (TextView) view.findViewById(R.id.tv_wake_scale);
		
		// Must exist before findData runs, because the loader thread calls
		// reportGraphs.getGraphBean.
		reportGraphs = new DayReportGraphs(getActivity(), (layoutCharts));
		
		// No load is started when the report time from the base class is zero or negative.
		if (getReportTitleTime() > 0) {
			findData();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void findData() {

		// Loads with defaultFind 0 for the current member at the report's start time.
		findData((byte) 0, getReportTitleTime(), SleepaceApplication.getInstance().getCurrentUserMemberID());

	}

	@Override
	protected void updateUI(Object object) {
		// The result arrives asynchronously and may come after the activity has gone, so nothing
		// is touched then.
		if(!ActivityUtil.isActivityAlive((BaseActivity) getActivity())){
			return;
		}
		// Stored before the null checks, so a null result also clears the bean the ring click
		// reads.
		dataBean = (DataBean) object;
		if (dataBean == null ) {
			return;
		}
		Summary summ = dataBean.getSumm();
		if(summ == null){
			return;
		}
		if (dataBean.getDetail() == null) {
			return;
		}
		Analysis analy = dataBean.getAnaly();

		if (analy == null) {
			return;
		}
		// The body is shown only when summary, detail and analysis are all present;
		// setUserVisibleHint hides it again when the page leaves view.
		body.setVisibility(View.VISIBLE);
		
		// A non-zero flag makes the label clickable, opening the data exception page through
		// onClick.
		if (analy.getFlaginvalid() != 0) {// invalid report
			tv_timeAsSleep.setText(R.string.report_invalid_data);
			tv_timeAsSleep.setOnClickListener(this);
			im_invaliddata.setVisibility(View.VISIBLE);
		} else {
			tv_timeAsSleep.setText(R.string.TimeAsleep);
			im_invaliddata.setVisibility(View.GONE);
		}
		reportViews.updateViewsValues(summ.getSource(), analy, dataBean.getEnvirs());
		
		// The same level value colours both the ring and the level text.
		int level = SleepUtil.getColorLevel(getActivity(),summ.getScore() );
		ring.setCricleProgressColor(level);
		ring.setProgress(summ.getScore());
		tvScore.setVisibility(View.VISIBLE);
		tvScore.setText(String.valueOf(summ.getScore()));
		tvScoreLevel.setTextColor(level);
		tvScoreLevel.setText(SleepUtil.getStrLevel(getActivity(), summ.getScore()));

		// Minutes are duration times timeStep divided by 60; e.g. duration 480 with timeStep 60
		// gives 480, shown as 8 and 0 below.
		int sleeptime = analy.getDuration() * summ.getTimeStep() / 60;
		LogUtil.log(TAG+" updateUI sleeptime:"+sleeptime+",score:"+summ.getScore());
		// A negative result is clamped to 0 only when the score is also 0; otherwise it is shown
		// as computed.
		if(sleeptime<0&&summ.getScore() == 0){
			sleeptime = 0;
		}
		sleepTimeH.setText(String.valueOf(sleeptime / 60));
		sleepTimeM.setText(String.valueOf(sleeptime % 60));

		// Fall-asleep second is startTime plus asleepTime minutes, e.g. 1000 + 15 × 60 = 1900;
		// wake adds duration minutes to that. The 1000L factor makes the millisecond product a
		// long so it does not overflow int.
		int sfssec = analy.getStartTime() + analy.getAsleepTime() * 60;
		String[] arryfs = TimeUtill.GetTimeStrByMill(sfssec * 1000L, summ.getTimezone(), 0);
		String[] arrywus = TimeUtill.GetTimeStrByMill((sfssec + analy.getDuration() * 60) * 1000L, summ.getTimezone(),
				0);

		// The first element of each array goes to the time view and the second to the AM/PM view.
		fallSleepTime.setText(arryfs[0]);
		fallSleepAM.setText(arryfs[1]);

		wakeUpTime.setText(arrywus[0]);
		wakeUpAM.setText(arrywus[1]);
		
		// When fall-asleep and wake text match exactly, the row is made INVISIBLE, which keeps its
		// space in the layout.
		if(arryfs[0]!=null&&arryfs[1]!=null&&arrywus[0]!=null&&arrywus[1]!=null){
			if(arryfs[0].equals(arrywus[0])&&arryfs[1].equals(arrywus[1])){
				line_time_sleep_start_end.setVisibility(View.INVISIBLE);
			}
		}
		receiverDataAndUpadate(summ);

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The pager can call this before the view exists; isAdded guards the body reference.
		if (isAdded()) {
			if (!isVisibleToUser) {
				body.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the invalid-data label is given this fragment as its click listener, in updateUI.
		if(v == tv_timeAsSleep){
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			
			intent.putExtra("extra_url", WebUrlConfig.URL_DATA_EXCEPTION);
			intent.putExtra("extra_params", "&site=dataException&seqid=8767745");
			intent.putExtra("extra_show", false);
			
			startActivity4I(intent);
		}
	}

	private void doOnBorderListener() {
		if (scrollView.getChildAt(0) != null) {
			// Fires once scrollY reaches a third of the content height; e.g. content 3000 px
			// triggers at scrollY 1000 or more.
			if (scrollView.getChildAt(0).getMeasuredHeight() <= scrollView.getScrollY() * 3) {// 滑动到了底部
				// The flag defaults to true and is written false before the dialog is shown, so
				// the guide appears at most once per stored preference.
				boolean isFirstInWeekReportWave =  mSp.getBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_DAY_REPORT_WAVE, true);
				if(isFirstInWeekReportWave){
					GuideDialogUtils dialog = new GuideDialogUtils(mActivity);
					mSp.edit().putBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_DAY_REPORT_WAVE, false).commit();
					dialog.showDialog(this, 0, 0, mActivity.getResources().getString(R.string.guide_app_6), R.drawable.device_pic_guide_slide, 2);
				}
			}
		}
	}

	private void receiverDataAndUpadate(Summary summ) {

		// Record count times 60 decides whether this is a night; only then are the main graph and
		// stage percentages drawn. The single-parameter graphs are updated in both cases.
		if (SleepUtil.judgeNight(summ.getRecordCount()*60)) {
			setMainGraph(mainData, summ.getStartTime(), summ.getTimezone());
			mainGraph.setVisibility(View.VISIBLE);
			tv_deep_scale.setText(sleepScale[0]);
			tv_rem_scale.setText(sleepScale[1]);
			tv_light_scale.setText(sleepScale[2]);
			tv_wake_scale.setText(sleepScale[3]);
		} else {
			mainGraph.setVisibility(View.GONE);
		}

		reportGraphs.setDataAndNotify(findDataBean,summ.getSource());
	}
	/**
	 * Runs the whole load off the UI thread; the member used for the query is read again from the
	 * application rather than from mid.
	 */
	private void findData(final byte defaultFind, final int startTime, final int mid) {
		new Thread() {

			@Override
			public void run() {
				super.run();
				findDataBean.clear();
				Summary summ = new Summary();
				summ.setMemberId(SleepaceApplication.getInstance().getCurrentUserMemberID());
				summ.setStartTime(startTime);

				DataBean bean = server.findDayData(summ, true, defaultFind, SleepaceApplication.getInstance()
						.getCurrentUserSex());
				// A missing result is still posted as message 1 with a null object, which updateUI
				// ignores.
				if (bean == null) {
					handler.obtainMessage(1, null).sendToTarget();
					return;
				}
				
				Detail detail = bean.getDetail();
				Summary _summ = bean.getSumm();
				// Environment summaries are built only when the detail has a non-empty temperature
				// array.
				boolean needEnvrion = (false);
				if (null != detail) {
					needEnvrion = detail.geteTemp()!= null && detail.geteTemp().length != 0;
				}
				if (needEnvrion) {
					EnvironBean envirTemp = getEnvrionBean(_summ.getSource(), detail, 4);
					LogUtil.eThrowable(TAG," findData envirTemp:"+envirTemp+",source:"+_summ.getSource());
					bean.addEnvironBean(envirTemp);// 温度
					bean.addEnvironBean(getEnvrionBean(_summ.getSource(), detail, 5));// 湿度
					// Sources 22 and 17 get temperature and humidity only; every other source also
					// gets noise and light, added in that order.
					if (_summ.getSource() != 22 && _summ.getSource() != 17) {
						bean.addEnvironBean(getEnvrionBean(_summ.getSource(), detail, 6));// 噪音
					}
					if (_summ.getSource() != 22 && _summ.getSource() != 17) {
						bean.addEnvironBean(getEnvrionBean(_summ.getSource(), detail, 7));// 光线
					}
				}
				LogUtil.eThrowable(TAG," findData needEnvrion:"+needEnvrion+",envirSize:"+bean.getEnvirs().size());

				// ids gives the user's graph order; ids for which getGraphBean returns null are
				// skipped.
				DayGrphOrderServerImpi impi = new DayGrphOrderServerImpi(SleepaceApplication.getInstance(), true);

				byte[] ids = impi.getOrderData();
				LogUtil.eThrowable(TAG," finddata order:"+Arrays.toString(ids)+",source:"+bean.getSumm().getSource());

				for (int i = 0; i < ids.length; i++) {
					DayReportGraphs.GraphItemBean bb = reportGraphs.getGraphBean(bean, ids[i]);
					if (bb != null) {
						findDataBean.add(bb);
					}
				}

				// The same detailServer instance is read again in setMainGraph for points, pause
				// lists, bed beans and sleep in/up.
				mainData = detailServer.getSleepGraphData(bean.getDetail(),bean.getSumm().getTimeStep(),bean.getSumm().getSource());
				
				sleepScale = new String[4];
				if(bean.getAnaly() != null){
				sleepScale[0] = String.valueOf(bean.getAnaly().getMdDeepSleepPerc());
				sleepScale[1] = String.valueOf(bean.getAnaly().getMdRemSleepPerc());
				sleepScale[2] = String.valueOf(bean.getAnaly().getMdLightSleepPerc());
				sleepScale[3] = String.valueOf(bean.getAnaly().getMdWakeSleepPerc());
				}
				// 读取睡眠建议
				if(bean.getAnaly() != null){
					AnalysisServer analysisServer = new AnalysisServerImpi();
					commAdvice = analysisServer.parseComment(bean.getAnaly().getAdvice(), "Comment_night");
				}
				// Posted only after mainData, sleepScale, findDataBean and commAdvice are set, so
				// the UI side sees a complete load.
				handler.obtainMessage(1, bean).sendToTarget();
			}
		}.start();
	}

	/**
	 * flag 4 to 7 selects temperature, humidity, noise or light by its label; standard is the
	 * cutoff at or above which a sample is skipped, 255 unless a case changes it, and 0 for an
	 * unknown flag.
	 */
	public EnvironBean getEnvrionBean(int source, Detail detail, final int flag) {
		EnvironBean environBean = new EnvironBean();
		int[] data = null;
		float standard = 255;
		switch (flag) {
		case 4:
			environBean.resId = R.drawable.monitor_temperature;
			environBean.labelId = R.string.roomTemp;
			data = detail.geteTemp();
			// Unit 1 selects the Celsius label and 2 the Fahrenheit label; any other value leaves
			// unitId unset and the samples unconverted.
			int unit = SleepUtil.getTempUnit();
			if (unit == 1) {
				environBean.unitId = R.string.Temp_unit_c;
			} else if (unit == 2) {
				environBean.unitId = R.string.Temp_unit_f;
			}
			// Converts the temperature samples in the array returned by geteTemp: divide by 100
			// and round, e.g. 2345 becomes 23; Fahrenheit is computed from that rounded Celsius
			// value. Samples at or above 32700 are left unchanged so the range pass below still
			// skips them.
			int length = data == null ? 0 : data.length;
			for (int i = 0; i < length; i++) {
				if (Float.compare(data[i], 32700) >= 0) {
					continue;
				}
				int t = Math.round(data[i]/100f);
				if (unit == 1) {
					data[i] = t;
				}else if(unit == 2){
					data[i] = Math.round(SleepUtil.eTempC2eTempF(t));
				}
				
			}
			standard = 32700;
			break;

		case 5:
			environBean.resId = R.drawable.monitor_humidity;
			environBean.labelId = R.string.roomWet;
			environBean.unitId = R.string.humidity_unit;
			data = detail.geteHumidity();
			break;

		case 6:
			environBean.resId = R.drawable.monitor_noise;
			environBean.labelId = R.string.noise_label;
			environBean.unitId = R.string.noise_unit;
			data = detail.geteNoise();
			break;

		case 7:
			environBean.resId = R.drawable.monitor_light;
			environBean.labelId = R.string.roomLight;
			environBean.unitId = R.string.light_unit;
			data = detail.geteLight();
			standard = 65535;
			break;
		default:
			data = null;
			standard = 0;
			break;
		}

		// min and max cover only samples below standard; if none qualify both stay 0 and the range
		// reads "0~0". A null or empty array leaves range unset.
		int length = data == null ? 0 : data.length;
		int max = 0;
		int min = 0;
		boolean hasValid = false;
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				// values at or above the limit are invalid samples
				if (Float.compare(data[i], standard) >= 0) {
					continue;
				}
				if (!hasValid) {
					hasValid = true;
					max = data[i];
					min = data[i];
				} else {
					if (min > data[i]) {
						min = data[i];
					}
					if (max < data[i]) {
						max = data[i];
					}
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append(num2Str(min, flag));
			sb.append("~");
			sb.append(num2Str(max, flag));
			environBean.range = sb.toString();
			LogUtil.log(TAG+" getEnvrionBean min:"+min+",max:"+max+",envrionIndex:"+flag+",range:"+sb.toString());
		}
		return environBean;
	}

	/**
	 * Temperature prints as is; other values above 10000 print in tenths of ten thousand with "W",
	 * e.g. 25000 → 25 → 2.5W, and above 1000 in tenths of a thousand with "K", e.g. 2500 → 2.5K.
	 * Integer division truncates first, so 12345 gives 1.2W.
	 */
	private String num2Str(int num, int flag) {
		StringBuffer sb = new StringBuffer();
		if (flag == 4) {
			sb.append(num);
		} else {
			if (num > 10000) {
				sb.append(num / 1000 / 10.f);
				sb.append("W");
			} else if (num > 1000) {
				sb.append(num / 100 / 10.f);
				sb.append("K");
			} else {
				sb.append(num);
			}
		}
		return sb.toString();
	}

	public void setMainGraph(GraphView.GraphViewData[] data, int startTime, float timezone) {

		if(!ActivityUtil.isActivityAlive((BaseActivity) getActivity())){
			return;
		}
		
		// Line width is 0.8 of one dp in pixels, truncated to int.
		int strokeWidth = (int) (DensityUtil.dip2px(getActivity(), 1) * 0.8);
		main_graph = new LineGraphView(getActivity(), "");
		// A null series becomes empty; the viewport then spans 0 to 10 and seven placeholder
		// horizontal labels are set further down.
		if (data == null) {
			data = new GraphView.GraphViewData[0];
		}
		series = new GraphViewSeries("", new GraphViewSeries.GraphViewSeriesStyle(-1, strokeWidth), data);
		main_graph.addSeries(series);
		main_graph.isMySelft = true;
		if (data != null && data.length > 0) {
			// The viewport spans the first to the last sample's x value.
			main_graph.setViewPort(data[0].getX(), data[data.length - 1].getX());
		} else {
			main_graph.setViewPort(0, 10);
		}
		// The y range -3 to 2 pairs with the six vertical labels below, whose first and last
		// entries are blank.
		main_graph.setMinMaxY(-3, 2);
		//绘制y轴坐标值
		String[] verlabels = new String[] { "", getString(R.string.sleep_wake), getString(R.string.sleep_light),
				getString(R.string.sleep_mid), getString(R.string.sleep_deep), "" };
		main_graph.setVerticalLabels(verlabels);
		main_graph.setBeginAndOffset(startTime, timezone, 0);
		main_graph.setScalable(true);
		main_graph.setScrollable(true);
		main_graph.setShowLegend(false);// 设置显示注解
		main_graph.setMainPoint(detailServer.getPoints());
		main_graph.setDrawBackground(true);
		main_graph.testVLabel = "wake";

		// Pause markers are set only when the heart-pause list is non-null; the breath-pause list
		// is passed alongside it.
		if (detailServer.getHeartPauseList() != null) {
			main_graph.setPauseData(detailServer.getBreathPauseList(), detailServer.getHeartPauseList());
		}

		if (data == null || data.length == 0) {// 此时绘制出空白界面时，必须要设置横坐标的值
			main_graph.setHorizontalLabels(new String[] {"1", "2", "3", "4", "5", "6", "7"});
		}
		GraphViewStyle gvs = main_graph.getGraphViewStyle();
		gvs.setVerticalLabelsAlign(Paint.Align.CENTER);
		gvs.setTextSize(DensityUtil.sp2px(getActivity(), 12));
		gvs.setLegendBorder(DensityUtil.dip2px(getActivity(), 12));
		gvs.setNumVerticalLabels(4);
			gvs.setVerticalLabelsWidth(DensityUtil.dip2px(getActivity(), 40));
		gvs.setNumHorizontalLabels(7);
			gvs.setLegendWidth(DensityUtil.dip2px(getActivity(), (30)));
		main_graph.setBedBeans(detailServer.getBedBeans());
		main_graph.setSleepUpIn(detailServer.getSleepInUp());
		// Clears the container first so repeated loads replace the graph instead of stacking a new
		// one.
		mainGraph.removeAllViews();
		mainGraph.addView(main_graph);
		main_graph.setOnGraphViewScrollListener(onScroll);
		main_graph.setOnHeartClickListener(heartClick);
		// DayReportGraphs gets the same graph instance that the scroll listener drives.
		reportGraphs.setMainGraph(main_graph);
	};

	private ImageView top = null;
	private ImageView bottom = null;
	private PopupWindow heartclickPp;
	/**
	 * Popup height in dp; it is also subtracted when placing the popup so the popup sits above the
	 * tapped point.
	 */
	private final int heartPpH = 230;
	private GraphView.OnHeartClickListener heartClick = new GraphView.OnHeartClickListener() {

		@Override
		public void onHeartClick(LineGraphView.BedBean bedBean, MotionEvent event) {

			// Whenever no popup is showing, a new PopupWindow and content are built for this tap;
			// a heart-pause point shows pause seconds from statusValue plus breath rate, and any
			// other point shows heart rate plus breath-pause seconds from statusValue.
			if (heartclickPp == null || !heartclickPp.isShowing()) {
				View content = LayoutInflater.from(getActivity()).inflate(R.layout.layout_heartclick_ppview, null);
				top = (ImageView) content.findViewById(R.id.iv_pop_top);
				bottom = (ImageView) content.findViewById(R.id.iv_pop_bottom);
				heartclickPp = new PopupWindow(getActivity());
				heartclickPp.setContentView(content);
				int ppw = ActivityUtil.getScreenWidth(getActivity()) - DensityUtil.dip2px(getActivity(), 20);
				heartclickPp.setWidth(ppw);
				heartclickPp.setHeight(DensityUtil.dip2px(getActivity(), heartPpH));
				heartclickPp.setOutsideTouchable(true);
				heartclickPp.setFocusable(true);
				heartclickPp.setBackgroundDrawable(new BitmapDrawable());

				TextView tv_hearPop_hanppenTime = (TextView) content.findViewById(R.id.tv_hearPop_hanppenTime);
				Summary sumDate = dataBean.getSumm();
				// Event time is the summary start second plus the point's x, e.g. 1000 + 300 =
				// 1300 seconds, then converted to milliseconds for formatting.
				int dataX = sumDate.getStartTime() + (int) bedBean.getData().getX();
				long millis = TimeUtill.second2Millis(dataX);
				String[] strTime = TimeUtill.GetTimeStrByMill(millis, sumDate.getTimezone(), 0);
				tv_hearPop_hanppenTime.setText(strTime[0]+strTime[1]);
				TextView tv_heartPop_heartLabel = (TextView) content.findViewById(R.id.tv_heartPop_heartLabel);
				ImageView iv_heartPop_img = (ImageView) content.findViewById(R.id.iv_heartPop_img);
				TextView tv_heartPop_apneaLabel = (TextView) content.findViewById(R.id.tv_heartPop_apneaLabel);
				ImageView iv_heartPop_apneaImg = (ImageView) content.findViewById(R.id.iv_heartPop_apneaImg);
				TextView tv_heartPop_apneaRate = (TextView) content.findViewById(R.id.tv_heartPop_apneaRate);
				TextView tv_heartPop_apneaUnit = (TextView) content.findViewById(R.id.tv_heartPop_apneaUnit);
				TextView tv_heartPop_heartRate = (TextView) content.findViewById(R.id.tv_heartPop_heartRate);
				TextView tv_heartPop_heartUnit = (TextView) content.findViewById(R.id.tv_heartPop_heartUnit);
				if (bedBean.isHeartPause()) {
					tv_heartPop_heartLabel.setText(getResources().getString(R.string.Heartbeat_pauses));
					iv_heartPop_img.setImageResource(R.drawable.heart_pause);
					tv_heartPop_apneaLabel.setText(getResources().getString(R.string.label_breath_rate));
					iv_heartPop_apneaImg.setImageResource(R.drawable.huxi_2);
					int breathRate = bedBean.getApneaRate();
					tv_heartPop_apneaRate.setText(String.valueOf(breathRate)+" ");
					tv_heartPop_apneaUnit.setText(getResources().getString(R.string.unit_breath));
					int heartPause = bedBean.getStatusValue();
					tv_heartPop_heartRate.setText(String.valueOf(heartPause)+" ");
					tv_heartPop_heartUnit.setText(getResources().getString(R.string.sec));
				} else {
					tv_heartPop_heartLabel.setText(getResources().getString(R.string.Heart_Rate));
					iv_heartPop_img.setImageResource(R.drawable.heart_2);
					tv_heartPop_apneaLabel.setText(getResources().getString(R.string.breath_pause));
					iv_heartPop_apneaImg.setImageResource(R.drawable.heart_xx);
					int tt = bedBean.getStatusValue();
					tv_heartPop_apneaRate.setText(String.valueOf(tt)+" ");
					tv_heartPop_apneaUnit.setText(getResources().getString(R.string.sec));
					int heartRate = bedBean.getHeartRate();
					tv_heartPop_heartRate.setText(String.valueOf(heartRate)+" ");
					tv_heartPop_heartUnit.setText(getResources().getString(R.string.unit_breath));
				}

			}

			// A tap while the popup is showing just dismisses it; otherwise it is positioned and
			// shown.
			if (heartclickPp.isShowing()) {
				heartclickPp.dismiss();
			} else {
				LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) bottom.getLayoutParams();
				// Shifts the bottom arrow to the tapped point's x plus 22 dp so it points at the
				// marker.
				lp.setMargins((int) bedBean.getX()+DensityUtil.dip2px(getActivity(), 22), 0, 0, 0);
				bottom.setLayoutParams(lp);
				Rect rec = new Rect();
				mainGraph.getGlobalVisibleRect(rec);
				Bitmap ib = BitmapFactory.decodeResource(getResources(), R.drawable.heart_3);
				// Screen y is graph top plus point y minus half the heart icon height minus the
				// popup height; e.g. 400 + 300 − 20 − 600 = 80 places the popup above the point.
				int yh =(int)(rec.top + bedBean.getY() - ib.getHeight() / 2 - DensityUtil.dip2px(getActivity(), heartPpH));
				heartclickPp.showAtLocation(mainGraph, Gravity.RIGHT | Gravity.TOP, DensityUtil.dip2px(getActivity(), 10), yh);
				// Only the bottom arrow is shown because the popup always opens above the point.
				bottom.setVisibility(View.VISIBLE);
				top.setVisibility(View.GONE);
			}
		}
	};
}
