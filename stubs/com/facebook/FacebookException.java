/* Stand-in for the Facebook SDK's FacebookException: not the SDK; a plain local replacement so the app's code runs. */
package com.facebook;

public class FacebookException extends RuntimeException
{
	public FacebookException()
	{
	}

	public FacebookException(String message)
	{
		super(message);
	}

	public FacebookException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public FacebookException(Throwable cause)
	{
		super(cause);
	}
}
