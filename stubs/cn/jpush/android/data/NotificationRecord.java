/* Stand-in for the JPush SDK's local-notification record: not the SDK; a plain local replacement so the app's
 * code runs. One row of NotificationStore; NotificationStore.readRecord fills it. */
package cn.jpush.android.data;

public class NotificationRecord
{
	/** The id a record has when no row was read into it. */
	static final long NO_ID = -1L;

	long id = NO_ID;
	int pendingCount;
	int cancelled;
	int type;
	String content;
	long broadcastTime;
	long createTime;

	public long getId()
	{
		return id;
	}

	/** How many times the notification is still to be shown; 0 once it was shown or cancelled. */
	public int getPendingCount()
	{
		return pendingCount;
	}

	/** 1 when the notification was cancelled before it was shown. */
	public int getCancelled()
	{
		return cancelled;
	}

	/** The notification itself as JSON (JPushLocalNotification.toJSON()). */
	public String getContent()
	{
		return content;
	}

	public long getBroadcastTime()
	{
		return broadcastTime;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	void clear()
	{
		id = NO_ID;
		pendingCount = 0;
		cancelled = 0;
		type = 0;
		content = null;
		broadcastTime = 0L;
		createTime = 0L;
	}
}
