/*
 * Holds the signed-in session: credentials, the authorization result, and the current job,
 * tickets, vehicle notice and profile. It also tracks the device location. One process-wide
 * instance is shared through the static accessors. Location updates run only while at least one
 * notification listener is attached. Fixes from both the GPS and network providers pass through
 * one listener, which keeps the newest by timestamp and pushes it to every notification listener
 * and to the map's LocationSource callback. clear() drops credentials, listeners and issued
 * tickets and stops the updates.
 */
package com.syderia.enforcement.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.syderia.model.web.AuthorizeJsonResult;
import com.syderia.suppressions.model.SuppressionJob;
import com.syderia.vehiclenotices.model.VehicleNotice;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class User implements LocationSource {
	/**
	 * Process-wide session instance, null until setCurrentUser is called; hasCurrentUser only
	 * checks for null.
	 */
	private static User _currentUser;
	private String _email;
	private String _password;
	private com.syderia.enforcement.model.printing.Ticket _printerTicket;
	private WebTicket _webTicket;
	private AuthorizeJsonResult _authorizationResult;
	private ParkingEnforcementOfficerProfile _profile;
	private VehicleNotice _vehicleNotice;
	
	private Job _job;
	private SuppressionJob _suppressionJob;
	/**
	 * Used only to reach the LocationManager, so register and unregister both act on whichever
	 * context is set at the time of the call.
	 */
	private Context _context;
	private Location _location;
	
	private List<UserNotificationListener> _userNotificationListeners = new ArrayList<UserNotificationListener>();
	private LocationListener _locationListener;

	private boolean _shouldViewJobs;

	/**
	 * Set by the map through activate and cleared by deactivate; every accepted fix is forwarded
	 * to it while it is set.
	 */
	private OnLocationChangedListener _onLocationChangedListener;
	
	private List<IssuedTicket> _issuedTickets = new ArrayList<IssuedTicket>();

	public User(Context context) {
		_context = context;
		_locationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			
			@Override
			public void onProviderEnabled(String provider) {
			}
			
			@Override
			public void onProviderDisabled(String provider) {
			}
			
			@Override
			public void onLocationChanged(Location location) {
				// A non-null fix is taken when nothing is stored yet or its getTime() is later
				// than the stored one. Example: stored at 1000 ms, a network fix stamped 900 is
				// dropped and one stamped 1200 replaces it, whichever provider sent it.
				if (location != null && (!User.this.hasCurrentLocation() || location.getTime() > User.this.getLocation().getTime()))
					setCurrentLocation(location);
			}
		};
	}

	public static boolean hasCurrentUser() {
		return _currentUser != null;
	}
	
	public static User getCurrentUser() {
		return _currentUser;
	}

	public static void setCurrentUser(User currentUser) {
		_currentUser = currentUser;
	}

	public void setContext(Context context) {
		_context = context;
	}

	/**
	 * Job, suppression job, printer ticket, profile, vehicle notice and the stored location are
	 * left untouched.
	 */
	public void clear() {
		_email = null;
		_password = null;
		_authorizationResult = null;
		_webTicket = null;
		_userNotificationListeners.clear();
		_issuedTickets.clear();
		
		unregisterForLocationUpdates();
	}
	
	public String getEmail() {
		return _email;
	}

	public String getPassword() {
		return _password;
	}

	public AuthorizeJsonResult getAuthorizationResult() {
		return _authorizationResult;
	}

	/**
	 * Null while not authorized, because the configuration lives inside the authorization result.
	 */
	public WebApplicationConfiguration getApplicationConfiguration() {
		if (_authorizationResult != null) {
			return _authorizationResult.getApplicationConfiguration();
		}
		
		return null;
	}
	 
	/**
	 * Does nothing when setDetails has not supplied an authorization result yet, so a
	 * configuration set before that is dropped.
	 */
	public void setWebApplicationSettings(WebApplicationConfiguration webApplicationConfiguration) {
		if (_authorizationResult != null) {
			_authorizationResult.setApplicationConfiguration(webApplicationConfiguration);
		}
	}

	public boolean hasCurrentLocation() {
		return _location != null;
	}

	/**
	 * Duplicates are ignored, but every call re-registers, which re-reads the last known fixes and
	 * re-requests updates.
	 */
	public void addUserNotificationListener(UserNotificationListener listener) {
		if (!_userNotificationListeners.contains(listener))
			_userNotificationListeners.add(listener);
		
		if (!_userNotificationListeners.isEmpty())
			registerForLocationUpdates();
	}
	
	/**
	 * Updates stop only when the last listener is removed.
	 */
	public void removeUserNotificationListener(UserNotificationListener listener) {
		_userNotificationListeners.remove(listener);
		
		if (_userNotificationListeners.isEmpty())
			unregisterForLocationUpdates();
	}

	public void setDetails(String email, String password, AuthorizeJsonResult result) {
		_email = email;
		_password = password;
		_authorizationResult = result;
	}

	public Job getCurrentJob() {
		return _job;
	}

	public void clearCurrentJob() {
		setCurrentJob(null);
	}
	
	public void setCurrentJob(Job job) {
		_job = job;
	}

	public com.syderia.enforcement.model.printing.Ticket getCurrentPrinterTicket() {
		return _printerTicket;
	}

	public void setCurrentPrinterTicket(com.syderia.enforcement.model.printing.Ticket printerTicket) {
		_printerTicket = printerTicket;
	}

	public boolean hasWebTicket() {
		return _webTicket != null;
	}
	
	public WebTicket getWebTicket() {
		return _webTicket;
	}
	
	public void setWebTicket(WebTicket webTicket) {
		_webTicket = webTicket;
	}

	public void clearWebTicket() {
		setWebTicket(null);
	}
	
	public void clearCurrentPrinterTicket() {
		setCurrentPrinterTicket(null);
	}

	public void removeCurrentLocation() {
		_location = null;
	}

	/**
	 * A null fix is ignored, so a missing last-known fix never clears the stored one. Notification
	 * listeners hear of a fix before the map source does.
	 */
	private void setCurrentLocation(Location location) {
		if (location != null) {
			_location = location;
			
			for (UserNotificationListener listener : _userNotificationListeners)
				listener.onLocationUpdated(this);
			
			if (_onLocationChangedListener != null)
				_onLocationChangedListener.onLocationChanged(_location);
		}
	}

	public Location getLocation() {
		return _location;
	}
	
	/**
	 * The seeding here skips the timestamp check in the listener, so a cached GPS fix overwrites
	 * whatever is stored. The network fix is used only if nothing is stored after the GPS step.
	 */
	private void registerForLocationUpdates() {
		LocationManager locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
		
		Location lastGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		setCurrentLocation(lastGPSLocation);
		
		if (!hasCurrentLocation()) {
			Location lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			setCurrentLocation(lastNetworkLocation);
		}

		// A minimum time of 0 ms and a minimum distance of 0 m deliver every fix from both
		// providers. Android requires the app's location permission for these calls.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
	}
	
	private void unregisterForLocationUpdates() {
		LocationManager locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(_locationListener);
	}

	public VehicleNotice getVehicleNotice() {
		return _vehicleNotice;
	}
	
	public void setVehicleNotice(VehicleNotice value) {
		_vehicleNotice = value;
	}
	
	public ParkingEnforcementOfficerProfile getProfile() {
		return _profile;
	}

	public void setProfile(ParkingEnforcementOfficerProfile profile) {
		_profile = profile;
	}

	public boolean getShouldViewJobs() {
		return _shouldViewJobs;
	}

	public void setShouldViewJobs(boolean shouldViewJobs) {
		_shouldViewJobs = shouldViewJobs;
	}

	public SuppressionJob getCurrentSuppressionJob() {
		return _suppressionJob;
	}

	public void setCurrentSuppressionJob(SuppressionJob suppressionJob) {
		_suppressionJob = suppressionJob;
	}

	public void clearCurrentSuppressionJob() {
		_suppressionJob = null;
	}

	/**
	 * Null until the first fix arrives, and again after removeCurrentLocation.
	 */
	public LatLng getCurrentLatLng() {		
		if (hasCurrentLocation()) {
			return new LatLng(getLocation().getLatitude(), getLocation().getLongitude());
		} else {
			return null;
		}
	}

	@Override
  public void activate(OnLocationChangedListener listener) {
	  _onLocationChangedListener = listener;
	  
	  if (hasCurrentLocation() && _onLocationChangedListener != null) {
	  	_onLocationChangedListener.onLocationChanged(getLocation());
	  }
  }

	@Override
  public void deactivate() {
		_onLocationChangedListener = null;	  
  }
}
