/*
 * All of these tests build their library from these helpers. song and wav write a file, grant
 * makes storage readable and sets StatFs numbers, scan runs the app's loader to its end, and idle
 * keeps the main looper turning so that results posted from other threads arrive. Both scan and
 * LibraryTest.launch poll Super's scan flag through idle. A scan that never clears the flag
 * therefore costs about 10 s before the test goes on.
 */
package com.galreria.musicplayer.free;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.galreria.musicplayer.free.util.GMedia;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test data and the phone's part: short PCM WAV files (tagged with jaudiotagger when tags are
 * given), granted permissions, free space, the library scan, and running the main looper while
 * background threads work.
 */
public class Media {

    static {
        // Keeps jaudiotagger's informational messages out of the test log, while warnings and
        // above still print.
        java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(java.util.logging.Level.WARNING);
    }

    /** Writes seconds of 16-bit mono 8 kHz silence; tags are title, artist, album, genre (null: none). */
    public static File wav(File file, double seconds, String... tags) throws Exception {
        file.getParentFile().mkdirs();
        // data is the PCM byte count: samples times 2 bytes. For example, 2 s gives 16000 samples
        // and 32000 bytes, and 0 s gives a file that is only a header.
        int rate = 8000, data = (int) (seconds * rate) * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // This is the standard 44-byte WAV header. The RIFF size is 36 plus data, then comes a
        // 16-byte fmt chunk with PCM format 1, one channel, the rate, a byte rate of rate*2, block
        // align 2 and 16 bits per sample, then the data chunk size. The bytes after it stay zero
        // from allocate, which is silence.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        // Tags are written once the file exists, since jaudiotagger reads it and commits back to
        // it. Fewer than four values fill only the first keys, in the order title, artist, album,
        // genre, and more than four would index past keys.
        if (tags.length > 0) {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE};
            for (int i = 0; i < tags.length; i++)
                tag.setField(keys[i], tags[i]);
            audio.commit();
        }
        return file;
    }

    /** A song in the device's Music folder. */
    public static File song(String name, double seconds, String... tags) throws Exception {
        return wav(new File(Environment.getExternalStorageDirectory(), "Music/" + name), seconds, tags);
    }

    /** Grants the storage permissions (as a user accepting the prompt) and reports free space. */
    public static void grant() {
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers 1<<20 blocks in total, of which 1<<19 are free and 1<<19 are available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** Scans the storage into the library, as MainActivity starts it, and waits for the end. */
    public static void scan(Context context) {
        // The flag is set before loadMedia, so the wait below treats the scan as running even
        // before the loader reports anything.
        Super.setScanStatus(true);
        new GMedia(context).loadMedia(false);
        // Up to 500 rounds of about 20 ms each, then 200 ms more for posted results.
        for (int i = 0; i < 500 && Super.getScanStatus(); i++)
            idle(20);
        idle(200);
    }

    /** Runs the main looper for about ms milliseconds of real time, so background work can post. */
    public static void idle(long ms) {
        // Idles at least once even when ms is 0, and sleeps 10 ms between passes so other threads
        // can run. An interrupt ends the wait early and skips the final idle.
        long end = System.currentTimeMillis() + ms;
        do {
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
