/*
 * Shows scan progress in a single text view that other code updates through static methods.
 * onCreate stores the running activity and its scanInfo view in static fields, so sendTextInfo
 * works only after an instance has been created. Each call posts its update to the UI thread
 * through runOnUiThread.
 */
package com.galreria.musicplayer.free;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class MScanner extends AppCompatActivity {

    static TextView scanInfo;
    static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mscanner);
        activity = this;
        scanInfo = (TextView) findViewById(R.id.scanInfo);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mscanner, menu);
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

    public static void hideProgressBar() {
    }

    public static void showProgressBar() {
    }

    public static void clearTextInfo() {
    }

    /**
     * Replaces the whole text on each call. With name "a.mp3", posp1 3 and total 10, it shows
     * "Scanning a.mp3" and then "3 of 10" on the next line.
     */
    public static void sendTextInfo(final String name, final int posp1, final int total) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanInfo.setText("Scanning " + name + "\n" + posp1 + " of "+total);
            }
        });

    }

}
