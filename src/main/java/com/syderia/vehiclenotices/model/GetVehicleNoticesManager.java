/*
 * Runs a paged plate search against the enforcement service and keeps the last successful result
 * for listeners to read. Each search call records the term and clears the selection held by
 * VehicleNoticesManager. If no request is pending, it starts a query task in _worker.
 * onPostExecute accepts only that task's callback and clears _worker. It then either stores the
 * result and calls onSuccessfulResult, or stores a message and calls onFailedResult. getResult,
 * getPagingInfo and getErrorMessage are what listeners read.
 */
package com.syderia.vehiclenotices.model;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.User;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.PagingInfo;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.vehiclenotices.web.GetVehicleNoticesJsonResult;
import com.syderia.vehiclenotices.web.GetVehicleNoticesQueryServerAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetVehicleNoticesManager implements QueryServerAsyncTaskNotificationListener<GetVehicleNoticesJsonResult>
{
    private static GetVehicleNoticesManager _currentInstance;

    private List<GetVehicleNoticesManagerListener> _listeners;
    private GetVehicleNoticesQueryServerAsyncTask _worker;
    private GetVehicleNoticesJsonResult _result;
    /**
     * Reused by search(int page) so paging keeps the plate from the previous call.
     */
    private String _lastSearchedTerm;
    private String _errorMessage;

    public GetVehicleNoticesManager()
    {
        _listeners = new ArrayList<GetVehicleNoticesManagerListener>();
    }

    public static GetVehicleNoticesManager getCurrentInstance()
    {
        return _currentInstance;
    }

    public static void setCurrentInstance(GetVehicleNoticesManager currentInstance)
    {
        _currentInstance = currentInstance;
    }

    public void addGetVehicleNoticesManagerListener(GetVehicleNoticesManagerListener listener)
    {
        if (!_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }

    public void removeGetVehicleNoticesManagerListener(GetVehicleNoticesManagerListener listener)
    {
        _listeners.remove(listener);
    }

    public void stop()
    {
        _worker = null;
    }

    public void search(String licensePlate)
    {
        // A new plate search always starts at page 0.
        search(licensePlate, 0);
    }

    public void search(int page)
    {
        search(_lastSearchedTerm, page);
    }

    public void search(String term, int pageNumber)
    {
        Log.d("GetVehicleNoticesManager.search", "tick");

        // Recorded, and the selection cleared, even when the request below is dropped because one
        // is pending, so a later search(int) uses this term.
        _lastSearchedTerm = term;

        if (VehicleNoticesManager.getCurrentInstance() != null) { VehicleNoticesManager.getCurrentInstance().clear(); }

        if (_worker == null)
        {
            JsonRequest getVehicleNoticesRequest = new JsonRequest(String.format("%s/GetVehicleNotices",Config.getSyderiaParkingEnforcementServiceUrl()),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"LicensePlate\":\"%s\", \"Page\":%d}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            User.getCurrentUser().getAuthorizationResult().getApplicationDetails(), escapeJson(term), pageNumber));

            _worker = (GetVehicleNoticesQueryServerAsyncTask) new GetVehicleNoticesQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(getVehicleNoticesRequest);
        }
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Quote-and-strip escaping: a plate typed as AB"12 is sent as AB\"12 inside the template's
        // own quotes.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetVehicleNoticesJsonResult> asyncTask)
    {
        // A callback from a task other than the pending one is ignored.
        if (_worker != null && _worker != asyncTask)
        {
            return;
        }
        try
        {
            // Cleared before get() so a failing read still frees the slot for the next search.
            _worker = null;
            GetVehicleNoticesJsonResult result = asyncTask.get();
            if (result != null)
            {
                Log.d("GetVehicleNoticesQueryServerAsyncTask", result.getJsonString());
                if (result.getSuccess())
                {
                    onSuccessfulSearch(result);
                    return;
                }

                ArrayList<JsonError> errors = result.getErrors();
                // The first error carrying a message decides the text and shows its code. Example:
                // errors with codes 5 (no message) and 7 (message) give An error (7) occurred....
                // If none has a message, the generic text below is used.
                for (JsonError error : errors)
                {
                    if (error.getMessage() != null)
                    {
                        onFailedSearch(String.format("An error (%s) occurred - the action was not completed. Please try again.", String.valueOf(error.getCode())));
                        return;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Reached on a null result, an exception, or a failure whose errors carry no message.
        onFailedSearch("An error occurred - the action was not completed. Please try again.");
    }

    private void onSuccessfulSearch(GetVehicleNoticesJsonResult result)
    {
        Log.d("GetVehicleNoticesManager.onSuccessfulSearch", "tick");

        // Replaced only on success, so after a failed search getResult and getPagingInfo still
        // return the previous search's data.
        _result = result;

        for (GetVehicleNoticesManagerListener listener : _listeners)
        {
            listener.onSuccessfulResult(this);
        }
    }

    private void onFailedSearch(String errorMessage)
    {
        Log.d("GetVehicleNoticesManager.onFailedSearch", "tick");

        // Kept after later successes; only another failure replaces it.
        _errorMessage = errorMessage;

        for (GetVehicleNoticesManagerListener listener : _listeners)
        {
            listener.onFailedResult(this);
        }
    }


    public GetVehicleNoticesJsonResult getResult() { return _result; }

    public String getErrorMessage() { return _errorMessage; }

    public PagingInfo getPagingInfo()
    {
        // Null until a search has succeeded.
        return _result == null ? null : _result.getPagingInfo();
    }
}
