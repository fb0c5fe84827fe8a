/*
 * Runs on the scheduler's executor: it first broadcasts notifications already due, then reposts
 * Handler tasks for those due within five minutes.
 */
package cn.jpush.android.service;

import android.content.Context;

final class ReloadTask
	implements Runnable
{
	final NotificationScheduler scheduler;
	final Context context;

	ReloadTask(NotificationScheduler paramNotificationScheduler, Context paramContext)
	{
		scheduler = paramNotificationScheduler;
		context = paramContext;
	}

	@Override
	public final void run()
	{
		scheduler.dispatchDueNotifications(context);
		scheduler.rescheduleNotifications(context);
	}
}
