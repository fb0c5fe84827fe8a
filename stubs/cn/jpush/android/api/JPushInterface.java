/* Stand-in for the JPush SDK's JPushInterface: not the SDK; a plain local replacement so the app's code runs.
 * There is no push server: it keeps what it is given (debug mode, init, resumed screen, alias and tags) and
 * JpushReceiver's actions and extras are named here as the SDK names them. */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface
{
	private static final String TAG = "JPush";

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static boolean debugMode;
	private static boolean initialized;
	private static String resumed;
	private static String alias;
	private static Set<String> tags = Collections.emptySet();

	public static synchronized void setDebugMode(boolean debug)
	{
		debugMode = debug;
	}

	/**
	 * Only sets a flag: nothing registers, so no ACTION_REGISTRATION_ID broadcast follows, unlike
	 * the SDK, whose init starts registration.
	 */
	public static synchronized void init(Context context)
	{
		initialized = true;
		if (debugMode)
			Log.d(TAG, "init " + context.getPackageName());
	}

	/** The screen shown, as the SDK counts screen time. */
	public static synchronized void onResume(Context context)
	{
		resumed = context.getClass().getName();
	}

	public static synchronized void onPause(Context context)
	{
		if (context.getClass().getName().equals(resumed))
			resumed = null;
	}

	public static synchronized void setAliasAndTags(Context context, String newAlias, Set<String> newTags)
	{
		// as in the SDK, null leaves a value as it was
		if (newAlias != null)
			alias = newAlias;
		if (newTags != null)
			tags = Collections.unmodifiableSet(new LinkedHashSet<String>(newTags));
		if (debugMode)
			Log.d(TAG, "alias " + alias + ", tags " + tags);
	}

	public static synchronized boolean isInitialized()
	{
		return initialized;
	}

	public static synchronized String getAlias()
	{
		return alias;
	}

	public static synchronized Set<String> getTags()
	{
		return tags;
	}
}
