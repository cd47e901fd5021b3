/*
 * Runs paged permit searches against the server and hands the parsed permits to registered
 * listeners. searchForPermits builds a JSON request from the user's SID, the stored search
 * criteria and the current page, then starts one GetPermitsQueryServerAsyncTask; onPostExecute
 * replaces the permit list and paging info and tells each listener of success or failure. The
 * first search after reset fixes the criteria, and the paging methods re-run that search one page
 * over. A static slot lets one instance be shared as the current manager.
 */
package com.syderia.permits.model;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.User;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.PagingInfo;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.permits.model.web.GetPermitsJsonResult;
import com.syderia.permits.model.web.GetPermitsQueryServerAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PermitsManager implements QueryServerAsyncTaskNotificationListener<GetPermitsJsonResult> {

    private static PermitsManager _currentInstance;

    /**
     * The running request, or null when idle; while it is set, searchForPermits does nothing, and
     * onPostExecute uses it to ignore other tasks.
     */
    private GetPermitsQueryServerAsyncTask _worker;
    /**
     * Search criteria; null means unset, and reset returns them to null so the next search takes
     * fresh arguments.
     */
    private String _vehicleRegistrationNumber, _rfId, _permitId;
    private List<PermitsManagerListener> _listeners;
    private List<Permit> _permits;
    private PagingInfo _pagingInfo;
    private Permit _currentPermit;

    public PermitsManager() {
        _listeners = new ArrayList<PermitsManagerListener>();
        _permits = new ArrayList<Permit>();
    }

    public static PermitsManager getCurrentInstance() {
        return _currentInstance;
    }

    public static void setCurrentInstance(PermitsManager instance) {
        _currentInstance = instance;
    }

    public void addPermitsManagerListener(PermitsManagerListener listener) {
        // Adding the same listener twice has no effect, so it is notified once per result.
        if(!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removePermitsManagerListener(PermitsManagerListener listener) {
        _listeners.remove(listener);
    }

    public List<Permit> getPermits() {
        return _permits;
    }

    public void setPermits(List<Permit> permits) {
        _permits = permits;
    }

    public Permit getCurrentPermit() {
        return _currentPermit;
    }

    public void setCurrentPermit(Permit permit) {
        _currentPermit = permit;
    }

    public void stop() {
        // Forgets the running task without cancelling it; when that task finishes, onPostExecute
        // finds no worker, clears the permits and reports failure.
        _worker = null;
    }

    // Escapes a value for use inside a quoted JSON string; null stays "null"
    private static String escapeJson(String value) {
        if(value == null) return "null";

        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    public void searchForPermits(String permitId, String vehicleRegistrationNumber, String rfId) {
        if(_worker == null) {
            // Criteria come from the arguments only when none are stored; an RFID argument wins
            // and blanks the other two, otherwise the permit id and registration are used and RFID
            // is blanked.
            if (_permitId == null && _vehicleRegistrationNumber == null && _rfId == null) {
                if (rfId != null) {
                    _permitId = "";
                    _vehicleRegistrationNumber = "";
                    _rfId = rfId;
                } else {
                    _permitId = permitId;
                    _vehicleRegistrationNumber = vehicleRegistrationNumber;
                    _rfId = "";
                }
            }

            // The page comes from the last response's paging info, or 0 before any response; the
            // page size is fixed at 25.
            String pagingInfoJson = String.format("\"Page\":%d", _pagingInfo != null ? _pagingInfo.getPage() : 0);
            JsonRequest request = new JsonRequest(String.format("%s/GetPermits", Config.getSyderiaParkingEnforcementServiceUrl()),
                String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", %s, \"PageSize\":25, \"OrganizationAssignedId\":\"%s\", \"PermitHoldersVehicleRegistrationNumber\":\"%s\", \"RFId\":\"%s\"}",
                        User.getCurrentUser().getAuthorizationResult().getSID(),
                        Config.getApplicationDetails(),
                        pagingInfoJson,
                        escapeJson(_permitId),
                        escapeJson(_vehicleRegistrationNumber),
                        escapeJson(_rfId)));

            Log.d("onSearch", String.valueOf(request.getURL()));

            // Keeping the task in _worker blocks further searches until onPostExecute clears it.
            _worker = (GetPermitsQueryServerAsyncTask) new GetPermitsQueryServerAsyncTask()
                    .setQueryServerAsyncTaskListener(this)
                    .execute(request);
        }
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetPermitsJsonResult> task) {
        // Results from any task other than the current worker are dropped without touching the
        // list or the listeners.
        if (_worker != null && _worker != task) {
            return;
        }
        if(_permits == null) _permits = new ArrayList<Permit>();

        _permits.clear();

        if(_worker != null) {
            try {
                // Cleared before reading the result, so a search started from inside a listener
                // callback is not blocked.
                _worker = null;

                GetPermitsJsonResult jsonResult = task.get();

                if(jsonResult != null) {
                    Log.d("PermitsManager.onPostExecute", jsonResult.getJsonString());

                    if(jsonResult.getSuccess()) {
                        // The list is replaced by the response's list rather than filled in place,
                        // so a list obtained earlier from getPermits stays empty after the clear
                        // above.
                        _permits = jsonResult.getPermits();
                        _pagingInfo = jsonResult.getPagingInfo();

                        // Send the successful results to the listeners
                        for (PermitsManagerListener listener : _listeners) {
                            listener.onSuccessfulResult(this);
                        }

                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Something went wrong, so send the failed results to the listeners
        for (PermitsManagerListener listener : _listeners) {
            listener.onFailedResult(this);
        }
    }

    /**
     * Matches ids ignoring case and returns the first hit, or null when none match.
     */
    public Permit getPermitById(String id) {
        for(Permit permit : _permits) {
            if(permit.getId().equalsIgnoreCase(id)) return permit;
        }

        return null;
    }

    public void addPermit(Permit permit) {
        // A permit whose id matches an existing one, ignoring case, is not added.
        if(getPermitById(permit.getId()) == null) {
            _permits.add(permit);
        }
    }

    public void reset() {
        // Dropping the paging info makes the next search start again at page 0.
        if(_permits != null) {
            _permits.clear();
        }

        _pagingInfo = null;
        _permitId = null;
        _vehicleRegistrationNumber = null;
        _rfId = null;
        _currentPermit = null;
    }

    public boolean hasPreviousPage() {
        return _pagingInfo != null && _pagingInfo.getHasPreviousPage();
    }

    public boolean hasNextPage() {
        return _pagingInfo != null && _pagingInfo.getHasNextPage();
    }

    /**
     * Moves the stored page back by one and repeats the search with the stored criteria; before
     * any response there is no paging info, so the request asks for page 0.
     */
    public void getPreviousPageOfPermits() {
        if(_pagingInfo != null) {
            _pagingInfo.decrementPage();
        }

        searchForPermits(_permitId, _vehicleRegistrationNumber, _rfId);
    }

    /**
     * Moves the stored page forward by one and repeats the search with the stored criteria;
     * without paging info the request asks for page 0.
     */
    public void getNextPageOfPermits() {
        if(_pagingInfo != null) {
            _pagingInfo.incrementPage();
        }

        searchForPermits(_permitId, _vehicleRegistrationNumber, _rfId);
    }
}
