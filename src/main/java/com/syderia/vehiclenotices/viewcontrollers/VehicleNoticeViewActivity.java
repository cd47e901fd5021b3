package com.syderia.vehiclenotices.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.enforcement.viewcontrollers.GestureDetector;
import com.syderia.enforcement.viewcontrollers.GestureDetectorListener;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.enforcement.viewmodel.TextRowItem;
import com.syderia.vehiclenotices.model.DeleteVehicleNoticeManager;
import com.syderia.vehiclenotices.model.DeleteVehicleNoticeManagerListener;
import com.syderia.vehiclenotices.model.MappedVehicleNotices;
import com.syderia.vehiclenotices.model.VehicleNotice;
import com.syderia.vehiclenotices.model.VehicleNoticesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class VehicleNoticeViewActivity.
 */
public class VehicleNoticeViewActivity extends BaseListActivity implements GestureDetectorListener, DeleteVehicleNoticeManagerListener {
	
	/** The row items. */
	private List<RowItem> _rowItems = new ArrayList<RowItem>();

	/** The vehicle notice. */
	private VehicleNotice _vehicleNotice;
	
	/** The mapped vehicle notices. */
	private MappedVehicleNotices _mappedVehicleNotices;
	
	/** The index. */
	private int _index = 0;

	/** The waiting dialog. */
	private ProgressDialog _waitingDialog;	

	/* (non-Javadoc)
	 * @see com.syderia.enforcement.viewcontrollers.BaseListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (_canContinue) {
			// The notices to show come from the shared manager, which the search or list screen
			// must fill before this activity starts.
			_mappedVehicleNotices = VehicleNoticesManager.getCurrentInstance().getCurrentMappedVehicleNotice();
			
			// The footer is set before the rows are loaded. Add, Edit and Delete appear only for
			// users allowed to alter the hot list, while Done is always shown.
			initializeFooterButtons();
			
			loadDetails();
		}
	}

	/* (non-Javadoc)
	 * @see com.syderia.enforcement.viewcontrollers.BaseListActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// The delete listener is removed on pause, and any open progress dialog is closed, so no
		// callback or dialog outlives the visible screen.
		if (DeleteVehicleNoticeManager.getCurrentInstance() != null) {
			// Stop listening for events from the manager
			DeleteVehicleNoticeManager.getCurrentInstance().removeDeleteVehicleNoticeManagerListener(this);
		}

		if (_waitingDialog != null) {
			_waitingDialog.dismiss();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 8 from the add or edit screen closes this screen and passes 8 to the
		// parent. Any other code keeps this screen open and its data unchanged.
		if (resultCode == 8) {
			// Pass the result on to the parent activity
			setResult(8);
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see com.syderia.enforcement.viewcontrollers.GestureDetectorListener#onRightToLeftSwipe()
	 */
	@Override
	public void onRightToLeftSwipe() {
		// Swiping moves by one notice and stops at either end. With three notices, the index stays
		// between 0 and 2, and the toast shows the index plus one, such as "Notice 2 of 3".
		if (_index < _mappedVehicleNotices.getVehicleNotices().size() - 1) {
			_index += 1;
			loadDetails();
			
			Toast toast = Toast.makeText(this, String.format("Notice %d of %d", _index + 1, _mappedVehicleNotices.getVehicleNotices().size()), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/* (non-Javadoc)
	 * @see com.syderia.enforcement.viewcontrollers.GestureDetectorListener#onLeftToRightSwipe()
	 */
	@Override
	public void onLeftToRightSwipe() {
		// Swiping back stops at the first notice, so the index never goes below 0.
		if (_index > 0) {
			_index -= 1;
			loadDetails();
			
			Toast toast = Toast.makeText(this, String.format("Notice %d of %d", _index + 1, _mappedVehicleNotices.getVehicleNotices().size()), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.syderia.vehiclenotices.model.DeleteVehicleNoticeManagerListener#onSuccessfulDeleteVehicleNotice(com.syderia.vehiclenotices.model.DeleteVehicleNoticeManager)
	 */
	@Override
	public void onSuccessfulDeleteVehicleNotice(final DeleteVehicleNoticeManager manager) {
		if (_waitingDialog != null) {
			_waitingDialog.dismiss();
		}

		// Create and display a dialog letting the user know it was a success 
		final CustomDialog customDialog = new CustomDialog(this, "Success");
		customDialog.showTextView("Successfully deleted hot list item.");
		customDialog.setPrimaryButton("Ok", new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {  
				// Dismiss the dialog  
				customDialog.dismiss();
				
				// Code 8 after a successful delete tells the parent to close as well, since the
				// deleted item no longer exists.
				setResult(8);
				finish();
			}
		});
		customDialog.show();
	}

	/* (non-Javadoc)
	 * @see com.syderia.vehiclenotices.model.DeleteVehicleNoticeManagerListener#onFailedDeleteVehicleNotice(com.syderia.vehiclenotices.model.DeleteVehicleNoticeManager)
	 */
	@Override
	public void onFailedDeleteVehicleNotice(final DeleteVehicleNoticeManager manager) {
		if (_waitingDialog != null) {
			_waitingDialog.dismiss();
		}

		ActivityHelper.displayBasicCustomDialog(this, "Oops", manager.getErrorMessage());
	}

	/**
	 * Initialize footer buttons.
	 */
	private void initializeFooterButtons() {
		if (User.getCurrentUser().getApplicationConfiguration().getCanAlterHotList()) {
			showFooterButton1("Add", onAddButtonClicked());
			showFooterButton2("Edit", onEditButtonClicked());
			showFooterButton3("Delete", onDeleteButtonClicked());
		}
		showFooterButton4("Done", onDoneButtonClicked());
	}
	
	/**
	 * On add button clicked.
	 * 
	 * @return the on click listener
	 */
	private View.OnClickListener onAddButtonClicked() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Add a vehicle notice
				addVehicleNotice();
			}
		};
	}
	
	/**
	 * Adds the vehicle notice.
	 */
	private void addVehicleNotice() {
		Intent intent = new Intent(VehicleNoticeViewActivity.this, VehicleNoticeAddEditActivity.class);
		intent.putExtra(VehicleNoticeAddEditActivity.IntentExtra_IsEditing, false);
		// Add and edit both use request code 8, but only the result code is checked when the
		// screen returns.
		startActivityForResult(intent, 8);
	}

	/**
	 * On edit button clicked.
	 * 
	 * @return the on click listener
	 */
	private View.OnClickListener onEditButtonClicked() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit the selected vehicle notice
				editVehicleNotice();
			}
		};
	}
	
	/**
	 * Edits the vehicle notice.
	 */
	private void editVehicleNotice() {
		Intent intent = new Intent(VehicleNoticeViewActivity.this, VehicleNoticeAddEditActivity.class);
		// The editing screen gets no notice id in the intent; it relies on the current notice that
		// loadDetails sets on the shared manager.
		intent.putExtra(VehicleNoticeAddEditActivity.IntentExtra_IsEditing, true);
		startActivityForResult(intent, 8);
	}

	/**
	 * On delete button clicked.
	 * 
	 * @return the on click listener
	 */
	private View.OnClickListener onDeleteButtonClicked() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete the vehicle notice
				showDeleteVehicleNoticeDialog();
			}
		};
	}
	
	/**
	 * Shows the delete vehicle notice dialog.
	 */
	private void showDeleteVehicleNoticeDialog() {
		// Verify the user wants to delete the hot list item
		final CustomDialog dialog = new CustomDialog(VehicleNoticeViewActivity.this, "Delete?");
		dialog.showTextView("Are you sure you want to delete this hot list item? (This cannot be undone.)");  
		dialog.setPrimaryButton("Yes", new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {  
				// Dismiss the dialog  
				dialog.dismiss();
				onDeleteConfirmedClicked();
			}
		});
		dialog.showSecondaryButton("No", null);
		dialog.show();
	}
	
	/**
	 * On delete confirmed clicked.
	 */
	private void onDeleteConfirmedClicked() {
		// The dialog can be cancelled with the back key, which stops the delete request. Touching
		// outside it does nothing.
		_waitingDialog = ProgressDialog.show(VehicleNoticeViewActivity.this, null, getString(R.string.ProgressDialogMessage), true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (DeleteVehicleNoticeManager.getCurrentInstance() != null) {
							// Stop the manager
							DeleteVehicleNoticeManager.getCurrentInstance().stop();
						}
					}
				});
		_waitingDialog.setCanceledOnTouchOutside(false);

		if (DeleteVehicleNoticeManager.getCurrentInstance() == null) {
			DeleteVehicleNoticeManager.setCurrentInstance(new DeleteVehicleNoticeManager());
		}
		// Subscribe to listen for events from the manager
		DeleteVehicleNoticeManager.getCurrentInstance().addDeleteVehicleNoticeManagerListener(VehicleNoticeViewActivity.this);
		// Attempt to delete the vehicle notice
		DeleteVehicleNoticeManager.getCurrentInstance().deleteVehicleNotice(_vehicleNotice.getId());
	}

	/**
	 * On done button clicked.
	 * 
	 * @return the on click listener
	 */
	private View.OnClickListener onDoneButtonClicked() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Return to the parent activity
				setResult(8);
				finish();
			}
		};
	}
	
	/**
	 * Load view details.
	 */
	private void loadDetails() {
		// The swipe detector is attached again on every load. On the first call from onCreate, the
		// list view may not be available yet.
		if (getListView() != null) {
			getListView().invalidateViews();
			// Set a custom gesture detector to detect left and right swipes on the list
			getListView().setOnTouchListener(new GestureDetector(this));
		}
		
		// The index must stay within the list, which the swipe bounds guarantee. An empty list
		// would throw an exception here.
		_vehicleNotice = _mappedVehicleNotices.getVehicleNotices().get(_index);
		// The shared manager must always point at the notice on screen, so that edit and delete
		// act on the visible item.
		VehicleNoticesManager.getCurrentInstance().setCurrentVehicleNotice(_vehicleNotice);
		
		_rowItems.clear();

		// The header shows a position that counts from 1, for example "2/5" when the index is 1 of
		// five notices.
		_rowItems.add(new RowItem(String.format("Hot List Vehicle Details - %d/%d", _index + 1, _mappedVehicleNotices.getVehicleNotices().size())));
		_rowItems.add(new RowItem("Added On", Constants.getLongTimeFormatOrDefault(_vehicleNotice.getAddedOn(), "N/A")));
		_rowItems.add(new RowItem("License Plate", _vehicleNotice.getLicensePlate()));
		_rowItems.add(new RowItem("Reason for Notice"));
		_rowItems.add(new TextRowItem(_vehicleNotice.getReasonForNotice()));
		
		// A new adapter is set on every load so the rows shown match the rebuilt list.
		setListAdapter(new RowItemsAdapter(this, _rowItems));
	}
}
