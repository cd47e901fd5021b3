/*
 * Turns a horizontal drag into left-to-right or right-to-left swipe callbacks. The X position is
 * recorded on touch down and compared on touch up; a movement over MIN_DISTANCE calls every
 * registered listener, while any other event returns false. Only the listener given to the
 * constructor is ever added.
 */
package com.syderia.enforcement.viewcontrollers;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class GestureDetector implements View.OnTouchListener {

    /**
     * Compared with event X coordinates, so it is in the same pixel units as getX.
     */
    static final int MIN_DISTANCE = 50;
    private float _startX;
    private float _endX;
    ArrayList<GestureDetectorListener> _listeners;

    public GestureDetector(GestureDetectorListener listener) {
        _listeners = new ArrayList<>();

        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                _startX = event.getX();
                // Returning true on down keeps the following events of the gesture, including the
                // up, coming to this listener.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                _endX = event.getX();
                // A positive delta means the finger moved left. Example: start 100, end 200 gives
                // -100, which is a left-to-right swipe.
                float deltaX = _startX - _endX;

                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    if (deltaX < 0) {
                        for (GestureDetectorListener listener : _listeners) {
                            listener.onLeftToRightSwipe();
                        }

                        return true;
                    }
                    else if (deltaX > 0) {
                        for (GestureDetectorListener listener : _listeners) {
                            listener.onRightToLeftSwipe();
                        }

                        return true;
                    }
                }
                else {
                    // Short movements, 50 pixels or less, are not consumed.
                    return false;
                }
            }
        }

        return false;
    }

}
