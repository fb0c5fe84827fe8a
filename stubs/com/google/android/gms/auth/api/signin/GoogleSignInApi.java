/* Stand-in for Google Play services' GoogleSignInApi: not the SDK; a plain local replacement so the app's code runs. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi
{
	/** The outcome of the sign-in page the intent came back from (see GoogleSignIn). */
	GoogleSignInResult getSignInResultFromIntent(Intent data);
}
