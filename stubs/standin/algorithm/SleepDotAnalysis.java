/* Stand-in for the maker's native sleep-analysis library "algorithm": not the maker's algorithm: plain arithmetic so
 * the app's code runs. This part is AlgorithmUtils.sleepdot: a night of SleepDot points (three acceleration values a
 * minute) read into SleepDotAlgorithmOut. */
package standin.algorithm;

import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

final class SleepDotAnalysis {

    /** flaginvalid bits: record shorter than three hours (still analysed); no data at all (nothing to show). */
    static final int INVALID_SHORT = 0x0001;
    static final int INVALID_NO_DATA = 0x0100;
    private static final int SHORT_MINUTES = 180;
    /** Change of the three values from one minute to the next (summed, raw units) that is a movement. */
    static final int MOVE_ACC = 20;

    private SleepDotAnalysis() {
    }

    /**
     * @param length points to read (at most the arrays' length; 0 or less: all)
     * @param accX   per minute, the three acceleration values (unsigned 16-bit; accY and accZ likewise); a minute
     *               with all three 0 has no data
     */
    static SleepDotAlgorithmOut analyse(int length, char[] accX, char[] accY, char[] accZ) {
        int n = Math.min(length(accX), Math.min(length(accY), length(accZ)));
        if (length > 0) {
            n = Math.min(n, length);
        }
        int first = 0;
        while (first < n && blank(accX, accY, accZ, first)) {
            first++;
        }
        int end = n;
        while (end > first && blank(accX, accY, accZ, end - 1)) {
            end--;
        }
        int minutes = end - first;

        SleepDotAlgorithmOut out = new SleepDotAlgorithmOut();
        out.analysVer = Algorithm.VERSION;
        out.offsetMS = first;
        out.monitormins = (short) minutes;
        out.flaginvalid = minutes == 0 ? INVALID_NO_DATA : minutes < SHORT_MINUTES ? INVALID_SHORT : 0;

        int[] intensity = new int[minutes];
        boolean[] present = new boolean[minutes];
        boolean[] moving = new boolean[minutes];
        for (int m = 0; m < minutes; m++) {
            int i = first + m;
            present[m] = !blank(accX, accY, accZ, i);
            if (m > 0 && present[m] && present[m - 1]) {
                intensity[m] = Math.abs(accX[i] - accX[i - 1]) + Math.abs(accY[i] - accY[i - 1])
                        + Math.abs(accZ[i] - accZ[i - 1]);
            }
            moving[m] = intensity[m] >= MOVE_ACC;
        }
        NightAnalysis night = new NightAnalysis(present, moving, null, 0);

        out.sleepmins = (short) night.sleepMins;
        out.latencymins = (short) night.latency();
        out.getupwakemins = (short) night.getUpMins();
        out.wakemins = (short) night.wakeMins;
        out.lightmins = (short) night.lightMins;
        out.transmins = (short) night.middleMins;
        out.deepmins = (short) night.deepMins;
        out.wakeminsdurs = (short) night.wakeInSleepMins;
        out.waketimesdurs = (short) night.wakeTimes;
        out.sleepefficient = (short) night.efficiency;
        out.deeppercent = (short) night.deepPerc;
        out.transpercent = (short) night.middlePerc;
        out.lightpercent = (short) night.lightPerc;
        out.wakepercent = (short) night.wakePerc;
        out.motionfreq = (short) night.motionLevel;
        out.markitem01 = (short) night.sleepTimeMark();
        out.markitem02 = (short) night.latencyMark();
        out.markitem03 = (short) night.wakeTimesMark();
        out.markitem04 = (short) night.efficiencyMark();
        out.markitem05 = (short) night.deepMark();
        out.markitem06 = (short) night.motionMark();
        out.markitem07 = 0;
        out.sleepscore = night.score(Math.abs(out.markitem01) + out.markitem02 + out.markitem03
                + out.markitem04 + out.markitem05 + out.markitem06);
        out.sleep_stage = night.stages;
        out.motion_intensity = intensity;
        out.sleep_curve = night.curve;
        out.sleep_event = night.events;
        return out;
    }

    private static int length(char[] data) {
        return data == null ? 0 : data.length;
    }

    private static boolean blank(char[] x, char[] y, char[] z, int i) {
        return x[i] == 0 && y[i] == 0 && z[i] == 0;
    }
}
