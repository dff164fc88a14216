/*
 * Drives playback end to end under Robolectric against a three-song library: Alpha and Gamma last
 * 3 seconds and Beta 60. The library is read back sorted by title, so indices 0, 1 and 2 are
 * Alpha, Beta and Gamma. Each test starts playback through play or the UI, then steers the service
 * with taps, broadcasts, service actions or direct calls. It checks the service's shared state
 * (songList, position, playing, repeat, shuffle, channel handles) or the library's columns. The
 * statically imported run, send, service and stop helpers drive the clock and the service, and end
 * stops the service so no state carries into the next test.
 */
package com.galreria.musicplayer.free;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galreria.musicplayer.free.cp.crqcp;
import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.mHandler;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.galreria.musicplayer.free.MuService.*;
import static com.galreria.musicplayer.free.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Library rows as MainActivity.songsOf builds them; play hands this list to the service.
     */
    ArrayList<Song> songs;

    @Before
    public void library() throws Exception {
        // The permission comes first, then the files, then the scan; the query below only sees
        // rows the scan wrote. The second argument is the length in seconds, as Beta's 60 later
        // shows as 1:00.
        Media.grant();
        Media.song("a.wav", 3, "Alpha", "Ann", "One", "Rock");
        Media.song("b.wav", 60, "Beta", "Bob", "One", "Rock");
        Media.song("c.wav", 3, "Gamma", "Cy", "One", "Rock");
        Media.scan(app);
        // Sorted by title, so index 0 is Alpha, 1 Beta and 2 Gamma; every position used below
        // relies on this order.
        songs = MainActivity.songsOf(app.getContentResolver().query(sncp.MEDIA_CONTENT_URI, null, null, null, "title"));
    }

    @After
    public void end() {
        stop();
    }

    void until(BooleanSupplier done) {
        // Runs the clock in 50 ms slices for at most 6000 ms of wall time; on timeout it returns
        // quietly and the assertion that follows reports the failure.
        for (long end = System.currentTimeMillis() + 6000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            run(50);
    }

    void tap(View v) {
        v.performClick();
        // The 700 ms run lets debounced and posted work land before the next assertion reads
        // state.
        run(700);
    }

    void broadcast(Intent i) {
        // Receivers only act as the following 700 ms run drains the queues.
        app.sendBroadcast(i);
        run(700);
    }

    /** Plays the library from position as a row's menu does; the service already runs, as in the app. */
    void play(int position) {
        send(ACTION_REF);
        new mHandler(app).startPlayback(position, songs);
        run(700);
    }

    String title() {
        // Reads the current song straight from the service's queue, so it follows position changes
        // before any screen updates.
        return service().songList.get(service().position).getTitle();
    }

    String library(String title, String column) {
        // Looks the song up by title; moveToFirst is unchecked, so a missing title fails in
        // getString, while a column not yet written comes back null, which the end-of-song test
        // polls for.
        try (Cursor c = app.getContentResolver().query(sncp.MEDIA_CONTENT_URI, null, "title=?", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(column));
        }
    }

    @Test
    public void aTapOnASongPlaysItAndPlayerShowsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.updateSongsList();
        run(600); // the scan's queue update reaches the service before the user taps a song
        // Item 1 of the title-sorted list is Beta, the 60-second song, so it is still playing
        // after the 2200 ms run.
        main.lists[0].performItemClick(null, 1, 0);
        pump();
        // The Player is built from the intent the tap started, as the system would launch it.
        Player p = Robolectric.buildActivity(Player.class, shadowOf(app).getNextStartedActivity()).setup().get();
        run(2200);
        assertTrue(service().playing);
        assertEquals("Beta Bob 1:00", p.songName.getText() + " " + p.songArtist.getText() + " " + p.totalDurView.getText());
        assertTrue(p.seekBar.getProgress() > 0);
    }

    @Test
    public void playerButtonsSkipPauseRepeatShuffleSeekAndPage() {
        play(1);
        Player p = Robolectric.buildActivity(Player.class, new Intent(app, Player.class).putExtra("position", 1)).setup().get();
        run(700);
        // The mixer handle of Beta's stream, kept so the check below can show that skipping frees
        // it.
        int tempo = service().mixerTempo;
        p.nextSong.performClick();
        tap(p.nextSong); // a second click within 350 ms is dropped
        assertEquals("Gamma", title());
        assertFalse(BASS.BASS_ChannelGetInfo(tempo, new BASS.BASS_CHANNELINFO())); // the last song's stream is freed
        // From Gamma, next wraps to Alpha at the queue's end, and two prev taps then walk back
        // through Gamma to Beta.
        tap(p.nextSong);
        assertEquals("Alpha", title());
        tap(p.prevSong);
        assertEquals("Gamma", p.songName.getText().toString());
        tap(p.prevSong);
        tap(p.playpauseSong);
        assertFalse(service().playing);
        tap(p.playpauseSong);
        assertTrue(service().playing);
        // Each tap moves repeat through 1, 2, 0; the check joins toast text and mode, e.g. the
        // third tap expects "Repeat is off" followed by 3 % 3 = 0.
        String[] toasts = {"Repeat current song", "Repeat all songs", "Repeat is off"};
        for (int r = 1; r <= 3; r++) {
            tap(p.repeatSongs);
            assertEquals(toasts[r - 1] + r % 3, ShadowToast.getTextOfLatestToast() + service().repeat);
        }
        tap(p.shuffleSongs); // shuffling widens the debounce window by up to 600 ms
        run(300);
        // Shuffling on keeps Beta current and only sets the flag; turning it off leaves Beta at
        // its library index 1.
        assertEquals("Beta1", title() + service().shuffle);
        tap(p.shuffleSongs);
        run(300);
        assertEquals("Beta0", title() + service().shuffle);
        assertEquals(1, service().position);
        // Progress 50 on the 60-second Beta is expected to seek to about second 30, half its
        // length; the listener is called by hand because setProgress does not call
        // onStopTrackingTouch.
        p.seekBar.setProgress(50);
        shadowOf(p.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(p.seekBar);
        assertEquals(30, service().getCurrentDuration(), 1);
        tap(p.favButton);
        assertEquals("1", library("Beta", "favorite"));
        // Paging to item 2 switches playback to index 2, Gamma.
        p.pager.setCurrentItem(2);
        run(700);
        assertEquals("Gamma", title());
        // Queue row 0 is Alpha; the 300 ms run lets the player's title catch up.
        p.queueView.performItemClick(null, 0, 0);
        run(300);
        assertEquals("Alpha", p.songName.getText().toString());
    }

    @Test
    public void theEndOfASongCountsItAndPlaysTheNext() {
        // Alpha lasts 3 seconds, so its end falls well inside the 6-second wait and playback moves
        // on to index 1.
        play(0);
        until(() -> service().position == 1);
        assertTrue(service().playing);
        until(() -> library("Alpha", "count") != null); // the count is written in the background
        assertEquals("1", library("Alpha", "count"));
        assertNotNull(library("Alpha", "last_played"));
    }

    @Test
    public void aQueueReloadAsASongEndsStillPlaysTheNext() throws Exception {
        play(0);
        CountDownLatch ended = new CountDownLatch(1);
        // Swaps in a queue that forces the reload and the song's end to overlap. The reload's
        // first added row blocks for up to 4 s until code on the BASS clock thread has asked the
        // list its size as the song ends.
        service().songList = new ArrayList<Song>(service().songList) {
            @Override
            public int size() {
                if (Thread.currentThread().getName().equals("BASS clock"))
                    ended.countDown(); // the song's end picks the next song
                return super.size();
            }

            @Override
            public boolean add(Song song) { // the reload waits after its first row for the song's end
                boolean added = super.add(song);
                try {
                    if (super.size() == 1)
                        ended.await(4, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return added;
            }
        };
        new mHandler(app).updateSongLists(); // as after a favourite or a delete
        // Despite the overlap, the end must have picked Beta, the queue must hold all three rows,
        // and the channel must be a live stream.
        until(() -> "Beta".equals(title()));
        assertEquals(3, service().songList.size());
        assertEquals("Beta", title());
        assertTrue(BASS.BASS_ChannelGetInfo(service().chan, new BASS.BASS_CHANNELINFO()));
    }

    @Test
    public void repeatOneReplaysRepeatAllWrapsAndTheQueueStopsAfterItsLastSong() {
        // Gamma is the 3-second last song, so each repeat mode shows within one wait.
        play(2);
        send(ACTION_REPEAT);
        // A replay opens a new channel, so a changed handle with Gamma still current shows that
        // repeat one worked.
        int chan = service().chan;
        until(() -> service().chan != chan);
        assertEquals("Gamma", title());
        send(ACTION_REPEAT);
        // Repeat all wraps from the last song to index 0 instead of stopping.
        until(() -> service().position == 0);
        assertTrue(service().playing);
        // The third press turns repeat off, following the 1, 2, 0 cycle; the queue is then
        // expected to stop and rest at position 0.
        send(ACTION_REPEAT);
        send(ACTION_PREV);
        until(() -> !service().playing);
        assertEquals(0, service().position);
    }

    @Test
    public void removingFromTheQueueKeepsItsLastSong() {
        play(1);
        // Removing Gamma and then Alpha shifts Beta from index 1 to 0, and the current song
        // follows it; a further remove(0) is refused because Beta is the only song left.
        service().remove(2);
        service().remove(0);
        assertEquals("Beta", title());
        service().remove(0);
        assertEquals(1, service().songList.size());
        assertEquals("Beta", title());
    }

    @Test
    public void theQueueComesBackAfterTheServiceIsRecreated() {
        play(1);
        try (Cursor c = app.getContentResolver().query(crqcp.CONTENT_URI, null, null, null, null)) {
            // The queue is also stored through the crqcp provider, one row per song.
            assertEquals(3, c.getCount()); // the stored queue, as its provider gives it
        }
        stop();
        // After stop, a headset play action recreates the service, which is expected to reload the
        // three stored rows and resume Beta.
        send(ACTION_HEADPLAY);
        assertEquals(3, service().songList.size());
        assertEquals("Beta", title());
        assertTrue(service().playing);
    }

    @Test
    public void theNotificationShowsTheSongAndItsButtonsWork() {
        play(1);
        // The foreground notification's RemoteViews are inflated into a throwaway layout so their
        // texts can be read and their buttons clicked.
        View v = shadowOf(service()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("Beta", ((TextView) v.findViewById(R.id.songName)).getText().toString());
        assertEquals("Bob", ((TextView) v.findViewById(R.id.songArtist)).getText().toString());
        // Pause leaves the song loaded, next moves from Beta to Gamma, and stop ends with the
        // service no longer initialized.
        tap(v.findViewById(R.id.pausem));
        assertFalse(service().playing);
        tap(v.findViewById(R.id.notinx));
        assertEquals("Gamma", title());
        tap(v.findViewById(R.id.stopm));
        assertFalse(service().initialized);
    }

    static Intent key(int code) {
        // Wraps only the key-up event of the given code in a media button intent.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void mediaButtonsNoisyAudioAndHeadsets() {
        play(1);
        broadcast(key(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("Gamma", title());
        // Becoming noisy pauses playback; the next play/pause key resumes it.
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(service().playing);
        broadcast(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(service().playing);
        send(ACTION_STOP);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_headset", true).putBoolean("start_bluetooth", true).commit();
        // ACTION_REGISTERINTENTS is sent after both preferences are committed, so plugging a
        // headset in (state 1) is expected to start playback from stopped.
        send(ACTION_REGISTERINTENTS);
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(service().playing);
        String[] extras = {"android.bluetooth.headset.extra.STATE", "android.bluetooth.profile.extra.STATE"};
        for (int i = 0; i < 2; i++) { // the legacy headset action, then the profile one: connecting 1, connected 2
            // For each of the two actions, with its own extra key, state 0 pauses, and walking
            // through 1 and then 2 resumes.
            broadcast(new Intent(nHandler.HEADPHONE_ACTIONS[i]).putExtra(extras[i], 0));
            assertFalse(service().playing);
            broadcast(new Intent(nHandler.HEADPHONE_ACTIONS[i]).putExtra(extras[i], 1));
            broadcast(new Intent(nHandler.HEADPHONE_ACTIONS[i]).putExtra(extras[i], 2));
            assertTrue(service().playing);
        }
    }

    @Test
    public void audioFocusLossPausesAndATransientLossResumesOnGain() {
        play(1);
        // The listener from the last focus request, called directly in place of the system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // Only index 1 expects playing: a gain after a transient loss resumes, while a gain after
        // a permanent loss leaves playback paused.
        int[] changes = {AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_GAIN};
        for (int i = 0; i < changes.length; i++) {
            focus.onAudioFocusChange(changes[i]);
            run(700);
            assertEquals(i == 1, service().playing);
        }
    }

    /** A float the audio engine keeps: an effect's parameter, or (params null) a channel's attribute. */
    static float kept(int handle, Object params, Object key) throws Exception {
        if (params != null) {
            // BASS_FXGetParameters fills params, whose public field named by key is then read by
            // reflection.
            BASS.BASS_FXGetParameters(handle, params);
            return params.getClass().getField((String) key).getFloat(params);
        }
        // A channel attribute is read from the private static channels map of the BASS class,
        // keyed by handle, and then from that entry's attribs map; an unknown handle makes chan
        // null and the next line throw.
        Field channels = BASS.class.getDeclaredField("channels");
        channels.setAccessible(true);
        Object chan = ((Map<?, ?>) channels.get(null)).get(handle);
        Field attribs = chan.getClass().getDeclaredField("attribs");
        attribs.setAccessible(true);
        return ((Map<?, Float>) attribs.get(chan)).get(key);
    }

    @Test
    public void theBoundServiceSetsEffectsAndASleepTimer() throws Exception {
        play(1);
        // The effect settings are committed before the calls below, so toggling each effect starts
        // from these values.
        app.getSharedPreferences("cinf", Context.MODE_PRIVATE).edit().putBoolean("eq", true).putString("currentPresVal", "46,1,2,3,4,5,6,7,8,9,10")
                .putBoolean("reverb", true).putInt("fReverb", 100).putBoolean("zBass", true).putInt("fZBass", 30)
                .putBoolean("zTreble", true).putInt("fZTreble", 30).commit();
        // Every setter runs before any check, so the checks read the final engine state;
        // changeTempoPitch comes after setTempo, and the tempo of 25 and pitch of 2 read back are
        // what follows its call.
        service().toggleEQ(true);
        service().updateFX(3, -4f);
        service().updatePreAmp(45);
        service().reverbToggle(true);
        service().setTempo(1.25f);
        service().setPan(50);
        service().changeTempoPitch(60, 100);
        service().zToggle(0);
        // The band is chosen before the read because BASS_FXGetParameters on a peaking EQ returns
        // the band named in lBand.
        BASS_FX.BASS_BFX_PEAKEQ band = new BASS_FX.BASS_BFX_PEAKEQ();
        band.lBand = 3;
        assertEquals(-4f, kept(service().eqFx, band, "fGain"), 0);
        assertEquals(0.5f, kept(service().preampFx, new BASS_FX.BASS_BFX_VOLUME(), "fVolume"), 0.001);
        assertEquals(0f, kept(service().reverbFx, new BASS.BASS_DX8_REVERB(), "fReverbMix"), 0.001);
        assertEquals(25f, kept(service().mixerTempo, null, BASS_FX.BASS_ATTRIB_TEMPO), 0.001);
        assertEquals(2f, kept(service().mixerTempo, null, BASS_FX.BASS_ATTRIB_TEMPO_PITCH), 0.001);
        assertEquals(0.5f, kept(service().chan, null, BASS.BASS_ATTRIB_PAN), 0.001);
        assertEquals(BASS_FX.BASS_BFX_BQF_LOWSHELF, kept(service().biQuadBass, new BASS_FX.BASS_BFX_BQF(), "lFilter"), 0);
        assertEquals(BASS_FX.BASS_BFX_BQF_HIGHSHELF, kept(service().biQuadTreble, new BASS_FX.BASS_BFX_BQF(), "lFilter"), 0);
        // Turning the equalizer off is expected to free both the EQ and the preamp effects, so
        // reading their parameters fails.
        service().toggleEQ(false);
        assertFalse(BASS.BASS_FXGetParameters(service().eqFx, band));
        assertFalse(BASS.BASS_FXGetParameters(service().preampFx, new BASS_FX.BASS_BFX_VOLUME()));
        // The timer is checked as pending, then given 1500 ms to fire, after which playback has
        // stopped and the time reads -1.
        service().setSleepTimer(0, 0, 1);
        assertTrue(service().getTimerTime() >= 0);
        run(1500);
        assertFalse(service().playing);
        assertEquals(-1, service().getTimerTime());
    }
}
