/*
 * Stand-in for the Bluetooth devices (RestOn, SleepDot, Nox2 B, NoxSA B, mattress Bluetooth set-up), not the devices:
 * what a monitor measures second by second, made up. With someone in bed the heart rate (about 55-75) and breath rate
 * (about 12-18) drift slowly around values that wander themselves, now and then the sleeper moves or turns; with the
 * bed empty there is no rate and the status is "out of bed". The raw signal is a breathing wave with the heartbeat on
 * it, around the sensor's mid value.
 */
package standin.ble;

import java.util.Random;

/**
 * Seeded, so the same seed always gives the same night.
 */
final class Vitals {

    private final Random random;
    private double heart;
    private double breath;
    private double heartTarget;
    private double breathTarget;
    private double phaseBreath;
    private double phaseHeart;
    int breathRate;
    int heartRate;
    int status;
    int statusValue;

    Vitals(long seed) {
        random = new Random(seed);
        // Starting targets: heart 60-67, breath 14-16.
        heartTarget = 60 + random.nextInt(8);
        breathTarget = 14 + random.nextInt(3);
        heart = heartTarget;
        breath = breathTarget;
    }

    /** Moves on by one second */
    void next(boolean inBed) {
        // Heart, breath and the wave phases stay as they were, so the rates pick up where they
        // left off once back in bed.
        if (!inBed) {
            breathRate = 0;
            heartRate = 0;
            status = Night.OUT_OF_BED;
            statusValue = 0;
            return;
        }
        heartTarget += random.nextGaussian() * 0.15;
        breathTarget += random.nextGaussian() * 0.05;
        // Only the targets are clamped; noise can still carry the rates a little past these
        // bounds.
        heartTarget = Math.max(55, Math.min(75, heartTarget));
        breathTarget = Math.max(12, Math.min(18, breathTarget));
        // Each second closes a tenth of the gap: heart 60, target 70 gives 61 before noise.
        heart += (heartTarget - heart) * 0.1 + random.nextGaussian() * 0.8;
        breath += (breathTarget - breath) * 0.1 + random.nextGaussian() * 0.25;
        heartRate = (int) Math.round(heart);
        breathRate = (int) Math.round(breath);
        double u = random.nextDouble();
        // Per second, 0.4% chance of turning over and 1.6% of a body move.
        if (u < 0.004) {
            status = Night.TURN_OVER;
            statusValue = 5 + random.nextInt(6);
        } else if (u < 0.02) {
            status = Night.BODY_MOVE;
            statusValue = 1 + random.nextInt(5);
        } else {
            status = Night.OK;
            statusValue = 0;
        }
    }

    /** Raw samples of the bed sensor (unsigned 16-bit) at the given rate */
    int[] raw(int count, int perSecond, boolean inBed) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            // Phase per sample, e.g. 15 breaths at 50 per second: 2π·15/60/50 ≈ 0.031 rad.
            phaseBreath += 2 * Math.PI * Math.max(breath, 1) / 60.0 / perSecond;
            phaseHeart += 2 * Math.PI * Math.max(heart, 1) / 60.0 / perSecond;
            double v = 2048 + random.nextGaussian() * 4;
            if (inBed) {
                v += 600 * Math.sin(phaseBreath) + 60 * Math.sin(phaseHeart);
            }
            values[i] = (int) Math.round(v) & 0xFFFF;
        }
        return values;
    }
}
