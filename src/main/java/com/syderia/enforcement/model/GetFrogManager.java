/*
 * Sends a GetFrog request for one frog id to the parking enforcement service and reports the
 * outcome to registered listeners. getFrog builds the JSON body from the current user's SID, the
 * application details and the id. It then starts a GetFrogQueryServerAsyncTask with this manager
 * as its listener, and onPostExecute turns the finished task into a success or a failure callback.
 * Listeners receive the manager itself and read getResult or getErrorMessage, so both are set
 * before any listener is called.
 */
package com.syderia.enforcement.model;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.GetFrogJsonResult;
import com.syderia.enforcement.model.web.GetFrogQueryServerAsyncTask;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public class GetFrogManager implements QueryServerAsyncTaskNotificationListener<GetFrogJsonResult> {

    /**
     * Shared instance that callers set and read. This class never assigns it, so it stays null
     * until setCurrentInstance is called.
     */
    private static GetFrogManager _currentInstance;

    public static GetFrogManager getCurrentInstance() {
        return _currentInstance;
    }

    public static void setCurrentInstance(GetFrogManager frogManager) {
        _currentInstance = frogManager;
    }

    private List<GetFrogManagerListener> _listeners = new ArrayList<>();

    /**
     * Adding a listener that is already present (by equals) does nothing, so each listener is
     * called at most once per outcome.
     */
    public void addGetFrogManagerListener(GetFrogManagerListener getFrogManagerListener) {
        if (!_listeners.contains(getFrogManagerListener)) {
            _listeners.add(getFrogManagerListener);
        }
    }

    public void removeGetFrogManagerListener(GetFrogManagerListener getFrogManagerListener) {
        _listeners.remove(getFrogManagerListener);
    }

    /**
     * Task in flight, or null when idle. onPostExecute compares the finished task with it by
     * reference to decide whether to report.
     */
    private GetFrogQueryServerAsyncTask _worker;
    private GetFrogJsonResult _result;
    private String _errorMessage;

    public GetFrogManager() {
    }

    /**
     * When a request is already running, this call only clears the stored result and sends
     * nothing, so listeners later hear the running request's outcome for its own frog id.
     */
    public void getFrog(String frogId) {

        // Reset the result
        _result = null;

        // Only allow one worker to exist at a time
        if (_worker == null) {

            // Construct parameters in json format
            JsonRequest jsonRequest = new JsonRequest(String.format("%s/GetFrog", Config.getSyderiaParkingEnforcementServiceUrl()),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"FrogId\":\"%s\"}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            Config.getApplicationDetails(),
                            frogId
                    ));

            // Log the request to the debugger
            Log.d("GetFrogRequest", String.valueOf(jsonRequest.getURL()));

            // Reset the worker
            _worker = (GetFrogQueryServerAsyncTask) new GetFrogQueryServerAsyncTask()
                    .setQueryServerAsyncTaskListener(this)
                    .execute(jsonRequest);
        }
    }

    /**
     * After stop, a new getFrog can start at once, so two tasks may run together; only the newer
     * one reaches the listeners.
     */
    public void stop() {
        // Just clear the worker. It won't cancel but won't do anything.
        _worker = null;
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetFrogJsonResult> task) {
        // A null worker means stop() was called, and another worker means a newer request, so the
        // finished task is ignored without any failure callback.
        if (_worker != null && _worker == task) {
            try {
                // Cleared before the callbacks run, so a listener that calls getFrog from inside
                // its callback can start a new request.
                _worker = null;

                GetFrogJsonResult result = task.get();
                // Stored even when the call failed, so getResult can hold an unsuccessful response
                // next to the error message.
                _result = result;

                if (result != null) {
                    Log.d("GetFrogJsonResult", result.getJsonString());

                    if (result.getSuccess()) {
                        onSuccessfulResult(result);
                        return;
                    } else {
                        // Only the first error that has a message is reported. Errors with a null
                        // message are skipped, and if none has a message the generic text below is
                        // used.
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
            // Reached for a null result, an unsuccessful result with no usable message, or any
            // exception from task.get or the handling above. This includes an exception thrown by
            // a listener during the success callback.
            onFailedResult("An error occurred - please try again.");
        }
    }

    private void onSuccessfulResult(GetFrogJsonResult result) {
        // Listeners are called in the order they were added.
        for (GetFrogManagerListener listener : _listeners) {
            listener.onSuccessfulResult(this);
        }
    }

    private void onFailedResult(String errorMessage) {
        _errorMessage = errorMessage;

        for (GetFrogManagerListener listener : _listeners) {
            listener.onFailedResult(this);
        }
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public GetFrogJsonResult getResult() {
        return _result;
    }
}
