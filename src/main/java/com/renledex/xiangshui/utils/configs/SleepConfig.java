/*
 * Central holder of fixed values for a sleep-monitoring app, read directly as static fields by the
 * rest of the program: sleep-stage and quality codes, usable ranges for heart rate, breathing and
 * room readings, markers for invalid readings, run modes, save and request status codes,
 * friend-relationship states, update types, and string names for settings, accounts and guide
 * screens. The class has no methods, no instances and no setup order. Only PACKAGE_ENVIRONMENT and
 * PACKAGE_COUNTRY_ENVIRONMENT can change at run time; both start at 3, which the comments call
 * unknown, and any code that assigns them changes the value seen by all readers.
 */
package com.renledex.xiangshui.utils.configs;

/**
 * Byte constants are stored signed, so a cast such as (byte) 0xff in ConnTimeOut holds -1, not
 * 255; comparing it with the int 255 gives false, so compare with the constant itself or mask with
 * 0xff. The short and int invalid markers keep their full value, for example EWetInvoid is 255 and
 * ELightInvoid is 65535. ConnTimeOut and Source_App both equal -1 as bytes, so a single field
 * holding either value cannot tell them apart. MAX_MONITOR_TIME works out as 16 * 60 = 960, a
 * count of minutes.
 */
public class SleepConfig {

    /** 当前打包环境 3、未知 **/
    public static int PACKAGE_ENVIRONMENT = 3;

    /** 1、中国环境 | 2、国际环境 3、未知 当前打包国家环境**/
    public static int PACKAGE_COUNTRY_ENVIRONMENT = 3;

    /** 图片缓存目录 **/
    public static final String CACHE_DIR = "/medica/images";

    /** 国家---中国 **/
    public static final String ZH_CN = "CN";

    /** 语言---中文 */
    public static final String LANG_ZH = "zh";
    /** 语言---英语 */
    public static final String LANG_EN = "en";
    /** 体动数据无效 */
    public static final short BreathAndHeartInvoid = (short) 0xff;
    /** 心率最高值 */
    public static final byte HeartHighValue = (byte) 100;

    /** 正常心率最高值 */
    public static final byte ReportHeartHightValue = (byte) 100;
    /** 正常心率最低值 */
    public static final byte ReportHeartLowValue = (byte) 50;

    /** 呼吸数据有效区间 男 */
    public static final byte BreathHightValueBoy = (byte) 20;
    /** 呼吸数据有效区间 女 */
    public static final byte BreathHightValueGirl = (byte) 20;
    /** 呼吸数据有效区间 女 */
    public static final byte BreathLowValueGirl = (byte) 12;
    /** 呼吸数据有效区间 男 */
    public static final byte BreathLowValueBoy = (byte) 10;
    /** 心率数据有效区间 */
    public static final byte HeartLowValue = (byte) 60;
    /** 环境数据有效区间 湿度 70% */
    public static final byte EWetHighValue = (byte) 70;
    /** 环境数据有效区间 湿度 35% */
    public static final byte EWetLowValue = (byte) 35;
    /** 环境数据有效区间 温度 26℃ */
    public static final byte ETempHighValue = (byte) 26;
    /** 环境数据有效区间 温度 16℃ */
    public static final byte ETempLowValue = (byte) 16;
    /** 环境数据有效区间 噪音 50 */
    public static final short ENoiseHighValue = (short) 50;
    /** 环境数据有效区间 亮度 20 */
    public static final byte ELightHighValue = (byte) 20;

    /** 入睡时长最大值 */
    public static final byte FallASleepTimeHigh = (byte) 30;

    /** 连接超时 */
    public static final byte ConnTimeOut = (byte) 0xff;
    /** 环境数据无效值 */
    public static final short EWetInvoid = (short) 0xff;
    /** 环境数据无效值 */
    public static final float ETempInvoid = (float) 327;
    /** 环境数据无效值 */
    public static final int ETempInvoid1 = 32700;
    /** 环境数据无效值 */
    public static final int EnoiseInvoid = 0xff;
    /** 环境数据无效值 */
    public static final int ELightInvoid = 0xffff;

    /** 起夜次数最大值(次/天） **/
    public static final byte LeaveBedTimesHigh = 2;

    /** 半夜清醒的最大值(次/晚） **/
    public static final byte NightSleepCondition = 3;

    /** 起床后翻身的最大值（次/天） **/
    public static final byte WakeUpTimesHigh = 2;

    /** 睡眠时长（h） */
    public static final byte SleepDiff = 6;

    /** 状态---深睡 **/
    public static final int SUPPER = 4;
    /** 状态---熟睡*/
    public static final int DeepSleep = 3;
    /** 状态---浅睡*/
    public static final int LIGHTSleep = 1;
    /** 状态---快速眼动*/
    public static final int REMSleep = 2;
    /** 状态---清醒*/
    public static final int WAKE = 0;
    /** 最大检测时间  16个小时（16*60） **/
    public static final int MAX_MONITOR_TIME = 16 * 60;

    /** Z6配置端口 */
    public static final int Z6_CONFIG_PORT = 65532;

    /** 睡眠质量 坏 **/
    public static final int BAD = 1;
    /** 睡眠质量 一般 **/
    public static final int GENEAL = 2;
    /** 睡眠质量 好 **/
    public static final int GOOD = 3;

    /** 数据来源---应用 **/
    public static final byte Source_App = (byte) -1;

    /** 只采集（数据，但都不处理） **/
    public static final byte Model_Test = (byte) 0;
    /** 正常使用的模式 **/
    public static final byte Model_nomal = (byte) 1;
    /** 入睡小助手 **/
    public static final byte Model_sleepHelper = (byte) 2;
    /** 闹钟模式 **/
    public static final byte Model_Alarm = (byte) 3;

    /** 数据保存成功 **/
    public static final byte Save_Success = (byte) 1;
    /** 数据没有保存成功 **/
    public static final byte Save_Cancel = (byte) 0;

    /** 应用当前的状态 **/
    public static final int APP_STATUS = 3;
    /** 请求成功 **/
    public static final int STATUS_SUCCESS = 0;
    /** 请求失败 **/
    public static final int STATUS_FAIL = 256;

    /** 用户配置文件名 **/
    public static final String CONFIG_FILENAME = "proConfig";
    /** socket失败记录文件 **/
    public static final String SOCKET_FAIL_FILENAME = "socket_fail";
    /** socket失败KEY **/
    public static final String SOCKET_FAIL_KEY = "fail_times";
    /**
     * Like each final String here that is set from a literal, this is a compile-time constant that
     * javac copies into every class reading it, so a changed text reaches those classes only once
     * they are recompiled too; the two mutable int fields are not copied this way.
     */
    public static final String CONFIG_USER = "user";
    /**
     * The texts on this line and its neighbours must stay distinct, because any code that compares
     * or looks up by these strings could not tell two equal texts apart.
     */
    public static final String CONFIG_APP = "app";
    /**
     * The text is lowercase, and Java string comparison is case-sensitive, so a lookup written
     * with "Clock" would not match this value.
     */
    public static final String CONFIG_CLOCK = "clock";
    /** 是否显示首页闹钟功能配置界面 **/
    public static final String FUN_CLOCK = "clockFunTips";

    /** 用当前类型的帐号登录的--邮箱 **/
    public static final String ACCOUNT_EMAIL = "1";
    /** 用当前类型的帐号登录的--手机 **/
    public static final String ACCOUNT_PHONE = "2";

    /** 已发出邀请状态 **/
    public static final byte RELATIONSHIP_INVITED = (byte) 1;
    /** 等待中（被邀请状态） **/
    public static final byte RELATIONSHIP_WAIT = (byte) 2;
    /** 已拒绝 **/
    public static final byte RELATIONSHIP_IGNORE = (byte) 3;
    /** 无关系--可以发送邀请 **/
    public static final byte RELATIONSHIP_NONE = (byte) 0;
    /** 是好友关系 **/
    public static final byte RELATIONSHIP_FRIEND = (byte) 4;
    /** 已解除绑定 **/
    public static final byte RELATIONSHIP_DELETE = (byte) 5;

    /** 无升级 **/
    public static final int UPDATE_TYPE_NONE = 0;
    /** 推荐升级 **/
    public static final int UPDATE_TYPE_RECOMM = 1;
    /** 强制升级 **/
    public static final int UPDATE_TYPE_FORCE = 2;

    /** 网络访问超时时间---2秒 **/
    public static final int HttpPostLeatTime = 2000;
    /** 自动启动 **/
    public static final String RESTON_AUTO_START = "restonAutoStart";
    /** 字体 **/
    public static final String SLEEPFONT = "sans-serif-light";
    /** 设备实时波形时，发包频率 **/
    public static final short REALTIME_FREQUENCY_DEFAULT = 50;
    /** 设备实时波形时，三星note2发包频率 **/
    public static final short REALTIME_FREQUENCY_SAMSUNG_NOTE2 = 150;
    /** 眼球引导--------监测**/
    public static final String GUIDE_MONITOR = "monitorGuide";
    /** 眼球引导--------实时**/
    public static final String GUIDE_REALTIME = "realTimeGuide";
    /** 眼球引导--------同步数据**/
    public static final String GUIDE_SYNC_DATA = "syncDataGuide";
    /** 眼球引导--------睡眠报告**/
    public static final String GUIDE_DAY_REPORT = "dayReportGuide";
    /** 眼球引导--------看看评分**/
    public static final String GUIDE_SEE_SCORE = "seeScoreGuide";
    /** 眼球引导--------评分详情**/
    public static final String GUIDE_SCORE_DETAIL = "scoreDetailGuide";
    /** 眼球引导--------编辑**/
    public static final String GUIDE_EDITOR = "editorGuide";
    /** 眼球引导--------历史**/
    public static final String GUIDE_CHART = "chartGuide";
    /** 眼球引导--------左边菜单**/
    public static final String GUIDE_LEFT_MENU = "leftMenuGuide";
}
