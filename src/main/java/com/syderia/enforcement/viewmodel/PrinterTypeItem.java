/*
 * Presents a printer type as a checkable list entry whose text is the type's toString value with
 * an empty subtitle, and notifies an optional listener when the checked state actually flips.
 */
package com.syderia.enforcement.viewmodel;

import com.syderia.enforcement.model.Constants;

public class PrinterTypeItem extends CheckedAdapterItem<Constants.PrinterType> {

    private PrinterTypeCheckedListener _listener;

    public PrinterTypeItem(Constants.PrinterType printerType, PrinterTypeCheckedListener listener) {
        super(printerType);
        this._listener = listener;
    }

    @Override
    public String getDescription() {
        return getItem().toString();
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
        // Captures the prior state so only a real true-to-false or false-to-true change reaches
        // the listener; setting the same value twice, or passing false for the flag, updates
        // silently.
        boolean isCheckedBeforeEdit = getIsChecked();
        super.setIsChecked(isChecked);

        if (isCheckedBeforeEdit != isChecked){
            if ((_listener != null) && triggerEventListeners){
                _listener.onCheckedChanged(this);
            }
        }
    }
}
