/*
 * Takes photos for a new ticket, then checks that the files reach the server byte for byte and
 * that the day's media folder is deleted. Four routes are tested: the Tools file-upload screen, a
 * Wi-Fi connectivity broadcast, a five-minute check after Wi-Fi had dropped, and an upload over
 * mobile data once it is allowed. takePhotos records each file's bytes under the key the server
 * stores it by. setWifi changes the shadow ConnectivityManager. assertStoredAndRemoved compares
 * the server's copies with the recorded bytes and checks the folder is gone.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.viewcontrollers.CapturePhotoActivity;
import com.syderia.enforcement.viewcontrollers.FileHelper;
import com.syderia.enforcement.viewcontrollers.FileUploadActivity;
import com.syderia.enforcement.viewcontrollers.MainMenuActivity;
import com.syderia.enforcement.viewcontrollers.ToolsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Media upload: UploadManager asks the stand-in for its storage configuration and posts each file
 * of the day's media folder to the upload URL it names, in the background or from Tools.
 */
public class UploadJobTest extends AppTestCase {

    @Before
    public void startLikeAFreshProcess() {
        MediaJobTest.backCamera();
    }

    @Test
    public void uploadATicketsMediaFromToolsFileUpload() throws Exception {
        MainMenuActivity menu = logInToMainMenu();
        // Two photos leave four files, since takePhotos expects two files per photo, hence "Files
        // remaining to upload: 4".
        Map<String, byte[]> taken = takePhotos(menu, 2);
        setWifi(true);

        clickRow(menu, "Tools");
        ToolsActivity tools = next(menu, ToolsActivity.class);
        clickRow(tools, "File Upload");
        FileUploadActivity upload = next(tools, FileUploadActivity.class);
        assertTrue(rowTexts(upload).contains("Files remaining to upload: 4"));
        clickRow(upload, "Upload");
        waitFor(() -> rowTexts(upload).contains("Upload completed!"));

        assertTrue(rowTexts(upload).contains("Files remaining to upload: 0"));
        assertStoredAndRemoved(taken);
        // A second Upload with nothing left shows the empty message instead of a count.
        clickRow(upload, "Upload");
        assertTrue(rowTexts(upload).contains("There are no files remaining to upload."));
    }

    @Test
    public void uploadInTheBackgroundWhenWifiConnects() throws Exception {
        MainMenuActivity menu = logInToMainMenu();
        Map<String, byte[]> taken = takePhotos(menu, 1);

        NetworkInfo wifi = setWifi(true);
        // The broadcast carries the connected Wi-Fi NetworkInfo. The folder vanishing is taken as
        // the sign that every file was sent.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        waitFor(() -> !FileHelper.getMediaDirWithSubDir().exists());

        assertStoredAndRemoved(taken);
    }

    @Test
    public void theFiveMinuteCheckUploadsAgainAfterWifiDropped() throws Exception {
        MainMenuActivity menu = logInToMainMenu();
        // The disconnect broadcast comes before the photos are taken. Wi-Fi is then connected
        // without any broadcast, so the check timed by the main looper is left to find it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, setWifi(false)));
        Map<String, byte[]> taken = takePhotos(menu, 1);
        setWifi(true);

        // Resuming the menu and idling the looper for five minutes runs whatever check falls due
        // in that span.
        new Instrumentation().callActivityOnResume(menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> !FileHelper.getMediaDirWithSubDir().exists());
        assertStoredAndRemoved(taken);
    }

    @Test
    public void withoutWifiFileUploadWaitsUnlessMobileDataIsAllowed() throws Exception {
        MainMenuActivity menu = logInToMainMenu();
        Map<String, byte[]> taken = takePhotos(menu, 1);
        setWifi(false);
        clickRow(menu, "Tools");
        ToolsActivity tools = next(menu, ToolsActivity.class);
        clickRow(tools, "File Upload");
        FileUploadActivity upload = next(tools, FileUploadActivity.class);

        clickRow(upload, "Upload");
        // A condition that is already true lets pending work have one turn before the dialog is
        // read.
        waitFor(() -> true);
        assertTrue(dialogText().startsWith("Please check that you are connected to a WiFi network."));
        // After the refused upload, none of the new files is on the server and the media folder
        // still exists.
        assertTrue(server().getUploadedFiles().keySet().stream().noneMatch(taken::containsKey));
        assertTrue(FileHelper.getMediaDirWithSubDir().exists());

        // Ticking the mobile-data box on its row lets the same Upload go through without Wi-Fi.
        rowWith(upload.getListView(), "Automatically upload and use mobile data").findViewById(R.id.RowItemRightAlignedCheckBox).performClick();
        clickRow(upload, "Upload");
        waitFor(() -> rowTexts(upload).contains("Upload completed!"));
        assertStoredAndRemoved(taken);
    }

    // region Helpers

    /** Takes photos for a new ticket; returns the files on disk by the key the upload stores them under. */
    private static Map<String, byte[]> takePhotos(MainMenuActivity menu, int count) throws Exception {
        // MediaJobTest.openNewTicket starts a new ticket, and the screen it starts is taken as the
        // camera.
        CapturePhotoActivity camera = next(MediaJobTest.openNewTicket(menu), CapturePhotoActivity.class);
        for (int i = 0; i < count; i++)
            MediaJobTest.takePhoto(camera);
        Map<String, byte[]> files = new LinkedHashMap<>();
        File folder = FileHelper.getMediaDirWithSubDir();
        for (File file : folder.listFiles())
            files.put("media/" + folder.getName() + "/" + file.getName(), Files.readAllBytes(file.toPath()));
        // Each photo leaves two files in the folder, so count photos must give 2 * count entries.
        assertEquals(2 * count, files.size());
        return files;
    }

    private static void assertStoredAndRemoved(Map<String, byte[]> taken) {
        Map<String, byte[]> uploaded = server().getUploadedFiles();
        for (Map.Entry<String, byte[]> file : taken.entrySet())
            assertArrayEquals(file.getKey(), file.getValue(), uploaded.get(file.getKey()));
        assertFalse(FileHelper.getMediaDirWithSubDir().exists());
    }

    private static NetworkInfo setWifi(boolean connected) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Builds a Wi-Fi NetworkInfo whose detailed state, availability and state all follow
        // connected.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Only a connected Wi-Fi becomes the active network. Disconnecting leaves the active
        // network info as it was.
        if (connected)
            shadowOf(connectivity).setActiveNetworkInfo(wifi);
        return wifi;
    }

    /** The texts the list's rows show. */
    private static List<String> rowTexts(FileUploadActivity screen) {
        List<String> texts = new ArrayList<>();
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convertView builds every row fresh, so rows off screen are read
            // too. Rows without a TextView under ValueTextView are skipped.
            android.view.View row = adapter.getView(i, null, list);
            android.view.View text = row.findViewById(R.id.ValueTextView);
            if (text instanceof android.widget.TextView)
                texts.add(((android.widget.TextView) text).getText().toString());
        }
        return texts;
    }

    // endregion
}
