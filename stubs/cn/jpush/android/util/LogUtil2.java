/* Stand-in for the JPush SDK's internal logger (cn.jpush.android.util): not the SDK; a plain local replacement
 * that writes through android.util.Log, so the app's code runs. */
package cn.jpush.android.util;

import android.util.Log;

public final class LogUtil2
{
	private static final String TAG = "JPush";

	private LogUtil2()
	{
	}

	/** Logs the calling method, as the SDK's argument-less trace calls do. */
	public static void debug()
	{
		Log.d(TAG, caller());
	}

	public static void debug(String tag, String msg)
	{
		Log.d(tag == null || tag.isEmpty() ? TAG : tag, caller() + " " + msg);
	}

	public static void warn(String tag, String msg)
	{
		Log.w(tag == null || tag.isEmpty() ? TAG : tag, caller() + " " + msg);
	}

	public static void error()
	{
		Log.e(TAG, caller());
	}

	private static String caller()
	{
		StackTraceElement[] trace = new Throwable().getStackTrace();
		// [0] caller(), [1] the LogUtil2 method, [2] its caller
		if (trace.length < 3)
			return "";
		StackTraceElement e = trace[2];
		String cls = e.getClassName();
		return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName();
	}
}
