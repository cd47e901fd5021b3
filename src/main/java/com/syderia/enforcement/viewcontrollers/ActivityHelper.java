/*
 * Static helpers shared by screens. They cover main-menu navigation, keyboard hiding and dialog
 * sizing, checks for Wi-Fi, network, GPS and Bluetooth with warning dialogs, required-text checks,
 * logout teardown, sending an alert email, posting a notification and a version-dependent listener
 * removal. The notifyIfHaveNo methods share one static CustomDialog field: each dismisses the
 * dialog it last showed before showing its own. Logout stops every background manager, then clears
 * their singleton instances, then clears the current user. That dialog field is the only state
 * this class keeps.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.mail.SendEmailAsyncTask;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.JobsManager;
import com.syderia.enforcement.model.ParkingTimeZonesManager;
import com.syderia.enforcement.model.StreetNamesManager;
import com.syderia.enforcement.model.SuppressionsManager;
import com.syderia.enforcement.model.TicketReasonsManager;
import com.syderia.enforcement.model.TrackingManager;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.VehicleDetailsManager;
import com.syderia.enforcement.viewmodel.CheckRequiredStringResult;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.regions.model.EnforcementRegionsManager;

import java.util.Date;

public class ActivityHelper {
    /**
     * Holds the last warning shown by a notifyIfHaveNo method, so the next warning can dismiss it
     * first. Dialogs from displayBasicCustomDialog and showSendAlertDialog are never stored here.
     */
    private static CustomDialog _customDialog;

    public static void gotoMainMenu(Activity activity) {
        // Request code 6 comes back to the calling activity's onActivityResult when the main menu
        // finishes, so the caller can tell which screen returned.
        activity.startActivityForResult(new Intent(activity, MainMenuActivity.class), 6);
    }

    public static void dismissSoftKeyboard(Activity activity, EditText editText) {
        // Dismiss the soft keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was opened. The EditText's window token picks the
        // window whose input is hidden.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showAndScaleDialog(Dialog dialog, boolean fillWidth, boolean fillHeight) {
        // Set the dialog window size
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the window's current attributes first means only width and height change. For
        // example, fillWidth true with fillHeight false gives a dialog as wide as its parent and
        // as tall as its content.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = fillWidth ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = fillHeight ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;

        // Show the dialog before setting the attributes
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public static boolean hasWifi(Context context) {
        ConnectivityManager wifi = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network's state counts here, so a phone on mobile data alone makes this
        // return false.
        NetworkInfo nwinfo = wifi.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (nwinfo.getState() == NetworkInfo.State.CONNECTED)
            return true;
        return false;
    }

    public static void notifyIfHaveNoWifi(Context context) {
        // Nothing is shown while Wi-Fi is connected. Otherwise any tracked warning is replaced by
        // a Wi-Fi prompt whose Ok button has no listener.
        if (!hasWifi(context))
        {
            // Dismiss the custom dialog if it's already showing
            if(_customDialog != null)
            {
                _customDialog.dismiss();
            }
            // Show new custom dialog
            _customDialog = new CustomDialog(context, "Oops");
            _customDialog.showTextView("Please check that you are connected to a WiFi network.");
            _customDialog.setPrimaryButton("Ok", null);
            _customDialog.show();
        }
    }

    public static boolean hasInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network may be Wi-Fi or mobile data. A null result means there is no default
        // network, which counts as offline.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected())
            return true;
        return false;
    }

    public static void notifyIfHaveNoInternet(Context context) {
        if (!hasInternet(context))
        {
            // Dismiss the custom dialog if it's already showing
            if(_customDialog != null)
            {
                // An exception from dismissing the old dialog is only logged, so the new warning
                // below is still created and shown.
                try {
                    _customDialog.dismiss();
                }catch(Exception ex)
                {
                    // The dialog view has already been destroyed
                    Log.d("CustomDialogError", "_customDialog view has been destroyed");
                }
            }
            // Show new custom dialog
            _customDialog = new CustomDialog(context, "Oops");
            _customDialog.showTextView("Please check that your mobile data or WiFi is enabled and that you are connected to a network.");
            _customDialog.setPrimaryButton("Ok", null);
            _customDialog.show();
        }
    }

    public static boolean hasGPS(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only checks that the GPS provider is switched on, not that a position fix exists. A
        // missing LocationManager counts as no GPS.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return true;
        return false;
    }

    public static void notifyIfHaveNoGPS(Context context) {
        if (!hasGPS(context))
        {
            // Dismiss the custom dialog if it's already showing
            if(_customDialog != null)
            {
                _customDialog.dismiss();
            }
            // Show new custom dialog
            _customDialog = new CustomDialog(context, "Oops");
            _customDialog.showTextView("Please check that your GPS is turned on.");
            _customDialog.setPrimaryButton("Ok", null);
            _customDialog.show();
        }
    }

    public static void notifyIfHaveNoGPSAndInternet(Context context) {
        // Warns only when GPS and the network are both off. With just one of them missing, nothing
        // is shown.
        if (!hasGPS(context) && !hasInternet(context))
        {
            // Dismiss the custom dialog if it's already showing
            if(_customDialog != null)
            {
                _customDialog.dismiss();
            }
            // Show new custom dialog
            _customDialog = new CustomDialog(context, "Oops");
            _customDialog.showTextView("Please check that your mobile data or WiFi is enabled, that you are connected to a network, and that your GPS is turned on.");
            _customDialog.setPrimaryButton("Ok", null);
            _customDialog.show();
        }
    }

    public static boolean hasBluetooth(Context context) {
        // On an emulator build this check always passes and the adapter is never read.
        if (Config.EMULATOR)
            return true;

        // A null adapter, meaning the device has no Bluetooth, is treated the same as an adapter
        // that is switched off.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            return true;
        return false;
    }

    public static void notifyIfHaveNoBluetooth(Context context) {
        if (!hasBluetooth(context))
        {
            // Dismiss the custom dialog if it's already showing
            if(_customDialog != null)
            {
                _customDialog.dismiss();
            }
            // Show new custom dialog
            _customDialog = new CustomDialog(context, "Oops");
            _customDialog.showTextView("Please check that your Bluetooth is turned on.");
            _customDialog.setPrimaryButton("Ok", null);
            _customDialog.show();
        }
    }

    /**
     * Shows a dialog naming the services that are off. Nothing is shown when all are on.
     */
    public static void notifyIfHaveNoServices(Context context) {
        // Each service is asked once, so the dialog matches one reading of all three.
        boolean gps = hasGPS(context);
        boolean internet = hasInternet(context);
        boolean bluetooth = hasBluetooth(context);
        if (gps && internet && bluetooth)
            return;
        // Dismiss the custom dialog if it's already showing
        if(_customDialog != null)
        {
            _customDialog.dismiss();
        }
        // Show new custom dialog
        _customDialog = new CustomDialog(context, "Oops");
        _customDialog.setPrimaryButton("Ok", null);
        // The seven branches cover every mix of off services, from three off down to one, so
        // exactly one message is set. For example, GPS off, network on and Bluetooth off skips the
        // first three tests and matches the GPS and Bluetooth branch.
        if(!gps && !internet && !bluetooth)
        {
            _customDialog.showTextView("Please check that your mobile data or WiFi is enabled, that you are connected to a network, and that your GPS and Bluetooth are turned on.");
        } else if (!internet && !gps)
        {
            _customDialog.showTextView("Please check that your mobile data or WiFi is enabled, that you are connected to a network, and that your GPS is turned on.");
        } else if (!internet && !bluetooth)
        {
            _customDialog.showTextView("Please check that your mobile data or WiFi is enabled, that you are connected to a network, and that your Bluetooth is turned on.");
        } else if (!gps && !bluetooth)
        {
            _customDialog.showTextView("Please check that your GPS and Bluetooth are turned on.");
        } else if (!internet)
        {
            _customDialog.showTextView("Please check that your mobile data or WiFi is enabled and that you are connected to a network.");
        } else if (!gps)
        {
            _customDialog.showTextView("Please check that your GPS is turned on.");
        } else if (!bluetooth)
        {
            _customDialog.showTextView("Please check that your Bluetooth is turned on.");
        }

        _customDialog.show();
    }

    public static CheckRequiredStringResult checkRequiredString(Context context, String text, String errorMsg) {
        // Null, empty and whitespace-only text all fail and show errorMsg in a dialog. For
        // example, "  AB12 " passes, and the result carries "AB12".
        if (text == null || text.trim().isEmpty()) {
            displayBasicCustomDialog(context, "Oops", errorMsg);
            return new CheckRequiredStringResult(false);
        }

        return new CheckRequiredStringResult(true, text.trim());
    }

    /**
     * Each manager is stopped through its current instance before any instance is cleared, since
     * clearing first would leave nothing to stop. The null checks skip managers that were never
     * started.
     */
    public static void onLogout() {
        // Stop managers
        if (JobsManager.getCurrentInstance() != null)
            JobsManager.getCurrentInstance().stop();
        if (TrackingManager.getCurrentInstance() != null)
            TrackingManager.getCurrentInstance().stop();
        if (SuppressionsManager.getCurrentInstance() != null)
            SuppressionsManager.getCurrentInstance().stop();
        if (TicketReasonsManager.getCurrentInstance() != null)
            TicketReasonsManager.getCurrentInstance().stop();
        if (StreetNamesManager.getCurrentInstance() != null)
            StreetNamesManager.getCurrentInstance().stop();
        if (VehicleDetailsManager.getCurrentInstance() != null)
            VehicleDetailsManager.getCurrentInstance().stop();
        // UploadManager is the only one stopped with an argument, passed here as true.
        if (UploadManager.getCurrentInstance() != null)
            UploadManager.getCurrentInstance().stop(true);
        if (ParkingTimeZonesManager.getCurrentInstance() != null)
            ParkingTimeZonesManager.getCurrentInstance().stop();
        if (EnforcementRegionsManager.getCurrentInstance() != null)
            EnforcementRegionsManager.getCurrentInstance().stop();

        // Remove singleton instances
        JobsManager.setCurrentInstance(null);
        TrackingManager.setCurrentInstance(null);
        SuppressionsManager.setCurrentInstance(null);
        TicketReasonsManager.setCurrentInstance(null);
        StreetNamesManager.setCurrentInstance(null);
        VehicleDetailsManager.setCurrentInstance(null);
        UploadManager.setCurrentInstance(null);
        ParkingTimeZonesManager.setCurrentInstance(null);
        EnforcementRegionsManager.setCurrentInstance(null);

        // Clear logged on user
        if (User.getCurrentUser() != null)
            User.getCurrentUser().clear();
    }

    public static void setupAlertDialogButtons(AlertDialog.Builder builder, String text1, DialogInterface.OnClickListener listener1, String text2, DialogInterface.OnClickListener listener2) {
        // Callers pass the buttons as text1 then text2. Above API 15 text2 becomes the positive
        // button and text1 the negative; at API 15 and below the mapping is direct.
        if (Build.VERSION.SDK_INT > 15) {
            // Above API 15 the two buttons are assigned the other way round
            builder.setPositiveButton(text2, listener2);
            builder.setNegativeButton(text1, listener1);
        } else {
            builder.setPositiveButton(text1, listener1);
            builder.setNegativeButton(text2, listener2);
        }
    }

    public static void displayBasicCustomDialog(Context context, String headerText, String message)
    {
        // This dialog is not kept in _customDialog, so a later warning will not dismiss it.
        final CustomDialog customDialog = new CustomDialog(context, headerText);
        customDialog.showTextView(message);
        customDialog.setPrimaryButton("Ok", null);
        // A failure in show is logged rather than thrown, so callers such as checkRequiredString
        // still get their result.
        try
        {
            customDialog.show();
        } catch(Exception ex)
        {
            Log.e("CreateBasicWaitDialog", "Custom dialog could not be created ex: " + ex);
        }
    }

    public static void displayErrorDialog(Context context, String errorMsg)
    {
        // Same as a basic dialog with the fixed "Oops" header used by the other warnings here.
        displayBasicCustomDialog(context, "Oops", errorMsg);
    }

    public static void showSendAlertDialog(Context context)
    {
        final CustomDialog customDialog = new CustomDialog(context, "Send Alert?");
        customDialog.showTextView("Are you sure you want to send an alert?");
        customDialog.showEditText("Details", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Yes closes the dialog, then reads the user's location and typed notes and sends an
        // email. Its body has four lines: time, officer email, coordinates and notes.
        customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                Location location = User.getCurrentUser().getLocation();
                // Coordinates print with six decimals, so a latitude of -36.84846 appears as
                // -36.848460. "N/A" is passed as the time default.
                SendEmailAsyncTask sendEmailAsyncTask = new SendEmailAsyncTask("URGENT! Enforcement Assistance Required",
                        String.format("%s\nOfficer: %s\nLocation: %.6f, %.6f\nNotes: %s",
                                Constants.getLongTimeWithSecsFormatOrDefault(new Date(), "N/A"),
                                User.getCurrentUser().getEmail(),
                                location.getLatitude(), location.getLongitude(),
                                customDialog.getEditText().getText().toString()));
                sendEmailAsyncTask.execute();
                // The toast is shown right after execute is called, with no check here of whether
                // the email went out.
                Toast.makeText(context, "Alert Sent", Toast.LENGTH_SHORT).show();
            }
        });
        // No has no listener, so choosing it sends nothing.
        customDialog.showSecondaryButton("No", null);
        customDialog.show();
    }

    public static void displayNotification(Context context) {
        // Don't display if the user is on a job
        if (User.getCurrentUser().getCurrentJob() == null) {
            Log.d("AcitivtyHelper.displayNotification", "Tick");

            Intent resultIntent = new Intent(context, NotificationActivity.class);
            // The activity is started here straight away, before the notification is built and
            // whether or not it is ever tapped.
            context.startActivity(resultIntent);
            // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this activity and request
            // code 0, so the notification carries the newly built intent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // The vibrate pattern waits 100 ms, vibrates 200 ms, pauses 100 ms, then vibrates 500
            // ms. The sound is an app resource addressed by its numeric id.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.icon)
                            .setContentIntent(resultPendingIntent)
                            .setContentTitle("Information")
                            .setContentText("New infringements found.")
                            .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131427348"))
                            .setVibrate(new long[] { 100, 200, 100, 500 });
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1 is fixed, so each call replaces the previous notification instead of adding
            // another.
            mNotificationManager.notify(1, mBuilder.build());
        } else {
            Log.d("User currently tasking job", "tick");
        }
    }

    /**
     * JELLY_BEAN is API 16, where removeOnGlobalLayoutListener was added. Older versions only have
     * removeGlobalOnLayoutListener, which performs the same removal.
     */
    public static void removeOnGlobalLayoutListenerVersioned(ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener);
        else
            viewTreeObserver.removeGlobalOnLayoutListener(onGlobalLayoutListener);
    }
}
