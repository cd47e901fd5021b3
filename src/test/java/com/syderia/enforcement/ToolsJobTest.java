/*
 * Logs in and opens Tools by its position in the main menu. It checks that the first three Tools
 * rows open the printer, file upload and settings screens. The settings list is then read into a
 * label-to-value map and compared with the seeded server data. Choosing another profile from
 * settings changes the current user. Reopening settings from the same Tools list must then show
 * the new profile name.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.FileUploadActivity;
import com.syderia.enforcement.viewcontrollers.MainMenuActivity;
import com.syderia.enforcement.viewcontrollers.ParkingEnforcementOfficerProfilesListActivity;
import com.syderia.enforcement.viewcontrollers.PrinterActivity;
import com.syderia.enforcement.viewcontrollers.SettingsActivity;
import com.syderia.enforcement.viewcontrollers.ToolsActivity;
import com.syderia.enforcement.viewmodel.RowItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Job 15: the tools menu and the settings screen, with a change of officer profile. */
public class ToolsJobTest extends AppTestCase {

    @Test
    public void toolsOpenEachScreenAndSettingsShowTheDetailsAndChangeTheProfile() {
        MainMenuActivity menu = logInToMainMenu();
        // The counts checked below come from synced data, so the test waits for the sync toast
        // first.
        waitFor(() -> "Successfully synchronized app".equals(ShadowToast.getTextOfLatestToast()));
        // Tools is item 8 of the main menu, so any change to the menu's order moves it.
        shadowOf(menu.getListView()).performItemClick(8);
        ToolsActivity tools = next(menu, ToolsActivity.class);

        ListView list = tools.getListView();
        assertEquals("Printer", list.getAdapter().getItem(0));
        // Each click on the same Tools list starts one screen, and next checks them in turn.
        shadowOf(list).performItemClick(0);
        next(tools, PrinterActivity.class);
        shadowOf(list).performItemClick(1);
        next(tools, FileUploadActivity.class);
        shadowOf(list).performItemClick(2);
        SettingsActivity settings = next(tools, SettingsActivity.class);

        Map<String, String> rows = rows(settings.getListView().getAdapter());
        assertEquals("Yes", rows.get("Connection"));
        assertEquals("3.5.12", rows.get("Release Number"));
        assertEquals(server().getRootUrl(), rows.get("Web Url"));
        assertEquals("Stand-in City Council", rows.get("Organization"));
        assertEquals(OFFICER_EMAIL, rows.get("User"));
        assertEquals("Day shift", rows.get("Current Profile"));
        assertEquals("3", rows.get("Ticket Reasons"));
        assertEquals("3", rows.get("Suppressions"));
        assertEquals("4", rows.get("Frog Ticket Reasons"));
        assertEquals("5", rows.get("Location Names"));
        assertEquals("4", rows.get("Vehicle Types"));
        assertEquals("5", rows.get("Vehicle Brands"));
        assertEquals("5", rows.get("Vehicle Colors"));
        assertEquals("Car", rows.get("Default Vehicle Type"));
        assertEquals("2", rows.get("Profiles"));

        // button1 opens the profile list. Clicking the child at index 2 must select Night shift
        // and finish the list.
        settings.findViewById(R.id.button1).performClick();
        ParkingEnforcementOfficerProfilesListActivity profiles = next(settings, ParkingEnforcementOfficerProfilesListActivity.class);
        shadowOf(profiles.getListView()).populateItems();
        profiles.getListView().getChildAt(2).performClick();
        assertTrue(profiles.isFinishing());
        assertEquals("Night shift", User.getCurrentUser().getProfile().getName());

        // Settings is opened again so its rows are rebuilt after the change.
        shadowOf(list).performItemClick(2);
        assertEquals("Night shift", rows(next(tools, SettingsActivity.class).getListView().getAdapter()).get("Current Profile"));
    }

    /**
     * Every adapter item must be a RowItem, or the cast fails. A repeated label keeps its last
     * value, because HashMap.put overwrites.
     */
    private static Map<String, String> rows(ListAdapter adapter) {
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            RowItem row = (RowItem) adapter.getItem(i);
            rows.put(row.getLabel(), row.getValue());
        }
        return rows;
    }
}
