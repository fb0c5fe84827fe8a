/* Stand-in for Google Play services' ApiException: not the SDK; a plain local replacement so the app's code runs.
 * Its message starts with the status code, as the SDK's does. */
package com.google.android.gms.common.api;

public class ApiException extends Exception
{
	public ApiException(int statusCode, String message)
	{
		super(statusCode + ": " + message);
	}
}
