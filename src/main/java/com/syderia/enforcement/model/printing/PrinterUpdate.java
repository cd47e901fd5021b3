/*
 * Holds one status message that PrinterAsyncTask sends to its listener.
 */
package com.syderia.enforcement.model.printing;

public class PrinterUpdate {
    private String _message;

    public PrinterUpdate(String message) {
        _message = message;
    }

    public String getMessage() {
        return _message;
    }
}
