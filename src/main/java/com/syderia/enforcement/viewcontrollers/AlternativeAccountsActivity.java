/*
 * Lists the signed-in user's alternative accounts as single-choice items and, when one is tapped,
 * switches to it and reloads server configuration. A tap records the index on the authorization
 * result, clears any existing manager singletons, then requests application settings. The settings
 * callback stores the web configuration and printer sizes and then requests officer profiles; the
 * profiles callback opens the profile list or the main menu. The activity registers as listener on
 * both shared manager singletons and removes itself in onPause. With no accounts it shows one
 * disabled placeholder row instead.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.AlternativeAccount;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.GetParkingEnforcementApplicationSettingsManager;
import com.syderia.enforcement.model.GetParkingEnforcementApplicationSettingsManagerListener;
import com.syderia.enforcement.model.ParkingEnforcementOfficerProfilesManager;
import com.syderia.enforcement.model.ParkingEnforcementOfficerProfilesManagerListener;
import com.syderia.enforcement.model.ParkingTimeZonesManager;
import com.syderia.enforcement.model.StreetNamesManager;
import com.syderia.enforcement.model.SuppressionsManager;
import com.syderia.enforcement.model.TicketReasonsManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.VehicleDetailsManager;
import com.syderia.enforcement.model.WebApplicationConfiguration;
import com.syderia.enforcement.viewmodel.AlternativeAccountCheckedListener;
import com.syderia.enforcement.viewmodel.AlternativeAccountFilter;
import com.syderia.enforcement.viewmodel.AlternativeAccountItem;
import com.syderia.enforcement.viewmodel.CheckedItemsAdapter;

import java.util.ArrayList;
import java.util.List;

public class AlternativeAccountsActivity extends BaseListActivity implements AlternativeAccountCheckedListener, ParkingEnforcementOfficerProfilesManagerListener, GetParkingEnforcementApplicationSettingsManagerListener
{
	/**
	 * Passing true in this extra stops loadData from pre-checking the currently selected account.
	 */
	public static String IntentExtra_AlternativeAccountsActivityFirstRun = "com.syderia.installer.viewcontrollers.AlternativeAccountsActivity.GoToMainMenu";
	
	private CheckedItemsAdapter<AlternativeAccountItem, AlternativeAccount> _alternativeAccountsAdapter;
	private String _originalSID;
	private List<AlternativeAccountItem> _alternativeAccounts = new ArrayList<AlternativeAccountItem>();
	/**
	 * Progress dialog for whichever fetch is running; this class keeps its own field, separate
	 * from the base class's private one, and each callback dismisses it.
	 */
	private ProgressDialog _waitingDialog;

	
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		if (_canContinue)
		{
			loadData();
		}
	}
	
	/**
	 * Unregistering means a fetch that ends while the screen is paused does not call back into it;
	 * the fetch itself is not stopped here.
	 */
	protected void onPause()
	{
		super.onPause();
		
		if (ParkingEnforcementOfficerProfilesManager.getCurrentInstance() != null)
		{
			ParkingEnforcementOfficerProfilesManager.getCurrentInstance().removeParkingEnforcementOfficerProfilesManagerListener(this);
		}
		
		if (GetParkingEnforcementApplicationSettingsManager.getCurrentInstance() != null)
		{
			GetParkingEnforcementApplicationSettingsManager.getCurrentInstance().removeGetParkingEnforcementApplicationSettingsManagerListener(this);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{			
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result code of 9 with a profile set on the user moves on to the main menu; any other
		// result leaves this list showing, after the base class has handled result 6.
		if (resultCode == 9 && User.getCurrentUser().getProfile() != null)
		{
			ActivityHelper.gotoMainMenu(this);
		}
	}
	
	/**
	 * Keeps the choice single: every item other than the given one is unchecked, so at most one
	 * stays checked.
	 */
	public void onCheckedChanged(AlternativeAccountItem checkedAlternativeAccountItem)
	{
		for (AlternativeAccountItem alternativeAccountItem : _alternativeAccounts)
		{
			if (alternativeAccountItem != checkedAlternativeAccountItem)
			{
				alternativeAccountItem.setIsChecked(false, false);
			}
		}
	}
	
	public void onSuccessfulGet(ParkingEnforcementOfficerProfilesManager instance)
	{
		if (_waitingDialog != null)
		{
			_waitingDialog.dismiss();
		}
		
		// The profile list opens only when there is a real choice. If the default profile is
		// allowed, it needs more than one profile, so 1 profile goes straight to the main menu;
		// otherwise at least one is enough. A null list also goes to the main menu.
		if (instance.getPeoProfiles() != null && (User.getCurrentUser().getAuthorizationResult().getCanUseDefaultEnforcementProfile() && instance.getPeoProfiles().size() > 1 || (!User.getCurrentUser().getAuthorizationResult().getCanUseDefaultEnforcementProfile() && instance.getPeoProfiles().size() > 0)))
		{
			goToProfilesList();
		}
		else
		{
			ActivityHelper.gotoMainMenu(this);
		}
	}
	
	/**
	 * Only the dialog is dismissed, so the user stays on this list and can tap an account again.
	 */
	public void onFailedGet(ParkingEnforcementOfficerProfilesManager instance)
	{
		if (_waitingDialog != null)
		{
			_waitingDialog.dismiss();
		}
	}
	
	public void onSuccessfulResult(GetParkingEnforcementApplicationSettingsManager instance)
	{
		if (_waitingDialog != null)
		{
			_waitingDialog.dismiss();
		}
		
		// Printer paper length and top offset are copied into Config before profiles are
		// requested, so they are set whichever screen follows.
		if (instance.getResult() != null && instance.getResult().getApplicationConfiguration() != null)
		{
			WebApplicationConfiguration webApplicationConfiguration = instance.getResult().getApplicationConfiguration();
			
			User.getCurrentUser().setWebApplicationSettings(webApplicationConfiguration);
			Config.setTicketPrintingPaperLength(webApplicationConfiguration.getPrinterPaperLengthInMilliMeters());
			Config.setTicketPrintingHeaderOffset(webApplicationConfiguration.getPrinterPaperTopOffsetInMilliMeters());
			
			getParkingEnforcementProfiles();
		}
		else
		{
			ActivityHelper.displayBasicCustomDialog(this, "Oops", "An error occurred - please try again.");
		}
	}
	
	public void onFailedResult(GetParkingEnforcementApplicationSettingsManager instance)
	{
		if (_waitingDialog != null)
		{
			_waitingDialog.dismiss();
		}
		
		ActivityHelper.displayBasicCustomDialog(this, "Oops", instance.getErrorMessage());
	}
	
	private void loadData()
	{
		List<AlternativeAccount> alternativeAccounts = User.getCurrentUser().getAuthorizationResult().getAlternativeAccounts();
		
		if (alternativeAccounts != null && !alternativeAccounts.isEmpty())
		{
			// count gives each item its position, 0 upward, in list order.
			int count = 0;
			
			for (AlternativeAccount alternativeAccount : alternativeAccounts)
			{
				AlternativeAccountItem alternativeAccountItem = new AlternativeAccountItem(alternativeAccount, this);
				alternativeAccountItem.setPosition(count++);
				
				// An item starts checked only if four conditions hold. The selected account must
				// have a non-empty SID, that SID must equal this account's SID ignoring case, and
				// the first-run extra must not be true. _originalSID then holds that SID.
				if (User.getCurrentUser().getAuthorizationResult().getSelectedAlternativeAccount() != null && User.getCurrentUser().getAuthorizationResult().getSelectedAlternativeAccount().getSID() != null && !User.getCurrentUser().getAuthorizationResult().getSelectedAlternativeAccount().getSID().isEmpty() && User.getCurrentUser().getAuthorizationResult().getSelectedAlternativeAccount().getSID().equalsIgnoreCase(alternativeAccount.getSID()) && !getIntent().getBooleanExtra(IntentExtra_AlternativeAccountsActivityFirstRun, false))
				{
					alternativeAccountItem.setIsChecked(true);
					_originalSID = User.getCurrentUser().getAuthorizationResult().getSelectedAlternativeAccount().getSID();
				}
				
				_alternativeAccounts.add(alternativeAccountItem);
			}
			
			_alternativeAccountsAdapter = new CheckedItemsAdapter<AlternativeAccountItem, AlternativeAccount>(this, _alternativeAccounts, new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The tag holds the row index as an Integer and is used for both the adapter
					// and _alternativeAccounts, so the two must keep the same order.
					int selectedIndex = (Integer)v.getTag();
					
					_alternativeAccountsAdapter.selectItemAtIndex(selectedIndex);
					onCheckedChanged(_alternativeAccounts.get(selectedIndex));
					
					// The choice is stored on the authorization result before any reload starts.
					User.getCurrentUser().getAuthorizationResult().setSelectedAlternativeAccountIndex(selectedIndex);
					
					// Each manager singleton that exists is cleared; ones not yet created are
					// skipped.
					if (ParkingTimeZonesManager.getCurrentInstance() != null)
						ParkingTimeZonesManager.getCurrentInstance().clear();
					
					if (SuppressionsManager.getCurrentInstance() != null)
						SuppressionsManager.getCurrentInstance().clear();
					
					if (TicketReasonsManager.getCurrentInstance() != null)
						TicketReasonsManager.getCurrentInstance().clear();
					
					if (StreetNamesManager.getCurrentInstance() != null)
						StreetNamesManager.getCurrentInstance().clear();
					
					if (VehicleDetailsManager.getCurrentInstance() != null)
						VehicleDetailsManager.getCurrentInstance().clear();
					
					getParkingEnforcementApplicationSettings();
				}
			});
			
			// The filter and text filtering let typed characters narrow the list; fast scroll
			// helps with long lists.
			_alternativeAccountsAdapter.setFilter(new AlternativeAccountFilter(_alternativeAccountsAdapter));
			getListView().setFastScrollEnabled(true);
			getListView().setTextFilterEnabled(true);
			
			setListAdapter(_alternativeAccountsAdapter);
		}
		else
		{
			// Settings are loaded on demand because the night-mode flag picks the placeholder
			// row's layout.
			if (ApplicationSettings.getApplicationSettings() == null)
			{
				ApplicationSettings.load(this);
			}
			
			if (ApplicationSettings.getApplicationSettings().getUsesNightMode())
			{
				setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, new ArrayList<String>()
				{
					{
						add("No alternative accounts found.");
					}
				}));
			}
			else
			{
				setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, new ArrayList<String>()
				{
					{
						add("No alternative accounts found.");
					}
				}));
			}
			
			// The placeholder row is made inert: click handling is removed and the list is
			// disabled, so it cannot be selected.
			ListView listView = getListView();
			listView.setCacheColorHint(0);
			listView.requestFocus(0);
			listView.setClickable(false);
	        listView.setOnItemClickListener(null);
	        listView.setEnabled(false);
		}	
	}
	
	/**
	 * Reuses the settings manager singleton or creates one. It adds this activity as listener
	 * before starting the request, so a callback fired during the request reaches it. Cancelling
	 * the dialog with back stops the request.
	 */
	private void getParkingEnforcementApplicationSettings()
	{
		_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				if (GetParkingEnforcementApplicationSettingsManager.getCurrentInstance() != null)
				{
					GetParkingEnforcementApplicationSettingsManager.getCurrentInstance().stop();
				}
			}
		});
		
		_waitingDialog.setCanceledOnTouchOutside(false);
		
		if (GetParkingEnforcementApplicationSettingsManager.getCurrentInstance() == null)
		{
			GetParkingEnforcementApplicationSettingsManager.setCurrentInstance(new GetParkingEnforcementApplicationSettingsManager());
		}
		
		GetParkingEnforcementApplicationSettingsManager.getCurrentInstance().addGetParkingEnforcementApplicationSettingsManagerListener(this);
		GetParkingEnforcementApplicationSettingsManager.getCurrentInstance().getParkingEnforcementApplicationSettings();
	}
	
	/**
	 * Same pattern as the settings fetch, for officer profiles; the results arrive in
	 * onSuccessfulGet and onFailedGet.
	 */
	private void getParkingEnforcementProfiles()
	{
		_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				if (ParkingEnforcementOfficerProfilesManager.getCurrentInstance() != null)
				{
					ParkingEnforcementOfficerProfilesManager.getCurrentInstance().stop();
				}
			}
		});
		
		_waitingDialog.setCanceledOnTouchOutside(false);
		
		if (ParkingEnforcementOfficerProfilesManager.getCurrentInstance() == null)
		{
			ParkingEnforcementOfficerProfilesManager.setCurrentInstance(new ParkingEnforcementOfficerProfilesManager());
		}
		
		ParkingEnforcementOfficerProfilesManager.getCurrentInstance().addParkingEnforcementOfficerProfilesManagerListener(this);
		ParkingEnforcementOfficerProfilesManager.getCurrentInstance().start();
	}
	
	private void goToProfilesList()
	{
		Intent intent = new Intent(this, ParkingEnforcementOfficerProfilesListActivity.class);
		intent.putExtra(ParkingEnforcementOfficerProfilesListActivity.IntentExtra_FirstLoginSelect, true);
		// Request code 9; the extra tells the profile list this is a first-login selection.
		startActivityForResult(intent, 9);
	}
	
	/**
	 * With both hooks false, the base class takes its notify-only path: missing internet or GPS
	 * shows a notice instead of finishing, and Bluetooth is not checked.
	 */
	protected boolean getShouldCheckForBluetooth()
	{		
		return false;
	}
	
	protected boolean getShouldFinishIfNoServices()
	{
		return false;
	}
}
