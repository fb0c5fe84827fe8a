/* Stand-in for Google Play services' GoogleSignIn: not the SDK; a plain local replacement so the app's code runs.
 * There is no Google account here: the sign-in page (GoogleSignInClient.getSignInIntent) comes back cancelled and
 * the result read from its intent is a failure (ApiException 12501, sign-in cancelled), unless a test set the
 * account of the next sign-in with setNextAccountForTests. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn
{
	/** The status code of a cancelled sign-in. */
	public static final int SIGN_IN_CANCELLED = 12501;

	private static GoogleSignInAccount nextAccount;

	private GoogleSignIn()
	{
	}

	/** For tests only: the next sign-in result read succeeds with this account (null: cancelled, the default). */
	public static synchronized void setNextAccountForTests(GoogleSignInAccount account)
	{
		nextAccount = account;
	}

	/** The account of the sign-in that came back with this intent (null: none); a set test account is used once. */
	public static synchronized GoogleSignInAccount takeNextAccount(Intent data)
	{
		GoogleSignInAccount account = nextAccount;
		nextAccount = null;
		return account;
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
	{
		return new GoogleSignInClient(activity, options);
	}

	/**
	 * The intent is not read, unlike the SDK, which takes the account from its extras.
	 */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
	{
		GoogleSignInAccount account = takeNextAccount(data);
		if (account == null)
			return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "sign-in cancelled"));
		return Tasks.forResult(account);
	}
}
