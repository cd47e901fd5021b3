/*
 * Callback fired when a vehicle brand row's check state actually changes.
 */
package com.syderia.enforcement.viewmodel;

public interface VehicleBrandCheckedListener {
    void onCheckedChanged(VehicleBrandItem item);
}
