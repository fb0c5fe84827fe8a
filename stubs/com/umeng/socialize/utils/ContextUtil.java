/* Stand-in for the Umeng share SDK's ContextUtil: not the SDK; a plain local replacement so the app's code runs.
 * The application context the SDK keeps: set when UMShareAPI.get is first called; before that, the application
 * of the running process (the SDK's own start-up in the Application would have set it). */
package com.umeng.socialize.utils;

import android.content.Context;

public class ContextUtil
{
	private static Context context;

	public static synchronized void setContext(Context c)
	{
		if (c != null)
			context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
	}

	public static synchronized Context getContext()
	{
		if (context == null)
		{
			try
			{
				context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			}
			catch (ReflectiveOperationException e)
			{
				// no application known: null, as the SDK before its start-up
			}
		}
		return context;
	}
}
