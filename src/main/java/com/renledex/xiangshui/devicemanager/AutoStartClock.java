/*
 * Holds one automatic start schedule for a device: a start and end clock time, a weekday bitmask,
 * a flag and a sequence id. Its time methods place the start and end times on today's date with
 * Calendar, then derive the sleep length, whether now falls inside the window, and the minutes
 * until the next start; when the end is earlier than the start, the window runs past midnight.
 * Copy constructors, copy and clone duplicate a schedule, and equals and hashCode compare the same
 * subset of fields.
 */
package com.renledex.xiangshui.devicemanager;

import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.Calendar;

public class AutoStartClock extends BaseBean implements Cloneable {

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields one by one, so the copy shares nothing mutable because
        // every field is a primitive.
        return (AutoStartClock) super.clone();
    }

    public  long seqid;
    public  int flag;
    public  int startHour;
    public  int startMinute;
    public  int weekday;
    public  byte endHour ;
    public  byte endMinute ;
    public int deviceType;

    public AutoStartClock() {
    }

    public AutoStartClock(int startHour) {
        this.startHour = startHour;
        // 127 sets the seven low bits, one per weekday, so every day is on.
        this.weekday = 127;
        this.flag = 1;
        this.endHour = 7;
    }

    /**
     * Example: start 22:00 and end 07:00 give a negative difference of 15 hours, so a day is added
     * to the end, leaving 9 hours, which returns 540 minutes.
     */
    public short getSleepTime() {
        Calendar csStart = getStartCalendar();
        Calendar csEnd = getEndCalendar();
        long l = csEnd.getTimeInMillis() - csStart.getTimeInMillis();
        if (l < 0) {//结束时间小于开始时间，比如开始时间是22点，结束时间是早上7点,需要加一天
            csEnd.add(Calendar.DATE, 1);
            l = csEnd.getTimeInMillis() - csStart.getTimeInMillis();
        }
        l = l / 1000 / 60;
        return (short) l;

    }

    private Calendar getEndCalendar() {
        Calendar csStart = Calendar.getInstance();
        csStart.set(Calendar.HOUR_OF_DAY, endHour);
        csStart.set(Calendar.MINUTE, endMinute);
        return csStart;
    }

    private Calendar getStartCalendar() {
        Calendar csStart = Calendar.getInstance();
        csStart.set(Calendar.HOUR_OF_DAY, startHour);
        csStart.set(Calendar.MINUTE, startMinute);
        return csStart;
    }

    /**
     * The seconds and milliseconds are zeroed so that now, start and end compare at whole minutes
     * in epoch seconds. Which branch is taken depends on the hours alone; endHour below startHour
     * means the window wraps past midnight. Example: for 22:00 to 07:00, 23:30 passes through the
     * "now >= start" branch and 06:00 through the "now <= end" branch.
     */
    public boolean isNowInMonitor() {

        Calendar cN = Calendar.getInstance();
        cN.set(Calendar.SECOND, 0);
        cN.set(Calendar.MILLISECOND, 0);
        int nH = cN.get(Calendar.HOUR_OF_DAY);
        int nM = cN.get(Calendar.MINUTE);
        int nt = (int) (cN.getTimeInMillis() / 1000);

        Calendar csStart = getStartCalendar();
        csStart.set(Calendar.SECOND, 0);
        csStart.set(Calendar.MILLISECOND, 0);

        int sH = csStart.get(Calendar.HOUR_OF_DAY);
        int sM = csStart.get(Calendar.MINUTE);
        int st = (int) (csStart.getTimeInMillis() / 1000);

        Calendar csEnd = getEndCalendar();
        csEnd.set(Calendar.SECOND, 0);
        csEnd.set(Calendar.MILLISECOND, 0);

        int eH = csEnd.get(Calendar.HOUR_OF_DAY);
        int eM = csEnd.get(Calendar.MINUTE);
        int et = (int) (csEnd.getTimeInMillis() / 1000);

        LogUtil.log(TAG + " isNowInMonitor nH:" + nH + ",nM:" + nM+ ",nt:" + nt + ",sH:" + sH + ",sM:" + sM + ",st:" + st + ",eH:" + eH + ",eM:" + eM+ ",et:" + et);
        if (endHour < startHour) {
            if (nt >= st || nt <= et) {
                return true;
            }
        } else {

            if (nt >= st && nt <= et) {
                return true;
            }
        }
        return false;
    }

    /**
     * The start keeps today's date along with now's seconds, and the division cuts off the
     * fraction of a minute. Example: at 23:00 with a start of 22:00 the result is -60, which
     * becomes 1380.
     */
    public int getNowToStartIntervalMin() {
        long nowTime = System.currentTimeMillis();
        Calendar csStart = getStartCalendar();
        long startTime = csStart.getTimeInMillis();

        int min = (int) ((startTime - nowTime) / 1000 / 60);
        // 开始时间已过则算到第二天的开始时间
        return min < 0 ? min + 1440 : min;
    }

    public AutoStartClock(AutoStartClock clock) {
       copy(clock);
    }
    /**
     * deviceType is not copied.
     */
    public void copy(AutoStartClock clock){
        this.seqid = clock.seqid;
        this.flag = clock.flag;
        this.startHour = clock.startHour;
        this.startMinute = clock.startMinute;
        this.endHour = clock.endHour;
        this.endMinute = clock.endMinute;
        this.weekday = clock.weekday;
    }
    public AutoStartClock(int flag, int hour) {
        this(hour);
        this.flag = flag;
    }


    public int getWeekday() {
        return weekday;
    }
    
    /**
     * Each entry of w is expected to be 0 or 1, and w needs at least seven entries. w[0] becomes
     * the lowest bit. Example: {1,0,0,0,0,0,1} builds "01000001", which is 65.
     */
    public int getWeekday(byte[] w){
        StringBuilder sb = new StringBuilder("0");
        for (int i = 6; i >= 0; i--) {
            sb.append(w[i]);
        }
        return Integer.valueOf(sb.toString(), 2);
    }

    public void init() {
        seqid = 0;
        flag = 0;
        startHour = 22;//默认从22点开始
        startMinute = 0;//开始的分钟
        endHour = 7;//默认从7点结束
        endMinute = 0;//结束的分钟
        weekday = 127; //默认全部打开
    }

    /**
     * True when any weekday bit is set.
     */
    public boolean getWeek() {
        return weekday > 0 ? true : false;
    }

    /**
     * This overload compares only the start time. It is picked only when the argument's static
     * type is AutoStartClock, so collections that call equals(Object) never use it.
     */
    public boolean equals(AutoStartClock obj) {
        return startHour == obj.startHour && startMinute == obj.startMinute;
    }

    /**
     * The end time and deviceType are left out here, and hashCode leaves them out in the same way,
     * so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AutoStartClock cAutoStartClock = (AutoStartClock) o;

        if (seqid != cAutoStartClock.seqid) return false;
        if (flag != cAutoStartClock.flag) return false;
        if (startHour != cAutoStartClock.startHour) return false;
        if (startMinute != cAutoStartClock.startMinute) return false;
        if (weekday != cAutoStartClock.weekday) return false;
        return !(TAG != null ? !TAG.equals(cAutoStartClock.TAG) : cAutoStartClock.TAG != null);

    }

    @Override
    public int hashCode() {
        int result = TAG != null ? TAG.hashCode() : 0;
        result = 31 * result + (int) (seqid ^ (seqid >>> 32));
        result = 31 * result + flag;
        result = 31 * result + startHour;
        result = 31 * result + startMinute;
        result = 31 * result + weekday;
        return result;
    }

    @Override
    public String toString() {
        return "AutoStartClock{" +
                "seqid=" + seqid +
                ", flag=" + flag +
                ", startHour=" + startHour +
                ", startMinute=" + startMinute +
                ", weekday=" + weekday +
                ", endHour=" + endHour +
                ", endMinute=" + endMinute +
                ", deviceType=" + deviceType +
                '}';
    }
}
