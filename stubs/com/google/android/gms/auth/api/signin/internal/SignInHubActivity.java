/* Stand-in for Google Play services' sign-in page (SignInHubActivity): not the SDK; a plain local replacement so the
 * app's code runs. There is no Google account to choose: it finishes at once, cancelled, with an empty result
 * intent (GoogleSignIn then reads a cancelled sign-in from it). Like the SDK's, it must be declared in the
 * app's manifest. */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
}
