/*
 * Subclasses the platform ArrayAdapter without changing any behaviour; the constructor only passes
 * the context and row layout resource through.
 */
package com.galreria.musicplayer.free.view;

import android.content.Context;

/**
 * The list adapter of the playlist chooser: the platform ArrayAdapter; the row layout's root is
 * the TextView that shows each item.
 */
public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

    public ArrayAdapter(Context context, int resource) {
        super(context, resource);
    }
}
