/*
 * Receives the success or failure outcome of an AddVehicleNoticeManager's add request.
 */
package com.syderia.vehiclenotices.model;

public interface AddVehicleNoticeManagerListener
{
    public void onSuccessfulAddVehicleNotice(AddVehicleNoticeManager manager);
    public void onFailedAddVehicleNotice(AddVehicleNoticeManager manager);
}
