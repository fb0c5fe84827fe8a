/* Stand-in for the Facebook SDK's FacebookRequestError: not the SDK; a plain local replacement so the app's code runs. */
package com.facebook;

public class FacebookRequestError
{
	private final String errorMessage;

	public FacebookRequestError(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString()
	{
		return "{FacebookRequestError: " + errorMessage + "}";
	}
}
