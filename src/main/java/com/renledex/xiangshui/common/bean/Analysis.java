/*
 * Holds one analysed sleep record and maps it to the ORMLite table named by TNAME: each field
 * marked @DatabaseField becomes a column, and id is generated by the database on insert. Unmarked
 * fields (analyVersion, sleepState, sleepEventArray, sleepCurveArray and the inherited TAG) live
 * only in memory, so a row read back has them unset. Most accessors are plain; the exceptions are
 * the average heart and breath rate getters, which map a stored 255 to -1, and the two motion
 * arrays. Those are kept as comma-separated text, written through int[] or raw-string setters and
 * parsed back into a new int[] on every get.
 */
package com.renledex.xiangshui.common.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.renledex.xiangshui.utils.StringUtil;

import java.util.Arrays;

/**
 * @Description:一个分析对象，一个睡眠
 */
@DatabaseTable(tableName = Analysis.TNAME)
public class Analysis extends BaseBean {
    public static final String TNAME = "analysis";

    @DatabaseField
    private int memberId;// 会员id
    private String analyVersion;
    /**
     * ORMLite fills this with the database-generated key when the object is created in the table;
     * before that it stays at the int default 0.
     */
    @DatabaseField(generatedId = true)
    private int id; // 自增id
    @DatabaseField
    private int startTime; // 开始时间
    @DatabaseField
    private int duration; // 分析时长
    @DatabaseField
    private int asleepTime; // 睡着时刻
    @DatabaseField
    private int scale; // 分析的数据单元时长
    @DatabaseField
    private int wake; // 清醒时长
    @DatabaseField
    private int wakeTimes; // 清醒次数
    @DatabaseField
    private int deepSleepDuration; // 深睡时长
    @DatabaseField
    private int lightSleepDuration; // 浅睡时长
    @DatabaseField
    private int remSleepDuration; // 快速眼动时长
    @DatabaseField
    private int apneaCount; // 呼吸暂停次数
    @DatabaseField
    private int apneaDuration; // 呼吸暂停总时长
    @DatabaseField
    private int heartbeatPauseCount; // 心脏停搏次数
    @DatabaseField
    private int heartbeatPauseDuration; // 心脏停搏总时长
    @DatabaseField
    private int tachypneaDuration; // 呼吸急促时长
    @DatabaseField
    private int bradypneaDuration; // 呼吸缓慢时长
    @DatabaseField
    private int bradycardiaDuration; // 心动过缓时长
    @DatabaseField
    private int tachycardiaDuration; // 心动过速时长
    @DatabaseField
    private int bodyMoveCount; // 体动总次数
    @DatabaseField
    private int turningOverCount; // 翻身总次数
    @DatabaseField
    private int outOfBedCount; // 离床总次数
    @DatabaseField
    private int outOfBedDuration; // 离床时长
    /**
     * Minimum and maximum heart and breath rates are returned exactly as stored; only the averages
     * get the 255-to--1 mapping in their getters.
     */
    @DatabaseField
    private int minHeartRate; // 最小心率
    @DatabaseField
    private int maxHeartRate; // 最大心率
    @DatabaseField
    private int avgHeartRate; // 平均心率
    @DatabaseField
    private int minBreathRate; // 最小呼吸率
    @DatabaseField
    private int maxBreathRate; // 最大呼吸率
    @DatabaseField
    private int avgBreathRate; // 平均呼吸值
    @DatabaseField
    private int mdDeepSleepPerc; // md计算深睡比例
    @DatabaseField
    private int mdRemSleepPerc;  //md计算快眼速比例
    @DatabaseField
    private int mdLightSleepPerc;
    @DatabaseField
    private int mdWakeSleepPerc;
    @DatabaseField
    private int mdWakeUpTime;
    private byte[] sleepState; // 睡眠分期结果
    @DatabaseField
    private String advice;
    @DatabaseField
    private short year; // 当时是哪一年
    /**
     * A byte holds only -128..127, so callers must cast into range; a week-of-year number fits.
     */
    @DatabaseField
    private byte week; // 当时是本年第几周
    /**
     * Nothing here combines year and week; setWeekYear stores whatever short it is given, up to
     * 32767.
     */
    @DatabaseField
    private short weekYear; // 当时是哪一年哪一周
    @DatabaseField
    private byte month; // 当时是哪一月
    @DatabaseField
    private int flaginvalid; //无效标志
    @DatabaseField
    private int bodyMoveLevel; // 平均体动强度
    /**
     * Kept as text so that ORMLite can store it in one column; getMotionIntensityArray parses it
     * and the int[] setter encodes into it.
     */
    @DatabaseField
    private String motionIntensityArray; // 体动强度数组，逗号分隔
    @DatabaseField
    private String motionDensityArray; // 体动密度数组，逗号分隔
    @DatabaseField
    private int sleepEfficient; // 睡眠效率
    private short sleepEventArray[];//入睡事件
    private float sleepCurveArray[];//睡眠曲线

    public String getAnalyVersion() {
        return analyVersion;
    }

    public void setAnalyVersion(String analyVersion) {
        this.analyVersion = analyVersion;
    }

    public int getApneaCount() {
        return apneaCount;
    }

    public void setApneaCount(int apneaCount) {
        this.apneaCount = apneaCount;
    }

    public int getApneaDuration() {
        return apneaDuration;
    }

    public void setApneaDuration(int apneaDuration) {
        this.apneaDuration = apneaDuration;
    }

    public int getAsleepTime() {
        return asleepTime;
    }

    public void setAsleepTime(int asleepTime) {
        this.asleepTime = asleepTime;
    }

    public int getAvgBreathRate() {
        // A stored 255 is reported as -1, and any other value, including 0, passes through;
        // setAvgBreathRate still stores the raw 255 and toString prints it.
        if (avgBreathRate == 255) {
            return -1;
        }
        return avgBreathRate;
    }

    public void setAvgBreathRate(int avgBreathRate) {
        this.avgBreathRate = avgBreathRate;
    }

    public int getAvgHeartRate() {
        // Same mapping as getAvgBreathRate: setAvgHeartRate(255) followed by getAvgHeartRate()
        // returns -1.
        if (avgHeartRate == 255) {
            return -1;
        }
        return avgHeartRate;
    }

    public void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    public int getBodyMoveCount() {
        return bodyMoveCount;
    }

    public void setBodyMoveCount(int bodyMoveCount) {
        this.bodyMoveCount = bodyMoveCount;
    }

    public int getBradycardiaDuration() {
        return bradycardiaDuration;
    }

    public void setBradycardiaDuration(int bradycardiaDuration) {
        this.bradycardiaDuration = bradycardiaDuration;
    }

    public int getBradypneaDuration() {
        return bradypneaDuration;
    }

    public void setBradypneaDuration(int bradypneaDuration) {
        this.bradypneaDuration = bradypneaDuration;
    }

    public int getDeepSleepDuration() {
        return deepSleepDuration;
    }

    public void setDeepSleepDuration(int deepSleepDuration) {
        this.deepSleepDuration = deepSleepDuration;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getHeartbeatPauseCount() {
        return heartbeatPauseCount;
    }

    public void setHeartbeatPauseCount(int heartbeatPauseCount) {
        this.heartbeatPauseCount = heartbeatPauseCount;
    }

    public int getHeartbeatPauseDuration() {
        return heartbeatPauseDuration;
    }

    public void setHeartbeatPauseDuration(int heartbeatPauseDuration) {
        this.heartbeatPauseDuration = heartbeatPauseDuration;
    }

    public int getLightSleepDuration() {
        return lightSleepDuration;
    }

    public void setLightSleepDuration(int lightSleepDuration) {
        this.lightSleepDuration = lightSleepDuration;
    }

    public int getMaxBreathRate() {
        return maxBreathRate;
    }

    public void setMaxBreathRate(int maxBreathRate) {
        this.maxBreathRate = maxBreathRate;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getMinBreathRate() {
        return minBreathRate;
    }

    public void setMinBreathRate(int minBreathRate) {
        this.minBreathRate = minBreathRate;
    }

    public int getMinHeartRate() {
        return minHeartRate;
    }

    public void setMinHeartRate(int minHeartRate) {
        this.minHeartRate = minHeartRate;
    }

    public int getOutOfBedCount() {
        return outOfBedCount;
    }

    public void setOutOfBedCount(int outOfBedCount) {
        this.outOfBedCount = outOfBedCount;
    }

    public int getOutOfBedDuration() {
        return outOfBedDuration;
    }

    public void setOutOfBedDuration(int outOfBedDuration) {
        this.outOfBedDuration = outOfBedDuration;
    }

    public int getRemSleepDuration() {
        return remSleepDuration;
    }

    public void setRemSleepDuration(int remSleepDuration) {
        this.remSleepDuration = remSleepDuration;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getTachycardiaDuration() {
        return tachycardiaDuration;
    }

    public void setTachycardiaDuration(int tachycardiaDuration) {
        this.tachycardiaDuration = tachycardiaDuration;
    }

    public int getTachypneaDuration() {
        return tachypneaDuration;
    }

    public void setTachypneaDuration(int tachypneaDuration) {
        this.tachypneaDuration = tachypneaDuration;
    }

    public int getTurningOverCount() {
        return turningOverCount;
    }

    public void setTurningOverCount(int turningOverCount) {
        this.turningOverCount = turningOverCount;
    }

    public int getWake() {
        return wake;
    }

    public void setWake(int wake) {
        this.wake = wake;
    }

    public int getWakeTimes() {
        return wakeTimes;
    }

    public void setWakeTimes(int wakeTimes) {
        this.wakeTimes = wakeTimes;
    }

    public int getMdDeepSleepPerc() {
        return mdDeepSleepPerc;
    }

    public void setMdDeepSleepPerc(int mdDeepSleepPerc) {
        this.mdDeepSleepPerc = mdDeepSleepPerc;
    }

    public int getMdRemSleepPerc() {
        return mdRemSleepPerc;
    }

    public void setMdRemSleepPerc(int mdRemSleepPerc) {
        this.mdRemSleepPerc = mdRemSleepPerc;
    }

    public int getMdLightSleepPerc() {
        return mdLightSleepPerc;
    }

    public void setMdLightSleepPerc(int mdLightSleepPerc) {
        this.mdLightSleepPerc = mdLightSleepPerc;
    }

    public int getMdWakeSleepPerc() {
        return mdWakeSleepPerc;
    }

    public void setMdWakeSleepPerc(int mdWakeSleepPerc) {
        this.mdWakeSleepPerc = mdWakeSleepPerc;
    }

    public int getMdWakeUpTime() {
        return mdWakeUpTime;
    }

    public void setMdWakeUpTime(int mdWakeUpTime) {
        this.mdWakeUpTime = mdWakeUpTime;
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

    public byte getWeek() {
        return week;
    }

    public void setWeek(byte week) {
        this.week = week;
    }

    public byte getMonth() {
        return month;
    }

    public void setMonth(byte month) {
        this.month = month;
    }

    public byte[] getSleepState() {
        // Returns the stored array itself, so writes by the caller change this object; the curve
        // and event array accessors behave the same way.
        return sleepState;
    }

    public void setSleepState(byte[] sleepState) {
        this.sleepState = sleepState;
    }

    public String getAdvice() {
        return advice;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public short getWeekYear() {
        return weekYear;
    }

    public void setWeekYear(short weekYear) {
        this.weekYear = weekYear;
    }

    @Override
    public String toString() {
        // Builds a debug string from raw fields: id is labelled seqid, the averages print unmapped
        // (255 stays 255), the motion arrays print as stored text, Arrays.toString prints null for
        // unset arrays, and analyVersion and flaginvalid are left out.
        return "Analysis [seqid=" + id + ", apneaCount="
                + apneaCount + ", sleepEfficient="
                + sleepEfficient + ", bodyMoveLevel=" + bodyMoveLevel + ", apneaDuration=" + apneaDuration
                + ", asleepTime=" + asleepTime + ", avgBreathRate="
                + avgBreathRate + ", avgHeartRate="
                + avgHeartRate + ", bodyMoveCount=" + bodyMoveCount + ", bradycardiaDuration=" + bradycardiaDuration
                + ", bradypneaDuration=" + bradypneaDuration + ", deepSleepDuration="
                + deepSleepDuration + ", duration=" + duration + ", heartbeatPauseCount="
                + heartbeatPauseCount + ", heartbeatPauseDuration=" + heartbeatPauseDuration + ", lightSleepDuration="
                + lightSleepDuration + ", maxBreathRate=" + maxBreathRate + ", maxHeartRate="
                + maxHeartRate + ", memberId=" + memberId + ", minBreathRate=" + minBreathRate + ", minHeartRate="
                + minHeartRate + ", outOfBedCount=" + outOfBedCount + ", outOfBedDuration=" + outOfBedDuration
                + ", remSleepDuration=" + remSleepDuration + ", scale=" + scale + ", startTime=" + startTime
                + ", year=" + year + ", week=" + week + ", weekYear=" + weekYear
                + ", month=" + month + ", tachycardiaDuration=" + tachycardiaDuration + ", tachypneaDuration="
                + tachypneaDuration + ", turningOverCount=" + turningOverCount + ", wake=" + wake
                + ", wakeTimes=" + wakeTimes + ", mdDeepSleepPerc=" + mdDeepSleepPerc + ", mdRemSleepPerc="
                + mdRemSleepPerc + ", mdLightSleepPerc=" + mdLightSleepPerc + ", mdWakeSleepPerc=" + mdWakeSleepPerc
                + ", mdWakeUpTime=" + mdWakeUpTime + ", advice=" + advice
                + ", motionIntensityArray=" + motionIntensityArray + ", motionDensityArray=" + motionDensityArray
                + ", sleepState=" + Arrays.toString(sleepState) + ", sleepCurveArray="
                + Arrays.toString(sleepCurveArray) + ", sleepEventArray=" + Arrays.toString(sleepEventArray) + "]";
    }

    public int getBodyMoveLevel() {
        return bodyMoveLevel;
    }

    public void setBodyMoveLevel(int bodyMoveLevel) {
        this.bodyMoveLevel = bodyMoveLevel;
    }

    public int getSleepEfficient() {
        return sleepEfficient;
    }

    public void setSleepEfficient(int sleepEfficient) {
        this.sleepEfficient = sleepEfficient;
    }

    public int[] getMotionIntensityArray() {
        // Null or empty text yields a new empty array rather than null.
        if (motionIntensityArray == null || motionIntensityArray.isEmpty())
            return new int[0];
        // String.split drops trailing empty pieces but keeps leading and inner ones: "3,,5,"
        // splits to ["3","","5"], which becomes [3, 0, 5].
        String[] ss = motionIntensityArray.split(",");
        int[] array = new int[ss.length];
        // Empty pieces stay at 0. Any other piece goes to Integer.parseInt, which throws
        // NumberFormatException on text such as " 4" or "x", and nothing here catches it.
        for (int i = 0; i < ss.length; i++)
            if (!ss[i].isEmpty())
                array[i] = Integer.parseInt(ss[i]);
        return array;
    }

    public int[] getMotionDensityArray() {
        // Same parsing as getMotionIntensityArray: null or empty text gives an empty array, empty
        // pieces become 0 and non-numeric pieces throw.
        if (motionDensityArray == null || motionDensityArray.isEmpty())
            return new int[0];
        String[] ss = motionDensityArray.split(",");
        int[] array = new int[ss.length];
        for (int i = 0; i < ss.length; i++) {
            if (!ss[i].isEmpty())
                array[i] = Integer.parseInt(ss[i]);
        }
        return array;
    }

    /**
     * Stores already-encoded text without checking it, so a malformed value fails only later, when
     * getMotionDensityArray parses it.
     */
    public void setMotionDensityArray2(String motionDensityArray) {
        this.motionDensityArray = motionDensityArray;
    }

    /**
     * Raw-text counterpart of setMotionIntensityArray(int[]); the text must be comma-separated
     * integers for the getter to read it back.
     */
    public void setMotionIntensityArray2(String motionIntensityArray) {
        this.motionIntensityArray = motionIntensityArray;
    }

    /**
     * Encoding is handed to StringUtil.replaceArrayWithString, and the getter reads the result
     * back by splitting on commas, so the two must agree for a value to round-trip.
     */
    public void setMotionIntensityArray(int[] motionIntensityArray) {
        this.motionIntensityArray = StringUtil.replaceArrayWithString(motionIntensityArray);
    }

    /**
     * Mirrors setMotionIntensityArray(int[]) for the density column.
     */
    public void setMotionDensityArray(int[] motionDensityArray) {
        this.motionDensityArray = StringUtil.replaceArrayWithString(motionDensityArray);
    }

    public float[] getSleepCurveArray() {
        return sleepCurveArray;
    }

    /**
     * Keeps the caller's array reference; because the field is not a column, the value exists only
     * on this in-memory object.
     */
    public void setSleepCurveArray(float[] sleepCurveArray) {
        this.sleepCurveArray = sleepCurveArray;
    }

    public short[] getSleepEventArray() {
        return sleepEventArray;
    }

    public void setSleepEventArray(short[] sleepEventArray) {
        this.sleepEventArray = sleepEventArray;
    }

    public int getFlaginvalid() {
        return flaginvalid;
    }

    public void setFlaginvalid(int flaginvalid) {
        this.flaginvalid = flaginvalid;
    }
}
