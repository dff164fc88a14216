/*
 * Opens MiniPlayer from an ACTION_VIEW intent on WAV files written by Media. The tests check the
 * shown title and artist, the seek bar moving with playback, and that the activity closes when the
 * file ends or cannot be played. open first asserts that the manifest resolves the intent to
 * MiniPlayer, then builds the activity through setup.
 */
package com.galreria.musicplayer.free;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerTest {

    Application app;

    @Before
    public void grant() {
        // Only permissions are set here: no scan runs and no free space is registered, so the
        // player works from the intent's file URI alone.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    Activity open(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/x-wav");
        // Fails if the manifest does not route audio/x-wav views to MiniPlayer.
        assertEquals(MiniPlayer.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(MiniPlayer.class, view).setup().get();
    }

    @Test
    public void playsATaggedFileFromAViewIntent() throws Exception {
        // The lowercase tags are expected back title-cased on screen.
        File song = Media.wav(new File(Environment.getExternalStorageDirectory(), "Music/a.wav"), 2, "first song", "the band");
        Activity player = open(song);
        assertEquals("First Song", ((TextView) player.findViewById(R.id.songName)).getText().toString());
        assertEquals("The Band", ((TextView) player.findViewById(R.id.artistName)).getText().toString());
        Thread.sleep(1100);
        // After about 1.1 s of real time and 1 s of looper time, progress on the 2 s file should
        // fall between 45 and 70. The wide range allows for real timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int progress = ((SeekBar) player.findViewById(R.id.seekBar)).getProgress();
        assertTrue("progress " + progress, progress >= 45 && progress <= 70);
        // Another 1.2 s takes playback past the 2 s end, after which the player is finishing.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    @Test
    public void untaggedFileShowsItsNameAndAMissingOneCloses() throws Exception {
        // With no tags, the title falls back to the file name without its extension, and the
        // artist view is hidden.
        Activity player = open(Media.wav(new File(Environment.getExternalStorageDirectory(), "Music/plain take.wav"), 1));
        assertEquals("plain take", ((TextView) player.findViewById(R.id.songName)).getText().toString());
        assertEquals(View.GONE, player.findViewById(R.id.artistName).getVisibility());

        // none.mp3 is never written, so opening it shows the fileNotSupported toast and the
        // activity closes.
        Activity missing = open(new File(Environment.getExternalStorageDirectory(), "Music/none.mp3"));
        assertEquals(app.getString(R.string.fileNotSupported), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }
}
