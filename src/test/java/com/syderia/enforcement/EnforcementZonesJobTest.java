package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syderia.enforcement.viewcontrollers.JobsListActivity;
import com.syderia.enforcement.viewcontrollers.JobsMapActivity;
import com.syderia.enforcement.viewcontrollers.TicketActivity;
import com.syderia.enforcement.viewcontrollers.TicketMenuActivity;
import com.syderia.enforcement.viewcontrollers.TicketStreetNamesActivity;
import com.syderia.regions.viewcontrollers.EnforcementRegionsListActivity;
import com.syderia.regions.viewcontrollers.EnforcementRegionsMenuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Enforcement zones: the zones of the officer's profile, a zone's menu, and the zone's frogs that
 * are jobs. The officer has no position fix, so the jobs shown come from the zone alone.
 */
public class EnforcementZonesJobTest extends AppTestCase {

    @Test
    public void zonesListTheirFrogsAsJobs() {
        JobsListActivity jobs = zoneJobs("Queen Street");
        waitFor(() -> text(jobs.getListView()).contains("QS"));
        String shown = text(jobs.getListView());
        assertTrue(shown, shown.startsWith("QS01|") && shown.contains("\nQS03|") && shown.contains("\n*QS04|"));
        assertEquals(3, shown.split("\n").length);
    }

    @Test
    public void aZoneWithNoInfringingFrogsShowsNoJobs() {
        JobsListActivity jobs = zoneJobs("Victoria Street");
        waitFor(() -> ShadowToast.showedToast("No jobs found"));
        assertEquals("No jobs found.\n", text(jobs.getListView()));
    }

    /** A zone's ticket offers the location names of that zone and of no zone, not another zone's. */
    @Test
    public void aZoneTicketOffersItsOwnAndUnzonedLocationNames() {
        EnforcementRegionsMenuActivity zone = openZone("Queen Street");
        clickRow(zone, "Ticket");
        TicketActivity ticket = IssueTicketJobTest.openGeneralTicket(next(zone, TicketMenuActivity.class)).get();
        clickRow(ticket, "Location Name");
        assertEquals("Queen Street\nWellesley Street West\nAlbert Street\nHobson Street\n", text(next(ticket, TicketStreetNamesActivity.class).getListView()));
    }

    /** Main menu, Enforcement Zones, the zone, its Jobs, then the map screen's List button. */
    private static JobsListActivity zoneJobs(String zoneName) {
        EnforcementRegionsMenuActivity zone = openZone(zoneName);
        clickRow(zone, "Jobs");
        JobsMapActivity map = next(zone, JobsMapActivity.class);
        map.findViewById(R.id.button4).performClick();
        return next(map, JobsListActivity.class);
    }

    /** Main menu, Enforcement Zones, then the zone. */
    private static EnforcementRegionsMenuActivity openZone(String zoneName) {
        EnforcementRegionsListActivity zones = openFromMainMenu(logInToMainMenu(), "Enforcement Zones", EnforcementRegionsListActivity.class);
        waitFor(() -> text(zones.getListView()).contains(zoneName));
        assertEquals("Queen Street|3|queen-street\nVictoria Street|0|victoria-street\nApplied Permits: 2\n", text(zones.getListView()));

        clickRow(zones, zoneName);
        EnforcementRegionsMenuActivity zone = next(zones, EnforcementRegionsMenuActivity.class);
        assertTrue(zone.getTitle().toString().startsWith("Enforcement Zone - " + zoneName));
        return zone;
    }
}
