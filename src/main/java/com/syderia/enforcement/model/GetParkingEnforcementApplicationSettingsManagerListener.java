/*
 * Callbacks receive the finished settings manager; its getters then hold the fetched settings or
 * the error message.
 */
package com.syderia.enforcement.model;

public interface GetParkingEnforcementApplicationSettingsManagerListener {
    void onSuccessfulResult(GetParkingEnforcementApplicationSettingsManager getParkingEnforcementApplicationSettingsManager);
    void onFailedResult(GetParkingEnforcementApplicationSettingsManager getParkingEnforcementApplicationSettingsManager);
}
