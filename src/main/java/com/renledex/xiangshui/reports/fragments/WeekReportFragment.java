/*
 * Shows one week's sleep report: a background thread loads the week's day data, and the main
 * thread then renders a score line graph, the weekly average and level, advice with risk factors,
 * and a list of detail graphs. findData computes every result into locals and posts them to the
 * main thread, which copies them into the fields, builds the advice and sends message 1 to the
 * handler; updateUI then draws only from those fields. loadSeq tags each load so that only the
 * newest one is published. The week is passed around packed as year * 100 + week, both here and in
 * the comparison with the current week.
 */
package com.renledex.xiangshui.reports.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.advice.AdviceComment;
import com.renledex.xiangshui.common.advice.bean.ReportAdvice;
import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.db.AdviceCommentDao;
import com.renledex.xiangshui.common.server.AnalysisServer;
import com.renledex.xiangshui.common.server.DayServer;
import com.renledex.xiangshui.common.server.WeekServer;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.common.server.impl.WeekGraphOrderServerImpi;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.reports.bean.GraphBean;
import com.renledex.xiangshui.reports.util.FactorsAdapter;
import com.renledex.xiangshui.reports.util.GraphsListAdapter;
import com.renledex.xiangshui.reports.util.ReportGraphsUtils;
import com.renledex.xiangshui.reports.view.graphview.ClubGraphView;
import com.renledex.xiangshui.reports.view.graphview.GraphView;
import com.renledex.xiangshui.reports.view.graphview.GraphViewSeries;
import com.renledex.xiangshui.reports.view.graphview.GraphViewStyle;
import com.renledex.xiangshui.reports.view.graphview.Line2GraphView;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GuideDialogUtils;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//周报告
public class WeekReportFragment extends BaseReportFragment {

    /**
     * dayServer is only used to find the user's latest summary when no year is given; weekServer
     * returns the day data for a year and week.
     */
    private DayServer dayServer;
    private WeekServer weekServer;

    private ScrollView scrollView;
    private View bodyView;
    private LinearLayout graphWeekComm;
    /**
     * One point per day that has data: x is the day's summary id plus one, and y is its analysis
     * score.
     */
    private GraphView.GraphViewData[] graphDatas;
    private TextView tv_avgScore, tv_SleepLevel;
    private ReportAdvice advice_comm;
    private ListView comm_advice;
    private View content;
    private Button compareBtn;
    private TextView comm_summary;
    /**
     * Integer average of the week's scores, which drops any remainder; it stays 0 for a week with
     * no data.
     */
    private int avgScore;
    private boolean compareTimeAnim = false;
    /**
     * Both weeks' data are cached so onActivityResult can rebuild the graph list in a new order
     * without querying again.
     */
    private List<DataBean> thisDatas = null;
    private List<DataBean> lastDatas = null;
    private List<GraphBean> graphBeans;
    private View labelFactor;

    /**
     * True only when the loaded week has data; after the graph animation finishes it decides
     * whether the average panel slides in.
     */
    private boolean showLowContent = false;
    /**
     * The loader compares this with -2; any other value makes a past week set compareTimeAnim to
     * true.
     */
    private byte compareResult = -2;
    private TranslateAnimation trans;
    private Animation unChangeAnima;
    private ListView listGraph;
    private GraphsListAdapter listAdapter;
    private View labelDetailAnalysis;
    /**
     * Each findData call increments this; a posted result is applied only if its own number still
     * matches.
     */
    private int loadSeq = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_report_week, null);
        dayServer = new DayServer();
        weekServer = new WeekServer();
        // initView must run first because the animation listeners and touch handlers use the views
        // it looks up.
        initView(v);
        initAnim();
        initEvent();
        int starttime = getReportTitleTime();
        LogUtil.log(TAG + " onCreateView starttime:" + starttime + ",frag:" + this.toString());
        // A title time of 0 or less means no week is chosen yet, so nothing is loaded until
        // findData is called later.
        if (starttime > 0) {
            findData();
        }
        return v;
    }

    @Override
    public void findData() {
        // The title time is split by its packed form: the last two digits give the week and the
        // rest gives the year, so a value ending in 07 gives week 7.
        findData(getReportTitleTime() / 100, getReportTitleTime() % 100, SleepaceApplication.getInstance().getCurrentUserMemberID(),
                SleepaceApplication.getInstance().getCurrentUserSex());
    }

    private void initView(View contentView) {
        scrollView = (ScrollView) contentView.findViewById(R.id.scrollView);
        bodyView = contentView.findViewById(R.id.body);
        graphWeekComm = (LinearLayout) contentView.findViewById(R.id.week_browse_report_viewLayout);
        tv_avgScore = (TextView) contentView.findViewById(R.id.tv_weekComm_Avg);
        tv_SleepLevel = (TextView) contentView.findViewById(R.id.tv_week_scoreLevel);
        compareBtn = (Button) contentView.findViewById(R.id.btn_previousweek);
        content = contentView.findViewById(R.id.layout_avg);
        comm_summary = (TextView) contentView.findViewById(R.id.tv_comm_comment);
        comm_advice = (ListView) contentView.findViewById(R.id.list_comm_factor);
        labelFactor = contentView.findViewById(R.id.ll_comm_factor);
        labelDetailAnalysis = contentView.findViewById(R.id.detail_analysis);
        listGraph = (ListView) contentView.findViewById(R.id.list_week_comm);
    }

    private void initEvent() {
        comm_advice.setOnItemClickListener(onItemClick);

        // The listener returns false so the ScrollView still handles the touch itself; it only
        // checks whether the bottom has been reached.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int scrollY = scrollView.getScrollY();
                int height = scrollView.getHeight();
                View child = scrollView.getChildAt(0);
                if (child != null) {
                    int scrollViewMeasuredHeight = child.getMeasuredHeight();
                    // The bottom is reached when the content height fits within scrollY plus the
                    // viewport height, e.g. content 2000, viewport 800, scrollY 1200 gives 2000 <=
                    // 2000.
                    if (scrollViewMeasuredHeight <= scrollY + height) {
                        LogUtil.e(TAG, "show dialog");
                        // The flag defaults to true and is written false only after the dialog is
                        // shown while the fragment is attached, so the guide appears once.
                        if (mSp.getBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_WEEK_REPORT, true)) {
                            GuideDialogUtils guide = new GuideDialogUtils(mActivity);
                            if (isAdded()) {
                                guide.showDialog(mActivity, 0, 0, mActivity.getResources().getString(R.string.guide_app_11),
                                        R.drawable.device_pic_guideline_up, 2);
                                mSp.edit().putBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_WEEK_REPORT, false).commit();
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    private void initAnim() {
        unChangeAnima = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale_alpha);
        unChangeAnima.setAnimationListener(animotionL);
        createTransAnima();
    }

    private void createTransAnima() {
        // Moves the view from 100 pixels below its place up to its place over 500 ms; its start
        // callback is what makes the average panel visible.
        trans = new TranslateAnimation(0, 0, 100, 0);
        trans.setDuration(500);
        trans.setAnimationListener(animotionL);
    }

    @Override
    protected void updateUI(Object result) {
        // Results can arrive after the activity has gone, so rendering stops there instead of
        // touching its resources.
        if (!ActivityUtil.isActivityAlive((BaseActivity) getActivity())) {
            return;
        }
        // The average panel is hidden before each render so that the slide-in animation can reveal
        // it again.
        clearContent();
        createWeekScoreGraph();
        tv_avgScore.setText(String.valueOf(avgScore));
        tv_SleepLevel.setText(SleepUtil.getStrLevel(getActivity(), avgScore));
        tv_SleepLevel.setTextColor(SleepUtil.getColorLevel(getActivity(), avgScore));
        graphWeekComm.setFocusable(true);
        graphWeekComm.setFocusableInTouchMode(true);
        graphWeekComm.requestFocus();
        // With no advice object, the summary text and factor list keep whatever they showed
        // before.
        if (advice_comm != null) {
            if (advice_comm.getRisks().size() == 0) {
                labelFactor.setVisibility(View.GONE);
            } else {
                labelFactor.setVisibility(View.VISIBLE);
            }
            comm_summary.setText(advice_comm.getComment());
            FactorsAdapter adapter = new FactorsAdapter(advice_comm.getRisks(), getActivity());
            comm_advice.setAdapter(adapter);
            // The list height is set from the total height of its rows so that every factor shows
            // inside the outer ScrollView.
            int height = ActivityUtil.getListViewHeightBasedOnChildren(comm_advice);
            ViewGroup.LayoutParams lp = comm_advice.getLayoutParams();
            lp.height = height;
            comm_advice.setLayoutParams(lp);
        }
        initGraphItem();
    }

    /**
     * graphBeans is null after a load starts and for a week with no data; the previous adapter is
     * then left in place.
     */
    private void initGraphItem() {
        if (graphBeans != null) {
            listAdapter = new GraphsListAdapter(graphBeans, getActivity(), this, true);
            listGraph.setAdapter(listAdapter);
            listGraph.setOnItemClickListener(commListOnItemClicl);
            setListGraphHeight();
        }
    }

    private void setListGraphHeight() {
        if (listGraph == null) {
            return;
        }
        float height = ActivityUtil.getListViewHeightBasedOnChildren(listGraph);
        ViewGroup.LayoutParams lp = listGraph.getLayoutParams();
        lp.height = (int) height;
        listGraph.setLayoutParams(lp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 顺序设置
        if (resultCode == Activity.RESULT_OK && requestCode == 1011) {
            WeekGraphOrderServerImpi serverImpi = new WeekGraphOrderServerImpi(SleepaceApplication.getInstance());
            byte[] order = serverImpi.getOrderData();
            LogUtil.log(TAG + " onActivityResult order:" + Arrays.toString(order));
            ReportGraphsUtils rgu = new ReportGraphsUtils();
            graphBeans = rgu.getGraphs(thisDatas, lastDatas, order);
            initGraphItem();
            // 滑动到详细分析列表的位置
            scrollView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scrollView.scrollTo(0, bodyView.getHeight() - labelDetailAnalysis.getHeight() - listGraph.getHeight());
                }
            }, 100);
        }
    }

    private void clearContent() {
        // INVISIBLE keeps the panel's space in the layout, so nothing below it shifts when it
        // reappears.
        content.setVisibility(View.INVISIBLE);
        compareBtn.setVisibility(View.GONE);
    }

    private void createWeekScoreGraph() {
        // On a week with no data, graphDatas is a zero-length array, so an empty series is drawn.
        GraphViewSeries exampleSeries = new GraphViewSeries(graphDatas);
        exampleSeries.getStyle().color = getResources().getColor(R.color.COLOR_3);
        Line2GraphView graphView = new Line2GraphView(getActivity(), "", 0);
        graphView.setAvgBelowTxt("");
        graphView.setDrawDataPoints(true);
        graphView.setDataPointsRadius(DensityUtil.dip2px(getActivity(), 3f));
        graphView.setDrawBackground(true);
        // The y range 0 to 120 leaves room above 100; the vertical labels run from a blank top
        // down to 0 in steps of 20 to match it.
        graphView.setMinMaxY(0, 120);
        graphView.setViewPort(0, 8);
        GraphViewStyle gvs = graphView.getGraphViewStyle();
        gvs.setTextSize(DensityUtil.sp2px(getActivity(), 12f));
        gvs.setHorizontalLabelsColor(Color.parseColor("#4D7388"));
        gvs.setVerticalLabelsColor(getResources().getColor(R.color.white_50));
        gvs.setVerticalLabelsAlign(Paint.Align.RIGHT);
        String[] verlabes = new String[]{"", "100", "80", "60", "40", "20", "0"};
        String[] labels;
        ArrayList<String> arrayLables = new ArrayList<String>();
        graphView.setVerticalLabels(verlabes);
        // A blank is added at each end and the week names are inserted at index 1 between them, so
        // N names give N + 2 labels, matching a viewport from 0 to 8 when N is 7.
        arrayLables.clear();
        arrayLables.add("");
        arrayLables.add("");
        arrayLables.addAll(1, Arrays.asList(getResources().getStringArray(R.array.arr_week)));
        labels = arrayLables.toArray(new String[arrayLables.size()]);
        graphView.setHorizontalLabels(labels);
        graphView.addSeries(exampleSeries);
        graphView.setAnimaAble(true);
        graphView.setOnAnimListener(animL);
        graphWeekComm.removeAllViews();
        graphWeekComm.addView(graphView);
        graphView.startAnim(8);
    }

    private ClubGraphView.OnClubAnimListener animL = new ClubGraphView.OnClubAnimListener() {

        @Override
        public void onStart(int index) {

        }

        @Override
        public void onOver(boolean isRight, int progress) {
            // Called when the graph animation finishes; for a week with data the average panel
            // slides in, and the animation's start callback makes it visible.
            if (showLowContent) {
                content.startAnimation(trans);
            }
        }

    };
    private Animation.AnimationListener animotionL = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // Both animations share this listener, so the animation object's identity decides
            // which view it acts on.
            if (animation == trans) {
                content.setVisibility(View.VISIBLE);
            } else if (animation == unChangeAnima) {
                compareBtn.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Clearing the finished translation keeps the panel from holding an animation that has
            // already completed.
            if (animation == trans) {
                content.clearAnimation();
                if (compareTimeAnim) {

                } else {

                }
            } else if (animation == unChangeAnima) {
                compareBtn.clearAnimation();
            }
        }

    };

    public void findData(final int year, final int week, final int userID, final int sex) {
        LogUtil.log(TAG + " findData y:" + year + ",w:" + week + ",uid:" + userID + ",sex:" + sex);
        // Graph state is cleared at once so that an item click before the new data arrives finds
        // no old adapter.
        graphBeans = null;
        listAdapter = null;
        final int seq = ++loadSeq;
        new Thread() {

            @Override
            public void run() {
                // These locals shadow the fields of the same names, so the worker thread never
                // writes fragment state; only the posted runnable does.
                List<DataBean> thisDatas;
                List<DataBean> lastDatas = null;
                GraphView.GraphViewData[] graphDatas;
                List<GraphBean> graphBeans = null;
                int avgScore;
                boolean showLowContent;
                // Left null unless a branch sets it; null means the field keeps its current value.
                Boolean compareTimeAnim = null;
                short lable_Y = (short) year;
                byte lable_W = (byte) week;
                // The current week in the same packed year * 100 + week form that isCurWeek
                // compares against.
                int curAllWeek = TimeUtill.CurrentWeek(-100);

                final List<Analysis> thisWeekAnalys = new ArrayList<Analysis>();
                final List<Analysis> lastWeekAnalys = new ArrayList<Analysis>();
                // 未指定年份时，定位到最近有数据的一周
                if (year == 0) {
                    //去取用户最近的一天的摘要，找到所在的周
                    Summary summary = dayServer.getSummarybyLast(userID, true);
                    if (summary != null) {
                        short[] timeInfo = TimeUtill.getSleepTimeInfo(summary.getStartTime(), summary.getTimezone());
                        lable_Y = timeInfo[0];
                        lable_W = (byte) timeInfo[2];
                    } else {
                        // With no summary at all, the current week is used instead.
                        lable_Y = (short) (curAllWeek / 100);
                        lable_W = (byte) (curAllWeek % 100);
                    }
                }
                showLowContent = false;
                thisDatas = weekServer.queryWeekData(lable_Y, lable_W, userID, sex);
                avgScore = 0;
                // A null query result is treated the same as a week with no days.
                int myWeekCount = thisDatas == null ? 0 : thisDatas.size();
                graphDatas = new GraphView.GraphViewData[myWeekCount];
                boolean isCurWeek = false;
                if (myWeekCount > 0) {
                    int sumScore = 0;
                    for (int i = 0; i < graphDatas.length; i++) {
                        DataBean bean = thisDatas.get(i);
                        Analysis analysisUp = bean.getAnaly();
                        int daily_id = bean.getSumm().getId();
                        int score = analysisUp.getScale();
                        graphDatas[i] = new GraphView.GraphViewData(daily_id + 1, score);
                        sumScore = sumScore + score;
                        thisWeekAnalys.add(analysisUp);
                    }
                    // For example, scores 80, 75 and 91 give 246 / 3 = 82.
                    avgScore = sumScore / myWeekCount;
                    showLowContent = true;
                    // Packed values order correctly across weeks, e.g. week 5 is below week 6 of
                    // the same year, so it is a past week. Any week at or after the current one
                    // counts as current and gets no previous-week data.
                    isCurWeek = lable_Y * 100 + lable_W >= curAllWeek;
                    if (!isCurWeek) {
                        //计算上一周的周摘要
                        if (1 == lable_W) {
                            lable_Y--;
                            lable_W = (byte) TimeUtill.GetWeeksInYear(lable_Y);
                        } else {
                            lable_W--;
                        }

                        lastDatas = weekServer.queryWeekData(lable_Y, lable_W, userID, sex);
                        if (lastDatas != null && lastDatas.size() > 0) {
                            for (int i = 0; i < lastDatas.size(); i++) {
                                DataBean bean = lastDatas.get(i);
                                // Days without an analysis are skipped, so the previous week's
                                // list can be shorter than its data.
                                if (bean.getAnaly() != null) {
                                    int score = bean.getAnaly().getScale();
                                    lastWeekAnalys.add(bean.getAnaly());
                                }
                            }
                        }
                        if (compareResult != -2) {
                            compareTimeAnim = true;
                        }
                    } else {
                        // The current week sets compareTimeAnim false, while a past week sets it
                        // only when compareResult is not -2.
                        compareTimeAnim = false;
                    }
                    showLowContent = true;
                    WeekGraphOrderServerImpi serverImpi = new WeekGraphOrderServerImpi(SleepaceApplication.getInstance());
                    byte[] order = serverImpi.getOrderData();
                    LogUtil.log(TAG + " findData order:" + Arrays.toString(order));
                    ReportGraphsUtils rgu = new ReportGraphsUtils();
                    // For the current week lastDatas is still null here, so the graphs are built
                    // from this week's data alone.
                    graphBeans = rgu.getGraphs(thisDatas, lastDatas, order);
                }
                // Final copies are needed so that the runnable can capture values whose variables
                // were reassigned above.
                final List<DataBean> fThisDatas = thisDatas;
                final List<DataBean> fLastDatas = lastDatas;
                final GraphView.GraphViewData[] fGraphDatas = graphDatas;
                final List<GraphBean> fGraphBeans = graphBeans;
                final int fAvgScore = avgScore;
                final boolean fShowLowContent = showLowContent;
                final Boolean fCompareTimeAnim = compareTimeAnim;
                final boolean fIsCurWeek = isCurWeek;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer findData has started since this load, so its results are dropped
                        // instead of overwriting newer data.
                        if (seq != loadSeq) {
                            return;
                        }
                        WeekReportFragment.this.thisDatas = fThisDatas;
                        WeekReportFragment.this.lastDatas = fLastDatas;
                        WeekReportFragment.this.graphDatas = fGraphDatas;
                        WeekReportFragment.this.graphBeans = fGraphBeans;
                        WeekReportFragment.this.avgScore = fAvgScore;
                        WeekReportFragment.this.showLowContent = fShowLowContent;
                        if (fCompareTimeAnim != null) {
                            WeekReportFragment.this.compareTimeAnim = fCompareTimeAnim;
                        }
                        // The advice is built on the main thread after the fields are set, so it
                        // matches the data that message 1 will render.
                        createComm(thisWeekAnalys, lastWeekAnalys, fIsCurWeek);
                        handler.obtainMessage(1).sendToTarget();
                    }
                });
            }

        }.start();
    }

    private void createComm(List<Analysis> thisWeekAnalys, List<Analysis> lastWeekAnalys, boolean isCurWeek) {
        AnalysisServer analysisServer = new AnalysisServerImpi();
        String jsContent = new AdviceCommentDao().getComment();
        // The week comment compares this week's analyses with last week's, using comment text
        // parsed from the JSON stored by AdviceCommentDao.
        advice_comm = analysisServer.getWeekComment(thisWeekAnalys, lastWeekAnalys, AdviceComment.parseJson(jsContent));
        // 如果是本周，本周尚未结束：只显示提示，并清空风险因素
        if (isCurWeek && advice_comm != null && isAdded()) {
            String notEnd = getResources().getString(R.string.ThisWeekNotEnd);
            advice_comm.setComment(notEnd);
            advice_comm.getRisks().clear();
        }
    }

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the same risk list that was given to FactorsAdapter in
            // updateUI.
            SleepAdviceVo vo = (SleepAdviceVo) advice_comm.getRisks().get(position);
            DialogUtil.createCommDialog(getActivity(), vo, null);
        }
    };
    private android.widget.AdapterView.OnItemClickListener commListOnItemClicl = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (listAdapter != null) {
                int lastSelect = listAdapter.getSelectIndex();
                // The adapter is redrawn only when the selection actually changes; the position is
                // stored as a byte.
                if (lastSelect != position) {
                    listAdapter.setSelectIndex((byte) position);
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
