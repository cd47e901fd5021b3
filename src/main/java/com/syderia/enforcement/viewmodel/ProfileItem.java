/*
 * Presents an officer profile as a checkable list entry labelled with the profile's name and an
 * empty subtitle, notifying an optional listener when the checked state actually flips.
 */
package com.syderia.enforcement.viewmodel;

import com.syderia.enforcement.model.ParkingEnforcementOfficerProfile;

public class ProfileItem extends CheckedAdapterItem<ParkingEnforcementOfficerProfile> {

    private ProfileCheckedListener _listener;

    public ProfileItem(ParkingEnforcementOfficerProfile profile, ProfileCheckedListener listener) {
        super(profile);
        this._listener = listener;
    }

    @Override
    public String getDescription() {
        return getItem().getName();
    }

    @Override
    public String getSubDescription() {
        return "";
    }

    @Override
    public void setIsChecked(boolean isChecked){
        setIsChecked(isChecked, true);
    }

    public void setIsChecked(boolean isChecked, boolean triggerEventListeners){
        // Prior state is captured so the listener fires only on a real change and only when the
        // flag is true; a null listener is simply skipped.
        boolean isCheckedBeforeEdit = getIsChecked();
        super.setIsChecked(isChecked);

        if (isCheckedBeforeEdit != isChecked){
            if ((_listener != null) && triggerEventListeners){
                _listener.onCheckedChanged(this);
            }
        }
    }
}
