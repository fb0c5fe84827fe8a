/* Stand-in for Google Play services' Tasks: not the SDK; a plain local replacement so the app's code runs.
 * Makes completed tasks. */
package com.google.android.gms.tasks;

public final class Tasks
{
	private Tasks()
	{
	}

	public static <TResult> Task<TResult> forResult(TResult result)
	{
		return new Completed<TResult>(result, null);
	}

	public static <TResult> Task<TResult> forException(Exception e)
	{
		return new Completed<TResult>(null, e);
	}

	private static final class Completed<TResult> extends Task<TResult>
	{
		private final TResult result;
		private final Exception exception;

		Completed(TResult result, Exception exception)
		{
			this.result = result;
			this.exception = exception;
		}

		@Override
		public TResult getResult()
		{
			// Throws IllegalStateException, where the SDK throws RuntimeExecutionException.
			if (exception != null)
				throw new IllegalStateException(exception);
			return result;
		}

		@Override
		public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X
		{
			if (exceptionType.isInstance(exception))
				throw exceptionType.cast(exception);
			return getResult();
		}
	}
}
