/*
 * Callbacks for a suppression request's outcome; on failure, read the text from getErrorMessage.
 */
package com.syderia.suppressions.model;

public interface SuppressInfringementManagerListener {
	void onSuccessfulResult(SuppressInfringementManager suppressInfringementManager);
	void onFailedResult(SuppressInfringementManager suppressInfringementManager);
}
