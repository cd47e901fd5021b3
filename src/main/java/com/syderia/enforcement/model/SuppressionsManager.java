/*
 * Loads the suppression options from the enforcement service and keeps them in a cached list. The
 * constructor posts _runnable on a Handler one minute ahead. Each run calls updateList and reposts
 * itself every minute until a load succeeds. updateList sends a
 * GetSuppressionsQueryServerAsyncTask only when no request is pending and the cache is empty.
 * onPostExecute either replaces the cache or reports failure through the base class.
 */
package com.syderia.enforcement.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.GetSuppressionsJsonResult;
import com.syderia.enforcement.model.web.GetSuppressionsQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public class SuppressionsManager extends LoadingManager implements QueryServerAsyncTaskNotificationListener<GetSuppressionsJsonResult>, ILoadingManager {

	/**
	 * Handler() binds to the calling thread's Looper, so construction needs a thread with one.
	 */
	public SuppressionsManager(Context context, User user) {
		_context = context;
		_user = user;
		// call every 60 seconds (or 1 minute)
		_handler.removeCallbacks(_runnable);
		_handler.postDelayed(_runnable, 60000);		
	}
	
	public void stop() {
		_worker = null;
		_suppressions.clear();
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
	 * Shared instance. StreetNamesManager creates one here when a street name load fails and none
	 * exists.
	 */
	private static SuppressionsManager _currentInstance;
	public static SuppressionsManager getCurrentInstance() {
		return _currentInstance;
	}
	public static void setCurrentInstance(SuppressionsManager suppressionsInstance) {
		_currentInstance = suppressionsInstance;
	}
	
	private Context _context;
	
	private User _user;
	
	private Handler _handler = new Handler();
	
	private Runnable _runnable = new Runnable() {
		@Override
		public void run() {
			updateList();
			// Reposting stops after the first success. clear() does not restart it.
			if (!_hasSuccessfullyContactedServer) {
				_handler.removeCallbacks(this);
		    	// call again in 60 seconds (or 1 minute)
		    	_handler.postDelayed(this, 60000);
			}		
		}
	};
	
	private GetSuppressionsQueryServerAsyncTask _worker;
	private boolean _hasSuccessfullyContactedServer;
	public boolean hasSuccessfullyContactedServer() {
		return _hasSuccessfullyContactedServer;
	}
	
	public void clear() {
		_suppressions.clear();
		_hasSuccessfullyContactedServer = false;
	}
	
	private List<Suppression> _suppressions = new ArrayList<Suppression>();
	/**
	 * Returns the internal list itself, so callers see later reloads and clears.
	 */
	public List<Suppression> getSuppressions() {
		return _suppressions;		
	}
	/**
	 * Returns a new list of the suppressions whose CanPreApply flag was true, keeping the cached
	 * order.
	 */
	public List<Suppression> getPreApplyableSuppressions() {
		List<Suppression> preApplyableSuppressions = new ArrayList<Suppression>();
		
		for(Suppression suppression : _suppressions) {
			if(suppression.getCanPreApply()) {
				preApplyableSuppressions.add(suppression);
			}
		}
		
		return preApplyableSuppressions;		
	}
	
	public void updateList() {		
		Log.d("Model.SuppressionsManager.updateList", "tick");
		 
		// Set on every tick, even when the method returns early below.
		_isRunning = true;
		
		if(_worker != null) {
			return;
		}
		
		if (_user == null) {
			return;
		}
		
		// obtain all Suppressions based on the authorization SID
		if (_suppressions.isEmpty()) {
			Log.d("Model.SuppressionsManager.updateList", "call service");
			 
			String url = String.format("%s/GetSuppressions", Config.getSyderiaParkingEnforcementServiceUrl());
			
			// build post data
			String postData = String.format(
					"{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"}", 
					_user.getAuthorizationResult().getSID(), Config.getApplicationDetails());
			JsonRequest request = new JsonRequest(url, postData);
	
			_worker = (GetSuppressionsQueryServerAsyncTask) new GetSuppressionsQueryServerAsyncTask().setQueryServerAsyncTaskListener(this)
					.execute(request);
		}	
	}
	
	@Override
	public void onPostExecute(QueryServerAsyncTask<GetSuppressionsJsonResult> worker) {
			
		try {
			// Cleared first so any outcome allows the next request.
			_worker = null;

			// Any exception, including a null result reaching getJsonString, ends in
			// onFailedUpdate.
			Log.d("Model.SuppressionsManager.onPostExecute", worker.get().getJsonString());
			
			GetSuppressionsJsonResult result = worker.get();						
			
			if (result != null && result.getSuccess()) {
				this.onSuccessfulUpdate(result);				
				return;
			}
		} catch (Exception ex) {
			
		}
		
		this.onFailedUpdate();
	}
	
	/**
	 * Replaces the whole cache and sets the flag that stops the periodic ticks.
	 */
	private void onSuccessfulUpdate(GetSuppressionsJsonResult result) {		
		_suppressions.clear();	
		_suppressions.addAll(result.getSuppressions());	

		_hasSuccessfullyContactedServer = true;
		
		Log.d("Suppressions Manager", "Finished Loading Suppressions");

		super.onLoadingFinished();
	}
	
	private void onFailedUpdate() {		
		super.onLoadingFailed();
	}
	
}
