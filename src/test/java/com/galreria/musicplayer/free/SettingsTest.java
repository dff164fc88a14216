/*
 * Robolectric tests that open the settings screen and tap its preference rows by key. They check
 * the effects: the running playback service's notification layout, shake, headset and lock screen
 * settings, the licence dialog, the status row's market link with and without an unlocker key, and
 * the About countdown. open() builds a fresh activity before each test, and tap() clicks a row and
 * then idles the main looper so dialogs, toasts and started activities exist when the test
 * asserts. The service-side checks need Phone's run() after each change, and end() calls stop()
 * after every test.
 */
package com.galreria.musicplayer.free;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.mHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Scanner;

import static com.galreria.musicplayer.free.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SettingsActivity as MainActivity's menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Application app;
    /**
     * Rebuilt by open(); a test that changes installed packages calls open() again so the screen
     * is created after the change.
     */
    SettingsActivity settings;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    @After
    public void end() {
        stop();
    }

    /** A tap on the row of the preference with this key. */
    void tap(String key) {
        // Rows are found by comparing each adapter item with the preference by identity, so a key
        // not on the screen clicks nothing and the test only fails at its next assert.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == settings.findPreference(key))
                list.performItemClick(null, i, i);
        // Click handlers post their work, so without this idle the caller would find no dialog,
        // toast or started intent yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChangeReachesTheServiceWhichActsOnIt() throws Exception {
        // The notification settings only have an effect once a foreground notification exists, so
        // a song is put in the media store and played first.
        Media.grant();
        Media.song("a.wav", 120, "Alpha", "Band A", "First", "Rock");
        Media.scan(app);
        run(300);
        Media.idle(300);
        // Playback starts at index 0 of the songs read from the media provider in SONG_ORDER, here
        // the single "Alpha" row.
        new mHandler(app).startPlayback(0, MainActivity.songsOf(app.getContentResolver()
                .query(sncp.MEDIA_CONTENT_URI, null, null, null, MainActivity.SONG_ORDER)));
        run(700);
        tap("notification_layout");
        // Item 1 of the layout chooser is expected to make the service rebuild its foreground
        // notification with the nosim layout, which run(700) gives it time to do.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        run(700);
        assertEquals(R.layout.nosim, shadowOf(service()).getLastForegroundNotification().contentView.getLayoutId());

        // Shake is switched on before its sensitivity is set, and the sensor manager's listener
        // list checks that the service registered for the sensor.
        tap("enable_shake");
        tap("shake_sensitivity");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) shadowOf(dialog).getView()).setProgress(20);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        run(700);
        assertEquals(20, service().shakeSensitivity);
        assertFalse(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());

        tap("start_headset");
        run(700);
        // The receiver must be the service's own broadcastReceivers object, compared by identity,
        // and its filter must include headset plug.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == service().broadcastReceivers
                && w.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG)));
        tap("customLockScreen");
        run(700);
        assertFalse(service().enableLockScreen);
    }

    @Test
    public void licencesShowInADialog() throws Exception {
        tap("openSourceLicense");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.openSourceLicense), shadowOf(dialog).getTitle());
        WebView web = dialog.findViewById(R.id.webView);
        assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());
        // The \A delimiter makes Scanner return the whole asset as one token, so the check
        // searches the full file.
        assertTrue(new Scanner(app.getAssets().open("license.html")).useDelimiter("\\A").next().contains("Apache License"));
    }

    @Test
    public void statusOffersTheAdRemover() {
        // With no unlocker package installed, the status row keeps the buy title.
        assertEquals(app.getString(R.string.buyGalreRiaAdRemover), settings.findPreference("status").getTitle());
        tap("status");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.galreria.musicplayer.unlocker", market.getDataString());
    }

    @Test
    public void aKeyThatDoesNotMatchKeepsTheBuyTitle() throws Exception {
        // A fake unlocker package with a real data directory lets createPackageContext open that
        // package's preferences, where a key is stored that is expected not to match.
        PackageInfo unlocker = new PackageInfo();
        unlocker.packageName = "com.galreria.musicplayer.unlocker";
        unlocker.applicationInfo = new ApplicationInfo();
        unlocker.applicationInfo.packageName = unlocker.packageName;
        unlocker.applicationInfo.dataDir = app.getDir("unlocker", 0).getPath();
        shadowOf(app.getPackageManager()).installPackage(unlocker);
        app.createPackageContext(unlocker.packageName, 0).getSharedPreferences("cinf", Context.MODE_PRIVATE)
                .edit().putString("ckey", "00112233445566778899aabbccddeeff").commit();
        // The screen is rebuilt after the key is written so it reads the installed package and key
        // on creation.
        open();
        assertEquals(app.getString(R.string.buyGalreRiaAdRemover), settings.findPreference("status").getTitle());
        tap("status");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void fourTapsOnAboutOpenAboutAfterACountdown() {
        // Each of the first three taps only shows a toast counting 3, 2, 1 and starts nothing; the
        // fourth starts About.
        for (String left : new String[]{"3", "2", "1"}) {
            tap("about");
            assertEquals(left, ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        tap("about");
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        About screen = Robolectric.buildActivity(About.class, about).setup().get();
        assertEquals(app.getString(R.string.aboutVersion, "1.0"), ((TextView) screen.findViewById(R.id.aboutVersion)).getText().toString());
    }
}
