/*
 * Builds one week of sleep records for display. It loads the week's summaries, tags each with a
 * 0-based day index, and keeps one summary per day. It then attaches the detail and analysis rows
 * whose start time matches, and runs the DayServer algorithm where no stored analysis exists.
 * SleepInfo2GraphData turns that list into seven per-day arrays of graph points. The three DAOs
 * are created once in the constructor and shared by every query.
 */
package com.renledex.xiangshui.common.server;

import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.db.AnalysisDao;
import com.renledex.xiangshui.common.db.DetailDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.reports.bean.SleepInfo;
import com.renledex.xiangshui.reports.view.graphview.GraphView;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeekServer {

	private SummaryDao summDao;
	private DetailDao detailDao;
	private AnalysisDao analyDao;
	
	public WeekServer(){
		this.summDao = new SummaryDao();
		this.detailDao = new DetailDao();
		this.analyDao = new AnalysisDao();
	}
	
	public List<DataBean> queryWeekData(int year, int week, int sleepDataSrc, int anayWay){
		List<Summary> summs = this.summDao.getSummarysByYearAndWeek(year, week, sleepDataSrc);
		// Week 1 with no summaries returns null, while any other week with no summaries falls
		// through and yields an empty list.
		if(week == 1){
			if(summs == null || summs.size() == 0){
				return null;
			}
		}
		if(summs == null){
			summs = new ArrayList<Summary>();
		}
		for(int i = 0; i < summs.size(); i++){
			Summary summary = summs.get(i);
			// The day index from getCurrentWeek is made 0-based and written into the summary's id,
			// which the duplicate pass below compares.
			int currWeek = TimeUtill.getCurrentWeek(summary.getStartTime() * 1000L, summary.getTimezone(), summary.getTimeStep());
			currWeek --;
			LogUtil.log("queryWeekData stime:" + summary.getStartTime() + ",date:" + StringUtil.SIMPLE_DATE_FORMAT.format(new Date(summary.getStartTime() * 1000L)) + ",y:" + year + ",week:" + week +  ",idx:" + currWeek);
			summary.setId(currWeek);
		}
		// Two summaries with the same day index are resolved by nulling the one with fewer
		// records. For example, counts 5 and 8 keep the 8. On a tie the earlier one stays and the
		// later one is nulled.
		for(int i = 0; i < summs.size(); i++){
			Summary summs1 = summs.get(i);
			if(summs1 != null){
				for(int j = i + 1; j < summs.size(); j ++){
					Summary summs2 = summs.get(j);
					if(summs2 != null && summs2.getId() == summs1.getId()){
						if(summs2.getRecordCount() > summs1.getRecordCount()){
							summs.set(i, null);
						}else{
							summs.set(j, null);
						}
					}
				}
			}
		}
		List<DataBean> weekList = new ArrayList<DataBean>();
		// The nulls left by the duplicate pass are removed in place, and i is stepped back so that
		// the element shifted into slot i is not skipped.
		for(int i = 0; i < summs.size(); i++){
			Summary sum = summs.get(i);
			if(sum == null){
				summs.remove(i);
				i--;
			}else{
				DataBean dataBean = new DataBean();
				dataBean.setSumm(summs.get(i));
				weekList.add(dataBean);
			}
		}
		// A detail is paired with a summary only by an exact start-time match, and the first match
		// wins. A summary with no match keeps a null detail.
		List<Detail> detailList = this.detailDao.queryWeekData(year, week, sleepDataSrc);
		if(detailList != null){
			for(int i = 0; i < weekList.size(); i++){
				int stime = weekList.get(i).getSumm().getStartTime();
				for(int j = 0; j < detailList.size(); j++){
					if(stime == detailList.get(j).getStartTime()){
						//拿到 summ 相同的 detail,对应放到该元素的 detail 中
						weekList.get(i).setDetail(detailList.get(j));
						break;
					}
				}
			}
		}
		List<Analysis> analyseList = this.analyDao.queryWeekData(year, week, sleepDataSrc);
		if(analyseList != null && analyseList.size() > 0){
			for(int i = 0; i < analyseList.size(); i++){
				LogUtil.log("queryWeekData analys stime:" + analyseList.get(i).getStartTime() + ",score:" + analyseList.get(i).getScale());
			}
			for(int i = 0; i < weekList.size(); i++){
				int stime = weekList.get(i).getSumm().getStartTime();
				for(int j = 0; j < analyseList.size(); j++){
					if(stime == analyseList.get(j).getStartTime()){
						//拿到 summ 相同的 analyse,对应放到该元素的 analyse 中
						weekList.get(i).setAnaly(analyseList.get(j));
						break;
					}
				}
			}
		}
		// 没有分析结果的数据，现场计算分析结果
		for(int i = 0; i < weekList.size(); i++){
			DataBean dataBean = weekList.get(i);
			if(dataBean.getAnaly() == null){
				RestonAlgorithmOut algResult = DayServer.anysisList(dataBean.getSumm(), dataBean.getDetail(), anayWay, dataBean);
				if(algResult != null){
					dataBean.getDetail().setSleepState(algResult.SleepStages);
					Analysis analy = DayServer.SleepAnaly2Analysis(algResult, sleepDataSrc, dataBean.getSumm().getStartTime());
					dataBean.setAnaly(analy);
				}
			}
		}
		return weekList;
	}
	
	public List<GraphView.GraphViewData[]> SleepInfo2GraphData(List<DataBean> weekList){
		List<GraphView.GraphViewData[]> dataList = new ArrayList<GraphView.GraphViewData[]>();
		// There are seven slots, index 0 to 6, one per day of the week. A null slot means that day
		// has nothing to draw.
		for(int i = 0; i < 7; i++){
			dataList.add(null);//初始化
		}
		if(weekList != null){
			for(int j = 0; j < weekList.size(); j++){
				Summary summ = weekList.get(j).getSumm();
				Detail dt = weekList.get(j).getDetail();
				int dayInweek = TimeUtill.getCurrentWeek(summ.getStartTime() * 1000L, summ.getTimezone(), summ.getTimeStep());
				dayInweek = (dayInweek - 1);//数组数据从0开始记
				
				// Only the first record mapped to a day is drawn, and later records for the same
				// day are skipped.
				if(dataList.get(dayInweek) == null){
					List<SleepInfo> sleepinfos = SleepInfo.his2SleepInfos(dt, summ.getTimeStep(), summ.getStartTime());
					// A size of -1 marks a null segment list, so neither branch builds an array.
					int size = sleepinfos == null? -1 : sleepinfos.size();
					GraphView.GraphViewData[] dataArray = null;
					// A single segment becomes two points, its begin and its end, both at the
					// segment's level.
					if(size == 1){
						dataArray = new GraphView.GraphViewData[2];
						SleepInfo info = sleepinfos.get(0);
						long ms = info.getBeginTime() * 1000L;
						//把时间进行偏移
						double hour = TimeUtill.getHoursByTime(ms, dayInweek + 1, summ.getTimezone(), summ.getTimeStep());
						dataArray[0] = new GraphView.GraphViewData((dayInweek + 1), hour, info.getLevel());//将周的第dayInweek天设为坐标点，需要从1开始
						ms = info.getEndTime() * 1000L;
						hour = TimeUtill.getHoursByTime(ms, dayInweek + 1, summ.getTimezone(), summ.getTimeStep());
						dataArray[1] = new GraphView.GraphViewData((dayInweek + 1), hour, info.getLevel());
					}else if(size > 1){
						// Several segments give size + 1 points: each segment's begin, plus the
						// last segment's end. For example, 3 segments produce 4 points.
						dataArray = new GraphView.GraphViewData[size + 1];
						for(int i = 0; i < size; i++){
							SleepInfo info = sleepinfos.get(i);
							long ms = info.getBeginTime() * 1000L;
							double hour = TimeUtill.getHoursByTime(ms, dayInweek + 1, summ.getTimezone(), summ.getTimeStep());
							dataArray[i] = new GraphView.GraphViewData((dayInweek + 1), hour, info.getLevel());
							if(size - 1 == i){
								ms = info.getEndTime() * 1000L;
								hour = TimeUtill.getHoursByTime(ms, dayInweek + 1, summ.getTimezone(), summ.getTimeStep());
								dataArray[i + 1] = new GraphView.GraphViewData((dayInweek + 1), hour, info.getLevel());
							}
						}
					}
					if(dataArray != null){
						dataList.set(dayInweek, dataArray);
					}
				}
			}
		}
		boolean hasData = false;
		for(GraphView.GraphViewData[] dataArray : dataList){
			if(dataArray != null){
				hasData = true;
				break;
			}
		}
		// If all seven slots are still null, an empty list is returned instead of seven nulls.
		if(hasData){
			return dataList;
		}else{
			dataList.clear();
			return dataList;
		}
	}
	
	/**
	 * The call is delegated unchanged to the summary DAO.
	 */
	public List<Integer> queryExitDataOfDate(int year, boolean containHisAnly, boolean containRAnly){
		return this.summDao.queryExitDataOfDate(year, containHisAnly, containRAnly);
	}
}
