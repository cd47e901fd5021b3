/*
 * Draws the current permit's regions on a map as filled polygons, adds a marker for the user's
 * current job, and fits the camera to what is drawn. The permit and the job are read from
 * PermitsManager and User when the activity is created. setUpMap, called by the base map activity,
 * centres on all region points and draws the first time. Every call to displayPermitOnMap redraws
 * from scratch: it draws only the permit's selected region if one is set, otherwise every region.
 * The List button opens the regions list, and Back first clears a selected region before leaving
 * the screen.
 */
package com.syderia.permits.viewcontrollers;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.BaseMapFragmentActivity;
import com.syderia.permits.model.Permit;
import com.syderia.permits.model.PermitsManager;
import com.syderia.permits.model.Region;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.common.collect.HashBiMap;

public class PermitMapActivity extends BaseMapFragmentActivity {
    /**
     * Maps each region to the polygon drawn for it, so that each redraw can remove the previous
     * polygons from the map.
     */
    private HashBiMap<Region, Polygon> _regionPolygons;

    private Marker _jobMarker;
    private Job _job;

    private Permit _permit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_canContinue) {
            setContentView(R.layout.activity_maps_base);

            _permit = PermitsManager.getCurrentInstance().getCurrentPermit();
            _job = User.getCurrentUser().getCurrentJob();

            // The map is presized from the permit's region count.
            _regionPolygons = HashBiMap.create(_permit.regionCount());

            hideTargetView();
            ((Spinner) findViewById(R.id.map_level_spinner)).setVisibility(View.GONE);

            initializeFooterButtons();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen, for example for the list screen, drops any selected region. On
        // return, only a selection made since then is drawn.
        if (_permit != null) {
            _permit.clearSelectedPermitRegion();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Redraws first, so the drawing matches the permit's selected region as it now stands. A
        // result of 4 then passes up and closes this screen as well.
        displayPermitOnMap();

        if (resultCode == RESULT_DONE) {
            setResult(RESULT_DONE);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With a region selected, Back clears it and redraws every region; only the next Back
        // leaves the screen.
        if (_permit != null && _permit.getSelectedPermitRegion() != null) {
            _permit.clearSelectedPermitRegion();
            displayPermitOnMap();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void setUpMap(GoogleMap map) {
        setMyLocationLayerEnabled(true);

        // The bounds cover every point of every region. LatLngBounds.Builder.build() throws if no
        // point was included, so this needs at least one region point.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        for (Region permitRegion : _permit.getPermitRegions()) {
            for (LatLng point : permitRegion.getLocations()) {
                bounds.include(point);
            }
        }
        LatLngBounds centerZoom = bounds.build();
        // Centres on those bounds at a fixed zoom of 13; when displayPermitOnMap draws, it refits
        // the camera to the drawn items.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerZoom.getCenter(), 13));

        // An empty polygon map means nothing has been drawn yet, so the first draw happens here
        // once the map exists.
        if(_regionPolygons.isEmpty()){
            displayPermitOnMap();
        }
    }

    private void goToRegionsListActivity() {
        Intent i = new Intent(this, PermitRegionsListActivity.class);
        startActivityForResult(i, RESULT_SELECT_REGION);
    }

    private PolygonOptions permitRegionPolygonTemplate()
    {
        Resources resources = getResources();

        // Fill colour and z-index come from resources; a stroke width of 0 draws no outline.
        return new PolygonOptions()
                .fillColor(resources.getColor(R.color.map_permit_region_fill))
                .strokeWidth(0)
                .zIndex(resources.getInteger(R.integer.map_z_index_permit_region));
    }

    private void displayPermitOnMap() {
        // When checkReady() reports false, nothing is removed or drawn.
        if (!checkReady()) {
            return;
        }

        // Old polygons are removed from the map before the entries are cleared. Clearing alone
        // would leave them drawn.
        for (Polygon polygon : _regionPolygons.values()) {
            if (polygon != null) {
                polygon.remove();
            }
        }

        _regionPolygons.clear();

        // If a region is selected, only that region gets a polygon; otherwise one polygon is drawn
        // per permit region.
        if (_permit.hasSelectedPermitRegion()) {
            PolygonOptions polygonOptions =
                    permitRegionPolygonTemplate()
                    .addAll(_permit.getSelectedPermitRegion().getLocations());

            if (checkReady()) {
                _regionPolygons.put(_permit.getSelectedPermitRegion(), getMap().addPolygon(polygonOptions));
            }
        } else {
            for (Region region : _permit.getPermitRegions()) {
                Log.d("region", region.getName());
                PolygonOptions polygonOptions =
                        permitRegionPolygonTemplate()
                                .addAll(region.getLocations());

                if (checkReady()) {
                    _regionPolygons.put(region, getMap().addPolygon(polygonOptions));
                }
            }
        }

        // The job marker is added after the polygons, only when a job is set, so mapItemBounds can
        // include it.
        if (checkReady() && _job != null) {
            MarkerOptions markerOptions = markerOptions(_job);
            _jobMarker = getMap().addMarker(markerOptions);
        }

        if(checkReady()) {
            // Fits the camera to the visible items, padded by the vertical margin dimension.
            getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(mapItemBounds(false),
                    getResources().getDimensionPixelSize(R.dimen.android_vertical_margin)));
        }
    }

    /**
     * Collects the points of visible polygons and the job marker, or of hidden ones too when
     * includeHidden is true. When nothing is included, build() throws IllegalStateException.
     */
    protected LatLngBounds mapItemBounds(boolean includeHidden){
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        if(checkReady()) {
            for (Polygon polygon : _regionPolygons.values()) {
                if (polygon != null && (includeHidden || polygon.isVisible())) {
                    for (LatLng point : polygon.getPoints()) {
                        bounds.include(point);
                    }
                }
            }

            if (_jobMarker != null && (includeHidden || _jobMarker.isVisible())) {
                Log.d(TAG, "Adding job marker to map bounds.");
                bounds.include(_jobMarker.getPosition());
            }
        }
        LatLngBounds mapItemBounds = bounds.build();
        Log.d(TAG, "Map item bounds: " + mapItemBounds.toString());
        return mapItemBounds;
    }

    private void initializeFooterButtons() {
        // The footer panel is made visible, and List opens the regions list with request code 4.
        showFooterButton1("List", onListButtonClicked());

        ((ViewGroup) findViewById(R.id.footerButtonPanel)).setVisibility(View.VISIBLE);
    }

    private View.OnClickListener onListButtonClicked() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                goToRegionsListActivity();
            }
        };
    }

    // region Constants

    private static final String TAG = "PermitMapActivity";

    /**
     * Both constants equal 4, so one value serves as the done result and as the region list's
     * request code.
     */
    public static final int RESULT_DONE = 4;
    public static final int RESULT_SELECT_REGION = 4;
    // endregion
}
