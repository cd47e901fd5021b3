/*
 * Shows read-only details of the current user's current job as labelled rows, with footer buttons
 * to return to the map, list payments for the bay, and, when the job has a ticket, fetch that
 * ticket from the server. The fetch runs as an async task behind a progress dialog. _worker both
 * blocks a second request and marks which task's result is still wanted; cancelling the dialog or
 * pausing clears it, so a late result is ignored. On success the fetched ticket is stored on the
 * current user and TicketViewActivity opens; otherwise an error dialog appears.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.WebTicket;
import com.syderia.enforcement.model.web.GetTicketJsonResult;
import com.syderia.enforcement.model.web.GetTicketQueryServerAsyncTask;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public class JobDetailsActivity extends BaseListActivity implements QueryServerAsyncTaskNotificationListener<GetTicketJsonResult> {

    private List<RowItem> _rowItems = new ArrayList<>();
    private Job _job;
    private ProgressDialog _waitingDialog;
    private GetTicketQueryServerAsyncTask _worker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_canContinue) {
            _job = User.getCurrentUser().getCurrentJob();
            setTitle(String.format("Job - %s", _job.getBayName()));
            _rowItems.add(new RowItem("Details"));
            _rowItems.add(new RowItem("Space Name", _job.getBayName()));
            _rowItems.add(new RowItem("Parking Time Zone", _job.getParkingTimeZone().getName()));
            _rowItems.add(new RowItem("Occupied On", Constants.getLongTimeFormatOrDefault(_job.getOccupiedOn(), "N/A")));
            // The fallback text differs: "No Payment" when the zone requires payment, "N/A" when
            // it does not.
            _rowItems.add(new RowItem("Paid Until", Constants.getLongTimeFormatOrDefault(_job.getPaymentExpiresOn(), _job.getParkingTimeZone().getRequiresPayment() ? "No Payment" : "N/A")));
            _rowItems.add(new RowItem("Infringement", _job.getInfringementDetailsString()));
            _rowItems.add(new RowItem("Current Ticket", _job.hasExistingTicket() ? _job.getExistingTicket().toString() : "N/A"));

            _rowItems.add(new RowItem("Infringement Details"));
            // Payment checks are evaluated only for zones that require payment.
            _rowItems.add(new RowItem("Meter Activated", _job.getParkingTimeZone().getRequiresPayment() ? Constants.getLongYesNo(_job.hasPayments()) : "N/A"));
            _rowItems.add(new RowItem("Meter Expired", _job.getParkingTimeZone().getRequiresPayment() ? Constants.getLongYesNo(_job.hasPaymentExpired()) : "N/A"));

            if (_job.getParkingTimeZone().getHasMaxTimeLimit()) {
                // %d needs an integer limit, e.g. "Exceeded Limit (120 mins)".
                _rowItems.add(new RowItem(String.format("Exceeded Limit (%d mins)", _job.getParkingTimeZone().getMaxTimeLimit()),  Constants.getLongYesNo(_job.hasExceededMaxTimeLimit())));
            } else {
                _rowItems.add(new RowItem("Exceeded Limit",  "N/A"));
            }

            setListAdapter(new RowItemsAdapter(JobDetailsActivity.this, _rowItems));
            initializeFooterButtons();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing _worker makes onPostExecute ignore a result that arrives after the pause; the
        // task itself is not cancelled here.
        _worker = null;

        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }
    }

    private void initializeFooterButtons() {
        // Map finishes this activity, returning to the screen that started it.
        showFooterButton1("Map", onMapButtonClicked());
        showFooterButton2("Payments", onPaymentsButtonClicked());

        // getTicket reads getExistingTicket, so its button is offered only when a ticket exists.
        if (_job.hasExistingTicket()) {
            showFooterButton3("View Ticket", onViewTicketButtonClicked());
        }
    }

    private View.OnClickListener onMapButtonClicked () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }

    private View.OnClickListener onPaymentsButtonClicked () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPaymentsView();
            }
        };
    }

    private void goToPaymentsView() {
        Intent intent = new Intent(JobDetailsActivity.this, PaymentsListActivity.class);
        intent.putExtra(PaymentsListActivity.IntentExtra_SearchTerm, _job.getBayName());
        startActivity(intent);
    }

    private View.OnClickListener onViewTicketButtonClicked () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTicket();
            }
        };
    }

    public void getTicket() {
        // While a request is pending, further taps do nothing.
        if (_worker == null) {
            // The dialog is cancelable (e.g. by the back button), and cancelling clears _worker so
            // the eventual result is dropped.
            _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    _worker = null;
                }
            });

            // Outside taps must not cancel, or a stray touch would discard the pending result.
            _waitingDialog.setCanceledOnTouchOutside(false);

            JsonRequest request = new JsonRequest(
                    String.format("%s/GetTicket", Config.getSyderiaParkingEnforcementServiceUrl()),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"TicketReferenceCode\":\"%s\"}", User.getCurrentUser().getAuthorizationResult().getSID(), Config.getApplicationDetails(), Constants.unformatReferenceCode(_job.getExistingTicket().getReferenceCode()))
            );

            Log.d("JobDetailsActivity.getTicketRequest", String.valueOf(request.getURL()));

            // execute returns the task itself, and that instance is what onPostExecute compares
            // against.
            _worker = (GetTicketQueryServerAsyncTask) new GetTicketQueryServerAsyncTask()
                    .setQueryServerAsyncTaskListener(this)
                    .execute(request);
        }
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetTicketJsonResult> task) {
        // Results are processed only while a worker is still pending; a cancel or a pause discards
        // them, and so does a newer request.
        if (_worker != null && _worker == task) {
            // The dialog is dismissed before the result is examined, so it closes on every
            // outcome.
            _waitingDialog.dismiss();

            try {
                // Cleared before get so a new request can start even if get throws.
                _worker = null;
                // get on a finished task returns at once; any exception falls through to
                // onFailedResult(null).
                GetTicketJsonResult result = task.get();

                if (result != null) {
                    Log.d("JobDetailsActivity.GetTicketJsonResult", result.getJsonString());

                    if (result.getSuccess()) {
                        onSuccessfulSearch(result);
                        return;
                    }

                    onFailedResult(result);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            onFailedResult(null);
        }
    }

    private void onSuccessfulSearch(GetTicketJsonResult result) {
        WebTicket webTicket = result.getTicket();

        // The ticket is handed over through the current user, which TicketViewActivity can then
        // read.
        User.getCurrentUser().setWebTicket(webTicket);
        Intent intent = new Intent(JobDetailsActivity.this, TicketViewActivity.class);
        startActivityForResult(intent, 1);
    }

    private void onFailedResult(GetTicketJsonResult result) {
        String failureMessage = "An error occurred - please try again.";

        if (result != null) {
            // Each error with a message overwrites the previous text, so the last such error
            // decides. Errors with a null message are skipped, and an unlisted code such as 500
            // gives "An error (500) occurred...".
            for (JsonError error : result.getErrors()) {
                if (error.getMessage() != null) {
                    if (error.getCode() == 11006) {
                        failureMessage = "This ticket has been upgraded.";
                    }
                    else if (error.getCode() == 11007) {
                        failureMessage = "A ticket with this reference number does not exist.";
                    }
                    else if (error.getCode() == 11032) {
                        failureMessage = "This ticket belongs to another zone. Please select the correct zone to continue with this ticket.";
                    }
                    else {
                        failureMessage = String.format("An error (%s) occurred - the action was not completed. Please try again.", String.valueOf(error.getCode()));
                    }
                }
            }
        }

        ActivityHelper.displayBasicCustomDialog(this, "Oops", failureMessage);
    }
}
