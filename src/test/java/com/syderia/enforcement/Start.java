/*
 * Starts a GreenMail SMTP server on a free loopback port and points Config's SMTP settings at it.
 * It then launches whichever activity the manifest marks as launcher and prints the data server
 * URL, the mail port, the screen title and every visible text view.
 */
package com.syderia.enforcement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): the app in its host, Robolectric, against the stand-in data server and
 * a mail server on loopback; launches the manifest's launcher activity and prints what it shows.
 */
public class Start extends AppTestCase {

    @Test
    public void start() throws Exception {
        // Port 0 with dynamicPort lets GreenMail pick a free port, which is read back below.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.start();
        Config.setSmtpHost("127.0.0.1");
        Config.setSmtpPort(mail.getSmtp().getPort());

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is loaded by name, and setup runs it through create, start and
        // resume.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        System.out.println("Data server: " + Config.getRootUrl() + ", mail server: 127.0.0.1:" + mail.getSmtp().getPort());
        System.out.println("Screen: " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
        mail.stop();
    }

    /**
     * Walks the view tree depth first; an invisible or gone view hides its whole subtree. Any
     * TextView, buttons included, prints its class, its resource entry name when it has an id, and
     * its text.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            String name = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + view.getClass().getSimpleName() + name + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
