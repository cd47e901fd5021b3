/*
 * Loads the street name list from the enforcement service and hands out region-filtered copies of
 * it. The constructor posts _runnable on a Handler to run 60 000 ms later. Each run calls
 * updateList and posts itself again every minute until a load succeeds. updateList starts one
 * GetStreetNamesQueryServerAsyncTask only when none is pending, the user has an authorization
 * result and the cached list is empty. onPostExecute then either replaces the list or reports
 * failure, and first tells the shared SuppressionsManager instance that loading failed.
 * onLoadingFinished skips the fetch for users of the restricted PEO application and fetches
 * otherwise.
 */
package com.syderia.enforcement.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.GetStreetNamesJsonResult;
import com.syderia.enforcement.model.web.GetStreetNamesQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.regions.model.EnforcementRegion;

import java.util.ArrayList;
import java.util.List;

public class StreetNamesManager extends LoadingManager implements QueryServerAsyncTaskNotificationListener<GetStreetNamesJsonResult> {

	/**
	 * Handler() binds to the calling thread's Looper, so this must be built on a thread that has
	 * one. The first tick runs one minute later.
	 */
	public StreetNamesManager(Context context, User user) {
		_context = context;
		_user = user;
		// call every 60 seconds (or 1 minute)
		_handler.removeCallbacks(_runnable);
		_handler.postDelayed(_runnable, 60000);		
	}
	
	/**
	 * Clearing _worker and the cache lets a later updateList send a fresh request; removing
	 * callbacks stops further ticks.
	 */
	public void stop() {
		_worker = null;
		_streetNames.clear();
		if (_handler != null && _runnable != null) {
			_handler.removeCallbacks(_runnable);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.stop();
		super.finalize();
	}
	
	/**
	 * Process-wide instance that callers share through these static accessors.
	 */
	private static StreetNamesManager _currentInstance;
	public static StreetNamesManager getCurrentInstance() {
		return _currentInstance;
	}
	public static void setCurrentInstance(StreetNamesManager streetNamesInstance) {
		_currentInstance = streetNamesInstance;
	}
	
	private Context _context;
	
	private User _user;
	
	private Handler _handler = new Handler();
	
	private Runnable _runnable = new Runnable() {
		@Override
		public void run() {
			updateList();
			// Ticks stop once a load succeeds. clear() resets the flag but does not post the
			// runnable again.
			if (!_hasSuccessfullyContactedServer) {
				_handler.removeCallbacks(this);
		    	// call again in 60 seconds (or 1 minute)
		    	_handler.postDelayed(this, 60000);
			}
		}
	};
	
	/**
	 * Non-null while a request is in flight; updateList returns early then, so requests never
	 * overlap.
	 */
	private GetStreetNamesQueryServerAsyncTask _worker;
	private boolean _hasSuccessfullyContactedServer;
	public boolean hasSuccessfullyContactedServer() {
		return _hasSuccessfullyContactedServer;
	}
	
	/**
	 * Emptying the cache makes the next updateList call fetch again.
	 */
	public void clear() {
		_streetNames.clear();
		_hasSuccessfullyContactedServer = false;
	}
	
	private List<StreetName> _streetNames = new ArrayList<StreetName>();
	
	/**
	 * Always returns a new list. With no region id, every cached name is returned. Otherwise only
	 * the names that pass getShouldShowStreetName are kept. If none pass, it falls back to all
	 * names. For example, region "R1" with every name restricted to "R2" returns the full list.
	 */
	public List<StreetName> getStreetNames(EnforcementRegion enforcementRegion) {
		List<StreetName> streetNames = new ArrayList<StreetName>();

		if(enforcementRegion == null || enforcementRegion.getId() == null || enforcementRegion.getId().isEmpty()) {
			streetNames.addAll(_streetNames);
		} else {
			for(StreetName streetName : _streetNames) {
				if(streetName.getShouldShowStreetName(enforcementRegion.getId())) {
					streetNames.add(streetName);
				}
			}
			
			if(streetNames.isEmpty()) {
				streetNames.addAll(_streetNames);
			}
		}
		
		return streetNames;
	}
	
	public void updateList() {		
		Log.d("Model.StreetNamesManager.updateList", "tick");
		 
		if(_worker != null) {
			return;
		}
		
		if (_user == null || _user.getAuthorizationResult() == null) {
			return;
		}
		
		// obtain all street names based on the authorization SID
		if (_streetNames.isEmpty()) {
			Log.d("Model.StreetNamesManager.updateList", "call service");
			 
			String url = String.format("%s/GetStreetNames", Config.getSyderiaParkingEnforcementServiceUrl());
			
			// build post data
			String postData = String.format(
					"{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"}", 
					_user.getAuthorizationResult().getSID(), Config.getApplicationDetails());
			JsonRequest request = new JsonRequest(url, postData);
	
			// Registers this manager as the task's listener; its onPostExecute handles the result.
			_worker = (GetStreetNamesQueryServerAsyncTask) new GetStreetNamesQueryServerAsyncTask().setQueryServerAsyncTaskListener(this)
					.execute(request);
		}	
	}
	
	@Override
	public void onPostExecute(QueryServerAsyncTask<GetStreetNamesJsonResult> worker) {
			
		try {
			// Cleared first so a new request can start whatever the outcome.
			_worker = null;

			// Any exception here, including a null result reaching getJsonString, falls through to
			// the failure path below.
			Log.d("Model.StreetNamesManager.onPostExecute", worker.get().getJsonString());
						
			
			GetStreetNamesJsonResult result = worker.get();						
			
			if (result != null && result.getSuccess()) {
				this.onSuccessfulUpdate(result);				
				return;
			}
		} catch (Exception ex) {
			
		}
		
		// On failure, a SuppressionsManager instance is created if none is set and marked as
		// failed before this manager reports its own failure.
		if(SuppressionsManager.getCurrentInstance() == null) {
			SuppressionsManager.setCurrentInstance(new SuppressionsManager(_context, User.getCurrentUser()));
		}
		
		SuppressionsManager.getCurrentInstance().onLoadingFailed();
		
		this.onFailedUpdate();
	}
	
	/**
	 * Replaces the cache wholesale and sets the flag that stops the periodic ticks.
	 */
	private void onSuccessfulUpdate(GetStreetNamesJsonResult result) {		
		_streetNames.clear();	
		_streetNames.addAll(result.getStreetNames());	

		_hasSuccessfullyContactedServer = true;
		
		Log.d("Street Names Manager", "Finished Loading Street Names");

		super.onLoadingFinished();
	}
	
	private void onFailedUpdate() {		
		super.onLoadingFailed();
	}

	@Override
	public void onLoadingFinished() {
		
		// Reads the global current user rather than _user. With no user or no authorization,
		// loading fails.
		if(User.getCurrentUser() != null && User.getCurrentUser().getAuthorizationResult() != null) {
			if(User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
				Log.d("Street Names Manager", "Skipping Loading Street Names");
				// Marked as contacted so the runnable stops rescheduling, even though no request
				// is made.
				_hasSuccessfullyContactedServer = true;
				super.onLoadingFinished();
			}
			else {
				updateList();
			}
		}
		else {
			onLoadingFailed();
		}
	}
	
	@Override
	public void onLoadingFailed() {		
		super.onLoadingFailed();
	}
	
}
