/* Stand-in for the Umeng share SDK's UMShareAPI (third-party sign-in): not the SDK; a plain local replacement so the
 * app's code runs. There is no WeChat (or other platform) app to sign in with: unless a test sets a profile with
 * setProfileForTests, authorizing and reading the profile answer onError (code 2008, the platform's app is not
 * available), so nobody is signed in. Listeners are answered on the main thread, after the call returns. */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.ContextUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UMShareAPI
{
	static final String NOT_AVAILABLE = "2008: the platform's app is not available";

	private static UMShareAPI instance;
	private static Map<String, String> testProfile;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<SHARE_MEDIA> authorized = EnumSet.noneOf(SHARE_MEDIA.class);

	private UMShareAPI()
	{
	}

	public static synchronized UMShareAPI get(Context context)
	{
		ContextUtil.setContext(context);
		if (instance == null)
			instance = new UMShareAPI();
		return instance;
	}

	/**
	 * For tests only: the profile a sign-in answers with (keys as the SDK gives them, e.g. screen_name, unionid,
	 * openid). null, the default, signs nobody in. Also forgets earlier authorizations.
	 */
	public static synchronized void setProfileForTests(Map<String, String> profile)
	{
		testProfile = profile == null ? null : new HashMap<String, String>(profile);
		if (instance != null)
			instance.clearAuthorized();
	}

	private static synchronized Map<String, String> profile()
	{
		return testProfile == null ? null : new HashMap<String, String>(testProfile);
	}

	private synchronized void clearAuthorized()
	{
		authorized.clear();
	}

	/**
	 * Kept in memory only, so this is false after a restart; the SDK keeps authorizations stored.
	 */
	public synchronized boolean isAuthorize(Activity activity, SHARE_MEDIA platform)
	{
		return authorized.contains(platform);
	}

	public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onStart(platform);
				Map<String, String> profile = profile();
				if (profile == null)
				{
					listener.onError(platform, UMAuthListener.ACTION_AUTHORIZE, new Throwable(NOT_AVAILABLE));
					return;
				}
				synchronized (UMShareAPI.this)
				{
					authorized.add(platform);
				}
				listener.onComplete(platform, UMAuthListener.ACTION_AUTHORIZE, profile);
			}
		});
	}

	/**
	 * Leaves the platform unauthorized, though the SDK's profile call authorizes first when
	 * needed.
	 */
	public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onStart(platform);
				Map<String, String> profile = profile();
				if (profile == null)
					listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE, new Throwable(NOT_AVAILABLE));
				else
					listener.onComplete(platform, UMAuthListener.ACTION_GET_PROFILE, profile);
			}
		});
	}

	public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener)
	{
		synchronized (this)
		{
			authorized.remove(platform);
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onStart(platform);
				listener.onComplete(platform, UMAuthListener.ACTION_DELETE, Collections.<String, String>emptyMap());
			}
		});
	}

	/** No platform activity is ever started, so there is no result to take. */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
