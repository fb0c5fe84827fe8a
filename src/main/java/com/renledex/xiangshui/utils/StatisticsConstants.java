/*
 * Integer codes for statistics reports: operation sources, client and device operation kinds,
 * login kinds, share platforms, statistics record types and platform identifiers. Values repeat
 * across groups, for example CUSTOM_OPERATION, SHARE_TYPE_WEIXIN and XIMALAY_ALBUM are all 0, so a
 * code has meaning only within its own group.
 */
package com.renledex.xiangshui.utils;

/**
 * The device operation codes are offsets from the private base DEVICE_OPERATE, which is 0, so they
 * resolve to 2 and 5 through 12; changing the base shifts all of them together.
 */
public class StatisticsConstants {

    /**
     * 自定义客户端操作
     */
    public static final int CUSTOM_OPERATION = 0;
    /**
     *服务器端操作失败
     */
    public static final int SERVER_OPERATION_FAIL = 1;
    /**
     *客户端操作
     */
    private static final int DEVICE_OPERATE = 0;
    /**设备连接操作*/
    public static final int DEVICE_OPERATE_CONNECT =DEVICE_OPERATE+2;
    /**绑定*/
    public static final int BIND_DEVICE =DEVICE_OPERATE +5;
    /**smart模式设置*/
    public static final int SMART_MODE_BUILD = DEVICE_OPERATE + 6;
    /**更新固件*/
    public static final int UPDATE_DEVICE = DEVICE_OPERATE + 7;
    /**辅助睡眠*/
    public static final int AID_SLEEP = DEVICE_OPERATE + 8;
    /**闹钟起床*/
    public static final int CLOCK_AWAKE = DEVICE_OPERATE + 9;
    /**同步数据上报*/
    public static final int SYNCHRONIZE_REPORT = DEVICE_OPERATE + 10;

    /**
     * Resolves to 11, one past SYNCHRONIZE_REPORT at 10; a new device code should avoid 2 and 5
     * through 12 to stay distinct.
     */
    public static final int CONTROL_DEVICE=DEVICE_OPERATE+11;//控制设备

    /**
     * Resolves to 12, the highest device operation code.
     */
    public static final int  SCENE=DEVICE_OPERATE+12;//情景模式匹配

    //////////////////////////////////
    /**
     *手机操作
     */
    public static final int FROM_PHONE = -1;

    ////////////////////////////////////
    /**
     *登录客户端
     */
    public static final int LOGIN_ACCOUNT = 3;
    /**登录视频设备*/
    public static final int LOGIN_DEVICE = 4;

    /////////////////////////////
    /**分享类型*/
    /**
     *微信
     */
    public static final int SHARE_TYPE_WEIXIN = 0;
    /**
     *朋友圈
     */
    public static final int SHARE_TYPE_WEIXIN_CIRCLE = 1;
    /**
     *QQ
     */
    public static final int SHARE_TYPE_QQ = 2;
    /**
     *QQ空间
     */
    public static final int SHARE_TYPE_QQ_ZONE = 3;
    /**专辑收听*/
    public static final int STATISTICS_TYPE_ALBUM = 1;
    /**精品课程音频*/
    public static final int STATISTICS_TYPE_COURSE = 2;
    /**精品课程专辑*/
    public static final int STATISTICS_TYPE_COURSE_ALBUM = 3;
    /**分享平台上报*/
    public static final int STATISTICS_TYPE_SHARE = 4;
    /**单品单曲*/
    public static final int STATISTICS_TYPE_ARTICLE = 5;
    /**固件更新上报*/
    public static final int STATISTICS_TYPE_FIRMWARE = 6;
    /**客户端操作统计*/
    public static final int STATISTICS_TYPE_OPERATION = 7;

    ////////////////////////////////////////////////////
    /**
     * 平台版本号
     */
    public static final int VERSION_CODE = 1;
    /**
     *平台类型
     */
    public static final int PLATFORM = 1;
    /**
     * 帮助说明id
     */
    public static final int LOCAL_SINGLE_ALBUM = 2;
    /**
     * 喜马拉雅sleepace音频
     */
    public static final int XIMALAY_ALBUM = 0;
    /**
     * 喜马拉雅平台id
     */
    public static final int SLEEPACE_XIMALAYA = 1;

}
