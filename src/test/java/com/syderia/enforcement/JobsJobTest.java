/*
 * Drives the app's job screens under Robolectric: each test logs in, opens Jobs from the main
 * menu, switches the map to its list, picks a bay's row and acts on that job, then checks the
 * dialog shown or the record that server() has stored. The @Before method places the officer
 * before every test, and openJob asserts the same three seeded bays each time. openJob and
 * checkJobThen chain the screens so a test gets back the activity it works on, while tapSave and
 * the stored-record helpers read the outcome. The locale test reruns the whole ticket flow under a
 * comma-decimal default.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syderia.enforcement.viewcontrollers.AddAttachedTicketActivity;
import com.syderia.enforcement.viewcontrollers.JobDetailsActivity;
import com.syderia.enforcement.viewcontrollers.JobMapActivity;
import com.syderia.enforcement.viewcontrollers.JobsListActivity;
import com.syderia.enforcement.viewcontrollers.JobsMapActivity;
import com.syderia.enforcement.viewcontrollers.MainMenuActivity;
import com.syderia.enforcement.viewcontrollers.NotificationActivity;
import com.syderia.enforcement.viewcontrollers.SuppressJobActivity;
import com.syderia.enforcement.viewcontrollers.TicketJobActivity;
import com.syderia.enforcement.viewcontrollers.TicketStreetNamesActivity;
import com.syderia.enforcement.viewcontrollers.VehicleBrandActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.Locale;

/**
 * Jobs: the frogs near the officer listed as jobs, a job's details, ticketing and suppressing it,
 * and the new-job notification.
 */
public class JobsJobTest extends AppTestCase {

    /** The officer by the seed's frogs. */
    @Before
    public void standNearTheFrogs() {
        // The fix uses dot-decimal coordinates and the current time as its timestamp, and runs
        // before every test's login.
        standAt(-36.85, 174.76, System.currentTimeMillis());
    }

    @Test
    public void ticketAJobFromTheList() throws Exception {
        // openJob first asserts the full three-row list, then opens QS01, whose frog is f-1 in the
        // stored data.
        JobMapActivity job = openJob(OFFICER_EMAIL, "QS01");

        job.findViewById(R.id.button2).performClick();
        JobDetailsActivity details = next(job, JobDetailsActivity.class);
        String shown = text(details.getListView());
        // Detail rows read as label|value, so these two pairs identify the bay and its parking
        // time zone.
        assertTrue(shown, shown.contains("Space Name|QS01") && shown.contains("Parking Time Zone|P60"));

        TicketJobActivity ticket = checkJobThen(job, "Ticket", TicketJobActivity.class);
        // Saving before a plate is typed must stop at the validation dialog; the checks below take
        // the last stored ticket, which this tapped Save should not have added.
        tapSave(ticket);
        assertEquals("Please enter the license plate.", dialogText());
        // The list is read once; the Hot List, Vehicle Color, Officer remark and Notes fields are
        // all found inside it by their row label.
        ListView rows = ticket.getListView();
        ((EditText) rowWith(rows, "Hot List").findViewById(R.id.EditableEditText)).setText("KJB482");
        clickRow(ticket, "Location Name");
        // Each picker is its own screen opened from a row; the StreetNameId and VehicleBrandId
        // assertions below show the picked names reached the ticket.
        clickRow(next(ticket, TicketStreetNamesActivity.class), "Queen Street");
        clickRow(ticket, "Vehicle Brand");
        clickRow(next(ticket, VehicleBrandActivity.class), "Mazda");
        ((Spinner) rowWith(rows, "Vehicle Color").findViewById(R.id.SelectionSpinner)).setSelection(2);
        ((EditText) rowWith(rows, "Officer remark").findViewById(R.id.EditableEditText)).setText("Hazard lights on");
        ((EditText) rowWith(rows, "Notes").findViewById(R.id.EditableEditText)).setText("Sign says \"No parking\"\nOwner away");
        tapSave(ticket);

        // waitFor keeps polling until the completion dialog appears after the second Save.
        waitFor(() -> "The job has been completed.".equals(dialogText()));
        JSONObject stored = lastStoredTicket();
        assertEquals("f-1", stored.getString("FrogId"));
        // The remark is stored as a custom field, so it is matched inside the serialized array
        // rather than by position.
        assertTrue(stored.getJSONObject("ExtendedDetails").getJSONArray("CustomFields").toString().contains("\"Value\":\"Hazard lights on\""));
        assertEquals("KJB482", stored.getJSONObject("ExtendedDetails").getString("VehicleRegistrationNumber"));
        assertEquals("Sign says \"No parking\"\nOwner away", stored.getJSONObject("ExtendedDetails").getString("Notes"));
        assertEquals("vb-mazda", stored.getJSONObject("ExtendedDetails").getString("VehicleBrandId"));
        assertEquals("sn-1", stored.getJSONObject("ExtendedDetails").getString("StreetNameId"));
    }

    /** Where a comma is the decimal mark, the jobs near the officer and the ticket still go out as valid JSON. */
    @Test
    public void ticketAJobWhereTheDecimalMarkIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // Under this default the decimal mark is a comma, so any number formatted with the default
        // locale would show up here.
        Locale.setDefault(Locale.GERMANY);
        try {
            ticketAJobFromTheList();
        } finally {
            // Restored in finally so a failure cannot leave later tests running under the German
            // default.
            Locale.setDefault(locale);
        }
    }

    /** The restricted app's ticket (a council on it): typed number and value, and tickets attached to it. */
    @Test
    public void ticketAJobWithAnAttachedTicket() throws Exception {
        // This account's ticket screen has a Ticket Number field and an Attached Tickets section.
        JobMapActivity job = openJob("restricted@council.example", "QS01");
        TicketJobActivity ticket = checkJobThen(job, "Ticket", TicketJobActivity.class);
        clickRow(ticket, "Add");
        AddAttachedTicketActivity attach = next(ticket, AddAttachedTicketActivity.class);
        field(attach.getListView(), "Ticket Number").setText("AT778");
        // The value 25.5 is shown as 25.50 in the ticket's list but stored as the number 25.5.
        field(attach.getListView(), "Ticket Value").setText("25.5");
        clickRow(attach, "Add");
        assertTrue(attach.isFinishing());
        // Add only finishes the attach screen, so the ticket activity is resumed by hand for its
        // list to show the new entry.
        new Instrumentation().callActivityOnResume(ticket);
        String shown = text(ticket.getListView());
        assertTrue(shown, shown.contains("Attached Tickets\nAT778|25.50|Delete\nAdd\n"));

        field(ticket.getListView(), "Ticket Number").setText("RS100");
        tapSave(ticket);
        waitFor(() -> "The job has been completed.".equals(dialogText()));
        // The stored ticket is looked up by the number typed on the ticket screen.
        assertEquals("[{\"ReferenceCode\":\"AT778\",\"ValueInLocalCurrency\":25.5}]", server().getTicket("RS100").getJSONArray("AttachedTickets").toString());
    }

    @Test
    public void suppressAJobFromTheList() throws Exception {
        JobMapActivity job = openJob(OFFICER_EMAIL, "QS03");
        SuppressJobActivity suppress = checkJobThen(job, "Suppress", SuppressJobActivity.class);

        suppress.findViewById(R.id.button1).performClick();
        // Confirming with no reason selected must show the validation dialog.
        assertEquals("Please select a suppression.", dialogText());

        clickRow(suppress, "Mobility permit displayed");
        suppress.findViewById(R.id.button1).performClick();
        waitFor(() -> "The job has been suppressed.".equals(dialogText()));
        // f-3 is the frog behind bay QS03; both the suppression id and its reason text are stored
        // on the frog.
        JSONObject suppression = storedFrog("f-3").getJSONObject("Suppression");
        assertEquals("sup-mobility", suppression.getString("SuppressionId"));
        assertEquals("Mobility permit displayed", suppression.getString("Reason"));
    }

    @Test
    public void newJobsRaiseTheNotificationWhoseViewJobsOpensTheJobs() {
        MainMenuActivity menu = logInToMainMenu();
        TextView status = openFromMainMenu(menu, "Jobs", JobsMapActivity.class).findViewById(R.id.map_status_label);
        // The status label shows the count only once the job search has finished.
        waitFor(() -> status.getText().toString().equals("3 jobs found"));

        // Finding new jobs also starts NotificationActivity and posts notification id 1, whose
        // content intent targets that same activity.
        NotificationActivity alert = next(menu, NotificationActivity.class);
        NotificationManager notifications = (NotificationManager) menu.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals(NotificationActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("New infringements found.", dialogText());

        dialogButton("View Jobs").performClick();
        // View Jobs must both finish the alert and clear every posted notification.
        assertTrue(alert.isFinishing() && shadowOf(notifications).getAllNotifications().isEmpty());
        // The menu is resumed so the activity it starts next can be read as the jobs map.
        new Instrumentation().callActivityOnResume(menu);
        next(menu, JobsMapActivity.class);
    }

    // region Steps

    /** Logged in with the account, Jobs, then the map screen's List button, then the job's row. */
    private JobMapActivity openJob(String email, String bayName) {
        JobsMapActivity map = openFromMainMenu(logInToMainMenu(email), "Jobs", JobsMapActivity.class);
        map.findViewById(R.id.button4).performClick();
        JobsListActivity jobs = next(map, JobsListActivity.class);
        waitFor(() -> text(jobs.getListView()).contains(bayName));
        // The three bays in order, each row ending with its parking time zone after " - "; the
        // asterisk marks QS04.
        assertTrue(text(jobs.getListView()).matches("QS01\\|.*- P60\nQS03\\|.*- Metered P120\n\\*QS04\\|.*- Metered P120\n"));
        clickRow(jobs, bayName);
        return next(jobs, JobMapActivity.class);
    }

    /** The job screen's Check button asks the stand-in again; the dialog then offers the action. */
    private <T extends Activity> T checkJobThen(JobMapActivity job, String action, Class<T> expected) {
        // The Check button; once the still-infringing dialog shows, its buttons offer actions such
        // as Ticket and Suppress.
        job.findViewById(R.id.button3).performClick();
        waitFor(() -> "This frog is still reporting an infringement.".equals(dialogText()));
        dialogButton(action).performClick();
        return next(job, expected);
    }

    /**
     * Save on the drawn ticket screen, a second after the last tap (Save ignores a tap within a
     * second of the last or of the clock's start).
     */
    private static void tapSave(TicketJobActivity ticket) {
        shadowOf(ticket.getListView()).populateItems();
        // Advances the main looper's clock one second so the following Save is not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ticket.findViewById(R.id.button1).performClick();
    }

    private static JSONObject lastStoredTicket() throws Exception {
        JSONArray tickets = server().getStored("Tickets");
        // Takes the last element as the newest; an empty array gives index -1, and getJSONObject
        // throws a JSONException.
        return tickets.getJSONObject(tickets.length() - 1);
    }

    /**
     * Scans the stored frogs by Id and returns the first match.
     */
    static JSONObject storedFrog(String id) throws Exception {
        JSONArray frogs = server().getStored("Frogs");
        for (int i = 0; i < frogs.length(); i++)
            if (frogs.getJSONObject(i).getString("Id").equals(id)) return frogs.getJSONObject(i);
        // A missing id fails the test here instead of returning null.
        throw new AssertionError("No frog " + id);
    }

    // endregion
}
