/*
 * Lets the user start a media upload, watch the remaining file count and progress, and turn
 * automatic upload over mobile data on or off. The row items (a button, two text rows and a
 * checkbox) are built once in onCreate; the two text rows are then rewritten in place when the
 * UploadManager singleton calls back. The screen registers as a listener in onCreate and onResume
 * and unregisters in onPause, so callbacks arrive only while it is in the foreground. The checkbox
 * updates the in-memory settings at once, but they are written to storage only on back press.
 */
package com.syderia.enforcement.viewcontrollers;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.UploadManagerListener;
import com.syderia.enforcement.model.UploadMediaFolderUpdate;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.CheckBoxRowItem;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.enforcement.viewmodel.TextRowItem;

import java.util.ArrayList;
import java.util.List;

public class FileUploadActivity extends BaseListActivity implements UploadManagerListener {

    private static final String TAG = FileUploadActivity.class.getSimpleName();

    private ApplicationSettings applicationSettings;
    private List<RowItem> rowItems = new ArrayList<>();
    private CheckBoxRowItem autoUploadCheckBoxRowItem;
    private TextRowItem filesToUploadTextRowItem;
    private TextRowItem uploadStatusTextRowItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class sets _canContinue false, none of the fields are set and no rows are
        // built.
        if (_canContinue) {
            applicationSettings = ApplicationSettings.load(getApplicationContext());
            rowItems.add(new ButtonRowItem("Upload", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Wi-Fi check only notifies when automatic upload is off; the flow
                    // continues either way.
                    if (!applicationSettings.getUseAutoUpload()) {
                        ActivityHelper.notifyIfHaveNoWifi(FileUploadActivity.this);
                    }
                   // A running upload is not restarted; the user gets a dialog instead.
                   if (UploadManager.getCurrentInstance().getIsInProgress()) {
                        notifyUploadRunning();
                    }
                    else {
                        // With nothing to upload, the rows are updated locally and start is not
                        // called.
                        if (UploadManager.getCurrentInstance().getNumberOfMediaToUpload() < 1) {
                            filesToUploadTextRowItem.setText("Files remaining to upload: 0");
                            uploadStatusTextRowItem.setText("There are no files remaining to upload.");
                        }
                        else {
                            UploadManager.getCurrentInstance().start(true);
                        }
                    }
                }
            }));

            // The count is read once here; onResume refreshes it each time the screen returns.
            filesToUploadTextRowItem = new TextRowItem("Files remaining to upload: " + String.valueOf(UploadManager.getCurrentInstance().getNumberOfMediaToUpload()));
            uploadStatusTextRowItem = new TextRowItem("");
            rowItems.add(filesToUploadTextRowItem);
            rowItems.add(uploadStatusTextRowItem);

            autoUploadCheckBoxRowItem = new CheckBoxRowItem("Automatically upload and use mobile data", applicationSettings.getUseAutoUpload());
            autoUploadCheckBoxRowItem.setListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The row item is read back from the view's tag and its checked state updated,
                    // so onBackPressed reads the latest value from autoUploadCheckBoxRowItem.
                    CheckBoxRowItem addedCBComp = (CheckBoxRowItem) buttonView.getTag();
                    addedCBComp.setIsChecked(isChecked);
                    // Only the in-memory settings change here; saving happens in onBackPressed.
                    applicationSettings.setUseAutoUpload(isChecked);

                    if (isChecked) {
                        ActivityHelper.displayBasicCustomDialog(FileUploadActivity.this, "Note", "Automatic media upload might result in high mobile data usage.");
                    }
                }
            });
            rowItems.add(autoUploadCheckBoxRowItem);

            setListAdapter(new RowItemsAdapter(this, rowItems));

            UploadManager.getCurrentInstance().addUploadManagerListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_canContinue) {
            filesToUploadTextRowItem.setText("Files remaining to upload: " + String.valueOf(UploadManager.getCurrentInstance().getNumberOfMediaToUpload()));

            // The status text is cleared only when nothing remains, so an earlier error message
            // stays visible otherwise.
            if (UploadManager.getCurrentInstance().getNumberOfMediaToUpload() == 0) {
                uploadStatusTextRowItem.setText("");
            }

            // Re-registers after onPause removed this listener.
            UploadManager.getCurrentInstance().addUploadManagerListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removal is unconditional, unlike the registration paths, which are guarded by
        // _canContinue.
        UploadManager.getCurrentInstance().removeUploadManagerListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Only leaving through the back button persists the checkbox state.
        applicationSettings.setUseAutoUpload(autoUploadCheckBoxRowItem.getIsChecked());
        applicationSettings.save(getApplicationContext());
    }

    @Override
    public void onUploadStarted(UploadManager uploadManager) {
        UploadMediaFolderUpdate uploadMediaFolderUpdate = uploadManager.getUploadMediaFolderUpdate();
        String byteString = getByteString(uploadMediaFolderUpdate.getUploadByteCount());
        filesToUploadTextRowItem.setText("Files remaining to upload: " + String.valueOf(uploadManager.getNumberOfMediaToUpload()));
        // Example text: "Uploading... <folder> 3/10 2.50MB", with the byte count from the private
        // getByteString.
        uploadStatusTextRowItem.setText(String.format("Uploading... %s %d/%d %s", uploadManager.getMediaStorageConfiguration().getMediaFolderName(), uploadMediaFolderUpdate.getCurrentFileCount(), uploadMediaFolderUpdate.getTotalFileCount(), byteString));
    }

    @Override
    public void onUploadFinished(UploadManager uploadManager) {
        Log.d("FileUploadActivity", "onUploadFinished");

        // Three outcomes: completed with no failed folders, completed with some failed folders, or
        // not completed; the last two show the remaining count from the manager.
        if (uploadManager.getHasUploadCompletedSuccessfully()) {
            if (uploadManager.getNumberOfFoldersFailedToUpload() == 0) {
                filesToUploadTextRowItem.setText("Files remaining to upload: 0");
                uploadStatusTextRowItem.setText("Upload completed!");
            }
            else {
                filesToUploadTextRowItem.setText("Files remaining to upload: " + uploadManager.getNumberOfMediaToUpload());
                // One failed folder gives "1 error"; three give "3 errors".
                uploadStatusTextRowItem.setText(String.format("Upload completed with %d error%s. Please try again.", uploadManager.getNumberOfFoldersFailedToUpload(), uploadManager.getNumberOfFoldersFailedToUpload() > 1 ? "s" : ""));
            }
        }
        else {
            filesToUploadTextRowItem.setText("Files remaining to upload: " + uploadManager.getNumberOfMediaToUpload());
            uploadStatusTextRowItem.setText("Upload failed to complete. Please try again.");
        }
    }

    private void notifyUploadRunning() {
        ActivityHelper.displayBasicCustomDialog(FileUploadActivity.this, "Uploading...", "The upload is running. Please wait until it has completed.");
    }

    /**
     * Same thresholds and format as FileHelper.getByteString.
     */
    private String getByteString(long bytes) {
        if (bytes > 1000000) {
            return String.format("%1.2fMB", (bytes / 1000000f));
        }
        return String.format("%1.2fKB", (bytes / 1000f));
    }
}
