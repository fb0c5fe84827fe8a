/*
 * A sleep record stored by ORMLite in table "detail" that can also be turned into JSON and back
 * with Gson. Only id, memberId, startTime, saveInfo, year, week, weekYear and month carry
 * @DatabaseField, so only they become columns. The sample arrays (breathing, heart rate,
 * environment readings, sleep curve and events) are plain fields. Gson writes and reads them, but
 * ORMLite leaves them null on load. checkArray turns every null array into an empty one so callers
 * can loop over them without null checks.
 */
package com.renledex.xiangshui.common.bean;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;

@DatabaseTable(tableName = "detail")
public class Detail extends BaseBean {
    /**
     * Builds a new Detail from the JSON and does not touch this instance. If Gson throws, for
     * example on malformed JSON, it prints the stack trace and returns null, so callers must check
     * for null.
     */
    public Detail parseJson(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, Detail.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Serializes the argument, not this. Gson uses field names as keys, so Sleep_Curve and
     * Sleep_Event appear under exactly those names.
     */
    public String toJson(Detail detail) {
        Gson gson = new Gson();
        return gson.toJson(detail);
    }

    /**
     * ORMLite assigns this key on insert. toString prints it as seqid.
     */
    @DatabaseField(generatedId = true)
    private int id;

    public final static String TNAME = "detail";

    @DatabaseField()
    private int memberId;// 用注册id
    @DatabaseField()
    private int startTime;// 开始时间

    // 数值型数据
    private int[] breathRate;// 呼吸频率
    private int[] heartRate;// 心率
    private int[] status;// 呼吸状态
    private int[] statusValue;// 呼吸页面状态探测值
    private float[] Sleep_Curve;//睡眠曲线
    private short[] Sleep_Event;//睡眠事件


    // 计算的数据
    @DatabaseField
    private String saveInfo;// 保存信息
    /**
     * The environment arrays and sleepState are also not columns, unlike saveInfo just above.
     */
    private int[] eCo2;// 二氧化碳浓度
    private int[] eHumidity;// 环境湿度
    private int[] eLight;// 光强
    private int[] eNoise;// 噪音
    private int[] eTemp;// 环境温度
    private int[] mHumidity;// 体感湿度
    private int[] mTemp;// 体感温度
    private byte[] sleepState;// 睡眠详情

    /**
     * Calendar columns stored next to startTime. year and weekYear are shorts, and week and month
     * are bytes.
     */
    @DatabaseField()
    private short year;// 年
    @DatabaseField()
    private byte week;// 本年度第几周
    @DatabaseField()
    private short weekYear;//XX年第xx周
    @DatabaseField()
    private byte month;// 月

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int userId) {
        this.memberId = userId;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int[] getBreathRate() {
        return breathRate;
    }

    public void setBreathRate(int[] breathRate) {
        this.breathRate = breathRate;
    }

    public int[] getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int[] heartRate) {
        this.heartRate = heartRate;
    }

    public int[] getStatus() {
        return status;
    }

    public void setStatus(int[] status) {
        this.status = status;
    }

    public int[] getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(int[] statusValue) {
        this.statusValue = statusValue;
    }

    public String getSaveInfo() {
        return saveInfo;
    }

    public void setSaveInfo(String saveInfo) {
        this.saveInfo = saveInfo;
    }

    public byte[] getSleepState() {
        return sleepState;
    }

    public void setSleepState(byte[] sleepState) {
        this.sleepState = sleepState;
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

    public int[] geteCo2() {
        return eCo2;
    }

    public void seteCo2(int[] eCo2) {
        this.eCo2 = eCo2;
    }

    public int[] geteHumidity() {
        return eHumidity;
    }

    public void seteHumidity(int[] eHumidity) {
        this.eHumidity = eHumidity;
    }

    public int[] geteLight() {
        return eLight;
    }

    public void seteLight(int[] eLight) {
        this.eLight = eLight;
    }

    public int[] geteNoise() {
        return eNoise;
    }

    public void seteNoise(int[] eNoise) {
        this.eNoise = eNoise;
    }

    public int[] geteTemp() {
        return eTemp;
    }

    public void seteTemp(int[] eTemp) {
        this.eTemp = eTemp;
    }

    public int[] getmHumidity() {
        return mHumidity;
    }

    public void setmHumidity(int[] mHumidity) {
        this.mHumidity = mHumidity;
    }

    public int[] getmTemp() {
        return mTemp;
    }

    public void setmTemp(int[] mTemp) {
        this.mTemp = mTemp;
    }

    public short getWeekYear() {
        return weekYear;
    }

    public void setWeekYear(short weekYear) {
        this.weekYear = weekYear;
    }

    /**
     * Prints only some arrays: breathRate, heartRate, status, statusValue, eCo2, eHumidity, eLight
     * and eNoise are left out. Arrays.toString prints "null" for a null array.
     */
    @Override
    public String toString() {
        return "Detail [seqid=" + id + ", memberId=" + memberId + ", startTime=" + startTime + ", year=" + year
                + ", week=" + week + ", weekYear=" + weekYear + ", month=" + month + ", saveInfo=" + saveInfo + ", eTemp="
                + Arrays.toString(eTemp) + ", mHumidity=" + Arrays.toString(mHumidity) + ", mTemp="
                + Arrays.toString(mTemp) + ", sleepState=" + Arrays.toString(sleepState) + ","+"Sleep_Curve="+Arrays.toString(Sleep_Curve)+","+"Sleep_Event="+Arrays.toString(Sleep_Event)+"]";
    }

    public float[] getSleep_Curve() {
        return Sleep_Curve;
    }

    public void setSleep_Curve(float[] sleep_Curve) {
        Sleep_Curve = sleep_Curve;
    }

    public short[] getSleep_Event() {
        return Sleep_Event;
    }

    public void setSleep_Event(short[] sleep_Event) {
        Sleep_Event = sleep_Event;
    }

    /**
     * null数组替换为0长度数组
     */
    public void checkArray() {
        // All fourteen array fields are checked one by one. Only null ones are replaced, so
        // existing arrays, empty or not, keep their contents. Call this after a database load or
        // parseJson, where missing arrays stay null.
        if (breathRate == null) {
            breathRate = new int[0];
        }
        if (heartRate == null) {
            heartRate = new int[0];
        }
        if (status == null) {
            status = new int[0];
        }
        if (statusValue == null) {
            statusValue = new int[0];
        }
        if (eCo2 == null) {
            eCo2 = new int[0];
        }
        if (eHumidity == null) {
            eHumidity = new int[0];
        }
        if (eLight == null) {
            eLight = new int[0];
        }
        if (eNoise == null) {
            eNoise = new int[0];
        }
        if (eTemp == null) {
            eTemp = new int[0];
        }
        if (mHumidity == null) {
            mHumidity = new int[0];
        }
        if (mTemp == null) {
            mTemp = new int[0];
        }
        if (sleepState == null) {
            sleepState = new byte[0];
        }
        // The float and short arrays get empty arrays of their own element types.
        if(Sleep_Curve==null){
            Sleep_Curve = new float[0];
        }
        if(Sleep_Event==null){
             Sleep_Event = new short[0];
        }
    }
}
