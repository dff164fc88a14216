/*
 * Plays scanned songs through MuService, driven by Phone's helpers, then sends the screen-off
 * broadcast and builds whatever activity the app starts from it. The tests check what that screen
 * shows and that its controls reach the service. play writes two tagged 120 s files, scans them,
 * starts playback at song 0 and lets 700 ms pass. screenOff returns the built lk, or null when
 * nothing was started. Between a click and its assertion, each test must run time with Phone.run
 * so that started intents reach the service and the screen's updates post. end destroys the
 * service, so the next test starts without one.
 */
package com.galreria.musicplayer.free;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.mHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static com.galreria.musicplayer.free.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** lk as the app starts it: a song playing, then the screen-off broadcast. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    Application app;

    @Before
    public void play() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Media.grant();
        Media.song("a.wav", 120, "Alpha", "Band A", "First", "Rock");
        Media.song("b.wav", 120, "Beta", "Band B", "Second", "Rock");
        Media.scan(app);
        run(300); // the scan's queue update reaches the service before the user taps a song
        Media.idle(300);
        // songsOf turns the library cursor, in SONG_ORDER, into the list handed to startPlayback,
        // which starts at index 0, Alpha.
        new mHandler(app).startPlayback(0, MainActivity.songsOf(app.getContentResolver()
                .query(sncp.MEDIA_CONTENT_URI, null, null, null, MainActivity.SONG_ORDER)));
        // Gives Phone.pump time to deliver the start intents to the service and for playback to
        // begin.
        run(700);
    }

    @After
    public void end() {
        stop();
    }

    /**
     * Returns null when the broadcast started no activity, which nothingShownWhenTurnedOffOrPaused
     * relies on. Otherwise it builds lk from the very intent that was started, so it sees the same
     * extras.
     */
    lk screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(700);
        // The started activity is only recorded by Robolectric, which is why it has to be built
        // explicitly.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null)
            return null;
        lk l = Robolectric.buildActivity(lk.class, started).setup().get();
        run(700);
        return l;
    }

    void pref(String key, boolean on) {
        // commit writes synchronously, so the next broadcast or screen reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
    }

    /**
     * Sends a down event, two moves and an up event along y=50 at 10 ms steps, so the view sees a
     * horizontal drag from 'from' to 'to'. For example, 250 to 20 is a leftward drag.
     */
    void swipe(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, 50, 0));
    }

    @Test
    public void screenOffWhilePlayingShowsTheSongOnce() throws Exception {
        File art = new File(mHandler.getAlbumBaseDir(app) + service().aid); // as the scan stores a song's art
        art.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(art)) {
            // A 20x10 PNG lets the test recognise the shown bitmap by its width of 20.
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        lk l = screenOff();
        Media.idle(500);
        assertEquals("Alpha", l.songName.getText().toString());
        assertEquals("Band A", l.songArtist.getText().toString());
        ImageView shown = (ImageView) l.albumView.getCurrentView();
        assertEquals(20, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, lk.class), 0);
        // The manifest declares lk as singleInstance, and the test reads that back from the
        // package manager.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_INSTANCE, info.launchMode);
    }

    @Test
    public void nothingShownWhenTurnedOffOrPaused() {
        pref("customLockScreen", false);
        // Each preference change is followed by ACTION_LOCKSCREENREG to the service before
        // screen-off is tried.
        send(MuService.ACTION_LOCKSCREENREG);
        assertNull(screenOff());
        pref("customLockScreen", true);
        send(MuService.ACTION_LOCKSCREENREG);
        // With the preference back on, pausing playback is the only change, and after it
        // screen-off starts nothing.
        send(MuService.ACTION_PLAYPAUSE);
        assertFalse(service().playing);
        assertNull(screenOff());
    }

    @Test
    public void buttonsReachTheServiceAndTheScreenFollows() {
        lk l = screenOff();
        l.nextSong.performClick();
        // run(700) delivers the click's intent through Phone.pump and lets the screen's update
        // post before the name is read.
        run(700);
        assertEquals("Beta", l.songName.getText().toString());
        l.prevSong.performClick();
        run(700);
        assertEquals("Alpha", l.songName.getText().toString());
        l.shuffleSongs.performClick();
        run(700);
        l.repeatSongs.performClick();
        run(700);
        // A single shuffle click sets service().shuffle to 1, and a single repeat click from the
        // starting state gives the repeat-single icon.
        assertEquals(1, service().shuffle);
        assertEquals(R.drawable.shuffleon, shadowOf(l.shuffleSongs.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.repeatsingle, shadowOf(l.repeatSongs.getDrawable()).getCreatedFromResId());
        l.playpauseSong.performClick();
        run(700);
        assertFalse(service().playing);
        // Icons are compared by the resource id each drawable was created from. After pausing, the
        // button shows plpau.
        assertEquals(R.drawable.plpau, shadowOf(l.playpauseSong.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void seekBarFollowsTheServiceAndSeeks() {
        lk l = screenOff();
        l.seekBar.setProgress(50);
        // setProgress alone does not seek. Calling the listener's onStopTrackingTouch, as a
        // finished drag does, makes the seek happen.
        shadowOf(l.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(l.seekBar);
        run(1200);
        double at = service().getCurrentDuration();
        // Progress 50 lands near 60 s of the 120 s song. After 1.2 s more of play, the service
        // reports between 60 and 70.
        assertTrue("at " + at, at >= 60 && at <= 70);
        assertTrue(l.seekBar.getProgress() >= 50 && l.currentDurView.getText().toString().startsWith("1:0"));
        // 2:00 is each file's 120 seconds, shown as minutes and seconds.
        assertEquals("2:00", l.totalDurView.getText().toString());
    }

    @Test
    public void swipeOnTheArtSkipsWhenTheGestureIsOn() {
        lk l = screenOff();
        // A leftward drag from 250 to 20 skips to Beta. Once the gesture preference is off, a
        // rightward drag leaves Beta showing.
        swipe(l.albumView, 250, 20);
        run(700);
        assertEquals("Beta", l.songName.getText().toString());
        pref("lockScreenSongChangeGesture", false);
        swipe(l.albumView, 20, 250);
        run(700);
        assertEquals("Beta", l.songName.getText().toString());
    }

    @Test
    public void slidingTheUnlockControlClosesItBackDoesNot() {
        lk l = screenOff();
        // Back does not finish the screen, but the unlock drag does.
        l.onBackPressed();
        assertFalse(l.isFinishing());
        // The drag starts 5 px past the slider's getLeft() and ends at x 0.
        swipe(l.unlockSliderView, l.unlockSliderView.getLeft() + 5, 0);
        assertTrue(l.isFinishing());
    }

    @Test
    public void preferencesChangeWhatItShows() {
        lk l = screenOff();
        int flags = l.getWindow().getAttributes().flags;
        // Only the two flag bits are compared. By default FLAG_DISMISS_KEYGUARD is set and
        // FLAG_FULLSCREEN is not.
        assertEquals(FLAG_DISMISS_KEYGUARD, flags & (FLAG_FULLSCREEN | FLAG_DISMISS_KEYGUARD));
        assertEquals(View.VISIBLE, l.repshufbar.getVisibility());
        assertEquals(View.VISIBLE, l.seekBar.getVisibility());
        // The first screen is finished before the preferences change, and a second screen-off
        // builds another.
        l.finish();
        pref("enableFullLockScreen", true);
        pref("direct_unlock", false);
        pref("showLockScreenRepeatShuffle", false);
        pref("showSeekBarLockscreen", false);
        l = screenOff();
        assertEquals(FLAG_FULLSCREEN, l.getWindow().getAttributes().flags & (FLAG_FULLSCREEN | FLAG_DISMISS_KEYGUARD));
        // After the four preference changes, the bars are INVISIBLE rather than GONE, so they keep
        // their layout space.
        assertEquals(View.INVISIBLE, l.repshufbar.getVisibility());
        assertEquals(View.INVISIBLE, l.seekBar.getVisibility());
    }
}
