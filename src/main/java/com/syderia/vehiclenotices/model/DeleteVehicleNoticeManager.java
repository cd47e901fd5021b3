/*
 * Asks the enforcement service to delete one notice by id and reports the outcome to listeners,
 * keeping a readable message when the server refuses. deleteVehicleNotice starts a single query
 * task held in _worker. onPostExecute accepts only that task's callback and clears _worker. On a
 * failed result it picks an error text before the failure fan-out, and listeners read it through
 * getErrorMessage on the manager passed to them. Calls made while a request is pending are ignored
 * until the callback or stop() clears _worker.
 */
package com.syderia.vehiclenotices.model;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.User;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.vehiclenotices.web.DeleteVehicleNoticeJsonResult;
import com.syderia.vehiclenotices.web.DeleteVehicleNoticeQueryServerAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class DeleteVehicleNoticeManager implements QueryServerAsyncTaskNotificationListener<DeleteVehicleNoticeJsonResult>
{
    private static DeleteVehicleNoticeManager _currentInstance;

    private List<DeleteVehicleNoticeManagerListener> _listeners;
    private DeleteVehicleNoticeQueryServerAsyncTask _worker;
    /**
     * Set only when a result arrives with success false; it is not reset per request, so after a
     * null result or an exception listeners see whatever an earlier failure left, or null.
     */
    private String _errorMessage;
    public DeleteVehicleNoticeManager()
    {
        _listeners = new ArrayList<DeleteVehicleNoticeManagerListener>();
    }

    public static DeleteVehicleNoticeManager getCurrentInstance() { return _currentInstance; }
    public static void setCurrentInstance(DeleteVehicleNoticeManager currentInstance) { _currentInstance = currentInstance; }

    public void addDeleteVehicleNoticeManagerListener(DeleteVehicleNoticeManagerListener listener)
    {
        // A listener already present, judged by equals, is not added again.
        if (!_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }

    public void removeDeleteVehicleNoticeManagerListener(DeleteVehicleNoticeManagerListener listener)
    {
        _listeners.remove(listener);
    }

    public void stop()
    {
        // Only forgets the task without cancelling it; a later callback is still handled because
        // _worker is null.
        _worker = null;
    }

    public void deleteVehicleNotice(String vehicleNoticeId)
    {
        Log.d("DeleteVehicleNoticeManager.deleteVehicleNotice", "tick");

        // Dropped silently while a request is pending; needs a current user with an authorization
        // result.
        if (_worker == null)
        {
            JsonRequest deleteVehicleNoticeRequest =
                    new JsonRequest(String.format("%s/DeleteVehicleNotice",Config.getSyderiaParkingEnforcementServiceUrl()),
                            String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\",\"VehicleNoticeId\":\"%s\"}",
                                    User.getCurrentUser().getAuthorizationResult().getSID(),
                                    User.getCurrentUser().getAuthorizationResult().getApplicationDetails(), vehicleNoticeId));

            _worker = (DeleteVehicleNoticeQueryServerAsyncTask) new DeleteVehicleNoticeQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(deleteVehicleNoticeRequest);
        }
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<DeleteVehicleNoticeJsonResult> addVehicleNoticeQueryServerAsyncTask)
    {
        // A callback from a task other than the pending one is ignored; with nothing pending, any
        // finishing task is processed.
        if (_worker != null && _worker != addVehicleNoticeQueryServerAsyncTask)
        {
            return;
        }
        boolean succeeded = false;
        try
        {
            // Cleared before get() so the slot frees even when reading the result throws, and a
            // listener may start another delete from its callback.
            _worker = null;
            DeleteVehicleNoticeJsonResult result = addVehicleNoticeQueryServerAsyncTask.get();
            if (result != null)
            {
                Log.d("DeleteVehicleNoticeManager.result", result.getJsonString());
                if (result.getSuccess())
                {
                    succeeded = true;
                }
                else
                {
                    // An error entry with code 11034 picks the not-found text; any other refusal
                    // gets the generic delete text.
                    if (result.getErrorByCode(11034) != null)
                    {
                        _errorMessage = "This hot list item could not be found. Please check that it still exists and try again.";
                    }
                    else
                    {
                        _errorMessage = "There was a problem deleting this hot list item. Please check that it still exists and try again.";
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (succeeded)
        {
            onSuccessfulDeleteVehicleNotice();
            return;
        }
        onFailedDeleteVehicleNotice();
    }

    private void onSuccessfulDeleteVehicleNotice()
    {
        Log.d("DeleteVehicleNoticeManager.onSuccessfulDeleteVehicleNotice", "tick");

        // Iterates a copy so a listener may remove itself while being notified.
        for (DeleteVehicleNoticeManagerListener listener : new ArrayList<DeleteVehicleNoticeManagerListener>(_listeners))
        {
            listener.onSuccessfulDeleteVehicleNotice(this);
        }
    }

    private void onFailedDeleteVehicleNotice()
    {
        Log.d("DeleteVehicleNoticeManager.onFailedDeleteVehicleNotice", "tick");

        for (DeleteVehicleNoticeManagerListener listener : _listeners)
        {
            listener.onFailedDeleteVehicleNotice(this);
        }
    }

    public String getErrorMessage() { return _errorMessage; }
}
