/*
 * Fetches the parking enforcement application settings for the signed-in user and reports success
 * or failure to registered listeners. getParkingEnforcementApplicationSettings posts the user's
 * SID and the application details through a
 * GetParkingEnforcementApplicationSettingsQueryServerAsyncTask, and onPostExecute decides which
 * callback fires. Unlike the frog and ticket managers, a task that finishes after stop still
 * produces a generic failure callback. The result is stored only when the call succeeds, and
 * listeners read it, or the error message, from the manager they receive.
 */
package com.syderia.enforcement.model;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.GetParkingEnforcementApplicationSettingsJsonResult;
import com.syderia.enforcement.model.web.GetParkingEnforcementApplicationSettingsQueryServerAsyncTask;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public class GetParkingEnforcementApplicationSettingsManager implements QueryServerAsyncTaskNotificationListener<GetParkingEnforcementApplicationSettingsJsonResult> {

    /**
     * Shared instance that callers set and read. This class never assigns it, so it stays null
     * until setCurrentInstance is called.
     */
    private static GetParkingEnforcementApplicationSettingsManager _currentInstance;

    public static GetParkingEnforcementApplicationSettingsManager getCurrentInstance() {
        return _currentInstance;
    }

    public static void setCurrentInstance(GetParkingEnforcementApplicationSettingsManager currentInstance) {
        _currentInstance = currentInstance;
    }

    private List<GetParkingEnforcementApplicationSettingsManagerListener> _listeners = new ArrayList<>();

    /**
     * A listener that is already present (by equals) is not added twice, so each listener gets one
     * callback per outcome.
     */
    public void addGetParkingEnforcementApplicationSettingsManagerListener(GetParkingEnforcementApplicationSettingsManagerListener getParkingEnforcementApplicationSettingsManagerListener) {
        if (!_listeners.contains(getParkingEnforcementApplicationSettingsManagerListener)) {
            _listeners.add(getParkingEnforcementApplicationSettingsManagerListener);
        }
    }

    public void removeGetParkingEnforcementApplicationSettingsManagerListener(GetParkingEnforcementApplicationSettingsManagerListener getParkingEnforcementApplicationSettingsManagerListener) {
        _listeners.remove(getParkingEnforcementApplicationSettingsManagerListener);
    }

    /**
     * Task in flight, or null when idle or after stop. onPostExecute uses it to tell current,
     * stopped and replaced requests apart.
     */
    private GetParkingEnforcementApplicationSettingsQueryServerAsyncTask _worker;
    private GetParkingEnforcementApplicationSettingsJsonResult _result;
    private String _errorMessage;

    public GetParkingEnforcementApplicationSettingsManager() {
    }

    /**
     * The result is cleared even when a request is already running. In that case nothing new is
     * sent, and listeners hear the running request's outcome.
     */
    public void getParkingEnforcementApplicationSettings() {

        Log.d("GetParkingEnforcementApplicationSettingsManager", "getParkingEnforcementApplicationSettings");

        // Reset the result
        _result = null;

        // Only allow one worker to exist at a time
        if (_worker == null) {

            // Construct parameters in json format
            JsonRequest jsonRequest = new JsonRequest(String.format("%s/GetParkingEnforcementApplicationSettings", Config.getSyderiaParkingEnforcementServiceUrl()),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            Config.getApplicationDetails()
                    ));

            // Log the request to the debugger
            Log.d("getParkingEnforcementApplicationSettingsRequest", String.valueOf(jsonRequest.getURL()));

            // Reset the worker
            _worker = (GetParkingEnforcementApplicationSettingsQueryServerAsyncTask) new GetParkingEnforcementApplicationSettingsQueryServerAsyncTask()
                    .setQueryServerAsyncTaskListener(this)
                    .execute(jsonRequest);
        }
    }

    /**
     * The task keeps running. When it finishes, onPostExecute sees a null worker and sends the
     * generic failure message to listeners.
     */
    public void stop() {
        // Just clear the worker. It won't cancel but won't do anything.

        Log.d("GetParkingEnforcementApplicationSettingsManager", "Stop");

        _worker = null;
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetParkingEnforcementApplicationSettingsJsonResult> task) {
        // A finished task that is not the current worker belongs to a request replaced after stop,
        // so it is dropped without any callback.
        if (_worker != null && _worker != task) {
            return;
        }
        // A null worker here means stop was called. The try block is skipped and control falls
        // through to the generic failure below.
        if (_worker != null) {
            try {
                // Cleared before the callbacks run, so a listener can start a new request from
                // inside its callback.
                _worker = null;
                GetParkingEnforcementApplicationSettingsJsonResult result = task.get();
                if (result != null) {
                    Log.d("GetParkingEnforcementApplicationSettingsJsonResult", result.getJsonString());

                    if (result.getSuccess()) {
                        onSuccessfulResult(result);
                        return;
                    } else {
                        // Only the first error that has a message is reported. If none has a
                        // message, the loop ends and the generic failure below fires.
                        for (JsonError jsonError : result.getErrors()) {
                            if (jsonError.getMessage() != null) {
                                onFailedResult(jsonError.getMessage());
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for a stopped request, a null result, an unsuccessful result with no message, or
        // any exception, including one thrown by a listener on success. Example: calling stop and
        // then letting the task finish gives exactly one failure callback with this text.
        onFailedResult("An error occurred. Please try again.");
    }

    private void onSuccessfulResult(GetParkingEnforcementApplicationSettingsJsonResult result) {

        Log.d("GetParkingEnforcementApplicationSettingsManager", "onSuccessfulResult");

        // Set only here. Because each request start clears it, getResult returns null after a
        // failure.
        _result = result;

        for (GetParkingEnforcementApplicationSettingsManagerListener listener : _listeners) {
            listener.onSuccessfulResult(this);
        }
    }

    private void onFailedResult(String errorMessage) {

        Log.d("GetParkingEnforcementApplicationSettingsManager", "onFailedResult");

        // Overwritten on each failure and never cleared on success, so a later success leaves the
        // previous message readable.
        _errorMessage = errorMessage;

        // Listeners are called in the order they were added.
        for (GetParkingEnforcementApplicationSettingsManagerListener listener : _listeners) {
            listener.onFailedResult(this);
        }
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public GetParkingEnforcementApplicationSettingsJsonResult getResult() {
        return _result;
    }
}
