/*
 * Turns one night's Detail arrays into chart data. getSleepGraphData must be called first, because
 * it rebuilds every list that the getters return. Each sleep-state entry becomes a point at x =
 * index * step seconds, y = 1 - level. A second pass over the status codes collects breath and
 * heart pause points with their details for taps, plus the first point of each leave-bed run. An
 * instance keeps only the results of its last call.
 */
package com.renledex.xiangshui.common.server;

import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.reports.bean.CvPoint;
import com.renledex.xiangshui.reports.view.graphview.GraphView.GraphViewData;
import com.renledex.xiangshui.reports.view.graphview.LineGraphView;

import java.util.ArrayList;
import java.util.List;

/**
 * 日报综合睡眠曲线的数据：由一晚的明细（睡眠分期、信号状态）得出曲线、
 * 呼吸暂停与心跳暂停、离床点以及入睡和起床点。
 * 横坐标为相对报告开始时间的秒数，纵坐标 1清醒 0浅睡 -1中睡 -2深睡。
 */
public class DetailServer {

	/** 信号状态（取低三位）：呼吸暂停 */
	private static final int STATUS_BREATH_STOP = 2;
	/** 信号状态：心跳暂停 */
	private static final int STATUS_HEART_STOP = 3;
	/** 信号状态：离床 */
	private static final int STATUS_LEAVE_BED = 5;
	/** 睡眠分期的最深一级（深睡），更大的值按深睡显示 */
	private static final int LEVEL_DEEP = 3;

	private List<CvPoint> points = new ArrayList<>();
	private List<GraphViewData> breathPauseList;
	private List<GraphViewData> heartPauseList;
	private List<LineGraphView.BedBean> bedBeans = new ArrayList<>();
	private List<GraphViewData> sleepInUp = new ArrayList<>();

	/**
	 * 计算综合睡眠曲线，同时得出暂停、离床和入睡起床点（之后用各get方法取）
	 *
	 * @param detail   一晚的明细
	 * @param timeStep 每个点的间隔（秒）
	 * @param source   数据来源（设备类型，-1为手机）
	 * @return 曲线的点，没有分期数据时为空数组
	 */
	public GraphViewData[] getSleepGraphData(Detail detail, int timeStep, int source) {
		// New lists on every call, so points from an earlier night never remain.
		points = new ArrayList<>();
		bedBeans = new ArrayList<>();
		sleepInUp = new ArrayList<>();
		// 手机和睡眠仪不测心率呼吸，没有暂停数据
		boolean hasHeartBreath = source != -1 && !DeviceType.isSleepDot((short) source);
		// Null rather than empty tells callers that this source does not measure pauses at all.
		breathPauseList = hasHeartBreath ? new ArrayList<GraphViewData>() : null;
		heartPauseList = hasHeartBreath ? new ArrayList<GraphViewData>() : null;

		byte[] states = detail == null ? null : detail.getSleepState();
		// The pause lists are already set for this source before this early return, so the getters
		// still match this call.
		if (states == null || states.length == 0) {
			return new GraphViewData[0];
		}
		// A step of zero or less falls back to 60 seconds.
		int step = timeStep > 0 ? timeStep : 60;
		GraphViewData[] data = new GraphViewData[states.length];
		int firstSleep = -1;
		int lastSleep = -1;
		for (int i = 0; i < states.length; i++) {
			int level = getLevel(states[i]);
			// For example, state 0 gives y 1 (awake), state 2 gives y -1, and state 5 is clamped
			// to level 3, giving y -2. The raw state is kept as the third value.
			data[i] = new GraphViewData((double) i * step, 1 - level, states[i]);
			// A level above 0 means asleep; the first and last asleep indexes give the sleep and
			// wake points.
			if (level > 0) {
				if (firstSleep == -1) {
					firstSleep = i;
				}
				lastSleep = i;
			}
		}
		if (firstSleep != -1) {
			sleepInUp.add(data[firstSleep]);
			// The wake point is the entry after the last asleep one, clamped to the final index.
			// With 10 entries asleep from 2 to 6, the points are at indexes 2 and 7; asleep
			// through entry 9 gives 9.
			sleepInUp.add(data[Math.min(lastSleep + 1, data.length - 1)]);
		}

		// detail cannot be null here, because a null detail already returned above.
		int[] status = detail.getStatus();
		int[] statusValue = detail.getStatusValue();
		int[] heartRate = detail.getHeartRate();
		int[] breathRate = detail.getBreathRate();
		// Limited by both lengths, so status entries with no curve point are ignored.
		int count = status == null ? 0 : Math.min(status.length, data.length);
		boolean leaving = false;
		for (int i = 0; i < count; i++) {
			// Only the low three bits hold the status code, so 0x0D & 7 = 5 counts as leave bed.
			int s = status[i] & 7;
			int value = valueAt(statusValue, i);
			// Checking hasHeartBreath first also keeps the null pause lists from being touched.
			if (hasHeartBreath && (s == STATUS_BREATH_STOP || s == STATUS_HEART_STOP)) {
				boolean heartPause = s == STATUS_HEART_STOP;
				if (heartPause) {
					heartPauseList.add(data[i]);
				} else {
					breathPauseList.add(data[i]);
				}
				bedBeans.add(new LineGraphView.BedBean(data[i], heartPause, value, valueAt(heartRate, i),
						valueAt(breathRate, i)));
			}
			if (s == STATUS_LEAVE_BED) {
				// A run of leave-bed entries is one event with one point: statuses 5, 5, 0, 5 give
				// points at indexes 0 and 3.
				if (!leaving) {
					points.add(new CvPoint((float) data[i].getX(), (float) data[i].getY(), s, value));
				}
				leaving = true;
			} else {
				leaving = false;
			}
		}
		return data;
	}

	/**
	 * 睡眠分期转为曲线等级：0清醒 1浅睡 2中睡 3深睡
	 */
	private static int getLevel(byte state) {
		// Negative states are shown as awake.
		if (state < 0) {
			return 0;
		}
		return Math.min(state, LEVEL_DEEP);
	}

	private static int valueAt(int[] values, int index) {
		// A missing array, or one shorter than index + 1, reads as 0.
		return values != null && index < values.length ? values[index] : 0;
	}

	/**
	 * @return 每次离床开始的点
	 */
	public List<CvPoint> getPoints() {
		return points;
	}

	/**
	 * @return 呼吸暂停的点，设备不测呼吸时为null
	 */
	public List<GraphViewData> getBreathPauseList() {
		return breathPauseList;
	}

	/**
	 * @return 心跳暂停的点，设备不测心率时为null
	 */
	public List<GraphViewData> getHeartPauseList() {
		return heartPauseList;
	}

	/**
	 * @return 暂停事件，可点击查看详情
	 */
	public List<LineGraphView.BedBean> getBedBeans() {
		return bedBeans;
	}

	/**
	 * @return 入睡点和起床点
	 */
	public List<GraphViewData> getSleepInUp() {
		return sleepInUp;
	}
}
