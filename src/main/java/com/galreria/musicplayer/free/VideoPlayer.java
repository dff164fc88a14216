/*
 * Plays one video full screen. It turns the intent's data into a file path, plays it with a
 * MediaPlayer drawn onto a SurfaceView, and lays on-screen controls over it for seeking,
 * play/pause, scaling, a screen lock, battery and a clock. Playback follows the surface:
 * surfaceCreated builds and prepares a new player, onPrepared sizes the surface and starts
 * playback, and surfaceDestroyed releases the player, while currentDuration and the seekTo flag
 * carry the position across a pause. A Handler ticks progressRunnable every second to keep the
 * seek bar in step, and hideBarHandler runs a 3-second timer that hides the system bars and the
 * control strips; control touches restart that timer. Vertical drags change volume or window
 * brightness, horizontal drags preview a seek that is applied on release, and holding rewind or
 * forward repeats growing jumps.
 */
package com.galreria.musicplayer.free;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galreria.musicplayer.free.tc.TextClock;
import com.galreria.musicplayer.free.util.Utilities;
import com.galreria.musicplayer.free.view.BoundedLinearLayout;
import com.galreria.musicplayer.free.view.GestureControllerView;
import com.galreria.musicplayer.free.view.GestureEventListener;
import com.galreria.musicplayer.free.view.VerticalProgressBar;

import java.io.File;
import java.net.URLDecoder;

/**
 * One instance serves as the surface holder callback, the player's prepared and completion
 * listener, and the surface's click listener, so all of these events come back to this activity.
 */
public class VideoPlayer extends Activity implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener {
    private static final String TAG = "VideoPlayer";

    LinearLayout batImage;
    ProgressBar progressBarWait;
    TextView totalDurView, currentDurView, seekDurView, brighntessValueView,
            volumeBarValueView, titleView;
    ImageView playPauseView, rewindView, forwardView, brightnessImageView,
            volumeImageView, lockView;
    SeekBar seekBar;
    ProgressBar batteryBar;
    LinearLayout bottom, top;
    VerticalProgressBar brightnessBar, volumeBar;
    BoundedLinearLayout brightnessLayout, volumeLayout;

    /**
     * A new instance is created on every surfaceCreated. surfaceDestroyed releases it but leaves
     * the field pointing at the released object.
     */
    private MediaPlayer player;
    private SurfaceView surfaceViewFrame;
    private SurfaceHolder holder;
    /**
     * Fallback only. onCreate overwrites it with the STREAM_MUSIC maximum before any percent
     * conversion runs.
     */
    int maxVolume = 15;
    /**
     * Created during field setup on the main thread, so progressRunnable and the immediate refresh
     * posts from the seek runnables all run on the UI thread.
     */
    Handler handler = new Handler();
    private AudioManager audioManager;
    Utilities util = new Utilities();

    Handler hideBarHandler = new Handler();
    /**
     * fullScreen is set before hideBars so that the fade-out end handlers in hideControls switch
     * the strips to GONE instead of leaving them VISIBLE.
     */
    Runnable hideBarRunnable = new Runnable() {
        @Override
        public void run() {
            fullScreen = true;
            hideBars();
        }
    };
    /**
     * Refreshed in onCreate and onConfigurationChanged; adjustVideo reads the display metrics
     * again on its own and does not use these.
     */
    int displayWidth;
    int displayHeight;
    /**
     * -1 never equals a real 0..100 value, so the first update after creation or after
     * onActionDown always sets the volume and brightness icons.
     */
    int mBrightness = -1;
    int mProgress = -1;
    /**
     * Fraction of a brightness or volume step lost to int truncation, carried into the next
     * vertical scroll event and cleared at each touch-down.
     */
    float deltaRest = 0;
    Boolean fullScreen = false;
    /**
     * Starts at -1 so the first system UI visibility callback always passes the change check.
     */
    int mUiVisibility = -1;
    Handler rewindHandler = new Handler();
    Handler forwardHandler = new Handler();
    /**
     * Base jump in milliseconds. seekStep multiplies it, and longPressTime is both the delay
     * before the first tick and the gap between ticks.
     */
    int seekForwardTime = 5000;
    int seekStep = 1;
    int longPressTime = 500;
    /**
     * Long-press fast forward. The jump grows on each tick: with 5000 ms and seekStep starting at
     * 1, three ticks move 5 s, 10 s and 15 s, 30 s in total. It reposts itself every longPressTime
     * until the touch listener removes it on ACTION_UP or ACTION_CANCEL, which also resets
     * seekStep to 1.
     */
    Runnable forwardRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                currentDuration = currentDuration + (seekForwardTime * seekStep);
                seekStep++;
                player.seekTo(currentDuration);
                // Posting progressRunnable now updates the time label and seek bar at once instead
                // of waiting up to a second for the next tick.
                handler.post(progressRunnable);
            }
            forwardHandler.postDelayed(forwardRunnable, longPressTime);
        }
    };
    /**
     * Same stepping as forwardRunnable, but subtracting, and stopping at 0. seekStep is shared
     * between both runnables.
     */
    Runnable rewindRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                currentDuration = Math.max(0, currentDuration - (seekForwardTime * seekStep));
                seekStep++;
                player.seekTo(currentDuration);
                handler.post(progressRunnable);
            }
            rewindHandler.postDelayed(rewindRunnable, longPressTime);
        }
    };

    /**
     * Both are in milliseconds. totalDuration is read once after prepare; currentDuration is the
     * last position read by progressRunnable or set by a button seek.
     */
    int totalDuration = 0;
    int currentDuration = 0;
    /**
     * Holds the intent's data string at first and may be replaced by a MediaStore path in
     * onCreate; playVideo passes it to setDataSource.
     */
    String video_uri;

    /**
     * Re-measures the display and resizes the surface for the new orientation. Before a player
     * exists, adjustVideo catches the failure and the layout is left unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        displayHeight = displayMetrics.heightPixels;
        displayWidth = displayMetrics.widthPixels;
        adjustVideo();
    }

    /**
     * Progress ticker, reposted every 1000 ms until surfaceDestroyed removes it. Once
     * currentDuration equals totalDuration it stops reading the player but keeps rescheduling.
     * Exceptions are swallowed so that one failed read doesn't end the loop.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (player != null) {
                    if (currentDuration != totalDuration) {
                        currentDuration = player.getCurrentPosition();
                        currentDurView.setText(util
                                .milliSecondsToTimer(currentDuration));
                        // setProgress here reports fromUser as false to the seek bar listener, so
                        // these updates never cause a seek.
                        seekBar.setProgress(util.getProgressPercentage(
                                currentDuration,
                                totalDuration));
                    }
                }
            } catch (Exception e) {
            }
            handler.postDelayed(progressRunnable, 1000);
        }
    };
    /**
     * Set in onPause and read in onPrepared, so a player rebuilt after the surface comes back
     * resumes at currentDuration instead of the start.
     */
    Boolean seekTo = false;
    /**
     * While true, play/pause, scaling and Back are ignored.
     */
    Boolean lock = false;
    int sdk = android.os.Build.VERSION.SDK_INT;
    /**
     * Tracks which scaling mode videoScale last applied; false matches the player's default fit
     * mode.
     */
    Boolean scaleCropping = false;
    float topY = 0;
    /**
     * Milliseconds from the last control interaction until hideBarRunnable hides the bars.
     */
    int hideBarDelay = 3000;

    /**
     * Setup runs in a fixed order: window flags, display size, permission gate, gesture and button
     * listeners, then volume and brightness readouts, path resolution, view lookup, and the
     * surface callback that starts playback later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window's hardware acceleration flag is set before super.onCreate and setContentView,
        // so it is in place before the content views exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        top = (LinearLayout) findViewById(R.id.top);
        bottom = (LinearLayout) findViewById(R.id.bottom);
        lockView = (ImageView) findViewById(R.id.lockView);

        // From Jelly Bean on, hideBars hides the status bar with system UI flags, so the window
        // fullscreen flag is only needed below that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        displayHeight = displayMetrics.heightPixels;
        displayWidth = displayMetrics.widthPixels;

        // Without storage permission the activity shows a toast and finishes. Nothing else is set
        // up and the battery receiver is never registered.
        if(!checkReadPermission()){
            Toast.makeText(this, R.string.VideoReadwritePermissionDenied, Toast.LENGTH_LONG).show();
            finish();
        }else {
            getWindow().getDecorView()
                    .setOnSystemUiVisibilityChangeListener(
                            new View.OnSystemUiVisibilityChangeListener() {
                                @Override
                                public void onSystemUiVisibilityChange(
                                        int visibility) {
                                    // Only real changes count. A visible UI (flag value 0) re-arms
                                    // the hide timer and shows the strips; any other value cancels
                                    // a pending hide.
                                    if (visibility != mUiVisibility) {
                                        // isFinishing keeps the strips and the timer from coming
                                        // back while the activity is closing.
                                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && !isFinishing()) {
                                            // navigation bar is visible
                                            hideBarHandler.postDelayed(hideBarRunnable, hideBarDelay);
                                            fullScreen = false;
                                            showControls();
                                        } else {
                                            hideBarHandler
                                                    .removeCallbacks(hideBarRunnable);
                                        }
                                        mUiVisibility = visibility;
                                    }
                                }
                            });
            // Starts the first hide countdown, so the bars disappear 3 s after launch unless a
            // control touch restarts it.
            hideBarHandler.postDelayed(hideBarRunnable, hideBarDelay);

            brightnessBar = (VerticalProgressBar) findViewById(R.id.brightnessBar);
            brighntessValueView = (TextView) findViewById(R.id.brighntessValue);
            brightnessImageView = (ImageView) findViewById(R.id.brightnessImageView);
            brightnessLayout = (BoundedLinearLayout) findViewById(R.id.brightnessLayout);
            volumeBar = (VerticalProgressBar) findViewById(R.id.VolumeBar);
            volumeBarValueView = (TextView) findViewById(R.id.volumeValue);
            volumeImageView = (ImageView) findViewById(R.id.volImage);
            volumeLayout = (BoundedLinearLayout) findViewById(R.id.volumeLayout);
            seekDurView = (TextView) findViewById(R.id.seekDurView);
            rewindView = (ImageView) findViewById(R.id.rewindView);
            forwardView = (ImageView) findViewById(R.id.forwardView);
            // A press released within longPressTime removes the runnable before its first tick, so
            // this listener seeks nothing. A longer hold repeats rewind jumps, and the bars stay
            // up for the whole hold.
            rewindView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            rewindHandler.postDelayed(rewindRunnable,
                                    longPressTime);
                            hideBarHandler.removeCallbacks(hideBarRunnable);
                            handled = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Resetting the shared multiplier makes the next hold start again at a
                            // 5 s jump.
                            seekStep = 1;
                            rewindHandler.removeCallbacks(rewindRunnable);
                            hideBarHandler.postDelayed(hideBarRunnable, hideBarDelay);
                            handled = true;
                            break;
                    }
                    // Returning true for down, up and cancel keeps this view receiving the rest of
                    // the gesture.
                    return handled;
                }
            });
            forwardView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            forwardHandler.postDelayed(forwardRunnable,
                                    longPressTime);
                            hideBarHandler.removeCallbacks(hideBarRunnable);
                            handled = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            seekStep = 1;
                            forwardHandler.removeCallbacks(forwardRunnable);
                            hideBarHandler.postDelayed(hideBarRunnable, hideBarDelay);
                            handled = true;
                            break;
                    }
                    return handled;
                }
            });

            // Each drag serves only one of three modes. The flags below decide which one, they
            // stay set until onActionUp, and a scroll in another direction is ignored while a mode
            // is active.
            final GestureControllerView gestureController = (GestureControllerView) this
                    .findViewById(R.id.GestureControllerView);
            gestureController
                    .setGestureEventsListener(new GestureEventListener() {

                        Boolean volumeControl = false;
                        Boolean brightnessControl = false;
                        Boolean seekControl = false;
                        // Drag distances that span the full 0..100 range, recomputed on each
                        // scroll from the view's current size.
                        int gestureHeight = 0;
                        int gestureWidth = 0;
                        // Seek target in milliseconds previewed during a horizontal drag; the
                        // player only seeks to it on touch-up.
                        int selectedDuration = 0;

                        @Override
                        public void onSwipeTop() {
                        }

                        @Override
                        public void onSwipeRight() {

                        }

                        @Override
                        public void onSwipeLeft() {
                        }

                        @Override
                        public void onSwipeBottom() {
                        }

                        @Override
                        public void onActionUp() {
                            if (seekControl) {
                                seekControl = false;
                                if (player != null) {
                                    try {
                                        // The seek is done inside a catch because the player may
                                        // already be released; a failure is ignored and the label
                                        // still fades.
                                        player.seekTo(selectedDuration);
                                    } catch (Exception e) {
                                    }
                                    seekDurView
                                            .animate()
                                            .alpha(0.0f)
                                            .setListener(
                                                    new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(
                                                                Animator animation) {
                                                            super.onAnimationEnd(animation);
                                                            // A new seek drag may start before the fade ends. It
                                                            // sets seekControl again, and this check then keeps
                                                            // the label from being hidden under it.
                                                            if (!seekControl)
                                                                seekDurView
                                                                        .setVisibility(View.GONE);
                                                        }
                                                    });
                                }
                            } else {
                                if (volumeControl) {
                                    volumeControl = false;
                                    volumeLayout
                                            .animate()
                                            .alpha(0.0f)
                                            .setListener(
                                                    new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(
                                                                Animator animation) {
                                                            super.onAnimationEnd(animation);
                                                            if (!volumeControl)
                                                                volumeLayout
                                                                        .setVisibility(View.GONE);
                                                        }
                                                    });
                                } else {
                                    if (brightnessControl) {
                                        brightnessControl = false;
                                        brightnessLayout
                                                .animate()
                                                .alpha(0.0f)
                                                .setListener(
                                                        new AnimatorListenerAdapter() {
                                                            @Override
                                                            public void onAnimationEnd(
                                                                    Animator animation) {
                                                                super.onAnimationEnd(animation);
                                                                if (!brightnessControl)
                                                                    brightnessLayout
                                                                            .setVisibility(View.GONE);
                                                            }
                                                        });
                                    }
                                }
                                volumeControl = false;
                                brightnessControl = false;
                            }
                        }

                        @Override
                        public void onActionDown() {
                            mBrightness = -1;
                            mProgress = -1;
                            deltaRest = 0;
                        }

                        @Override
                        public void onVerticalScroll(MotionEvent e1,
                                                     MotionEvent e2, float delta) {
                            // Vertical drags are ignored once a horizontal seek has started in the
                            // same touch.
                            if (!seekControl) {
                                // With a 900 px tall view this gives 600 px, so a 600 px drag
                                // moves the bar across its full 0..100 range.
                                gestureHeight = gestureController.getHeight() * 2 / 3;
                                if (!brightnessControl && !volumeControl) {
                                    // The side is taken from the drag's first point (e1): the
                                    // right half controls volume and the left half controls
                                    // brightness, for the rest of the touch.
                                    if (e1.getX() >= gestureController.getWidth() / 2) {
                                        volumeControl = true;
                                        volumeLayout
                                                .setVisibility(View.VISIBLE);
                                        volumeLayout.setAlpha(0.0f);
                                        volumeLayout
                                                .animate()
                                                .alpha(1.0f)
                                                .setListener(
                                                        new AnimatorListenerAdapter() {
                                                            @Override
                                                            public void onAnimationEnd(
                                                                    Animator animation) {
                                                                super.onAnimationEnd(animation);
                                                            }
                                                        });
                                    } else {
                                        brightnessControl = true;
                                        brightnessLayout
                                                .setVisibility(View.VISIBLE);
                                        brightnessLayout.setAlpha(0.0f);
                                        brightnessLayout
                                                .animate()
                                                .alpha(1.0f)
                                                .setListener(
                                                        new AnimatorListenerAdapter() {
                                                            @Override
                                                            public void onAnimationEnd(
                                                                    Animator animation) {
                                                                super.onAnimationEnd(animation);
                                                            }
                                                        });
                                    }
                                }
                                // extractDeltaScale subtracts the scaled delta, so a positive
                                // delta lowers the value. Clamping keeps it inside the 0..100
                                // range of the bars and of the brightness and volume conversions.
                                int percent;
                                if (brightnessControl) {
                                    percent = extractDeltaScale(100,
                                            gestureHeight, delta, brightnessBar);
                                    if (percent > 100) {
                                        percent = 100;
                                    }
                                    if (percent < 0) {
                                        percent = 0;
                                    }
                                    updateBrightnessView(percent, true);
                                } else {
                                    percent = extractDeltaScale(100,
                                            gestureHeight, delta, volumeBar);
                                    if (percent > 100) {
                                        percent = 100;
                                    }
                                    if (percent < 0) {
                                        percent = 0;
                                    }
                                    updateVolumeView(percent, true);
                                }
                            }
                        }

                        @Override
                        public void onTap() {
                        }

                        @Override
                        public void onHorizontalScroll(MotionEvent event,
                                                       float delta) {
                            // Horizontal drags do nothing once a volume or brightness drag has
                            // started.
                            if (!volumeControl && !brightnessControl) {
                                // A quarter of the view width spans the whole bar: on a 1080 px
                                // wide view, 270 px of drag moves the preview across all of it.
                                gestureWidth = gestureController.getWidth() / 4;
                                int dur = 0;
                                if (!seekControl) {
                                    seekControl = true;
                                    seekDurView.setVisibility(View.VISIBLE);
                                    seekDurView.setAlpha(0.0f);
                                    seekDurView
                                            .animate()
                                            .alpha(1.0f)
                                            .setListener(
                                                    new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(
                                                                Animator animation) {
                                                            super.onAnimationEnd(animation);
                                                        }
                                                    });
                                }
                                dur = extractDeltaScale(gestureWidth, delta,
                                        seekBar);
                                if (dur > 100) {
                                    dur = 100;
                                }
                                if (dur < 0) {
                                    dur = 0;
                                }
                                // The clamped bar value is turned into milliseconds against
                                // totalDuration by the shared utility, rounded, and shown in
                                // seekDurView.
                                selectedDuration = (int) Math.round(util
                                        .progressToTimer(dur,
                                                totalDuration));
                                seekDurView.setText(util
                                        .milliSecondsToTimer(selectedDuration));
                            }
                        }
                    });

            // Reads the stream range first, because the percent conversions here and in onKeyDown
            // divide by maxVolume.
            audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Converts the stream index to a percent for the bar: 7 of 15 gives 700 / 15 = 46,
            // which updateVolumeView shows again as round(15 * 46 / 100) = 7.
            int currentVolume = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) * 100 / maxVolume;
            updateVolumeView(currentVolume, Boolean.FALSE);

            // Scales the system brightness (0..255) to a percent: 128 gives 50. If the setting is
            // missing, -1 * 100 / 255 truncates to 0. update is false, so the window's brightness
            // is not changed at start.
            int brightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1) * 100 / 255;
            updateBrightnessView(brightness, Boolean.FALSE);

            // Opening with no data finishes at once, and the player views and the battery receiver
            // are never set up.
            video_uri = getIntent().getDataString();
            if (video_uri == null) {
                finish();
            } else {
                // The data string is first tried as a plain file path. If no such file exists, the
                // MediaStore DATA column for the intent's URI supplies the path. If the query
                // returns null, no row or no path, video_uri keeps the raw data string.
                File file = new File(video_uri);
                if (!file.exists()) {
                    Uri selectedVideo = getIntent().getData();
                    String[] filePathColumn = {MediaStore.Video.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String videoPath = columnIndex < 0 ? null : cursor.getString(columnIndex);
                            if (videoPath != null) {
                                video_uri = videoPath;
                                file = new File(video_uri);
                            }
                        }
                        cursor.close();

                    }
                }
                // The surface ignores clicks until adjustVideo has sized it and started playback.
                surfaceViewFrame = (SurfaceView) findViewById(R.id.surfaceViewFrame);
                surfaceViewFrame.setOnClickListener(this);
                surfaceViewFrame.setClickable(false);
                batImage = (LinearLayout) findViewById(R.id.batImage);
                progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);
                totalDurView = (TextView) findViewById(R.id.totalDurView);
                playPauseView = (ImageView) findViewById(R.id.playPauseView);
                batteryBar = (ProgressBar) findViewById(R.id.batteryBar);
                seekBar = (SeekBar) findViewById(R.id.seekBar);
                currentDurView = (TextView) findViewById(R.id.currentDurView);
                titleView = (TextView) findViewById(R.id.titleView);
                // The title is the decoded file name without its extension. A name with no dot
                // makes substring throw, and so does malformed percent-encoding; the exception is
                // caught and the title keeps its layout text.
                try {
                    String filename = URLDecoder.decode(file.getName(), "UTF-8");
                    filename = filename.substring(0, filename.lastIndexOf('.'));
                    titleView.setText(filename);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Registering the callback is what starts playback: the player is built only in
                // surfaceCreated, once the surface exists.
                holder = surfaceViewFrame.getHolder();
                holder.addCallback(this);
                // Push buffers is the surface type older platforms need for a MediaPlayer to draw
                // into it.
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                TextClock tc = (TextClock) findViewById(R.id.time);
                // The clock uses a 12-hour format, for example 3:05 PM.
                tc.setFormat12Hour("h:mm a");
                // While the user drags the bar, the hide timer is held off; releasing the bar
                // re-arms it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        hideBarHandler.postDelayed(hideBarRunnable, hideBarDelay);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        hideBarHandler.removeCallbacks(hideBarRunnable);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        try {
                            // Only user drags seek. The programmatic updates from progressRunnable
                            // arrive with fromUser false and are skipped.
                            if (fromUser) {
                                if (player != null) {
                                    player.seekTo((int) util
                                            .progressToTimer(progress,
                                                    totalDuration));
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                // The battery-changed broadcast is sticky, so the receiver gets the current state
                // shortly after registering and then on every change.
                IntentFilter filter = new IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(batteryReceiver, filter);
            }
        }
    }

    /**
     * Maps a vertical drag onto a 0..100 bar value as progress - getMax() * delta /
     * availableSpace. With progress 60, max 100, space 600 and delta 60 this gives 60 - 10 = 50.
     * The fraction cut off by the int result is kept in deltaRest and added on the next event, so
     * many small moves add up as one long one. Callers clamp the result to 0..100.
     */
    private synchronized int extractDeltaScale(int max, int availableSpace,
                                               float delta, VerticalProgressBar bar) {
        int scaledDelta = (int) delta;
        float progress = bar.getProgress() + deltaRest;
        if (scaledDelta < 0) {
            float scale = delta / availableSpace;
            scaledDelta = (int) (progress - (bar.getMax()) * scale);
        } else {
            float scale = delta / availableSpace;
            scaledDelta = (int) (progress - (bar.getMax()) * scale);
        }
        // Keeps the part truncation dropped. Progress 60, delta 61 and space 600 give 60 - 10.17 =
        // 49.83, returned as 49, with 0.83 carried into the next call.
        deltaRest = progress - bar.getMax() * delta / availableSpace - scaledDelta;
        return scaledDelta;
    }

    /**
     * Maps a horizontal drag onto a seek bar value by adding max * delta / availableSpace:
     * progress 40, max 100, space 270 and delta 27 give 40 + 10 = 50, and delta -27 gives 40 - 10
     * = 30. The delta is truncated to int before either branch. Callers clamp the result to
     * 0..100.
     */
    private synchronized int extractDeltaScale(int availableSpace,
                                               float deltaX, SeekBar seekbar) {
        int delta = (int) deltaX;
        // progressRunnable keeps this bar at the playback position, so the preview is measured
        // from where playback currently is.
        float progress = seekbar.getProgress();
        int max = seekbar.getMax();

        if (delta < 0) {
            float scale = delta / (float) availableSpace;
            delta = (int) (progress + max * scale);
        } else {
            float scale = delta / (float) availableSpace;
            delta = (int) (progress + max * scale);
        }
        return delta;
    }

    /**
     * The receiver is registered only when onCreate passes the permission and data checks. On the
     * early-finish paths, unregisterReceiver throws, and the exception is caught and logged.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Record which battery icon is showing, so the drawable is only replaced when the state
     * changes and not on every broadcast.
     */
    Boolean charge = false;
    Boolean batFull = false;

    /**
     * Shows the battery level in a progress bar and picks one of three icons: charging,
     * discharging or full.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        int scale = -1;
        int level = -1;
        int voltage = -1;
        int temperature = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only level and plugged drive the display. Level is compared with 100 directly, not
            // scaled by EXTRA_SCALE.
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC and USB count as charging. Any other EXTRA_PLUGGED value, including the -1
            // default, shows the discharging state.
            boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC
                    || plugged == BatteryManager.BATTERY_PLUGGED_USB;
            if (level != 100) {
                if (isCharging) {
                    // While charging, the secondary progress fills the whole bar behind the level:
                    // at 40% the bar shows 40 over a full secondary track.
                    batteryBar.setSecondaryProgress(100);
                    batteryBar.setProgress(level);
                    if (!charge || batFull) {
                        batImage.setBackgroundResource(R.drawable.batcharge);
                        charge = true;
                    }
                    batFull = false;
                } else {
                    batteryBar.setProgress(level);
                    batteryBar.setSecondaryProgress(0);
                    if (charge || batFull) {
                        batImage.setBackgroundResource(R.drawable.bat);
                        charge = false;
                    }
                    batFull = false;
                }
            } else {
                batteryBar.setProgress(0);
                batteryBar.setSecondaryProgress(0);
                // At level 100 the bar is emptied and the full icon is set once, on the first
                // broadcast that reaches 100 or on a switch from charging.
                if (charge || !batFull) {
                    batImage.setBackgroundResource(R.drawable.batfull);
                    charge = false;
                }
                batFull = true;
            }
        }
    };

    /**
     * Builds a fresh player for the current surface. Failures at any step (bad path, unsupported
     * format, prepare error) show a toast and close the activity.
     */
    private void playVideo() {
        // Locks on the activity, the same monitor the synchronized extractDeltaScale methods use.
        synchronized (VideoPlayer.this) {
            try {
                player = new MediaPlayer();
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setScreenOnWhilePlaying(true);
                player.setDataSource(video_uri);
                // prepare is synchronous and blocks the UI thread until the media is ready, so
                // getDuration on the next line returns the real length.
                player.prepare();
                totalDuration = player.getDuration();
                // Starts the one-second progress loop; surfaceDestroyed removes it.
                handler.postDelayed(progressRunnable, 1000);
                totalDurView.setText(util
                        .milliSecondsToTimer(totalDuration));
                // The display is attached after prepare; playback itself starts in adjustVideo,
                // called from onPrepared.
                player.setDisplay(holder);
            } catch (Exception ex) {
                showToast("Error while playing video");
                Log.i(TAG, "Error");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Posts to the UI thread, then shows the message and finishes the activity, so every call here
     * ends the player screen.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoPlayer.this, message, Toast.LENGTH_LONG)
                        .show();
                VideoPlayer.this.finish();
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /**
     * Each new surface gets a new player, which is how playback restarts after the activity
     * returns from the background.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        playVideo();
    }

    /**
     * Marks that the next prepared player must seek back to currentDuration.
     */
    @Override
    protected void onPause() {
        seekTo = true;
        super.onPause();
    }

    /**
     * Coming back always shows the strips and restarts the 3-second countdown; the pending hide is
     * removed first so only one stays queued.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideBarHandler.removeCallbacks(hideBarRunnable);
        hideBarHandler.postDelayed(hideBarRunnable, hideBarDelay);
        fullScreen = false;
        showControls();
    }

    /**
     * Stops the progress loop before releasing, so the loop does not query the released player.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        handler.removeCallbacks(progressRunnable);
        player.release();
    }

    /**
     * Hides the loading spinner, sizes and starts the video, then restores the saved position
     * once. Pausing near 65 s leaves currentDuration around 65000 (at most a second stale), and
     * the rebuilt player seeks there.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        progressBarWait.setVisibility(View.GONE);
        adjustVideo();
        if (seekTo) {
            player.seekTo(currentDuration);
        }
        seekTo = false;
    }

    /**
     * Fits the video inside the screen without changing its shape, then starts playback and makes
     * the surface clickable. Any exception, such as a missing player, skips the rest.
     */
    public void adjustVideo() {
        try {
            int videoWidth = player.getVideoWidth();
            int videoHeight = player.getVideoHeight();
            float videoProportion = (float) videoWidth / (float) videoHeight;
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenWidth = displaymetrics.widthPixels;
            int screenHeight = displaymetrics.heightPixels;
            float screenProportion = (float) screenWidth / (float) screenHeight;
            ViewGroup.LayoutParams lp = surfaceViewFrame.getLayoutParams();
            // Sizes the surface: if the video is wider than the screen, its width fills the
            // screen; otherwise its height does. A 1920x1080 video on a 1080x1920 screen gets
            // 1080x607; a 640x480 video on 1920x1080 gets 1440x1080.
            if (videoProportion > screenProportion) {
                lp.width = screenWidth;
                lp.height = (int) ((float) screenWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * (float) screenHeight);
                lp.height = screenHeight;
            }
            surfaceViewFrame.setLayoutParams(lp);
            // Starts only a player that is not already playing, since this also runs on every
            // configuration change.
            if (!player.isPlaying()) {
                player.start();
            }
            surfaceViewFrame.setClickable(true);
        } catch (Exception e) {
        }
    }

    /**
     * Playback ending closes the activity.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.stop();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Tapping the video toggles play/pause, but only after adjustVideo has made the surface
        // clickable.
        if (v.getId() == R.id.surfaceViewFrame) {
            playPause();
        }
    }

    /**
     * Has the single-View signature used by layout click handlers and only delegates to playPause.
     */
    public void playVideoView(View v) {
        playPause();
    }

    /**
     * Ignored while locked. Otherwise it restarts the hide countdown and toggles the player: the
     * plpau icon shows when paused and the pause icon when playing.
     */
    public void playPause() {
        if (!lock) {
            hideBarHandler.removeCallbacks(hideBarRunnable);
            hideBarHandler.postDelayed(hideBarRunnable, hideBarDelay);
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                    playPauseView.setImageResource(R.drawable.plpau);
                } else {
                    player.start();
                    playPauseView.setImageResource(R.drawable.pause);
                }
            }
        }
    }

    /**
     * Switches between fit-with-crop and plain fit. The scaling-mode call exists from Jelly Bean
     * on, so older devices get a toast; locked screens and a missing player do nothing.
     */
    public void videoScale(View v) {
        if (!lock) {
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                Toast.makeText(this,
                        getString(R.string.videoScalingNotSupported),
                        Toast.LENGTH_LONG).show();
            } else {
                if (player != null) {
                    if (!scaleCropping) {
                        scaleCropping = true;
                        player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    } else {
                        scaleCropping = false;
                        player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    }
                }
            }
        }
    }

    /**
     * Hides the system bars and fades out the control strips. On levels below Ice Cream Sandwich
     * it does nothing, so the strips stay visible there.
     */
    public void hideBars() {
        if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            topY = top.getTranslationY();
            View decorView = getWindow().getDecorView();
            int uiOptions;
            // Below Jelly Bean only low-profile and hide-navigation are available; from Jelly Bean
            // on, fullscreen and layout-stable are added so the status bar hides without the
            // layout moving.
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
            decorView.setSystemUiVisibility(uiOptions);
            hideControls();
        }
    }

    /**
     * While locked, Back is swallowed and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (!lock) {
            super.onBackPressed();
        }
    }

    /**
     * Locking pins the current orientation to its sensor variant, so the screen can still turn
     * 180° but not rotate between portrait and landscape. Unlocking only swaps the icon; the
     * requested orientation stays as it was set.
     */
    public void lockScreen(View v) {
        if (lock) {
            lockView.setImageResource(R.drawable.unlock);
        } else {
            lockView.setImageResource(R.drawable.lock);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        // The flag flips last, so the checks above see the state from before the tap.
        lock = !lock;
    }

    /**
     * Fades both strips in from transparent. Callers set fullScreen to false before calling, which
     * is the state the leftover hideControls end handlers expect.
     */
    private void showControls() {
        bottom.setAlpha(0.0f);
        bottom.setVisibility(View.VISIBLE);
        // No listener is set here, so the one left by hideControls also runs when this fade-in
        // ends; with fullScreen false it keeps the strip VISIBLE.
        bottom.animate().alpha(1.0f);

        top.setAlpha(0.0f);
        top.setVisibility(View.VISIBLE);
        top.animate().alpha(1.0f);
    }

    /**
     * Fades both strips out; what happens at the end depends on fullScreen at that moment.
     */
    private void hideControls() {
        bottom.animate().alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // If the system bars came back during the fade, fullScreen is false again
                        // and the strip stays in layout (VISIBLE, though still transparent until
                        // showControls fades it in).
                        if (!fullScreen) {
                            bottom.setVisibility(View.VISIBLE);
                        } else {
                            bottom.setVisibility(View.GONE);
                        }
                    }
                });
        top.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!fullScreen) {
                    top.setVisibility(View.VISIBLE);
                } else {
                    top.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows a 0..100 brightness on the bar and label, and applies it to the window only when
     * update is true. The icon is only changed when the value differs from the last one shown.
     */
    public void updateBrightnessView(final int value, Boolean update) {
        brightnessBar.setProgress(value);
        brighntessValueView.setText(String.valueOf(value));
        if (update) {
            setBrightness(value);
        }
        if (mBrightness != value) {
            // Values 0..10 use the low-brightness icon.
            if (value < 11) {
                brightnessImageView.setImageResource(R.drawable.lowbrightness);
            } else {
                brightnessImageView.setImageResource(R.drawable.brightness);
            }
        }
        mBrightness = value;
    }

    /**
     * Converts a percent to the 0..1 window scale: 50 gives 0.5f.
     */
    public void setBrightness(int bright) {
        float brightness = bright / (float) 100;
        setBrightness(brightness);
    }

    /**
     * Sets a brightness for this window only; the system brightness setting read in onCreate is
     * not written.
     */
    public void setBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    /**
     * Takes a 0..100 percent, shows it on the bar and the matching stream index as the label, and
     * sets the stream volume only when update is true.
     */
    public void updateVolumeView(int value, Boolean update) {
        volumeBar.setProgress(value);
        if (mProgress != value) {
            if (value == 0) {
                volumeImageView.setImageResource(android.R.drawable.ic_lock_silent_mode);
            } else {
                volumeImageView.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
            }
        }
        // Rounds the percent to a stream index: with maxVolume 15, 50% gives round(7.5) = 8 and
        // 46% gives round(6.9) = 7.
        int volume = Math.round((maxVolume * value) / 100f);
        volumeBarValueView.setText(String.valueOf(volume));
        if (update) {
            setVolume(volume);
        }
        mProgress = value;
    }

    public void setVolume(int volume) {
        // Flags 0 sets the volume without showing the system volume panel, because the on-screen
        // bar already shows it.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Volume keys step STREAM_MUSIC and show the system panel, then read the new index back into
     * the bar as a percent: going from 7 to 8 of 15 shows 8 * 100 / 15 = 53. These keys are
     * consumed; all other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        int currentVolume;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                currentVolume = (audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC)) * 100
                        / maxVolume;
                // update is false because the key already changed the volume; writing it back from
                // the rounded percent could shift it.
                updateVolumeView(currentVolume, false);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                currentVolume = (audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC)) * 100
                        / maxVolume;
                updateVolumeView(currentVolume, false);
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Below Marshmallow it always returns true. From Marshmallow on it returns true only when both
     * read and write storage are granted, since either branch clears the result when one of them
     * is missing.
     */
    public boolean checkReadPermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
                    (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                granted = false;
            }else
            if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                    (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                granted = false;
            }
        }
        return granted;
    }
}
