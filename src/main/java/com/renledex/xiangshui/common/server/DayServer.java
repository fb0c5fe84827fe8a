/*
 * Loads one sleep record for a member from the local summary, detail and analysis tables and, when
 * asked, runs the native reston sleep algorithm over the record's arrays to produce and store a
 * missing analysis. findDayData does this on the calling thread and returns a DataBean, while
 * FindDataRun does the same on its own thread and hands the result to a Handler as message 1.
 * anysisList packs the detail arrays into bytes for AlgorithmUtils.reston, and SleepAnaly2Analysis
 * copies the algorithm output into an Analysis that is saved before the detail is re-saved with
 * its sleep stages.
 */
package com.renledex.xiangshui.common.server;

import android.os.Handler;

import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.db.AnalysisDao;
import com.renledex.xiangshui.common.db.DetailDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.jni.AlgorithmUtils;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

import java.sql.SQLException;
import java.util.List;

public class DayServer {

	private SummaryDao summDao;
	private DetailDao detailDao;
	private AnalysisDao analyDao;
	private boolean nightModel;

	private String TAG = getClass().getSimpleName();

	public DayServer() {
		summDao = new SummaryDao();
		detailDao = new DetailDao();
		analyDao = new AnalysisDao();
	}

	/**
	 * 夜间模式
	 * 
	 * @param nightModel
	 *            真：只取夜间数据辅助睡眠分析，假：白天数据也供睡眠分析
	 */
	public DayServer(boolean nightModel) {
		// Chains to the no-argument constructor first so the three DAO fields exist; the flag is
		// read only by the next/previous lookups in findDayData.
		this();
		this.nightModel = nightModel;
	}

	/**
	 * @param summ
	 *            当前汇总数据 用该对象的MemberId和 startTime的属性查询数据
	 *            如果不需要查询该日的数据 则只需要 创建一个对象并且维护MemberId和 startTime这两个属性即可
	 *            type为0时 后续两个属性会用到
	 * @param needAnaly
	 *            是否需要进行重新分析数据 如果为 true 则会用当前数据解析
	 * @param type
	 *            0 加载当前数据 1往后加载(很少情况下使用) -1往前加载 -2 最近一日 使用 summ的memberId属性
	 *            加载最近一天数据并解析曲线
	 * @param SEX
	 *            1为男性
	 */
	public DataBean findDayData(Summary summ, boolean needAnaly, byte type,
			int SEX) {
		// These locals shadow the DAO fields, so findDayData works with fresh DAO instances while
		// the getter methods below use the fields.
		final DetailDao detailDao = new DetailDao();
		final AnalysisDao analyDao = new AnalysisDao();
		final SummaryDao summaryDao = new SummaryDao();
		final DataBean dataBean = new DataBean();
		// An unlisted type keeps the caller's summ as given; -2 uses only memberId and always
		// passes false as the night flag, whatever nightModel holds.
		switch (type) {
		case 1:
			summ = summaryDao.queryNextDataByStartTime(summ.getMemberId(),
					summ.getStartTime(), nightModel);
			break;

		case 0:
			summ = summaryDao.queryData(summ.getMemberId(), summ.getStartTime());
			break;
		case -1:
			summ = summaryDao.queryLastDataByStartTime(summ.getMemberId(),
					summ.getStartTime(), nightModel);
			break;
		case -2:
			summ = summaryDao.queryLastData(summ.getMemberId(), false);
			break;
		default:
			break;
		}
		// Any lookup that finds no summary ends the call with null rather than an empty DataBean.
		if (summ == null) {
			return null;
		}

		Detail detail = detailDao.queryData(summ.getMemberId(),
				summ.getStartTime());
		// The detail is re-keyed from the summary and its saveInfo cleared; saveInfo is filled
		// again only when a fresh analysis is stored below.
		if (detail != null) {
			detail.setMemberId(summ.getMemberId());
			detail.setStartTime(summ.getStartTime());
			detail.setSaveInfo(null);
		}
		Analysis analy = analyDao.queryData(summ.getMemberId(),
				summ.getStartTime());
		dataBean.setAnaly(analy);
		LogUtil.log(TAG + " findDayData  needAnaly:" + needAnaly + ",analy:"
				+ analy + ",source:" + summ.getSource());
		// Re-analysis needs all three: no stored analysis, needAnaly set, and judgeNight accepting
		// recordCount times 60 (480 records pass 28800); since analy is null here the inner test
		// always passes.
		if (analy == null && needAnaly
				&& SleepUtil.judgeNight(summ.getRecordCount() * 60)) {
			if (analy == null || detail.getSleepState() == null) {
				//数据库没有分析结果 才进行睡眠分析
				dataBean.setDetail(detail);
				dataBean.setSumm(summ);
				// A null detail makes anysisList fail inside its own catch and return null, so
				// nothing is written.
				RestonAlgorithmOut ruslt = anysisList(summ, detail, SEX,
						dataBean);
				if (ruslt != null) {
					// Sleep stages go into the detail before toJson so the saved detail carries
					// them; the analysis row is created first, and if it throws, the detail is not
					// saved but the new analy is still returned.
					detail.setSleepState(ruslt.SleepStages);
					analy = SleepAnaly2Analysis(ruslt, summ.getMemberId(),
							summ.getStartTime());
					try {
						analyDao.create(analy, summ.getTimezone());
						String saveInfo = detail.toJson(detail);
						detail.setSaveInfo(saveInfo);//保存睡眠分期数据
						detailDao.create(detail, summ.getTimezone());
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			// Holds the new analysis, or null when the algorithm returned no result.
			dataBean.setAnaly(analy);
		}
		dataBean.setDetail(detail);
		dataBean.setSumm(summ);
		return dataBean;
	}


	public Summary getSummary(final int memberId, final int startTime ){
		return summDao.queryData(memberId,startTime);
	}

	/**
	 * This parameter shadows the nightModel field, so the constructor's flag has no effect on this
	 * query.
	 */
	public Summary getSummarybyLast(int memberId, final boolean nightModel ){
		return summDao.queryLastData(memberId,nightModel);
	}

	public Detail getDetail(final int memberId, final int startTime ){
		return detailDao.queryData(memberId,startTime);
	}

	public Analysis getAnalysis(int memberId, final int startTime ){
		return analyDao.queryData(memberId,startTime);
	}
	

	/**
	 * Threaded version of the type 0 path: it re-reads the summary by memberId and startTime and
	 * always reports through message what 1, with a null obj when no summary exists.
	 */
	public class FindDataRun extends Thread {

		private Summary summ;
		private boolean needAnaly;
		private Analysis analy;
		private Detail detail;
		private Handler handler;
		private int SEX;

		public FindDataRun(Summary summ, boolean needAnaly, int sex,
				Handler handler) {
			this.summ = summ;
			this.handler = handler;
			this.SEX = sex;
			this.needAnaly = needAnaly;
		}

		@Override
		public void run() {
			final AnalysisDao analyDao = new AnalysisDao();
			final DetailDao detailDao = new DetailDao();
			final DataBean dataBean = new DataBean();
			SummaryDao summaryDao = new SummaryDao();
			summ = summaryDao.queryData(summ.getMemberId(), summ.getStartTime());
			if (summ == null) {
				handler.obtainMessage(1, null).sendToTarget();
			} else {
				detail = detailDao.queryData(summ.getMemberId(),
						summ.getStartTime());
				if (detail != null) {
					detail.setMemberId(summ.getMemberId());
					detail.setStartTime(summ.getStartTime());
					detail.setSaveInfo(null);
				}
				// Unlike findDayData, the analysis is looked up only inside this block, so when
				// needAnaly is false or judgeNight rejects the record the posted DataBean has a
				// null analysis.
				if (needAnaly
						&& SleepUtil.judgeNight(summ.getRecordCount() * 60)) {
					analy = analyDao.queryData(summ.getMemberId(),
							summ.getStartTime());
					// Besides a missing analysis, this also re-runs the algorithm when a detail
					// exists without sleep stages.
					if (analy == null || (detail != null && detail.getSleepState() == null)) {
						dataBean.setAnaly(analy);
						dataBean.setDetail(detail);
						dataBean.setSumm(summ);
						RestonAlgorithmOut ruslt = anysisList(summ, detail,
								SEX, dataBean);
						if (ruslt != null) {
							detail.setSleepState(ruslt.SleepStages);
							analy = SleepAnaly2Analysis(ruslt, summ.getMemberId(),
									summ.getStartTime());
							try {
								analyDao.create(analy, summ.getTimezone());

								String saveInfo = detail.toJson(detail);
								detail.setSaveInfo(saveInfo);
								detailDao.create(detail, summ.getTimezone());
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				}
				dataBean.setAnaly(analy);
				dataBean.setDetail(detail);
				dataBean.setSumm(summ);
				handler.obtainMessage(1, dataBean).sendToTarget();

			}

		}
	}

	public static byte[] List2ByteArray(List<Byte> askData) {
		if (askData == null)
			return null;
		byte[] data = new byte[askData.size()];
		for (int i = 0; i < askData.size(); i++) {
			data[i] = askData.get(i).byteValue();
		}
		return data;
	}

	public static int[] List2IntArray(List<Integer> askData) {
		if (askData == null)
			return null;
		int[] data = new int[askData.size()];
		for (int i = 0; i < askData.size(); i++) {
			data[i] = askData.get(i).intValue();
		}
		return data;
	}

	/**
	 * Each short is narrowed to its low 8 bits, so 300 becomes 44.
	 */
	public static byte[] ListInt2ByteArray(List<Short> askData) {
		if (askData == null)
			return null;
		byte[] data = new byte[askData.size()];
		for (int i = 0; i < askData.size(); i++) {
			data[i] = (byte) askData.get(i).shortValue();
		}
		return data;
	}

	/***
	 * @param summ
	 * @param detail
	 * @param SEX
	 *            1为男，0为女
	 */
	public static RestonAlgorithmOut anysisList(Summary summ, Detail detail,
			int SEX, DataBean dataBean) {
		RestonAlgorithmOut ruslt = null;
		try {

			// 加速度算法需要
			int[] bodyMove = dataBean.getDetail().getStatusValue();
            // For source -1 or 10 the motion intensity of the stored analysis replaces the status
            // values when present; the inner catch keeps the status values when no analysis is
            // set, as in findDayData where dataBean's analysis is still null at this point.
            try {
                if(dataBean.getSumm().getSource() == -1 || dataBean.getSumm().getSource() == 10){
                    bodyMove = dataBean.getAnaly().getMotionIntensityArray();
                    if(bodyMove== null || bodyMove.length==0){
                        bodyMove = dataBean.getDetail().getStatusValue();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

			// Heart, breath and status arrays come from the detail argument while bodyMove came
			// from dataBean's detail; both callers pass the same object.
			byte[] heartRate = SleepUtil.int2ByteArray(detail.getHeartRate());
			byte[] breatheRate = SleepUtil.int2ByteArray(detail.getBreathRate());
			byte[] Body = SleepUtil.int2ByteArray(detail.getStatus());
			byte[] strengthArray = SleepUtil.int2ByteArray(bodyMove);

			// The cast applies to the timezone before multiplying into seconds, so timezone 8
			// gives 28800; source is narrowed to a byte, and any exception here yields a null
			// result.
			ruslt = AlgorithmUtils.reston(summ.getStartTime(), (int) summ.getTimezone()
							* 60 * 60, SEX, summ.getTimeStep(),
					summ.getRecordCount(), breatheRate, heartRate, Body,
					strengthArray, (byte) summ.getSource());
		} catch (Exception e) {
			e.printStackTrace();
			ruslt = null;
		}
		return ruslt;
	}


	/**
	 * Copies each algorithm output field into a new Analysis keyed by memberId and startTime;
	 * duration comes from mdSleepAllTime and scale from sleepScore, and fields not set keep the
	 * Analysis defaults.
	 */
	public static Analysis SleepAnaly2Analysis(RestonAlgorithmOut sleepResult,
			int memberId, int startTime) {
		final Analysis analy = new Analysis();
		analy.setApneaCount(sleepResult.MdBreathStopCnt);
		analy.setApneaDuration(sleepResult.MdBreathStopAllTime);
		analy.setAsleepTime(sleepResult.MdFallasleepTime);
		analy.setAvgBreathRate(sleepResult.MdAverBreathRate);
		analy.setAvgHeartRate(sleepResult.MdAverHeartRate);
		analy.setBodyMoveCount(sleepResult.MdBodyMoveCnt);
		analy.setBradycardiaDuration(sleepResult.MdHeartRateLowAllTime);
		analy.setBradypneaDuration(sleepResult.MdBreathRateLowAllTime);
		analy.setDeepSleepDuration(sleepResult.MdDeepAllTime);
		analy.setDuration(sleepResult.mdSleepAllTime);
		analy.setHeartbeatPauseCount(sleepResult.MdHeartStopCnt);
		analy.setHeartbeatPauseDuration(sleepResult.MdHeartStopAllTime);
		analy.setLightSleepDuration(sleepResult.MdLightAllTime);
		analy.setMaxBreathRate(sleepResult.MdBreathRateMax);
		analy.setMaxHeartRate(sleepResult.MdHeartRateMax);
		analy.setMdDeepSleepPerc(sleepResult.MdDeepSleepPerc);
		analy.setMdLightSleepPerc(sleepResult.MdLightSleepPerc);
		analy.setMdRemSleepPerc(sleepResult.MdRemSleepPerc);
		analy.setMdWakeSleepPerc(sleepResult.MdWakeSleepPerc);
		analy.setMdWakeUpTime(sleepResult.MdWakeUpTime);
		analy.setMemberId(memberId);
		analy.setMinBreathRate(sleepResult.MdBreathRateMin);
		analy.setMinHeartRate(sleepResult.MdHeartRateMin);
		analy.setOutOfBedCount(sleepResult.MdLeaveBedCnt);
		analy.setOutOfBedDuration(sleepResult.MdLeaveBedAllTime);
		analy.setRemSleepDuration(sleepResult.MdRemAllTime);
		analy.setScale(sleepResult.sleepScore);
		analy.setStartTime(startTime);
		analy.setTachycardiaDuration(sleepResult.MdHeartRateHigthAllTime);
		analy.setTachypneaDuration(sleepResult.MdBreathRateHigthAllTime);
		analy.setTurningOverCount(sleepResult.MdTurnOverCnt);
		analy.setWake(sleepResult.MdWakeAllTime);
		analy.setWakeTimes(sleepResult.MdWakeAllTimes);


		return analy;
	}

}
