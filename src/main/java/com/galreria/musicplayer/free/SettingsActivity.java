/*
 * Shows the app's settings from a single preference XML, adds a toolbar, and turns preference
 * changes into action intents for the app's own service. onPostCreate builds the layout and then
 * calls setupSimplePreferencesScreen. That method loads pref_main, registers this activity as a
 * change listener (undone in onDestroy) and wires clicks on the license, status and about entries.
 * The status entry's title and click depend on whether a key stored by a companion unlocker
 * package decrypts to this device's ANDROID_ID; openPurchaseIntent carries that result to the
 * click handler. The about entry counts taps down in a reused toast before opening About.
 */
package com.galreria.musicplayer.free;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.galreria.musicplayer.free.util.AESHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Being true makes isSimplePreferences always true, so headers are never loaded and the screen
     * is never multi-pane.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = true;
    /**
     * Set false only when the unlock check succeeds; while true, tapping the status entry opens
     * the store page.
     */
    boolean openPurchaseIntent = true;
    /**
     * Passed as the key to AESHelper.decrypt in the unlock check.
     */
    String enkey = "YOUR_ENCRYPTION_KEY";
    /**
     * Taps on the about entry still needed before About opens; reset to 4 each time it opens.
     */
    int noOfClicksRemaining = 4;
    /**
     * The single countdown toast; runnable nulls it 3 seconds after it is shown, so the next tap
     * after that creates a new one.
     */
    private Toast toast = null;
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            toast = null;
        }
    };


    /**
     * Runs after the content view exists, so the preference list can be found and a Toolbar placed
     * around it before the preferences are loaded at the end.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar bar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Relies on the preference list sitting three levels inside a LinearLayout; the bar
            // goes in at index 0, above the list.
            LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
                    .getParent().getParent().getParent();
            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_settings, root, false);
            bar.setTitle(getString(R.string.settings));
            root.addView(bar, 0); // insert at top
        } else {
            // On older versions the content is rebuilt by hand: the list is padded down by the
            // action bar height and the bar is added after it.
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            ListView content = (ListView) root.getChildAt(0);

            root.removeAllViews();

            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_settings, root, false);
            bar.setTitle(getString(R.string.settings));

            int height;
            TypedValue tv = new TypedValue();
            // Takes the bar height from the theme's actionBarSize, and uses bar.getHeight() only
            // if the attribute does not resolve.
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            } else {
                height = bar.getHeight();
            }

            content.setPadding(0, height, 0, 0);

            // The list goes in first and the bar second, so the bar draws over the list's padded
            // top.
            root.addView(content);
            root.addView(bar);
        }

        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setupSimplePreferencesScreen();
    }


    private void setupSimplePreferencesScreen() {
        if (!isSimplePreferences(this)) {
            return;
        }
        // In the simplified UI, fragments are not used at all and we instead
        // use
        // the older PreferenceActivity APIs.
        // Add 'general' preferences.
        addPreferencesFromResource(R.xml.pref_main);

        // Registered on the default preferences, which pref_main writes to; onDestroy unregisters
        // it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        Preference licensePref = findPreference("openSourceLicense");
        // Opens a dialog whose WebView shows the bundled license.html asset.
        licensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                LayoutInflater li = LayoutInflater.from(getApplicationContext());
                View promptsView = li.inflate(R.layout.web, null);

                // create alert dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);

                alertDialogBuilder.setTitle(getString(R.string.openSourceLicense));
                // set the inflated web layout as the dialog's view
                alertDialogBuilder.setView(promptsView);

                final WebView webView = (WebView) promptsView.findViewById(R.id.webView);
                webView.loadUrl("file:///android_asset/license.html");

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();

                return true;

            }
        });
        SharedPreferences sharedpreferences = getSharedPreferences("cinf", Context.MODE_PRIVATE);
        String currentId = sharedpreferences.getString("currentId", null);
        Preference statusPref = (Preference) findPreference("status");

        // This device id is what the decrypted key has to equal.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // Reads the "ckey" value from the companion package's "cinf" preferences. If that
            // package is missing, NameNotFoundException leads to the purchase title. Any other
            // exception, for example from decryption, is swallowed, leaving the XML title and
            // openPurchaseIntent true.
            Context otherContext = createPackageContext("com.galreria.musicplayer.unlocker", 0);

            SharedPreferences title =
                    otherContext.getSharedPreferences("cinf", Context.MODE_PRIVATE);
            String encrytedKey = title.getString("ckey", null);

            if (encrytedKey != null) {
                // The full-version title appears only when the decrypted key equals this device's
                // ANDROID_ID; a missing key or a mismatch shows the purchase title.
                if (AESHelper.decrypt(enkey, encrytedKey).equals(android_id)) {
                    statusPref.setTitle(getString(R.string.galreriaFullVersion));
                    openPurchaseIntent = false;
                } else {
                    statusPref.setTitle(getString(R.string.buyGalreRiaAdRemover));
                }
            } else
                statusPref.setTitle(getString(R.string.buyGalreRiaAdRemover));
        } catch (
                PackageManager.NameNotFoundException e
                )

        {
            statusPref.setTitle(getString(R.string.buyGalreRiaAdRemover));
        } catch (
                Exception e
                )

        {

        }


        // While openPurchaseIntent is true, opens the companion package's store details page
        // through a market: URI; otherwise only a thank-you toast is shown.
        statusPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (openPurchaseIntent == true) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.galreria.musicplayer.unlocker"));
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.thanksforSupportingUs), Toast.LENGTH_LONG).show();
                }
                return true;
            }

        });


        Preference aboutPref = findPreference("about");

        // Starting from 4, taps one to three show "3", "2" and "1" in the same toast. Tap four
        // reaches 0, resets the count to 4, cancels any visible toast with its pending reset, and
        // opens About.
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                noOfClicksRemaining = noOfClicksRemaining - 1;
                if (noOfClicksRemaining == 0) {
                    noOfClicksRemaining = 4;
                    if (toast != null) {
                        handler.removeCallbacks(runnable);
                        toast.cancel();
                        toast = null;
                    }
                    startActivity(new Intent(getApplicationContext(), About.class));
                } else
                    setToastText(noOfClicksRemaining + "");
                return true;
            }
        });

    }

    /**
     * Returns today's day of the month as two digits, such as "07".
     */
    public String getDate() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        return sdf.format(cal.getTime());
    }

    /**
     * The first call creates and shows a long toast and schedules runnable to forget it after 3
     * seconds; calls within that window only change its text.
     */
    public void setToastText(String text) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(),
                    text, Toast.LENGTH_LONG);
            toast.show();
            handler.postDelayed(runnable, 3000);
        } else {
            toast.setText(text);
        }
    }


    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // Each group of keys sends one explicit intent (action plus this app's package) through
        // startService, naming the part of the service that must re-read them; keys not listed
        // here are ignored.
        switch (key) {
            case "start_headset":
            case "start_bluetooth": {
                Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.REGISTERINTENTS");
                serviceIntent.setPackage("com.galreria.musicplayer.free");
                startService(serviceIntent);
                break;
            }
            case "enable_notifications":
            case "notification_layout":
            case "show_ticker":
            case "notification_visibility":
            case "notifications_show_animations":
            case "show_bigNotification":
            case "notification_navigateToPlayer":
            case "show_notificationWhenPaused": {
                Intent notificationsService = new Intent("com.galreria.musicplayer.free.action.REBUILDNOTIFICATION");
                notificationsService.setPackage("com.galreria.musicplayer.free");
                startService(notificationsService);
                break;
            }
            case "enable_shake":
            case "shake_sensitivity":
            case "pauseUpsideDown": {
                Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.SHAKEREG");
                serviceIntent.setPackage("com.galreria.musicplayer.free");
                startService(serviceIntent);
                break;
            }
            case "customLockScreen":
                Intent lockScreenIntent = new Intent("com.galreria.musicplayer.free.action.LOCKSCREENREG");
                lockScreenIntent.setPackage("com.galreria.musicplayer.free");
                startService(lockScreenIntent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Accepts only fragment class names listed in pref_headers; a null or unlisted name is
     * refused.
     */
    @Override
    public boolean isValidFragment(String fragmentName) {
        if (fragmentName == null) {
            return false;
        }
        List<Header> headers = new ArrayList<Header>();
        loadHeadersFromResource(R.xml.pref_headers, headers);
        for (Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onIsMultiPane() {
        // Always false here, because isSimplePreferences is always true.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    private static boolean isXLargeTablet(Context context) {
        // Masks the size bits out of screenLayout and compares them with the XLARGE size constant.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private static boolean isSimplePreferences(Context context) {
        // Short-circuits on the constant, so the version and screen-size checks are never
        // evaluated.
        return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // With simple preferences always on, no headers are loaded and target stays as passed in.
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }


}
