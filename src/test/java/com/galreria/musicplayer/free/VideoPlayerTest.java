/*
 * Robolectric tests of VideoPlayer opened by a VIEW intent for a video. They cover title and
 * length, the progress ticker and seek bar, tap to pause, held jump buttons, drag gestures for
 * seek, volume and brightness, scale and lock, the surface lifecycle, content addresses without a
 * path, and a missing storage permission. open() registers a 60 s length with the shadow
 * MediaPlayer and captures the player the activity creates into mp. It then builds the activity
 * and fires surfaceCreated as a shown window would. idle() advances the main looper's clock so the
 * activity's posted work runs, and touch() dispatches one motion event.
 */
package com.galreria.musicplayer.free;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Initialised per test instance, after the runner has set up the application.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the create listener, so it is the player the activity made, not one the test built.
     */
    MediaPlayer mp;

    /** Sends the VIEW intent for a 60 s video (known to the shadow MediaPlayer) and creates the surface, as the phone does. */
    VideoPlayer open(boolean granted) {
        if (granted)
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Movies/Holiday clip.mp4"));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
        // The manifest must route a file video VIEW intent to VideoPlayer, as the phone would
        // resolve it.
        assertEquals(VideoPlayer.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The duration is 60000 ms with a preparation delay of 0, so the player is prepared as
        // soon as it is asked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mp = player);
        VideoPlayer a = Robolectric.buildActivity(VideoPlayer.class, view).setup().get();
        SurfaceView surface = (SurfaceView) a.findViewById(R.id.surfaceViewFrame);
        // The fake holder never calls its callbacks itself, so the test fires surfaceCreated as
        // the window showing would.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());
        // idle(0) runs work already due without moving the clock, so playback has started but not
        // advanced.
        idle(0);
        return a;
    }

    static void idle(long ms) {
        // idleFor moves the looper's clock and runs every task that falls due up to then,
        // including repeated ticker posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same uptime; the event is recycled after dispatch since
        // dispatch has finished with it.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static String text(VideoPlayer a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleAndLengthPlaysAndClosesAtTheEnd() {
        Intent content = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/video/media/7"), "video/mp4");
        // A content address must resolve to the same activity as a file path.
        assertEquals(VideoPlayer.class.getName(), app.getPackageManager().resolveActivity(content, 0).activityInfo.name);
        VideoPlayer a = open(true);
        assertEquals("Holiday clip", text(a, R.id.titleView));
        // 60000 ms is shown as minutes and seconds, "1:00".
        assertEquals("1:00", text(a, R.id.totalDurView));
        assertTrue(mp.isPlaying());
        idle(15500);
        // After 15500 ms the position shows as "0:15", and the bar reads 15500 * 100 / 60000 =
        // 25.8, truncated to 25.
        assertEquals("0:15", text(a, R.id.currentDurView));
        assertEquals(25, ((SeekBar) a.findViewById(R.id.seekBar)).getProgress());
        assertFalse(a.isFinishing());
        // The clock reaches 60500 ms, past the 60 s end, and completion is expected to finish the
        // activity.
        idle(45000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void tapPausesAndPlaysSeekBarSeeksAndHeldButtonsJump() {
        VideoPlayer a = open(true);
        idle(10000);
        a.findViewById(R.id.surfaceViewFrame).performClick();
        assertFalse(mp.isPlaying());
        View rewind = a.findViewById(R.id.rewindView), forward = a.findViewById(R.id.forwardView);
        // While paused, only the held buttons move the position: 10000 - 5000 = 5000 after a 600
        // ms rewind hold, then 5000 + 30000 = 35000 after a 1600 ms forward hold.
        touch(rewind, MotionEvent.ACTION_DOWN, 1, 1);
        idle(600);
        touch(rewind, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(5000, mp.getCurrentPosition());
        touch(forward, MotionEvent.ACTION_DOWN, 1, 1);
        idle(1600);
        touch(forward, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(35000, mp.getCurrentPosition());
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar);
        // The listener is called directly with fromUser true, as a user drag would; 50 of 100 on a
        // 60 s video is 30000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        idle(0);
        assertEquals(30000, mp.getCurrentPosition());
        a.findViewById(R.id.playPauseView).performClick();
        assertTrue(mp.isPlaying());
    }

    @Test
    public void dragsSeekAndSetVolumeAndBrightness() {
        VideoPlayer a = open(true);
        // Playback is paused first so the position changes only through the seek drag.
        a.findViewById(R.id.playPauseView).performClick();
        View g = a.findViewById(R.id.GestureControllerView);
        // The step is a quarter of two thirds of the height, with the height truncated to an int;
        // a height of 800 gives 533 / 4 = 133.25 px.
        float w = g.getWidth(), h = g.getHeight(), step = (int) h * 2 / 3 / 4f;
        touch(g, MotionEvent.ACTION_DOWN, w / 4, h / 2);
        // A horizontal move of an eighth of the width previews "0:30" but leaves the player at 0
        // until the finger lifts.
        touch(g, MotionEvent.ACTION_MOVE, w / 4 + w / 8, h / 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.seekDurView).getVisibility());
        assertEquals("0:30", text(a, R.id.seekDurView));
        assertEquals(0, mp.getCurrentPosition());
        touch(g, MotionEvent.ACTION_UP, w / 4 + w / 8, h / 2);
        idle(0);
        assertEquals(30000, mp.getCurrentPosition());

        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        int before = ((ProgressBar) a.findViewById(R.id.VolumeBar)).getProgress();
        touch(g, MotionEvent.ACTION_DOWN, w * 3 / 4, h / 2);
        // Two steps up on the right half make half of the two-thirds span and raise the volume bar
        // by 50.
        touch(g, MotionEvent.ACTION_MOVE, w * 3 / 4, h / 2 - step);
        touch(g, MotionEvent.ACTION_MOVE, w * 3 / 4, h / 2 - 2 * step);
        assertEquals(View.VISIBLE, a.findViewById(R.id.volumeLayout).getVisibility());
        assertEquals(before + 50, ((ProgressBar) a.findViewById(R.id.VolumeBar)).getProgress());
        // The stream volume is the bar's percent of 15, rounded: a bar going from 0 to 50 gives
        // round(7.5) = 8.
        assertEquals(Math.round(15 * (before + 50) / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(g, MotionEvent.ACTION_UP, w * 3 / 4, h / 2 - 2 * step);

        touch(g, MotionEvent.ACTION_DOWN, w / 4, h / 2);
        // On the left half, one step up is expected to set the window brightness to 0.25.
        touch(g, MotionEvent.ACTION_MOVE, w / 4, h / 2 - step);
        assertEquals(View.VISIBLE, a.findViewById(R.id.brightnessLayout).getVisibility());
        assertEquals(0.25f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        touch(g, MotionEvent.ACTION_UP, w / 4, h / 2 - step);
    }

    @Test
    public void slowDragsUpAndDownMoveTheVolumeByTheirLength() {
        VideoPlayer a = open(true);
        View g = a.findViewById(R.id.GestureControllerView);
        ProgressBar bar = (ProgressBar) a.findViewById(R.id.VolumeBar);
        // The span uses int arithmetic: a height of 800 gives 533.
        float w = g.getWidth(), y = g.getHeight() / 2, space = g.getHeight() * 2 / 3;
        int before = bar.getProgress();
        touch(g, MotionEvent.ACTION_DOWN, w * 3 / 4, y);
        // Sixty 2 px moves make 120 px up, so the bar must rise by 12000 / 533 = 22. Each single
        // move is worth only 0.375, so the volume must follow the drag's total length rather than
        // sum truncated per-move steps.
        for (int i = 0; i < 60; i++)
            touch(g, MotionEvent.ACTION_MOVE, w * 3 / 4, y -= 2);
        assertEquals(before + (int) (12000 / space), bar.getProgress());
        for (int i = 0; i < 30; i++)
            touch(g, MotionEvent.ACTION_MOVE, w * 3 / 4, y += 2);
        assertEquals(before + (int) (6000 / space), bar.getProgress());
        touch(g, MotionEvent.ACTION_UP, w * 3 / 4, y);
    }

    @Test
    public void scaleTogglesAndLockBlocksTapsScaleAndBack() {
        VideoPlayer a = open(true);
        ViewGroup row = (ViewGroup) a.findViewById(R.id.forwardView).getParent();
        // The scale button is found as the last child of the row holding the forward button.
        View scale = row.getChildAt(row.getChildCount() - 1), lock = a.findViewById(R.id.lockView);
        scale.performClick();
        assertTrue(a.scaleCropping);
        scale.performClick();
        assertFalse(a.scaleCropping);

        lock.performClick();
        // Locking fixes the orientation to sensor portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        // While locked, the tap, the scale button and back are all expected to do nothing:
        // playback continues, cropping stays off and the activity stays open.
        a.findViewById(R.id.surfaceViewFrame).performClick();
        scale.performClick();
        a.onBackPressed();
        assertTrue(mp.isPlaying());
        assertFalse(a.scaleCropping);
        assertFalse(a.isFinishing());
        // A second click on lock unlocks, so back then finishes the activity.
        lock.performClick();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void leavingStopsTheTickerAndComingBackStartsIt() {
        VideoPlayer a = open(true);
        SurfaceView surface = (SurfaceView) a.findViewById(R.id.surfaceViewFrame);
        idle(2000);
        // surfaceDestroyed stands in for leaving the screen and must remove the pending ticker
        // from the activity's handler.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceDestroyed(surface.getHolder());
        assertFalse(a.handler.hasCallbacks(a.progressRunnable));
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());
        assertTrue(a.handler.hasCallbacks(a.progressRunnable));
    }

    /** A provider that, like a file-sharing app's, answers a query without a path column. */
    public static class NoPath extends ContentProvider {
        /**
         * Static so the test can check that the cursor the activity received was closed.
         */
        static MatrixCursor cursor;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only a display name column is offered, with no path column, as some sharing apps
            // answer.
            cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"Holiday clip.mp4"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contentAddressWithoutAPathKeepsTheAddress() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering the provider under this authority makes the content address below resolve to
        // it.
        Robolectric.setupContentProvider(NoPath.class, "shared.files");
        Uri uri = Uri.parse("content://shared.files/Holiday%20clip.mp4");
        VideoPlayer a = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")).setup().get();
        // With no path to read, the activity keeps the content address exactly as given.
        assertEquals(uri.toString(), a.video_uri);
        assertTrue(NoPath.cursor.isClosed());
    }

    @Test
    public void withoutStoragePermissionItSaysSoAndCloses() {
        // open(false) grants no storage permission, so the activity is expected to show the denial
        // toast and finish.
        VideoPlayer a = open(false);
        assertEquals(app.getString(R.string.VideoReadwritePermissionDenied), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
