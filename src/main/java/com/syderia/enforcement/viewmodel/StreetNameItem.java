/*
 * Presents a street name as a checkable list entry labelled with its name and an empty subtitle,
 * notifying an optional listener when the checked state actually flips.
 */
package com.syderia.enforcement.viewmodel;

import com.syderia.enforcement.model.StreetName;

public class StreetNameItem extends CheckedAdapterItem<StreetName> {

    private StreetNameCheckedListener _listener;

    public StreetNameItem(StreetName streetName, StreetNameCheckedListener listener) {
        super(streetName);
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
    public void setIsChecked(boolean isChecked) {
        setIsChecked(isChecked, true);
    }

    public void setIsChecked(boolean isChecked, boolean triggerEventListeners){
        // The listener runs only on a real change and only when the flag is true, so callers can
        // update state silently.
        boolean isCheckedBeforeEdit = getIsChecked();
        super.setIsChecked(isChecked);

        if (isCheckedBeforeEdit != isChecked){
            if ((_listener != null) && triggerEventListeners){
                _listener.onCheckedChanged(this);
            }
        }
    }
}
