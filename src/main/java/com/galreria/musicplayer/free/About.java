/*
 * Reads the installed package's version name once the screen is created and shows it in the
 * aboutVersion text of the about layout.
 */
package com.galreria.musicplayer.free;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** Shows the app's name and version. */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // The version stays empty if the lookup fails, so the string still formats, with a blank
        // version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.aboutVersion)).setText(getString(R.string.aboutVersion, version));
    }
}
