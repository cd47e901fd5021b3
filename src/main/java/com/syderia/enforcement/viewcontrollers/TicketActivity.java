/*
 * Drives the screen where an officer fills in and saves a parking ticket, either a new one or an
 * upgrade of an existing server ticket held on the current User. onCreate creates or reuses the
 * printer Ticket, copies the existing ticket's details onto it when upgrading, and picks its
 * enforcement region. loadDetails builds the list rows and is called again from onResume, because
 * the ticket reasons, brand, location, attachments and dropdown screens change that same shared
 * ticket. Save runs saveTicket, which validates the rows, builds the LogTicket JSON and starts an
 * async request; onPostExecute then either shows an error or confirms and opens printing. The hot
 * list and ticket history searches go through shared manager instances whose listeners are added
 * on each search and removed in onPause.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.AttachedTicketReason;
import com.syderia.enforcement.model.AttachedTicketReasonState;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.GetTicketsManager;
import com.syderia.enforcement.model.GetTicketsManagerListener;
import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.StreetName;
import com.syderia.enforcement.model.StreetNamesManager;
import com.syderia.enforcement.model.TicketReason;
import com.syderia.enforcement.model.TicketServedMethod;
import com.syderia.enforcement.model.TicketServedMethodsManager;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.VehicleBrand;
import com.syderia.enforcement.model.VehicleColor;
import com.syderia.enforcement.model.VehicleDetailsManager;
import com.syderia.enforcement.model.VehicleType;
import com.syderia.enforcement.model.WebTicket;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.model.web.LogTicketJsonResult;
import com.syderia.enforcement.model.web.LogTicketQueryServerAsyncTask;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.CheckBoxRowItem;
import com.syderia.enforcement.viewmodel.CheckRequiredStringResult;
import com.syderia.enforcement.viewmodel.CustomDatePicker;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.CustomFieldEditableRowItem;
import com.syderia.enforcement.viewmodel.DoubleButtonRowItem;
import com.syderia.enforcement.viewmodel.EditableRowItem;
import com.syderia.enforcement.viewmodel.EditableWithButtonRowItem;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.enforcement.viewmodel.SpinnerRowItem;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.syderia.vehiclenotices.model.GetVehicleNoticesManager;
import com.syderia.vehiclenotices.model.GetVehicleNoticesManagerListener;
import com.syderia.vehiclenotices.model.MappedVehicleNotices;
import com.syderia.vehiclenotices.model.VehicleNotice;
import com.syderia.vehiclenotices.model.VehicleNoticesManager;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeAddEditActivity;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeListActivity;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeViewActivity;
import com.syderia.vehiclenotices.web.GetVehicleNoticesJsonResult;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Listens to four sources: the LogTicket async task result, the hot list search manager, the
 * ticket history search manager, and touches on the list so the soft keyboard can be hidden.
 */
public class TicketActivity extends BaseListActivity 
		implements QueryServerAsyncTaskNotificationListener<LogTicketJsonResult>, GetVehicleNoticesManagerListener, View.OnTouchListener, GetTicketsManagerListener {
	/**
	 * Intent extra key read as a boolean. When true, the screen reuses the user's current printer
	 * ticket instead of creating one, shows only a Check Tickets row in place of the ticket
	 * reasons row, and Back leaves at once without the cancel dialog.
	 */
	public static String IntentExtra_IsEditingTimeTicket = "com.syderia.enforcement.viewcontrollers.TicketActivity.IsEditingTimeTicket";
	
	/**
	 * The ticket being built. It is also registered as the user's current printer ticket, which
	 * lets the other screens opened from here read and change the same object.
	 */
	private Ticket _ticket;
	/**
	 * Reference that onResume puts back into _ticket and registers again as the printer ticket. It
	 * is set in onCreate and again just before the ticket history screen opens.
	 */
	private Ticket _currentTicket;
	/**
	 * Existing server ticket when upgrading, otherwise null. While set, many branches in
	 * loadDetails prefer its stored ids over the values on _ticket.
	 */
	private WebTicket _webTicket;
	
	/**
	 * One progress dialog shared by save, the hot list search and the ticket search. Each result
	 * callback dismisses it if it exists.
	 */
	private ProgressDialog _waitingDialog;
	/**
	 * The LogTicket request in flight. While it is non-null, saveTicket sends nothing new. It is
	 * cleared when the dialog is cancelled and when its result is handled.
	 */
	private LogTicketQueryServerAsyncTask _worker;

    /**
     * Rebuilt by every loadDetails call. The row fields below are created once and reused, so
     * typed text and spinner selections survive reloads.
     */
    private List<RowItem> _rowItems = new ArrayList<>();
    private EditableWithButtonRowItem _vehicleRegistration;
    private SpinnerRowItem<VehicleType> _vehicleType;
    private ButtonRowItem _editVehicleBrandButton;
    private SpinnerRowItem<VehicleColor> _vehicleColor;
    private CheckBoxRowItem _warningTicketCheckBox;
    private DoubleButtonRowItem _editTicketReasonsButton;
    private ButtonRowItem _checkForTicketButton;
    private EditableRowItem _notes;
    private RowItem _ticketReason;
    private ButtonRowItem _editStreetNameButton;
    private RowItem _ticketValue;
    private ButtonRowItem _addAttachmentButton;
    private ButtonRowItem _wofButton;
    private ButtonRowItem _regoButton;
	private SpinnerRowItem<TicketServedMethod> _servedMethod;
    /**
     * Expiry dates chosen in the two date pickers. Both are seeded from the web ticket and
     * replaced on each reload when the ticket holds a value. They go into the ticket's extended
     * details and into the request JSON.
     */
    private Date _wofDate;
    private Date _regoDate;

    /**
     * Guards the custom field block in loadDetails so it runs once per activity instance. That
     * block resets field values and would otherwise create duplicate rows.
     */
    private boolean _hasLoadedCustomFieldRowItems = false;
    /**
     * Editable custom field rows. Each one wraps a copy of a config field, so text typed into it
     * does not reach the config field object itself.
     */
    private List<CustomFieldEditableRowItem> _editableCustomFieldRowItems = new ArrayList<>();
    /**
     * Config custom fields with fixed values, shown as plain rows and added to the ticket on save
     * when they are printable.
     */
    private List<CustomField> _nonEditableCustomFields = new ArrayList<>();
    /**
     * One button per dropdown custom field. The field name the button was made with is the key
     * used to find the field on the ticket and in the config.
     */
    private List<ButtonRowItem> _dropdownCustomFields = new ArrayList<>();

    /**
     * Elapsed-realtime milliseconds of the last Save click that was acted on, used for the
     * one-second debounce.
     */
    private long _lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The rest of onCreate runs only when the base class has set _canContinue; otherwise no
        // ticket, rows or footer are set up.
        super.onCreate(savedInstanceState);

        if (_canContinue) {
            // Stop any media upload still in progress
            if (UploadManager.getCurrentInstance() != null) {
                UploadManager.getCurrentInstance().stop();
            }

            if (!getIntent().getBooleanExtra(TicketActivity.IntentExtra_IsEditingTimeTicket, false)) {
                // A new ticket is seeded with the configured reference code fragment and
                // registered right away as the printer ticket, so child screens opened before
                // saving act on it.
                _ticket = new Ticket(User.getCurrentUser().getApplicationConfiguration().getTicketReferenceCodeFragment());
                User.getCurrentUser().setCurrentPrinterTicket(_ticket);
            }
            else {
                // We are editing an existing ticket which is already the user's current printer ticket, so use that.
                _ticket = User.getCurrentUser().getCurrentPrinterTicket();
            }

            // Upgrade path. The previous reference code set here has two effects: loadDetails
            // shows a Prev. Ref. Code row, and after a successful save the print screen is not
            // told it may issue a new ticket.
            if (User.getCurrentUser().hasWebTicket()) {
                // We are in the process of editing an existing ticket.
                _webTicket = User.getCurrentUser().getWebTicket();
                setTitle(String.format("Upgrade Ticket - %s", _webTicket.getReferenceCode()));

                // Keep track of the previous reference code as we are editing an existing ticket
                _ticket.setPreviousReferenceCode(_webTicket.getReferenceCode());

                // Both dates come straight from the existing ticket. Later reloads replace them
                // only when _ticket has its own expiry and the matching selector is enabled.
                _wofDate = _webTicket.getWofExpiry();
                _regoDate = _webTicket.getRegistrationExpiry();

                // Keep the chalked on time of the existing ticket
                _ticket.setChalkedOn(_webTicket.getChalkedOn());

                // Keep the parking time zone of the existing ticket
                _ticket.setParkingTimeZoneId(_webTicket.getParkingTimeZoneId());

                // Pre-select the custom fields from the existing ticket
                _ticket.setCustomFields(_webTicket.getCustomFields());

                // Keep the warning status of the original ticket
                _ticket.setIsWarning(_webTicket.getIsWarning());
            }

            // Region choice. A region id stored on the web ticket is looked up in the regions
            // manager, which is created for the current user if none exists yet. Otherwise the
            // manager's current region is used when there is one. Failing both, the ticket keeps
            // the region it already had.
            if (_webTicket != null && _webTicket.getRegionId() != null) {
                // We have stored the region ID for this web ticket. We need to get the corresponding EnforcementRegion object and set that as the ticket's region
                if (EnforcementRegionsManager.getCurrentInstance() == null) {
                    EnforcementRegionsManager.setCurrentInstance(new EnforcementRegionsManager(User.getCurrentUser()));
                }
            	_ticket.setEnforcementRegion(EnforcementRegionsManager.getCurrentInstance().getRegionById(_webTicket.getRegionId()));
            }
            else {
                if (EnforcementRegionsManager.getCurrentInstance() != null && EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() != null) {
                    // Use the current enforcement region
                	_ticket.setEnforcementRegion(EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion());
                }
            }

            // Same object as _ticket, kept so that onResume can put it back.
            _currentTicket = _ticket;

            // The Save footer is wired once per creation; every click goes through the debounce in
            // onSaveButtonClicked.
            initializeFooterButton();

            // On first launch loadDetails runs here and again in onResume. The second run only
            // refreshes labels, because the row objects already exist.
            loadDetails();
        }
    }
    
    @Override
	protected void onResume() {
		super.onResume();
    	
        // Puts _ticket back to the kept reference and registers it as the printer ticket again
        // before reloading. Reasons, brand, street name, attachments and dropdown values set by
        // child screens on that ticket then show in the rows.
        if (_canContinue) {
        	_ticket = _currentTicket;
        	User.getCurrentUser().setCurrentPrinterTicket(_ticket);

        	loadDetails();
        }
	}

	@Override
	protected void onPause() {
		super.onPause();

        // Removing both listeners stops search results that arrive while the screen is paused from
        // calling back into it. They are added again only on the next search click.
        if (GetVehicleNoticesManager.getCurrentInstance() != null) {
        	GetVehicleNoticesManager.getCurrentInstance().removeGetVehicleNoticesManagerListener(this);
        }
        
        if (GetTicketsManager.getCurrentInstance() != null) {
        	GetTicketsManager.getCurrentInstance().removeGetTicketsManagerListener(this);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent intentData) {
		// Branches on the result code, not the request code, so any child that returns 1 or 7
		// triggers the same handling.
		super.onActivityResult(requestCode, resultCode, intentData);

	    // Result 1 is passed up and this screen closes, so a whole chain of screens can close
	    // together.
	    if (resultCode == 1) {
	    	setResult(1);
	    	finish();
	    }
	    else if (resultCode == 7) {
            // Need to clear out previous stored data (e.g. ticket reasons)
            _ticket.clearAttachments();
            _ticket.clearTicketReasons();

            // Reset our ticket ID
            _ticket.setNewId();

            // Generate a new ticket reference code (left empty when the ticket block number is used)
            String newTicketReferenceCode = User.getCurrentUser().getApplicationConfiguration() != null && User.getCurrentUser().getApplicationConfiguration().getTicketUsesTicketBlockNumber() ?
                    "":
                    User.getCurrentUser().getApplicationConfiguration().getTicketReferenceCodeFragment() + Constants.getCurrentTimeInSeconds();

            _ticket.setReferenceCode(newTicketReferenceCode);

            // A chalked ticket passes result 7 further up and closes; an unchalked one stays and
            // redraws its rows with the reset values.
            if (_ticket.getChalkedOn() != null) {
                setResult(7);
                finish();
            }
            else {
                loadDetails();
            }
	    }
	}

    @Override
    public void onBackPressed() {
        // Going back while editing a time ticket uses the default behaviour
        if (!getIntent().getBooleanExtra(TicketActivity.IntentExtra_IsEditingTimeTicket, false)) {
            final CustomDialog customDialog = new CustomDialog(this, "Cancel Ticket?");
            customDialog.showTextView("Going back will cancel this ticket. Are you sure you want to go back?");
            customDialog.setPrimaryButton("Yes", new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    customDialog.dismiss();

                    // Need to get rid of attachments
                    _ticket.clearAndDeleteAttachments();

                    // Clear this ticket - we are finished with it by virtue of going back (Cancelled)
                    User.getCurrentUser().clearCurrentPrinterTicket();
                    User.getCurrentUser().clearWebTicket();

                    finish();
                }
            });
            customDialog.showSecondaryButton("No", null);

            customDialog.show();
        }
        else {
            // A time ticket being edited is left in place as the user's printer ticket, because
            // the default back behaviour clears nothing.
            super.onBackPressed();
        }
    }

    /**
     * Any touch on the list hides the soft keyboard for the focused view. Returning false lets the
     * list still handle the scroll or tap.
     */
    public boolean onTouch (android.view.View v, MotionEvent motionEvent) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),0);
        }
        return false;
    }

    /**
     * Hot list search result. An empty list either offers to create an item (when the config
     * allows changing the hot list) or just reports none found. A single notice opens its view
     * screen. Two or more open the list screen. Both screens are started with request code 8.
     */
    public void onSuccessfulResult(GetVehicleNoticesManager manager) {
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        GetVehicleNoticesJsonResult result = manager.getResult();

        // If the result or its notice list is null, nothing is shown beyond dismissing the
        // progress dialog.
        if (result != null && result.getVehicleNotices() != null) {
            if (result.getVehicleNotices().isEmpty()){
                if (User.getCurrentUser().getApplicationConfiguration().getCanAlterHotList()) {
                    final CustomDialog customDialog = new CustomDialog(this, "Search Result");
                    customDialog.showTextView("There were no hot list vehicles found.\n\nWould you like to create a new hot list item?");
                    customDialog.setPrimaryButton("Yes", new android.view.View.OnClickListener() {
                        public void onClick(android.view.View v) {
                            customDialog.dismiss();
                            onCreateHotListItem();
                        }
                    });
                    customDialog.showSecondaryButton("No", null);

                    customDialog.show();
                }
                else {
                    ActivityHelper.displayBasicCustomDialog(this, "Oops", "No hot list items found.");
                }
            }
            else if (result.getVehicleNotices().size() == 1) {
                // Exactly one found - go directly to the view screen

                if (VehicleNoticesManager.getCurrentInstance() == null) {
                    // The notices manager is created on demand, because the view and list screens
                    // read their data from its shared instance.
                    VehicleNoticesManager.setCurrentInstance(new VehicleNoticesManager());
                }

                VehicleNotice vehicleNotice = (VehicleNotice) result.getVehicleNotices().get(0);

                // The single notice is wrapped together with its own plate as the current mapped
                // notice for the view screen to show.
                VehicleNoticesManager.getCurrentInstance().setCurrentMappedVehicleNotice(new MappedVehicleNotices(vehicleNotice.getLicensePlate(), vehicleNotice));
                startActivityForResult(new Intent(this, VehicleNoticeViewActivity.class), 8);
            }
            else {
                // 2 or more found - go the list activity
                if (VehicleNoticesManager.getCurrentInstance() == null) {
                    VehicleNoticesManager.setCurrentInstance(new VehicleNoticesManager());
                }

                // The full notice list is handed to the shared manager for the list screen.
                VehicleNoticesManager.getCurrentInstance().setVehicleNotices(result.getVehicleNotices());
                startActivityForResult(new Intent(this, VehicleNoticeListActivity.class), 8);
            }
        }
    }

    public void onFailedResult(GetVehicleNoticesManager manager) {
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }
        // The manager's own error message is shown as is.
        ActivityHelper.displayBasicCustomDialog(this, "Oops", manager.getErrorMessage());
    }

    public void onSuccessfulResult(GetTicketsManager manager) {
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        // History search result. Any non-empty ticket list opens the issued-tickets screen in
        // history mode with request code 1, so a result code of 1 from it also closes this screen
        // through onActivityResult.
        if (manager.getResult() != null && manager.getResult().getTickets() != null && !manager.getResult().getTickets().isEmpty()) {
        	// We found a list of tickets - start the TicketIssuedActivity to inform them of the results
        	
        	_currentTicket = _ticket;
        	
        	 Intent intent = new Intent(this, TicketIssuedActivity.class);
             intent.putExtra(TicketIssuedActivity.IntentExtra_IsViewingVehicleTicketHistory, true);
             startActivityForResult(intent, 1);
        }
        else {
            // A null result, a null list and an empty list all end up here.
            ActivityHelper.displayBasicCustomDialog(this, "Search Result", "No matching tickets found.");
        }
    }

    public void onFailedResult(GetTicketsManager manager) {
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }
        ActivityHelper.displayBasicCustomDialog(this, "Oops", manager.getErrorMessage());
    }

    /**
     * Called when a LogTicket request finishes. The identity check drops results from cancelled
     * requests or from requests that a newer one replaced, and in that case the progress dialog is
     * left alone.
     */
    public void onPostExecute(QueryServerAsyncTask<LogTicketJsonResult> worker) {
        // A null _worker means the request was cancelled through the progress dialog, so the late
        // result is dropped, as is the result of a request that a newer one replaced.
        if (_worker != null && _worker == worker) {
        	_waitingDialog.dismiss();

        	try {
        		// Cleared before the result is read, so a new save is possible afterwards whatever
        		// this result turns out to be.
        		_worker = null;

                // AsyncTask.get returns the computed result here because the task has already
                // finished. Any exception it or the handling below throws is only printed, and no
                // dialog appears.
                LogTicketJsonResult result = worker.get();
                
                if (result != null) {
                	Log.d("LogTicketResult", result.getJsonString());                	
                	
                    // A success flag goes straight to the success flow, and the error list is not
                    // examined.
                    if (result.getSuccess()) {
                    	onSuccessfullyIssuedTicket(result);
                    	return;
                    }

                    // Errors are checked in order and the first one that matches a rule decides
                    // the outcome; codes of zero or less are skipped. For example, codes [0, 42]
                    // produce "An error (42) occurred...". If no entry decides, the generic
                    // message below is shown.
                    for (JsonError error : result.getErrors()) {
                        if (error.getCode() == 11067) {
                            // This error code is treated as a success
                            onSuccessfullyIssuedTicket(result);
                            return;
                        }
                        if (error.getCode() == 11019) {
                            onFailedToIssueTicket("Unable to retrieve a ticket reference code. Please contact your admin.");
                            return;
                        }
                        if (error.getCode() > 0) {
                            onFailedToIssueTicket(String.format("An error (%s) occurred - the action was not completed. Please try again.", String.valueOf(error.getCode())));
                            return;
                        }
                    }
                }

                // Reached for a null result and for a failed result whose errors all have codes of
                // zero or less.
                onFailedToIssueTicket("An error occurred - the action was not completed. Please try again.");
        	}
        	catch (Exception exception) {
        		exception.printStackTrace();
        	}
        }
	}
	
	/**
	 * Creates each row the first time and afterwards only refreshes its label or value. Then it
	 * refills _rowItems in a fixed order and sets a new adapter. Rows that depend on config flags
	 * exist only when their flag is on.
	 */
	private void loadDetails() {
        // Set up ticket value
        if (_ticketValue == null) {
        	// On the very first call the value shows $0.00 whatever the ticket holds. Later calls
        	// format the total charge, for example 12.5 becomes "$12.50".
        	_ticketValue = new RowItem("Ticket Value", "$0.00");
        }
        else {
        	_ticketValue.setValue(String.format("$%1.2f", _ticket.getTotalInfringementCharge()));
        }

        // Set up ticket reason
        if (_ticketReason == null) {
        	_ticketReason = new RowItem("Ticket Reason", "N/A");
        }      
        // Only the first reason is shown. With no reasons the row keeps whatever it showed before.
        if (_ticket.getTicketReasons() != null && !_ticket.getTicketReasons().isEmpty()) {
        	// We show the top ticket reason 
        	_ticketReason.setValue(_ticket.getTicketReasons().get(0).toString());
        }
        
        // Set up notes
        if (_notes == null) {
            _notes = new EditableRowItem("Notes", null).setCapSentences(true);
        }  

        // Set up vehicle registration plate
        if (_vehicleRegistration == null) {
        	// Initial plate text comes from the web ticket first, then from the ticket, else it is
        	// blank. Every variant forces capitals, accepts only letters and digits, and runs the
        	// hot list search from its button.
        	if (_webTicket != null && _webTicket.getVehicleRegistrationNumber() != null) {
        		_vehicleRegistration = (EditableWithButtonRowItem)new EditableWithButtonRowItem("License Plate", null, new View.OnClickListener() {  
                    public void onClick(View v) { onCheckHotListClicked(); }}).setInitialValue(_webTicket.getVehicleRegistrationNumber()).setCapsOnly(true).setAllowAlphaNumericOnly(true);
        	}
        	else if (_ticket.getVehicleRegistrationNumber() != null) {
                _vehicleRegistration = (EditableWithButtonRowItem)new EditableWithButtonRowItem("License Plate", null, new View.OnClickListener() {  
                    public void onClick(View v) { onCheckHotListClicked(); }}).setInitialValue(_ticket.getVehicleRegistrationNumber()).setCapsOnly(true).setAllowAlphaNumericOnly(true);
        	}
        	else {
                _vehicleRegistration = (EditableWithButtonRowItem)new EditableWithButtonRowItem("License Plate", null, new View.OnClickListener() {  
                    public void onClick(View v) { onCheckHotListClicked(); }}).setCapsOnly(true).setAllowAlphaNumericOnly(true);
        	}
        }
        
        // Listener for the 'Check Tickets' button
        View.OnClickListener checkTicketsButtonOnClickListener = new View.OnClickListener() {
        	public void onClick(View view) { onCheckForTickets(); }
        };
        
        // Editing a time ticket shows the Check Tickets row only. No ticket reasons button is
        // created in that case.
        if (getIntent().getBooleanExtra(TicketActivity.IntentExtra_IsEditingTimeTicket, false)) {
        	// Editing a time ticket only shows the 'Check Tickets' button

        	if (_checkForTicketButton == null) {
        		_checkForTicketButton = new ButtonRowItem("Check Tickets", checkTicketsButtonOnClickListener);
        	}
        }
        else {
	        // Set up ticket reasons
	        if (_editTicketReasonsButton == null && (!getIntent().getBooleanExtra(TicketActivity.IntentExtra_IsEditingTimeTicket, false) || User.getCurrentUser().getApplicationConfiguration().getTicketCanHaveMultipleTicketReasons())) {
	            // Edit ticket reasons (TICKET REASON VIEW LINK) 
	        	View.OnClickListener editTicketReasonsOnClickListener = new View.OnClickListener() {
	            	public void onClick(View view) { onEditTicketReasons(); } 
	            };
	            // Created once; its left button opens the reasons screen and its right button runs
	            // the ticket history search.
	            _editTicketReasonsButton = new DoubleButtonRowItem("Ticket Reasons", editTicketReasonsOnClickListener, "Check Tickets", checkTicketsButtonOnClickListener);
	        }
	        
	        if (_editTicketReasonsButton != null) {
	        	String buttonName = "Ticket Reasons";
	        	
	        	// Label carries the count when there are reasons; for example 3 reasons gives
	        	// "Ticket Reasons (3)".
	        	if (_ticket.getTicketReasons().size() > 0) {
	            	buttonName = String.format("Ticket Reasons (%d)", _ticket.getTicketReasons().size());
	            }
	            
	        	_editTicketReasonsButton.setButtonName(buttonName);
	        }

        }

        // Set up vehicle type
        if (_vehicleType == null) {
        	// Vehicle types come from the shared vehicle details manager, and the spinner is built
        	// only once.
        	ArrayAdapter<VehicleType> vehicleTypesAdapter = new ArrayAdapter<VehicleType>(this, R.layout.spinner_default_view, VehicleDetailsManager.getCurrentInstance().getVehicleTypes());
        	_vehicleType = new SpinnerRowItem<VehicleType>("Vehicle Type", vehicleTypesAdapter);

        	// Check whether our config has a default setting
        	if (_ticket != null && _ticket.getVehicleType() == null) {
        		for (int vehicleTypeIndex = 0; vehicleTypeIndex < _vehicleType.getCount(); vehicleTypeIndex++) {
        			if (User.getCurrentUser() != null &&

                        User.getCurrentUser().getApplicationConfiguration() != null &&
                        User.getCurrentUser().getApplicationConfiguration().getDefaultVehicleTypeId() != null &&
                        !User.getCurrentUser().getApplicationConfiguration().getDefaultVehicleTypeId().isEmpty() &&
                        _vehicleType.getItemAt(vehicleTypeIndex).getId().equalsIgnoreCase(User.getCurrentUser().getApplicationConfiguration().getDefaultVehicleTypeId())) {

                    _vehicleType.setSelectedItem(vehicleTypeIndex);
        			break;
                }
            }
        	}
        	
        	// For an upgrade the web ticket's type id wins. Otherwise the ticket's own type is
        	// selected again, for example after a result-7 reset.
        	if (_webTicket != null) {
                if (_webTicket.getVehicleTypeId() != null) {
                	// We have the vehicle type ID for an existing ticket. Pick that one from our enumerator
                	for (int index = 0; index < _vehicleType.getCount(); index++) {
                		if (_vehicleType.getItemAt(index).getId().equalsIgnoreCase(_webTicket.getVehicleTypeId())) {
                			_vehicleType.setSelectedItem(index);
                			break;
                		}
                	}
                }
        	}
            else if (_ticket.getVehicleType() != null) {
                // Pick up the VehicleType from the ticket
                for (int index = 0; index < _vehicleType.getCount(); index++) {
                    if (_vehicleType.getItemAt(index).getId().equalsIgnoreCase(_ticket.getVehicleType().getId())) {
                    	_vehicleType.setSelectedItem(index);
                        break;
                    }
                }
            }
        }

        // Set up vehicle make
        if (_editVehicleBrandButton == null) {
            // Edit Vehicle Brand (MAKE VIEW LINK)
        	View.OnClickListener onVehicleBrandClickListener = new View.OnClickListener() {  
            	public void onClick(View view) { onEditVehicleBrand(); } 
            }; 
        	
        	// Brand is chosen on a separate screen. This button only shows the chosen name and
        	// opens that screen.
        	_editVehicleBrandButton = new ButtonRowItem("Vehicle Brand", onVehicleBrandClickListener).setStyleForLeftAlignment(true);

            // The web ticket's brand id is matched case-insensitively against the known brands and
            // stored on the ticket, so the label and the save both use it. No match leaves the
            // brand unset.
            if (_webTicket != null) {
            	// Look for the corresponding vehicle brand in the current existing list and make that one current
            	Iterator<VehicleBrand> vehicleBrandIterator = VehicleDetailsManager.getCurrentInstance().getVehicleBrands().iterator();
            	
            	while (vehicleBrandIterator.hasNext()) {
            		VehicleBrand vehicleBrand = vehicleBrandIterator.next();
            		if (vehicleBrand.getId().equalsIgnoreCase(_webTicket.getVehicleBrandId())) {
                    	_ticket.setVehicleBrand(vehicleBrand);
            			break;
            		}
            	}
            }
        }
        
        // Runs on every reload, so a brand picked on the brand screen shows up when the user
        // returns.
        if (_ticket.getVehicleBrand() != null) {
        	_editVehicleBrandButton.setButtonName(_ticket.getVehicleBrand().getName());
        }

        // Set up vehicle color
        if (_vehicleColor == null && User.getCurrentUser().getApplicationConfiguration().getTicketHasVehicleColorSelection()) {
        	ArrayAdapter<VehicleColor> vehicleColorsAdapter = new ArrayAdapter<VehicleColor>(this, R.layout.spinner_default_view, VehicleDetailsManager.getCurrentInstance().getVehicleColors());
        	_vehicleColor = new SpinnerRowItem<VehicleColor>("Vehicle Color", vehicleColorsAdapter);

            if (_webTicket != null) {
                if (_webTicket.getVehicleColorId() != null) {
                	// This loop does not stop at the first match, so if more than one color
                	// matches, the last matching index is the one selected.
                	for (int index = 0; index < _vehicleColor.getCount(); index++) {
                		if (_vehicleColor.getItemAt(index).getId().equalsIgnoreCase(_webTicket.getVehicleColorId())) {
                			_vehicleColor.setSelectedItem(index);
                		}
                	}
                }
        	}
            else if (_ticket.getVehicleColor() != null) {
                // Pick up the VehicleColor from the ticket
                for (int index = 0; index < _vehicleColor.getCount(); index++) {
                    if (_vehicleColor.getItemAt(index).getId().equalsIgnoreCase(_ticket.getVehicleColor().getId())) {
                        _vehicleColor.setSelectedItem(index);
                        break;
                    }
                }
            }
        }

        // WOF
        if (_wofButton == null && User.getCurrentUser().getApplicationConfiguration().getTicketHasWofSelectorEnabled()) {
            // WOF Expiry Selector
        	View.OnClickListener wofOnClickListener = new View.OnClickListener() {  
            	public void onClick(View view) {
                    Calendar durationDateTime = Calendar.getInstance();

                    if (_wofDate != null) {
                        durationDateTime.setTime(_wofDate);
                    }

            		final CustomDatePicker dialog = new CustomDatePicker(TicketActivity.this, "WOF Expiry", true);
            		// Calendar fields are read directly, so the picker gets a 0-based month, which
            		// is what DatePicker.updateDate expects.
            		dialog.getDatePicker().updateDate(durationDateTime.get(Calendar.YEAR), durationDateTime.get(Calendar.MONTH), durationDateTime.get(Calendar.DAY_OF_MONTH));
                    dialog.getPrimaryButton().setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(android.view.View v) {
                            // Date Month is 0-based, else January would become February (in theory)
                            _wofDate = new Date(dialog.getDatePicker().getYear() - 1900, dialog.getDatePicker().getMonth(), 1);
                            updateDateButtonLabels();
                            dialog.dismiss();
                        }
                    });
                    dialog.getSecondaryButton().setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(android.view.View v) {
                            dialog.dismiss();
                        }
                    });
                    // The third button clears the expiry so that it is sent as empty;
                    // updateDateButtonLabels then shows the plain title.
                    dialog.getTertiaryButton().setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(android.view.View v) {
                            // Clear expiry date
                            _wofDate = null;

                            updateDateButtonLabels();

                            dialog.dismiss();
                        }
                    });

                    dialog.show();
            	}
            }; 
            
        	_wofButton = new ButtonRowItem("WOF Expiry", wofOnClickListener).setStyleForLeftAlignment(true);
        }
        
        // On every reload an expiry stored on the ticket replaces _wofDate.
        if (_ticket.getWofExpiry() != null && User.getCurrentUser().getApplicationConfiguration().getTicketHasWofSelectorEnabled()) {
        	_wofDate = _ticket.getWofExpiry();
        }
        
        // Vehicle Registration
        if (_regoButton == null && User.getCurrentUser().getApplicationConfiguration().getTicketHasRegistrationSelectorEnabled()) {
            View.OnClickListener regoOnClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    Calendar durationDateTime = Calendar.getInstance();

                    if (_regoDate != null) {
                        durationDateTime.setTime(_regoDate);
                    }

                    // Same pattern as the WOF picker, except that this dialog is built without the
                    // extra flag and keeps the full date.
                    final CustomDatePicker dialog = new CustomDatePicker(TicketActivity.this, "Vehicle License Expiry");
                    dialog.getDatePicker().updateDate(durationDateTime.get(Calendar.YEAR), durationDateTime.get(Calendar.MONTH), durationDateTime.get(Calendar.DAY_OF_MONTH));
                    dialog.getPrimaryButton().setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(android.view.View v) {
                            // Date Month is 0-based, else January would become February (in theory)
                            _regoDate = new Date(dialog.getDatePicker().getYear() - 1900, dialog.getDatePicker().getMonth(), dialog.getDatePicker().getDayOfMonth());
                            updateDateButtonLabels();
                            dialog.dismiss();
                        }
                    });
                    dialog.getSecondaryButton().setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(android.view.View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.getTertiaryButton().setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(android.view.View v) {
                            // Clear expiry date
                            _regoDate = null;

                            updateDateButtonLabels();

                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            };

            _regoButton = new ButtonRowItem("Vehicle License Expiry", regoOnClickListener).setStyleForLeftAlignment(true);
        }
        
        // On every reload an expiry stored on the ticket replaces _regoDate.
        if (_ticket.getRegistrationExpiry() != null && User.getCurrentUser().getApplicationConfiguration().getTicketHasRegistrationSelectorEnabled()) { 
        	_regoDate = _ticket.getRegistrationExpiry();
        }

        // Add Attachment Button
        if (_addAttachmentButton == null) {
            View.OnClickListener addAttachmentOnClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                	onAddAttachment(); 
                }
            }; 
        	_addAttachmentButton = new ButtonRowItem("Attachments", addAttachmentOnClickListener).setStyleForLeftAlignment(true);
        }
        
        String attachedMediaFileButtonName = "Attachments";
        
        // Counts the ticket's media files with the same arguments used for the request JSON; for
        // example 2 files gives "Attachments (2)".
        if (_ticket.getMediaFiles(null, false).size() > 0) {
        	attachedMediaFileButtonName = String.format("%s (%d)", attachedMediaFileButtonName, _ticket.getMediaFiles(null, false).size());
        }
        
        _addAttachmentButton.setButtonName(attachedMediaFileButtonName);
        
        // Street Name
        if (User.getCurrentUser().getApplicationConfiguration().getTicketHasStreetNameSelection()) {
            if (_editStreetNameButton == null) {
                View.OnClickListener editStreetNameOnClickListener = new View.OnClickListener() {  
                    public void onClick(View view) {
                    	onEditStreetName(); 
                    } 
                }; 
                
                _editStreetNameButton = new ButtonRowItem("Location Name", editStreetNameOnClickListener).setStyleForLeftAlignment(true);

                // The web ticket's stored street name is compared case-insensitively with street
                // name ids. A match becomes the ticket's street name.
                if (_webTicket != null) {
                	// Look for the corresponding street name in the current existing list and make that one current
                	Iterator<StreetName> streetNameIterator = StreetNamesManager.getCurrentInstance().getStreetNames(null).iterator();
                	
                	while (streetNameIterator.hasNext()) {
                		StreetName streetName = streetNameIterator.next();
                		if (streetName.getId().equalsIgnoreCase(_webTicket.getStreetName())) {                            
                        	_ticket.setStreetName(streetName);
                			break;
                		}
                	}
                }
            }

            // Refreshed on every reload so that a location picked on the street names screen shows
            // up.
            if (_ticket.getStreetName() != null){
                _editStreetNameButton.setButtonName(_ticket.getStreetName().getName());
            }
        }

        // Init warning ticket check box
        if (_warningTicketCheckBox == null && User.getCurrentUser().getApplicationConfiguration().getCanIssueWarningTickets()) {
            // The initial tick comes from the ticket's warning flag, which onCreate copies from
            // the web ticket when upgrading.
            _warningTicketCheckBox = new CheckBoxRowItem("Warning Ticket", _ticket.getIsWarning());
        }

		// Init served method - only if we are not in a restricted application
		if (_servedMethod == null && !User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
			ArrayAdapter<TicketServedMethod> servedMethodsAdapter = new ArrayAdapter<TicketServedMethod>(this, R.layout.spinner_default_view, TicketServedMethodsManager.getCurrentInstance().getTicketServedMethods());
			_servedMethod = new SpinnerRowItem<TicketServedMethod>("Served Method", servedMethodsAdapter);
			_servedMethod.includeFirstElement();  // we allow the ability to not serve it

			// Selection for a new ticket: the ticket's own served method if it has one, else the
			// first method flagged as the default option.
			if (_webTicket == null) {
				if (_ticket.getTicketServedMethod() != null) {
					// Pre-selected this if the ticket has a served method associated with it
					for (int servedMethodIndex = 0; servedMethodIndex < _servedMethod.getCount(); servedMethodIndex++) {
						if (_servedMethod.getItemAt(servedMethodIndex).getId().equalsIgnoreCase(_ticket.getTicketServedMethod().getId())) {
							_servedMethod.setSelectedItem(servedMethodIndex);
							break;
						}
					}
				}
				else {
					// No pre-selected served method - use the default option
					for (int servedMethodIndex = 0; servedMethodIndex < _servedMethod.getCount(); servedMethodIndex++) {
						if (_servedMethod.getItemAt(servedMethodIndex).getIsDefaultOption()) {
							_servedMethod.setSelectedItem(servedMethodIndex);
							break;
						}
					}
				}
			}
			else if (_webTicket.getTicketServedMethodId() != null) {  // the source is an existing web-based ticket
				// The upgrade case matches the web ticket's method id without a break, so the last
				// match wins. A null id leaves the spinner at its initial item.
				for (int servedMethodIndex = 0; servedMethodIndex < _servedMethod.getCount(); servedMethodIndex++) {
					if (_servedMethod.getItemAt(servedMethodIndex).getId().equalsIgnoreCase(_webTicket.getTicketServedMethodId())) {
						_servedMethod.setSelectedItem(servedMethodIndex);
					}
				}
			}
		}

        // Labels are set before the rows are listed, so the first draw already shows any chosen
        // dates.
        updateDateButtonLabels();
        
    	// Rebuilt from scratch each time; the order below is the on-screen order.
    	_rowItems.clear();
        _rowItems.add(new RowItem("Ticket"));

        // The Reference Code row is hidden when the ticket block number is used, which matches the
        // empty code set on a result-7 reset.
        if (User.getCurrentUser().getApplicationConfiguration() != null && !User.getCurrentUser().getApplicationConfiguration().getTicketUsesTicketBlockNumber()) {
            _rowItems.add(new RowItem("Reference Code", Constants.formatReferenceCode(_ticket.getReferenceCode())));
        }

        // A previous reference code is non-empty only after onCreate copied one from a web ticket.
        if (!_ticket.getPreviousReferenceCode().isEmpty()) {
        	_rowItems.add(new RowItem("Prev. Ref. Code", Constants.formatReferenceCode(_ticket.getPreviousReferenceCode())));
        }  

        if (_ticket.getEnforcementRegion() != null) {
        	_rowItems.add(new RowItem("Zone", _ticket.getEnforcementRegion().getZoneAndUniqueName()));
        }    

    	_rowItems.add(_ticketValue);
    	_rowItems.add(_ticketReason);
        
        // Checked again against the config even though the checkbox is only created when warning
        // tickets are allowed.
        if (_warningTicketCheckBox != null && User.getCurrentUser().getApplicationConfiguration().getCanIssueWarningTickets()) {
            _rowItems.add(_warningTicketCheckBox);
        }

    	_rowItems.add(_vehicleRegistration);

    	if (_editTicketReasonsButton != null) {
        	_rowItems.add(_editTicketReasonsButton);
    	}
    	
    	if (_checkForTicketButton != null) {
    		_rowItems.add(_checkForTicketButton);
    	}

        // Config fields of the Ticket type, excluding template variables, fall into three groups.
        // Dropdowns become buttons, editable fields become text rows built on a copy with the
        // upgraded ticket's value restored by name, and all others are static rows. Each dropdown
        // and editable config field is reset first.
        if (!_hasLoadedCustomFieldRowItems) {
            _nonEditableCustomFields.clear();

            for (final CustomField customField : User.getCurrentUser().getApplicationConfiguration().getCustomFields()) {
                if (customField.getCustomFieldType() == CustomField.CustomFieldType.Ticket && customField.getValueType() != CustomField.ValueType.TemplateVariable) {
                    if (customField.getValueType() == CustomField.ValueType.Dropdown) {
                        // Dropdowns have no value unless they have been set (we can reset them at this point)
                        customField.reset();

                        View.OnClickListener fieldOnClickListener = new View.OnClickListener() {
                            public void onClick(View view) {
                            	onEditDropdownCustomField(customField.getName());
                            }
                        };

                        _dropdownCustomFields.add(new ButtonRowItem(customField.getName(), fieldOnClickListener).setStyleForLeftAlignment(true));
                        // The button label is updated from the ticket's values once it has been added to _rowItems
                    }
                    else if (customField.getValueCanBeEdited()) {
                        // This needs to be an 'editable' row item
                    	customField.reset();
                    	
                    	// Looks up an existing row by field id so that a field is never given two
                    	// rows.
                    	CustomFieldEditableRowItem editableCustomFieldRowItem = getEditableCustomFieldRowItem(customField);
                        
                        if (editableCustomFieldRowItem == null) {

                            if (_webTicket != null) {
                            	// Restore the custom field's value from the existing ticket
                            	Iterator<CustomField> customFieldIterator = _webTicket.getCustomFields().iterator();
                            	
                            	while (customFieldIterator.hasNext()) {
                            		CustomField customFieldIteratorItem = customFieldIterator.next();
                            		
                            		if (customFieldIteratorItem.getName().equalsIgnoreCase(customField.getName())) {
                            			// We have the same custom field name. Set the value of this one to be the one after finding.
                            			customField.setValue(customFieldIteratorItem.getValue());
                            			break;
                            		}
                            	}
                            }

                        	// The row holds a copy, so text typed into it reaches the ticket only
                        	// through saveTicket.
                        	editableCustomFieldRowItem = new CustomFieldEditableRowItem(customField.getCopy());
                        	_editableCustomFieldRowItems.add(editableCustomFieldRowItem);
                        }
                    }
                    else {  /* Static value */
                        _nonEditableCustomFields.add(customField);
                    }
                }
            }

            _hasLoadedCustomFieldRowItems = true;
        }

        Iterator<ButtonRowItem> rowItemsIterator = _dropdownCustomFields.iterator();
        while (rowItemsIterator.hasNext()) {
            final ButtonRowItem buttonRowItem = rowItemsIterator.next();
            _rowItems.add(buttonRowItem);

            // Once the ticket has a value for the field, the label shows that value; until then it
            // shows the field name.
            if (_ticket.getCustomFieldByName(buttonRowItem.getButtonName()) != null) {
                buttonRowItem.setButtonName(_ticket.getCustomFieldByName(buttonRowItem.getButtonName()).getValue());
            }
        }

        // Add the editable custom fields to the grid
        for (CustomFieldEditableRowItem editableCustomFieldRowItem: _editableCustomFieldRowItems) {
            _rowItems.add(editableCustomFieldRowItem);
        }

        // Add the non-editable custom fields to the grid
        Iterator<CustomField> customFieldIterator = _nonEditableCustomFields.iterator();
        while (customFieldIterator.hasNext()) {
            final CustomField customField = customFieldIterator.next();
            _rowItems.add(new RowItem(customField.getName(),  customField.getValue()));
        }

        if (_editStreetNameButton != null) {
            _rowItems.add(_editStreetNameButton);
        }

    	_rowItems.add(_vehicleType);
    	_rowItems.add(_editVehicleBrandButton);
    	
    	if (_vehicleColor != null) {
    		_rowItems.add(_vehicleColor);
    	}

        // These rows are added whenever the selector is enabled; their buttons were created in the
        // blocks above under the same flags.
        if (User.getCurrentUser().getApplicationConfiguration().getTicketHasWofSelectorEnabled()) {
            _rowItems.add(_wofButton);
        }

        if (User.getCurrentUser().getApplicationConfiguration().getTicketHasRegistrationSelectorEnabled()) {
            _rowItems.add(_regoButton);
        }

        _rowItems.add(_addAttachmentButton);

		if (_servedMethod != null) {
			_rowItems.add(_servedMethod);
		}

        _rowItems.add(_notes);

        // A fresh adapter is set on each call. The touch listener makes taps on the list hide the
        // keyboard.
        this.setListAdapter(new RowItemsAdapter(this, _rowItems));
        this.getListView().setOnTouchListener(this);
	}

    private void initializeFooterButton() { showFooterButton1("Save", onSaveButtonClicked()); }

    /**
     * Clicks within 1000 ms of the last accepted click are dropped. For example, with clicks at
     * 5000, 5600 and 6100 ms the second is ignored and the third is accepted, because only
     * accepted clicks update the stored time.
     */
    private View.OnClickListener onSaveButtonClicked() {
    	return new View.OnClickListener() {  
        	public void onClick(View view) {  
        		long currentClickTime = SystemClock.elapsedRealtime();

                // Ignore repeated clicks within one second
                if (currentClickTime - _lastClickTime < 1000) {
                    return;
                }

                _lastClickTime = SystemClock.elapsedRealtime();
                
             // Save ticket
        		saveTicket();
        	} 
        };        
    }

    /**
     * Checks run in a fixed order, and the first failure shows a dialog and stops without a
     * request. After the checks pass, the ticket's extended details and custom fields are updated,
     * the JSON is assembled and the LogTicket task starts.
     */
    private void saveTicket() {
    	String licensePlate = "";
        
        // A location fix is required, because the coordinates go both into the ticket's extended
        // details and into the request body.
        if (!User.getCurrentUser().hasCurrentLocation()) {
        	ActivityHelper.displayBasicCustomDialog(this, "Fetching Location...", "Please try again soon. Your location is currently being fetched.");
        	return;
        }
        
        String notes = "";
        if (_notes != null && _notes.getEditText() != null) {
        	notes = _notes.getEditText().getText().toString().trim();
        }

	   	// The helper shows the given message and reports failure when the text is empty; on
	   	// success its value becomes the plate.
	   	CheckRequiredStringResult vehicleRegistrationResult = ActivityHelper.checkRequiredString(this, _vehicleRegistration.getEditText().getText().toString(), "Please enter the license plate.");
        if (!vehicleRegistrationResult.getSuccess()) { return; }

        licensePlate = vehicleRegistrationResult.getValue();

        // Only the upper bound is checked here, because empty input was already rejected. For
        // example, with a limit of 8 a nine-character plate is refused.
        if (licensePlate.length() > User.getCurrentUser().getApplicationConfiguration().getLicensePlateCharacterLimit()) {
            ActivityHelper.displayBasicCustomDialog(this, "Oops", String.format("Please enter a license plate which is between 1 and %d characters in length.", User.getCurrentUser().getApplicationConfiguration().getLicensePlateCharacterLimit()));
            return;
        }

        // Street Name
        if (User.getCurrentUser().getApplicationConfiguration().getTicketHasStreetNameSelection()) {
            if (_ticket.getStreetName() == null) {
                // Street Name has not been selected yet
                ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please select a location.");
                return;
            }
        }

        // A missing selection is passed as an empty string so that the required-string check fails
        // with the right message.
        if (!ActivityHelper.checkRequiredString(this, _vehicleType.getSelectedItem() != null ? _vehicleType.getSelectedItem().getId() : "", "Please select a vehicle type.").getSuccess()) { return; }
        if (!ActivityHelper.checkRequiredString(this, _ticket.getVehicleBrand() != null ? _ticket.getVehicleBrand().getId() : "", "Please select a vehicle brand.").getSuccess()) { return; }

        CheckRequiredStringResult vehicleColorResult = new CheckRequiredStringResult(true);

        // Color is required only when color selection is enabled, which is also the only case
        // where the color row exists.
        if (User.getCurrentUser().getApplicationConfiguration().getTicketHasVehicleColorSelection()) {
        	vehicleColorResult = ActivityHelper.checkRequiredString(this, _vehicleColor.getSelectedItem() != null ? _vehicleColor.getSelectedItem().getId() : "", "Please select a vehicle color.");
        	if (!vehicleColorResult.getSuccess()) { return; }
        }

        // Each editable field's text is written into its copy as the loop goes. If a later
        // required field is empty, fields earlier in the loop have already been updated when the
        // method returns.
        for (CustomFieldEditableRowItem c : _editableCustomFieldRowItems) {
            if (c.getCustomField().getValueRequired()) {
            	if (!ActivityHelper.checkRequiredString(this, c.getEditText().getText().toString(), String.format("Please enter the %s.", c.getCustomField().getName())).getSuccess()) { return; }
            }
            c.getCustomField().updateValue(c.getEditText().getText().toString());
        }

        for (ButtonRowItem buttonRowItem : _dropdownCustomFields) {
            // Found by the field name the button was made with, which getButtonName keeps when the
            // label changes to the chosen value.
            final CustomField customField = User.getCurrentUser().getApplicationConfiguration().getCustomFieldByName(buttonRowItem.getButtonName());

            // A required dropdown fails when the ticket has no field under the button's name yet,
            // meaning no value was picked on the dropdown screen.
            if (customField.getValueRequired() && _ticket.getCustomFieldByName(buttonRowItem.getButtonName()) == null) {
                ActivityHelper.displayBasicCustomDialog(this, "Oops", String.format("Please select a %s.", buttonRowItem.getButtonName()));
                return;
            }
        }

        // At least one reason is required, including on upgrades.
        if (_ticket.getTicketReasons().size() == 0) {
        	ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please select one or more ticket reasons");
        	return;
        }
        
        // Attach each of the ticket's reasons
        List<AttachedTicketReason> attachedTicketReasons = new ArrayList<AttachedTicketReason>();
        
        // Every reason is sent with the Add state, in the ticket's list order.
        Iterator<TicketReason> ticketReasonsIterator = _ticket.getTicketReasons().iterator();
        while(ticketReasonsIterator.hasNext()) {
        	TicketReason ticketReason = ticketReasonsIterator.next();
        	attachedTicketReasons.add(new AttachedTicketReason(ticketReason, AttachedTicketReasonState.Add));
        }

		if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
			// Required only outside the restricted PEO application, the same condition under which
			// the served method row is created.
			if (!ActivityHelper.checkRequiredString(this, _servedMethod.getSelectedItem() != null ? _servedMethod.getSelectedItem().getId() : "", "Please select a served method.").getSuccess()) {
				return;
			}
		}

        // Save the extended details into the Ticket object
        final String attachedReasonsJson = AttachedTicketReason.JSONSerializeArray("AttachedTicketReasons", attachedTicketReasons);
        Location location = User.getCurrentUser().getLocation();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Stores the validated values on the ticket for printing. The color is null when color
        // selection is off.
        _ticket.setExtendedDetails(licensePlate, _vehicleType.getSelectedItem(), _ticket.getVehicleBrand(), _vehicleColor == null ? null : _vehicleColor.getSelectedItem(), notes, _wofDate, _regoDate, latLng);

        // Only printable fields are added to or refreshed on the ticket. Since the CustomFields
        // JSON is built from the ticket's fields, non-printable ones are also left out of the
        // request.
        for (CustomField nonEditableCustomField : _nonEditableCustomFields) {
            // Don't need to print this if it is set to false
            if (nonEditableCustomField.getShouldBePrinted()) {
                if (_ticket.getCustomFieldByName(nonEditableCustomField.getName()) == null) {
                    _ticket.addCustomField(nonEditableCustomField);
                }
                else {
                    // This field is already defined in the ticket object. Refresh its value from the custom field in memory.
                    _ticket.getCustomFieldByName(nonEditableCustomField.getName()).setValue(nonEditableCustomField.getValue());
                }
            }
        }

        for (CustomFieldEditableRowItem editableCustomFieldRowItem : _editableCustomFieldRowItems) {
            if (editableCustomFieldRowItem.getCustomField().getShouldBePrinted()) {
                if (_ticket.getCustomFieldByName(editableCustomFieldRowItem.getCustomField().getName()) == null) {
                    _ticket.addCustomField(editableCustomFieldRowItem.getCustomField());
                }
                else {
                    // This field is already defined in the ticket object. Refresh its value from the custom field in memory.
                    _ticket.getCustomFieldByName(editableCustomFieldRowItem.getCustomField().getName()).setValue(editableCustomFieldRowItem.getCustomField().getValue());
                }
            }
        }

        // Each serializer is given the element name to use for its array.
        final String customFieldsJson = CustomField.JSONSerializeArray("CustomFields", _ticket.getCustomFields());
        final String attachedMediaFilesJson = MediaFile.JSONSerializeArray("MediaFiles", _ticket.getMediaFiles(null, false));
        // Hand-built JSON. Notes go through JSONObject.quote, so quotes and line breaks in them
        // are escaped. The plate is inserted between quotes as is, and the row only accepts
        // letters and digits. Ids that are missing become the literal null.
        String extendedDetailsJson = String.format(", \"ExtendedDetails\":{\"VehicleRegistrationNumber\":\"%s\", \"VehicleTypeId\":%s, \"VehicleBrandId\":%s, \"VehicleColorId\":%s, \"Notes\":%s, %s, %s, \"StreetNameId\":%s, %s, %s, \"ServedMethodId\":%s}",
                                                    licensePlate,
                                                    _vehicleType.getSelectedItem() != null ? String.format("\"%s\"", _vehicleType.getSelectedItem().getId()): "null",
                                                    _ticket.getVehicleBrand() != null ? String.format("\"%s\"", _ticket.getVehicleBrand().getId()) : "null",
                                                    _vehicleColor != null && _vehicleColor.getSelectedItem() != null ? String.format("\"%s\"", _vehicleColor.getSelectedItem().getId()) : "null",
                                                    JSONObject.quote(notes),
                                                    JsonRequest.toJsonDateElement("VehicleWarrentOfFitnessExpiry", _wofDate),
                                                    JsonRequest.toJsonDateElement("VehicleRegistrationExpiry", _regoDate),
                                                    _ticket.getStreetName() != null ? String.format("\"%s\"", _ticket.getStreetName().getId()) : "null",
                                                    customFieldsJson,
                                                    attachedMediaFilesJson,
													_servedMethod != null && _servedMethod.getSelectedItem() != null ? String.format("\"%s\"", _servedMethod.getSelectedItem().getId()) : "null");

        // ChalkedOn and parking time zone (null if not present)
        String chalkingElement = String.format(", %s, \"ParkingTimeZoneId\":%s", JsonRequest.toJsonDateElement("ChalkedOn", _ticket.getChalkedOn()), _ticket.getParkingTimeZoneId() != null ? String.format("\"%s\"", _ticket.getParkingTimeZoneId()) : "null");

        // Need to set up our warning ticket if applicable
        String warningTicketJson = "";

        // IssuedAsWarning is sent only when warnings are allowed and the box is ticked; otherwise
        // the element is left out.
        if (User.getCurrentUser().getApplicationConfiguration().getCanIssueWarningTickets()) {
            if (_warningTicketCheckBox.getIsChecked()) {
                warningTicketJson = String.format(", \"IssuedAsWarning\":true");
            }
        }

        // Keeps the ticket's warning flag in step with what is sent, for printing.
        _ticket.setIsWarning(User.getCurrentUser().getApplicationConfiguration().getCanIssueWarningTickets() ? _warningTicketCheckBox.getIsChecked() : false);

        // The region element is included only when the ticket has a region with an id; the string
        // carries its own leading comma.
        String regionJson = _ticket.getEnforcementRegion() != null && _ticket.getEnforcementRegion().getId() != null ? String.format(", \"RegionId\":\"%s\"", _ticket.getEnforcementRegion().getId()) : "";

        // A save while a request is in flight does nothing more, although the ticket was already
        // updated by the steps above.
        if (_worker == null) {
            _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, false, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) { _worker = null; }
            });
            _waitingDialog.setCanceledOnTouchOutside(false);

            User currentUser = User.getCurrentUser();
            // The endpoint is the configured service base URL followed by /LogTicket.
            String url = String.format("%s/LogTicket", Config.getSyderiaParkingEnforcementServiceUrl());
            location = User.getCurrentUser().getLocation();
            // Locale.US makes numbers use a decimal point. Coordinates get six decimals and the
            // value gets two, so 12.5 is sent as 12.50. The extended details, chalking, warning
            // and region pieces each begin with their own comma or are empty, which is why they
            // sit side by side in the template.
            JsonRequest jsonRequest = new JsonRequest(url, String.format(Locale.US, "{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}, \"PreviousTicketReferenceCode\":\"%s\", \"NewTicketReferenceCode\":\"%s\", \"TicketValueInLocalCurrency\":%1.2f%s, %s%s%s%s, \"TicketId\":\"%s\"}",
                                                                                  currentUser.getAuthorizationResult().getSID(),
                                                                                  Config.getApplicationDetails(),
                                                                                  location.getLatitude(),
                                                                                  location.getLongitude(),
                                                                                  _ticket.getPreviousReferenceCode(),
                                                                                  _ticket.getReferenceCode(),
                                                                                  _ticket.getTotalInfringementCharge(),
                                                                                  extendedDetailsJson,
                                                                                  attachedReasonsJson,
                                                                                  chalkingElement,
                                                                                  warningTicketJson,
                                                                                  regionJson,
                                                                                  _ticket.getId()));
            // The listener set here is this activity, so the result arrives in onPostExecute,
            // where it is compared with _worker.
            _worker = (LogTicketQueryServerAsyncTask)new LogTicketQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(jsonRequest);
        }
    }

    /**
     * The WOF label uses a format without a day, matching a picker that only keeps month and year.
     * The registration label uses the medium format of the full date.
     */
    private void updateDateButtonLabels() {
        if (User.getCurrentUser().getApplicationConfiguration().getTicketHasWofSelectorEnabled()) {
            if (_wofButton != null) {
                if (_wofDate != null) {
                    _wofButton.setButtonName(String.format("WOF Expiry - %s", Constants.getNoDayMediumTimeFormatOrDefault(_wofDate, "")));
                }
                else {
                    _wofButton.setButtonName("WOF Expiry");
                }
            }
            else {
                _wofButton.setButtonName("WOF Expiry");
            }
        }

        if (User.getCurrentUser().getApplicationConfiguration().getTicketHasRegistrationSelectorEnabled()) {
            if (_regoButton != null && _regoDate != null) {
                _regoButton.setButtonName(String.format("Vehicle License Expiry - %s", Constants.getMediumTimeFormatOrDefault(_regoDate, "")));
            }
            else {
                _regoButton.setButtonName("Vehicle License Expiry");
            }
        }
    }

    /**
     * Case-insensitive match on the custom field id; returns null when no row wraps that field.
     */
    private CustomFieldEditableRowItem getEditableCustomFieldRowItem(CustomField customField) {
    	for (CustomFieldEditableRowItem editableCustomFieldRowItem : _editableCustomFieldRowItems) {
    		if (customField.getId().equalsIgnoreCase(editableCustomFieldRowItem.getCustomField().getId())) {
    			return editableCustomFieldRowItem;
    		}
    	}
    	
    	return null;
    }

    /**
     * The reasons screen works on the shared printer ticket; onResume then reloads the count, the
     * top reason and the value.
     */
    private void onEditTicketReasons() {
        startActivity(new Intent(this, TicketReasonsActivity.class));
    }

    /**
     * The chosen street name is read back from the ticket on the next loadDetails.
     */
    private void onEditStreetName() {
        startActivity(new Intent(this, TicketStreetNamesActivity.class));
    }

    /**
     * The chosen brand appears as this button's label after the screen returns.
     */
    private void onEditVehicleBrand() {
        startActivity(new Intent(this, VehicleBrandActivity.class));
    }

    /**
     * Captured files are counted in the Attachments label after return and sent as MediaFiles on
     * save.
     */
    private void onAddAttachment() {
        startActivity(new Intent(this, CapturePhotoActivity.class));
    }
    
    private void onCheckHotListClicked() {
    	// <summary>Vehicle hot list search button clicked. Run the query for a vehicle hot list item.</summary>

        if (_vehicleRegistration != null && _vehicleRegistration.getEditText().getText().toString() != null && !_vehicleRegistration.getEditText().getText().toString().isEmpty()) {
            // We have a search registration
            _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (GetVehicleNoticesManager.getCurrentInstance() != null) {
                        GetVehicleNoticesManager.getCurrentInstance().stop();
                    }
                }
            });
            _waitingDialog.setCanceledOnTouchOutside(false);
            
            if (GetVehicleNoticesManager.getCurrentInstance() == null) {
                GetVehicleNoticesManager.setCurrentInstance(new GetVehicleNoticesManager());
            }

            GetVehicleNoticesManager.getCurrentInstance().addGetVehicleNoticesManagerListener(this);
            // Results come back through the two GetVehicleNoticesManager callbacks above.
            GetVehicleNoticesManager.getCurrentInstance().search(_vehicleRegistration.getEditText().getText().toString());
        }
        else {
            ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter a license plate.");
        }
    }

    private void onCreateHotListItem() {
        Intent intent = new Intent(this, VehicleNoticeAddEditActivity.class);
        // Hands over the typed plate so the new hot list item starts with it.
        intent.putExtra(VehicleNoticeAddEditActivity.IntentExtra_LicensePlate, _vehicleRegistration.getEditText().getText().toString());
        startActivity(intent);
    }

    private void onCheckForTickets() {
    	// <summary>Ticket search button clicked. Search for ticket data.</summary>

        if (_vehicleRegistration.getEditTextValue() == null) {
            ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter a license plate.");
        }
        else {
            // Cancelling the dialog stops the shared tickets manager.
            _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (GetTicketsManager.getCurrentInstance() != null) {
                        GetTicketsManager.getCurrentInstance().stop();
                    }
                }
            });
            _waitingDialog.setCanceledOnTouchOutside(false);

            if (GetTicketsManager.getCurrentInstance() == null) {
                GetTicketsManager.setCurrentInstance(new GetTicketsManager());
            }

            GetTicketsManager.getCurrentInstance().addGetTicketsManagerListener(this);
            // Results come back through the two GetTicketsManager callbacks above.
            GetTicketsManager.getCurrentInstance().start(0, _vehicleRegistration.getEditTextValue(), null, null, false);
        }
    }

    private void onEditDropdownCustomField(String customFieldName) {
        Intent intent = new Intent(this, DropdownCustomFieldActivity.class);
        // The field name is the key, and loadDetails later reads the chosen value from the ticket
        // under that same name.
        intent.putExtra(DropdownCustomFieldActivity.IntentExtra_CustomFieldName, customFieldName);
        startActivity(intent);
    }

    /**
     * Applies the server's reference code and issue time to the printer ticket when present; empty
     * or null values leave them unchanged. It then shows a confirmation, and its Ok button starts
     * printing.
     */
    private void onSuccessfullyIssuedTicket(LogTicketJsonResult result) {
    	// We need to update our ticket reference code
    	if (result != null) {
    		String newTicketReferenceCode = result.getTicketReferenceCode();
    		Date ticketIssuedOnDateTime = result.getIssuedOn();
    		
    		if (newTicketReferenceCode != null && !newTicketReferenceCode.isEmpty()) {
    			User.getCurrentUser().getCurrentPrinterTicket().setReferenceCode(newTicketReferenceCode);
    		}
    		
    		if (ticketIssuedOnDateTime != null) {
    			User.getCurrentUser().getCurrentPrinterTicket().setIssuedOn(ticketIssuedOnDateTime);
    		}
    	}

        final CustomDialog customDialog = new CustomDialog(this, "Success");
        customDialog.showTextView("The ticket has been saved.");
        customDialog.setPrimaryButton("Ok", new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                customDialog.dismiss();

                // Store to a core ticket, directly print this
                User.getCurrentUser().setCurrentPrinterTicket(_ticket);
                
                // We don't need to store web ticket data after this
                User.getCurrentUser().clearWebTicket();

                Intent intent = new Intent(TicketActivity.this, PrintTicketActivity.class);
                
                // Only a ticket without a previous reference code, meaning not an upgrade, lets
                // the print screen offer a new ticket. The request code 1 links back to
                // onActivityResult's handling of result 1.
                if ((_ticket.getPreviousReferenceCode() == null) ||
                	((_ticket.getPreviousReferenceCode() != null) && _ticket.getPreviousReferenceCode().isEmpty())) {
                	// We didn't have a previous ticket reference code - meaning that this was not an upgrade ticket (and that we can issue a new ticket from this point)
                	intent.putExtra(PrintTicketActivity.IntentExtra_CanIssueNewTicket, true);
                }

                startActivityForResult(intent, 1);
            }
        });

        customDialog.show();        
    }
	
	/**
	 * Used for every LogTicket failure message built in onPostExecute.
	 */
	private void onFailedToIssueTicket(String errorMessage) {
		ActivityHelper.displayBasicCustomDialog(this, "Oops", errorMessage);
	}
}
