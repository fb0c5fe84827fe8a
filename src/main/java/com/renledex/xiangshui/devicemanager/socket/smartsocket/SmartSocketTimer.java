/*
 * Holds one smart-socket timer and converts it to and from a fixed 13-byte record. The record is a
 * 4-byte seqid, then single bytes for isOpen, operation, hour, minute and the weekday bit mask,
 * then a 4-byte seconds timestamp. Bit i of weekday marks day i of a seven-entry week, and a mask
 * of 0 means a one-shot timer. For one-shot timers, saveOnceTime stores the next fire time in
 * milliseconds in SharedPreferences under the seqid as a string key, and isValidForOneceTimer
 * reads it back. getWeekRepeat unpacks the mask into flags that getLastDay and getSelectDay use to
 * build display text from string resources.
 */
package com.renledex.xiangshui.devicemanager.socket.smartsocket;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class SmartSocketTimer extends BaseBean {
    /**
     * Codes held in operation; getFunctionString maps each one to its label.
     */
    public static final byte FUNCTION_CLOSE = 0;
    public static final byte FUNCTION_OPEN = 1;
    public static final byte FUNCTION_CLOSE_OPEN = 2;
    public static final int FLAG_DISABLE = 0;
    public static final int FLAG_ENABLE = 1;

    private int seqid;
    private int isOpen;
    private int operation;
    private int hour;
    private int minute;
    /**
     * Bit mask of repeat days, with bit i standing for day i; 0 means the timer runs once.
     */
    private int weekday;
    /**
     * Unix time in seconds; every fillBuffer call overwrites it with the current time.
     */
    private int createOrUpdateTime;

    public int getSeqid() {
        return seqid;
    }

    public void setSeqid(int seqid) {
        this.seqid = seqid;
    }

    public int getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(int isOpen) {
        this.isOpen = isOpen;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }


    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getWeekday() {
        return weekday;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    public int getCreateOrUpdateTime() {
        return createOrUpdateTime;
    }

    public void setCreateOrUpdateTime(int createOrUpdateTime) {
        this.createOrUpdateTime = createOrUpdateTime;
    }

    /**
     * Writes the 13-byte record at the buffer's position, so the caller must leave at least 13
     * bytes remaining. Each int field written with put is narrowed to one byte, which keeps only
     * its low 8 bits.
     */
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        buffer.putInt(this.seqid);
        buffer.put((byte) this.isOpen);
        buffer.put((byte) this.operation);
        buffer.put((byte) this.hour);
        buffer.put((byte) this.minute);
        buffer.put((byte) this.weekday);
        // Stamps the record with the current time in seconds, which also changes this object's
        // field as a side effect.
        createOrUpdateTime = (int) (System.currentTimeMillis() / 1000);
        buffer.putInt(this.createOrUpdateTime);

        return buffer;
    }

    /**
     * Reads the same 13-byte layout that fillBuffer writes. Each single byte is sign-extended to
     * int, so a stored value above 127 comes back negative.
     */
    public void parseBuffer(ByteBuffer buffer) {
        this.seqid = buffer.getInt();
        this.isOpen = buffer.get();
        this.operation = buffer.get();
        this.hour = buffer.get();
        this.minute = buffer.get();
        this.weekday = buffer.get();
        this.createOrUpdateTime = buffer.getInt();
    }

    /**
     * Runs on each timer after parsing. Only a timer with no repeat days (weekday 0) gets its next
     * fire time stored in the application's shared preferences, using the int overload with this
     * record's seconds stamp.
     */
    public void updateTimer() {
        Date date = SleepUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss");
        date.setTime(this.createOrUpdateTime);
        LogUtil.logTemp(TAG + "更新时间戳:" + date.getTime() + "createOrUpdateTime:" + this.createOrUpdateTime);
        if (weekday == 0)
            saveOnceTime(SleepaceApplication.getInstance().mSp, this.createOrUpdateTime);

    }

    /**
     * Stores when the one-shot timer next fires, in milliseconds, under the key seqid + "". A null
     * updateTime means now. For example, a 07:30 timer with an update time of 08:00 today has
     * already passed, so one day is added and tomorrow's 07:30 is saved; an update at 07:00 keeps
     * today's 07:30.
     */
    public void saveOnceTime(SharedPreferences sp, Date updateTime) {
        Calendar updateCalendar = Calendar.getInstance();

        if (updateTime == null) updateTime = SleepUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss");

        updateCalendar.setTime(updateTime);
        Calendar timerCalendar = getStartCalendar();

        LogUtil.eThrowable(TAG, "saveOnceTime=================="
                + " timerCalendar.before(updateTime):" + timerCalendar.before(updateCalendar)
                + "timerCalendar:" + timerCalendar + "updateTime:" + updateCalendar);
        // before is strict, so a timer exactly at the update instant stays on today.
        if (timerCalendar.before(updateCalendar)) {//小于当前时间，是第二天的
            timerCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // commit writes synchronously, so the value is stored before the method returns.
        sp.edit().putLong(seqid + "", timerCalendar.getTimeInMillis()).commit();

    }

    /**
     * Applies the same rule as the Date overload, but compares in whole seconds against a
     * Unix-seconds stamp such as a parsed createOrUpdateTime.
     */
    public void saveOnceTime(SharedPreferences sp, int createOrUpdateTime) {
        Calendar timerCalendar = getStartCalendar();
        LogUtil.logTemp(TAG + "保存单次定时时间================== timerCalendar.getTimeInMillis:"
                + timerCalendar.getTimeInMillis() +
                "createOrUpdateTime:" + createOrUpdateTime);

        if (timerCalendar.getTimeInMillis() / 1000 < createOrUpdateTime) {//小于当前时间，是第二天的
            LogUtil.eThrowable(TAG, "保存单次定时，小于当前时间，是第二天的");
            timerCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        sp.edit().putLong(seqid + "", timerCalendar.getTimeInMillis()).commit();
    }

    /**
     * 获取设置定时的时间
     */
    public Calendar getStartCalendar() {
        // Only the hour and minute are set; the date, seconds and milliseconds come from the
        // current moment, so the result is today at hour:minute with the current seconds.
        Calendar timerCalendar = Calendar.getInstance();
        timerCalendar.set(Calendar.HOUR_OF_DAY, this.hour);
        timerCalendar.set(Calendar.MINUTE, this.minute);
        return timerCalendar;
    }

    /**
     * 循环设置的星期
     */
    public int[] getWeekRepeat() {
        // Unpacks bit i of weekday into repeat[i]. For example, weekday 5 (binary 101) gives
        // [1,0,1,0,0,0,0]; bits above 6 are ignored.
        int[] repeat = new int[7];
        for (int i = 0; i < repeat.length; i++) {
            repeat[i] = this.weekday >> i & 1;
        }
        return repeat;
    }

    /**
     * Like getWeekRepeat but reads only bits 0 to 4; entries 5 and 6 are always 0.
     */
    public int[] getWorkRepeat() {
        int[] repeat = new int[7];
        for (int i = 0; i < 5; i++) {
            repeat[i] = this.weekday >> i & 1;
        }
        repeat[5] = 0;
        repeat[6] = 0;
        return repeat;
    }

    /**
     * Counts the set day bits among the seven, giving a value from 0 to 7.
     */
    public int getLastDay() {
        int[] repeat = getWeekRepeat();
        int lastDay = 0;
        for (int i = 0; i < 7; i++) {
            if (repeat[i] == 1) {
                lastDay++;
            }
        }
        return lastDay;
    }

    /**
     * All seven days give the every-day string, exactly days 0 to 4 the weekday string, exactly
     * days 5 and 6 the weekend string, and no days the once string. Any other set joins the chosen
     * names from R.array.arr_week with '、'. That array needs at least seven entries.
     */
    public String getSelectDay(Context context) {
        StringBuilder dayString = new StringBuilder();
        Resources res = context.getResources();
        String[] weekdays = res.getStringArray(R.array.arr_week);
        int[] repeat = getWeekRepeat();
        int lastDay = 0;
        for (int i = 0; i < 7; i++) {
            if (repeat[i] == 1) {
                lastDay++;
                dayString.append(weekdays[i] + "、");
            }
        }

        if (lastDay == 7) {
            dayString.delete(0,dayString.length());
            dayString.append(res.getString(R.string.evertyday));
        } else if (lastDay == 5 && repeat[5] == 0 && repeat[6] == 0) {//工作日
            dayString.delete(0,dayString.length());
            dayString.append(res.getString(R.string.weekday));
        } else if (lastDay == 2 && repeat[5] == 1 && repeat[6] == 1) {//周末
            dayString.delete(0,dayString.length());
            dayString.append(res.getString(R.string.weekend));
        } else if (lastDay > 0) {//周一、周三
            // Drops the separator appended after the last name, so "A、B、" becomes "A、B".
            int index = dayString.lastIndexOf("、");

            if (index != -1)
                dayString.deleteCharAt(index);
        } else {
            dayString.delete(0,dayString.length());
            dayString.append(res.getString(R.string.only_once));
        }

        return dayString.toString();
    }
    /**
     * Any operation value other than the three FUNCTION codes keeps the introduce_close string.
     */
    public String getFunctionString(Context context){
        Resources res = context.getResources();
        String string = res.getString(R.string.introduce_close);

        switch (this.operation) {
            case FUNCTION_OPEN:
                string = res.getString(R.string.socket_execute_on);
                break;
            case FUNCTION_CLOSE:
                string = res.getString(R.string.socket_execute_off);
                break;
            case FUNCTION_CLOSE_OPEN:
                string = res.getString(R.string.socket_execute_standby);
                break;
        }

        return string;
    }

    /**
     * Inverse of getWeekRepeat: element i is shifted into bit i and OR-ed in, so {1,0,1} gives 5.
     * An element other than 0 or 1 also sets bits beyond position i, and a negative byte sets all
     * higher bits.
     */
    public int getWeekday(byte[] weekRepeat) {
        int day = 0;
        for (int i = 0; i < weekRepeat.length; i++) {
            day |= weekRepeat[i] << i;
        }

        return day;
    }

    /**
     * True only for a one-shot timer (weekday 0) whose fire time saved by saveOnceTime is still in
     * the future. When no value is saved, the default of 0 makes it false.
     */
    public boolean isValidForOneceTimer(SharedPreferences sp) {
        boolean isOnceAndTimeold = this.weekday == 0 && Calendar.getInstance().getTimeInMillis() < sp.getLong(seqid + "", 0);
        return isOnceAndTimeold;
    }

    /**
     * Ignores isOpen and createOrUpdateTime, so two timers that differ only in their on/off flag
     * or timestamp are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SmartSocketTimer that = (SmartSocketTimer) o;

        if (seqid != that.seqid) return false;
        if (operation != that.operation) return false;
        if (hour != that.hour) return false;
        if (minute != that.minute) return false;
        return weekday == that.weekday;

    }

    /**
     * Mixes exactly the fields that equals compares, keeping the two methods consistent.
     */
    @Override
    public int hashCode() {
        int result = seqid ^ (seqid >>> 32);
        result = 31 * result + operation;
        result = 31 * result + hour;
        result = 31 * result + minute;
        result = 31 * result + weekday;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SmartSocketTimer{");
        sb.append("seqid=").append(seqid);
        sb.append(", isOpen=").append(isOpen);
        sb.append(", operation=").append(operation);
        sb.append(", hour=").append(hour);
        sb.append(", minute=").append(minute);
        sb.append(", weekday=").append(weekday);
        sb.append(", createOrUpdateTime=").append(createOrUpdateTime);
        sb.append('}');
        return sb.toString();
    }
}
