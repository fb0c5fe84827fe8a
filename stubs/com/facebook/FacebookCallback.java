/* Stand-in for the Facebook SDK's FacebookCallback: not the SDK; a plain local replacement so the app's code runs. */
package com.facebook;

public interface FacebookCallback<RESULT>
{
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
