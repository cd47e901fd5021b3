/*
 * Receives an upload task's per-file progress and its final folder result.
 */
package com.syderia.enforcement.model;

public interface UploadMediaFolderAsyncTaskNotificationListener
{
    public void onUploadMediaFolderUpdate(UploadMediaFolderUpdate uploadMediaFolderUpdate);
    public void onUploadMediaFolderResult(UploadMediaFolderResult result);
}
