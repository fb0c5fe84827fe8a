/*
 * Stores local notifications in a NotificationStore and delivers each one as an ordered broadcast
 * when its broadcast time arrives. saveNotification inserts or overwrites a row. If the row is due
 * within five minutes, it also posts a NotificationTask on the main-looper Handler. runAsync hands
 * a ReloadTask to a single-thread executor, which broadcasts the rows the store reports as due and
 * then reposts tasks for rows due in the next five minutes. These paths share one static store and
 * one static NotificationRecord that readRecord fills in place. Each method opens the store before
 * use and closes it afterwards.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.NotificationRecord;
import cn.jpush.android.data.NotificationStore;
import cn.jpush.android.util.LogUtil2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NotificationScheduler
{
	/**
	 * Filled once by the static block with fourteen decoded entries, indexed 0 to 13 by the log,
	 * intent and extra calls below.
	 */
	private static final String[] strings;
	/**
	 * Guards only the creation of the singleton in getInstance.
	 */
	private static Object lock;
	/**
	 * Created lazily by whichever method first needs it, using that call's Context, and then
	 * reused by every later call and task.
	 */
	static NotificationStore store = null;
	/**
	 * A scratch record that each readRecord call overwrites, so its values hold only until the
	 * next read by any method or task.
	 */
	static NotificationRecord record = null;
	private static NotificationScheduler instance = null;
	/**
	 * A single worker thread, so queued ReloadTasks run one after another rather than in parallel.
	 */
	private static ExecutorService executor = null;
	String packageName;
	Context context;
	private Handler handler;

	// Decodes the obfuscated string table: each literal is its text (in the comment beside it) with its
	// characters XORed by 79, 7, 59, 54, 28 in turn.
	static
	{
		// The variable j is the slot for the text being decoded, and i picks which literal and
		// branch come next.
		String[] arrayOfString = new String[14];
		String str = "\001hO_z&dZBu ihUt*cNZy="; // "NotificationScheduler"
		int i = -1;
		int j = 0;
		while (true)
		{
			char[] arrayOfChar = str.toCharArray();
			int k = arrayOfChar.length;
			int m = 0;
			boolean decode;
			if (k <= 1)
			{
				m = 0;
				decode = true;
			}
			else
			{
				m = 0;
				decode = false;
			}
			while (true)
			{
				if (decode)
				{
					int n = m;
					while (true)
					{
						char c2 = arrayOfChar[m];
						int i1;
						switch (n % 5)
						{
						case 0:
							i1 = 79;
							break;
						case 1:
							i1 = 7;
							break;
						case 2:
							i1 = 59;
							break;
						case 3:
							i1 = 54;
							break;
						default:
							i1 = 28;
						}
						char c3 = (char)(i1 ^ c2);
						arrayOfChar[m] = c3;
						n++;
						if (k != 0)
							break;
						m = k;
					}
					m = n;
					decode = false;
					continue;
				}
				if (k <= m)
					break;
				decode = true;
			}
			// Interned so that equal decoded texts share one String instance.
			String str2 = new String(arrayOfChar).intern();
			// Each pass stores the decoded text at slot j, loads the next literal and advances i.
			// The first pass takes the default branch because i starts at -1, and case 12 falls
			// through to store slot 13 and leave the loop.
			switch (i)
			{
			default:
				arrayOfString[j] = str2;
				j = 1;
				str = "&iRBu.kRLy"; // "initialize"
				i = 0;
				continue;
			case 0:
				arrayOfString[j] = str2;
				j = 2;
				str = "?bURu!`\033Us:iO\014<"; // "pending count: "
				i = 1;
				continue;
			case 1:
				arrayOfString[j] = str2;
				j = 3;
				str = "\"fI]T.i_Zy+"; // "markHandled"
				i = 2;
				continue;
			case 2:
				arrayOfString[j] = str2;
				j = 4;
				str = "+bWWeu'"; // "delay: "
				i = 3;
				continue;
			case 3:
				arrayOfString[j] = str2;
				j = 5;
				str = "<fMSR sRPu,fO_s!"; // "saveNotification"
				i = 4;
				continue;
			case 4:
				arrayOfString[j] = str2;
				j = 6;
				str = "=bHUt*cNZyoaZ_p*c\001\026"; // "reschedule failed: "
				i = 5;
				continue;
			case 5:
				arrayOfString[j] = str2;
				j = 7;
				str = "aw^Dq&tH_s!)qfI\034Od{Y\034TzqY"; // ".permission.JPUSH_MESSAGE"
				i = 6;
				continue;
			case 6:
				arrayOfString[j] = str2;
				j = 8;
				str = ",i\025\\l:tS\030}!cIYu+)RXh*iO\030R\000SrpU\014Fo\177S\001Xis_\012NmsX\020WiyD\026"; // "cn.jpush.android.intent.NOTIFICATION_RECEIVED_PROXY"
				i = 7;
				continue;
			case 7:
				arrayOfString[j] = str2;
				j = 9;
				str = "!hO_z&dZBu idBe?b"; // "notification_type"
				i = 8;
				continue;
			case 8:
				arrayOfString[j] = str2;
				j = 10;
				str = "\"bHE}(b"; // "message"
				i = 9;
				continue;
			case 9:
				arrayOfString[j] = str2;
				j = 11;
				str = ".wK\177x"; // "appId"
				i = 10;
				continue;
			case 10:
				arrayOfString[j] = str2;
				j = 12;
				str = "<bURy=N_"; // "senderId"
				i = 11;
				continue;
			case 11:
				arrayOfString[j] = str2;
				j = 13;
				str = "+nHF};dS\026z.nWSxu'"; // "dispatch failed: "
				i = 12;
				continue;
			case 12:
			}
			arrayOfString[j] = str2;
			break;
		}
		strings = arrayOfString;
		// These are created after the table, so they exist before any instance is built.
		executor = Executors.newSingleThreadExecutor();
		record = new NotificationRecord();
		lock = new Object();
	}

	/**
	 * The package name is later used as the app id, category and permission prefix of every
	 * broadcast. The Handler is bound to the main looper, so scheduled tasks run on the main
	 * thread whichever thread schedules them.
	 */
	private NotificationScheduler(Context paramContext)
	{
		LogUtil2.debug();
		handler = null;
		context = null;
		packageName = "";
		handler = new Handler(Looper.getMainLooper());
		context = paramContext;
		packageName = this.context.getPackageName();
	}

	/**
	 * Only the first caller's Context is kept; later calls get the existing instance and their
	 * argument is ignored.
	 */
	public static NotificationScheduler getInstance(Context paramContext)
	{
		LogUtil2.debug();
		synchronized (lock)
		{
			if (instance == null)
			{
				instance = new NotificationScheduler(paramContext);
				return instance;
			}
			return instance;
		}
	}

	/**
	 * A negative id is only logged. A delay of zero or less posts at once: for example, a
	 * broadcast time 2000 ms in the past gives -2000 and the task runs as soon as the main thread
	 * is free.
	 */
	private synchronized void scheduleTask(long notificationId, long delay)
	{
		LogUtil2.debug();
		if (notificationId < 0L)
			LogUtil2.error();
		else if (handler != null)
		{
			Runnable localRunnable = new NotificationTask(this, notificationId);
			if (delay <= 0L)
			{
				LogUtil2.debug();
				handler.post(localRunnable);
			}
			else
			{
				new StringBuilder(strings[4]).append(delay);
				LogUtil2.debug();
				handler.postDelayed(localRunnable, delay);
			}
		}
	}

	/**
	 * The intent uses the action from strings[8], carries the given values as extras with a fixed
	 * 1 under strings[9], and adds appId as its category. Only receivers holding the permission
	 * built as appId plus strings[7] receive it.
	 */
	final void sendBroadcast(Context paramContext, String message, String appId, String senderId)
	{
		LogUtil2.debug();
		Intent localIntent = new Intent(strings[8]);
		localIntent.putExtra(strings[12], senderId);
		localIntent.putExtra(strings[11], appId);
		localIntent.putExtra(strings[10], message);
		localIntent.putExtra(strings[9], 1);
		localIntent.addCategory(appId);
		paramContext.sendOrderedBroadcast(localIntent, appId + strings[7]);
		LogUtil2.debug();
	}

	/**
	 * Asks the store for rows matching 1 and the current time, then broadcasts each row's content.
	 * Each broadcast row is rewritten with its three numeric fields set to 0, keeping its content
	 * and times. An empty cursor broadcasts nothing.
	 */
	final synchronized void dispatchDueNotifications(Context paramContext)
	{
		LogUtil2.debug();
		Cursor localCursor = null;
		try
		{
			if (store == null)
				store = new NotificationStore(paramContext);
			store.open(true);
			long l = System.currentTimeMillis();
			localCursor = store.queryDue(1, l);
			if (localCursor.moveToFirst())
				do
				{
					store.readRecord(localCursor, record);
					sendBroadcast(paramContext, record.getContent(), packageName, "");
					store.update(record.getId(), 0, 0, 0, record.getContent(), record.getBroadcastTime(), record.getCreateTime());
				}
				while (localCursor.moveToNext());
			store.close();
		}
		catch (Exception localException)
		{
			// Failures are logged under the strings[0] tag with the exception message.
			LogUtil2.warn(strings[0], new StringBuilder(strings[13]).append(localException.getMessage()).toString());
			localException.printStackTrace();
		}
		finally
		{
			if (localCursor != null)
				localCursor.close();
		}
	}

	/**
	 * Reads the row for the id. Only if its pending count is above 0 is the row rewritten with the
	 * pending count set to 0 and the second field set to 1. It returns true whatever the store
	 * holds.
	 */
	public final synchronized boolean markHandled(Context paramContext, long notificationId)
	{
		LogUtil2.debug(strings[0], strings[3]);
		if (store == null)
			store = new NotificationStore(paramContext);
		Cursor localCursor = null;
		try
		{
			store.open(true);
			localCursor = store.queryById(notificationId, 0);
			store.readRecord(localCursor, record);
			if (record.getPendingCount() > 0)
			{
				new StringBuilder(strings[2]).append(record.getPendingCount());
				LogUtil2.debug();
				store.update(notificationId, 0, 1, 0, record.getContent(), record.getBroadcastTime(), record.getCreateTime());
			}
			store.close();
		}
		catch (Exception localException)
		{
			// Storage failures are ignored; the call still reports success.
		}
		finally
		{
			if (localCursor != null)
				localCursor.close();
		}
		return true;
	}

	/**
	 * The delay is taken before any store work. A broadcast time of now plus 120000 ms gives
	 * 120000, under 300000, so a task is posted. Now plus 600000 ms is only stored and left for
	 * rescheduleNotifications. A stopped service is only logged and does not stop the save.
	 */
	public final synchronized boolean saveNotification(Context paramContext, JPushLocalNotification paramJPushLocalNotification)
	{
		LogUtil2.debug(strings[0], strings[5]);
		long now = System.currentTimeMillis();
		long delay = paramJPushLocalNotification.getBroadcastTime() - now;
		if (ServiceInterface.isStopped(paramContext))
			LogUtil2.debug();
		if (store == null)
			store = new NotificationStore(paramContext);
		Cursor localCursor = null;
		try
		{
			store.open(true);
			localCursor = store.queryById(paramJPushLocalNotification.getNotificationId(), 0);
			store.readRecord(localCursor, record);
			// A record id that differs from the requested one is treated as no existing row, so a
			// new row is inserted. Otherwise the row is overwritten, and its create time is reset
			// to now.
			if (record.getId() != paramJPushLocalNotification.getNotificationId())
				store.insert(paramJPushLocalNotification.getNotificationId(), 1, 0, 0, paramJPushLocalNotification.toJSON(), paramJPushLocalNotification.getBroadcastTime(), now);
			else
				store.update(paramJPushLocalNotification.getNotificationId(), 1, 0, 0, paramJPushLocalNotification.toJSON(), paramJPushLocalNotification.getBroadcastTime(), now);
			store.close();
		}
		catch (Exception localException)
		{
			// Storage failures are ignored; scheduling below still happens.
		}
		finally
		{
			if (localCursor != null)
				localCursor.close();
		}
		// Notifications due within five minutes are scheduled right away.
		if (delay < 300000L)
			scheduleTask(paramJPushLocalNotification.getNotificationId(), delay);
		return true;
	}

	/**
	 * Purges the store inside no try block, so storage exceptions reach the caller.
	 */
	public final synchronized void initialize(Context paramContext)
	{
		LogUtil2.debug(strings[0], strings[1]);
		if (store == null)
			store = new NotificationStore(paramContext);
		store.open(true);
		if (store.purge())
			LogUtil2.debug();
		store.close();
	}

	/**
	 * Reposts a Handler task for each row that queryUpcoming returns for now and a 300000 ms
	 * window, using the remaining delay. For example, a broadcast time of now plus 90000 ms is
	 * posted with 90000. The outer catch logs failures such as building the store.
	 */
	public final synchronized void rescheduleNotifications(Context paramContext)
	{
		LogUtil2.debug();
		try
		{
			if (store == null)
				store = new NotificationStore(paramContext);
			Cursor localCursor = null;
			try
			{
				store.open(false);
				long now = System.currentTimeMillis();
				localCursor = store.queryUpcoming(now, 300000L);
				if (localCursor.moveToFirst())
					do
					{
						store.readRecord(localCursor, record);
						scheduleTask(record.getId(), record.getBroadcastTime() - now);
					}
					while (localCursor.moveToNext());
				store.close();
			}
			catch (Exception localException2)
			{
				// Query failures are ignored; the cursor is closed below.
			}
			finally
			{
				if (localCursor != null)
					localCursor.close();
			}
		}
		catch (Exception localException)
		{
			new StringBuilder(strings[6]).append(localException);
			LogUtil2.debug();
			localException.printStackTrace();
		}
	}

	/**
	 * Returns at once. The reload runs on the executor thread, while the tasks it posts run on the
	 * main thread.
	 */
	final public void runAsync(Context paramContext)
	{
		LogUtil2.debug();
		executor.execute(new ReloadTask(this, paramContext));
	}
}
