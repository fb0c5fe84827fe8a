/* Stand-in for the maker's native sleep-analysis library "algorithm": not the maker's algorithm: plain arithmetic so
 * the app's code runs. This part is AlgorithmUtils.filterInit / filterParse / filterEnd: moving averages that split
 * the raw samples of a RestOn-type sensor into a breath wave and a heart wave (each scaled to -1..1) and count their
 * beats for the rates. */
package standin.algorithm;

import java.util.ArrayDeque;

final class RawFilter {

    /** Raw samples a second, assumed for the rates. */
    static final int SAMPLE_HZ = 50;
    /** Baseline: the average of the last 10 s. */
    private static final int BASE_WINDOW = 10 * SAMPLE_HZ;
    /** Breath wave: the signal off its baseline, averaged over 1 s. */
    private static final int BREATH_WINDOW = SAMPLE_HZ;
    /** Heart wave: the signal off its baseline averaged over 0.1 s, less the breath wave. */
    private static final int HEART_WINDOW = SAMPLE_HZ / 10;
    /** The short average is delayed by this many samples to line up with the (longer) breath average. */
    private static final int ALIGN = (BREATH_WINDOW - HEART_WINDOW) / 2;
    /** Rates: beats counted over the last 30 s. */
    private static final int RATE_WINDOW = 30 * SAMPLE_HZ;
    /** The amplitude that scales a wave to -1..1 follows its peaks and fades by this each sample. */
    private static final float DECAY = 0.999f;
    private static final float MIN_AMPLITUDE = 1f;
    /** A beat: the scaled wave rising from below -HYSTERESIS to above +HYSTERESIS. */
    private static final float HYSTERESIS = 0.2f;

    /** The flag RawDataActivity passes with each packet: 1 no breath rate, 2 no heart rate, 3 out of bed. */
    private static final int BREATH_LOST = 1;
    private static final int HEART_LOST = 2;
    private static final int OUT_OF_BED = 3;

    private MovingAverage base;
    private MovingAverage breath;
    private MovingAverage heart;
    private Delay heartDelay;
    private Wave breathWave;
    private Wave heartWave;
    private long samples;

    RawFilter() {
        reset();
    }

    /** filterInit and filterEnd: forget the samples seen so far. */
    void reset() {
        base = new MovingAverage(BASE_WINDOW);
        breath = new MovingAverage(BREATH_WINDOW);
        heart = new MovingAverage(HEART_WINDOW);
        heartDelay = new Delay(ALIGN);
        breathWave = new Wave();
        heartWave = new Wave();
        samples = 0;
    }

    /**
     * @param data raw samples (unsigned 16-bit values)
     * @param flag what RawDataActivity passes beside them: 0 both rates seen, 1 no breath rate, 2 no heart rate,
     *             3 out of bed
     * @return four values a sample: breath wave, heart wave (both -1..1), breath rate, heart rate (a minute);
     *         all 0 while out of bed, a rate 0 while its flag says it is not seen
     */
    float[] parse(int[] data, int flag) {
        float[] out = new float[data.length * 4];
        for (int i = 0; i < data.length; i++) {
            double centred = data[i] - base.add(data[i]);
            double breathValue = breath.add(centred);
            double heartValue = heartDelay.add(heart.add(centred)) - breathValue;
            samples++;
            float breathScaled = breathWave.add(breathValue, samples);
            float heartScaled = heartWave.add(heartValue, samples);
            if (flag == OUT_OF_BED) {
                continue;
            }
            out[i * 4] = breathScaled;
            out[i * 4 + 1] = heartScaled;
            out[i * 4 + 2] = flag == BREATH_LOST ? 0 : breathWave.rate(samples);
            out[i * 4 + 3] = flag == HEART_LOST ? 0 : heartWave.rate(samples);
        }
        return out;
    }

    private static final class MovingAverage {
        private final double[] window;
        private int size;
        private int next;
        private double sum;

        MovingAverage(int length) {
            window = new double[length];
        }

        /** Adds a value and returns the average of the last values (as many as the window holds). */
        double add(double value) {
            if (size == window.length) {
                sum -= window[next];
            } else {
                size++;
            }
            window[next] = value;
            sum += value;
            next = (next + 1) % window.length;
            return sum / size;
        }
    }

    private static final class Delay {
        private final double[] ring;
        private int size;
        private int next;

        Delay(int length) {
            ring = new double[length];
        }

        /** Adds a value and returns the one added length values before (the first value until then). */
        double add(double value) {
            if (size < ring.length) {
                ring[size++] = value;
                return ring[0];
            }
            double old = ring[next];
            ring[next] = value;
            next = (next + 1) % ring.length;
            return old;
        }
    }

    private static final class Wave {
        private float amplitude = MIN_AMPLITUDE;
        private boolean low;
        /** Sample numbers of the beats within the rate window. */
        private final ArrayDeque<Long> beats = new ArrayDeque<Long>();

        /** Scales a value of the wave to -1..1 and notes a beat. */
        float add(double value, long sample) {
            amplitude = Math.max(Math.max((float) Math.abs(value), amplitude * DECAY), MIN_AMPLITUDE);
            float scaled = (float) (value / amplitude);
            if (scaled < -HYSTERESIS) {
                low = true;
            } else if (scaled > HYSTERESIS && low) {
                low = false;
                beats.addLast(sample);
            }
            while (!beats.isEmpty() && beats.peekFirst() <= sample - RATE_WINDOW) {
                beats.removeFirst();
            }
            return scaled;
        }

        /** Beats a minute over the rate window (or the samples seen, if fewer). */
        float rate(long sample) {
            long span = Math.min(sample, RATE_WINDOW);
            return Math.round(beats.size() * 60f * SAMPLE_HZ / span);
        }
    }
}
