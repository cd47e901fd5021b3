/*
 * Runs a paged ticket search against the parking enforcement service and reports the outcome to
 * registered listeners. start builds a JSON body from the user's SID, the application details, the
 * page number and a fixed page size of 25. It adds optional region, registration number and ticket
 * reason filters plus an issue date element, then launches a GetTicketsQueryServerAsyncTask with
 * this manager as listener. onPostExecute ignores tasks from stopped or replaced searches;
 * otherwise it stores the result and fires success or failure callbacks, and listeners read
 * getResult and getErrorMessage from the manager they receive.
 */
package com.syderia.enforcement.model;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.GetTicketsJsonResult;
import com.syderia.enforcement.model.web.GetTicketsQueryServerAsyncTask;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.regions.model.EnforcementRegionsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GetTicketsManager implements QueryServerAsyncTaskNotificationListener<GetTicketsJsonResult> {

    /**
     * Shared instance that callers set and read. It stays null until setCurrentInstance is called.
     */
    private static GetTicketsManager _currentInstance;

    public static GetTicketsManager getCurrentInstance() {
        return _currentInstance;
    }

    public static void setCurrentInstance(GetTicketsManager currentInstance) {
        Log.d("GetTicketsManager", "Set");
        _currentInstance = currentInstance;
    }

    private List<GetTicketsManagerListener> _listeners = new ArrayList<>();

    /**
     * Adding a listener already present (by equals) does nothing, so no listener is notified twice
     * by the same callback loop.
     */
    public void addGetTicketsManagerListener(GetTicketsManagerListener getTicketsManagerListener) {
        if (!_listeners.contains(getTicketsManagerListener)) {
            _listeners.add(getTicketsManagerListener);
        }
    }

    public void removeGetTicketsManagerListener(GetTicketsManagerListener getTicketsManagerListener) {
        _listeners.remove(getTicketsManagerListener);
    }

    /**
     * Search in flight, or null when idle or after stop. onPostExecute reports only a task that is
     * still this reference.
     */
    private GetTicketsQueryServerAsyncTask _worker;
    private GetTicketsJsonResult _result;
    private String _errorMessage;

    public GetTicketsManager() {
    }

    /**
     * The page is written as a bare number. The registration and reason filters are added only
     * when they are non-null and non-empty. If a search is already running, only the result is
     * cleared and nothing is sent.
     */
    public void start(int page, String vehicleRegistrationNumber, String ticketReasonId, Date issuedOn, boolean includeRegion) {

        Log.d("GetTicketsManager", "Start");

        // Reset the result
        _result = null;

        // Only allow one worker to exist at a time
        if (_worker == null) {

            // Each optional element is either empty or begins with a comma, so omitted filters
            // leave the field list well formed.
            String regionIdJsonElement = "";
            // The region id is added only when includeRegion is true and the regions manager, its
            // current region and that region's id all exist; otherwise the search is not limited
            // by region.
            if (includeRegion && EnforcementRegionsManager.getCurrentInstance() != null &&
                    EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() != null &&
                    EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId() != null) {
                regionIdJsonElement = String.format(", \"RegionId\":\"%s\"",
                        EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId());
            }

            // Example: page 2, registration ABC123, an empty reason and no region give a body
            // containing "Page":2, "PageSize":25, "VehicleRegistrationNumber":"ABC123", then a
            // comma and the IssuedOn element.
            String vehicleRegistrationNumberJsonElement = "";
            if (vehicleRegistrationNumber != null && !vehicleRegistrationNumber.isEmpty()) {
                vehicleRegistrationNumberJsonElement = String.format(", \"VehicleRegistrationNumber\":\"%s\"", vehicleRegistrationNumber);
            }

            String ticketReasonIdJsonElement = "";
            if (ticketReasonId != null && !ticketReasonId.isEmpty()) {
                ticketReasonIdJsonElement = String.format(", \"TicketReasonId\":\"%s\"", ticketReasonId);
            }

            // Construct parameters in json format
            JsonRequest jsonRequest = new JsonRequest(String.format("%s/GetTickets", Config.getSyderiaParkingEnforcementServiceUrl()),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"Page\":%d, \"PageSize\":25%s%s%s,%s}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            Config.getApplicationDetails(),
                            page,
                            regionIdJsonElement,
                            vehicleRegistrationNumberJsonElement,
                            ticketReasonIdJsonElement,
                            JsonRequest.toJsonDateElement("IssuedOn", issuedOn)
                    ));

            // Log the request to the debugger
            Log.d("getTicketsRequest", String.valueOf(jsonRequest.getURL()));

            // Reset the worker
            _worker = (GetTicketsQueryServerAsyncTask) new GetTicketsQueryServerAsyncTask()
                    .setQueryServerAsyncTaskListener(this)
                    .execute(jsonRequest);
        }
    }

    /**
     * The task keeps running, but its completion is ignored. A new start can begin at once.
     */
    public void stop() {
        // Just clear the worker. It won't cancel but won't do anything.

        Log.d("GetTicketsManager", "Stop");

        _worker = null;
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetTicketsJsonResult> task) {
        // A stopped or superseded search notifies nobody.
        if (_worker != null && task == _worker) {
            try {
                // Cleared before the callbacks run, so a listener can start another page from
                // inside its callback.
                _worker = null;
                GetTicketsJsonResult result = task.get();
                if (result != null) {
                    Log.d("GetTicketsResult", result.getJsonString());
                    // Stored for any non-null response, successful or not.
                    _result = result;
                    if (result.getSuccess()) {
                        onSuccessfulSearch(result);
                    } else {
                        // Every error that has a message notifies listeners separately. For
                        // example, two messages give two failure callbacks, and getErrorMessage
                        // ends with the second; the generic text is used only when no error has a
                        // message.
                        boolean notified = false;
                        for (JsonError jsonError : result.getErrors()) {
                            if (jsonError.getMessage() != null) {
                                onFailedSearch(jsonError.getMessage());
                                notified = true;
                            }
                        }
                        if (!notified) {
                            onFailedSearch("An error occurred - please try again.");
                        }
                    }
                } else {
                    onFailedSearch("An error occurred - please try again.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Also catches an exception thrown by a listener during a callback, which then
                // leads to one more failure callback with the generic text.
                onFailedSearch("An error occurred - please try again.");
            }
        }
    }

    private void onSuccessfulSearch(GetTicketsJsonResult result) {
        Log.d("TicketSearchActivity", "Successfully completed ticket search");

        // Listeners are called in the order they were added.
        for (GetTicketsManagerListener listener : _listeners) {
            listener.onSuccessfulResult(this);
        }
    }

    private void onFailedSearch(String errorMessage) {
        Log.d("TicketMenuActivity", "Failed to retrieve tickets search");

        // Overwritten on each failure and never cleared on success.
        _errorMessage = errorMessage;

        for (GetTicketsManagerListener listener : _listeners) {
            listener.onFailedResult(this);
        }
    }

    public String getErrorMessage() {
        return _errorMessage;
    }


    public GetTicketsJsonResult getResult() {
        return _result;
    }
}
