/*
 * Receives the success or failure outcome of an EditVehicleNoticeManager's edit request.
 */
package com.syderia.vehiclenotices.model;

public interface EditVehicleNoticeManagerListener
{
    public void onSuccessfulEditVehicleNotice(EditVehicleNoticeManager manager);
    public void onFailedEditVehicleNotice(EditVehicleNoticeManager manager);
}
