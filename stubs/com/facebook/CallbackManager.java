/* Stand-in for the Facebook SDK's CallbackManager: not the SDK; a plain local replacement so the app's code runs.
 * The screens hand it their onActivityResult; the stand-in sign-in (LoginManager) starts no Facebook activity and
 * answers its callbacks directly, so there is never a result here for it to take. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager
{
	/** True if the result was a Facebook one and was handled. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager()
			{
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data)
				{
					// Never handles a result, unlike the SDK's, which takes results with Facebook
					// request codes.
					return false;
				}
			};
		}
	}
}
