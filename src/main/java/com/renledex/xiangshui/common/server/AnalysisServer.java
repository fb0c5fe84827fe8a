package com.renledex.xiangshui.common.server;

import com.renledex.xiangshui.common.advice.AdviceComment;
import com.renledex.xiangshui.common.advice.bean.ReportAdvice;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.reports.bean.DeductScoreItemAndAdvice;
import com.renledex.xiangshui.reports.bean.MySleepScortPoint;

import java.util.List;

/**
 * Base for the comment servers that turn stored sleep analyses into day, week, month and night
 * advice.
 */
public abstract class AnalysisServer {

    /**
     * Each Comment_ key holds its own name as its value, so the constant and the string it carries
     * always match.
     */
    public static final String Comment_day = "Comment_day";
    public static final String Comment_week = "Comment_week";
    public static final String Comment_month = "Comment_month";
    public static final String Comment_night = "Comment_night";

    /**
     * Implementations fetch the advice text for the given user from the server.
     */
    public abstract void DownCommentDataFromServer(int user_id);
    /**
     * @param analyList     本周分析记录
     * @param oldAnalyList  上周分析记录
     * @param adviceComment 周点评内容
     * @return ReportAdvice 周点评报告封装对象
     */
    public abstract ReportAdvice getWeekComment(List<Analysis> analyList,
                                                List<Analysis> oldAnalyList, AdviceComment adviceComment);

    /**
     * @param recentlyAnaly 最近一个月分析记录
     * @param comment       月点评内容
     * @return ReportAdvice 月点评报告封装对象
     */
    public abstract ReportAdvice getMonthComment(List<Analysis> recentlyAnaly,
                                                 List<Analysis> oldRecentlyAnaly, AdviceComment comment);

    /**
     * 扣分因子排名 取扣分最高的因子
     *
     * @param ruslt    校正后的值
     * @param comments 点评信息
     * @param scale    最终评分
     * @param mySleepScortPoint 减分项
     * @return 扣分因子排名最后选定的扣分因子
     */
    public abstract String getNightCommentAndFactorKey(RestonAlgorithmOut ruslt,
                                                       AdviceComment comments, float scale, MySleepScortPoint mySleepScortPoint);

    /**
     * 解析服务器取来的comment
     */
    public abstract DeductScoreItemAndAdvice parseComment(String strComment, String factorKey);

}
