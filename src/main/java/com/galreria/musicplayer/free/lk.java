/*
 * Shows a lock-screen playback panel for a music service: on creation it sets the window to appear
 * over the keyguard, builds the track, art, seek and control views, and fills them from values
 * saved in the "cinf" preferences. Control buttons and swipes on the art send action intents to
 * this app's service. The service's "SongInfo" broadcasts replace the title, artist, durations,
 * play state and repeat and shuffle modes. A bound MuService instance is read every
 * refreshInterval milliseconds by skRunnable and is used to apply seeks. Dragging the shimmering
 * unlock label onto either side icon and releasing it closes the activity.
 */
package com.galreria.musicplayer.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.graphics.Palette;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galreria.musicplayer.free.util.OnSwipeTouchListener;
import com.galreria.musicplayer.free.util.ScrlU;
import com.galreria.musicplayer.free.util.Utilities;
import com.galreria.musicplayer.free.util.mHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

public class lk extends Activity {
    String songNameString;
    String songArtistString;
    /**
     * Appended to baseDir to form the art URI; a broadcast reloads the art only when this value
     * changes.
     */
    long aid;
    /**
     * Only 1 shows the shuffle-on icon; any other value shows shuffle-off.
     */
    int shuffle;
    /**
     * 0, 1 and 2 select the three repeat icons; any other value leaves the current icon unchanged.
     */
    int repeat;
    /**
     * A broadcast carrying -1 here closes the activity instead of updating it.
     */
    int position;
    int fav;
    SeekBar seekBar;
    MuService mServer;                                    //SERVICE THAT PLAYS SONG
    /**
     * Set from bindService's result in onStart, true again on connect, false on disconnect; onStop
     * unbinds only while it is true.
     */
    boolean mBounded;
    LinearLayout mainLayout;
    TextView songName, songArtist, totalDurView, currentDurView;
    ImageButton prevSong, nextSong, repeatSongs, shuffleSongs, playpauseSong, favButton;
    LinearLayout repshufbar;
    ImageSwitcher albumView;
    Context context;
    SharedPreferences userPreference;
    Utilities util = new Utilities();
    /**
     * Boxed so skRunnable can test it for null; a broadcast always stores a primitive double here,
     * so after one it is never null.
     */
    Double totalDur = 0.0;
    /**
     * Starts false, so skRunnable leaves the seek bar alone until a broadcast reports playback.
     */
    Boolean playing = false;
    String baseDir;
    int defaultImage = R.drawable.album_cover;
    /**
     * Both the loading and failure states show the album_cover drawable, and an empty URI shows a
     * transparent color; resetViewBeforeLoading clears the old image before each load.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnFail(defaultImage)
            .showImageForEmptyUri(android.R.color.transparent)
            .showImageOnLoading(defaultImage)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();
    /**
     * Target decode size for album art, computed once in onCreate and capped at 350 pixels per
     * side.
     */
    ImageSize artSize;
    DisplayMetrics displayMetrics;

    /**
     * During a drag at most one of these is true; whichever is true when the finger lifts unlocks
     * the screen.
     */
    boolean leftUnlockActive = false, rightUnlockActive = false;
    ImageView leftUnlock, rightUnlock;
    ShimmerTextView unlockSliderView;

    /**
     * Captured on ACTION_DOWN before the label turns white, and restored on ACTION_UP if no target
     * was reached.
     */
    int defaultColor;

    /**
     * Delay in milliseconds between skRunnable runs, passed to every postDelayed call.
     */
    int refreshInterval = 1000;
    int playBackSpeed = 1000;
    double currentDur = 0.0;

    /** Handler that schedules the seek bar updates */
    Handler seekHandler = new Handler();
    /** Periodically updates the seek bar and the current position text */
    Runnable skRunnable = new Runnable() {
        @Override
        public void run() {
            // A null total or a paused state skips the update, but the reschedule below still
            // runs, so the loop keeps ticking until onStop removes it.
            if (totalDur != null && playing) {

                if (mServer != null) {
                    // The service's value is multiplied by 1000 here, whereas broadcast and saved
                    // durations are used as they arrive.
                    currentDur = mServer.getCurrentDuration() * 1000;
                    seekBar.setProgress(util.getProgressPercentage(currentDur, totalDur));
                    currentDurView.setText(util.milliSecondsToTimer(currentDur));
                } else {
                    // Without a bound service the bar and the time text fall back to zero instead
                    // of showing a stale position.
                    seekBar.setProgress(0);
                    currentDurView.setText(util.milliSecondsToTimer(0d));
                }
            }
            // Each run posts itself again, which is what makes the update periodic.
            seekHandler.postDelayed(skRunnable, refreshInterval);
        }
    };

    Vibrator vibrator;
    Shimmer shimmerUnlockView;
    int leftRightX, rightLeftX;

    /** Sets up the lock screen window, views and controls */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        userPreference = PreferenceManager.getDefaultSharedPreferences(this);
        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final int currentapiVersion = Build.VERSION.SDK_INT;
        Window window = getWindow();
        // On Lollipop and newer, the window draws its own system bar backgrounds, and the status
        // bar is made translucent and given a transparent color.
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {

            // finally change the color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }
        if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On Ice Cream Sandwich and newer, the window is typed as a keyguard dialog.
            window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
        // FLAG_SHOW_WHEN_LOCKED shows the activity over the lock screen; FLAG_SECURE keeps the
        // window's content out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_SECURE |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // The preference defaults to false, so fullscreen is opt-in.
        if (userPreference.getBoolean("enableFullLockScreen", false))
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The preference defaults to true, so unless it is turned off, showing this window also
        // dismisses a non-secure keyguard.
        if (userPreference.getBoolean("direct_unlock", true)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }


        requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);
        // Below KitKat, hiding navigation lasts only until the next touch; from KitKat on,
        // immersive sticky mode keeps it hidden and shows it only briefly after an edge swipe.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // below api 19
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            //for higher api versions.
            final View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.lk);
        // The file scheme prefix lets the image loader read art from the local album directory,
        // with aid appended per track.
        baseDir = "file://" + mHandler.getAlbumBaseDir(this);

        mainLayout = (LinearLayout)findViewById(R.id.parentlayout);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // Half the screen in each dimension, capped at 350; for example, a 1080x1920 screen gives
        // 540x960, capped to 350x350, and 600x800 gives 300x350.
        int artWidth = displayMetrics.widthPixels/2; // Set your desired thumbnail width
        int artHeight = displayMetrics.heightPixels/2; // Set your desired thumbnail height
        if (artWidth > 350) artWidth = 350;
        if (artHeight > 350) artHeight = 350;
        artSize = new ImageSize(artWidth, artHeight);

        repshufbar = (LinearLayout)findViewById(R.id.repshufbar);
        // INVISIBLE rather than GONE, so the hidden bar still takes up its layout space.
        if (!userPreference.getBoolean("showLockScreenRepeatShuffle", true))
            repshufbar.setVisibility(View.INVISIBLE);
        songName = (TextView)findViewById(R.id.songName);
        songArtist = (TextView)findViewById(R.id.songArtist);
        totalDurView = (TextView)findViewById(R.id.totalDur);
        currentDurView = (TextView)findViewById(R.id.currentDur);
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        if (!userPreference.getBoolean("showSeekBarLockscreen", true))
            seekBar.setVisibility(View.INVISIBLE);

        // Used in this method only for the "shad" check that decides whether an ad is requested.
        final SharedPreferences lastplayed = getSharedPreferences("cinf",
                MODE_PRIVATE);

        prevSong = (ImageButton)findViewById(R.id.prevSong);
        nextSong = (ImageButton)findViewById(R.id.nextSong);
        shuffleSongs = (ImageButton)findViewById(R.id.shuffle);
        repeatSongs = (ImageButton)findViewById(R.id.repeat);
        playpauseSong = (ImageButton)findViewById(R.id.playpause);

        prevSong.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setPackage restricts the action intent to this app's components, making the
                // service start explicit.
                Intent intent = new Intent(
                        "com.galreria.musicplayer.free.action.PREV");
                intent.setPackage("com.galreria.musicplayer.free");
                context.startService(intent);

            }
        });

        nextSong.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(
                        "com.galreria.musicplayer.free.action.NEXT");
                intent.setPackage("com.galreria.musicplayer.free");
                context.startService(intent);
            }
        });

        shuffleSongs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        "com.galreria.musicplayer.free.action.SHUFFLE");
                intent.setPackage("com.galreria.musicplayer.free");
                context.startService(intent);

            }
        });

        repeatSongs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        "com.galreria.musicplayer.free.action.REPEAT");
                intent.setPackage("com.galreria.musicplayer.free");
                context.startService(intent);
            }

        });

        playpauseSong.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        "com.galreria.musicplayer.free.action.PLAYPAUSE");
                intent.setPackage("com.galreria.musicplayer.free");
                context.startService(intent);
            }

        });

        albumView=(ImageSwitcher)findViewById(R.id.art);

        // The switcher asks this factory for the ImageViews it alternates between; each one fills
        // the switcher and center-crops the art.
        albumView.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                ImageView iView = new ImageView(getApplicationContext());
                iView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                iView.setLayoutParams(new ImageSwitcher.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                return iView;
            }
        });
        Animation in=AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out=AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        // With these animations, each setImageDrawable cross-fades from the old art to the new.
        albumView.setInAnimation(in);
        albumView.setOutAnimation(out);

        // getSavedInfo must run first, because the three calls after it read the fields it fills;
        // the screen shows saved values until the first broadcast.
        getSavedInfo();
        refreshRepeatshuffle();
        updateImageView();
        updateViews();

        // The key defaults to true; the ad view becomes visible only once an ad has actually
        // loaded.
        if (lastplayed.getBoolean("shad", true)) {
            final AdView mAdView = (AdView)findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID").build();
            mAdView.loadAd(adRequest);

            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        }

        // The first seek update runs one refreshInterval after creation.
        seekHandler.postDelayed(skRunnable, refreshInterval);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Nothing to do
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    // While dragging, only the shown time follows the thumb; playback does not
                    // move until the touch ends.
                    currentDur = util.progressToTimer(progress, totalDur);
                    currentDurView.setText(util.milliSecondsToTimer(currentDur));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seek to the chosen position; failures are ignored
                try {
                    // The raw progress value is passed, not the time computed in
                    // onProgressChanged.
                    mServer.changeSeek(seekBar.getProgress());
                } catch (Exception e) {}
            }
        });

        // Swipes on the art change track only while the gesture preference is on (default true): a
        // right swipe goes back and a left swipe goes forward.
        albumView.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeRight() {
                if (userPreference.getBoolean("lockScreenSongChangeGesture", true)) {
                    Intent intent = new Intent(
                            "com.galreria.musicplayer.free.action.PREV");
                    intent.setPackage(getApplicationContext().getPackageName());
                    context.startService(intent);
                }
            }

            @Override
            public void onSwipeLeft() {
                if (userPreference.getBoolean("lockScreenSongChangeGesture", true)) {
                    Intent intent = new Intent(
                            "com.galreria.musicplayer.free.action.NEXT");
                    intent.setPackage(getApplicationContext().getPackageName());
                    context.startService(intent);
                }
            }
        });


        vibrator = (Vibrator)getSystemService(context.VIBRATOR_SERVICE);
        // The label shimmers while idle; the shimmer is cancelled on touch and restarted if the
        // drag is released without unlocking.
        shimmerUnlockView = new Shimmer();
        unlockSliderView = (ShimmerTextView)findViewById(R.id.unlock);
        shimmerUnlockView.start(unlockSliderView);

        leftUnlock = (ImageView)findViewById(R.id.lunlock);
        rightUnlock = (ImageView)findViewById(R.id.runlock);
        // Half opacity marks an inactive target; full opacity marks the one the slider has
        // reached.
        leftUnlock.animate().setDuration(100).alpha(0.5f).start();
        rightUnlock.animate().setDuration(100).alpha(0.5f).start();

        // These edge positions are read once here and later used as the translation targets the
        // icons slide to on ACTION_DOWN.
        leftRightX = leftUnlock.getRight();
        rightLeftX = rightUnlock.getLeft();

        unlockSliderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // The label is centred under the finger; for example, a raw x of 300 and a
                        // width of 200 put its left edge at 200.
                        int x = (int) event.getRawX();
                        int unlockViewWidth = unlockSliderView.getWidth();
                        int unlockViewX = x - (unlockViewWidth/2);
                        unlockSliderView.setX(unlockViewX);
                        // The left target activates when the label's left edge comes within 35 px
                        // of the left icon's right edge; otherwise the right target activates when
                        // the label's right edge comes within 35 px of the right icon's left edge.
                        // The left test wins if both hold.
                        if (leftUnlock.getRight() >= unlockViewX + 35) {
                            if (!leftUnlockActive)
                                leftUnlock.animate().setDuration(100).alpha(1.0f).start();
                            leftUnlockActive = true;
                            rightUnlockActive = false;

                        } else if (rightUnlock.getLeft()  <= (unlockViewX + unlockViewWidth - 35)) {
                            if (!rightUnlockActive)
                                rightUnlock.animate().setDuration(100).alpha(1.0f).start();
                            rightUnlockActive = true;
                            leftUnlockActive = false;
                        } else {
                            // In neither zone, whichever target was active is dimmed and cleared.
                            if (rightUnlockActive) {
                                rightUnlock.animate().setDuration(100).alpha(0.5f).start();
                                rightUnlockActive = false;
                            } else if (leftUnlockActive) {
                                leftUnlock.animate().setDuration(100).alpha(0.5f).start();
                                leftUnlockActive = false;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // A short 80 ms pulse confirms the touch on devices that have a vibrator.
                        if (vibrator.hasVibrator()) {
                            vibrator.vibrate(80);
                        }
                        float initUnlockX = unlockSliderView.getX();
                        shimmerUnlockView.cancel();
                        defaultColor = unlockSliderView.getPrimaryColor();
                        unlockSliderView.setTextColor(Color.WHITE);
                        // Both icons start at the horizontal centre and then animate out to the
                        // saved edge positions at full scale.
                        leftUnlock.setX(displayMetrics.widthPixels/2);
                        rightUnlock.setX(displayMetrics.widthPixels/2);
                        leftUnlock.animate().translationX(leftRightX).setDuration(250).scaleX(1.f).scaleY(1.f).start();
                        rightUnlock.animate().translationX(rightLeftX).setDuration(250).scaleX(1.f).scaleY(1.f).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Releasing over an active target gives a longer 100 ms pulse and closes
                        // the lock screen.
                        if (rightUnlockActive || leftUnlockActive) {
                            if (vibrator.hasVibrator()) {
                                vibrator.vibrate(100);
                            }
                            finish();
                        } else {
                            // Otherwise the label slides back, its color and shimmer return, and
                            // both icons shrink to zero while moving half a screen width.
                            unlockSliderView.animate().setDuration(100).translationX(0).start();
                            unlockSliderView.setTextColor(defaultColor);
                            shimmerUnlockView.start(unlockSliderView);
                            leftUnlock.animate().translationX(displayMetrics.widthPixels/2).setDuration(250).scaleX(0.f).scaleY(0.f).start();
                            rightUnlock.animate().translationX(-displayMetrics.widthPixels/2).setDuration(250).scaleX(0.f).scaleY(0.f).start();

                        }
                        break;
                }
                // Consuming every event keeps the following move and up events of the gesture
                // coming to this listener.
                return true;
            }
        });
        // Registering before sending the REF action means any broadcast that follows it cannot
        // arrive before the receiver exists.
        registerReceiver(mMessageReceiver, new IntentFilter("SongInfo"));
        Intent intent = new Intent("com.galreria.musicplayer.free.action.REF");
        intent.setPackage("com.galreria.musicplayer.free");
        startService(intent);
    }

    /** Back is disabled on the lock screen */
    @Override
    public void onBackPressed() {
        // The empty body swallows Back, so the key cannot leave the lock screen.
        ;
    }

    /** Restarts the seek bar updates */
    @Override
    public void onResume() {
        super.onResume();
        seekHandler.postDelayed(skRunnable, refreshInterval);
    }

    /** Bind the service so that this activity can communicate with parent service */
    @Override
    protected void onStart() {
        super.onStart();
        Intent mIntent = new Intent(this, MuService.class);
        // Binding here pairs with unbinding in onStop. The mBounded flag ensures unbind only runs
        // after a successful bind.
        mBounded = bindService(mIntent, mConnection, BIND_AUTO_CREATE);
    }

    /** Stops receiving update and unbind the service from the activity */
    @Override
    protected void onStop() {
        super.onStop();
        // removeCallbacks drops every pending post of skRunnable, including ones added by both
        // onCreate and onResume.
        seekHandler.removeCallbacks(skRunnable);
        if(mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
    }

    /** Connecting with service, so that activity can exchange information if asked */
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
            // The binder is cast straight to MuService.LocalBinder, so this works only with a
            // service in the same process.
            mServer = mLocalBinder.getServerInstance();
        }
    };

    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            position = intent.getIntExtra("position", 0);
            if (position == -1) {
                finish();
            } else {
                // The stored modes are compared before being overwritten, so the icons are redrawn
                // only when a mode has changed.
                if (repeat != intent.getIntExtra("repeat", 0)
                        || shuffle != intent.getIntExtra("shuffle", 0)) {
                    repeat = intent.getIntExtra("repeat", 0);
                    shuffle = intent.getIntExtra("shuffle", 0);
                    refreshRepeatshuffle();
                }

                songNameString = intent.getStringExtra("title");
                songArtistString = intent.getStringExtra("artistName");

                // Comparing the album value first avoids reloading and recolouring the art for
                // every progress broadcast within the same track.
                if (aid != intent.getLongExtra("aid", 0)) {
                    aid = intent.getLongExtra("aid", 0);
                    updateImageView();
                }

                // A missing duration extra yields 0.0, not null.
                currentDur = intent.getDoubleExtra("Currentduration", 0);

                totalDur = intent.getDoubleExtra("Totalduration", 0);
                playing = intent.getBooleanExtra("playing", false);
                // The button shows the pause icon while playing and the play/pause icon otherwise.
                if (playing)
                    playpauseSong.setImageResource(R.drawable.pause);
                else
                    playpauseSong.setImageResource(R.drawable.plpau);

                updateViews();
            }
        }
    };

    /**
     * Missing keys give "-1" for the title and artist text, 0 for the numbers, and 0.0 for the
     * durations.
     */
    public void getSavedInfo() {
        final SharedPreferences lastplayed = getSharedPreferences("cinf",
                MODE_PRIVATE);
        songNameString = lastplayed.getString("name", "-1");
        songArtistString = lastplayed.getString("artist", "-1");
        aid = lastplayed.getLong("aid", 0l);
        repeat = lastplayed.getInt("repeat", 0);
        shuffle = lastplayed.getInt("shuffle", 0);
        position = lastplayed.getInt("pos", 0);
        // Durations are stored as raw long bits because SharedPreferences has no double type; a
        // missing key gives 0 bits, which decode to 0.0.
        totalDur = Double.longBitsToDouble(lastplayed.getLong("tduration", 0));
        currentDur = Double.longBitsToDouble(lastplayed.getLong("cduration",
                0));
    }

    /**
     * Reads only the fields, never the service, so it can run before binding; it is called from
     * onCreate and after every broadcast.
     */
    public void updateViews() {
        seekBar.setProgress(util.getProgressPercentage(currentDur, totalDur));
        currentDurView.setText(util.milliSecondsToTimer(currentDur));
        songName.setText(songNameString);
        songArtist.setText(songArtistString);
        totalDurView.setText(util.milliSecondsToTimer(totalDur));
    }

    /**
     * ImageLoader must be initialised with a configuration before displayImage is called; this
     * field only fetches the shared instance.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    public void updateImageView() {
        // NonViewAware means the loader binds the bitmap to no view, and the listener passes it to
        // the switcher so the fade animations apply.
        ImageAware imageAware = new NonViewAware(artSize, ViewScaleType.CROP);
        imageLoader.displayImage(baseDir + aid, imageAware, displayOptions,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap image) {
                        // The background takes the art's dark vibrant color, or black if there is
                        // none, passed through ScrlU.getColorWithAlpha with 0.9.
                        Palette.from(image).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                mainLayout.setBackgroundColor(ScrlU.getColorWithAlpha(0.9f, palette.getDarkVibrantColor(Color.BLACK)));
                            }
                        });
                        updateImageView(image);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On failure, the bundled album_cover drawable is decoded synchronously
                        // and used for both the art and the background color.
                        final Bitmap img = imageLoader.loadImageSync("drawable://" + defaultImage, displayOptions);
                        Palette.from(img).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                mainLayout.setBackgroundColor(ScrlU.getColorWithAlpha(0.9f, palette.getDarkVibrantColor(Color.BLACK)));
                            }
                        });
                        updateImageView(img);
                    }
                });

    }

    public void updateImageView(Bitmap img) {

        // Wraps the bitmap with this activity's resources so it can be handed to the switcher,
        // which fades it in.
        Drawable drawable = new BitmapDrawable(context.getResources(), img);
        albumView.setImageDrawable(drawable);
    }

    public void refreshRepeatshuffle() {

        // Reads the current shuffle and repeat fields, so set those before calling it.
        shuffleRefresh(shuffle);
        repeatRefresh(repeat);
    }

    public void shuffleRefresh(int shuf) {

        if (shuf == 1) {
            shuffleSongs.setImageResource(R.drawable.shuffleon);
        } else
            shuffleSongs.setImageResource(R.drawable.shuffleoff);
    }

    public void repeatRefresh(int rep) {
        if (rep == 0) {
            repeatSongs.setImageResource(R.drawable.repeatn);
        } else {
            if (rep == 1) {
                repeatSongs.setImageResource(R.drawable.repeatsingle);
            } else {
                if (rep == 2) {
                    repeatSongs.setImageResource(R.drawable.repeatall);
                }
            }
        }
    }

    // When user leaves this activity unregister  this (This activity will now no longer receive Song name from service)
    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

}
