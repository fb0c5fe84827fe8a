/* Stand-in for Google Play services' GoogleSignInOptions: not the SDK; a plain local replacement so the app's code
 * runs. What a sign-in asks for (id, e-mail); the stand-in sign-in signs nobody in whatever is asked. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions
{
	/**
	 * Asks for nothing here, unlike the SDK's, which asks for the user id and basic profile.
	 */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false);

	private final boolean requestId;
	private final boolean requestEmail;

	private GoogleSignInOptions(boolean requestId, boolean requestEmail)
	{
		this.requestId = requestId;
		this.requestEmail = requestEmail;
	}

	public static final class Builder
	{
		private boolean requestId;
		private boolean requestEmail;

		public Builder(GoogleSignInOptions options)
		{
			requestId = options.requestId;
			requestEmail = options.requestEmail;
		}

		public Builder requestId()
		{
			requestId = true;
			return this;
		}

		public Builder requestEmail()
		{
			requestEmail = true;
			return this;
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions(requestId, requestEmail);
		}
	}
}
