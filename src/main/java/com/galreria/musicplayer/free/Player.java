/*
 * Keeps the now-playing screen in step with MuService. Each "SongInfo" broadcast updates the
 * title, durations, play state and mode icons, then updateQueue copies the bound service's queue
 * into songs, which the pager and queue list share. Taps on the pager, queue or favourite button,
 * and seek drags, go back to the service through startService intents or the binder. Until the
 * first broadcast arrives, the screen shows the state saved in the "cinf" preferences. A handler
 * runnable polls the service each second for the playback position while the screen is resumed and
 * bound.
 */
package com.galreria.musicplayer.free;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galreria.musicplayer.free.animations.DefaultTransformer;
import com.galreria.musicplayer.free.util.Utilities;
import com.galreria.musicplayer.free.util.mHandler;
import com.galreria.musicplayer.free.view.pgadap;
import com.galreria.musicplayer.free.view.vvp;

import java.util.ArrayList;

/**
 * Now-playing screen. Like lk, it mirrors the "SongInfo" broadcast, reads the queue and position
 * from the bound service and sends control actions back to it.
 */
public class Player extends AppCompatActivity {
    String songNameString;
    String songArtistString;
    /**
     * 1 means shuffle on, as refreshRepeatshuffle shows.
     */
    int shuffle;
    /**
     * 0 means no repeat, 1 repeats one song and 2 repeats all; other values leave the icon as it
     * is.
     */
    int repeat;
    /**
     * Index of the current song in songs; every reader checks its range because songs may still be
     * empty.
     */
    int position;
    SeekBar seekBar;
    MuService mServer;
    boolean mBounded;
    TextView songName, songArtist, totalDurView, currentDurView;
    ImageButton prevSong, nextSong, repeatSongs, shuffleSongs, playpauseSong, favButton;
    vvp pager;
    pgadap pagerAdapter;
    ListView queueView;
    curQvadap queueAdapter;
    /** Player's own copy of the service queue, refreshed when the service's list changes */
    ArrayList<Song> songs = new ArrayList<Song>();
    /**
     * True while updateQueue moves the pager, so onPageSelected does not send those moves back to
     * the service as song changes.
     */
    boolean refreshing = false;
    Context context;
    mHandler handler;
    Utilities util = new Utilities();
    /**
     * Milliseconds, as passed to milliSecondsToTimer.
     */
    Double totalDur = 0.0;
    Boolean playing = false;
    double currentDur = 0.0;
    int refreshInterval = 1000;

    Handler seekHandler = new Handler();
    /**
     * Reposts itself every refreshInterval ms whether or not it updated anything; onResume starts
     * it and onStop removes it.
     */
    Runnable skRunnable = new Runnable() {
        @Override
        public void run() {
            if (totalDur != null && playing && mServer != null) {
                // The service returns seconds, so 12.5 becomes 12500 ms.
                currentDur = mServer.getCurrentDuration() * 1000;
                seekBar.setProgress(util.getProgressPercentage(currentDur, totalDur));
                currentDurView.setText(util.milliSecondsToTimer(currentDur));
            }
            seekHandler.postDelayed(skRunnable, refreshInterval);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        context = this;
        handler = new mHandler(this);

        songName = (TextView)findViewById(R.id.songName);
        songArtist = (TextView)findViewById(R.id.songArtist);
        totalDurView = (TextView)findViewById(R.id.totalDur);
        currentDurView = (TextView)findViewById(R.id.currentDur);
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        prevSong = (ImageButton)findViewById(R.id.prevSong);
        nextSong = (ImageButton)findViewById(R.id.nextSong);
        shuffleSongs = (ImageButton)findViewById(R.id.shuffle);
        repeatSongs = (ImageButton)findViewById(R.id.repeat);
        playpauseSong = (ImageButton)findViewById(R.id.playpause);
        favButton = (ImageButton)findViewById(R.id.fav);

        prevSong.setOnClickListener(new ActionClick(MuService.ACTION_PREV));
        nextSong.setOnClickListener(new ActionClick(MuService.ACTION_NEXT));
        shuffleSongs.setOnClickListener(new ActionClick(MuService.ACTION_SHUFFLE));
        repeatSongs.setOnClickListener(new ActionClick(MuService.ACTION_REPEAT));
        playpauseSong.setOnClickListener(new ActionClick(MuService.ACTION_PLAYPAUSE));

        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps before the queue has loaded or when the position is out of range.
                if (position < 0 || position >= songs.size())
                    return;
                Song song = songs.get(position);
                ArrayList<Song> list = new ArrayList<Song>();
                list.add(song);
                // Changes the stored favourite through the handler and also the local copy, so
                // favRefresh shows the new state without waiting for a queue reload.
                if (song.isFavourite()) {
                    handler.removeFavorites(list);
                    song.setFavorite(0);
                } else {
                    handler.addToFavorite(list);
                    song.setFavorite(1);
                }
                favRefresh();
            }
        });

        // The saved state fills the screen until the first broadcast; a song tap passes its
        // position.
        getSavedInfo();
        // A tapped song's position, if given, replaces the saved one.
        position = getIntent().getIntExtra("position", position);

        pager = (vvp)findViewById(R.id.pager);
        // The pager and queue adapters share the songs list object, so updateQueue's in-place
        // changes reach both once notified.
        pagerAdapter = new pgadap(this, songs);
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new DefaultTransformer());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // Only a page other than the current song is played; the pages set from the
                // service's state are skipped.
                if (!refreshing && page != position)
                    changePosition(page);
            }
        });

        queueView = (ListView)findViewById(R.id.queue);
        queueAdapter = new curQvadap(songs, this);
        queueView.setAdapter(queueAdapter);
        queueView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                changePosition(i);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the label, turning the bar's progress into ms of totalDur;
                // the seek itself waits for the drop.
                if (fromUser) {
                    currentDur = util.progressToTimer(progress, totalDur);
                    currentDurView.setText(util.milliSecondsToTimer(currentDur));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // mServer is null while unbound; the try keeps a drop in that state from stopping
                // the screen.
                try {
                    mServer.changeSeek(seekBar.getProgress());
                } catch (Exception e) {}
            }
        });

        refreshRepeatshuffle();
        updateViews();

        // The receiver lives from onCreate to onDestroy, so broadcasts still update the views
        // while the screen is stopped.
        registerReceiver(mMessageReceiver, new IntentFilter("SongInfo"));
        Intent intent = new Intent(MuService.ACTION_REF);
        intent.setPackage("com.galreria.musicplayer.free");
        startService(intent);
    }

    /** Sends one MuService action, with the package set as lk does */
    class ActionClick implements View.OnClickListener {
        String action;

        ActionClick(String action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(action);
            intent.setPackage("com.galreria.musicplayer.free");
            context.startService(intent);
        }
    }

    /** Plays the queue entry at i through the changePosition extra MuService reads */
    public void changePosition(int i) {
        // An explicit intent to MuService; the changePosition flag tells it to play the queue
        // entry given in position.
        Intent servi = new Intent(context, MuService.class);
        servi.putExtra("changePosition", 1);
        servi.putExtra("position", i);
        context.startService(servi);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from stacking several polling loops.
        seekHandler.removeCallbacks(skRunnable);
        seekHandler.postDelayed(skRunnable, refreshInterval);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound from onStart to onStop; until onServiceConnected, mServer stays null and polling
        // and queue copying are skipped.
        bindService(new Intent(this, MuService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        seekHandler.removeCallbacks(skRunnable);
        if (mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
    }

    ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            mServer = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            MuService.LocalBinder mLocalBinder = (MuService.LocalBinder)service;
            mServer = mLocalBinder.getServerInstance();
            // Takes the service's position before updateQueue, so the pager opens on the current
            // song.
            position = mServer.getPosition();
            updateQueue();
        }
    };

    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra falls back to 0 or false, so a broadcast without a position selects
            // the first song.
            position = intent.getIntExtra("position", 0);
            // Redraws the mode icons only when repeat or shuffle changed.
            if (repeat != intent.getIntExtra("repeat", 0)
                    || shuffle != intent.getIntExtra("shuffle", 0)) {
                repeat = intent.getIntExtra("repeat", 0);
                shuffle = intent.getIntExtra("shuffle", 0);
                refreshRepeatshuffle();
            }
            songNameString = intent.getStringExtra("title");
            songArtistString = intent.getStringExtra("artistName");
            currentDur = intent.getDoubleExtra("Currentduration", 0);
            totalDur = intent.getDoubleExtra("Totalduration", 0);
            playing = intent.getBooleanExtra("playing", false);
            updateViews();
            updateQueue();
        }
    };

    /** Copies the service queue when its songs changed, then shows the current song's page */
    public void updateQueue() {
        if (mServer != null && mServer.getCurrentQueue() != null) {
            refreshing = true;
            // List.equals compares element by element, so an unchanged queue skips the copy and
            // the adapter refreshes.
            if (!songs.equals(mServer.getCurrentQueue())) {
                songs.clear();
                songs.addAll(mServer.getCurrentQueue());
                pagerAdapter.notifyDataSetChanged();
                queueAdapter.notifyDataSetChanged();
            }
            // Moves the pager only to a valid, different page; the refreshing flag makes
            // onPageSelected ignore this move.
            if (position >= 0 && position < songs.size() && pager.getCurrentItem() != position)
                pager.setCurrentItem(position);
            refreshing = false;
        }
        // Runs even while unbound, so the favourite icon follows position with whatever songs
        // holds.
        favRefresh();
    }

    public void getSavedInfo() {
        final SharedPreferences lastplayed = getSharedPreferences("cinf", MODE_PRIVATE);
        songNameString = lastplayed.getString("name", "");
        songArtistString = lastplayed.getString("artist", "");
        repeat = lastplayed.getInt("repeat", 0);
        shuffle = lastplayed.getInt("shuffle", 0);
        position = lastplayed.getInt("pos", 0);
        // Durations are stored as the raw long bits of doubles, so they are read back with
        // longBitsToDouble; a missing key gives bits 0, which is 0.0.
        totalDur = Double.longBitsToDouble(lastplayed.getLong("tduration", 0));
        currentDur = Double.longBitsToDouble(lastplayed.getLong("cduration", 0));
    }

    public void updateViews() {
        // The bar shows a percentage of totalDur, e.g. 30000 of 120000 ms gives 25.
        seekBar.setProgress(util.getProgressPercentage(currentDur, totalDur));
        currentDurView.setText(util.milliSecondsToTimer(currentDur));
        songName.setText(songNameString);
        songArtist.setText(songArtistString);
        totalDurView.setText(util.milliSecondsToTimer(totalDur));
        if (playing)
            playpauseSong.setImageResource(R.drawable.pause);
        else
            playpauseSong.setImageResource(R.drawable.plpau);
    }

    public void favRefresh() {
        if (position >= 0 && position < songs.size() && songs.get(position).isFavourite())
            favButton.setImageResource(R.drawable.favon);
        else
            favButton.setImageResource(R.drawable.favoff);
    }

    public void refreshRepeatshuffle() {
        if (shuffle == 1)
            shuffleSongs.setImageResource(R.drawable.shuffleon);
        else
            shuffleSongs.setImageResource(R.drawable.shuffleoff);
        if (repeat == 0)
            repeatSongs.setImageResource(R.drawable.repeatn);
        else if (repeat == 1)
            repeatSongs.setImageResource(R.drawable.repeatsingle);
        else if (repeat == 2)
            repeatSongs.setImageResource(R.drawable.repeatall);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
