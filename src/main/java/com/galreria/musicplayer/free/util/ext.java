/*
 * One fixed set of audio file extensions, lower case with the leading dot; membership is exact, so
 * a caller must lower-case a suffix before checking it.
 */
package com.galreria.musicplayer.free.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * File extensions, lower case and with the dot, as GMedia's filter compares them.
 */
public class ext {

    public static final Set<String> AUDIO = new HashSet<String>(Arrays.asList(
            ".mp3", ".wav", ".ogg", ".flac", ".m4a"));
}
