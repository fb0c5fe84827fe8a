/*
 * Builds the sleep-report text for one night, a week and a month, and maps advice names to icons.
 * For a night, getNightCommentAndFactorKey turns the score and per-factor deductions of a
 * RestonAlgorithmOut into a compact JSON string. That string holds a comment tier, a comment index
 * and advice entries built by advice(). parseComment later reads the string back and looks up
 * localized comment text and advice vos in the comment set stored by AdviceCommentDao, which
 * DownCommentDataFromServer refreshes on a background thread. The week and month methods aggregate
 * lists of Analysis records into a ReportAdvice; text lookups choose their per-language map from
 * the app's assigned language code, with English for unlisted codes, except the deprecated day
 * method, which always reads the Chinese set.
 */
package com.renledex.xiangshui.common.server.impl;

import android.text.TextUtils;
import android.util.MonthDisplayHelper;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.advice.AdviceComment;
import com.renledex.xiangshui.common.advice.bean.ReportAdvice;
import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.advice.bean.SleepCommentVo;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.db.AdviceCommentDao;
import com.renledex.xiangshui.common.server.AnalysisServer;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.reports.bean.AdviceKey;
import com.renledex.xiangshui.reports.bean.DeductScoreItemAndAdvice;
import com.renledex.xiangshui.reports.bean.MySleepScortPoint;
import com.renledex.xiangshui.reports.bean.PointBean;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计算评价实现类
 */
public class AnalysisServerImpi extends AnalysisServer
{

    private static final String TAG = AnalysisServerImpi.class.getSimpleName();

    //------------------------------------------------------------------
    //
    //  评论类
    private String COMMENT_WONDERFUL = "wonderful";
    /**
     * Along with COMMENT_WONDERFUL above, these tier words are written as the "comment" value of
     * the night JSON and passed back to getSleepComment in parseComment, so they must match the
     * tier names in the stored comment set.
     */
    private String COMMENT_GOOD = "good";
    private String COMMENT_NORMAL = "normal";
    private String COMMENT_POOR = "poor";
    private String COMMENT_RISKS = "risks";

    //------------------------------------------------------------------
    //
    //  基本信息类
    private String NAME = "name";
    /**
     * Along with NAME above, these are the JSON keys of each advice entry; advice() writes them
     * and parseComment reads them, so renaming one side breaks the round trip for strings already
     * saved.
     */
    private String DEDUCT_MARK = "deductMark";
    private String PARAMS = "params";

    //------------------------------------------------------------------
    /**
     * 夜间关键词
     */
    /**
     * 就寝太晚-存在偏差,睡眠异动
     */
    public static final String GoingToBedLate = "GoingToBedLate";
    /**
     * 睡的太多-存在偏差,睡眠异动
     */
    public static final String SleepingForTooLong = "SleepingForTooLong";
    /**
     * 睡眠不足-存在偏差,睡眠异动
     */
    public static final String LackOfSleep = "LackOfSleep";
    /**
     * 心跳暂停过多-存在偏差,睡眠异动
     */
    public static final String HeartbeatPause = "HeartbeatPause";
    /**
     * 平均呼吸过高-存在偏差,睡眠异动
     */
    public static final String Tachypnea = "Tachypnea";
    /**
     * 平均呼吸过低-存在偏差,睡眠异动
     */
    public static final String Bradypnea = "Bradypnea";
    /**
     * 平均心率过高-存在偏差,睡眠异动
     */
    public static final String Tachycardia = "Tachycardia";
    /**
     * 平均心跳过低-存在偏差,睡眠异动
     */
    public static final String Bradycardia = "Bradycardia";
    /**
     * 心率不齐-存在偏差,睡眠异动
     */
    public static final String Arrhythmia = "Arrhythmia";
    /**
     * 深睡时间过少(健康模式)-存在偏差,睡眠异动
     */
    public static final String ShortDeepSleepPeriod = "ShortDeepSleepPeriod";
    /**
     * 入睡时间过长(健康模式)-存在偏差,睡眠异动
     */
    public static final String FallingSleepSlow = "FallingSleepSlow";
    /**
     * 下床次数过多(健康模式)-存在偏差,睡眠异动
     */
    public static final String GettingUpTooMuch = "GettingUpTooMuch";
    /**
     * 多次醒来(健康模式)-存在偏差,睡眠异动
     */
    public static final String WakingTooMany = "WakingTooMany";
    /**
     * 睡眠中辗转反侧多(健康模式)-存在偏差,睡眠异动
     */
    public static final String Restless = "Restless";
    /**
     * 存在呼吸暂停症状风险(健康模式)-存在偏差,睡眠异动
     */
    public static final String Apnea = "Apnea";
    /**
     * 存在偶发呼吸暂停(健康模式)-存在偏差,睡眠异动
     */
    public static final String ApneaFew = "ApneaFew";
    //------------------------------------------------------------------
    //
    //  摘要
    private final String sleepaceEfficientLow       = "sleepaceEfficientLow";
    /**
     * Along with sleepaceEfficientLow above, these advice names come from the panel deductions in
     * MySleepScortPoint rather than from the algorithm output; getAdviceResId has no case for
     * them, so they get the default icon.
     */
    private final String bodyMoveLow                = "bodyMoveLow";
    private final String benignSleepLow             = "benignSleepLow";
    //------------------------------------------------------------------
    /**
     * 周报关键词
     */
    //睡眠不规律
    private static String WeekSleepIrregularity = "WeekSleepIrregularity";
    //睡眠时长太长
    private static String WeekSleepingForTooLong = "WeekSleepingForTooLong";
    //睡眠时长太短
    private static String WeekLackOfSleep = "WeekLackOfSleep";
    //异常次数
    private static String WeekSleepRisks = "WeekSleepRisks";
    //心率上升
    private static String WeekHeartRateRise = "WeekHeartRateRise";
    //呼吸频率上升
    private static String WeekRespiratoryRateRise = "WeekRespiratoryRateRise";
    //起夜频率上升
    private static String WeekGettingUpRise = "WeekGettingUpRise";
    //有效监测天数不足
    private static String WeekInsufficientSleepData = "WeekInsufficientSleepData";

    //------------------------------------------------------------------
    private String MonthSleepIrregularity = "MonthSleepIrregularity";
    /**
     * Along with MonthSleepIrregularity above, these keys are looked up in the localized advice
     * map by getMonthComment, in the same way getWeekComment uses the Week keys.
     */
    private String MonthLackOfSleep = "MonthLackOfSleep";
    private String MonthSleepRisks = "MonthSleepRisks";
    private String MonthSleepingForTooLong = "MonthSleepingForTooLong";
    private String MonthInsufficientSleepData = "MonthInsufficientSleepData";

    /**
     * Picks a drawable for a night advice name by exact string comparison; a null name throws
     * NullPointerException from equals, and any name not listed falls through to default_icon.
     */
    public static int getAdviceResId(String name) {
        // This starting value is always overwritten, because the final else branch assigns
        // default_icon.
        int res = R.drawable.icon_score_breath;
        if(name.equals(GoingToBedLate)) {
            // GoingToBedLate and GettingUpTooMuch share the leave-bed icon, and Arrhythmia shares
            // the heartbeat icon with Bradycardia and Tachycardia.
            res = R.drawable.icon_score_leavebed;
        } else if (name.equals(WakingTooMany)) {
            res =  R.drawable.icon_score_wake;
        } else if (name.equals(Apnea) || name.equals(ApneaFew)) {
            res = R.drawable.icon_score_apnea;
        } else if (name.equals(SleepingForTooLong) || name.equals(LackOfSleep)) {
            res = R.drawable.icon_score_sleeptime;
        } else if (name.equals(Bradycardia) || name.equals(Tachycardia)) {
            res = R.drawable.icon_score_heartbeat;
        }  else if (name.equals(ShortDeepSleepPeriod)) {
            res = R.drawable.icon_score_deepsleep;
        } else if (name.equals(GettingUpTooMuch)) {
            res = R.drawable.icon_score_leavebed;
        } else if (name.equals(Restless)) {
            res = R.drawable.icon_score_turnover;
        } else if (name.equals(Tachypnea) || name.equals(Bradypnea)) {
            res = R.drawable.icon_score_breath;
        } else if (name.equals(FallingSleepSlow)) {
            res = R.drawable.icon_score_fallsleep;
        } else if (name.equals(HeartbeatPause)) {
            res = R.drawable.icon_score_heartpause;
        } else if (name.equals(Arrhythmia)) {
            res = R.drawable.icon_score_heartbeat;
        } else {
            // Reached by the summary keys (benignSleepLow, bodyMoveLow, sleepaceEfficientLow) and
            // by any week or month key.
            res = R.drawable.default_icon;
        }
        return res;
    }

    private int SKIP_TIME = 10;

    private int B_NORMAL_RATE_MIN = 12; // 正常呼吸频率下限
    private int B_NORMAL_RATE_MAX = 20; // 正常呼吸频率上限
    private int H_NORMAL_RATE_MIN = 50; //心动过缓心率下限
    private int H_NORMAL_RATE_MAX = 100;// 心动过速心率上限
    //
    private int RESTLESSNESS_MAX= 100;// 辗转反侧过多次数
    private int GETUP_TIMES_MAX = 2;// 下床次数过多
    /**
     * Sleep-duration bounds in minutes: 360 is 6 h and 540 is 9 h; the week and month loops count
     * a night as short below 360 and as long above 540, so exactly 360 or 540 counts as neither.
     */
    private int SLEEP_TIME_MIN = 360;// 睡的太少
    private int SLEEP_TIME_MAX = 540;// 睡的太多
    private int DEEP_SLEEP_MIN = 20;// 深睡时间过少
    private int WAKE_TIME_MAX = 30;// 清醒时间过多
    /**
     * Apnea count above 5 is a risk night in the week, month and day logic; the night method uses
     * it to choose between Apnea (above 5) and ApneaFew (1 to 5).
     */
    private int B_STOP_TIMES_MAX = 5;// 呼吸暂停过多次数
    /**
     * With a limit of 0, a single heartbeat pause is enough to count a night in the week and month
     * risk totals.
     */
    private int H_STOP_TIMES_MAX = 0;// 心跳暂停过多次数
    private int WAKE_TIMES_MAX = 2;// 醒来次数过多
    private final int StepTime = 60;

    /**
     * Returns JSON of the form
     * {"comment","commentIndex","advices":[{"name","deductMark","params"}]} for one night, or ""
     * when comment is null or the selected language has no comment map. The tier comes from
     * sleepScore, and each advice entry is added only when its decrease scale (or count) is
     * nonzero. The comment set is used here only to size the index; the text itself is resolved
     * later by parseComment.
     */
    @Override
    public String getNightCommentAndFactorKey(RestonAlgorithmOut scale, AdviceComment comment, float deviceScale, MySleepScortPoint myPoint) {
        LogUtil.e(TAG, "-------getNightCommentAndFactorKey--------analysis: " + scale);
        if (comment == null) {
            return "";
        }
        JSONObject objMain = new JSONObject();
        String commentKey = "";
        int commentIndex = 0;

        short scale2 = scale.sleepScore;
        // The random value is reduced modulo the size of the chosen tier list, so the index always
        // falls inside that list; for example, random 7 with 4 good comments gives index 3.
        int random = SleepUtil.GetRandom(10);
            // The language code picks which localized "Comment_night" set is used for sizing; a
            // different code at parse time would index into a list of another size.
            String language = LanguageUtil.getLanguageFromAssign(SleepaceApplication.getInstance());
            if("zh-cn".equals(language)){
                if(comment.getZhComments() == null) {
                    return  "";
                }
                SleepCommentVo zhCommVo = comment.getZhComments().get("Comment_night");
                LogUtil.log("getNightCommentAndFactorKey scale:" + scale2 + ",random:" + random + ",language:" + language + ",zhCommVo:" + zhCommVo);
                // Tiers use inclusive bounds: 90 and up is wonderful, 75 to 89 good, 60 to 74
                // normal, 0 to 59 poor; a score of 82 selects good.
                if (scale2 >= 90) {
                    commentKey = COMMENT_WONDERFUL;
                    commentIndex = random % zhCommVo.getWonderful().size();
                } else if (scale2 >= 75) {
                    commentKey = COMMENT_GOOD;
                    commentIndex = random % zhCommVo.getGood().size();
                } else if (scale2 >= 60) {
                    commentKey = COMMENT_NORMAL;
                    commentIndex = random % zhCommVo.getNormal().size();
                } else if (scale2 >= 0) {
                    commentKey = COMMENT_POOR;
                    commentIndex = random % zhCommVo.getPoor().size();
                }
            }else if ("zh-tw".equals(language)){
                if(comment.getZh_twComments() == null) {
                    return "";
                }
                SleepCommentVo zh_twCommVo = comment.getZh_twComments().get("Comment_night");
                LogUtil.log("getNightCommentAndFactorKey scale:" + scale2 + ",random:" + random + ",language:" + language + ",zhCommVo:" + zh_twCommVo);
                if(scale2 >= 90){
                    commentKey = COMMENT_WONDERFUL;
                    commentIndex = random % zh_twCommVo.getWonderful().size();
                }else if(scale2 >= 75){
                    commentKey = COMMENT_GOOD;
                    commentIndex = random % zh_twCommVo.getGood().size();
                }else if(scale2 >= 60){
                    commentKey = COMMENT_NORMAL;
                    commentIndex = random % zh_twCommVo.getNormal().size();
                }else if(scale2 >= 0){
                    commentKey = COMMENT_POOR;
                    commentIndex = random % zh_twCommVo.getPoor().size();
                }
            }else if("nl".equals(language)) {
            if(comment.getNlComments() == null) {
                return  "";
            }
            SleepCommentVo nlCommVo = comment.getNlComments().get("Comment_night");
                if (scale2 >= 90) {
                    commentKey = COMMENT_WONDERFUL;
                    commentIndex = random % nlCommVo.getWonderful().size();
                } else if (scale2 >= 75) {
                    commentKey = COMMENT_GOOD;
                    commentIndex = random % nlCommVo.getGood().size();
                } else if (scale2 >= 60) {
                    commentKey = COMMENT_NORMAL;
                    commentIndex = random % nlCommVo.getNormal().size();
                } else if (scale2 >= 0) {
                    commentKey = COMMENT_POOR;
                    commentIndex = random % nlCommVo.getPoor().size();
                }
            }else if("fr".equals(language)) {
                if(comment.getFrComments() == null) {
                    return  "";
                }
                SleepCommentVo frCommVo = comment.getFrComments().get("Comment_night");
                if (scale2 >= 90) {
                    commentKey = COMMENT_WONDERFUL;
                    commentIndex = random % frCommVo.getWonderful().size();
                } else if (scale2 >= 75) {
                    commentKey = COMMENT_GOOD;
                    commentIndex = random % frCommVo.getGood().size();
                } else if (scale2 >= 60) {
                    commentKey = COMMENT_NORMAL;
                    commentIndex = random % frCommVo.getNormal().size();
                } else if (scale2 >= 0) {
                    commentKey = COMMENT_POOR;
                    commentIndex = random % frCommVo.getPoor().size();
                }
            }else if("de".equals(language)) {
                if(comment.getDeComments() == null) {
                    return  "";
                }
                SleepCommentVo deCommVo = comment.getDeComments().get("Comment_night");
                if (scale2 >= 90) {
                    commentKey = COMMENT_WONDERFUL;
                    commentIndex = random % deCommVo.getWonderful().size();
                } else if (scale2 >= 75) {
                    commentKey = COMMENT_GOOD;
                    commentIndex = random % deCommVo.getGood().size();
                } else if (scale2 >= 60) {
                    commentKey = COMMENT_NORMAL;
                    commentIndex = random % deCommVo.getNormal().size();
                } else if (scale2 >= 0) {
                    commentKey = COMMENT_POOR;
                    commentIndex = random % deCommVo.getPoor().size();
                }
            }else if("it".equals(language)) {
                if(comment.getItComments() == null) {
                    return  "";
                }
                SleepCommentVo itCommVo = comment.getItComments().get("Comment_night");
                if (scale2 >= 90) {
                    commentKey = COMMENT_WONDERFUL;
                    commentIndex = random % itCommVo.getWonderful().size();
                } else if (scale2 >= 75) {
                    commentKey = COMMENT_GOOD;
                    commentIndex = random % itCommVo.getGood().size();
                } else if (scale2 >= 60) {
                    commentKey = COMMENT_NORMAL;
                    commentIndex = random % itCommVo.getNormal().size();
                } else if (scale2 >= 0) {
                    commentKey = COMMENT_POOR;
                    commentIndex = random % itCommVo.getPoor().size();
                }
            }else if("ru".equals(language)) {
                if(comment.getRuComments() == null) {
                    return  "";
                }
                SleepCommentVo ruCommVo = comment.getRuComments().get("Comment_night");
                if (scale2 >= 90) {
                    commentKey = COMMENT_WONDERFUL;
                    commentIndex = random % ruCommVo.getWonderful().size();
                } else if (scale2 >= 75) {
                    commentKey = COMMENT_GOOD;
                    commentIndex = random % ruCommVo.getGood().size();
                } else if (scale2 >= 60) {
                    commentKey = COMMENT_NORMAL;
                    commentIndex = random % ruCommVo.getNormal().size();
                } else if (scale2 >= 0) {
                    commentKey = COMMENT_POOR;
                    commentIndex = random % ruCommVo.getPoor().size();
                }
            }else if("es".equals(language)) {
                if(comment.getEsComments() == null) {
                    return  "";
                }
                SleepCommentVo esCommVo = comment.getEsComments().get("Comment_night");
                if (scale2 >= 90) {
                    commentKey = COMMENT_WONDERFUL;
                    commentIndex = random % esCommVo.getWonderful().size();
                } else if (scale2 >= 75) {
                    commentKey = COMMENT_GOOD;
                    commentIndex = random % esCommVo.getGood().size();
                } else if (scale2 >= 60) {
                    commentKey = COMMENT_NORMAL;
                    commentIndex = random % esCommVo.getNormal().size();
                } else if (scale2 >= 0) {
                    commentKey = COMMENT_POOR;
                    commentIndex = random % esCommVo.getPoor().size();
                }
            }else if("ja".equals(language)) {
                if(comment.getJaComments() == null) {
                    return  "";
                }
                SleepCommentVo jaCommVo = comment.getJaComments().get("Comment_night");
                if (scale2 >= 90) {
                    commentKey = COMMENT_WONDERFUL;
                    commentIndex = random % jaCommVo.getWonderful().size();
                } else if (scale2 >= 75) {
                    commentKey = COMMENT_GOOD;
                    commentIndex = random % jaCommVo.getGood().size();
                } else if (scale2 >= 60) {
                    commentKey = COMMENT_NORMAL;
                    commentIndex = random % jaCommVo.getNormal().size();
                } else if (scale2 >= 0) {
                    commentKey = COMMENT_POOR;
                    commentIndex = random % jaCommVo.getPoor().size();
                }
            }else {
                if(comment.getEnComments() == null) {
                    return  "";
                }
                SleepCommentVo enCommVo = comment.getEnComments().get("Comment_night");
                LogUtil.logTemp("getNightCommentAndFactorKey scale:" + scale2 + ",random:" + random + ",language:" + language + ",enCommVo:" + enCommVo);
                if (scale2 >= 90) {
                    commentKey = COMMENT_WONDERFUL;
                    commentIndex = random % enCommVo.getWonderful().size();
                } else if (scale2 >= 75) {
                    commentKey = COMMENT_GOOD;
                    commentIndex = random % enCommVo.getGood().size();
                } else if (scale2 >= 60) {
                    commentKey = COMMENT_NORMAL;
                    commentIndex = random % enCommVo.getNormal().size();
                } else if (scale2 >= 0) {
                    commentKey = COMMENT_POOR;
                    commentIndex = random % enCommVo.getPoor().size();
                }
            }
        // The comment fields are written before the advices array; the advices are appended in a
        // fixed order, which is the order parseComment returns them in.
        try {
            objMain.put("comment", commentKey);
            objMain.put("commentIndex", commentIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray arrAdvice = new JSONArray();

            // When both heart-rate deductions are positive, only one Arrhythmia entry is added,
            // carrying their sum and both rate values; for example, high 3 and low 2 give
            // deductMark "5" with [[value1]] and [[value2]].
            if (scale.md_heart_high_decrease_scale > 0 && scale.md_heart_low_decrease_scale > 0) {
                // Heart and breath advices are emitted only for sources DeviceType reports as
                // heart-breath devices; other devices skip them even when the deduction is
                // positive.
                if (DeviceType.isHeartBreathDevice(scale.source)) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("[[value1]]", scale.MdHeartRateHigthAllTime);
                    params.put("[[value2]]", scale.MdHeartRateLowAllTime);
                    arrAdvice.put(advice(Arrhythmia, scale.md_heart_high_decrease_scale + scale.md_heart_low_decrease_scale, params));
                }
            } else if (scale.md_heart_high_decrease_scale > 0) {
                if (DeviceType.isHeartBreathDevice(scale.source)) {
                    //心動過速-平均心率過高
                    Map<String, Object> params = new HashMap<>();
                    params.put("[[value]]", scale.MdHeartRateHigthAllTime);
                    arrAdvice.put(advice(Tachycardia, scale.md_heart_high_decrease_scale, params));
                }
            } else if (scale.md_heart_low_decrease_scale > 0) {
                if (DeviceType.isHeartBreathDevice(scale.source)) {
                    Map<String, Object> params = new HashMap<>();
                    //心動過緩-平均心跳過低
                    params.put("[[value]]", scale.MdHeartRateLowAllTime);
                    arrAdvice.put(advice(Bradycardia, scale.md_heart_low_decrease_scale, params));
                }
            }

            //呼吸频率
            //平均呼吸过高-存在偏差,睡眠异动
            if (DeviceType.isHeartBreathDevice(scale.source)  && scale.md_breath_high_decrease_scale > 0) {
                Map<String, Object> params = new HashMap<>();
                params.put("[[value]]", scale.MdBreathRateHigthAllTime);
                arrAdvice.put(advice(Tachypnea, scale.md_breath_high_decrease_scale, params));
            }

            //呼吸过低-平均呼吸过低-存在偏差,睡眠异动
            if (DeviceType.isHeartBreathDevice(scale.source) && scale.md_breath_low_decrease_scale > 0) {
                Map<String, Object> params = new HashMap<>();
                params.put("[[value]]", scale.MdBreathRateLowAllTime);
                arrAdvice.put(advice(Bradypnea, scale.md_breath_low_decrease_scale, params));
            }

            //睡眠中辗转反侧多(健康模式)-存在偏差,睡眠异动
            //翻身
            if (scale.md_body_move_decrease_scale != 0) {
                arrAdvice.put(advice(Restless, Math.abs(scale.md_body_move_decrease_scale), null));

            }
            //下床次数过多-下床次数过多(健康模式)-存在偏差,睡眠异动
            //离床次数
            if (scale.md_leave_bed_decrease_scale > 0) {
                Map<String, Object> params = new HashMap<>();
                params.put("[[value]]", scale.MdLeaveBedCnt);
                arrAdvice.put(advice(GettingUpTooMuch, scale.md_leave_bed_decrease_scale, params));
            }

            //总睡眠时间
            LogUtil.log(TAG + " getNightCommentAndFactorKey md_sleep_time_decrease_scale:" + scale.md_sleep_time_decrease_scale + ",myPoint:" + (myPoint == null) + ",sleepTime:" + scale.mdSleepAllTime);
            // A positive deduction becomes SleepingForTooLong when md_is_sleep_time_long is 1 and
            // LackOfSleep when it is 0; any other flag value adds nothing.
            if (scale.md_sleep_time_decrease_scale > 0) {
                //睡眠时长太长
                if (scale.md_is_sleep_time_long == 1) {
                    arrAdvice.put(advice(SleepingForTooLong, scale.md_sleep_time_decrease_scale, null));
                    //睡眠时长太短
                } else if (scale.md_is_sleep_time_long == 0) {
                    arrAdvice.put(advice(LackOfSleep, scale.md_sleep_time_decrease_scale, null));
                }
            } else if (scale.md_sleep_time_decrease_scale < 0) {
                arrAdvice.put(advice(LackOfSleep, -scale.md_sleep_time_decrease_scale, null));
            }
            if (scale.md_perc_deep_decrease_scale > 0) {
                //深睡时间过少
                    arrAdvice.put(advice(ShortDeepSleepPeriod, scale.md_perc_deep_decrease_scale, null));


            }

            // 入睡时间
            // 入睡时间过长
            if (scale.md_fall_asleep_time_decrease_scale > 0) {
                arrAdvice.put(advice(FallingSleepSlow, scale.md_fall_asleep_time_decrease_scale, null));
            }
            //呼吸暂停
                if (scale.MdBreathStopCnt > B_STOP_TIMES_MAX) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("[[value]]", scale.MdBreathStopCnt);
                    arrAdvice.put(advice(Apnea, scale.md_breath_stop_decrease_scale, params));
                } else if (scale.MdBreathStopCnt > 0 && scale.MdBreathStopCnt <= B_STOP_TIMES_MAX) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("[[value]]", scale.MdBreathStopCnt);
                    arrAdvice.put(advice(ApneaFew, scale.md_breath_stop_decrease_scale, params));
                }

            //异常病症
            if (scale.md_heart_stop_decrease_scale > 0) {
                // 心跳暂停
                Map<String, Object> params = new HashMap<>();
                params.put("[[value]]", scale.MdHeartStopCnt);
                arrAdvice.put(advice(HeartbeatPause, scale.md_heart_stop_decrease_scale, params));
            }

//就寝太晚
            if (scale.md_start_time_decrease_scale > 0) {
                arrAdvice.put(advice(GoingToBedLate, scale.md_start_time_decrease_scale, null));
            }


            // The total wake count is passed as [[value]] alongside the wake deduction.
            if (scale.md_wake_cnt_decrease_scale > 0) {
                //夜醒过多
                Map<String, Object> params = new HashMap<>();
                params.put("[[value]]", scale.MdWakeAllTimes);
                arrAdvice.put(advice(WakingTooMany, scale.md_wake_cnt_decrease_scale, params));
            }

            // Panel deductions from myPoint are appended after the algorithm ones; a null myPoint
            // simply skips them.
            if (myPoint != null) {
//面板扣分
                if (myPoint.getBenignSleepLow() > 0) {
                    Map<String, Object> params = new HashMap<>();
                    arrAdvice.put(advice(benignSleepLow, myPoint.getBenignSleepLow(), params));
                }
                // A positive body-move level adds a second Restless entry besides any from
                // md_body_move_decrease_scale, while a negative level becomes bodyMoveLow with the
                // sign removed.
                int bodyMoveLevel = myPoint.getBodyMoveLevel();
                if (bodyMoveLevel != 0) {
                    Map<String, Object> params = new HashMap<>();
                    if (bodyMoveLevel > 0) {
                        arrAdvice.put(advice(Restless, bodyMoveLevel, params));
                    } else {
                        arrAdvice.put(advice(bodyMoveLow, -bodyMoveLevel, params));
                    }
                }
                if (myPoint.getSleepaceEfficientLow() > 0) {
                    Map<String, Object> params = new HashMap<>();
                    arrAdvice.put(advice(sleepaceEfficientLow, myPoint.getSleepaceEfficientLow(), params));
                }
            }
        try {
            objMain.put("advices", arrAdvice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole JSON is serialized to a string because the caller stores and later passes it
        // to parseComment.
        return objMain.toString();
    }
    /**
     * 组装评论及因素关键字
     */
    @Deprecated
    public String getDayCommentAndFactorKey(Analysis analysis, AdviceComment comment, int scale) {
        // Builds the day variant of the comment JSON from apnea and heartbeat-pause counts alone.
        // Only the risks branch writes an "advices" array, and deductMark is always "". The index
        // is sized from the Chinese "Comment_day" set whatever the app language is.
        JSONObject objMain = new JSONObject();
        String commentKey;
        int commentIndex;
        // A day is normal only when apnea stays at or under 5 and there are no heartbeat pauses;
        // either limit being passed selects the risks tier.
        if (analysis.getApneaCount() <= B_STOP_TIMES_MAX && analysis.getHeartbeatPauseCount() <= H_STOP_TIMES_MAX) {
            commentKey = COMMENT_NORMAL;
            commentIndex = SleepUtil.GetRandom(10) % comment.getZhComments().get("Comment_day").getNormal().size();
        } else {
            commentKey = COMMENT_RISKS;
            commentIndex = SleepUtil.GetRandom(10) % comment.getZhComments().get("Comment_day").getRisks().size();
            JSONArray arrAdvice = new JSONArray();
            if (analysis.getApneaCount() > B_STOP_TIMES_MAX) {
                Map<String, Object> params = new HashMap<>();
                params.put("[[value]]", analysis.getApneaCount());
                // An empty deductMark turns into point 0 in parseComment, because Integer.parseInt
                // fails on "" and the catch sets 0.
                arrAdvice.put(advice(Apnea, "", params));
            } else if (analysis.getApneaCount() > 0 && analysis.getApneaCount() < B_STOP_TIMES_MAX) {
                Map<String, Object> params = new HashMap<>();
                params.put("[[value]]", analysis.getApneaCount());
                arrAdvice.put(advice(ApneaFew, "", params));
            }
            if (analysis.getHeartbeatPauseCount() > H_STOP_TIMES_MAX) {
                Map<String, Object> params = new HashMap<>();
                params.put("[[value]]", analysis.getHeartbeatPauseCount());
                arrAdvice.put(advice(HeartbeatPause, "", params));
            }
            try {
                objMain.put("advices", arrAdvice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // In the normal branch no "advices" key exists, so parseComment fills commentStr and then
        // stops at getJSONArray, leaving adviceVos unset.
        try {
            objMain.put("comment", commentKey);
            objMain.put("commentIndex", commentIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return objMain.toString();
    }

    /**
     * Stores the deduction as its decimal string, so parseComment must parse it back to an int.
     */
    private JSONObject advice(String name, int deductMark, Map<String, Object> params) {
        return advice(name, String.valueOf(deductMark), params);
    }

    /**
     * Builds one advice entry; the JSONObject is returned even if a put throws, possibly without
     * some keys.
     */
    private JSONObject advice(String name, String deductMark, Map<String, Object> params) {
        JSONObject advice = new JSONObject();
        try {
            advice.put(NAME, name);
            advice.put(DEDUCT_MARK, deductMark);
            // With null params no "params" key is written, and parseComment then gives the
            // AdviceKey an empty map.
            if (params != null) {
                JSONObject paramsJo = new JSONObject();
                for (Map.Entry<String, Object> stringObjectEntry : params.entrySet()) {
                    paramsJo.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
                }
                advice.put(PARAMS, paramsJo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return advice;
    }

    /**
     * Refreshes the stored comment set on a new thread and returns at once; callers can't wait for
     * or observe completion, and every exception is caught and only printed.
     */
    @Override
    public void DownCommentDataFromServer(final int version) {
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try {
                        AdviceCommentDao dao = new AdviceCommentDao();
                        LogUtil.e(TAG, "下载建议:" + dao.getVersion() + ",dstVersion:" + version);
                        // Skips the download when the stored version is already at or above the
                        // requested one, so repeated calls with the same version cost only a
                        // database read.
                        if (dao.getVersion() >= version) {
                            return;
                        }
                        // The advice and comment JSON is fetched with a POST that has no
                        // parameters; an empty or null reply ends the attempt without touching the
                        // store.
                        String comment = NetUtils.post(WebUrlConfig.DOWNLOAD_ADVICECOMMENT, null);
                        LogUtil.e(TAG, "下载建议" +
                                "    comment:" + comment);
                        if (TextUtils.isEmpty(comment)) {
                            return;
                        }
                        JSONObject json = new JSONObject(comment);
                        // The reply is stored only when its "status" is 0; a missing status reads
                        // as -1 and is rejected, and unparsable text throws into the catch.
                        if (json != null && json.optInt("status", -1) == 0) {
                            // The raw reply text and the requested version are stored together,
                            // which is what the version check above compares against next time.
                            dao.setComment(comment, version);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();

    }


    /**
     * Resolves a string from getNightCommentAndFactorKey (or the day variant) into text and scored
     * advices. comKey selects the comment group, such as "Comment_night". The stored comment set
     * is read and parsed on every call. Any JSONException ends parsing and returns whatever fields
     * were already set.
     */
    @Override
    public DeductScoreItemAndAdvice parseComment(final String str, String comKey) {
        LogUtil.e(TAG, "------parseComment------ str:" + str);
        DeductScoreItemAndAdvice scoreItemAndAdvice = new DeductScoreItemAndAdvice();
        AdviceCommentDao dao = new AdviceCommentDao();
        String advice = dao.getComment();
        LogUtil.e("wl", " parseComment state:" + comKey);
        AdviceComment comment = AdviceComment.parseJson(advice);
        // A null input returns an empty result, but only after the stored comment set has been
        // read.
        if (str == null) {
            return scoreItemAndAdvice;
        }

        List<AdviceKey> simpleComm = new ArrayList<>();
        try {
            //摘要建议以及睡眠评论 start
            JSONObject objNightAdvice = new JSONObject(str);
            // getString and getInt throw when "comment" or "commentIndex" is absent, so an ""
            // result from the night method ends up in the catch with nothing set.
            String commentKey = objNightAdvice.getString("comment");
            int commentIndex = objNightAdvice.getInt("commentIndex");
            String language = LanguageUtil.getLanguageFromAssign(SleepaceApplication.getInstance());
            if("zh-cn".equals(language)){
                Map<String, SleepCommentVo> zhComments = comment.getZhComments();
                if(zhComments != null) {
                    // The comment text is picked by tier word and index inside the group named by
                    // comKey; a comKey missing from the map makes get return null and the chained
                    // call throws.
                    scoreItemAndAdvice.commentStr = zhComments.get(comKey).getSleepComment(commentKey, commentIndex);
                }
            }else if ("zh-tw".equals(language)){
                Map<String, SleepCommentVo> zh_twComments = comment.getZh_twComments();
                if(zh_twComments != null) {
                    scoreItemAndAdvice.commentStr = zh_twComments.get(comKey).getSleepComment(commentKey, commentIndex);
                }
            }else if("nl".equals(language)) {
            Map<String, SleepCommentVo> nlComments = comment.getNlComments();
            if(nlComments != null) {
                scoreItemAndAdvice.commentStr = nlComments.get(comKey).getSleepComment(commentKey, commentIndex);
            }
            }else if("fr".equals(language)) {
                Map<String, SleepCommentVo> frComments = comment.getFrComments();
                if(frComments != null) {
                    scoreItemAndAdvice.commentStr = frComments.get(comKey).getSleepComment(commentKey, commentIndex);
                }
            }else if("de".equals(language)) {
                Map<String, SleepCommentVo> deComments = comment.getDeComments();
                if(deComments != null) {
                    scoreItemAndAdvice.commentStr = deComments.get(comKey).getSleepComment(commentKey, commentIndex);
                }
            }else if("it".equals(language)) {
                Map<String, SleepCommentVo> itComments = comment.getItComments();
                if(itComments != null) {
                    scoreItemAndAdvice.commentStr = itComments.get(comKey).getSleepComment(commentKey, commentIndex);
                }
            }else if("ru".equals(language)) {
                Map<String, SleepCommentVo> ruComments = comment.getRuComments();
                if(ruComments != null) {
                    scoreItemAndAdvice.commentStr = ruComments.get(comKey).getSleepComment(commentKey, commentIndex);
                }
            }else if("es".equals(language)) {
                Map<String, SleepCommentVo> esComments = comment.getEsComments();
                if(esComments != null) {
                    scoreItemAndAdvice.commentStr = esComments.get(comKey).getSleepComment(commentKey, commentIndex);
                }
            }else if("ja".equals(language)) {
                Map<String, SleepCommentVo> jaComments = comment.getJaComments();
                if(jaComments != null) {
                    scoreItemAndAdvice.commentStr = jaComments.get(comKey).getSleepComment(commentKey, commentIndex);
                }
            }else {
                // The English fallback reads the map without the null check used for the other
                // languages.
                scoreItemAndAdvice.commentStr = comment.getEnComments().get(comKey).getSleepComment(commentKey, commentIndex);
            }
            // Each advice entry is copied into an AdviceKey in array order, keeping the name, the
            // deduction string and the params.
            JSONArray arrAdvice = objNightAdvice.getJSONArray("advices");
            for (int i = 0; i < arrAdvice.length(); i++) {
                JSONObject obj = arrAdvice.getJSONObject(i);
                AdviceKey adviceKey = new AdviceKey();
                adviceKey.setDeductMark(obj.getString(DEDUCT_MARK));
                adviceKey.setName(obj.getString(NAME));
                Map<String, String> params = new HashMap<>();
                // optJSONObject returns null when "params" is absent, which leaves an empty map.
                JSONObject paramsJo = obj.optJSONObject(PARAMS);
                if (paramsJo != null) {
                    for (Iterator iterator = paramsJo.keys(); iterator.hasNext(); ) {
                        String next = iterator.next().toString();
                        // Android's getString converts non-string values, so a count stored as the
                        // number 3 comes back as "3".
                        params.put(next, paramsJo.getString(next));
                    }
                }
                adviceKey.setParams(params);
                simpleComm.add(adviceKey);
            }

            //摘要建议以及睡眠评论 end
            LogUtil.log(TAG + " simpleComm:" + simpleComm);
            if (simpleComm != null) {
                List<PointBean> score = new ArrayList<>();
                for (int i = 0; i < simpleComm.size(); i++) {
                    PointBean advice1 = new PointBean();
                    AdviceKey simpleAdviceVo = simpleComm.get(i);
                    // Each advice name is looked up in the localized advice map; a name with no
                    // entry, such as a summary key the set lacks, leaves advice1.advice null while
                    // its points and params are still kept.
                    if("zh-cn".equals(language)){
                        Map<String, SleepAdviceVo> zhAdvices = comment.getZhAdvices();
                        if (zhAdvices != null) {
                            advice1.advice = zhAdvices.get(simpleAdviceVo == null ? null : simpleAdviceVo.getName());
                        }
                    }else if("zh-tw".equals(language)){
                        Map<String, SleepAdviceVo> zh_twAdvices = comment.getZh_twAdvices();
                        if (zh_twAdvices != null) {
                            advice1.advice = zh_twAdvices.get(simpleAdviceVo == null ? null : simpleAdviceVo.getName());
                        }
                    }else if("nl".equals(language)) {
                    Map<String, SleepAdviceVo> nlAdvices = comment.getNlAdvices();
                    if (nlAdvices != null) {
                        advice1.advice = nlAdvices.get(simpleAdviceVo == null ? null : simpleAdviceVo.getName());
                    }
                    }else if("fr".equals(language)) {
                        Map<String, SleepAdviceVo> frAdvices = comment.getFrAdvices();
                        if (frAdvices != null) {
                            advice1.advice = frAdvices.get(simpleAdviceVo == null ? null : simpleAdviceVo.getName());
                        }
                    }else if("de".equals(language)) {
                        Map<String, SleepAdviceVo> deAdvices = comment.getDeAdvices();
                        if (deAdvices != null) {
                            advice1.advice = deAdvices.get(simpleAdviceVo == null ? null : simpleAdviceVo.getName());
                        }
                    }else if("it".equals(language)) {
                        Map<String, SleepAdviceVo> itAdvices = comment.getItAdvices();
                        if (itAdvices != null) {
                            advice1.advice = itAdvices.get(simpleAdviceVo == null ? null : simpleAdviceVo.getName());
                        }
                    }else if("ru".equals(language)) {
                        Map<String, SleepAdviceVo> ruAdvices = comment.getRuAdvices();
                        if (ruAdvices != null) {
                            advice1.advice = ruAdvices.get(simpleAdviceVo == null ? null : simpleAdviceVo.getName());
                        }
                    }else if("es".equals(language)) {
                        Map<String, SleepAdviceVo> esAdvices = comment.getEsAdvices();
                        if (esAdvices != null) {
                            advice1.advice = esAdvices.get(simpleAdviceVo == null ? null : simpleAdviceVo.getName());
                        }
                    }else if("ja".equals(language)) {
                        Map<String, SleepAdviceVo> jaAdvices = comment.getJaAdvices();
                        if (jaAdvices != null) {
                            advice1.advice = jaAdvices.get(simpleAdviceVo == null ? null : simpleAdviceVo.getName());
                        }
                    }else {
                        advice1.advice = comment.getEnAdvices().get(simpleAdviceVo == null ? null : simpleAdviceVo.getName());
                    }
                    advice1.map = simpleAdviceVo.getParams();
                    try {
                        // A deduction that is not an integer, including the "" used by the day
                        // variant, becomes 0 points.
                        advice1.point = Integer.parseInt(simpleAdviceVo.getDeductMark());  //扣分
                    } catch (Exception exception) {
                        advice1.point = 0;
                    }
                    score.add(advice1);
                }
                scoreItemAndAdvice.adviceVos = score;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return scoreItemAndAdvice;
    }

    /**
     * Aggregates up to a week of nightly Analysis records into a ReportAdvice. It checks bedtime
     * and duration regularity, long and short nights, risk nights and missing days, and comments
     * on the average score. It also compares breath rate, heart rate and getting-up against
     * problemWeekList. Returns null for an empty list; the comment AdviceComment must be non-null.
     */
    @Override
    public ReportAdvice getWeekComment(List<Analysis> analysis, List<Analysis> problemWeekList, AdviceComment comment) {
        if (analysis == null || analysis.size() == 0) {
            return null;
        }
        // Days without a record are counted against 7, so more than 7 records makes this negative
        // and suppresses the insufficient-data advice.
        int noDataDays = 7 - analysis.size();
        ReportAdvice advice = new ReportAdvice();
        int sleepAlltime = 0;
        int Max_Short_sleep_time = 0;
        int Min_sleep_time = Integer.MAX_VALUE;
        int sleepAvgBreathRate = 0;
        int HeartBeatAllTimes = 0;
        int GetUpCntAllTimes = 0;
        int earliestStartTimeStamp = Integer.MAX_VALUE;
        int latestStartTimeStamp = 0;
        int earliestEndTimeStamp = Integer.MAX_VALUE;
        int latestEndTimeStamp = 0;
        int day_long_sleep = 0;
        int day_short_sleep = 0;
        int day_break = 0;
        int day_HeartStop = 0;
        int valueCnt = 0;
        int temp;
        int thisLastTimestamp;
        int thisFirstTimestamp;
        for (int i = 0; i < analysis.size(); i++) {
            Analysis sleepaceAnalysis = analysis.get(i);
            int sleepTime = sleepaceAnalysis.getDuration();
            // This accumulates getScale, and its average picks the week comment tier.
            sleepAlltime += sleepaceAnalysis.getScale();
            // Breath and heart rates are summed only over nights with a positive breath rate, and
            // valueCnt counts those nights for the averages.
            if (sleepaceAnalysis.getAvgBreathRate() > 0) {
                sleepAvgBreathRate+=sleepaceAnalysis.getAvgBreathRate();
                HeartBeatAllTimes+=sleepaceAnalysis.getAvgHeartRate();
                valueCnt++;
            }
            GetUpCntAllTimes+=sleepaceAnalysis.getOutOfBedCount();
            // Reducing the start timestamp modulo 86400 keeps only the seconds into the day;
            // bedtimes on either side of midnight therefore sit far apart, so 23:00 (82800) and
            // 00:30 (1800) differ by 81000 s.
            thisFirstTimestamp = sleepaceAnalysis.getStartTime() % 86400;
            if (thisFirstTimestamp < earliestStartTimeStamp) {
                earliestStartTimeStamp = thisFirstTimestamp;
            }
            if (thisFirstTimestamp > latestStartTimeStamp) {
                latestStartTimeStamp = thisFirstTimestamp;
            }
            // The end time is the start plus getDuration minutes converted to seconds, wrapped to
            // seconds into the day; for example, 82800 plus 480 min gives 111600, which wraps to
            // 25200 (07:00).
            thisLastTimestamp = (thisFirstTimestamp + sleepTime*60)%86400;
            if (earliestEndTimeStamp > thisLastTimestamp) {
                earliestEndTimeStamp = thisLastTimestamp;
            }
            if (latestEndTimeStamp < thisLastTimestamp) {
                latestEndTimeStamp = thisLastTimestamp;// 睡眠时间最晚的一天
            }
            if (sleepTime < Min_sleep_time) {
                Min_sleep_time = sleepTime;
            }
            if (sleepTime > Max_Short_sleep_time) {
                Max_Short_sleep_time = sleepTime;
            }
            // Duration here comes from getDuration, while the month method rebuilds it from stage
            // durations.
            if (sleepTime > SLEEP_TIME_MAX) {
                day_long_sleep++;
            }
            if (sleepTime < SLEEP_TIME_MIN) {
                day_short_sleep++;
            }
            if (sleepaceAnalysis.getApneaCount() > B_STOP_TIMES_MAX) {
                day_break++;
            }
            if (sleepaceAnalysis.getHeartbeatPauseCount() > H_STOP_TIMES_MAX) {
                day_HeartStop++;
            }
        }

        // The divisor is forced to 1 when no night had a breath rate, so the averages come out 0
        // instead of throwing ArithmeticException.
        sleepAvgBreathRate = sleepAvgBreathRate/(valueCnt == 0 ? 1 : valueCnt);
        HeartBeatAllTimes = HeartBeatAllTimes/(valueCnt == 0 ? 1 : valueCnt);
        // Getting-up is averaged over every night with integer division, unlike the rates; 3
        // nights with 1, 2 and 2 give 1.
        GetUpCntAllTimes = GetUpCntAllTimes/analysis.size();
        String language = LanguageUtil.getLanguageFromAssign(SleepaceApplication.getInstance());
        Map<String, SleepAdviceVo> adviceMap = null;
        if("zh-cn".equals(language)){
            adviceMap = comment.getZhAdvices();
        }else if("zh-tw".equals(language)){
            adviceMap = comment.getZh_twAdvices();
        }else if("nl".equals(language)) {
        adviceMap = comment.getNlAdvices();
        }else if("fr".equals(language)) {
            adviceMap = comment.getFrAdvices();
        }else if("de".equals(language)) {
            adviceMap = comment.getDeAdvices();
        }else if("it".equals(language)) {
            adviceMap = comment.getItAdvices();
        }else if("ru".equals(language)) {
            adviceMap = comment.getRuAdvices();
        }else if("es".equals(language)) {
            adviceMap = comment.getEsAdvices();
        }else if("ja".equals(language)) {
            adviceMap = comment.getJaAdvices();
        }else {
            adviceMap = comment.getEnAdvices();
        }
        // When the language has no advice map, the whole week block is skipped, including the
        // comment, and only the trend checks below can run, which also need that map.
        if (adviceMap != null) {
            // Irregularity is reported when bedtimes or wake times spread over more than 3 h
            // (10800 s), or durations spread over more than 180 min; for example, nights of 300
            // and 500 min differ by 200 and trigger it.
            if ((latestStartTimeStamp - earliestStartTimeStamp) > 3 * 3600
                    || (latestEndTimeStamp - earliestEndTimeStamp) > 3 * 3600
                    || (Max_Short_sleep_time - Min_sleep_time) > 180) {
                // 睡眠不规律
                advice.addSleepAdviceVo(adviceMap.get(WeekSleepIrregularity));
            }
            // Integer average score: a total of 426 over 5 nights gives 85.
            temp = sleepAlltime / (analysis.size()); // 平均睡眠质量
            Map<String, SleepCommentVo> comments = null;
            if("zh-cn".equals(language)){
                comments = comment.getZhComments();
            }else if("zh-tw".equals(language)){
                comments = comment.getZh_twComments();
            }else if("nl".equals(language)) {
                comments = comment.getNlComments();
            }else if("fr".equals(language)) {
                comments = comment.getFrComments();
            }else if("de".equals(language)) {
                comments = comment.getDeComments();
            }else if("it".equals(language)) {
                comments = comment.getItComments();
            }else if("ru".equals(language)) {
                comments = comment.getRuComments();
            }else if("es".equals(language)) {
                comments = comment.getEsComments();
            }else if("ja".equals(language)) {
                comments = comment.getJaComments();
            }else {
                comments = comment.getEnComments();
            }
            // Week tiers use strict bounds and always take the first entry of the tier; for
            // example, an average of exactly 90 gets the good comment and exactly 75 gets normal.
            if (comments != null && comments.get("Comment_week") != null) {
                if (temp > 90) {
                    advice.setComment(comments.get("Comment_week").getWonderful().get(0));

                } else if(temp>75){
                    SleepCommentVo zhCommentVo =  comments.get("Comment_week");
                    if(zhCommentVo!=null) {
                        advice.setComment(zhCommentVo.getGood().get(0));
                    }
                }else if (temp>60){
                    advice.setComment(comments.get("Comment_week").getNormal().get(0));
                }else {
                    advice.setComment(comments.get("Comment_week").getPoor().get(0));
                }
            }

            // Three or more days without a record adds the insufficient-data advice; 4 records
            // give 3 missing days.
            if (noDataDays>=3) {
                SleepAdviceVo sleepAdviceVo = adviceMap.get(WeekInsufficientSleepData);
                // setFactor writes the placeholder-filled text onto the SleepAdviceVo returned by
                // the map, and a key absent from the map makes getFactor throw.
                sleepAdviceVo.setFactor(sleepAdviceVo.getFactor().replace("[[value]]", String.valueOf(noDataDays)));
                advice.addSleepAdviceVo(sleepAdviceVo);
            }

            if (day_long_sleep > 0) {
                // 睡眠时长太长
                SleepAdviceVo sleepAdviceVo = adviceMap.get(WeekSleepingForTooLong);
                // [[value]] becomes the number of nights above 540 minutes.
                sleepAdviceVo.setFactor(sleepAdviceVo.getFactor().replace("[[value]]", String.valueOf(day_long_sleep)));
                advice.addSleepAdviceVo(sleepAdviceVo);
            }

            if (day_short_sleep > 0) {
                // 睡眠时长太短
                LogUtil.e(TAG, "=====睡眠时长太短sleep_less_days===："+ day_short_sleep);
                SleepAdviceVo sleepAdviceVo = adviceMap.get(WeekLackOfSleep);
                // [[value]] becomes the number of nights below 360 minutes.
                sleepAdviceVo.setFactor(sleepAdviceVo.getFactor().replace("[[value]]", String.valueOf(day_short_sleep)));
                advice.addSleepAdviceVo(sleepAdviceVo);
            }

            // One combined risk advice is added: [[value1]] is apnea-risk nights and [[value2]] is
            // nights with any heartbeat pause.
            if (day_break > 0 || day_HeartStop > 0) {
                //异常次数
                SleepAdviceVo sleepAdviceVo = adviceMap.get(WeekSleepRisks);
                sleepAdviceVo.setFactor(sleepAdviceVo.getFactor().replace("[[value1]]", String.valueOf(day_break)).
                        replace("[[value2]]", String.valueOf(day_HeartStop)));
                advice.addSleepAdviceVo(sleepAdviceVo);
            }
        }

        // The comparison block runs only with a non-empty problemWeekList, and its averages are
        // built the same way as the current week's.
        if (problemWeekList != null && problemWeekList.size() != 0) {
            int sleepAvgBreathRate2 = 0;
            int HeartBeatAllTimes2 = 0;
            int GetUpCntTime2 = 0;
            valueCnt = 0;
            for (int i = 0; i < problemWeekList.size(); i++) {
                Analysis sleepAceAnalysis = problemWeekList.get(i);

                if (sleepAceAnalysis.getAvgBreathRate() > 0) {
                    sleepAvgBreathRate2 += sleepAceAnalysis.getAvgBreathRate() ;
                    HeartBeatAllTimes2 += sleepAceAnalysis.getAvgHeartRate();
                    valueCnt++;
                }
                // In this list a getting-up count of -1 is counted as 0.
                GetUpCntTime2 += sleepAceAnalysis.getOutOfBedCount()== -1? 0 : sleepAceAnalysis.getOutOfBedCount();

            }

            sleepAvgBreathRate2 = sleepAvgBreathRate2/(valueCnt == 0? 1 : valueCnt);
            HeartBeatAllTimes2 = HeartBeatAllTimes2/(valueCnt == 0? 1 : valueCnt);
            GetUpCntTime2 = GetUpCntTime2/(problemWeekList.size());
            if (adviceMap != null) {
                // A rise means more than 10% over the earlier average: 60 to 66 is exactly 0.1 and
                // is not reported, while 60 to 67 is. With an earlier average of 0, float division
                // yields Infinity, which is reported, or NaN when both are 0, which is not.
                if (((float) (HeartBeatAllTimes - HeartBeatAllTimes2) / (float) (HeartBeatAllTimes2)) > 0.1) {
                    // 心率上升
                    SleepAdviceVo sleepAdviceVo = adviceMap.get(WeekHeartRateRise);
                    sleepAdviceVo.setFactor(sleepAdviceVo.getFactor().replace("[[value1]]", String.valueOf(HeartBeatAllTimes)).replace("[[value2]]",
                            String.valueOf(HeartBeatAllTimes2)));
                    advice.addSleepAdviceVo(sleepAdviceVo);
                }
                if (((float)(sleepAvgBreathRate - sleepAvgBreathRate2) / (float) (sleepAvgBreathRate2)) > 0.1) {
                    // 呼吸频率上升
                    SleepAdviceVo sleepAdviceVo = adviceMap.get(WeekRespiratoryRateRise);
                    sleepAdviceVo.setFactor(sleepAdviceVo.getFactor().replace("[[value1]]", String.valueOf(sleepAvgBreathRate)).replace("[[value2]]",
                            String.valueOf(sleepAvgBreathRate2)));
                    advice.addSleepAdviceVo(sleepAdviceVo);
                }
                // Getting-up rise compares integer averages: a difference of at least one whole
                // time is needed, so 2 against 1 is reported and 1 against 1 is not.
                if (GetUpCntAllTimes-GetUpCntTime2>=1) {
                    //起夜频率上升

                    SleepAdviceVo sleepAdviceVo = adviceMap.get(WeekGettingUpRise);
                    sleepAdviceVo.setFactor(sleepAdviceVo.getFactor().replace("[[value1]]", String.valueOf(GetUpCntAllTimes)).replace("[[value2]]",
                            String.valueOf(GetUpCntTime2)));
                    advice.addSleepAdviceVo(sleepAdviceVo);

                }
            }
        }
        return advice;
    }

    /**
     * Aggregates a month of nightly Analysis records into a ReportAdvice, mirroring the week
     * checks with the month's day count and month-keyed advices. It returns null for an empty list
     * and the advice without any comment when the language has no advice map. problemWeekList is
     * not read here.
     */
    @Override
    public ReportAdvice getMonthComment(List<Analysis> analysis, List<Analysis> problemWeekList, AdviceComment comment) {
        if(analysis == null || analysis.size() == 0){
            return null;
        }
        // Year and month come from the first record only, so every record is taken to belong to
        // that month.
        short year = analysis.get(0).getYear();
        int month = analysis.get(0).getMonth();
        int monthText = month - 1;
        // MonthDisplayHelper counts months from 0, like Calendar, hence month - 1 here.
        MonthDisplayHelper helper = new MonthDisplayHelper(year, monthText);
        int totalDayInMonth = helper.getNumberOfDaysInMonth();
        // Missing days are counted against the real month length; for example, 31 days with 28
        // records gives 3 and triggers the insufficient-data advice.
        int noDataDays = totalDayInMonth - analysis.size();
        ReportAdvice advice = new ReportAdvice();
        int day_long_sleep = 0;
        int day_short_sleep = 0;
        int day_break = 0;
        int day_HeartStop = 0;
        int earliestStartTimeStamp = Integer.MAX_VALUE;
        int latestStartTimeStamp = 0;
        int earliestEndTimeStamp = Integer.MAX_VALUE;
        int latestEndTimeStamp = 0;
        int alltime = 0;
        int avgScale = 0;
        int Max_Short_sleep_time = 0;
        int Min_sleep_time = Integer.MAX_VALUE;
        int avgBreathRate = 0;
        int avgHeartRate = 0;

        int thisFirstTimestamp;
        int thisLastTimestamp;
        int avgOutOfBed = 0;
        for (int i = 0; i < analysis.size(); i++) {
            Analysis sleepaceAnalysis = analysis.get(i);
            avgOutOfBed+=sleepaceAnalysis.getOutOfBedCount();
            // Each night's duration is rebuilt as deep + REM + light + wake and replaces, not adds
            // to, the previous value; it is then used the way the week method uses getDuration.
            alltime = (int) (sleepaceAnalysis.getDeepSleepDuration()+sleepaceAnalysis.getRemSleepDuration()+sleepaceAnalysis.getLightSleepDuration()+sleepaceAnalysis.getWake());
            avgScale+=sleepaceAnalysis.getScale();
            avgBreathRate+=sleepaceAnalysis.getAvgBreathRate();
            avgHeartRate+=sleepaceAnalysis.getAvgHeartRate();

            thisFirstTimestamp = sleepaceAnalysis.getStartTime()%86400;
            if (thisFirstTimestamp<earliestStartTimeStamp) {
                earliestStartTimeStamp = thisFirstTimestamp;

            }
            if (thisFirstTimestamp> latestStartTimeStamp) {
                latestStartTimeStamp = thisFirstTimestamp;
            }
            // The night end is the start plus duration minutes in seconds, wrapped into the day as
            // in the week method.
            thisLastTimestamp = (thisFirstTimestamp + alltime*60)%86400;
            if(earliestEndTimeStamp > thisLastTimestamp) {
                earliestEndTimeStamp = thisLastTimestamp;
            }
            if (latestEndTimeStamp<thisLastTimestamp) {
                latestEndTimeStamp = thisLastTimestamp;// 睡眠时间最晚的一天
            }
            if (alltime<Min_sleep_time) {
                Min_sleep_time = alltime;
            }
            if (alltime > Max_Short_sleep_time) {
                Max_Short_sleep_time = alltime;
            }
            if (alltime > SLEEP_TIME_MAX) {
                day_long_sleep++;
            }
            if (alltime < SLEEP_TIME_MIN) {
                day_short_sleep++;
            }
            if (sleepaceAnalysis.getApneaCount()> B_STOP_TIMES_MAX) {
                day_break++;
            }
            if (sleepaceAnalysis.getHeartbeatPauseCount() > H_STOP_TIMES_MAX) {
                day_HeartStop++;
            }
        }

        // Month averages divide by every record, including nights with a zero rate, whereas the
        // week method skips nights whose breath rate is not positive.
        avgOutOfBed = avgOutOfBed/analysis.size();
        avgBreathRate = avgBreathRate/analysis.size();
        avgHeartRate = avgHeartRate/analysis.size();
        String language = LanguageUtil.getLanguageFromAssign(SleepaceApplication.getInstance());
        Map<String, SleepAdviceVo> adviceMap = null;
        if("zh-cn".equals(language)){
            adviceMap = comment.getZhAdvices();
        }else if("zh-tw".equals(language)){
            adviceMap = comment.getZh_twAdvices();
        }else if("nl".equals(language)) {
            adviceMap = comment.getNlAdvices();
        }else if("fr".equals(language)) {
            adviceMap = comment.getFrAdvices();
        }else if("de".equals(language)) {
            adviceMap = comment.getDeAdvices();
        }else if("it".equals(language)) {
            adviceMap = comment.getItAdvices();
        }else if("ru".equals(language)) {
            adviceMap = comment.getRuAdvices();
        }else if("es".equals(language)) {
            adviceMap = comment.getEsAdvices();
        }else if("ja".equals(language)) {
            adviceMap = comment.getJaAdvices();
        }else {
            adviceMap = comment.getEnAdvices();
        }
        // Without a localized advice map the month returns early, with no comment and no advices.
        if(adviceMap == null) {
            return  advice;
        }
        // Same irregularity rule as the week: more than 3 h spread in bedtime or wake time, or
        // more than 180 min spread in duration.
        if ((latestStartTimeStamp - earliestStartTimeStamp)>3*3600 || (latestEndTimeStamp-earliestEndTimeStamp)>3*3600 || (Max_Short_sleep_time-Min_sleep_time)>180) {
            // 睡眠不规律
            advice.addSleepAdviceVo(adviceMap.get(MonthSleepIrregularity));
        }

        // Integer average of nightly scores; it selects the month tier with the same strict bounds
        // as the week.
        avgScale = avgScale/analysis.size();
        Map<String, SleepCommentVo> comments = null;
        if("zh-cn".equals(language)){
            comments = comment.getZhComments();
        }else if("zh-tw".equals(language)){
            comments = comment.getZh_twComments();
        }else if("nl".equals(language)) {
            comments = comment.getNlComments();
        }else if("fr".equals(language)) {
            comments = comment.getFrComments();
        }else if("de".equals(language)) {
            comments = comment.getDeComments();
        }else if("it".equals(language)) {
            comments = comment.getItComments();
        }else if("ru".equals(language)) {
            comments = comment.getRuComments();
        }else if("es".equals(language)) {
            comments = comment.getEsComments();
        }else if("ja".equals(language)) {
            comments = comment.getJaComments();
        }else {
            comments = comment.getEnComments();
        }
        // Only the comments map is checked for null; a missing "Comment_month" group makes the
        // chained getters throw, except in the good tier, which checks the group first.
        if(comments != null) {
            if (avgScale>90) {
                advice.setComment(comments.get("Comment_month").getWonderful().get(0));
            } else if(avgScale>75){
                SleepCommentVo zhCommentVo =  comments.get("Comment_month");
                if(zhCommentVo!=null) {
                    advice.setComment(comments.get("Comment_month").getGood().get(0));
                }
            }else if (avgScale>60){
                advice.setComment(comments.get("Comment_month").getNormal().get(0));
            }else {
                advice.setComment(comments.get("Comment_month").getPoor().get(0));
            }
        }
        // Month insufficient-data advice, with [[value]] set to the number of days without a
        // record.
        if (noDataDays>=3) {
            SleepAdviceVo sleepAdviceVo = adviceMap.get(MonthInsufficientSleepData);
            sleepAdviceVo.setFactor(sleepAdviceVo.getFactor().replace("[[value]]", String.valueOf(noDataDays)));
            advice.addSleepAdviceVo(sleepAdviceVo);
        }

        if (day_long_sleep > 0) {
            // 睡眠时长太长

            SleepAdviceVo sleepAdviceVo = adviceMap.get(MonthSleepingForTooLong);
            // [[value]] is the count of nights above 540 minutes, counted on the rebuilt stage-sum
            // duration.
            sleepAdviceVo.setFactor(sleepAdviceVo.getFactor().replace("[[value]]", String.valueOf(day_long_sleep)));
            advice.addSleepAdviceVo(sleepAdviceVo);
        }

        if (day_short_sleep > 0) {
            // 睡眠时长太短

            SleepAdviceVo sleepAdviceVo = adviceMap.get(MonthLackOfSleep);
            // [[value]] is the count of nights below 360 minutes on the same rebuilt duration.
            sleepAdviceVo.setFactor(sleepAdviceVo.getFactor().replace("[[value]]", String.valueOf(day_short_sleep)));
            advice.addSleepAdviceVo(sleepAdviceVo);
        }

        // Month risks are reported as one advice with apnea-risk nights in [[value1]] and
        // heartbeat-pause nights in [[value2]].
        if (day_break > 0 || day_HeartStop > 0) {
            // 异常次数

            SleepAdviceVo sleepAdviceVo = adviceMap.get(MonthSleepRisks);
            sleepAdviceVo.setFactor(sleepAdviceVo.getFactor().replace("[[value1]]", String.valueOf(day_break)).
                    replace("[[value2]]", String.valueOf(day_HeartStop)));
            advice.addSleepAdviceVo(sleepAdviceVo);
        }
        return advice;
    }

}
