/* Stand-in for the WinnerMicro smartconfig SDK's OneShotException: not the SDK; a plain local replacement so the
 * app's code runs. Thrown when the phone's network cannot send the one-shot configuration. */
package com.winnermicro.smartconfig;

public class OneShotException extends Exception
{
	public OneShotException(String message)
	{
		super(message);
	}
}
