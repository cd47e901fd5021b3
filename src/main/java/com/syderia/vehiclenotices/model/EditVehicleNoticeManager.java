/*
 * Asks the enforcement service to change one notice's plate and reason, and reports the outcome to
 * listeners with a readable message on refusal. editVehicleNotice escapes the plate and reason
 * into a JSON body with the user's SID and application details, then starts a single query task
 * held in _worker. onPostExecute accepts only that task's callback and clears _worker. On a failed
 * result it picks an error text for getErrorMessage before the failure fan-out. Calls made while a
 * request is pending are ignored until the callback or stop() clears _worker.
 */
package com.syderia.vehiclenotices.model;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.User;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.vehiclenotices.web.EditVehicleNoticeJsonResult;
import com.syderia.vehiclenotices.web.EditVehicleNoticeQueryServerAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EditVehicleNoticeManager implements QueryServerAsyncTaskNotificationListener<EditVehicleNoticeJsonResult>
{
    private static EditVehicleNoticeManager _currentInstance;

    private List<EditVehicleNoticeManagerListener> _listeners;
    private EditVehicleNoticeQueryServerAsyncTask _worker;
    /**
     * Set only when a result arrives with success false; not reset per request, so after a null
     * result or an exception it still holds an earlier failure's text, or null.
     */
    private String _errorMessage;

    public EditVehicleNoticeManager()
    {
        _listeners = new ArrayList<EditVehicleNoticeManagerListener>();
    }

    public static EditVehicleNoticeManager getCurrentInstance() { return _currentInstance; }
    public static void setCurrentInstance(EditVehicleNoticeManager currentInstance) { _currentInstance = currentInstance; }

    public void addEditVehicleNoticeManagerListener(EditVehicleNoticeManagerListener listener)
    {
        // A listener already present, judged by equals, is not added again.
        if (!_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }

    public void removeEditVehicleNoticeManagerListener(EditVehicleNoticeManagerListener listener)
    {
        _listeners.remove(listener);
    }

    public void stop()
    {
        // Only forgets the task without cancelling it; a later callback is still handled because
        // _worker is null.
        _worker = null;
    }

    public void editVehicleNotice(String vehicleNoticeId, String licensePlate, String reasonForNotice)
    {
        Log.d("EditVehicleNoticeManager.editVehicleNotice", "tick");

        // Dropped silently while a request is pending; needs a current user with an authorization
        // result.
        if (_worker == null)
        {
            JsonRequest editVehicleNoticeRequest =
                    new JsonRequest(String.format("%s/EditVehicleNotice",Config.getSyderiaParkingEnforcementServiceUrl()),
                            String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\",\"VehicleNoticeId\":\"%s\", \"LicensePlate\":\"%s\", \"ReasonForNotice\":\"%s\"}",
                                    User.getCurrentUser().getAuthorizationResult().getSID(),
                                    User.getCurrentUser().getAuthorizationResult().getApplicationDetails(), vehicleNoticeId, escapeJson(licensePlate), escapeJson(reasonForNotice)));

            _worker = (EditVehicleNoticeQueryServerAsyncTask) new EditVehicleNoticeQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(editVehicleNoticeRequest);
        }
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value)
    {
        if (value == null)
        {
            return null;
        }
        // JSONObject.quote wraps and escapes the value; the substring strips the outer quotes,
        // since the template adds its own. Example: line\break with a real newline comes back as
        // line\nbreak.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<EditVehicleNoticeJsonResult> addVehicleNoticeQueryServerAsyncTask)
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
            // listener may start another edit from its callback.
            _worker = null;
            EditVehicleNoticeJsonResult result = addVehicleNoticeQueryServerAsyncTask.get();
            if (result != null)
            {
                Log.d("EditVehicleNoticeManager.result", result.getJsonString());
                if (result.getSuccess())
                {
                    succeeded = true;
                }
                else
                {
                    // An error entry with code 11034 picks the not-found text; any other refusal
                    // gets the generic update text.
                    if (result.getErrorByCode(11034) != null)
                    {
                        _errorMessage = "This hot list item could not be found. Please check that it still exists and try again.";
                    }
                    else
                    {
                        _errorMessage = "There was a problem updating this hot list item. Please check that it still exists and try again.";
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
            onSuccessfulEditVehicleNotice();
            return;
        }
        onFailedEditVehicleNotice();
    }

    private void onSuccessfulEditVehicleNotice()
    {
        Log.d("EditVehicleNoticeManager.onSuccessfulEditVehicleNotice", "tick");

        // Iterates a copy so a listener may remove itself while being notified.
        for (EditVehicleNoticeManagerListener listener : new ArrayList<EditVehicleNoticeManagerListener>(_listeners))
        {
            listener.onSuccessfulEditVehicleNotice(this);
        }
    }

    private void onFailedEditVehicleNotice()
    {
        Log.d("EditVehicleNoticeManager.onFailedEditVehicleNotice", "tick");

        for (EditVehicleNoticeManagerListener listener : _listeners)
        {
            listener.onFailedEditVehicleNotice(this);
        }
    }

    public String getErrorMessage() { return _errorMessage; }
}
