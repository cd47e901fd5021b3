/*
 * Loads the jobs for the enforcement region currently selected in EnforcementRegionsManager,
 * reusing the job list, paging info and listener notification of JobsManager. updateJobsList sends
 * one request for the first page of ten jobs. onPostExecute stores the returned jobs or reports
 * failure through the superclass.
 */
package com.syderia.regions.model;

import android.content.Context;
import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.JobsManager;
import com.syderia.enforcement.model.User;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.regions.web.GetFrogsInEnforcementRegionJsonResult;
import com.syderia.regions.web.GetFrogsInEnforcementRegionQueryServerAsyncTask;

import java.util.concurrent.ExecutionException;

public class RegionBasedJobsManager extends JobsManager implements QueryServerAsyncTaskNotificationListener<GetFrogsInEnforcementRegionJsonResult> {
    private static final String TAG = "RegionBasedJobManager";

    public RegionBasedJobsManager(Context context, User user) {
        super(context, user, false);
    }

    private GetFrogsInEnforcementRegionQueryServerAsyncTask _worker;

    private static RegionBasedJobsManager _currentInstance = null;

    public static RegionBasedJobsManager getCurrentInstance() {
        return _currentInstance;
    }

    public static void setCurrentInstance(RegionBasedJobsManager currentInstance) {
        _currentInstance = currentInstance;
    }

    /**
     * Clears the user, the outstanding task and the job list. A task that is already running can
     * still deliver its result to onPostExecute.
     */
    @Override
    public void stop() {
        _user = null;
        _worker = null;
        _jobs.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    public void updateJobsList() {
        // Only one request runs at a time; a call made while _worker is set is ignored.
        if (_worker == null) {
            super.onJobsUpdating(this);

            Log.d("RegionBasedJobManager.updateJobsList", "call service");

            // Requires a current user with an authorization result, a current
            // EnforcementRegionsManager with a selected region, and a current JobsManager; if any
            // is missing, a NullPointerException is thrown. The selected region's id and the level
            // are inserted into the body.
            JsonRequest frogInRegionsRequest = new JsonRequest(
                    String.format("%s/GetFrogsInEnforcementRegion", Config.getSyderiaParkingEnforcementServiceUrl()),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"Page\":0, \"PageSize\":10, \"RegionId\":\"%s\", \"SearchOption\":2, \"OrderByOption\":1, \"Level\":%d}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            Config.getApplicationDetails(),
                            EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId(),
                            JobsManager.getCurrentInstance().getLevel()));

            Log.d("RegionBasedJobsManager.updateList", String.valueOf(frogInRegionsRequest.getURL()));

            _worker = (GetFrogsInEnforcementRegionQueryServerAsyncTask) new GetFrogsInEnforcementRegionQueryServerAsyncTask()
                    .setQueryServerAsyncTaskListener(this)
                    .execute(frogInRegionsRequest);
        }
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetFrogsInEnforcementRegionJsonResult> task) {
        // Unlike the regions manager, this does not compare task with _worker, so whichever task
        // finishes clears _worker and has its result applied.
        try {
            _worker = null;
            GetFrogsInEnforcementRegionJsonResult jsonResult = task.get();
            if (jsonResult != null) {
                Log.d(TAG, "JSON result: " + jsonResult.getJsonString());
                if (jsonResult.getSuccess()) {
                    onSuccessfulJobsUpdate(jsonResult);
                    return;
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        onFailedJobsUpdate();
    }

    private void onSuccessfulJobsUpdate(GetFrogsInEnforcementRegionJsonResult jsonResult) {
        // The job list is replaced, not merged. A null or empty job list from the server leaves it
        // empty.
        _jobs.clear();

        Log.d("RegionBasedJobManager.onSuccessfulJobsUpdate", "tick");

        if (jsonResult.getJobs() != null && !jsonResult.getJobs().isEmpty()) {
            _jobs.addAll(jsonResult.getJobs());
        }

        // Paging info is stored before the superclass notifies listeners, so it is already current
        // when they are told.
        _pagingInfo = jsonResult.getPagingInfo();

        super.onSuccessfulJobsUpdate(this);
    }

    @Override
    public void onFailedJobsUpdate() {
        Log.d("RegionBasedJobManager.onFailedJobsUpdate", "tick");
        super.onFailedJobsUpdate();
    }
}
