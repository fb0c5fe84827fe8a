/* Stand-in for the WinnerMicro smartconfig SDK's SmartConfigFactory: not the SDK; a plain local replacement (of the
 * device side too) so the app's code runs. No real device can be reached: startConfig "sends" and returns true and
 * no device ever answers, so the configuring screen ends as when no device answered within its timeout.
 * A test can set a responding device with setRespondingDeviceForTests(address, port): each startConfig then
 * sends, from that address, the device's UDP answer to the given port of this phone (the loopback). */
package com.winnermicro.smartconfig;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SmartConfigFactory
{
	private static final String TAG = "SmartConfig";

	private static String deviceAddress;
	private static int answerPort;

	/**
	 * For tests only: the address a responding device answers from (a local address, e.g. another loopback
	 * address; the screen ignores answers from addresses ending in ".1") and the phone's port it answers to.
	 * null address: no device answers (the default).
	 */
	public static synchronized void setRespondingDeviceForTests(String address, int port)
	{
		deviceAddress = address;
		answerPort = port;
	}

	public ISmartConfig createSmartConfig(ConfigType type, Context context)
	{
		return new UdpSmartConfig();
	}

	private static final class UdpSmartConfig implements ISmartConfig
	{
		@Override
		public boolean startConfig(String password) throws OneShotException
		{
			String address;
			int port;
			synchronized (SmartConfigFactory.class)
			{
				address = deviceAddress;
				port = answerPort;
			}
			if (address != null)
				answer(address, port);
			return true;
		}

		@Override
		public void stopConfig()
		{
			// each startConfig sends one round; nothing goes on sending between calls
		}

		private static void answer(String address, int port)
		{
			DatagramSocket socket = null;
			try
			{
				socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 0));
				byte[] data = "ok".getBytes("UTF-8");
				socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
			}
			catch (IOException e)
			{
				Log.w(TAG, "device answer not sent: " + e.getMessage());
			}
			finally
			{
				if (socket != null)
					socket.close();
			}
		}
	}
}
