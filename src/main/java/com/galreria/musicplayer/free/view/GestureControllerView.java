/*
 * Reads every touch over it through a GestureDetector and forwards taps, flings and scrolls to one
 * GestureEventListener. dispatchTouchEvent drives the detector and owns the scroll field: it is
 * reset to NONE on each press, set to the dominant axis by the first scroll event, and kept until
 * the next press. While scroll is NONE each event also goes to the children; the event that starts
 * a drag sends them one cancel, and later events skip them. Without a listener it behaves as a
 * plain FrameLayout.
 */
package com.galreria.musicplayer.free.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame that turns touches over it into GestureEventListener calls. Taps still reach its
 * children; once a touch becomes a drag, the children get a cancel and the drag stays horizontal
 * or vertical, as its first move was, until the finger lifts.
 */
public class GestureControllerView extends FrameLayout {

    private static final int NONE = 0, HORIZONTAL = 1, VERTICAL = 2;

    private GestureEventListener listener;
    private int scroll = NONE;
    private final GestureDetector detector;

    public GestureControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                listener.onTap();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scroll == NONE) {
                    // Compares movement since the press, not the last step: a first scroll 30 px
                    // right and 10 px down locks HORIZONTAL.
                    scroll = Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())
                            ? HORIZONTAL : VERTICAL;
                }
                if (scroll == HORIZONTAL) {
                    listener.onHorizontalScroll(e2, e2.getX() - e1.getX());
                } else {
                    // GestureDetector's distanceY is previous minus current y, so negating it
                    // makes a downward move positive.
                    listener.onVerticalScroll(e1, e2, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (dx > 0) listener.onSwipeRight(); else listener.onSwipeLeft();
                } else {
                    if (dy > 0) listener.onSwipeBottom(); else listener.onSwipeTop();
                }
                return true;
            }
        });
    }

    public void setGestureEventsListener(GestureEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.dispatchTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            scroll = NONE;
            listener.onActionDown();
        }
        // Taken before the detector runs, so the event on which onScroll first sets the axis is
        // the one that sends the cancel.
        boolean dragging = scroll != NONE;
        detector.onTouchEvent(event);
        if (scroll == NONE) {
            super.dispatchTouchEvent(event);
        } else if (!dragging) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            listener.onActionUp();
        }
        // Claiming every event keeps the whole gesture, up to the lift, coming to this view.
        return true;
    }
}
