package com.syderia.enforcement.viewmodel;

/**
 * Be notified when the checked state of a CustomFieldItem changes.
 */
public interface CustomFieldCheckedListener {
    /**
     * Called when the checked state of the CustomFieldItem changes.
     * @param item The CustomFieldItem whose checked state changed.
     */
    void onCheckedChanged(CustomFieldItem item);
}
