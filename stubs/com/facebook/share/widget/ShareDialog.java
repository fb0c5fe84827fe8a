/* Stand-in for the Facebook SDK's ShareDialog: not the SDK; a plain local replacement so the app's code runs.
 * There is no Facebook app or page to share to: show() answers the registered callback with onError, unless a
 * test made shares succeed with setShareSucceedsForTests(true), then onSuccess. canShow() is true (the dialog
 * always answers). The callback is answered on the main thread, after show() returns. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog
{
	private static boolean shareSucceeds;

	private final Activity activity;
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity)
	{
		this.activity = activity;
	}

	/** For tests only: whether shares succeed (false, the default: they fail). */
	public static synchronized void setShareSucceedsForTests(boolean succeeds)
	{
		shareSucceeds = succeeds;
	}

	private static synchronized boolean shareSucceeds()
	{
		return shareSucceeds;
	}

	public static boolean canShow(Class<? extends ShareLinkContent> contentType)
	{
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback)
	{
		this.callback = callback;
	}

	/**
	 * The content is ignored and nothing is shown; the SDK's dialog opens the Facebook app or a
	 * web page.
	 */
	public void show(ShareLinkContent content)
	{
		final FacebookCallback<Sharer.Result> cb = callback;
		if (cb == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (shareSucceeds())
					cb.onSuccess(new Sharer.Result(null));
				else
					cb.onError(new FacebookException("Facebook is not available"));
			}
		});
	}
}
