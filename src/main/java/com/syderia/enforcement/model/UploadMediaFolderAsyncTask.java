/*
 * Uploads every file in one media folder in a background AsyncTask, sending one multipart POST per
 * file built from the job's MediaStorageConfiguration. Each file sent successfully is deleted, and
 * the folder is deleted when no file failed and the task was not cancelled. Progress is published
 * as each file starts and after each buffer is written. onProgressUpdate and onPostExecute forward
 * progress and the final counts to the listener on the main thread.
 */
package com.syderia.enforcement.model;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class UploadMediaFolderAsyncTask extends AsyncTask<UploadMediaFolderJob, UploadMediaFolderUpdate, UploadMediaFolderResult>
{
    private UploadMediaFolderJob _job;
    private UploadMediaFolderAsyncTaskNotificationListener _listener;

    /**
     * Returns this so the task can be wired and executed in one expression; the listener must be
     * set before execute.
     */
    public UploadMediaFolderAsyncTask setUploadMediaFolderListener(
            UploadMediaFolderAsyncTaskNotificationListener value)
    {
        _listener = value;
        return this;
    }

    @Override
    protected UploadMediaFolderResult doInBackground(UploadMediaFolderJob... params)
    {
        // Only the first job is used; a null job returns a null result, which onPostExecute still
        // forwards.
        _job = params[0];
        if (_job == null)
        {
            return null;
        }
        File[] files = _job.getMediaDir().listFiles();
        if (files != null  && files.length > 0)
        {
            // Counts regular files only, so subfolders do not add to the total; for example, 3
            // files and 1 subfolder give totalCount 3.
            int totalCount = 0;
            for (File f : files)
            {
                if (f.isFile()) {
                    totalCount++;
                }
            }
            int successfullUploadCount = 0;
            int fileCount = 0;
            boolean success = true;
            boolean localSuccess = true;
            // Non-file entries take the success branch and are passed to delete along with the
            // files that were sent.
            for (File file : files)
            {
                // Cancellation is checked only between entries, so a file already being sent
                // finishes first.
                if (isCancelled()) {
                    // A cancelled upload leaves the folder in place
                    success = false;
                    break;
                }
                if (file.isFile()) {
                    fileCount++;
                    UploadMediaFolderUpdate update = new UploadMediaFolderUpdate(
                            fileCount, file.getName(), totalCount);
                    publishProgress(update);
                    // A failed file stays on disk and clears success, so the folder is kept and
                    // the next run can send that file again.
                    localSuccess = uploadFileToS3(file, update);
                } else {
                    localSuccess = true;
                }
                if (localSuccess) {
                    successfullUploadCount++;
                    file.delete();
                } else {
                    success = false;
                }
            }
            if (success) {
                // File.delete removes a directory only when it is empty, so any entry that could
                // not be deleted keeps the folder.
                _job.getMediaDir().delete();
            }
            return new UploadMediaFolderResult(totalCount, successfullUploadCount);
        } else {
            // An empty or unlistable folder is deleted and reported as 0 of 0, which UploadManager
            // counts as success because the two numbers match.
            _job.getMediaDir().delete();
            return new UploadMediaFolderResult(0, 0);
        }
    }

    @Override
    protected void onProgressUpdate(UploadMediaFolderUpdate... values)
    {
        // Only the first value is forwarded. The same update object is published repeatedly, so
        // the listener sees its byte count grow.
        if (_listener != null)
        {
            _listener.onUploadMediaFolderUpdate(values[0]);
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(UploadMediaFolderResult values)
    {
        if (_listener != null)
        {
            _listener.onUploadMediaFolderResult(values);
        }
        super.onPostExecute(values);
    }

    /**
     * Sends one file as a multipart/form-data POST to the configured root URL, with key, acl,
     * access key, policy and signature fields ahead of the file part. Returns true only for HTTP
     * 200, 201 or 204; any other code or any exception gives false.
     */
    private boolean uploadFileToS3(File file, UploadMediaFolderUpdate update)
    {
        FileInputStream fileInputStream = null;
        DataInputStream inputStreamReader = null;
        try
        {
            // ------------------ CLIENT REQUEST

            // Open a stream to our source file
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new DataInputStream(fileInputStream);

            // Open a HTTP connection to the URL
            URL url = new URL(_job.getMediaStorageConfiguration().getAmazonRootUrl());
            // The boundary is nine hyphens followed by the current epoch milliseconds.
            String boundary = String.format("---------%d", new Date().getTime());

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type",
                    String.format("multipart/form-data; boundary=%s",
                    boundary));

            // Hashtable iteration order is unspecified, so these fields may be written in any
            // order; only the file part is always last.
            Hashtable<String, String> params = new Hashtable<>();
            // The object key is the upload path prefix with the file name appended; for example,
            // prefix "a/b/" and "x.jpg" give "a/b/x.jpg".
            params.put("key",
                    String.format("%s%s", _job.getMediaStorageConfiguration().getMediaUploadPath(), file.getName()));
            params.put("acl", "public-read");
            params.put("AWSAccessKeyId", _job.getMediaStorageConfiguration().getAmazonAccessKey());
            params.put("Policy", _job.getMediaStorageConfiguration().getPolicy());
            params.put("Signature", _job.getMediaStorageConfiguration().getSignedPolicy());

            conn.setAllowUserInteraction(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Create an output stream and write the POST data to it
            StringBuilder string = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator =  params.entrySet().iterator();
            while(iterator.hasNext())
            {
                Map.Entry<String, String> param = iterator.next();
                string.append(String.format("\r\n--%s\r\n", boundary));
                string.append(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", param.getKey()));
                string.append(param.getValue());
            }
            string.append(String.format("\r\n--%s\r\n", boundary));
            string.append("Content-Disposition: form-data; name=\"file\"\r\n");
            string.append("Content-Type: application/octet-stream\r\n\r\n");

            byte[] preFileBytes = string.toString().getBytes("UTF-8");
            byte[] postFileBytes = String.format("\r\n--%s--\r\n", boundary).getBytes("UTF-8");

            // Fixed-length streaming sends the body without buffering it whole. The declared
            // length is header bytes plus file size plus trailer, for example 400 + 1000000 + 30 =
            // 1000430, and it must match exactly what is written below.
            conn.setFixedLengthStreamingMode((int) (preFileBytes.length + file.length() + postFileBytes.length));
            conn.connect();

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(preFileBytes);

            int bytesRead;
            byte[] buffer = new byte[32768];
            bytesRead = 0;

            // Read file data and write it to the output stream
            do
            {
                // The first pass writes zero bytes because bytesRead starts at 0. Each later pass
                // writes what the previous read returned, and the loop ends when read returns -1
                // at end of file.
                wr.write(buffer, 0, bytesRead);
                bytesRead = inputStreamReader.read(buffer, 0, buffer.length);
                if (bytesRead > 0) {
                    // The byte count accumulates on the shared update object, which is republished
                    // after each chunk of up to 32768 bytes.
                    update.addToUploadByteCount(bytesRead);
                    publishProgress(update);
                }
            } while (bytesRead > 0);
            wr.write(postFileBytes);
            wr.flush();
            wr.close();

            fileInputStream.close();
            inputStreamReader.close();

            // ------------------ read the SERVER RESPONSE
            int responseCode = conn.getResponseCode();

            if (responseCode == 200 || responseCode == 201 || responseCode == 204)
            {
                Log.d("UploadMediaFolderAsyncTask", "Upload success");
                return true;
            }
            Log.d("UploadMediaFolderAsyncTask", responseCode + " " + conn.getResponseMessage());
        }
        catch (Exception ex)
        {
            Log.d("UploadMediaFolderAsyncTask", "Upload failure");
            ex.printStackTrace();
        }
        // if we get here, something did not complete successfully, so return false
        return false;
    }
}
