/*
 * Turns epoch times into calendar fields and display strings for a zone given as hours of UTC
 * offset. calendarOf builds every calendar here. It maps the offset to a fixed SimpleTimeZone, or
 * to the device zone when the value is outside ±24, and sets the week rules, so every week number
 * pairs with getWeekYear. Methods that place a record on a day first subtract DAY_START_SECONDS,
 * and any new date derivation must apply the same shift to stay consistent. Other helpers convert
 * between 12- and 24-hour clocks and format report dates in the current language.
 */
package com.renledex.xiangshui.utils;

import com.renledex.xiangshui.SleepaceApplication;
import android.content.Context;
import android.text.format.DateFormat;

import com.renledex.xiangshui.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * 时间工具。
 * <p>
 * 时区参数 timezone 以小时计（可为 8、5.5、-3.5 等，即记录时的 UTC 偏移，已含夏令时）；
 * -100 表示手机当前时区。
 * <p>
 * 周从周一开始（周一为一周第 1 天），第一周至少含 4 天（ISO 周）；周号与周所属年（weekYear）配对。
 * <p>
 * 报告按“睡眠日”归属：一天从早上 6 点开始，0 点到 6 点之间开始的睡眠属于前一天
 * （与日期对话框的“今天”、好友报告的日期一致）。
 */
public class TimeUtill {

    /** 表示手机当前时区的时区参数 */
    private static final float LOCAL_TIMEZONE = -100;

    /** 睡眠日从 6 点开始：归属日期前先减去的秒数 */
    private static final int DAY_START_SECONDS = 6 * 60 * 60;

    private static final long HOUR_MILLIS = 60 * 60 * 1000L;

    /**
     * 时区参数对应的 TimeZone：-100（或超出 ±24 小时）为手机当前时区，否则为固定偏移
     *
     * @param dstMillis 另加的夏令时偏移（毫秒），只用于固定偏移
     */
    private static TimeZone zoneOf(float timezone, int dstMillis) {
        // Any value beyond ±24, not only -100, falls back to the device zone, which keeps its own
        // daylight saving rules. The fixed zone has none.
        if (timezone < -24 || timezone > 24) {
            return TimeZone.getDefault();
        }
        // For example, 5.5 gives 19,800,000 ms. Math.round keeps fractional offsets such as -3.5
        // exact.
        return new SimpleTimeZone(Math.round(timezone * HOUR_MILLIS) + dstMillis, "GMT");
    }

    private static Calendar calendarOf(float timezone, int dstMillis) {
        Calendar c = new GregorianCalendar(zoneOf(timezone, dstMillis));
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(4);
        return c;
    }

    /**
     * 指定时区的当前时间（周一为一周第一天）
     */
    public static Calendar getCalendar(float timezone) {
        return calendarOf(timezone, 0);
    }

    /**
     * 以 getCalendar((int) timezone) 取日历时被截掉的半小时等时区零头（毫秒），-100 时为 0
     */
    public static long getDst(float timezone) {
        if (timezone < -24 || timezone > 24) {
            return 0;
        }
        // 5.5 gives 0.5 h, which is 1,800,000 ms. -3.5 gives -1,800,000, because the int cast
        // truncates toward zero.
        return Math.round((timezone - (int) timezone) * HOUR_MILLIS);
    }

    /** 手机当前时区（小时，含夏令时） */
    public static float getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // getOffset at the current instant includes daylight saving, so a zone at +1 in summer
        // time gives 2.0.
        return tz.getOffset(System.currentTimeMillis()) / (float) HOUR_MILLIS;
    }

    /** 手机当前时区的标准偏移（小时，不含夏令时） */
    public static float getTimeZoneRaw() {
        return TimeZone.getDefault().getRawOffset() / (float) HOUR_MILLIS;
    }

    /** 当前时间（秒） */
    public static int getCurrentTimeInt() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static long second2Millis(int seconds) {
        // 1000L makes the product a long, so large second counts do not overflow int.
        return seconds * 1000L;
    }

    public static int Millis2Second(long millis) {
        return (int) (millis / 1000);
    }

    /** 手机是否使用 24 小时制 */
    public static boolean HourIs24() {
        return DateFormat.is24HourFormat(SleepaceApplication.getInstance());
    }

    /** 24 小时制的小时转 12 小时制：0 点为 12，13 点为 1 */
    public static int getHour12(int hour24) {
        // 0 gives 12, 12 gives 12, and 23 gives 11.
        int h = hour24 % 12;
        return h == 0 ? 12 : h;
    }

    /**
     * 12 小时制转 24 小时制
     *
     * @param hour12 1-12
     * @param minute 分钟
     * @param amPm   0 上午，1 下午
     */
    public static int getHour24(int hour12, int minute, int amPm) {
        // Hour 12 maps to 0 first, so 12 AM gives 0 and 12 PM gives 12.
        int h = hour12 % 12;
        if (amPm == 1) {
            h += 12;
        }
        return h % 24;
    }

    /** 同 getHour24(int, int, int)，用于 byte 存放的时间 */
    public static byte getHour24(int hour12, byte minute, int amPm) {
        // The cast back to byte is exact because the result is 0-23.
        return (byte) getHour24(hour12, (int) minute, amPm);
    }

    /** 是否上午（0:00-11:59） */
    public static boolean isAM(int hour, int minute) {
        return hour < 12;
    }

    /** 两位数的分钟（或小时），如 05 */
    public static String formatMinute(int minute) {
        return StringUtil.DF_2.format(minute);
    }

    /** HH:mm，如 07:05 */
    public static String formatMinute(int hour, int minute) {
        return StringUtil.DF_2.format(hour) + ":" + StringUtil.DF_2.format(minute);
    }

    /** 音乐时长（秒）转 mm:ss */
    public static String formatMusicTime(int seconds) {
        // 125 gives 02:05. Minute counts above 99 print with more digits, such as 100:00.
        return StringUtil.DF_2.format(seconds / 60) + ":" + StringUtil.DF_2.format(seconds % 60);
    }

    /**
     * 时刻在指定时区的显示：[0] 为时间，[1] 为上午/下午。
     * 24 小时制时为 {"HH:mm", ""}，12 小时制时为 {"h:mm", "AM"/"PM"}
     */
    public static String[] GetTimeStrByMill(long millis, float timezone, int dstMillis) {
        Calendar c = calendarOf(timezone, dstMillis);
        c.setTimeInMillis(millis);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // The device's 24-hour setting is read on every call.
        if (HourIs24()) {
            return new String[]{formatMinute(hour, minute), ""};
        }
        Context ctx = SleepaceApplication.getInstance();
        String amPm = ctx.getString(isAM(hour, minute) ? R.string.am : R.string.pm);
        // The 12-hour form does not pad the hour, so 13:05 gives "1:05" with the PM string.
        return new String[]{getHour12(hour) + ":" + StringUtil.DF_2.format(minute), amPm};
    }

    /** 时刻（秒）在指定时区的 {时, 分} */
    public static int[] int2HMInt(int seconds, float timezone, int dstMillis) {
        Calendar c = calendarOf(timezone, dstMillis);
        c.setTimeInMillis(second2Millis(seconds));
        return new int[]{c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
    }

    /**
     * 睡眠记录的日期信息（按睡眠日归属）：{年, 月(1-12), 周, 日, 周所属年}
     *
     * @param startTime 开始时间（秒）
     * @param timezone  记录的时区
     */
    public static short[] getSleepTimeInfo(int startTime, float timezone) {
        Calendar c = calendarOf(timezone, 0);
        // A start at 03:00 local time shifts to 21:00 of the previous day and takes that day's
        // date. A start at 06:00 keeps its own date.
        c.setTimeInMillis(second2Millis(startTime - DAY_START_SECONDS));
        return new short[]{(short) c.get(Calendar.YEAR), (short) (c.get(Calendar.MONTH) + 1),
                (short) c.get(Calendar.WEEK_OF_YEAR), (short) c.get(Calendar.DAY_OF_MONTH),
                (short) ((GregorianCalendar) c).getWeekYear()};
    }

    /** 当前睡眠日的日期信息，同 getSleepTimeInfo */
    public static short[] getCurrentTimeInfo() {
        // LOCAL_TIMEZONE makes calendarOf use the device zone.
        return getSleepTimeInfo(getCurrentTimeInt(), LOCAL_TIMEZONE);
    }

    /** 当前睡眠日所在的周：周所属年 * 100 + 周号 */
    public static int CurrentWeek(float timezone) {
        Calendar c = calendarOf(timezone, 0);
        c.setTimeInMillis(second2Millis(getCurrentTimeInt() - DAY_START_SECONDS));
        // The result is the week-year times 100 plus the week, so week 5 of week-year Y encodes as
        // Y*100+5. getWeekDate reads this encoding back.
        return ((GregorianCalendar) c).getWeekYear() * 100 + c.get(Calendar.WEEK_OF_YEAR);
    }

    /** 一年（周所属年）的周数，52 或 53 */
    public static int GetWeeksInYear(short year) {
        GregorianCalendar c = (GregorianCalendar) calendarOf(LOCAL_TIMEZONE, 0);
        c.clear();
        // clear() drops the current time first. Setting the Monday of week 1 puts the calendar in
        // that week-year, so getWeeksInWeekYear counts that year's weeks.
        c.setWeekDate(year, 1, Calendar.MONDAY);
        return c.getWeeksInWeekYear();
    }

    /**
     * 记录属于睡眠日的星期几：周一为 1 ... 周日为 7
     *
     * @param millis   开始时间（毫秒）
     * @param timezone 记录的时区
     * @param timeStep 记录的采样间隔（不影响日期）
     */
    public static int getCurrentWeek(long millis, float timezone, int timeStep) {
        Calendar c = calendarOf(timezone, 0);
        // Uses the same six-hour shift as getSleepTimeInfo, so a sleep starting at 02:00 on a
        // Tuesday returns 1, for Monday.
        c.setTimeInMillis(millis - DAY_START_SECONDS * 1000L);
        return getWeekIndex(c) + 1;
    }

    /**
     * 周图的纵坐标：时刻在当天的小时数（带小数）；时刻已到睡眠日的次日时加 24，使一晚的睡眠连续
     *
     * @param millis   时刻（毫秒）
     * @param day      睡眠日是星期几（周一为 1，见 getCurrentWeek）
     * @param timezone 记录的时区
     * @param timeStep 记录的采样间隔（不影响时刻）
     */
    public static double getHoursByTime(long millis, int day, float timezone, int timeStep) {
        Calendar c = calendarOf(timezone, 0);
        c.setTimeInMillis(millis);
        double hour = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0 + c.get(Calendar.SECOND) / 3600.0;
        // Compares the unshifted weekday with the sleep day. With sleep day Monday (1), 01:30 on
        // Tuesday gives 25.5, while 23:00 on Monday stays 23.
        if (getWeekIndex(c) + 1 != day) {
            hour += 24;
        }
        return hour;
    }

    /** 记录属于睡眠日的日（1-31） */
    public static int getMontyDayByTime(long millis, float timezone, int dstMillis) {
        Calendar c = calendarOf(timezone, dstMillis);
        // Uses the same six-hour shift, so a start at 02:00 on the 10th returns 9.
        c.setTimeInMillis(millis - DAY_START_SECONDS * 1000L);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /** 星期在一周中的序号：周一为 0 ... 周日为 6（与闹钟重复标记的位一致） */
    public static int getWeekIndex(Calendar calendar) {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Adding 5 and taking mod 7 maps Monday (2)
        // to 0 and Sunday (1) to 6.
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /** 时刻（秒）所在的月：年 * 100 + 月(1-12) */
    public static int Second2Month(int seconds, float timezone, int dstMillis) {
        Calendar c = calendarOf(timezone, dstMillis);
        c.setTimeInMillis(second2Millis(seconds));
        // MONTH is 0-based, so March adds 3 to the year times 100.
        return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
    }

    /** 时刻加减若干个月后的时刻（毫秒） */
    public static long MonthAdd(long millis, int months, float timezone, int dstMillis) {
        Calendar c = calendarOf(timezone, dstMillis);
        c.setTimeInMillis(millis);
        // Calendar.add clamps the day to the target month's length, so the 31st plus one month
        // lands on the 30th when that month has 30 days.
        c.add(Calendar.MONTH, months);
        return c.getTimeInMillis();
    }

    /** 月份名称，month 为 0-11 */
    public static String getMonthName(Context context, int month) {
        Locale locale = context.getResources().getConfiguration().locale;
        // The resource configuration's locale is used so the name follows the app's language, with
        // the default locale when it is null.
        return new DateFormatSymbols(locale == null ? Locale.getDefault() : locale).getMonths()[month];
    }

    /** 日报日期：yyyy-MM-dd */
    public static String getDayDate(int seconds, float timezone) {
        Calendar c = calendarOf(timezone, 0);
        c.setTimeInMillis(second2Millis(seconds));
        return dateString(c);
    }

    /**
     * 周报日期：该周周一到周日，如 2018-03-05~03-11
     *
     * @param week 周所属年 * 100 + 周号
     */
    public static String getWeekDate(Context context, int week) {
        GregorianCalendar c = (GregorianCalendar) calendarOf(LOCAL_TIMEZONE, 0);
        c.clear();
        // week / 100 and week % 100 undo the CurrentWeek encoding.
        c.setWeekDate(week / 100, week % 100, Calendar.MONDAY);
        String start = dateString(c);
        // Only the start date carries the year, even when the week ends in the next year.
        c.add(Calendar.DAY_OF_MONTH, 6);
        return start + "~" + StringUtil.DF_2.format(c.get(Calendar.MONTH) + 1) + "-"
                + StringUtil.DF_2.format(c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 月报日期：简体中文为 2018-03，其它语言为 “March 2018”
     *
     * @param month 年 * 100 + 月(1-12)
     */
    public static String getMonthDate(Context context, int month) {
        int year = month / 100;
        int m = month % 100;
        if (LanguageUtil.isSimpleChinese()) {
            return year + "-" + StringUtil.DF_2.format(m);
        }
        // m - 1 turns the 1-12 month into the 0-11 index that getMonthName expects.
        return getMonthName(context, m - 1) + " " + year;
    }

    private static String dateString(Calendar c) {
        // Uses the calendar's own zone, so the caller must have built it with the right zone.
        return c.get(Calendar.YEAR) + "-" + StringUtil.DF_2.format(c.get(Calendar.MONTH) + 1) + "-"
                + StringUtil.DF_2.format(c.get(Calendar.DAY_OF_MONTH));
    }
}
