/*
 * Stand-in for the TAGS add-on of the native BASS audio library, which is not served to this
 * build (no sound device is involved). TAGS_Read reads the tags of a channel's file with
 * jaudiotagger and fills in a format string with the items %TITL, %ARTI, %ALBM, %IFV2(a,b,c)
 * (b if a is not empty, else c) and %ICAP(x) (x with each word capitalised). Items are empty for
 * a memory stream or a file without tags.
 */
package com.un4seen.bass;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class TAGS {

    public static String TAGS_Read(int handle, String format) {
        Map<String, String> items = new HashMap<>();
        items.put("%TITL", "");
        items.put("%ARTI", "");
        items.put("%ALBM", "");
        File file;
        synchronized (BASS.lock) {
            // The TAGS add-on reads tags from the channel itself, so a memory stream can have
            // them, but this stub reads only the channel's file, so memory streams always give
            // empty items.
            BASS.Chan c = BASS.leaf(BASS.chan(handle));
            file = c == null ? null : c.file;
        }
        if (file != null) {
            try {
                Tag tag = AudioFileIO.read(file).getTag();
                if (tag != null) {
                    items.put("%TITL", tag.getFirst(FieldKey.TITLE));
                    items.put("%ARTI", tag.getFirst(FieldKey.ARTIST));
                    items.put("%ALBM", tag.getFirst(FieldKey.ALBUM));
                }
            } catch (Exception e) {
                // no readable tags: the items stay empty
            }
        }
        return format == null ? "" : eval(format, new int[1], items, false);
    }

    // Evaluates from at[0] on; inside a function's arguments it stops at ',' or ')'.
    private static String eval(String f, int[] at, Map<String, String> items, boolean inArgs) {
        StringBuilder out = new StringBuilder();
        while (at[0] < f.length()) {
            char ch = f.charAt(at[0]);
            String item = f.substring(at[0], Math.min(f.length(), at[0] + 5));
            if (inArgs && (ch == ',' || ch == ')')) {
                break;
            } else if (f.startsWith("%IFV2(", at[0])) {
                at[0] += 6;
                List<String> a = args(f, at, items);
                out.append(a.get(0).isEmpty() ? get(a, 2) : get(a, 1));
            } else if (f.startsWith("%ICAP(", at[0])) {
                at[0] += 6;
                out.append(capitalise(args(f, at, items).get(0)));
            } else if (items.containsKey(item)) {
                out.append(items.get(item));
                at[0] += 5;
            } else {
                out.append(ch);
                at[0]++;
            }
        }
        return out.toString();
    }

    // Reads comma separated arguments up to and including the closing ')'.
    private static List<String> args(String f, int[] at, Map<String, String> items) {
        List<String> a = new ArrayList<>();
        while (true) {
            a.add(eval(f, at, items, true));
            if (at[0] >= f.length() || f.charAt(at[0]++) == ')') return a;
        }
    }

    private static String get(List<String> a, int i) {
        return i < a.size() ? a.get(i) : "";
    }

    private static String capitalise(String s) {
        StringBuilder out = new StringBuilder(s.length());
        boolean start = true;
        for (char ch : s.toCharArray()) {
            out.append(start ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
            start = Character.isWhitespace(ch);
        }
        return out.toString();
    }
}
