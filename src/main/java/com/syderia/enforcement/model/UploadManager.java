/*
 * Runs background uploads of media folders. A five-minute handler poll, a Wi-Fi connectivity
 * receiver and explicit start calls all lead to startUpload, which checks the upload flag and the
 * network and then calls onUpload. onUpload takes the first queued folder and asks the server for
 * its storage configuration. The reply in onPostExecute starts an UploadMediaFolderAsyncTask, and
 * that task's result removes the folder and calls onUpload again until the queue is empty.
 * _canStartUpload gates every step, _inProgress blocks overlapping runs, and the static current
 * instance is the one whose receiver is registered.
 */
package com.syderia.enforcement.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.GetMediaStorageConfigurationJsonResult;
import com.syderia.enforcement.model.web.GetMediaStorageConfigurationQueryServerAsyncTask;
import com.syderia.enforcement.viewcontrollers.FileHelper;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadManager implements
    QueryServerAsyncTaskNotificationListener<GetMediaStorageConfigurationJsonResult>,
    UploadMediaFolderAsyncTaskNotificationListener
{
    private String TAG = UploadManager.class.getSimpleName();

    private Context _context;
    private User _user;

    /**
     * Process-wide active manager; setCurrentInstance moves the receiver registration and running
     * state from the old manager to the new one.
     */
    private static UploadManager _currentInstance;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * manager, and the poll runs on that thread.
     */
    private Handler _handler = new Handler();
    /**
     * Set by each progress update and cleared once the finish toast is shown or a configuration
     * request fails, so the toast appears only after at least one file started uploading.
     */
    private boolean sendNotification;

    /**
     * Configuration for the folder at the head of _foldersToUpload while that folder uploads; null
     * between folders.
     */
    private MediaStorageConfiguration _currentMediaStorageConfiguration;
    private UploadMediaFolderUpdate _uploadMediaFolderUpdate;

    /**
     * Starts false, so nothing uploads until start is called. Clearing it stops onUpload from
     * queuing or requesting anything, but a worker already running still finishes and reports
     * back.
     */
    private boolean _canStartUpload = false;
    /**
     * True from the start of a run until the queue empties, a configuration request fails, or
     * stopUpload runs; startUpload returns early while it is set.
     */
    private boolean _inProgress = false;
    private boolean _uploadCompletedSuccessfully;
    /**
     * Queue of folder names. Index 0 is the folder being configured or uploaded, and it is removed
     * only when its upload result arrives.
     */
    private List<String> _foldersToUpload = new ArrayList<>();
    /**
     * Lower-cased names of folders whose upload left files behind. Cleared at each startUpload and
     * used to keep onUpload from queuing them again within the same run.
     */
    private List<String> _foldersFailedToUpload = new ArrayList<>();
    private List<UploadManagerListener> _listeners = new ArrayList<>();
    /**
     * Non-null while a configuration request is outstanding. onUpload uses it to avoid a second
     * request, and onPostExecute drops replies once stopUpload has cleared it.
     */
    private GetMediaStorageConfigurationQueryServerAsyncTask _configWorker;
    private UploadMediaFolderAsyncTask _uploadWorker;
    /**
     * Poll that tries an upload and reposts itself; removing callbacks first keeps at most one
     * pending post of this runnable.
     */
    private Runnable _runnable = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d("UploadManager", "Check");
            startUpload();

            _handler.removeCallbacks(this);
            int interval = 1000 * 60 * 5;// run every 5min
            _handler.postDelayed(this, interval);
        }
    };

    private BroadcastReceiver _wifiReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // Reads the network info attached to the connectivity broadcast; changes to any
            // network type other than Wi-Fi are ignored.
            NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // If Wi-Fi is available or the auto-upload setting is on, uploads are enabled and
                // tried at once; otherwise any running workers are cancelled and the poll is
                // removed.
                if (netInfo.isAvailable() ||
                    ApplicationSettings.load(_context).getUseAutoUpload())
                {
                    start(true);
                }
                else
                {
                    stop(true);
                }
            }
        }
    };

    /**
     * Schedules the first poll five minutes out. The receiver is registered in setCurrentInstance,
     * not here, and the first poll uploads nothing until start enables the flag.
     */
    public UploadManager(Context context, User user)
    {
        _context = context;
        _user = user;
        _handler.removeCallbacks(_runnable);
        int interval = 1000 * 60 * 5;// run every 5min
        _handler.postDelayed(_runnable, interval);
    }

    /**
     * Reschedules the periodic poll, then permits uploads.
     */
    public void start()
    {
        Log.d("UploadManager.start","tick");
        if (this._handler != null && this._runnable != null) {
            _handler.removeCallbacks(_runnable);
            int interval = 1000 * 60 * 5;// run every 5min
            _handler.postDelayed(_runnable, interval);
        }
        // Only enables uploads; the next attempt comes from the rescheduled poll or a Wi-Fi
        // broadcast.
        start(false);
    }

    /**
     * With true it enables uploads and tries one immediately; with false it only sets the flag.
     */
    public void start(boolean startUploadNow)
    {
        Log.d("Upload Manager", "start");
        _canStartUpload = true;
        if (startUploadNow)
        {
            startUpload();
        }
    }

    public void stop()
    {
        Log.d("UploadManager.stop","tick");
        stop(false);
    }

    /**
     * With false only the flag is cleared, so a running folder upload still finishes and the chain
     * then stops in onUpload. With true, workers are cancelled and the poll is removed, and only
     * the no-argument start() reposts the poll.
     */
    public void stop(boolean stopUploadNow)
    {

        Log.d("Upload Manager", "stop");
        _canStartUpload = false;
        if (stopUploadNow)
        {
            stopUpload();
            if (this._handler != null && this._runnable != null) {
                this._handler.removeCallbacks(this._runnable);
            }
        }
    }

    /**
     * Runs when the garbage collector finalizes the manager. It unregisters the receiver and
     * cancels work only when no current user remains, and any exception, such as an unregistered
     * receiver, is logged and swallowed.
     */
    @Override
    protected void finalize() throws Throwable {
        Log.d("UploadManager","Finalize");
        try {
            User user = User.getCurrentUser();
            if (user == null) {
                Log.d("UploadManager", "UnregisterReceiver");
                _context.unregisterReceiver(_wifiReceiver);
                stop(true);
                super.finalize();
            }
        } catch (Exception e) {
            Log.d("UploadManager","Receiver not registered");
            e.printStackTrace();
        }
    }


    public static UploadManager getCurrentInstance()
    {
        return _currentInstance;
    }

    /**
     * The old manager loses its receiver and has its work cancelled; the new one gets a
     * CONNECTIVITY_ACTION receiver and an immediate start(true). Passing null only tears down the
     * old manager. An exception before the assignment is printed and leaves _currentInstance
     * unchanged.
     */
    public static void setCurrentInstance(UploadManager value)
    {
        try
        {

            if (_currentInstance != null) {
                _currentInstance._context.unregisterReceiver(_currentInstance._wifiReceiver);
                _currentInstance.stop(true);
            }
            if (value != null) {
                value._context.registerReceiver(value._wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                value.start(true);
            }
            _currentInstance = value;
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Called for each file start and after each buffer written, so listeners get onUploadStarted
     * on every progress update, not once per folder.
     */
    @Override
    public void onUploadMediaFolderUpdate(UploadMediaFolderUpdate uploadMediaFolderUpdate)
    {
        _uploadMediaFolderUpdate = uploadMediaFolderUpdate;
        sendNotification = true;
        for (UploadManagerListener listener :_listeners)
        {
            listener.onUploadStarted(this);
        }
    }

    /**
     * A folder counts as failed when fewer files succeeded than were counted; for example, 5 files
     * with 4 sent records the folder name in lower case. The head folder is then dropped whether
     * or not it failed, and onUpload moves on to the next.
     */
    @Override
    public void onUploadMediaFolderResult(UploadMediaFolderResult result)
    {
        _uploadWorker = null;
        if (result.getSuccessfullUploadFileCount() != result.getTotalFileCount())
        {
            // This name was copied from _foldersToUpload.get(0) in onPostExecute, so it matches
            // the queue head being removed below.
            String folderName = _currentMediaStorageConfiguration.getMediaFolderName().toLowerCase();
            if (!_foldersFailedToUpload.contains(folderName))
            {
                _foldersFailedToUpload.add(folderName);
            }
        }
        _foldersToUpload.remove(0);
        _currentMediaStorageConfiguration = null;
        _configWorker = null;
        onUpload();
    }

    /**
     * Duplicates are ignored, so each listener is notified once per event.
     */
    public void addUploadManagerListener(UploadManagerListener listener)
    {
        if (!_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }

    public void removeUploadManagerListener(UploadManagerListener listener)
    {
        _listeners.remove(listener);
    }

    /**
     * Does nothing unless uploads are enabled. With Wi-Fi connected or auto-upload on, it begins a
     * run unless one is already in progress; otherwise it only clears _inProgress and cancels no
     * worker.
     */
    private void startUpload()
    {
        Log.d("Upload Manager", "startUpload");
        if (_canStartUpload)
        {
            Log.d("Upload Manager", "can start");

            // Clean up
            _foldersFailedToUpload.clear();

            // Validate network connection
            boolean connected = false;
            // getNetworkInfo(TYPE_WIFI) reports only the Wi-Fi interface, so mobile data does not
            // count as connected here.
            ConnectivityManager connMgr = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            connected = networkInfo.isConnected();
            if (connected || ApplicationSettings.load(_context).getUseAutoUpload()) {


                Log.d("Upload Manager", "Connected");
                // Returning here keeps a second configuration request or upload from starting
                // alongside the current one.
                if (_inProgress) {
                    Log.d("Upload Manager", "_inProgress");
                    return;
                } else {
                    Log.d("Upload Manager", "NOT _inProgress");
                    _inProgress = true;
                    onUpload();
                }
            }
            else
            {
                Log.d("Upload Manager", "NOT Connected");
                if (!_inProgress)
                {
                    Log.d("Upload Manager", "NOT _inProgress");
                    return;
                }
                else
                {
                    Log.d("Upload Manager", "_inProgress");
                    _inProgress = false;
                }
            }
        }
    }

    /**
     * Cancels whichever worker is active. The references are cleared in finally, so a late reply
     * to the cancelled configuration task finds _configWorker null in onPostExecute and is
     * ignored; a cancelled AsyncTask calls onCancelled rather than onPostExecute.
     */
    private void stopUpload()
    {
        Log.d("Upload Manager", "stopUpload");
        _canStartUpload = false;
        if (_configWorker != null)
        {
            try
            {
                Log.d("Upload Manager", "stopUpload - cancel existing upload config request");
                _configWorker.cancel(true);
            } catch (Exception ex)
            {

            } finally {
                _configWorker = null;
            }
        }
        if (_uploadWorker != null) {
            try {
                Log.d("Upload Manager", "stopUpload - cancel existing upload");
                _uploadWorker.cancel(true);
            } catch (Exception ex) {

            } finally {
                _uploadWorker = null;
            }
        }
        _inProgress = false;
    }

    /**
     * Advances the run one step: refill the queue if it is empty, then either finish the run or
     * request configuration for the head folder. The chain continues from onPostExecute and
     * onUploadMediaFolderResult.
     */
    private void onUpload()
    {
        if (_canStartUpload) {

            // Figure out what to upload
            if (_foldersToUpload.isEmpty()) {
                // The queue is refilled only when empty, so folders created mid-run wait until
                // every folder already queued is done.
                File dir = FileHelper.getMediaDirWithoutSubDir();
                Log.d(TAG, FileHelper.getMediaDirWithoutSubDir().getAbsolutePath());
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        Log.d("FileUploadActivity", String.format("File found: %s - %s", f.getAbsolutePath(), f.getName()));
                        try {
                            // Accepts directory names of exactly eight characters that parse as a
                            // positive int. "00000042" qualifies; "00000000" fails the > 0 test;
                            // "-1234567" parses negative and is rejected; "ab123456" throws
                            // NumberFormatException and is skipped.
                            if (f.isDirectory() && f.getName().length() == 8 && Integer.parseInt(f.getName()) > 0) {
                                // Ensure folder isn't empty
                                File[] subFiles = f.listFiles();
                                if (subFiles != null && subFiles.length > 0) {
                                    if (!_foldersFailedToUpload.contains(f.getName().toLowerCase())) {
                                        _foldersToUpload.add(f.getName());
                                    }
                                } else {
                                    // A qualifying folder with no entries, or whose listing fails,
                                    // is deleted instead of queued.
                                    f.delete();
                                }
                            }
                        } catch (NumberFormatException ex) {
                            continue;
                        }
                    }
                }
            }

            // Ending the run sets _uploadCompletedSuccessfully even when some folders failed;
            // getNumberOfFoldersFailedToUpload tells these cases apart.
            if (_foldersToUpload.isEmpty()) {
                _uploadCompletedSuccessfully = true;
                _inProgress = false;
                Log.d("UploadManager", "Empty");
                // The toast shows only if a progress update arrived since the last finish, and the
                // flag is then reset.
                if (sendNotification) {
                    Toast.makeText(_context, "File upload finished", Toast.LENGTH_LONG)
                        .show();
                    sendNotification = false;
                }
                for (UploadManagerListener listener : _listeners) {
                    Log.d("UploadManager", "Finish");
                    listener.onUploadFinished(this);
                }
            } else {
                // Get configuration
                if (_configWorker == null) {
                    // The request body carries the SID, the application details and the head
                    // folder name, and the reply arrives in onPostExecute.
                    _inProgress = true;
                    JsonRequest jsonRequest = new JsonRequest(
                            String.format("%s/GetMediaStorageConfiguration", Config.getSyderiaParkingEnforcementServiceUrl()),
                            String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"MediaFolderName\":\"%s\"}",
                            _user.getAuthorizationResult().getSID(),
                                    Config.getApplicationDetails(),
                                    _foldersToUpload.get(0))
                    );
                    // The request body carries the session id, so only the folder name is logged
                    Log.d("PhotoUploadActivity", String.format("Requesting media storage configuration for %s", _foldersToUpload.get(0)));
                    _configWorker = (GetMediaStorageConfigurationQueryServerAsyncTask)
                            new GetMediaStorageConfigurationQueryServerAsyncTask()
                                    .setQueryServerAsyncTaskListener(this)
                                    .execute(jsonRequest);
                }
            }
        }
    }

    /**
     * Handles the configuration reply only while _configWorker is still set. On success, the head
     * folder's name is written into the configuration and its upload task is started; the run then
     * continues from onUploadMediaFolderResult.
     */
    @Override
    public void onPostExecute(QueryServerAsyncTask< GetMediaStorageConfigurationJsonResult> task)
    {
        if (_configWorker != null)
        {
            try
            {
                // The task has already finished, so get returns its result without waiting; a null
                // result throws here and takes the catch path.
                Log.d("FileUploadActivity", task.get().getJsonString());
                GetMediaStorageConfigurationJsonResult result = task.get();

                if (result != null && result.getSuccess())
                {
                    _currentMediaStorageConfiguration = result.getMediaStorageConfiguration();
                    _currentMediaStorageConfiguration.setMediaFolderName(_foldersToUpload.get(0));

                    Log.d("FileUploadActivity", String.format("Upload files in %s", _foldersToUpload.get(0)));

                    // Upload files
                    if (_uploadWorker == null)
                    {
                        // The folder to upload is resolved under the media root by the name just
                        // copied from the queue head.
                        File mediaDir = new File(FileHelper.getMediaDirWithoutSubDir(), _currentMediaStorageConfiguration.getMediaFolderName());
                        _uploadWorker = (UploadMediaFolderAsyncTask) new UploadMediaFolderAsyncTask()
                                .setUploadMediaFolderListener(this)
                                .execute(new UploadMediaFolderJob(_currentMediaStorageConfiguration, mediaDir));
                    }
                    // A failed reply, like an exception, clears the request state below and
                    // notifies listeners.
                    return;
                }
            } catch (Exception ex)
            {
                Log.e(TAG, "Media storage configuration request failed", ex);
            }
            // On failure the head folder stays queued, so the next poll or Wi-Fi broadcast
            // requests configuration for it again.
            _configWorker = null;
            _inProgress = false;
            _uploadCompletedSuccessfully = false;
            sendNotification = false;
            for (UploadManagerListener listener : _listeners) {
                listener.onUploadFinished(this);
            }
        }
    }

    public boolean getIsInProgress()
    {
        return _inProgress;
    }

    public boolean getHasUploadCompletedSuccessfully()
    {
        return _uploadCompletedSuccessfully;
    }

    public UploadMediaFolderUpdate getUploadMediaFolderUpdate()
    {
        return _uploadMediaFolderUpdate;
    }

    /**
     * Returns the queue length, not the names.
     */
    public int getFoldersToUpload()
    {
        return _foldersToUpload.size();
    }

    public int getNumberOfFoldersFailedToUpload()
    {
        return _foldersFailedToUpload.size();
    }

    /**
     * Counts entries one level down in each subfolder of the media root; for example, folders
     * holding 3 and 4 entries give 7. Loose files in the root are not counted.
     */
    public int getNumberOfMediaToUpload()
    {
        int count = 0;
        File mediaDir = FileHelper.getMediaDirWithoutSubDir();
        File[] files = mediaDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    count += file.listFiles().length;
                }
            }
        }
        return count;
    }

    public MediaStorageConfiguration getMediaStorageConfiguration()
    {
        return _currentMediaStorageConfiguration;
    }
}
