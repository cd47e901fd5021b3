/*
 * Builds a read-only settings and diagnostics screen listing device capabilities, app and session
 * details, counts of data cached by the shared manager singletons, and photo, video and printer
 * settings from the current user's configuration. loadDetails rebuilds the row list and rebinds
 * the adapter from onCreate, from onResume and after each night-mode toggle. The footer's "Set
 * Profile" button starts a profile fetch on the shared ParkingEnforcementOfficerProfilesManager,
 * with this activity registered as listener. The fetch result arrives in onSuccessfulGet or
 * onFailedGet, which close the waiting dialog and either open the profile list or show an error.
 * onPause closes the dialog and unregisters the listener.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.ParkingEnforcementOfficerProfilesManager;
import com.syderia.enforcement.model.ParkingEnforcementOfficerProfilesManagerListener;
import com.syderia.enforcement.model.StreetNamesManager;
import com.syderia.enforcement.model.SuppressionsManager;
import com.syderia.enforcement.model.TicketReasonsManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.UserApplicationSettings;
import com.syderia.enforcement.model.VehicleDetailsManager;
import com.syderia.enforcement.model.VehicleType;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the shared profiles manager, so profile fetch results are delivered
 * straight back to this screen.
 */
public class SettingsActivity extends BaseListActivity implements ParkingEnforcementOfficerProfilesManagerListener {
    /**
     * One list, cleared and refilled on every rebuild, backs every adapter this activity creates.
     */
    private List<RowItem> _rowItems = new ArrayList<RowItem>();

    /**
     * Holds the most recent waiting dialog from showProfiles, and stays null until the first
     * fetch. It is dismissed on pause and in both fetch callbacks.
     */
    private ProgressDialog _waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The _canContinue flag comes from the base activity, and rows are only built while it is
        // set.
        if (_canContinue) {
            loadDetails();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Android calls onResume right after onCreate on first launch, so the list is built twice
        // then. Clearing the list at the start of loadDetails keeps rows from appearing twice.
        if (_canContinue) {
            loadDetails();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes any open waiting dialog so it does not outlive the visible activity.
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        // Unregisters from the shared manager so a fetch that finishes while paused does not call
        // back into this screen. showProfiles registers the listener again on the next fetch.
        if (ParkingEnforcementOfficerProfilesManager.getCurrentInstance() != null) {
            ParkingEnforcementOfficerProfilesManager.getCurrentInstance().removeParkingEnforcementOfficerProfilesManagerListener(this);
        }
    }

    @Override
    public void onSuccessfulGet(ParkingEnforcementOfficerProfilesManager profilesManager) {
        // The fetch is over, so the spinner goes away before the next screen or dialog appears.
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        // The threshold depends on whether the default profile may be used. With it allowed, one
        // profile is treated as none, so 1 profile shows the dialog and 2 opens the list. Without
        // it, only an empty list blocks. A null list always shows the dialog.
        if (profilesManager.getPeoProfiles() == null
                || (User.getCurrentUser().getAuthorizationResult().getCanUseDefaultEnforcementProfile() && profilesManager.getPeoProfiles().size() <= 1)
                || (!User.getCurrentUser().getAuthorizationResult().getCanUseDefaultEnforcementProfile() && profilesManager.getPeoProfiles().size() <= 0)) {
            ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please add some profiles on the website.");
        } else {
            startActivity(new Intent(this, ParkingEnforcementOfficerProfilesListActivity.class));
        }
    }

    @Override
    public void onFailedGet(ParkingEnforcementOfficerProfilesManager profilesManager) {
        // As in the success path, the dialog is closed before the error is reported.
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        // Only an error message is shown. The user can press "Set Profile" again to retry.
        ActivityHelper.displayBasicCustomDialog(this, "Oops", "There was a problem retrieving the enforcement app profiles. Please try again.");
    }

    private void loadDetails() {
        // Both footer buttons are set again with fresh listeners on each rebuild.
        showFooterButton1("Set Profile", onSetProfileButtonClicked());
        showFooterButton2("Toggle Night Mode", onToggleNightModeClicked());

        // Clearing first makes each rebuild start from an empty list, because loadDetails runs on
        // create, resume and toggle.
        _rowItems.clear();

        // A one-argument RowItem starts each section, and the two-argument rows under it are label
        // and value pairs.
        _rowItems.add(new RowItem("System Details"));

        // Each section has its own try block. If a section throws, its remaining rows are skipped
        // but rows already added stay, and later sections and the adapter binding still run.
        try {
            _rowItems.add(new RowItem("Device Model", android.os.Build.MODEL));
            _rowItems.add(new RowItem("Android Version", android.os.Build.VERSION.RELEASE));
            // getLongYesNo turns each boolean capability check into display text.
            _rowItems.add(new RowItem("Connection", Constants.getLongYesNo(ActivityHelper.hasInternet(this))));
            _rowItems.add(new RowItem("GPS", Constants.getLongYesNo(ActivityHelper.hasGPS(this))));
            _rowItems.add(new RowItem("Bluetooth", Constants.getLongYesNo(ActivityHelper.hasBluetooth(this))));

            // NfcAdapter.getDefaultAdapter returns null on devices without NFC hardware, so null
            // means "not compatible". The same null test then picks between the enabled state and
            // "N/A".
            _rowItems.add(new RowItem("NFC Compatible Device", Constants.getLongYesNo(NfcAdapter.getDefaultAdapter(this) != null)));
            if (NfcAdapter.getDefaultAdapter(this) != null) {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
                _rowItems.add(new RowItem("NFC Enabled", Constants.getLongYesNo(nfcAdapter.isEnabled())));
            } else {
                _rowItems.add(new RowItem("NFC Enabled", "N/A"));
            }

            _rowItems.add(new RowItem("Night Mode Enabled", Constants.getLongYesNo(ApplicationSettings.getApplicationSettings().getUsesNightMode())));
        } catch (Exception e) {
        }

        _rowItems.add(new RowItem("App Details"));

        try {
            // Passing 0 as flags asks for the basic package info only, which is enough to read
            // versionName for the release number.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appVersion = packageInfo.versionName;

            _rowItems.add(new RowItem("Release Type", Config.Current_Environment.toString()));
            _rowItems.add(new RowItem("Release Number", appVersion));
            _rowItems.add(new RowItem("Web Url", Config.getRootUrl()));

            if (User.getCurrentUser() == null) {
                _rowItems.add(new RowItem("Organization", "UNK"));
                _rowItems.add(new RowItem("User", "UNK"));
                _rowItems.add(new RowItem("App Type", "UNK"));
                _rowItems.add(new RowItem("Session Expiry", "UNK"));
                _rowItems.add(new RowItem("Current Account", "UNK"));
                _rowItems.add(new RowItem("Current Profile", "UNK"));

                if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
                    _rowItems.add(new RowItem("Multiple Ticket Reasons", "UNK"));
                    _rowItems.add(new RowItem("Location Name Selection", "UNK"));
                    _rowItems.add(new RowItem("Vehicle Color Selection", "UNK"));
                    _rowItems.add(new RowItem("Uses Ticket Block Number", "UNK"));
                    _rowItems.add(new RowItem("Ticket Displays Current Location", "UNK"));
                    _rowItems.add(new RowItem("Can Override Frog Ticket Reason", "UNK"));
                    _rowItems.add(new RowItem("WOF Selection", "UNK"));
                    _rowItems.add(new RowItem("Rego Selection", "UNK"));
                    _rowItems.add(new RowItem("Can Issue Warning Tickets", "UNK"));
                    _rowItems.add(new RowItem("Can Issue General Tickets", "UNK"));
                    _rowItems.add(new RowItem("Can Get General Jobs", "UNK"));
                    _rowItems.add(new RowItem("Can View General Hot List Items", "UNK"));
                    _rowItems.add(new RowItem("Permit Management Enabled", "UNK"));
                    _rowItems.add(new RowItem("Can View General Permits", "UNK"));
                    _rowItems.add(new RowItem("Ticket Displays Due Date", "UNK"));
                    _rowItems.add(new RowItem("Days Until Payment Due", "UNK"));
                    _rowItems.add(new RowItem("Can View General Suppressions", "UNK"));
                }

                _rowItems.add(new RowItem("Can Alter Hot List", "UNK"));
            } else {
                _rowItems.add(new RowItem("Organization", User.getCurrentUser().getAuthorizationResult().getApplicationConfiguration().getOrganizationName()));
                _rowItems.add(new RowItem("User", User.getCurrentUser().getEmail()));
                // Restricted users are labelled "Restricted", and the same flag hides most
                // configuration rows below.
                _rowItems.add(new RowItem("App Type", User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication() ? "Restricted" : "Full"));
                // The session expiry is formatted as a long time, with "UNK" as the fallback given
                // to the formatter.
                _rowItems.add(new RowItem("Session Expiry", Constants.getLongTimeFormatOrDefault(User.getCurrentUser().getAuthorizationResult().getExpiresOn(), "UNK")));
                // Shows "N/A" when the alternative-account list is null or empty, or when no
                // account is selected. Otherwise it shows the selected account's name.
                _rowItems.add(new RowItem("Current Account", User.getCurrentUser().getAuthorizationResult().getAlternativeAccounts() == null || User.getCurrentUser().getAuthorizationResult().getAlternativeAccounts().isEmpty() || User.getCurrentUser().getAuthorizationResult().getSelectedAlternativeAccount() == null ? "N/A" : User.getCurrentUser().getAuthorizationResult().getSelectedAlternativeAccount().getName()));
                _rowItems.add(new RowItem("Current Profile", User.getCurrentUser().getProfile() == null ? "N/A" : User.getCurrentUser().getProfile().getName()));

                // Restricted users see only the shared rows, so this block of ticketing and
                // feature flags appears only in the full app.
                if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
                    _rowItems.add(new RowItem("Multiple Ticket Reasons", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getTicketCanHaveMultipleTicketReasons())));
                    _rowItems.add(new RowItem("Location Name Selection", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getTicketHasStreetNameSelection())));
                    _rowItems.add(new RowItem("Vehicle Color Selection", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getTicketHasVehicleColorSelection())));
                    _rowItems.add(new RowItem("Uses Ticket Block Number", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getTicketUsesTicketBlockNumber())));
                    _rowItems.add(new RowItem("Ticket Displays Current Location", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysPEOLocation())));
                    _rowItems.add(new RowItem("Can Override Frog Ticket Reason", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getCanOverrideFrogTicketReason())));
                    _rowItems.add(new RowItem("WOF Selection", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getTicketHasWofSelectorEnabled())));
                    _rowItems.add(new RowItem("Rego Selection", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getTicketHasRegistrationSelectorEnabled())));
                    _rowItems.add(new RowItem("Can Issue Warning Tickets", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getCanIssueWarningTickets())));
                    _rowItems.add(new RowItem("Can Issue General Tickets", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getCanIssueGeneralTickets())));
                    _rowItems.add(new RowItem("Can Get General Jobs", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getCanGetGeneralJobs())));
                    _rowItems.add(new RowItem("Can View General Hot List Items", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getCanViewGeneralVehicleNotices())));
                    _rowItems.add(new RowItem("Permit Management Enabled", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getPermitManagementEnabled())));
                    _rowItems.add(new RowItem("Can View General Permits", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getCanViewGeneralPermits())));
                    _rowItems.add(new RowItem("Ticket Displays Due Date", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysDueDate())));
                    // The day count only matters when tickets print a due date. With that flag off
                    // the row shows "N/A"; with it on and 14 configured days it shows "14".
                    _rowItems.add(new RowItem("Days Until Payment Due", User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysDueDate() ? String.valueOf(User.getCurrentUser().getApplicationConfiguration().getDaysUntilPaymentDue()) : "N/A"));
                    _rowItems.add(new RowItem("Can Apply Pre-Parking Validation", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getCanApplyPreParkingValidation())));
                }

                // Added for both restricted and full users, after the optional block.
                _rowItems.add(new RowItem("Can Alter Hot List", Constants.getLongYesNo(User.getCurrentUser().getApplicationConfiguration().getCanAlterHotList())));
            }
        } catch (Exception e) {
        }

        // This section reports how much reference data each shared manager holds.
        _rowItems.add(new RowItem("App Data"));

        try {
            if (User.getCurrentUser() == null) {
                if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
                    _rowItems.add(new RowItem("Ticket Reasons", "UNK"));
                }

                _rowItems.add(new RowItem("Suppressions", "UNK"));

                if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
                    _rowItems.add(new RowItem("Frog Ticket Reasons", "UNK"));

                    if (User.getCurrentUser().getApplicationConfiguration().getTicketHasStreetNameSelection()) {
                        _rowItems.add(new RowItem("Location Names", "UNK"));
                    }

                    _rowItems.add(new RowItem("Vehicle Types", "UNK"));
                    _rowItems.add(new RowItem("Vehicle Brands", "UNK"));
                    _rowItems.add(new RowItem("Vehicle Colors", "UNK"));
                    _rowItems.add(new RowItem("Warning Message", "UNK"));
                }

                _rowItems.add(new RowItem("Default Ticket Value", "UNK"));
                _rowItems.add(new RowItem("Default Time to Suppress When Ticketed", "UNK"));
                _rowItems.add(new RowItem("Default Vehicle Type", "UNK"));
                _rowItems.add(new RowItem("Profiles", "UNK"));
            } else {
                // Each count shows "Loading..." until its manager reports a successful server
                // contact, then the size of the cached list. A missing manager instance throws
                // here, and the catch below prints the stack trace and ends this section.
                if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
                    _rowItems.add(new RowItem("Ticket Reasons", !TicketReasonsManager.getCurrentInstance().hasSuccessfullyContactedServer() ? "Loading..." : String.valueOf(TicketReasonsManager.getCurrentInstance().getTicketReasons().size())));
                }

                _rowItems.add(new RowItem("Suppressions", !SuppressionsManager.getCurrentInstance().hasSuccessfullyContactedServer() ? "Loading..." : String.valueOf(SuppressionsManager.getCurrentInstance().getSuppressions().size())));

                if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
                    // Frog ticket reasons come from the same ticket-reasons manager as ticket
                    // reasons, so one contact flag governs both rows.
                    _rowItems.add(new RowItem("Frog Ticket Reasons", !TicketReasonsManager.getCurrentInstance().hasSuccessfullyContactedServer() ? "Loading..." : String.valueOf(TicketReasonsManager.getCurrentInstance().getJobTicketReasons().size())));

                    // The location-name row exists only when street-name selection is configured.
                    // The null argument to getStreetNames is passed through as given.
                    if (User.getCurrentUser().getApplicationConfiguration().getTicketHasStreetNameSelection()) {
                        _rowItems.add(new RowItem("Location Names", !StreetNamesManager.getCurrentInstance().hasSuccessfullyContactedServer() ? "Loading..." : String.valueOf(StreetNamesManager.getCurrentInstance().getStreetNames(null).size())));
                    }
                    // Vehicle types and colours show one less than the list size, so 6 cached
                    // types display as "5". Brands show the full size.
                    _rowItems.add(new RowItem("Vehicle Types", !VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer() ? "Loading..." : String.valueOf(VehicleDetailsManager.getCurrentInstance().getVehicleTypes().size() - 1)));
                    _rowItems.add(new RowItem("Vehicle Brands", !VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer() ? "Loading..." : String.valueOf(VehicleDetailsManager.getCurrentInstance().getVehicleBrands().size())));
                    _rowItems.add(new RowItem("Vehicle Colors", !VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer() ? "Loading..." : String.valueOf(VehicleDetailsManager.getCurrentInstance().getVehicleColors().size() - 1)));
                    _rowItems.add(new RowItem("Warning Message", User.getCurrentUser().getApplicationConfiguration().getWarningMessage()));
                }

                _rowItems.add(new RowItem("Default Ticket Value", User.getCurrentUser().getApplicationConfiguration().getDefaultValueOfTicketString()));
                _rowItems.add(new RowItem("Default Time to Suppress", Constants.getShortTimeFormatFromMinutes(User.getCurrentUser().getApplicationConfiguration().getDefaultMinutesToSuppressWhenTicketed())));

                // The default vehicle type is looked up by its configured id before the contact
                // check, but the row only shows the name (or "N/A" if not found) once the vehicle
                // manager has contacted the server.
                VehicleType defaultVehicleType = VehicleDetailsManager.getCurrentInstance().getVehicleType(User.getCurrentUser().getApplicationConfiguration().getDefaultVehicleTypeId());
                String defaultVehicleTypeText = defaultVehicleType == null ? "N/A" : defaultVehicleType.getName();
                _rowItems.add(new RowItem("Default Vehicle Type", VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer() ? defaultVehicleTypeText : "Loading..."));
                _rowItems.add(new RowItem("Date Format", User.getCurrentUser().getApplicationConfiguration().getDateFormatType().getDescription()));

                // The profile count is "N/A" when there is no manager or no loaded list. Otherwise
                // it is one less than the list size, so 3 profiles display as "2".
                String profileCount = ParkingEnforcementOfficerProfilesManager.getCurrentInstance() == null || ParkingEnforcementOfficerProfilesManager.getCurrentInstance().getPeoProfiles() == null ? "N/A" : String.valueOf(ParkingEnforcementOfficerProfilesManager.getCurrentInstance().getPeoProfiles().size() - 1);
                _rowItems.add(new RowItem("Profiles", profileCount));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // The photo, video and printer sections are all added only for non-restricted users.
            if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
                _rowItems.add(new RowItem("Photo Details"));

                // When there is no configuration, the three photo rows show "UNK" so the section
                // keeps the same layout.
                if (User.getCurrentUser() == null || User.getCurrentUser().getApplicationConfiguration() == null) {
                    _rowItems.add(new RowItem("Photo Width", "UNK"));
                    _rowItems.add(new RowItem("Photo Height", "UNK"));
                    _rowItems.add(new RowItem("Photo Quality", "UNK"));
                } else {
                    _rowItems.add(new RowItem("Photo Width", String.valueOf(User.getCurrentUser().getApplicationConfiguration().getPhotoWidthInPixels())));
                    _rowItems.add(new RowItem("Photo Height", String.valueOf(User.getCurrentUser().getApplicationConfiguration().getPhotoHeightInPixels())));
                    _rowItems.add(new RowItem("Photo Quality", String.valueOf(User.getCurrentUser().getApplicationConfiguration().getPhotoQuality())));
                }
            }
        } catch (Exception e) {
        }

        try {
            if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
                _rowItems.add(new RowItem("Video Details"));

                if (User.getCurrentUser() == null || User.getCurrentUser().getApplicationConfiguration() == null) {
                    _rowItems.add(new RowItem("Max Duration ", "UNK"));
                } else {
                    // The minute count gets an "m" suffix, so a configured 5 displays as "5m".
                    _rowItems.add(new RowItem("Max Duration", String.format("%dm", User.getCurrentUser().getApplicationConfiguration().getMaxVideoDurationInMinutes())));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
                _rowItems.add(new RowItem("Printer Details"));
                // The printer name comes from per-user app settings rather than the server
                // configuration. An empty name is shown as "UNK".
                String printerName = UserApplicationSettings.getUserApplicationSettings().getPrinterName();
                if (printerName.isEmpty()) {
                    _rowItems.add(new RowItem("Printer", "UNK"));
                } else {
                    _rowItems.add(new RowItem("Printer", printerName));
                }

                if (User.getCurrentUser() == null || User.getCurrentUser().getApplicationConfiguration() == null) {
                    _rowItems.add(new RowItem("Paper Length", "UNK"));
                    _rowItems.add(new RowItem("Paper Top Offset", "UNK"));
                    _rowItems.add(new RowItem("Printed Ticket Layout", "UNK"));
                } else {
                    // Paper length and top offset are shown as plain millimetre numbers without
                    // units.
                    _rowItems.add(new RowItem("Paper Length", String.valueOf(User.getCurrentUser().getApplicationConfiguration().getPrinterPaperLengthInMilliMeters())));
                    _rowItems.add(new RowItem("Paper Top Offset", String.valueOf(User.getCurrentUser().getApplicationConfiguration().getPrinterPaperTopOffsetInMilliMeters())));
                    // The layout row shows the name of the configured print handler.
                    _rowItems.add(new RowItem("Printed Ticket Layout", User.getCurrentUser().getApplicationConfiguration().getPrintHandler().getName()));
                }
            }
        } catch (Exception e) {
        }

        // Binding a new adapter over the refilled list makes the screen show this rebuild's rows.
        setListAdapter(new RowItemsAdapter(this, _rowItems));

        // Loads application settings if they have not been loaded yet, before their night-mode
        // flag is read below.
        if (ApplicationSettings.getApplicationSettings() == null) {
            ApplicationSettings.load(this);
        }

        // Both the list and the window's content root are painted, so the whole screen matches the
        // night-mode setting after each rebuild or toggle.
        if (ApplicationSettings.getApplicationSettings().getUsesNightMode()) {
            getListView().setBackgroundColor(Color.BLACK);
            findViewById(android.R.id.content).setBackgroundColor(Color.BLACK);
        } else {
            getListView().setBackgroundColor(Color.WHITE);
            findViewById(android.R.id.content).setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Returns a fresh listener each time loadDetails sets up the footer button.
     */
    private View.OnClickListener onSetProfileButtonClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfiles();
            }
        };
    }

    private void showProfiles() {
        // The dialog is indeterminate and cancelable. Cancelling it stops the shared manager's
        // fetch, so neither result callback is expected afterwards.
        _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (ParkingEnforcementOfficerProfilesManager.getCurrentInstance() != null) {
                    ParkingEnforcementOfficerProfilesManager.getCurrentInstance().stop();
                }
            }
        });

        // Only the back key can cancel, so a stray tap outside the dialog does not stop the fetch.
        _waitingDialog.setCanceledOnTouchOutside(false);

        // The manager is created on first use and stored as the shared current instance. onPause
        // and the cancel handler reach the same object through getCurrentInstance.
        if (ParkingEnforcementOfficerProfilesManager.getCurrentInstance() == null) {
            ParkingEnforcementOfficerProfilesManager.setCurrentInstance(new ParkingEnforcementOfficerProfilesManager());
        }

        // The listener is registered before start, so any result reported once the fetch begins
        // reaches this activity.
        ParkingEnforcementOfficerProfilesManager.getCurrentInstance().addParkingEnforcementOfficerProfilesManagerListener(this);
        ParkingEnforcementOfficerProfilesManager.getCurrentInstance().start();
    }

    /**
     * Like the profile button, this returns a new listener on each rebuild.
     */
    private View.OnClickListener onToggleNightModeClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNightMode();
            }
        };
    }

    private void toggleNightMode() {
        // Settings may not be loaded yet when the toggle is pressed, so they are loaded first to
        // avoid a null dereference.
        if (ApplicationSettings.getApplicationSettings() == null) {
            ApplicationSettings.load(this);
        }

        ApplicationSettings.getApplicationSettings().toggleUsesNightMode();
        // The flipped value is saved right away, so it persists when the activity or app is
        // restarted.
        ApplicationSettings.getApplicationSettings().save(this);

        // Rebuilding refreshes the "Night Mode Enabled" row and repaints both backgrounds in the
        // new colour.
        loadDetails();
    }
}
