/*
 * Lets the user pick the street name of the current maintenance frog from the base class's street
 * name list. The frog is fetched in initializeStreetNameHolder, and an item starts checked when it
 * matches the frog's street name. Checking an item writes that name to the frog, and unchecking
 * writes null.
 */
package com.syderia.maintenance.viewcontrollers;

import com.syderia.enforcement.viewcontrollers.BaseStreetNamesActivity;
import com.syderia.enforcement.viewmodel.StreetNameItem;
import com.syderia.maintenance.model.MaintenanceFrog;

public class MaintenanceStreetNamesActivity extends BaseStreetNamesActivity {

	// =================================================================================================================
	// Overriden Methods
	// =================================================================================================================
	
	@Override
	protected void initializeStreetNameHolder() {
		_frog = MaintenanceFrog.getCurrentMaintenanceFrog();
	}

	@Override
	protected void checkIfSelected(StreetNameItem item)
	{
		// Matching is exact and case-sensitive, and a frog with no street name leaves every item
		// unchecked.
		if (_frog.getStreetName() != null && _frog.getStreetName().equals(item.getItem()))
		{	
			item.setIsChecked(true);
		}
	}
	
	@Override
	public void onCheckedChanged(StreetNameItem item) {
		// The base class handles the item first, then the frog follows the item's new checked
		// state.
		super.onCheckedChanged(item);
		
		// Set the street name
		if (item.getIsChecked())
		{
			_frog.setStreetName(item.getItem());
		}
		else
		{
			// Unchecking clears the name instead of keeping the old one.
			_frog.setStreetName(null);
		}
	}

	// =================================================================================================================
	// Members
	// =================================================================================================================
	private MaintenanceFrog _frog;

}
