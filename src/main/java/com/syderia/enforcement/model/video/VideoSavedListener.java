/*
 * Callbacks from CamcorderView when a video is saved or reaches its time limit.
 */
package com.syderia.enforcement.model.video;

public interface VideoSavedListener
{
    void onVideoSaved(String absoluteFilePath, String fileName);
    void onMaxDurationReached();
}
