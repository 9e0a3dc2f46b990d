/*
 * InfoLoaderTask.onPostExecute picks one method: onError when the task recorded an error,
 * onInvalidate when there is no result and no error, and onValidate otherwise.
 */
package com.lormebex.mysetig;

/**
 * Receives the outcome of an InfoLoaderTask on the main thread: a result, a page that is not a
 * valid status page (with ItemResult.empty()), or the failure.
 */
public interface InfoLoadCallbacks
{
	void onValidate(InfoLoaderTask<?> loader, ItemResult result);

	void onInvalidate(InfoLoaderTask<?> loader, ItemResult result);

	void onError(InfoLoaderTask<?> loader, Throwable error);
}
