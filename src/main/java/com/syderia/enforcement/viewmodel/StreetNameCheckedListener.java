/*
 * Callback notified with the street name item whose checked state has changed.
 */
package com.syderia.enforcement.viewmodel;

public interface StreetNameCheckedListener {
    public void onCheckedChanged(StreetNameItem streetNameItem);
}
