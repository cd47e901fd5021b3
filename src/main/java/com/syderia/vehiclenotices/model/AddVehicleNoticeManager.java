/*
 * Sends an add-notice request to the enforcement service, one at a time, and tells registered
 * listeners whether it succeeded. addVehicleNotice builds a JSON body from the current user's SID
 * and application details plus the escaped plate and reason. It then starts a query task and keeps
 * it in _worker. onPostExecute clears _worker, reads the result and calls the success or failure
 * fan-out. While _worker is set, new add calls are ignored.
 */
package com.syderia.vehiclenotices.model;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.User;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.vehiclenotices.web.AddVehicleNoticeJsonResult;
import com.syderia.vehiclenotices.web.AddVehicleNoticeQueryServerAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddVehicleNoticeManager implements QueryServerAsyncTaskNotificationListener<AddVehicleNoticeJsonResult>
{
    private static AddVehicleNoticeManager _currentInstance;

    private List<AddVehicleNoticeManagerListener> _listeners;
    /**
     * The pending request task, or null when idle; it both blocks new requests and marks which
     * task's callback is accepted.
     */
    private AddVehicleNoticeQueryServerAsyncTask _worker;

    public AddVehicleNoticeManager()
    {
        _listeners = new ArrayList<AddVehicleNoticeManagerListener>();
    }

    public static AddVehicleNoticeManager getCurrentInstance() { return _currentInstance; }
    public static void setCurrentInstance(AddVehicleNoticeManager currentInstance) { _currentInstance = currentInstance; }

    public void addAddVehicleNoticeManagerListener(AddVehicleNoticeManagerListener listener)
    {
        // A listener already present, judged by equals, is not added again, so it hears each
        // outcome once.
        if (!_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }

    public void removeAddVehicleNoticeManagerListener(AddVehicleNoticeManagerListener listener)
    {
        _listeners.remove(listener);
    }

    public void stop()
    {
        // Only forgets the task without cancelling it, so its callback may still arrive and, with
        // _worker null, is handled as usual.
        _worker = null;
    }

    public void addVehicleNotice(String licensePlate, String reasonForNotice)
    {
        Log.d("AddVehicleNoticeManager.addVehicleNotice", "tick");

        // A call made while a request is pending is dropped without telling any listener; the
        // current user and its authorization result must already be set.
        if (_worker == null)
        {
            JsonRequest addVehicleNoticeRequest =
                    new JsonRequest(String.format("%s/AddVehicleNotice",Config.getSyderiaParkingEnforcementServiceUrl()),
                            String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\",\"LicensePlate\":\"%s\", \"ReasonForNotice\":\"%s\"}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            User.getCurrentUser().getAuthorizationResult().getApplicationDetails(), escapeJson(licensePlate), escapeJson(reasonForNotice)));

            _worker = (AddVehicleNoticeQueryServerAsyncTask) new AddVehicleNoticeQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(addVehicleNoticeRequest);
        }
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value)
    {
        if (value == null)
        {
            return null;
        }
        // JSONObject.quote adds outer quotes and escapes quotes, backslashes and control
        // characters; the substring drops the outer quotes because the request template supplies
        // its own. Example: a"b becomes "a\"b" and is returned as a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<AddVehicleNoticeJsonResult> queryServerAsyncTask)
    {
        // A callback from a task other than the pending one is ignored; when nothing is pending,
        // any finishing task is processed.
        if (_worker != null && _worker != queryServerAsyncTask)
        {
            return;
        }
        boolean succeeded = false;
        try
        {
            // Cleared before reading the result so a listener can start a new request from its
            // callback, and so the slot frees even if get() throws.
            _worker = null;
            AddVehicleNoticeJsonResult result = queryServerAsyncTask.get();
            if (result != null)
            {
                Log.d("AddVehicleNoticeManager.result", result.getJsonString());
                if (result.getSuccess())
                {
                    succeeded = true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (succeeded)
        {
            onSuccessfulAddVehicleNotice();
            return;
        }
        onFailedAddVehicleNotice();
    }

    private void onSuccessfulAddVehicleNotice()
    {
        Log.d("AddVehicleNoticeManager.onSuccessfulAddVehicleNotice", "tick");

        // Iterates a copy so a listener may remove itself during the callback.
        for (AddVehicleNoticeManagerListener listener : new ArrayList<AddVehicleNoticeManagerListener>(_listeners))
        {
            listener.onSuccessfulAddVehicleNotice(this);
        }
    }

    private void onFailedAddVehicleNotice()
    {
        Log.d("AddVehicleNoticeManager.onFailedAddVehicleNotice", "tick");

        for (AddVehicleNoticeManagerListener listener : _listeners)
        {
            listener.onFailedAddVehicleNotice(this);
        }
    }
}
