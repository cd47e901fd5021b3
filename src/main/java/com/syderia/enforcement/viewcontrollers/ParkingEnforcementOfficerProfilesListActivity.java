/*
 * Lets the officer pick one enforcement profile from the shared profiles manager, and can pick it
 * automatically on first login. When auto-selection applies, the profile is set on the current
 * user and the activity finishes with result code 9 without showing a list. Otherwise each profile
 * becomes a checkable row, with its index as its position and the user's current profile
 * pre-checked. Tapping a row selects it, sets the user's profile and finishes with the same code.
 */
package com.syderia.enforcement.viewcontrollers;

import android.os.Bundle;
import android.view.View;

import com.syderia.enforcement.model.ParkingEnforcementOfficerProfile;
import com.syderia.enforcement.model.ParkingEnforcementOfficerProfilesManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewmodel.CheckedItemsAdapter;
import com.syderia.enforcement.viewmodel.ProfileCheckedListener;
import com.syderia.enforcement.viewmodel.ProfileItem;

import java.util.ArrayList;
import java.util.List;

public class ParkingEnforcementOfficerProfilesListActivity extends BaseListActivity implements ProfileCheckedListener {

	public static String IntentExtra_FirstLoginSelect = "com.syderia.enforcement.viewcontrollers.ParkingEnforcementOfficerProfilesListActivity.FirstLoginSelect";

	private List<ProfileItem> _profileItems = new ArrayList<ProfileItem>();
	private CheckedItemsAdapter<ProfileItem, ParkingEnforcementOfficerProfile> _profileAdapter;
	
	/**
	 * True while the rows are built in onCreate, so onCheckedChanged, if it is called then,
	 * updates the selection without finishing.
	 */
	private boolean _initializingListSelection;

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this._canContinue) {
			_initializingListSelection = true;
			List<ParkingEnforcementOfficerProfile> peoProfiles = ParkingEnforcementOfficerProfilesManager.getCurrentInstance().getPeoProfiles();
			
			boolean shouldAutoSelectProfile = this.getIntent().getBooleanExtra(IntentExtra_FirstLoginSelect, false);
			
			// Auto-selection happens only when the intent asks for it and the list size matches
			// the default-profile permission: 2 entries when it is allowed, 1 when it is not.
			if(shouldAutoSelectProfile && ((User.getCurrentUser().getAuthorizationResult().getCanUseDefaultEnforcementProfile() && peoProfiles.size() == 2) || (!User.getCurrentUser().getAuthorizationResult().getCanUseDefaultEnforcementProfile() && peoProfiles.size() == 1 ))
					&& shouldAutoSelectProfile) {
				
				int position = 0;
				// Example: with the default allowed and two entries, index 1 is set; with it not
				// allowed and one entry, index 0 is set.
				if(User.getCurrentUser().getAuthorizationResult().getCanUseDefaultEnforcementProfile()){
					position = 1;
				}
				User.getCurrentUser().setProfile(peoProfiles.get(position));
				
				setResult(9);
				finish();
			}
			else {
				int position = 0;
				
				for (ParkingEnforcementOfficerProfile profile : peoProfiles) {
					ProfileItem item = new ProfileItem(profile, this);
					item.setPosition(position++);
					
					if(User.getCurrentUser().getProfile() != null 
							&& User.getCurrentUser().getProfile().getId().equalsIgnoreCase(profile.getId())) {
						item.setIsChecked(true);
					}
					
					this._profileItems.add(item);
				}

				_profileAdapter = new CheckedItemsAdapter<ProfileItem, ParkingEnforcementOfficerProfile>(this,
						this._profileItems, new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								// The view tag holds the row's index in _profileItems, which
								// matches the positions assigned above.
								int position = (Integer)view.getTag();
								_profileAdapter.selectItemAtIndex(position);
								onCheckedChanged(_profileItems.get(position));
								
							}
						});
				this.setListAdapter(_profileAdapter);
				_initializingListSelection = false;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.syderia.enforcement.viewmodel.ProfileCheckedListener#onCheckedChanged(com.syderia.enforcement.viewmodel.ProfileItem)
	 */
	@Override
	public void onCheckedChanged(ProfileItem item) {

		if(item.getIsChecked()) {
			User.getCurrentUser().setProfile(item.getItem());
		} else {
			User.getCurrentUser().setProfile(null);
		}
		
		// Only one row stays checked: every other row is cleared through the two-argument setter.
		for (ProfileItem other : this._profileItems) {
			if(other != item) {
				other.setIsChecked(false, false);
			}
		}

		// A real tap ends the screen with result code 9; a call made while the rows are being
		// built does not.
		if(!_initializingListSelection) {
			setResult(9);
			finish();
		}
	}
	

	@Override
	protected boolean getShouldCheckForBluetooth() {
		return false;
	}
}
