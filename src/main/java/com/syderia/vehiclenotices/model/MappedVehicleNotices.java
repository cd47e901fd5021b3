/*
 * Groups the notices that share one license plate, as built by
 * VehicleNoticesManager.getUniqueVehicleNotices; toString gives the plate, so a list of these
 * displays plates.
 */
package com.syderia.vehiclenotices.model;

import java.util.ArrayList;
import java.util.List;

public class MappedVehicleNotices
{
    private String _licensePlate;
    private List<VehicleNotice> _vehicleNotices;

    public MappedVehicleNotices(String licensePlate, int count)
    {
        _vehicleNotices = new ArrayList<VehicleNotice>();
        _licensePlate = licensePlate;
    }

    /**
     * Starts the group already holding its first notice.
     */
    public MappedVehicleNotices(String licensePlate, VehicleNotice vehicleNotice)
    {
        _vehicleNotices = new ArrayList<VehicleNotice>();
        _licensePlate = licensePlate;

        _vehicleNotices.add(vehicleNotice);
    }

    public String getLicensePlate()
    {
        return _licensePlate;
    }

    public void addNotice(VehicleNotice notice)
    {
        _vehicleNotices.add(notice);
    }

    /**
     * Returns the live list, so changes made through it alter the group.
     */
    public List<VehicleNotice> getVehicleNotices()
    {
        return _vehicleNotices;
    }

    @Override
    public String toString()
    {
        return _licensePlate;
    }
}
