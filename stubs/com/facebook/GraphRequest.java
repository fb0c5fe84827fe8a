/* Stand-in for the Facebook SDK's GraphRequest (only the "me" request): not the SDK; a plain local replacement so
 * the app's code runs. There is no Facebook server: the request answers its callback with an error (no object),
 * unless there is a current access token and a test set the signed-in user's data with setMeForTests. The
 * callback is answered on the main thread, after executeAsync returns. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest
{
	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private static JSONObject testMe;

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
	{
		this.accessToken = accessToken;
		this.callback = callback;
	}

	/** For tests only: the data the "me" request answers with while signed in (null: it fails, the default). */
	public static synchronized void setMeForTests(JSONObject me)
	{
		testMe = me;
	}

	private static synchronized JSONObject me()
	{
		return testMe;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
	{
		return new GraphRequest(accessToken, callback);
	}

	/** The request's parameters (e.g. "fields"); the stand-in answers with all the data it has. */
	public void setParameters(Bundle parameters)
	{
		this.parameters = parameters;
	}

	/**
	 * Returns nothing, unlike the SDK's, which returns the running task.
	 */
	public void executeAsync()
	{
		final JSONObject me = accessToken != null ? me() : null;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (callback == null)
					return;
				if (me == null)
					callback.onCompleted(null, new GraphResponse(null,
							new FacebookRequestError(accessToken == null ? "not signed in" : "Facebook is not reachable")));
				else
					callback.onCompleted(me, new GraphResponse(me, null));
			}
		});
	}
}
