/*
 * Reads float arrays that are stored as comma-separated text in SharedPreferences.
 */
package com.galreria.musicplayer.free.util;

import android.content.SharedPreferences;

/**
 * Float arrays kept in SharedPreferences as one string of values joined by commas, e.g. "66,0,1.5".
 */
public class FloatPreferences {

    /**
     * Returns the array stored under key, or defaults itself when nothing is stored.
     */
    public static float[] getFloatArray(SharedPreferences prefs, String key, float[] defaults) {
        String stored = prefs.getString(key, null);
        // The defaults array itself is returned, so changes to the result change the caller's
        // defaults.
        if (stored == null)
            return defaults;
        String[] parts = stored.split(",");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++)
            values[i] = Float.parseFloat(parts[i].trim());
        return values;
    }
}
