/*
 * Reads the device's external-storage media index through the content resolver. A query on audio
 * files has its cursor opened and closed. A query on genres follows, and each genre row is logged
 * as an id and a name under the tag "Local Genres  ". The method is static, needs only a Context,
 * and keeps no state between calls.
 */
package com.galreria.musicplayer.free;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

public class MusicLibraryScanner {
    static String info;

    private static Cursor mediaCursor;
    private static String mediaProjection[] = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TITLE
    };

    private static Cursor genresCursor;
    private static String genresProjection[] = {
            MediaStore.Audio.Genres.NAME,
            MediaStore.Audio.Genres._ID
    };


    public static void getMusicFromStorage(Context context) {
        String[] proj = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ALBUM_ID
        };

        Cursor musiccursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
        musiccursor.getCount();
        musiccursor.close();


        String[] gnproj = {MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME

        };

        Cursor genrecursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, gnproj, null, null, null);
        int gncount = genrecursor.getCount();
        // The count check keeps the do-while from reading a row of an empty cursor. When there are
        // rows, moveToFirst positions on the first one and moveToNext returns false after the
        // last, which ends the loop.
        if (gncount > 0) {
            genrecursor.moveToFirst();
            do {
                int idColumn = genrecursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
                String geId = genrecursor.getString(idColumn);
                Log.i("Local Genres  ", "Genre ID" + geId);
                int geNameCol = genrecursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
                String geName = genrecursor.getString(geNameCol);
                Log.i("Local Genres  ", "Genres Name  " + geName);
            } while (genrecursor.moveToNext());
        }
        // Closed after the loop so the cursor's resources are released. The audio cursor above is
        // closed the same way right after its count.
        genrecursor.close();


    }

}
