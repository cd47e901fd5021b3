/*
 * Robolectric tests that start a local GreenMail SMTP server and point Config at it. They check
 * that a volume-down press on the main menu opens the alert dialog, and that its Yes button mails
 * the officer, position and notes. The login screen and the Release environment show no dialog.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.syderia.enforcement.viewcontrollers.MainMenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import javax.mail.internet.MimeMessage;

/** Job 17: in Dev builds a volume key sends an alert e-mail with the officer and position. */
public class AlertMailJobTest extends AppTestCase {

    private GreenMail _mail;

    @Before
    public void startTheMailServer() {
        // Port 0 with dynamicPort lets the server take a free port, which is read back below, so
        // the test needs no fixed port.
        _mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        _mail.start();
        Config.setSmtpHost("127.0.0.1");
        Config.setSmtpPort(_mail.getSmtp().getPort());
    }

    @After
    public void stopTheMailServer() {
        _mail.stop();
    }

    @Test
    public void aVolumeKeyOnTheMainMenuSendsTheAlertMail() throws Exception {
        // Sets the reported position; the body must show these coordinates to six decimals.
        standAt(-36.850123, 174.760456, System.currentTimeMillis());
        MainMenuActivity menu = logInToMainMenu();

        pressVolumeKey(menu);
        Dialog alert = ShadowDialog.getLatestDialog();
        ((EditText) alert.findViewById(R.id.editText)).setText("Driver is aggressive");
        Button yes = alert.findViewById(R.id.button2);
        assertEquals("Yes", yes.getText().toString());
        yes.performClick();
        assertEquals("Alert Sent", ShadowToast.getTextOfLatestToast());

        // The mail goes out on a background task, so the test waits up to 15 seconds for one
        // message instead of reading at once.
        assertTrue(_mail.waitForIncomingEmail(15000, 1));
        MimeMessage mail = _mail.getReceivedMessages()[0];
        assertEquals("URGENT! Enforcement Assistance Required", mail.getSubject());
        assertEquals(Config.getAlertEmailRecipient(), mail.getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body, body.contains("Officer: " + OFFICER_EMAIL));
        assertTrue(body, body.contains("Location: -36.850123, 174.760456"));
        assertTrue(body, body.contains("Notes: Driver is aggressive"));
    }

    @Test
    public void theLoginScreenAndNonDevBuildsShowNoAlert() {
        SyderiaEnforcementActivity login = Robolectric.buildActivity(SyderiaEnforcementActivity.class).setup().get();
        pressVolumeKey(login);
        assertNull(ShadowDialog.getLatestDialog());

        MainMenuActivity menu = logInToMainMenu();
        // Keeps whatever dialog logging in left, so assertSame below proves the key press opened
        // no new one.
        Dialog shown = ShadowDialog.getLatestDialog();
        // Release only around the key press, then back to Dev before the assertion, so later tests
        // still run as Dev.
        Config.Current_Environment = Environment.Release;
        pressVolumeKey(menu);
        Config.Current_Environment = Environment.Dev;
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    private static void pressVolumeKey(Activity activity) {
        // Dispatches a full press, down then up, through the activity's key handling.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
    }
}
