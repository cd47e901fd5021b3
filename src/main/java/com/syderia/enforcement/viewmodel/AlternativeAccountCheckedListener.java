package com.syderia.enforcement.viewmodel;

/**
 * Be notified when the checked state of an AlternativeAccountItem changes.
 */
public interface AlternativeAccountCheckedListener {
    /**
     * Called when the checked state of the AlternativeAccountItem changes.
     * @param item The AlternativeAccountItem whose checked state changed.
     */
    void onCheckedChanged(AlternativeAccountItem item);
}
