/*
 * Adds nothing to LinearLayout; the context-and-attributes constructor is the one layout inflation
 * calls, so the class can be declared in XML.
 */
package com.galreria.musicplayer.free.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The LinearLayout that holds the video player's volume and brightness overlays.
 */
public class BoundedLinearLayout extends LinearLayout {

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
