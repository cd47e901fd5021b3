package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.UserApplicationSettings;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.MainMenuActivity;
import com.syderia.enforcement.viewcontrollers.ParkingEnforcementOfficerProfilesListActivity;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.syderia.suppressions.model.FrogsManager;
import com.syderia.suppressions.model.SuppressInfringementManager;

import com.syderia.stubs.StandInDataServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric against the stand-in data server (back at its seed for each test),
 * pointed at it through the app's own Dev root URL setting, on a device with Bluetooth on and the
 * app's permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String OFFICER_EMAIL = "officer@council.example";
    public static final String OFFICER_PASSWORD = "password";

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Shared by every test in the JVM: started once on first use, then reseeded before each test
     * so no test sees another's stored tickets or frogs.
     */
    private static StandInDataServer _server;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        // The server is never stopped here; it lives until the JVM ends.
        if (_server == null) {
            _server = new StandInDataServer();
            _server.start();
        }
        _server.reseed();
        Config.Current_Environment = Environment.Dev;
        Config.setRootUrl(_server.getRootUrl());
        // Granted before any screen starts, so the app never waits on a permission answer; its
        // request intents still appear and next() passes over them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The app's settings, managers, user and chosen zone are process-wide and outlive a test:
        // start as a fresh process, logged out, with none of them left over.
        ReflectionHelpers.setStaticField(ApplicationSettings.class, "_instance", null);
        ReflectionHelpers.setStaticField(UserApplicationSettings.class, "_instance", null);
        ReflectionHelpers.setStaticField(UploadManager.class, "_currentInstance", null);
        ActivityHelper.onLogout();
        User.setCurrentUser(null);
        // A throwaway manager clears the current zone, which is process-wide rather than held by
        // the instance.
        new EnforcementRegionsManager(null).setCurrentEnforcementRegion(null);
        SuppressInfringementManager.setCurrentInstance(null);
        FrogsManager.setCurrentInstance(null);
    }

    protected static StandInDataServer server() {
        return _server;
    }

    /** Runs the main looper until the condition holds: the app's web calls finish on real threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time, because the app's web calls run on real threads
        // that the looper clock does not drive.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs main-thread work posted by those threads, such as response callbacks, before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for the app");
            try {
                // Gives the background threads time between checks; an interrupt fails the test
                // instead of being swallowed.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the given activity to start another one, then creates and resumes it. Permission
     * requests (granted up front) are passed over.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        waitFor(() -> {
            Intent started = shadowOf(from).peekNextStartedActivity();
            // Intents with no component are taken off the queue, so the loop ends only on one
            // naming an activity.
            while (started != null && started.getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
                started = shadowOf(from).peekNextStartedActivity();
            }
            return started != null;
        });
        // Consumes the intent that was peeked, so a later call on the same activity sees the one
        // after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() takes the new screen through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Starts the launcher screen and logs in with the given account; returns the screen. */
    protected static SyderiaEnforcementActivity logIn(String email, String password) {
        SyderiaEnforcementActivity login = Robolectric.buildActivity(SyderiaEnforcementActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.EmailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.PasswordEditText)).setText(password);
        login.findViewById(R.id.LoginButton).performClick();
        return login;
    }

    /** Logs in as the stand-in's officer, chooses the first profile and opens the main menu. */
    protected static MainMenuActivity logInToMainMenu() {
        return logInToMainMenu(OFFICER_EMAIL);
    }

    /** Logs in with the given stand-in account (password "password"), as logInToMainMenu(). */
    protected static MainMenuActivity logInToMainMenu(String email) {
        SyderiaEnforcementActivity login = logIn(email, OFFICER_PASSWORD);
        ParkingEnforcementOfficerProfilesListActivity profiles = next(login, ParkingEnforcementOfficerProfilesListActivity.class);
        ListView list = profiles.getListView();
        // The list has no child rows under Robolectric until populateItems lays them out.
        shadowOf(list).populateItems();
        list.getChildAt(1).performClick();
        assertTrue(profiles.isFinishing());
        // Separately built activities are not linked, so the profile screen's result code is
        // handed to the login screen by hand; the login screen then starts the main menu.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, shadowOf(profiles).getResultCode(), null);
        return next(login, MainMenuActivity.class);
    }

    // region Views and device: the app's own views found by what they show

    /** The officer's GPS fix (as last known and reported to listeners), taken at the given time. */
    protected static void standAt(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
    }

    /** Once the app has synced, clicks the main menu's entry and returns the screen it opens. */
    protected static <T extends Activity> T openFromMainMenu(MainMenuActivity menu, String entry, Class<T> screen) {
        // Rows are clicked only after this toast; showedToast also matches one shown earlier in
        // the same test.
        waitFor(() -> ShadowToast.showedToast("Successfully synchronized app"));
        clickRow(menu, entry);
        return next(menu, screen);
    }

    /** The latest dialog still showing, or with a message (R.id.textView) when asked; null if none. */
    private static Dialog latestDialog(boolean withMessage) {
        // Idles first, so dialogs dismissed by pending work no longer count as showing.
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first; dismissed dialogs stay in the shown list, hence the isShowing check.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && (!withMessage || shown.get(i).findViewById(R.id.textView) != null)) return shown.get(i);
        return null;
    }

    /** The message of the latest message dialog still showing (progress dialogs passed over), "" if none. */
    protected static String dialogText() {
        Dialog dialog = latestDialog(true);
        return dialog == null ? "" : ((TextView) dialog.findViewById(R.id.textView)).getText().toString();
    }

    /** The visible button with this text on the latest dialog still showing. */
    protected static Button dialogButton(String text) {
        Dialog dialog = latestDialog(false);
        if (dialog == null) throw new AssertionError("No dialog showing for " + text);
        return button(dialog.getWindow().getDecorView(), text);
    }

    /** The visible button with this text on the screen (list rows included). */
    protected static Button button(Activity activity, String text) {
        return button(activity.getWindow().getDecorView(), text);
    }

    private static Button button(View root, String text) {
        for (Button button : views(root, Button.class))
            if (text.equals(button.getText().toString()) && button.getVisibility() == View.VISIBLE) return button;
        // The failure lists the visible texts under the root, to show what the screen held.
        throw new AssertionError("No button " + text + " in " + texts(root));
    }

    /** The views of the type under the root, lists' rows drawn first. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        // Rows are laid out first, or a list would have no children to search.
        if (root instanceof ListView) shadowOf((ListView) root).populateItems();
        List<T> found = new ArrayList<>();
        // Pre-order: a parent is listed before its children, so results follow the view tree's
        // order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The visible texts under the view, in order. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class))
            if (view.getVisibility() == View.VISIBLE) texts.add(view.getText().toString());
        return texts;
    }

    /** The list rows' visible header texts (R.id.HeaderTextView). */
    protected static List<String> rowHeaders(Activity activity) {
        List<String> headers = new ArrayList<>();
        for (TextView header : views(activity.findViewById(android.R.id.list), TextView.class))
            if (header.getId() == R.id.HeaderTextView && header.getVisibility() == View.VISIBLE) headers.add(header.getText().toString());
        return headers;
    }

    /** The rows' visible texts, a row's parts joined by "|", rows by newlines. */
    protected static String text(ListView list) {
        shadowOf(list).populateItems();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> parts = texts(list.getChildAt(i));
            // Blank views are dropped so they leave no empty parts: "QS01", "" and "P60" join as
            // "QS01|P60".
            parts.removeIf(String::isEmpty);
            // Every row ends with a newline, a single row included, so an empty list gives "".
            text.append(String.join("|", parts)).append('\n');
        }
        return text.toString();
    }

    /** The visible view showing the text (as its text, hint or a spinner's prompt), or null. */
    protected static View find(View view, String text) {
        // An invisible view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        // A view with no hint gives the string "null" here.
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString()) || text.equals(String.valueOf(((TextView) view).getHint()))))
            return view;
        if (view instanceof Spinner && text.equals(String.valueOf(((Spinner) view).getPrompt()))) return view;
        if (view instanceof ListView) shadowOf((ListView) view).populateItems();
        // A spinner's own children, its selected item's views, are not searched; a spinner matches
        // only by its prompt.
        if (view instanceof ViewGroup && !(view instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The list's row showing the text. */
    protected static View rowWith(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        throw new AssertionError("No row shows " + text + ": " + text(list));
    }

    /** The form's text field (R.id.EditableEditText) whose hint is the label. */
    protected static EditText field(ListView form, String label) {
        for (EditText field : views(form, EditText.class))
            if (field.getId() == R.id.EditableEditText && label.equals(String.valueOf(field.getHint()))) return field;
        throw new AssertionError("No field " + label);
    }

    /**
     * Clicks the row showing the text, as a tap would: the nearest listener or check box from the
     * text up to the row, else the list's.
     */
    protected static void clickRow(ListActivity activity, String text) {
        clickRow(activity.getListView(), text);
    }

    protected static void clickRow(ListView list, String text) {
        View row = rowWith(list, text);
        View clicked = find(row, text);
        // Walks up from the matched view to the nearest one with a click listener or a check box,
        // stopping at the row.
        while (clicked != row && !clicked.hasOnClickListeners() && !(clicked instanceof CompoundButton))
            clicked = (View) clicked.getParent();
        // A listener or check box below the row, or the row's own listener, takes the click;
        // otherwise the list's item click runs.
        if (clicked != row || row.hasOnClickListeners()) clicked.performClick();
        else {
            // Child indexes count only drawn rows, so the first visible position is added: first
            // visible 5 and child 2 give position 7.
            int position = list.indexOfChild(row) + list.getFirstVisiblePosition();
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        // Runs the work the click posted before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // endregion
}
