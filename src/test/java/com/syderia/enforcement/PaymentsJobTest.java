package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syderia.enforcement.viewcontrollers.MainMenuActivity;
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
        assertEquals(List.of("XYZ789", "JKL456"), rowTexts(zonePayments, R.id.HeaderTextView));

        PaymentsListActivity found = searchPlate(zonePayments, "xyz 789");
        assertEquals(List.of("XYZ789"), rowTexts(found, R.id.HeaderTextView));

        rows(found).get(0).performClick();
        PaymentDetailsActivity details = next(found, PaymentDetailsActivity.class);
        assertEquals("Payment - Vehicle XYZ789", details.getTitle().toString());
        List<String> shown = rowTexts(details, 0);
        assertTrue(shown.toString(), shown.containsAll(List.of("WS01", "XYZ789", "$3.00")));
    }

    @Test
    public void aPlateWithNoPaymentShowsNoMatch() {
        PaymentsListActivity found = searchPlate(openPaymentsOfZone("Victoria Street"), "ABC123");
        assertEquals(List.of("No payments found matching this criteria."), rowTexts(found, 0));
    }

    private static PaymentsListActivity openPaymentsOfZone(String zone) {
        MainMenuActivity menu = logInToMainMenu();
        clickRow(menu, "Enforcement Zones");
        EnforcementRegionsListActivity zones = next(menu, EnforcementRegionsListActivity.class);
        waitFor(() -> rowTexts(zones, 0).contains(zone));
        clickRow(zones, zone);
        EnforcementRegionsMenuActivity zoneMenu = next(zones, EnforcementRegionsMenuActivity.class);
        clickRow(zoneMenu, "Payments");
        PaymentsListActivity payments = next(zoneMenu, PaymentsListActivity.class);
        waitFor(() -> !rows(payments).isEmpty() && rows(payments).get(0).findViewById(R.id.HeaderTextView) != null);
        return payments;
    }

    /** Search footer button, then the plate typed and searched; returns the list of matches. */
    private static PaymentsListActivity searchPlate(PaymentsListActivity payments, String plate) {
        payments.findViewById(R.id.button1).performClick();
        PaymentSearchActivity search = next(payments, PaymentSearchActivity.class);
        View field = find(search.getListView(), EditText.class, null);
        ((EditText) field).setText(plate);
        find(search.getListView(), TextView.class, "Search").performClick();
        PaymentsListActivity found = next(search, PaymentsListActivity.class);
        waitFor(() -> !rows(found).isEmpty());
        return found;
    }

    private static List<View> rows(ListActivity activity) {
        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /** The text of each row (of the view with the given id in it, or of the row's first text). */
    private static List<String> rowTexts(ListActivity activity, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity)) {
            View view = id == 0 ? row : row.findViewById(id);
            collectTexts(view, texts);
        }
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
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text)))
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
        List<View> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(rows.get(i), texts);
            if (texts.contains(label)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(rows.get(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("No row " + label + " in " + rowTexts(activity, 0));
    }
}
