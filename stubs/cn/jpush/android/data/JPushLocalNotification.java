/* Stand-in for the JPush SDK's JPushLocalNotification: not the SDK; a plain local replacement so the app's code
 * runs. A plain bean: a local notification to show at its broadcast time; NotificationScheduler stores toJSON(). */
package cn.jpush.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushLocalNotification
{
	private long notificationId;
	private long broadcastTime;
	private String title;
	private String content;
	private String extras;

	public long getNotificationId()
	{
		return notificationId;
	}

	public void setNotificationId(long notificationId)
	{
		this.notificationId = notificationId;
	}

	/** When to show it, in ms since the epoch. */
	public long getBroadcastTime()
	{
		return broadcastTime;
	}

	public void setBroadcastTime(long broadcastTime)
	{
		this.broadcastTime = broadcastTime;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	/** Extra data as a JSON object text. */
	public void setExtras(String extras)
	{
		this.extras = extras;
	}

	public String toJSON()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("notificationId", notificationId);
			json.put("broadcastTime", broadcastTime);
			if (title != null)
				json.put("title", title);
			if (content != null)
				json.put("content", content);
			if (extras != null && !extras.isEmpty())
				json.put("extras", new JSONObject(extras));
		}
		catch (JSONException e)
		{
			// extras that are not JSON are left out
		}
		return json.toString();
	}
}
