/*
 * Callback for play and pause events from a previewable video view.
 */
package com.syderia.enforcement.viewmodel;

public interface PreviewableVideoViewListener {
    void onPlay();
    void onPause();
}
