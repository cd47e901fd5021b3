/*
 * Callbacks for PrinterAsyncTask: progress messages first, then the final result.
 */
package com.syderia.enforcement.model.printing;

public interface PrinterAsyncTaskNotificationListener {
    void onPrinterUpdate(PrinterUpdate printerUpdate);

    void onPrinterResult(PrinterResult printerResult);
}
