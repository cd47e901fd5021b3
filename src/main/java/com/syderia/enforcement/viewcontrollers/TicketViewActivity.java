/*
 * Shows the user's web ticket as a list of labelled rows and lets the officer print it, add
 * attachments or change its served method before saving. onCreate stops the upload manager, builds
 * a printer Ticket from the web ticket in loadTicket, then fills the rows in loadDetails, which
 * onResume runs again so the attachment count stays current. Saving first sends the ticket's media
 * files to the server in an async task. Only after that succeeds does it send a served method
 * change through EditTicketManager, whose listener callbacks close the activity with result 1. A
 * result of 1 from the print screen is passed back up in the same way and also ends this activity.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.EditTicketManager;
import com.syderia.enforcement.model.EditTicketManagerListener;
import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.ParkingTimeZonesManager;
import com.syderia.enforcement.model.StreetName;
import com.syderia.enforcement.model.StreetNamesManager;
import com.syderia.enforcement.model.TicketParkingTimeZone;
import com.syderia.enforcement.model.TicketReason;
import com.syderia.enforcement.model.TicketServedMethod;
import com.syderia.enforcement.model.TicketServedMethodsManager;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.VehicleDetailsManager;
import com.syderia.enforcement.model.WebTicket;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.model.web.AddMediaFilesToTicketJsonResult;
import com.syderia.enforcement.model.web.AddMediaFilesToTicketQueryServerAsyncTask;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.enforcement.viewmodel.SpinnerRowItem;
import com.syderia.enforcement.viewmodel.TextRowItem;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.regions.model.EnforcementRegionsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// View the details of a ticket that is about to be printed
public class TicketViewActivity extends BaseListActivity 
implements QueryServerAsyncTaskNotificationListener<AddMediaFilesToTicketJsonResult>, EditTicketManagerListener
{
	/**
	 * When this boolean extra is true, loadDetails shows the served method as a plain text row and
	 * leaves out the attachment button and the served method spinner.
	 */
	public static String IntentExtra_IsViewingVehicleTicketHistory = "com.syderia.enforcement.viewcontrollers.TicketViewActivity.IsViewingVehicleTicketHistory";

	/**
	 * Created on the first loadDetails call, and only for users without the restricted PEO
	 * application, so it stays null for those users; onSaveTicketClicked and
	 * onSuccessfullyAddedMediaToTicket both depend on that.
	 */
	private SpinnerRowItem<TicketServedMethod> _servedMethod;
	/**
	 * Served method matched when the spinner was built; onSuccessfullyAddedMediaToTicket compares
	 * the current selection with it to decide whether an edit request is needed.
	 */
	private TicketServedMethod _originalServedMethod;
	private Ticket _ticket;
	private ProgressDialog _waitingDialog;
	/**
	 * The running media upload; while it is non-null onSaveTicket starts nothing new, and
	 * onPostExecute accepts only the result of this exact task.
	 */
	private AddMediaFilesToTicketQueryServerAsyncTask _worker;

	private WebTicket _webTicket;
	/**
	 * One list instance that loadDetails clears and refills, so the adapter set in onCreate keeps
	 * pointing at the current rows.
	 */
	private List<RowItem> _rowItems = new ArrayList<RowItem>();
	/**
	 * Built once and reused so that each loadDetails call only has to relabel it with the
	 * attachment count.
	 */
	private ButtonRowItem _addAttachmentButton;

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	// _canContinue comes from the base class; when it is false nothing is loaded and no adapter is
	// set.
	if(_canContinue)
	{
		// Stop any uploading while the ticket is being viewed
		UploadManager.getCurrentInstance().stop();

		// loadTicket has to run before loadDetails, because loadDetails reads both _ticket and
		// _webTicket.
		loadTicket();
		initializeFooterButtons();
		loadDetails();

		setListAdapter(new RowItemsAdapter(this, _rowItems));
	}
}

@Override
protected void onResume()
{
	super.onResume();
	
	// Load the details for this ticket in case they have changed
	if(_canContinue)
	{
		// onResume also runs right after onCreate, so the rows are built twice on first display;
		// loadDetails clears the list first, so they are not doubled. After returning from
		// CapturePhotoActivity this call refreshes the attachment count.
		loadDetails();
	}
}

@Override
protected void onPause()
{
	super.onPause();
	
	// Dismiss the waiting dialog and stop listening for edit results
	if(_waitingDialog != null)
	{
		_waitingDialog.dismiss();
	}
	
	// The manager exists only once a served method edit has created it in
	// onSuccessfullyAddedMediaToTicket.
	if(EditTicketManager.getCurrentInstance() != null)
	{
		EditTicketManager.getCurrentInstance().removeEditTicketManagerListener(this);
	}
}

protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	super.onActivityResult(requestCode, resultCode, data);

	// User has printed a ticket - clean up this activity
	if(resultCode == 1)
	{
		// Result 1 is passed back to the screen that opened this one; the request code is ignored,
		// so only the result value matters.
		setResult(1);
		finish();
	}
}

@Override
public void onBackPressed()
{
	// If getMediaFiles(null, true) returns any files, leaving needs confirmation, because the Yes
	// path deletes the attachments and clears both the printer ticket and the web ticket from the
	// user.
	if(!_ticket.getMediaFiles(null, true).isEmpty())
	{
		// Display warning dialog before exiting
		final CustomDialog customDialog = new CustomDialog(this, "Clear Attachments?");
		customDialog.showTextView("Going back will clear all new attachments. Are you sure you want to go back?");
		customDialog.setPrimaryButton("Yes", new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				customDialog.dismiss();
				
				_ticket.clearAndDeleteAttachments(); // New attachments are temporary so delete them all
				// Drops the printer ticket that loadTicket registered and the web ticket it was
				// built from, before the activity closes.
				User.getCurrentUser().clearCurrentPrinterTicket();
				User.getCurrentUser().clearWebTicket();
				
				finish();
			}
		});
		customDialog.showSecondaryButton("No", null);
		customDialog.show();
	}
	else
	{
		super.onBackPressed();
	}
}

// QueryServerAsyncTaskNotificationListener method
@Override
public void onPostExecute(QueryServerAsyncTask<AddMediaFilesToTicketJsonResult> task)
{
	// A null worker means the request was cancelled from the waiting dialog, so the late result is
	// dropped without any dialog; so is the result of a request that a newer one replaced.
	if(_worker != null && _worker == task)
	{
		// _waitingDialog is set here, because onSaveTicket shows it before it creates the worker.
		_waitingDialog.dismiss();
	
		try
		{
			// The worker is cleared before the result is read, so a later save can start even if
			// reading the result below throws.
			_worker = null;
	
			// The task has finished by the time onPostExecute runs, so get() returns at once; if
			// it throws, the catch only prints the trace and no dialog is shown.
			AddMediaFilesToTicketJsonResult jsonResult = task.get();
			
			if(jsonResult != null)
			{
				if(jsonResult.getSuccess())
				{
					onSuccessfullyAddedMediaToTicket();
					return;
				}
				else // Failed result
				{
					ArrayList<JsonError> errors = jsonResult.getErrors();
					
					for(JsonError error : errors)
					{
						// Only the first error with a positive code is reported. For example,
						// errors with codes 0 then 12 show "An error (12) occurred"; if every code
						// is 0 or less, the generic message below is shown.
						if(error.getCode() > 0)
						{
							onFailedToAddMediaToTicket(
									String.format("An error (%s) occurred - the action was not completed. " +
											"Please try again.", String.valueOf(error.getCode())));
							return;
						}
					}
				}
			}
			
			// Reached for a null result, or for a failed result that has no positive error code.
			onFailedToAddMediaToTicket("An error occurred - the action was not completed. " +
					"Please try again.");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}


// EditTicketManagerListener Delegate Methods
@Override
public void onSuccessfulResult(EditTicketManager editTicketManager) 
{
	// This is the dialog that onSuccessfullyAddedMediaToTicket shows before it starts the edit.
	if (_waitingDialog != null) 
	{
		_waitingDialog.dismiss();
	}

	final CustomDialog customDialog = new CustomDialog(this, "Success");
	customDialog.showTextView("Successfully saved ticket.");
	customDialog.setPrimaryButton("Ok", new View.OnClickListener() {

		public void onClick(View v) {
			customDialog.dismiss();

			// Same ending as the no-edit path in onSuccessfullyAddedMediaToTicket: the ticket is
			// registered again, the web ticket is cleared, and result 1 is the same code
			// onActivityResult passes on after a print.
			User.getCurrentUser().setCurrentPrinterTicket(_ticket);
			User.getCurrentUser().clearWebTicket();
			// Close this activity
			setResult(1);
			finish();
		}
	});
	customDialog.show();
}

@Override
public void onFailedResult(EditTicketManager editTicketManager) 
{
	if (_waitingDialog != null) 
	{
		_waitingDialog.dismiss();
	}

	// Display error dialog with error message
	ActivityHelper.displayBasicCustomDialog(this, "Oops", editTicketManager.getErrorMessage());
}


// Helper Methods
private void initializeFooterButtons()
{
	// The first footer button prints and the second saves; saving uploads attachments and may edit
	// the served method.
	showFooterButton1("Print", onPrintButtonClicked());
	showFooterButton2("Save", onSaveButtonClicked());
}

// Event Handlers
private View.OnClickListener onPrintButtonClicked()
{
	return new View.OnClickListener()
	{
		public void onClick(View v)
		{
			goToPrintTicketActivity();
		}
	};
}

private void goToPrintTicketActivity()
{
	Intent printTicketActivity = new Intent(this, PrintTicketActivity.class);
	// onActivityResult acts only on a result code of 1, whatever the request code.
	startActivityForResult(printTicketActivity, 1);
}

private View.OnClickListener onSaveButtonClicked()
{
	return new View.OnClickListener()
	{ 
		public void onClick(View v) 
		{
			onSaveTicketClicked();
		}
	};
}

/**
 * Builds _ticket from the web ticket, starting from its frog details if they are present and from
 * new Ticket(true) if not, then copies vehicle, time, reason, value, location and region data
 * across.
 */
private void loadTicket()
{	
	// The web ticket's fields are read below without null checks, so the user must already hold
	// one.
	_webTicket = User.getCurrentUser().getWebTicket();

	if(_webTicket.getFrogDetails() != null)
	{
		_ticket = new Ticket(_webTicket.getFrogDetails());
	}
	else
	{
		_ticket = new Ticket(true);
	}

	User.getCurrentUser().setCurrentPrinterTicket(_ticket);
	
	// Get this from the web ticket
	_ticket.setExtendedDetails(
			_webTicket.getVehicleRegistrationNumber(),
			VehicleDetailsManager.getCurrentInstance().getVehicleType(
					_webTicket.getVehicleTypeId()),
			VehicleDetailsManager.getCurrentInstance().getVehicleBrand(
					_webTicket.getVehicleBrandId()),
			VehicleDetailsManager.getCurrentInstance().getVehicleColor(
				_webTicket.getVehicleColorId()),
			_webTicket.getNotes(),
			_webTicket.getWofExpiry(),
			_webTicket.getRegistrationExpiry(),
			_webTicket.getPosition());
	
	_ticket.setChalkedOn(_webTicket.getChalkedOn());
	_ticket.setParkingTimeZoneId(_webTicket.getParkingTimeZoneId());

	// Use the job ticket reasons when the web ticket has no ticket reasons
	if (_webTicket.getTicketReasons().isEmpty() && !_webTicket.getJobTicketReasons().isEmpty())
	{
		// Job reasons are added one at a time to the ticket; otherwise the web ticket's own list,
		// which may be empty, is set as a whole.
		for(int i = 0; i < _webTicket.getJobTicketReasons().size(); i++)
		{
			_ticket.addTicketReason(_webTicket.getJobTicketReasons().get(i));
		}
	} else
	{
		_ticket.setTicketReasons(_webTicket.getTicketReasons());
	}

	// Sum of each non-null reason's value for the web ticket's region. For example, reasons worth
	// 40 and 60 in that region give 100.
	double totalValue = 0;

	for (TicketReason reason : _ticket.getTicketReasons())
	{
		if(reason != null)
		{
			totalValue += reason.getValue(_webTicket.getRegionId());
		}
	}

	_ticket.setDetails(_webTicket.getReferenceCode(), totalValue);
	_ticket.setIssuedOn(_webTicket.getIssuedOn());
	_ticket.setCustomFields(_webTicket.getCustomFields());
	
	if (User.getCurrentUser().getApplicationConfiguration().getTicketHasStreetNameSelection()) 
	{
		// Street names are matched by id against the web ticket's stored street name, ignoring
		// case, and the first match wins. If nothing matches, no street name is set and
		// loadDetails shows "N/A".
		for (StreetName name : StreetNamesManager.getCurrentInstance().getStreetNames(null)) 
		{
			if (name.getId().equalsIgnoreCase(_webTicket.getStreetName())) 
			{
				_ticket.setStreetName(name);
				break;
			}
		}
	}
	
	if(EnforcementRegionsManager.getCurrentInstance() != null && 
			EnforcementRegionsManager.getCurrentInstance().getEnforcementRegions() != null &&
			!EnforcementRegionsManager.getCurrentInstance().getEnforcementRegions().isEmpty())
	{
		// A lookup is made only when the regions manager has loaded at least one region; otherwise
		// no region is set and loadDetails leaves out the Zone row.
		_ticket.setEnforcementRegion(EnforcementRegionsManager.getCurrentInstance().getRegionById(_webTicket.getRegionId()));	
	}
	
	_ticket.setIsWarning(_webTicket.getIsWarning());
}
/**
 * Rebuilds _rowItems in display order: the ticket fields, optional rows driven by configuration
 * flags and null checks, custom fields, notes, ticket reasons, the attachment button and the
 * spinner. It can be called repeatedly because the list is cleared first and the spinner and
 * button are created only once.
 */
private void loadDetails()
{
	_rowItems.clear();
	_rowItems.add(new RowItem("Ticket"));

	_rowItems.add(new RowItem("Warning Ticket", Constants.getLongYesNo(_ticket.getIsWarning())));
	// Reference Code
	String referenceCode = _ticket.getReferenceCode().isEmpty() ? "N/A" :  Constants.formatReferenceCode(_ticket.getReferenceCode());
	_rowItems.add(new RowItem("Reference Code", referenceCode));

	// Infringement Charge
	double infringementCharge = _ticket.getTotalInfringementCharge() > 0 ? _ticket.getTotalInfringementCharge() : 0;
	// A total that is zero or negative is shown as "$0.00"; for example 12.5 is shown as "$12.50".
	_rowItems.add(new RowItem("Ticket Value", String.format("$%1.2f", infringementCharge)));
	
	if(_ticket.getEnforcementRegion() != null)
	{
		_rowItems.add(new RowItem("Zone", _ticket.getEnforcementRegion().getZoneAndUniqueName()));
	}
	
	if (_ticket.getBayName() != null && !_ticket.getBayName().isEmpty())
	{
		_rowItems.add(new RowItem("Space Name", _ticket.getBayName()));
	}

	if(_ticket.getChalkedOn() != null)
	{
		_rowItems.add(new RowItem("Chalked On", Constants.getShortTimeFormatOrDefault(_ticket.getChalkedOn(), "")));
	}

	if(_ticket.getParkingTimeZoneId() != null)
	{
		// The name is looked up by id on every load and written back onto the ticket. The row is
		// left out when the manager does not know the id or the zone has no name.
		TicketParkingTimeZone ptz = ParkingTimeZonesManager.getCurrentInstance().getParkingTimeZone(_ticket.getParkingTimeZoneId());

		if((ptz != null) && (ptz.getName() != null))
		{
			_ticket.setParkingTimeZoneName(ptz.getName());
			_rowItems.add(new RowItem("Parking Time Zone", _ticket.getParkingTimeZoneName()));
		}
	}

	// Car Registration Number
	String carRegistrationNumber = _ticket.getVehicleRegistrationNumber() == null || _ticket.getVehicleRegistrationNumber().isEmpty() ? "N/A" : _ticket.getVehicleRegistrationNumber();
	_rowItems.add(new RowItem("License Plate", carRegistrationNumber));
	if (User.getCurrentUser().getApplicationConfiguration().getTicketHasStreetNameSelection()) 
	{
		// Location Name
		String locationName = _ticket.getStreetName() != null ? _ticket.getStreetName().getName() : "N/A";
		_rowItems.add(new RowItem("Location Name", locationName));
	}
	// Car Type
	String carType = _ticket.getVehicleType() != null ? _ticket.getVehicleType().getName() : "N/A";
	_rowItems.add(new RowItem("Vehicle Type", carType));

	// Car Brand
	String carBrand = _ticket.getVehicleBrand() != null ? _ticket.getVehicleBrand().getName() : "N/A";
	_rowItems.add(new RowItem("Vehicle Brand", carBrand));



	if (User.getCurrentUser().getApplicationConfiguration().getTicketHasVehicleColorSelection()) 
	{
		// Car Color
		String carColor = _ticket.getVehicleColor() != null ? _ticket.getVehicleColor().getName() : "N/A";
		_rowItems.add(new RowItem("Vehicle Color", carColor));
	}


	//WOF expiry
	String wofExpiry = _ticket.getWofExpiry() != null ? Constants.getNoDayMediumTimeFormatOrDefault(_webTicket.getWofExpiry(),"") : "N/A";
	_rowItems.add(new RowItem("WOF Expiry", wofExpiry));


	//Vehicle licence expiry
	String registrationExpiry = _ticket.getRegistrationExpiry() != null ? Constants.getMediumTimeFormatOrDefault(_ticket.getRegistrationExpiry(),"") : "N/A";
	_rowItems.add(new RowItem("Vehicle License Expiry",registrationExpiry));

	// Add custom fields
	for(CustomField field : _ticket.getCustomFields())
	{
		_rowItems.add(new RowItem(field.getName(), field.getValue()));
	}

	//Create spinner for selecting a served method
	if(_servedMethod == null && !User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication())
	{
		// Adapter for the available served methods
		ArrayAdapter<TicketServedMethod> servedMethodAdapt = new ArrayAdapter<TicketServedMethod>(
			this,
			R.layout.spinner_default_view,
			TicketServedMethodsManager.getCurrentInstance().getTicketServedMethods());
	
		// Because the spinner is built only once, a selection the user has made is kept across
		// onResume reloads.
		_servedMethod = new SpinnerRowItem<TicketServedMethod>("Served Method", servedMethodAdapt);
	
		//Always include the first option (default option)
		_servedMethod.includeFirstElement();
	
		// With no web ticket, the ticket's own served method is preselected, or else the first
		// method marked as default. With a web ticket, its stored served method id is used.
		if(_webTicket == null) // Initial Served Method
		{
			if(_ticket.getTicketServedMethod() != null)
			{
				for(int i = 0; i < _servedMethod.getCount(); i++)
				{	
					if(_servedMethod.getItemAt(i).getId().equalsIgnoreCase(_ticket.getTicketServedMethod().getId()))
					{	
						//found selected item in the list so select it in the drop down 
						_servedMethod.setSelectedItem(i);
						_originalServedMethod = _servedMethod.getItemAt(i);
						break;
					}
				}
			}
			else
			{
				//Default Selection
				for(int i = 0; i < _servedMethod.getCount(); i++)
				{	
					if(_servedMethod.getItemAt(i).getIsDefaultOption())
					{	
						//found selected item in the list so select it in the drop down 
						_servedMethod.setSelectedItem(i);
						_originalServedMethod = _servedMethod.getItemAt(i);
						 break;
					}
				}
			}
		}
		else // Previous Served Method
		{
			if(_webTicket.getTicketServedMethodId() != null)
			{
				// This loop has no break, so the last item whose id matches (ignoring case) is
				// selected. If none matches, _originalServedMethod stays null.
				for(int i = 0; i < _servedMethod.getCount(); i++)
				{		
					if(_servedMethod.getItemAt(i).getId().equalsIgnoreCase(_webTicket.getTicketServedMethodId()))
					{	
						//found selected item in the list so select it in the drop down 
						//set the original served method here as we did choose the served method

						_originalServedMethod = _servedMethod.getItemAt((i));
						_servedMethod.setSelectedItem(i);
					}
				}
			}
		}
	}

	// In the history view the served method is shown as text, and the spinner is not added further
	// down.
	if (getIntent().getBooleanExtra(IntentExtra_IsViewingVehicleTicketHistory, false)) // Display as text row
	{
		// Shows "N/A" when no served method was matched.
		_rowItems.add(new RowItem("Served Method", _originalServedMethod != null ? _originalServedMethod.getName() : "N/A"));
	}

	//Check in case showing notes
	if(_ticket.getNotes() != null && !_ticket.getNotes().isEmpty())
	{
		// The Notes heading is followed by a row with no label that holds the note text.
		_rowItems.add(new RowItem("Notes"));
		String notesText = (_ticket.getNotes() != null && !_ticket.getNotes().isEmpty()) ? _ticket.getNotes() : "";
		_rowItems.add(new RowItem("", notesText));
	}

	_rowItems.add(new RowItem("Ticket Reasons"));

	for (TicketReason reason : _ticket.getTicketReasons())
	{
		_rowItems.add(new TextRowItem(reason.getCodeAndName()));
	}

	// Add an add attachment button
	if(_addAttachmentButton == null)
	{
		View.OnClickListener listener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onAddAttachment();
			}
		};

		// Add an add attachment button
		_addAttachmentButton = new ButtonRowItem("Attachments", listener).setStyleForLeftAlignment(true);
	}

	String attachmentsText = "Attachments";

	// Counts the same getMediaFiles(null, false) list that onSaveTicket uploads; for example, 3
	// files give "Attachments (3)".
	if (_ticket.getMediaFiles(null, false).size() > 0)
	{
		attachmentsText = String.format("Attachments (%d)", _ticket.getMediaFiles(null, false).size());
	}

	_addAttachmentButton.setButtonName(attachmentsText);

	// The attachment button and the spinner appear only when not viewing vehicle ticket history.
	if (!getIntent().getBooleanExtra(IntentExtra_IsViewingVehicleTicketHistory, false))
	{
		_rowItems.add(_addAttachmentButton);
	}

	if((_servedMethod != null) && !getIntent().getBooleanExtra(IntentExtra_IsViewingVehicleTicketHistory, false))
	{
		_rowItems.add(_servedMethod);
	}
}

private void onAddAttachment()
{
	Intent intent = new Intent(this, CapturePhotoActivity.class);
	// Started without expecting a result; onResume's loadDetails picks up the new attachment count
	// when the user returns.
	startActivity(intent);
}

private void onSaveTicketClicked()
{
	// Users of the restricted PEO application skip this check, since they have no spinner.
	// Everyone else must have a served method selected; with none selected, an empty id is passed
	// along with the error text.
	boolean success = User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication() || ActivityHelper.checkRequiredString(this,
			_servedMethod.getSelectedItem() != null ? _servedMethod.getSelectedItem().getId() : "",
			"Please select a served method.").getSuccess();

	if(success)
	{
		final CustomDialog customDialog = new CustomDialog(this, "Save Ticket?");
		customDialog.showTextView("Are you sure you want to save this ticket?");
		customDialog.setPrimaryButton("Yes", new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				customDialog.dismiss();
				onSaveTicket();
			}
		});
		customDialog.showSecondaryButton("No", null);
		customDialog.show();
	}
}

private void onSaveTicket() 
{
	// While an upload is running, further save confirmations do nothing.
	if (_worker == null)
	{
		// Initialize waiting dialog
		_waitingDialog = ProgressDialog.show(
			this,
			null,
			getString(R.string.ProgressDialogMessage),
			true,
			true,
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling clears the reference so that onPostExecute ignores the late
					// result and a new save can start; the task itself is not stopped here.
					_worker = null;
				}
			});
		// The dialog can be cancelled with the back key but not by touching outside it.
		_waitingDialog.setCanceledOnTouchOutside(false);

		User currentUser = User.getCurrentUser();
		// The media list is serialized as a named JSON member and placed after SID,
		// ApplicationDetails and ReferenceCode in the request body.
		String mediaFiles = MediaFile.JSONSerializeArray("MediaFiles", _ticket.getMediaFiles(null, false));

		JsonRequest jsonRequest = new JsonRequest(
			String.format("%s/AddMediaFilesToTicket",
				Config.getSyderiaParkingEnforcementServiceUrl()),
			String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"ReferenceCode\":\"%s\", %s}",
				currentUser.getAuthorizationResult().getSID(),
				Config.getApplicationDetails(),
				_ticket.getReferenceCode(),
				mediaFiles));

		Log.d("TicketAddMediaFilesActivity",String.valueOf(jsonRequest.getURL()));

		// Start new async task attempt
		_worker = new AddMediaFilesToTicketQueryServerAsyncTask();

		// The listener is set before execute so the result reaches onPostExecute.
		_worker
			.setQueryServerAsyncTaskListener(this)
			.execute(jsonRequest);
	}
}

/**
 * When a spinner exists, an edit is sent if no original method was matched (outside the history
 * view) or if the selected id differs from the original, ignoring case. For example, an original
 * "A" with "a" selected sends no edit and goes straight to the success dialog.
 */
private void onSuccessfullyAddedMediaToTicket()
{
	// Apply a change of served method if any
	if((_servedMethod != null)&&((_originalServedMethod == null) ? !getIntent().getBooleanExtra(IntentExtra_IsViewingVehicleTicketHistory, false) : !_servedMethod.getSelectedItem().getId().equalsIgnoreCase(_originalServedMethod.getId())))
	{
		// Initialize waiting dialog
		_waitingDialog = ProgressDialog.show(
				this,
				null,
				getString(R.string.ProgressDialogMessage),
				true,
				true,
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the manager; onPause later removes this activity as its
						// listener.
						EditTicketManager.getCurrentInstance().stop();			
					}
				});
		_waitingDialog.setCanceledOnTouchOutside(false);

		if(EditTicketManager.getCurrentInstance() == null)
		{
			// The shared manager is created the first time it is needed.
			EditTicketManager.setCurrentInstance(new EditTicketManager());
		}

		// Add listener so we can dismiss wait dialog
		EditTicketManager.getCurrentInstance().addEditTicketManagerListener(this);

		// Save the new served method
		EditTicketManager.getCurrentInstance().editTicket(_ticket.getReferenceCode(), _servedMethod.getSelectedItem().getId());
	}
	else
	{
		// Nothing to edit, so the activity closes with result 1, as onSuccessfulResult does.
		final CustomDialog customDialog = new CustomDialog(this, "Success");
		customDialog.showTextView("Successfully saved ticket.");
		customDialog.setPrimaryButton("Ok", new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				customDialog.dismiss();

				User.getCurrentUser().setCurrentPrinterTicket(_ticket);
				User.getCurrentUser().clearWebTicket();
				// Close this activity
				setResult(1);
				finish();
			}
		});
		customDialog.show();
	}
}

private void onFailedToAddMediaToTicket(String message)
{
	// _worker is already null by now, so the user can tap Save again to retry.
	ActivityHelper.displayBasicCustomDialog(this, "Oops", message);
}
}
