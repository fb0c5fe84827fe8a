/* Stand-in for Google Play services' PlusShare: not the SDK; a plain local replacement so the app's code runs.
 * Builds the share intent for the Google+ app (the screens start it only when that app is installed). */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare
{
	private static final String PLUS_PACKAGE = "com.google.android.apps.plus";

	public static class Builder
	{
		private final Intent intent;

		public Builder(Activity activity)
		{
			intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(PLUS_PACKAGE);
		}

		public Builder setType(String mimeType)
		{
			intent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text)
		{
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri uri)
		{
			intent.putExtra("com.google.android.apps.plus.CONTENT_URL", uri == null ? null : uri.toString());
			return this;
		}

		public Intent getIntent()
		{
			return new Intent(intent);
		}
	}
}
