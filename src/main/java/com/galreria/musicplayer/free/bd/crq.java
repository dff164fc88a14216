/*
 * SQLiteOpenHelper for the "songsQueue" database, which holds one songs table of location, title,
 * artist, album, duration, ids, a favorite flag and genre. Callers can delete one row by id or all
 * rows, count rows, read every row through a cursor, and set the favorite flag for songs matched
 * by file location. Each delete and favorite method opens the writable database and closes it
 * before returning. getSongCur instead returns a live cursor and leaves the database open, so the
 * caller must close that cursor.
 */
package com.galreria.musicplayer.free.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galreria.musicplayer.free.Song;

import java.util.ArrayList;

public class crq extends SQLiteOpenHelper {
    // All Static variables

    // Database Name
    public static final String DATABASE_NAME = "songsQueue";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_Songs = "songs";
    // Id
    public static final String KEY_ID = "_id";

    // Song file Location
    public static final String KEY_LOC = "location";

    // Song Title
    public static final String KEY_TITLE = "title";

    // artist
    public static final String KEY_ARTIST = "artist";
    // album
    public static final String KEY_ALBUM = "album";
    // duration
    public static final String KEY_DURATION = "duration";

    // album id
    public static final String KEY_ALBUM_ID = "albumId";

    // artist id
    public static final String KEY_ARTIST_ID = "artistId";

    // favorite check
    public static final String KEY_FAVORITE = "favorite";

    // Genre
    public static final String KEY_GENRE = "genre";



    /**
     * The database file is only opened or created on the first getWritableDatabase or
     * getReadableDatabase call, which then runs onCreate if the file is new.
     */
    public crq(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An INTEGER PRIMARY KEY _id aliases SQLite's rowid, so an insert without an id gets the
        // next one automatically. The favorite flag is an integer that the methods below set to 0
        // or 1.
        String CREATE_Songs_TABLE = "CREATE TABLE " + TABLE_Songs + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_LOC + " TEXT,"
                + KEY_TITLE + " TEXT,"
                + KEY_ARTIST + " TEXT,"
                + KEY_ALBUM + " TEXT,"
                + KEY_DURATION + " TEXT,"
                + KEY_ALBUM_ID + " INTEGER,"
                + KEY_ARTIST_ID + " INTEGER,"
                + KEY_FAVORITE + " INTEGER,"
                + KEY_GENRE + " TEXT"
                +" )";
        db.execSQL(CREATE_Songs_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Songs);

        // Create tables again
        onCreate(db);
    }


    /**
     * Deleting single song
     */
    public void deletesong(Song song) {
        // The row is matched on _id using the song's sid; when no row matches, nothing is deleted
        // and no error is raised.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_Songs, KEY_ID + " = ?",
                new String[]{String.valueOf(song.getSid())});
        // Closing here shuts the helper's shared connection, and the next get call opens a new
        // one.
        db.close();
    }
    /**
     * Same as the Song overload, but it takes the id directly.
     */
    public void deletesong(int sid) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_Songs, KEY_ID + " = ?",
                new String[]{String.valueOf(sid)});
        db.close();
    }
    public void deleteAllSongs() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row; the table itself stays.
        db.delete(TABLE_Songs, null, null);
        db.close();
    }

    /**
     * Getting Songs Count
     */
    public int getSongsCount() {
        // The count comes from fetching all columns of every row and reading the cursor size,
        // rather than from a COUNT query.
        String countQuery = "SELECT  * FROM " + TABLE_Songs;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }
    /**
     * This returns an open cursor over all columns of all rows, in no set order. The caller owns
     * the cursor and must close it.
     */
    public Cursor getSongCur(){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.query(crq.TABLE_Songs,new String[]{"*"}, null,null,null, null,null,null);
    }

    /**
     * For each song whose stored location equals its path, the favorite flag is set to 0. All
     * updates run in one transaction, so they commit together or not at all. Songs missing from
     * the table are skipped silently, and an empty list commits an empty transaction.
     */
    public void removeFromFavorites(ArrayList<Song> songsList) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();
        try {
            for (Song song : songsList) {
                ContentValues cv = new ContentValues();
                cv.put(crq.KEY_FAVORITE, 0);

                // Rows are matched by location, not by id, so every row sharing that path is
                // updated.
                database.update(crq.TABLE_Songs, cv, crq.KEY_LOC+" =?", new String[]{song.getSongPath()});
            }
            database.setTransactionSuccessful();
        } finally {
            // endTransaction rolls the work back unless setTransactionSuccessful was reached, for
            // example when an update throws.
            if (database.isOpen()){
                database.endTransaction();
                database.close() ;
            }
        }
    }
    /**
     * Same as removeFromFavorites, but it writes 1 to the favorite flag, again in a single
     * transaction matched by location.
     */
    public void addToFavorites(ArrayList<Song> songsList) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();
        try {
            for (Song song : songsList) {
                ContentValues cv = new ContentValues();
                cv.put(crq.KEY_FAVORITE, 1);

                database.update(crq.TABLE_Songs, cv, crq.KEY_LOC+" =?", new String[]{song.getSongPath()});
            }
            database.setTransactionSuccessful();
        } finally {
            if (database.isOpen()){
                database.endTransaction();
                database.close() ;
            }
        }
    }


}
