/* Stand-in for the maker's native sleep-analysis library "algorithm": not the maker's algorithm: plain arithmetic so
 * the app's code runs. This part is AlgorithmUtils.phone: the phone lying on the bed as the monitor. It keeps which
 * accelerometer samples moved, answers the live flags (asleep, awake in the smart-alarm range, placement felt) and at
 * the end reads the night minute by minute into PhoneAlgorithmOut. */
package standin.algorithm;

import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmOut;

import java.util.BitSet;
import java.util.Calendar;

final class PhoneMonitor {

    /** flag_control values, as AppManager sends them. */
    private static final int FREE = 0;
    private static final int INIT = 1;
    private static final int MONITOR = 2;
    private static final int END = 3;
    private static final int PLACEMENT_TEST = 5;

    /** The app reads the accelerometer every 31.25 ms: 32 samples a second. */
    static final int SAMPLES_PER_MINUTE = 32 * 60;
    /** A change of the acceleration from one sample to the next (g, summed over the three axes) that is a movement. */
    static final float MOVE_G = 0.05f;
    /** Share of moving samples in a minute (percent) that makes it a moving minute. */
    static final int MOVE_PERCENT = 1;

    private final BitSet moves = new BitSet();
    private int count;
    private int lastMove = -1;
    private float lastX;
    private float lastY;
    private float lastZ;

    PhoneAlgorithmOut handle(PhoneAlgorithmIn in) {
        PhoneAlgorithmOut out = new PhoneAlgorithmOut();
        switch (in.flag_control) {
            case FREE:
            case INIT:
                reset();
                break;
            case MONITOR:
            case PLACEMENT_TEST:
                add(in.xdata, in.ydata, in.zdata);
                int still = count - 1 - lastMove;
                boolean movedLately = lastMove >= 0 && still < SAMPLES_PER_MINUTE;
                out.flag_sleepmusic = (byte) (still >= NightAnalysis.QUIET_TO_SLEEP * SAMPLES_PER_MINUTE ? 0 : 1);
                out.flag_alarmclock = (byte) (in.alarmrange > 0 && movedLately ? 1 : 0);
                out.flag_placetest = (byte) (movedLately ? 1 : 0);
                break;
            case END:
                finish(in, out);
                break;
            default:
                break;
        }
        return out;
    }

    private void reset() {
        moves.clear();
        count = 0;
        lastMove = -1;
    }

    private void add(float x, float y, float z) {
        if (count > 0 && Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ) >= MOVE_G) {
            moves.set(count);
            lastMove = count;
        }
        lastX = x;
        lastY = y;
        lastZ = z;
        count++;
    }

    /** The night: calibsecs long (or as long as the samples, when 0), its samples spread evenly over its minutes. */
    private void finish(PhoneAlgorithmIn in, PhoneAlgorithmOut out) {
        int minutes = in.calibsecs > 0 ? in.calibsecs / 60 : count / SAMPLES_PER_MINUTE;
        int[] intensity = new int[minutes];
        boolean[] present = new boolean[minutes];
        boolean[] moving = new boolean[minutes];
        for (int m = 0; m < minutes; m++) {
            int from = (int) ((long) m * count / minutes);
            int to = (int) ((long) (m + 1) * count / minutes);
            intensity[m] = to > from ? moves.get(from, to).cardinality() * 100 / (to - from) : 0;
            present[m] = true;
            moving[m] = intensity[m] >= MOVE_PERCENT;
        }
        NightAnalysis night = new NightAnalysis(present, moving, null, 0);

        out.analysVer = Algorithm.VERSION;
        out.monitormins = (short) minutes;
        out.sleepmins = (short) night.sleepMins;
        out.latencymins = (short) night.latency();
        out.getupwakemins = (short) night.getUpMins();
        out.sleepefficient = (short) night.efficiency;
        out.waketimesdurs = (short) night.wakeTimes;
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
        out.markitem07 = (short) bedtimeMark(in.num_SDT);
        out.sleepscore = night.score(Math.abs(out.markitem01) + out.markitem02 + out.markitem03
                + out.markitem04 + out.markitem05 + out.markitem06 + out.markitem07);
        out.sleep_stage = night.stages;
        out.motion_intensity = intensity;
        out.sleep_curve = night.curve;
        out.sleep_event = night.events;
    }

    /** Going to bed after half past eleven (the phone's local time): a point off each half hour, at most five. */
    static int bedtimeMark(int startSeconds) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startSeconds * 1000L);
        int minute = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);
        int late = minute > 23 * 60 + 30 ? minute - (23 * 60 + 30) : minute < 6 * 60 ? minute + 30 : 0;
        return late > 0 ? Math.min(5, late / 30 + 1) : 0;
    }
}
