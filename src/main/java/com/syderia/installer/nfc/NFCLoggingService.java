/*
 * Appends timestamped log lines to a text file in a folder on external storage, and stops adding
 * lines once the tracked size nears a fixed limit. initialize creates the file, writes a header
 * with the phone model and Android version, and records the file size. d then appends one line per
 * call, creating the file first if initialize has not run. All state is static and shared by every
 * caller.
 */
package com.syderia.installer.nfc;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NFCLoggingService {

    /**
     * d compares this limit with the tracked size plus the length of each new entry.
     */
    private static final long FileSizeLimit = 100000;

    private static File _folderDirectory;
    private static File _logFile;
    private static long _fileSize;
    private static final String DateFormat = "dd-MM-yyyy HH:mm:ss";

    public static boolean initialize() {
        try {
            Log.d("Create NFC logging file", "tick");
            createLogFile();

            // Write the log file header
            BufferedWriter logWriter = new BufferedWriter(new FileWriter(_logFile, true));
            logWriter.write("Syderia Installer NFC Log File\n\n");
            logWriter.write("Phone Model: " + Build.MODEL + "\n");
            logWriter.write("Android Version: " + Build.VERSION.RELEASE + "\n\n");
            logWriter.flush();
            logWriter.close();

            _fileSize = _logFile.length();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Failures are logged and swallowed; the File fields are set either way.
     */
    private static void createLogFile() {
        try {
            _folderDirectory = new File(Environment.getExternalStorageDirectory(), "Syderia");
            if (!_folderDirectory.exists()) {
                if (_folderDirectory.mkdirs())
                    Log.d("Successfully created NFC log directory", "tick");
                else
                    Log.d("Failed to create NFC log directory", "tick");
            }

            _logFile = new File(_folderDirectory, "nfc-log.txt");
            if (!_logFile.exists())
                if (_logFile.createNewFile())
                    Log.d("Successfully created NFC log file", "tick");
                else
                    Log.d("Failed to create NFC log file", "tick");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void d(String tag, String msg) {
        if (_logFile == null)
            createLogFile();

        try {
            // A new formatter is built on each call and gives local time as day-month-year with a
            // 24-hour clock.
            String date = new SimpleDateFormat(DateFormat).format(new Date());
            String logEntry = "[" + date + "] " + tag + " - " + msg;

            // Example: with 99,990 tracked and a 20-character entry, 100,010 is not below 100,000,
            // so the entry is dropped. A shorter entry later can still fit.
            if ((_fileSize + logEntry.length()) < FileSizeLimit) {
                BufferedWriter logWriter = new BufferedWriter(new FileWriter(_logFile, true));
                logWriter.write(logEntry);
                logWriter.newLine();
                logWriter.flush();
                logWriter.close();

                _fileSize += logEntry.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
