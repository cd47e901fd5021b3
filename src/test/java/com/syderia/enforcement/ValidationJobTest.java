/*
 * Logs in near the seeded frogs and opens Validation, waiting for "8 frogs found". It then applies
 * suppressions to a space named by its bay. chooseSuppression goes through the suppressions screen
 * and resumes validation by hand, so validation takes the choice. typeSpace writes the bay name
 * into the first row of the list. One test checks the suppression the server stored on frog f-2.
 * The other checks the messages for a missing frog, a missing reason, and a suppression refused
 * for the space.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syderia.suppressions.viewcontrollers.SuppressionsActivity;
import com.syderia.suppressions.viewcontrollers.ValidateActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Validation (pre-parking): the frogs near the officer load, a suppression is chosen from the
 * suppressions screen and applied to a space, and the stand-in stores it.
 */
public class ValidationJobTest extends AppTestCase {

    @Before
    public void standNearTheFrogs() {
        // Reuses JobsJobTest's set-up for the officer's position before each test.
        new JobsJobTest().standNearTheFrogs();
    }

    @Test
    public void suppressASpaceFromValidation() throws Exception {
        ValidateActivity validate = openValidation();
        chooseSuppression(validate, "Mobility permit displayed");
        // The chosen suppression's name ends the text of the validation list.
        assertTrue(text(rows(validate)).endsWith("Mobility permit displayed\n"));
        typeSpace(validate, "QS02");
        validate.findViewById(R.id.saveButton).performClick();

        waitFor(() -> "Successfully suppressed frog.".equals(dialogText()));
        // The suppression for QS02 is stored on frog f-2, with its id and its name as Reason.
        JSONObject suppression = JobsJobTest.storedFrog("f-2").getJSONObject("Suppression");
        assertEquals("sup-mobility", suppression.getString("SuppressionId"));
        assertEquals("Mobility permit displayed", suppression.getString("Reason"));
    }

    @Test
    public void aSpaceAndASuppressionAreRequiredAndAnEmptySpaceTakesOnlyPreAppliedOnes() throws Exception {
        ValidateActivity validate = openValidation();
        // Saving with nothing filled in asks for a frog first.
        validate.findViewById(R.id.saveButton).performClick();
        assertEquals("Please select a frog.", dialogText());

        // A suppression that asks for a reason is not taken without one
        clickRow(rows(validate), "Suppression Reason");
        SuppressionsActivity suppressions = next(validate, SuppressionsActivity.class);
        clickRow(suppressions, "Driver returning");
        // Done with no reason typed leaves the suppressions screen open, so Driver returning is
        // not taken.
        ShadowDialog.getLatestDialog().findViewById(R.id.DoneButton).performClick();
        assertFalse(suppressions.isFinishing());

        typeSpace(validate, "VS01");
        validate.findViewById(R.id.saveButton).performClick();
        assertEquals("Please select a suppression reason.", dialogText());

        // The space is cleared before Driver returning is chosen, then set to VS01 again. This
        // order leads to the refusal below, and frog f-5 stays without a suppression.
        typeSpace(validate, "");
        chooseSuppression(validate, "Driver returning");
        typeSpace(validate, "VS01");
        validate.findViewById(R.id.saveButton).performClick();
        assertEquals("Sorry, you cannot apply this suppression right now. Please select another.", dialogText());
        assertTrue(JobsJobTest.storedFrog("f-5").isNull("Suppression"));
    }

    private static ValidateActivity openValidation() {
        ValidateActivity validate = openFromMainMenu(logInToMainMenu(), "Validation", ValidateActivity.class);
        TextView frogs = validate.findViewById(R.id.frogsTextView);
        // Frog loading is asynchronous, so the test polls for the exact count text.
        waitFor(() -> frogs.getText().toString().equals("8 frogs found"));
        return validate;
    }

    /**
     * The Suppression Reason row opens the suppressions screen, which lists every suppression;
     * choosing one (with a reason typed where it asks for one) returns to validation.
     */
    private static void chooseSuppression(ValidateActivity validate, String suppression) {
        clickRow(rows(validate), "Suppression Reason");
        SuppressionsActivity suppressions = next(validate, SuppressionsActivity.class);
        // Each call also checks the full list: one "name|duration" line per suppression, in this
        // order.
        assertEquals("Loading goods|Suppress for 15m 0s\nMobility permit displayed|Suppress for entire occupation\n"
                + "Driver returning|Suppress for 10m 0s of occupation\n", text(suppressions.getListView()));
        clickRow(suppressions, suppression);
        // A suppression that asks for a reason keeps the screen open and shows a details dialog.
        // The reason is filled and Done pressed before the finish check.
        if (!suppressions.isFinishing()) {
            Dialog details = ShadowDialog.getLatestDialog();
            ((EditText) details.findViewById(R.id.SuppressionReasonEditText)).setText("Back in two minutes");
            details.findViewById(R.id.DoneButton).performClick();
        }
        assertTrue(suppressions.isFinishing());
        // Validation is resumed by hand so it reads the choice made on the finished suppressions
        // screen.
        new Instrumentation().callActivityOnResume(validate);
    }

    private static ListView rows(ValidateActivity validate) {
        return validate.findViewById(R.id.listView);
    }

    private static void typeSpace(ValidateActivity validate, String bayName) {
        ListView rows = rows(validate);
        // populateItems lays the rows out, so that getChildAt(0) exists before the bay name is
        // written.
        shadowOf(rows).populateItems();
        ((EditText) rows.getChildAt(0).findViewById(R.id.EditableEditText)).setText(bayName);
    }
}
