/*
 * Drives the permit screens end to end through their own views, from the main menu onwards, and
 * checks what each screen shows and where it leads. Each test logs in, opens "Permits" and reaches
 * SearchForPermitsActivity, then either searches with the private search helper or, in the NFC
 * test, delivers a tag intent straight to that screen. The tests cover four paths: a plate search
 * that opens one permit and adds a notification to it; a wildcard search that lists permits and
 * picks a region; two searches that end in messages; and the screen's listening for NfcV tags.
 * Each following screen is picked up with next, and dialogs are answered by their button labels.
 */
package com.syderia.permits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.syderia.enforcement.AppTestCase;
import com.syderia.permits.model.PermitsManager;
import com.syderia.permits.viewcontrollers.PermitDetailsActivity;
import com.syderia.permits.viewcontrollers.PermitMapActivity;
import com.syderia.permits.viewcontrollers.PermitNotificationDetailsActivity;
import com.syderia.permits.viewcontrollers.PermitNotificationsListActivity;
import com.syderia.permits.viewcontrollers.PermitRegionsListActivity;
import com.syderia.permits.viewcontrollers.PermitsListActivity;
import com.syderia.permits.viewcontrollers.SearchForPermitsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The helpers it calls (logInToMainMenu, openFromMainMenu, next, texts, rowHeaders, button,
 * dialogButton, dialogText, waitFor, views) are inherited from AppTestCase.
 */
public class PermitsJobTest extends AppTestCase {

    @Test
    public void searchByPlateShowsThePermitItsNotificationsAndAddsOne() {
        SearchForPermitsActivity search = openFromMainMenu(logInToMainMenu(), "Permits", SearchForPermitsActivity.class);
        // The permit number is left empty and the plate is typed in lower case, while the details
        // show "XYZ789", so the test expects a plate search that ignores case.
        search(search, "", "xyz789");
        // A plate search is expected to go straight to the details screen, unlike the wildcard
        // search below, which lands on PermitsListActivity first.
        PermitDetailsActivity details = next(search, PermitDetailsActivity.class);
        // containsAll checks only that these texts are present, so the order of the rows and any
        // extra rows don't affect the result.
        assertTrue(texts(details.getListView()).containsAll(Arrays.asList("RP", "1001", "Residents' permit", "XYZ789", "Jordan Resident")));

        button(details, "Notifications").performClick();
        PermitNotificationsListActivity notifications = next(details, PermitNotificationsListActivity.class);
        // Before the add there is exactly one notification, in state "Sent"; the assertion at the
        // end of this test depends on that count.
        assertEquals(Arrays.asList("Sent"), rowHeaders(notifications));
        ListView list = notifications.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        PermitNotificationDetailsActivity notification = next(notifications, PermitNotificationDetailsActivity.class);
        assertTrue(texts(notification.getListView()).containsAll(Arrays.asList("Sent", "Vehicle not displaying its permit")));

        // Add is confirmed with "Yes", and the success message is awaited with waitFor rather than
        // read at once, so it may appear after the click returns.
        button(notifications, "Add").performClick();
        dialogButton("Yes").performClick();
        waitFor(() -> "A new notification has been added to the permit.".equals(dialogText()));
        dialogButton("Ok").performClick();
        // After "Ok" the notifications screen is finishing, so the Notifications button on the
        // details screen must be pressed again to see the updated list.
        assertTrue(notifications.isFinishing());
        button(details, "Notifications").performClick();
        // The new notification is listed first as "Pending", ahead of the older "Sent" one, so the
        // list is expected newest first.
        assertEquals(Arrays.asList("Pending", "Sent"), rowHeaders(next(details, PermitNotificationsListActivity.class)));
    }

    @Test
    public void wildcardSearchListsPermitsAndOpensTheChosenOnesRegions() {
        SearchForPermitsActivity search = openFromMainMenu(logInToMainMenu(), "Permits", SearchForPermitsActivity.class);
        // "RP*" uses the asterisk as a wildcard over the permit number with no plate given, and it
        // matches two permits, so a list opens rather than the details screen.
        search(search, "RP*", "");
        PermitsListActivity permits = next(search, PermitsListActivity.class);
        assertEquals(Arrays.asList("1001", "1002"), rowHeaders(permits));
        assertTrue(texts(permits.getListView()).containsAll(Arrays.asList("XYZ789", "Unallocated permit")));

        ListView list = permits.getListView();
        // Row 1 is the unallocated permit, which gives a message and no details screen, so the
        // test stays on the list and then picks row 0.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor(() -> "This permit is not allocated to a user.".equals(dialogText()));
        list.performItemClick(list.getChildAt(0), 0, 0);
        PermitDetailsActivity details = next(permits, PermitDetailsActivity.class);

        button(details, "Regions").performClick();
        PermitMapActivity map = next(details, PermitMapActivity.class);
        // The map screen's "List" button switches to the text list of the permit's regions.
        button(map, "List").performClick();
        PermitRegionsListActivity regions = next(map, PermitRegionsListActivity.class);
        assertTrue(texts(regions.getListView()).contains("Victoria Street"));
        // Picking a region closes the list and sets the selected region on PermitsManager's
        // current permit, which is where the last assertion reads it.
        regions.getListView().performItemClick(regions.getListView().getChildAt(0), 0, 0);
        assertTrue(regions.isFinishing());
        assertEquals("Victoria Street", PermitsManager.getCurrentInstance().getCurrentPermit().getSelectedPermitRegion().getName());
    }

    @Test
    public void searchesThatCannotRunOrFindNothingGiveTheCodesMessages() {
        SearchForPermitsActivity search = openFromMainMenu(logInToMainMenu(), "Permits", SearchForPermitsActivity.class);
        // A permit number made only of a space, with no plate, counts as empty; the message is
        // checked without waitFor, so it appears before any search runs.
        search(search, " ", "");
        assertEquals("Please enter a permit number or license plate.", dialogText());
        // A plate that matches nothing gives the no-results message, and that message is awaited
        // because it comes only after the search has run.
        search(search, "", "NOPE000");
        waitFor(() -> "There are no permits matching your search criteria. Please try again.".equals(dialogText()));
    }

    @Test
    public void permitScreenListensForNfcVTags() {
        // The hardware, the package feature and the adapter's enabled flag are all switched on
        // before the search screen opens, because the assertions below check what the screen
        // registered while opening.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        SearchForPermitsActivity search = openFromMainMenu(logInToMainMenu(), "Permits", SearchForPermitsActivity.class);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(search));
        // The enabled activity shows the screen turned on foreground dispatch for itself, and the
        // first entry of the first tech list must be NfcV.
        assertEquals(search, nfc.getEnabledActivity());
        assertEquals(NfcV.class.getName(), nfc.getTechLists()[0][0]);

        // The tag of permit RP1001 (UID 04A1B2C3D4). NFCVReader reaches NfcV.transceive, but a tag
        // made with Tag.createMockTag has no tag service behind it, so the read fails ("Call
        // connect() first!") and no search starts.
        Bundle nfcV = new Bundle();
        // The id bytes are written with the least significant first, so D4 C3 B2 A1 04 reads back
        // as UID 04A1B2C3D4; tech code 5 is NfcV, with an empty extras bundle.
        Tag tag = Tag.createMockTag(new byte[] {(byte) 0xD4, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1, 0x04}, new int[] {5}, new Bundle[] {nfcV}, 1);
        Intent scan = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        // Dialogs shown so far are counted first, so that only the dialogs caused by the scan are
        // examined at the end.
        int shown = ShadowDialog.getShownDialogs().size();
        // onNewIntent is protected, so it is called through ReflectionHelpers, as a
        // foreground-dispatch delivery would call it.
        ReflectionHelpers.callInstanceMethod(search, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, scan));
        // Idling the main looper runs the work the intent posted before the dialogs are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Only a ProgressDialog fails the test; other dialogs raised by the scan are allowed.
        assertFalse(dialogs.subList(shown, dialogs.size()).stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
    }

    // ---- helpers: the app's own views, found by their text

    private static void search(SearchForPermitsActivity search, String permitNumber, String plate) {
        // The first EditText gets the permit number and the second the plate, so a change in the
        // order of the screen's fields would swap the two search values.
        List<EditText> fields = views(search.getListView(), EditText.class);
        fields.get(0).setText(permitNumber);
        fields.get(1).setText(plate);
        button(search, "Search").performClick();
    }
}
