/*
 * Callbacks GestureControllerView makes for one touch: onActionDown first, then taps, swipes or
 * scrolls, and onActionUp when the finger lifts or the touch is cancelled.
 */
package com.galreria.musicplayer.free.view;

import android.view.MotionEvent;

/**
 * What GestureControllerView reports. onVerticalScroll's delta is the finger's move down (positive)
 * or up (negative) since the previous event; onHorizontalScroll's delta is the move right
 * (positive) or left (negative) since the finger went down.
 */
public interface GestureEventListener {

    void onSwipeTop();

    void onSwipeRight();

    void onSwipeLeft();

    void onSwipeBottom();

    void onActionUp();

    void onActionDown();

    void onVerticalScroll(MotionEvent e1, MotionEvent e2, float delta);

    void onTap();

    void onHorizontalScroll(MotionEvent event, float delta);
}
