/*
 * Keeps the list of enforcement regions for a user and refreshes it from the parking enforcement
 * service, with at most one request in flight and optionally every 60 seconds. updateList builds
 * the request and starts an asynchronous task. onPostExecute receives the result and either
 * replaces the list or reports failure, and listeners are told when a refresh starts, succeeds or
 * fails. A static current instance and a static selected region let other classes reach the
 * manager and the chosen region.
 */
package com.syderia.regions.model;

import android.os.Handler;
import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.LoadingManager;
import com.syderia.enforcement.model.User;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.regions.web.GetEnforcementRegionsJsonResult;
import com.syderia.regions.web.GetEnforcementRegionsQueryServerAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class EnforcementRegionsManager extends LoadingManager implements QueryServerAsyncTaskNotificationListener<GetEnforcementRegionsJsonResult> {
    private static final String TAG = "EnforcementRegionsManager";

    private List<EnforcementRegion> _enforcementRegions = new ArrayList<EnforcementRegion>();

    /**
     * Created with no Looper argument, so the periodic refresh runs on the Looper of the thread
     * that builds this manager.
     */
    private Handler _handler = new Handler();
    private User _user;
    /**
     * Refreshes, then reschedules itself 60000 ms later. Removing pending callbacks first keeps
     * only one scheduled run.
     */
    private Runnable _runnable = new Runnable() {
        @Override
        public void run() {
            updateList();
            _handler.removeCallbacks(this);
            _handler.postDelayed(this, 60000);
        }
    };

    /**
     * The task that is currently running. Null means no request is outstanding and a new one may
     * start.
     */
    private GetEnforcementRegionsQueryServerAsyncTask _worker;
    private List<EnforcementRegionsManagerListener> _listeners = new ArrayList<EnforcementRegionsManagerListener>();
    private boolean _hasSuccessfullyContactedServer;
    /**
     * Static, so the selected region is shared by every instance. It is kept across stop() and
     * list refreshes, even when that region is no longer in the list.
     */
    private static EnforcementRegion _selectedEnforcementRegion;

    public EnforcementRegionsManager(User user) {
        _user = user;
    }

    /**
     * Always fetches once now. With forceUpdate false it also starts the 60-second cycle; true
     * performs only the single fetch.
     */
    public void start(boolean forceUpdate) {
        updateList();
        if (!forceUpdate) {
            _handler.removeCallbacks(_runnable);
            _handler.postDelayed(_runnable, 60000);
        }
    }

    /**
     * Clearing _worker lets a later updateList start a new request at once. The region list is
     * emptied and the periodic refresh is cancelled.
     */
    public void stop() {
        _worker = null;
        _enforcementRegions.clear();

        if (_handler != null && _runnable != null) {
            _handler.removeCallbacks(_runnable);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    private static EnforcementRegionsManager _currentInstance = null;

    public static EnforcementRegionsManager getCurrentInstance() {
        return _currentInstance;
    }

    public static void setCurrentInstance(EnforcementRegionsManager currentInstance) {
        _currentInstance = currentInstance;
    }

    public void addEnforcementRegionsManagerListener(EnforcementRegionsManagerListener jobsManagerListener) {
        if (!_listeners.contains(jobsManagerListener)) {
            _listeners.add(jobsManagerListener);
        }
    }

    public void removeEnforcementRegionsManagerListener(EnforcementRegionsManagerListener jobsManagerListener) {
        _listeners.remove(jobsManagerListener);
    }

    public boolean hasSuccessfullyContactedServer() {
        return _hasSuccessfullyContactedServer;
    }

    public List<EnforcementRegion> getEnforcementRegions() {
        return _enforcementRegions;
    }

    public void updateList() {
        Log.d("Model.EnforcementRegionsManager.updateList", "tick");
        _isRunning = true;
        // A call made while a request is outstanding only sets _isRunning, so timer ticks never
        // stack requests.
        if (_worker == null) {
            for (EnforcementRegionsManagerListener regionsManager : _listeners) {
                regionsManager.onRegionsUpdating();
            }

            if (_user != null) {
                Log.d("Model.EnforcementRegionsManager.updateList", "call service");

                // The profile id is added only when a profile exists and its id is not "None" in
                // any letter case. For id 7, the body ends with ,"PEOProfileId":"7"}.
                String profileFilter = "";
                if (_user.getProfile() != null && !_user.getProfile().getId().equalsIgnoreCase("None")) {
                    profileFilter = ",\"PEOProfileId\":\"" + _user.getProfile().getId() + "\"";
                }

                JsonRequest getRegionsRequest = new JsonRequest(String.format("%s/GetEnforcementRegions", Config.getSyderiaParkingEnforcementServiceUrl()),
                        String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"%s}",
                                _user.getAuthorizationResult().getSID(), Config.getApplicationDetails(), profileFilter));

                Log.d("GetRegionsRequest", String.valueOf(getRegionsRequest.getURL()));
                _worker = (GetEnforcementRegionsQueryServerAsyncTask) new GetEnforcementRegionsQueryServerAsyncTask().setQueryServerAsyncTaskListener(this)
                        .execute(getRegionsRequest);
            }
        }
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetEnforcementRegionsJsonResult> task) {
        // Drops results from any task other than the current one. When _worker is null, as after
        // stop(), the result is still applied.
        if (_worker != null && _worker != task) {
            return;
        }
        try {
            _worker = null;
            GetEnforcementRegionsJsonResult jsonResult = task.get();
            if (jsonResult != null) {
                Log.d(TAG, "GetEnforcementRegionsJsonResult: " + jsonResult.getJsonString());
                if (jsonResult.getSuccess()) {
                    onSuccessfulUpdate(jsonResult);
                    return;
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Reached on a null result, an unsuccessful result, or an exception from get().
        onFailedUpdate();
    }

    private void onSuccessfulUpdate(GetEnforcementRegionsJsonResult jsonResult) {
        // The list is refilled in place, so a list obtained earlier from getEnforcementRegions
        // shows the new regions.
        _enforcementRegions.clear();
        _enforcementRegions.addAll(jsonResult.getEnforcementRegions());

        _hasSuccessfullyContactedServer = true;

        Log.d("Enforcement Regions Manager", "Finished Loading Enforcement Regions");
        for (EnforcementRegionsManagerListener regionsManager : _listeners) {
            regionsManager.onRegionsUpdated();
        }
    }

    private void onFailedUpdate() {
        for (EnforcementRegionsManagerListener regionsManager : _listeners) {
            regionsManager.onRegionUpdateFailed();
        }
    }

    public EnforcementRegion getCurrentEnforcementRegion() {
        return _selectedEnforcementRegion;
    }

    public void setCurrentEnforcementRegion(EnforcementRegion enforcementRegion) {
        _selectedEnforcementRegion = enforcementRegion;
    }

    public boolean hasCurrentEnforcementRegion() {
        return _selectedEnforcementRegion != null;
    }

    /**
     * Matches ids ignoring case and returns the first match, or null when no loaded region has
     * that id.
     */
    public EnforcementRegion getRegionById(String id) {
        for (EnforcementRegion enforcementRegion : _enforcementRegions) {
            if (enforcementRegion.getId().equalsIgnoreCase(id)) {
                return enforcementRegion;
            }
        }

        return null;
    }
}
