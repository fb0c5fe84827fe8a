/* Stand-in for Google Play services' GoogleSignInClient: not the SDK; a plain local replacement so the app's code
 * runs. Its sign-in intent opens the stand-in sign-in page (internal.SignInHubActivity), which signs nobody in. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public class GoogleSignInClient
{
	private final Context context;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Context context, GoogleSignInOptions options)
	{
		this.context = context;
		this.options = options;
	}

	public Intent getSignInIntent()
	{
		return new Intent(context, SignInHubActivity.class);
	}
}
