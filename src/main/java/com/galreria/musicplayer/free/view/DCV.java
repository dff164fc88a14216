/*
 * A TextView whose only addition is setTime, which shows the given string as is, with no
 * formatting of its own.
 */
package com.galreria.musicplayer.free.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the recorder's elapsed time as text, e.g. "0:00".
 */
public class DCV extends TextView {

    public DCV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(String time) {
        setText(time);
    }
}
