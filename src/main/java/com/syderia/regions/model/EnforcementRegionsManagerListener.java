/*
 * Callbacks a regions manager sends when a refresh starts, succeeds or fails.
 */
package com.syderia.regions.model;

public interface EnforcementRegionsManagerListener {
    void onRegionsUpdating();
    void onRegionsUpdated();
    void onRegionUpdateFailed();
}
