/*
 * Stand-in for the app's socket server and the Wi-Fi devices behind it (not the maker's server or devices): what a
 * monitoring device (Wi-Fi mattress, Z6, the monitor a Nox hosts) measures, made up: heart rate 55-70 and breath rate
 * 12-18 that drift slowly around values which wander themselves, now and then a body movement or a turn, and a whole
 * night of one-minute points with sleep cycles (light, deep, REM, short awakenings) for the stored records.
 */
package standin.socket;

import java.util.Random;

final class Vitals {

    /** Status codes of a point (RestonPacket.SleepStatusType): 0 normal, 4 body movement, 6 turning over */
    static final byte OK = 0;
    static final byte BODY_MOVE = 4;
    static final byte TURN_OVER = 6;

    /** Sleep stages as the reports draw them: 0 awake, 1 light, 2 REM, 3 deep */
    static final byte WAKE = 0;
    static final byte LIGHT = 1;
    static final byte REM = 2;
    static final byte DEEP = 3;

    private final Random random;
    private double heart = 63;
    private double breath = 15;
    private double heartTarget = 63;
    private double breathTarget = 15;

    Vitals(long seed) {
        random = new Random(seed);
        heartTarget = heart = 58 + random.nextInt(9);
        breathTarget = breath = 13 + random.nextInt(4);
    }

    /** One point: {heart, breath, status, movement strength 0-100} */
    int[] next() {
        return next(LIGHT);
    }

    /** One point of a minute in the given stage: slower in deep sleep, faster and restless awake */
    int[] next(byte stage) {
        heartTarget = clamp(heartTarget + random.nextGaussian() * 0.4, 57, 68);
        breathTarget = clamp(breathTarget + random.nextGaussian() * 0.15, 12.5, 17.5);
        double stageHeart = stage == DEEP ? -3 : stage == REM ? 2 : stage == WAKE ? 3 : 0;
        double stageBreath = stage == DEEP ? -1 : stage == REM ? 0.8 : stage == WAKE ? 1 : 0;
        heart += (heartTarget + stageHeart - heart) * 0.15 + random.nextGaussian() * 0.6;
        breath += (breathTarget + stageBreath - breath) * 0.15 + random.nextGaussian() * 0.25;
        heart = clamp(heart, 55, 70);
        breath = clamp(breath, 12, 18);
        double moveChance = stage == WAKE ? 0.3 : stage == LIGHT ? 0.06 : stage == REM ? 0.03 : 0.005;
        byte status = OK;
        int strength = 0;
        if (random.nextDouble() < moveChance) {
            status = random.nextInt(4) == 0 ? TURN_OVER : BODY_MOVE;
            strength = 20 + random.nextInt(60);
        }
        return new int[]{(int) Math.round(heart), (int) Math.round(breath), status, strength};
    }

    /**
     * The stages of a night of n minutes: awake until falling asleep (12-25 minutes), then 90-minute cycles of light,
     * deep (less deep later in the night), light and REM sleep, a few short awakenings, awake the last minutes.
     */
    byte[] stages(int n) {
        byte[] s = new byte[n];
        int onset = Math.min(n, 12 + random.nextInt(14));
        int wakeEnd = Math.max(onset, n - 3 - random.nextInt(6));
        for (int m = 0; m < n; m++) {
            if (m < onset || m >= wakeEnd) {
                s[m] = WAKE;
                continue;
            }
            int cycle = (m - onset) / 90;
            int p = (m - onset) % 90;
            int deep = Math.max(5, 35 - cycle * 8);
            if (p < 12) {
                s[m] = LIGHT;
            } else if (p < 12 + deep) {
                s[m] = DEEP;
            } else if (p < 70) {
                s[m] = LIGHT;
            } else {
                s[m] = REM;
            }
        }
        for (int k = n / 120; k > 0; k--) {
            int m = onset + random.nextInt(Math.max(1, wakeEnd - onset));
            for (int j = m; j < Math.min(wakeEnd, m + 1 + random.nextInt(3)); j++) {
                s[j] = WAKE;
            }
        }
        return s;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
