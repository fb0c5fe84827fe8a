/*
 * Turns raw nightly sleep readings into stored and uploaded sleep reports. Three entry points
 * cover three input paths: raw rate and status arrays run through the reston algorithm in
 * AnalyzeData, phone algorithm output already computed by the caller, and readings run through the
 * sleepdot algorithm. Each path fills a Detail, an Analysis and a Summary, attaches advice text
 * from AnalysisServer, and writes all three through the DAOs. Only after that, and only for the
 * logged-in user, does it call update2Server, which serializes the report and posts it. Failed
 * uploads are queued in UpHistoryErrDao so that uploadErrHistory can resend them later.
 */
package com.renledex.xiangshui.devicemanager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.renledex.xiangshui.common.advice.AdviceComment;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.HistoryDwon_Data_bean;
import com.renledex.xiangshui.common.bean.HttpResult;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.bean.UpHistorysErr;
import com.renledex.xiangshui.common.db.AdviceCommentDao;
import com.renledex.xiangshui.common.db.AnalysisDao;
import com.renledex.xiangshui.common.db.DetailDao;
import com.renledex.xiangshui.common.db.SleepDataRemarkDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.common.db.UpHistoryErrDao;
import com.renledex.xiangshui.common.server.AnalysisServer;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.jni.AlgorithmUtils;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmOut;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;
import com.renledex.xiangshui.reports.bean.MySleepScortPoint;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.TraceLog;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own; every DAO, server and parser is created fresh inside each call.
 */
public class ClientAnalyzeData {
    private static final String TAG = "ClientAnalyzeData";

    /** 萃智睡分析 */
    private Analysis AnalyzeData(int startTime, float timezone, byte sex, byte age, byte[] breathRate, byte[] heartRate, byte[] status, byte[]
            statusValue, int memberId, int source) {
        // Declared outside the try so that the mapping below can use it; the catch returns before
        // the mapping is reached, so it is always assigned there.
        RestonAlgorithmOut algOut;
        Analysis analysis = new Analysis();
        // The algorithm takes the time zone as whole seconds while callers pass hours, e.g. 8.0
        // becomes 28800 and 5.5 becomes 19800; the cast drops any fraction of a second.
        int timezoneSecond = (int) (timezone * 60 * 60);
        try {
            // The length of breathRate is passed as the sample count, so heartRate, status and
            // statusValue must hold at least that many entries.
            algOut = AlgorithmUtils.reston(startTime, timezoneSecond, sex, age, breathRate.length, breathRate, heartRate, status, statusValue,
                    (byte) source);
            LogUtil.logTemp("Reston 算法结果：" + algOut);
        } catch (Exception e) {
            e.printStackTrace();
            // Any algorithm exception yields a null result and records 0 against this trace code,
            // where success records 1; callers must treat null as "nothing to save".
            TraceLog.LogAction((short) 1032, 0);
            return null;
        }
        // Builds a dotted version string from the three version bytes, e.g. major 2, minor 1 and
        // minor_2 3 give "2.1.3".
        analysis.setAnalyVersion((int) algOut.getMajor() + "." + (int) algOut.getMinor() + "." + (int) algOut.getMinor_2());
        analysis.setApneaCount(algOut.MdBreathStopCnt);
        analysis.setApneaDuration(algOut.MdBreathStopAllTime);
        analysis.setAsleepTime(algOut.MdFallasleepTime);
        analysis.setAvgBreathRate(algOut.MdAverBreathRate);
        analysis.setAvgHeartRate(algOut.MdAverHeartRate);
        analysis.setBodyMoveCount(algOut.MdBodyMoveCnt);
        analysis.setBradycardiaDuration(algOut.MdHeartRateLowAllTime);
        analysis.setBradypneaDuration(algOut.MdBreathRateLowAllTime);
        analysis.setDeepSleepDuration(algOut.MdDeepAllTime);
        analysis.setDuration(algOut.mdSleepAllTime);
        analysis.setHeartbeatPauseCount(algOut.MdHeartStopCnt);
        analysis.setHeartbeatPauseDuration(algOut.MdHeartStopAllTime);
        analysis.setLightSleepDuration(algOut.MdLightAllTime);
        analysis.setMaxBreathRate(algOut.MdBreathRateMax);
        analysis.setMaxHeartRate(algOut.MdHeartRateMax);
        analysis.setMdDeepSleepPerc(algOut.MdDeepSleepPerc);
        analysis.setMdLightSleepPerc(algOut.MdLightSleepPerc);
        analysis.setMdRemSleepPerc(algOut.MdRemSleepPerc);
        analysis.setMdWakeSleepPerc(algOut.MdWakeSleepPerc);
        analysis.setMdWakeUpTime(algOut.MdWakeUpTime);
        analysis.setMemberId(memberId);
        analysis.setMinBreathRate(algOut.MdBreathRateMin);
        analysis.setMinHeartRate(algOut.MdHeartRateMin);

        // The returned array is read as year at index 0, month at index 1 and week at index 2, all
        // computed from the start time in the caller's time zone.
        short[] timeInfo = TimeUtill.getSleepTimeInfo(startTime, timezone);
        analysis.setMonth((byte) timeInfo[1]);
        analysis.setOutOfBedCount(algOut.MdLeaveBedCnt);
        analysis.setOutOfBedDuration(algOut.MdLeaveBedAllTime);
        analysis.setRemSleepDuration(algOut.MdRemAllTime);
        analysis.setScale(algOut.sleepScore);
        analysis.setSleepState(algOut.SleepStages);
        analysis.setStartTime(startTime);
        analysis.setTachycardiaDuration(algOut.MdHeartRateHigthAllTime);
        analysis.setTachypneaDuration(algOut.MdBreathRateHigthAllTime);
        analysis.setTurningOverCount(algOut.MdTurnOverCnt);
        analysis.setWake(algOut.MdWakeAllTime);
        analysis.setWakeTimes(algOut.MdWakeAllTimes);
        analysis.setWeek((byte) timeInfo[2]);
        analysis.setYear(timeInfo[0]);
        // For source 3 the sleep curve is not copied, so the Analysis keeps whatever default its
        // curve field has.
        if(source!=3){
            analysis.setSleepCurveArray(algOut.SleepCycle_plot);
        }
        analysis.setSleepEventArray(algOut.SleepFlag_array);
        // The source is written into the algorithm output before it goes to the advice generator,
        // which receives algOut itself.
        algOut.source = source;

        AnalysisServer analyServer = new AnalysisServerImpi();
        // The advice templates are stored as JSON, which is parsed into an AdviceComment before
        // the night's comment is built from the algorithm output and the score point.
        String comment = new AdviceCommentDao().getComment();
        AdviceComment adviceComment = new AdviceComment();
        adviceComment = adviceComment.parseJson(comment);
        MySleepScortPoint mySleepScortPoint = new MySleepScortPoint();
        mySleepScortPoint.setBenignSleepLow(algOut.md_perc_effective_sleep_decrease_scale);
        analysis.setAdvice(analyServer.getNightCommentAndFactorKey(algOut, adviceComment, timezone, mySleepScortPoint));
        TraceLog.LogAction((short) 1032, 1);
        return analysis;
    }

    /**
     * Runs the reston analysis on a Detail's raw arrays, fills the Detail and Summary from the
     * result, persists all three records and uploads them when they belong to the logged-in user.
     */
    public void analyzeDataAndSave2Server(int startTime, float timezone, byte sex, byte age, Detail detail, Summary summary) {
        LogUtil.e("wl", "-----analyzeDataAndSave2Server-----" + "startTime:  " + startTime + "   sex:  " + sex);
        // The stored arrays are int[]; the native algorithm needs byte[] copies of each.
        byte[] mBreathRate = SleepUtil.int2ByteArray(detail.getBreathRate());
        byte[] mHeartRate = SleepUtil.int2ByteArray(detail.getHeartRate());
        byte[] mStatus = SleepUtil.int2ByteArray(detail.getStatus());
        byte[] mStatusValue = SleepUtil.int2ByteArray(detail.getStatusValue());
        Analysis analysis = AnalyzeData(startTime, timezone, sex, age, mBreathRate, mHeartRate, mStatus, mStatusValue, summary.getMemberId(), summary
                .getSource());
        // When analysis fails nothing is saved or uploaded and the passed Detail and Summary are
        // left unchanged.
        if (analysis == null) {
            return;
        }
        detail.setSleepState(analysis.getSleepState());
        detail.setSleep_Curve(analysis.getSleepCurveArray());
        detail.setSleep_Event(analysis.getSleepEventArray());
        // Called after the three result arrays are assigned, so that any check covers the new
        // values before the Detail is serialized.
        detail.checkArray();
        summary.setScore(analysis.getScale());
        summary.setArithmeticVer(analysis.getAnalyVersion());
        // The Detail's own JSON is stored in its saveInfo field before persisting; update2Server
        // later blanks it again for the upload payload.
        detail.setSaveInfo(detail.toJson(detail));

        AnalysisDao analysisDao = new AnalysisDao();
        DetailDao detailDao = new DetailDao();
        SummaryDao summaryDao = new SummaryDao();
        // The three creates share one try, so an SQLException from the detail insert skips the
        // analysis and summary inserts; the upload below still runs either way.
        try {
            detailDao.create(detail, timezone);
            analysisDao.create(analysis, timezone);
            summaryDao.create(summary);
            TraceLog.LogAction((short) 1034, 1);
        } catch (SQLException e) {
            TraceLog.LogAction((short) 1034, 0);
            e.printStackTrace();
        }
        // Only reports whose member is the logged-in user are uploaded; reports for other members
        // stay local.
        if (summary.getMemberId() == GlobalInfo.user.getUserId()) {
            update2Server(summary, detail, analysis);
        }
    }

    /**
     * Static and synchronized, so uploads from any instance or thread run one at a time. It
     * mutates the passed Detail and Summary, which is why every caller persists them before
     * calling.
     */
    private synchronized static void update2Server(Summary summary, Detail detail, Analysis analysis) {
        HistoryDwon_Data_bean bean = new HistoryDwon_Data_bean();
        bean.setAnalysis(analysis);
        // Clears the cached JSON copy so that it is not nested inside the uploaded Detail; the
        // persisted row was written before this.
        detail.setSaveInfo("");
        bean.setDetail(detail);
        // Values below 100 are taken as hours and scaled to seconds, e.g. 8 becomes 28800, while a
        // stored 28800 is left as is.
        if (summary.getTimezone() < 100) {
            // convert hours to seconds
            summary.setTimezone(summary.getTimezone() * 3600);
        }
        bean.setSummary(summary);
        List<HistoryDwon_Data_bean> list = new ArrayList<>();
        list.add(bean);
        Gson g = new Gson();
        // Gson writes the single-report list, then the two motion fields are rewritten from quoted
        // strings into literal arrays before posting.
        String json = replaceArrayWithString(g.toJson(list));
        SleepDataRemarkDao sleepDataRemarkDao = new SleepDataRemarkDao();
        // The remark record is saved before the network call, so it is written whether or not the
        // upload succeeds.
        sleepDataRemarkDao.saveSleepData(summary.getStartTime(), summary.getMemberId());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("historyList", json);
        try {
            String result = NetUtils.post(WebUrlConfig.URL_UPLOAD_HISTORY, params);
            HttpResult ht = HttpResult.parse(result);
            LogUtil.logE("上传数据结果：" + result + "   解析结果：" + ht);
            // A null parse result or any non-zero status counts as failure; the exact JSON sent is
            // queued for uploadErrHistory to retry.
            if (ht == null || ht.getStatus() != 0) {
                UpHistoryErrDao err = new UpHistoryErrDao();
                err.create(json, summary.getMemberId());
                LogUtil.logTemp("上传报告失败：用户ID：" + summary.getMemberId() + "---数据：" + json);
                TraceLog.LogAction((short) 1036, 0);
            } else {
                LogUtil.logTemp("上传报告成功：用户ID：" + summary.getMemberId() + "---数据：" + json);
                TraceLog.LogAction((short) 1036, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TraceLog.LogAction((short) 1036, 0);
            UpHistoryErrDao err = new UpHistoryErrDao();
            err.create(json, summary.getMemberId());
        }
    }

    /**
     * Builds a complete report from phone-computed algorithm output plus optional environment
     * arrays, then persists it and uploads it for the logged-in user like the other paths.
     */
    public void analyzeAppRealData(int startTime, int userId, String summaryDeviceId, PhoneAlgorithmOut analysOut, int[] tempArray, int[]
            humArray, int[]
            noiseArray,
                                   int[]
                                           lightArray) {
        Summary summary = new Summary();
        summary.setStartTime(startTime);
        summary.setMemberId(userId);
        summary.setTimezone(TimeUtill.getTimeZone());
        summary.setDeviceId(summaryDeviceId);
        // Phone reports are fixed at one record per 60 time units and marked with source -1, which
        // the advice call further down also receives.
        summary.setTimeStep(60);
        summary.setSource(-1);
        summary.setArithmeticVer(analysOut.getAnalysVer());
        short recordCount = analysOut.getMonitormins();
        summary.setRecordCount(recordCount);
        // The platform tag is set when either noise or light data is non-empty; with both null or
        // empty it is left unset.
        if ((noiseArray != null && noiseArray.length > 0) || (lightArray != null && lightArray.length > 0)) {
            summary.setPlat("light");
        }
        Detail detail = new Detail();
        detail.setStartTime(startTime);
        detail.setMemberId(userId);
        // All per-record arrays are sized by the monitored minute count, so sleep_stage and
        // motion_intensity from the output must hold at least recordCount entries or the loop
        // throws.
        int[] breathRate = new int[recordCount];
        int[] heartRate = new int[recordCount];
        int[] status = new int[recordCount];
        byte[] sleepState = new byte[recordCount];
        int[] motion_intensity = new int[recordCount];
        for (int i = 0; i < breathRate.length; i++) {
            // The phone path has no rate or status readings, so each slot gets the placeholder
            // values -1 and 0X07.
            breathRate[i] = -1;
            heartRate[i] = -1;
            status[i] = 0X07;
            sleepState[i] = (byte) analysOut.getSleep_stage()[i];
            motion_intensity[i] = analysOut.getMotion_intensity()[i];
        }
        detail.setBreathRate(breathRate);
        detail.setHeartRate(heartRate);
        detail.setSleepState(sleepState);
        detail.setStatus(status);
        detail.setStatusValue(motion_intensity);
        detail.setSleep_Curve(analysOut.getSleep_curve());
        detail.setSleep_Event(analysOut.getSleep_event());
        // Only tempArray decides the branch; when it is non-null the humidity, light and noise
        // arrays are stored as given, even if one of them is null.
        if (tempArray == null) {
            detail.seteCo2(new int[0]);
            detail.seteHumidity(new int[0]);
            detail.seteLight(new int[0]);
            detail.seteNoise(new int[0]);
            detail.seteTemp(new int[0]);
            detail.setmHumidity(new int[0]);
            detail.setmTemp(new int[0]);
        } else {
            detail.seteHumidity(humArray);
            detail.seteLight(lightArray);
            detail.seteNoise(noiseArray);
            detail.seteTemp(tempArray);
            detail.seteCo2(new int[0]);
            detail.setmHumidity(new int[0]);
            detail.setmTemp(new int[0]);
        }

        Analysis analysis = new Analysis();
        analysis.setStartTime(startTime);
        analysis.setMemberId(userId);
        analysis.setAsleepTime(analysOut.getLatencymins());
        analysis.setScale(analysOut.getSleepscore());
        summary.setScore(analysis.getScale());
        analysis.setSleepEfficient(analysOut.getSleepefficient());
        // Sleep duration is the record count minus wake-before-rising and latency, e.g. 480 - 20 -
        // 30 = 430.
        analysis.setDuration(recordCount - analysOut.getGetupwakemins() - analysOut.getLatencymins());
        // This level is overwritten by the motion frequency a few lines later, so the final stored
        // value comes from analysOut.
        analysis.setBodyMoveLevel(1);
        // The phone path has no average rates and fills 255 for both.
        analysis.setAvgBreathRate(255);
        analysis.setAvgHeartRate(255);
        analysis.setWakeTimes(analysOut.getWaketimesdurs());
        analysis.setMdDeepSleepPerc(analysOut.getDeeppercent());
        analysis.setMdRemSleepPerc(analysOut.getTranspercent());
        analysis.setMdLightSleepPerc(analysOut.getLightpercent());
        analysis.setMdWakeSleepPerc(analysOut.getWakepercent());
        // Deep minutes are derived from the percentage with integer division, e.g. 480 * 25 / 100
        // = 120, and any fraction is truncated.
        analysis.setDeepSleepDuration(recordCount * analysOut.getDeeppercent() / 100);
        analysis.setOutOfBedCount(-1);
        analysis.setBodyMoveLevel(analysOut.getMotionfreq());
        analysis.setSleepCurveArray(analysOut.getSleep_curve());
        analysis.setSleepEventArray(analysOut.getSleep_event());
        analysis.setSleepState(sleepState);
        analysis.setMotionIntensityArray(motion_intensity);
        analysis.setMdWakeUpTime(analysOut.getGetupwakemins());

        // Builds only the RestonAlgorithmOut fields the advice generator reads, so the phone
        // result can reuse the same comment logic as the reston path.
        RestonAlgorithmOut algOut = new RestonAlgorithmOut();
        algOut.mdSleepAllTime = analysOut.sleepmins;
        algOut.MdWakeAllTimes = (short) analysis.getWakeTimes();
        algOut.md_sleep_time_decrease_scale = analysOut.getMarkitem01();
        // The long-sleep flag is set only when the first mark item is positive; otherwise it keeps
        // its default.
        if (analysOut.getMarkitem01() > 0) {
            algOut.md_is_sleep_time_long = 1;
        }
        algOut.sleepScore = analysOut.getSleepscore();
        algOut.md_fall_asleep_time_decrease_scale = analysOut.getMarkitem02();
        algOut.md_wake_cnt_decrease_scale = analysOut.getMarkitem03();

        MySleepScortPoint mySleepScortPoint = new MySleepScortPoint();
        mySleepScortPoint.setBenignSleepLow(analysOut.getMarkitem05());
        mySleepScortPoint.setBodyMoveLevel(analysOut.getMarkitem06());
        // Narrowing to byte first sign-extends values above 127, e.g. 200 becomes -56 before
        // widening to short.
        algOut.md_start_time_decrease_scale = (short) (byte) analysOut.getMarkitem07();
        algOut.source = -1;
        mySleepScortPoint.setSleepaceEfficientLow(analysOut.getMarkitem04());
        AnalysisServer analyServer = new AnalysisServerImpi();
        String comment = new AdviceCommentDao().getComment();
        AdviceComment adviceComment = new AdviceComment();
        adviceComment = adviceComment.parseJson(comment);
        analysis.setAdvice(analyServer.getNightCommentAndFactorKey(algOut, adviceComment, TimeUtill.getTimeZone(), mySleepScortPoint));
        // Serialized after every Detail field is set so that the stored copy matches the persisted
        // row.
        detail.setSaveInfo(detail.toJson(detail));
        AnalysisDao analysisDao = new AnalysisDao();
        DetailDao detailDao = new DetailDao();
        SummaryDao summaryDao = new SummaryDao();
        try {
            detailDao.create(detail, TimeUtill.getTimeZone());
            analysisDao.create(analysis, TimeUtill.getTimeZone());
            summaryDao.create(summary);
            TraceLog.LogAction((short) 1034, 1);
        } catch (SQLException e) {
            TraceLog.LogAction((short) 1034, 0);
            e.printStackTrace();
        }
        // After saving, the Analysis is pointed at the Detail's stage array and the output's curve
        // and event arrays before it goes into the upload payload.
        analysis.setSleepState(detail.getSleepState());
        analysis.setSleepCurveArray(analysOut.getSleep_curve());
        analysis.setSleepEventArray(analysOut.getSleep_event());
        if (summary.getMemberId() == GlobalInfo.user.getUserId()) {
            update2Server(summary, detail, analysis);
        }
    }

    /**
     * Runs the sleepdot algorithm on a Detail's raw arrays, filters out invalid results, then
     * builds, persists and uploads the report. It returns true only when a report was built, which
     * happens even if the database insert failed.
     */
    public boolean milkyAnalysDataAndUpdate2Server(Summary summary, Detail detail) {
        // The algorithm is always called with a zero time-zone offset here, while the advice and
        // DAO calls below use the device time zone.
        int timezone = 0;
        char[] mBreathRate = SleepUtil.int2CharArray(detail.getBreathRate());
        char[] mHeartRate = SleepUtil.int2CharArray(detail.getHeartRate());
        char[] mStatus = SleepUtil.int2CharArray(detail.getStatus());
        SleepDotAlgorithmOut analysOut = AlgorithmUtils.sleepdot(summary.getStartTime(), mBreathRate, mHeartRate, mStatus, timezone);
        LogUtil.logTemp("纽扣 算法结果：" + analysOut);
        LogUtil.log(TAG + " milkyAnalysDataAndUpdate2Server analysOut:" + analysOut);
        // A null algorithm result rejects the record before any field of summary or detail is
        // touched.
        if (analysOut == null) {
            return false;
        }
        // A record passes this gate if it has no invalid flags or has more than 270 records. It
        // must then also have bits 0x0300 clear and a non-empty curve. E.g. flags 0x0001 with 300
        // records pass, 0x0100 with 300 records fail the inner test, and 0x0001 with 200 records
        // fail here.
        if (analysOut.getFlaginvalid() == 0 || summary.getRecordCount() > 270) {
            if ((analysOut.getFlaginvalid() & 0x0300) == 0) {
                if (analysOut.getSleep_curve() != null && analysOut.getSleep_curve().length > 0) {
                    int startTime = summary.getStartTime();
                    // The offset is multiplied by 60 and added to the start time, e.g. an offset
                    // of 15 adds 900; the unshifted value is kept as the origin start time.
                    startTime += analysOut.getOffsetMS() * 60;
                    summary.setOriginStartTime(summary.getStartTime());
                    summary.setStartTime(startTime);
                    summary.setArithmeticVer(analysOut.getAnalysVer());
                    // A zero monitored count keeps the summary's old record count, though the
                    // arrays below are then sized zero.
                    if (analysOut.getMonitormins() != 0) {
                        summary.setRecordCount(analysOut.getMonitormins());
                    }
                    detail.setStartTime(summary.getStartTime());
                    detail.setMemberId(summary.getMemberId());
                    short recordCount = analysOut.getMonitormins();
                    byte[] sleepState = new byte[recordCount];
                    float[] sleep_curve = new float[recordCount];
                    short[] sleep_event = new short[recordCount];
                    int[] motion_intensity = new int[recordCount];
                    for (int i = 0; i < recordCount; i++) {
                        motion_intensity[i] = analysOut.getMotion_intensity()[i];
                        byte v = (byte) analysOut.getSleep_stage()[i];
                        // Stage values of 5 are stored as 4; every other stage value is copied
                        // unchanged.
                        if (v == 5) {
                            v = 4;
                        }
                        sleepState[i] = v;
                        sleep_curve[i] = analysOut.getSleep_curve()[i];
                        sleep_event[i] = analysOut.getSleep_event()[i];
                    }

                    detail.setSleepState(sleepState);
                    detail.setStatusValue(motion_intensity);
                    detail.setSleep_Curve(sleep_curve);
                    detail.setSleep_Event(sleep_event);
                    detail.checkArray();

                    Analysis analysis = new Analysis();
                    analysis.setStartTime(summary.getStartTime());
                    analysis.setMemberId(summary.getMemberId());
                    analysis.setAsleepTime(analysOut.getLatencymins());
                    analysis.setScale(analysOut.getSleepscore());
                    summary.setScore(analysis.getScale());
                    analysis.setDuration(recordCount - analysOut.getGetupwakemins() - analysOut.getLatencymins());
                    analysis.setSleepEfficient(analysOut.getSleepefficient());
                    analysis.setBodyMoveLevel(analysOut.getMotionfreq());
                    analysis.setAvgBreathRate(255);
                    analysis.setSleepCurveArray(sleep_curve);
                    analysis.setSleepEventArray(sleep_event);
                    analysis.setSleepState(sleepState);
                    analysis.setMotionIntensityArray(motion_intensity);
                    analysis.setAvgHeartRate(255);
                    analysis.setWakeTimes(analysOut.getWaketimesdurs());
                    analysis.setWake(analysOut.getWakeminsdurs());
                    analysis.setMdDeepSleepPerc(analysOut.getDeeppercent());
                    analysis.setMdRemSleepPerc(analysOut.getTranspercent());
                    analysis.setMdLightSleepPerc(analysOut.getLightpercent());
                    analysis.setMdWakeSleepPerc(analysOut.getWakepercent());
                    analysis.setDeepSleepDuration(analysOut.getDeepmins());
                    analysis.setMdWakeUpTime(analysOut.getGetupwakemins());
                    analysis.setOutOfBedCount(-1);
                    analysis.setFlaginvalid(analysOut.getFlaginvalid());

                    RestonAlgorithmOut algOut = new RestonAlgorithmOut();
                    algOut.source = summary.getSource();
                    // Each minute count is masked to its low eight bits before narrowing, so
                    // values from 0 to 255 pass unchanged.
                    algOut.MdWakeAllTime = (short) (analysOut.getWakemins() & 0XFF);
                    algOut.MdLightAllTime = (short) (analysOut.getLightmins() & 0XFF);
                    algOut.MdRemAllTime = (short) (analysOut.getTransmins() & 0XFF);
                    algOut.MdDeepAllTime = (short) (analysOut.getDeepmins() & 0XFF);
                    algOut.MdWakeAllTimes = (short) (analysOut.getWaketimesdurs() & 0XFF);
                    algOut.mdSleepAllTime = (short) (analysOut.getSleepmins() & 0XFF);
                    algOut.MdWakeUpTime = analysOut.getGetupwakemins();
                    algOut.md_sleep_time_decrease_scale = analysOut.getMarkitem01();
                    if (analysOut.getMarkitem01() > 0) {
                        algOut.md_is_sleep_time_long = 1;
                    }
                    algOut.sleepScore = analysOut.getSleepscore();
                    algOut.md_fall_asleep_time_decrease_scale = analysOut.getMarkitem02();
                    algOut.md_wake_cnt_decrease_scale = analysOut.getMarkitem03();
                    algOut.md_start_time_decrease_scale = (short) analysOut.getMarkitem07();
                    MySleepScortPoint mySleepScortPoint = new MySleepScortPoint();
                    mySleepScortPoint.setBenignSleepLow(analysOut.getMarkitem05());
                    mySleepScortPoint.setBodyMoveLevel(analysOut.getMarkitem06());
                    // Unlike the phone path, this mark item is cast to byte before it is passed
                    // on.
                    mySleepScortPoint.setSleepaceEfficientLow((byte)analysOut.getMarkitem04());
                    AnalysisServer analyServer = new AnalysisServerImpi();
                    String comment = new AdviceCommentDao().getComment();
                    AdviceComment adviceComment = new AdviceComment();
                    adviceComment = adviceComment.parseJson(comment);
                    analysis.setAdvice(analyServer.getNightCommentAndFactorKey(algOut, adviceComment, TimeUtill.getTimeZone(), mySleepScortPoint));
                    detail.setSaveInfo(detail.toJson(detail));
                    AnalysisDao analysisDao = new AnalysisDao();
                    DetailDao detailDao = new DetailDao();
                    SummaryDao summaryDao = new SummaryDao();
                    // As in the other paths, one SQLException skips the remaining inserts, but the
                    // method still uploads and returns true.
                    try {
                        detailDao.create(detail, TimeUtill.getTimeZone());
                        analysisDao.create(analysis, TimeUtill.getTimeZone());
                        summaryDao.create(summary);
                        TraceLog.LogAction((short) 1034, 1);
                    } catch (SQLException e) {
                        TraceLog.LogAction((short) 1034, 0);
                        e.printStackTrace();
                    }
                    analysis.setSleepState(detail.getSleepState());
                    if (summary.getMemberId() == GlobalInfo.user.getUserId()) {
                        update2Server(summary, detail, analysis);
                    }
                    return true;
                }
            }
            // Reached when bits 0x0300 are set or the sleep curve is null or empty; nothing is
            // saved or uploaded.
            LogUtil.logTemp("过滤掉一条Flaginvalid() & 0x0300) != 0异常数据---startTime:" + summary.getStartTime() + "---recordCount:" +
                    summary.getRecordCount());
            return false;
        } else {
            // Reached when the algorithm flagged the record and it has 270 records or fewer.
            LogUtil.logTemp("过滤掉一条长度异常数据---startTime:" + summary.getStartTime() + "---recordCount:" + summary.getRecordCount());
            return false;
        }
    }


    /**
     * Resends every queued failed upload for one member on a new background thread and returns at
     * once.
     */
    public static void uploadErrHistory(final int memberId) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                UpHistoryErrDao h = new UpHistoryErrDao();

                // A null list means nothing is sent; otherwise each entry is tried once per call,
                // in query order.
                List<UpHistorysErr> list = h.queryDataByMemeberId(memberId);
                if (list != null) {
                    for (UpHistorysErr abc : list) {
                        LogUtil.logTemp("上传失败报告数据：" + abc);
                        // Entries with empty JSON are skipped and stay in the queue.
                        if (!TextUtils.isEmpty(abc.getHistoryJson())) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("historyList", abc.getHistoryJson());
                            try {
                                String result = NetUtils.post(WebUrlConfig.URL_UPLOAD_HISTORY, params);
                                HttpResult ht = HttpResult.parse(result);
                                // A queued entry is deleted only on status 0; failures and
                                // exceptions leave it stored for the next call.
                                if (ht != null && ht.getStatus() == 0) {
                                    h.delete(abc.getId());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            LogUtil.logTemp("空数据，不上传");
                        }
                    }
                }
            }
        }.start();
    }


    /**
     * Takes the Gson text of a report list and, in the first element's "analysis" object, replaces
     * the quoted string values of motionDensityArray and motionIntensityArray with unquoted array
     * text. It edits the raw string, so all other formatting stays as Gson produced it.
     */
    public static String replaceArrayWithString(String json) {
        JSONArray jsonArray = null;
        String result = json;
        List<String> intensityStringList = new ArrayList<>();
        List<String> intensityArrayStringList = new ArrayList<>();
        List<String> motionStringList = new ArrayList<>();
        List<String> motionArrayStringList = new ArrayList<>();
        try {

            // Only index 0 is examined, which matches update2Server's one-element list; further
            // elements would not be rewritten.
            jsonArray = new JSONArray(json);
            // A missing "analysis" object leaves this null, so the next call throws, the exception
            // is caught, and the input string is returned unchanged.
            JSONObject jsonObject = jsonArray.getJSONObject(0).optJSONObject("analysis");
            String motionString = jsonObject.optString("motionDensityArray");
            // The string field is parsed into an array by JsonParser, and Arrays.toString produces
            // the bracketed text that replaces it.
            String motionArrayString = Arrays.toString(JsonParser.replaceStringWithArray(motionString));
            motionArrayStringList.add(motionArrayString);
            motionStringList.add(motionString);
            String intensityString = jsonObject.optString("motionIntensityArray");
            String intensityArrayString = Arrays.toString(JsonParser.replaceStringWithArray(intensityString));
            intensityArrayStringList.add(intensityArrayString);
            intensityStringList.add(intensityString);

            // Each list holds one entry, so each loop runs once. The replace matches the exact
            // quoted key and value pair, so the rewrite happens only where the serialized value
            // equals the string read back.
            for (int i = 0; i < motionArrayStringList.size(); i++) {
                result = result.replace("\"motionDensityArray\":\"" + motionStringList.get(i) + "\"", "\"motionDensityArray\":" +
                        motionArrayStringList.get(i));
            }
            for (int i = 0; i < intensityArrayStringList.size(); i++) {
                result = result.replace("\"motionIntensityArray\":\"" + intensityStringList.get(i) + "\"", "\"motionIntensityArray\":" +
                        intensityArrayStringList.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
