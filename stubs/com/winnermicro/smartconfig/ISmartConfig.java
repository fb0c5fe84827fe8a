/* Stand-in for the WinnerMicro smartconfig SDK's ISmartConfig: not the SDK; a plain local replacement so the app's
 * code runs. */
package com.winnermicro.smartconfig;

public interface ISmartConfig
{
	/**
	 * Sends one round of the Wi-Fi password to devices waiting for it; true if it was sent. The device that
	 * takes it answers by itself, later, with a UDP packet to the phone (NoxConfigurationActivity listens).
	 */
	boolean startConfig(String password) throws OneShotException;

	/** Stops sending. */
	void stopConfig();
}
