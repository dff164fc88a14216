/*
 * Shows one song's details, by matching the path extra to the library row whose location equals
 * it. The file's tags are read too, so each field falls back to its tag value when the library has
 * no row or an empty value. The eight values are built in the same order as the eight TextView ids
 * and set pairwise.
 */
package com.galreria.musicplayer.free;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.Tags;
import com.galreria.musicplayer.free.util.Utilities;

/**
 * Details of the song at the "path" extra: the library's row, with the file's tags for whatever
 * the library does not hold.
 */
public class details extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details);
        setTitle(R.string.details);
        String path = getIntent().getStringExtra("path");
        Tags tags = Tags.getTags(path);
        // The selection is bound as an argument, so a path with quotes or other SQL characters is
        // matched literally.
        Cursor c = getContentResolver().query(sncp.MEDIA_CONTENT_URI, null, "location=?", new String[]{path}, null);
        // With no matching row this returns false, and value() then checks getCount and returns
        // the tags.
        c.moveToFirst();
        String[] values = {value(c, "title", tags.getSongName()), value(c, "artist", tags.getArtistName()),
                value(c, "album", tags.getAlbumName()), value(c, "genre", tags.getGenreName()),
                value(c, "trackno", tags.getTrackNo()), value(c, "discno", tags.getDiscNo()),
                new Utilities().milliSecondsToTimer(Double.parseDouble(value(c, "duration", tags.getTotalDuration()))), path};
        c.close();
        int[] views = {R.id.dtitle, R.id.dartist, R.id.dalbum, R.id.dgenre, R.id.dtrack, R.id.ddisc, R.id.dduration, R.id.dpath};
        for (int i = 0; i < views.length; i++)
            ((TextView) findViewById(views[i])).setText(values[i]);
    }

    /**
     * The library's value of column, or tag when the song has no row or the column is empty.
     */
    private static String value(Cursor c, String column, String tag) {
        // On a cursor with no rows the column is never read, so an unknown song doesn't fail here.
        String v = c.getCount() > 0 ? c.getString(c.getColumnIndex(column)) : null;
        return v == null || v.length() == 0 ? tag : v;
    }
}
