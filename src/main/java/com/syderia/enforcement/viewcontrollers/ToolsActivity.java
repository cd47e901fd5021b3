/*
 * Lists the tool screens and opens the one picked. onCreate fills the labels once, leaving out
 * Printer and File Upload for users of the restricted PEO application. onResume sets a day or
 * night list layout from the application settings and attaches the click handler, which maps the
 * tapped row back to its label to choose an activity.
 */
package com.syderia.enforcement.viewcontrollers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.User;

import java.util.ArrayList;
import java.util.List;

public class ToolsActivity extends BaseListActivity
{
	/**
	 * The labels also act as dispatch keys, so they must match the strings compared in
	 * onMenuItemSelected.
	 */
	private List<String> _actionOptions = new ArrayList<String>();
	
@Override 
protected void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	if(_canContinue)
	{
		if(!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication())
		{
			// Add options for printer and file upload
			_actionOptions.add("Printer");
			_actionOptions.add("File Upload");
		}	

		_actionOptions.add("Settings");
	}
}

@Override 
protected void onResume() 
{
    super.onResume();

	if(ApplicationSettings.getApplicationSettings() == null)
	{
		// Settings are loaded when missing, so the night mode flag below can be read.
		ApplicationSettings.load(this);
	}

	if(ApplicationSettings.getApplicationSettings().getUsesNightMode())
	{
		// Set the custom night mode in list view items
		setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, _actionOptions));
	}
	else
	{
		// Set the custom list view items
		setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, _actionOptions));
	}

	ListView lv = getListView();
	lv.setCacheColorHint(0);
	lv.requestFocus(0);

	lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> l, View v, int position, long id)
		{
			onMenuItemSelected(position);
		}
	});
}

private void onMenuItemSelected(int itemId)
{
	// The position indexes _actionOptions directly, because the adapter shows that list in the
	// same order.
	String selectedItem = _actionOptions.get(itemId);

	if(selectedItem.equalsIgnoreCase("Printer"))
	{
		startActivity(new Intent(this, PrinterActivity.class));
	}
	else if(selectedItem.equalsIgnoreCase("File Upload"))
	{
		startActivity(new Intent(this, FileUploadActivity.class));	
	}	
	else if(selectedItem.equalsIgnoreCase("Settings"))
	{
		startActivity(new Intent(this, SettingsActivity.class));
	}
	else
	{
		// Reached only for a label that none of the branches above handles.
		ActivityHelper.displayBasicCustomDialog(this, "Oops", "Option not yet supported");
	}
}
}
