/*
 * Presents the app's home menu as a list of text options, built from the current user's
 * application configuration, and sends each tap to the screen for that option. onCreate checks
 * connectivity and the signed-in user. bindUI then fills the option list, and loadDetails creates
 * the shared data managers and starts their loading. The managers are linked parent to child:
 * suppressions, ticket reasons, street names, vehicle details, parking time zones. This activity
 * listens on the parking time zones manager, and its success callback sets the synced flag that
 * unlocks the Maintenance, Permits, Hot List and Validation options. onResume rebuilds the
 * adapter, starts uploads and can open jobs straight away when a notification asked for it.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.JobsManager;
import com.syderia.enforcement.model.LoadingManager;
import com.syderia.enforcement.model.LoadingManagerListener;
import com.syderia.enforcement.model.ParkingTimeZonesManager;
import com.syderia.enforcement.model.StreetNamesManager;
import com.syderia.enforcement.model.SuppressionsManager;
import com.syderia.enforcement.model.TicketReasonsManager;
import com.syderia.enforcement.model.TrackingManager;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.VehicleDetailsManager;
import com.syderia.maintenance.viewcontrollers.MaintenanceMapActivity;
import com.syderia.permits.viewcontrollers.SearchForPermitsActivity;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.syderia.regions.viewcontrollers.EnforcementRegionsListActivity;
import com.syderia.suppressions.viewcontrollers.ValidateActivity;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeSearchActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to show a main menu from which the other main functions of the app can be reached.
 */
public class MainMenuActivity extends BaseListActivity implements LoadingManagerListener {

    /**
     * Menu labels in display order. List position p maps to index p - 1, because the header row
     * takes position 0. The same strings are the keys matched in onMenuItemSelected, so a label
     * changed here must also change there.
     */
    private List<String> _actionOptions = new ArrayList<String>();
    private ProgressDialog _waitingDialog;
    /**
     * Set true only by onSuccessfulResult. While it is false, Maintenance, Permits, Hot List and
     * Validation show a wait dialog instead of opening.
     */
    private boolean _appFullySynced;

    /* (non-Javadoc)
     * @see android.app.ListActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // _canContinue comes from the base activity; when it is false, none of the setup below
        // runs and the menu stays empty.
        if (this._canContinue) {
            //Ensure we have connectivity
            if (!ActivityHelper.hasInternet(this)) {
                ActivityHelper.notifyIfHaveNoInternet(this);
                finish();
            }

            //Do we have a current user?
            if (User.getCurrentUser() == null) {
                // With no user there is nothing to show, so log out and stop before bindUI reads
                // User.getCurrentUser().
                this.logout();
                return;
            }

            // Reset on each creation, so the gated options stay locked until this instance hears a
            // successful sync.
            _appFullySynced = false;

            // The option list must be filled here, before onResume builds the adapter over
            // _actionOptions.
            this.bindUI();
            // Runs after bindUI, so how loading turns out never changes which options are listed.
            this.loadDetails();
        }
    }

    /* (non-Javadoc)
     * @see android.app.ListActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (this._canContinue) {
            // The settings are read below to choose the night-mode layout, so they are loaded here
            // if none are present yet.
            if (ApplicationSettings.getApplicationSettings() == null) {
                ApplicationSettings.load(this);
            }

            if (this.getListView() != null) {
                this.getListView().invalidate();
            }

            //Set the header row
            LayoutInflater inflater = getLayoutInflater();
            // Inflated on every resume, but only the first inflation is attached; later ones are
            // dropped by the check below.
            View headerRow = inflater.inflate(R.layout.listview_header_row, null);

            //Setting the header must be done before setting the ListAdapter
            //But must be done only once - not for every onResume!
            if (this.getListView().getHeaderViewsCount() < 1) {
                this.getListView().addHeaderView(headerRow);
            }

            //Initiate the ListView and bind it to the datasource
            if (ApplicationSettings.getApplicationSettings().getUsesNightMode()) {
                // The night layout and the normal layout wrap the same label list; only the row
                // appearance differs.
                this.setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, _actionOptions));
            } else {
                this.setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, _actionOptions));
            }

            ListView lv = getListView();
            // 0 is a transparent cache colour hint, so no solid background is painted behind rows
            // while scrolling.
            lv.setCacheColorHint(0);
            lv.requestFocus(0);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // position counts the header row; onMenuItemSelected subtracts one before
                    // reading the label.
                    onMenuItemSelected(position);
                }
            });

            // Until the parking time zones manager, the last link in the chain, has reached the
            // server, the chain is restarted from its head unless it is already running, and this
            // activity listens again for success.
            if (!ParkingTimeZonesManager.getCurrentInstance().hasSuccessfullyContactedServer()) {
                //Get suppressions
                if (!SuppressionsManager.getCurrentInstance().isRunning()) {
                    SuppressionsManager.getCurrentInstance().updateList();
                    ParkingTimeZonesManager.getCurrentInstance().addLoadingManagerListener(this);
                }
            }

            // Created once as a shared instance bound to the current user, then started on each
            // resume.
            if (UploadManager.getCurrentInstance() == null) {
                UploadManager.setCurrentInstance(new UploadManager(this, User.getCurrentUser()));
            }

            UploadManager.getCurrentInstance().start();

            // Returning to the menu clears any selected enforcement region.
            if (EnforcementRegionsManager.getCurrentInstance() != null) {
                EnforcementRegionsManager.getCurrentInstance().setCurrentEnforcementRegion(null);
            }

            // NotificationActivity sets this flag when the user picks View Jobs. It is cleared
            // before jobs open, so the jump happens once per request.
            if (User.getCurrentUser().getShouldViewJobs()) {
                Log.d("MainMenuActivity", "getShouldCloseOnNotification");
                User.getCurrentUser().setShouldViewJobs(false);
                this.onJobsClicked();
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Only dismissed if a dialog exists, so pausing without one is harmless.
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }
    }

    @Override
    protected boolean getShouldFinishIfNoServices() {
        return false;
    }

    /**
     * Back does nothing here, so logout() is how a user leaves the menu.
     */
    @Override
    public void onBackPressed() {
        //Disable the back button.
    }

    /* (non-Javadoc)
     * @see com.syderia.enforcement.model.LoadingManagerListener#onSuccessfulResult(com.syderia.enforcement.model.LoadingManager)
     */
    public void onSuccessfulResult(LoadingManager sender) {
        // Called by the parking time zones manager, the last manager in the loading chain, when
        // its load succeeds.
        Toast.makeText(this, "Successfully synchronized app", Toast.LENGTH_SHORT).show();
        this._appFullySynced = true;
    }

    @Override
    protected boolean getShouldCloseOnNotification() {
        return false;
    }

    /**
     * Appends labels to _actionOptions according to the user's configuration. The order of the
     * adds is the order on screen. The list is never cleared, so this relies on being called once
     * per activity instance.
     */
    private void bindUI() {

        this.showFooterButton1("Log Out", this.onLogoutClicked());

        // A null anywhere in this lookup chain throws into the catch, which only prints the trace
        // and falls through to the full menu.
        try {
            // Only in release builds and only for one specific organization name is the user
            // flagged as restricted and given the short menu.
            if (User.getCurrentUser().getAuthorizationResult().getApplicationConfiguration()
                    .getOrganizationName().equalsIgnoreCase("Palmerston North City Council")
                    && Config.isRelease()) {
                // hasRequiredDetails reads this flag and then skips its street-name and
                // vehicle-detail checks; the Ticket condition below reads it as well.
                User.getCurrentUser().getAuthorizationResult().setUsesRestrictedPEOApplication(true);
                this.buildPNCCMenus();
                // Returning here stops the full menu from being appended after the restricted one.
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (User.getCurrentUser().getApplicationConfiguration() != null
                && User.getCurrentUser().getApplicationConfiguration().getCanGetGeneralJobs()) {
            _actionOptions.add("Jobs");
        }

        _actionOptions.add("Enforcement Zones");

        // Ticket is hidden for restricted users and whenever the configuration does not allow
        // ticket issuing.
        if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()
                && User.getCurrentUser().getApplicationConfiguration() != null
                && User.getCurrentUser().getApplicationConfiguration().getCanIssueGeneralTickets()) {
            _actionOptions.add("Ticket");
        }

        // The configuration read through the authorization result is null-checked before use.
        if (User.getCurrentUser().getAuthorizationResult().getApplicationConfiguration() != null
                && User.getCurrentUser().getAuthorizationResult().getApplicationConfiguration().getPermitManagementEnabled()
                && User.getCurrentUser().getApplicationConfiguration() != null
                && User.getCurrentUser().getApplicationConfiguration().getCanViewGeneralPermits()) {
            // Permits requires two settings together: the permit-management switch on the
            // configuration held by the authorization result, and the view-permits permission on
            // the user's own configuration.
            _actionOptions.add("Permits");
        }

        if (User.getCurrentUser().getApplicationConfiguration() != null
                && User.getCurrentUser().getApplicationConfiguration().getCanViewGeneralVehicleNotices()) {
            _actionOptions.add("Hot List");
        }

        if (User.getCurrentUser().getApplicationConfiguration() != null
                && User.getCurrentUser().getApplicationConfiguration().getCanApplyPreParkingValidation()) {
            _actionOptions.add("Validation");
        }


        // Maintenance and Tools are added on every full menu, whatever the configuration says.
        _actionOptions.add("Maintenance");
        _actionOptions.add("Tools");
    }

    /**
     * Builds the restricted menu
     */
    private void buildPNCCMenus() {
        // The restricted menu holds at most Jobs and Maintenance; both are handled by the same
        // label dispatch as the full menu.
        if (User.getCurrentUser().getApplicationConfiguration() != null
                && User.getCurrentUser().getApplicationConfiguration().getCanGetGeneralJobs()) {
            _actionOptions.add("Jobs");
        }

        _actionOptions.add("Maintenance");
    }

    /**
     * Returns a listener for the footer button built in bindUI; a tap on that button logs out.
     */
    private View.OnClickListener onLogoutClicked() {

        return new View.OnClickListener() {
            public void onClick(View v) {
                logout();
            }
        };
    }

    /**
     * Maps a tapped row to its label and opens that screen. Example: with options Jobs,
     * Enforcement Zones, Ticket, tapping position 2 reads index 1, which is Enforcement Zones.
     */
    private void onMenuItemSelected(int position) {

        // Position 0 is the header row and opens nothing.
        if (position < 1) return; //Not the header row!

        //Get the item.
        final String option = _actionOptions.get(position - 1); //Offset the header row!

        //Ensure we have connectivity
        if (!ActivityHelper.hasInternet(this)) {
            // Without a connection, nothing opens; the user only sees the notice.
            ActivityHelper.notifyIfHaveNoInternet(this);
        } else {
            //Do we have a current user?
            if (User.getCurrentUser() == null || User.getCurrentUser().getApplicationConfiguration() == null) {
                this.logout();
            } else {
                // Restarts the loading chain the same way onResume does, but without adding a
                // listener.
                if (!ParkingTimeZonesManager.getCurrentInstance().hasSuccessfullyContactedServer()) {
                    //Get suppressions
                    if (!SuppressionsManager.getCurrentInstance().isRunning()) {
                        SuppressionsManager.getCurrentInstance().updateList();
                    }
                }

                // Labels are compared case-insensitively with the strings added in bindUI. Any
                // label not matched here shows the not-supported dialog.
                if (option.equalsIgnoreCase("Jobs")) {
                    onJobsClicked();
                } else if (option.equalsIgnoreCase("Enforcement Zones")) {
                    onEnforcementRegionsClicked();
                } else if (option.equalsIgnoreCase("Ticket")) {
                    onTicketClicked();
                } else if (option.equalsIgnoreCase("Maintenance")) {
                    this.onMaintenanceClicked();
                } else if (option.equalsIgnoreCase("Tools")) {
                    onToolsClicked();
                } else if (option.equalsIgnoreCase("Permits")) {
                    onPermitsClicked();
                } else if (option.equalsIgnoreCase("Hot List")) {
                    onVehicleNoticesClicked();
                } else if (option.equalsIgnoreCase("Validation")) {
                    onValidationClicked();
                } else {
                    ActivityHelper.displayBasicCustomDialog(this, "Oops", "Option not yet supported");
                }
            }
        }
    }

    /**
     * Creates each shared manager only when none exists, so instances left from an earlier menu
     * session are reused.
     */
    private void loadDetails() {

        if (JobsManager.getCurrentInstance() == null) {
            JobsManager.setCurrentInstance(new JobsManager(this, User.getCurrentUser(), true));
        }
        if (TrackingManager.getCurrentInstance() == null) {
            TrackingManager.setCurrentInstance(new TrackingManager(User.getCurrentUser()));
        }
        if (SuppressionsManager.getCurrentInstance() == null) {
            SuppressionsManager.setCurrentInstance(new SuppressionsManager(this, User.getCurrentUser()));
            // A newly created suppressions manager starts loading at once. The updateList call at
            // the end of this method starts it again once the chain is linked.
            SuppressionsManager.getCurrentInstance().updateList();
        }

        if (TicketReasonsManager.getCurrentInstance() == null) {
            TicketReasonsManager.setCurrentInstance(new TicketReasonsManager(this, User.getCurrentUser()));
        }

        if (StreetNamesManager.getCurrentInstance() == null) {
            StreetNamesManager.setCurrentInstance(new StreetNamesManager(this, User.getCurrentUser()));
        }

        if (VehicleDetailsManager.getCurrentInstance() == null) {
            VehicleDetailsManager.setCurrentInstance(new VehicleDetailsManager(this, User.getCurrentUser()));
        }

        if (ParkingTimeZonesManager.getCurrentInstance() == null) {
            ParkingTimeZonesManager.setCurrentInstance(new ParkingTimeZonesManager(this, User.getCurrentUser()));
        }

        // Registers for onSuccessfulResult; logout removes this registration.
        ParkingTimeZonesManager.getCurrentInstance().addLoadingManagerListener(this);

        // Every getCurrentInstance call here returns an instance, because each missing one was
        // created above.
        SuppressionsManager.getCurrentInstance().setChild(TicketReasonsManager.getCurrentInstance());
        TicketReasonsManager.getCurrentInstance().setChild(StreetNamesManager.getCurrentInstance());
        StreetNamesManager.getCurrentInstance().setChild(VehicleDetailsManager.getCurrentInstance());
        VehicleDetailsManager.getCurrentInstance().setChild(ParkingTimeZonesManager.getCurrentInstance());

        // Loading starts at the head of the chain.
        SuppressionsManager.getCurrentInstance().updateList();
    }

    /**
     * Detaches the listener before clearing the user, so a later sync result is not delivered to
     * this finishing activity. RESULT_OK goes to any activity that started this one for a result.
     */
    private void logout() {
        Log.d("Logout", "tick");
        if (ParkingTimeZonesManager.getCurrentInstance() != null) {
            ParkingTimeZonesManager.getCurrentInstance().removeLoadingManagerListener(this);
        }

        ActivityHelper.onLogout();

        User.setCurrentUser(null);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Decides whether Jobs and Ticket may open; restricted users always pass. Otherwise street
     * names are checked first when tickets use street selection, and vehicle details only if that
     * check passes. "Loading..." means the manager has not reached the server yet. Once it has, an
     * empty list changes the message to ask for data on the website. Example: street selection on,
     * no names, server not yet reached gives the title "Loading..." and the please-wait message.
     */
    private boolean hasRequiredDetails() {

        boolean canUseApp = true;
        String title = "Oops";
        String message = "Please wait. The app is currently synchronizing with the website.";

        if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
            if (User.getCurrentUser().getApplicationConfiguration().getTicketHasStreetNameSelection()
                    && StreetNamesManager.getCurrentInstance().getStreetNames(null).isEmpty()) {
                canUseApp = false;
                if (!StreetNamesManager.getCurrentInstance().hasSuccessfullyContactedServer()) {
                    title = "Loading...";
                }
                if (StreetNamesManager.getCurrentInstance().hasSuccessfullyContactedServer()) {
                    message = "Please add some location names on the website.";
                }
            } else if (!VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer()
                    || (VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer()
                    && VehicleDetailsManager.getCurrentInstance().hasNoDetails()
                    && User.getCurrentUser().getAuthorizationResult() != null
                    && !User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication())) {
                canUseApp = false;
                if (!VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer()) {
                    title = "Loading...";
                }
                if (VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer()) {
                    message = "Please add some vehicle details on the website.";
                }
            }
        }

        if (canUseApp) {
            return true;
        } else {
            ActivityHelper.displayBasicCustomDialog(this, title, message);
            return false;
        }
    }


    private void onJobsClicked() {

        if (EnforcementRegionsManager.getCurrentInstance() != null) {
            EnforcementRegionsManager.getCurrentInstance().setCurrentEnforcementRegion(null);
        }

        if (this.hasRequiredDetails()) {
            Intent i;
            // A missing settings object falls back to the list view of jobs.
            if (ApplicationSettings.getApplicationSettings() != null
                    && ApplicationSettings.getApplicationSettings().getUsesJobMapMode()) {
                i = new Intent(this, JobsMapActivity.class);
            } else {
                i = new Intent(this, JobsListActivity.class);
            }
            startActivity(i);
        }
    }

    private void onEnforcementRegionsClicked() {
        Intent i = new Intent(this, EnforcementRegionsListActivity.class);
        startActivity(i);
    }

    private void onTicketClicked() {

        if (this.hasRequiredDetails()) {
            Intent i = new Intent(this, TicketMenuActivity.class);
            startActivity(i);
        }
    }

    private void onMaintenanceClicked() {

        // Blocked until the first successful sync of this menu instance.
        if (!this._appFullySynced) {
            ActivityHelper.displayBasicCustomDialog(this, "Oops",
                    "Please wait. The app is currently synchronizing with the website.");
            return;
        }

        Intent i = new Intent(this, MaintenanceMapActivity.class);
        startActivity(i);
    }

    private void onPermitsClicked() {

        if (!this._appFullySynced) {
            ActivityHelper.displayBasicCustomDialog(this, "Oops",
                    "Please wait. The app is currently synchronizing with the website.");
            return;
        }

        Intent i = new Intent(this, SearchForPermitsActivity.class);
        startActivity(i);
    }

    private void onVehicleNoticesClicked() {

        if (!this._appFullySynced) {
            ActivityHelper.displayBasicCustomDialog(this, "Oops",
                    "Please wait. The app is currently synchronizing with the website.");
            return;
        }

        Intent i = new Intent(this, VehicleNoticeSearchActivity.class);
        startActivity(i);
    }

    private void onValidationClicked() {

        if (!this._appFullySynced) {
            ActivityHelper.displayBasicCustomDialog(this, "Oops",
                    "Please wait. The app is currently synchronizing with the website.");
            return;
        }

        // Validation needs at least one suppression; a null or empty list shows a dialog instead
        // of opening.
        if (SuppressionsManager.getCurrentInstance() == null) {
            SuppressionsManager.setCurrentInstance(new SuppressionsManager(this, User.getCurrentUser()));
        }

        if (SuppressionsManager.getCurrentInstance().getSuppressions() == null || SuppressionsManager.getCurrentInstance().getSuppressions().isEmpty()) {
            ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please add some suppressions on the website.");
            return;
        }

        Intent i = new Intent(this, ValidateActivity.class);
        startActivity(i);
    }

    private void onToolsClicked() {

        // Tools opens without any sync or data check.
        Intent i = new Intent(this, ToolsActivity.class);
        startActivity(i);
    }

}
