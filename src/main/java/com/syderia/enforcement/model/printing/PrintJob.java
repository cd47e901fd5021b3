/*
 * Pairs a Bluetooth device with the command bytes to send to it; PrinterAsyncTask reads both from
 * the first job passed to it.
 */
package com.syderia.enforcement.model.printing;

import android.bluetooth.BluetoothDevice;

public class PrintJob {
    private BluetoothDevice _btDevice;
    private byte[] _printCommand;

    public PrintJob(BluetoothDevice btDevice, byte[] printCommand) {
        _btDevice = btDevice;
        _printCommand = printCommand;
    }

    public BluetoothDevice getBtDevice() {
        return _btDevice;
    }

    public byte[] getPrintCommand() {
        return _printCommand;
    }
}
