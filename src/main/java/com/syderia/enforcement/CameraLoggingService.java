/*
 * Keeps an append-only camera diagnostics log in camera-log.txt, inside a "Meterlot" folder on
 * external storage, using static state shared by all callers. initialize creates the file, appends
 * a header with the device model and Android release, and seeds the running size from the file
 * length. d then appends timestamped lines until the size cap is reached.
 */
package com.syderia.enforcement;

import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Service to setup and log various messages and debug information to local file for detecting camera/qr code issues
 */
public class CameraLoggingService {
    private static File _logFile;
    private static File _folderDirectory;
    /**
     * Running total checked against the cap. It stays at zero if d creates the file without
     * initialize, and d adds characters rather than bytes, leaving out the newline.
     */
    private static long _fileSize;

    private static final long FileSizeLimit = 100000; // 0.10 mb
    private static final String DateFormat = "dd-MM-yyyy HH:mm:ss";

    /**
     * Setup the log file, returns true if successful (check for failure on error logs):
     */
    public static boolean initialize() {
        try
        {
            Log.d("Create camera logging file", "tick");
            createLogFile();

            // Append mode keeps lines from earlier runs, so each initialize adds another header
            // after them.
            BufferedWriter bw = new BufferedWriter(new FileWriter(_logFile, true));
            bw.write("Meterlot Enforcement Camera Log File\n\n");
            bw.write("Phone Model: " + Build.MODEL + "\n");
            bw.write("Android Version: " + Build.VERSION.RELEASE + "\n\n");
            bw.flush();
            bw.close();
            // Seeding from the real length makes the cap count content left by earlier runs.
            _fileSize = _logFile.length();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Create the log directory and log file
     */
    private static void createLogFile()
    {
        try
        {
            _folderDirectory = new File(android.os.Environment.getExternalStorageDirectory(), "Meterlot");

            if(!_folderDirectory.exists())
            {
                if(_folderDirectory.mkdirs())
                    Log.d("Successfully created camera log directory", "tick");
                else
                    Log.d("Failed to create camera log directory", "tick");
            }

            _logFile = new File(_folderDirectory, "camera-log.txt");

            if(!_logFile.exists())
            {
                if(_logFile.createNewFile())
                    Log.d("Successfully created camera log file", "tick");
                else
                    Log.d("Failed to create camera log file", "tick");
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Write to the log file
     */
    public static void d(String tag, String message) {
        if(_logFile == null)
            createLogFile();

        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(DateFormat);
            String formattedMessage = "[" + sdf.format(new Date()) + "] " + tag + " - " + message;

            // A line that would reach the cap is dropped whole. With _fileSize at 99,950, a
            // 60-character line gives 100,010, which is not below 100,000, so nothing is written.
            if((_fileSize + formattedMessage.length()) < FileSizeLimit)
            {
                BufferedWriter bw = new BufferedWriter(new FileWriter(_logFile, true));
                bw.write(formattedMessage);
                bw.newLine();
                bw.flush();
                bw.close();
                _fileSize += formattedMessage.length();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
