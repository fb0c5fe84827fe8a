/* Stand-in for the maker's native sleep-analysis library "algorithm": not the maker's algorithm: plain arithmetic so
 * the app's code runs. This part is AlgorithmUtils.reston: a night of RestOn points (breath rate, heart rate, status,
 * status value; one point a minute) read into RestonAlgorithmOut. */
package standin.algorithm;

import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;

final class RestonAnalysis {

    /** Status codes (low three bits of a status point), as RestonPacket.SleepStatusType names them. */
    private static final int BREATH_STOP = 2;
    private static final int HEART_STOP = 3;
    private static final int BODY_MOVE = 4;
    private static final int LEAVE_BED = 5;
    private static final int TURN_OVER = 6;
    private static final int BODY_MOVE_TEMP = 7;

    /** Normal rates while asleep (per minute), as the app's advice uses them. */
    private static final int HEART_LOW = 50;
    private static final int HEART_HIGH = 100;
    private static final int BREATH_LOW = 12;
    private static final int BREATH_HIGH = 20;

    /** Sleep events beside NightAnalysis's (bits). */
    private static final short EVENT_BREATH_STOP = 16;
    private static final short EVENT_HEART_STOP = 32;

    private RestonAnalysis() {
    }

    /**
     * @param source      device type of the record, copied to the result
     * @param breath      breath rate per minute (unsigned; 0 none, 255 invalid)
     * @param heart       heart rate per minute (likewise)
     * @param status      status per minute (low three bits: 0 normal, 2 breath stop, 3 heart stop, 4 body move,
     *                    5 out of bed, 6 turn over, 7 short body move)
     * @param statusValue per minute: the pause's length in seconds at a breath or heart stop
     */
    static RestonAlgorithmOut analyse(int source, byte[] breath, byte[] heart, byte[] status, byte[] statusValue) {
        int n = Math.min(length(breath), Math.min(length(heart), length(status)));
        int[] br = new int[n];
        int[] hr = new int[n];
        boolean[] present = new boolean[n];
        boolean[] moving = new boolean[n];
        RestonAlgorithmOut out = new RestonAlgorithmOut();
        out.source = source;

        int brSum = 0, brCount = 0, brMax = 0, brMin = 0;
        int hrSum = 0, hrCount = 0, hrMax = 0, hrMin = 0;
        boolean outOfBed = false;
        for (int m = 0; m < n; m++) {
            br[m] = breath[m] & 0xFF;
            hr[m] = heart[m] & 0xFF;
            int code = status[m] & 7;
            int value = statusValue != null && m < statusValue.length ? statusValue[m] & 0xFF : 0;
            present[m] = code != LEAVE_BED && (br[m] != 0 || hr[m] != 0);
            moving[m] = code == BODY_MOVE || code == TURN_OVER || code == BODY_MOVE_TEMP;

            if (present[m] && valid(br[m])) {
                brSum += br[m];
                brMax = brCount == 0 ? br[m] : Math.max(brMax, br[m]);
                brMin = brCount == 0 ? br[m] : Math.min(brMin, br[m]);
                brCount++;
                if (br[m] > BREATH_HIGH) {
                    out.MdBreathRateHigthAllTime++;
                } else if (br[m] < BREATH_LOW) {
                    out.MdBreathRateLowAllTime++;
                }
            }
            if (present[m] && valid(hr[m])) {
                hrSum += hr[m];
                hrMax = hrCount == 0 ? hr[m] : Math.max(hrMax, hr[m]);
                hrMin = hrCount == 0 ? hr[m] : Math.min(hrMin, hr[m]);
                hrCount++;
                if (hr[m] > HEART_HIGH) {
                    out.MdHeartRateHigthAllTime++;
                } else if (hr[m] < HEART_LOW) {
                    out.MdHeartRateLowAllTime++;
                }
            }
            switch (code) {
                case BREATH_STOP:
                    out.MdBreathStopCnt++;
                    out.MdBreathStopAllTime += value;
                    break;
                case HEART_STOP:
                    out.MdHeartStopCnt++;
                    out.MdHeartStopAllTime += value;
                    break;
                case BODY_MOVE:
                case BODY_MOVE_TEMP:
                    out.MdBodyMoveCnt++;
                    break;
                case TURN_OVER:
                    out.MdTurnOverCnt++;
                    break;
                case LEAVE_BED:
                    out.MdLeaveBedAllTime++;
                    if (!outOfBed) {
                        out.MdLeaveBedCnt++;
                    }
                    break;
                default:
                    break;
            }
            outOfBed = code == LEAVE_BED;
        }
        out.MdAverBreathRate = (short) (brCount == 0 ? 0 : Math.round((float) brSum / brCount));
        out.MdAverHeartRate = (short) (hrCount == 0 ? 0 : Math.round((float) hrSum / hrCount));
        out.MdBreathRateMax = (short) brMax;
        out.MdBreathRateMin = (short) brMin;
        out.MdHeartRateMax = (short) hrMax;
        out.MdHeartRateMin = (short) hrMin;

        NightAnalysis night = new NightAnalysis(present, moving, hr, out.MdAverHeartRate);
        out.MdFallasleepTime = (short) night.latency();
        out.mdSleepAllTime = (short) night.sleepPeriod();
        out.MdWakeUpTime = (short) night.getUpMins();
        out.MdWakeAllTime = (short) night.wakeMins;
        out.MdLightAllTime = (short) night.lightMins;
        out.MdRemAllTime = (short) night.middleMins;
        out.MdDeepAllTime = (short) night.deepMins;
        out.MdWakeAllTimes = (short) night.wakeTimes;
        out.MdDeepSleepPerc = (short) night.deepPerc;
        out.MdRemSleepPerc = (short) night.middlePerc;
        out.MdLightSleepPerc = (short) night.lightPerc;
        out.MdWakeSleepPerc = (short) night.wakePerc;

        int sleepTime = night.sleepTimeMark();
        out.md_sleep_time_decrease_scale = (short) Math.abs(sleepTime);
        out.md_is_sleep_time_long = (short) (sleepTime > 0 ? 1 : 0);
        out.md_fall_asleep_time_decrease_scale = (short) night.latencyMark();
        out.md_wake_cnt_decrease_scale = (short) night.wakeTimesMark();
        out.md_perc_deep_decrease_scale = (short) night.deepMark();
        out.md_perc_effective_sleep_decrease_scale = (short) night.efficiencyMark();
        out.md_body_move_decrease_scale = (short) night.motionMark();
        out.md_leave_bed_decrease_scale = (short) (out.MdLeaveBedCnt > 2 ? Math.min(5, 2 * (out.MdLeaveBedCnt - 2)) : 0);
        out.md_breath_stop_decrease_scale = (short) Math.min(10, out.MdBreathStopCnt);
        out.md_heart_stop_decrease_scale = (short) Math.min(10, 2 * out.MdHeartStopCnt);
        out.md_heart_high_decrease_scale = rateMark(out.MdHeartRateHigthAllTime);
        out.md_heart_low_decrease_scale = rateMark(out.MdHeartRateLowAllTime);
        out.md_breath_high_decrease_scale = rateMark(out.MdBreathRateHigthAllTime);
        out.md_breath_low_decrease_scale = rateMark(out.MdBreathRateLowAllTime);
        out.md_start_time_decrease_scale = 0;
        out.sleepScore = night.score(out.md_sleep_time_decrease_scale + out.md_fall_asleep_time_decrease_scale
                + out.md_wake_cnt_decrease_scale + out.md_perc_deep_decrease_scale
                + out.md_perc_effective_sleep_decrease_scale + out.md_body_move_decrease_scale
                + out.md_leave_bed_decrease_scale + out.md_breath_stop_decrease_scale + out.md_heart_stop_decrease_scale
                + out.md_heart_high_decrease_scale + out.md_heart_low_decrease_scale
                + out.md_breath_high_decrease_scale + out.md_breath_low_decrease_scale);

        out.major = Algorithm.VERSION_MAJOR;
        out.minor = Algorithm.VERSION_MINOR;
        out.minor_2 = Algorithm.VERSION_MINOR_2;
        out.SleepStages = night.stages;
        out.SleepCycle_plot = night.curve;
        out.SleepFlag_array = night.events;
        for (int m = 0; m < n; m++) {
            int code = status[m] & 7;
            if (code == BREATH_STOP) {
                out.SleepFlag_array[m] |= EVENT_BREATH_STOP;
            } else if (code == HEART_STOP) {
                out.SleepFlag_array[m] |= EVENT_HEART_STOP;
            }
        }
        return out;
    }

    private static int length(byte[] data) {
        return data == null ? 0 : data.length;
    }

    private static boolean valid(int rate) {
        return rate > 0 && rate < 255;
    }

    /** Minutes of too high or too low rates: points off past ten minutes. */
    private static short rateMark(short minutes) {
        return (short) (minutes > 10 ? Math.min(5, minutes / 30 + 1) : 0);
    }
}
