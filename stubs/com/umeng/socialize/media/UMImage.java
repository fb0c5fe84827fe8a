/* Stand-in for the Umeng share SDK's UMImage: not the SDK; a plain local replacement so the app's code runs.
 * An image to share, given as a drawable resource. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage
{
	private final int resId;

	public UMImage(Context context, int resId)
	{
		this.resId = resId;
	}
}
