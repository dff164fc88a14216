/*
 * Lists the storage root paths that the media scan starts from.
 */
package com.galreria.musicplayer.free.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage roots that the media scan starts from.
 */
public class StorageDirectories {

    /**
     * The primary external storage, followed by any roots listed in SECONDARY_STORAGE
     * (separated by ':').
     */
    public static String[] getMediaDirectories() {
        ArrayList<String> dirs = new ArrayList<String>();
        dirs.add(Environment.getExternalStorageDirectory().getPath());
        String secondary = System.getenv("SECONDARY_STORAGE");
        // When SECONDARY_STORAGE is unset or empty, only the primary root is returned.
        if (!TextUtils.isEmpty(secondary)) {
            for (String dir : secondary.split(File.pathSeparator)) {
                // Empty pieces and repeats, including a repeat of the primary root, are skipped.
                // For example, "/a::/a" adds "/a" once.
                if (dir.length() > 0 && !dirs.contains(dir))
                    dirs.add(dir);
            }
        }
        return dirs.toArray(new String[dirs.size()]);
    }
}
