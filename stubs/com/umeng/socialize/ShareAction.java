/* Stand-in for the Umeng share SDK's ShareAction: not the SDK; a plain local replacement so the app's code runs.
 * There is no platform app to share to: share() answers the listener with onStart and then onError (code 2008,
 * the platform's app is not available), unless a test made shares succeed with setShareSucceedsForTests(true),
 * then onResult. The listener is answered on the main thread, after share() returns. */
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction
{
	private static boolean shareSucceeds;

	private final Activity activity;
	private SHARE_MEDIA platform;
	private UMShareListener listener;
	private UMWeb web;
	private String text;

	public ShareAction(Activity activity)
	{
		this.activity = activity;
	}

	/** For tests only: whether shares succeed (false, the default: they fail as with no platform app). */
	public static synchronized void setShareSucceedsForTests(boolean succeeds)
	{
		shareSucceeds = succeeds;
	}

	private static synchronized boolean shareSucceeds()
	{
		return shareSucceeds;
	}

	public ShareAction withMedia(UMWeb web)
	{
		this.web = web;
		return this;
	}

	public ShareAction withText(String text)
	{
		this.text = text;
		return this;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform)
	{
		this.platform = platform;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener)
	{
		this.listener = listener;
		return this;
	}

	/**
	 * The content and platform are ignored and no platform app opens, unlike the SDK's share.
	 */
	public void share()
	{
		final SHARE_MEDIA p = platform;
		final UMShareListener l = listener;
		if (l == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				l.onStart(p);
				if (shareSucceeds())
					l.onResult(p);
				else
					l.onError(p, new Throwable(UMShareAPI.NOT_AVAILABLE));
			}
		});
	}
}
