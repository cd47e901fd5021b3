/*
 * Loads the parking time zones for the current weekday from the enforcement service and shares
 * them through a static instance. A Handler runnable set up in the constructor calls updateList
 * every minute until a request succeeds. updateList sends the request through an async task.
 * onPostExecute either fills the list and notifies LoadingManagerListeners or reports failure to
 * the SuppressionsManager and the LoadingManager base class. getParkingTimeZonesForToday filters
 * by weekday and triggers a reload when the day has changed since the last load, while users on
 * the restricted PEO application are marked loaded by onLoadingFinished without any request.
 */
package com.syderia.enforcement.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.GetParkingTimeZonesJsonResult;
import com.syderia.enforcement.model.web.GetParkingTimeZonesQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ParkingTimeZonesManager extends LoadingManager implements QueryServerAsyncTaskNotificationListener<GetParkingTimeZonesJsonResult>  {
	
	private static ParkingTimeZonesManager _currentInstance;
	
	private List<TicketParkingTimeZone> _parkingTimeZones;
	private List<LoadingManagerListener> _listeners;
	private boolean _hasSuccessfullyContactedServer;
	private boolean _isRunning;
	private User _user;
	private Context _context;
	/**
	 * Weekday of the last request sent, 0 for Sunday to 6 for Saturday; -1 until updateList sends
	 * one.
	 */
	private int _loadedDayOfWeek = -1;

	private Handler _handler;
	private Runnable _runnable;
	
	public ParkingTimeZonesManager(Context context, User user) {
		_parkingTimeZones = new ArrayList<TicketParkingTimeZone>();
		_listeners = new ArrayList<LoadingManagerListener>();
		
		_handler = new Handler();
		_runnable = new Runnable() {
		    public void run() {
		        updateList();
		        // Retries once a minute only while no successful load has been recorded; after
		        // success the runnable is not posted again until something reposts it.
		        if(!_hasSuccessfullyContactedServer) {
			        //kill previous messages if any
			        _handler.removeCallbacks(this); 
			        _handler.postDelayed(this, 60*1000);
		        }
		    }
		};
		
		_context = context;
		_user = user;
		
		// Removing first keeps at most one pending post of this runnable; the first attempt comes
		// 60 seconds (60*1000 ms) after construction, not immediately.
		_handler.removeCallbacks(_runnable); 
        _handler.postDelayed(_runnable, 60*1000);
	}
	
	public void stop() {
		// With _user null, updateList sends nothing, and removing the callbacks ends the retry
		// loop.
		_user = null;
		_worker = null;
		_parkingTimeZones.clear();
		
		if (_handler != null && _runnable != null) {
			_handler.removeCallbacks(_runnable);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}
	
	public static ParkingTimeZonesManager getCurrentInstance() {
		return _currentInstance;
	}
	
	public static void setCurrentInstance(ParkingTimeZonesManager currentInstance) {
		_currentInstance = currentInstance;
	}
	
	public void addLoadingManagerListener(LoadingManagerListener listener) {
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}
	
	public void removeLoadingManagerListener(LoadingManagerListener listener) {
		_listeners.remove(listener);
	}
	
	public boolean hasSuccessfullyContactedServer() {
		return _hasSuccessfullyContactedServer;
	}
	
	public boolean hasNoDetails() {
		// After a successful load the list starts with the "Parking Timezone" header entry, so
		// size - 1 counts the real zones; a load returning no zones gives size 1 and true. Before
		// any success this is always true.
		return !hasSuccessfullyContactedServer() || (getParkingTimeZones().size() - 1) <= 0;
	}
	
	@Override
	public boolean isRunning() {
		return this._isRunning;
	}

	public void clear() {
		_parkingTimeZones.clear();
		_hasSuccessfullyContactedServer = false;
	}
	
	public List<TicketParkingTimeZone> getParkingTimeZones() {
		return _parkingTimeZones;
	}
	
	public List<TicketParkingTimeZone> getParkingTimeZonesForToday() {
		Calendar calendar = Calendar.getInstance(); 
		// Calendar counts Sunday as 1, so subtracting one maps Sunday to 0 and Monday to 1, the
		// same value sent as DayOfWeek in updateList.
		int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (_hasSuccessfullyContactedServer && _loadedDayOfWeek != -1 && _loadedDayOfWeek != day && _user != null) {
			// The loaded zones belong to another day, so they are requested again.
			_hasSuccessfullyContactedServer = false;
			// Posting without the usual 60-second delay starts the new request on the handler's
			// next turn; this call still returns the old list filtered by today's day.
			_handler.removeCallbacks(_runnable);
			_handler.post(_runnable);
		}
		List<TicketParkingTimeZone> todaysParkingTimeZones = new ArrayList<TicketParkingTimeZone>();
		// A header entry is always first, so the result has at least one element even when no
		// zones match.
		todaysParkingTimeZones.add(new TicketParkingTimeZone("Parking Timezone"));
		for (TicketParkingTimeZone timeZone : _parkingTimeZones) {
			if (timeZone.getDayOfWeek() == day) {
				todaysParkingTimeZones.add(timeZone);
			}
		}
		return todaysParkingTimeZones;
	}
	
	public void updateList() {
		Log.d("Model.ParkingTimeZonesManager.updateList", "tick");
		
		// Set on every tick, including ticks that send nothing; only onSuccessfulUpdate resets it.
		this._isRunning = true;
		
		// No request while one is in flight, without a user or authorization result, or for users
		// on the restricted PEO application.
		if(this._worker == null && _user != null && _user.getAuthorizationResult() != null && !_user.getAuthorizationResult().getUsesRestrictedPEOApplication()) {
			
			if(!_hasSuccessfullyContactedServer) {
				Log.d("Model.ParkingTimeZonesManager.updateList", "call service");
				
				Calendar calendar = Calendar.getInstance(); 
				int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
				// Recorded when the request is sent, so getParkingTimeZonesForToday compares today
				// against the day that was asked for.
				_loadedDayOfWeek = day;
				
				JsonRequest getParkingTimeZonesRequest = new JsonRequest(String.format("%s/GetParkingTimeZones", Config.getSyderiaParkingEnforcementServiceUrl())
					 																  ,String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"DayOfWeek\":%d}"
					 																		 		  ,this._user.getAuthorizationResult().getSID()
					 																		 		  ,Config.getApplicationDetails()
					 																		 		  ,day));
				
				_worker = (GetParkingTimeZonesQueryServerAsyncTask) new GetParkingTimeZonesQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(getParkingTimeZonesRequest);
			}	
		}
	}
	
	private GetParkingTimeZonesQueryServerAsyncTask _worker;
	
	@Override
	public void onPostExecute(QueryServerAsyncTask<GetParkingTimeZonesJsonResult> queryServerAsyncTask) {
		try {
			// There is no check that this is the task last launched; any completed task clears
			// _worker and its result is applied.
			_worker = null;
			
			GetParkingTimeZonesJsonResult parkingTimeZonesJsonResult = queryServerAsyncTask.get();

			if (parkingTimeZonesJsonResult != null) {	
				Log.d("Model.ParkingTimeZonesManager.onPostExecute", parkingTimeZonesJsonResult.getJsonString());
				
				if (parkingTimeZonesJsonResult.getSuccess()) {	
					onSuccessfulUpdate(parkingTimeZonesJsonResult);
					return;
				}
			}					
		} catch (Exception ex) {
		}
		
		// Reached for a null result, a result with success false, or any exception, which is
		// swallowed without logging. A SuppressionsManager is created on demand so its
		// onLoadingFailed can always be called.
		if (SuppressionsManager.getCurrentInstance() == null) {
			SuppressionsManager.setCurrentInstance(new SuppressionsManager(_context, User.getCurrentUser()));
		}
		SuppressionsManager.getCurrentInstance().onLoadingFailed();
		
		onFailedUpdate();
	}
	
	private void onSuccessfulUpdate(GetParkingTimeZonesJsonResult parkingTimeZonesJsonResult) {
		Log.d("Parking Time Zones Manager", "Finished Loading Parking Time Zones");
		_parkingTimeZones.clear();
		
		// Header entry first, then the server's zones; hasNoDetails relies on this one extra
		// element.
		_parkingTimeZones.add(new TicketParkingTimeZone("Parking Timezone"));
		_parkingTimeZones.addAll(parkingTimeZonesJsonResult.getParkingTimeZones());
		
		_hasSuccessfullyContactedServer = true;
		
		_isRunning = false;
		
		for (LoadingManagerListener listener : _listeners) {
			listener.onSuccessfulResult(this);
		}
	}
	
	private void onFailedUpdate() {
		super.onLoadingFailed();
	}
	
	@Override
	public void onLoadingFinished() {
		if (!_hasSuccessfullyContactedServer) {
			if (User.getCurrentUser() != null && User.getCurrentUser().getAuthorizationResult() != null) {
				// Restricted users are treated as loaded without any request, and listeners are
				// told of success with the list as it stands.
				if (User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
					Log.d("Parking Time Zone Manager", "Skipping Loading Parking Time Zones");
					_hasSuccessfullyContactedServer = true;
					
					for (LoadingManagerListener listener : _listeners) {
						listener.onSuccessfulResult(this);
					}
				} else {
					updateList();
				}
			} else {
				// No current user or authorization result counts as a failed load.
				this.onLoadingFailed();
			}	
		}
	}
	
	
	public TicketParkingTimeZone getParkingTimeZone(String timeZoneId) {
		for (TicketParkingTimeZone parkingTimeZone : getParkingTimeZones()) {
			// Comparison ignores case; entries with a null id are skipped, and null is returned
			// when nothing matches.
			if (parkingTimeZone.getId() != null && parkingTimeZone.getId().equalsIgnoreCase(timeZoneId)) {
				return parkingTimeZone;
			}
		}
		return null;
	}
}
