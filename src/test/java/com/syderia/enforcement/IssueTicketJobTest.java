/*
 * Drives the ticket screens end to end and then reads back what the server stored. Each test
 * starts at openTicketMenu (log in, wait for the time zones to sync, give a GPS fix, open Ticket),
 * opens a ticket screen with start, fills it with pick, select and typeInto, and saves it with
 * save or saveAndExpect. Sub-screens are started by the ticket but built separately, so after one
 * finishes the ticket's controller is paused and resumed before its list is checked. The reference
 * code is read from the current user's printer ticket before saving, because it is the key
 * server().getTicket looks the stored ticket up by.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.ParkingTimeZonesManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.DropdownCustomFieldActivity;
import com.syderia.enforcement.viewcontrollers.MainMenuActivity;
import com.syderia.enforcement.viewcontrollers.PrintTicketActivity;
import com.syderia.enforcement.viewcontrollers.TicketActivity;
import com.syderia.enforcement.viewcontrollers.TicketIssuedActivity;
import com.syderia.enforcement.viewcontrollers.TicketMenuActivity;
import com.syderia.enforcement.viewcontrollers.TicketReasonsActivity;
import com.syderia.enforcement.viewcontrollers.TicketStreetNamesActivity;
import com.syderia.enforcement.viewcontrollers.TicketTimeActivity;
import com.syderia.enforcement.viewcontrollers.VehicleBrandActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5: issue a ticket from the main menu's Ticket entry, through every sub-screen, logged by
 * LogTicket into the stand-in.
 */
public class IssueTicketJobTest extends AppTestCase {

    @Test
    public void issueTicket() throws Exception {
        TicketMenuActivity menu = openTicketMenu();
        ActivityController<TicketActivity> ticketScreen = openGeneralTicket(menu);
        fillTicket(ticketScreen, "ABC123");
        TicketActivity ticket = ticketScreen.get();
        typeInto(ticket, "Officer remark", "Hazard lights on");
        String referenceCode = User.getCurrentUser().getCurrentPrinterTicket().getReferenceCode();

        // save returns only after the success dialog is confirmed, so the ticket is already on the
        // server when it is fetched next.
        PrintTicketActivity print = save(ticket).get();
        JSONObject stored = server().getTicket(referenceCode);
        JSONObject details = stored.getJSONObject("ExtendedDetails");
        assertEquals("ABC123", details.getString("VehicleRegistrationNumber"));
        assertEquals("vb-ford", details.getString("VehicleBrandId"));
        assertEquals("vc-black", details.getString("VehicleColorId"));
        assertEquals("sn-4", details.getString("StreetNameId"));
        // CustomFields is checked as one JSON string: it must hold Rain from the Weather dropdown
        // and the text typed under the Officer remark hint.
        assertTrue(details.getJSONArray("CustomFields").toString().contains("Rain"));
        assertTrue(details.getJSONArray("CustomFields").toString().contains("\"Value\":\"Hazard lights on\""));
        assertEquals("tr-1", stored.getJSONArray("TicketReasons").getJSONObject(0).getString("Id"));

        // Done closes the print and ticket screens (result 1); Issued Tickets lists the ticket
        click(print, R.id.button3);
        // The print screen was built on its own, so its result reaches the ticket only when handed
        // back by hand, with the intent the ticket started it with; idling the looper then runs
        // the ticket's handling, which finishes it.
        shadowOf(ticket).receiveResult(shadowOf(ticket).getNextStartedActivityForResult().intent, shadowOf(print).getResultCode(), shadowOf(print).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ticket.isFinishing());
        // The ticket menu is still open behind the finished ticket; its Issued Tickets list shows
        // the code in the form Constants.formatReferenceCode gives.
        clickRow(menu, "Issued Tickets");
        TicketIssuedActivity issued = next(menu, TicketIssuedActivity.class);
        assertNotNull(find(issued.getListView(), Constants.formatReferenceCode(referenceCode)));
    }

    /** The print screen's Issue New Ticket (result 7): a new ticket id and reference code, no reasons, the same vehicle. */
    @Test
    public void issueNewTicketKeepsTheVehicleOnANewTicket() {
        ActivityController<TicketActivity> ticketScreen = openGeneralTicket(openTicketMenu());
        fillTicket(ticketScreen, "ABC123");
        TicketActivity ticket = ticketScreen.get();
        // The id of the ticket about to be issued, kept so the new ticket can be told apart from
        // it by id.
        String issuedId = User.getCurrentUser().getCurrentPrinterTicket().getId();
        PrintTicketActivity print = save(ticket).get();
        click(print, R.id.button2);
        // The button asks for confirmation first; the dialog's Yes is found by its text under the
        // dialog's decor view.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
        assertTrue(print.isFinishing());
        shadowOf(ticket).receiveResult(shadowOf(ticket).getNextStartedActivityForResult().intent, shadowOf(print).getResultCode(), shadowOf(print).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        String newCode = User.getCurrentUser().getCurrentPrinterTicket().getReferenceCode();
        // The new ticket must have a different id, and its reference code only has to start with
        // SC.
        assertTrue(!User.getCurrentUser().getCurrentPrinterTicket().getId().equals(issuedId) && newCode.startsWith("SC"));
        assertNotNull(find(ticket.getListView(), Constants.formatReferenceCode(newCode)));
        // The row reads plain "Ticket Reasons", without the "(1)" that fillTicket saw, so the new
        // ticket has no reasons.
        assertNotNull(find(ticket.getListView(), "Ticket Reasons"));
        // find matches the field through its License Plate hint and returns the field itself, so
        // its text is the plate carried over.
        assertEquals("ABC123", ((TextView) find(ticket.getListView(), "License Plate")).getText().toString());
    }

    @Test
    public void aMissingRequiredFieldIsRefusedWithTheCodesMessage() {
        // Each save is refused for the first field still missing, in the order plate, location,
        // brand, color, reasons; each step fills the field just refused so the next message shows.
        ActivityController<TicketActivity> controller = openGeneralTicket(openTicketMenu());
        TicketActivity ticket = controller.get();
        saveAndExpect(ticket, "Please enter the license plate.");
        typeInto(ticket, "License Plate", "ABC123");
        saveAndExpect(ticket, "Please select a location.");
        pick(controller, "Location Name", TicketStreetNamesActivity.class, "Albert Street");
        saveAndExpect(ticket, "Please select a vehicle brand.");
        pick(controller, "Vehicle Brand", VehicleBrandActivity.class, "Ford");
        saveAndExpect(ticket, "Please select a vehicle color.");
        select(ticket, "Vehicle Color", "Black");
        saveAndExpect(ticket, "Please select one or more ticket reasons");
    }

    @Test
    public void issueTimeTicket() throws Exception {
        TicketMenuActivity menu = openTicketMenu();
        clickRow(menu, "Time Ticket");
        // start, not next, keeps the controller, because the time screen is paused and resumed
        // after its reasons sub-screen.
        ActivityController<TicketTimeActivity> time = start(menu, TicketTimeActivity.class);
        clickRow(time.get(), "Next");
        // Next with no chalked time is refused at once, with no wait for other threads.
        assertEquals("Please enter the chalked on time.", dialogText());

        select(time.get(), "Parking Timezone", "P60");
        clickRow(time.get(), "Chalked At");
        // Chalked At opens a dialog whose PrimaryButton takes the time; the stored ChalkedOn
        // checked below comes from it.
        ShadowDialog.getLatestDialog().findViewById(R.id.PrimaryButton).performClick();
        clickRow(time.get(), "Ticket Reasons");
        TicketReasonsActivity reasons = next(time.get(), TicketReasonsActivity.class);
        clickRow(reasons, "F01");
        reasons.finish();
        // The reasons screen is finished directly rather than through a result, so the time screen
        // is paused and resumed before Next, as fillTicket does for the ticket.
        time.pause().resume();
        clickRow(time.get(), "Next");
        ActivityController<TicketActivity> ticket = start(time.get(), TicketActivity.class);
        fillVehicle(ticket, "TIME42");
        String referenceCode = User.getCurrentUser().getCurrentPrinterTicket().getReferenceCode();
        save(ticket.get());
        JSONObject stored = server().getTicket(referenceCode);
        assertEquals("ptz-p60", stored.getString("ParkingTimeZoneId"));
        // ChalkedOn is in the "/Date(" JSON date form; only the prefix is checked, since the time
        // comes from the clock.
        assertTrue(stored.getString("ChalkedOn").startsWith("/Date("));
        assertEquals("ftr-1", stored.getJSONArray("TicketReasons").getJSONObject(0).getString("Id"));
    }

    // region Steps

    /** Logs in, waits for the main menu's sync chain, then opens its Ticket entry. */
    static TicketMenuActivity openTicketMenu() {
        MainMenuActivity mainMenu = logInToMainMenu();
        // logInToMainMenu returns when the menu opens while its sync chain still runs; ticket
        // screens are opened only after the time zones manager has reached the server.
        waitFor(() -> ParkingTimeZonesManager.getCurrentInstance().hasSuccessfullyContactedServer());
        // A GPS fix stamped with the current time, given before any ticket screen opens.
        standAt(-36.8497, 174.7601, System.currentTimeMillis());
        clickRow(mainMenu, "Ticket");
        return next(mainMenu, TicketMenuActivity.class);
    }

    /**
     * Returns the controller rather than the activity so callers can pause and resume the ticket
     * after each sub-screen.
     */
    static ActivityController<TicketActivity> openGeneralTicket(TicketMenuActivity menu) {
        clickRow(menu, "General Ticket");
        return start(menu, TicketActivity.class);
    }

    /** Fills every field of the ticket screen through its sub-screens. */
    static void fillTicket(ActivityController<TicketActivity> controller, String plate) {
        TicketActivity ticket = controller.get();
        clickRow(ticket, "Ticket Reasons");
        TicketReasonsActivity reasons = next(ticket, TicketReasonsActivity.class);
        // Picks reason P01 by its row text; the reasons screen is then finished without a result.
        clickRow(reasons, "P01");
        reasons.finish();
        controller.pause().resume();
        // The reasons row's text gains the count of chosen reasons, here one.
        assertNotNull(find(ticket.getListView(), "Ticket Reasons (1)"));
        fillVehicle(controller, plate);
    }

    static void fillVehicle(ActivityController<TicketActivity> controller, String plate) {
        pick(controller, "Location Name", TicketStreetNamesActivity.class, "Albert Street");
        pick(controller, "Vehicle Brand", VehicleBrandActivity.class, "Ford");
        // Weather is a dropdown custom field; its choice is what issueTicket later finds in
        // CustomFields.
        pick(controller, "Weather", DropdownCustomFieldActivity.class, "Rain");
        select(controller.get(), "Vehicle Color", "Black");
        typeInto(controller.get(), "License Plate", plate);
    }

    /** Opens a choice sub-screen from a button row, picks one row and returns to the ticket. */
    static void pick(ActivityController<TicketActivity> controller, String button, Class<? extends ListActivity> screen, String choice) {
        clickRow(controller.get(), button);
        ListActivity sub = next(controller.get(), screen);
        clickRow(sub, choice);
        // Picking a choice must finish the sub-screen; after the pause and resume the ticket's
        // list has to show the choice's text.
        assertTrue(sub.isFinishing());
        controller.pause().resume();
        assertNotNull(find(controller.get().getListView(), choice));
    }

    /** Saves the ticket, confirms the success dialog and returns the print screen it opens. */
    static ActivityController<PrintTicketActivity> save(TicketActivity ticket) {
        click(ticket, R.id.button1);
        // Saving goes through a web call on another thread, so the test polls for the success
        // message rather than reading it at once.
        waitFor(() -> "The ticket has been saved.".equals(dialogText()));
        // The success dialog's own button1 closes it, and the print screen is then started from
        // the ticket.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        return start(ticket, PrintTicketActivity.class);
    }

    static void saveAndExpect(TicketActivity ticket, String message) {
        // Dialogs from earlier attempts are forgotten, so dialogText can only find this attempt's
        // message.
        ShadowDialog.reset();
        // Rows are drawn so the list's field views exist when Save is clicked.
        shadowOf(ticket.getListView()).populateItems();
        click(ticket, R.id.button1);
        // The refusal is expected within two seconds of main-looper time alone, without waiting
        // for other threads.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(message, dialogText());
    }

    // endregion

    // region Views

    /** Waits for the activity started from the given one and returns its controller, resumed. */
    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> expected) {
        // Unlike next, the first started intent must be the expected screen, with no permission
        // requests passed over; the controller is returned so it can be paused and resumed.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    static void click(Activity activity, int id) {
        // Past the screens' one-second guard against repeated clicks
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        // Idling afterwards runs what the click posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The field is found by its hint; if no visible view shows it, find returns null and the call
     * on it throws NullPointerException.
     */
    static void typeInto(ListActivity screen, String hint, String text) {
        ((TextView) find(screen.getListView(), hint)).setText(text);
    }

    /**
     * Items are matched by String.valueOf, so an item's toString must equal the choice; the first
     * match is selected, and no match throws.
     */
    static void select(ListActivity screen, String prompt, String item) {
        Spinner spinner = (Spinner) find(screen.getListView(), prompt);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("No choice " + item);
    }

    // endregion
}
