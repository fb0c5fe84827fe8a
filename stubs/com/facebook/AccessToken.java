/* Stand-in for the Facebook SDK's AccessToken: not the SDK; a plain local replacement so the app's code runs.
 * The current token is set only by a successful stand-in sign-in (which a test arranges) and cleared on log-out. */
package com.facebook;

/**
 * Kept in memory only, unlike the SDK, which stores the current token across app restarts.
 */
public class AccessToken
{
	private static AccessToken current;

	private final String token;
	private final String applicationId;
	private final String userId;

	public AccessToken(String token, String applicationId, String userId)
	{
		this.token = token;
		this.applicationId = applicationId;
		this.userId = userId;
	}

	public static synchronized AccessToken getCurrentAccessToken()
	{
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken)
	{
		current = accessToken;
	}

	@Override
	public String toString()
	{
		return "{AccessToken userId:" + userId + "}";
	}
}
