/* Stand-in for Google Play services' ConnectionResult: not the SDK; a plain local replacement so the app's code
 * runs. What a failed GoogleApiClient connection reports (the screens only receive it, in a listener no client
 * calls here). */
package com.google.android.gms.common;

public class ConnectionResult
{
}
