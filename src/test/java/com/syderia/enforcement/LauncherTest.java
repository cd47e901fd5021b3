/*
 * Checks, with no log-in and no server, that the package's launch intent from the manifest names
 * SyderiaEnforcementActivity, and that starting it with that very intent shows email and password
 * text fields and a Log In button.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherActivityFromTheManifestShowsTheLoginForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's MAIN and LAUNCHER activity; if none
        // were declared it returns null and getComponent below throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SyderiaEnforcementActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(SyderiaEnforcementActivity.class, launch).setup().get();

        assertTrue(activity.findViewById(R.id.EmailEditText) instanceof EditText);
        assertTrue(activity.findViewById(R.id.PasswordEditText) instanceof EditText);
        assertEquals("Log In", ((Button) activity.findViewById(R.id.LoginButton)).getText().toString());
    }
}
