/*
 * Shows one page of the permits held by PermitsManager, with Prev 25 / Next 25 footer buttons that
 * ask the manager to load another page. The manager reports back through onSuccessfulResult or
 * onFailedResult, and both rebind the list. Selecting a permit, which happens on its own when a
 * page holds exactly one, fetches its details through a GetPermit request in _worker. On success
 * it opens PermitDetailsActivity. The screen is registered as the manager's listener in onResume
 * and removed in onPause, and result codes 4 and 1 are forwarded upward.
 */
package com.syderia.permits.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.permits.model.Permit;
import com.syderia.permits.model.PermitsManager;
import com.syderia.permits.model.PermitsManagerListener;
import com.syderia.permits.model.web.GetPermitJsonResult;
import com.syderia.permits.model.web.GetPermitQueryServerAsyncTask;
import com.syderia.permits.viewmodel.PermitsAdapter;

import java.util.ArrayList;
import java.util.List;

public class PermitsListActivity extends BaseListActivity 
			implements QueryServerAsyncTaskNotificationListener<GetPermitJsonResult>, 
					   PermitsManagerListener {

	/**
	 * Progress dialog shared by page loads and detail requests; onPause and every result path
	 * dismiss it.
	 */
	private ProgressDialog _waitingDialog;
	/**
	 * The detail request in flight, or null; it blocks a second request and identifies which
	 * result onPostExecute accepts.
	 */
	private GetPermitQueryServerAsyncTask _worker;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (_canContinue) {
        	bindUI();
        }
    }
	
	@Override
	protected void onResume() {
	    super.onResume();

		if (_canContinue && PermitsManager.getCurrentInstance() != null)
			PermitsManager.getCurrentInstance().addPermitsManagerListener(this);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    
	    // Pausing dismisses any progress dialog and drops the current detail request, so a result
	    // that arrives later no longer matches _worker.
	    if (_waitingDialog != null)
	    	_waitingDialog.dismiss();
	    
		if (_worker != null) {
			_worker = null;
		}
		
		// The listener is removed while paused and added again in onResume.
		if (PermitsManager.getCurrentInstance() != null)
			PermitsManager.getCurrentInstance().removePermitsManagerListener(this);
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Result codes 4 and 1 are forwarded and this screen finishes; PermitDetailsActivity is
		// started with one of these two request codes.
		if (resultCode == 4) {
			setResult(4);
			finish();
		}
		else if (resultCode == 1) {
			setResult(1);
			finish();
		}
	}
	
    //************************ Web Listener *******************************
	
	@Override
	public void onPostExecute(QueryServerAsyncTask<GetPermitJsonResult> sender) {
		// Results from a task other than the current one are ignored. When _worker is already
		// null, the result is not read and the flow reaches the generic error dialog at the end.
		if (_worker != null && sender != _worker)
			return;
		
		if (_waitingDialog != null)
			_waitingDialog.dismiss();
		
		if (_worker != null) {		
			try {
				_worker = null;
				GetPermitJsonResult result = sender.get();
				
				if (result != null) {
					Log.d("GetPermitJsonResult", result.getJsonString());
					
					// Success returns early; a result carrying error code 11053 gets its own
					// message; every other outcome falls through to the generic dialog.
					if (result.getSuccess()) {
						onSuccessfulGetPermit(result.getPermit());
						return;
					}
					else if (result.getErrorByCode(11053) != null) {
						ActivityHelper.displayBasicCustomDialog(this, "Oops", "This permit is not allocated to a user.");
						return;
					}
				}
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// Reached on an unsuccessful or null result, an exception, or when no request was current.
		ActivityHelper.displayBasicCustomDialog(this, "Oops", "Could not retrieve the permit's details. Please try again.");
	}
	
    //******************************* UI ***********************************
    
    // -------------------------- UI: Binding ------------------------------

    private void bindUI() {
    	// Called at creation and after every page-load callback, so the adapter is rebuilt from
    	// whatever page the manager now holds.
    	List<Permit> permits = PermitsManager.getCurrentInstance().getPermits();
    	if (permits != null && !permits.isEmpty()) {
    		setListAdapter(new PermitsAdapter(this, permits));
    		getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
    			public void onItemClick(android.widget.AdapterView<?> parent, final android.view.View view, int position, long id) {
    				onListItemSelected(position);
    			}      
            });

    		// A page with exactly one permit selects it at once, which starts the details request
    		// without a tap; this also applies after a page load.
    		if (permits.size() == 1) {
    			onListItemSelected(0);
    		}
    		
        	// The footer buttons exist only when there is at least one permit.
        	initializeFooterButtons();
    	} 
    	else {
    		if (ApplicationSettings.getApplicationSettings() == null)
    			ApplicationSettings.load(this);
    		
    		if (ApplicationSettings.getApplicationSettings().getUsesNightMode())
    			setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, new ArrayList<String>() {{ add("No permits found."); }}));
    		else 
    			setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, new ArrayList<String>() {{ add("No permits found."); }}));

    		ListView listView = getListView();
    		listView.setCacheColorHint(0);
    		listView.requestFocus(0);
    		listView.setClickable(false);
    		listView.setOnItemClickListener(null);
    	}
    }
    
    // -------------------------- UI: Footer Buttons ------------------------------

	private void initializeFooterButtons() {
    	showFooterButton1("Prev 25", onPreviousButtonClicked());
    	showFooterButton2("Next 25", onNextButtonClicked());

    	// The buttons are enabled to match the manager's paging state right after they are
    	// created.
    	updateFooterButtons();
	}
    
	private void updateFooterButtons() {
		// Creates a manager if none exists, so the paging queries below always have one to ask.
		if (PermitsManager.getCurrentInstance() == null)
			PermitsManager.setCurrentInstance(new PermitsManager());
		
		boolean hasPreviousPage = PermitsManager.getCurrentInstance().hasPreviousPage();
		boolean hasNextPage = PermitsManager.getCurrentInstance().hasNextPage();
		
		setFooterButton1Enabled(hasPreviousPage);
		setFooterButton2Enabled(hasNextPage);
	}
	
    private android.view.View.OnClickListener onPreviousButtonClicked() {
    	return new android.view.View.OnClickListener() {
			public void onClick(View view) {
				getPreviousPageOfPermits();
			}
		};
    }
    
    private void getPreviousPageOfPermits() {
    	// Prev is silently ignored when there is no previous page, while Next shows a toast in
    	// that case.
    	if (PermitsManager.getCurrentInstance() != null && 
    			PermitsManager.getCurrentInstance().hasPreviousPage()) {
    		loadPermits(false);
    	}
    }
    
    private android.view.View.OnClickListener onNextButtonClicked() {
    	return new android.view.View.OnClickListener() {
			public void onClick(View view) {
				getNextPageOfPermits();
			}
		};
    }
    
    private void getNextPageOfPermits() {
    	if (PermitsManager.getCurrentInstance() != null && 
    			PermitsManager.getCurrentInstance().hasNextPage()) {
    		loadPermits(true);
    	}
    	else {
    		Toast.makeText(this, "No more permits found", Toast.LENGTH_SHORT).show();
    	}
    }
    
    // -------------------------- UI: Selection ------------------------------
    
    private void onListItemSelected(int position) {
    	// The position indexes the manager's current page, the same list bindUI gave the adapter.
    	Permit permit = PermitsManager.getCurrentInstance().getPermits().get(position);
    	PermitsManager.getCurrentInstance().setCurrentPermit(permit);
    
    	getPermitDetails(permit.getId());
	}
    
    // -------------------------- Web Service Calls ------------------------------
	
    // Manager
	private void loadPermits(boolean loadNext) {
		// Cancelling the dialog asks the manager to stop loading; the callbacks below handle
		// whatever it reports.
		_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true,
				new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) { 
								if (PermitsManager.getCurrentInstance() != null)
									PermitsManager.getCurrentInstance().stop(); 
						}
				});
		_waitingDialog.setCanceledOnTouchOutside(false); 
		
		if (PermitsManager.getCurrentInstance() == null)
			PermitsManager.setCurrentInstance(new PermitsManager());
		
		// Registers this screen so the page result reaches onSuccessfulResult or onFailedResult
		// even before onResume has run.
		PermitsManager.getCurrentInstance().addPermitsManagerListener(this);
		
		// true loads the next page, false the previous page.
		if (loadNext)
			PermitsManager.getCurrentInstance().getNextPageOfPermits();
		else 
			PermitsManager.getCurrentInstance().getPreviousPageOfPermits();
	}
	
	// Details
    private void getPermitDetails(String permitId) {
    	// Only one details request runs at a time; further selections are ignored until _worker is
    	// cleared.
    	if (_worker == null) {
			_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true,
					new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) { 
									_worker = null; 
							}
					});
			_waitingDialog.setCanceledOnTouchOutside(false); 
			
	        String url = String.format("%s/GetPermit", Config.getSyderiaParkingEnforcementServiceUrl());
	        // Same JSON shape as the add-notification request, carrying the selected permit id.
	        String body = String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"PermitId\":\"%s\"}", User.getCurrentUser().getAuthorizationResult().getSID(), Config.getApplicationDetails(), permitId);
	        JsonRequest request = new JsonRequest(url, body);
			Log.d("getPermitDetails", String.valueOf(request.getURL()));
	           
	        _worker = (GetPermitQueryServerAsyncTask) new GetPermitQueryServerAsyncTask()
	        		.setQueryServerAsyncTaskListener(this).execute(request);
    	}
    }
	
	private void onSuccessfulGetPermit(Permit permit) {
		if (PermitsManager.getCurrentInstance() == null)
			PermitsManager.setCurrentInstance(new PermitsManager());
    	
    	// The fetched permit is added to the manager and made current, replacing the list entry
    	// set as current in onListItemSelected.
    	PermitsManager.getCurrentInstance().addPermit(permit);
    	PermitsManager.getCurrentInstance().setCurrentPermit(permit);
    	
    	Intent intent = new Intent(this, PermitDetailsActivity.class);
    	// With a current job, the organization-assigned id is copied to the clipboard and request
    	// code 1 is used; otherwise 4 is used. onActivityResult checks only the result code, so
    	// the request code does not change how the return is handled.
    	if (User.getCurrentUser().getCurrentJob() != null) {
    		// Copy the permit's organization assigned id to the clipboard
    		ClipboardManager clipManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
    		clipManager.setText(permit.getOrganizationAssignedId());
    		
    		startActivityForResult(intent, 1);
    	} else {
    		startActivityForResult(intent, 4);
    	}
	}
	
    //******************************* Permits Manager Delegate ***********************************

	@Override
	public void onSuccessfulResult(PermitsManager permitsManager) {		
		// A successful page load dismisses the progress dialog and rebinds the list to the new
		// page.
		if (_waitingDialog != null)
			_waitingDialog.dismiss();
		
		bindUI();
	}

	@Override
	public void onFailedResult(PermitsManager permitsManager) {		
		// A failed load is handled the same way, so the list shows whatever page the manager still
		// holds.
		if (_waitingDialog != null)
			_waitingDialog.dismiss();
		
		bindUI();
	}
}
