/*
 * Drives the ticket menu through Robolectric to check searching by reference code and editing an
 * issued ticket. Each test logs in through the shared base-class helpers. It waits for street
 * names and vehicle details to finish their first server contact, then opens an entry of the
 * ticket menu. The searches check the title of the ticket screen that follows. The issued-ticket
 * test changes the served method, attaches a generated photo and saves. It then reads the result
 * back from the server's stored JSON and by reopening the ticket from the same ticket menu.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.notbytes.barcode_reader.BarcodeReaderActivity;
import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.StreetNamesManager;
import com.syderia.enforcement.model.VehicleDetailsManager;
import com.syderia.enforcement.viewcontrollers.CapturePhotoActivity;
import com.syderia.enforcement.viewcontrollers.FileHelper;
import com.syderia.enforcement.viewcontrollers.MainMenuActivity;
import com.syderia.enforcement.viewcontrollers.TicketActivity;
import com.syderia.enforcement.viewcontrollers.TicketIssuedActivity;
import com.syderia.enforcement.viewcontrollers.TicketMenuActivity;
import com.syderia.enforcement.viewcontrollers.TicketSearchActivity;
import com.syderia.enforcement.viewcontrollers.TicketViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Job 7: a ticket searched by its reference code (typed or scanned), an issued ticket viewed, its
 * served method changed and a photo added, against the stand-in's tickets.
 */
public class TicketSearchJobTest extends AppTestCase {

    @Test
    public void searchATicketByTypedAndScannedReferenceCode() {
        TicketSearchActivity search = openTicketMenuEntry("Upgrade Ticket", TicketSearchActivity.class);
        // The first EditText in the search list is the reference field. A matching code opens the
        // ticket screen, whose title is the menu entry followed by the code.
        views(search.getListView(), EditText.class).get(0).setText("SC1700000002");
        find(search.getListView(), "Search").performClick();
        assertEquals("Upgrade Ticket - SC1700000002", next(search, TicketActivity.class).getTitle().toString());

        // The shadow package manager reports a camera before Scan Barcode is clicked, as on a
        // device that has one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        find(search.getListView(), "Scan Barcode").performClick();
        // The reader is built from the exact intent the search screen started. Its result is then
        // handed back to the search screen by hand with receiveResult, because separately built
        // activities do not pass results to each other here.
        Intent scan = shadowOf(search).getNextStartedActivity();
        BarcodeReaderActivity reader = Robolectric.buildActivity(BarcodeReaderActivity.class, scan).setup().get();
        ((EditText) reader.findViewById(android.R.id.edit)).setText("SC1700000003");
        // The code is typed into the reader's edit field and confirmed with its button1, standing
        // in for a scan. SC1700000003 must then open its own ticket, separate from the typed
        // search above.
        reader.findViewById(android.R.id.button1).performClick();
        shadowOf(search).receiveResult(scan, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        assertEquals("Upgrade Ticket - SC1700000003", next(search, TicketActivity.class).getTitle().toString());
    }

    @Test
    public void aReferenceThatMatchesNothingGivesTheCodesMessage() {
        TicketSearchActivity search = openTicketMenuEntry("Upgrade Ticket", TicketSearchActivity.class);
        views(search.getListView(), EditText.class).get(0).setText("SC1799999999");
        find(search.getListView(), "Search").performClick();
        // The not-found message only appears after the server's reply, so the test polls until a
        // dialog has text.
        waitFor(() -> !dialogText().isEmpty());
        assertEquals("A ticket with this reference number does not exist.", dialogText());
    }

    @Test
    public void viewAnIssuedTicketChangeItsServedMethodAndAddAPhoto() throws Exception {
        TicketMenuActivity ticketMenu = openTicketMenu();
        TicketViewActivity view = openIssuedTicket(ticketMenu, "SC1700000001");
        List<String> shown = texts(view.getListView());
        // shown.toString() is the failure message, so a missing value prints everything the list
        // held.
        assertTrue(shown.toString(), shown.containsAll(List.of("ABC123", "Toyota", "White", "Queen Street")));
        Spinner servedMethod = views(view.getListView(), Spinner.class).get(0);
        // The seeded served method reads "Placed on windscreen". Selecting position 2 must later
        // come back as "Sent by post", with id sm-post on the server.
        assertEquals("Placed on windscreen", servedMethod.getSelectedItem().toString());
        servedMethod.setSelection(2);

        find(view.getListView(), "Attachments").performClick();
        // The camera screen is built from the intent that the Attachments row started.
        ActivityController<CapturePhotoActivity> camera = Robolectric.buildActivity(CapturePhotoActivity.class,
                shadowOf(view).getNextStartedActivity()).setup();
        // A 32 by 32 black JPEG is written into the media subfolder and passed to onPhotoSaved, as
        // a real capture would be. The controller is then taken through pause, stop and destroy
        // before the ticket is saved.
        File photo = new File(FileHelper.getMediaDirWithSubDir(), "ticket-photo.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        camera.get().onPhotoSaved(photo.getAbsolutePath(), photo.getName(), MediaFile.MediaType.Photo);
        camera.pause().stop().destroy();

        // button2 saves and Yes confirms. The success dialog waits on the server's answer, hence
        // waitFor before Ok is pressed.
        view.findViewById(R.id.button2).performClick();
        dialogButton("Yes").performClick();
        waitFor(() -> "Successfully saved ticket.".equals(dialogText()));
        dialogButton("Ok").performClick();
        assertTrue(view.isFinishing());

        JSONObject stored = server().getTicket("SC1700000001").getJSONObject("ExtendedDetails");
        assertEquals("sm-post", stored.getString("ServedMethodId"));
        // Only the file name is compared, because the stored FileName may carry a path in front of
        // it.
        assertEquals(photo.getName(), new File(stored.getJSONArray("MediaFiles").getJSONObject(0).getString("FileName")).getName());

        // Reopening through the same ticket menu shows the served method as read back after
        // saving, not the state of the old screen.
        Spinner again = views(openIssuedTicket(ticketMenu, "SC1700000001").getListView(), Spinner.class).get(0);
        assertEquals("Sent by post", again.getSelectedItem().toString());
    }

    /**
     * Opens a fresh logged-in ticket menu, clicks the named row and returns the screen of the
     * given class that the row starts.
     */
    private static <T extends Activity> T openTicketMenuEntry(String entry, Class<T> screen) {
        TicketMenuActivity ticketMenu = openTicketMenu();
        clickRow(ticketMenu, entry);
        return next(ticketMenu, screen);
    }

    private static TicketMenuActivity openTicketMenu() {
        MainMenuActivity menu = logInToMainMenu();
        // Waits until both managers have reached the server, so the ticket screens have street
        // names and vehicle details to show.
        waitFor(() -> StreetNamesManager.getCurrentInstance().hasSuccessfullyContactedServer()
                && VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer());
        clickRow(menu, "Ticket");
        return next(menu, TicketMenuActivity.class);
    }

    private static TicketViewActivity openIssuedTicket(TicketMenuActivity ticketMenu, String referenceCode) {
        clickRow(ticketMenu, "Issued Tickets");
        TicketIssuedActivity issued = next(ticketMenu, TicketIssuedActivity.class);
        ListView list = issued.getListView();
        // populateItems lays the shadow list's rows out again on each poll. The issued tickets
        // load asynchronously, and the first row only has a header once they have arrived.
        waitFor(() -> {
            shadowOf(list).populateItems();
            return list.getChildAt(0) != null && list.getChildAt(0).findViewById(R.id.HeaderTextView) != null;
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.HeaderTextView);
            // Spaces are stripped, so a grouped header such as "SC17 0000 0001" still matches the
            // plain code by prefix.
            if (header.getText().toString().replace(" ", "").startsWith(referenceCode)) {
                list.getChildAt(i).performClick();
                return next(issued, TicketViewActivity.class);
            }
        }
        // If no row matches, the test fails and prints every text the issued list showed.
        throw new AssertionError("No issued ticket " + referenceCode + " in " + texts(issued.getListView()));
    }
}
