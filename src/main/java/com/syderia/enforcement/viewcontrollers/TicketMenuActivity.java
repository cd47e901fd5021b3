/*
 * Shows a four-entry menu of ticket actions and sends each choice to another screen or to a server
 * fetch of issued tickets. Creating the screen stops any running shared UploadManager; each resume
 * makes sure one exists, registers this activity as its listener and starts it with the
 * auto-upload setting, and each pause unregisters from both shared managers. The general and time
 * entries first check TicketReasonsManager's sync and reason state and show a dialog instead when
 * they cannot go on. "Issued Tickets" shows a cancellable progress dialog while the shared
 * GetTicketsManager runs, and its callbacks dismiss the dialog and then open the issued list or
 * show the error.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.GetTicketsManager;
import com.syderia.enforcement.model.GetTicketsManagerListener;
import com.syderia.enforcement.model.TicketReasonsManager;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.UploadManagerListener;
import com.syderia.enforcement.model.User;
import com.syderia.regions.model.EnforcementRegionsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class TicketMenuActivity extends BaseListActivity implements GetTicketsManagerListener, UploadManagerListener
{
	/**
	 * Used only by the upload callbacks; the other log calls pass their own literal tag.
	 */
	private final String TAG = TicketMenuActivity.class.getSimpleName();

	
	/**
	 * The list order sets the row positions, and onMenuItemSelected matches these exact labels, so
	 * a label changed here but not there falls through to "Option not yet supported".
	 */
	private List<String> _actionOptions = new ArrayList<String>();
	
	/**
	 * Kept so the GetTicketsManager callbacks can dismiss it; it stays null until "Issued Tickets"
	 * is first chosen.
	 */
	private ProgressDialog _waitingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When _canContinue is false, no menu is built and no click handler is attached.
		if(_canContinue)
		{
			// Upload is halted while the menu is being built; onResume starts it again.
			if(UploadManager.getCurrentInstance() != null)
			{
				UploadManager.getCurrentInstance().stop();
			}
			
			_actionOptions.add("General Ticket");
			_actionOptions.add("Time Ticket");
			_actionOptions.add("Upgrade Ticket");
			_actionOptions.add("Issued Tickets");
			
			// Settings are loaded on demand here because the night-mode check just below reads
			// them.
			if(ApplicationSettings.getApplicationSettings() == null)
			{
				ApplicationSettings.load(this);
			}
			
			if(ApplicationSettings.getApplicationSettings().getUsesNightMode()) 
			{
				setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, _actionOptions));
			} 
			else 
			{
				setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, _actionOptions));
			}
			
			ListView listView = getListView();
			// A transparent cache colour hint keeps the rows from showing a solid background while
			// scrolling.
			listView.setCacheColorHint(0);
			listView.requestFocus(0);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					onMenuItemSelected(position);
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(_canContinue)
		{
			// Both tickets are cleared each time the menu comes back, so every ticket flow begins
			// empty.
			User.getCurrentUser().clearCurrentPrinterTicket();
			User.getCurrentUser().clearWebTicket();
			
			// An existing instance that onCreate stopped is reused; a new one is made for the
			// current user only when none is set.
			if(UploadManager.getCurrentInstance() == null)
			{
				UploadManager.setCurrentInstance(new UploadManager(this, User.getCurrentUser()));
			}
			
			// The listener is added on every resume and removed in onPause, so the registrations
			// stay paired.
			UploadManager.getCurrentInstance().addUploadManagerListener(this);
			UploadManager.getCurrentInstance().start(ApplicationSettings.getApplicationSettings().getUseAutoUpload());
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Unregistering here keeps manager callbacks from reaching this activity while it is
		// paused.
		if(GetTicketsManager.getCurrentInstance() != null)
		{
			GetTicketsManager.getCurrentInstance().removeGetTicketsManagerListener(this);
		}
		
		if(UploadManager.getCurrentInstance() != null)
		{
			UploadManager.getCurrentInstance().removeUploadManagerListener(this);
		}
	}
	
	///////////////////////
	// GetTicketsManagerListener
	///////////////////////
	@Override
	public void onSuccessfulResult(GetTicketsManager result) 
	{
		if(_waitingDialog != null)
		{
			_waitingDialog.dismiss();
		}
		
		Intent intent = new Intent(this, TicketIssuedActivity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onFailedResult(GetTicketsManager result) 
	{
		if(_waitingDialog != null)
		{
			_waitingDialog.dismiss();
		}

		ActivityHelper.displayBasicCustomDialog(TicketMenuActivity.this, "Oops", result.getErrorMessage());
	}
	
	private void onMenuItemSelected(int position)
	{
		// The position indexes _actionOptions directly, which is valid because the adapter was
		// built from the same list.
		String menuItem = _actionOptions.get(position);
				
		if(menuItem.equalsIgnoreCase("General Ticket"))
		{
			// Until the reasons manager reports server contact, a "Loading..." dialog is shown
			// instead of any ticket screen.
			if(TicketReasonsManager.getCurrentInstance().hasSuccessfullyContactedServer())
			{
				// The checks run in this order: if reasons are available, open the screen; if
				// there are no reasons at all, ask for some; if reasons exist but none apply and a
				// region is selected, name that region; otherwise ask the user to pick a zone.
				if(TicketReasonsManager.getCurrentInstance().hasAvailableTicketReasons())
				{
					Intent intent = new Intent(TicketMenuActivity.this, TicketActivity.class);
					startActivity(intent);
				}
				else if(!TicketReasonsManager.getCurrentInstance().hasTicketReasons())
				{
					ActivityHelper.displayBasicCustomDialog(TicketMenuActivity.this, "Oops", "Please add some ticket reasons on the website.");
				}
				else if(EnforcementRegionsManager.getCurrentInstance() != null && EnforcementRegionsManager.getCurrentInstance().hasCurrentEnforcementRegion())
				{
					ActivityHelper.displayBasicCustomDialog(TicketMenuActivity.this, "Oops", 
							String.format("There are no ticket reasons available. Please add a ticket reason on the website available to \"%s\" or with the \"Include As Default Option\" enabled.",
									EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getName()));
				}
				else
				{
					ActivityHelper.displayBasicCustomDialog(TicketMenuActivity.this, "Oops", "There are no ticket reasons available. Please select an enforcement zone with available ticket reasons or add a ticket reason on the website with the \"Include As Default Option\" enabled.");
				}
			}
			else
			{
				ActivityHelper.displayBasicCustomDialog(this, "Loading...", "Please wait. The app is currently synchronizing with the website.");
			}

		}
		else if(menuItem.equalsIgnoreCase("Time Ticket"))
		{
			// Follows the same decision order as the general entry, but uses the job ticket reason
			// checks and opens TicketTimeActivity.
			if(TicketReasonsManager.getCurrentInstance().hasSuccessfullyContactedServer())
			{
				if(TicketReasonsManager.getCurrentInstance().hasAvailableJobTicketReasons())
				{
					Intent intent = new Intent(TicketMenuActivity.this, TicketTimeActivity.class);
					startActivity(intent);
				}
				else if(!TicketReasonsManager.getCurrentInstance().hasJobTicketReasons())
				{
					ActivityHelper.displayBasicCustomDialog(TicketMenuActivity.this, "Oops", "Please add some frog ticket reasons on the website.");
				}
				else if(EnforcementRegionsManager.getCurrentInstance() != null && EnforcementRegionsManager.getCurrentInstance().hasCurrentEnforcementRegion())
				{
					ActivityHelper.displayBasicCustomDialog(TicketMenuActivity.this, "Oops", 
							String.format("There are no frog ticket reasons available. Please add a frog ticket reason on the website available to \"%s\" or with the \"Include As Default Option\" enabled.",
									EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getName()));
				}
				else
				{
					ActivityHelper.displayBasicCustomDialog(TicketMenuActivity.this, "Oops", "There are no frog ticket reasons available. Please select an enforcement zone with available frog ticket reasons or add a frog ticket reason on the website with the \"Include As Default Option\" enabled.");
				}
			}
			else
			{
				ActivityHelper.displayBasicCustomDialog(this, "Loading...", "Please wait. The app is currently synchronizing with the website.");
			}

		}
		else if(menuItem.equalsIgnoreCase("Upgrade Ticket"))
		{
			// Upgrading needs no reason check, because the search screen loads the ticket from the
			// server itself.
			Intent intent = new Intent(this, TicketSearchActivity.class);
			startActivity(intent);
		}
		else if(menuItem.equalsIgnoreCase("Issued Tickets"))
		{
			onGetTickets();
		}
		else
		{
			ActivityHelper.displayBasicCustomDialog(this, "Oops", "Option not yet supported");
		}
	}
	
	private void onGetTickets()
	{
		Log.d("TicketMenuActivity", "Searching for previous tickets...");
		
		// The dialog is indeterminate and can be cancelled with back, which stops the shared
		// manager; cancelling by an outside touch is turned off just below.
		_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, 
			new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					if(GetTicketsManager.getCurrentInstance() != null)
					{
						GetTicketsManager.getCurrentInstance().stop();
					}
				}
			});
		
		_waitingDialog.setCanceledOnTouchOutside(false);

		
		// One shared GetTicketsManager is reused; a new one is made only when none is set.
		if(GetTicketsManager.getCurrentInstance() == null)
		{
			GetTicketsManager.setCurrentInstance(new GetTicketsManager());
		}
		
		GetTicketsManager.getCurrentInstance().addGetTicketsManagerListener(this);
		// The outcome comes back through onSuccessfulResult or onFailedResult, and both dismiss
		// _waitingDialog.
		GetTicketsManager.getCurrentInstance().start(0, null, null, new Date(), true);
	}

	///////////////////////
	// UploadManagerListener
	///////////////////////
	@Override
	public void onUploadStarted(UploadManager uploadManager) 
	{
		Log.d(TAG, "onUploadStarted");
	}

	@Override
	public void onUploadFinished(UploadManager uploadManager) 
	{
		Log.d(TAG, "onUploadFinished");
	}

}
