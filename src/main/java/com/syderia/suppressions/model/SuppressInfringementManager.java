/*
 * Sends at most one suppress-infringement request at a time for the current user's suppression job
 * and reports the outcome to registered listeners. A shared instance comes from
 * getCurrentInstance, which creates it on first use, or from setCurrentInstance. The running task
 * is kept in _worker: suppressInfringement returns early while it is set, and onPostExecute clears
 * it before reading the result. On failure a message is stored for getErrorMessage before
 * listeners are told.
 */
package com.syderia.suppressions.model;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.web.SuppressInfringementJsonResult;
import com.syderia.enforcement.model.web.SuppressInfringementQueryServerAsyncTask;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public class SuppressInfringementManager implements QueryServerAsyncTaskNotificationListener<SuppressInfringementJsonResult> {
	private static SuppressInfringementManager _currentInstance;
	/**
	 * Non-null only while a request is running; it blocks new requests and decides whether a
	 * finished task's result is used.
	 */
	private SuppressInfringementQueryServerAsyncTask _worker;
	private String _errorMessage;
	private List<SuppressInfringementManagerListener> _listeners = new ArrayList<SuppressInfringementManagerListener>();

	public static SuppressInfringementManager getCurrentInstance() {
		if (_currentInstance == null) {
			_currentInstance = new SuppressInfringementManager();
		}

		return _currentInstance;
	}

	public static void setCurrentInstance(SuppressInfringementManager currentInstance) {
		_currentInstance = currentInstance;
	}

	public void addListener(SuppressInfringementManagerListener listener) {
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	public void removeListener(SuppressInfringementManagerListener listener) {
		_listeners.remove(listener);
	}

	public void suppressInfringement() {
		// A call while a request is running does nothing, and no listener is notified.
		if (_worker != null) {
			return;
		}

		Log.d("SuppressJobActivity", "Attempting to suppress job...");
		SuppressionJob suppressionJob = User.getCurrentUser().getCurrentSuppressionJob();
		// The body holds the session ID, application details and frog ID, and the
		// suppression-details fragment inserted after the last comma must supply the rest of the
		// object, including its closing brace.
		String jsonBody = String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"FrogId\":\"%s\", %s",
				User.getCurrentUser().getAuthorizationResult().getSID(),
				Config.getApplicationDetails(),
				suppressionJob.getFrog().getId(),
				suppressionJob.getSuppressionDetailsJsonString());

		JsonRequest request = new JsonRequest(String.format("%s/SuppressInfringement", Config.getSyderiaParkingEnforcementServiceUrl()), jsonBody);
		Log.d("SuppressInfringementRequest", "Sending SuppressInfringement request");
		_worker = (SuppressInfringementQueryServerAsyncTask)new SuppressInfringementQueryServerAsyncTask()
				.setQueryServerAsyncTaskListener(this)
				.execute(request);
	}

	/**
	 * Only drops the reference to the running task; nothing here cancels the request itself.
	 */
	public void stop() {
		_worker = null;
	}

	@Override
	public void onPostExecute(QueryServerAsyncTask<SuppressInfringementJsonResult> task) {
		// After stop() the late result is ignored but still reaches the generic failure below; a
		// result superseded by a newer request is dropped.
		if (_worker != null && _worker != task) {
			return;
		}
		if (_worker != null) {
			try {
				// Cleared before the listeners run, so a listener can start a new request from its
				// callback.
				_worker = null;

				// Try to get the request results
				SuppressInfringementJsonResult result = task.get();

				if (result != null) {
					Log.d("SuppressInfringementJsonResult", result.getJsonString());

					if (result.getSuccess()) {
						onSuccessfulResult(result);
						return;
					} else {
						// The first error with a non-null message is reported; if there are no
						// errors, or none has a message, the generic message below is used.
						for (JsonError error : result.getErrors()) {
							if (error.getMessage() != null) {
								onFailedResult(error.getMessage());
								return;
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Reached for a null result, a thrown exception, or an unsuccessful result with no error
		// message.
		onFailedResult("An error occurred. Please try again.");
	}

	private void onSuccessfulResult(SuppressInfringementJsonResult result) {
		// Update the listeners
		for (SuppressInfringementManagerListener listener : _listeners) {
			listener.onSuccessfulResult(this);
		}
	}

	private void onFailedResult(String errorMessage) {
		_errorMessage = errorMessage;

		// Update the listeners
		for (SuppressInfringementManagerListener listener : _listeners) {
			listener.onFailedResult(this);
		}
	}

	public String getErrorMessage() {
		return _errorMessage;
	}
}
