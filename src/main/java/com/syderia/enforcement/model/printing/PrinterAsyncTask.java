/*
 * Sends one print job to a Bluetooth printer off the UI thread. The background step starts a
 * BluetoothService, connects, polls until the service reports state 3, writes the job's bytes,
 * pauses, then stops the service. Status text goes out through publishProgress, and the final
 * PrinterResult goes to the listener on the UI thread.
 */
package com.syderia.enforcement.model.printing;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;

public class PrinterAsyncTask extends AsyncTask<PrintJob, PrinterUpdate, PrinterResult> {
    private PrinterAsyncTaskNotificationListener _listener;

    /**
     * Returns this so the listener can be set and the task started in one chain, as in new
     * PrinterAsyncTask().setPrinterListener(l).execute(job).
     */
    public PrinterAsyncTask setPrinterListener(PrinterAsyncTaskNotificationListener printerListener) {
        _listener = printerListener;
        return this;
    }

    @Override
    protected PrinterResult doInBackground(PrintJob... printJobs) {
        // Only the first job is printed, and any further jobs passed in are ignored.
        PrintJob printJob = printJobs[0];
        BluetoothDevice printerDevice = printJob.getBtDevice();
        if (printerDevice == null) {
            return new PrinterResult(false, "Invalid printer selected. Please select a valid printer and try again.");
        }

        try {
            BluetoothService btService = new BluetoothService();

            publishProgress(new PrinterUpdate("Starting the printer"));
            btService.start();
            publishProgress(new PrinterUpdate("Connecting to the printer"));
            btService.connect(printerDevice);
            publishProgress(new PrinterUpdate("Waiting for the printer"));

            // Polls once a second, so the connection gets about 8 seconds before the service is
            // stopped and a failure is returned.
            int timeOut = 8;
            // Wait until the service reports the connected state (3)
            while (btService.getState() != 3) {
                Thread.sleep(1000);
                timeOut--;

                if (timeOut == 0) {
                    btService.stop();
                    return new PrinterResult(false, "Failed to connect to the printer. Please try again.");
                }
            }

            publishProgress(new PrinterUpdate("Printing..."));
            btService.write(printJob.getPrintCommand());
            Thread.sleep(2000);

            btService.stop();
        } catch (InterruptedException e) {
            return new PrinterResult(false, "Printer error. Please try again.");
        }

        return new PrinterResult(true, "Printing completed!");
    }

    @Override
    protected void onProgressUpdate(PrinterUpdate... printerUpdates) {
        // Only the first update of each batch is forwarded, and updates are dropped when no
        // listener is set.
        if (printerUpdates != null && printerUpdates.length > 0) {
            PrinterUpdate printerUpdate = printerUpdates[0];
            if (_listener != null) {
                _listener.onPrinterUpdate(printerUpdate);
            }
        }

        super.onProgressUpdate(printerUpdates);
    }

    @Override
    protected void onPostExecute(PrinterResult result) {
        // With no listener set, the result is discarded.
        if (_listener != null) {
            _listener.onPrinterResult(result);
        }

        super.onPostExecute(result);
    }
}
