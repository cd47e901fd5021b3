/*
 * Covers logging in from SyderiaEnforcementActivity up to the main menu against the test server
 * reset by AppTestCase: a full log-in with the remembered email, refusals, a cancelled attempt and
 * an account with alternative accounts. Refusals are read through dialogText, and startedScreen
 * checks that no screen was started.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.AlternativeAccountsActivity;
import com.syderia.enforcement.viewcontrollers.MainMenuActivity;
import com.syderia.enforcement.viewcontrollers.ParkingEnforcementOfficerProfilesListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Job 1: logging in, from the launcher screen to the main menu. */
public class LoginJobTest extends AppTestCase {

    @Test
    public void logInChoosesAProfileOpensTheMainMenuAndRemembersTheEmail() {
        MainMenuActivity menu = logInToMainMenu();

        assertEquals(OFFICER_EMAIL, User.getCurrentUser().getEmail());
        assertEquals("Stand-in City Council", User.getCurrentUser().getApplicationConfiguration().getOrganizationName());
        assertEquals("Day shift", User.getCurrentUser().getProfile().getName());
        assertTrue(!menu.isFinishing());

        // A second launcher screen, as on a later start, offers the email saved by the log-in
        // above, after a prompt item at position 0.
        SyderiaEnforcementActivity later = Robolectric.buildActivity(SyderiaEnforcementActivity.class).setup().get();
        Spinner emails = later.findViewById(R.id.EmailsSpinner);
        assertEquals("Please select an email address", emails.getAdapter().getItem(0));
        assertEquals(OFFICER_EMAIL, emails.getAdapter().getItem(1));
        later.findViewById(R.id.historyButton).performClick();
        emails.setSelection(1);
        // The test calls onWindowFocusChanged(true) by hand after picking the address, then
        // expects the email field to hold it.
        later.onWindowFocusChanged(true);
        assertEquals(OFFICER_EMAIL, ((EditText) later.findViewById(R.id.EmailEditText)).getText().toString());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyCall() {
        SyderiaEnforcementActivity login = logIn(OFFICER_EMAIL, "");

        // Read at once with no waitFor: an empty password is refused on the main thread before any
        // request.
        assertEquals("Please check your credentials and try again.", dialogText());
        assertNull(startedScreen(login));
    }

    @Test
    public void theServerRefusesAWrongPasswordAndALockedAccount() {
        SyderiaEnforcementActivity login = logIn(OFFICER_EMAIL, "wrong");
        // The server's answer arrives on another thread, so the test waits for any message dialog
        // before reading it.
        waitFor(() -> !dialogText().isEmpty());
        assertEquals("Please check your credentials and try again.", dialogText());
        assertNull(startedScreen(login));

        logIn("locked@council.example", OFFICER_PASSWORD);
        waitFor(() -> dialogText().startsWith("It appears"));
        assertEquals("It appears that your account has been locked. Please contact support to get your account enabled.", dialogText());
    }

    /** A log-in cancelled from its dialog, then tried again, takes the new answer, not the late old one. */
    @Test
    public void aCancelledLogInGivesWayToTheNextOne() {
        List<Runnable> requests = new ArrayList<>();
        // Background tasks are queued instead of run, so neither request's answer can arrive until
        // the queue is run.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        SyderiaEnforcementActivity login = logIn(OFFICER_EMAIL, "wrong");
        // Cancelling the progress dialog abandons the wrong-password attempt while its request
        // still waits in the queue.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.PasswordEditText)).setText(OFFICER_PASSWORD);
        login.findViewById(R.id.LoginButton).performClick();

        ShadowPausedAsyncTask.reset();
        // The queued requests run in order, the old wrong-password one first; the profile screen
        // must still open, so the late refusal does not win.
        requests.forEach(Runnable::run);
        next(login, ParkingEnforcementOfficerProfilesListActivity.class);
    }

    @Test
    public void anAccountWithAlternativesChoosesOneThenAProfile() {
        SyderiaEnforcementActivity login = logIn("relief@council.example", OFFICER_PASSWORD);
        AlternativeAccountsActivity accounts = next(login, AlternativeAccountsActivity.class);

        ListView list = accounts.getListView();
        shadowOf(list).populateItems();
        // Row 1 picks an alternative account, which becomes the selected account of the
        // authorization result.
        list.getChildAt(1).performClick();

        assertEquals("Alex Officer", User.getCurrentUser().getAuthorizationResult().getSelectedAlternativeAccount().getName());
        ParkingEnforcementOfficerProfilesListActivity profiles = next(accounts, ParkingEnforcementOfficerProfilesListActivity.class);
        shadowOf(profiles.getListView()).populateItems();
        // Row 2 of the profiles list, which gives the Night shift profile checked below.
        profiles.getListView().getChildAt(2).performClick();
        // The profiles screen was built on its own, so its result is handed back to the accounts
        // screen by hand before the main menu can start.
        shadowOf(accounts).receiveResult(shadowOf(accounts).getNextStartedActivityForResult().intent, shadowOf(profiles).getResultCode(), null);
        next(accounts, MainMenuActivity.class);
        assertEquals("Night shift", User.getCurrentUser().getProfile().getName());
    }

    /** The next screen the activity started, passing over the permission request. */
    private static Intent startedScreen(Activity activity) {
        // Intents without a component, such as a permission request, are skipped; null means no
        // other screen was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        while (started != null && started.getComponent() == null)
            started = shadowOf(activity).getNextStartedActivity();
        return started;
    }
}
