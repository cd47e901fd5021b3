/*
 * Callbacks through which UploadManager reports progress and the end of a run.
 */
package com.syderia.enforcement.model;

public interface UploadManagerListener
{
    public void onUploadStarted(UploadManager uploadManager);
    public void onUploadFinished(UploadManager uploadManager);
}
