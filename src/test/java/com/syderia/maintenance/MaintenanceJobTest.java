package com.syderia.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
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
        String rows = listText(frogList);
        assertTrue(rows, rows.contains("Space Name QS02") && rows.contains("Parking Time Zone P60")
                && rows.contains("Job 1 - MJ0902 Stage: In Progress"));

        frogList.findViewById(R.id.button1).performClick();
        AddMaintenanceJobActivity addJob = next(frogList, AddMaintenanceJobActivity.class);
        ListView form = addJob.getListView();
        clickTask(form, "Repair Required");
        pickStreet(addJob, "Albert Street");
        assertTrue(listText(addJob).contains("Albert Street"));
        field(form, "Reference code").setText("MJ-T1");
        field(form, "Description of issue").setText("Sensor cover \"cracked\"");
        addJob.findViewById(R.id.button1).performClick();
        waitFor(() -> dialogText().equals("The maintenance job has been added."));
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // Result 2 closes the frog list and the map too, back to the main menu.
        assertTrue(addJob.isFinishing());
        shadowOf(frogList).receiveResult(shadowOf(frogList).getNextStartedActivityForResult().intent, shadowOf(addJob).getResultCode(), null);
        assertTrue(frogList.isFinishing());
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, shadowOf(frogList).getResultCode(), null);
        assertTrue(map.isFinishing());

        // The stand-in stored it: GetFrog brings it back with the frog, newest first.
        frogList = openFrogList(openMap(menu), "QS02");
        rows = listText(frogList);
        assertTrue(rows, rows.contains("Job 2 - MJ-T1 Stage: New") && rows.contains("Job 1 - MJ0902"));
        rowNamed(frogList.getListView(), "Job 2 - MJ-T1").performClick();
        String shown = listText(next(frogList, MaintenanceJobDetailsActivity.class));
        assertTrue(shown, shown.contains("Space Name QS02") && shown.contains("Reference Code MJ-T1")
                && shown.contains("Street Name Albert Street") && shown.contains("Repair Required Yes")
                && shown.contains("Sensor Replacement Required No") && shown.contains("Sensor cover \"cracked\""));
    }

    @Test
    public void aMissingFieldGivesTheCodesMessage() throws Exception {
        MaintenanceFrogListActivity frogList = openFrogList(openMap(logInNearTheFrogs()), "QS03");
        frogList.findViewById(R.id.button1).performClick();
        AddMaintenanceJobActivity addJob = next(frogList, AddMaintenanceJobActivity.class);
        ListView form = addJob.getListView();
        View save = addJob.findViewById(R.id.button1);
        shadowOf(form).populateItems();
        save.performClick();
        assertEquals("Please enter some maintenance job details.", dialogText());
        field(form, "Description of issue").setText("Bay sign gone");
        save.performClick();
        assertEquals("Please select a task.", dialogText());
        clickTask(form, "Incorrect Parking Time Zone");
        save.performClick();
        waitFor(() -> dialogText().equals("Please select a street name."));
        pickStreet(addJob, "Hobson Street");
        field(form, "Description of issue").setText(" ");
        save.performClick();
        waitFor(() -> dialogText().equals("Please enter a description of the issue."));
        assertFalse(addJob.isFinishing());
    }

    /** The officer stands among the seed's frogs, with GPS and Bluetooth on, logged in and synced. */
    private static MainMenuActivity logInNearTheFrogs() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-36.8501);
        here.setLongitude(174.7602);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainMenuActivity menu = logInToMainMenu();
        waitFor(() -> ShadowToast.showedToast("Successfully synchronized app"));
        return menu;
    }

    /** Main menu, Maintenance: the map screen opens and shows no markers, as no map is drawn here. */
    private static MaintenanceMapActivity openMap(MainMenuActivity menu) {
        ListView options = menu.getListView();
        shadowOf(options).populateItems();
        for (int i = 1; i < options.getCount(); i++)
            if ("Maintenance".equals(options.getItemAtPosition(i)))
                options.performItemClick(options.getChildAt(i), i, i);
        MaintenanceMapActivity map = next(menu, MaintenanceMapActivity.class);
        assertFalse(map.isFinishing());
        return map;
    }

    /**
     * The map's Refresh asks the maintenance GetFrogs for the frogs near the officer. Without
     * Google Play services no marker is drawn ("map not ready"), so the frog is taken from that
     * reply and opened as its marker's info window opens it.
     */
    private static MaintenanceFrogListActivity openFrogList(MaintenanceMapActivity map, String bayName) throws Exception {
        waitFor(() -> worker(map) == null);
        map.findViewById(R.id.button1).performClick();
        GetMaintenanceFrogsQueryServerAsyncTask getFrogs = (GetMaintenanceFrogsQueryServerAsyncTask) worker(map);
        waitFor(() -> worker(map) == null);
        assertEquals(map.getString(R.string.map_not_ready), ShadowToast.getTextOfLatestToast());

        Method open = MaintenanceMapActivity.class.getDeclaredMethod("startMaintenanceFrogListActivity", MaintenanceFrog.class);
        open.setAccessible(true);
        for (MaintenanceFrog frog : getFrogs.get().getFrogs())
            if (frog.getBayName().equals(bayName))
                open.invoke(map, frog);
        MaintenanceFrogListActivity frogList = next(map, MaintenanceFrogListActivity.class);
        waitFor(() -> worker(frogList) == null && frogList.getListAdapter() != null);
        return frogList;
    }

    private static void pickStreet(AddMaintenanceJobActivity addJob, String street) {
        rowNamed(addJob.getListView(), "Street Name").findViewById(R.id.RowItemButton).performClick();
        MaintenanceStreetNamesActivity streets = next(addJob, MaintenanceStreetNamesActivity.class);
        rowNamed(streets.getListView(), street).performClick();
        assertTrue(streets.isFinishing());
        new Instrumentation().callActivityOnPause(addJob);
        new Instrumentation().callActivityOnResume(addJob);
    }

    private static void clickTask(ListView form, String task) {
        rowNamed(form, task).findViewById(R.id.RowItemCheckBox).performClick();
    }

    /** The form's text fields show their label as a hint. */
    private static EditText field(ListView form, String label) {
        shadowOf(form).populateItems();
        for (int i = 0; i < form.getChildCount(); i++) {
            EditText editText = form.getChildAt(i).findViewById(R.id.EditableEditText);
            if (editText != null && label.equals(String.valueOf(editText.getHint())))
                return editText;
        }
        throw new AssertionError("No field " + label);
    }

    private static View rowNamed(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("No row " + text + " in " + text(list));
    }

    private static String listText(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return text(list);
    }

    private static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty())
                    text.append(text.length() > 0 ? " " : "").append(child);
            }
        return text.toString();
    }

    private static String dialogText() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog() == null ? "" : text(ShadowDialog.getLatestDialog().findViewById(R.id.textView));
    }

    /** The screen's running web request, null once its reply is handled. */
    private static Object worker(Activity screen) {
        try {
            Field worker = screen.getClass().getDeclaredField("_worker");
            worker.setAccessible(true);
            return worker.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
