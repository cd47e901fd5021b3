/*
 * Provides a shared base for map screens: it closes the screen when there is no signed-in user,
 * checks internet, GPS and optionally Bluetooth, obtains the Google map asynchronously and hands
 * it to subclasses through setUpMap, and wraps camera animation so some moves lock gestures until
 * they end. User location comes from the current User, which acts as the map's location source and
 * notifies this activity of updates. A tracking flag re-centres the camera on each update and is
 * cleared when the map is dragged. A circular search marker is drawn as a bitmap whose pixel
 * radius is derived from the metres spanned by part of the screen. Footer buttons, job markers,
 * region polygons and a progress dialog are helpers for subclasses.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.UserNotificationListener;
import com.syderia.map.BaseMapFragment;
import com.syderia.regions.model.EnforcementRegion;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.common.base.Preconditions;
import com.google.maps.android.SphericalUtil;

import java.util.Collection;
import java.util.List;

/**
 * Subclasses must implement setUpMap and may override the getShould hooks; the layout needs a map
 * fragment with id map that is a BaseMapFragment, and footer buttons button1 to button6 for the
 * showFooterButton methods.
 */
public abstract class BaseMapFragmentActivity extends FragmentActivity
        implements UserNotificationListener, OnMapReadyCallback, GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMarkerDragListener, BaseMapFragment.OnMapDragListener {
    private static final String TAG = "BaseMapFragmentActivity";

    /**
     * Zoom used when the camera centres on a search location; tilt is reset to 0 in the same move.
     */
    protected static final float SEARCH_ZOOM_LEVEL_DEFAULT = 19;
    /**
     * True only while a non-cancelable animation runs; while set, every animateCamera call is
     * logged and dropped.
     */
    private boolean _cameraBusy = false;
    /**
     * Stored even when the map is not ready, so onResume can reattach the location source later.
     */
    private boolean _myLocationLayerEnabled;
    /**
     * When true together with the location layer, each location update re-centres the camera; a
     * map drag clears it.
     */
    public boolean _trackUserLocationEnabled;
    private GoogleMap _map;
    protected TextView _statusTextView;
    /**
     * Set true after the startup checks and false by sendToLogin, so subclasses can tell whether
     * the screen may carry on.
     */
    protected boolean _canContinue;
    /**
     * Null whenever no search marker is on the map; every search-marker helper tests this first.
     */
    Marker _searchMarker;
    /**
     * Radius in metres captured when the marker was added; getSearchMarkerRadius instead
     * recomputes it from the current view.
     */
    int _searchRadius;
    /**
     * At most one dialog is kept; showing a new one dismisses the previous one.
     */
    private ProgressDialog _waitingDialog;

    /**
     * Subclass hook: when true, a missing user or authorisation result sends the screen through
     * sendToLogin.
     */
    protected boolean getShouldFinishIfNoUser() {
        return true;
    }

    /**
     * Subclass hook: when true, missing services finish the screen; when false, onResume only
     * shows a notice.
     */
    protected boolean getShouldFinishIfNoServices() {
        return true;
    }

    /**
     * Subclass hook checked in onResume together with the user's view-jobs flag; when both are
     * true the screen closes even with all services present.
     */
    protected boolean getShouldCloseOnNotification() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return skips the service checks and the keep-screen-on flag once the activity is
        // finishing.
        if (getShouldFinishIfNoUser() && !isAuthorisedUser()) {
            sendToLogin();
            return;
        }
        // Bluetooth is required only when the subclass asks for the check and also finishes on
        // missing services; otherwise only internet and GPS are tested, and only when finishing is
        // enabled.
        if (!getShouldCheckForBluetooth() || !getShouldFinishIfNoServices()) {
            if (getShouldFinishIfNoServices()
                    && (!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this))) {
                finish();
            }
        } else {
            if (!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this) || !ActivityHelper.hasBluetooth(this)) {
                finish();
            }
        }
        _canContinue = true;
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getShouldFinishIfNoUser() && !isAuthorisedUser()) {
            sendToLogin();
            return;
        }

        _canContinue = true;
        if (getShouldCheckForBluetooth()) {
            if (getShouldFinishIfNoServices()) {
                if (ActivityHelper.hasInternet(this) && ActivityHelper.hasGPS(this)
                        && ActivityHelper.hasBluetooth(this)) {
                    // Even with all services up, a user flagged to view jobs closes this screen
                    // when the subclass allows it.
                    if (User.getCurrentUser().getShouldViewJobs() && getShouldCloseOnNotification()) {
                        this.finish();
                    }
                } else {
                    this.finish();
                }
            } else {
                // At least two of the three services are missing
                if (!ActivityHelper.hasInternet(this) && !ActivityHelper.hasGPS(this) && !ActivityHelper.hasBluetooth(this)
                        || !ActivityHelper.hasInternet(this) && !ActivityHelper.hasGPS(this)
                        || !ActivityHelper.hasInternet(this) && !ActivityHelper.hasBluetooth(this)
                        || !ActivityHelper.hasGPS(this) && !ActivityHelper.hasBluetooth(this)) {
                    ActivityHelper.notifyIfHaveNoServices(this);
                } else if (!ActivityHelper.hasInternet(this)) {
                    // Reached when at most one service is missing; internet is tested first, then
                    // GPS, and everything else goes to the Bluetooth notice.
                    ActivityHelper.notifyIfHaveNoInternet(this);
                } else if (!ActivityHelper.hasGPS(this)) {
                    ActivityHelper.notifyIfHaveNoGPS(this);
                } else {
                    ActivityHelper.notifyIfHaveNoBluetooth(this);
                }
            }
        } else {
            if (getShouldFinishIfNoServices()) {
                if (ActivityHelper.hasInternet(this) && ActivityHelper.hasGPS(this)) {
                    if (User.getCurrentUser().getShouldViewJobs() && getShouldCloseOnNotification()) {
                        this.finish();
                    }
                } else {
                    this.finish();
                }
            } else {
                // Both missing gets a combined notice; otherwise internet is tested first and
                // everything else goes to the GPS notice.
                if (!ActivityHelper.hasInternet(this) && !ActivityHelper.hasGPS(this)) {
                    ActivityHelper.notifyIfHaveNoGPSAndInternet(this);
                } else if (!ActivityHelper.hasInternet(this)) {
                    ActivityHelper.notifyIfHaveNoInternet(this);
                } else {
                    ActivityHelper.notifyIfHaveNoGPS(this);
                }
            }
        }
        // Requests the map on each resume, so onMapReady and the subclass's setUpMap can run more
        // than once.
        setUpMapIfNeeded();

        // Reattaches the location source that onPause removed; checkReady shows a toast if the map
        // has not arrived yet.
        if (_myLocationLayerEnabled && checkReady()) {
            getMap().setLocationSource(User.getCurrentUser());
        }
    }

    /**
     * Bluetooth is checked unless the user's authorisation marks the restricted application; this
     * reads the current user, so one must exist.
     */
    protected boolean getShouldCheckForBluetooth() {
        return !User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication();
    }

    /**
     * Result code 6 is the code onActivityResult forwards, so each screen of this kind waiting on
     * a child finishes in turn.
     */
    private void sendToLogin() {
        _canContinue = false;
        ActivityHelper.onLogout();
        this.setResult(6);
        this.finish();
    }

    /**
     * Both a current user and its authorisation result are required; either one missing counts as
     * signed out.
     */
    private boolean isAuthorisedUser() {
        User currentUser = User.getCurrentUser();
        if (currentUser == null) {
            Log.d(TAG, "No current user associated to this application.");
            return false;
        }
        if (currentUser.getAuthorizationResult() == null) {
            Log.w(TAG, "Current user is missing an authorisation result.");
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing rather than cancelling means the dialog's cancel listener does not fire on
        // pause.
        this.dismissWaitingDialog();

        // Detaches the user as location source while paused; onResume restores it if the layer is
        // on. With no map yet, checkReady shows its toast here too.
        if (checkReady()) {
            getMap().setLocationSource(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass along the response info.
        if (resultCode == 6 && getShouldFinishIfNoUser()) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are consumed by returning true, so they neither reach the views nor change
        // the volume.
        switch (event.getKeyCode()) {
            // suppress volume up and down key events, don't actually do anything
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    protected void showFooterButton1(String text, View.OnClickListener onClickListener) {
        showButton(R.id.button1, text, onClickListener);
    }

    protected void showFooterButton2(String text, View.OnClickListener onClickListener) {
        showButton(R.id.button2, text, onClickListener);
    }

    protected void showFooterButton3(String text, View.OnClickListener onClickListener) {
        showButton(R.id.button3, text, onClickListener);
    }

    protected void showFooterButton4(String text, View.OnClickListener onClickListener) {
        showButton(R.id.button4, text, onClickListener);
    }

    protected void showFooterButton5(String text, View.OnClickListener onClickListener) {
        showButton(R.id.button5, text, onClickListener);
    }

    protected void showFooterButton6(String text, View.OnClickListener onClickListener) {
        showButton(R.id.button6, text, onClickListener);
    }

    /**
     * The id must exist in the current layout; the button gets the label and listener and is made
     * visible.
     */
    private void showButton(int buttonId, String text, View.OnClickListener onClickListener) {
        Button button = findViewById(buttonId);
        button.setText(text);
        button.setOnClickListener(onClickListener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * The target image is optional in a layout, so a missing view is ignored here and in
     * showTargetView.
     */
    protected void hideTargetView() {
        ImageView targetView = findViewById(R.id.map_target);
        if (targetView != null) {
            targetView.setVisibility(View.GONE);
        }
    }

    protected void showTargetView() {
        ImageView targetView = findViewById(R.id.map_target);
        if (targetView != null) {
            targetView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onMapReady with the ready map, possibly on every resume.
     */
    protected abstract void setUpMap(GoogleMap map);

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before the subclass hook so checkReady and getMap work inside
        // setUpMap; the fragment must be a BaseMapFragment for the drag-listener cast.
        _map = googleMap;
        ((BaseMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).setOnMapDragListener(this);
        setUpMap(_map);
    }

    protected final void setUpMapIfNeeded() {
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    /**
     * Besides returning false, a missing map shows a short toast, so every caller that tests this
     * shows the user a message.
     */
    protected final boolean checkReady() {
        if (_map == null) {
            Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    protected final GoogleMap getMap() {
        return _map;
    }

    /**
     * Linear scan by great-circle distance; an empty collection returns null, and on equal
     * distances the first marker met wins because the test is strict.
     */
    protected Marker getClosestMarker(LatLng position, Collection<Marker> markers) {
        Preconditions.checkNotNull(position, "First argument 'center' must be non-null.");
        Preconditions.checkNotNull(markers, "Second argument 'markers' must be non-null.");
        double smallestDistance = Double.MAX_VALUE;
        Marker closestMarker = null;
        for (Marker marker : markers) {
            double length = SphericalUtil.computeDistanceBetween(position, marker.getPosition());
            if (length < smallestDistance) {
                smallestDistance = length;
                closestMarker = marker;
            }
        }
        return closestMarker;
    }

    /**
     * Returns null and shows a toast while the user has no fix yet; callers must check for null.
     */
    protected LatLng getUserLocation() {
        if (User.getCurrentUser().hasCurrentLocation()) {
            Location location = User.getCurrentUser().getLocation();
            return new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            Toast
                    .makeText(this, "Waiting for location to be found...", Toast.LENGTH_LONG)
                    .show();
            return null;
        }
    }

    /**
     * Example: 2 dp on a screen with density 2.0 gives 4 pixels.
     */
    protected float convertDpToPixels(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return dp * (metrics.density);
    }

    /**
     * Zooms in to at least 17 but never zooms out from a closer current view.
     */
    protected void animateCameraToUser() {
        LatLng userLocation = getUserLocation();
        if (userLocation != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(userLocation, maximisedZoom(17));
            animateCamera(update);
        }
    }

    protected void animateCamera(CameraUpdate update) {
        animateCamera(update, false);
    }

    protected void animateCamera(CameraUpdate update, boolean nonCancelable) {
        animateCamera(update, nonCancelable, null);
    }

    protected void animateCamera(CameraUpdate update, boolean nonCancelable,
            final GoogleMap.CancelableCallback callback) {
        // While a non-cancelable move runs, any new request, including cancelable ones, is dropped
        // with a warning rather than queued.
        if (_cameraBusy) {
            Log.w(TAG, "The current camera animation cannot be interrupted.");
        } else if (checkReady()) {
            _cameraBusy = nonCancelable;
            UiSettings settings = getMap().getUiSettings();

            // Settings are captured before disabling so revertMapGestures restores each gesture's
            // previous value instead of turning all of them on.
            final boolean rotate = settings.isRotateGesturesEnabled();
            final boolean scroll = settings.isScrollGesturesEnabled();
            final boolean tilt = settings.isTiltGesturesEnabled();
            final boolean zoom = settings.isZoomGesturesEnabled();

            if (nonCancelable) {
                getMap().getUiSettings().setAllGesturesEnabled(false);
            }

            // The wrapper clears the busy flag before forwarding to the caller's callback, so a
            // caller may start another animation from onFinish.
            getMap().animateCamera(update, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (nonCancelable) {
                        revertMapGestures();
                        _cameraBusy = false;
                    }
                    if (callback != null) {
                        callback.onFinish();
                    }
                }

                @Override
                public void onCancel() {
                    if (nonCancelable) {
                        Log.e(TAG, "\"Non-cancelable\" camera animation canceled. " +
                                "Should not be calling GoogleMap's animation methods. " +
                                "Use BaseMapFragmentActivity's animateCamera() instead.");
                        revertMapGestures();
                        _cameraBusy = false;
                    }
                    if (callback != null) {
                        callback.onCancel();
                    }
                }

                private void revertMapGestures() {
                    if (nonCancelable && checkReady()) {
                        UiSettings currentUiSettings = getMap().getUiSettings();
                        currentUiSettings.setRotateGesturesEnabled(rotate);
                        currentUiSettings.setScrollGesturesEnabled(scroll);
                        currentUiSettings.setTiltGesturesEnabled(tilt);
                        currentUiSettings.setZoomGesturesEnabled(zoom);
                    }
                }
            });
        }
    }

    /**
     * Example: current zoom 19 and requested 17 gives 19; without a map the result is at least 17
     * and checkReady shows its toast.
     */
    protected float maximisedZoom(float zoom) {
        return checkReady()
                ? Math.max(getMap().getCameraPosition().zoom, zoom)
                : Math.max(17, zoom);
    }

    /**
     * The flag is stored even when the map is not ready, but the map settings and the user
     * listener change only when it is.
     */
    public void setMyLocationLayerEnabled(boolean enabled) {
        _myLocationLayerEnabled = enabled;
        if (checkReady()) {
            getMap().setMyLocationEnabled(_myLocationLayerEnabled);
            if (_myLocationLayerEnabled) {
                getMap().setOnMyLocationButtonClickListener(this);
                getMap().getUiSettings().setMyLocationButtonEnabled(true);
                getMap().setLocationSource(User.getCurrentUser());
                User.getCurrentUser().addUserNotificationListener(this);
            } else {
                getMap().setOnMyLocationButtonClickListener(null);
                getMap().getUiSettings().setMyLocationButtonEnabled(false);
                getMap().setLocationSource(null);
                User.getCurrentUser().removeUserNotificationListener(this);
            }
        }
    }

    public boolean isUserLocationEnabled() {
        return _myLocationLayerEnabled;
    }

    public boolean isTrackMyLocationEnabled() {
        return _trackUserLocationEnabled;
    }

    /**
     * Turning tracking on re-centres once and hides the my-location button; turning it off shows
     * the button again.
     */
    public void setTrackUserLocationEnabled(boolean enabled) {
        _trackUserLocationEnabled = enabled;
        if (checkReady()) {
            if (_trackUserLocationEnabled) {
                animateCameraToUser();
            }
            if (checkReady()) {
                getMap().getUiSettings().setMyLocationButtonEnabled(!_trackUserLocationEnabled);
            }
        }
    }

    @Override
    public void onLocationUpdated(User user) {
        // Both the layer and tracking must be on; each update starts a cancelable animation, which
        // is dropped while a non-cancelable one runs.
        if (isUserLocationEnabled() && isTrackMyLocationEnabled()) {
            animateCameraToUser();
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        setTrackUserLocationEnabled(true);
        return true;
    }

    @Override
    public void onMapDrag() {
        if (isTrackMyLocationEnabled()) {
            setTrackUserLocationEnabled(false);
        }
    }

    /**
     * The camera moves non-cancelably to the location at zoom 19 with no tilt; only after it
     * finishes is the radius measured, since getMetres and convertMetresToPixels read the
     * projection at that final view. A cancelled move adds no marker and shows a retry toast.
     */
    public void addSearchMarker(final LatLng location, final int fillColour, final int strokeColour) {
        if (checkReady()) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(location)
                    .zoom(SEARCH_ZOOM_LEVEL_DEFAULT)
                    .tilt(0)
                    .build();
            animateCamera(CameraUpdateFactory.newCameraPosition(position), true, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (checkReady()) {
                        _searchRadius = getMetres();
                        int radiusInPixels = convertMetresToPixels(location, _searchRadius);
                        // Anchoring at the centre puts the middle of the circle on the location.
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(location)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory
                                        .fromBitmap(
                                                getBitmap(fillColour, strokeColour, radiusInPixels)))
                                .draggable(true);

                        _searchMarker = getMap().addMarker(markerOptions);
                        onSearchMarkerDisplayed(_searchMarker);
                    }
                }

                @Override
                public void onCancel() {
                    showSearchInterruptedPost();
                }
            });
        }
    }

    /**
     * Subclass hook called after a search marker is added; empty by default.
     */
    protected void onSearchMarkerDisplayed(Marker marker) {
    }

    private void showSearchInterruptedPost() {
        Toast
                .makeText(this,
                        "Search interrupted. Try again.",
                        Toast.LENGTH_SHORT)
                .show();
    }

    protected void removeSearchMarker() {
        if (isSearchMarkerDisplayed() && checkReady()) {
            // Tilt gestures are turned back on when the marker is removed.
            getMap().getUiSettings().setTiltGesturesEnabled(true);
            _searchMarker.remove();
            _searchMarker = null;
        }
    }

    protected boolean isSearchMarkerDisplayed() {
        return _searchMarker != null;
    }

    protected boolean isSearchMarker(Marker marker) {
        return isSearchMarkerDisplayed() && _searchMarker.equals(marker);
    }

    /**
     * Recomputed from the current view on each call, so it can differ from the radius stored when
     * the marker was added.
     */
    protected int getSearchMarkerRadius() {
        return getMetres();
    }

    protected void setSearchMarkerPosition(LatLng position) {
        if (isSearchMarkerDisplayed()) {
            _searchMarker.setPosition(position);
        }
    }

    protected LatLng getSearchMarkerPosition() {
        return isSearchMarkerDisplayed() ? _searchMarker.getPosition() : null;
    }

    /**
     * Redraws the icon at the radius for the current zoom, so the circle can change size as well
     * as colour.
     */
    protected void setSearchMarkerColour(int fillColour, int strokeColour) {
        if (isSearchMarkerDisplayed()) {
            Bitmap bitmap = getBitmap(fillColour, strokeColour,
                    convertMetresToPixels(_searchMarker.getPosition(), getMetres()));
            _searchMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Only the search marker re-centres the camera when dropped, using a non-cancelable move.
        if (isSearchMarker(marker) && checkReady()) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), true);
        }
    }

    private Bitmap getBitmap(int colorFill, int colorStroke, int radius) {
        // The odd box size keeps a centre pixel; radius 324 gives a 649 by 649 bitmap with the
        // circle centred at (324, 324). The alphas 100 and 150 set below replace any alpha in the
        // given colours.
        int boxSize = radius * 2 + 1;
        Bitmap bitMap = Bitmap.createBitmap(boxSize, boxSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitMap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colorFill);
        paint.setAlpha(100);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setColor(colorStroke);
        paint.setAlpha(150);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(radius, radius, radius, paint);
        return bitMap;
    }

    protected PolygonOptions createPolygon(List<LatLng> points) {
        // Fill and stroke share one blue with alpha 51 and 153 out of 255; the stroke width is 2
        // dp converted for the screen.
        PolygonOptions options = new PolygonOptions()
                .fillColor(Color.argb(51, 0, 0, 204))
                .strokeWidth(convertDpToPixels(2))
                .strokeColor(Color.argb(153, 0, 0, 204));

        for (LatLng point : points) {
            options.add(point);
        }

        return options;
    }

    protected MarkerOptions markerOptions(Job job) {
        Preconditions.checkNotNull(job, "First argument 'job' must be non-null.");
        int resourceId;
        // The unpaid icon is used only when there are no payments and the zone requires payment;
        // an existing ticket overrides either choice.
        if (!job.hasPayments() && job.getParkingTimeZone().getRequiresPayment()) {
            resourceId = R.drawable.infringing_unpaid;
        } else {
            resourceId = R.drawable.infringing;
        }
        if (job.getExistingTicket() != null) {
            resourceId = R.drawable.infringing_ticketed;
        }
        String name = job.getBayName().trim();
        return new MarkerOptions()
                .title(name)
                .position(job.getPosition())
                .anchor(0.5f, 0.5f)
                .draggable(true)
                .flat(true)
                .icon(BitmapDescriptorFactory.fromResource(resourceId));
    }

    /**
     * Measures the ground distance between the top-left screen point and a point 30 percent of the
     * screen width to its right. Example: 1080 pixels wide gives 648, halved to 324, so the result
     * is the metres spanned by 324 pixels along the top edge, truncated to an int. Needs a ready
     * map.
     */
    protected int getMetres() {
        int width = getResources().getDisplayMetrics().widthPixels;
        double screenWidth = (double) width * 0.6;
        Point leftPoint = new Point(0, 0);
        Point rightPoint = new Point((int) (screenWidth / 2), 0);
        Projection projection = getMap().getProjection();
        int metres = (int) SphericalUtil.computeDistanceBetween(
                projection.fromScreenLocation(leftPoint),
                projection.fromScreenLocation(rightPoint));
        return metres;
    }

    /**
     * Offsets the centre by the radius north and east on a spherical earth, projects both points
     * to the screen and returns only the horizontal pixel gap. Example: 100 m at latitude 0 shifts
     * longitude by about 0.000898 degrees; at latitude 60 the cosine halves the divisor, doubling
     * the shift.
     */
    private int convertMetresToPixels(LatLng center, double radius) {
        double radiusEarth = 6378100; // meters, approx
        double scaleFactorLat = radius / radiusEarth;
        double scaleFactorLong = radius / (radiusEarth * Math.cos(center.latitude * Math.PI / 180));

        double positionOfRadiusLat = center.latitude + (scaleFactorLat * 180 / Math.PI);
        double positionOfRadiusLong = center.longitude + (scaleFactorLong * 180 / Math.PI);

        LatLng radiusLatLong = new LatLng(center.latitude, center.longitude);
        LatLng latMarkerRepresentingRadius = new LatLng(positionOfRadiusLat, positionOfRadiusLong);

        Point convertedRadiusLatLongPoint = getMap().getProjection().toScreenLocation(radiusLatLong);
        Point convertedMarkerPoint = getMap().getProjection().toScreenLocation(latMarkerRepresentingRadius);

        return Math.abs(convertedRadiusLatLongPoint.x - convertedMarkerPoint.x);
    }

    /**
     * True only when a manager instance exists and it has a current region.
     */
    protected static boolean hasEnforcementRegion() {
        EnforcementRegionsManager enforcementRegionsManager = EnforcementRegionsManager.getCurrentInstance();
        return enforcementRegionsManager != null && enforcementRegionsManager.getCurrentEnforcementRegion() != null;
    }

    /**
     * Throws IllegalStateException instead of returning null; call hasEnforcementRegion first when
     * absence is expected.
     */
    protected static EnforcementRegion getEnforcementRegion() {
        if (!hasEnforcementRegion()) {
            throw new IllegalStateException("An enforcement region has not been set.");
        } else {
            return EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion();
        }
    }

    protected void dismissWaitingDialog() {
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }
    }

    /**
     * Unlike dismissWaitingDialog, cancel invokes the listener given to showWaitingDialog, and
     * only while the dialog is showing.
     */
    protected void cancelWaitingDialog() {
        if (_waitingDialog != null && _waitingDialog.isShowing()) {
            _waitingDialog.cancel();
        }
    }

    /**
     * The dialog is indeterminate and can be cancelled with the back key, but touches outside it
     * do not cancel it.
     */
    protected void showWaitingDialog(DialogInterface.OnCancelListener onCancelListener) {
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }
        _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage),
                true, true, onCancelListener);
        _waitingDialog.setCanceledOnTouchOutside(false);
    }
}
