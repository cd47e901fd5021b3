/*
 * Lets the user enter a license plate, searches hot list vehicle notices through the shared
 * GetVehicleNoticesManager, and routes by how many notices come back. loadDetails builds the
 * header, plate input and Search button rows. Pressing Enter or tapping Search runs
 * onSearchVehicleNotices. That method clears the shared VehicleNoticesManager, shows a cancellable
 * progress dialog, registers this activity as a listener and starts the search. The success or
 * failure callback then dismisses the dialog. It either shows a message or stores the results in
 * VehicleNoticesManager and opens the view or list screen. onPause removes the listener.
 */
package com.syderia.vehiclenotices.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.EditableRowItem;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.vehiclenotices.model.GetVehicleNoticesManager;
import com.syderia.vehiclenotices.model.GetVehicleNoticesManagerListener;
import com.syderia.vehiclenotices.model.MappedVehicleNotices;
import com.syderia.vehiclenotices.model.VehicleNotice;
import com.syderia.vehiclenotices.model.VehicleNoticesManager;
import com.syderia.vehiclenotices.web.GetVehicleNoticesJsonResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class VehicleNoticeSearchActivity.
 */
public class VehicleNoticeSearchActivity extends BaseListActivity implements GetVehicleNoticesManagerListener {
	
	/** The row items. */
	private List<RowItem> _rowItems = new ArrayList<RowItem>();

	/** The license plate edit text. */
	private EditableRowItem _licensePlateEditText;
	
	/** The search hot list button. */
	private ButtonRowItem _searchHotListButton;
	
	/** The waiting dialog. */
	private ProgressDialog _waitingDialog;

	/* (non-Javadoc)
	 * @see com.syderia.enforcement.viewcontrollers.BaseListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// _canContinue is set by the base class; rows and adapter are built only when it is true,
		// and the adapter wraps _rowItems, so loadDetails must fill that list first.
		if (_canContinue) {
			loadDetails();
			setListAdapter(new RowItemsAdapter(this, _rowItems));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.syderia.enforcement.viewcontrollers.BaseListActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (_canContinue) {
			// Each time the screen comes back to the front, the current user's printer ticket and
			// web ticket are cleared.
			User.getCurrentUser().clearCurrentPrinterTicket();
			User.getCurrentUser().clearWebTicket();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.syderia.enforcement.viewcontrollers.BaseListActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// The manager is a static shared instance that outlives this activity. The listener is
		// added back only in onSearchVehicleNotices, so after a pause this screen gets no further
		// callbacks until the user searches again.
		if (GetVehicleNoticesManager.getCurrentInstance() != null) {
			// Stop listening for events from the manager
			GetVehicleNoticesManager.getCurrentInstance().removeGetVehicleNoticesManagerListener(this);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from a child screen is passed up to this activity's caller with the same
		// code, and this screen closes as well.
		if (resultCode == 1) {
			// Pass the result on to the parent activity
			setResult(1);
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.view.Window.Callback#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Runs on every focus change, losing focus included, and puts the cursor back in the plate
		// field; the null checks cover the time before the row has created its EditText.
		if (_licensePlateEditText != null && _licensePlateEditText.getEditText() != null) {
			_licensePlateEditText.getEditText().requestFocus();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.syderia.vehiclenotices.model.GetVehicleNoticesManagerListener#onSuccessfulResult(com.syderia.vehiclenotices.model.GetVehicleNoticesManager)
	 */
	@Override
	public void onSuccessfulResult(final GetVehicleNoticesManager manager) {
		if (_waitingDialog != null) {
			_waitingDialog.dismiss();
		}
		
		GetVehicleNoticesJsonResult result = manager.getResult();
		
		// A null result or null notice list does nothing here beyond the dialog dismissal above.
		if (result != null && result.getVehicleNotices() != null) {
			// With zero matches, creating a new item is offered only when the user's configuration
			// allows altering the hot list; otherwise a plain message is shown.
			if (result.getVehicleNotices().isEmpty()) {
				if (User.getCurrentUser().getApplicationConfiguration().getCanAlterHotList()) {
					// Show the dialog asking if the user would like to create a new hot list item
					final CustomDialog customDialog = new CustomDialog(this, "Search Result");
					customDialog.showTextView("There were no hot list vehicles found.\n\nWould you like to create a new hot list item?");  
					customDialog.setPrimaryButton("Yes", new View.OnClickListener() {  
						@Override  
						public void onClick(View v) {  
							// Dismiss the dialog  
							customDialog.dismiss();
							onCreateHotListItem();
						}
					});  
					customDialog.showSecondaryButton("No", null);  
					customDialog.show();
				} else {
					ActivityHelper.displayBasicCustomDialog(this, "Oops", "No hot list items found.");
				}
			} else if (result.getVehicleNotices().size() == 1) {
				// Exactly one match skips the list. The notice is wrapped in a
				// MappedVehicleNotices keyed by its own plate and opened directly in the view
				// screen, which reads it back from the shared manager.
				if (VehicleNoticesManager.getCurrentInstance() == null) {
					VehicleNoticesManager.setCurrentInstance(new VehicleNoticesManager());
				}
				final VehicleNotice vehicleNotice = result.getVehicleNotices().get(0);
				VehicleNoticesManager.getCurrentInstance().setCurrentMappedVehicleNotice(new MappedVehicleNotices(vehicleNotice.getLicensePlate(), vehicleNotice));
				// Display the found hot list vehicle
				startActivity(new Intent(this, VehicleNoticeViewActivity.class));
			} else {
				// Two or more matches store the whole list on the shared manager, creating it if
				// needed, for the list screen to read.
				if (VehicleNoticesManager.getCurrentInstance() == null) {
					VehicleNoticesManager.setCurrentInstance(new VehicleNoticesManager());
				}
				// Set the vehicles found
				VehicleNoticesManager.getCurrentInstance().setVehicleNotices(result.getVehicleNotices());
				// Display the list of found hot list vehicles
				startActivity(new Intent(this, VehicleNoticeListActivity.class));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.syderia.vehiclenotices.model.GetVehicleNoticesManagerListener#onFailedResult(com.syderia.vehiclenotices.model.GetVehicleNoticesManager)
	 */
	@Override
	public void onFailedResult(final GetVehicleNoticesManager manager) {
		if (_waitingDialog != null) {
			_waitingDialog.dismiss();
		}

		// The text shown is whatever error message the manager recorded for the failed search.
		ActivityHelper.displayBasicCustomDialog(this, "Oops", manager.getErrorMessage());
	}
	
	/**
	 * Load view details.
	 */
	private void loadDetails() {
		// The null guards create the input and button rows only once, so repeated calls reuse the
		// same row objects and listeners.
		if (_licensePlateEditText == null) {
			TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// An Enter key press arrives as IME_NULL with both a down and an up event;
					// only the down event triggers, so one press runs one search.
					if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
						onSearchVehicleNotices();
						return true;
					}
					return false;
				}
			};
			
			// In dev builds the field is prefilled with a sample plate; it is caps-only, without
			// suggestions, and marked as the final edit text.
			_licensePlateEditText = new EditableRowItem("License Plate", onEditorActionListener)
				.setSuggestionsDisabled(true)
				.setInitialValue(Config.isDev() ? "STOLEN" : "")
				.setIsFinalEditText()
				.setCapsOnly(true);
		}
		
		if (_searchHotListButton == null) {
			View.OnClickListener onButtonClicked = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onSearchVehicleNotices();
				}
			};
			
			_searchHotListButton = new ButtonRowItem("Search", onButtonClicked);
		}
		
		// Clearing first keeps repeated calls from duplicating rows; the add order below is the
		// on-screen order.
		_rowItems.clear();
		
		_rowItems.add(new RowItem("Search Hot List"));
		_rowItems.add(_licensePlateEditText);
		_rowItems.add(_searchHotListButton);
	}
	
	/**
	 * Called when the search hot list button is clicked.
	 */
	private void onSearchVehicleNotices() {
		final String tag = "VehicleNoticeSearchActivity";
		
		// Notices from any earlier search are cleared on every attempt, even when the plate field
		// turns out to be empty.
		if (VehicleNoticesManager.getCurrentInstance() != null) {
			VehicleNoticesManager.getCurrentInstance().clear();
		}

		// Only truly empty text is rejected; a value such as a single space is still sent to the
		// search.
		if (!_licensePlateEditText.getEditText().getText().toString().isEmpty()) {
			Log.d(tag, "Searching for vehicle notices...");
			
			// The dialog is indeterminate and cancelable, and cancelling it stops the shared
			// manager. Disabling outside touches leaves the back key as the only way to cancel.
			_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (GetVehicleNoticesManager.getCurrentInstance() != null) {
						// Stop the manager
						GetVehicleNoticesManager.getCurrentInstance().stop();
					}
				}
			});
			_waitingDialog.setCanceledOnTouchOutside(false);

			// The manager is created lazily and then shared, so later searches reuse the same
			// instance.
			if (GetVehicleNoticesManager.getCurrentInstance() == null) {
				GetVehicleNoticesManager.setCurrentInstance(new GetVehicleNoticesManager());
			}
			// Subscribe to listen for events from the manager
			GetVehicleNoticesManager.getCurrentInstance().addGetVehicleNoticesManagerListener(this);
			// Search for vehicle notices matching the license plate
			GetVehicleNoticesManager.getCurrentInstance().search(_licensePlateEditText.getEditText().getText().toString());
			
		} else {
			ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter a license plate.");
		}
	}
	
	/**
	 * On create hot list item.
	 */
	private void onCreateHotListItem() {
		// Display the create new hot list item view
		Intent i = new Intent(this, VehicleNoticeAddEditActivity.class);
		// The new item is prefilled with the plate currently in the search field, which is the
		// plate that returned no matches.
		i.putExtra(VehicleNoticeAddEditActivity.IntentExtra_LicensePlate, _licensePlateEditText.getEditText().getText().toString());
		startActivity(i);
	}
}
