/*
 * Callback notified with the printer type item whose checked state has changed.
 */
package com.syderia.enforcement.viewmodel;

public interface PrinterTypeCheckedListener {
    public void onCheckedChanged(PrinterTypeItem printerTypeItem);
}
