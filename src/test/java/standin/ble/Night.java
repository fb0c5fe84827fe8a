/*
 * Stand-in for the Bluetooth devices (RestOn, SleepDot, Nox2 B, NoxSA B, mattress Bluetooth set-up), not the devices:
 * a stored record of a night, one point a minute, made up as a monitor would measure it. The sleeper lies awake a
 * while, then goes through cycles of about 90 minutes (light sleep, deep sleep mostly early in the night, REM longer
 * towards morning), wakes briefly now and then, may get up once, and lies awake a little before getting up. Heart
 * and breath rates follow the stage and drift slowly; movements are more frequent when awake or in light sleep.
 * RestOn points: breath rate, heart rate, status (RestonPacket.SleepStatusType: 0 normal, 2 breath pause, 4 body
 * movement, 5 out of bed, 6 turning over) and status value (the movement's size, or a pause's seconds); with the
 * room's temperature and humidity. SleepDot points: two acceleration features (the pillow's tilt, which jumps when
 * the sleeper turns and shifts a little with each movement) and an activity count.
 */
package standin.ble;

import java.util.Random;

public final class Night {

    /** Stop modes of a record: stopped from the app, or at the end of the configured time */
    public static final byte STOP_BY_APP = 0;
    public static final byte STOP_BY_TIME = 1;

    static final int OK = 0;
    static final int BREATH_PAUSE = 2;
    static final int BODY_MOVE = 4;
    static final int OUT_OF_BED = 5;
    static final int TURN_OVER = 6;

    /** Stages: awake, light, deep, REM */
    private static final int WAKE = 0;
    private static final int LIGHT = 1;
    private static final int DEEP = 2;
    private static final int REM = 3;

    public final int startTime;
    public final int timeStep = 60;
    public final int minutes;
    public final byte stopMode;
    public final int[] breath;
    public final int[] heart;
    public final int[] status;
    public final int[] statusValue;
    /** Room temperature (degrees C) and humidity (%) */
    public final int[] temperature;
    public final int[] humidity;
    /** SleepDot: two acceleration features and an activity count */
    public final int[] feature1;
    public final int[] feature2;
    public final int[] activity;

    private Night(int startTime, int minutes, byte stopMode) {
        this.startTime = startTime;
        this.minutes = minutes;
        this.stopMode = stopMode;
        breath = new int[minutes];
        heart = new int[minutes];
        status = new int[minutes];
        statusValue = new int[minutes];
        temperature = new int[minutes];
        humidity = new int[minutes];
        feature1 = new int[minutes];
        feature2 = new int[minutes];
        activity = new int[minutes];
    }

    /** A record of the given minutes from startTime (seconds), the same for the same seed */
    static Night madeUp(long seed, int startTime, int minutes, byte stopMode) {
        Random r = new Random(seed);
        // A negative length gives an empty record, and every array has one slot per minute.
        Night n = new Night(startTime, Math.max(0, minutes), stopMode);
        int[] stage = stages(r, n.minutes);
        // Only nights over four hours can get up, one in three of them, at a minute in the middle
        // third: for 480 minutes, between 160 and 319.
        int outAt = n.minutes > 240 && r.nextInt(3) == 0 ? n.minutes / 3 + r.nextInt(n.minutes / 3) : -1;
        // The time out of bed is 3 to 7 minutes.
        int outFor = 3 + r.nextInt(5);
        double heartBase = 56 + r.nextInt(9);
        double breathBase = 13 + r.nextInt(3);
        double heartDrift = 0;
        double breathDrift = 0;
        double temp = 23 + r.nextInt(3);
        double hum = 45 + r.nextInt(12);
        int tilt1 = 900 + r.nextInt(600);
        int tilt2 = 700 + r.nextInt(600);
        for (int m = 0; m < n.minutes; m++) {
            // Each drift keeps 95% of the last and adds noise, so it wanders but stays near zero:
            // about 1.9 bpm spread for heart and 0.6 for breath.
            heartDrift = heartDrift * 0.95 + r.nextGaussian() * 0.6;
            breathDrift = breathDrift * 0.95 + r.nextGaussian() * 0.2;
            // Temperature falls 0.004 degrees a minute in the first half and rises 0.003 in the
            // second, about -1 then +0.7 over 480 minutes.
            temp += (m < n.minutes / 2 ? -0.004 : 0.003) + r.nextGaussian() * 0.02;
            hum += r.nextGaussian() * 0.08;
            n.temperature[m] = (int) Math.round(temp);
            // Only the stored value is held to 25-80%; the running humidity may wander past it.
            n.humidity[m] = (int) Math.round(Math.max(25, Math.min(80, hum)));

            // Out of bed leaves breath, heart, status value and activity at zero and the pillow
            // still, and skips the rest of the minute.
            boolean out = outAt >= 0 && m >= outAt && m < outAt + outFor;
            if (out) {
                n.status[m] = OUT_OF_BED;
                n.feature1[m] = tilt1;
                n.feature2[m] = tilt2;
                continue;
            }
            int s = stage[m];
            double hr = heartBase + heartDrift + (s == WAKE ? 10 : s == REM ? 6 : s == DEEP ? -4 : 0);
            double br = breathBase + breathDrift + (s == WAKE ? 2 : s == REM ? 1.5 : s == DEEP ? -1 : 0);
            hr += r.nextGaussian() * (s == REM ? 3 : s == DEEP ? 1 : 2);
            br += r.nextGaussian() * (s == REM ? 1 : s == DEEP ? 0.3 : 0.6);
            n.heart[m] = (int) Math.max(40, Math.min(110, Math.round(hr)));
            n.breath[m] = (int) Math.max(8, Math.min(26, Math.round(br)));

            // The chances per minute are awake 5% turn and 30% move, light 3% and 7%, REM 0.5% and
            // 4%, deep 0.5% and 1%. One draw picks at most one.
            double move = s == WAKE ? 0.3 : s == LIGHT ? 0.07 : s == REM ? 0.04 : 0.01;
            double turn = s == WAKE ? 0.05 : s == LIGHT ? 0.03 : 0.005;
            double u = r.nextDouble();
            if (u < turn) {
                n.status[m] = TURN_OVER;
                n.statusValue[m] = 5 + r.nextInt(6);
                // A turn moves each tilt 120 to 319 either way, then holds it within 200-2400.
                tilt1 += (r.nextBoolean() ? 1 : -1) * (120 + r.nextInt(200));
                tilt2 += (r.nextBoolean() ? 1 : -1) * (120 + r.nextInt(200));
                tilt1 = Math.max(200, Math.min(2400, tilt1));
                tilt2 = Math.max(200, Math.min(2400, tilt2));
                n.activity[m] = 30 + r.nextInt(25);
            } else if (u < turn + move) {
                n.status[m] = BODY_MOVE;
                n.statusValue[m] = 1 + r.nextInt(5);
                tilt1 += r.nextInt(41) - 20;
                tilt2 += r.nextInt(41) - 20;
                n.activity[m] = 12 + r.nextInt(20);
            } else if ((s == LIGHT || s == DEEP) && r.nextDouble() < 0.004) {
                n.status[m] = BREATH_PAUSE;
                n.statusValue[m] = 10 + r.nextInt(8);
                n.activity[m] = r.nextInt(3);
            } else {
                n.activity[m] = s == WAKE ? 3 + r.nextInt(8) : s == DEEP ? r.nextInt(2) : r.nextInt(4);
            }
            // The -2 to 2 noise is for this minute only, and the tilt keeps no trace of it.
            n.feature1[m] = tilt1 + r.nextInt(5) - 2;
            n.feature2[m] = tilt2 + r.nextInt(5) - 2;
        }
        return n;
    }

    /** The stage of each minute */
    private static int[] stages(Random r, int minutes) {
        int[] stage = new int[minutes];
        // The first 8 to 27 minutes and the last 4 to 15 stay awake (stage 0), and both are cut to
        // fit short records.
        int latency = Math.min(minutes, 8 + r.nextInt(20));
        int getUp = Math.min(minutes - latency, 4 + r.nextInt(12));
        int m = latency;
        int cycle = 0;
        int sleepEnd = minutes - getUp;
        // Each pass advances at least five minutes (light/2) until the end, so the loop ends.
        while (m < sleepEnd) {
            int length = 80 + r.nextInt(25);
            // Deep sleep is 30-39 minutes in the first two cycles, 13-22 in the third, then 5-10.
            int deep = Math.max(5, (cycle < 2 ? 35 : cycle < 3 ? 18 : 6) + r.nextInt(10) - 5);
            // REM grows 7 minutes a cycle from 8-13, but never past half the cycle.
            int rem = Math.min(length / 2, 8 + cycle * 7 + r.nextInt(6));
            // Light sleep has at least 10 minutes, so a cycle may run past its length; it is split
            // around the deep part.
            int light = Math.max(10, length - deep - rem);
            m = fill(stage, m, sleepEnd, LIGHT, light / 2);
            m = fill(stage, m, sleepEnd, DEEP, deep);
            m = fill(stage, m, sleepEnd, LIGHT, light - light / 2);
            m = fill(stage, m, sleepEnd, REM, rem);
            // One cycle in three ends with 1 to 3 minutes awake.
            if (r.nextInt(3) == 0) {
                m = fill(stage, m, sleepEnd, WAKE, 1 + r.nextInt(3));
            }
            cycle++;
        }
        return stage;
    }

    /**
     * This fills up to count minutes but not past end, and returns where it stopped, so the last
     * cycle is cut at the get-up time.
     */
    private static int fill(int[] stage, int from, int end, int value, int count) {
        int to = Math.min(end, from + count);
        for (int i = from; i < to; i++) {
            stage[i] = value;
        }
        return to;
    }
}
