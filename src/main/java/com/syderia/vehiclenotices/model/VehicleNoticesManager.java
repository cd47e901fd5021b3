/*
 * Holds the notice list and the user's current choice, either one notice or one plate group,
 * shared through a static slot. getUniqueVehicleNotices groups the list by plate, and
 * setCurrentMappedVehicleNotice(int) picks a group by its position in that grouping.
 * GetVehicleNoticesManager.search calls clear() before each search so an old choice is dropped.
 */
package com.syderia.vehiclenotices.model;

import java.util.ArrayList;
import java.util.List;

public class VehicleNoticesManager
{
    private static VehicleNoticesManager _currentInstance;

    private List<VehicleNotice> _vehicleNotices;
    private VehicleNotice _currentVehicleNotice;
    private MappedVehicleNotices _currentMappedVehicleNotice;

    public VehicleNoticesManager()
    {
        _vehicleNotices = new ArrayList<VehicleNotice>();
    }

    public static VehicleNoticesManager getCurrentInstance()
    {
        return _currentInstance;
    }

    public static void setCurrentInstance(VehicleNoticesManager currentInstance)
    {
        _currentInstance = currentInstance;
    }

    public List<VehicleNotice> getVehicleNotices()
    {
        return _vehicleNotices;
    }

    public void setVehicleNotices(List<VehicleNotice> vehicleNotices)
    {
        // Keeps the caller's list itself rather than a copy.
        _vehicleNotices = vehicleNotices;
    }

    public VehicleNotice getCurrentVehicleNotice()
    {
        return _currentVehicleNotice;
    }

    public void setCurrentVehicleNotice(VehicleNotice vehicleNotice)
    {
        _currentVehicleNotice = vehicleNotice;
    }

    /**
     * Builds new groups on every call, matching plates case-insensitively and keeping first-seen
     * order; a group takes the spelling of its first notice. Example: plates AB12, ab12, CD34 give
     * two groups, AB12 with two notices and CD34 with one.
     */
    public List<MappedVehicleNotices> getUniqueVehicleNotices()
    {
        List<MappedVehicleNotices> mappedLicensePlates = new ArrayList<MappedVehicleNotices>();
        for (VehicleNotice vehicleNotice : _vehicleNotices)
        {
            boolean found = false;
            for (MappedVehicleNotices mappedLicensePlate : mappedLicensePlates)
            {
                if (mappedLicensePlate.getLicensePlate().equalsIgnoreCase(vehicleNotice.getLicensePlate()))
                {
                    found = true;
                    mappedLicensePlate.addNotice(vehicleNotice);
                    break;
                }
            }

            if (!found)
            {
                mappedLicensePlates.add(new MappedVehicleNotices(vehicleNotice.getLicensePlate(), vehicleNotice));
            }
        }

        return mappedLicensePlates;
    }

    public MappedVehicleNotices getCurrentMappedVehicleNotice()
    {
        return _currentMappedVehicleNotice;
    }

    public void setCurrentMappedVehicleNotice(int position)
    {
        // Position must run from 0 to the group count minus 1, else get throws
        // IndexOutOfBoundsException; the grouping is rebuilt here, so the index must match the
        // current list.
        _currentMappedVehicleNotice = getUniqueVehicleNotices().get(position);
    }

    public void setCurrentMappedVehicleNotice(MappedVehicleNotices currentMappedVehicleNotice)
    {
        _currentMappedVehicleNotice = currentMappedVehicleNotice;
    }

    public void clear()
    {
        // Leaves the notice list untouched.
        _currentVehicleNotice = null;
        _currentMappedVehicleNotice = null;
    }
}
