/* Stand-in for the Facebook SDK's Sharer: not the SDK; a plain local replacement so the app's code runs. */
package com.facebook.share;

public interface Sharer
{
	class Result
	{
		private final String postId;

		public Result(String postId)
		{
			this.postId = postId;
		}
	}
}
