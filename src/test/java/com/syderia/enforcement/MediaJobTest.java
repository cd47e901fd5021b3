/*
 * Drives the ticket evidence screens: each test logs in and opens a new General Ticket's
 * attachments to reach the capture screen, then checks the media the current printer ticket
 * records. Photos are taken, paged through, viewed, swiped and deleted. Audio and video are
 * recorded, then given a file and a length with deviceWrote so the players have something to show.
 * A last test removes the back camera and expects nothing to be captured. Media file names are
 * relative to the media root and begin with today's folder, which assertInTodaysFolder checks.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.ParkingTimeZonesManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.CapturePhotoActivity;
import com.syderia.enforcement.viewcontrollers.FileHelper;
import com.syderia.enforcement.viewcontrollers.MainMenuActivity;
import com.syderia.enforcement.viewcontrollers.TicketActivity;
import com.syderia.enforcement.viewcontrollers.TicketMenuActivity;
import com.syderia.enforcement.viewcontrollers.RecordAudioActivity;
import com.syderia.enforcement.viewcontrollers.RecordVideoActivity;
import com.syderia.enforcement.viewcontrollers.ViewPhotoActivity;
import com.syderia.enforcement.viewcontrollers.ViewRecordingActivity;
import com.syderia.enforcement.viewcontrollers.ViewVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Evidence for a ticket: photos through the camera (ShadowCamera), audio and video through the
 * recorder (ShadowMediaRecorder), and the screens that show them.
 */
public class MediaJobTest extends AppTestCase {

    @Before
    public void giveTheDeviceABackCamera() {
        // Every test starts with a back camera; the front-camera test clears it again.
        backCamera();
    }

    static void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is the back camera; the feature flag below is set too, so the device reports
        // having a camera at all.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Test
    public void takePhotosForATicketAndPageThroughThem() {
        CapturePhotoActivity camera = next(openNewTicket(logInToMainMenu()), CapturePhotoActivity.class);
        // Five photos are one more than the strip's four, so there is an earlier page to go back
        // to.
        for (int i = 0; i < 5; i++)
            takePhoto(camera);

        List<MediaFile> photos = User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(MediaFile.MediaType.Photo, false);
        assertEquals(5, photos.size());
        for (MediaFile photo : photos) {
            assertInTodaysFolder(photo);
            assertTrue(photo.getFilename(), new File(FileHelper.getMediaDirWithoutSubDir(), photo.getFilename()).isFile());
        }
        // Five photos leave ten files in today's folder, two per photo.
        assertEquals(10, FileHelper.getMediaDirWithSubDir().listFiles().length);
        // The strip shows the newest four; previous pages back to the first.
        assertTrue(camera.findViewById(R.id.PrevPhotoButton).isEnabled());
        // Next is off while the strip is on the newest page.
        assertFalse(camera.findViewById(R.id.NextPhotoButton).isEnabled());
        camera.findViewById(R.id.PrevPhotoButton).performClick();
        assertTrue(camera.findViewById(R.id.NextPhotoButton).isEnabled());

        // After paging back the strip starts at the first photo, so its second button is
        // photos.get(1), as the intent extra confirms.
        camera.findViewById(R.id.Photo2Button).performClick();
        ViewPhotoActivity viewer = next(camera, ViewPhotoActivity.class);
        assertEquals(photos.get(1).getFilename(), viewer.getIntent().getStringExtra(ViewPhotoActivity.IntentExtra_PhotoFileName));
        // The drawable is checked only after a layout pass and window focus have reached the
        // viewer.
        focus(viewer);
        assertTrue(((ImageView) viewer.findViewById(R.id.image1)).getDrawable() instanceof BitmapDrawable);
        // Drags 250 pixels to the left, from x 300 to x 50, with no move events between down and
        // up.
        swipe(viewer.findViewById(R.id.image1), 300, 50);
        viewer.findViewById(R.id.button1).performClick();
        dialogButton("Yes").performClick();
        // The swipe moved to the third photo, which the delete removed.
        assertFalse(new File(FileHelper.getMediaDirWithoutSubDir(), photos.get(2).getFilename()).exists());
        // Five photos less the deleted one.
        assertEquals(4, User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(MediaFile.MediaType.Photo, false).size());
    }

    @Test
    public void recordAudioForATicketAndPlayItBack() throws Exception {
        CapturePhotoActivity camera = next(openNewTicket(logInToMainMenu()), CapturePhotoActivity.class);
        // The Audio button is pressed as a raw touch, down then up, not with performClick.
        touch(camera.findViewById(R.id.AudioButton));
        RecordAudioActivity recorder = next(camera, RecordAudioActivity.class);
        // Each pass is one start and one stop, so two passes make two recordings.
        for (int i = 0; i < 2; i++) {
            recorder.findViewById(R.id.recordRecordingButton).performClick();
            assertEquals("Recording", ((TextView) recorder.findViewById(R.id.recordingTextView)).getText().toString());
            recorder.findViewById(R.id.recordRecordingButton).performClick();
        }
        assertEquals("New recording saved", ShadowToast.getTextOfLatestToast());
        List<MediaFile> recordings = User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(MediaFile.MediaType.Recording, false);
        assertEquals(2, recordings.size());
        // The second recording's button carries its number.
        assertEquals("2", ((Button) recorder.findViewById(R.id.recording2Button)).getText().toString());

        assertInTodaysFolder(recordings.get(1));
        // A length of 2500 ms is shown as 0:02, whole seconds only, which the player text
        // assertion below expects.
        deviceWrote(recordings.get(1), 2500);
        recorder.findViewById(R.id.recording2Button).performClick();
        ViewRecordingActivity player = next(recorder, ViewRecordingActivity.class);
        assertTrue(((TextView) player.findViewById(R.id.now_playing_text)).getText().toString().endsWith("\n0:02"));
    }

    @Test
    public void recordVideoForATicketAndPlayItBack() throws Exception {
        CapturePhotoActivity camera = next(openNewTicket(logInToMainMenu()), CapturePhotoActivity.class);
        touch(camera.findViewById(R.id.VideoButton));
        RecordVideoActivity camcorder = next(camera, RecordVideoActivity.class);
        camcorder.findViewById(R.id.recordVideoButton).performClick();
        assertEquals("Recording...", ShadowToast.getTextOfLatestToast());
        // A touch on the photo button while recording must leave the recorder screen open.
        touch(camcorder.findViewById(R.id.PhotoButton));
        assertFalse(camcorder.isFinishing());
        camcorder.findViewById(R.id.recordVideoButton).performClick();
        assertEquals("New video saved", ShadowToast.getTextOfLatestToast());
        List<MediaFile> videos = User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(MediaFile.MediaType.Video, false);
        assertEquals(1, videos.size());
        assertTrue(camcorder.findViewById(R.id.video1Button).isEnabled());

        assertInTodaysFolder(videos.get(0));
        // The video player must be given the very path written here.
        String path = deviceWrote(videos.get(0), 4000);
        camcorder.findViewById(R.id.video1Button).performClick();
        ViewVideoActivity player = next(camcorder, ViewVideoActivity.class);
        assertEquals(path, shadowOf((VideoView) player.findViewById(R.id.videoView1)).getVideoPath());
    }

    @Test
    public void withOnlyAFrontCameraTheCaptureScreenSaysSoAndTakesNothing() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Drops the back camera added before the test, so id 0 is front-facing only.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, front);
        CapturePhotoActivity camera = next(openNewTicket(logInToMainMenu()), CapturePhotoActivity.class);
        assertEquals("No camera found on this device.", ShadowToast.getTextOfLatestToast());

        camera.findViewById(R.id.AddPhotoButton).performClick();
        // A wait on a condition that already holds, as in focus, lets the capture press run its
        // pending work before the checks.
        waitFor(() -> true);
        assertTrue(User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(null, true).isEmpty());
        // Not even today's folder was created.
        assertFalse(FileHelper.getMediaDirWithSubDir().exists());
    }

    // region Helpers

    /** The ticket keeps each file's name under the media root: today's folder, then the file. */
    private static void assertInTodaysFolder(MediaFile media) {
        // The first nine characters are today's folder name and the separator, so the check
        // assumes an eight-character folder name.
        assertEquals(FileHelper.getMediaDirWithSubDir().getName() + File.separator, media.getFilename().substring(0, 9));
    }

    /**
     * Writes what the recorder would have written to the ticket's media file (the recorder is
     * ShadowMediaRecorder) and tells the media player its length; returns the file's path.
     */
    private static String deviceWrote(MediaFile media, int milliseconds) throws Exception {
        File file = new File(FileHelper.getMediaDirWithoutSubDir(), media.getFilename());
        // Three bytes are enough for a non-empty file at the recording's path.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // ShadowMediaPlayer looks media up by data source, so the length is keyed to this exact
        // path; the second MediaInfo argument is zero.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
        return file.getPath();
    }

    /** Main menu, Ticket, General Ticket, then the ticket's Attachments button. */
    static TicketActivity openNewTicket(MainMenuActivity menu) {
        // The Ticket row is opened only once the parking time zones manager has reached the
        // server.
        waitFor(() -> ParkingTimeZonesManager.getCurrentInstance().hasSuccessfullyContactedServer());
        clickRow(menu, "Ticket");
        TicketMenuActivity ticketMenu = next(menu, TicketMenuActivity.class);
        clickRow(ticketMenu, "General Ticket");
        TicketActivity ticket = next(ticketMenu, TicketActivity.class);
        clickRow(ticket, "Attachments");
        return ticket;
    }

    /** Presses the capture button: ShadowCamera hands its picture straight to the JPEG callback. */
    static void takePhoto(CapturePhotoActivity camera) {
        camera.findViewById(R.id.AddPhotoButton).performClick();
        // The capture button is taken to be disabled while a photo is handled, so its return to
        // enabled marks the photo as done.
        waitFor(() -> camera.findViewById(R.id.AddPhotoButton).isEnabled());
    }

    /** Lays the screen out and gives its window the focus, as the window manager does. */
    static void focus(Activity screen) {
        waitFor(() -> true);
        // Called by hand with true, the value a gained focus would bring.
        screen.onWindowFocusChanged(true);
    }

    static void swipe(View view, float fromX, float toX) {
        // Both events carry time 0 and y 10; only x differs between down and up.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    static void touch(View view) {
        // Down and up at (1, 1), a point inside the view, with no movement between them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    // endregion
}
