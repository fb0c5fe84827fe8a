/* Stand-in for Google Play services' GoogleSignInResult: not the SDK; a plain local replacement so the app's code runs. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult
{
	private final GoogleSignInAccount account;

	/** A successful result with the account, or a failed (cancelled) one when it is null. */
	public GoogleSignInResult(GoogleSignInAccount account)
	{
		this.account = account;
	}

	public boolean isSuccess()
	{
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount()
	{
		return account;
	}
}
