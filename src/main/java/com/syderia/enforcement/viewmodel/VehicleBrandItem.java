/*
 * Wraps a VehicleBrand as a checkable list item. It is described by the brand name, has no
 * sub-description, and tells a listener when its check state changes.
 */
package com.syderia.enforcement.viewmodel;

import com.syderia.enforcement.model.VehicleBrand;

public class VehicleBrandItem extends CheckedAdapterItem<VehicleBrand> {

    private VehicleBrandCheckedListener _listener;

    public VehicleBrandItem(VehicleBrand item, VehicleBrandCheckedListener listener) {
        super(item);
        _listener = listener;
    }

    @Override
    public String getSubDescription() {
        return "";
    }

    @Override
    public String getDescription() {
        return getItem().getName();
    }

    @Override
    public void setIsChecked(boolean isChecked) {
        // The one-argument setIsChecked always notifies. The two-argument form lets a caller
        // change the state silently by passing false.
        setIsChecked(isChecked, true);
    }

    public void setIsChecked(boolean isChecked, boolean fireEvent) {
        boolean previousValue = getIsChecked();
        super.setIsChecked(isChecked);
        if(previousValue != isChecked && _listener != null && fireEvent) {
            _listener.onCheckedChanged(this);
        }
    }
}
