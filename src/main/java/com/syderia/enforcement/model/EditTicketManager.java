/*
 * Sends an EditTicket request to the enforcement service with the current user's SID, the
 * application details, a reference code and a served-method id, then tells every registered
 * listener whether it worked. _worker is both the busy flag and the identity check. editTicket
 * does nothing while it is set, stop clears it so a late reply is ignored, and onPostExecute
 * clears it before reading the result. On failure the message is stored before listeners run, so
 * they can read it through getErrorMessage.
 */
package com.syderia.enforcement.model;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.EditTicketJsonResult;
import com.syderia.enforcement.model.web.EditTicketQueryServerAsyncTask;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one EditTicket request at a time (a change of the ticket's served method) and reports the
 * outcome to registered listeners.
 */
public class EditTicketManager implements QueryServerAsyncTaskNotificationListener<EditTicketJsonResult> {

    /**
     * One manager shared across screens; callers set and read it, and nothing here creates it.
     */
    private static EditTicketManager _currentInstance;

    public static EditTicketManager getCurrentInstance() {
        return _currentInstance;
    }

    public static void setCurrentInstance(EditTicketManager editTicketManager) {
        _currentInstance = editTicketManager;
    }

    private List<EditTicketManagerListener> _listeners = new ArrayList<>();

    public void addEditTicketManagerListener(EditTicketManagerListener editTicketManagerListener) {
        // A listener added twice is kept once, so it is called once per result.
        if (!_listeners.contains(editTicketManagerListener)) {
            _listeners.add(editTicketManagerListener);
        }
    }

    public void removeEditTicketManagerListener(EditTicketManagerListener editTicketManagerListener) {
        _listeners.remove(editTicketManagerListener);
    }

    private EditTicketQueryServerAsyncTask _worker;
    private String _errorMessage;

    public EditTicketManager() {
    }

    /**
     * A call made while a request is in flight is dropped, not queued.
     */
    public void editTicket(String referenceCode, String servedMethodId) {

        // Only allow one worker to exist at a time
        if (_worker == null) {

            // Construct parameters in json format
            JsonRequest jsonRequest = new JsonRequest(String.format("%s/EditTicket", Config.getSyderiaParkingEnforcementServiceUrl()),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"ReferenceCode\":\"%s\", \"ServedMethodId\":\"%s\"}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            Config.getApplicationDetails(),
                            referenceCode,
                            servedMethodId
                    ));

            // Log the request to the debugger
            Log.d("EditTicketRequest", String.valueOf(jsonRequest.getURL()));

            // Reset the worker
            _worker = (EditTicketQueryServerAsyncTask) new EditTicketQueryServerAsyncTask()
                    .setQueryServerAsyncTaskListener(this)
                    .execute(jsonRequest);
        }
    }

    /**
     * After this, onPostExecute sees that _worker no longer matches the task and reports nothing.
     */
    public void stop() {
        // Just clear the worker. It won't cancel but won't do anything.
        _worker = null;
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<EditTicketJsonResult> task) {
        // Identity check: a reply from a task dropped by stop, or replaced by a newer request, is
        // ignored.
        if (_worker != null && _worker == task) {
            try {
                // Cleared before listeners run, so a listener can start the next edit from its
                // callback.
                _worker = null;

                // The task has finished, so get returns at once; any exception ends in the generic
                // message below.
                EditTicketJsonResult result = task.get();

                if (result != null) {
                    Log.d("EditTicketJsonResult", result.getJsonString());

                    if (result.getSuccess()) {
                        onSuccessfulResult(result);
                        return;
                    } else {
                        // Only the first error with a non-null message is reported; a null result,
                        // an exception, or errors without messages fall through to the generic
                        // message.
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
            onFailedResult("An error occurred - please try again.");
        }
    }

    private void onSuccessfulResult(EditTicketJsonResult result) {
        for (EditTicketManagerListener listener : _listeners) {
            listener.onSuccessfulResult(this);
        }
    }

    private void onFailedResult(String errorMessage) {
        // Stored before notifying because listeners read it back through getErrorMessage.
        _errorMessage = errorMessage;

        for (EditTicketManagerListener listener : _listeners) {
            listener.onFailedResult(this);
        }
    }

    public String getErrorMessage() {
        return _errorMessage;
    }
}
