/*
 * Keeps the officer profile list fetched from the enforcement service and tells registered
 * listeners when a fetch succeeds or fails. start() sends one request carrying the current user's
 * SID through an async task that reports back to this manager. onPostExecute then routes the
 * result into onSuccessfulGet or onFailedSearch, each of which updates shared state before looping
 * over the listeners. stop() forgets the in-flight task so its late result is dropped. Readers
 * call getPeoProfiles, which narrows the stored list to the user's configured profile ids, or
 * getPeoProfileById.
 */
package com.syderia.enforcement.model;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.GetParkingEnforcementOfficerProfilesJsonResult;
import com.syderia.enforcement.model.web.GetParkingEnforcementOfficerProfilesQueryServerAsyncTask;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public class ParkingEnforcementOfficerProfilesManager implements QueryServerAsyncTaskNotificationListener<GetParkingEnforcementOfficerProfilesJsonResult> {
	
	/**
	 * Process-wide instance shared through the static accessors; it stays null until
	 * setCurrentInstance is called.
	 */
	private static ParkingEnforcementOfficerProfilesManager _currentInstance;
	
	public ParkingEnforcementOfficerProfilesManager() {
	}
	
	private List<ParkingEnforcementOfficerProfilesManagerListener> _listeners = new ArrayList<ParkingEnforcementOfficerProfilesManagerListener>();
	
	public static ParkingEnforcementOfficerProfilesManager getCurrentInstance() {
		return _currentInstance;
	}
	
	public static void setCurrentInstance(ParkingEnforcementOfficerProfilesManager currentInstance) {
		Log.d("ParkingEnforcementOfficerProfilesManager", "Set");
		_currentInstance = currentInstance;
	}
	
	public void addParkingEnforcementOfficerProfilesManagerListener(ParkingEnforcementOfficerProfilesManagerListener listener) {
		// Listeners are kept without duplicates, so adding the same one twice still gives one
		// callback per event.
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}
	
	public void removeParkingEnforcementOfficerProfilesManagerListener(ParkingEnforcementOfficerProfilesManagerListener listener) {
		_listeners.remove(listener);
	}
	
	private List<ParkingEnforcementOfficerProfile> _peoProfiles = new ArrayList<ParkingEnforcementOfficerProfile>();
	
	public void start() {
		Log.d("ParkingEnforcementOfficerProfilesManager", "Start");
		// A non-null _worker means a request is in flight, so repeated start() calls before it
		// finishes send nothing new. User.getCurrentUser() and its authorization result must be
		// non-null here.
		if (_worker == null) {
			
			JsonRequest getParkingEnforcementOfficerProfilesRequest = new JsonRequest(String.format("%s/GetParkingEnforcementOfficerProfiles", Config.getSyderiaParkingEnforcementServiceUrl())
					 																 ,String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"}"
					 																		       ,User.getCurrentUser().getAuthorizationResult().getSID()
					 																		       ,Config.getApplicationDetails()));
			
			_worker = (GetParkingEnforcementOfficerProfilesQueryServerAsyncTask) new GetParkingEnforcementOfficerProfilesQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(getParkingEnforcementOfficerProfilesRequest);
		}
	}
	
	public void stop() {
		Log.d("ParkingEnforcementOfficerProfilesManager", "Stop");
		// Clearing the reference makes onPostExecute's identity check fail for the pending task,
		// so its result never reaches listeners; a later start() can then launch a fresh request.
		_worker = null;
	}
	
	private GetParkingEnforcementOfficerProfilesQueryServerAsyncTask _worker;
	
	@Override
	public void onPostExecute(QueryServerAsyncTask<GetParkingEnforcementOfficerProfilesJsonResult> queryServerAsyncTask) {
		// Only the task this manager launched most recently is accepted; results from a task
		// dropped by stop() are ignored.
		if (_worker != null && _worker == queryServerAsyncTask) {
			try {
				// Cleared before reading the result so that start() may run again even if get()
				// throws.
				_worker = null;
				
				GetParkingEnforcementOfficerProfilesJsonResult peopProfilesJsonResult = queryServerAsyncTask.get();
				
				if (peopProfilesJsonResult != null) {
					Log.d("ParkingEnforcementOfficerProfilesResult", peopProfilesJsonResult.getJsonString());

					if (peopProfilesJsonResult.getSuccess()) {	
						onSuccessfulGet(peopProfilesJsonResult);
					} else {
						ArrayList<JsonError> errors = peopProfilesJsonResult.getErrors();
						
						// Each error that has a message fires its own round of onFailedGet, so
						// listeners can be told more than once for one request. A failure with an
						// empty error list, or a null result, tells them nothing.
						for (JsonError jsonError : errors) {
							if (jsonError.getMessage() != null) {
								onFailedSearch(jsonError.getMessage());
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception, whether from get() or from a listener, is reported as this fixed
				// message through the same failure path.
				onFailedSearch("An error occurred - please try again.");
			}
		}
	}
	
	private void onSuccessfulGet(GetParkingEnforcementOfficerProfilesJsonResult searchItemsJsonResult) {
		Log.d("ParkingEnforcementOfficerProfilesManager", "Successfully got profiles");
		_peoProfiles = searchItemsJsonResult.getPeoProfiles();
		
		if (User.getCurrentUser().getAuthorizationResult().getCanUseDefaultEnforcementProfile()) {
			// The "None" entry goes to index 0 so it comes first, ahead of the server profiles.
			_peoProfiles.add(0, new ParkingEnforcementOfficerProfile("None"));
		}
		
		for (ParkingEnforcementOfficerProfilesManagerListener listener : _listeners) {
			listener.onSuccessfulGet(this);
		}
	}

	private void onFailedSearch(String errorMessage) {
		Log.d("ParkingEnforcementOfficerProfilesManager", "Failed to retrieve profiles");
		// Stored before the loop because listeners read it back through getErrorMessage() inside
		// onFailedGet.
		_errorMessage = errorMessage;
		for (ParkingEnforcementOfficerProfilesManagerListener listener : _listeners) {
			listener.onFailedGet(this);
		}
	}
	
	private String _errorMessage;
	
	public String getErrorMessage() {
		return _errorMessage;
	}
	
	public List<ParkingEnforcementOfficerProfile> getPeoProfiles() {
		
		
		// The ids come from the current user's application configuration; null or empty means no
		// restriction, and the stored list object itself is returned rather than a new list.
		List<String> myPEOProfileIds = User.getCurrentUser().getApplicationConfiguration().getPEOProfileIds();
		
		if (myPEOProfileIds == null || myPEOProfileIds.isEmpty()) {
			
			return _peoProfiles;
			
		} else {
			
			// Example: stored profiles with ids A, B and C and configured ids [B] give a new list
			// with "None" first when the user may use the default profile, then B.
			List<ParkingEnforcementOfficerProfile> myPeoProfiles = new ArrayList<ParkingEnforcementOfficerProfile>();
			
			if (User.getCurrentUser().getAuthorizationResult().getCanUseDefaultEnforcementProfile()) {
				myPeoProfiles.add(0, new ParkingEnforcementOfficerProfile("None"));
			}
			
			for (ParkingEnforcementOfficerProfile profile : _peoProfiles) {
				if (myPEOProfileIds.contains(profile.getId())) {
					myPeoProfiles.add(profile);
				}
			}
			
			return myPeoProfiles;
		}
	}
	
	public ParkingEnforcementOfficerProfile getPeoProfileById(String id) {
		// Matching ignores case, so "ab12" finds a profile with id "AB12" and the first match in
		// stored order wins; a null or empty id, or no match, gives null.
		if (id != null && !id.isEmpty()) {
			for (ParkingEnforcementOfficerProfile parkingEnforcementOfficerProfile : _peoProfiles) {
				if (id.equalsIgnoreCase(parkingEnforcementOfficerProfile.getId())) {
					return parkingEnforcementOfficerProfile;
				}
			}
		}
		return null;
	}
}
