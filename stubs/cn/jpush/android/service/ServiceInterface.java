/* Stand-in for the JPush SDK's ServiceInterface (cn.jpush.android.service): not the SDK; a plain local replacement
 * so the app's code runs. NotificationScheduler asks it whether push was stopped; the app never stops push. */
package cn.jpush.android.service;

import android.content.Context;

public class ServiceInterface
{
	public static boolean isStopped(Context context)
	{
		return false;
	}
}
