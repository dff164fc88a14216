/*
 * Plays a single audio file in a small activity, taking its path from a "file" extra or, failing
 * that, from the intent's data string. It first opens the file as a BASS stream and falls back to
 * MediaPlayer when BASS returns 0. The choice is recorded in androidMedia, so every later call
 * uses the same engine. After playback starts, progressRunnable polls the position into the seek
 * bar, audio focus is requested, and title and artist are read from tags. Track end, back, destroy
 * and permanent focus loss all finish the activity, with stopPlayBack releasing engine and focus.
 */
package com.galreria.musicplayer.free;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galreria.musicplayer.free.util.Utilities;
import com.un4seen.bass.BASS;
import com.un4seen.bass.TAGS;

import java.io.File;
import java.net.URLDecoder;

public class MiniPlayer extends Activity implements AudioManager.OnAudioFocusChangeListener {

    /**
     * BASS stream handle. It is 0 when BASS could not open the file and MediaPlayer plays instead.
     */
    int chanTag;
    int sync;
    SeekBar seekBar;
    ImageView playpause;
    Handler handler = new Handler();
    MediaPlayer mediaplayer;
    Boolean androidMedia = false;
    Boolean playing = true;
    Utilities util = new Utilities();
    /**
     * Both are in milliseconds, so the BASS and MediaPlayer paths feed the same progress
     * calculation.
     */
    Double currentDuration = 0.0, totalDuration = 0.0;
    TextView artistName, songName;
    /**
     * Track length in whole seconds for the BASS path, used to turn a seek bar position into a
     * seek offset.
     */
    Double totalBassDur;
    Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (androidMedia) {
                    currentDuration = (double) mediaplayer.getCurrentPosition();
                    seekBar.setProgress(util.getProgressPercentage(currentDuration, totalDuration));
                } else {

                    // Converts the byte position to seconds and then to rounded milliseconds,
                    // matching the unit of totalDuration.
                    currentDuration = (double) Math.round(BASS.BASS_ChannelBytes2Seconds(chanTag, BASS.BASS_ChannelGetPosition(chanTag, BASS.BASS_POS_BYTE)) * 1000);
                    seekBar.setProgress(util.getProgressPercentage(currentDuration, totalDuration));
                }
                // Reposts itself so the bar updates once a second until stopPlayBack removes the
                // callback. An exception thrown before this line skips the repost and ends the
                // polling.
                handler.postDelayed(progressRunnable, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Registered below as a one-time end sync, so BASS calls it once when the stream finishes and
     * the activity closes.
     */
    BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            finish();
        }
    };
    AudioManager audioManager;
    Boolean audioFocus = false;
    ComponentName mReceiverComponent = null;
    MediaSession mediaSession = null;
    int sdk = Build.VERSION.SDK_INT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mini_player);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        songName = (TextView) findViewById(R.id.songName);
        artistName = (TextView) findViewById(R.id.artistName);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        playpause = (ImageView) findViewById(R.id.playpause);

        String song = null;
        File songFile = null;
        // A "file" extra also turns on enableBgClick. Otherwise the path is the intent's data
        // string, and a null there closes the activity at once.
        if (getIntent().getStringExtra("file")==null){
            song = getIntent().getDataString();
        }else {
            enableBgClick = true;
            song =  getIntent().getStringExtra("file") ;

        }

        if (song == null) {
            finish();
            return;
        }
        songFile = new File(song);

        // Without permission, a message is shown and the activity finishes. The else branch keeps
        // the rest of the setup from running.
        if (!checkReadPermission()) {
            Toast.makeText(this, R.string.readwritePermissionDenied, Toast.LENGTH_LONG).show();
            finish();
        } else {
            String songPath="";
            try {
                // Drops the first seven characters of the absolute path and URL-decodes the rest,
                // so %20 becomes a space. Any failure, including a path shorter than seven
                // characters, shows fileNotSupported and returns.
                songPath = URLDecoder.decode(songFile.getAbsolutePath().substring(7), "UTF-8");
            }catch (Exception e){
                Toast.makeText(this, R.string.fileNotSupported, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            chanTag = BASS.BASS_StreamCreateFile(songPath, 0, 0, 0);
            // BASS returns 0 when it cannot open the file, which hands playback to MediaPlayer.
            // The completion listener finishes the activity the way EndSync does for BASS.
            if (chanTag == 0) {
                BASS.BASS_StreamFree(chanTag);
                try {
                    mediaplayer = new MediaPlayer();
                    mediaplayer.setDataSource(songPath);
                    mediaplayer.prepare();
                    mediaplayer.start();
                    mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            finish();

                        }
                    });
                    // Set only after prepare and start succeed, so a failure leaves androidMedia
                    // false.
                    androidMedia = true;
                    totalDuration = (double) mediaplayer.getDuration();
                } catch (Exception e) {
                    e.printStackTrace();
                    mediaplayer.release();
                    Toast.makeText(this, R.string.fileNotSupported, Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                BASS.BASS_ChannelPlay(chanTag, false);
                sync = BASS.BASS_ChannelSetSync(chanTag, BASS.BASS_SYNC_END | BASS.BASS_SYNC_ONETIME, 0, EndSync, 0);
                // Length in rounded milliseconds. A 183.4567 s stream gives 183457 here and 183 in
                // totalBassDur below.
                totalDuration = (double) Math.round(BASS.BASS_ChannelBytes2Seconds(chanTag, BASS.BASS_ChannelGetLength(chanTag, BASS.BASS_POS_BYTE)) * 1000);
                totalBassDur =(double)  Math.round(BASS.BASS_ChannelBytes2Seconds(chanTag, BASS.BASS_ChannelGetLength(chanTag, BASS.BASS_POS_BYTE)));
            }
            // The first progress update comes one second after playback starts.
            handler.postDelayed(progressRunnable, 1000);
            getFocus();

            // Display the artist and title from the stream's tags
            String[] tags = ("" + TAGS.TAGS_Read(chanTag, "%IFV2(%TITL,%ICAP(%TITL),Unkown)\n" +
                    "%IFV2(%ALBM,%ICAP(%ALBM),Unkown)\n" +
                    "%IFV2(%ARTI,%ICAP(%ARTI),Unkown)")).split("\n");
            // The tag format yields three lines, title, album and artist, each "Unkown" when
            // missing. An unknown or empty title falls back to the decoded file name without its
            // extension, so "My%20Song.mp3" shows "My Song". A name with no dot throws, and the
            // title text is left unset.
            if (tags[0].equals("Unkown") || tags[0].length() == 0) {
                try {
                    String caption = URLDecoder.decode(songFile.getName(), "UTF-8");
                    caption = caption.substring(0, caption.lastIndexOf('.'));

                    songName.setText(caption);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                songName.setText(tags[0]);
            }
            try {
                // A missing third line throws and is handled like an unknown artist, hiding the
                // artist view.
                if (tags[2].equals("Unkown") || tags[2].length() == 0) {
                    artistName.setVisibility(View.GONE);
                } else {
                    artistName.setText(tags[2]);
                }
            } catch (Exception e) {
                artistName.setVisibility(View.GONE);
                e.printStackTrace();
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        // Only drags by the user seek, not setProgress calls from the polling
                        // progressRunnable. MediaPlayer seeks live while the thumb moves.
                        if (fromUser) {
                            if (androidMedia) {
                                mediaplayer.seekTo((int) Math.round(util.progressToTimer(progress, totalDuration)));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The BASS path seeks only when the thumb is released. Progress is treated as
                    // a percentage of totalBassDur, so 50 on a 183 s track seeks to 91.5 s.
                    if (!androidMedia) {
                        try {
                            Double offset = totalBassDur * seekBar.getProgress() / 100;
                            BASS.BASS_ChannelSetPosition(chanTag, BASS.BASS_ChannelSeconds2Bytes(chanTag, offset), BASS.BASS_POS_BYTE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * On API 23 and above, both read and write storage permission must be granted. Older versions
     * return true because permissions there are granted at install.
     */
    public boolean checkReadPermission() {
        boolean readPerm = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readResult = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeResult = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readResult == PackageManager.PERMISSION_GRANTED && writeResult == PackageManager.PERMISSION_GRANTED) {
                readPerm = true;
            } else {
                readPerm = false;
            }

        }
        return readPerm;
    }

    /**
     * Stops polling and frees the BASS stream or releases the MediaPlayer. It then gives up audio
     * focus and, before Lollipop, the media button receiver, and finishes. Back, destroy and
     * permanent focus loss all call it.
     */
    public void stopPlayBack() {
        handler.removeCallbacks(progressRunnable);
        if (!androidMedia) {
            BASS.BASS_StreamFree(chanTag);
        } else {
            mediaplayer.release();
        }
        playing = false;

        try {
            audioManager.abandonAudioFocus(this);
            if (sdk < Build.VERSION_CODES.LOLLIPOP) {
                if (mReceiverComponent != null) {
                    audioManager.unregisterMediaButtonEventReceiver(mReceiverComponent);
                    mReceiverComponent = null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    /**
     * Pauses or resumes whichever engine is active. Afterwards the pause icon shows while playing
     * and the play icon while paused.
     */
    public void playView(View view) {


        if (androidMedia) {
            if (playing) mediaplayer.pause();
            else mediaplayer.start();
        } else {
            if (playing) BASS.BASS_ChannelPause(chanTag);
            else BASS.BASS_ChannelPlay(chanTag, false);
        }
        playing = (!playing);

        if (playing) playpause.setImageResource(R.drawable.ic_media_pause);
        else playpause.setImageResource(R.drawable.ic_action_play);

    }


    @Override
    public void onBackPressed() {
        stopPlayBack();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        stopPlayBack();
        super.onDestroy();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mini_player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Once focus is held, this does nothing. Otherwise it sends a PAUSE action to a service in
     * this package and then requests permanent music focus. Before Lollipop, a granted request
     * also registers the nHandler component for media buttons, and any failure there is ignored.
     */
    public void getFocus() {

        if (!audioFocus) {
            Intent pauseIntent = new Intent("com.galreria.musicplayer.free.action.PAUSE");
            pauseIntent.setPackage(getPackageName());
            startService(pauseIntent);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(this,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = true;
                if (sdk < Build.VERSION_CODES.LOLLIPOP) {
                    try {

                        mReceiverComponent = new ComponentName(this, nHandler.class);
                        audioManager.registerMediaButtonEventReceiver(mReceiverComponent);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Transient loss pauses and shows the play icon. Permanent loss tears playback down and
        // closes the activity, and regained focus resumes. Other changes fall through untouched.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (androidMedia) mediaplayer.pause();
                else BASS.BASS_ChannelPause(chanTag);
                audioFocus = false;
                playing = false;
                playpause.setImageResource(R.drawable.ic_action_play);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                audioFocus = false;
                stopPlayBack();
                playing = false;
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (androidMedia) mediaplayer.start();
                else BASS.BASS_ChannelPlay(chanTag, false);
                playing = true;
                playpause.setImageResource(R.drawable.ic_media_pause);
                break;
        }
    }

    /**
     * True only for launches with a "file" extra. In that case a tap on the background closes the
     * player.
     */
    boolean enableBgClick = false;
    public void bgClick(View view) {
        if (enableBgClick) finish();
    }
    public void iCl(View view) {
       }
}
