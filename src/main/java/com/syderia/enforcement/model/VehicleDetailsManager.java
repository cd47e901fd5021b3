/*
 * Loads vehicle colour, type and brand lists from the enforcement web service and keeps them in
 * memory for lookup by id. A Handler retries every minute until a request succeeds. updateList
 * lets only one request run at a time and sends none before authorization. onPostExecute handles
 * the result: on success it fills the lists and reports loading finished; on failure it also
 * reports the failure to the current SuppressionsManager. The onLoadingFinished override decides
 * whether to fetch at all.
 */
package com.syderia.enforcement.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.GetVehicleDetailsJsonResult;
import com.syderia.enforcement.model.web.GetVehicleDetailsQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public class VehicleDetailsManager extends LoadingManager implements QueryServerAsyncTaskNotificationListener<GetVehicleDetailsJsonResult> {
	private static VehicleDetailsManager _currentInstance;
	private Context _context;
	private User _user;
	private GetVehicleDetailsQueryServerAsyncTask _worker;
	private boolean _loaded;
	private List<VehicleColor> _vehicleColors = new ArrayList<VehicleColor>();
	private List<VehicleType> _vehicleTypes = new ArrayList<VehicleType>();
	private List<VehicleBrand> _vehicleBrands = new ArrayList<VehicleBrand>();

	/**
	 * new Handler() binds to the constructing thread's Looper, so the manager must be created on a
	 * thread that has one.
	 */
	private Handler _handler = new Handler();
	private Runnable _runnable = new Runnable() {

		@Override
		public void run() {
			updateList();
			// Reposts itself every 60000 ms until a request succeeds; removing first keeps at most
			// one post pending.
			if (!_hasSuccessfullyContactedServer){ 
				_handler.removeCallbacks(_runnable);
				_handler.postDelayed(_runnable, 60000);
			}
		}		
	};
	private boolean _hasSuccessfullyContactedServer;

	public VehicleDetailsManager(Context context, User user) {
		_context = context;
		_user = user;
		// The first attempt comes one minute after construction, not immediately.
		_handler.removeCallbacks(_runnable);
		_handler.postDelayed(_runnable, 60000);
	}
	
	/**
	 * With _user null, later timer ticks return early from updateList; the success flag itself is
	 * not reset here.
	 */
	public void stop() {
		_user = null;
		_worker = null;
		_vehicleColors.clear();
		_vehicleTypes.clear();
		_vehicleBrands.clear();
		_loaded = false;
		
		if (_handler != null && _runnable != null)
			_handler.removeCallbacks(_runnable);
	}
	
	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}
	
	public static VehicleDetailsManager getCurrentInstance() {
		return _currentInstance;
	}

	public static void setCurrentInstance(VehicleDetailsManager vehicleDetailsManager) {
		_currentInstance = vehicleDetailsManager;
	}
	
	public boolean hasSuccessfullyContactedServer() {
		return _hasSuccessfullyContactedServer;
	}
	
	/**
	 * True before any success, or when the lists hold only placeholders. Colours and types each
	 * start with one placeholder, so size()-1 <= 0 means no real entries; brands have no
	 * placeholder. Example: colours [placeholder], types [placeholder], brands [] gives true; one
	 * real colour makes size 2 and gives false.
	 */
	public boolean hasNoDetails() {
		return !_hasSuccessfullyContactedServer ||
			(_vehicleBrands.isEmpty() &&
			_vehicleColors.size()-1 <= 0 &&
			_vehicleTypes.size()-1 <= 0);
	}

	/**
	 * Resetting the flag lets updateList fetch again, but the retry timer is not restarted here.
	 */
	public void clear() {
		_vehicleBrands.clear();
		_vehicleColors.clear();
		_vehicleTypes.clear();
		_hasSuccessfullyContactedServer = false;
	}
	
	public List<VehicleColor> getVehicleColors() {
		return _vehicleColors;
	}
	
	public VehicleColor getVehicleColor(String colorId) {
		List<VehicleColor> vehicleColors = getVehicleColors();
		
		for (VehicleColor vehicleColor : vehicleColors)
			if (vehicleColor.getId().equalsIgnoreCase(colorId))
				return vehicleColor;
		
		return null;
	}
	
	public List<VehicleType> getVehicleTypes() {
		return _vehicleTypes;
	}

	/**
	 * Null or empty ids are rejected before the search, so the placeholder type, whose id is "",
	 * is never returned.
	 */
	public VehicleType getVehicleType(String id) {
		if (id != null && !id.isEmpty()) {
			List<VehicleType> vehicleTypes = getVehicleTypes();
			
			for (VehicleType vehicleType : vehicleTypes)
				if (vehicleType.getId().equalsIgnoreCase(id))
					return vehicleType;
		}
		
		return null;
	}

	public List<VehicleBrand> getVehicleBrands() {
		return _vehicleBrands;
	}

	public VehicleBrand getVehicleBrand(String id) {
		List<VehicleBrand> vehicleBrands = getVehicleBrands();
		
		for (VehicleBrand vehicleBrand : vehicleBrands)
			if (vehicleBrand.getId().equalsIgnoreCase(id))
				return vehicleBrand;
		
		return null;
	}

	public void updateList() {
		Log.d("Model.VehicleDetailsManager.updateList", "tick");
		// Returns early while a request is in flight, with no user or authorization, or once
		// loading has succeeded.
		if (_worker != null || _user == null || _user.getAuthorizationResult() == null || _hasSuccessfullyContactedServer)
			return;

		Log.d("Model.VehicleDetailsManager.updateList", "call service");
		JsonRequest request = new JsonRequest(
			String.format("%s/GetVehicleDetails", Config.getSyderiaParkingEnforcementServiceUrl()),
			String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"}", _user.getAuthorizationResult().getSID(), Config.getApplicationDetails())
		);
		
		// The running task is kept in _worker so that overlapping ticks cannot start a second
		// request.
		_worker = (GetVehicleDetailsQueryServerAsyncTask)new GetVehicleDetailsQueryServerAsyncTask()
		 .setQueryServerAsyncTaskListener(this)
		 .execute(request);
	}

	@Override
	public void onPostExecute(QueryServerAsyncTask<GetVehicleDetailsJsonResult> results) {
		try {
			// Cleared first, so a later tick can retry even if reading the result throws.
			_worker = null;

			Log.d("Model.VehicleDetailsManager.onPostExecute", results.get().getJsonString());
			GetVehicleDetailsJsonResult walkJsonResult = results.get();
			
			// Any exception while reading the result falls through to the failure path below.
			if (walkJsonResult != null && walkJsonResult.getSuccess() == true) {
				onSuccessfulUpdate(walkJsonResult);
				return;
			}
		} catch (Exception e) {
		}

		// A failure is also pushed to the shared SuppressionsManager, which is created with the
		// current user if none exists.
		if (SuppressionsManager.getCurrentInstance() == null)
			SuppressionsManager.setCurrentInstance(new SuppressionsManager(_context, User.getCurrentUser()));
		SuppressionsManager.getCurrentInstance().onLoadingFailed();
		
		onFailedUpdate();
	}

	private void onSuccessfulUpdate(GetVehicleDetailsJsonResult walkJsonResult) {
		_vehicleColors.clear();
		// Placeholders go first in colours and types but not brands, which is what the size()-1
		// checks in hasNoDetails rely on.
		_vehicleColors.add(new VehicleColor("Vehicle Color"));
		_vehicleColors.addAll(walkJsonResult.getVehicleColors());
		
		_vehicleTypes.clear();
		_vehicleTypes.add(new VehicleType("Vehicle Type"));
		_vehicleTypes.addAll(walkJsonResult.getVehicleTypes());
		
		_vehicleBrands.clear();
		_vehicleBrands.addAll(walkJsonResult.getVehicleBrands());
		
		// Setting the flag stops both the timer retries and any further updateList requests.
		_hasSuccessfullyContactedServer = true;
		Log.d("Vehicle Details Manager", "Finished Loading Vehicle Details");
		super.onLoadingFinished();
	}

	private void onFailedUpdate() {
		super.onLoadingFailed();
	}
	
	@Override
	public void onLoadingFinished() {
		// No user or authorization means failure without a request. Restricted accounts are marked
		// as contacted without fetching, which also stops retries; with empty lists, hasNoDetails
		// then still returns true (brands empty, colours size -1).
		if (User.getCurrentUser() == null || User.getCurrentUser().getAuthorizationResult() == null) {
			this.onLoadingFailed();
		} else if (User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
			Log.d("Vehicle Details Manager", "Skipping Loading Vehicle Details");
			_hasSuccessfullyContactedServer = true;
			super.onLoadingFinished();
		} else {
			// Fetches instead; finished is reported later from onSuccessfulUpdate, or failure from
			// onPostExecute.
			updateList();
		}
	}
	
	@Override
	public void onLoadingFailed() {
		super.onLoadingFailed();
	}
}
