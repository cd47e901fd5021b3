/*
 * Logs in, opens Enforcement Zones, picks a zone and its Payments row, then searches that zone's
 * payments by plate through the search screen and checks the rows each list shows. The rows helper
 * makes the ListView build its child views first, so waits and clicks can look at real rows.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syderia.enforcement.viewcontrollers.PaymentDetailsActivity;
import com.syderia.enforcement.viewcontrollers.PaymentSearchActivity;
import com.syderia.enforcement.viewcontrollers.PaymentsListActivity;
import com.syderia.regions.viewcontrollers.EnforcementRegionsListActivity;
import com.syderia.regions.viewcontrollers.EnforcementRegionsMenuActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 8: a zone's payments, searched by plate, listed and opened, answered by GetPayments out of
 * the stand-in's data.
 */
public class PaymentsJobTest extends AppTestCase {

    @Test
    public void searchPaymentsOfAZoneByPlateAndOpenOne() {
        PaymentsListActivity zonePayments = openPaymentsOfZone("Victoria Street");
        // Both plates of Victoria Street, in the list's order.
        assertEquals(List.of("XYZ789", "JKL456"), rowHeaders(zonePayments));

        // Typed in lower case with a space, the plate still finds XYZ789 alone.
        PaymentsListActivity found = searchPlate(zonePayments, "xyz 789");
        assertEquals(List.of("XYZ789"), rowHeaders(found));

        rows(found).get(0).performClick();
        PaymentDetailsActivity details = next(found, PaymentDetailsActivity.class);
        assertEquals("Payment - Vehicle XYZ789", details.getTitle().toString());
        List<String> shown = texts(details.getListView());
        // The whole shown list goes into the failure message.
        assertTrue(shown.toString(), shown.containsAll(List.of("WS01", "XYZ789", "$3.00")));
    }

    @Test
    public void aPlateWithNoPaymentShowsNoMatch() {
        PaymentsListActivity found = searchPlate(openPaymentsOfZone("Victoria Street"), "ABC123");
        // No match gives a single row holding the message, not an empty list.
        assertEquals(List.of("No payments found matching this criteria."), texts(found.getListView()));
    }

    private static PaymentsListActivity openPaymentsOfZone(String zone) {
        EnforcementRegionsListActivity zones = openFromMainMenu(logInToMainMenu(), "Enforcement Zones", EnforcementRegionsListActivity.class);
        // Zones arrive after the screen opens, so the click waits for the named row.
        waitFor(() -> texts(zones.getListView()).contains(zone));
        clickRow(zones, zone);
        EnforcementRegionsMenuActivity zoneMenu = next(zones, EnforcementRegionsMenuActivity.class);
        clickRow(zoneMenu, "Payments");
        PaymentsListActivity payments = next(zoneMenu, PaymentsListActivity.class);
        // Ready once there is a first row and it holds a HeaderTextView.
        waitFor(() -> !rows(payments).isEmpty() && rows(payments).get(0).findViewById(R.id.HeaderTextView) != null);
        return payments;
    }

    /** Search footer button, then the plate typed and searched; returns the list of matches. */
    private static PaymentsListActivity searchPlate(PaymentsListActivity payments, String plate) {
        payments.findViewById(R.id.button1).performClick();
        PaymentSearchActivity search = next(payments, PaymentSearchActivity.class);
        // The plate goes into the first EditText in the search list.
        views(search.getListView(), EditText.class).get(0).setText(plate);
        find(search.getListView(), "Search").performClick();
        PaymentsListActivity found = next(search, PaymentsListActivity.class);
        waitFor(() -> !rows(found).isEmpty());
        return found;
    }

    private static List<View> rows(ListActivity activity) {
        ListView list = activity.getListView();
        // populateItems has the ListView create its children from the adapter; without it
        // getChildCount can stay at zero.
        shadowOf(list).populateItems();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }
}
