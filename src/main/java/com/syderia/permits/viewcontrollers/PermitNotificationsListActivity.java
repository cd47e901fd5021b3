/*
 * Lists the notifications of the current permit and lets the user add a new one through a server
 * request. Setup in onCreate builds the footer Add button and fills the list from
 * PermitNotification's static current list. When that list is empty, a prompt offers to add a
 * notification right away. An add request is posted as JSON and kept in _worker until its result
 * comes back through onPostExecute. That result then leads to a success dialog, which closes the
 * screen with result code 4, or to an error dialog.
 */
package com.syderia.permits.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.permits.model.PermitNotification;
import com.syderia.permits.model.PermitsManager;
import com.syderia.permits.model.web.AddPermitNotificationJsonResult;
import com.syderia.permits.model.web.AddPermitNotificationQueryServerAsyncTask;
import com.syderia.permits.viewmodel.PermitNotificationsAdapter;

import java.util.List;

public class PermitNotificationsListActivity extends BaseListActivity 
			implements QueryServerAsyncTaskNotificationListener<AddPermitNotificationJsonResult> {

	/**
	 * Indeterminate progress dialog shown while an add request runs; onPostExecute dismisses it.
	 */
	private ProgressDialog _waitingDialog;
	/**
	 * The add request in flight, or null when none is running; it both blocks a second request and
	 * tells onPostExecute which result to accept.
	 */
	private AddPermitNotificationQueryServerAsyncTask _worker;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Setup runs only when the base class's onCreate left _canContinue true.
        if (_canContinue) {
        	initializeFooterButtons();
        	loadPermitNotifications();
        }
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Result code 4 from a child screen is passed back up with setResult(4) and this screen
		// finishes too, so a chain of screens closes in one step; other codes leave it open.
		if (resultCode == 4) {
			setResult(4);
			finish();
		}
	}
	
    //************************ Web Listener *******************************
	
	@Override
	public void onPostExecute(QueryServerAsyncTask<AddPermitNotificationJsonResult> sender) {
		// A _worker other than sender means the progress dialog was cancelled (which sets _worker
		// to null) or a newer add replaced it, so a late result is ignored and no dialog is shown.
		if (_worker != null && _worker == sender) {
			_waitingDialog.dismiss();
		
			try {
				// Cleared before reading the result so that a new add can start even if get()
				// throws.
				_worker = null;
				AddPermitNotificationJsonResult result = sender.get();
				Log.d("onPostExecute", result.getJsonString());
				
				if (result != null && result.getSuccess()) {
					onSuccessfullyAddedPermitNotifications();
				}
				else {
			    	onFailedToAddPermitNotifications();
				}
			} 
			catch (Exception ex) {
				ex.printStackTrace();
				
				onFailedToAddPermitNotifications();
			}
		}
	}
	
    //******************************* UI ***********************************
    
    // -------------------------- UI: Footer Buttons ------------------------------

	private void initializeFooterButtons() {
    	showFooterButton1("Add", onAddButtonClicked());
	}
    
    private android.view.View.OnClickListener onAddButtonClicked() {
    	return new android.view.View.OnClickListener() {
			public void onClick(View view) {
				showAddPermitNotificationDialog();
			}
		};
    }
    
    // -------------------------- UI: Loading ------------------------------
    
    private void loadPermitNotifications() {
    	// The list comes from a static store, so whatever set the current notifications before
    	// this screen opened decides what is shown.
    	List<com.syderia.permits.model.PermitNotification> currentPermitNotifications = com.syderia.permits.model.PermitNotification.getCurrentPermitNotifications();
    	
    	// An empty list opens a prompt. Choosing Yes adds a notification without the second
    	// confirmation that the Add button shows, and choosing No returns result 4 and closes the
    	// screen.
    	if (currentPermitNotifications.isEmpty()) {
    		final CustomDialog customDialog = new CustomDialog(this, "No Permit Notifications Found");
    		customDialog.showTextView("This permit currently does not contain any permit notifications.\n\nDo you want to add a new notification to this permit?");
    		customDialog.setPrimaryButton("Yes", 
	    			new android.view.View.OnClickListener() {
							public void onClick(final View arg0) { 
								customDialog.dismiss();
								onAddPermitNotification();
							}
						});
    		customDialog.showSecondaryButton("No", 
	    			new android.view.View.OnClickListener() {
						public void onClick(final View arg0) { 
							customDialog.dismiss(); 
							
							setResult(4);
							finish();
						}
					});
    		customDialog.show();
    	}
    	
    	// The adapter is set even when the list is empty, so the list sits behind the prompt.
    	List<PermitNotification> permitNotifications = PermitNotification.getCurrentPermitNotifications();
		setListAdapter(new PermitNotificationsAdapter(this, permitNotifications));
    	getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
    		public void onItemClick(android.widget.AdapterView<?> parent, final android.view.View view, int position, long id) {
    			onListItemSelected(position);
    		}      
        });
    }
    
    private void onListItemSelected(int position) {
    	// The position indexes the same static list the adapter was built from, so the two must
    	// not change between binding and the tap.
    	PermitNotification permitNotification = PermitNotification.getCurrentPermitNotifications().get(position);
    	PermitNotification.setCurrentPermitNotification(permitNotification);
    	
    	// The details screen is started with request code 4, and its result code 4 is handled in
    	// onActivityResult.
    	startActivityForResult(new Intent(this, PermitNotificationDetailsActivity.class), 4);
    }
    
    //-------------------------- UI: Add Permit Notification ------------------------------
    
    private void showAddPermitNotificationDialog() {
    	final CustomDialog customDialog = new CustomDialog(this, "Permit Notification");
		customDialog.showTextView("Are you sure you want to create a new notification for this permit?");
		customDialog.setPrimaryButton("Yes", 
			new android.view.View.OnClickListener() {
					public void onClick(final View arg0) { 
						customDialog.dismiss();
						onAddPermitNotification();
					}
				});
		customDialog.showSecondaryButton("No", null);
		customDialog.show();
    }
    
	private void onAddPermitNotification() {
		// Only one add runs at a time; taps on Yes while _worker is set do nothing.
		if (_worker == null) {
			// Cancellable by the back key; cancelling only clears _worker, so a late result is
			// then dropped by onPostExecute and a new add may start.
			_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true,
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) { 
					_worker = null; 
				}
			});
			// Touches outside the dialog do not cancel it, so only the back key clears _worker
			// early.
			_waitingDialog.setCanceledOnTouchOutside(false); 
			
			String url = String.format("%s/AddPermitNotification", Config.getSyderiaParkingEnforcementServiceUrl());
	        // The values are placed between the quotes as they are, giving a body like {"SID":"…",
	        // "ApplicationDetails":"…", "PermitId":"…"}.
	        String body = String.format(
	        		"{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"PermitId\":\"%s\"}", 
	        			User.getCurrentUser().getAuthorizationResult().getSID(), Config.getApplicationDetails(), PermitsManager.getCurrentInstance().getCurrentPermit().getId());
			JsonRequest request = new JsonRequest(url, body);
			Log.d("onAddPermitNotifications", String.valueOf(request.getURL()));
			
			// execute returns the task itself, which is cast back to its concrete type so that
			// onPostExecute can compare it with the sender.
			_worker = (AddPermitNotificationQueryServerAsyncTask) new AddPermitNotificationQueryServerAsyncTask()
					.setQueryServerAsyncTaskListener(this).execute(request);
		}
	}
	
	private void onSuccessfullyAddedPermitNotifications() {
		CustomDialog customDialog = new CustomDialog(this, "Success");
		customDialog.showTextView("A new notification has been added to the permit.");
		// Ok returns result 4 and finishes, so the screens that forward code 4 close as well.
		customDialog.setPrimaryButton("Ok", 
			new android.view.View.OnClickListener() {
				public void onClick(final View arg0) { 
					customDialog.dismiss();
					
					setResult(4);
					finish();
				}
			});
		customDialog.show();
	}
	
	private void onFailedToAddPermitNotifications() {
		// The screen stays open after a failure so the user can try again.
		ActivityHelper.displayBasicCustomDialog(this, "Oops", "An error occurred - the action was not completed. Please try again.");
	}
}
