/*
 * A PrinterUpdate that also records success; every return in PrinterAsyncTask's background step
 * builds one.
 */
package com.syderia.enforcement.model.printing;

public class PrinterResult extends PrinterUpdate {
    private boolean _success;

    public PrinterResult(boolean success, String message) {
        super(message);

        _success = success;
    }

    public boolean getSuccess() {
        return _success;
    }
}
