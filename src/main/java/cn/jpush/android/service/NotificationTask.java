package cn.jpush.android.service;

import android.content.Context;
import android.database.Cursor;

import cn.jpush.android.data.NotificationRecord;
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
		if ((NotificationScheduler.store == null) && (scheduler.context != null))
			NotificationScheduler.store = new NotificationStore(scheduler.context);
		Cursor localCursor = null;
		try
		{
			NotificationStore localNotificationStore1 = NotificationScheduler.store;
			localNotificationStore1.open(true);
			NotificationStore localNotificationStore2 = NotificationScheduler.store;
			long l = notificationId;
			localCursor = localNotificationStore2.queryById(l, 0);
			NotificationStore localNotificationStore3 = NotificationScheduler.store;
			NotificationRecord localNotificationRecord1 = NotificationScheduler.record;
			localNotificationStore3.readRecord(localCursor, localNotificationRecord1);
			NotificationRecord localNotificationRecord2 = NotificationScheduler.record;
			int j = localNotificationRecord2.getCancelled();
			int k = 1;
			if (j == k)
			{
				LogUtil2.debug();
				NotificationStore localNotificationStore4 = NotificationScheduler.store;
				NotificationRecord localNotificationRecord3 = NotificationScheduler.record;
				long l2 = localNotificationRecord3.getId();
				NotificationRecord localNotificationRecord5 = NotificationScheduler.record;
				String str1 = localNotificationRecord5.getContent();
				NotificationRecord localNotificationRecord6 = NotificationScheduler.record;
				long l3 = localNotificationRecord6.getBroadcastTime();
				NotificationRecord localNotificationRecord7 = NotificationScheduler.record;
				long l10 = localNotificationRecord7.getCreateTime();
				localNotificationStore4.update(l2, 0, 1, 0, str1, l3, l10);
			}
			else
			{
				NotificationRecord localNotificationRecord8 = NotificationScheduler.record;
				int n = localNotificationRecord8.getPendingCount();
				if (n <= k)
				{
					NotificationRecord localNotificationRecord12 = NotificationScheduler.record;
					int i1 = localNotificationRecord12.getPendingCount();
					if (i1 == k)
					{
						LogUtil2.debug();
						long l1 = System.currentTimeMillis();
						NotificationRecord localNotificationRecord13 = NotificationScheduler.record;
						long l4 = localNotificationRecord13.getBroadcastTime();
						if (l4 <= l1)
						{
							NotificationScheduler localNotificationScheduler = scheduler;
							Context localContext = scheduler.context;
							NotificationRecord localNotificationRecord14 = NotificationScheduler.record;
							String str3 = localNotificationRecord14.getContent();
							NotificationScheduler localNotificationScheduler2 = scheduler;
							String str4 = localNotificationScheduler2.packageName;
							String str5 = "";
							localNotificationScheduler.sendBroadcast(localContext, str3, str4, str5);
							NotificationStore localNotificationStore6 = NotificationScheduler.store;
							NotificationRecord localNotificationRecord15 = NotificationScheduler.record;
							long l5 = localNotificationRecord15.getId();
							NotificationRecord localNotificationRecord16 = NotificationScheduler.record;
							String str6 = localNotificationRecord16.getContent();
							NotificationRecord localNotificationRecord17 = NotificationScheduler.record;
							long l6 = localNotificationRecord17.getBroadcastTime();
							NotificationRecord localNotificationRecord18 = NotificationScheduler.record;
							long l11 = localNotificationRecord18.getCreateTime();
							localNotificationStore6.update(l5, 0, 0, 0, str6, l6, l11);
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
					NotificationStore localNotificationStore5 = NotificationScheduler.store;
					NotificationRecord localNotificationRecord9 = NotificationScheduler.record;
					long l7 = localNotificationRecord9.getId();
					NotificationRecord localNotificationRecord10 = NotificationScheduler.record;
					int i2 = localNotificationRecord10.getPendingCount();
					int i3 = i2 - 1;
					NotificationRecord localNotificationRecord11 = NotificationScheduler.record;
					String str8 = localNotificationRecord11.getContent();
					NotificationRecord localNotificationRecord19 = NotificationScheduler.record;
					long l8 = localNotificationRecord19.getBroadcastTime();
					NotificationRecord localNotificationRecord20 = NotificationScheduler.record;
					long l9 = localNotificationRecord20.getCreateTime();
					localNotificationStore5.update(l7, i3, 0, 0, str8, l8, l9);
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
