/*
 * Shows one page of issued tickets from GetTicketsManager, with Prev/Next buttons to page through
 * and a text filter. Page requests record _requestedPage, and _currentPage takes that value only
 * when the manager reports success, which then rebuilds the list and the buttons. Tapping a ticket
 * sends a GetTicket query through a GetTicketQueryServerAsyncTask held in _worker. A successful
 * query stores the ticket on the user and opens TicketViewActivity. The activity listens to the
 * manager between onCreate/onResume and onPause. A result code 1 from the ticket view closes this
 * activity with the same code.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.GetTicketsManager;
import com.syderia.enforcement.model.GetTicketsManagerListener;
import com.syderia.enforcement.model.IssuedTicket;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.WebTicket;
import com.syderia.enforcement.model.web.GetTicketJsonResult;
import com.syderia.enforcement.model.web.GetTicketQueryServerAsyncTask;
import com.syderia.enforcement.viewmodel.IssuedTicketFilter;
import com.syderia.enforcement.viewmodel.IssuedTicketItem;
import com.syderia.enforcement.viewmodel.PaymentsAdapter;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.regions.model.EnforcementRegionsManager;

import java.util.ArrayList;
import java.util.List;

public class TicketIssuedActivity extends BaseListActivity implements QueryServerAsyncTaskNotificationListener<GetTicketJsonResult>, GetTicketsManagerListener
{
    /**
     * Boolean intent extra: when set, the soft keyboard is hidden on a filled list, and the flag
     * is passed on to TicketViewActivity.
     */
    public static String IntentExtra_IsViewingVehicleTicketHistory = "com.syderia.enforcement.viewcontrollers.TicketIssuedActivity.IsViewingVehicleTicketHistory";

    /**
     * Page whose tickets are shown; 0 is the first page, and Prev is enabled only above it.
     */
    private int _currentPage;
    /**
     * Page asked for by the last Prev/Next tap, copied into _currentPage on success.
     */
    private int _requestedPage;
    private List<IssuedTicketItem> _issuedTicketItems;
    private PaymentsAdapter<IssuedTicketItem, IssuedTicket> _issuedTicketAdapter;
    /**
     * Running ticket search; null when none is running or the user cancelled it.
     */
    private GetTicketQueryServerAsyncTask _worker;
    private ProgressDialog _waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (_canContinue)
        {
            initializeFooterButtons();
            // The list shows whatever result the manager already holds, or the empty-list row.
            loadDetails();

            // A manager is created if none exists, then this activity listens to it.
            if (GetTicketsManager.getCurrentInstance() == null) GetTicketsManager.setCurrentInstance(new GetTicketsManager());
            GetTicketsManager.getCurrentInstance().addGetTicketsManagerListener(this);

            _currentPage = 0;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (_canContinue)
        {
            // Clears the tickets left on the user from an earlier view; onSuccessfulSearch sets
            // the web ticket again before opening one.
            User.getCurrentUser().clearCurrentPrinterTicket();
            User.getCurrentUser().clearWebTicket();

            if (GetTicketsManager.getCurrentInstance() != null)
            {
                GetTicketsManager.getCurrentInstance().addGetTicketsManagerListener(this);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (GetTicketsManager.getCurrentInstance() != null)
        {
            GetTicketsManager.getCurrentInstance().removeGetTicketsManagerListener(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 1 from the opened ticket view is passed up and this screen closes too.
        if (resultCode == 1)
        {
            setResult(1);
            finish();
        }
    }

    // GetTicketsManagerListener methods

    public void onSuccessfulResult(GetTicketsManager sender)
    {
        if (_waitingDialog != null)
        {
            _waitingDialog.dismiss();
        }

        // The requested page is committed only here, then the list and buttons are rebuilt from
        // the manager's new result.
        _currentPage = _requestedPage;
        loadDetails();
        updateFooterButtons();
    }

    public void onFailedResult(GetTicketsManager sender)
    {
        if (_waitingDialog != null)
        {
            _waitingDialog.dismiss();
        }

        ActivityHelper.displayBasicCustomDialog(this, "Oops", sender.getErrorMessage());
    }

    // End of GetTicketsManagerListener methods

    // QueryServerAsyncTaskNotificationListener methods

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetTicketJsonResult> sender)
    {
        Log.d("TicketIssuedActivity JsonResult", sender.toString());

        // A null _worker means the user cancelled the search, and a sender other than _worker is
        // an older search, so a late result is dropped and no screen opens.
        if (_worker != null && sender == _worker)
        {
            // Dismiss progress dialog.

            _waitingDialog.dismiss();

            try
            {
                _worker = null;

                // get() returns the finished task's result; a null result shows nothing.
                final GetTicketJsonResult result = sender.get();

                if (result != null)
                {
                    Log.d("TicketIssuedActivity.onSearchTicketResult", result.getJsonString());

                    if (result.getSuccess())
                    {
                        onSuccessfulSearch(result);
                    }
                    else
                    {
                        final ArrayList<JsonError> errors = result.getErrors();

                        // Each error that has a message shows its own dialog, so two such errors
                        // show two dialogs.
                        for (JsonError e : errors)
                        {
                            if (e.getMessage() != null)
                            {
                                if (e.getCode() == 11006)
                                {
                                    onFailedSearch("This ticket has been upgraded.");
                                }
                                else if (e.getCode() == 11007)
                                {
                                    onFailedSearch("A ticket with this reference number does not exist.");
                                }
                                else if (e.getCode() == 11032)
                                {
                                    onFailedSearch("This ticket belongs to another zone. Please select the correct zone to continue with this ticket.");
                                }
                                else
                                {
                                    onFailedSearch(String.format("An error (%s) occurred - the action was not completed. Please try again.", String.valueOf(e.getCode())));
                                }
                            }
                        }
                    } 
                }
            }
            catch (Exception e)
            {
                // Exceptions from get() or from handling the result are only printed.
                e.printStackTrace();
            }
        }
    }

    // End of QueryServerAsyncTaskNotificationListener methods

    private void initializeFooterButtons()
    {
        this.showFooterButton1("Prev 25", onPreviousButtonClicked());
        this.showFooterButton2("Next 25", onNextButtonClicked());

        updateFooterButtons();
    }

    private void updateFooterButtons()
    {
        // Next is enabled only when the manager's current result reports another page; with no
        // result both stay off on page 0.
        boolean prevEnabled = false, nextEnabled = false;

        if (_currentPage > 0)
        {
            prevEnabled = true;
        }

        if (GetTicketsManager.getCurrentInstance().getResult() != null && GetTicketsManager.getCurrentInstance().getResult().getPagingInfo().getHasNextPage())
        {
            nextEnabled = true;
        }

        this.setFooterButton1Enabled(prevEnabled);
        this.setFooterButton2Enabled(nextEnabled);
    }

    // Button listeners

    private OnClickListener onPreviousButtonClicked()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The page counter changes only when the request succeeds.
                onGetPageOfIssuedTickets(_currentPage - 1);
            }
        };
    }

    private OnClickListener onNextButtonClicked()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onGetPageOfIssuedTickets(_currentPage + 1);
            }
        };
    }

    // End of button listeners

    private void loadDetails()
    {
        // The old adapter is notified before the list below replaces it.
        if (_issuedTicketAdapter != null)
        {
            this.getListView().invalidate();
            _issuedTicketAdapter.notifyDataSetChanged();
        }

        _issuedTicketItems = new ArrayList<IssuedTicketItem>();

        List<IssuedTicket> issuedTickets = null;

        if (GetTicketsManager.getCurrentInstance().getResult() != null && GetTicketsManager.getCurrentInstance().getResult().getTickets() != null)
        {
            issuedTickets = GetTicketsManager.getCurrentInstance().getResult().getTickets();
        }
        else
        {
            issuedTickets = new ArrayList<IssuedTicket>();
        }

        // With no tickets, a one-row placeholder adapter is set, styled for night or day mode, and
        // the list is made non-clickable.
        if (!issuedTickets.isEmpty())
        {
            int position = 0;

            for (IssuedTicket issuedTicket : issuedTickets)
            {
                IssuedTicketItem item = new IssuedTicketItem(issuedTicket);
                item.setPosition(position);
                _issuedTicketItems.add(item);
                position++;
            }

            _issuedTicketAdapter = new PaymentsAdapter<IssuedTicketItem, IssuedTicket>(this, _issuedTicketItems, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The row's tag is its index; the row is selected and its ticket's reference
                    // code searched.
                    final int index = (Integer)view.getTag();
                    _issuedTicketAdapter.selectItemAtIndex(index);
                    onSearchTicket(_issuedTicketAdapter.getItem(index).getItem().getReferenceCode());
                }
            });

            // The filter together with setTextFilterEnabled lets typing narrow the list.
            _issuedTicketAdapter.setFilter(new IssuedTicketFilter(_issuedTicketAdapter));

            this.getListView().setFastScrollEnabled(true);
            this.getListView().setTextFilterEnabled(true);

            setListAdapter(_issuedTicketAdapter);

            if (getIntent().getBooleanExtra(IntentExtra_IsViewingVehicleTicketHistory, false))
            {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }
        else
        {
            if (ApplicationSettings.getApplicationSettings() == null) ApplicationSettings.load(this);

            if (ApplicationSettings.getApplicationSettings().getUsesNightMode())
            {
                this.setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, new ArrayList<String>()
                {
                    {
                        add("No issued tickets found");
                    }
                }));
            }
            else
            {
                this.setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, new ArrayList<String>()
                {
                    {
                        add("No issued tickets found");
                    }
                }));
            }

            ListView listView = this.getListView();
            // A cache colour hint of 0 (transparent) for the placeholder list.
            listView.setCacheColorHint(0);
            listView.requestFocus(0);
            listView.setClickable(false);
            listView.setOnItemClickListener(null);
        }
    }

    /**
     * Records the page asked for and starts the manager on it; cancelling the progress dialog
     * stops the manager.
     */
    private void onGetPageOfIssuedTickets(int currentPageIndex)
    {
        _requestedPage = currentPageIndex;

        _waitingDialog = ProgressDialog.show(this, null, this.getString(R.string.ProgressDialogMessage), true, true, new OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                if (GetTicketsManager.getCurrentInstance() != null) GetTicketsManager.getCurrentInstance().stop();
            }
        });

        _waitingDialog.setCanceledOnTouchOutside(false);

        GetTicketsManager.getCurrentInstance().start(currentPageIndex, null, null, null, true);
    }

    private void onSearchTicket(String referenceCode)
    {
        // An empty reference code starts no search.
        if (!referenceCode.isEmpty())
        {
            Log.d("TicketIssuedActivity", "Searching for ticket...");

            _waitingDialog = ProgressDialog.show(this, null, this.getString(R.string.ProgressDialogMessage), true, true, new OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling only clears _worker; the task is not stopped, and its later
                    // result is ignored.
                    _worker = null;
                }
            });

            _waitingDialog.setCanceledOnTouchOutside(false);

            // The region id is added to the JSON body only when a current region with an id
            // exists, as a fragment like , "RegionId":"<id>" appended after the reference code.
            String regionId = "";

            if (EnforcementRegionsManager.getCurrentInstance() != null && EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() != null && EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId() != null)
            {
                regionId = ", \"RegionId\":\"" + EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId() + "\"";
            }

            // The JSON body is built by string formatting, with the reference code first passed
            // through Constants.unformatReferenceCode.
            JsonRequest request = new JsonRequest(String.format("%s/GetTicket", Config.getSyderiaParkingEnforcementServiceUrl()), String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"TicketReferenceCode\":\"%s\"%s}", User.getCurrentUser().getAuthorizationResult().getSID(), Config.getApplicationDetails(), Constants.unformatReferenceCode(referenceCode), regionId));

            Log.d("TicketIssuedActivity.onSearchTicketRequest", String.valueOf(request.getURL()));

            // The task returned by setQueryServerAsyncTaskListener is cast, started and kept as
            // _worker, which onPostExecute checks against its sender.
            _worker = (GetTicketQueryServerAsyncTask)new GetTicketQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(request);
        }
    }

    private void onSuccessfulSearch(GetTicketJsonResult result)
    {
        Log.d("TicketIssuedActivity", "Successfully completed ticket search");

        WebTicket webTicket = result.getTicket();
        User.getCurrentUser().setWebTicket(webTicket);

        Intent intent = new Intent(TicketIssuedActivity.this, TicketViewActivity.class);
        intent.putExtra(TicketViewActivity.IntentExtra_IsViewingVehicleTicketHistory, getIntent().getBooleanExtra(IntentExtra_IsViewingVehicleTicketHistory, false));
        // Request code 1; the result is handled in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void onFailedSearch(String errorMessage)
    {
        Log.d("TicketIssuedActivity", "Failed to complete ticket search");

        ActivityHelper.displayBasicCustomDialog(this, "Oops", errorMessage);
    }
}
