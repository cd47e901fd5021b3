/*
 * Shows enforcement jobs as markers on a Google map and lets the user open one. On create it may
 * build a floor-level spinner whose selection sets the level on the shared JobsManager and asks it
 * to fetch jobs. The activity registers itself as that manager's listener, and each update
 * received in the foreground replaces every marker and rebuilds the Job-to-Marker bimap, then
 * refreshes the status text and camera. A FocusOn value decides where the camera goes, and
 * long-press, footer buttons and the my-location button switch it. Tapping an info window finds
 * the job through the inverse map, stores it as the user's current job and opens the single-job
 * map.
 */
package com.syderia.enforcement.viewcontrollers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.JobsManager;
import com.syderia.enforcement.model.JobsManagerNotificationListener;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.User;
import com.syderia.model.web.PagingInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class JobsMapActivity extends BaseMapFragmentActivity implements
        JobsManagerNotificationListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener {
    private static final String TAG = "JobsMapActivity";

    private MapView mMapView;
    private GoogleMap mMap;
    /**
     * Set true in onResume and false in onPause; job callbacks that arrive while it is false are
     * ignored, and onResume fetches again so the markers catch up.
     */
    private boolean _isInForeground;
    /**
     * One marker reused for every pinned location; later pins move it instead of adding another.
     */
    private Marker _fixedLocationMarker;
    /**
     * Markers must be unique values in the bimap, since onInfoWindowClick finds a tapped marker's
     * job through inverse(); entries whose marker is null are filled in by setUpMap.
     */
    private HashBiMap<Job, Marker> _jobMarkerMap = HashBiMap.create(10);
    /**
     * Stays None until the first onResume picks Region or User; after that only user actions
     * change it.
     */
    private FocusOn _focusOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the base class clears _canContinue, nothing below runs, not even setContentView.
        if (!_canContinue) {
            return;
        }

        setContentView(R.layout.activity_maps_base);

        _focusOn = FocusOn.None;

        _statusTextView = (TextView) findViewById(R.id.map_status_label);
        _statusTextView.setVisibility(View.VISIBLE);

        final Spinner spanner = (Spinner) findViewById(R.id.map_level_spinner);
        if (User.getCurrentUser().getApplicationConfiguration().hasMultipleLevels()) {

            final int minLevel = User.getCurrentUser().getApplicationConfiguration().getMinLevel();
            final int maxLevel = User.getCurrentUser().getApplicationConfiguration().getMaxLevel();

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, new ArrayList<String>() {
                        private static final long serialVersionUID = 1L;
                        {
                            // Levels are listed from highest to lowest, so with maxLevel 2 and
                            // minLevel -1 the items are "Level 2", "Level 1", "Ground Level",
                            // "Level -1", and position p stands for level maxLevel - p.
                            for (int i = maxLevel; i > minLevel - 1; i--) {
                                if (i == 0) {
                                    this.add("Ground Level");
                                } else {
                                    this.add("Level " + i);
                                }
                            }
                        };
                    });
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spanner.setAdapter(dataAdapter);

            if (JobsManager.getCurrentInstance() != null) {
                // The inverse of that mapping: with maxLevel 2 and a current level of 0 the
                // spinner starts at position 2, "Ground Level".
                spanner.setSelection(maxLevel - JobsManager.getCurrentInstance().getLevel());
            } else {
                spanner.setSelection(maxLevel - User.getCurrentUser().getApplicationConfiguration().getDefaultLevel());
            }

            spanner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Converts back, so position 3 with maxLevel 2 gives level -1.
                    int level = maxLevel - position;
                    getJobsForLevel(level);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing
                }
            });
        } else {
            // With a single level there is no spinner callback, so the default level is fetched
            // directly.
            spanner.setVisibility(View.GONE);
            getJobsForLevel(User.getCurrentUser().getApplicationConfiguration().getDefaultLevel());
        }

        initializeFooterButtons();
    }

    @Override
    protected boolean getShouldCloseOnNotification() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!_canContinue) {
            return;
        }

        _isInForeground = true;

        // Only the first resume picks a mode; later resumes keep whatever the user chose, such as
        // a fixed location.
        if (_focusOn == FocusOn.None) {
            if (hasEnforcementRegion()) {
                Log.d(TAG, "has current enforcement region.");
                _focusOn = FocusOn.Region;
            } else {
                _focusOn = FocusOn.User;
            }
        }

        // onInfoWindowClick sets the current job before opening the single-job map, so coming back
        // here clears that choice.
        User.getCurrentUser().clearCurrentJob();
        getJobs();

        if (User.getCurrentUser().getShouldViewJobs()) {
            User.getCurrentUser().setShouldViewJobs(false);
        }

        // The upload manager is shared; it is created on demand with this activity and the current
        // user, then started.
        if (UploadManager.getCurrentInstance() == null) {
            UploadManager.setCurrentInstance(new UploadManager(this, User.getCurrentUser()));
        }
        UploadManager.getCurrentInstance().start();

        if (UploadManager.getCurrentInstance() == null) {
            UploadManager.setCurrentInstance(new UploadManager(this, User.getCurrentUser()));
        }
        UploadManager.getCurrentInstance().start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        _isInForeground = false;

        // While merely paused the activity stays registered and filters callbacks with
        // _isInForeground; it unregisters only when finishing.
        if (isFinishing()) {
            Log.d(TAG, "onPause.isFinishing");
            User.getCurrentUser().removeUserNotificationListener(this);
            JobsManager.getCurrentInstance().removeJobsManagerNotificationListener(this);
        }
    }

    @Override
    protected void setUpMap(final GoogleMap map) {
        setMyLocationLayerEnabled(true);

        map.setOnMarkerDragListener(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnMapLongClickListener(this);

        if (checkReady()) {
            for (Map.Entry<Job, Marker> entry : _jobMarkerMap.entrySet()) {

                // A null marker means the job was stored while the map was not ready.
                if (entry.getValue() == null && checkReady()) {
                    MarkerOptions markerOptions = markerOptions(entry.getKey()).snippet("Click for details");

                    entry.setValue(getMap().addMarker(markerOptions));
                }
            }
        }

        if (_focusOn == FocusOn.User && User.getCurrentUser().hasCurrentLocation()) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(getUserLocation(), 17));
            setTrackUserLocationEnabled(true);
        }

        if (hasEnforcementRegion()) {
            loadRegionOnMap();
            final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            for (LatLng latLng : getEnforcementRegion().getLocations()) {
                boundsBuilder.include(latLng);
            }
        }
    }

    @Override
    public void onJobsUpdating(JobsManager jobsManager) {
        if (_isInForeground) {
            // Status text is only written while the activity is in the foreground.
            _statusTextView.setText("Fetching list of jobs...");
        }
    }

    @Override
    public void onJobsUpdated(JobsManager jobsManager) {
        if (_isInForeground) {
            // Old markers are removed from the map before the bimap is cleared; without this they
            // would stay on screen with no job behind them.
            for (Marker marker : _jobMarkerMap.values()) {
                if (marker != null) {
                    marker.remove();
                }
            }
            _jobMarkerMap.clear();

            // If the map is not ready, no job is stored here; when it is, each job is stored with
            // its new marker.
            if (checkReady()) {
                for (Job job : jobsManager.getJobs()) {
                    Marker marker = null;

                    if (checkReady()) {
                        MarkerOptions markerOptions = markerOptions(job).snippet("Click for details");

                        marker = getMap().addMarker(markerOptions);
                    }

                    _jobMarkerMap.put(job, marker);
                }
            }

            // The search marker shows the found colour when the update returned any jobs and the
            // found-none colour otherwise.
            if (isSearchMarkerDisplayed()) {
                if (jobsManager.getJobs().size() > 0) {
                    setSearchMarkerColour(getResources().getColor(R.color.map_found),
                            getResources().getColor(R.color.map_found));
                } else {
                    setSearchMarkerColour(getResources().getColor(R.color.map_found_none),
                            getResources().getColor(R.color.map_found_none));
                }
            }

            updateJobsTextView();

            // The camera follows job updates only while location tracking is on.
            if (isTrackMyLocationEnabled()) {
                updateMapPosition();
            }
        }
    }

    @Override
    public void onMapDrag() {
        super.onMapDrag();
        // Dragging drops user focus, so later job updates no longer pull the camera back to the
        // user; fixed-location and region modes are kept.
        if (_focusOn == FocusOn.User) {
            _focusOn = FocusOn.None;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click and skips the map's default handling; for the search
        // marker false lets the map handle it.
        if (!isSearchMarker(marker)) {
            marker.showInfoWindow();
            return true;
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        // Reverse lookup from the tapped marker to its job through the bimap.
        Job job = _jobMarkerMap.inverse().get(marker);

        User.getCurrentUser().setCurrentJob(job);

        startActivity(new Intent(this, JobMapActivity.class));
    }

    @Override
    public void onMapLongClick(LatLng point) {
        addFixedLocationMarker(point);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Going back to the user drops any fixed location before the base class handles the
        // button.
        resetActivityAction();
        return super.onMyLocationButtonClick();
    }

    @Override
    public void setTrackUserLocationEnabled(boolean enabled) {
        super.setTrackUserLocationEnabled(enabled);
        // The target view is hidden while the camera follows the user and shown otherwise.
        if (enabled) {
            hideTargetView();
        } else {
            showTargetView();
        }
    }

    /**
     * Picks the camera move from the focus mode: user, fixed location or region. None, or fixed
     * location without a marker, leaves the camera where it is.
     */
    private void updateMapPosition() {
        if (_focusOn == FocusOn.User) {
            if (User.getCurrentUser().getCurrentLatLng() != null) {
                // With jobs present, the camera fits the user and every job with 100 px padding.
                // With none, it centres on the user; the jobs manager asks again on its one-minute
                // refresh.
                if (JobsManager.getCurrentInstance().hasJobs()) {

                    final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
                    boundsBuilder.include(User.getCurrentUser().getCurrentLatLng());
                    for (Job job : JobsManager.getCurrentInstance().getJobs()) {
                        boundsBuilder.include(job.getPosition());
                    }

                    if (checkReady()) {
                        getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));
                    }

                } else {
                    setMapCenter(User.getCurrentUser().getCurrentLatLng());
                }
            }
        } else if (_focusOn == FocusOn.FixedLocation && _fixedLocationMarker != null) {
            setMapCenter(_fixedLocationMarker.getPosition());
        } else if (_focusOn == FocusOn.Region) {
            zoomAndCenterOnRegion();
        }
    }

    private void loadRegionOnMap() {
        // A region without polygon points is logged and not drawn.
        if (hasEnforcementRegion()) {
            if (!getEnforcementRegion().hasLocations()) {
                Log.w(TAG, "Enforcement region is missing a polygon.");
                return;
            }

            if (checkReady() && checkReady()) {
                getMap().addPolygon(createPolygon(getEnforcementRegion().getLocations()));
            }
        }
    }

    private void zoomAndCenterOnRegion() {
        // LatLngBounds.Builder.build needs at least one included point, so the region must have
        // locations before this runs; the bounds are fitted with 32 px padding.
        final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

        for (LatLng latLng : getEnforcementRegion().getLocations()) {
            boundsBuilder.include(latLng);
        }

        animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 32));

    }

    /**
     * The level is set before updateJobs so the fetch uses the new level; the shared manager is
     * created first if none exists.
     */
    private void getJobsForLevel(int level) {
        if (JobsManager.getCurrentInstance() == null) {
            JobsManager.setCurrentInstance(new JobsManager(this, User.getCurrentUser(), true));
        }

        JobsManager.getCurrentInstance().setLevel(level);
        JobsManager.getCurrentInstance().addJobsManagerNotificationListener(this);
        JobsManager.getCurrentInstance().updateJobs();
    }

    /**
     * Same as getJobsForLevel but keeps the manager's current level.
     */
    private void getJobs() {
        if (JobsManager.getCurrentInstance() == null) {
            JobsManager.setCurrentInstance(new JobsManager(this, User.getCurrentUser(), true));
        }
        JobsManager.getCurrentInstance().addJobsManagerNotificationListener(this);
        JobsManager.getCurrentInstance().updateJobs();
    }

    private void updateJobsTextView() {
        PagingInfo pagingInfo = JobsManager.getCurrentInstance().getPagingInfo();

        // For example 0 jobs gives "No jobs found", 1 gives "1 job found", 25 with a next page
        // gives "Showing 25 jobs of many", and 25 without one gives "25 jobs found".
        _statusTextView.setText((JobsManager.getCurrentInstance().getJobs().isEmpty() ?
                "No jobs found" :
                (JobsManager.getCurrentInstance().getJobs().size() == 1 ?
                        "1 job found" :
                        ((pagingInfo != null && pagingInfo.getHasNextPage()) ?
                                String.format(Locale.ENGLISH, "Showing %d jobs of many", JobsManager.getCurrentInstance()
                                        .getJobs().size())
                                : String.format(Locale.ENGLISH, "%d jobs found", JobsManager.getCurrentInstance()
                                        .getJobs().size())))));
    }

    private void resetActivityAction() {
        // Returns to user focus with tracking off and removes any pinned marker.
        _focusOn = FocusOn.User;
        setTrackUserLocationEnabled(false);
        removeFixedLocationMarker();
    }

    private void initializeFooterButtons() {
        View.OnClickListener fixedLocationListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doOnFixedLocationButtonClicked();
            }
        };

        // With a region, Fixed Location and Region take buttons 1 and 2; without one, Fixed
        // Location goes on button 5. List and Select are always added.
        if (hasEnforcementRegion()) {
            showFooterButton1("Fixed Location", fixedLocationListener);
            showFooterButton2("Region", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doOnRegionButtonClicked();
                }
            });
        } else {
            showFooterButton5("Fixed Location", fixedLocationListener);
        }

        showFooterButton4("List", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startJobsListActivity();
            }
        });
        showFooterButton6("Select", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClosestJobMarker();
            }
        });

        findViewById(R.id.footerButtonPanel).setVisibility(View.VISIBLE);
    }

    private void doOnFixedLocationButtonClicked() {
        // Pins at the current camera centre.
        addFixedLocationMarker(getMap().getCameraPosition().target);
    }

    private void addFixedLocationMarker(LatLng location) {
        // Focus switches to the fixed location even if the map is not ready, but the marker,
        // tracking and the job refetch change only when it is ready.
        _focusOn = FocusOn.FixedLocation;

        if (checkReady()) {

            setMapCenter(location);

            if (_fixedLocationMarker != null) {
                _fixedLocationMarker.setPosition(location);
            } else {
                MarkerOptions markerOptions = new MarkerOptions().position(location)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.target_location)).anchor(0.5f, 0.5f);

                _fixedLocationMarker = getMap().addMarker(markerOptions);
            }

            // The field is set directly, so the setTrackUserLocationEnabled override does not run
            // and the target view keeps its current visibility.
            _trackUserLocationEnabled = false;

            // Jobs are then fetched around the pinned point instead of the user.
            JobsManager.getCurrentInstance().pinToFixedLocation(location);
            JobsManager.getCurrentInstance().updateJobs();
        }
    }

    private void removeFixedLocationMarker() {
        if (_fixedLocationMarker != null) {
            _fixedLocationMarker.remove();
            _fixedLocationMarker = null;
        }
    }

    private void setMapCenter(LatLng latLng) {
        // newLatLng moves the centre and keeps the current zoom.
        getMap().animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    private void doOnRegionButtonClicked() {
        // Leaving fixed-location mode: the pin is removed from the map and from the jobs manager
        // before jobs are fetched again and the camera fits the region.
        _focusOn = FocusOn.Region;

        removeFixedLocationMarker();

        JobsManager.getCurrentInstance().unpinFromFixedLocation();
        JobsManager.getCurrentInstance().updateJobs();

        zoomAndCenterOnRegion();

        setTrackUserLocationEnabled(false);
    }

    private void startJobsListActivity() {
        // Records that the list view is preferred, then finishes so this map is not left in the
        // back stack.
        if (ApplicationSettings.getApplicationSettings() != null) {
            ApplicationSettings.getApplicationSettings().setUsesJobMapMode(false);
            ApplicationSettings.getApplicationSettings().save(this);
        }
        startActivity(new Intent(this, JobsListActivity.class));
        finish();
    }

    private enum FocusOn {
        None, User, FixedLocation, Region;
    }

    /**
     * Finds the job marker nearest the camera centre using the base class helper. If there is
     * none, the status text shows a message; otherwise it shows the info window at once and again
     * in onFinish when the animation to maximum zoom ends. A cancelled animation only has the
     * first call.
     */
    protected void showClosestJobMarker() {
        if (!checkReady()) {
            return;
        }
        final Marker closestMarker =
                getClosestMarker(getMap().getCameraPosition().target, _jobMarkerMap.values());
        if (closestMarker == null) {
            _statusTextView.setText(R.string.no_job_near);
        } else {
            closestMarker.showInfoWindow();
            animateCamera(
                    CameraUpdateFactory.newLatLngZoom(closestMarker.getPosition(), getMap().getMaxZoomLevel()), false,
                    new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            closestMarker.showInfoWindow();
                        }
                        @Override
                        public void onCancel() { }
                    });
        }
    }
}
