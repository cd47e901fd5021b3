/*
 * Shows the details and maintenance jobs of the frog held in MaintenanceFrog's static current
 * slot, after first asking the maintenance service for a fresh copy of it. onCreate reads the
 * current frog and sends a GetFrog request behind a cancellable progress dialog. onPostExecute
 * merges the reply into that frog and only then builds the rows in loadDetails. Tapping a job
 * stores it as the current MaintenanceJob and opens its details screen, and "Add Job" opens
 * AddMaintenanceJobActivity. A result code of 2 from a child screen is passed up and closes this
 * one, and finishing clears the current frog.
 */
package com.syderia.maintenance.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.enforcement.viewmodel.TextRowItem;
import com.syderia.maintenance.model.MaintenanceFrog;
import com.syderia.maintenance.model.MaintenanceJob;
import com.syderia.maintenance.model.web.GetMaintenanceFrogJsonResult;
import com.syderia.maintenance.model.web.GetMaintenanceFrogQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public class MaintenanceFrogListActivity extends BaseListActivity implements
		QueryServerAsyncTaskNotificationListener<GetMaintenanceFrogJsonResult> {

	// =================================================================================================================
	// Overriden Methods
	// =================================================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// _canContinue is inherited from BaseListActivity; when it is false none of this setup
		// runs and _maintenanceFrog stays null.
		if (_canContinue)
		{
			_maintenanceFrog = MaintenanceFrog.getCurrentMaintenanceFrog();
			initializeFooterButtons();
			// The rows are not built here, because loadDetails runs only from onPostExecute; with
			// no current user no request is sent and the list stays empty.
			getExtendedMaintenanceFrogDetails();
		}
	}

	@Override
	protected void onPause()
	{
		// The current frog is cleared only when the screen is finishing, so a pause while a child
		// screen is open keeps it for the return.
		super.onPause();

		// Activity is finishing.
		if (isFinishing())
		{
			// Clear out the current maintenance frog.
			MaintenanceFrog.clearCurrentMaintenanceFrog();
		}
	}

	@Override
	protected void onDestroy()
	{
		// The flag is set first so that a reply arriving after this point returns early in
		// onPostExecute instead of touching the dismissed dialog or rebuilding the list.
		_destroyed = true;
		if (_waitingDialog != null && _waitingDialog.isShowing())
		{
			_waitingDialog.dismiss();
		}
		if (_worker != null)
		{
			// cancel(false) lets a running request finish in the background rather than
			// interrupting its thread.
			_worker.cancel(false);
			_worker = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the result code is checked, not the request code; a child returning 2 makes this
		// screen return 2 and finish as well, and MaintenanceMapActivity does the same.
		switch (resultCode)
		{
			case 2:
			{
				this.setResult(2);
				finish();
				break;
			}
		}
	}

	@Override
	public void onPostExecute(QueryServerAsyncTask<GetMaintenanceFrogJsonResult> t) {
		if (_destroyed)
		{
			return;
		}
		// _worker is null here when the user cancelled the progress dialog; the reply is then
		// ignored, but the list is still built from the frog as it was.
		if (_worker != null) 
		{
			// Hide our waiting dialog.
			_waitingDialog.dismiss();
			try
			{
				_worker = null;
				// Any exception from get() or from the checks below is swallowed and execution
				// falls through to loadDetails.
				GetMaintenanceFrogJsonResult result = t.get();
				if (result != null)
				{
					Log.d("GetMaintenanceFrogJsonResult", result.getJsonString());
					if (result.getSuccess())
					{
						// The reply is merged only when its frog id matches the current one,
						// ignoring case, so a reply for another frog leaves the current data
						// untouched.
						if (_maintenanceFrog.getId().equalsIgnoreCase(result.getFrog().getId()))
						{
							_maintenanceFrog.update(result.getFrog());
						}
					}
				}
			}
			catch (Exception ex)
			{
				// Intentionally do nothing.
			}
		}
		// Runs whether the request succeeded, failed or was cancelled, so the screen always shows
		// at least the details already held.
		loadDetails();
	}

	// =================================================================================================================
	// Private/Protected Methods
	// =================================================================================================================
	
	private void initializeFooterButtons()
	{
		showFooterButton1("Add Job", onAddJobButtonClicked());
	}
	
	private View.OnClickListener onAddJobButtonClicked()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToAddMaintenanceJobActivity();
			}
		};
	}
	
	private void goToAddMaintenanceJobActivity()
	{
		// Request code 2 is passed, but onActivityResult branches only on the result code.
		startActivityForResult(new Intent(this, AddMaintenanceJobActivity.class), 2);
	}
	
	private void getExtendedMaintenanceFrogDetails()
	{
		User currentUser = User.getCurrentUser();
		if (currentUser != null)
		{
			// Show a waiting dialog; cancelling it drops the worker.
			_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					_worker = null;
				}});
			// Only the back key can cancel the dialog, so a stray tap outside it does not abandon
			// the request.
			_waitingDialog.setCanceledOnTouchOutside(false);
			
			// Url
			String url = String.format("%s/GetFrog", Config.getSyderiaMaintenanceServiceUrl());
			// JSON Body
			String jsonPrototype = "{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"FrogId\":\"%s\"}";
			// The three values fill the template in order, e.g. SID "s1", details "d1" and frog id
			// "42" give {"SID":"s1", "ApplicationDetails":"d1", "FrogId":"42"}.
			String jsonBody = String.format(
					jsonPrototype,
					currentUser.getAuthorizationResult().getSID(), // SID
					Config.getApplicationDetails(), // ApplicationDetails
					_maintenanceFrog.getId() // FrogId
			);
			JsonRequest jsonRequest = new JsonRequest(url, jsonBody);
			// LogCat
			Log.d("MaintenanceFrogListActivity", url);
			// Worker
			_worker = (GetMaintenanceFrogQueryServerAsyncTask)new GetMaintenanceFrogQueryServerAsyncTask()
					.setQueryServerAsyncTaskListener(this)
					.execute(jsonRequest);
		}
	}
	
	private void loadDetails()
	{
		// Clearing first lets loadDetails run again without repeating rows.
		_rowItems.clear();
		
		// Header: Details
		_rowItems.add(new RowItem("Details"));
		// Space Name
		_rowItems.add(new RowItem("Space Name", _maintenanceFrog.getBayName()));
		// Parking Time Zone
		_rowItems.add(new RowItem("Parking Time Zone", _maintenanceFrog.getParkingTimeZone().getName()));
		
		// Header: Existing Jobs
		_rowItems.add(new RowItem("Existing Maintenance Jobs"));
		// A null job list is treated the same as an empty one.
		if (_maintenanceFrog.getMaintenanceJobs() == null || _maintenanceFrog.getMaintenanceJobs().isEmpty())
		{
			// No existing jobs
			_rowItems.add(new TextRowItem("No existing jobs found."));
		}
		else
		{
			for (int i = 0; i < _maintenanceFrog.getMaintenanceJobs().size(); i++)
			{
				final MaintenanceJob maintenanceJob = _maintenanceFrog.getMaintenanceJobs().get(i);
				// Jobs are numbered down from the count, so with three jobs the first in the list
				// is "Job 3" and the last is "Job 1".
				int jobNumber = _maintenanceFrog.getMaintenanceJobs().size() - i;
				// A non-empty reference code is appended, so code "R7" gives "Job 3 - R7", while
				// an empty one leaves just "Job 3".
				String referenceCode = maintenanceJob.getReferenceCode().length() > 0 ? String.format(" - %s", maintenanceJob.getReferenceCode()) : "";
				TextRowItem jobRow = new TextRowItem(
						String.format("Job %d%s", jobNumber, referenceCode),
						String.format("Stage: %s", maintenanceJob.getStageDescription()),
						// OnClick Listener
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v) {
								// MaintenanceJobDetailsActivity reads this static current job in
								// its onCreate, so it must be set before the activity starts.
								MaintenanceJob.setCurrentMaintenanceJob(maintenanceJob);
								Intent intent = new Intent(MaintenanceFrogListActivity.this, MaintenanceJobDetailsActivity.class);
								startActivity(intent);
							}
						});
				_rowItems.add(jobRow);
			}
		}
		
		// Set the List Adapter.
		setListAdapter(new RowItemsAdapter(this, _rowItems));
	}

	// =================================================================================================================
	// Members
	// =================================================================================================================
	private ProgressDialog _waitingDialog;
	private MaintenanceFrog _maintenanceFrog;
	private List<RowItem> _rowItems = new ArrayList<RowItem>();
	/**
	 * Non-null only while a request is pending and not cancelled; both onPostExecute and the
	 * dialog's cancel listener clear it.
	 */
	private GetMaintenanceFrogQueryServerAsyncTask _worker;
	private boolean _destroyed = false;

}
