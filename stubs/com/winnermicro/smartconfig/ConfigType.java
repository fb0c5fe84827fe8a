/* Stand-in for the WinnerMicro smartconfig SDK's ConfigType: not the SDK; a plain local replacement so the app's
 * code runs. How the Wi-Fi password is sent to the device (the app uses UDP). */
package com.winnermicro.smartconfig;

public enum ConfigType
{
	UDP
}
