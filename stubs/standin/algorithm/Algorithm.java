/* Stand-in for the maker's native sleep-analysis library "algorithm": not the maker's algorithm: plain arithmetic so
 * the app's code runs. The library (stubs/algorithm/algorithm.c, built by stubs/algorithm/build.sh) hands each native
 * of com.renledex.xiangshui.jni.AlgorithmUtils to the static method of the same name and signature here. */
package standin.algorithm;

import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmOut;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

public final class Algorithm {

    /** The analysis version the results carry. */
    static final String VERSION = "1.0.0";
    static final short VERSION_MAJOR = 1;
    static final short VERSION_MINOR = 0;
    static final short VERSION_MINOR_2 = 0;

    private static final RawFilter FILTER = new RawFilter();
    private static final PhoneMonitor PHONE = new PhoneMonitor();

    private Algorithm() {
    }

    public static void filterInit() {
        synchronized (FILTER) {
            FILTER.reset();
        }
    }

    /** The second argument is what RawDataActivity passes: its rate flag (see RawFilter.parse). */
    public static float[] filterParse(int[] data, int length) {
        synchronized (FILTER) {
            return FILTER.parse(data, length);
        }
    }

    public static void filterEnd() {
        synchronized (FILTER) {
            FILTER.reset();
        }
    }

    public static PhoneAlgorithmOut phone(PhoneAlgorithmIn in) {
        synchronized (PHONE) {
            return PHONE.handle(in);
        }
    }

    /** The night is read from the four arrays alone (one point a minute); height, weight, sex, age and id are not used. */
    public static RestonAlgorithmOut reston(int source, int height, int weight, int sex, int age, byte[] tbndata0,
                                            byte[] tbndata1, byte[] tbndata2, byte[] tbndata3, byte id) {
        return RestonAnalysis.analyse(source, tbndata0, tbndata1, tbndata2, tbndata3);
    }

    /** angle (the sensor's mounting) is not used. */
    public static SleepDotAlgorithmOut sleepdot(int length, char[] accX, char[] accY, char[] accZ, int angle) {
        return SleepDotAnalysis.analyse(length, accX, accY, accZ);
    }
}
