/* Stand-in for Google Play services' GoogleApiClient: not the SDK; a plain local replacement so the app's code runs.
 * Only its listener interfaces are used (the screens implement them; none builds a client). */
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}
}
