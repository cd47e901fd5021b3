/*
 * Keeps the shared job list, its listeners, a zoom-like level and a one-minute refresh timer
 * behind a static current instance. updateJobs chooses region-based fetching when an enforcement
 * region is selected and location-based fetching otherwise. The fetcher then calls back
 * onSuccessfulJobsUpdate or onFailedJobsUpdate, which write results onto the current instance and
 * notify that instance's listeners. Because several methods dereference getCurrentInstance(),
 * setCurrentInstance must be called before updateJobs or any callback runs.
 */
package com.syderia.enforcement.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.model.web.PagingInfo;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.syderia.regions.model.RegionBasedJobsManager;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobsManager {
    private static final String TAG = JobsManager.class.getSimpleName();
    private static JobsManager _currentInstance;
    protected User _user;
    /**
     * Replaced by reference in setJobs and emptied in place on failure, so code holding an older
     * reference may see either behaviour.
     */
    protected List<Job> _jobs = new ArrayList<Job>();
    protected int _level;
    private List<JobsManagerNotificationListener> _notificationListeners = new ArrayList<JobsManagerNotificationListener>();

    private Context _context;
    /**
     * Size of the previous list given to setJobs, used to decide whether new jobs arrived.
     */
    private int _jobsCount;
    /**
     * Time of the last notification or reset, used to re-notify after an hour with an unchanged
     * non-empty count.
     */
    private Date _lastUpdatedOn;

    protected LatLng _fixedLocation;

    public JobsManager (Context context, User user, boolean delayStart) {
        _context = context;

        _user = user;
        _jobsCount = 0;
        // The starting level comes from the user's application configuration, so user must be
        // non-null here.
        _level = user.getApplicationConfiguration().getDefaultLevel();
    }

    /**
     * Cancels the refresh timer and stops both fetchers. It does not clear the static fetcher
     * instances; setCurrentInstance(null) does that.
     */
    public void stop() {
        _notificationListeners.clear();
        _user = null;
        _jobs.clear();

        if (_handler != null && _runnable != null) {
            _handler.removeCallbacks(_runnable);
        }

        if (RegionBasedJobsManager.getCurrentInstance() != null) {
            RegionBasedJobsManager.getCurrentInstance().stop();
        }

        if (LocationBasedJobsManager.getCurrentInstance() != null) {
            LocationBasedJobsManager.getCurrentInstance().stop();
        }
    }


    @Override
    protected void finalize() throws Throwable {
        // Only the instance still registered as current tears down the shared fetchers, so a
        // discarded non-current manager leaves them running.
        if (_currentInstance == this) {
            this.stop();
        }

        super.finalize();
    }

    public void addJobsManagerNotificationListener(JobsManagerNotificationListener listener) {
        // Duplicate registrations are ignored, so each listener is notified once per event.
        if (!_notificationListeners.contains(listener)) {
            _notificationListeners.add(listener);
        }
    }

    public void removeJobsManagerNotificationListener(JobsManagerNotificationListener listener) {
        _notificationListeners.remove(listener);
    }

    /**
     * True for any non-null list, including an empty one.
     */
    public boolean hasJobs() { return _jobs != null; }

    public List<Job> getJobs() { return _jobs; }

    /**
     * Decides on a user notification by comparing the new size with the previous one.
     */
    private void setJobs(List<Job> list) {
        _jobs = list;
        Date now = new Date();

        // Growth always notifies. For example, going from 3 to 5 jobs shows a notification and
        // resets the timestamp.
        if (_jobs.size() > _jobsCount) {
            // notify user
            ActivityHelper.displayNotification(_context);
            _lastUpdatedOn = now;
        } else if (_jobs.size() > 0 && _jobs.size() == _jobsCount) {
            // notify user if jobs have not been updated in a while
            if (_lastUpdatedOn != null) {
                // Minutes are compared as whole-minute counts since the epoch. With the same 5
                // jobs and the last update 61 such minutes ago, the user is notified again.
                long minutes = (now.getTime() / (1000*60)) - (_lastUpdatedOn.getTime() / (1000*60));

                if (minutes > 60) {
                    ActivityHelper.displayNotification(_context);
                    _lastUpdatedOn = now;
                }
            }
        } else {
            // Reached when the list shrank, or when both counts are 0. The timestamp resets
            // without a notification.
            _lastUpdatedOn = now;
        }

        // Remembered for the comparison in the next call.
        _jobsCount = _jobs.size();
    }

    public int getLevel() { return _level; }

    public void setLevel(int level) {
        _level = level;
    }

    public static boolean hasCurrentInstance() { return _currentInstance != null;}

    public static JobsManager getCurrentInstance() { return _currentInstance; }

    public static void setCurrentInstance(JobsManager jobsManager) {
        // Clearing the current manager also stops and unregisters both fetchers. Setting a
        // non-null manager leaves them untouched.
        if (jobsManager == null) {
            if (RegionBasedJobsManager.getCurrentInstance() != null) {
                RegionBasedJobsManager.getCurrentInstance().stop();
                RegionBasedJobsManager.setCurrentInstance(null);
            }

            if (LocationBasedJobsManager.getCurrentInstance() != null) {
                LocationBasedJobsManager.getCurrentInstance().stop();
                LocationBasedJobsManager.setCurrentInstance(null);
            }
        }

        _currentInstance = jobsManager;
    }

    public LatLng getFixedLocation() {
        return _fixedLocation;
    }

    /**
     * Refreshes immediately. The location-based fetch reads the fixed location from the current
     * instance, which takes precedence over the user's device location.
     */
    public void pinToFixedLocation(LatLng location) {
        _fixedLocation = location;
        updateJobs();
    }

    public void unpinFromFixedLocation() {
        _fixedLocation = null;
        updateJobs();
    }

    /**
     * Paging details from the latest successful fetch, copied onto the current instance.
     */
    protected PagingInfo _pagingInfo;

    public void updateJobs() {
        // A selected enforcement region takes priority over location.
        if (EnforcementRegionsManager.getCurrentInstance() != null && EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() != null) {
            if (RegionBasedJobsManager.getCurrentInstance() == null) {
                RegionBasedJobsManager.setCurrentInstance(new RegionBasedJobsManager(_context, _user));
            }

            RegionBasedJobsManager.getCurrentInstance().updateJobsList();
            // Removes any pending post of this object's runnable before posting again 60 seconds
            // later, so repeated calls do not stack extra pending refreshes.
            JobsManager.getCurrentInstance()._handler.removeCallbacks(_runnable);
            JobsManager.getCurrentInstance()._handler.postDelayed(_runnable, 60 * 1000);
        } else {
            Log.d("GET JOBS", "Tick");
            if (LocationBasedJobsManager.getCurrentInstance() == null) {
                LocationBasedJobsManager.setCurrentInstance(new LocationBasedJobsManager(_context, _user));
            }

            LocationBasedJobsManager.getCurrentInstance().updateJobsList();
            JobsManager.getCurrentInstance()._handler.removeCallbacks(_runnable);
            JobsManager.getCurrentInstance()._handler.postDelayed(_runnable, 60 * 1000);
        }
    }

    /**
     * Matching ignores case, and every job with that id is hidden, not just the first.
     */
    public void hideJobsWithId (String frogId) {
        for (Job job : _jobs) {
            if (job.getId().equalsIgnoreCase(frogId)) {
                job.hide();
            }
        }
    }

    protected void onJobsUpdating(JobsManager jobsManager) {
        Log.d(TAG, "JobsManager is updating for user: " + (_user != null ? _user.getEmail() : "none"));

        // Listeners are always those of the current instance, while this is passed as the source.
        for (JobsManagerNotificationListener listener : JobsManager.getCurrentInstance()._notificationListeners) {
            listener.onJobsUpdating(this);
        }
    }

    public void onSuccessfulJobsUpdate(JobsManager jobsManager) {
        Log.d(TAG, "JobsManager successfully updated.");

        // Assigns the given manager's list object itself rather than a copy, then copies its
        // paging info.
        JobsManager.getCurrentInstance().setJobs(jobsManager.getJobs());
        JobsManager.getCurrentInstance().setPagingInfo(jobsManager.getPagingInfo());

        Log.d(TAG, String.format("frog count - %d", jobsManager.getJobs().size()));

        for (JobsManagerNotificationListener listener : JobsManager.getCurrentInstance()._notificationListeners) {
            listener.onJobsUpdated(this);
        }
    }

    protected void onFailedJobsUpdate() {
        Log.d(TAG, "JobsManger failed to update.");

        // Does nothing when no current instance exists. Otherwise the current list is emptied, or
        // replaced by an empty one, and listeners get onJobsUpdated, so on failure they see an
        // empty job list.
        if (JobsManager.getCurrentInstance() != null) {
            if (JobsManager.getCurrentInstance().getJobs() != null) {
                JobsManager.getCurrentInstance().getJobs().clear();
            } else {
                JobsManager.getCurrentInstance().setJobs(new ArrayList<Job>());
            }

            for (JobsManagerNotificationListener listener : JobsManager.getCurrentInstance()._notificationListeners) {
                listener.onJobsUpdated(this);
            }
        }
    }

    /**
     * new Handler() binds to the Looper of the constructing thread, so a JobsManager has to be
     * created on a thread with a Looper, such as the main thread.
     */
    protected Handler _handler = new Handler();
    /**
     * Each run refreshes and then reschedules itself, keeping a one-minute cycle going until stop
     * removes it.
     */
    protected Runnable _runnable = new Runnable() {
        public void run() {
            updateJobs();
            JobsManager.this._handler.removeCallbacks(this);
            JobsManager.this._handler.postDelayed(this, 60000); // get frogs every minute
        }
    };

    public PagingInfo getPagingInfo() { return _pagingInfo; }

    protected void setPagingInfo(PagingInfo value) { _pagingInfo = value; }
}
