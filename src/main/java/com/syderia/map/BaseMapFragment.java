/*
 * Wraps the map view that SupportMapFragment creates in a FrameLayout which sees every touch
 * before the map does. It reports a drag to a listener when the first pointer moves more than 40
 * pixels from where the touch went down. After it fires, it stays quiet until the next ACTION_UP.
 * setOnMapDragListener must be called after onCreateView, because the wrapper only exists from
 * then on. Touch events are always passed on, so the map still pans and zooms as usual.
 */
package com.syderia.map;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class BaseMapFragment extends SupportMapFragment {

    private static final String TAG = BaseMapFragment.class.getSimpleName();

    private TouchableWrapper _wrapper;

    public BaseMapFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        // The wrapper is created here and nowhere else, so _wrapper stays null until the
        // fragment's view has been created.
        _wrapper = new TouchableWrapper(getActivity());
        // The map view is put at index 0 and fills the wrapper. The wrapper is returned as the
        // fragment's root view, so it receives each touch first.
        _wrapper.addView(mapView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return _wrapper;
    }

    public void setOnMapDragListener(OnMapDragListener listener) {
        _wrapper.setOnMapDragListener(listener);
    }

    public interface OnMapDragListener {
        void onMapDrag();
    }

    private static class TouchableWrapper extends FrameLayout {

        /**
         * Measured in the same pixel units as the MotionEvent coordinates and compared with a
         * strict greater-than, so a move of exactly 40 does not count.
         */
        private static float DRAG_THRESHOLD = 40;

        private OnMapDragListener _onMapDragListener;
        private PointF _initialPoint;
        /**
         * Latch that limits the callback to one call per touch sequence. It is set when the
         * callback fires and cleared only on ACTION_UP.
         */
        private boolean _eventTriggered;

        public TouchableWrapper(Context context) {
            super(context);
        }

        public void setOnMapDragListener(OnMapDragListener listener) {
            this._onMapDragListener = listener;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            // With no listener set, nothing is tracked and the event goes straight to the map.
            if (_onMapDragListener != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        _initialPoint = new PointF(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only pointer 0 is measured, so extra fingers do not change the distance.
                        PointF currentPoint = new PointF(event.getX(0), event.getY(0));
                        float distance = distanceBetween(_initialPoint, currentPoint);
                        if (!_eventTriggered && !Float.isNaN(distance) && distance > DRAG_THRESHOLD) {
                            Log.i(TAG, getClass().getSimpleName() + " invoked callback. View was dragged " +
                                    distance + " pixels");
                            _onMapDragListener.onMapDrag();
                            _eventTriggered = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        _eventTriggered = false;
                        break;
                }
            }

            // Runs on every path so the map still receives the gesture that triggered the
            // callback.
            return super.dispatchTouchEvent(event);
        }

        /**
         * Euclidean distance between the two points. For example, a touch at (0,0) moved to
         * (30,40) gives 50, which passes the 40-pixel threshold.
         */
        private float distanceBetween(PointF pointA, PointF pointB) {
            float distance = Float.NaN;

            if (pointA.x != Float.NaN && pointB.x != Float.NaN && pointA.y != Float.NaN && pointB.y != Float.NaN) {
                distance = (float) Math.sqrt(Math.pow(pointA.x - pointB.x, 2) +
                        Math.pow(pointA.y - pointB.y, 2));
            }

            return distance;
        }
    }
}
