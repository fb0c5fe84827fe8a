/*
 * Checks TimeUtill's formatting and date arithmetic at fixed instants. Each instant is built by
 * sec from a local date-time and a time-zone offset in hours, mostly UTC+8, so results do not
 * depend on the machine's zone. The tests cover zero-padded clock strings, 12/24-hour conversion,
 * Monday-first week indexes, sleep records whose day boundary is 06:00, ISO week numbering, and
 * offsets with half hours.
 */
package com.renledex.xiangshui.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;

import org.junit.Test;

/**
 * The time formats and date rules that alarms, device settings and reports rest on: "HH:mm" strings sent to
 * the server and parsed back, 12/24-hour conversions of the pickers, Monday-first week days (alarm repeat
 * bits), and the report day, which starts at 06:00, with ISO weeks paired with their week-year.
 */
public class TimeFormatTest {

    private static final float TZ = 8f;

    /**
     * Turns an offset in hours into seconds, so 8 becomes 28800 and 5.5 becomes 19800, and returns
     * epoch seconds as an int.
     */
    private static int sec(String localTime, float timezone) {
        return (int) LocalDateTime.parse(localTime).toEpochSecond(ZoneOffset.ofTotalSeconds((int) (timezone * 3600)));
    }

    @Test
    public void hoursAndMinutesAreTwoDigitsAndParseBack() {
        String s = TimeUtill.formatMinute(7, 5);
        assertEquals("07:05", s);
        // The two-digit fields must parse back to the numbers they came from.
        assertEquals(7, Byte.parseByte(s.split(":")[0]));    // as JsonParser.parseNoxInfo reads "sleepStarttime"
        assertEquals(5, Byte.parseByte(s.split(":")[1]));
        assertEquals("09", TimeUtill.formatMinute(9));
        // 187 seconds is 3 minutes 7 seconds.
        assertEquals("03:07", TimeUtill.formatMusicTime(187));
        assertEquals("00", StringUtil.DF_2.format(0));
    }

    @Test
    public void twelveHourClockConversions() {
        // Both midnight (0) and noon (12) show as 12 on a 12-hour dial.
        assertEquals(12, TimeUtill.getHour12(0));
        assertEquals(12, TimeUtill.getHour12(12));
        assertEquals(1, TimeUtill.getHour12(13));
        assertTrue(TimeUtill.isAM(11, 59));
        assertFalse(TimeUtill.isAM(12, 0));
        // The third argument is 0 for AM and 1 for PM: 12 AM gives 0, 12 PM gives 12, and 1:30 PM
        // gives 13.
        assertEquals(0, TimeUtill.getHour24(12, 0, 0));
        assertEquals(12, TimeUtill.getHour24(12, 0, 1));
        assertEquals(13, TimeUtill.getHour24(1, 30, 1));
        assertEquals((byte) 23, TimeUtill.getHour24(11, (byte) 0, 1));
    }

    @Test
    public void weekIndexIsMondayFirstLikeTheAlarmRepeatBits() {
        Calendar c = TimeUtill.getCalendar(TZ);
        c.setTimeInMillis(sec("2018-03-05T10:00", TZ) * 1000L);   // a Monday
        assertEquals(0, TimeUtill.getWeekIndex(c));
        c.setTimeInMillis(sec("2018-03-11T10:00", TZ) * 1000L);   // a Sunday
        assertEquals(6, TimeUtill.getWeekIndex(c));
        assertEquals(Calendar.MONDAY, c.getFirstDayOfWeek());
    }

    @Test
    public void aSleepBelongsToTheDayThatStartsAtSixInTheMorning() {
        // The fields read as year, month, ISO week, day of month, week-year. 23:10 on the 5th and
        // 01:30 on the 6th both belong to Monday the 5th.
        assertArrayEquals(new short[]{2018, 3, 10, 5, 2018}, TimeUtill.getSleepTimeInfo(sec("2018-03-05T23:10", TZ), TZ));
        assertArrayEquals(new short[]{2018, 3, 10, 5, 2018}, TimeUtill.getSleepTimeInfo(sec("2018-03-06T01:30", TZ), TZ));
        // 05:00 is before the 06:00 boundary, so it counts as Sunday the 4th, the last day of ISO
        // week 9.
        assertArrayEquals(new short[]{2018, 3, 9, 4, 2018}, TimeUtill.getSleepTimeInfo(sec("2018-03-05T05:00", TZ), TZ));
        assertEquals(1, TimeUtill.getCurrentWeek(sec("2018-03-06T01:30", TZ) * 1000L, TZ, 60));
        assertEquals(5, TimeUtill.getMontyDayByTime(sec("2018-03-06T01:30", TZ) * 1000L, TZ, 0));
    }

    @Test
    public void weeksAreIsoWeeksOfTheirWeekYear() {
        // 1 January 2021 lies in ISO week 53 of week-year 2020, which is why the week-year is a
        // separate field.
        assertArrayEquals(new short[]{2021, 1, 53, 1, 2020}, TimeUtill.getSleepTimeInfo(sec("2021-01-01T23:00", TZ), TZ));
        assertEquals(53, TimeUtill.GetWeeksInYear((short) 2020));
        assertEquals(52, TimeUtill.GetWeeksInYear((short) 2018));
        // 201810 means year 2018, week 10, which runs from Monday 5 March to Sunday 11 March.
        assertEquals("2018-03-05~03-11", TimeUtill.getWeekDate(null, 201810));
    }

    @Test
    public void timesAreShownInTheRecordsTimeZone() {
        int midnightUtc = sec("2018-03-05T00:00", 0f);
        // Midnight UTC at UTC+5:30 is 05:30 local time.
        assertArrayEquals(new int[]{5, 30}, TimeUtill.int2HMInt(midnightUtc, 5.5f, 0));
        assertEquals("2018-03-05", TimeUtill.getDayDate(midnightUtc, 5.5f));
        assertEquals(201803, TimeUtill.Second2Month(midnightUtc, 5.5f, 0));
        // The half hour of a 5.5-hour offset comes back as 1,800,000 ms, and an out-of-range
        // offset gives 0.
        assertEquals(30 * 60 * 1000L, TimeUtill.getDst(5.5f));
        assertEquals(0, TimeUtill.getDst(-100));
    }

    @Test
    public void weekGraphHoursRunPastMidnightForTheSameNight() {
        assertEquals(23.5, TimeUtill.getHoursByTime(sec("2018-03-05T23:30", TZ) * 1000L, 1, TZ, 60), 1e-9);
        // 07:00 the next morning counts as 24 + 7 = 31 hours, which keeps one night on a single
        // axis.
        assertEquals(31.0, TimeUtill.getHoursByTime(sec("2018-03-06T07:00", TZ) * 1000L, 1, TZ, 60), 1e-9);
    }
}
