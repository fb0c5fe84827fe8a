/*
 * An ORMLite row in table "summary" holding one recorded session's summary. It stores the device,
 * member, data source, algorithm version, start times, record count and sampling step, plus
 * calendar fields (year, month, day, week, week-year) and a timezone used for grouping. End time
 * and duration are not stored; they are derived from startTime, recordCount and timeStep. The
 * calendar fields are only ever set by callers, and nothing here keeps them consistent with
 * startTime. The plat column tags the platform, and isNoxUpdateReport tests it against the Plat
 * constants.
 */
package com.renledex.xiangshui.common.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 统计信息
 */
@DatabaseTable(tableName = Summary.TNAME)
public class Summary extends BaseBean {
    public static final String TNAME = "summary";

    /**
     * Values written to the plat column. Nox maps to the string "light", so a row whose plat is
     * "light" is what isNoxUpdateReport recognises.
     */
    public class Plat {
        public static final String Android = "android";
        public static final String Nox = "light";
    }

    //主键ID
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Persisted as is and read back only through getpreDATA_01 and getpreDATA_02, which have a
     * lowercase prefix.
     */
    @DatabaseField
    private String preDATA_01;
    @DatabaseField
    private String preDATA_02;
    /**
     * 设备ID
     */
    @DatabaseField
    private String deviceId;
    /**
     * 用户ID
     */
    @DatabaseField
    private int memberId;

    /**
     *  数据源
     */
    @DatabaseField
    private int source;

    /**
     *  算法版本
     */
    @DatabaseField
    private String arithmeticVer;
    /**
     * 记录条数
     */
    @DatabaseField
    private int recordCount;

    /**
     * 开始时间
     */
    @DatabaseField
    private int startTime;

    /**
     * 原始开始时间
     */
    @DatabaseField
    private int originStartTime;

    /**
     * 平台
     */
    @DatabaseField
    private String plat;

    /**
     * 年
     */
    @DatabaseField
    private short year;

    /**
     * 月
     */
    @DatabaseField
    private byte month;

    /**
     * 日
     */
    @DatabaseField
    private byte day;
    /**
     * 周
     */
    @DatabaseField
    private byte week;
    /**
     * 周所属的年
     */
    @DatabaseField
    private short weekYear;

    /**
     * Stored and returned unchanged; no member of this class interprets its value.
     */
    @DatabaseField
    private int stopMode;
    /**
     * 时间间隔
     */
    @DatabaseField
    private int timeStep;

    /**
     * 时区
     */
    @DatabaseField
    private float timezone;

    /**
     * 评分
     */
    @DatabaseField
    private int score;


    public String getPlat() {
        return plat;
    }

    /**
     * Compares exactly and case-sensitively with "light". A null plat, "android" or "Light" all
     * give false.
     */
    public boolean isNoxUpdateReport() {
        if (this.plat != null && this.plat.equals(Plat.Nox)) {
            return true;
        }

        return false;
    }

    public void setPlat(String pf) {
        this.plat = pf;
    }

    public void setPreDATA_01(String preDATA_01) {
        this.preDATA_01 = preDATA_01;
    }

    public void setPreDATA_02(String preDATA_02) {
        this.preDATA_02 = preDATA_02;
    }

    public String getpreDATA_01(){ return preDATA_01; }

    public String getpreDATA_02(){ return preDATA_02; }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public int getStartTime() {
        return startTime;
    }


    /**
     * Offsets the start by the covered span, in the same units as startTime and timeStep. For
     * example, startTime 1000 with 60 records at step 60 gives 1000 + 3600 = 4600. The arithmetic
     * is plain int, so very large products wrap.
     */
    public int getEndTime() {
        return startTime + recordCount * timeStep;
    }

    /**
     * The same product as getEndTime without the start offset. It is 0 when either recordCount or
     * timeStep is 0.
     */
    public int getDuration() {
        return recordCount * timeStep;
    }


    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getStopMode() {
        return stopMode;
    }

    public void setStopMode(int stopMode) {
        this.stopMode = stopMode;
    }

    public int getTimeStep() {
        return timeStep;
    }

    public void setTimeStep(int timeStep) {
        this.timeStep = timeStep;
    }

    public float getTimezone() {
        return timezone;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public short getYear() {
        return year;
    }

    public void setYear(short year) {
        this.year = year;
    }

    public byte getMonth() {
        return month;
    }

    public void setMonth(byte month) {
        this.month = month;
    }

    public byte getDay() {
        return day;
    }

    public void setDay(byte day) {
        this.day = day;
    }

    public byte getWeek() {
        return week;
    }

    public void setWeek(byte week) {
        this.week = week;
    }

    @Override
    public String toString() {
        // plat and both preDATA fields are left out, so log output does not show them.
        return "Summary{" +
                "id=" + id +
                ", deviceId='" + deviceId + '\'' +
                ", source=" + source +
                ", memberId=" + memberId +
                ", recordCount=" + recordCount +
                ", startTime=" + startTime +
                ", year=" + year +
                ", month=" + month +
                ", day=" + day +
                ", week=" + week +
                ", weekYear=" + weekYear +
                ", stopMode=" + stopMode +
                ", timeStep=" + timeStep +
                ", timezone=" + timezone +
                ", score=" + score +
                ", arithmeticVer='" + arithmeticVer + '\'' +
                ", originStartTime=" + originStartTime +
                '}';
    }

    public short getWeekYear() {
        return weekYear;
    }

    public void setWeekYear(short weekYear) {
        this.weekYear = weekYear;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getArithmeticVer() {
        return arithmeticVer;
    }

    public void setArithmeticVer(String arithmeticVer) {
        this.arithmeticVer = arithmeticVer;
    }

    public int getOriginStartTime() {
        return originStartTime;
    }

    public void setOriginStartTime(int originStartTime) {
        this.originStartTime = originStartTime;
    }
}
