/*
 * SQLiteOpenHelper for the "playlist" database, which has two tables. The playlists table holds
 * unique names with a creation timestamp. The songs table holds rows that tie a file path to a
 * playlist, with an item position, a play count and an added date. Song rows refer to their
 * playlist by its name text rather than by its id. Callers can get a cursor over all playlists,
 * insert a playlist, and find the highest item position stored for a named playlist.
 */
package com.galreria.musicplayer.free.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.galreria.musicplayer.free.Playlist;

public class plst extends SQLiteOpenHelper {
    // All Static variables

    // Database Name
    public static final String DATABASE_NAME = "playlist";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_MAIN_PLAYLISTS = "playlists";
    // Id
    public static final String MAIN_PLAYLIST_ID = "_id";
    // Playlist Name
    public static final String MAIN_PLAYLIST_NAME = "name";
    // Date when playlist was created
    public static final String MAIN_PLAYLIST_DATE_CREATED = "date";

    public static final String TABLE_PLAYLIST_SONGS = "songs";
    // Id
    public static final String PLAYLIST_SONGS_ID = "_id";
    // Playlist Name
    public static final String PLAYLIST_SONGS_PLAYLISTNAME = "name";
    // Location of song in phone
    public static final String PLAYLIST_SONGS_LOC = "path";
    // Date when song was added
    public static final String PLAYLIST_DATE_ADDED = "date";
    // Position of song in playlist
    public static final String PLAYLIST_POSITION = "item_position";
    // Play count
    public static final String PLAYLIST_SONGS_PLAYCOUNT = "count";


    public plst(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }



    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // NOT NULL UNIQUE on the name makes a second playlist with an existing name fail to
        // insert. SQLite fills the date with CURRENT_TIMESTAMP, which is in UTC.
        String CREATE_PLAYLISTS_TABLE = "CREATE TABLE " + TABLE_MAIN_PLAYLISTS + "("
                + MAIN_PLAYLIST_ID + " INTEGER PRIMARY KEY,"
                + MAIN_PLAYLIST_NAME + " TEXT NOT NULL UNIQUE,"
                + MAIN_PLAYLIST_DATE_CREATED + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                +" )";
        db.execSQL(CREATE_PLAYLISTS_TABLE);

        // There is no uniqueness rule here, so the same path can appear several times in one
        // playlist, and the position and count columns may be null.
        String CREATE_PLAYLIST_SONGS_TABLE = "CREATE TABLE " + TABLE_PLAYLIST_SONGS + "("
                + PLAYLIST_SONGS_ID + " INTEGER PRIMARY KEY,"
                + PLAYLIST_SONGS_PLAYLISTNAME + " TEXT NOT NULL,"
                + PLAYLIST_SONGS_LOC + " TEXT NOT NULL,"
                + PLAYLIST_POSITION + " INTEGER,"
                + PLAYLIST_SONGS_PLAYCOUNT + " INTEGER,"
                + PLAYLIST_DATE_ADDED + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                +" )";
        db.execSQL(CREATE_PLAYLIST_SONGS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAIN_PLAYLISTS);
        // Both tables are dropped before onCreate rebuilds them, so a version bump wipes every
        // playlist and all its songs.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST_SONGS);

        // Create tables again
        onCreate(db);
    }
    // Getting all playlists
    public Cursor getPlaylistCur(){
        // This returns a live cursor over every playlist row and leaves the database open; the
        // caller must close the cursor.
        SQLiteDatabase db = this.getWritableDatabase();
        return db.query(plst.TABLE_MAIN_PLAYLISTS,new String[]{"*"}, null,null,null, null,null,null);
    }

    // Adding new Playlist
    public void addPlaylist(Playlist ps) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The id comes from the Playlist object instead of being generated. insert returns -1
        // rather than throwing on a duplicate id or name, and that result is dropped here.
        values.put(MAIN_PLAYLIST_ID, ps.getPlaylistId());
        values.put(MAIN_PLAYLIST_NAME, ps.getPlaylistName());

        // Inserting Row
        db.insert(TABLE_MAIN_PLAYLISTS, null, values);
        // This closes the shared connection, so the next call reopens it.
        db.close();
    }

    // Finds the highest item position in the given playlist
    // Returns -1 if the query fails
    public int getMaxColumnData(String playlistName) {
        // The position is the highest one among rows whose playlist name matches; other playlists
        // are ignored.
        String sqlQuery = "SELECT MAX(" + plst.PLAYLIST_POSITION + ") FROM " + TABLE_PLAYLIST_SONGS + " WHERE " + PLAYLIST_SONGS_PLAYLISTNAME + " = ?";
        // The statement is compiled on the writable database, which stays open after this method.
        SQLiteStatement stmt = this.getWritableDatabase().compileStatement(sqlQuery);
        // The name is bound as a parameter, so quotes or other SQL characters in a playlist name
        // need no escaping.
        stmt.bindString(1, playlistName);
        long res;
        // Any exception from the query is caught and turned into the -1 result.
        try{
            res = stmt.simpleQueryForLong();
        }catch(Exception e){
            res=-1;
        }
        // Because the catch swallows every exception, this line runs on both the success and the
        // failure path.
        stmt.close();

        // This is a narrowing cast: a position above Integer.MAX_VALUE would wrap to a wrong int.
        return (int) res;
    }
}
