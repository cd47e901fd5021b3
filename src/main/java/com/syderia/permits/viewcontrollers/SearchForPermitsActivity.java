package com.syderia.permits.viewcontrollers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.enforcement.viewcontrollers.TicketJobActivity;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.EditableRowItem;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.enforcement.viewmodel.TextRowItem;
import com.syderia.installer.nfc.NFCHelper;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.permits.model.Permit;
import com.syderia.permits.model.PermitsManager;
import com.syderia.permits.model.PermitsManagerListener;
import com.syderia.permits.model.web.GetPermitJsonResult;
import com.syderia.permits.model.web.GetPermitQueryServerAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for searching for permits.
 */
public class SearchForPermitsActivity extends BaseListActivity implements PermitsManagerListener,
		QueryServerAsyncTaskNotificationListener<GetPermitJsonResult> {

	/**
	 * Helper for reading permits via NFC.
	 */
	private NFCHelper _nfcHelper;

	/**
	 * Non-null only while a permit details request is in flight; getPermitDetails refuses to start
	 * a second request until this is cleared.
	 */
	private GetPermitQueryServerAsyncTask _worker;

	/**
	 * Holds a reference to the waiting dialog.
	 */
	private ProgressDialog _waitingDialog;

	/**
	 * Holds the items which should be displayed.
	 */
	private List<RowItem> _rowItems;

	/**
	 * Row item for capturing the permit number.
	 */
	private EditableRowItem _permitId;

	/**
	 * Row item for capturing the license plate.
	 */
	private EditableRowItem _vehicleRegistrationNumber;

	/**
	 * Row item for the search button.
	 */
	private ButtonRowItem _searchButton;

	/**
	 * Initializes a new instance.
	 */
	public SearchForPermitsActivity() {
		// Created in the constructor so the list exists before onCreate; onCreate only appends, so
		// calling it twice would duplicate rows.
		_rowItems = new ArrayList<RowItem>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check that we are able to continue safely.
		if (_canContinue) {
			// Create the permit id fields.
			_permitId = new EditableRowItem("Permit Number", null);
			if (Config.isDev()) {
				// In dev builds the field is prefilled with a wildcard pattern so a search returns
				// several results without typing.
				_permitId.setInitialValue("AB*");
			}
			_vehicleRegistrationNumber = new EditableRowItem("License Plate", null);

			// Add the buttons.
			if (_searchButton == null) {
				// The button passes a null tag id, so onSearch relies only on the typed permit
				// number and plate.
				View.OnClickListener listener = new View.OnClickListener() {

					/*
					 * (non-Javadoc)
					 * @see android.view.View.OnClickListener#onClick(android.view.View)
					 */
					@Override
					public void onClick(View v) {
						onSearch(null);
					}
				};
				_searchButton = new ButtonRowItem("Search", listener);
			}

			// Add all the row items to the list of row items.
			_rowItems.add(_permitId);
			_rowItems.add(_vehicleRegistrationNumber);
			_rowItems.add(_searchButton);

			// Check if NFC is available.
			if (NfcAdapter.getDefaultAdapter(this) != null) {
				// Create a new instance.
				_nfcHelper = new NFCHelper(this);

				// Inform the user that they can scan a permit.
				_rowItems.add(new RowItem("Fill out the search form or scan the permit.", true));
				// The hint is added only on NFC phones, so phones without NFC never show the
				// wildcard help even though typed searches still accept it.
				_rowItems.add(new TextRowItem(
						"HINT: The '*' character can be used to find results which begin, contain or end with the search term. (e.g. '*ABC' will find all results which end in 'ABC')"));
			}
			else {
				// Display a message.
				ActivityHelper.displayBasicCustomDialog(this, "Warning", "This phone is not NFC compatible.");
			}

			// Set the adapter.
			setListAdapter(new RowItemsAdapter(this, _rowItems));

			// Reset the permits manager.
			if (PermitsManager.getCurrentInstance() == null) {
				PermitsManager.setCurrentInstance(new PermitsManager());
			}
			// Clears results left by an earlier search so this screen starts with no permits or
			// current permit.
			PermitsManager.getCurrentInstance().reset();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.syderia.enforcement.viewcontrollers.BaseListActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Check that we are able to continue safely.
		if (_canContinue) {
			// Check if NFC is available.
			if (NfcAdapter.getDefaultAdapter(this) != null) {
				// Check that it is enabled.
				if (NfcAdapter.getDefaultAdapter(this).isEnabled() == false) {
					// Notify the user that NFC is required.
					ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please check that your NFC is enabled.");
				}

				// Ensure that the helper has been created.
				if (_nfcHelper == null) {
					// Create a new instance.
					_nfcHelper = new NFCHelper(this);
				}

				// Enable the NFC foreground interface.
				_nfcHelper.enableForeground();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.syderia.enforcement.viewcontrollers.BaseListActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Check if NFC is available.
		if (NfcAdapter.getDefaultAdapter(this) != null) {
			// Check that the helper has been created.
			if (_nfcHelper != null) {
				// Disable the NFC foreground interface.
				_nfcHelper.disableForeground();
			}
		}

		// Check that the waiting dialog has been created.
		if (_waitingDialog != null) {
			// Dismiss the dialog.
			_waitingDialog.dismiss();
		}

		// Reset the permits manager.
		if (PermitsManager.getCurrentInstance() != null) {
			// The listener is removed before stopping so that a result arriving during the pause
			// cannot call back into a paused activity.
			PermitsManager.getCurrentInstance().removePermitsManagerListener(this);
			PermitsManager.getCurrentInstance().stop();
		}

		// Check if we have a worker.
		if (_worker != null) {
			// Cleanup the worker.
			_worker = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.syderia.enforcement.viewcontrollers.BaseListActivity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// A scanned tag arrives here while foreground dispatch is enabled in onResume.
		super.onNewIntent(intent);

		// Try and process the query.
		onGetPermitRfId(intent);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Check what has occurred.
		if (resultCode == 4) {
			// The user has requested a search.
		}
		else if (resultCode == 1) {
			// Set the result and finish.
			setResult(1);
			// Result code 1 from a child screen is passed up to the caller and closes this screen
			// too; code 4 keeps the user here to search again.
			finish();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Ensure that the field has been created.
		if (_permitId != null && _permitId.getEditText() != null) {
			// Select the edit text box so we can begin entering data without clicking on the field.
			_permitId.getEditText().requestFocus();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.syderia.permits.model.PermitsManagerListener#onSuccessfulResult(com.syderia.permits.model.PermitsManager)
	 */
	@Override
	public void onSuccessfulResult(PermitsManager reporter) {
		// Check that the waiting dialog has been created.
		if (_waitingDialog != null) {
			// Dismiss the dialog.
			_waitingDialog.dismiss();
		}

		// Try and handle a successful search.
		onSuccessfullyFetchedPermits();
	}

	/*
	 * (non-Javadoc)
	 * @see com.syderia.permits.model.PermitsManagerListener#onFailedResult(com.syderia.permits.model.PermitsManager)
	 */
	@Override
	public void onFailedResult(PermitsManager reporter) {
		// Check that the waiting dialog has been created.
		if (_waitingDialog != null) {
			// Dismiss the dialog.
			_waitingDialog.dismiss();
		}

		// Try and handle a failed search result.
		onFailedToFetchPermits();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.syderia.model.web.QueryServerAsyncTaskNotificationListener#onPostExecute(com.syderia.model.web.QueryServerAsyncTask
	 * )
	 */
	@Override
	public void onPostExecute(QueryServerAsyncTask<GetPermitJsonResult> worker) {
		if (_worker != null && _worker != worker)
			return;

		// Check that the waiting dialog has been created.
		if (_waitingDialog != null) {
			// Dismiss the dialog.
			_waitingDialog.dismiss();
		}

		// Stays false unless the server reports success, so a cancelled worker, null result,
		// exception or failed flag all end in the same error dialog.
		boolean success = false;

		// Check that we have a worker; without one the request counts as failed.
		if (_worker != null) {
			try {
				// Cleanup the worker and get the result of the search.
				_worker = null;
				// The local worker is cleared first so that a new request can start even if get()
				// throws.
				GetPermitJsonResult result = worker.get();

				// Was the search successful?
				if (result != null) {
					// Debug some information.
					Log.d("GetPermitJsonResult", result.getJsonString());

					// Continue processing...
					if (result.getSuccess()) {
						success = true;
						onSuccessfulGetPermit(result.getPermit());
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Check if the action was successful.
		if (success == false) {
			// Inform the user.
			ActivityHelper.displayBasicCustomDialog(this, "Oops",
					"Could not retrieve the permit's details. Please try again.");
		}

	}

	/**
	 * Handles the event for when the NFC interface has detected a tag.
	 */
	private void onGetPermitRfId(Intent intent) {
		// Get the tag details.
		String[] details = NFCHelper.onGetTagDetails(intent);

		// Is the data populated?
		if (details != null && details.length > 0) {
			// Set the values.
			String uniqueId = details[0];
			// Assumes the tag details hold at least two entries; a one-element array would throw
			// here.
			String rfId = details[1];

			// Process the values.
			if (rfId == null || rfId.equalsIgnoreCase("0")) {
				// Search by the unique id.
				onSearch(uniqueId);
			}
			else {
				// Search by the rf id.
				onSearch(rfId);
			}
		}
	}

	/**
	 * Searches for permits using the search form and an optional scanned tag id.
	 * 
	 * @param rfId
	 */
	private void onSearch(String rfId) {
		// Ensure that the permits manager has been initialized.
		if (PermitsManager.getCurrentInstance() == null) {
			// Tag scans can reach here before onCreate has created the manager, so it is created
			// on demand.
			PermitsManager.setCurrentInstance(new PermitsManager());
		}

		// Ensure that the permits manager is in a fresh state.
		PermitsManager.getCurrentInstance().reset();

		// Read the editboxes.
		String permitNumber = _permitId.getEditText().getText().toString().trim();
		// Both fields are trimmed, so input made only of spaces counts as empty.
		String licensePlate = _vehicleRegistrationNumber.getEditText().getText().toString().trim();

		// Check if the user has entered any information.
		if (rfId == null && permitNumber.isEmpty() && licensePlate.isEmpty()
				&& (rfId == null || rfId.isEmpty())) {
			// Inform the user.
			ActivityHelper.displayBasicCustomDialog(this, "Oops",
					"Please enter a permit number or license plate.");
		}
		else {
			// Display a waiting dialog to the user.
			_waitingDialog = ProgressDialog.show(this, null,
					getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {

						// Cancelling only asks the manager to stop; the listener stays registered
						// until onPause.
						@Override
						public void onCancel(DialogInterface d) {
							// Notify the permits manager to stop the search.
							if (PermitsManager.getCurrentInstance() != null) {
								PermitsManager.getCurrentInstance().stop();
							}
						}
					});
			// Touching outside the dialog is ignored; only the back key cancels, which runs the
			// listener above.
			_waitingDialog.setCanceledOnTouchOutside(false);

			// Ensure that the permits manager has been initialized.
			if (PermitsManager.getCurrentInstance() == null) {
				PermitsManager.setCurrentInstance(new PermitsManager());
			}

			// Listen for events from the permits manager.
			PermitsManager.getCurrentInstance().addPermitsManagerListener(this);

			// Request the matches from the server.
			PermitsManager.getCurrentInstance().searchForPermits(permitNumber, licensePlate, rfId);
		}
	}

	/**
	 * Called when the search was successful.
	 */
	private void onSuccessfullyFetchedPermits() {
		// Check that we have a set of permits.
		if ((PermitsManager.getCurrentInstance().getPermits() != null)
				&& (PermitsManager.getCurrentInstance().getPermits().isEmpty() == false)) {
			// Clear the current permit.
			PermitsManager.getCurrentInstance().setCurrentPermit(null);

			// Check how many matches we have.
			if (PermitsManager.getCurrentInstance().getPermits().size() == 1) {
				// Get the permit.
				Permit permit = PermitsManager.getCurrentInstance().getPermits().get(0);
				// A single match skips the list screen and goes straight to fetching its details.
				PermitsManager.getCurrentInstance().setCurrentPermit(permit);

				// Show the details to the user.
				getPermitDetails(permit.getId());
			}
			else {
				// Display the permits list view activity.
				Intent intent = new Intent(SearchForPermitsActivity.this, PermitsListActivity.class);
				// Request code 4 is used when no job is active and 1 when one is, matching the
				// result codes handled in onActivityResult.
				if (User.getCurrentUser().getCurrentJob() == null) {
					startActivityForResult(intent, 4);
				}
				else {
					startActivityForResult(intent, 1);
				}
			}
		}
		else {
			// Inform the user.
			final CustomDialog customDialog = new CustomDialog(this, "Permits");
			// With no active job the dialog offers only Ok; with a job it offers Search, which
			// just closes it, and Ticket.
			customDialog.showTextView("There are no permits matching your search criteria. Please try again.");
			customDialog.setPrimaryButton("Ok", null);
			if (User.getCurrentUser().getCurrentJob() != null) {
				customDialog.setPrimaryButton("Search", null);
				customDialog.showSecondaryButton("Ticket", new View.OnClickListener() {

					/*
					 * (non-Javadoc)
					 * @see android.view.View.OnClickListener#onClick(android.view.View)
					 */
					@Override
					public void onClick(View v) {
						// Dismiss the dialog.
						customDialog.dismiss();

						// Begin a new activity for ticket enforcement.
						Intent intent = new Intent(SearchForPermitsActivity.this, TicketJobActivity.class);
						// Started with request code 1 so that its result can finish this screen
						// through onActivityResult.
						startActivityForResult(intent, 1);
					}
				});
			}
			customDialog.show();
		}
	}

	/**
	 * Called when the search fails.
	 */
	private void onFailedToFetchPermits() {
		// Inform the user.
		ActivityHelper.displayBasicCustomDialog(this, "Oops",
				"An error occurred - the action was not completed. Please try again.");
	}

	/**
	 * Fetches the details of a permit.
	 * 
	 * @param permitId
	 */
	private void getPermitDetails(String permitId) {
		// Check that we are not already retrieving permits.
		if (_worker == null) {
			// Display a waiting dialog.
			_waitingDialog = ProgressDialog.show(this, null,
					getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {

						// Clearing the worker makes onPostExecute ignore the late result, and a
						// new request can be started.
						@Override
						public void onCancel(DialogInterface d) {
							// Forget the worker since the user has cancelled.
							_worker = null;
						}
					});
			_waitingDialog.setCanceledOnTouchOutside(false);

			// Initialize the worker.
			JsonRequest request = new JsonRequest(String.format("%s/GetPermit",
					Config.getSyderiaParkingEnforcementServiceUrl()), String.format(
					"{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"PermitId\":\"%s\"}", User.getCurrentUser()
							.getAuthorizationResult().getSID(), Config.getApplicationDetails(), permitId));
			// The logged body includes the session id.
			Log.d("getPermitDetails", String.valueOf(request.getURL()));
			_worker = new GetPermitQueryServerAsyncTask();
			_worker.setQueryServerAsyncTaskListener(this).execute(request);
		}
	}

	/**
	 * Displays the permit's details to the user.
	 * 
	 * @param permit
	 */
	private void onSuccessfulGetPermit(Permit permit) {
		// Check that there is a permits manager.
		if (PermitsManager.getCurrentInstance() == null) {
			// Create a new instance.
			PermitsManager.setCurrentInstance(new PermitsManager());
		}

		// Set the permit.
		PermitsManager.getCurrentInstance().addPermit(permit);
		// The fetched permit is added to the manager's list as well as set as current for the
		// details screen.
		PermitsManager.getCurrentInstance().setCurrentPermit(permit);

		// Create an intent.
		Intent intent = new Intent(this, PermitDetailsActivity.class);

		// Display the permit details activity.
		if (User.getCurrentUser().getCurrentJob() == null) {
			startActivityForResult(intent, 4);
		}
		else {
			// Copy the permit's id to the clipboard.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Only during an active job is the permit id copied, so it can be pasted into a
			// ticket.
			clipboard.setText(permit.getOrganizationAssignedId());
			startActivityForResult(intent, 1);
		}
	}

}
