/*
 * SQLiteOpenHelper for the "recordings" database, which has a single table of recording name, file
 * location, duration text and creation date. Unlike the other helpers, the date defaults to the
 * device's local time rather than UTC. Raising the version drops and recreates the table,
 * discarding every stored recording.
 */
package com.galreria.musicplayer.free.bd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class recql extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_MAIN_RECORDINGS = "recordings";

    // Database Name
    public static final String DATABASE_NAME = "recordings";
    // Id
    public static final String MAIN_RECORDING_ID = "_id";
    // Recording Name
    public static final String MAIN_RECORDING_NAME = "name";
    // Recording Location
    public static final String MAIN_RECORDING_LOC = "location";
    // Recording Duration
    public static final String MAIN_RECORDING_DUR = "duration";
    // Date when recording was created
    public static final String MAIN_RECORDING_DATE_CREATED = "date";

    /**
     * Opening is lazy: onCreate runs only on the first get call for a new database file.
     */
    public recql(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }



    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Name, location and duration are all NOT NULL, so an insert missing any of them fails.
        // The duration is stored as text, and the date is filled from SQLite's datetime with the
        // localtime modifier.
        String CREATE_Recordings_TABLE = "CREATE TABLE " + TABLE_MAIN_RECORDINGS + "("
                + MAIN_RECORDING_ID + " INTEGER PRIMARY KEY,"
                + MAIN_RECORDING_NAME + " TEXT NOT NULL,"
                + MAIN_RECORDING_LOC + " TEXT NOT NULL,"
                + MAIN_RECORDING_DUR + " TEXT NOT NULL,"
                + MAIN_RECORDING_DATE_CREATED + " DATETIME DEFAULT (datetime('now','localtime'))"
                +" )";
        db.execSQL(CREATE_Recordings_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAIN_RECORDINGS);

        // Create tables again
        onCreate(db);
    }
}
