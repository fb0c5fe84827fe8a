/*
 * Handles one notification id when its Handler delay runs out, on the main thread, by reading the
 * row into the scheduler's shared record and acting on its fields. A cancelled row is rewritten
 * with fields 0, 1, 0. A pending count above 1 is only decremented. A count of exactly 1
 * broadcasts once the broadcast time has passed and then zeroes the row. Other cases leave the row
 * unchanged.
 */
package cn.jpush.android.service;

import android.database.Cursor;

import cn.jpush.android.data.NotificationStore;
import cn.jpush.android.util.LogUtil2;

final class NotificationTask
	implements Runnable
{
	final NotificationScheduler scheduler;
	final long notificationId;

	NotificationTask(NotificationScheduler paramNotificationScheduler, long paramLong)
	{
		scheduler = paramNotificationScheduler;
		notificationId = paramLong;
	}

	@Override
	public final void run()
	{
		// Creates the shared store with the scheduler's Context only if no other method has done
		// so yet.
		if ((NotificationScheduler.store == null) && (scheduler.context != null))
			NotificationScheduler.store = new NotificationStore(scheduler.context);
		Cursor localCursor = null;
		try
		{
			NotificationScheduler.store.open(true);
			localCursor = NotificationScheduler.store.queryById(notificationId, 0);
			NotificationScheduler.store.readRecord(localCursor, NotificationScheduler.record);
			if (NotificationScheduler.record.getCancelled() == 1)
			{
				LogUtil2.debug();
				NotificationScheduler.store.update(NotificationScheduler.record.getId(), 0, 1, 0, NotificationScheduler.record.getContent(), NotificationScheduler.record.getBroadcastTime(), NotificationScheduler.record.getCreateTime());
			}
			else
			{
				// For example, a pending count of 3 is written back as 2 with no broadcast, and a
				// count of 1 with a future broadcast time does nothing.
				if (NotificationScheduler.record.getPendingCount() <= 1)
				{
					if (NotificationScheduler.record.getPendingCount() == 1)
					{
						LogUtil2.debug();
						if (NotificationScheduler.record.getBroadcastTime() <= System.currentTimeMillis())
						{
							scheduler.sendBroadcast(scheduler.context, NotificationScheduler.record.getContent(), scheduler.packageName, "");
							NotificationScheduler.store.update(NotificationScheduler.record.getId(), 0, 0, 0, NotificationScheduler.record.getContent(), NotificationScheduler.record.getBroadcastTime(), NotificationScheduler.record.getCreateTime());
						}
						else
						{
							LogUtil2.debug();
						}
					}
					else
					{
						LogUtil2.debug();
					}
				}
				else
				{
					LogUtil2.debug();
					NotificationScheduler.store.update(NotificationScheduler.record.getId(), NotificationScheduler.record.getPendingCount() - 1, 0, 0, NotificationScheduler.record.getContent(), NotificationScheduler.record.getBroadcastTime(), NotificationScheduler.record.getCreateTime());
				}
			}
			NotificationScheduler.store.close();
		}
		catch (Exception localException)
		{
			// Failures are ignored; the cursor is closed below.
		}
		finally
		{
			if (localCursor != null)
				localCursor.close();
		}
	}
}
