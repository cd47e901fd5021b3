/*
 * Lists the enforcement regions held by the shared EnforcementRegionsManager and opens the region
 * menu for the one the user taps. onResume creates the manager if needed, registers this activity
 * as its listener, asks it to refresh and draws whatever it already holds. The manager's updating,
 * updated and failed callbacks toggle _loadingRegions, show or dismiss a progress dialog and
 * redraw the list through loadRegions. onPause unregisters the listener and stops the manager once
 * the activity is finishing. When there are no regions, loadRegions shows a single placeholder
 * message instead of the region adapter.
 */
package com.syderia.regions.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.regions.model.EnforcementRegion;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.syderia.regions.model.EnforcementRegionsManagerListener;
import com.syderia.regions.viewmodel.EnforcementRegionsAdapter;

import java.util.ArrayList;
import java.util.List;

public class EnforcementRegionsListActivity extends BaseListActivity implements EnforcementRegionsManagerListener {

    /**
     * Set by onRegionsUpdating and cleared by the updated and failed callbacks; when the region
     * list is empty, loadRegions reads it to choose the "Loading" placeholder over a "no zones"
     * message.
     */
    private boolean _loadingRegions;
    /**
     * Holds the most recently shown progress dialog so the callbacks and onPause can dismiss it;
     * it stays null until an update starts while the window has focus.
     */
    private ProgressDialog _waitingDialog;

    @Override
    protected void onResume() {
        super.onResume();
        // _canContinue comes from BaseListActivity; when it is false, no manager is created and no
        // list is drawn.
        if (_canContinue) {
            if (EnforcementRegionsManager.getCurrentInstance() == null) {
                EnforcementRegionsManager.setCurrentInstance(new EnforcementRegionsManager(User.getCurrentUser()));
            }

            // The listener is registered before updateList so the update callbacks reach this
            // screen; loadRegions then draws the manager's current data, and the callbacks redraw
            // it later.
            EnforcementRegionsManager.getCurrentInstance().addEnforcementRegionsManagerListener(this);
            EnforcementRegionsManager.getCurrentInstance().updateList();
            loadRegions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes any open dialog so it is not left showing over a paused screen.
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        if (EnforcementRegionsManager.getCurrentInstance() != null) {
            EnforcementRegionsManager.getCurrentInstance().removeEnforcementRegionsManagerListener(this);

            // The manager is stopped only when this screen is leaving for good, not on an ordinary
            // pause such as opening the region menu.
            if (isFinishing()) {
                EnforcementRegionsManager.getCurrentInstance().stop();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 4 and 1 from a child screen are passed on to this screen's caller, and this
        // screen closes too; any other code leaves it open.
        if (resultCode == 4) {
            setResult(4);
            finish();
        } else if (resultCode == 1) {
            setResult(1);

            finish();
        }
    }

    @Override
    public void onRegionsUpdating() {
        _loadingRegions = true;
        // Without window focus no dialog is shown, but _loadingRegions is still set, so the list
        // shows "Loading. Please wait...".
        if (hasWindowFocus()) {
            _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true,

                    new DialogInterface.OnCancelListener() {
                        // Cancelling the dialog stops the manager's update. Touching outside the
                        // dialog is disabled below, so this is reached through the back key.
                        public void onCancel(DialogInterface dialog) {

                            if (EnforcementRegionsManager.getCurrentInstance() != null) {
                                EnforcementRegionsManager.getCurrentInstance().stop();
                            }

                        }
                    });
            _waitingDialog.setCanceledOnTouchOutside(false);
            Toast.makeText(EnforcementRegionsListActivity.this, "Updating zones...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRegionsUpdated() {
        Log.d("Regions updated", "tick");
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        // The flag is cleared before loadRegions so an empty result shows a "no zones" message
        // instead of the loading placeholder.
        _loadingRegions = false;
        Toast.makeText(EnforcementRegionsListActivity.this, "Zones successfully updated", Toast.LENGTH_SHORT).show();

        loadRegions();
    }

    @Override
    public void onRegionUpdateFailed() {
        Log.d("Regions Update Failed", "tick");
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }
        // Failure follows the same steps as success, so an empty list still switches from
        // "Loading" to a "no zones" message.
        _loadingRegions = false;
        Toast.makeText(EnforcementRegionsListActivity.this, "Failed to update zones", Toast.LENGTH_SHORT).show();
        loadRegions();
    }

    /**
     * Redraws the list. A null or empty region list becomes a one-row string adapter whose layout
     * follows night mode. Its text follows _loadingRegions, then the profile. Example: not loading
     * and profile id "none" gives "No zones found..."; profile id "P1" gives the "assigned to this
     * profile" text.
     */
    private void loadRegions() {
        if (getListView() != null) {
            Log.d("EnforcementRegionsListActivity", "loadRegions.clear");
            getListView().invalidateViews();
        }

        List<EnforcementRegion> enforcementRegions = EnforcementRegionsManager.getCurrentInstance().getEnforcementRegions();

        if ((enforcementRegions == null) || (enforcementRegions.isEmpty())) {

            if (ApplicationSettings.getApplicationSettings() == null) {
                // Settings are loaded lazily, because the night-mode check below dereferences
                // them.
                ApplicationSettings.load(this);
            }

            if (ApplicationSettings.getApplicationSettings().getUsesNightMode()) {

                if (_loadingRegions) {
                    setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, new ArrayList<String>() {{
                        add("Loading. Please wait...");
                    }}));
                } else {
                    // The profile id is compared with "None" ignoring case, so "NONE" also counts
                    // as having no profile.
                    if ((User.getCurrentUser().getProfile() != null) &&
                            (!User.getCurrentUser().getProfile().getId().equalsIgnoreCase("None"))) {

                        setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, new ArrayList<String>() {{
                            add("There are no zones assigned to this profile. " +
                                "Please add some on the website.");
                        }}));

                    } else {

                        setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, new ArrayList<String>() {{
                            add("No zones found. Please add some on the website.");
                        }}));

                    }
                }

            } else {

                if (_loadingRegions) {
                    setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, new ArrayList<String>() {{
                        add("Loading. Please wait...");
                    }}));
                } else {
                    if ((User.getCurrentUser().getProfile() != null) &&
                            (!User.getCurrentUser().getProfile().getId().equalsIgnoreCase("None"))) {

                        setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, new ArrayList<String>() {{
                            add("There are no zones assigned to this profile. " +
                                "Please add some on the website.");
                        }}));

                    } else {

                        setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, new ArrayList<String>() {{
                            add("No zones found. Please add some on the website.");
                        }}));

                    }
                }

            }
            // The placeholder row is made non-clickable and any earlier click listener is removed,
            // so tapping the message never indexes into the empty region list.
            final ListView listView = getListView();
            listView.setCacheColorHint(0);
            listView.requestFocus(0);
            listView.setClickable(false);
            listView.setOnItemClickListener(null);

        } else {
            // The adapter is built on the manager's own list, so a tapped position is also an
            // index into getEnforcementRegions().
            setListAdapter(new EnforcementRegionsAdapter(this, enforcementRegions));

            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onListItemSelected(position);
                }
            });
        }
    }

    private void onListItemSelected(int position) {
        onRegionClicked(position);
    }

    private void onRegionClicked(int regionIndex) {
        // Selects the region at the tapped position in the manager's current list;
        // EnforcementRegionsMenuActivity reads this current region for its title.
        EnforcementRegionsManager.getCurrentInstance().setCurrentEnforcementRegion(EnforcementRegionsManager.getCurrentInstance().getEnforcementRegions().get(regionIndex));
        Intent intent = new Intent(this, EnforcementRegionsMenuActivity.class);
        startActivity(intent);
    }
}
