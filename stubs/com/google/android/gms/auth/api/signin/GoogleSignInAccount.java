/* Stand-in for Google Play services' GoogleSignInAccount: not the SDK; a plain local replacement so the app's code
 * runs. Only a test makes one (see GoogleSignIn.setNextAccountForTests). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
	private final String id;
	private final String displayName;

	public GoogleSignInAccount(String id, String displayName)
	{
		this.id = id;
		this.displayName = displayName;
	}

	public String getId()
	{
		return id;
	}

	public String getDisplayName()
	{
		return displayName;
	}
}
