/* Stand-in for Google Play services' Task: not the SDK; a plain local replacement so the app's code runs.
 * Only completed tasks exist here (see Tasks). */
package com.google.android.gms.tasks;

public abstract class Task<TResult>
{
	/** The result; throws an IllegalStateException wrapping the failure if the task failed. */
	public abstract TResult getResult();

	/** The result; if the task failed with an exception of the given type, that exception is thrown. */
	public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;
}
