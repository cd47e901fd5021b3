/*
 * Sends the user's last known location to the enforcement service on a repeating 60-second Handler
 * timer, and once right at construction. It sends nothing when a request is still in flight or
 * when the user has no location. It registers as a user listener but does nothing on location
 * updates, so the timer alone sets when locations are sent. stop unregisters, drops the user and
 * cancels the timer.
 */
package com.syderia.enforcement.model;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.UpdateLocationJsonResult;
import com.syderia.enforcement.model.web.UpdateLocationQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.Locale;

public class TrackingManager implements UserNotificationListener, QueryServerAsyncTaskNotificationListener<UpdateLocationJsonResult> {

    private static final String TAG = TrackingManager.class.getSimpleName();
    private static TrackingManager _currentInstance;
    private User _user;
    private UpdateLocationQueryServerAsyncTask _worker;

    private Handler _handler;
    private Runnable _runnable;

    public static TrackingManager getCurrentInstance() { return _currentInstance; }
    public static void setCurrentInstance(TrackingManager currentInstance) { _currentInstance = currentInstance; }

    /**
     * The user must not be null, because it is registered as a listener here.
     */
    public TrackingManager(User user) {
        super();

        this._handler = new Handler();
        this._runnable = new Runnable() {
            public void run() {
                updateLocation();
                _handler.removeCallbacks(this);
                // Unlike the ticket reasons timer, this one reschedules without limit until stop
                // cancels it.
                _handler.postDelayed(this, 60000);
            }
        };

        this._user = user;
        this._user.addUserNotificationListener(this);

        _handler.removeCallbacks(_runnable);
        _handler.postDelayed(_runnable, 60000);

        // Sends once right away, so there is no 60-second wait before the first update.
        this.updateLocation();
    }

    public void stop(){
        if (this._user != null){
            this._user.removeUserNotificationListener(this);
            // With the user cleared, later timer ticks or a pending callback do nothing in
            // updateLocation.
            this._user = null;
        }

        this._worker = null;
        if (this._handler != null && this._runnable != null) { this._handler.removeCallbacks(_runnable); }
    }

    @Override
    protected void finalize()  throws Throwable {
        this.stop();
        super.finalize();
    }

    private void updateLocation() {

        Log.d(TAG, "Updating location...");

        if (this._worker == null){
            // Needs a current location, and it also reads the user's authorization result for the
            // SID.
            if (this._user != null && this._user.hasCurrentLocation()){
                Location location = this._user.getLocation();

                // Locale.US keeps a decimal point in the coordinates whatever the device locale;
                // %1.6f writes 51.5 as 51.500000. The timestamp is the location's own fix time,
                // not the time it is sent.
                JsonRequest jsonRequest = new JsonRequest(String.format("%s/UpdateLocation", Config.getSyderiaParkingEnforcementServiceUrl()),
                        String.format(Locale.US, "{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}, \"Timestamp\":\"%s\"}",
                                this._user.getAuthorizationResult().getSID(), Config.getApplicationDetails(), location.getLatitude(), location.getLongitude(), JsonRequest.toJsonDate(this._user.getLocation().getTime())));

                Log.d(TAG, "Location update request; " + jsonRequest.toString());

                this._worker = (UpdateLocationQueryServerAsyncTask) new UpdateLocationQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(jsonRequest);
            }
        }
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<UpdateLocationJsonResult> task) {
        // The result is not inspected; clearing the worker lets the next tick send again whether
        // or not this one succeeded.
        this._worker = null;
    }

    @Override
    public void onLocationUpdated(User user) {

    }
}
