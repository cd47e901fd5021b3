/*
 * Receives the success or failure outcome of a GetVehicleNoticesManager search.
 */
package com.syderia.vehiclenotices.model;

public interface GetVehicleNoticesManagerListener
{
    public void onSuccessfulResult(GetVehicleNoticesManager manager);
    public void onFailedResult(GetVehicleNoticesManager manager);
}
