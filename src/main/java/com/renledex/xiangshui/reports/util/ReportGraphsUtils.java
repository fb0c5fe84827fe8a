/*
 * Builds the chart models for a sleep report. getGraphs walks a list of byte type codes, and
 * createGraphBean routes each code to a builder that turns the DataBean records into one
 * GraphBean; only non-null results are kept, in order. Each builder adds one point per record
 * keyed by the summary id, tracks the minimum and maximum for the axis, and writes an average
 * label. When comparison records are given, a builder averages them the same way and picks a
 * worse, same or better icon from SleepUtil.compareReault. Clock-time charts share getTimeInfoByHM
 * for their labels, and the leave-bed chart uses getDataType and needLeaveBedTime to choose its
 * label and which records it plots.
 */
package com.renledex.xiangshui.reports.util;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.reports.bean.GraphBean;
import com.renledex.xiangshui.reports.view.graphview.GraphView;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.ArrayList;
import java.util.List;

public class ReportGraphsUtils {

	/**
	 * Classifies the device sources seen across the report and comparison records; getDataType
	 * produces it and the leave-bed chart passes it to SleepUtil to pick its label.
	 */
	public enum DataType {
		DATA_PILLOW, DATA_NO_PILLOW, DATA_PILLOW_AND_OTHER;
	}

	/**
	 * Returns one GraphBean per recognised code in types, in the given order; unknown codes and
	 * builders returning null (as on an empty datas list) are left out, so the result can be
	 * shorter than types and is empty when types is null or empty.
	 */
	public List<GraphBean> getGraphs(List<DataBean> datas,
			List<DataBean> compareDatas, byte[] types) {
		List<GraphBean> graphs = new ArrayList<GraphBean>();
		// A null comparison list becomes an empty one, so builders see no comparison and set no
		// compare icon.
		if (compareDatas == null) {
			compareDatas = new ArrayList<DataBean>();
		}
		if (types == null || types.length <= 0) {
			return graphs;
		}

		for (int i = 0; i < types.length; i++) {
			GraphBean temp = createGraphBean(datas, compareDatas, types[i]);
			if (temp != null) {
				graphs.add(temp);
			}
		}
		return graphs;
	}

	/**
	 * Maps a report type code to its builder: 1 sleep duration with deep sleep, 2 bedtime, 3 time
	 * to fall asleep, 4 wake-up time, 5 heart rate, 6 breath rate, 7 the wake-count chart, 8
	 * leave-bed count, 16 sleep score; any other code yields null.
	 */
	private GraphBean createGraphBean(List<DataBean> datas,
			List<DataBean> compareDatas, byte type) {
		GraphBean graphBean = null;
		switch (type) {
		case 1:
			graphBean = createWeekAvgSleepTime(datas, compareDatas);
			break;
		case 2:
			// The bedtime chart is built without comparison records, so it never gets a compare
			// icon.
			graphBean = createUpAndGoBedTime(datas, null);
			break;
		case 3:
			graphBean = createGoAsleepTime(datas, compareDatas, (byte) 0);
			break;
		case 4:
			graphBean = createWeekWakeUpGraph(datas);
			break;
		case 5:
			graphBean = createHeartOrBreathGraph(datas, compareDatas, true);
			break;
		case 6:
			graphBean = createHeartOrBreathGraph(datas, compareDatas, false);
			break;
		case 7:
			graphBean = createTurnOverGraph(datas, compareDatas);
			break;
		case 8:
			graphBean = createGoAsleepTime(datas, compareDatas, (byte) 5);
			break;
		case 16:
			graphBean = createSleepScoreGraph(datas, compareDatas);
			break;
		}
		return graphBean;
	}

	/**
	 * True when any source code equals 3, the code getDataType treats as a pillow.
	 */
	private boolean hasPillow(List<Integer> sources) {
		for (int i = 0; i < sources.size(); i++) {
			if (sources.get(i) == 3) {
				return true;
			}
		}
		return false;
	}

	// 某周起床时间变化
	private GraphBean createWeekWakeUpGraph(List<DataBean> datas) {
		// Plots each night's wake-up clock time, taken as the start time plus (getDuration +
		// getAsleepTime) steps of getTimeStep; an empty list returns null.
		if (datas.size() == 0) {
			return null;
		}
		GraphBean graphBean = new GraphBean();
		graphBean.iconRes = R.drawable.icon_chart_getup;
		graphBean.avgLabelRes = R.string.Avg;
		graphBean.nameLabelRes = R.string.label_wakeUpTime;
		graphBean.datas = new GraphView.GraphViewData[datas.size()];
		int[] total = { 0, 0 };
		double min = 0, max = 0;
		int[] minInfo = null, maxInfo = null;
		for (int i = 0; i < datas.size(); i++) {
			Summary summary = datas.get(i).getSumm();
			int seconds = summary.getStartTime()
					+ (datas.get(i).getAnaly().getDuration() + datas.get(i)
							.getAnaly().getAsleepTime())
					* summary.getTimeStep();
			int[] info = TimeUtill.int2HMInt(seconds, summary.getTimezone(), 0);
			total[0] += info[0];
			total[1] += info[1];
			// Hours plus minutes over 60, so 6:45 plots as 6.75; min and max hold these values
			// while minInfo and maxInfo keep the matching [hour, minute] pairs.
			double sec = info[0] + info[1] / 60F;
			if (i == 0) {
				minInfo = info;
				maxInfo = info;
				min = sec;
				max = sec;
			}
			if (min > sec) {
				minInfo = info;
				min = sec;
			}
			if (max < sec) {
				maxInfo = info;
				max = sec;
			}
			graphBean.datas[i] = new GraphView.GraphViewData(summary.getId(), sec);
		}
		// Averages in whole minutes, truncating: 6:50 and 7:20 give 410 + 440 = 850, and 850 / 2 =
		// 425, shown as 07:05.
		int avgMinutes = (total[0] * 60 + total[1]) / datas.size();
		total[0] = avgMinutes / 60;
		total[1] = avgMinutes % 60;
		StringBuffer result = new StringBuffer();
		result.append(getTimeInfoByHM(minInfo)).append("~")
				.append(getTimeInfoByHM(maxInfo));
		graphBean.rangeStr = "";

		graphBean.avgValue = getTimeInfoByHM(total);
		// The axis bounds round outward to whole hours, so 6.75..7.33 becomes 6..8.
		graphBean.min = (int) Math.floor(min);
		graphBean.max = (int) Math.ceil(max);
		return graphBean;
	}

	// 周睡眠时间
	private GraphBean createWeekAvgSleepTime(List<DataBean> datas,
			List<DataBean> compareDatas) {
		// Builds the total-sleep chart with a deep-sleep chart attached as secondeBean; points are
		// in hours (minutes / 60), while the min and max fields stay in minutes.
		if (datas.size() == 0) {
			return null;
		}
		GraphBean graphBean = new GraphBean();
		graphBean.datas = new GraphView.GraphViewData[datas.size()];
		GraphBean second = new GraphBean();
		second.datas = new GraphView.GraphViewData[datas.size()];
		int durationTotal = 0, deepDurationTotal = 0;
		int minDurationMinute = 0, maxDurationMinite = 0, minDeepDuration = 0, maxDeepDuration = 0;
		for (int i = 0; i < datas.size(); i++) {
			int durationMinute = datas.get(i).getAnaly().getDuration();
			int deepDuration = datas.get(i).getAnaly().getDeepSleepDuration();
			if (i == 0) {
				minDurationMinute = durationMinute;
				maxDurationMinite = durationMinute;
				minDeepDuration = deepDuration;
				maxDeepDuration = deepDuration;
			}
			graphBean.datas[i] = new GraphView.GraphViewData(datas.get(i).getSumm()
					.getId(), durationMinute / 60F);
			durationTotal += durationMinute;
			second.datas[i] = new GraphView.GraphViewData(datas.get(i).getSumm().getId(),
					deepDuration / 60F);
			deepDurationTotal += deepDuration;

			if (minDurationMinute > durationMinute) {
				minDurationMinute = durationMinute;
			}
			if (maxDurationMinite < durationMinute) {
				maxDurationMinite = durationMinute;
			}
			if (minDeepDuration > deepDuration) {
				minDeepDuration = deepDuration;
			}
			if (maxDeepDuration < deepDuration) {
				maxDeepDuration = deepDuration;
			}
		}
		// Comparison records with a null analysis add nothing to the sums but still count in
		// compCount, the divisor.
		int compCount = compareDatas == null ? 0 : compareDatas.size();
		int compareDuration = 0, compareDeepDuration = 0;
		if (compCount > 0) {
			for (int i = 0; i < compCount; i++) {
				Analysis anaTemp = compareDatas.get(i).getAnaly();
				if (anaTemp != null) {
					compareDuration += anaTemp.getDuration();
					compareDeepDuration += anaTemp.getDeepSleepDuration();
				}
			}
			compareDuration = compareDuration / compCount;
			int avgDuration = durationTotal / datas.size();
			// compareReault is called with a 0.1 ratio; its -1 maps to the worse icon, 0 to same,
			// and anything else to better.
			switch (SleepUtil.compareReault(avgDuration, compareDuration, 0.1F)) {
			case -1:
				graphBean.compareIconRes = R.drawable.icon_worse;
				break;
			case 0:
				graphBean.compareIconRes = R.drawable.icon_same;
				break;
			default:
				graphBean.compareIconRes = R.drawable.icon_better;
				break;
			}

		}

		graphBean.iconRes = R.drawable.icon_chart_sleeptime;
		graphBean.nameLabelRes = R.string.Label_Avg_SleepTime;
		// The label is hours and minutes without zero padding, so an average of 425 minutes reads
		// 7:5.
		int avg = durationTotal / datas.size();
		StringBuffer bufferTemp = new StringBuffer();
		bufferTemp.append(avg / 60).append(":").append(avg % 60);
		graphBean.rangeStr = bufferTemp.toString();

		second.nameLabelRes = R.string.AvgDeepSleepTime;
		second.unitNameRes = R.string.unit_hout_min;
		// avg now holds the deep-sleep average, which the comparison below also uses.
		avg = deepDurationTotal / datas.size();
		bufferTemp = new StringBuffer();
		bufferTemp.append(avg / 60).append(":").append(avg % 60);
		second.rangeStr = bufferTemp.toString();

		if (compCount > 0) {
			switch (SleepUtil.compareReault(avg,
					compareDeepDuration / compCount, 0.1F)) {
			case -1:
				second.compareIconRes = R.drawable.icon_worse;
				break;
			case 0:
				second.compareIconRes = R.drawable.icon_same;
				break;
			default:
				second.compareIconRes = R.drawable.icon_better;
				break;
			}
		}
		graphBean.min = minDurationMinute;
		graphBean.max = maxDurationMinite;
		second.min = minDeepDuration;
		second.max = maxDeepDuration;
		graphBean.secondeBean = second;
		return graphBean;
	}

	/**
	 * Bedtime chart: passing false makes times come from each record's start time.
	 */
	private GraphBean createUpAndGoBedTime(List<DataBean> datas,
			List<DataBean> compareDatas) {
		return createUpOrGoTimeGraph(datas, compareDatas, false);
	}

 
	/**
	 * When isUpOrGo is true, each time is taken at the record end (start time plus record count
	 * times step) instead of the start; an empty list returns null.
	 */
	private GraphBean createUpOrGoTimeGraph(List<DataBean> datas,
			List<DataBean> compareDatas, boolean isUpOrGo) {
		GraphBean graphBean = new GraphBean();
		if (isUpOrGo) {
			graphBean.iconRes = R.drawable.icon_chart_bedtime;
		} else {
			graphBean.iconRes = R.drawable.icon_chart_bedtime;
		}
		graphBean.avgLabelRes = R.string.Avg;
		graphBean.nameLabelRes = R.string.GoBedTime;
		graphBean.datas = new GraphView.GraphViewData[datas.size()];
		if (datas.size() == 0) {
			return null;
		}
		int[] total = { 0, 0 };
		double min = 0, max = 0;
		int[] minInfo = null, maxInfo = null;
		int[] info;
		for (int i = 0; i < datas.size(); i++) {
			Summary summary = datas.get(i).getSumm();
			if (isUpOrGo) {
				int seconds = summary.getStartTime() + summary.getRecordCount()
						* summary.getTimeStep();
				info = TimeUtill.int2HMInt(seconds, summary.getTimezone(), 0);
			} else {
				info = TimeUtill.int2HMInt(summary.getStartTime(),
						summary.getTimezone(), 0);
			}

			total[0] += info[0];
			total[1] += info[1];
			double sec = info[0] + info[1] / 60F;
			if (i == 0) {
				minInfo = info;
				maxInfo = info;
				min = sec;
				max = sec;
			}
			if (min > sec) {
				minInfo = info;
				min = sec;
			}
			if (max < sec) {
				maxInfo = info;
				max = sec;
			}
			graphBean.datas[i] = new GraphView.GraphViewData(summary.getId(), sec);
		}
		StringBuffer result = new StringBuffer();
		boolean needN = false;
		// An earliest hour before 10 together with a latest hour after 20 means the nights
		// straddle midnight, where a plain average would land near noon.
		if (minInfo[0] < 10 && maxInfo[0] > 20) {
			needN = true;
		}
		if (needN) {
			// 跨越午夜时重新累计
			total[0] = 0;
			total[1] = 0;
			// Second pass rebuilds the totals, bounds and points on a scale that keeps
			// post-midnight times after the evening ones.
			for (int i = 0; i < datas.size(); i++) {
				Summary summary = datas.get(i).getSumm();
				if (isUpOrGo) {
					int seconds = summary.getStartTime()
							+ summary.getRecordCount() * summary.getTimeStep();
					info = TimeUtill.int2HMInt(seconds, summary.getTimezone(),
							0);
				} else {
					info = TimeUtill.int2HMInt(summary.getStartTime(),
							summary.getTimezone(), 0);
				}
				// Hours before 10 get 24 added, so 00:30 plots as 24.5 after 23:30; 23:30 and
				// 00:30 then average to 24:00, shown as 00:00, instead of 12:00.
				if (info[0] < 10) {
					info[0] += 24;
				}
				total[0] += info[0];
				total[1] += info[1];
				double sec = info[0] + info[1] / 60F;
				if (i == 0) {
					minInfo = info;
					maxInfo = info;
					min = sec;
					max = sec;
				}
				if (min > sec) {
					minInfo = info;
					min = sec;
				}
				if (max < sec) {
					maxInfo = info;
					max = sec;
				}
				graphBean.datas[i] = new GraphView.GraphViewData(summary.getId(), sec);
			}
		}

		// Integer average in minutes; after the midnight shift total[0] can exceed 23.
		int avgMinutes = (total[0] * 60 + total[1]) / datas.size();
		total[0] = avgMinutes / 60;
		total[1] = avgMinutes % 60;
		result.append(getTimeInfoByHM(minInfo)).append("~")
				.append(getTimeInfoByHM(maxInfo));
		graphBean.rangeStr = "";

		// getTimeInfoByHM reduces total[0] modulo 24 in place, so the comparison below works on
		// the wrapped clock minutes, such as 0 for 24:00.
		graphBean.avgValue = getTimeInfoByHM(total);

		// 计算对比感受趋势
		int[] compareTemp = { 0, 0 };
		// Comparison times are averaged without the midnight shift.
		int compCount = compareDatas == null ? 0 : compareDatas.size();
		if (compCount > 0) {
			for (int i = 0; i < compCount; i++) {
				Summary summary = compareDatas.get(i).getSumm();
				if (isUpOrGo) {
					int seconds = summary.getStartTime()
							+ summary.getRecordCount() * summary.getTimeStep();
					info = TimeUtill.int2HMInt(seconds, summary.getTimezone(),
							0);
				} else {
					info = TimeUtill.int2HMInt(summary.getStartTime(),
							summary.getTimezone(), 0);
				}
				compareTemp[0] += info[0];
				compareTemp[1] += info[1];
			}

			int compareAvgMinutes = (compareTemp[0] * 60 + compareTemp[1]) / compCount;
			compareTemp[0] = compareAvgMinutes / 60;
			compareTemp[1] = compareAvgMinutes % 60;

			switch (SleepUtil.compareReault(total[0] * 60 + total[1],
					compareTemp[0] * 60 + compareTemp[1], 0.1F)) {
			case -1:
				graphBean.compareIconRes = R.drawable.icon_worse;
				break;
			case 0:
				graphBean.compareIconRes = R.drawable.icon_same;
				break;
			default:
				graphBean.compareIconRes = R.drawable.icon_better;
				break;
			}

		}
		// Bounds round outward to whole hours; after a midnight shift they can pass 24, such as
		// 23..25.
		graphBean.min = (int) Math.floor(min);
		graphBean.max = (int) Math.ceil(max);
		return graphBean;
	}

	// type: 0 入睡时间, 1 呼吸暂停, 2 心跳暂停, 3 醒来次数, 4 翻身次数, 5 离开次数
	private GraphBean createGoAsleepTime(List<DataBean> datas,
			List<DataBean> compareDatas, byte type) {
		// Shared builder for the latency and count charts chosen by type; types 2 and 4 set no
		// icon, and only type 0 sets a unit.
		if (datas.size() == 0) {
			return null;
		}
		GraphBean graphBean = new GraphBean();
		// Scans the sources of both lists; only the type 5 label uses the result.
		DataType dataType = getDataType(datas, compareDatas);
		switch (type) {
		case 0:
			graphBean.iconRes = R.drawable.icon_chart_fallsleep;
			graphBean.unitNameRes = R.string.minute;
			graphBean.nameLabelRes = R.string.AvgASleepTime;
			break;
		case 3:
			graphBean.iconRes = R.drawable.icon_chart_wake;
			graphBean.nameLabelRes = R.string.AvgWakeUpTimes;
			break;
		case 4:
			graphBean.nameLabelRes = R.string.AvgTurnOverTimes;
			break;
		case 1:
			graphBean.iconRes = R.drawable.icon_chart_stop;
			graphBean.nameLabelRes = R.string.BreathStopTimes;
			break;
		case 2:
			graphBean.nameLabelRes = R.string.HeartStopTimes;
			break;
		case 5:
			graphBean.iconRes = R.drawable.icon_chart_leave;
			graphBean.nameLabelRes = SleepUtil
					.getLeaveDeviceCountLabelRes(dataType);
			break;
		}

		List<GraphView.GraphViewData> graphdata = new ArrayList<GraphView.GraphViewData>();
		int min = 0, max = 0, total = 0;
		for (int i = 0; i < datas.size(); i++) {
			int tmp = 0;

			switch (type) {
			case 0:
				tmp = datas.get(i).getAnaly().getAsleepTime();
				break;
			case 1:
				tmp = datas.get(i).getAnaly().getApneaCount();
				break;
			case 2:
				tmp = datas.get(i).getAnaly().getHeartbeatPauseCount();
				break;
			case 3:
				tmp = datas.get(i).getAnaly().getWakeTimes();
				break;
			case 4:
				tmp = datas.get(i).getAnaly().getTurningOverCount();
				break;
			case 5:
				tmp = datas.get(i).getAnaly().getOutOfBedCount();
				// For type 5, records with source -1 are skipped entirely: no point, no min or max
				// update and nothing added to total.
				if (datas.get(i).getSumm().getSource() == -1) {
					continue;
				}
				break;
			}
			if (i == 0) {
				min = tmp;
				max = tmp;
			}
			if (min > tmp) {
				min = tmp;
			}
			if (max < tmp) {
				max = tmp;
			}
			// Sources rejected by needLeaveBedTime still count toward min, max and total but are
			// not plotted, so datas may hold fewer points than there are records.
			if (type == 5) {
				if (needLeaveBedTime((short) datas.get(i).getSumm().getSource())) {
					graphdata.add(new GraphView.GraphViewData(datas.get(i).getSumm()
							.getId(), tmp));
				}
			} else {
				graphdata.add(new GraphView.GraphViewData(datas.get(i).getSumm().getId(),
						tmp));
			}
			total += tmp;
		}
		graphBean.datas = new GraphView.GraphViewData[graphdata.size()];
		for (int i = 0; i < graphdata.size(); i++) {
			graphBean.datas[i] = graphdata.get(i);
		}
		// Types 3 and 5 show no average label; the others show total / datas.size() truncated, so
		// 23 over 3 nights shows 7.
		if (type == 5 || type == 3) {
			graphBean.rangeStr = "";
		} else {
			graphBean.rangeStr = String.valueOf((total / datas.size()));
		}
		// 计算对比感受趋势
		int compareTemp = 0;
		int compCount = compareDatas == null ? 0 : compareDatas.size();
		if (compCount > 0) {
			// The tolerance is 0.1 only for type 0; other types compare with a ratio of zero.
			float maxRation = 0;
			for (int i = 0; i < compCount; i++) {
				int tmp = 0;
				switch (type) {
				case 0:
					maxRation = 0.1F;
					tmp = compareDatas.get(i).getAnaly().getAsleepTime();
					break;
				case 1:
					tmp = compareDatas.get(i).getAnaly().getApneaCount();
					break;
				case 2:
					tmp = compareDatas.get(i).getAnaly().getHeartbeatPauseCount();
					break;
				case 3:
					tmp = compareDatas.get(i).getAnaly().getWakeTimes();
					break;
				case 4:
					tmp = compareDatas.get(i).getAnaly().getTurningOverCount();
					break;
				case 5:
					tmp = compareDatas.get(i).getAnaly().getOutOfBedCount();
					break;

				}
				compareTemp += tmp;
			}
			int result;
			// Types 3 and 5 compare the raw sums of both lists rather than their averages, so the
			// lengths of the two lists affect the outcome.
			if (type == 5
					|| type == 3) {
				result = SleepUtil.compareReault(total, compareTemp, maxRation);
			} else {
				result = SleepUtil.compareReault(total / datas.size(),
						compareTemp / compareDatas.size(), maxRation);
			}
			switch (result) {
			case -1:
				graphBean.compareIconRes = R.drawable.icon_worse;
				break;
			case 0:
				graphBean.compareIconRes = R.drawable.icon_same;
				break;
			default:
				graphBean.compareIconRes = R.drawable.icon_better;
				break;
			}
		}

		graphBean.min = min;
		graphBean.max = max;
		return graphBean;
	}

	/**
	 * Gathers every source code from both lists and removes repeats; returns PILLOW when the only
	 * source is 3, PILLOW_AND_OTHER when 3 appears among several, and NO_PILLOW otherwise,
	 * including when both lists are null or empty.
	 */
	private DataType getDataType(List<DataBean> datas,
			List<DataBean> compareDatas) {
		List<Integer> typeTemp = new ArrayList<Integer>();
		if (datas != null) {
			for (int i = 0; i < datas.size(); i++) {
				typeTemp.add(datas.get(i).getSumm().getSource());
			}
		}
		if (compareDatas != null) {
			for (int i = 0; i < compareDatas.size(); i++) {
				typeTemp.add(compareDatas.get(i).getSumm().getSource());
			}
		}

		// 去掉重复的
		for (int i = 0; i < typeTemp.size(); i++) {
			// j walks backwards so a removal at j does not shift the entries still to be checked.
			for (int j = typeTemp.size() - 1; j > i; j--) {
				if (typeTemp.get(i) == typeTemp.get(j)) {
					typeTemp.remove(j);
				}
			}
		}

		if (typeTemp == null || typeTemp.size() <= 0) {
			return DataType.DATA_NO_PILLOW;
		} else if (typeTemp.size() == 1) {
			if (typeTemp.get(0) == 3) {
				return DataType.DATA_PILLOW;
			} else {
				return DataType.DATA_NO_PILLOW;
			}
		} else {
			if (hasPillow(typeTemp)) {
				return DataType.DATA_PILLOW_AND_OTHER;
			} else {
				return DataType.DATA_NO_PILLOW;
			}
		}
	}

	// 呼吸暂停和心跳暂停次数
	private GraphBean createStopGraph(List<DataBean> datas,
			List<DataBean> compareDatas) {
		// Pairs the breath-stop count chart with the heart-pause count chart as its secondeBean.
		GraphBean graphBean = createGoAsleepTime(datas, compareDatas, (byte) 1);
		graphBean.secondeBean = createGoAsleepTime(datas, compareDatas, (byte) 2);
		return graphBean;
	}

	// 心率和呼吸率
	private GraphBean createHeartOrBreathGraph(List<DataBean> datas,
			List<DataBean> compareDatas, boolean isHeartRate) {
		// Copies datas so the filtering below does not change the caller's list; null is returned
		// only when the input itself is empty.
		List<DataBean> datasTemp = new ArrayList<DataBean>();
		for (DataBean dtemp : datas) {
			datasTemp.add(dtemp);
		}
		if (datasTemp.size() == 0) {
			return null;
		}
		GraphBean graphBean = new GraphBean();
		// 去掉没有呼吸率的数据
		for (int i = 0; i < datasTemp.size(); i++) {
			// Records with no positive average breath rate are dropped for both the heart and
			// breath charts; i-- keeps the element after a removal from being skipped.
			if (datasTemp.get(i).getAnaly().getAvgBreathRate() <= 0) {
				datasTemp.remove(i);
				i--;
			}
		}
		if (isHeartRate) {
			graphBean.iconRes = R.drawable.heart_w2x;
			graphBean.nameLabelRes = R.string.avg_heart;
			graphBean.avgLabelRes = R.string.avg_heart;
		} else {
			graphBean.iconRes = R.drawable.huxi_whitebg;
			graphBean.nameLabelRes = R.string.avg_breath;
			graphBean.avgLabelRes = R.string.avg_breath;
		}

		// The same unit label is used for heart rate and breath rate.
		graphBean.unitNameRes = R.string.unit_heart;
		graphBean.datas = new GraphView.GraphViewData[datasTemp.size()];
		int total = 0, min = 0, max = 0;
		for (int i = 0; i < datasTemp.size(); i++) {
			Summary summary = datasTemp.get(i).getSumm();
			int breathRate = 0;
			if (isHeartRate) {
				breathRate = datasTemp.get(i).getAnaly().getAvgHeartRate();
			} else {
				breathRate = datasTemp.get(i).getAnaly().getAvgBreathRate();
			}

			if (i == 0) {
				min = breathRate;
				max = breathRate;
			}
			total += breathRate;
			graphBean.datas[i] = new GraphView.GraphViewData(summary.getId(), breathRate);
			if (min > breathRate) {
				min = breathRate;
			}
			if (max < breathRate) {
				max = breathRate;
			}
		}

		// 计算对比感受趋势
		int compareTemp = 0;
		int compCount = 0;
		if (compareDatas != null && compareDatas.size() > 0) {
			for (int i = 0; i < compareDatas.size(); i++) {
				// Comparison records qualify by a positive heart rate in both modes, and compCount
				// counts only those, so zero-rate records do not lower the comparison average.
				if (compareDatas.get(i).getAnaly().getAvgHeartRate() > 0) {
					compCount++;
					if (isHeartRate) {
						compareTemp += compareDatas.get(i).getAnaly()
								.getAvgHeartRate();
					} else {
						compareTemp += compareDatas.get(i).getAnaly()
								.getAvgBreathRate();
					}
				}
			}
			switch (SleepUtil.compareReault(
					datasTemp.size() == 0 ? 0 : total / datasTemp.size(),
					compCount == 0 ? 0 : compareTemp / compCount, 0.1F)) {
			case -1:
				graphBean.compareIconRes = R.drawable.icon_worse;
				break;
			case 0:
				graphBean.compareIconRes = R.drawable.icon_same;
				break;
			default:
				graphBean.compareIconRes = R.drawable.icon_better;
				break;
			}
		}

		// If filtering left no records, the average shows -- and the compare icon is cleared
		// below.
		graphBean.avgValue = datasTemp.size() == 0 ? "--" : String.valueOf(total
				/ datasTemp.size());
		graphBean.rangeStr = graphBean.avgValue;
		graphBean.min = min;
		graphBean.max = max;
		if (datasTemp.size() == 0) {
			graphBean.compareIconRes = 0;
		}
		return graphBean;
	}

	// 睡眠质量
	private GraphBean createSleepScoreGraph(List<DataBean> datas,
			List<DataBean> compareDatas) {
		// Plots each record's summary score; compareDatas is not read, so this chart never gets a
		// compare icon.
		if (datas == null || datas.size() ==0) {
			return null;
		}
		List<DataBean> datasTemp = new ArrayList<DataBean>();
		for (DataBean dtemp : datas) {
			datasTemp.add(dtemp);
		}
		GraphBean graphBean = new GraphBean();
		graphBean.iconRes = R.drawable.report_icon_chart_score;
		graphBean.nameLabelRes = R.string.sleep_score;
		graphBean.datas = new GraphView.GraphViewData[datasTemp.size()];
		int total = 0, min = 0, max = 0;
		for (int i = 0; i < datasTemp.size(); i++) {
			Summary summary = datasTemp.get(i).getSumm();
			int score = summary.getScore();
			if (i == 0) {
				min = score;
				max = score;
			}
			total += score;
			graphBean.datas[i] = new GraphView.GraphViewData(summary.getId(), score);
			if (min > score) {
				min = score;
			}
			if (max < score) {
				max = score;
			}
		}
		graphBean.avgValue = datasTemp.size() == 0 ? "--" : String.valueOf(total
				/ datasTemp.size());
		graphBean.rangeStr = graphBean.avgValue;
		graphBean.min = min;
		graphBean.max = max;
		return graphBean;
	}

	// 翻身图表，使用醒来次数数据
	private GraphBean createTurnOverGraph(List<DataBean> datas,
			List<DataBean> compareDatas) {
		// Builds the chart from getWakeTimes (type 3), labelled as average wake-up times.
		return createGoAsleepTime(datas, compareDatas, (byte) 3);
	}

	// 根据小时、分钟表示的时间转换成时间标签
	private String getTimeInfoByHM(int[] hourAndMin) {
		// Formats [hour, minute] as zero-padded HH:MM, so {25, 5} gives 01:05; the hour modulo 24
		// is written back into the caller's array.
		StringBuffer result = new StringBuffer();
		hourAndMin[0] = hourAndMin[0] % 24;
		if (hourAndMin[0] < 10) {
			result.append("0");
		}
		result.append(hourAndMin[0]);
		result.append(":");
		if (hourAndMin[1] < 10) {
			result.append("0");
		}
		result.append(hourAndMin[1]);
		return result.toString();
	}

	/**
	 * False for sources -1, 10, 16 and 17, whose leave-bed counts are not plotted; true for every
	 * other source.
	 */
	public static boolean needLeaveBedTime(short source) {
		switch (source) {
		case -1:
		case 10:
		case 16:
		case 17:
			return false;
		default:
			return true;
		}
	}
}
