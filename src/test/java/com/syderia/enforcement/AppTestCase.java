package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.util.ReflectionHelpers;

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

    private static StandInDataServer _server;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        if (_server == null) {
            _server = new StandInDataServer();
            _server.start();
        }
        _server.reseed();
        Config.Current_Environment = Environment.Dev;
        Config.setRootUrl(_server.getRootUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The app's settings, managers, user and chosen zone are process-wide and outlive a test:
        // start as a fresh process, logged out, with none of them left over.
        ReflectionHelpers.setStaticField(ApplicationSettings.class, "_instance", null);
        ReflectionHelpers.setStaticField(UserApplicationSettings.class, "_instance", null);
        ReflectionHelpers.setStaticField(UploadManager.class, "_currentInstance", null);
        ActivityHelper.onLogout();
        User.setCurrentUser(null);
        new EnforcementRegionsManager(null).setCurrentEnforcementRegion(null);
        SuppressInfringementManager.setCurrentInstance(null);
        FrogsManager.setCurrentInstance(null);
    }

    protected static StandInDataServer server() {
        return _server;
    }

    /** Runs the main looper until the condition holds: the app's web calls finish on real threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for the app");
            try {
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
            while (started != null && started.getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
                started = shadowOf(from).peekNextStartedActivity();
            }
            return started != null;
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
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
        SyderiaEnforcementActivity login = logIn(OFFICER_EMAIL, OFFICER_PASSWORD);
        ParkingEnforcementOfficerProfilesListActivity profiles = next(login, ParkingEnforcementOfficerProfilesListActivity.class);
        ListView list = profiles.getListView();
        shadowOf(list).populateItems();
        list.getChildAt(1).performClick();
        assertTrue(profiles.isFinishing());
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, shadowOf(profiles).getResultCode(), null);
        return next(login, MainMenuActivity.class);
    }
}
