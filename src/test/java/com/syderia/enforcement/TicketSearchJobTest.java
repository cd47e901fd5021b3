package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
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
import com.syderia.enforcement.viewmodel.CustomDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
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
        ((EditText) find(search.getListView(), EditText.class, null)).setText("SC1700000002");
        find(search.getListView(), TextView.class, "Search").performClick();
        assertEquals("Upgrade Ticket - SC1700000002", next(search, TicketActivity.class).getTitle().toString());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        find(search.getListView(), TextView.class, "Scan Barcode").performClick();
        Intent scan = shadowOf(search).getNextStartedActivity();
        BarcodeReaderActivity reader = Robolectric.buildActivity(BarcodeReaderActivity.class, scan).setup().get();
        ((EditText) reader.findViewById(android.R.id.edit)).setText("SC1700000003");
        reader.findViewById(android.R.id.button1).performClick();
        shadowOf(search).receiveResult(scan, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        assertEquals("Upgrade Ticket - SC1700000003", next(search, TicketActivity.class).getTitle().toString());
    }

    @Test
    public void aReferenceThatMatchesNothingGivesTheCodesMessage() {
        TicketSearchActivity search = openTicketMenuEntry("Upgrade Ticket", TicketSearchActivity.class);
        ((EditText) find(search.getListView(), EditText.class, null)).setText("SC1799999999");
        find(search.getListView(), TextView.class, "Search").performClick();
        waitFor(() -> dialogMessage() != null);
        assertEquals("A ticket with this reference number does not exist.", dialogMessage());
    }

    @Test
    public void viewAnIssuedTicketChangeItsServedMethodAndAddAPhoto() throws Exception {
        TicketMenuActivity ticketMenu = openTicketMenu();
        TicketViewActivity view = openIssuedTicket(ticketMenu, "SC1700000001");
        List<String> shown = rowTexts(view);
        assertTrue(shown.toString(), shown.containsAll(List.of("ABC123", "Toyota", "White", "Queen Street")));
        Spinner servedMethod = (Spinner) find(view.getListView(), Spinner.class, null);
        assertEquals("Placed on windscreen", servedMethod.getSelectedItem().toString());
        servedMethod.setSelection(2);

        find(view.getListView(), TextView.class, "Attachments").performClick();
        ActivityController<CapturePhotoActivity> camera = Robolectric.buildActivity(CapturePhotoActivity.class,
                shadowOf(view).getNextStartedActivity()).setup();
        File photo = new File(FileHelper.getMediaDirWithSubDir(), "ticket-photo.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        camera.get().onPhotoSaved(photo.getAbsolutePath(), photo.getName(), MediaFile.MediaType.Photo);
        camera.pause().stop().destroy();

        view.findViewById(R.id.button2).performClick();
        clickDialogButton("Yes");
        waitFor(() -> "Successfully saved ticket.".equals(dialogMessage()));
        clickDialogButton("Ok");
        assertTrue(view.isFinishing());

        JSONObject stored = server().getTicket("SC1700000001").getJSONObject("ExtendedDetails");
        assertEquals("sm-post", stored.getString("ServedMethodId"));
        assertEquals(photo.getName(), new File(stored.getJSONArray("MediaFiles").getJSONObject(0).getString("FileName")).getName());

        Spinner again = (Spinner) find(openIssuedTicket(ticketMenu, "SC1700000001").getListView(), Spinner.class, null);
        assertEquals("Sent by post", again.getSelectedItem().toString());
    }

    private static <T extends Activity> T openTicketMenuEntry(String entry, Class<T> screen) {
        TicketMenuActivity ticketMenu = openTicketMenu();
        clickRow(ticketMenu, entry);
        return next(ticketMenu, screen);
    }

    private static TicketMenuActivity openTicketMenu() {
        MainMenuActivity menu = logInToMainMenu();
        waitFor(() -> StreetNamesManager.getCurrentInstance().hasSuccessfullyContactedServer()
                && VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer());
        clickRow(menu, "Ticket");
        return next(menu, TicketMenuActivity.class);
    }

    private static TicketViewActivity openIssuedTicket(TicketMenuActivity ticketMenu, String referenceCode) {
        clickRow(ticketMenu, "Issued Tickets");
        TicketIssuedActivity issued = next(ticketMenu, TicketIssuedActivity.class);
        ListView list = issued.getListView();
        waitFor(() -> {
            shadowOf(list).populateItems();
            return list.getChildAt(0) != null && list.getChildAt(0).findViewById(R.id.HeaderTextView) != null;
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.HeaderTextView);
            if (header.getText().toString().replace(" ", "").startsWith(referenceCode)) {
                list.getChildAt(i).performClick();
                return next(issued, TicketViewActivity.class);
            }
        }
        throw new AssertionError("No issued ticket " + referenceCode + " in " + rowTexts(issued));
    }

    private static CustomDialog latestCustomDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i) instanceof CustomDialog && dialogs.get(i).isShowing())
                return (CustomDialog) dialogs.get(i);
        return null;
    }

    private static String dialogMessage() {
        CustomDialog dialog = latestCustomDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.textView)).getText().toString();
    }

    private static void clickDialogButton(String text) {
        CustomDialog dialog = latestCustomDialog();
        find(dialog.findViewById(R.id.buttonLinearLayout), TextView.class, text).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<String> rowTexts(ListActivity activity) {
        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        collectTexts(list, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            texts.add(((TextView) view).getText().toString());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))
                && view.getVisibility() == View.VISIBLE)
            return view;
        if (view instanceof ViewGroup) {
            if (view instanceof ListView)
                shadowOf((ListView) view).populateItems();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks the list row that shows the given text. */
    private static void clickRow(ListActivity activity, String label) {
        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            if (texts.contains(label)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("No row " + label + " in " + rowTexts(activity));
    }
}
