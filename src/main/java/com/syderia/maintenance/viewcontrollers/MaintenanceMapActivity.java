/*
 * Shows nearby maintenance frogs as markers on a Google map and lets the user pick a parking
 * level. onCreate fills the level spinner and stores the chosen level in the shared JobsManager
 * instance. refresh then asks the GetFrogs service for frogs around the user's location on that
 * level, and onPostExecute replaces the map's markers with the reply. Each marker is tied to its
 * frog in _markerFrogs, so tapping its info window makes that frog current and opens
 * MaintenanceFrogListActivity. A result code of 2 coming back from that screen is passed up and
 * finishes this one.
 */
package com.syderia.maintenance.viewcontrollers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.JobsManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.BaseMapFragmentActivity;
import com.syderia.maintenance.model.MaintenanceFrog;
import com.syderia.maintenance.model.web.GetMaintenanceFrogsJsonResult;
import com.syderia.maintenance.model.web.GetMaintenanceFrogsQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MaintenanceMapActivity extends BaseMapFragmentActivity implements QueryServerAsyncTaskNotificationListener<GetMaintenanceFrogsJsonResult> {

	// =================================================================================================================
	// Class Members
	// =================================================================================================================
	private static final float MARKER_CLICK_ZOOM_LEVEL = 17.f;

	// =================================================================================================================
	// Overriden Methods
	// =================================================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (_canContinue)
		{
			setContentView(R.layout.activity_maps_base);
			
			// Get the level spinner
			final Spinner spinner = ((Spinner)findViewById(R.id.map_level_spinner));
			
			if (User.getCurrentUser().getApplicationConfiguration().hasMultipleLevels())
			{
				final int minLevel = User.getCurrentUser().getApplicationConfiguration().getMinLevel();
				final int maxLevel = User.getCurrentUser().getApplicationConfiguration().getMaxLevel();
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
						new ArrayList<String>() {
								// ArrayList is Serializable, so the anonymous subclass declares
								// its own serialVersionUID.
								private static final long serialVersionUID = 1L;
								{
									// Levels are listed from highest to lowest with both ends
									// included, so min -1 and max 2 give "Level 2", "Level 1",
									// "Ground Level", "Level -1"; position p therefore stands for
									// level maxLevel - p.
									for (int i = maxLevel; i > minLevel - 1; i--)
									{
										if (i == 0)
										{
											add("Ground Level");
										}
										else
										{
											add("Level " + i);
										}
									}
								}
							}
						);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				
				// Select the current or default level
				if (JobsManager.getCurrentInstance() != null)
				{
					// Turns a level back into a position, e.g. level 1 with max 2 selects position
					// 1.
					spinner.setSelection(maxLevel - JobsManager.getCurrentInstance().getLevel());
				}
				else
				{
					spinner.setSelection(maxLevel - User.getCurrentUser().getApplicationConfiguration().getDefaultLevel());
				}
				// Set the selected level when the spinner changes
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// The shared JobsManager is created the first time it is needed, so
						// choosing a level works even when no instance exists yet.
						if (JobsManager.getCurrentInstance() == null)
						{
							JobsManager.setCurrentInstance(new JobsManager(MaintenanceMapActivity.this, User.getCurrentUser(), true));
						}
						JobsManager.getCurrentInstance().setLevel(maxLevel - position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
			else
			{
				// With a single level the spinner is hidden and the default level goes straight
				// into JobsManager, so refresh reads the level the same way in both cases.
				spinner.setVisibility(View.GONE);
				
				// Set the default level.
				if (JobsManager.getCurrentInstance() == null)
				{
					JobsManager.setCurrentInstance(new JobsManager(MaintenanceMapActivity.this, User.getCurrentUser(), true));
				}
				JobsManager.getCurrentInstance().setLevel(User.getCurrentUser().getApplicationConfiguration().getDefaultLevel());
			}
			
			initializeFooterButtons();
		}
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The user listener is added in onResume and removed in onPause, so it is registered only
		// while the screen is in front.
		if (_canContinue)
		{
			// Add ourselves as an observer.
			User.getCurrentUser().addUserNotificationListener(this);
			// Update UI
			refresh();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		cancelWaitingDialog();
		// The listener is removed only if a current user still exists.
		if (User.getCurrentUser() != null)
		{
			User.getCurrentUser().removeUserNotificationListener(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the result code is checked; a 2 from the frog screen is passed on and this screen
		// finishes too.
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
	protected void setUpMap(GoogleMap map) {
		setMyLocationLayerEnabled(true);
		
		// Get the current location and zoom to it.
		LatLng latLng = User.getCurrentUser().getCurrentLatLng();
		// With no known location the camera stays where the map starts.
		if (latLng != null)
		{
			CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latLng, MARKER_CLICK_ZOOM_LEVEL);
			map.moveCamera(center);
		}
		
		// When a marker is clicked, show its info window and center the camera on it.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				marker.showInfoWindow();
				CameraUpdate center = CameraUpdateFactory.newLatLng(marker.getPosition());
				animateCamera(center);
				// Returning true consumes the click, so the map's own handling does not run; the
				// info window and camera move are done here instead, and the zoom is left as it
				// is.
				return true;
			}});
		
		// When an info window is clicked, open the frog's details.
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// The frog is looked up by the marker object, and every marker placed by
				// updateMapView is stored in _markerFrogs.
				startMaintenanceFrogListActivity(_markerFrogs.get(marker));
			}});
		
		// Fetches frogs once the map is ready; if a request from onResume is still pending,
		// refresh does nothing.
		refresh();
	}
	
	private void startMaintenanceFrogListActivity(MaintenanceFrog frog)
	{
		MaintenanceFrog.setCurrentMaintenanceFrog(frog);
		startActivityForResult(new Intent(this, MaintenanceFrogListActivity.class), 2);
	}
	
	@Override
	public void onPostExecute(QueryServerAsyncTask<GetMaintenanceFrogsJsonResult> result)
	{
		// A reply from a worker other than the current one is ignored, such as an older request
		// abandoned by cancelling the dialog and then replaced by a new refresh.
		if (_worker != null && _worker != result)
			return;
		dismissWaitingDialog();
		// A null _worker means the dialog was cancelled, so the reply is dropped after the dialog
		// is closed.
		if (_worker != null)
		{
			try
			{
				_worker = null;
				GetMaintenanceFrogsJsonResult jsonResult = result.get();
				if (jsonResult != null)
				{
					Log.d("MaintenanceMapActivity", jsonResult.getJsonString());
					if (jsonResult.getSuccess())
					{
						// Only a successful reply changes the map; a failed or missing reply
						// leaves the old markers in place.
						updateMapView(jsonResult.getFrogs());
						return;
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	// =================================================================================================================
	// Private/Protected Methods
	// =================================================================================================================
	private void initializeFooterButtons()
	{
		showFooterButton1("Refresh", onRefreshButtonClicked());
		
		// Show footer.
		ViewGroup footerButtonPanel = (ViewGroup)findViewById(R.id.footerButtonPanel);
		footerButtonPanel.setVisibility(View.VISIBLE);
	}
	
	private View.OnClickListener onRefreshButtonClicked()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}};
	}
	
	private void refresh()
	{
		// At most one request is pending at a time, and while _worker is set, refreshes from the
		// button, onResume or setUpMap do nothing.
		if (_worker == null)
		{
			User currentUser = User.getCurrentUser();
			// Without a user or a known location nothing is sent and no dialog is shown.
			if (currentUser != null && currentUser.hasCurrentLocation())
			{
				// Show
				showWaitingDialog(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						_worker = null;
					}});
				
				// Url
				String url = String.format("%s/GetFrogs", Config.getSyderiaMaintenanceServiceUrl());
				// JSON Body
				String jsonPrototype = "{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"Page\":0, \"PageSize\":20, \"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}, \"Level\": %d}";
				// Locale.US keeps a dot as the decimal separator whatever the device locale, and
				// %1.6f writes six decimals, so a latitude of -33.8688 is sent as -33.868800. The
				// request always asks for page 0 of 20 frogs, and the level comes from JobsManager
				// when it exists, otherwise from the default level.
				String jsonBody = String.format(
						Locale.US,
						jsonPrototype,
						currentUser.getAuthorizationResult().getSID(), // SID
						Config.getApplicationDetails(), // ApplicationDetails
						currentUser.getLocation().getLatitude(), // latitude
						currentUser.getLocation().getLongitude(), // longitude
						JobsManager.getCurrentInstance() != null ? JobsManager.getCurrentInstance().getLevel() : currentUser.getApplicationConfiguration().getDefaultLevel() // Level
						);
				JsonRequest jsonRequest = new JsonRequest(url, jsonBody);
				// LogCat
				Log.d("MaintenanceMapActivity", String.valueOf(jsonRequest.getURL()));
				// Worker
				_worker = (GetMaintenanceFrogsQueryServerAsyncTask)new GetMaintenanceFrogsQueryServerAsyncTask()
						.setQueryServerAsyncTaskListener(this)
						.execute(jsonRequest);
			}
		}
	}
	
	private void updateMapView(List<MaintenanceFrog> frogs)
	{
		// Nothing changes unless the base class reports the map ready.
		if (checkReady())
		{
			// Clear any markers container on the map.
			for (Marker marker : _markerFrogs.keySet())
			{
				// Clearing _markerFrogs alone would leave the markers drawn, so each one is first
				// removed from the map.
				marker.remove();
			}
			_markerFrogs.clear();
			
			if (checkReady())
			{
				for (MaintenanceFrog frog : frogs)
				{
					// Every frog gets the same vacant icon, its space name as the title and a
					// fixed snippet.
					MarkerOptions markerOptions = new MarkerOptions().position(frog.getPosition()).title(frog.getBayName()).snippet("Tap to view details").icon(BitmapDescriptorFactory.fromResource(R.drawable.frog_vacant));
					Marker marker = getMap().addMarker(markerOptions);
					_markerFrogs.put(marker, frog);
				}
			}
		}
	}

	// =================================================================================================================
	// Members
	// =================================================================================================================
	private GetMaintenanceFrogsQueryServerAsyncTask _worker;
	/**
	 * Maps each marker on the map to its frog and is rebuilt in full on each successful reply.
	 */
	private HashMap<Marker, MaintenanceFrog> _markerFrogs = new HashMap<Marker, MaintenanceFrog>();

}
