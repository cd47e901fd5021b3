/*
 * Callbacks GestureDetector calls for every horizontal swipe longer than its minimum distance.
 */
package com.syderia.enforcement.viewcontrollers;

public interface GestureDetectorListener {

    void onLeftToRightSwipe();

    void onRightToLeftSwipe();

}
