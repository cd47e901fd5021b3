/*
 * Fetches jobs near a location from the GetFrogs service on an async task and keeps at most one
 * request in flight at a time. The location comes from the current JobsManager's fixed location,
 * or else from the current user's device location. Results replace this manager's own list and are
 * then handed to the JobsManager callbacks, which push them onto the current JobsManager and its
 * listeners. It has its own static current instance, separate from the one JobsManager keeps.
 */
package com.syderia.enforcement.model;

import android.content.Context;
import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.GetFrogsJsonResult;
import com.syderia.enforcement.model.web.GetFrogsQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

/**
 * LocationBasedJobsManager
 *
 * This class manages a list of Job objects for the current user.
 */
public class LocationBasedJobsManager extends JobsManager implements QueryServerAsyncTaskNotificationListener<GetFrogsJsonResult> {

    private static final String TAG = LocationBasedJobsManager.class.getSimpleName();
    private static LocationBasedJobsManager _currentInstance;

    /**
     * Non-null while a request is in flight. It is cleared on completion or stop, and it blocks
     * new requests while set.
     */
    private GetFrogsQueryServerAsyncTask _worker;


    public LocationBasedJobsManager (Context context, User user) {
        super(context, user, false);
    }

    /**
     * Overrides JobsManager.stop without calling it, so the inherited listeners and timer of this
     * object are left as they are.
     */
    public void stop() {
        _worker = null;
        _jobs.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        this.stop();

        super.finalize();
    }

    public static LocationBasedJobsManager getCurrentInstance() { return _currentInstance; }

    public static void setCurrentInstance(LocationBasedJobsManager jobsManager) { _currentInstance = jobsManager; }

    public List<Job> getJobs() {
        return _jobs;
    }

    public void updateJobsList() {
        Log.d(TAG, "LocationBasedJobsManager is updating for user: " + (User.hasCurrentUser() ? User.getCurrentUser().getEmail() : "none"));

        // build the worker to get frogs
        if (_worker == null) {
            LatLng location = null;

            // A pinned location wins over the user's current location.
            if (JobsManager.getCurrentInstance().getFixedLocation() != null) {
                location = JobsManager.getCurrentInstance().getFixedLocation();
            } else if (User.getCurrentUser() != null && User.getCurrentUser().hasCurrentLocation()) {
                location = new LatLng(User.getCurrentUser().getLocation().getLatitude(), User.getCurrentUser().getLocation().getLongitude());
            }

            if (location != null) {
                onJobsUpdating(this);

                // Coordinates are formatted with Locale.US to six decimals, so the decimal
                // separator is always a dot: 51.5 becomes 51.500000. It asks for page 0 of size 10
                // at the level of the current JobsManager.
                JsonRequest jsonRequest = new JsonRequest(String.format("%s/GetFrogs", Config.getSyderiaParkingEnforcementServiceUrl()),
                        String.format(Locale.US, "{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"Page\":0, \"PageSize\":10, \"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}, \"SearchOption\":2, \"Level\":%d}",
                                User.getCurrentUser().getAuthorizationResult().getSID(), Config.getApplicationDetails(), location.latitude, location.longitude, JobsManager.getCurrentInstance().getLevel()));

                Log.d(TAG, String.format("LocationBasedJobsManager request for location: %1.6f, %1.6f", location.latitude, location.longitude));

                // go get the job frogs on a separate thread
                _worker = (GetFrogsQueryServerAsyncTask)(new GetFrogsQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(jsonRequest));
            } else {
                // Without any location there is nothing to query, so listeners are told the update
                // failed and the list is emptied.
                onFailedJobsUpdate();
            }
        }
    }

    /**
     * Acts on this manager's list only, matching ids case-insensitively.
     */
    public void hideJobsWithId (String frogId) {
        for (Job job : _jobs) {
            if (job.getId().equalsIgnoreCase(frogId)) {
                job.hide();
            }
        }
    }

    /// implementation of QueryServerAsyncTaskNotificationListener
    public void onPostExecute(QueryServerAsyncTask<GetFrogsJsonResult> worker)
    {
        try {
            // Cleared first so that a new request can start even if reading the result throws.
            _worker = null;

            // A null result, an unsuccessful result or any exception all fall through to the
            // failure path below.
            GetFrogsJsonResult jobsJsonResult = worker.get();

            if (jobsJsonResult != null) {
                Log.d("GetLocationBasedJobs.result", jobsJsonResult.getJsonString());

                if (jobsJsonResult.getSuccess()) {
                    onSuccessfulJobsUpdate(jobsJsonResult);
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        onFailedJobsUpdate();
    }
    /// end implementation of QueryServerAsyncTaskNotificationListener

    private void onSuccessfulJobsUpdate(GetFrogsJsonResult getJobsJsonResult) {
        // Replaces the previous contents instead of appending. An empty or null job list from the
        // server leaves the list empty.
        _jobs.clear();

        Log.d("LocationBasedJobsManager.onSuccessfulJobsUpdate", "tick");
        if (getJobsJsonResult.getJobs() != null && !getJobsJsonResult.getJobs().isEmpty()) {
            _jobs.addAll(getJobsJsonResult.getJobs());
        }

        _pagingInfo = getJobsJsonResult.getPagingInfo();
        // Pushes this list and its paging onto the current JobsManager and notifies its listeners.
        super.onSuccessfulJobsUpdate(this);
    }

    @Override
    public void onFailedJobsUpdate() {
        Log.d("LocationBasedJobsManager.onFailedJobsUpdate", "tick");

        super.onFailedJobsUpdate();
    }
}
