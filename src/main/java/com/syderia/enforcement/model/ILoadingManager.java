/*
 * Callback pair for a loading step that finished or failed.
 */
package com.syderia.enforcement.model;

public interface ILoadingManager {
    void onLoadingFinished();
    void onLoadingFailed();
}
