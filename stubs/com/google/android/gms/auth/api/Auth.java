/* Stand-in for Google Play services' Auth: not the SDK; a plain local replacement so the app's code runs. */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth
{
	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi()
	{
		@Override
		public GoogleSignInResult getSignInResultFromIntent(Intent data)
		{
			// The intent is not read; a set test account decides.
			return new GoogleSignInResult(GoogleSignIn.takeNextAccount(data));
		}
	};

	private Auth()
	{
	}
}
