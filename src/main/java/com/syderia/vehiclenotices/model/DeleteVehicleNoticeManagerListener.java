/*
 * Receives the success or failure outcome of a DeleteVehicleNoticeManager's delete request.
 */
package com.syderia.vehiclenotices.model;

public interface DeleteVehicleNoticeManagerListener
{
    public void onSuccessfulDeleteVehicleNotice(DeleteVehicleNoticeManager manager);
    public void onFailedDeleteVehicleNotice(DeleteVehicleNoticeManager manager);
}
