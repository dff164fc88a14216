/*
 * Plays audio through BASS: each track opens as a decode stream, feeds a decoding mixer, and is
 * heard through a tempo stream wrapped around that mixer, with effects attached to the decode
 * stream. Commands reach onStartCommand as action strings from widgets, the notification, media
 * sessions, shake and focus changes, or as extras from the player UI, and move position within
 * songList before playSong runs or playback pauses. A mixer end sync advances songs on the
 * playback thread under the lock that queue reloads take. The queue is mirrored to a provider
 * table and playback state to the "cinf" preferences, and changes are broadcast as "SongInfo".
 */
package com.galreria.musicplayer.free;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galreria.musicplayer.free.bd.crq;
import com.galreria.musicplayer.free.bd.sngsql;
import com.galreria.musicplayer.free.cp.crqcp;
import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.AESHelper;
import com.galreria.musicplayer.free.util.AsyncTask;
import com.galreria.musicplayer.free.util.FloatPreferences;
import com.galreria.musicplayer.free.util.ShakeDetector;
import com.galreria.musicplayer.free.util.mHandler;
import com.galreria.musicplayer.free.wd.w22;
import com.galreria.musicplayer.free.wd.w41;
import com.galreria.musicplayer.free.wd.w42;
import com.galreria.musicplayer.free.wd.w44;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;
import com.un4seen.bass.BASSmix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class MuService extends Service implements AudioManager.OnAudioFocusChangeListener {
	/**
	 * Action strings matched by the switch in onStartCommand. Intents built inside this service
	 * set the package explicitly, so they are delivered back here rather than to another app.
	 */
	public static final String ACTION_PLAY = "com.galreria.musicplayer.free.action.PLAY";
	public static final String ACTION_STOP = "com.galreria.musicplayer.free.action.STOP";
	public static final String ACTION_PAUSE = "com.galreria.musicplayer.free.action.PAUSE";
	public static final String ACTION_REPEAT = "com.galreria.musicplayer.free.action.REPEAT";
	public static final String ACTION_SHUFFLE = "com.galreria.musicplayer.free.action.SHUFFLE";
	public static final String ACTION_NEXT = "com.galreria.musicplayer.free.action.NEXT";
	public static final String ACTION_PREV = "com.galreria.musicplayer.free.action.PREV";
	public static final String ACTION_CLOSE = "com.galreria.musicplayer.free.action.CLOSE";
	public static final String ACTION_REF = "com.galreria.musicplayer.free.action.REF";
	public static final String ACTION_REGISTERINTENTS = "com.galreria.musicplayer.free.action.REGISTERINTENTS";
	public static final String ACTION_PLAYPAUSE = "com.galreria.musicplayer.free.action.PLAYPAUSE";
	public static final String ACTION_SHAKEREG = "com.galreria.musicplayer.free.action.SHAKEREG";
	public static final String ACTION_LOCKSCREENREG = "com.galreria.musicplayer.free.action.LOCKSCREENREG";
	public static final String ACTION_REBUILDNOTIFICATION = "com.galreria.musicplayer.free.action.REBUILDNOTIFICATION";
	public static final String ACTION_HEADPLAY = "com.galreria.musicplayer.free.action.HEADPLAY";
	public static final String ACTION_SILENT_PAUSE = "com.galreria.musicplayer.free.action.SILENT_PAUSE";
	public static final String ACTION_SCREENOFF = "com.galreria.musicplayer.free.action.SCREENOFF";

	/**
	 * Widget refresh actions: UPDATEWIDn leads to updateWidgets(n, true, true, false). These
	 * actions, with close and refresh, are the ones exempt from the click debounce in
	 * onStartCommand.
	 */
	public static final String ACTION_UPDATEWID = "com.galreria.musicplayer.free.action.UPDATEWID";
	public static final String ACTION_UPDATEWID1 = "com.galreria.musicplayer.free.action.UPDATEWID1";
	public static final String ACTION_UPDATEWID2 = "com.galreria.musicplayer.free.action.UPDATEWID2";
	public static final String ACTION_UPDATEWID3 = "com.galreria.musicplayer.free.action.UPDATEWID3";
	public static final String ACTION_UPDATEWID4 = "com.galreria.musicplayer.free.action.UPDATEWID4";

	// ******************************************************************
	// Misc Variables
	// ******************************************************************

	int displayHeight, displayWidth;

	String baseDir;
	/**
	 * Only "2" selects the nosim layout in buildNotifications; any other value, including this
	 * initial "0", selects nosmts. getPreferences overwrites it with the stored value, default
	 * "1".
	 */
	String notificationLayout = "0";
	String notiVisibility = "1";

	Boolean notificationAnimations, bigNotifications, notificationWhenPaused,
			shakeEnabled, shakePause, navigateToPlayer;
	Boolean autoStartMusicHeadset = false;
	Boolean bluetoothMusicStart = false;

	private ShakeDetector mShakeDetector;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;

	ImageLoader imageLoader = ImageLoader.getInstance();

	int defaultImage = R.drawable.album_cover;
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnFail(defaultImage)
			.showImageForEmptyUri(android.R.color.transparent)
			.showImageOnLoading(defaultImage).resetViewBeforeLoading(true)
			.cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();

	/**
	 * Decode size for artwork in notifications and widgets. onCreate caps each side at 420 px, and
	 * each failed widget update halves both sides.
	 */
	ImageSize notiImageSize;

	boolean isNotLimited = false;

	// ******************************************************************
	// Android Variables
	// ******************************************************************

	AudioManager aManager;
	/**
	 * Static so refreshQueue can reach the running service by casting it back; it stays null until
	 * onCreate runs.
	 */
	static Context context;
	/**
	 * Registered for ACTION_MEDIA_BUTTON only below Lollipop (registerButton) and unregistered in
	 * onDestroy.
	 */
	nHandler mMediaButtonReceiver = new nHandler();
	SleepTimerTask mSleepTimerTask;
	Boolean updateQueue = false;
	Boolean initialized = false;
	/**
	 * Debounce window for commands: an action arriving within 350 ms of the last accepted one is
	 * dropped unless it is a close, refresh or widget update.
	 */
	long THRESHOLD_MILLIS_WIDGET = 350;
	/**
	 * lastClickMillis uses the elapsedRealtime clock. It is also pushed into the future by image
	 * loads (120 ms) and by the shuffle lookup (600 ms), which lengthens the debounce window;
	 * currentPlayTime uses wall-clock time and is read by EndSync.
	 */
	long lastClickMillis, currentPlayTime;
	/**
	 * Backing helper for the "songs" table that getCurrentQueue reads the queue from.
	 */
	crq currentQueueDatabase;

	// ******************************************************************
	// CipherInfo
	// ******************************************************************

	String enkey = "ENCRYPTION_KEY_PLACEHOLDER";

	private final static String ALOG = "Blowfish";
	private static String cipherAlgorithm = ALOG;

	// ******************************************************************
	// Shared Preferences
	// ******************************************************************

	SharedPreferences sharedPref;
	Boolean lockscreenAlbumArtworkallowed = true;
	String songPath, songName, artistName, albumName;
	/**
	 * Title of the song when updateQueue receives exactly one song, shown in the "added" toast
	 * instead of a count.
	 */
	String tempQueueSongName;
	/**
	 * Album id of the current song; used as the artwork file name and replaced by 0 wherever it is
	 * found null before being stored or broadcast.
	 */
	Long aid;
	Boolean showTicker;
	Boolean enableNotifications;
	Boolean shakeRegistered = false;
	boolean enableLockScreen;

	// ******************************************************************
	// Media Properties
	// ******************************************************************

	int position, chan, lastIndex, sync, repeat, shuffle, mixer, mixerTempo,
			echoFx, eqFx, reverbFx, chorusFx, flangerFx, automaticGainControlfx,
			compressorFx = -1, preampFx, biQuadBass, biQuadTreble, biQuadMid, autoWahFx,
			shakeSensitivity;

	float playbackSpeed = 1f;

	/**
	 * Size of the batch last passed to updateQueue, read later by the posted toast to show either
	 * the title or a count.
	 */
	int queueSize;

	/**
	 * False until the first widget render; that first call is forced into a full update of every
	 * widget type regardless of the arguments.
	 */
	boolean widgetUpdated = false;

	/**
	 * Both in milliseconds. totalDuration starts from the queue entry's stored duration and is
	 * replaced by the stream length once the file is opened.
	 */
	Double totalDuration, currentDuration;

	/**
	 * Guards against adding a second set of biquad filters to the same channel; cleared by
	 * updateFX for each new channel.
	 */
	boolean biQuadEnabled = false;
	boolean zBass = false;
	boolean zTreble = false;
	boolean zMid = false;

	/**
	 * Returned from onBind; LocalBinder gives bound clients the service instance for direct calls.
	 */
	IBinder mBinder = new LocalBinder();

	/**
	 * The live play queue. It is read and replaced on the main thread and read by the end sync on
	 * the playback thread, so edits hold the service lock.
	 */
	ArrayList<Song> songList = new ArrayList<Song>();

	// ******************************************************************
	// Boolean variables
	// ******************************************************************

	Boolean playing = false;
	/**
	 * True while focus is held, so getFocus requests it only once; focus-loss callbacks and
	 * onPlayBackStopped reset it.
	 */
	Boolean audioFocus = false;
	/**
	 * Set while the noisy, headset and screen-off receiver is registered, so playSong registers it
	 * once per playback session; onPlayBackStopped clears it.
	 */
	Boolean noiseIntentRegistered = false;
	/**
	 * Remembers that a transient focus loss interrupted actual playback, so regaining focus
	 * resumes only in that case.
	 */
	boolean audiofocusChangePause = false;

	// ******************************************************************
	// Android AUDIO_BECOMING_NOISY
	// ******************************************************************

	nHandler noisyAudioStreamReceiver = null;

	int sdk = android.os.Build.VERSION.SDK_INT;

	/**
	 * Receiver for headset and Bluetooth auto-start; replaced on every registerAllIntents call.
	 */
	nHandler broadcastReceivers = null;

	/**
	 * Media-button receiver component registered with AudioManager below Lollipop; kept so
	 * onPlayBackStopped can unregister it.
	 */
	ComponentName mReceiverComponent = null;
	// ******************************************************************
	// EQ
	// ******************************************************************

	float[] eqPresetsValue;
	/**
	 * Default preset: index 0 is the preamp value and indexes 1 to 10 are the ten band gains. With
	 * it the preamp becomes 44 + 66 = 110, which updatePreAmp turns into a volume of 110 / 90,
	 * about 1.22.
	 */
	float[] flat = { 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	// ******************************************************************
	// Lifecycle methods
	// ******************************************************************

	@Override
	public void onCreate() {

		super.onCreate();
		// Built once here; the directory itself comes from mHandler.getAlbumBaseDir.
		baseDir = "file://" + mHandler.getAlbumBaseDir(this);

		sharedPref = getApplicationContext().getSharedPreferences("cinf",
				Context.MODE_PRIVATE);

		// Restores song name, path, position, shuffle and repeat before anything reads them,
		// including the queue load started below.
		getSavedInfo();

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		displayHeight = metrics.heightPixels;
		displayWidth = metrics.widthPixels;
		// Artwork size is half the screen in each direction, capped at 420: a 1080 x 1920 display
		// gives 540 x 960, which becomes 420 x 420; a 720 x 1280 display gives 360 x 420.
		int notiWidth = displayWidth / 2;
		int notiHeight = displayHeight / 2;
		notiWidth = Math.min(420, notiWidth);
		notiHeight = Math.min(420, notiHeight);
		notiImageSize = new ImageSize(notiWidth, notiHeight);

		// Must be set before the crq helper and the queue task are created, since both use it.
		context = this;
		currentQueueDatabase = new crq(context);
		// Loads the saved queue without moving or starting playback.
		new getCurrentQueue(false, false, false).execute("");

		// Preferences are read before registerAllIntents because that method decides which
		// receivers to register from the headset and Bluetooth options.
		getPreferences();
		registerAllIntents();

		sharedPref.getString("currentId", null);

		Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// A failure to set up media-button handling is printed and does not stop the service from
		// starting.
		try {
			registerButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void registerButton() {
		// Below Lollipop media buttons arrive as ACTION_MEDIA_BUTTON broadcasts; from Lollipop on
		// they are routed through an active MediaSession instead.
		if (sdk < Build.VERSION_CODES.LOLLIPOP) {
			IntentFilter mediaFilter = new IntentFilter(
					Intent.ACTION_MEDIA_BUTTON);
			registerReceiver(mMediaButtonReceiver, mediaFilter);
		} else {
			registerStartButton();
		}

	}

	MediaSession mediaStartSession;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void registerStartButton() {

		// Separate from mediaSession: this session exists only so a media button can start
		// playback while nothing is loaded, and it lives until onDestroy releases it.
		mediaStartSession = new MediaSession(context, "GalreRia Media");
		mediaStartSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
		// Only play is handled, by sending ACTION_HEADPLAY to this service, which runs
		// startPlayback and loads the queue when needed.
		mediaStartSession.setCallback(new MediaSession.Callback() {

			@Override
			public void onPlay() {
				Intent playIntent = new Intent(ACTION_HEADPLAY);
				playIntent.setPackage("com.galreria.musicplayer.free");
				context.startService(playIntent);
				super.onPlay();
			}

			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
				mediaButtonIntent.getAction();

				return super.onMediaButtonEvent(mediaButtonIntent);
			}

		});
		PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

		stateBuilder.setActions(PlaybackState.ACTION_PLAY_PAUSE
				| PlaybackState.ACTION_PAUSE
				| PlaybackState.ACTION_PLAY
				| PlaybackState.ACTION_SKIP_TO_NEXT
				| PlaybackState.ACTION_SKIP_TO_PREVIOUS
				| PlaybackState.ACTION_STOP);

		// The state reflects playing at creation time only; this session's state is not updated
		// afterwards.
		if (playing) {
			stateBuilder.setState(PlaybackState.STATE_PLAYING,
					PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
		} else {
			stateBuilder.setState(PlaybackState.STATE_STOPPED,
					PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
		}

		mediaStartSession.setPlaybackState(stateBuilder.build());

		// Activation is what lets this session receive media-button events.
		mediaStartSession.setActive(true);

	}

	public void saveFPref(String key, String fontFamily) {

		// Stores the string under the given key. The encryption call's result is discarded, but if
		// it throws, the catch skips the write as well.
		try {

			String enkey = "ENCRYPTION_KEY_PLACEHOLDER";

			AESHelper.encrypt(enkey, String.valueOf(System
					.currentTimeMillis()));

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(key, fontFamily);
			editor.apply();

		} catch (Exception e) {
		}

	}

	public void savePreferences(String key, Boolean value) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public void up() {
		// Reads a marker under external storage and, when it exists, sets the "shad" preference
		// from another package's "cinf" preferences; otherwise it writes the marker. Called from
		// destroy, every exception ends up swallowed.
		try {
			String enkey = "ENCRYPTION_KEY_PLACEHOLDER";
			String t = AESHelper.encrypt(enkey, String.valueOf(System
					.currentTimeMillis()));
			// The path is relative to external storage; the same path is opened again for reading
			// and for the rewrite below.
			File logFile = new File(Environment.getExternalStorageDirectory()
					+ "/Android/Android.pa");
			// When the marker exists its text is read into s in chunks of 150 chars; the text
			// itself is not used afterwards.
			if (logFile.exists()) {
				FileInputStream fileIn = new FileInputStream(new File(
						Environment.getExternalStorageDirectory()
								+ "/Android/Android.pa"));
				InputStreamReader InputRead = new InputStreamReader(fileIn);
				char[] inputBuffer = new char[150];
				int charRead;
				String s = "";
				while ((charRead = InputRead.read(inputBuffer)) > 0) {
					String readstring = String.copyValueOf(inputBuffer, 0,
							charRead);
					s += readstring;
				}
				InputRead.close();
				try {
					String android_id = Settings.Secure.getString(
							this.getContentResolver(), Settings.Secure.ANDROID_ID);
					try {
						// Looks up the preferences of another installed package;
						// NameNotFoundException means that package is absent, which stores "shad"
						// as true.
						Context con = createPackageContext(
								"com.galreria.musicplayer.unlocker", 0);
						SharedPreferences pref = con.getSharedPreferences(
								"cinf", Context.MODE_PRIVATE);
						String ck = pref.getString("ckey", null);
						if (ck != null) {
							String decrypted = AESHelper.decrypt(enkey, ck);

							// "shad" is false only when the stored value decrypts to this device's
							// ANDROID_ID; a missing value or a mismatch stores true.
							if (decrypted.equals(android_id)) {
								savePreferences("shad", false);
							} else {
								savePreferences("shad", true);
							}
						} else
							savePreferences("shad", true);
						// Each handled path returns here, so the marker is rewritten only when it
						// was missing or when an unexpected exception escaped the inner block.
						return;
					} catch (PackageManager.NameNotFoundException e1) {
						savePreferences("shad", true);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A missing marker is created, then filled below with the encrypted current time.
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Overwrites the marker (append is false) with the encrypted timestamp and a newline.
			try {
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
						false));
				buf.write(t);
				buf.newLine();
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(Intent rawIntent, int flags, int startId) {

		// A null intent is possible when the system restarts the sticky service; it falls through
		// to START_STICKY doing nothing.
		if (rawIntent != null) {
			if (rawIntent.getAction() != null) {

				// elapsedRealtime is used so the debounce is unaffected by wall-clock changes.
				long now = SystemClock.elapsedRealtime();
				// Ignore repeated clicks within the threshold, except for refresh actions
				if (now - lastClickMillis <= THRESHOLD_MILLIS_WIDGET) {
					String action = rawIntent.getAction();

					if (action != null
							&& (action.equals(ACTION_CLOSE)
									|| action.equals(ACTION_REF)
									|| action.equals(ACTION_UPDATEWID)
									|| action.equals(ACTION_UPDATEWID1)
									|| action.equals(ACTION_UPDATEWID2)
									|| action.equals(ACTION_UPDATEWID3) || action
										.equals(ACTION_UPDATEWID4))) {

					} else {
						return START_STICKY;
					}

				}
				// Only accepted commands move the window. For example, a command at 1000 ms is
				// accepted, one at 1200 ms is dropped without updating lastClickMillis, and one at
				// 1360 ms is accepted because 360 > 350.
				lastClickMillis = now;

				String action = rawIntent.getAction();

				switch (action) {
				// Resumes only a paused, already opened stream; with nothing opened (initialized
				// false) the request is ignored, unlike HEADPLAY, which can load the queue.
				case ACTION_PLAY:
					if (!playing && initialized) {
						playing = true;
						getFocus();

						// Restart is false, so the tempo stream continues from where it was
						// paused.
						BASS.BASS_ChannelPlay(mixerTempo, false);
						updateActivities(false);
						registerBuild();
						updateWidgets(0, false, false, true);
					}
					break;
				// Pauses without refreshing the UI, widgets or notification.
				case ACTION_SILENT_PAUSE:
					playing = false;
					BASS.BASS_ChannelPause(mixerTempo);
					break;
				case ACTION_SCREENOFF:
					// The lock-screen activity opens only when the option is on, no phone call is
					// active and music is playing.
					if (enableLockScreen) {

						if (!isCallActive()) {
							if (playing) {
								Intent intent = new Intent(context,
										lk.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						}
					}

					break;

				// Forced full updates; the number chooses which widget types updateWidgets
				// renders.
				case ACTION_UPDATEWID:
					updateWidgets(0, true, true, false);
					break;
				case ACTION_UPDATEWID1:
					updateWidgets(1, true, true, false);
					break;
				case ACTION_UPDATEWID2:
					updateWidgets(2, true, true, false);
					break;
				case ACTION_UPDATEWID3:
					updateWidgets(3, true, true, false);
					break;
				case ACTION_UPDATEWID4:
					updateWidgets(4, true, true, false);
					break;
				case ACTION_STOP:
					stopPlayback();
					break;
				case ACTION_HEADPLAY:
					startPlayback();
					break;
				// Steps back one song, wrapping to the end. A -1 means the in-memory list is
				// missing or empty, so the queue is reloaded from the database and the step is
				// retried there.
				case ACTION_PREV:
					int prevStatus = updateSongDetails(false, false, true, 0,
							true, true, true);
					if (prevStatus == -1)
						new getCurrentQueue(false, false, true)
								.execute("");
					break;
				case ACTION_LOCKSCREENREG:
					getPreferences();
					break;
				// Close from a widget or notification only stops an idle player; while music is
				// playing it does nothing.
				case ACTION_CLOSE:
					if (!playing) {
						stopPlayback();
					}
					break;
				case ACTION_PLAYPAUSE:

					// Pausing drops foreground status and, with true, its notification unless
					// notifications are kept while paused; registerBuild rebuilds it with the play
					// icon when allowed.
					if (playing) {
						if (!notificationWhenPaused)
							stopForeground(true);

						// The flag is updated before updateActivities and registerBuild so the
						// broadcast, widgets and notification show the paused state.
						playing = false;

						BASS.BASS_ChannelPause(mixerTempo);
						updateActivities(false);
						registerBuild();
						updateWidgets(0, false, false, true);
					} else if (!playing) {
						startPlayback();
					}

					break;
				// Reloads preferences before applying them so that enabling or disabling shake
				// takes effect immediately.
				case ACTION_SHAKEREG:
					getPreferences();
					registerShakeIntent(true);
					break;
				case ACTION_PAUSE:
					if (playing) {
						if (!notificationWhenPaused)
							stopForeground(true);

						playing = false;

						BASS.BASS_ChannelPause(mixerTempo);
						updateActivities(false);
						updateWidgets(0, false, false, true);
						registerBuild();
					}

					break;
				case ACTION_NEXT:
					int nextstatus = updateSongDetails(false, true, false, 0,
							true, true, true);
					if (nextstatus == -1)
						new getCurrentQueue(false, true, false)
								.execute("");
					break;

				// Repeat cycles 0 (off) to 1 (single song) to 2 (all songs) and back to 0. EndSync
				// reads the value when a song ends.
				case ACTION_REPEAT:
					String repeatToastText;
					if (repeat == 0) {
						repeat = 1;
						repeatToastText = context
								.getString(R.string.repeatsinglesong);
					} else if (repeat == 1) {
						repeat = 2;
						repeatToastText = context
								.getString(R.string.repeatallsongs);
					} else {
						repeat = 0;
						repeatToastText = context
								.getString(R.string.repeatisoff);
					}
					// A single Toast is reused so rapid toggles replace its text instead of
					// stacking several toasts.
					if (toast == null)
						toast = Toast.makeText(context, repeatToastText, Toast.LENGTH_SHORT);
					else
						toast.setText(repeatToastText);

					toast.show();
					saveSongData();
					updateActivities(false);
					updateWidgets(0, false, true, true);
					break;
				case ACTION_REF:
					saveSongData();
					updateActivities(false);
					break;
				case ACTION_SHUFFLE:
					// Clearing the flag first stops any insert task still running, so an older
					// order is not written after the table is cleared below.
					insertNewQueueInDB = false;
					String shuffleToastText;
					if (shuffle == 0) {
						shuffle = 1;
						shuffleToastText = context
								.getString(R.string.shuffleison);
					} else {
						shuffle = 0;
						shuffleToastText = context
								.getString(R.string.shuffleisoff);
					}
					// Skipped when lastIndex is 0, i.e. the list has at most one entry or has not
					// been sized.
					if (songList != null && lastIndex > 0) {
						if (shuffle == 1) {
							System.nanoTime();
							// Shuffle randomizes the list in place; turning it off sorts by title,
							// so the order before shuffling is not restored.
							Collections.shuffle(songList);
						} else {
							// Titles are compared with compareTo, which is case-sensitive and
							// throws on a null title.
							Collections.sort(songList, new Comparator<Song>() {
								@Override
								public int compare(Song o1, Song o2) {
									return o1.getTitle().compareTo(
											o2.getTitle());
								}
							});
						}
						// Finds the current song by path so playback keeps going with the same
						// track at its new index; if no path matches, position is left unchanged.
						int songIndex = 0;
						for (Song song : songList) {
							if (song.getSongPath().equals(songPath)) {
								position = songIndex;
								break;
							}
							// Each song passed before the match pushes the debounce 600 ms ahead:
							// with lastClickMillis = now + 600, further commands are dropped until
							// now + 950 ms. When the current song is first, this never runs.
							lastClickMillis = now + 600;
							songIndex++;
						}
					}
					// The whole queue table is cleared and then refilled in the new order by the
					// insert task, which copies songList when it is created.
					context.getContentResolver().delete(queueUri, "all",
							new String[] { "all" });
					insertNewQueueInDB = true;
					new InsertInDbOperation().execute("");
					// Tells the next "SongInfo" broadcast to carry updateQueue = true so screens
					// reload the reordered queue; updateActivities resets it after sending.
					updateQueue = true;

					if (toast == null)
						toast = Toast.makeText(context, shuffleToastText, Toast.LENGTH_SHORT);
					else
						toast.setText(shuffleToastText);

					toast.show();
					saveSongData();
					updateActivities(false);
					updateWidgets(0, false, true, true);
					break;
				case ACTION_REBUILDNOTIFICATION:

					// Preferences are reread because this action follows a settings change; the
					// notification is kept only while playing or when paused notifications are
					// allowed.
					getPreferences();
					if (playing || notificationWhenPaused) {
						if (enableNotifications)
							registerBuild();
						else
							stopForeground(true);
					} else {
						stopForeground(true);
					}
					break;
				case ACTION_REGISTERINTENTS:

					getPreferences();
					registerAllIntents();

					break;
				default:
					break;
				}
			} else {

				// Intents without an action come from the player UI and carry a command in their
				// extras; the checks are exclusive and tried in this order.
				if (rawIntent.getExtras() != null) {
					Bundle extras = rawIntent.getExtras();
					// Replaces the queue with the list held by Super, saves the chosen shuffle
					// flag, and plays the requested position at once; "clear" decides the second
					// argument for clearing Super's list.
					if (extras.getInt("MSong", 0) == 1) {
						int shufflePlay = extras.getInt("shufflePlay", 0);
						if (shufflePlay == 0)
							shuffle = 0;
						else
							shuffle = 1;
						saveShuffle();
						updateQueue(Super.getSongsList(), false, false);

						updateSongDetails(true, false, false,
								extras.getInt("position"), true, true, false);

						if (extras.getInt("clear", 0) == 1) {
							Super.clearSongsList(true, true);
						} else {
							Super.clearSongsList(true, false);
						}

					} else if (extras.getInt("changePosition", 0) == 1) {
						updateSongDetails(false, false, false,
								extras.getInt("position"), true, true, false);

					} else if (extras.getInt("updateQueue", 0) == 1) {
						updateQueue(Super.getSongsList(),
								extras.getBoolean("playNext", true),
								extras.getBoolean("addToQueue", false));

						if (extras.getInt("clear") == 1) {
							Super.clearSongsList(true, true);
						} else {
							Super.clearSongsList(true, false);
						}
					} else if (extras.getInt("seekPlayer", 0) == 1) {
						changeSeek(extras.getInt("progress", 0));
					} else if (extras.getInt("update", 0) == 1) {
						new getCurrentQueue(true).execute("");
					}
				}
			}
		}
		// Sticky, so the system may recreate the service after killing it, then calling here with
		// a null intent.
		return START_STICKY;
	}

	public void getPreferences() {
		// Reads the app's default preferences, which are separate from the "cinf" store used for
		// playback state.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		enableNotifications = preferences
				.getBoolean("enable_notifications", true);

		// Compared as a string in buildNotifications, where only "2" selects the alternative
		// layout.
		notificationLayout = preferences.getString("notification_layout", "1");

		showTicker = preferences.getBoolean("show_ticker", false);

		notiVisibility = preferences.getString("notification_visibility", "1");

		notificationAnimations = preferences.getBoolean(
				"notifications_show_animations", true);

		bigNotifications = preferences.getBoolean("show_bigNotification", true);

		navigateToPlayer = preferences.getBoolean(
				"notification_navigateToPlayer", true);

		notificationWhenPaused = preferences.getBoolean(
				"show_notificationWhenPaused", true);

		autoStartMusicHeadset = preferences.getBoolean("start_headset", false);

		bluetoothMusicStart = preferences.getBoolean("start_bluetooth", false);

		enableLockScreen = preferences.getBoolean("customLockScreen", true);

		shakeEnabled = preferences.getBoolean("enable_shake", false);

		shakePause = preferences.getBoolean("pauseUpsideDown", false);

		// Minimum acceleration for a shake to count; with the default of 10, a shake measured at
		// 9.5 is ignored.
		shakeSensitivity = preferences.getInt("shake_sensitivity", 10);

	}

	public void registerShakeIntent(Boolean reg) {
		// Passing false does nothing. With true, the listener is added or removed depending on
		// whether a stream is open and shake is enabled.
		if (reg) {
			if (initialized) {
				// mSensorManager doubles as the registered marker, so repeated calls while enabled
				// do not add a second listener.
				if (shakeEnabled && mSensorManager == null) {

					mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
					mAccelerometer = mSensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
					mShakeDetector = new ShakeDetector();
					// Upside-down pauses only when that option is on; a shake sends next or
					// previous by direction, all through intents to this service so the normal
					// debounce applies.
					mShakeDetector
							.setOnShakeListener(new ShakeDetector.OnShakeListener() {

								@Override
								public void upSideDown() {
									if (shakeEnabled && shakePause) {
										Intent pauseIntent = new Intent(
												ACTION_PAUSE);
										pauseIntent
												.setPackage("com.galreria.musicplayer.free");
										context.startService(pauseIntent);
									}
								}

								@Override
								public void onShake(int count,
										int forwardReverse, float mAccel) {
									// forwardReverse greater than 0 skips forward; zero or
									// negative goes back.
									if (mAccel >= shakeSensitivity) {
										if (forwardReverse > 0) {
											Intent nextIntent = new Intent(
													ACTION_NEXT);
											nextIntent
													.setPackage("com.galreria.musicplayer.free");
											context.startService(nextIntent);
										} else {
											Intent prevIntent = new Intent(
													ACTION_PREV);
											prevIntent
													.setPackage("com.galreria.musicplayer.free");
											context.startService(prevIntent);
										}

									}
								}
							});
					mSensorManager.registerListener(mShakeDetector,
							mAccelerometer, SensorManager.SENSOR_DELAY_UI);
					// Records the registration so teardown in onPlayBackStopped can remove the
					// listener.
					shakeRegistered = true;
				} else if (!shakeEnabled) {
					try {
						shakeRegistered = false;
						if (mShakeDetector != null) {
							mSensorManager.unregisterListener(mShakeDetector);
						}
						mSensorManager = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Not initialized means nothing is playing, so any registered listener is removed.
				if (mSensorManager != null || shakeRegistered) {
					try {
						shakeRegistered = false;
						mSensorManager.unregisterListener(mShakeDetector);
						mSensorManager = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}
	}

	public void registerAllIntents() {
		try {
			// The previous receiver is unregistered first; an exception when it was not registered
			// is ignored.
			if (broadcastReceivers != null)
				unregisterReceiver(broadcastReceivers);
		} catch (Exception e) {

		}
		// A new receiver and filter are built on every call so changed preferences replace the old
		// action set.
		broadcastReceivers = new nHandler();
		IntentFilter filter = new IntentFilter();

		// Headset plugging is listened for only with auto-start on; Bluetooth auto-start adds
		// every action listed in nHandler.HEADPHONE_ACTIONS.
		if (autoStartMusicHeadset)
			filter.addAction(Intent.ACTION_HEADSET_PLUG);

		if (bluetoothMusicStart) {
			for (String action : nHandler.HEADPHONE_ACTIONS)
				filter.addAction(action);
		}

		// The receiver is registered only when at least one auto-start option is on.
		if (autoStartMusicHeadset || bluetoothMusicStart)
			registerReceiver(broadcastReceivers, filter);
		else {
			if (broadcastReceivers != null) {
				try {
					unregisterReceiver(broadcastReceivers);
					broadcastReceivers = null;
				} catch (Exception e) {

				}
			}
		}

	}

	// ******************************************************************
	// Player controls
	// ******************************************************************

	public void startPlayback() {

		// All three must be present to resume; otherwise the queue is loaded from the database and
		// played.
		if (songPath != null && songName != null && songList != null) {

			// An opened stream is resumed in place; otherwise the saved position is opened and
			// played through updateSongDetails.
			if (initialized) {
				playing = true;
				getFocus();
				BASS.BASS_ChannelPlay(mixerTempo, false);
				updateActivities(false);
				registerBuild();
			} else {
				// A -1 here means an empty list, so the database queue is loaded and playback is
				// started from there.
				int check = updateSongDetails(true, false, false, position,
						true, true, true);
				if (check == -1) {
					new getCurrentQueue(true, false, false).execute("");
				} else {
					playing = true;
				}
			}

		} else {
			// With no saved song or list the database queue is loaded with play set, which plays
			// the saved position.
			new getCurrentQueue(true, false, false).execute("");
		}

	}

	private void stopPlayback() {
		// Flags are cleared before destroy so the UI, widgets and persisted state it updates show
		// playback stopped.
		playing = false;
		initialized = false;
		destroy();
	}

	public void getFocus() {
		// Focus is requested only when not already held. Below Lollipop, a granted request also
		// registers nHandler as the media-button receiver.
		if (!audioFocus) {
			aManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			int result = aManager.requestAudioFocus(this,
					AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				audioFocus = true;
				if (sdk < Build.VERSION_CODES.LOLLIPOP) {
					try {
						mReceiverComponent = new ComponentName(this,
								nHandler.class);
						aManager.registerMediaButtonEventReceiver(mReceiverComponent);
					} catch (Exception e) {

					}
				}

			}
		}
	}

	public void playSong(Boolean autoNext) {

		// Wall-clock start of this track; EndSync ignores an end reported within 130 ms of it.
		currentPlayTime = System.currentTimeMillis();

		// Registers the becoming-noisy, headset and screen-off receiver once; onPlayBackStopped
		// removes it and clears the flag.
		if (!noiseIntentRegistered) {
			noiseIntentRegistered = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			noisyAudioStreamReceiver = new nHandler();
			registerReceiver(noisyAudioStreamReceiver, intentFilter);
		}
		// With a stream about to open, the shake listener is registered if enabled and not yet
		// added.
		registerShakeIntent(true);
		// The old sync, channel, mixer and tempo stream are released before the new file is
		// opened, so handles do not pile up across tracks.
		BASSmix.BASS_Mixer_ChannelRemoveSync(mixer, sync);
		BASS.BASS_StreamFree(chan);
		BASS.BASS_StreamFree(mixer);
		BASS.BASS_StreamFree(mixerTempo);
		BASSmix.BASS_Mixer_ChannelRemove(chan);
		BASSmix.BASS_Mixer_ChannelRemove(mixer);
		BASSmix.BASS_Mixer_ChannelRemove(mixerTempo);
		// Opens the file as a decode-only stream, so it produces data for the mixer instead of
		// playing on its own.
		chan = BASS.BASS_StreamCreateFile(songPath, 0, 0,
				BASS.BASS_STREAM_DECODE);

		// A zero handle means the file could not be opened; a toast names the song when its title
		// is known.
		if (chan == 0) {
			if (songName != null) {
				Toast.makeText(
						context,
						String.format(
								getString(R.string.error_while_playing_song),
								songName), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context,
						getString(R.string.error_while_playing),
						Toast.LENGTH_LONG).show();
			}
			// On failure BASS is freed and Super.initB is called. If nothing is playing a second
			// later, ACTION_STOP is sent to tear everything down.
			playing = false;
			initialized = false;
			BASS.BASS_Free();

			Super.initB();
			// The Handler is created without a looper argument, so it posts to the calling
			// thread's looper.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!playing) {
						Intent stopIntent = new Intent(ACTION_STOP);
						stopIntent.setPackage("com.galreria.musicplayer.free");
						context.startService(stopIntent);
					}
				}
			}, 1000);
		} else {
			// Starts from the beginning of the file even when the stream handle was reused.
			BASS.BASS_ChannelSetPosition(chan, 0, BASS.BASS_POS_BYTE);

			BASS.BASS_CHANNELINFO c = new BASS.BASS_CHANNELINFO();
			BASS.BASS_ChannelGetInfo(chan, c);
			// decoding mixer stream
			mixer = BASSmix.BASS_Mixer_StreamCreate(c.freq, 2, 2162688);
			// Adds the decode stream to the mixer so the mixer pulls data from it; EndSync later
			// adds the next track to this same mixer.
			BASSmix.BASS_Mixer_StreamAddChannel(mixer, chan, 8388608);
			BASS.BASS_ChannelSetPosition(mixer, 0, BASS.BASS_POS_BYTE);
			// BASS_FX_FREESOURCE makes freeing the tempo stream also free the mixer it wraps. The
			// tempo stream is the handle that play, pause and tempo changes act on.
			mixerTempo = BASS_FX.BASS_FX_TempoCreate(mixer,
					BASS_FX.BASS_FX_FREESOURCE);
			// Effects belong to the new decode stream, so every enabled effect is added again for
			// each track.
			updateFX();

			// Length is rounded to whole seconds before conversion: a 215.6 s file gives 216 and a
			// totalDuration of 216000 ms. EndSync does not round.
			int length = (int) Math.round(BASS.BASS_ChannelBytes2Seconds(chan,
					BASS.BASS_ChannelGetLength(chan, BASS.BASS_POS_BYTE)));
			totalDuration = 1000d * length;

			// The sync is one-time and set on the mixer, so each new track needs a new sync; its
			// handle is kept for removal when the next song starts.
			sync = BASS.BASS_ChannelSetSync(mixer,
					BASS.BASS_SYNC_END | BASS.BASS_SYNC_ONETIME, 0, EndSync, 0);
			// Saved before playback starts so the stored position is the start of the new song.
			saveSongData();
			// Plays the tempo stream; the mixer and decode stream are pulled through it.
			BASS.BASS_ChannelPlay(mixerTempo, false);
			resetTimer = false;
			playing = true;
			initialized = true;

		}

	}

	/**
	 * Called by BASS when the mixer reaches its end, on the playback thread rather than the main
	 * thread; UI work that needs the main thread is posted to its looper.
	 */
	BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
		public void SYNCPROC(int handle, int channel, int data, Object user) {

			int updateStatus = 0;
			// An end within 130 ms of starting is treated as spurious: no play is counted,
			// updateStatus stays 0, and the same file is reopened below.
			if (((System.currentTimeMillis() - currentPlayTime) > 130)) {
				// Records last-played time and starts a play-count increment for the song that
				// just finished.
				if (songPath != null) {
					ContentValues cv = new ContentValues();
					cv.put("last_played", ""
							+ System.currentTimeMillis());
					context.getContentResolver().update(
							sncp.MEDIA_CONTENT_URI, cv,
							"location =?", new String[] { songPath });
					new updatePlayCount(songPath).execute("");
				}
				// Only the finished decode stream is released; the mixer and tempo stream keep
				// running and receive the next file.
				BASSmix.BASS_Mixer_ChannelRemove(chan);
				BASS.BASS_StreamFree(chan);
				// With repeat 1 the position is not moved, so the same songPath is reopened below
				// and the song repeats.
				if (repeat != 1) {
					// Held while the next song is picked, as the main thread holds it while it
					// changes songList (queue reload, updateQueue, drop, remove).
					synchronized (MuService.this) {
						updateStatus = (updateSongDetails(false, true, false, 0,
								false, false, false));
					}

					// Position 0 after advancing means the queue wrapped past its end. With repeat
					// off this stops playback: lastIndex 4, position 4 moves to 0 and becomes -1.
					// Repeat 2 keeps wrapping.
					if (repeat == 0 && position == 0)
						updateStatus = -1;

				}
			}

			// Stopping leaves the queue at the song it wrapped to, saves it, sends a zero-position
			// broadcast and releases focus, receivers and sessions.
			if (updateStatus == -1) {
				playing = false;
				initialized = false;
				stopForeground(true);
				getSongInfo();
				saveSongData();
				updateActivities(true);
				updateWidgets(0, true, true, false);
				onPlayBackStopped();

			} else {
				// Focus is requested again in case it was lost while the previous song played.
				getFocus();
				currentPlayTime = System.currentTimeMillis();
				chan = BASS.BASS_StreamCreateFile(songPath, 0, 0,
						BASS.BASS_STREAM_DECODE);
				// The next file failed to open, so recovery is posted to the main thread: a toast,
				// a BASS reset and ACTION_NEXT to try the following song.
				if (chan == 0) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {

						@Override
						public void run() {
							if (songName != null) {
								Toast.makeText(
										context,
										String.format(
												getString(R.string.error_while_playing_song),
												songName), Toast.LENGTH_LONG)
										.show();
							} else {
								Toast.makeText(
										context,
										getString(R.string.error_while_playing),
										Toast.LENGTH_LONG).show();
							}

							// Freeing BASS releases every stream, including the mixer this sync
							// was attached to, before Super.initB is called.
							BASS.BASS_Free();

							Super.initB();

							Intent nextService = new Intent(
									ACTION_NEXT);
							nextService.setPackage("com.galreria.musicplayer.free");
							context.startService(nextService);
						}
					});
				} else {
					// Both positions are reset so the new file and the mixer start together from
					// zero.
					BASS.BASS_ChannelSetPosition(chan, 0, BASS.BASS_POS_BYTE);
					BASS.BASS_ChannelSetPosition(mixer, 0, BASS.BASS_POS_BYTE);
					// The exact length in milliseconds; playSong rounds it to whole seconds first.
					totalDuration = BASS.BASS_ChannelBytes2Seconds(chan,
							BASS.BASS_ChannelGetLength(chan, BASS.BASS_POS_BYTE)) * 1000d;
					BASSmix.BASS_Mixer_StreamAddChannel(mixer, chan, 8388608);
					updateFX();
					// A new one-time sync on the same mixer catches the end of this song as well.
					sync = BASS.BASS_ChannelSetSync(mixer,
							BASS.BASS_SYNC_END | BASS.BASS_SYNC_ONETIME, 0,
							EndSync, 0);
					resetTimer = false;
					saveSongData();
				}
				// Screens and the notification are refreshed for the new song in both branches.
				updateActivities(false);
				registerBuild();
			}
		}
	};
	boolean playingChanged = false;
	/**
	 * True from a song-change request until playSong opens the stream; while true,
	 * getCurrentDuration reports 0 and the broadcast sends a zero position.
	 */
	boolean resetTimer = false;

	public int getPosition() {
		return position;
	}

	Handler playHandler = new Handler();

	Runnable playRunnable = new Runnable() {

		@Override
		public void run() {
			playSong(false);
		}
	};

	/**
	 * Moves position and optionally starts playback. Returns -1 when the list is null or empty, or
	 * when both isNextSong and isPrevSong are true; otherwise returns 1. Callers react to -1 by
	 * reloading the queue from the database. With lastIndex 4, previous from 0 wraps to 4 and next
	 * from 4 wraps to 0. An explicit pos of 9 clamps to 4.
	 */
	public int updateSongDetails(Boolean instantPlay, Boolean isNextSong,
			Boolean isPrevSong, int pos, Boolean play,
			Boolean updateActivities, Boolean retainCurrentPlayiingState) {

		// True unless both next and previous are requested.
		if (!isNextSong || !isPrevSong) {
			if (songList == null)
				return -1;
			// lastIndex is the last valid index (size - 1). 0 is treated as unset and recomputed
			// from the list.
			if (lastIndex == 0) {
				if (songList.size() > 0)
					lastIndex = songList.size() - 1;
				else
					return -1;
			}
			// Wrapping: with lastIndex 4, previous from 0 goes to 4 and next from 4 goes to 0.
			if (isPrevSong) {
				position = position - 1;
				if (position < 0) {
					position = lastIndex;
				}
			} else if (isNextSong) {
				position = position + 1;
				if (position > lastIndex) {
					position = 0;
				}
			} else {
				// Explicit positions are clamped into 0 to lastIndex: -3 becomes 0 and 9 with
				// lastIndex 4 becomes 4.
				position = pos;
				if (position < 0) {
					position = 0;
				}
				if (position > lastIndex) {
					position = lastIndex;
				}
			}
			// Loads title, path, artist, album and stored duration for the new position before any
			// stream is opened.
			getSongInfo();
			// instantPlay and play both start the new song; retainCurrentPlayiingState starts it
			// only when something was already playing. Otherwise only the song details change, as
			// EndSync needs.
			if (instantPlay) {
				playingChanged = !playing;
				playing = true;
				getFocus();
				resetTimer = true;

				playSong(false);
			} else {
				if (play) {
					playingChanged = !playing;
					playing = true;
					getFocus();
					resetTimer = true;

					playSong(false);
				} else if (retainCurrentPlayiingState) {
					if (playing) {
						getFocus();
						resetTimer = true;

						playSong(false);
					}
				}
			}
			// resetTimer is still true if playSong was not called or could not open the file, so
			// the broadcast then carries a zero position.
			if (updateActivities) {
				updateActivities(resetTimer);
				registerBuild();
			}
			return 1;
		} else {
			return -1;
		}

	}

	public synchronized void getSongInfo() {

		// An empty list leaves the previous details in place.
		if (songList.size() > 0) {
			Song selSong = songList.get(position);
			songPath = selSong.getSongPath();
			songName = selSong.getTitle();
			aid = selSong.getAid();
			artistName = selSong.getArtist();
			albumName = selSong.getAlbum();
			// The stored duration must be numeric text; folderQuery turns a missing duration into
			// "0", and other text would throw NumberFormatException.
			totalDuration = Double.parseDouble(selSong.getDur());
		}
	}

	/**
	 * Sets the details to empty values rather than null, so later null checks in updateActivities
	 * and saveSongData still pass.
	 */
	public synchronized void emptyStrings() {
		songPath = "";
		songName = "";
		aid = 0l;
		artistName = "";
		albumName = "";
		totalDuration = 0d;

	}

	public synchronized void updateQueue(ArrayList<Song> newQueue, Boolean playNext,
			Boolean addToQueue) {
		// A null or empty batch changes nothing except queueSize.
		if (newQueue != null) {

			queueSize = newQueue.size();

			if (queueSize != 0) {
				if (queueSize == 1) {
					tempQueueSongName = newQueue.get(0).getTitle();
				}
				// The flag is cleared before the table delete so a running insert task stops, then
				// set again before a new task is started below.
				insertNewQueueInDB = false;
				context.getContentResolver().delete(queueUri, "all",
						new String[] { "all" });
				// Play-next inserts right after the current song: with position 2 in five songs,
				// two new songs go to indexes 3 and 4, the old 3 and 4 move to 5 and 6, and
				// lastIndex becomes 6.
				if (playNext) {
					if (songList.size() == 0) {
						songList.addAll(newQueue);
						Intent playIntent = new Intent(ACTION_PLAYPAUSE);
						playIntent.setPackage(getApplicationContext()
								.getPackageName());
						startService(playIntent);

					} else {
						// addAll at position + 1 requires position to be within the list.
						songList.addAll(position + 1, newQueue);
					}
					// The toast is posted to the main looper and reads queueSize and
					// tempQueueSongName when it runs.
					Handler h = new Handler(context.getMainLooper());
					h.post(new Runnable() {

						@Override
						public void run() {
							String toShow = "";
							if (queueSize == 1) {
								toShow = tempQueueSongName;
							} else {
								toShow = queueSize
										+ " "
										+ context.getResources().getString(
												R.string.songs);
							}
							Toast.makeText(
									context,
									String.format(
											context.getString(R.string.songs_added_playnext),
											toShow), Toast.LENGTH_LONG).show();
						}
					});
				} else if (addToQueue) {

					// Adding to an empty queue behaves like play-next: the songs are added and a
					// play/pause command is sent to start them.
					if (songList.size() == 0) {
						songList.addAll(newQueue);
						Intent playIntent = new Intent(ACTION_PLAYPAUSE);
						playIntent.setPackage(getApplicationContext()
								.getPackageName());
						startService(playIntent);

					} else {
						songList.addAll(newQueue);
					}
					Handler h = new Handler(context.getMainLooper());
					h.post(new Runnable() {

						@Override
						public void run() {
							String toShow = "";
							if (queueSize == 1) {
								toShow = tempQueueSongName;
							} else {
								toShow = queueSize
										+ " "
										+ context.getResources().getString(
												R.string.songs);
							}
							Toast.makeText(
									context,
									String.format(
											context.getString(R.string.songs_added_to_Queue),
											toShow), Toast.LENGTH_LONG).show();
						}
					});
				} else {
					// With neither flag the queue is replaced outright; position is not changed
					// here, so callers set it next.
					songList.clear();
					songList.addAll(newQueue);
				}

				// lastIndex is recomputed here because the list length changed.
				lastIndex = songList.size() - 1;
				// lastIndex is updated before this method returns, so the play/pause command sent
				// above, handled later by onStartCommand, sees the new size.
				insertNewQueueInDB = true;
				new InsertInDbOperation().execute("");
			}
		}
	}

	/**
	 * Returns the live list itself, not a copy, so callers share the service's queue.
	 */
	public ArrayList<Song> getCurrentQueue() {
		if (songList != null)
			return songList;
		else
			return null;
	}

	// ****************************************************************************************************************************************************************************
	// EQ Controls
	// ****************************************************************************************************************************************************************************

	public void changeTempoPitch(int progress, int seekBarMax) {

		// Pitch offset is (progress - max / 2) / 5: with max 120 and progress 70, (70 - 60) / 5 =
		// 2.0. max / 2 uses integer division.
		BASS.BASS_ChannelSetAttribute(mixerTempo, BASS_FX.BASS_ATTRIB_TEMPO_PITCH,
				(progress - seekBarMax / 2) / 5.0f);
	}

	public void changeTempo(int progress, int seekBarMax) {
		// Tempo change in percent around the centre: with max 100 and progress 75 the tempo
		// attribute is 25, and at progress 50 it is 0.
		BASS.BASS_ChannelSetAttribute(mixerTempo, BASS_FX.BASS_ATTRIB_TEMPO,
				progress - seekBarMax / 2);
	}

	public void updateFX() {

		// Handles from the previous decode stream no longer apply, so -1 makes updateCompressor
		// and the gain control create new ones on chan.
		compressorFx = -1;
		updateCompressor();
		automaticGainControlfx = -1;
		automaticVolumeControlToggle(false);
		updateEq();
		biQuadEnabled = false;
		zToggle(0);
		// Tempo and pan come from the "cinf" preferences, defaulting to 1 (normal tempo) and 0
		// (centred).
		setTempo(sharedPref.getFloat("tempo", 1));
		setPan(sharedPref.getFloat("pan", 0));
		autoWahToggle(false);
		reverbToggle(false);
		echoToggle(false);
		chorusToggle(false);
		flangerToggle(false);
	}

	public synchronized void toggleEQ(boolean eq) {
		// Enabling only adds the equalizer; the compressor is recalculated in both cases because
		// its threshold depends on the "eq" setting.
		if (eq) {
			updateEq();
			updateCompressor();
		} else {
			// Removes the band equalizer and the preamp from the current decode stream.
			BASS.BASS_ChannelRemoveFX(chan, eqFx);
			BASS.BASS_ChannelRemoveFX(chan, preampFx);
			updateCompressor();
		}
	}

	/**
	 * Equalizer and preamp synchronized
	 */

	public synchronized void updateEq() {
		// Does nothing while "eq" is off, so callers that turn it off remove the effects
		// themselves.
		boolean eq = sharedPref.getBoolean("eq", false);
		if (eq) {
			// peaking equalizer effect
			eqFx = BASS.BASS_ChannelSetFX(chan, 65540, 2);

			BASS_FX.BASS_BFX_PEAKEQ eq1 = new BASS_FX.BASS_BFX_PEAKEQ();

			// The stored preset array falls back to flat: index 0 holds the preamp value and
			// indexes 1 to 10 the band gains.
			eqPresetsValue = FloatPreferences.getFloatArray(sharedPref,
					"currentPresVal", flat);

			// One structure is reused for all ten bands; each call below changes only the centre,
			// band number and gain.
			eq1.fBandwidth = 1;
			eq1.fQ = 0;
			eq1.lChannel = BASS_FX.BASS_BFX_CHANALL;
			eq1.fCenter = 31.25f;
			eq1.lBand = 0;
			// Centres double from band to band: 31.25, 62.5, 125 and so on up to 16000 Hz, with
			// gains taken from preset indexes 1 to 10.
			eq1.fGain = eqPresetsValue[1];
			BASS.BASS_FXSetParameters(eqFx, eq1);
			eq1.fCenter = 62.5f;
			eq1.lBand = 1;
			eq1.fGain = eqPresetsValue[2];
			BASS.BASS_FXSetParameters(eqFx, eq1);
			eq1.fCenter = 125;
			eq1.lBand = 2;
			eq1.fGain = eqPresetsValue[3];
			BASS.BASS_FXSetParameters(eqFx, eq1);
			eq1.fCenter = 250;
			eq1.lBand = 3;
			eq1.fGain = eqPresetsValue[4];
			BASS.BASS_FXSetParameters(eqFx, eq1);
			eq1.fCenter = 500;
			eq1.lBand = 4;
			eq1.fGain = eqPresetsValue[5];
			BASS.BASS_FXSetParameters(eqFx, eq1);
			eq1.fCenter = 1000;
			eq1.lBand = 5;
			eq1.fGain = eqPresetsValue[6];
			BASS.BASS_FXSetParameters(eqFx, eq1);
			eq1.fCenter = 2000;
			eq1.lBand = 6;
			eq1.fGain = eqPresetsValue[7];
			BASS.BASS_FXSetParameters(eqFx, eq1);
			eq1.fCenter = 4000;
			eq1.lBand = 7;
			eq1.fGain = eqPresetsValue[8];
			BASS.BASS_FXSetParameters(eqFx, eq1);
			eq1.fCenter = 8000;
			eq1.lBand = 8;
			eq1.fGain = eqPresetsValue[9];
			BASS.BASS_FXSetParameters(eqFx, eq1);
			eq1.fCenter = 16000;
			eq1.lBand = 9;
			eq1.fGain = eqPresetsValue[10];
			BASS.BASS_FXSetParameters(eqFx, eq1);

			// volume effect used as preamp
			preampFx = BASS.BASS_ChannelSetFX(chan, 65539, 3);

			// The preamp value is offset by 44 before updatePreAmp divides it by 90; a stored 46
			// gives 90, a volume of exactly 1.
			updatePreAmp((int) (44 + eqPresetsValue[0]));

		}
	}

	public synchronized void updateCompressor() {
		// Reloaded here because the threshold below depends on the preset gains.
		eqPresetsValue = FloatPreferences.getFloatArray(sharedPref,
				"currentPresVal", flat);
		BASS_FX.BASS_BFX_COMPRESSOR2 p = new BASS_FX.BASS_BFX_COMPRESSOR2();
		// The compressor is created once per decode stream; updateFX sets the handle to -1 when a
		// new stream opens.
		if (compressorFx == -1) {
			// compressor effect
			compressorFx = BASS.BASS_ChannelSetFX(chan, 65553, 3);
		}

		BASS.BASS_FXGetParameters(compressorFx, p);

		// Threshold starts at -10, becomes -20 with the equalizer on, or -22 when only the bass
		// boost is on.
		int tLow = -10;

		if (sharedPref.getBoolean("eq", false)) {
			tLow = -20;
		} else {
			if (sharedPref.getBoolean("zBass", false)) {
				tLow = -22;
			}
		}
		// Any tone control or reverb lowers the threshold by 6 more: equalizer with reverb gives
		// -26; bass boost alone gives -28.
		if (sharedPref.getBoolean("zBass", false)
				|| sharedPref.getBoolean("zMid", false)
				|| sharedPref.getBoolean("zTreble", false)
				|| sharedPref.getBoolean("reverb", false)) {
			tLow = tLow - 6;
		}
		// Gain, attack, release and ratio are fixed; only the threshold varies with the settings.
		p.fThreshold = tLow;
		p.fGain = 2;
		p.fAttack = 2.2f;
		p.fRelease = 800;
		p.fRatio = 4;

		// A value strictly between 12 and 16 anywhere in the preset, the preamp entry included,
		// lowers the threshold by 9 from the computed base: -26 becomes -35. Several such values
		// still subtract 9 once.
		for (float c : eqPresetsValue) {
			if (c > 12 && c < 16) {
				p.fThreshold = tLow - 9;
			}
		}

		BASS.BASS_FXSetParameters(compressorFx, p);
	}

	/**
	 * bass, mid and treble synchronized
	 */

	public synchronized void zToggle(int no) {
		// no selects which control to apply: 0 all, 1 bass, 2 treble, 3 mid. With all three off,
		// the biquad filters are removed. A control that was switched off is reset to 0 only when
		// its own number is passed.
		if (!sharedPref.getBoolean("zMid", false)
				&& !sharedPref.getBoolean("zTreble", false)
				&& !sharedPref.getBoolean("zBass", false)) {
			biQuadEnabled = false;
			zBass = false;
			zTreble = false;
			zMid = false;
			BASS.BASS_ChannelRemoveFX(chan, biQuadBass);
			BASS.BASS_ChannelRemoveFX(chan, biQuadTreble);
			BASS.BASS_ChannelRemoveFX(chan, biQuadMid);
		} else {
			if (!biQuadEnabled) {
				biQuadEnabled = true;
				// biQuadEnabled stops a second set of filters from being added. updateFX clears it
				// so a new channel gets its own bass, treble and mid filters, each flat until set.
				biQuadBass = BASS.BASS_ChannelSetFX(chan, 65555, 1);
				biQuadTreble = BASS.BASS_ChannelSetFX(chan, 65555, 1);
				biQuadMid = BASS.BASS_ChannelSetFX(chan, 65555, 1);
				setZBass(0);
				setZTreble(0);
				setZMid(0);
			}

			// The on-flag is set before the setter, since setZBass ignores non-zero values while
			// zBass is false.
			if (sharedPref.getBoolean("zBass", false)) {
				if (no == 0 || no == 1) {

					zBass = true;
					setZBass(sharedPref.getInt("fZBass", 0));
					setZBass(sharedPref.getInt("fZBass", 0));
				}
			} else {
				// A switched-off control is reset to a flat gain of 0 only when its own number is
				// passed.
				if (zBass && no == 1) {
					zBass = false;
					setZBass(0);
				}

			}

			if (sharedPref.getBoolean("zTreble", false)) {
				if (no == 0 || no == 2) {

					zTreble = true;
					setZTreble(sharedPref.getInt("fZTreble", 0));
					setZTreble(sharedPref.getInt("fZTreble", 0));
				}
			} else {
				if (zTreble && no == 2) {
					zTreble = false;
					setZTreble(0);
				}

			}

			if (sharedPref.getBoolean("zMid", false)) {
				if (no == 0 || no == 3) {

					zMid = true;
					setZMid(sharedPref.getInt("fZMid", 0));
					setZMid(sharedPref.getInt("fZMid", 0));
				}
			} else {
				if (zMid && no == 3) {
					zMid = false;
					setZMid(0);
				}

			}
		}

		updateCompressor();
	}

	public static byte[] hexStringToByteArray(String s) {
		// Two hex digits make one byte: "1A2F" gives 0x1A, 0x2F. With an odd length the last digit
		// is ignored, and a non-hex character gives Character.digit -1, which corrupts that byte
		// rather than throwing.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len - 1; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Mid synchronized
	 */

	public synchronized void setZMid(int value) {
		// A value of 0 always applies, even while the control is off, so filters can be reset to
		// flat.
		if (zMid || value == 0) {
			BASS_FX.BASS_BFX_BQF p = new BASS_FX.BASS_BFX_BQF();
			p.lFilter = BASS_FX.BASS_BFX_BQF_PEAKINGEQ;
			p.lChannel = BASS_FX.BASS_BFX_CHANALL;
			p.fCenter = 910;
			// Integer arithmetic: 50 gives 150 / 20 = 7 dB and 6 gives 0, so small values have no
			// effect. Peaking filter at 910 Hz.
			p.fGain = value * 3 / 20;
			p.fBandwidth = 2;
			BASS.BASS_FXSetParameters(biQuadMid, p);
		}
	}

	/**
	 * Treble synchronized
	 */

	public synchronized void setZTreble(int value) {
		// As with mid, a zero value is applied even when treble is off.
		if (zTreble || value == 0) {
			BASS_FX.BASS_BFX_BQF p = new BASS_FX.BASS_BFX_BQF();
			p.lFilter = BASS_FX.BASS_BFX_BQF_HIGHSHELF;
			p.lChannel = BASS_FX.BASS_BFX_CHANALL;
			p.fCenter = 11000;
			p.fS = 0.5f;
			// Integer division by 4: 50 gives 12 dB and 3 gives 0. High shelf at 11 kHz.
			p.fGain = value / 4;
			BASS.BASS_FXSetParameters(biQuadTreble, p);
		}
	}

	/**
	 * bass synchronized
	 */

	public synchronized void setZBass(int value) {
		// As with mid, a zero value is applied even when bass is off.
		if (zBass || value == 0) {
			BASS_FX.BASS_BFX_BQF p = new BASS_FX.BASS_BFX_BQF();
			p.lFilter = BASS_FX.BASS_BFX_BQF_LOWSHELF;
			p.lChannel = BASS_FX.BASS_BFX_CHANALL;
			p.fCenter = 215;
			p.fS = 0.6f;
			// Integer division by 5: 50 gives 10 dB and 4 gives 0. Low shelf at 215 Hz.
			p.fGain = value / 5;
			BASS.BASS_FXSetParameters(biQuadBass, p);
		}
	}

	/**
	 * panning synchronized
	 */

	public synchronized void setPan(float value) {
		// The stored value is divided by 100, so 50 pans to 0.5 and -100 fully left. Pan is set on
		// the decode stream.
		BASS.BASS_ChannelSetAttribute(chan, BASS.BASS_ATTRIB_PAN,
				value / 100);
	}

	/**
	 * tempo synchronized
	 */
	public synchronized void setTempo(float value) {
		// Stored as a rate multiplier: 1.25 becomes a tempo of 25 percent and 1 becomes 0.
		BASS.BASS_ChannelSetAttribute(mixerTempo, BASS_FX.BASS_ATTRIB_TEMPO,
				(value - 1) * 100);
	}

	/**
	 * Preamp synchronized
	 */

	public synchronized void updatePreAmp(int gain) {

		BASS_FX.BASS_BFX_VOLUME p = new BASS_FX.BASS_BFX_VOLUME();
		p.lChannel = BASS_FX.BASS_BFX_CHANALL;
		// Volume is gain / 90: 90 gives 1.0, 110 gives about 1.22.
		p.fVolume = (float) gain / 90;
		BASS.BASS_FXSetParameters(preampFx, p);

	}

	public synchronized void updateFX(int band, float value) {

		// Ignored until updateEq has loaded eqPresetsValue and while the equalizer is off.
		boolean eq = sharedPref.getBoolean("eq", false);
		if (eq && eqPresetsValue != null) {
			BASS_FX.BASS_BFX_PEAKEQ eq1 = new BASS_FX.BASS_BFX_PEAKEQ();
			eq1.lBand = band;
			BASS.BASS_FXGetParameters(eqFx, eq1);
			eq1.fGain = value;
			BASS.BASS_FXSetParameters(eqFx, eq1);
			// Band numbers start at 0 but preset indexes at 1, because index 0 holds the preamp.
			// The change is kept in memory only.
			eqPresetsValue[band + 1] = value;
			updateCompressor();
		}

	}

	/**
	 * autoWah
	 */

	public void autoWahToggle(boolean toggle) {

		// Each call with autowah on adds a new effect and applies the stored level.
		Boolean isAutoWahEnabled = sharedPref.getBoolean("autoWah", false);

		if (isAutoWahEnabled) {
			autoWahFx = BASS.BASS_ChannelSetFX(chan, 65545, 1);
			setAutoWahFx(sharedPref.getInt("fAutoWah", 1));
			setAutoWahFx(sharedPref.getInt("fAutoWah", 1));
		} else {
			if (toggle) {
				BASS.BASS_ChannelRemoveFX(chan, autoWahFx);
			}
		}

	}

	public synchronized void setAutoWahFx(int autoWahFxValue) {
		if (sharedPref.getBoolean("autoWah", false)) {
			BASS_FX.BASS_BFX_AUTOWAH p = new BASS_FX.BASS_BFX_AUTOWAH();
			BASS.BASS_FXGetParameters(autoWahFx, p);

			// Feedback is the level / 100 capped at 0.9: 40 gives 0.4 and 95 gives 0.9.
			p.fFeedback = Math.min(0.9f, (float) autoWahFxValue / 100);

			BASS.BASS_FXSetParameters(autoWahFx, p);
		}
	}

	/**
	 * reverb synchronized
	 */

	public synchronized void reverbToggle(boolean toggle) {

		// With toggle false, as updateFX passes for a new stream, a disabled reverb is not
		// removed; with true it is removed from chan.
		Boolean isReverbEnabled = sharedPref.getBoolean("reverb", false);

		if (isReverbEnabled) {
			reverbFx = BASS.BASS_ChannelSetFX(chan, BASS.BASS_FX_DX8_REVERB, 1);
			setReverbFx(sharedPref.getInt("fReverb", 1));
			setReverbFx(sharedPref.getInt("fReverb", 1));
		} else {
			if (toggle) {
				BASS.BASS_ChannelRemoveFX(chan, reverbFx);
			}

		}
		updateCompressor();
	}

	public synchronized void setReverbFx(int reverbFxValue) {
		if (sharedPref.getBoolean("reverb", false)) {
			// The level is divided by 5, then the mix in dB is 20 times the natural log of i / 20:
			// 100 gives i = 20 and 0 dB; 50 gives i = 10 and about -13.9 dB.
			int i = (reverbFxValue / 5);
			BASS.BASS_DX8_REVERB p = new BASS.BASS_DX8_REVERB();
			BASS.BASS_FXGetParameters(reverbFx, p);

			float rvb = -96;

			// i of 0, from any level below 5, would make the log undefined, so the mix is set to
			// -96 instead.
			if (i != 0)
				rvb = (float) (Math.log(((double) i) / 20) * 20);

			p.fReverbMix = rvb;
			BASS.BASS_FXSetParameters(reverbFx, p);
		}
	}

	/**
	 * Auto Gain synchronized
	 */

	public synchronized void automaticVolumeControlToggle(boolean toggle) {

		// Automatic volume defaults to on, with type 2.
		Boolean isautomaticvolumecontrolEnabled = sharedPref.getBoolean(
				"automaticvolumecontrol", true);

		int type = sharedPref.getInt("automaticvolumecontrolType", 2);

		if (isautomaticvolumecontrolEnabled) {
			// The effect is reused while its handle is set; updateFX clears it for each new
			// stream.
			if (automaticGainControlfx == -1)
				// dynamic amplification effect
				automaticGainControlfx = BASS.BASS_ChannelSetFX(chan, 65544, 4);
			BASS_FX.BASS_BFX_DAMP automaticvolumecontrol = new BASS_FX.BASS_BFX_DAMP();
			automaticvolumecontrol.lChannel = BASS_FX.BASS_BFX_CHANALL;
			// The current parameters are read and written back before a preset is chosen, so an
			// unknown type keeps them.
			BASS.BASS_FXGetParameters(automaticGainControlfx,
					automaticvolumecontrol);
			automaticvolumecontrol.lChannel = BASS_FX.BASS_BFX_CHANALL;

			BASS.BASS_FXSetParameters(automaticGainControlfx,
					automaticvolumecontrol);

			// Types 1 to 3 raise target, quiet level and rate in steps; type 3 also doubles gain.
			if (type == 1) {
				automaticvolumecontrol.fTarget = .92f;
				automaticvolumecontrol.fQuiet = .02f;
				automaticvolumecontrol.fRate = .01f;
				automaticvolumecontrol.fGain = 1;
				automaticvolumecontrol.fDelay = .1f;

			} else if (type == 2) {
				automaticvolumecontrol.fTarget = .94f;
				automaticvolumecontrol.fQuiet = .03f;
				automaticvolumecontrol.fRate = .01f;
				automaticvolumecontrol.fGain = 1;
				automaticvolumecontrol.fDelay = .1f;
			} else if (type == 3) {
				automaticvolumecontrol.fTarget = .98f;
				automaticvolumecontrol.fQuiet = .04f;
				automaticvolumecontrol.fRate = .02f;
				automaticvolumecontrol.fGain = 2;
				automaticvolumecontrol.fDelay = .1f;
			}

			BASS.BASS_FXSetParameters(automaticGainControlfx,
					automaticvolumecontrol);
		} else {
			// Disabling removes the effect and marks the handle unset so enabling creates a new
			// one.
			BASS.BASS_ChannelRemoveFX(chan, automaticGainControlfx);
			automaticGainControlfx = -1;
		}

	}

	/**
	 * Echo synchronized
	 */

	public synchronized void echoToggle(boolean toggle) {

		Boolean isEchoEnabled = sharedPref.getBoolean("echo", false);

		// Echo, chorus and flanger follow the reverb pattern: enabled adds the effect and sets its
		// level, disabled removes it only when toggle is true.
		if (isEchoEnabled) {
			echoFx = BASS.BASS_ChannelSetFX(chan, BASS.BASS_FX_DX8_ECHO, 1);
			setEchoFx(sharedPref.getInt("fEcho", 1));
			setEchoFx(sharedPref.getInt("fEcho", 1));
		} else {
			if (toggle) {
				BASS.BASS_ChannelRemoveFX(chan, echoFx);
			}

		}

	}

	public synchronized void setEchoFx(int echoFxValue) {

		if (sharedPref.getBoolean("echo", false)) {
			// Integer feedback of level * 2 / 5: 50 gives 20.
			int feedback = (echoFxValue * 2 / 5);
			BASS.BASS_DX8_ECHO p = new BASS.BASS_DX8_ECHO();
			BASS.BASS_FXGetParameters(echoFx, p);
			p.fFeedback = feedback;
			BASS.BASS_FXSetParameters(echoFx, p);
		}

	}

	/**
	 * Chorus synchronized
	 */

	public synchronized void chorusToggle(boolean toggle) {

		Boolean isChrousEnabled = sharedPref.getBoolean("chorus", false);

		if (isChrousEnabled) {
			chorusFx = BASS.BASS_ChannelSetFX(chan, BASS.BASS_FX_DX8_CHORUS, 1);

			setChorusFx(sharedPref.getInt("fChrous", 1));
			setChorusFx(sharedPref.getInt("fChrous", 1));
		} else {
			if (toggle) {
				BASS.BASS_ChannelRemoveFX(chan, chorusFx);
			}

		}

	}

	public synchronized void setChorusFx(int chrousFxValue) {

		if (sharedPref.getBoolean("chorus", false)) {

			// Integer feedback of level * 2 / 3: 60 gives 40.
			int feedback = (chrousFxValue * 2 / 3);
			BASS.BASS_DX8_CHORUS p = new BASS.BASS_DX8_CHORUS();
			BASS.BASS_FXGetParameters(chorusFx, p);
			p.fFeedback = feedback;
			BASS.BASS_FXSetParameters(chorusFx, p);
		}
	}

	/**
	 * Flanger synchronized
	 */

	public synchronized void flangerToggle(boolean toggle) {

		Boolean isFlangerEnabled = sharedPref.getBoolean("flanger", false);

		if (isFlangerEnabled) {
			flangerFx = BASS.BASS_ChannelSetFX(chan, BASS.BASS_FX_DX8_FLANGER,
					1);
			setFlangerFx(sharedPref.getInt("fFlanger", 1));
			setFlangerFx(sharedPref.getInt("fFlanger", 1));
		} else {
			if (toggle) {
				BASS.BASS_ChannelRemoveFX(chan, flangerFx);
			}

		}

	}

	public synchronized void setFlangerFx(int flangerFxValue) {
		if (sharedPref.getBoolean("flanger", false)) {

			// Capped at 99 so feedback stays at or below 99 * 4 / 5 = 79.
			if (flangerFxValue > 99) {
				flangerFxValue = 99;
			}
			int feedback = (flangerFxValue * 4 / 5);

			BASS.BASS_DX8_FLANGER p = new BASS.BASS_DX8_FLANGER();
			BASS.BASS_FXGetParameters(flangerFx, p);
			p.fFeedback = feedback;
			BASS.BASS_FXSetParameters(flangerFx, p);
		}
	}

	/**
	 * Seek synchronized
	 */

	public synchronized void changeSeek(int percent) {

		// Seeks within the decode stream by percentage: with 200000 ms total and 25 percent, the
		// target is 50 seconds.
		if (totalDuration != null) {
			double totalSecs = totalDuration / 1000;
			double newLength = (totalSecs * percent) / 100;

			// 100 percent or more lands at or beyond the end, so the next song starts instead of
			// seeking.
			if (totalSecs <= newLength) {
				updateSongDetails(false, true, false, 0, true, true, false);

			} else {
				// The position is set on the decode stream, converted from seconds to bytes for
				// that stream.
				BASS.BASS_ChannelSetPosition(chan,
						BASS.BASS_ChannelSeconds2Bytes(chan, newLength),
						BASS.BASS_POS_BYTE);

			}
		}
	}

	// ***************************************************************************************************************************************************
	// Callbacks
	// ***************************************************************************************************************************************************

	public void onPlayBackStopped() {
		// Any sleep timer ends with playback, so its state is reset and the timer cancelled.
		timerRunnning = false;
		timerStartedTime = -1;
		if (sleepTimer != null) {
			sleepTimer.cancel();
			sleepTimer = null;
		}
		if (sdk < Build.VERSION_CODES.LOLLIPOP) {
			try {
				if (mRemoteControlClient != null) {
					aManager
							.unregisterRemoteControlClient(mRemoteControlClient);
					mRemoteControlClient = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Each teardown step has its own try so a failure in one does not skip the rest.
		try {
			if (noiseIntentRegistered) {
				unregisterReceiver(noisyAudioStreamReceiver);
				noiseIntentRegistered = false;
				noisyAudioStreamReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			audioFocus = false;
			aManager.abandonAudioFocus(this);
			if (sdk < Build.VERSION_CODES.LOLLIPOP && mReceiverComponent != null) {
				aManager.unregisterMediaButtonEventReceiver(mReceiverComponent);
				mReceiverComponent = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The playback media session is marked stopped, deactivated and released;
		// startMediaSession creates a new one next time.
		if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				if (mediaSession != null) {
					PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

					stateBuilder.setActions(PlaybackState.ACTION_PLAY_PAUSE
							| PlaybackState.ACTION_PAUSE
							| PlaybackState.ACTION_PLAY
							| PlaybackState.ACTION_SKIP_TO_NEXT
							| PlaybackState.ACTION_SKIP_TO_PREVIOUS
							| PlaybackState.ACTION_STOP);

					stateBuilder.setState(PlaybackState.STATE_STOPPED,
							PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);

					mediaSession.setPlaybackState(stateBuilder.build());

					mediaSession.setActive(false);

					mediaSession.release();

					mediaSession = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Same teardown as registerShakeIntent performs when nothing is initialized.
		if (mSensorManager != null || shakeRegistered) {
			try {
				shakeRegistered = false;
				mSensorManager.unregisterListener(mShakeDetector);
				mSensorManager = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public synchronized void drop(int from, int to) {
		// Moving a song to its own place does nothing.
		if (from != to) {
			Song song = songList.get(from);
			songList.remove(from);
			songList.add(to, song);

			// Position follows the playing song. With position 3, drop(1, 4) shifts it to 2;
			// drop(5, 2) shifts it to 4; other moves leave it.
			if (from == position) {
				position = to;
			} else if (from > position && position >= to) {
				position++;
			} else if (from < position && position <= to) {
				position--;
			}
			getSongInfo();
			saveSongList();
		}
	}

	/**
	 * Nothing happens when lastIndex is 0, a queue of one song. Removing the current song moves to
	 * the one before it through ACTION_PREV. Removing an earlier song shifts position down by one.
	 */
	public synchronized void remove(int which) {
		// remove also decrements lastIndex directly rather than recomputing it from the list.
		if (lastIndex == 0) {

		} else {
			songList.remove(which);
			lastIndex--;

			// The previous-song command is handled later by onStartCommand, after this removal and
			// the save below.
			if (which == position) {
				Intent prevIntent = new Intent(ACTION_PREV);
				prevIntent.setPackage(getPackageName());
				context.startService(prevIntent);
			} else if (which < position) {
				position--;
			}
			saveSongList();
		}
	}

	Boolean insertNewQueueInDB = false;

	public synchronized void saveSongList() {

		// An empty list leaves the stored queue untouched.
		if (songList != null && songList.size() != 0) {
			insertNewQueueInDB = false;
			context.getContentResolver().delete(queueUri, "all",
					new String[] { "all" });
			insertNewQueueInDB = true;
			new InsertInDbOperation().execute("");
		}
	}

	@Override
	public void onDestroy() {
		// Stops playback and saves state before the receivers are unregistered.
		destroy();

		try {
			if (broadcastReceivers != null) {
				unregisterReceiver(broadcastReceivers);
				broadcastReceivers = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Releases whichever media-button route registerButton set up for this SDK level.
		try {
			if (sdk < Build.VERSION_CODES.LOLLIPOP) {
				unregisterReceiver(mMediaButtonReceiver);
			} else {

				mediaStartSession.setActive(false);

				mediaStartSession.release();

				mediaStartSession = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public void destroy() {

		// Flags are cleared first so the broadcast and widgets below show playback stopped.
		this.playing = false;
		this.initialized = false;
		// up runs at every shutdown of playback.
		up();
		// true also removes the notification.
		stopForeground(true);
		getSongInfo();
		// Saved while chan is still valid; BASS_Free below releases it and the stored position
		// would be lost.
		saveSongData();
		updateActivities(true);
		updateWidgets(0, true, true, false);
		// Frees all BASS streams, then Super.initB is called before receivers and sessions are
		// released.
		BASS.BASS_Free();
		Super.initB();
		onPlayBackStopped();
	}

	// ***************************************************************************************************************************************************
	// Audio Focus Callbacks
	// ***************************************************************************************************************************************************

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Focus changes are turned into intents to this service, so they pass through the same
		// debounce and handlers as button presses.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			if (audiofocusChangePause) {
				audiofocusChangePause = false;
				Intent playService = new Intent(ACTION_PLAY);
				playService.setPackage("com.galreria.musicplayer.free");
				context.startService(playService);
			}
			break;
		// A permanent loss pauses and clears the resume flag, so a later gain does not start
		// playback.
		case AudioManager.AUDIOFOCUS_LOSS:
			audioFocus = false;
			audiofocusChangePause = false;
			Intent pauseIntent = new Intent(ACTION_PAUSE);
			pauseIntent.setPackage("com.galreria.musicplayer.free");
			context.startService(pauseIntent);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Pause playback
			audioFocus = false;
			// Remembers whether music was playing; only then does a later gain send ACTION_PLAY.
			audiofocusChangePause = playing;
			Intent transientPauseIntent = new Intent(ACTION_PAUSE);
			transientPauseIntent.setPackage("com.galreria.musicplayer.free");
			context.startService(transientPauseIntent);
			break;
		default:
			break;
		}

	}

	// ****************************************************************************************************************************************************
	// Static Methods
	// ****************************************************************************************************************************************************

	public static void refreshQueue() {
		// Fails silently before onCreate has set the static context.
		try {
			((MuService) context).reloadQueue();
		} catch (Exception e) {

		}
	}

	// ****************************************************************************************************************************************************
	// Playback position
	// ****************************************************************************************************************************************************
	public double getCurrentDuration() {

		// Reports whole seconds of the decode stream's position, and 0 while no stream is open or
		// a song change is pending; updateActivities reports milliseconds.
		return initialized && !resetTimer ? Math
				.round(BASS.BASS_ChannelBytes2Seconds(chan,
						BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE))) : 0;
	}

	// Reloads the current queue from the database.
	public void reloadQueue() {
		new getCurrentQueue(false, false, false).execute("");
	}

	// *****************************************************************************************************************************************************
	// Database stuff
	// *****************************************************************************************************************************************************

	Uri queueUri = crqcp.CONTENT_URI;

	/**
	 * Writes the whole songList into the queue provider in one bulkInsert. Callers set
	 * insertNewQueueInDB to false, delete the table, then set it to true and start this task. A
	 * later false stops a task that is still filling the array, so an older list is not inserted
	 * after a newer delete. The list is copied when the task is made, on the thread that changed it.
	 */
	public class InsertInDbOperation extends AsyncTask<String, Void, String> {
		/**
		 * Snapshot taken at construction on the caller's thread, so later edits to songList do not
		 * affect this insert.
		 */
		ArrayList<Song> list = new ArrayList<Song>(songList);

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			try {

				if (list.size() > 0
						&& insertNewQueueInDB == true) {

					int i = 0;
					// One ContentValues per song, all sent in a single bulkInsert.
					ContentValues[] cvArr = new ContentValues[list.size()];
					for (Song song : list) {
						// Checked before and after each row so a newer delete stops this task
						// quickly.
						if (!insertNewQueueInDB) {
							break;
						}
						ContentValues values = new ContentValues();
						values.put("location", song.getSongPath());
						values.put("title", song.getTitle());
						values.put("artist", song.getArtist());
						values.put("album", song.getAlbum());
						values.put("duration", song.getDur());
						values.put("albumId", song.getAid());
						values.put("artistId", song.getArtistId());
						values.put("genre", song.getGenre());
						values.put("favorite", song.getFavourite());
						cvArr[i++] = values;
						if (!insertNewQueueInDB) {
							break;
						}
					}

					// Rows are written only if no newer delete happened while the array was
					// filled.
					if (insertNewQueueInDB) {
						context.getContentResolver().bulkInsert(queueUri,
								cvArr);
					}

				}
			} catch (Exception e) {

			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Reloads songList from the "songs" table. The three-flag form then moves or plays like
	 * updateSongDetails. The one-flag form with true keeps the current song by path, and stops
	 * playback if the table is empty. The rows are read in the background and songList is refilled
	 * on the main thread, which reads it, under the lock that the end-of-song sync takes.
	 */
	public class getCurrentQueue extends AsyncTask<String, Void, String> {
		/**
		 * previous and next follow the updateSongDetails semantics when the task completes.
		 */
		Boolean play = false, next = false, previous = false;
		boolean backgroundUpdate = false;
		Cursor csr;

		public getCurrentQueue(boolean backgroundUpdate) {
			this.play = false;
			this.previous = false;
			this.next = false;
			this.backgroundUpdate = backgroundUpdate;
		}

		public getCurrentQueue(Boolean play, Boolean next, Boolean previous) {
			this.play = play;
			this.previous = previous;
			this.next = next;
			this.backgroundUpdate = false;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			// The query runs on the background thread; the cursor is consumed and closed in
			// onPostExecute.
			SQLiteDatabase database = currentQueueDatabase.getWritableDatabase();
			csr = database.query("songs",
					new String[] { "*" }, null, null, null, null, null, null);
			// getCount makes the cursor run its query here, off the main thread.
			csr.getCount();
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			// The lock keeps the end-of-song sync, on the playback thread, from picking the next
			// song while songList is refilled.
			synchronized (MuService.this) {
				folderQuery(csr);
				csr.close();
				// lastIndex must follow the list.
				lastIndex = songList.size() - 1;
			}

			// The foreground form restores the saved position and then moves or plays only when a
			// flag asks for it.
			if (!backgroundUpdate) {
				getSavedInfo();
				if (previous || next || play) {

					int status;
					if (songList != null && songList.size() > 0) {
						status = updateSongDetails(play, next, previous,
								position, play, true, true);
					} else {
						status = -1;
					}
					if (status == -1) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.queueIsEmpty),
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// An empty table means nothing is left to play, so playback stops.
				if(songList.size()==0)
					stopPlayback();
				else {
					getSavedInfo();
					// A saved position past the new end wraps to 0.
					if (position > lastIndex) {
						position = 0;
					}
					// The same index can hold a different song after a reload, so the current song
					// is found again by its path; if it is gone, position becomes 0.
					String pathAtPosition = songList.get(position).getSongPath();
					if (!pathAtPosition.equals(songPath)) {
						position = -1;
						for (int i = 0; i < songList.size(); i++) {
							if (songList.get(i).getSongPath().equals(songPath)) {
								position = i;
								break;
							}
						}
						if (position == -1) {
							position = 0;
						}
						getSongInfo();
						// While playing, a changePosition command restarts playback at the
						// recomputed position so audio and queue match.
						if (playing) {
							Intent changePositionIntent = new Intent(context, MuService.class);
							changePositionIntent.putExtra("position", position);
							changePositionIntent.putExtra("changePosition", 1);
							context.startService(changePositionIntent);
						}
					} else {
						getSongInfo();
					}
					saveSongData();
					saveSongData();
					updateActivities(true);
					updateAll();
				}
			}

		}
	}

	public class updatePlayCount extends AsyncTask<String, Void, String> {
		String songLocation;

		public updatePlayCount(String songLocation) {
			super();
			this.songLocation = songLocation;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			// Opens its own helper and closes it when done.
			sngsql songDb = new sngsql(context);
			SQLiteDatabase database = songDb.getWritableDatabase();
			Cursor csr = database.query("media",
					new String[] { "location", "count" },
					"location =?", new String[] { songLocation },
					null, null, null, "1");
			// Only a row that exists is updated: its count is read, incremented, and written back
			// through the provider.
			if (csr.moveToFirst()) {
				int currentPlayCount = 0;
				int playCountIndex = csr
						.getColumnIndex("count");
				do {
					currentPlayCount = csr.getInt(playCountIndex);
				} while (csr.moveToNext());
				currentPlayCount++;
				ContentValues cv = new ContentValues();
				cv.put("count", currentPlayCount);
				context.getContentResolver().update(
						sncp.MEDIA_CONTENT_URI, cv,
						"location =?", new String[] { songLocation });
			}

			csr.close();
			songDb.close();
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	// ****************************************************************************************************************************************************
	// Binding
	// ****************************************************************************************************************************************************

	public class LocalBinder extends Binder {
		/**
		 * Gives bound clients the service instance for direct calls.
		 */
		public MuService getServerInstance() {
			return MuService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// ****************************************************************************************************************************************************
	// Update Activities
	// ****************************************************************************************************************************************************

	public void updateActivities(boolean overRideCurrentDuration) {

		// Broadcasts only when song details are known; otherwise nothing is sent.
		if ((songName != null && songPath != null && artistName != null)) {

			// Position of the decode stream in milliseconds, rounded: 12.3456 seconds becomes
			// 12346.
			currentDuration = (double) Math.round(

			BASS.BASS_ChannelBytes2Seconds(chan,
					BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE)) * 1000);

			// BASS reports an error as a negative position, which is clamped to 0.
			if (currentDuration < 0) {
				currentDuration = 0D;
			}

			if (overRideCurrentDuration) {
				currentDuration = 0D;
			}

			// Implicit broadcast: any receiver registered for "SongInfo" gets the full state.
			Intent in = new Intent("SongInfo");
			in.putExtra("path", songPath);
			in.putExtra("title", songName);
			in.putExtra("Totalduration", totalDuration);
			in.putExtra("Currentduration", currentDuration);
			in.putExtra("artistName", artistName);
			in.putExtra("shuffle", shuffle);
			in.putExtra("repeat", repeat);
			in.putExtra("playing", playing);
			in.putExtra("updateQueue", updateQueue);
			in.putExtra("position", position);
			if (aid == null)
				aid = 0l;
			in.putExtra("aid", aid);
			context.sendBroadcast(in);
			// The queue-changed flag is sent once and then cleared.
			updateQueue = false;
		}

	}

	// ****************************************************************************************************************************************************
	// Rebuild notifications, lockcreen and widgets
	// ****************************************************************************************************************************************************

	Handler updateHandler = new Handler();

	Runnable updateRunnable = new Runnable() {

		@Override
		public void run() {
			updateAll();
		}
	};

	public void registerBuild() {
		// Debounces rebuilds: calls within 120 ms of each other collapse into one updateAll.
		updateHandler.removeCallbacks(updateRunnable);
		updateHandler.postDelayed(updateRunnable, 120);

	}

	// ****************************************************************************************************************************************************
	// updateAll
	// ****************************************************************************************************************************************************

	public void updateAll() {

		// Needs all four details; album is also required here, unlike updateActivities.
		if ((songName != null && songPath != null && artistName != null && albumName != null)) {
			ImageAware imageAware = new NonViewAware(this.notiImageSize,
					ViewScaleType.CROP);

			// Loads artwork at notiImageSize. Success and failure both build the notification,
			// widgets and, by SDK level, the media session or remote-control client.
			imageLoader.displayImage(baseDir + aid, imageAware,
					displayOptions, new SimpleImageLoadingListener() {

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							buildNotifications(loadedImage);
							updateWidgets(0, false, false, true, loadedImage);
							if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
								startMediaSession(loadedImage);
							} else {
								lockScreenControls(loadedImage);
							}

						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// Pushes the debounce 120 ms ahead: further commands are dropped until
							// 470 ms after loading starts.
							lastClickMillis = SystemClock.elapsedRealtime() + 120;
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							Bitmap loadedImage = null;

							// On failure the default drawable is loaded synchronously so the same
							// update still runs with an image.
							loadedImage = imageLoader.loadImageSync("drawable://"
									+ defaultImage, displayOptions);

							buildNotifications(loadedImage);
							updateWidgets(0, false, false, true, loadedImage);
							if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
								startMediaSession(loadedImage);
							} else {
								lockScreenControls(loadedImage);
							}
						}

					});
		}
	}

	// ****************************************************************************************************************************************************
	// buildNotifications
	// ****************************************************************************************************************************************************

	@SuppressLint("InlinedApi")
	public void buildNotifications(Bitmap bitmap) {
		// Built only while playing or when the paused notification is allowed, and only with
		// notifications enabled.
		if (playing || notificationWhenPaused) {
			if (enableNotifications) {
				RemoteViews remoteViews = null;
				// Only "2" selects nosim; any other value selects nosmts.
				if (notificationLayout.equals("2")) {

					remoteViews = new RemoteViews(getPackageName(),
							R.layout.nosim);
				} else {

					remoteViews = new RemoteViews(getPackageName(),
							R.layout.nosmts);
				}

				Notification status = new Notification();
				status.contentView = remoteViews;
				// Ongoing, so the user cannot swipe it away while it is shown.
				status.flags |= Notification.FLAG_ONGOING_EVENT;

				status.icon = R.drawable.ic_notification;
				if (showTicker)
					status.tickerText = songName;

				if (navigateToPlayer) {
					Intent notificationIntent = new Intent(context,
							MainActivity.class);
					PendingIntent pendingNotificationIntent = PendingIntent
							.getActivity(context, 0, notificationIntent, 0);
					status.contentIntent = pendingNotificationIntent;
				}

				RemoteViews bigRemoteViews = null;

				// The expanded layout needs Jelly Bean and the big-notification option.
				if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
					if (bigNotifications) {
						bigRemoteViews = new RemoteViews(context
								.getPackageName(), R.layout.nobgsmts);
						status.bigContentView = bigRemoteViews;
						if (bitmap == null) {
							bigRemoteViews.setImageViewResource(
									R.id.albumView, defaultImage);
						} else {
							bigRemoteViews.setImageViewBitmap(R.id.albumView,
									bitmap);
						}

						bigRemoteViews.setTextViewText(R.id.songName, songName);
						bigRemoteViews.setTextViewText(R.id.songArtist,
								artistName);
						bigRemoteViews.setTextViewText(R.id.songAlbum,
								albumName);
						// The album-art flipper advances only while playing with animations on, so
						// each rebuild while playing flips it.
						if (playing) {
							if (notificationAnimations) {
								bigRemoteViews.showNext(R.id.albumViewFlip);
							}
						}
						if (playing) {
							bigRemoteViews.setImageViewResource(R.id.pausem,
									R.drawable.widpause);
						} else {
							bigRemoteViews.setImageViewResource(R.id.pausem,
									R.drawable.widplay);
						}

					}
				}

				if (bitmap == null) {
					remoteViews.setImageViewResource(R.id.albumView,
							defaultImage);
				} else {
					remoteViews.setImageViewBitmap(R.id.albumView, bitmap);
				}

				if (playing) {
					remoteViews.setImageViewResource(R.id.pausem,
							R.drawable.pause);
				} else {
					remoteViews
							.setImageViewResource(R.id.pausem, R.drawable.plpau);
				}
				remoteViews.setTextViewText(R.id.songName, songName);
				remoteViews.setTextViewText(R.id.songArtist, artistName);
				remoteViews.setTextViewText(R.id.songAlbum, albumName);

				if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
					// The stored string is parsed to an int and used as the visibility value
					// directly.
					status.visibility = Integer.parseInt(notiVisibility);
				}

				if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
					status.priority = Notification.PRIORITY_MAX;
				}

				// Each button is a broadcast to nHandler with its own nAction value and request
				// code. FLAG_UPDATE_CURRENT keeps the extras current.
				Intent stopIntent = new Intent(getApplicationContext(),
						nHandler.class);
				Bundle stopBundle = new Bundle();
				stopBundle.putInt("nAction", 821);
				stopIntent.putExtras(stopBundle);
				PendingIntent pendingStopIntent = PendingIntent
						.getBroadcast(getBaseContext(), 8201,
								stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.stopm,
						pendingStopIntent);

				if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
					if (bigRemoteViews != null)
						bigRemoteViews.setOnClickPendingIntent(R.id.stopm,
								pendingStopIntent);
				}

				Intent prevIntent = new Intent(getApplicationContext(),
						nHandler.class);
				Bundle prevBundle = new Bundle();
				prevBundle.putInt("nAction", 831);
				prevIntent.putExtras(prevBundle);
				PendingIntent pendingPrevIntent = PendingIntent
						.getBroadcast(getBaseContext(), 8301,
								prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.notipr,
						pendingPrevIntent);

				if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
					if (bigRemoteViews != null)
						bigRemoteViews.setOnClickPendingIntent(R.id.notipr,
								pendingPrevIntent);
				}

				Intent nextIntent = new Intent(getApplicationContext(),
						nHandler.class);
				Bundle nextBundle = new Bundle();
				nextBundle.putInt("nAction", 841);
				nextIntent.putExtras(nextBundle);
				PendingIntent pendingNextIntent = PendingIntent
						.getBroadcast(getBaseContext(), 8401,
								nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.notinx,
						pendingNextIntent);

				if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
					if (bigRemoteViews != null)
						bigRemoteViews.setOnClickPendingIntent(R.id.notinx,
								pendingNextIntent);
				}

				Intent playPauseIntent = new Intent(getApplicationContext(),
						nHandler.class);
				Bundle playPauseBundle = new Bundle();
				playPauseBundle.putInt("nAction", 84144);
				playPauseIntent.putExtras(playPauseBundle);
				PendingIntent pendingPlayPauseIntent = PendingIntent
						.getBroadcast(getBaseContext(), 840144,
								playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.pausem,
						pendingPlayPauseIntent);

				if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
					if (bigRemoteViews != null)
						bigRemoteViews.setOnClickPendingIntent(R.id.pausem,
								pendingPlayPauseIntent);
				}
				// Always id 1, so each rebuild replaces the notification instead of adding one.
				startForeground(1, status);

			}
		}
	}

	RemoteControlClient mRemoteControlClient = null;

	private synchronized void lockScreenControls(Bitmap albumArtBitmap) {
		if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				// Below Lollipop the remote-control client is created once and registered with
				// AudioManager; onPlayBackStopped unregisters it.
				if (mRemoteControlClient == null) {
					ComponentName mIslahReceiverComponent = new ComponentName(
							getApplicationContext(),
							nHandler.class.getName());
					aManager.registerMediaButtonEventReceiver(mIslahReceiverComponent);
					Intent mediaButtonIntent = new Intent(
							Intent.ACTION_MEDIA_BUTTON);
					mediaButtonIntent.setComponent(mIslahReceiverComponent);
					PendingIntent mediaPendingIntent = PendingIntent
							.getBroadcast(getApplicationContext(), 0,
									mediaButtonIntent, 0);
					mRemoteControlClient = new RemoteControlClient(
							mediaPendingIntent);
					mRemoteControlClient
							.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT
									| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
									| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
									| RemoteControlClient.FLAG_KEY_MEDIA_STOP);
					aManager.registerRemoteControlClient(mRemoteControlClient);

				}
				// Metadata and state are refreshed on every call, even when the client already
				// existed.
				mRemoteControlClient
						.editMetadata(true)
						.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
								songName)
						.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
								albumName)
						.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
								artistName)
						.putBitmap(
								RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
								albumArtBitmap).apply();

				if (playing)

				{
					mRemoteControlClient
							.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
				}

				else {
					mRemoteControlClient
							.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	// ****************************************************************************************************************************************************
	// Save Song Data
	// ****************************************************************************************************************************************************

	public void saveSongData() {

		// Position of the decode stream in milliseconds; negative values from BASS become 0.
		currentDuration = (double) Math.round(

		BASS.BASS_ChannelBytes2Seconds(chan,
				BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE)) * 1000);

		if (currentDuration < 0) {
			currentDuration = 0D;
		}

		if (aid == null)
			aid = 0l;

		if ((songName != null && songPath != null && artistName != null && albumName != null)) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("name", songName);
			editor.putString("album", albumName);
			editor.putString("artist", artistName);
			editor.putString("path", songPath);
			editor.putLong("aid", aid);
			editor.putInt("pos", position);
			// SharedPreferences has no double type, so durations are stored as their raw long bits
			// and getSavedInfo converts them back.
			editor.putLong("tduration",
					Double.doubleToLongBits(totalDuration));
			editor.putLong("cduration",
					Double.doubleToLongBits(currentDuration));
			editor.putInt("shuffle", shuffle);
			editor.putInt("repeat", repeat);
			editor.apply();
		}

	}

	public void saveShuffle() {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("shuffle", shuffle);
		editor.apply();
	}
	
	public void folderQuery(Cursor songCursor) {

		// The list is cleared first, so an empty cursor leaves an empty queue.
		songList.clear();
		if (songCursor.moveToFirst()) {

			int titleColumn = songCursor.getColumnIndex("title");
			int artistColumn = songCursor.getColumnIndex("artist");
			int durationColumn = songCursor.getColumnIndex("duration");
			int albumColumn = songCursor.getColumnIndex("album");
			int album_idIndex = songCursor.getColumnIndex("albumId");
			int songPathIndex = songCursor.getColumnIndex("location");
			songCursor.getColumnIndex("display_name");
			int genreIndex = songCursor.getColumnIndex("genre");
			int isFavouriteIndex = songCursor.getColumnIndex("favorite");
			do {
				Long aid = songCursor.getLong(album_idIndex);
				String songPath = songCursor.getString(songPathIndex);
				File f = new File(songPath);
				String songFileName = f.getName();
				File dirname = new File(f.getParent());
				String folderName = dirname.getName();
				// Folder path is the song path minus the file name and its trailing separator:
				// "/sdcard/Music/rock/a.mp3" gives "/sdcard/Music/rock".
				String folderPath = songPath.replace(songFileName, "");
				folderPath = removeLastChar(folderPath).trim();
				// Folder name gets a capital first letter: "rock" becomes "Rock".
				folderName = Character.toUpperCase(folderName.charAt(0))
						+ folderName.substring(1);
				String genre = songCursor.getString(genreIndex);

				String thisTitle = songCursor.getString(titleColumn);
				String thisArtist = songCursor.getString(artistColumn);
				String albumName = songCursor.getString(albumColumn);
				String durationString = songCursor.getString(durationColumn);
				int isFavourite = songCursor.getInt(isFavouriteIndex);
				// A missing duration is stored as "0" so getSongInfo can parse it.
				if(durationString==null)durationString="0";
				Song toAddToList = new Song(0, songPath, thisTitle, thisArtist,
						albumName, durationString, aid, 0L, genre,
						folderName, folderPath, isFavourite);
				songList.add(toAddToList);
			} while (songCursor.moveToNext());
		}

	}

	String removeLastChar(String s) {
		// Requires a non-empty string.
		return s.substring(0, s.length() - 1);
	}

	// ****************************************************************************************************************************************************
	// Get Saved Info
	// ****************************************************************************************************************************************************

	public void getSavedInfo() {
		// Keys match saveSongData; absent values give null strings and zero numbers.
		songName = sharedPref.getString("name", null);
		artistName = sharedPref.getString("artist", null);
		albumName = sharedPref.getString("album", null);
		songPath = sharedPref.getString("path", null);
		repeat = sharedPref.getInt("repeat", 0);
		shuffle = sharedPref.getInt("shuffle", 0);
		aid = sharedPref.getLong("aid", 0);
		position = sharedPref.getInt("pos", 0);
		// Durations are restored from the stored long bits; a missing key gives 0 ms.
		totalDuration = Double.longBitsToDouble(sharedPref.getLong("tduration",
				0));
		currentDuration = Double.longBitsToDouble(sharedPref.getLong(
				"cduration", 0));
	}

	// ****************************************************************************************************************************************************
	// Widgets
	// ****************************************************************************************************************************************************

	public void updateWidgets(int widgetUpdateNo, boolean fullUpdate,
			boolean shuffleRepeatChange, boolean updateParitialWidget) {

		// Missing details are reloaded from preferences; if still missing, the widgets are left
		// alone.
		if (songName == null || songPath == null || artistName == null
				|| albumName == null) {

			getSavedInfo();
			if (songName == null || songPath == null || artistName == null
					|| albumName == null) {
				return;
			}
		}

		ImageAware imageAware = new NonViewAware(this.notiImageSize,
				ViewScaleType.CROP);

		// Loads artwork, then calls the bitmap version with the same arguments; a failed load uses
		// the default drawable.
		imageLoader.displayImage(baseDir + aid, imageAware,
				displayOptions, new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

						updateWidgets(widgetUpdateNo, fullUpdate,
								shuffleRepeatChange, updateParitialWidget,
								loadedImage);

					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// Same debounce push as in updateAll.
						lastClickMillis = SystemClock.elapsedRealtime() + 120;
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						Bitmap loadedImage = null;

						loadedImage = imageLoader.loadImageSync("drawable://"
								+ defaultImage, displayOptions);

						updateWidgets(widgetUpdateNo, fullUpdate,
								shuffleRepeatChange, updateParitialWidget,
								loadedImage);

					}

				});

	}

	// ****************************************************************************************************************************************************
	// updateWidgets
	// ****************************************************************************************************************************************************
	public synchronized void updateWidgets(int widgetUpdateNo,
			Boolean fullUpdate, Boolean shuffleRepeatChange,
			Boolean updateParitialWidget, Bitmap bitmap) {

		float titleTextSize, otherTextSize;
		boolean isTitleBold, isOtherBold, isTitleItalic, isOtherItalic, isAlbumArtVisible;
		int fontType, textColor, backgroundColor = 0, iconsColor;
		int opacity;

		// The first call after start forces a full update of every widget type.
		if (!widgetUpdated) {
			widgetUpdated = true;
			widgetUpdateNo = 0;
			shuffleRepeatChange = true;
			fullUpdate = true;
			updateParitialWidget = false;
		}

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getBaseContext());
		ComponentName componentName = null;
		int widgetLayout = 0;
		float defaultTitleSize = 0.0F;
		float defaultOtherSize = 0.0F;
		isAlbumArtVisible = false;
		backgroundColor = 0;
		opacity = 255;
		String dupSName = songName;
		String dupaName = artistName;

		// Widget types 0 to 3 are 2x2, 4x1, 4x2 and 4x4.
		for (int widgetNo = 0; widgetNo <= 4; widgetNo++) {

			// A non-zero widgetUpdateNo n selects type n - 1 and is decremented. For n of 2 to 4
			// the loop breaks after that type; for n of 1 the counter reaches 0, so the loop
			// continues through the remaining types.
			if (widgetUpdateNo != 0) {
				widgetNo = --widgetUpdateNo;

			}
			// Only types other than 0 show shuffle and repeat, so a partial shuffle or repeat
			// update skips type 0.
			if (updateParitialWidget && shuffleRepeatChange && widgetNo == 0) {
				continue;
			}

			switch (widgetNo) {
			case 0:
				componentName = new ComponentName(getBaseContext(),
						w22.class);
				widgetLayout = R.layout.widget_2x2;
				defaultTitleSize = 14;
				defaultOtherSize = 13;
				break;
			case 1:
				componentName = new ComponentName(getBaseContext(),
						w41.class);
				widgetLayout = R.layout.widget_4x1;
				defaultTitleSize = 14;
				defaultOtherSize = 13;
				break;
			case 2:
				componentName = new ComponentName(getBaseContext(),
						w42.class);
				widgetLayout = R.layout.widget_4x2;
				defaultTitleSize = 18;
				defaultOtherSize = 15;
				break;
			case 3:
				componentName = new ComponentName(getBaseContext(),
						w44.class);
				widgetLayout = R.layout.widget_4x4;
				defaultTitleSize = 18;
				defaultOtherSize = 15;
				break;
			}

			// Types with no widgets placed are skipped.
			int[] allWidgetIds = appWidgetManager
					.getAppWidgetIds(componentName);

			if (allWidgetIds.length == 0) {
				continue;
			}
			for (int mAppWidgetId : allWidgetIds) {
				RemoteViews views = new RemoteViews(getBaseContext()
						.getPackageName(), widgetLayout);
				Intent intent = new Intent(getBaseContext(), MainActivity.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						mAppWidgetId);
				// The time-based data makes each intent distinct, so a new PendingIntent is used
				// for each widget.
				intent.setData(Uri.parse("tel:/"
						+ (int) System.currentTimeMillis()));

				PendingIntent pendingIntent = PendingIntent.getActivity(
						getBaseContext(), 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.albumart, pendingIntent);

				// Per-widget settings are keyed by widget id prefix: widget 17 reads
				// "17iconsColor", "17titleSize" and so on.
				iconsColor = sharedPref.getInt(mAppWidgetId + "iconsColor",
						Color.WHITE);

				// Text, colours and fonts are redrawn unless this is a shuffle or repeat change
				// without a full update.
				if (!shuffleRepeatChange || fullUpdate) {
					dupSName = songName;
					dupaName = artistName;
					titleTextSize = sharedPref.getFloat(mAppWidgetId
							+ "titleSize", defaultTitleSize);
					otherTextSize = sharedPref.getFloat(mAppWidgetId
							+ "otherSize", defaultOtherSize);
					isTitleBold = sharedPref.getBoolean(mAppWidgetId
							+ "isTitleBold", false);
					isOtherBold = sharedPref.getBoolean(mAppWidgetId
							+ "isOtherBold", false);
					isTitleItalic = sharedPref.getBoolean(mAppWidgetId
							+ "isTitleItalic", false);

					isOtherItalic = sharedPref.getBoolean(mAppWidgetId
							+ "isOtherItalic", false);

					fontType = sharedPref.getInt(mAppWidgetId + "fontType", -1);

					isAlbumArtVisible = sharedPref.getBoolean(mAppWidgetId
							+ "isAlbumArtVisible", true);

					opacity = sharedPref.getInt(mAppWidgetId + "albumArtOpacity", 255);

					textColor = sharedPref.getInt(mAppWidgetId + "textColor",
							Color.WHITE);
					if (!updateParitialWidget) {
						backgroundColor = sharedPref.getInt(mAppWidgetId
								+ "backgroundColor", Color
								.parseColor("#aa000000"));
					}

					views.setFloat(R.id.title, "setTextSize", titleTextSize);
					views.setFloat(R.id.oth, "setTextSize", otherTextSize);

					// Font wraps first, then bold, then italic: font 1 with bold and italic gives
					// "<i><b><font face="SERIF">Song</font></b></i>".
					if (fontType == 0) {

						dupSName = "<font face=\"SANS_SERIF\">" + dupSName
								+ "</font>";
						dupaName = "<font face=\"SANS_SERIF\">" + dupaName
								+ "</font>";
					} else if (fontType == 1) {

						dupSName = "<font face=\"SERIF\">" + dupSName
								+ "</font>";
						dupaName = "<font face=\"SERIF\">" + dupaName
								+ "</font>";

					} else if (fontType == 2) {

						dupSName = "<font face=\"MONOSPACE\">" + dupSName
								+ "</font>";
						dupaName = "<font face=\"MONOSPACE\">" + dupaName
								+ "</font>";
					}

					// Title styling is built in dupSName, a copy, so songName is not changed.
					if (isTitleBold) {
						dupSName = "<b>" + dupSName + "</b>";
					}

					if (isTitleItalic) {
						dupSName = "<i>" + dupSName + "</i>";
					}

					// HTML is parsed only when some style was applied; otherwise the plain text is
					// set.
					if (isTitleItalic || isTitleBold || fontType != -1) {
						views.setTextViewText(R.id.title,
								Html.fromHtml(dupSName));

					} else {
						views.setTextViewText(R.id.title, dupSName);
					}

					if (isOtherBold) {
						dupaName = "<b>" + dupaName + "</b>";
					}

					if (isOtherItalic) {
						dupaName = "<i>" + dupaName + "</i>";
					}

					if (isOtherBold || isOtherItalic || fontType != -1) {
						views.setTextViewText(R.id.oth, Html.fromHtml(dupaName));

					} else {
						views.setTextViewText(R.id.oth, dupaName);

					}

					views.setTextColor(R.id.title, textColor);
					views.setTextColor(R.id.oth, textColor);

					if (!updateParitialWidget) {

						views.setInt(R.id.relativeLayout, "setBackgroundColor",
								backgroundColor);

						views.setInt(R.id.next, "setColorFilter", iconsColor);
						views.setInt(R.id.previous, "setColorFilter",
								iconsColor);
					}

				}
				// The play/pause icon is refreshed on every update, partial or full.
				if (playing) {
					views.setImageViewResource(R.id.playpause,
							R.drawable.widpause);
				} else {
					views.setImageViewResource(R.id.playpause,
							R.drawable.widplay);

				}
				views.setInt(R.id.playpause, "setColorFilter", iconsColor);

				// Shuffle and repeat icons are set only for types other than 0 and only when that
				// change is requested.
				if (widgetNo != 0) {
					if (shuffleRepeatChange) {
						if (!updateParitialWidget) {
							views.setInt(R.id.repeat, "setColorFilter",
									iconsColor);
							views.setInt(R.id.shuffle, "setColorFilter",
									iconsColor);
						}
						if (shuffle == 1)
							views.setImageViewResource(R.id.shuffle,
									R.drawable.shuffleon);
						else
							views.setImageViewResource(R.id.shuffle,
									R.drawable.shuffleoff);
						if (repeat == 0)
							views.setImageViewResource(R.id.repeat,
									R.drawable.repeatn);
						else if (repeat == 1)
							views.setImageViewResource(R.id.repeat,
									R.drawable.repeatsingle);
						else if (repeat == 2)
							views.setImageViewResource(R.id.repeat,
									R.drawable.repeatall);
					}
				}
				// Artwork is applied only with text updates; a hidden setting makes the view GONE.
				if (!shuffleRepeatChange || fullUpdate) {
					if (!isAlbumArtVisible) {
						views.setViewVisibility(R.id.albumart, View.GONE);

					} else {
						views.setInt(R.id.albumart, "setAlpha", opacity);
						views.setImageViewBitmap(R.id.albumart, bitmap);
					}
				}
				// A full update rebinds all click intents; a partial update keeps the ones set
				// before.
				if (!updateParitialWidget) {
					Intent i = new Intent(getApplicationContext(),
							MainActivity.class);
					PendingIntent pi = PendingIntent.getActivity(
							getApplicationContext(), 0, i, 0);
					views.setOnClickPendingIntent(R.id.relativeLayout, pi);
					Intent prevIntent = new Intent(getApplicationContext(),
							nHandler.class);
					Bundle prevBundle = new Bundle();
					prevBundle.putInt("nAction", 831);
					prevIntent.putExtras(prevBundle);
					// Same component, extras and request code as the notification's previous
					// button, so both resolve to the same PendingIntent.
					PendingIntent pendingButtonIntent = PendingIntent
							.getBroadcast(getBaseContext(), 8301,
									prevIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.previous,
							pendingButtonIntent);
					Intent playPauseIntent = new Intent(getApplicationContext(),
							nHandler.class);
					Bundle playPauseBundle = new Bundle();
					playPauseBundle.putInt("nAction", 84144);
					playPauseIntent.putExtras(playPauseBundle);
					pendingButtonIntent = PendingIntent.getBroadcast(
							getBaseContext(), 84401, playPauseIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.playpause,
							pendingButtonIntent);
					Intent nextIntent = new Intent(getApplicationContext(),
							nHandler.class);
					Bundle nextBundle = new Bundle();
					nextBundle.putInt("nAction", 841);
					nextIntent.putExtras(nextBundle);
					pendingButtonIntent = PendingIntent
							.getBroadcast(getBaseContext(), 84021,
									nextIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.next, pendingButtonIntent);
					if (widgetNo != 0) {
						Intent shuffleIntent = new Intent(getApplicationContext(),
								nHandler.class);
						Bundle shuffleBundle = new Bundle();
						shuffleBundle.putInt("nAction", 9144);
						shuffleIntent.putExtras(shuffleBundle);
						pendingButtonIntent = PendingIntent.getBroadcast(
								getBaseContext(), 9114, shuffleIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.shuffle,
								pendingButtonIntent);
						Intent repeatIntent = new Intent(getApplicationContext(),
								nHandler.class);
						Bundle repeatBundle = new Bundle();
						repeatBundle.putInt("nAction", 9188);
						repeatIntent.putExtras(repeatBundle);
						pendingButtonIntent = PendingIntent.getBroadcast(
								getBaseContext(), 9198, repeatIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.repeat,
								pendingButtonIntent);
					}
					// On failure the artwork is halved, 420 x 420 to 210 x 210, updateAll redraws,
					// and the loop for this type stops.
					try {
						appWidgetManager.updateAppWidget(mAppWidgetId, views);
					} catch (Exception e) {
						// Shrink the artwork and retry when the update is too large
						notiImageSize = new ImageSize(notiImageSize.getWidth() / 2,
								notiImageSize.getHeight() / 2);
						updateAll();
						break;
					}

				} else {
					// Partial updates merge into the existing widget views.
					try {
						appWidgetManager.partiallyUpdateAppWidget(mAppWidgetId,
								views);
					} catch (Exception e) {
						notiImageSize = new ImageSize(notiImageSize.getWidth() / 2,
								notiImageSize.getHeight() / 2);
						updateAll();
						break;
					}

				}

			}// end for loop

			// Ends the loop after the single requested type, except when the counter reached 0.
			if (widgetUpdateNo != 0)
				break;
		}// end for loop
	}

	// ****************************************************************************************************************************************************
	// Toast
	// ****************************************************************************************************************************************************

	Toast toast;

	// ****************************************************************************************************************************************************
	// Others
	// ****************************************************************************************************************************************************

	public static boolean checkD(Context c) {
		// True when the app is built debuggable.
		return (0 != (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	// ****************************************************************************************************************************************************
	// Media Session
	// ****************************************************************************************************************************************************

	MediaSession mediaSession = null;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void startMediaSession(Bitmap bitmap) {
		// The session is created on the first call and reused; later calls update only its state
		// and metadata.
		if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				// Paused rather than stopped is reported while not playing.
				if (mediaSession != null) {

					PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

					stateBuilder.setActions(PlaybackState.ACTION_PLAY_PAUSE
							| PlaybackState.ACTION_PAUSE
							| PlaybackState.ACTION_PLAY
							| PlaybackState.ACTION_SKIP_TO_NEXT
							| PlaybackState.ACTION_SKIP_TO_PREVIOUS
							| PlaybackState.ACTION_STOP);

					if (playing) {
						stateBuilder.setState(PlaybackState.STATE_PLAYING,
								PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
					} else {
						stateBuilder.setState(PlaybackState.STATE_PAUSED,
								PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
					}

					mediaSession.setPlaybackState(stateBuilder.build());

					MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

					metadataBuilder
							.putString(MediaMetadata.METADATA_KEY_TITLE,
									songName)
							.putString(MediaMetadata.METADATA_KEY_ALBUM,
									albumName)
							.putString(MediaMetadata.METADATA_KEY_ARTIST,
									artistName)
							.putBitmap(
									MediaMetadata.METADATA_KEY_ALBUM_ART,
									bitmap);

					mediaSession.setMetadata(metadataBuilder.build());

				} else {

					// Handles both media buttons and transport controls.
					mediaSession = new MediaSession(context, "GalreRia");

					mediaSession
							.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
									| MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

					// Each callback sends the matching action to this service, so it uses the same
					// handlers and debounce as other controls.
					mediaSession.setCallback(new MediaSession.Callback() {

						@Override
						public void onStop() {
							Intent stopService = new Intent(ACTION_STOP);
							stopService.setPackage("com.galreria.musicplayer.free");
							context.startService(stopService);
							super.onStop();
						}

						@Override
						public void onPlay() {
							Intent playIntent = new Intent(ACTION_HEADPLAY);
							playIntent.setPackage("com.galreria.musicplayer.free");
							context.startService(playIntent);
							super.onPlay();
						}

						@Override
						public void onPause() {
							Intent pauseIntent = new Intent(ACTION_PAUSE);
							pauseIntent.setPackage("com.galreria.musicplayer.free");
							context.startService(pauseIntent);
							super.onPause();
						}

						@Override
						public void onSkipToNext() {
							Intent nextIntent = new Intent(ACTION_NEXT);
							nextIntent.setPackage("com.galreria.musicplayer.free");
							context.startService(nextIntent);
							super.onSkipToNext();
						}

						@Override
						public void onSkipToPrevious() {
							Intent prevIntent = new Intent(ACTION_PREV);
							prevIntent.setPackage("com.galreria.musicplayer.free");
							context.startService(prevIntent);
							super.onSkipToPrevious();
						}

						@Override
						public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
							mediaButtonIntent.getAction();

							return super.onMediaButtonEvent(mediaButtonIntent);
						}

					});

					PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

					stateBuilder.setActions(PlaybackState.ACTION_PLAY_PAUSE
							| PlaybackState.ACTION_PAUSE
							| PlaybackState.ACTION_PLAY
							| PlaybackState.ACTION_SKIP_TO_NEXT
							| PlaybackState.ACTION_SKIP_TO_PREVIOUS
							| PlaybackState.ACTION_STOP);

					if (playing) {
						stateBuilder.setState(PlaybackState.STATE_PLAYING,
								PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
					} else {
						stateBuilder.setState(PlaybackState.STATE_PAUSED,
								PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
					}

					MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

					metadataBuilder
							.putString(MediaMetadata.METADATA_KEY_TITLE,
									songName)
							.putString(MediaMetadata.METADATA_KEY_ALBUM,
									albumName)
							.putString(MediaMetadata.METADATA_KEY_ARTIST,
									artistName)
							.putBitmap(
									MediaMetadata.METADATA_KEY_ALBUM_ART,
									bitmap);

					mediaSession.setMetadata(metadataBuilder.build());

					mediaSession.setPlaybackState(stateBuilder.build());

					mediaSession.setActive(true);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	// ****************************************************************************************************************************************************
	// Sleep Timer
	// ****************************************************************************************************************************************************

	private Timer sleepTimer;
	boolean timerRunnning = false;
	/**
	 * Wall-clock time at which the timer fires, or -1 when none is set.
	 */
	long timerStartedTime = -1;

	public long getTimerTime() {
		// Remaining whole seconds: firing at t + 90000 ms gives 90 at time t.
		if (timerStartedTime > 0 && timerRunnning)
			return (timerStartedTime - System.currentTimeMillis()) / 1000;

		return -1;
	}

	public void setSleepTimer(int hours, int mins, int secs) {

		// Total delay in milliseconds: 0 h 30 m 0 s gives 1800000.
		long ms = ((hours * 3600) + (mins * 60) + secs) * 1000;

		// A call while a timer is running cancels it and returns, ignoring the new time; if the
		// old timer already fired, a new one is scheduled.
		if (sleepTimer != null) {

			sleepTimer.cancel();
			sleepTimer.purge();
			timerStartedTime = -1;
			sleepTimer = null;
			if (timerRunnning) {
				timerRunnning = false;
				return;
			}

		}

		// Not a daemon thread, so the timer thread keeps running until cancelled.
		sleepTimer = new Timer("SleepTimer", false);

		mSleepTimerTask = new SleepTimerTask();

		// Fires once after the delay on the timer's own thread.
		sleepTimer.schedule(mSleepTimerTask, ms);

		timerRunnning = true;

		timerStartedTime = (System.currentTimeMillis() + ms);

		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {

			@Override
			public void run() {

				Toast.makeText(context,
						getString(R.string.timerSet), Toast.LENGTH_LONG).show();
			}
		});
	}

	private class SleepTimerTask extends TimerTask {
		@Override
		public void run() {
			// Clears the timer state, then sends ACTION_STOP, which stops playback through the
			// normal command path.
			timerRunnning = false;
			timerStartedTime = -1;
			Intent stopService = new Intent(ACTION_STOP);
			stopService.setPackage("com.galreria.musicplayer.free");
			context.startService(stopService);
		}
	}

	public boolean isCallActive() {
		AudioManager manager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Only MODE_IN_CALL counts as a call; other audio modes return false.
		if (manager.getMode() == AudioManager.MODE_IN_CALL) {
			return true;
		} else {
			return false;
		}
	}
}
