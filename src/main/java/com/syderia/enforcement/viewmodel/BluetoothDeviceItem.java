/*
 * Wraps a BluetoothDevice as a checkable item described by the device name; the empty
 * sub-description makes the adapter hide the sub-text row.
 */
package com.syderia.enforcement.viewmodel;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceItem extends CheckedAdapterItem<BluetoothDevice> {
    public BluetoothDeviceItem(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }

    @Override
    public String getDescription() {
        return getItem().getName();
    }

    @Override
    public String getSubDescription() {
        return "";
    }

}
