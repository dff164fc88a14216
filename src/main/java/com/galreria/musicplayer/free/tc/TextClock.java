/*
 * TextView that shows the current time in format12 and keeps it current. A Runnable on the view's
 * message queue reschedules itself while the view is attached.
 */
package com.galreria.musicplayer.free.tc;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the current time in its 12-hour format (e.g. "h:mm a") and updates it every minute while
 * it is attached to a window.
 */
public class TextClock extends TextView {

    private CharSequence format12 = "h:mm a";

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            setText(DateFormat.format(format12, now));
            // The delay runs to the next whole minute. Example: if now % 60000 is 45000, the next
            // run comes in 15000 ms, so the text changes at the minute.
            postDelayed(this, DateUtils.MINUTE_IN_MILLIS - now % DateUtils.MINUTE_IN_MILLIS);
        }
    };

    public TextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @RemotableViewMethod
    public void setFormat12Hour(CharSequence format) {
        format12 = format;
        // The text is updated at once rather than at the next tick.
        setText(DateFormat.format(format12, System.currentTimeMillis()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first means a repeated attach restarts one chain of ticks rather than adding a
        // second.
        removeCallbacks(ticker);
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        // This ends the chain, so a detached view stops posting updates.
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}
