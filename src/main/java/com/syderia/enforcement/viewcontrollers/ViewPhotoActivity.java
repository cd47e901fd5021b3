/*
 * Shows one photo of the current ticket and lets the user swipe through the ticket's photos,
 * delete the shown one, or see its pixel size and file size. The intent supplies the starting
 * index and file name. From then on _photoPos and _photoName describe the shown photo together.
 * Each swipe or delete recomputes the name from the ticket's photo list at the new index and
 * reloads the bitmap into the scalable view. Deleting removes the ticket's entry first and then
 * the file, and closes the screen when no photo is left.
 */
package com.syderia.enforcement.viewcontrollers;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.ScalableImageView;

import java.io.File;
import java.io.FileInputStream;

public class ViewPhotoActivity extends BaseActivity implements GestureDetectorListener {

    /**
     * Intent extra keys: the photo's index in the ticket's photo list and its file name.
     */
    public static final String IntentExtra_PhotoPos = "com.syderia.enforcement.viewcontrollers.ViewPhotoActivity.PhotoPos";
    public static final String IntentExtra_PhotoFileName = "com.syderia.enforcement.viewcontrollers.ViewPhotoActivity.PhotoFileName";

    ScalableImageView _photoView;

    private Ticket _ticket;
    private int _photoPos;
    private String _photoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_canContinue) {

            setContentView(R.layout.view_photo);

            _ticket = User.getCurrentUser().getCurrentPrinterTicket();
            // Defaults to -1 when the extra is absent; a right swipe then moves to 0 and a left
            // swipe to the last photo.
            _photoPos = getIntent().getIntExtra(IntentExtra_PhotoPos, -1);
            _photoName = getIntent().getStringExtra(IntentExtra_PhotoFileName);

            _photoView = (ScalableImageView) findViewById(R.id.image1);
            // The detector reports swipes back through this activity's GestureDetectorListener
            // methods below.
            _photoView.setOnTouchListener(new GestureDetector(this));

            initializeFooterButtons();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, gaining or losing, so the current photo is reloaded each
        // time, for example when a dialog opens or closes.
        FileHelper.loadImageViewBitmap(_photoView, _photoName);
    }

    @Override
    public void onRightToLeftSwipe() {

        // Swiping only does something with two or more photos; with one or none the view stays as
        // is.
        if (_ticket.getMediaFiles(MediaFile.MediaType.Photo, false).size() > 1) {

            // Wraps from the last photo to the first: with 3 photos, position 2 becomes 0.
            if (_photoPos < _ticket.getMediaFiles(MediaFile.MediaType.Photo, false).size() - 1) {
                _photoPos++;
            } else {
                _photoPos = 0;
            }

            _photoName = _ticket.getMediaFiles(MediaFile.MediaType.Photo, false).get(_photoPos).getFilename();

            FileHelper.loadImageViewBitmap(_photoView, _photoName);
        }
    }

    @Override
    public void onLeftToRightSwipe() {

        if (_ticket.getMediaFiles(MediaFile.MediaType.Photo, false).size() > 1) {

            // Wraps from the first photo to the last: with 3 photos, position 0 becomes 2.
            if (_photoPos > 0) {
                _photoPos--;
            } else {
                _photoPos = _ticket.getMediaFiles(MediaFile.MediaType.Photo, false).size() - 1;
            }

            _photoName = _ticket.getMediaFiles(MediaFile.MediaType.Photo, false).get(_photoPos).getFilename();

            FileHelper.loadImageViewBitmap(_photoView, _photoName);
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

        final CustomDialog customDialog = new CustomDialog(this, "Delete Photo?");
        customDialog.showTextView("Are you sure you want to delete this photo?");
        customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                customDialog.dismiss();
                // The ticket entry goes first, so the count in deletePhoto already leaves this
                // photo out.
                _ticket.removeMediaFile(_photoName);
                deletePhoto();
            }
        });
        customDialog.showSecondaryButton("No", null);
        customDialog.show();
    }

    private void deletePhoto() {

        File f = new File(FileHelper.getMediaDirWithoutSubDir(), _photoName);

        // When the file is missing nothing else happens: the ticket entry is gone but the view
        // keeps the old name.
        if (f.exists()) {

            f.delete();

            if (_ticket.getMediaFiles(MediaFile.MediaType.Photo, false).size() > 0) {

                // Clamps only when the last photo was deleted: with 3 photos at position 2, 2
                // remain and the position becomes 1; otherwise the same index now holds the next
                // photo.
                if (_photoPos > _ticket.getMediaFiles(MediaFile.MediaType.Photo, false).size() - 1) {
                    _photoPos = _ticket.getMediaFiles(MediaFile.MediaType.Photo, false).size() - 1;
                }

                _photoName = _ticket.getMediaFiles(MediaFile.MediaType.Photo, false).get(_photoPos).getFilename();

                FileHelper.loadImageViewBitmap(_photoView, _photoName);

            } else {
                // No photos left, so the viewer closes.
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

            File f = new File(FileHelper.getMediaDirWithoutSubDir(), _photoName);

            if (f.exists()) {

                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Makes the decode fill only outWidth and outHeight without building a bitmap.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(new FileInputStream(f), null, opts);

                // Gives text such as "1920 x 1080 - " followed by FileHelper's byte-size string.
                strDetails = String.format("%d x %d - %s", opts.outWidth, opts.outHeight, FileHelper.getByteString(f.length()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shown even when the file is missing or reading fails, then with empty text.
        ActivityHelper.displayBasicCustomDialog(this, "Photo Details", strDetails);
    }
}
