/*
 * Callbacks from PermitsManager after each search succeeds or fails.
 */
package com.syderia.permits.model;

public interface PermitsManagerListener {
    void onSuccessfulResult(PermitsManager permitsManager);
    void onFailedResult(PermitsManager permitsManager);
}
