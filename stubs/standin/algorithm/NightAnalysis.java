/* Stand-in for the maker's native sleep-analysis library "algorithm": not the maker's algorithm: plain arithmetic so
 * the app's code runs. This part turns a night of one-minute points (in bed or not, moving or not) into sleep stages,
 * times asleep and awake, stage shares and the score's deductions, for the RestOn, phone and SleepDot analyses. */
package standin.algorithm;

final class NightAnalysis {

    /** Stage codes, as the reports draw them: 0 awake, 1 light, 2 middle (REM), 3 deep. */
    static final byte WAKE = 0;
    static final byte LIGHT = 1;
    static final byte MIDDLE = 2;
    static final byte DEEP = 3;

    /** Minutes lying still in bed after which one counts as asleep. */
    static final int QUIET_TO_SLEEP = 5;
    /** Minutes after the last movement: light sleep below the first, middle below the second, deep after. */
    static final int QUIET_FOR_MIDDLE = 10;
    static final int QUIET_FOR_DEEP = 20;
    /** Moving minutes among the five around a minute that make it an awake minute. */
    static final int MOVES_FOR_WAKE = 3;

    /** Sleep events per minute (bits). */
    static final short EVENT_MOVE = 1;
    static final short EVENT_ABSENT = 2;
    static final short EVENT_ASLEEP = 4;
    static final short EVENT_AWAKE = 8;

    final int n;
    final byte[] stages;
    final float[] curve;
    final short[] events;
    /** First minute asleep (minutes from the start to falling asleep); n when never asleep. */
    int onset;
    /** First minute awake after the last minute asleep; n when asleep to the end. */
    int wakeUp;
    int wakeMins, lightMins, middleMins, deepMins;
    /** Awake minutes and awakenings between falling asleep and waking up. */
    int wakeInSleepMins, wakeTimes;
    int moveMins;
    int deepPerc, middlePerc, lightPerc, wakePerc;
    /** Minutes asleep (light, middle and deep) and their share of the whole record in percent. */
    int sleepMins, efficiency;
    /** Body-move level as the reports name it: -2 very still .. 2 very restless. */
    int motionLevel;

    /**
     * @param present  per minute: someone in bed (or no way to tell)
     * @param moving   per minute: a movement
     * @param heart    per minute heart rate (1..254 valid) or null; a deep minute with a rate well above the night's
     *                 average counts as middle sleep
     * @param avgHeart the night's average heart rate
     */
    NightAnalysis(boolean[] present, boolean[] moving, int[] heart, int avgHeart) {
        n = present.length;
        stages = new byte[n];
        curve = new float[n];
        events = new short[n];

        int quiet = 0;
        int firstQuiet = n;
        for (int m = 0; m < n; m++) {
            quiet = present[m] && !moving[m] ? quiet + 1 : 0;
            if (quiet == QUIET_TO_SLEEP) {
                firstQuiet = m + 1;
                break;
            }
        }
        int lastActive = -1;
        for (int m = 0; m < n; m++) {
            if (!present[m] || moving[m]) {
                lastActive = m;
            }
            if (moving[m]) {
                moveMins++;
                events[m] |= EVENT_MOVE;
            }
            if (!present[m]) {
                events[m] |= EVENT_ABSENT;
            }
            if (m < firstQuiet || !present[m] || movesAround(moving, m) >= MOVES_FOR_WAKE) {
                stages[m] = WAKE;
                continue;
            }
            int still = m - lastActive;
            byte stage = still < QUIET_FOR_MIDDLE ? LIGHT : still < QUIET_FOR_DEEP ? MIDDLE : DEEP;
            if (stage == DEEP && heart != null && heart[m] > 0 && heart[m] < 255 && heart[m] > avgHeart + 5) {
                stage = MIDDLE;
            }
            stages[m] = stage;
        }

        onset = n;
        wakeUp = n;
        for (int m = 0; m < n; m++) {
            if (stages[m] != WAKE) {
                onset = m;
                break;
            }
        }
        if (onset < n) {
            int last = n - 1;
            while (stages[last] == WAKE) {
                last--;
            }
            wakeUp = last + 1;
            events[onset] |= EVENT_ASLEEP;
            events[Math.min(wakeUp, n - 1)] |= EVENT_AWAKE;
        }

        boolean awake = false;
        for (int m = 0; m < n; m++) {
            switch (stages[m]) {
                case LIGHT: lightMins++; break;
                case MIDDLE: middleMins++; break;
                case DEEP: deepMins++; break;
                default: wakeMins++; break;
            }
            boolean inSleep = m >= onset && m < wakeUp;
            if (inSleep && stages[m] == WAKE) {
                wakeInSleepMins++;
                if (!awake) {
                    wakeTimes++;
                }
            }
            awake = stages[m] == WAKE;
            curve[m] = 1 - averageLevel(m);
        }
        sleepMins = lightMins + middleMins + deepMins;
        efficiency = n == 0 ? 0 : sleepMins * 100 / n;

        int[] perc = percents(new int[]{deepMins, middleMins, lightMins, wakeMins}, n);
        deepPerc = perc[0];
        middlePerc = perc[1];
        lightPerc = perc[2];
        wakePerc = perc[3];

        int movesPerHour = n == 0 ? 0 : moveMins * 60 / n;
        motionLevel = movesPerHour < 2 ? -2 : movesPerHour < 5 ? -1 : movesPerHour < 10 ? 0 : movesPerHour < 20 ? 1 : 2;
    }

    int latency() {
        return onset;
    }

    /** Minutes from falling asleep to waking up. */
    int sleepPeriod() {
        return wakeUp - onset;
    }

    /** Minutes in bed after waking up. */
    int getUpMins() {
        return n - wakeUp;
    }

    // deductions of the score, each in points

    /** Sleep time: negative when too short (under 6 h), positive when too long (over 9 h). */
    int sleepTimeMark() {
        if (sleepMins < 360) {
            return -Math.min(15, (360 - sleepMins + 29) / 30);
        }
        if (sleepMins > 540) {
            return Math.min(5, (sleepMins - 540 + 29) / 30);
        }
        return 0;
    }

    /** Falling asleep in more than 30 minutes. */
    int latencyMark() {
        return onset > 30 ? Math.min(10, (onset - 30 + 9) / 10) : 0;
    }

    /** Waking more than twice. */
    int wakeTimesMark() {
        return wakeTimes > 2 ? Math.min(10, 2 * (wakeTimes - 2)) : 0;
    }

    /** Sleep efficiency under 85 %. */
    int efficiencyMark() {
        return efficiency < 85 ? Math.min(10, (85 - efficiency + 2) / 3) : 0;
    }

    /** Deep sleep under 20 % of the night. */
    int deepMark() {
        return deepPerc < 20 ? Math.min(10, (20 - deepPerc + 1) / 2) : 0;
    }

    /** Restless nights. */
    int motionMark() {
        return motionLevel == 2 ? 5 : motionLevel == 1 ? 2 : 0;
    }

    /** The score: 100 less the deductions, 0 for a night without sleep. */
    short score(int deductions) {
        return (short) (sleepMins == 0 ? 0 : Math.max(0, Math.min(100, 100 - deductions)));
    }

    private static int movesAround(boolean[] moving, int m) {
        int count = 0;
        for (int i = Math.max(0, m - 2); i <= Math.min(moving.length - 1, m + 2); i++) {
            if (moving[i]) {
                count++;
            }
        }
        return count;
    }

    /** Average stage level of the five minutes around a minute (a smoothed sleep depth, 0 awake .. 3 deep). */
    private float averageLevel(int m) {
        int sum = 0;
        int count = 0;
        for (int i = Math.max(0, m - 2); i <= Math.min(n - 1, m + 2); i++) {
            sum += stages[i];
            count++;
        }
        return (float) sum / count;
    }

    /** Shares in whole percent that add up to 100 (largest remainders get the spare points); all 0 when total is 0. */
    static int[] percents(int[] parts, int total) {
        int[] perc = new int[parts.length];
        if (total <= 0) {
            return perc;
        }
        int sum = 0;
        for (int i = 0; i < parts.length; i++) {
            perc[i] = parts[i] * 100 / total;
            sum += perc[i];
        }
        while (sum < 100) {
            int best = 0;
            long bestRest = -1;
            for (int i = 0; i < parts.length; i++) {
                long rest = (long) parts[i] * 100 - (long) perc[i] * total;
                if (rest > bestRest) {
                    bestRest = rest;
                    best = i;
                }
            }
            perc[best]++;
            sum++;
        }
        return perc;
    }
}
