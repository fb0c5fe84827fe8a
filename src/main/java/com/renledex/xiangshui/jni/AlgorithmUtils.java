/*
 * Declares static native entry points backed by the "algorithm" library, which the class loads on
 * first use: an init, parse and end group for a filter that turns an int array into floats, plus
 * three analyses that return result objects.
 */
package com.renledex.xiangshui.jni;

import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmOut;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

public class AlgorithmUtils {
    static {
        // If the library cannot be loaded, class initialization throws UnsatisfiedLinkError, and
        // later uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("algorithm");
    }
    public native static void filterInit();
    public native static float[] filterParse(int[] data , int length);
    public native static void filterEnd();

    public native static PhoneAlgorithmOut phone(PhoneAlgorithmIn in);

    public native static RestonAlgorithmOut reston(int source, int height, int weight, int sex,
                                                   int age, byte[] tbndata0, byte[] tbndata1,
                                                   byte[] tbndata2, byte[] tbndata3, byte id);

    public native static SleepDotAlgorithmOut sleepdot(int length, char[] accX, char[] accY, char[] accZ, int angle);
}
