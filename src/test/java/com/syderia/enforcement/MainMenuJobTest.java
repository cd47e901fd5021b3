/*
 * Logs in, then drives the main menu through one long test. An early tap on Maintenance shows the
 * sync-wait dialog. The sync's loaded lists are counted once the success toast appears, every menu
 * row is checked by label and opened, and the log out button ends the session. ENTRIES and SCREENS
 * are paired by index, so row i+1 must open SCREENS.get(i), and reordering one list without the
 * other breaks the loop.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.syderia.enforcement.model.ParkingTimeZonesManager;
import com.syderia.enforcement.model.StreetNamesManager;
import com.syderia.enforcement.model.SuppressionsManager;
import com.syderia.enforcement.model.TicketReasonsManager;
import com.syderia.enforcement.model.TrackingManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.VehicleDetailsManager;
import com.syderia.enforcement.viewcontrollers.JobsMapActivity;
import com.syderia.enforcement.viewcontrollers.MainMenuActivity;
import com.syderia.enforcement.viewcontrollers.TicketMenuActivity;
import com.syderia.enforcement.viewcontrollers.ToolsActivity;
import com.syderia.maintenance.viewcontrollers.MaintenanceMapActivity;
import com.syderia.permits.viewcontrollers.SearchForPermitsActivity;
import com.syderia.regions.viewcontrollers.EnforcementRegionsListActivity;
import com.syderia.suppressions.viewcontrollers.ValidateActivity;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeSearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Job 2: the main menu, its sync chain, its entries and log out. */
public class MainMenuJobTest extends AppTestCase {

    /**
     * Menu labels in list order, below the header row at position 0; Maintenance is index 6 here
     * and so row 7.
     */
    private static final List<String> ENTRIES = Arrays.asList("Jobs", "Enforcement Zones", "Ticket", "Permits", "Hot List",
            "Validation", "Maintenance", "Tools");
    /**
     * The screen each label opens, in the same order as ENTRIES.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(JobsMapActivity.class,
            EnforcementRegionsListActivity.class, TicketMenuActivity.class, SearchForPermitsActivity.class,
            VehicleNoticeSearchActivity.class, ValidateActivity.class, MaintenanceMapActivity.class, ToolsActivity.class);

    @Test
    public void mainMenuSyncsListsTheAllowedEntriesOpensEachAndLogsOut() {
        MainMenuActivity menu = logInToMainMenu();
        ListView list = menu.getListView();

        // Maintenance (row 7 after the header) waits for the sync chain to finish. Jobs opens in map
        // mode, the settings' default.
        shadowOf(list).performItemClick(7);
        assertEquals("Please wait. The app is currently synchronizing with the website.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString());

        // The counts below are only stable once the sync chain has run to its end, which the
        // success toast marks.
        waitFor(() -> "Successfully synchronized app".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, SuppressionsManager.getCurrentInstance().getSuppressions().size());
        // The fourth reason is restricted to a region, so it is left out with none chosen.
        assertEquals(3, TicketReasonsManager.getCurrentInstance().getTicketReasons().size());
        // The job list keeps all four reasons, one more than the region-filtered list above.
        assertEquals(4, TicketReasonsManager.getCurrentInstance().getJobTicketReasons().size());
        assertEquals(5, StreetNamesManager.getCurrentInstance().getStreetNames(null).size());
        assertEquals(5, VehicleDetailsManager.getCurrentInstance().getVehicleBrands().size());
        assertTrue(ParkingTimeZonesManager.getCurrentInstance().hasSuccessfullyContactedServer());

        // Minus one for the header row: eight labels give an adapter count of nine.
        assertEquals(ENTRIES.size(), list.getAdapter().getCount() - 1);
        for (int i = 0; i < ENTRIES.size(); i++) {
            assertEquals(ENTRIES.get(i), list.getAdapter().getItem(i + 1));
            // Position i+1 skips the header, so i=0 clicks Jobs at position 1.
            shadowOf(list).performItemClick(i + 1);
            next(menu, SCREENS.get(i));
        }

        // button1 is log out; it finishes the menu with RESULT_OK and clears the session
        // singletons checked below.
        menu.findViewById(R.id.button1).performClick();
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertNull(User.getCurrentUser());
        assertNull(TrackingManager.getCurrentInstance());
    }
}
