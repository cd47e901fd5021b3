/*
 * Callbacks for a profiles fetch; each receives the manager to read results or errors.
 */
package com.syderia.enforcement.model;

public interface ParkingEnforcementOfficerProfilesManagerListener {
	public void onSuccessfulGet(ParkingEnforcementOfficerProfilesManager peopMgr);
	public void onFailedGet(ParkingEnforcementOfficerProfilesManager peopMgr);
}
