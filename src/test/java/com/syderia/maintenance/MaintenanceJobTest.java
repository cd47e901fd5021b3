/*
 * Logs in among the seeded frogs and opens the maintenance map. A frog's job list is reached
 * through the reply to the map's Refresh request, by calling the map's private opener through
 * reflection, since no markers are drawn. One test files a new job and checks that it comes back
 * from the server on a fresh map. The other checks each form message in turn. worker reads a
 * screen's private _worker field, and waiting for it to become null is how these tests know a web
 * request has been handled.
 */
package com.syderia.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.widget.ListView;

import com.syderia.enforcement.AppTestCase;
import com.syderia.enforcement.R;
import com.syderia.enforcement.viewcontrollers.MainMenuActivity;
import com.syderia.maintenance.model.MaintenanceFrog;
import com.syderia.maintenance.model.web.GetMaintenanceFrogsQueryServerAsyncTask;
import com.syderia.maintenance.viewcontrollers.AddMaintenanceJobActivity;
import com.syderia.maintenance.viewcontrollers.MaintenanceFrogListActivity;
import com.syderia.maintenance.viewcontrollers.MaintenanceJobDetailsActivity;
import com.syderia.maintenance.viewcontrollers.MaintenanceMapActivity;
import com.syderia.maintenance.viewcontrollers.MaintenanceStreetNamesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MaintenanceJobTest extends AppTestCase {

    @Test
    public void fileAMaintenanceJob() throws Exception {
        MainMenuActivity menu = logInNearTheFrogs();
        MaintenanceMapActivity map = openMap(menu);
        MaintenanceFrogListActivity frogList = openFrogList(map, "QS02");
        String rows = text(frogList.getListView());
        // rows is the failure message, so a missed check prints the whole list.
        assertTrue(rows, rows.contains("Space Name|QS02") && rows.contains("Parking Time Zone|P60")
                && rows.contains("Job 1 - MJ0902|Stage: In Progress"));

        frogList.findViewById(R.id.button1).performClick();
        AddMaintenanceJobActivity addJob = next(frogList, AddMaintenanceJobActivity.class);
        ListView form = addJob.getListView();
        // The form is filled in full: a task tick, a street from the street-name screen, a
        // reference code, and a description containing quotes.
        clickTask(form, "Repair Required");
        pickStreet(addJob, "Albert Street");
        assertTrue(text(addJob.getListView()).contains("Albert Street"));
        field(form, "Reference code").setText("MJ-T1");
        field(form, "Description of issue").setText("Sensor cover \"cracked\"");
        addJob.findViewById(R.id.button1).performClick();
        waitFor(() -> "The maintenance job has been added.".equals(dialogText()));
        // The dialog's button1 closes the confirmation, and the add-job screen must finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // Result 2 closes the frog list and the map too, back to the main menu.
        assertTrue(addJob.isFinishing());
        // Results are passed on by hand. The frog list gets the add-job screen's result code, and
        // then the map gets the frog list's.
        shadowOf(frogList).receiveResult(shadowOf(frogList).getNextStartedActivityForResult().intent, shadowOf(addJob).getResultCode(), null);
        assertTrue(frogList.isFinishing());
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, shadowOf(frogList).getResultCode(), null);
        assertTrue(map.isFinishing());

        // The stand-in stored it: GetFrog brings it back with the frog, newest first.
        frogList = openFrogList(openMap(menu), "QS02");
        rows = text(frogList.getListView());
        assertTrue(rows, rows.contains("Job 2 - MJ-T1|Stage: New") && rows.contains("Job 1 - MJ0902"));
        rowWith(frogList.getListView(), "Job 2 - MJ-T1").performClick();
        String shown = text(next(frogList, MaintenanceJobDetailsActivity.class).getListView());
        // Sensor Replacement Required reads No, because only Repair Required was ticked. The
        // quoted description must come back unchanged.
        assertTrue(shown, shown.contains("Space Name|QS02") && shown.contains("Reference Code|MJ-T1")
                && shown.contains("Street Name|Albert Street") && shown.contains("Repair Required|Yes")
                && shown.contains("Sensor Replacement Required|No") && shown.contains("Sensor cover \"cracked\""));
    }

    @Test
    public void aMissingFieldGivesTheCodesMessage() throws Exception {
        MaintenanceFrogListActivity frogList = openFrogList(openMap(logInNearTheFrogs()), "QS03");
        frogList.findViewById(R.id.button1).performClick();
        AddMaintenanceJobActivity addJob = next(frogList, AddMaintenanceJobActivity.class);
        ListView form = addJob.getListView();
        View save = addJob.findViewById(R.id.button1);
        // Rows are laid out first, so that field can find the description row.
        shadowOf(form).populateItems();
        // Each save reports the first missing item: any details, then a task, then a street, then
        // a non-blank description. The last two messages are awaited because they appear later.
        save.performClick();
        assertEquals("Please enter some maintenance job details.", dialogText());
        field(form, "Description of issue").setText("Bay sign gone");
        save.performClick();
        assertEquals("Please select a task.", dialogText());
        clickTask(form, "Incorrect Parking Time Zone");
        save.performClick();
        waitFor(() -> "Please select a street name.".equals(dialogText()));
        pickStreet(addJob, "Hobson Street");
        // A single space counts as no description.
        field(form, "Description of issue").setText(" ");
        save.performClick();
        waitFor(() -> "Please enter a description of the issue.".equals(dialogText()));
        assertFalse(addJob.isFinishing());
    }

    /** The officer stands among the seed's frogs, with GPS and Bluetooth on, logged in. */
    private static MainMenuActivity logInNearTheFrogs() {
        // Uses the current time, so the position is fresh when login reads it.
        standAt(-36.8501, 174.7602, System.currentTimeMillis());
        return logInToMainMenu();
    }

    /** Main menu, Maintenance: the map screen opens and shows no markers, as no map is drawn here. */
    private static MaintenanceMapActivity openMap(MainMenuActivity menu) {
        MaintenanceMapActivity map = openFromMainMenu(menu, "Maintenance", MaintenanceMapActivity.class);
        assertFalse(map.isFinishing());
        return map;
    }

    /**
     * The map's Refresh asks the maintenance GetFrogs for the frogs near the officer. Without
     * Google Play services no marker is drawn ("map not ready"), so the frog is taken from that
     * reply and opened as its marker's info window opens it.
     */
    private static MaintenanceFrogListActivity openFrogList(MaintenanceMapActivity map, String bayName) throws Exception {
        // Waits out any request the map started on opening, so that the worker read after the
        // click is the Refresh request.
        waitFor(() -> worker(map) == null);
        map.findViewById(R.id.button1).performClick();
        // The task is kept so its reply can be read. get() returns that reply once the task has
        // completed.
        GetMaintenanceFrogsQueryServerAsyncTask getFrogs = (GetMaintenanceFrogsQueryServerAsyncTask) worker(map);
        waitFor(() -> worker(map) == null);
        assertEquals(map.getString(R.string.map_not_ready), ShadowToast.getTextOfLatestToast());

        // The opener is called for each frog whose bay name matches. More than one match would
        // start more than one list, and next takes the started one.
        Method open = MaintenanceMapActivity.class.getDeclaredMethod("startMaintenanceFrogListActivity", MaintenanceFrog.class);
        open.setAccessible(true);
        for (MaintenanceFrog frog : getFrogs.get().getFrogs())
            if (frog.getBayName().equals(bayName))
                open.invoke(map, frog);
        MaintenanceFrogListActivity frogList = next(map, MaintenanceFrogListActivity.class);
        // Waits for the list's own request to finish and for its adapter to be set.
        waitFor(() -> worker(frogList) == null && frogList.getListAdapter() != null);
        return frogList;
    }

    private static void pickStreet(AddMaintenanceJobActivity addJob, String street) {
        rowWith(addJob.getListView(), "Street Name").findViewById(R.id.RowItemButton).performClick();
        MaintenanceStreetNamesActivity streets = next(addJob, MaintenanceStreetNamesActivity.class);
        rowWith(streets.getListView(), street).performClick();
        assertTrue(streets.isFinishing());
        // Pausing and resuming the add-job screen makes it take the street that was picked.
        new Instrumentation().callActivityOnPause(addJob);
        new Instrumentation().callActivityOnResume(addJob);
    }

    private static void clickTask(ListView form, String task) {
        // Clicking the row's checkbox toggles it, so calling this twice for a task unticks it.
        rowWith(form, task).findViewById(R.id.RowItemCheckBox).performClick();
    }

    /** The screen's running web request, null once its reply is handled. */
    private static Object worker(Activity screen) {
        try {
            // getDeclaredField searches only the screen's own class, not its superclasses. A
            // missing field fails the test with an AssertionError.
            Field worker = screen.getClass().getDeclaredField("_worker");
            worker.setAccessible(true);
            return worker.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
