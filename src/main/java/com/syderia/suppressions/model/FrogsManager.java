package com.syderia.suppressions.model;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.JobsManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.web.GetFrogsJsonResult;
import com.syderia.enforcement.model.web.GetFrogsQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.PagingInfo;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.regions.model.EnforcementRegion;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Loads frogs for the current enforcement region, or else around a location, fetching every page
 * in turn and telling listeners when all pages are in.
 */
public class FrogsManager implements QueryServerAsyncTaskNotificationListener<GetFrogsJsonResult> {
	private static FrogsManager _currentInstance;
	private GetFrogsQueryServerAsyncTask _worker;
	private String _errorMessage;
	private List<FrogsManagerListener> _listeners = new ArrayList<FrogsManagerListener>();
	private List<Job> _frogs;
	private EnforcementRegion _region;
	private Date _lastUpdatedOn;
	private PagingInfo _pagingInfo;
	private LatLng _searchLocation;
	/**
	 * Matches strings whose first character is 0, 2, 4, 6 or 8.
	 */
	private final String StartsWithEvenNumberPattern = "^[02468].*";

	/**
	 * Milliseconds until the _frogs will be reloaded from the server.
	 */
	private final int MinutesBeforeRefresh = 10 * 60 * 1000;
	private Handler _handler;
	private Runnable _runnable;

	public FrogsManager() {
		_frogs = new ArrayList<Job>();
		// The Handler binds to the looper of the constructing thread, so build this on the main
		// thread.
		_handler = new Handler();
		_runnable = new Runnable() {
			@Override
			public void run() {
				updateFrogs();
				// Removing before reposting keeps one pending refresh at a time.
				_handler.removeCallbacks(this);
				_handler.postDelayed(this, MinutesBeforeRefresh);
			}
		};
	}

	public static FrogsManager getCurrentInstance() {
		if (_currentInstance == null) {
			_currentInstance = new FrogsManager();
		}

		return _currentInstance;
	}

	public static void setCurrentInstance(FrogsManager currentInstance) {
		_currentInstance = currentInstance;
	}

	/**
	 * Returns the list of _frogs that the current user is responsible for.
	 * If the device and software combination supports linked-devices mode and
	 * the user has enabled this option, the _frogs list will only return even numbered
	 * _frogs and will include the state (if any) of the linked _frogs.
	 * @return
	 */
	public List<Job> getFrogs() {
		boolean hasLinkedDevicesModeEnabled = User.getCurrentUser().getApplicationConfiguration().getHasLinkedDevicesModeEnabled();

		// If they haven't enabled linked frogs or don't support it on their device, return the full list of _frogs
		if (!hasLinkedDevicesModeEnabled) {
			return _frogs;
		}

		// Otherwise, return a list of the even _frogs with linked state details
		List<Job> evenFrogs = new ArrayList<Job>();

		// Look through our list of _frogs (which could include linked _frogs)
		for (Job frog : _frogs) {
			// If the bay name starts with an even number, keep it
			if (frog.getBayName().matches(StartsWithEvenNumberPattern)) {
				// See if we know the linked frog, too
				Job linkedFrog = getLinkedFrog(frog.getBayName());

				// If we know the linked frog and it has a state, update our frog with that
				// state information so we can display it
				if (linkedFrog != null) {
					frog.updateLinkedValues(linkedFrog);
				}

				evenFrogs.add(frog);
			}
		}

		return evenFrogs;
	}

	/**
	 * Returns a frog that is linked to the pole ID specified.
	 * For example, entering 1234 would return the job for 2234, if it were loaded.
	 * @param bayName
	 * @return
	 */
	public Job getLinkedFrog(String bayName) {
		// Ignore bay names shorter than 3 characters
		if (bayName == null || bayName.length() < 3 || _frogs == null || _frogs.isEmpty()) {
			return null;
		}

		// A leading non-digit makes parseInt throw; the catch below turns that into null.
		Character firstCharacter = bayName.charAt(0);

		try {
			// Increase the first character by 1 to 'linked' it to the _frogs we're supposed to pay attention to
			String linkedBayName = String.format("%d%s", Integer.parseInt(Character.toString(firstCharacter)) + 1, bayName.substring(1));

			for (Job frog : _frogs) {
				if (frog.getBayName().equalsIgnoreCase(linkedBayName)) {
					return frog;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Retrieves the first frog with a bay name that matches the text specified,
	 * ignoring case.
	 * @param bayName
	 * @return
	 */
	public Job getFrogByBayName(String bayName) {
		if (!_frogs.isEmpty()) {
			for (Job j : _frogs) {
				if (j.getBayName().equalsIgnoreCase(bayName)) {
					return j;
				}
			}
		}

		return null;
	}
	
	public boolean hasFrogs() {
		return !_frogs.isEmpty();
	}

	public void stop() {
		if (_handler != null && _runnable != null) {
			_handler.removeCallbacks(_runnable);
		}

		_worker = null;
		// The list cleared here, _frogs.clear(), is the one last handed out by getFrogs when
		// linked mode is off.
		_frogs.clear();
	}
	
	public void clear() {
		if (_frogs != null) {
			_frogs.clear();
		}
		
		// Paging restarts at a page size of 10 so the next load begins from scratch.
		_pagingInfo = new PagingInfo(10);
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	/**
	 * Sets the location to use for searching instead of the current GPS location.
	 * @param location
	 */
	public void setSearchLocation(LatLng location) {
		_searchLocation = location;
	}

	public void addListener(FrogsManagerListener listener) {
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	public void removeListener(FrogsManagerListener listener) {
		_listeners.remove(listener);
	}

	public void updateFrogs() {
		// Frogs and paging are reset before each load, so the list is empty until the first page
		// arrives.
		clear();
		
		if (EnforcementRegionsManager.getCurrentInstance() != null && EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() != null) {
			EnforcementRegion region = EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion();

			// If the region is different than the last one we updated, clear out the Paging Info.
			if (_region != null && !_region.getId().equalsIgnoreCase(region.getId())) {
				_pagingInfo = new PagingInfo(10);
			}
			
			_region = region;
			// A region search drops any stored search location, so later location searches fall
			// back to GPS.
			_searchLocation = null;

			// Only location searches schedule the periodic refresh and send onFrogsUpdating.
			sendGetFrogsInRegionRequest(region);
		} else {
			_region = null;

			LatLng location = _searchLocation;

			if (location == null && User.getCurrentUser() != null && User.getCurrentUser().hasCurrentLocation()) {
				Location currentLocation = User.getCurrentUser().getLocation();
				location = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
			}

			if (location != null) {
				for (FrogsManagerListener l : _listeners) {
					l.onFrogsUpdating(this);
				}

				_pagingInfo = new PagingInfo(10);
				sendGetFrogsRequest(location);
				_handler.removeCallbacks(_runnable);
				_handler.postDelayed(_runnable, MinutesBeforeRefresh);
			} else {
				// With no region and no location, listeners get a failure and no request is sent.
				onFailedResult(null);
			}
		}
	}

	@Override
	public void onPostExecute(QueryServerAsyncTask<GetFrogsJsonResult> task) {
		// A null _worker means stop() was called or the result was already handled, so late
		// results are ignored.
		if (_worker != null && task == _worker) {
			try {
				_worker = null;

				// Try to get the request results
				GetFrogsJsonResult result = task.get();

				if (result != null) {
					Log.d("GetFrogsJsonResult", result.getJsonString());

					if (result.getSuccess()) {
						onSuccessfulResult(result);
					} else {
						onFailedResult(result);
					}

					// Returning here skips the generic failure below, which covers a null result
					// or an exception.
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			onFailedResult(null);
		}
	}

	private void sendGetFrogsRequest(LatLng location) {
		_searchLocation = location;
		
		if (_pagingInfo == null) {
			_pagingInfo = new PagingInfo(10);
		}

		// The SID and application details go into the body without JSON escaping.
		String jsonBody = String.format(Locale.US, "{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", %s, \"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}, \"SearchOption\":1, \"Level\":%d, \"IncludeSuppressedFrogs\":true, \"ExcludePoleOnlineCheck\":true, \"ExcludeFrogsWithPTZEnforcementDisabled\":false}",
				User.getCurrentUser().getAuthorizationResult().getSID(),
				Config.getApplicationDetails(),
				_pagingInfo.getJsonString(),
				location.latitude,
				location.longitude,
				JobsManager.getCurrentInstance().getLevel());

		JsonRequest request = new JsonRequest(String.format("%s/GetFrogs", Config.getSyderiaParkingEnforcementServiceUrl()), jsonBody);
		Log.d("FrogsManager.request", "Sending GetFrogs request");
		GetFrogsQueryServerAsyncTask worker = (GetFrogsQueryServerAsyncTask)new GetFrogsQueryServerAsyncTask().setQueryServerAsyncTaskListener(this);
		// A new request replaces _worker, so only the latest request's callback is accepted.
		_worker = (GetFrogsQueryServerAsyncTask)worker.execute(request);
	}

	private void sendGetFrogsInRegionRequest(EnforcementRegion region) {
		if (_pagingInfo == null) {
			_pagingInfo = new PagingInfo(10);
		}

		String jsonBody = String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", %s, \"RegionId\":\"%s\", \"SearchOption\":1, \"OrderByOption\":1, \"Level\":%d}",
				User.getCurrentUser().getAuthorizationResult().getSID(),
				Config.getApplicationDetails(),
				_pagingInfo.getJsonString(),
				region.getId(),
				JobsManager.getCurrentInstance().getLevel());

		JsonRequest request = new JsonRequest(String.format("%s/GetFrogsInEnforcementRegion", Config.getSyderiaParkingEnforcementServiceUrl()), jsonBody);
		Log.d("FrogsManager.request", "Sending GetFrogsInEnforcementRegion request");
		GetFrogsQueryServerAsyncTask worker = (GetFrogsQueryServerAsyncTask)new GetFrogsQueryServerAsyncTask().setQueryServerAsyncTaskListener(this);
		_worker = (GetFrogsQueryServerAsyncTask)worker.execute(request);
	}

	/**
	 * Replaces the _frogs with the results when page 0 is returned, otherwise
	 * appends them, and requests the next page while more pages remain.
	 * @param result
	 */
	private void onSuccessfulResult(GetFrogsJsonResult result) {
		_lastUpdatedOn = new Date();
		
		// A result with no paging info tells listeners nothing, neither success nor failure.
		if (result.getPagingInfo() != null) {
			_pagingInfo = result.getPagingInfo();

			if (_pagingInfo.getPage() == 0) {
				// Page 0 replaces the list reference, so lists handed out before this stop seeing
				// updates.
				_frogs = result.getJobs();
			} else {
				_frogs.addAll(result.getJobs());
			}

			if (_pagingInfo.getHasNextPage()) {
				// Listeners hear success only after the last page, with every page accumulated.
				getNextPageOfFrogs();
			} else {
				for (FrogsManagerListener l : _listeners) {
					l.onSuccessfulResult(this);
				}
			}
		}
	}

	private void onFailedResult(GetFrogsJsonResult result) {
		// The message is fixed; the server's result is not inspected.
		_errorMessage = "An error occurred.";

		for (FrogsManagerListener l : _listeners) {
			l.onFailedResult(this);
		}
	}
	
	private void getNextPageOfFrogs() {
		_pagingInfo.incrementPage();
		
		if (_region != null) {
			sendGetFrogsInRegionRequest(_region);
		} else {
			// Follow-up pages reuse the stored location, which sendGetFrogsRequest stored on the
			// first page.
			sendGetFrogsRequest(_searchLocation);
		}
	}
}
