/*
 * List item wrapping a MappedVehicleNotices: the license plate is the heading, and the number of
 * notices is the subtext.
 */
package com.syderia.vehiclenotices.viewmodel;

import com.syderia.enforcement.viewmodel.CheckedAdapterItem;
import com.syderia.vehiclenotices.model.MappedVehicleNotices;

public class MappedVehicleNoticesItem extends CheckedAdapterItem<MappedVehicleNotices>
{
    public MappedVehicleNoticesItem(MappedVehicleNotices mappedVehicleNotices) {
        super(mappedVehicleNotices);
    }

    @Override
    public String getDescription() {
        return getItem().getLicensePlate();
    }

    @Override
    public String getSubDescription() {
        // A model with 3 notices gives "Notices (3)".
        return String.format("Notices (%d)", getItem().getVehicleNotices().size());
    }

}
