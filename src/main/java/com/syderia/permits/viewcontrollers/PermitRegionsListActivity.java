/*
 * Shows the regions of the permit currently held by PermitsManager. Picking one stores its index
 * on the permit and closes the screen. When the permit has no regions, a single placeholder row is
 * shown instead, styled for night mode or not, and it ignores taps. Result codes 4 and 1 from
 * child screens are forwarded upward.
 */
package com.syderia.permits.viewcontrollers;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.permits.model.Permit;
import com.syderia.permits.model.PermitsManager;
import com.syderia.permits.model.Region;
import com.syderia.permits.viewmodel.PermitRegionsAdapter;

import java.util.ArrayList;
import java.util.List;

public class PermitRegionsListActivity extends BaseListActivity {

	/**
	 * Kept from loadRegions so that a selection is written to the same permit whose regions were
	 * listed.
	 */
	private Permit _permit;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (_canContinue) {
        	loadRegions(); 
        }
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Result codes 4 and 1 are passed up unchanged and this screen finishes; any other code
		// leaves it open.
		if (resultCode == 4) {
			setResult(4);
			finish();
		}
		else if (resultCode == 1) {
			setResult(1);
			finish();
		}
	}
	
	//******************************* UI ***********************************
    
    // -------------------------- UI: Loading ------------------------------
	
    private void loadRegions() {
    	_permit = PermitsManager.getCurrentInstance().getCurrentPermit();
 
    	List<Region> permitRegions = _permit.getPermitRegions();
    	if (permitRegions != null && !permitRegions.isEmpty()) {
    		setListAdapter(new PermitRegionsAdapter(this, permitRegions));
    		getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
    			public void onItemClick(android.widget.AdapterView<?> parent, final android.view.View view, int position, long id) {
    				onListItemSelected(position);
    			}      
            });
    	} 
    	else {
    		// Settings are loaded on demand if nothing has loaded them yet, because the next line
    		// reads the night-mode flag.
    		if (ApplicationSettings.getApplicationSettings() == null)
    			ApplicationSettings.load(this);
    		
    		// The placeholder row uses the night or day list-item layout to match the current
    		// theme.
    		if (ApplicationSettings.getApplicationSettings().getUsesNightMode())
    			setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, new ArrayList<String>() {{ add("No permit regions found."); }}));
    		else 
    			setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, new ArrayList<String>() {{ add("No permit regions found."); }}));

    		ListView listView = getListView();
    		listView.setCacheColorHint(0);
    		listView.requestFocus(0);
    		// The placeholder row is made inert by turning off clicks and removing the item
    		// listener.
    		listView.setClickable(false);
    		listView.setOnItemClickListener(null);
    	}
    }
    
    private void onListItemSelected(int position) {
    	// The list position is used directly as the region index, since the adapter was built from
    	// getPermitRegions().
    	_permit.setSelectedPermitRegion(position);
    	
    	// No result is set, so the caller receives the default cancelled result and reads the
    	// choice from the permit.
    	finish(); 
    }   
}
