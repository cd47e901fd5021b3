/*
 * Camera screen that takes photos for the current user's printer ticket, shows up to four
 * thumbnails of the ticket's photos with previous/next paging, and hands off to the video or audio
 * recording screens. The add button or the volume-up key shows a waiting dialog and calls
 * capturePhoto on the camera view. The view reports back through onPhotoSaved, which adds the file
 * to the ticket, moves the thumbnail window to the newest photos and re-enables capture. _offset
 * is the index of the ticket photo shown on the first thumbnail and is clamped in updateButtons.
 * The camera is opened in onResume and closed in onPause, and also before switching to video or
 * audio; the flash mode cycles and is saved in application settings.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.syderia.enforcement.CameraLoggingService;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.camera.CapturePhotoView;
import com.syderia.enforcement.model.camera.PhotoSavedListener;
import com.syderia.enforcement.model.printing.Ticket;

import java.util.ArrayList;

public class CapturePhotoActivity extends BaseActivity implements PhotoSavedListener {
    private CapturePhotoView _cameraView;
    private ProgressDialog _waitingDialog;

    private ImageButton _prevPhotoButton;
    private ImageButton _nextPhotoButton;
    private ImageButton _addPhotoButton;
    private Button _photoButton;
    private Button _videoButton;
    private Button _audioButton;
    private Button _flashModeButton;

    /**
     * Thumbnail buttons in on-screen order; the button at index idx shows ticket photo _offset +
     * idx.
     */
    private ArrayList<ImageButton> _buttons = new ArrayList<ImageButton>();
    /**
     * Index of the first photo shown; for example, 2 means the four buttons show photos 2 to 5.
     */
    private int _offset = 0;
    /**
     * True only for the updateButtons call made inside onCreate, which disables every thumbnail
     * and both paging buttons before the ticket's photos are read.
     */
    private boolean _firstRun = true;
    
    /**
     * Taken once in onCreate; thumbnails and the photo viewer read photos from this ticket, while
     * the photo count is fetched again from the current user.
     */
    private Ticket _ticket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (_canContinue) {
            // Initialized before any CameraLoggingService.d call made below.
            CameraLoggingService.initialize();

            setContentView(R.layout.capture_photo);
            
            _cameraView = (CapturePhotoView)findViewById(R.id.CapturePhotoView);
            // Registers this activity so the camera view calls onPhotoSaved once a capture has
            // been written.
            _cameraView.addPhotoSavedListener(this);

            // Auto focus when the screen is clicked
            _cameraView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _cameraView.autoFocus();
                }
            });
            
            _ticket = User.getCurrentUser().getCurrentPrinterTicket();
            _prevPhotoButton = (ImageButton) findViewById(R.id.PrevPhotoButton);
            _prevPhotoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // May go below zero for a moment; updateButtons resets a negative offset to 0.
                    _offset--;
                    updateButtons();
                }
            });

            // The order of these adds fixes which thumbnail shows which photo.
            _buttons.add((ImageButton) findViewById(R.id.Photo1Button));
            _buttons.add((ImageButton) findViewById(R.id.Photo2Button));
            _buttons.add((ImageButton) findViewById(R.id.Photo3Button));
            _buttons.add((ImageButton) findViewById(R.id.Photo4Button));

            _nextPhotoButton = (ImageButton) findViewById(R.id.NextPhotoButton);
            _nextPhotoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _offset++;
                    updateButtons();
                }
            });
        
            _addPhotoButton = (ImageButton) findViewById(R.id.AddPhotoButton);
            _addPhotoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Disabled until onPhotoSaved or onResume enables it again, so a second
                    // capture can't start while one is still pending.
                    _addPhotoButton.setEnabled(false);
                    CapturePhotoActivity.this.onSavePhoto();
                }
            });

            // Runs while _firstRun is still true, so all thumbnails and both paging buttons start
            // disabled.
            updateButtons();

            // From here on, updateButtons (for example from onWindowFocusChanged) fills the
            // thumbnails from the ticket.
            _firstRun = false;
            CameraLoggingService.d("CapturePhotoActivity.onStart", "tick");
            _photoButton = (Button)findViewById(R.id.PhotoButton);
            // The photo button marks the current mode: it is held pressed and can't be clicked,
            // and onResume sets this state again.
            _photoButton.setClickable(false);
            _photoButton.setPressed(true);

            _videoButton = (Button)findViewById(R.id.VideoButton);
            _videoButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent evt) {
                    // Acts only when the finger lifts; other touch actions return false so the
                    // button's default handling still runs.
                    if (evt.getAction() == MotionEvent.ACTION_UP) {
                        _photoButton.setPressed(false);
                        _videoButton.setSelected(true);
                        _videoButton.setPressed(true);
                        _waitingDialog = ProgressDialog.show(CapturePhotoActivity.this, null, CapturePhotoActivity.this.getString(R.string.ProgressDialogMessage), true, false);

                        // The camera is released before RecordVideoActivity is started.
                        _cameraView.closeCamera();

                        Intent myIntent = new Intent(CapturePhotoActivity.this, RecordVideoActivity.class);

                        // This screen is finished before the next one starts, with a hold/fade-out
                        // transition; onPause then dismisses the waiting dialog shown above.
                        finish();
                        overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
                        startActivity(myIntent);
                        return true;
                    }
                    return false;
                }
            });
            
            // Same hand-off as the video button, but to RecordAudioActivity.
            _audioButton = (Button)findViewById(R.id.AudioButton);
            _audioButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent evt) {
                    if (evt.getAction() == MotionEvent.ACTION_UP) {
                        _photoButton.setPressed(false);
                        _audioButton.setSelected(true);
                        _audioButton.setPressed(true);
                        _waitingDialog = ProgressDialog.show(CapturePhotoActivity.this, null, CapturePhotoActivity.this.getString(R.string.ProgressDialogMessage), true, false);

                        _cameraView.closeCamera();

                        Intent myIntent = new Intent(CapturePhotoActivity.this, RecordAudioActivity.class);

                        finish();
                        overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
                        startActivity(myIntent);
                        return true;
                    }
                    return false;
                }
            });

            // Flash Mode button
            _flashModeButton = (Button) findViewById(R.id.flashModeButton);

            // On devices without a flash the button is hidden and never gets a click listener.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                // Remove the flash mode button from UI if phone doesn't have flash
                _flashModeButton.setVisibility(View.GONE);
            }
            else {
                // Load saved Flash Mode into button title
                if (ApplicationSettings.getApplicationSettings() == null) {
                    // Settings are loaded on first use, before the saved flash mode is read.
                    ApplicationSettings.load(this);
                }
                setFlashModeButtonTitle(ApplicationSettings.getApplicationSettings().getFlashMode());

                _flashModeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        toggleFlashMode();
                    }
                });

            }
        }
    }

    /**
     * Cycles the saved mode auto → torch → off → auto; a null or unrecognized mode goes to torch.
     * For example, a saved "off" becomes auto and the button reads "Flash: Auto".
     */
    private void toggleFlashMode() {

        if (ApplicationSettings.getApplicationSettings() == null) {
            ApplicationSettings.load(this);
        }

        String currentFlashMode = ApplicationSettings.getApplicationSettings().getFlashMode();
        if (currentFlashMode == null) {
            setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        else {
            switch(currentFlashMode) {
                case Camera.Parameters.FLASH_MODE_AUTO:
                    setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    break;
                case Camera.Parameters.FLASH_MODE_TORCH:
                    setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    break;
                case Camera.Parameters.FLASH_MODE_OFF:
                    setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    break;
                default:
                    setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    break;
            }
        }

    }

    /**
     * Saves the new mode to application settings, applies it to the camera view, and updates the
     * button text; it relies on settings already being loaded, which toggleFlashMode ensures.
     */
    private void setFlashMode(String flashMode) {
        ApplicationSettings.getApplicationSettings().setFlashMode(flashMode);
        ApplicationSettings.getApplicationSettings().save(this);
        _cameraView.setFlashMode(flashMode);
        setFlashModeButtonTitle(flashMode);
    }

    /**
     * Null or unrecognized modes keep the default text "Auto"; torch is shown as "On".
     */
    private void setFlashModeButtonTitle(String flashMode) {
        String flashText = "Auto";
        if (flashMode != null) {
            switch (flashMode) {
                case Camera.Parameters.FLASH_MODE_AUTO:
                    flashText = "Auto";
                    break;
                case Camera.Parameters.FLASH_MODE_TORCH:
                    flashText = "On";
                    break;
                case Camera.Parameters.FLASH_MODE_OFF:
                    flashText = "Off";
                    break;
            }
        }

        _flashModeButton.setText("Flash: " + flashText);
    }

    /**
     * Reopens the camera closed in onPause and re-enables the add button, which a capture started
     * before the pause may have left disabled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (_canContinue) {
            CameraLoggingService.d("CapturePhotoActivity.onResume", "tick");
            _cameraView.findAndOpenCamera();
            _addPhotoButton.setEnabled(true);
            // Guards against _photoButton being unset, and restores its pressed, non-clickable
            // look as the current mode.
            if (_photoButton != null) {
                _photoButton.setClickable(false);
                _photoButton.setPressed(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("CapturePhotoActivity.onPause", "Tick");
        CameraLoggingService.d("CapturePhotoActivity.onPause", "tick");

        // Dismisses any waiting dialog still showing, including the one shown just before moving
        // to the video or audio screen.
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        _cameraView.closeCamera();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        CameraLoggingService.d("CapturePhotoActivity.onWindowFocusChanged", "tick");

        // Refreshes the thumbnails on every focus change, for example when coming back from
        // ViewPhotoActivity.
        updateButtons();
    }

    @Override
    public void onPhotoSaved(String absoluteFilePath, String callbackData, MediaFile.MediaType type) {
        Log.d("CapturePhotoActivity", String.format("onPhotoSaved %s %s", absoluteFilePath, callbackData));
        CameraLoggingService.d("CapturePhotoActivity.onPhotoSaved", String.format("%s, %s, %d", absoluteFilePath, callbackData, type.getIndex()));

        if (_ticket != null) {
            // Only the part of the path after "/Syderia/" is stored on the ticket; a path
            // without that folder isn't added, though the dialog is still dismissed and capture
            // enabled again.
            int offset = absoluteFilePath.lastIndexOf("/Syderia/");

            if (offset >= 0) {
                offset += "/Syderia/".length();
                CameraLoggingService.d("CapturePhotoActivity.onPhotoSaved", "addMediaFile");
                _ticket.addMediaFile(new MediaFile(absoluteFilePath.substring(offset), type, null));
                if (type == MediaFile.MediaType.Photo) {

                    // Jumps the window so the newest photo is on the last button. For example,
                    // with 4 buttons, _offset 0 and 6 photos, 0 + 4 < 6, so _offset becomes 6 - 4
                    // = 2 and photos 2 to 5 are shown.
                    if (_offset + _buttons.size() < User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(type, false).size())
                        _offset = User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(type, false).size() - _buttons.size();
                    updateButtons();
                }
            }
        }

        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        // Capture is enabled again whether or not the file was added to the ticket.
        _addPhotoButton.setEnabled(true);
    }

    /**
     * Both volume keys are consumed for every action, so they never change the volume here; each
     * acts only on ACTION_UP.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int action = event.getAction();
        int keyCode = event.getKeyCode();

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action==KeyEvent.ACTION_UP) {

                    // Volume-down switches the camera light through the camera view, apart from
                    // the saved flash mode; toggleFlashlight's result decides which message is
                    // shown.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        if (_cameraView.toggleFlashlight()) {
                            Toast.makeText(this, "Camera light on", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "Camera light off", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(this, "No camera light on this phone", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume-up captures only while the add button is enabled, so it follows the same
                // one-capture-at-a-time rule as the button.
                if (action==KeyEvent.ACTION_UP && _addPhotoButton.isEnabled()) {
                    _addPhotoButton.setEnabled(false);
                    onSavePhoto();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Reuses a single dialog: it is created on first use and shown again if it was dismissed. The
     * capture result then arrives asynchronously in onPhotoSaved.
     */
    private void onSavePhoto() {
        if (_waitingDialog == null) {
            _waitingDialog = ProgressDialog.show(CapturePhotoActivity.this, null, this.getString(R.string.ProgressDialogMessage), true, false);
        }
        else if (_waitingDialog != null && !_waitingDialog.isShowing()) {
            _waitingDialog.show();
        }

        CameraLoggingService.d("CapturePhotoActivity.onSavePhoto", "tick");

        _cameraView.capturePhoto();
    }

    /**
     * Example: with 6 photos and _offset 2, the buttons show photos 2 to 5, previous is enabled (2
     * > 0) and next is disabled (2 + 4 is not below 6). With 3 photos, _offset is forced to 0,
     * three buttons show images, the fourth shows a disabled placeholder, and both paging buttons
     * are disabled.
     */
    private void updateButtons() {
        CameraLoggingService.d("CapturePhotoActivity.updateButtons", "tick");
        if(_firstRun){
            for (ImageButton button : _buttons) {
                button.setEnabled(false);
            }

            _prevPhotoButton.setEnabled(false);
            _nextPhotoButton.setEnabled(false);
        }
        else {
            int photoCount = User.getCurrentUser().getCurrentPrinterTicket()
                    .getMediaFiles(MediaFile.MediaType.Photo, false).size();
            // A negative offset, or all photos fitting on the buttons, resets the window to the
            // first photo.
            if (_offset < 0 || photoCount <= _buttons.size())
                _offset = 0;
            for (int idx = 0; idx < _buttons.size(); idx++) {
                // Positions past the end of the list, and null entries, get a disabled button with
                // the placeholder icon.
                if (_ticket.getMediaFiles(MediaFile.MediaType.Photo, false).size() > _offset + idx) {
                    if (_ticket.getMediaFiles(MediaFile.MediaType.Photo, false).get(_offset + idx) != null) {
                        setupButton(idx, true);
                        setButtonImage(_buttons.get(idx), _offset + idx);
                    }
                    else {
                        setupButton(idx, false);
                        _buttons.get(idx).setImageResource(R.drawable.ic_menu_slideshow);
                    }
                }
                else {
                    setupButton(idx, false);
                    _buttons.get(idx).setImageResource(R.drawable.ic_menu_slideshow);
                }
            }
            // Paging is possible only when there are more photos than buttons; previous needs
            // _offset above 0, and next needs photos beyond the last button.
            if (photoCount > _buttons.size() && _offset > 0)
                _prevPhotoButton.setEnabled(true);
            else
                _prevPhotoButton.setEnabled(false);

            if (photoCount > _buttons.size() && _offset + _buttons.size() < photoCount)
                _nextPhotoButton.setEnabled(true);
            else
                _nextPhotoButton.setEnabled(false);
        }
    }

    /**
     * buttonOffset is fixed when the listener is attached, and updateButtons attaches a new one on
     * each refresh. A click opens ViewPhotoActivity with that photo's position and stored
     * filename. The idx < 4 guard always holds for the four buttons in the list.
     */
    private void setupButton(int idx, boolean hasImage) {
        CameraLoggingService.d("CapturePhotoActivity.setupButton", "tick");
        final int buttonOffset = _offset + idx;
        if (idx < 4)
            _buttons.get(idx).setEnabled(hasImage);
        _buttons.get(idx).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                CameraLoggingService.d("CapturePhotoActivity.viewPhoto", "tick");
                Intent myIntent = new Intent(CapturePhotoActivity.this, ViewPhotoActivity.class);

                myIntent.putExtra("com.syderia.enforcement.viewcontrollers.ViewPhotoActivity.PhotoPos", buttonOffset);
                myIntent.putExtra("com.syderia.enforcement.viewcontrollers.ViewPhotoActivity.PhotoFileName",
                        _ticket.getMediaFiles(MediaFile.MediaType.Photo, false)
                                .get(buttonOffset).getFilename());
                startActivity(myIntent);
            }
        });
    }

    /**
     * Loads the thumbnail from the filename stored on the ticket, which is the path part after
     * "/Syderia/" kept by onPhotoSaved.
     */
    private void setButtonImage(ImageButton button, int offset) {
        FileHelper.loadImageViewBitmap(button, _ticket.getMediaFiles(MediaFile.MediaType.Photo, false)
                .get(offset).getFilename());
    }

}
