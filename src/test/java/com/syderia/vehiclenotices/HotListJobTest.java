/*
 * Drives the hot list screens through their own views: a search lists notices, one is viewed, and
 * a notice is added, edited and deleted; a second test checks the messages for empty required
 * fields. Each test logs in and opens "Hot List" from the main menu. The save helper fills the
 * add/edit form, waits for the given success message and checks that the form closes, and found
 * repeats a search that opens a single notice directly.
 */
package com.syderia.vehiclenotices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.syderia.enforcement.AppTestCase;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeAddEditActivity;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeListActivity;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeSearchActivity;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeViewActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class HotListJobTest extends AppTestCase {

    @Test
    public void searchListViewThenAddEditAndDeleteANotice() {
        VehicleNoticeSearchActivity search = openFromMainMenu(logInToMainMenu(), "Hot List", VehicleNoticeSearchActivity.class);
        // Searching for "1" lists STOLEN1 and then ABC123, so a partial plate is expected to match
        // any notice whose plate contains it.
        search(search, "1");
        VehicleNoticeListActivity list = next(search, VehicleNoticeListActivity.class);
        assertEquals(Arrays.asList("STOLEN1", "ABC123"), rowHeaders(list));
        list.getListView().getChildAt(0).performClick();
        VehicleNoticeViewActivity view = next(list, VehicleNoticeViewActivity.class);
        assertTrue(texts(view.getListView()).containsAll(Arrays.asList("STOLEN1", "Reported stolen")));

        button(view, "Add").performClick();
        // The plate is typed as "new 42" but is then found and shown as "NEW 42", so it is
        // expected to be stored in upper case with its space kept.
        save(next(view, VehicleNoticeAddEditActivity.class), "new 42", "Seen leaving the scene", "Successfully added new hot list item.");
        view = found(search, "NEW 42");
        assertTrue(texts(view.getListView()).containsAll(Arrays.asList("NEW 42", "Seen leaving the scene")));

        button(view, "Edit").performClick();
        // The edit removes the space from the plate and puts a non-ASCII letter in the reason,
        // which must come back unchanged in the view.
        save(next(view, VehicleNoticeAddEditActivity.class), "NEW42", "Owner warned in Māngere", "Successfully updated hot list item.");
        view = found(search, "NEW42");
        assertTrue(texts(view.getListView()).containsAll(Arrays.asList("NEW42", "Owner warned in Māngere")));

        button(view, "Delete").performClick();
        dialogButton("Yes").performClick();
        waitFor(() -> "Successfully deleted hot list item.".equals(dialogText()));
        dialogButton("Ok").performClick();
        // After the delete, searching for the same plate must give the no-results message.
        search(search, "NEW42");
        waitFor(() -> dialogText().startsWith("There were no hot list vehicles found."));
    }

    @Test
    public void emptyRequiredFieldsGiveTheCodesMessages() {
        VehicleNoticeSearchActivity search = openFromMainMenu(logInToMainMenu(), "Hot List", VehicleNoticeSearchActivity.class);
        // An empty plate is refused at once (no waitFor), before any search is made.
        search(search, "");
        assertEquals("Please enter a license plate.", dialogText());
        search(search, "NONE000");
        waitFor(() -> dialogText().startsWith("There were no hot list vehicles found."));
        // The no-results message offers to add a notice: "Yes" opens the add form with the
        // searched plate already filled in.
        dialogButton("Yes").performClick();
        VehicleNoticeAddEditActivity add = next(search, VehicleNoticeAddEditActivity.class);
        assertEquals("NONE000", views(add.getListView(), EditText.class).get(0).getText().toString());
        // With the plate NONE000 and an empty reason the reason message appears; with a blank
        // plate and the reason still empty the plate message appears, so the plate is checked
        // first and spaces alone count as empty.
        button(add, "Save").performClick();
        assertEquals("Please enter a reason.", dialogText());
        views(add.getListView(), EditText.class).get(0).setText(" ");
        button(add, "Save").performClick();
        assertEquals("Please enter a license plate.", dialogText());
    }

    /** Searches for a plate that has one notice: the search screen opens it straight away. */
    private static VehicleNoticeViewActivity found(VehicleNoticeSearchActivity search, String plate) {
        search(search, plate);
        return next(search, VehicleNoticeViewActivity.class);
    }

    private static void search(VehicleNoticeSearchActivity search, String plate) {
        views(search.getListView(), EditText.class).get(0).setText(plate);
        button(search, "Search").performClick();
    }

    private static void save(VehicleNoticeAddEditActivity addEdit, String plate, String reason, String success) {
        List<EditText> fields = views(addEdit.getListView(), EditText.class);
        fields.get(0).setText(plate);
        fields.get(1).setText(reason);
        button(addEdit, "Save").performClick();
        waitFor(() -> success.equals(dialogText()));
        dialogButton("Ok").performClick();
        assertTrue(addEdit.isFinishing());
    }
}
