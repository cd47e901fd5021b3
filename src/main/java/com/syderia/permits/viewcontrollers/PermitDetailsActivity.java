/*
 * Shows the permit held in PermitsManager as a list of label and value rows, one permit holder at
 * a time. Footer buttons lead to the regions map or to the ticket and suppress screens, or close
 * the screen with a done result. loadDetails rebuilds every row from _permit and
 * _permitHolderIndex, and it runs again whenever Prev or Next moves the index. The Notifications
 * row starts a GetPermitNotifications request on a background task with this activity as listener.
 * On success, the list goes into PermitNotification's static state before the notifications list
 * screen opens. Result codes coming back from child screens are passed up, and the screen
 * finishes.
 */
package com.syderia.permits.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.enforcement.viewcontrollers.SuppressJobActivity;
import com.syderia.enforcement.viewcontrollers.TicketTimeActivity;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.DoubleButtonRowItem;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.permits.model.Permit;
import com.syderia.permits.model.PermitHolder;
import com.syderia.permits.model.PermitNotification;
import com.syderia.permits.model.PermitsManager;
import com.syderia.permits.model.web.GetPermitNotificationsJsonResult;
import com.syderia.permits.model.web.GetPermitNotificationsQueryServerAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class PermitDetailsActivity extends BaseListActivity
        implements QueryServerAsyncTaskNotificationListener<GetPermitNotificationsJsonResult> {
    /**
     * The adapter is built once over this same list object, so loadDetails clears and refills it
     * in place rather than replacing it.
     */
    private List<RowItem> _rowItems = new ArrayList<>();
    private RowItemsAdapter _adapter;
    /**
     * This is taken from PermitsManager once, in onCreate; onGetPermitNotifications reads the
     * manager again instead of this field.
     */
    private Permit _permit;
    private DoubleButtonRowItem _permitHolderNavigationButtons;
    /**
     * Zero-based position of the holder on show; the Prev and Next checks keep it between 0 and
     * the holder count minus one.
     */
    private int _permitHolderIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class leaves _canContinue false, no permit is read and no buttons or rows
        // are set up.
        if (_canContinue) {
            _permit = PermitsManager.getCurrentInstance().getCurrentPermit();
            _permitHolderIndex = 0;

            initializeFooterButtons();
            loadDetails();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child finishing with 4 (RESULT_DONE) or 1 (RESULT_TICKETS_WRITTEN) makes this screen
        // pass the same code up and close. Any other result code leaves it open.
        if (resultCode == RESULT_DONE) {
            setResult(RESULT_DONE);
            finish();
        }
        else if (resultCode == RESULT_TICKETS_WRITTEN) {
            setResult(RESULT_TICKETS_WRITTEN);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the shared current permit before leaving. The Done button and forwarded results
        // call finish() directly, so they leave it set.
        PermitsManager.getCurrentInstance().setCurrentPermit(null);

        super.onBackPressed();
    }

    private void initializeFooterButtons() {
        // The Regions button appears only when the permit has at least one region, so the map
        // screen is not reached from here for a permit without regions.
        boolean displayMap = !_permit.getPermitRegions().isEmpty();

        if (displayMap) {
            showFooterButton1("Regions", onRegionsButtonClicked());
        }

        // With no current job, the only action besides Regions is Done; with a job, Ticket and
        // Suppress take its place.
        if (User.getCurrentUser().getCurrentJob() == null) {
            showFooterButton2("Done", onDoneButtonClicked());
        } else {
            showFooterButton2("Ticket", onTicketButtonClicked());
            showFooterButton3("Suppress", onSuppressButtonClicked());
        }
    }

    private View.OnClickListener onRegionsButtonClicked() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                goToPermitRegionsMapActivity();
            }
        };
    }

    private void goToPermitRegionsMapActivity() {
        Intent i = new Intent(this, PermitMapActivity.class);
        // Request code 4. PermitMapActivity finishing with its own RESULT_DONE, also 4, closes
        // this screen too through onActivityResult.
        startActivityForResult(i, RESULT_SELECT_REGION);
    }

    private View.OnClickListener onDoneButtonClicked() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Returns 4 to the caller, the same done code this screen itself forwards from its
                // children.
                setResult(RESULT_DONE);
                finish();
            }
        };
    }

    private View.OnClickListener onTicketButtonClicked() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                goToTicketActivity();
            }
        };
    }

    private void goToTicketActivity() {
        Intent i = new Intent(this, TicketTimeActivity.class);
        // Request code 1. If the ticket screen finishes with result 1 or 4, onActivityResult
        // passes that code up and this screen closes.
        startActivityForResult(i, RESULT_TICKETS_WRITTEN);
    }

    private View.OnClickListener onSuppressButtonClicked() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                goToSuppressJobActivity();
            }
        };
    }

    private void goToSuppressJobActivity() {
        Intent i = new Intent(this, SuppressJobActivity.class);
        startActivityForResult(i, RESULT_TICKETS_WRITTEN);
    }

    private void loadDetails() {
        // Skips the invalidation when no list view is available yet, as on the first load from
        // onCreate.
        if(getListView() != null) {
            getListView().invalidateViews();
        }
        _rowItems.clear();

        // For an index with no holder, getPermitHolder returns null here; an error dialog shows
        // and the method returns before adding any row.
        PermitHolder permitHolder = _permit.getPermitHolder(_permitHolderIndex);
        if(permitHolder == null){
            ActivityHelper.displayBasicCustomDialog(this, "Oops", "");
            return;
        }

        _rowItems.add(new RowItem("Permit Details"));
        _rowItems.add(new RowItem("Permit Code", _permit.getPermitPrefix()));
        _rowItems.add(new RowItem("Permit Number", _permit.getOrganizationAssignedId()));
        _rowItems.add(new RowItem("Permit Organization",
                Constants.getStringValueOrDefault(_permit.getPermitAccountName(), "N/A")));
        _rowItems.add(new RowItem("Permit Type", Constants.getStringValueOrDefault(_permit.getPermitTypeName(), "N/A")));
        _rowItems.add(new RowItem("Permit Hardware ID", Constants.getStringValueOrDefault(_permit.getRFId(), "N/A")));
        _rowItems.add(new RowItem("Expires On", Constants.getMediumTimeFormatOrDefault(_permit.getExpiresOn(), "N/A")));
        _rowItems.add(new RowItem("Cancelled", Constants.getLongYesNo(_permit.getCancelled())));
        _rowItems.add(new RowItem("Can Be Applied", Constants.getLongYesNo(_permit.getCanBeApplied())));
        _rowItems.add(new RowItem("Payment Status", _permit.getPaymentStatus().toString()));
        // The Notifications row is rebuilt on every load, and the field always points at the row
        // currently in the list.
        _notificationsButton = new ButtonRowItem("Notifications", new View.OnClickListener() {
            public void onClick(View v) {
                onGetPermitNotifications();
            }
        });
        _rowItems.add(_notificationsButton);

        _rowItems.add(new RowItem("License Plate(s)"));

        // One row per plate of the holder on show, with an empty value column.
        for (String vehicleRegistrationNumber : _permit.getPermitHolderVehicleRegistrationNumbers(_permitHolderIndex)) {
            _rowItems.add(new RowItem(vehicleRegistrationNumber, ""));
        }

        // The header is one-based: with index 0 and two holders it reads "Holder Details - 1/2".
        _rowItems.add(new RowItem(String.format("Holder Details - %d/%d", _permitHolderIndex + 1, _permit.getPermitHolders().size())));

        // Prev and Next appear only for permits with more than one holder, right under the holder
        // header.
        if(_permit.hasMultiplePermitHolders()){
            _permitHolderNavigationButtons = new DoubleButtonRowItem("Prev",
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            onPreviousEndUserButtonClicked();
                        }
                    },
                    "Next",
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            onNextEndUserButtonClicked();
                        }
                    }).setButtonsEquallySized(true);

            _rowItems.add(_permitHolderNavigationButtons);
        }

        _rowItems.add(new RowItem("Name", permitHolder.getFullName()));
        _rowItems.add(new RowItem("Email", permitHolder.getEmail()));
        _rowItems.add(new RowItem("Phone Number", Constants.getStringValueOrDefault(permitHolder.getPhoneNumber(), "N/A")));
        _rowItems.add(new RowItem("Address", Constants.getStringValueOrDefault(permitHolder.getAddress(), "N/A")));
        _rowItems.add(new RowItem("Date of Birth", Constants.getMediumTimeFormatOrDefault(permitHolder.getDateOfBirth(), "N/A")));

        // Each custom field becomes a row, with "N/A" passed as the fallback for a missing value.
        if(permitHolder.hasCustomFields()) {
            for (CustomField field : permitHolder.getCustomFields()) {
                _rowItems.add(new RowItem(field.getName(), Constants.getStringValueOrDefault(field.getValue(), "N/A")));
            }
        }

        // The first load creates the adapter over _rowItems and attaches it. Later loads only
        // notify it, since the same list was refilled.
        if(_adapter == null) {
            _adapter = new RowItemsAdapter(this, _rowItems);
            setListAdapter(_adapter);
        } else {
            _adapter.notifyDataSetChanged();
        }
    }

    //region GetPermitNotifications

    private GetPermitNotificationsQueryServerAsyncTask _worker;
    /**
     * Shown while the notifications request runs and dismissed when its result arrives.
     */
    private ProgressDialog _waitingDialog;

    private void onGetPermitNotifications()
    {
        // A non-null _worker means a request is still pending, so repeat taps are ignored until it
        // completes or the wait is cancelled.
        if(_worker == null) {
            // The fifth argument makes the dialog cancelable with the back key, while the next
            // line stops touches outside it from cancelling. Cancelling clears _worker, which lets
            // a new tap start another request.
            _waitingDialog = ProgressDialog.show(
                    this,
                    null,
                    getString(R.string.ProgressDialogMessage),
                    true,
                    true,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            _worker = null;
                        }
                    });
            _waitingDialog.setCanceledOnTouchOutside(false);

            // Posts to the service's GetPermitNotifications endpoint for page 0, with up to 25
            // notifications for the current permit, sending the user's session id and the
            // application details.
            JsonRequest jsonRequest = new JsonRequest(
                    String.format("%s/%s",
                            Config.getSyderiaParkingEnforcementServiceUrl(),
                            "GetPermitNotifications"),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"Page\":0, \"PageSize\":%d, \"PermitId\":\"%s\"}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            Config.getApplicationDetails(),
                            25,
                            PermitsManager.getCurrentInstance().getCurrentPermit().getId()));

            // The request body carries the session id, so it is not logged
            Log.d("onGetPermitNotifications", "Requesting permit notifications");

            // With this activity registered as listener, onPostExecute below receives the finished
            // task.
            _worker = (GetPermitNotificationsQueryServerAsyncTask)
                    new GetPermitNotificationsQueryServerAsyncTask()
                            .setQueryServerAsyncTaskListener(this)
                            .execute(jsonRequest);
        }
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetPermitNotificationsJsonResult> worker) {
        // A null _worker means the wait was cancelled, so the result is dropped without touching
        // the UI, as is the result of a request that a newer one replaced.
        if(_worker != null && _worker == worker)
        {
            _waitingDialog.dismiss();

            try
            {
                // _worker is cleared before the result is read, so a failure in get() or in the
                // handlers still lets a later tap send a new request.
                _worker = null;
                // The task has finished when this callback runs, so get() returns its result. Any
                // exception from get() or from the handlers ends in the failure dialog.
                GetPermitNotificationsJsonResult result = worker.get();
                Log.d("onPostExecute", result.getJsonString());
                // A null result and a reply whose Success is false are both treated as a failure.
                if(result != null && result.getSuccess()) {
                    onSuccessfullyFetchedPermitNotifications(result.getPermitNotifications());
                }
                else {
                    onFailedToFetchPermitNotifications();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                onFailedToFetchPermitNotifications();
            }
        }
    }

    //endregion

    //region Helpers

    public void onPreviousEndUserButtonClicked() {
        // At index 0 a tap does nothing. Otherwise the rows are rebuilt for the earlier holder and
        // a toast shows the new position, for example "User 1 of 3".
        if(hasPreviousPermitHolderPage()){
            _permitHolderIndex -= 1;
            loadDetails();
            Toast.makeText(this, String.format("User %d of %d", _permitHolderIndex + 1, _permit.getPermitHolders().size()), Toast.LENGTH_SHORT).show();
        }
    }

    private void onNextEndUserButtonClicked() {
        // At the last holder, for example index 2 of 3 holders, the check 2 < 2 is false and the
        // tap does nothing.
        if(hasNextPermitHolderPage()){
            _permitHolderIndex += 1;
            loadDetails();
            Toast.makeText(this, String.format("User %d of %d", _permitHolderIndex + 1, _permit.getPermitHolders().size()), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean hasPreviousPermitHolderPage() {
        return _permitHolderIndex > 0;
    }

    private boolean hasNextPermitHolderPage()
    {
        // For a permit with one holder this is 0 < 0, which is false, so Next never moves the
        // index.
        return _permitHolderIndex < _permit.getPermitHolders().size() - 1;
    }

    private void onSuccessfullyFetchedPermitNotifications(List<PermitNotification> permitNotifications)
    {
        // A null list leaves the earlier static notifications in place. The list screen opens
        // either way with request code 4, and a result of 4 from it closes this screen too.
        if(permitNotifications != null)
        {
            PermitNotification.setCurrentPermitNotifications(permitNotifications);
        }
        Intent i = new Intent(this, PermitNotificationsListActivity.class);
        startActivityForResult(i, RESULT_DONE);
    }

    private void onFailedToFetchPermitNotifications()
    {
        ActivityHelper.displayBasicCustomDialog(
                this,
                "Oops",
                "An error occurred - the action was not completed. Please try again.");
    }

    /**
     * Holds the Notifications row that loadDetails built most recently.
     */
    ButtonRowItem _notificationsButton;

    //endregion

    // region Constants
    private final int RESULT_DONE = 4;
    /**
     * This value is used only as a request code. It equals RESULT_DONE, and onActivityResult
     * checks result codes only.
     */
    private final int RESULT_SELECT_REGION = 4;
    private final int RESULT_TICKETS_WRITTEN = 1;
    // endregion
}
