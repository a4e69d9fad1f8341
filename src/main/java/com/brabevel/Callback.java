package com.brabevel;

/**
 * Callback interface with start, success and failure notifications.
 *
 * @param <T> type of the result object
 */
public interface Callback<T> {
	/**
	 * Called when the operation starts.
	 */
	void onStart();

	/**
	 * Called with the result if the operation was successful.
	 *
	 * @param result result object
	 */
	void onSuccess(T result);

	/**
	 * Called when the operation fails with an object containing the details about
	 * the reason of failure.
	 *
	 * @param exception object containing the details of failure
	 */
	void onFailure(T exception);
}
