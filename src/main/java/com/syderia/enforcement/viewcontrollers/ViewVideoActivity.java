/*
 * Plays one video of the current ticket in a PreviewableVideoView with a MediaController and
 * offers delete and details buttons. The video's thumbnail shows as the view's background until
 * playback starts. The intent supplies the index and file name, which _videoPos and _videoName
 * then track. loadVideo runs on each resume and after a delete, building a new controller and
 * pointing the view at the file. Deleting removes the ticket entry and then the file, and then
 * loads the video at the clamped index or closes the screen.
 */
package com.syderia.enforcement.viewcontrollers;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.PreviewableVideoView;
import com.syderia.enforcement.viewmodel.PreviewableVideoViewListener;

import java.io.File;
import java.util.Date;

public class ViewVideoActivity extends BaseActivity {

    public static final String IntentExtra_VideoPos = "com.syderia.enforcement.viewcontrollers.ViewVideoActivity.VideoPos";
    public static final String IntentExtra_VideoFileName = "com.syderia.enforcement.viewcontrollers.ViewVideoActivity.VideoFileName";

    private Ticket _ticket;
    private int _videoPos;
    private String _videoName;

    private PreviewableVideoView _videoView;
    private MediaController _mediaController;

    /**
     * Set again on each resume and after a delete, so the next focus change shows the controller
     * once.
     */
    private boolean _firstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_canContinue) {

            setContentView(R.layout.view_video);

            _ticket = User.getCurrentUser().getCurrentPrinterTicket();
            // Defaults to -1 when the extra is absent.
            _videoPos = getIntent().getIntExtra(IntentExtra_VideoPos, -1);
            _videoName = getIntent().getStringExtra(IntentExtra_VideoFileName);

            initializeFooterButtons();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_canContinue) {

            // Reloads the video view and controller on every resume.
            _firstRun = true;
            loadVideo();
        }
    }

    // Show the media controller once after the window first gains focus
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // The controller stays null when loadVideo found no file.
        if (_firstRun && _mediaController != null) {
            _firstRun = false;
            _mediaController.show();
        }
    }

    private void initializeFooterButtons() {

        showFooterButton1("Delete", onDeleteButtonClicked());
        showFooterButton2("Details", onDetailsButtonClicked());
    }

    private View.OnClickListener onDeleteButtonClicked() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        };
    }

    private void showDeleteDialog() {

        final CustomDialog customDialog = new CustomDialog(this, "Delete Video?");
        customDialog.showTextView("Are you sure you want to delete this video?");
        customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                customDialog.dismiss();
                // The ticket entry goes first, so the count below already leaves this video out.
                _ticket.removeMediaFile(_videoName);
                deleteVideo();
            }
        });
        customDialog.showSecondaryButton("No", null);
        customDialog.show();
    }

    private void deleteVideo() {

        File f = new File(FileHelper.getMediaDirWithoutSubDir(), _videoName);

        if (f.exists()) {

            f.delete();

            if (_ticket.getMediaFiles(MediaFile.MediaType.Video, false).size() > 0) {

                // Clamps only when the last video was deleted: with 3 at position 2, 2 remain and
                // the position becomes 1.
                if (_videoPos > _ticket.getMediaFiles(MediaFile.MediaType.Video, false).size() - 1) {
                    _videoPos = _ticket.getMediaFiles(MediaFile.MediaType.Video, false).size() - 1;
                }

                _videoName = _ticket.getMediaFiles(MediaFile.MediaType.Video, false).get(_videoPos).getFilename();

                // Lets the new controller appear at the next focus change.
                _firstRun = true;

                loadVideo();

            } else {
                finish();
            }
        }
    }

    private View.OnClickListener onDetailsButtonClicked() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails();
            }
        };
    }

    private void showDetails() {

        String strDetails = "";

        try {

            File f = new File(FileHelper.getMediaDirWithoutSubDir() + File.separator + _videoName);

            if (f.exists()) {
                // The duration comes from the video view in milliseconds, shown in seconds to two
                // decimals; any exception leaves the text empty, and the dialog still opens.
                strDetails = String.format("%s\n%.2f secs - %s", Constants.getLongTimeWithSecsFormatOrDefault(new Date(f.lastModified()), null), _videoView.getDuration() / (double)1000, FileHelper.getByteString(f.length()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActivityHelper.displayBasicCustomDialog(this, "Video Details", strDetails);
    }

    private void loadVideo() {

        File f = new File(FileHelper.getMediaDirWithoutSubDir() + File.separator + _videoName);
        Log.d("Video Name", _videoName);

        // When the file is missing nothing changes, and any earlier view setup and controller stay
        // in place.
        if (f.exists()) {

            _mediaController = new MediaController(this);
            _videoView = (PreviewableVideoView) findViewById(R.id.videoView1);

            // The thumbnail of the ticket's video at _videoPos becomes the background, so position
            // and name must refer to the same video.
            _videoView.setBackgroundDrawable(new BitmapDrawable(_ticket.getMediaFiles(MediaFile.MediaType.Video, false).get(_videoPos).getThumbnail()));

            _videoView.setMediaController(_mediaController);
            _videoView.setVideoPath(f.getAbsolutePath());

            _videoView.setPreviewableVideoViewListener(new PreviewableVideoViewListener() {

                @Override
                public void onPlay() {

                    // Clears the thumbnail once playback starts so it no longer covers the video;
                    // pausing does not restore it.
                    _videoView.setBackgroundDrawable(null);
                }

                @Override
                public void onPause() {

                }
            });

            // The video view itself is the MediaPlayerControl the controller drives.
            _mediaController.setMediaPlayer(_videoView);
            _mediaController.requestFocus();
        }
    }
}
