/*
 * Plays one audio recording of the current ticket through a MediaController and lets the user
 * delete it or view its details. Each resume runs loadRecording, which builds a fresh MediaPlayer
 * and controller, prepares the file synchronously and shows its modified time and duration. Once
 * the player is prepared, onPrepared attaches the controller to this activity, whose
 * MediaPlayerControl methods forward to _mediaPlayer. onPause stops playback and onDestroy hides
 * the controller and releases the player. Deleting moves to the recording at the clamped index, or
 * closes the screen when none is left.
 */
package com.syderia.enforcement.viewcontrollers;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.viewmodel.CustomDialog;

import java.io.File;
import java.util.Date;

public class ViewRecordingActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

    /**
     * Intent extra keys: the recording's index in the ticket's recording list and its file name.
     */
    public static final String IntentExtra_RecordingPos = "com.syderia.enforcement.viewcontrollers.ViewRecordingActivity.RecordingPos";
    public static final String IntentExtra_RecordingFileName = "com.syderia.enforcement.viewcontrollers.ViewRecordingActivity.RecordingFileName";

    private Ticket _ticket;
    private int _recordingPos;
    private String _recordingName;

    private MediaPlayer _mediaPlayer;
    private MediaController _mediaController;

    /**
     * Created with the activity, so it posts to the UI thread's looper.
     */
    private Handler _handler = new Handler();
    /**
     * Set on each resume and after a delete so the next focus change shows the new controller
     * once.
     */
    private boolean _firstRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_canContinue) {

            setContentView(R.layout.view_audio);

            _ticket = User.getCurrentUser().getCurrentPrinterTicket();
            _recordingPos = getIntent().getIntExtra(IntentExtra_RecordingPos, -1);
            _recordingName = getIntent().getStringExtra(IntentExtra_RecordingFileName);

            initializeFooterButtons();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_canContinue) {

            // Reloads on every resume, because a player stopped in onPause must be prepared again
            // before it can start.
            _firstRun = true;
            loadRecording();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // _mediaPlayer may be missing or unprepared if setup or loading did not complete.
        if (_mediaPlayer != null) {
            try {
                // stop() throws IllegalStateException when the player is in a state that does not
                // allow stopping, such as after a failed prepare; it is logged and ignored.
                _mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (_mediaController != null) {
            _mediaController.hide();
        }
        if (_mediaPlayer != null) {
            // Native player resources are freed only here and in loadRecording, not in onPause.
            _mediaPlayer.release();
        }
        super.onDestroy();
    }

    // Show the media controller once after the window first gains focus
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The controller is null until loadRecording has run.
        if (_firstRun && _mediaController != null) {
            _firstRun = false;
            _mediaController.show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Any touch the activity receives re-shows the controls; returning false leaves the event
        // unconsumed.
        _mediaController.show();
        return false;
    }

    private void loadRecording() {

        // A new player and controller are made on each load. The earlier player is released here.
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
        }
        // The listener is set before prepare so that the prepared callback goes to onPrepared.
        _mediaPlayer = new MediaPlayer();
        _mediaPlayer.setOnPreparedListener(this);
        _mediaController = new MediaController(this);

        try {
            // prepare() blocks until the file is ready and throws if it cannot be opened, which
            // skips the text below and goes to the catch.
            _mediaPlayer.setDataSource(FileHelper.getMediaDirWithoutSubDir() + File.separator + _recordingName);
            _mediaPlayer.prepare();

            File recording = new File(FileHelper.getMediaDirWithoutSubDir(), _recordingName);

            // Two lines: the file's modified time, then the duration from getDuration(); empty
            // when the file does not exist.
            String nowPlaying = recording.exists() ?
                String.format("%s\n%s",
                    Constants.getLongTimeWithSecsFormatOrDefault(new Date(recording.lastModified()), null),
                    Constants.getTimeFormatFromMilliseconds(getDuration())
                ) :
                "";

            ((TextView)findViewById(R.id.now_playing_text)).setText(nowPlaying);
        } catch (Exception e) {

            e.printStackTrace();
            // On any failure the full path is toasted and the player stays unprepared, which
            // onPause tolerates.
            Toast.makeText(this, "Could not open file " + FileHelper.getMediaDirWithoutSubDir() + File.separator + _recordingName + " for playback.", Toast.LENGTH_LONG).show();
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

        final CustomDialog customDialog = new CustomDialog(this, "Delete Recording?");
        customDialog.showTextView("Are you sure you want to delete this recording?");
        customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                customDialog.dismiss();
                // The ticket entry goes first, so the count below already leaves this recording
                // out.
                _ticket.removeMediaFile(_recordingName);
                deleteRecording();
            }
        });
        customDialog.showSecondaryButton("No", null);
        customDialog.show();
    }

    private void deleteRecording() {

        File f = new File(FileHelper.getMediaDirWithoutSubDir(), _recordingName);

        if (f.exists()) {

            f.delete();

            if (_ticket.getMediaFiles(MediaFile.MediaType.Recording, false).size() > 0) {

                // Clamps only when the last recording was deleted: with 3 at position 2, 2 remain
                // and the position becomes 1.
                if (_recordingPos > _ticket.getMediaFiles(MediaFile.MediaType.Recording, false).size() - 1) {
                    _recordingPos = _ticket.getMediaFiles(MediaFile.MediaType.Recording, false).size() - 1;
                }

                _recordingName = _ticket.getMediaFiles(MediaFile.MediaType.Recording, false).get(_recordingPos).getFilename();

                // Lets the rebuilt controller appear at the next focus change.
                _firstRun = true;

                loadRecording();

            } else {
                // No recordings left, so the screen closes.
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

            File f = new File(FileHelper.getMediaDirWithoutSubDir(), _recordingName);

            if (f.exists()) {
                // Duration in milliseconds divided by 1000 to two decimals: 83450 ms gives "83.45
                // secs"; it comes from the loaded player.
                strDetails = String.format("%s\n%.2f secs - %s", Constants.getLongTimeWithSecsFormatOrDefault(new Date(f.lastModified()), null), getDuration() / (double)1000, FileHelper.getByteString(f.length()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActivityHelper.displayBasicCustomDialog(this, "Recording Details", strDetails);
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {

        // These control calls forward to the current _mediaPlayer; the controller makes them once
        // onPrepared has attached this activity.
        return _mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {

        return _mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return _mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {

        _mediaPlayer.pause();
    }

    @Override
    public void seekTo(int position) {

        _mediaPlayer.seekTo(position);
    }

    @Override
    public void start() {

        _mediaPlayer.start();
    }

    @Override
    public void onPrepared(MediaPlayer player) {

        // The controller is bound to this activity and anchored to the audio view only after
        // preparation, so its calls reach a ready player.
        _mediaController.setMediaPlayer(this);
        _mediaController.setAnchorView(findViewById(R.id.main_audio_view));

        // Enable and show the controller on the UI thread
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _mediaController.setEnabled(true);
                _mediaController.show();
            }
        });

    }
}
