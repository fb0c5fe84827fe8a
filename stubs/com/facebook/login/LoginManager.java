/* Stand-in for the Facebook SDK's LoginManager: not the SDK; a plain local replacement so the app's code runs.
 * There is no Facebook app or page to sign in with: a log-in answers the last registered callback with onCancel,
 * unless a test set the next outcome with setNextResultForTests (onSuccess, and the token becomes current) or
 * setNextErrorForTests (onError). The callback is answered on the main thread, after the call returns. */
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager
{
	private static LoginManager instance;
	private static LoginResult nextResult;
	private static FacebookException nextError;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private FacebookCallback<LoginResult> callback;

	private LoginManager()
	{
	}

	public static synchronized LoginManager getInstance()
	{
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	/** For tests only: the next log-in succeeds with this result (null: it is cancelled, the default). */
	public static synchronized void setNextResultForTests(LoginResult result)
	{
		nextResult = result;
		nextError = null;
	}

	/** For tests only: the next log-in fails with this error. */
	public static synchronized void setNextErrorForTests(FacebookException error)
	{
		nextError = error;
		nextResult = null;
	}

	/**
	 * The callback manager is ignored; the SDK registers the callback with it and answers through
	 * its onActivityResult.
	 */
	public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		this.callback = callback;
	}

	/**
	 * The activity and permissions are ignored and no sign-in page opens.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		answer();
	}

	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions)
	{
		answer();
	}

	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
	}

	private void answer()
	{
		final FacebookCallback<LoginResult> cb;
		final LoginResult result;
		final FacebookException error;
		synchronized (LoginManager.class)
		{
			result = nextResult;
			error = nextError;
			nextResult = null;
			nextError = null;
		}
		synchronized (this)
		{
			cb = callback;
		}
		if (cb == null)
			return;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (error != null)
				{
					cb.onError(error);
				}
				else if (result != null)
				{
					AccessToken.setCurrentAccessToken(result.getAccessToken());
					cb.onSuccess(result);
				}
				else
				{
					cb.onCancel();
				}
			}
		});
	}
}
