package com.syderia.enforcement.model;

/**
 * Callbacks for the start of a refresh and its result. onJobsUpdated is sent on failure too.
 */
public interface JobsManagerNotificationListener {
    void onJobsUpdating(JobsManager jobsManager);
    void onJobsUpdated(JobsManager jobsManager);
}
