/*
 * Builds the action menu for the region selected in EnforcementRegionsManager and opens the screen
 * for the chosen action. onCreate fills _actionOptions once from the user's authorization result
 * and application configuration. onResume binds that list to an adapter styled by night mode and,
 * if the user should view jobs, opens the jobs list or jobs map straight away. Taps are dispatched
 * by label after an internet check. The Jobs entry is also gated by hasRequiredDetails, which
 * checks that street names and vehicle details have synced.
 */
package com.syderia.regions.viewcontrollers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.StreetNamesManager;
import com.syderia.enforcement.model.SuppressionsManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.VehicleDetailsManager;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.enforcement.viewcontrollers.JobsListActivity;
import com.syderia.enforcement.viewcontrollers.JobsMapActivity;
import com.syderia.enforcement.viewcontrollers.PaymentsListActivity;
import com.syderia.enforcement.viewcontrollers.TicketMenuActivity;
import com.syderia.permits.viewcontrollers.SearchForPermitsActivity;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.syderia.suppressions.viewcontrollers.ValidateActivity;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeSearchActivity;

import java.util.ArrayList;
import java.util.List;

public class EnforcementRegionsMenuActivity extends BaseListActivity {

    /**
     * Labels in display order. The same strings are the keys onMenuItemSelected matches on, so a
     * renamed label needs its matching branch renamed too.
     */
    private List<String> _actionOptions = new ArrayList<String>();

    /**
     * Overrides the base-class flag with false, so BaseListActivity does not treat a notification
     * as a reason to close this screen.
     */
    @Override
    protected boolean getShouldCloseOnNotification(){
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_canContinue) {
            // The title is set only when both the manager and a current region exist; otherwise
            // the default title stays.
            if ((EnforcementRegionsManager.getCurrentInstance() != null) && (EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() != null)) {
                setTitle("Enforcement Zone - " + EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getZoneAndUniqueName());
            }

            // The menu is built in this order: Jobs always, Ticket unless restricted, Permits if
            // enabled, then Payments and Hot List always, then Validation if allowed. Example: a
            // restricted user with permits off and validation on sees Jobs, Payments, Hot List,
            // Validation.
            _actionOptions.add("Jobs");

            // Ticket is left out both for restricted users and when there is no user or
            // authorization result.
            if ((User.getCurrentUser() != null) && (User.getCurrentUser().getAuthorizationResult() != null)) {
                if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
                    _actionOptions.add("Ticket");
                }
            }
            if ((User.getCurrentUser().getAuthorizationResult().getApplicationConfiguration().getPermitManagementEnabled())) {
                _actionOptions.add("Permits");
            }
            _actionOptions.add("Payments");
            _actionOptions.add("Hot List");
            if ((User.getCurrentUser().getApplicationConfiguration() != null) && (User.getCurrentUser().getApplicationConfiguration().getCanApplyPreParkingValidation())) {
                _actionOptions.add("Validation");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_canContinue) {
            if (ApplicationSettings.getApplicationSettings() == null) {
                ApplicationSettings.load(this);
            }

            if (getListView() != null) {
                getListView().invalidate();
            }

            // The adapter is rebuilt on every resume, so a night-mode change takes effect when the
            // screen is shown again; it wraps _actionOptions itself.
            if (ApplicationSettings.getApplicationSettings().getUsesNightMode()) {
                setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, _actionOptions));
            } else {
                setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, _actionOptions));
            }
            final ListView listView = getListView();
            listView.setCacheColorHint(0);
            listView.requestFocus(0);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onMenuItemSelected(position);
                }
            });

            // Jobs opens here without a tap. The map is used only if settings exist and job map
            // mode is on. Unlike the Jobs menu entry, this path skips the internet check and
            // hasRequiredDetails.
            if (User.getCurrentUser().getShouldViewJobs()) {
                if ((ApplicationSettings.getApplicationSettings() == null) || (!ApplicationSettings.getApplicationSettings().getUsesJobMapMode())) {
                    Intent intent = new Intent(this, JobsListActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, JobsMapActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    private void onMenuItemSelected(int menuIndex) {
        // The adapter wraps _actionOptions, so the tapped position maps directly to its label.
        String selectedAction = _actionOptions.get(menuIndex);

        // Without internet only the notice is shown, and no option navigates anywhere.
        if (!ActivityHelper.hasInternet(this)) {
            ActivityHelper.notifyIfHaveNoInternet(this);
        } else {
            if (selectedAction.equalsIgnoreCase("Jobs")) {

                if (hasRequiredDetails()) {
                    if ((ApplicationSettings.getApplicationSettings() == null) || (!ApplicationSettings.getApplicationSettings().getUsesJobMapMode())) {
                        Intent intent = new Intent(this, JobsListActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, JobsMapActivity.class);
                        startActivity(intent);
                    }
                }
            } else if (selectedAction.equalsIgnoreCase("Ticket")) {
                Intent intent = new Intent(this, TicketMenuActivity.class);
                startActivity(intent);
            } else if (selectedAction.equalsIgnoreCase("Permits")) {
                Intent intent = new Intent(this, SearchForPermitsActivity.class);
                startActivity(intent);
            } else if (selectedAction.equalsIgnoreCase("Payments")) {
                Intent intent = new Intent(this, PaymentsListActivity.class);
                startActivity(intent);
            } else if (selectedAction.equalsIgnoreCase("Hot List")) {
                Intent intent = new Intent(this, VehicleNoticeSearchActivity.class);
                startActivity(intent);
            } else if (selectedAction.equalsIgnoreCase("Validation")) {

                // The suppressions manager is created lazily for the current user. Validation
                // opens only when it holds at least one suppression; a null or empty list shows a
                // dialog instead.
                if (SuppressionsManager.getCurrentInstance() == null) {
                    SuppressionsManager.setCurrentInstance(new SuppressionsManager(this, User.getCurrentUser()));
                }

                if ((SuppressionsManager.getCurrentInstance().getSuppressions() != null) && (!SuppressionsManager.getCurrentInstance().getSuppressions().isEmpty())) {
                    Intent intent = new Intent(this, ValidateActivity.class);
                    startActivity(intent);
                } else {
                    ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please add some suppressions on the website.");
                }
            } else {
                // Each label added in onCreate has a branch above, so this is reached only by a
                // label that has no matching branch here.
                ActivityHelper.displayBasicCustomDialog(this, "Oops", "Option not yet supported");
            }
        }
    }

    /**
     * Decides whether Jobs may open. Restricted users always pass. Other users must pass two
     * checks in order: street names, then vehicle details. A failed check shows a dialog and
     * returns false.
     */
    private boolean hasRequiredDetails() {
        if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
            // The street-name check passes when tickets don't use street-name selection or the
            // name list is non-empty. If the server hasn't been contacted yet, the dialog says
            // "Loading..." with the sync message. If it has been contacted, the dialog says "Oops"
            // and asks for location names.
            if (!User.getCurrentUser().getApplicationConfiguration().getTicketHasStreetNameSelection() || !(StreetNamesManager.getCurrentInstance().getStreetNames(null).isEmpty())) {
            } else {

                String message = "Please wait. The app is currently synchronizing with the website.";
                String title = "Oops";

                if (!StreetNamesManager.getCurrentInstance().hasSuccessfullyContactedServer()) {
                    title = "Loading...";
                }

                if (StreetNamesManager.getCurrentInstance().hasSuccessfullyContactedServer()) {
                    message = "Please add some location names on the website.";
                }

                ActivityHelper.displayBasicCustomDialog(this, title, message);

                return false;

            }

            // Vehicle details must be loaded from the server before jobs can be opened
            if ((VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer()) && (!(VehicleDetailsManager.getCurrentInstance().hasNoDetails()) || (User.getCurrentUser().getAuthorizationResult()) == null || User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication())) {
            } else {

                // Reached unless the vehicle-details server has been contacted and details exist,
                // or the user has no authorization result or is restricted. Example: contacted,
                // with no details, for an unrestricted user, gives "Oops" asking for vehicle
                // details.
                String title = "Oops";

                String message = "Please wait. The app is currently synchronizing with the website.";

                // The title and message are chosen independently from the same contact flag: not
                // contacted gives "Loading..." with the sync message.
                if (!VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer()) {
                    title = "Loading...";
                }

                if (VehicleDetailsManager.getCurrentInstance().hasSuccessfullyContactedServer()) {
                    message = "Please add some vehicle details on the website.";
                }

                ActivityHelper.displayBasicCustomDialog(this, title, message);

                return false;
            }
        }

        // Reached by restricted users, or when both checks passed.
        return true;
    }
}
